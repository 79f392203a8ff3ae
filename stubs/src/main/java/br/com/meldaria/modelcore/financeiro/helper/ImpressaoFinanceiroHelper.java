package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stands in for the platform's financial printing: a settlement receipt, written as a text document
 * where files go (the directory of the setting mge.files.dir, by default the working directory)
 * instead of a print server, one per request, and answered as a requested printing.
 */
public class ImpressaoFinanceiroHelper {

	private final Collection<ImpressaoSolicitada> impressoes = new ArrayList<ImpressaoSolicitada>();

	public void imprimirReciboBaixaAutomatica(Collection<BigDecimal> nuFins, String impressora) throws Exception {
		imprimir("Recibo de baixa", "recibo-baixa", nuFins, impressora);
	}

	public void imprimirReciboAntecipacaoBaixa(Collection<BigDecimal> nuFins, String impressora) throws Exception {
		imprimir("Recibo de antecipação de baixa", "recibo-antecipacao", nuFins, impressora);
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoes;
	}

	/** The receipt: a line per title with its settlement date and value, and the total. */
	private void imprimir(String titulo, String prefixo, Collection<BigDecimal> nuFins, String impressora) throws Exception {
		StringBuilder recibo = new StringBuilder(titulo).append(System.lineSeparator());
		BigDecimal total = BigDecimal.ZERO;
		for (BigDecimal nuFin : nuFins) {
			DynamicVO fin = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
			BigDecimal valor = fin.asBigDecimalOrZero("VLRBAIXA");
			recibo.append("Título ").append(nuFin).append(": baixado em ")
					.append(fin.asTimestamp("DHBAIXA") == null ? "-" : TimeUtils.formataDDMMYYYY(fin.asTimestamp("DHBAIXA")))
					.append(", valor ").append(valor.toPlainString()).append(System.lineSeparator());
			total = total.add(valor);
		}
		recibo.append("Total: ").append(total.toPlainString()).append(System.lineSeparator());
		File dir = new File(System.getProperty("mge.files.dir", "."));
		dir.mkdirs();
		File arquivo = File.createTempFile(prefixo + "-", ".txt", dir);
		Files.write(arquivo.toPath(), recibo.toString().getBytes(StandardCharsets.UTF_8));
		impressoes.add(new ImpressaoSolicitada(impressora, arquivo.getPath()));
	}
}
