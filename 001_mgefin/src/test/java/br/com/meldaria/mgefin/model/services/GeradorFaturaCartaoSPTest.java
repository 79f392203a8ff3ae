package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeradorFaturaCartaoSPTest {

	@TempDir
	File arquivos;

	/**
	 * Partners 1 and 2 pay on day 15 (cut on day 5). Partner 1: a holder card and an additional
	 * one, two purchases due 01/06/2026, a previous invoice (1) whose title of 500 got 300 paid and
	 * left an open residue of 200, and an open credit of 50. Partner 2: one purchase of 80.
	 */
	@BeforeEach
	void dados() throws Exception {
		System.setProperty("mge.files.dir", arquivos.getPath());
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')");
		executa(GeradorFaturaCartaoDados.LINHAS);
	}

	@AfterEach
	void limpa() {
		System.clearProperty("mge.files.dir");
	}

	private static String pedido(String parametros) {
		return "<requestBody><parametros>" + parametros + "</parametros></requestBody>";
	}

	private static String texto(Element e) {
		return new XMLOutputter().outputString(e);
	}

	@Test
	void simulaGeraMostraImprimeEExclui() throws Throwable {
		executa("INSERT INTO TSIPAR (CHAVE, TEXTO, CODUSU) VALUES ('AGEFATCART', '23:59', 0)");
		String simulacao = texto(servico("GeradorFaturaCartaoSP.simularFaturasAbertas", pedido("<codparc>1</codparc>")));
		assertTrue(simulacao.contains("<VLRCOMPRA><![CDATA[180.50]]></VLRCOMPRA><DTVENC><![CDATA[15/01/2027]]></DTVENC>"
				+ "<CREDITOS><![CDATA[50]]></CREDITOS><PAGFATANT><![CDATA[300]]></PAGFATANT>"), simulacao);

		String gerada = texto(servico("GeradorFaturaCartaoSP.gerarFatura", pedido("<dtFatura>05/01/2027</dtFatura><mesVcto>1</mesVcto><anoVcto>2027</anoVcto>")));
		assertTrue(gerada.contains("2 fatura(s) gerada(s)"), gerada);
		// Purchases 120 + 60.50, residue 200, credit -50, interest 40.92 on the residue: 371.42.
		assertEquals("1:1:500 2:1:371.42 3:2:80.00", valor("SELECT LISTAGG(NUFTC || ':' || CODPARC || ':' || VLRTOTAL, ' ') WITHIN GROUP (ORDER BY NUFTC) FROM TGFFTC"));
		assertEquals("C:180.50 D:50 F:371.42 J:40.92 P:300 S:200",
				valor("SELECT LISTAGG(TIPO || ':' || SOMA, ' ') WITHIN GROUP (ORDER BY TIPO) FROM (SELECT TIPO, SUM(VLRTOTITEM) SOMA FROM TGFIFC WHERE NUFTC = 2 GROUP BY TIPO)"));

		assertTrue(texto(servico("GeradorFaturaCartaoSP.visualizarRelatorio", pedido("<faturas><NUFTC>2</NUFTC></faturas>"))).contains("faturaCartao_"));
		servico("GeradorFaturaCartaoSP.gerarArquivoImpressao",
				pedido("<dtIni>01/01/2027</dtIni><dtFim>31/01/2027</dtFim><chaveSessaoArquivo>arqFaturas</chaveSessaoArquivo>"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFTC WHERE NROLOTE IS NOT NULL"));
		assertTrue(texto(servico("GeradorFaturaCartaoSP.salvarProximaExecucao", pedido(""))).contains("23:59"));

		assertTrue(texto(servico("GeradorFaturaCartaoSP.excluirFatura", pedido("<faturas><NUFTC>3</NUFTC></faturas>"))).contains("Foram excluídas 1 faturas!"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUFTC = 3 OR NUFIN = 108"));
	}

	private static String erro(String servico, String parametros) {
		return assertThrows(Throwable.class, () -> servico(servico, pedido(parametros))).getMessage();
	}

	@Test
	void errosQueOCodigoVerifica() throws Throwable {
		assertEquals("Nenhuma fatura selecionada para exclusão", erro("GeradorFaturaCartaoSP.excluirFatura", ""));
		assertEquals("Nenhuma fatura selecionada para visualização", erro("GeradorFaturaCartaoSP.visualizarRelatorio", "<faturas/>"));
		assertEquals("Não foram encontrados registros para o período informado.",
				erro("GeradorFaturaCartaoSP.gerarArquivoImpressao", "<dtIni>01/01/2030</dtIni><dtFim>31/01/2030</dtFim><chaveSessaoArquivo>x</chaveSessaoArquivo>"));
		assertTrue(erro("GeradorFaturaCartaoSP.salvarProximaExecucao", "").contains("'AGEFATCART'"));
		executa("INSERT INTO TGFFTC (NUFTC, CODPARC, DTREFERENCIA, DTFECHAMENTO, VLRTOTAL) VALUES (5, 1, DATE '2027-01-15', DATE '2027-01-05', 10)");
		assertEquals("Não é permitido excluir a fatura ( 1 ), existe uma ou mais faturas geradas com vencimento posterior a esta.",
				erro("GeradorFaturaCartaoSP.excluirFatura", "<faturas><NUFTC>1</NUFTC></faturas>"));
		// An invoice already formed for the due month is logged against the partner, not thrown.
		servico("GeradorFaturaCartaoSP.gerarFatura", pedido("<codparc>1</codparc><dtFatura>05/01/2027</dtFatura><mesVcto>1</mesVcto><anoVcto>2027</anoVcto>"));
		assertTrue(((String) valor("SELECT CAST(ERROFAT AS VARCHAR) FROM TGFLFC WHERE CODPARC = 1")).contains("Já existe fatura formada para parceiro : 1 com vcto: 01/2027."));
		executa("UPDATE TGFCPL SET DIAPAG = 20 WHERE CODPARC = 2");
		assertEquals("Sistema não preparado para dia de pagamento diferente de 5 ou 10 ou 15 ou 25.",
				erro("GeradorFaturaCartaoSP.simularFaturasAbertas", "<codparc>2</codparc>"));
		executa("DELETE FROM TSIPAR WHERE CHAVE = 'mge.modelo.relatorio.formatado.fatura.cartao'");
		assertEquals("Favor informar o modelo do relatório formatado no parâmetro: 'MODFATCARTAO'",
				erro("GeradorFaturaCartaoSP.visualizarRelatorio", "<faturas><NUFTC>1</NUFTC></faturas>"));
	}
}
