package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static br.com.meldaria.mgefin.model.services.GeradorFaturaCartaoDados.CORTE;
import static br.com.meldaria.mgefin.model.services.GeradorFaturaCartaoDados.MES;
import static br.com.meldaria.mgefin.model.services.GeradorFaturaCartaoDados.PROXIMO;
import static br.com.meldaria.mgefin.model.services.GeradorFaturaCartaoDados.VENCIMENTO;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeradorFaturaCartaoSPTest {

	@TempDir
	File arquivos;

	/** The file repository (mge.repo.dir), where the print file's city files are moved into "Faturas cartao/". */
	@TempDir
	File repositorio;

	/**
	 * Partners 1 and 2 pay on day 15 (cut on day 5). Partner 1: a holder card and an additional
	 * one, two purchases due on the 10th of the current month, a previous invoice (1, due on the
	 * 15th of the previous month) whose title of 500 got 300 paid and left an open residue of 200,
	 * and an open credit of 50. Partner 2: one purchase of 80. The dates are relative to today (see
	 * GeradorFaturaCartaoDados), so the invoice the tests generate is the next month's, cut on its
	 * 5th and due on its 15th.
	 */
	@BeforeEach
	void dados() throws Exception {
		System.setProperty("mge.files.dir", arquivos.getPath());
		System.setProperty("mge.repo.dir", repositorio.getPath());
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')");
		executa(GeradorFaturaCartaoDados.LINHAS);
	}

	@AfterEach
	void limpa() {
		System.clearProperty("mge.files.dir");
		System.clearProperty("mge.repo.dir");
	}

	private static String pedido(String parametros) {
		return "<requestBody><parametros>" + parametros + "</parametros></requestBody>";
	}

	private static final DateTimeFormatter DDMMYYYY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	private static String dma(LocalDate data) {
		return data.format(DDMMYYYY);
	}

	/** The request parameters of a manual generation for the next month's invoice. */
	private static String geracaoDoProximoMes() {
		return "<dtFatura>" + dma(CORTE) + "</dtFatura><mesVcto>" + PROXIMO.getMonthValue() + "</mesVcto><anoVcto>" + PROXIMO.getYear() + "</anoVcto>";
	}

	/** The request parameters of the print file for the whole month of the given day. */
	private static String arquivoDoMes(LocalDate mes, String chave) {
		return "<dtIni>" + dma(mes.withDayOfMonth(1)) + "</dtIni><dtFim>" + dma(mes.withDayOfMonth(mes.lengthOfMonth()))
				+ "</dtFim><chaveSessaoArquivo>" + chave + "</chaveSessaoArquivo>";
	}

	private static String texto(Element e) {
		return new XMLOutputter().outputString(e);
	}

	@Test
	void simulaGeraMostraImprimeEExclui() throws Throwable {
		executa("MERGE INTO TSIPAR (CHAVE, TEXTO, CODUSU) KEY (CHAVE) VALUES ('AGEFATCART', '23:59', 0)");
		String simulacao = texto(servico("GeradorFaturaCartaoSP.simularFaturasAbertas", pedido("<codparc>1</codparc>")));
		assertTrue(simulacao.contains("<VLRCOMPRA><![CDATA[180.50]]></VLRCOMPRA><DTVENC><![CDATA[" + dma(VENCIMENTO) + "]]></DTVENC>"
				+ "<CREDITOS><![CDATA[50]]></CREDITOS><PAGFATANT><![CDATA[300]]></PAGFATANT>"), simulacao);

		String gerada = texto(servico("GeradorFaturaCartaoSP.gerarFatura", pedido(geracaoDoProximoMes())));
		assertTrue(gerada.contains("2 fatura(s) gerada(s)"), gerada);
		// Purchases 120 + 60.50, residue 200, credit -50, interest 40.92 on the residue (62 days
		// from the payment to the new due date): 371.42.
		assertEquals("1:1:500 2:1:371.42 3:2:80.00", valor("SELECT LISTAGG(NUFTC || ':' || CODPARC || ':' || VLRTOTAL, ' ') WITHIN GROUP (ORDER BY NUFTC) FROM TGFFTC"));
		assertEquals("C:180.50 D:50 F:371.42 J:40.92 P:300 S:200",
				valor("SELECT LISTAGG(TIPO || ':' || SOMA, ' ') WITHIN GROUP (ORDER BY TIPO) FROM (SELECT TIPO, SUM(VLRTOTITEM) SOMA FROM TGFIFC WHERE NUFTC = 2 GROUP BY TIPO)"));

		assertTrue(texto(servico("GeradorFaturaCartaoSP.visualizarRelatorio", pedido("<faturas><NUFTC>2</NUFTC></faturas>"))).contains("faturaCartao_"));
		servico("GeradorFaturaCartaoSP.gerarArquivoImpressao",
				pedido(arquivoDoMes(PROXIMO, "arqFaturas")));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFTC WHERE NROLOTE IS NOT NULL"));
		assertTrue(texto(servico("GeradorFaturaCartaoSP.salvarProximaExecucao", pedido(""))).contains("23:59"));

		assertTrue(texto(servico("GeradorFaturaCartaoSP.excluirFatura", pedido("<faturas><NUFTC>3</NUFTC></faturas>"))).contains("Foram excluídas 1 faturas!"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUFTC = 3 OR NUFIN = 108"));
	}

	@Test
	void simulaComprasQueVencemAntesDoCorte() throws Throwable {
		executa("UPDATE TGFFIN SET DTVENC = DATE '" + MES.withDayOfMonth(2) + "' WHERE NUFIN = 105");
		String simulacao = texto(servico("GeradorFaturaCartaoSP.simularFaturasAbertas", pedido("<codparc>2</codparc>")));
		assertTrue(simulacao.contains("<VLRCOMPRA><![CDATA[80"), simulacao);
	}

	@Test
	void creditosQueCabemNaFaturaSaoCompensadosInteiros() throws Throwable {
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODEMP, CODPARC, CODNAT, CODTIPTIT, CODTIPOPER, VLRDESDOB, DTNEG, DTVENC) "
				+ "VALUES (106, -1, 'N', 1, 1, 300, 4, 1, 350, DATE '" + MES.withDayOfMonth(2) + "', DATE '" + MES.withDayOfMonth(2) + "')");
		servico("GeradorFaturaCartaoSP.gerarFatura", pedido("<codparc>1</codparc>" + geracaoDoProximoMes()));
		// 421.42 before the credits of 50 and 350, which both fit.
		assertEquals("21.42 400", valor("SELECT VLRTOTAL || ' ' || (SELECT SUM(VLRTOTITEM) FROM TGFIFC WHERE NUFTC = 2 AND TIPO = 'D') FROM TGFFTC WHERE NUFTC = 2"));
	}

	private static String erro(String servico, String parametros) {
		return assertThrows(Throwable.class, () -> servico(servico, pedido(parametros))).getMessage();
	}

	@Test
	void errosQueOCodigoVerifica() throws Throwable {
		assertEquals("Nenhuma fatura selecionada para exclusão", erro("GeradorFaturaCartaoSP.excluirFatura", ""));
		assertEquals("Nenhuma fatura selecionada para visualização", erro("GeradorFaturaCartaoSP.visualizarRelatorio", "<faturas/>"));
		assertEquals("Não foram encontrados registros para o período informado.",
				erro("GeradorFaturaCartaoSP.gerarArquivoImpressao", arquivoDoMes(MES.plusYears(4), "x")));
		assertTrue(erro("GeradorFaturaCartaoSP.salvarProximaExecucao", "").contains("'AGEFATCART'"));
		executa("INSERT INTO TGFFTC (NUFTC, CODPARC, DTREFERENCIA, DTFECHAMENTO, VLRTOTAL) VALUES (5, 1, DATE '" + VENCIMENTO + "', DATE '" + CORTE + "', 10)");
		assertEquals("Não é permitido excluir a fatura ( 1 ), existe uma ou mais faturas geradas com vencimento posterior a esta.",
				erro("GeradorFaturaCartaoSP.excluirFatura", "<faturas><NUFTC>1</NUFTC></faturas>"));
		// An invoice already formed for the due month is logged against the partner, not thrown.
		servico("GeradorFaturaCartaoSP.gerarFatura", pedido("<codparc>1</codparc>" + geracaoDoProximoMes()));
		assertTrue(((String) valor("SELECT CAST(ERROFAT AS VARCHAR) FROM TGFLFC WHERE CODPARC = 1")).contains("Já existe fatura formada para parceiro : 1 com vcto: "
				+ VENCIMENTO.format(DateTimeFormatter.ofPattern("MM/yyyy")) + "."));
		executa("UPDATE TGFCPL SET DIAPAG = 20 WHERE CODPARC = 2");
		assertEquals("Sistema não preparado para dia de pagamento diferente de 5 ou 10 ou 15 ou 25.",
				erro("GeradorFaturaCartaoSP.simularFaturasAbertas", "<codparc>2</codparc>"));
		executa("DELETE FROM TSIPAR WHERE CHAVE = 'mge.modelo.relatorio.formatado.fatura.cartao'");
		assertEquals("Favor informar o modelo do relatório formatado no parâmetro: 'MODFATCARTAO'",
				erro("GeradorFaturaCartaoSP.visualizarRelatorio", "<faturas><NUFTC>1</NUFTC></faturas>"));
	}
}
