package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import host.Database;

import com.meldaria.util.TimeUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stands in for the platform's financial printing: a settlement receipt or a renegotiation, written as a text document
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

	/**
	 * The renegotiation's document: its origin titles (TGFREN) and its new titles, each with its due
	 * date and value, and their totals; refuses a renegotiation that does not exist.
	 */
	public void imprimirRenegociacao(BigDecimal nuReneg) throws Exception {
		StringBuilder doc = new StringBuilder("Renegociação ").append(nuReneg.abs()).append(System.lineSeparator());
		int origens = listar(doc, "Títulos de origem", "SELECT FIN.NUFIN, FIN.DTVENC, FIN.VLRDESDOB FROM TGFREN REN, TGFFIN FIN"
				+ " WHERE ABS(REN.NURENEG) = ? AND FIN.NUFIN = REN.NUFIN ORDER BY FIN.DTVENC, FIN.NUFIN", nuReneg.abs());
		if (origens == 0) {
			throw new Exception("A renegociação " + nuReneg.abs() + " não existe.");
		}
		listar(doc, "Títulos novos", "SELECT NUFIN, DTVENC, VLRDESDOB FROM TGFFIN WHERE ABS(NURENEG) = ? AND RECDESP <> 0 ORDER BY DTVENC, NUFIN",
				nuReneg.abs());
		File dir = new File(System.getProperty("mge.files.dir", "."));
		dir.mkdirs();
		File arquivo = File.createTempFile("renegociacao-" + nuReneg.abs() + "-", ".txt", dir);
		Files.write(arquivo.toPath(), doc.toString().getBytes(StandardCharsets.UTF_8));
		impressoes.add(new ImpressaoSolicitada((String) null, arquivo.getPath()));
	}

	/** A line per title the query selects (NUFIN, DTVENC, VLRDESDOB) and their total; answers how many. */
	private static int listar(StringBuilder doc, String titulo, String sql, BigDecimal nuReneg) throws Exception {
		doc.append(titulo).append(':').append(System.lineSeparator());
		int linhas = 0;
		BigDecimal total = BigDecimal.ZERO;
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setBigDecimal(1, nuReneg);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					linhas++;
					total = total.add(rs.getBigDecimal(3));
					doc.append("  Título ").append(rs.getBigDecimal(1)).append(": vencimento ").append(TimeUtils.formataDDMMYYYY(rs.getTimestamp(2)))
							.append(", valor ").append(rs.getBigDecimal(3).setScale(2, RoundingMode.HALF_UP).toPlainString()).append(System.lineSeparator());
				}
			}
		}
		doc.append("  Total: ").append(total.setScale(2, RoundingMode.HALF_UP).toPlainString()).append(System.lineSeparator());
		return linhas;
	}

	public boolean hasImpressoesPendentes() {
		return !impressoes.isEmpty();
	}
}
