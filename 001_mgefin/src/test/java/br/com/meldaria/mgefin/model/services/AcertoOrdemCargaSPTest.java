/*
 * Tests the services of AcertoOrdemCargaSP through BancoDeTeste helpers that call a service with
 * an XML request body and then query the tables. ORDEM_CARGA seeds load order 100 of company 1 and
 * is reused by ResumoAcertoCrudListenerTest. acertado layers a cash register, settled titles, a
 * driver expense and a handed-in summary on top of it. The tests cover opening the register,
 * recording checks, confirming the summary, generating the difference, printing, validating and
 * closing. Each refusal is matched against its exact message text.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.chamada;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgefin.model.helper.AcertoOrdemCargaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class AcertoOrdemCargaSPTest {

	/** Load order 100 of company 1: carrier 20 (cash account 50), notes 1001 (300, cash title 501) and 1002 (200, cheque title 502). */
	public static final String[] ORDEM_CARGA = { "INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CAIXA) VALUES (0, 'SUP', 1, 'S')",
			"INSERT INTO TSIEMP (CODEMP, RAZAOABREV, NOMEFANTASIA) VALUES (1, 'MATRIZ', 'MATRIZ COMERCIO')",
			"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (20, 'TRANSPORTES RAPIDO')",
			"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (21, 'JOAO')",
			"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODMOEDA, CLASSE) VALUES (10, 1, 0, 'C')",
			"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODMOEDA, CLASSE, CODPARC) VALUES (50, 1, 0, 'Z', 20)",
			"INSERT INTO TGFSBC (CODCTABCOINT, REFERENCIA, SALDOREAL) VALUES (50, DATE '2026-01-01', 100)",
			"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT) VALUES (1, 'DINHEIRO')",
			"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT) VALUES (2, 'BOLETO')",
			"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, EXIGBAIXAACERTO) VALUES (3, 'CHEQUE', 'S')",
			"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (700, TIMESTAMP '2026-01-01 00:00:00')",
			"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (800, TIMESTAMP '2026-01-01 00:00:00')",
			"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (900, TIMESTAMP '2026-01-01 00:00:00')",
			"INSERT INTO TGFACH (CODHIST, DESCRHIST) VALUES (0, 'SEM HISTORICO')",
			"INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODPARCTRANSP, CODPARCMOTORISTA) VALUES (1, 100, 20, 21)",
			"INSERT INTO TGFCAB (NUNOTA, CODEMP, VLRNOTA, ORDEMCARGA, STATUSNFE, STATUSNOTA) VALUES (1001, 1, 300, 100, 'A', 'L')",
			"INSERT INTO TGFCAB (NUNOTA, CODEMP, VLRNOTA, ORDEMCARGA, STATUSNFE, STATUSNOTA) VALUES (1002, 1, 200, 100, 'A', 'L')",
			"INSERT INTO TGFFIN (NUFIN, NUNOTA, CODEMP, RECDESP, CODPARC, CODTIPTIT, VLRDESDOB, ORDEMCARGA) VALUES (501, 1001, 1, 1, 30, 1, 300, 100)",
			"INSERT INTO TGFFIN (NUFIN, NUNOTA, CODEMP, RECDESP, CODPARC, CODTIPTIT, VLRDESDOB, ORDEMCARGA) VALUES (502, 1002, 1, 1, 30, 3, 200, 100)",
			"INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUNOTA) VALUES (1, 100, 1001)",
			"INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUNOTA) VALUES (1, 100, 1002)",
			"INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUNOTA, NUFIN) VALUES (1, 100, 1001, 501)",
			"INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUNOTA, NUFIN) VALUES (1, 100, 1002, 502)",
			"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.diversas.gerar.diferenca.para.acerto.oc.financeiro', 'S')",
			"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.diversas.geral.gerar.mov.bancario.acerto.oc', 'S')",
			"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.diversas.geral.ocultar.vlr.retornado.acerto', 'N')",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.diversas.geral.tipo.titulo.dinheiro', 1)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO, CODUSU) KEY (CHAVE) VALUES ('fin.diversas.numero.conta.padrao.baixa', 10, 0)",
			"INSERT INTO TSICFGXML (CODUSU, CHAVE, CONFIG) VALUES (0, '" + AcertoOrdemCargaHelper.ID_CONFIG_TIP_TITULO + "', '<config><selecionadas>"
					+ "<tipoTitulo><CODTIPTIT>1</CODTIPTIT><DESCRTIPTIT>DINHEIRO</DESCRTIPTIT></tipoTitulo>"
					+ "<tipoTitulo><CODTIPTIT>2</CODTIPTIT><DESCRTIPTIT>BOLETO</DESCRTIPTIT></tipoTitulo></selecionadas></config>')",
			"INSERT INTO TSICFGXML (CODUSU, CHAVE, CONFIG) VALUES (0, 'acerto.pref', '<pref><codTopDif>900</codTopDif><codBancoDif>1</codBancoDif>"
					+ "<codCenCusDif>0</codCenCusDif><codContaBancoDif>0</codContaBancoDif><codLancBaixaDespDif>3</codLancBaixaDespDif><codNatDif>0</codNatDif>"
					+ "<codProjDif>0</codProjDif><codTipTitDif>1</codTipTitDif><codTopBaixaDespDif>800</codTopBaixaDespDif><transfCtaPadraoCtx>S</transfCtaPadraoCtx>"
					+ "<permiteDespCtx>S</permiteDespCtx><codTopTransfDespCtx>700</codTopTransfDespCtx><codLancTransfDespCtx>1</codLancTransfDespCtx>"
					+ "<codLancTransfRecCtx>2</codLancTransfRecCtx></pref>')" };

	/**
	 * Company and load order attributes shared by most request bodies below.
	 */
	private static final String OC = "codEmp=\"1\" ordemCarga=\"100\"";

	@BeforeEach
	void ordemCarga() throws Exception {
		// Each test starts from the fixture alone, and tests that need a settled register call
		// acertado first.
		novo(ORDEM_CARGA);
	}

	/**
	 * The notes delivered, cash register 1 (account 50, advance 100) with both titles settled in it (the
	 * cheque of 220 leaves 20 of change), an expense of 30 paid by the driver and the summary handed
	 * in: 350 in cash, 200 in cheques. The difference (100 + 500) - (30 + 550) is 20.
	 */
	private static void acertado() throws Exception {
		// Only the note rows, those with no NUFIN, are marked as returned; the title rows of 501
		// and 502 stay as seeded. Cheque title 502 is settled at 200 against a bank move of 220,
		// and title 503 is the driver's expense of 30.
		executa("UPDATE TGFACF SET RETORNADO = 'S' WHERE NUFIN IS NULL",
				"INSERT INTO TGFCAI (NUCAIXA, CODUSU, CODCTABCOINT, DTABERTURA, SALDOINICIAL) VALUES (1, 0, 50, CURRENT_TIMESTAMP, 100)",
				"UPDATE TGFORD SET NUCAIXA = 1",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP, ORIGMOV) VALUES (9001, 50, 300, 1, 'F')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP, ORIGMOV) VALUES (9002, 50, 220, 1, 'F')",
				"UPDATE TGFFIN SET DHBAIXA = CURRENT_DATE, VLRBAIXA = VLRDESDOB, NUBCO = 9001, CODCTABCOINT = 50 WHERE NUFIN = 501",
				"UPDATE TGFFIN SET DHBAIXA = CURRENT_DATE, VLRBAIXA = VLRDESDOB, VLRCHEQUE = 220, NUBCO = 9002, CODCTABCOINT = 50 WHERE NUFIN = 502",
				"INSERT INTO TGFMCX (NUCAIXA, SEQUENCIA, NROUNICO, RECDESP, NUBCO, ORIGEM, VALOR) VALUES (1, 1, 501, 1, 9001, 'F', 300)",
				"INSERT INTO TGFMCX (NUCAIXA, SEQUENCIA, NROUNICO, RECDESP, NUBCO, ORIGEM, VALOR) VALUES (1, 2, 502, 1, 9002, 'F', 200)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, CODTIPTIT, VLRDESDOB) VALUES (503, 1, -1, 1, 30)",
				"INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUFIN, RETORNADO) VALUES (1, 100, 503, 'S')",
				"INSERT INTO TGFACR (CODEMP, ORDEMCARGA, CODTIPTIT, VALOR, TROCO) VALUES (1, 100, 1, 350, 20)",
				"INSERT INTO TGFACR (CODEMP, ORDEMCARGA, CODTIPTIT, VALOR) VALUES (1, 100, 3, 200)");
	}

	/**
	 * Requests a difference title of the given value for carrier 20 on cash account 50, with a due
	 * date far enough ahead to pass the due-date check.
	 */
	private static Element diferenca(String valor) throws Throwable {
		return servico("AcertoOrdemCargaSP.gerarDiferencaAcerto", "<requestBody><acerto resourceID=\"acerto\" vlrDiferenca=\"" + valor + "\" " + OC
				+ " codParcTransp=\"20\" contaCaixa=\"50\" historicoDif=\"DIFERENCA\" dtVencDif=\"31/12/2099\"/></requestBody>");
	}

	/**
	 * Validates the closing of register 1 with an initial balance of 100 and the given declared
	 * difference.
	 */
	private static Element validar(String diferenca) throws Throwable {
		return servico("AcertoOrdemCargaSP.validarFechamentoCaixa", "<requestBody><acerto nuCaixa=\"1\" " + OC + " saldoInicial=\"100\" diferenca=\""
				+ diferenca + "\"/></requestBody>");
	}

	/**
	 * Expects the service to throw MGEModelException and returns its message for exact comparison.
	 */
	private static String erro(String servico, String corpo) {
		return assertThrows(MGEModelException.class, () -> servico("AcertoOrdemCargaSP." + servico, corpo)).getMessage();
	}

	/** The value as the message writes it (in the machine's locale). */
	private static String reais(double valor) {
		// The pattern keeps two decimals and groups thousands, so 1234.5 formats as 1,234.50 under
		// an English locale.
		return new java.text.DecimalFormat("###,##0.00").format(valor);
	}

	private static int contagem(String sql) throws Exception {
		// The count arrives as some Number subtype, so it is read through Number.
		return ((Number) valor(sql)).intValue();
	}

	private static void igual(int esperado, String sql) throws Exception {
		// compareTo ignores scale, so a column that holds 20.00 still equals 20, and the SQL text
		// serves as the failure message.
		assertEquals(0, new BigDecimal(esperado).compareTo(numero(sql)), sql);
	}

	@Test
	void getPreferenciaAcertoOCAnswersTheTitleTypeConfigurationOrNothing() throws Throwable {
		// The fixture's title type configuration lists two types. Once TSICFGXML is emptied, the
		// response body has no children.
		Element config = servico("AcertoOrdemCargaSP.getPreferenciaAcertoOC", "<requestBody/>").getChild("config");
		assertEquals(2, config.getChild("selecionadas").getChildren("tipoTitulo").size());
		executa("DELETE FROM TSICFGXML");
		assertTrue(servico("AcertoOrdemCargaSP.getPreferenciaAcertoOC", "<requestBody/>").getChildren().isEmpty());
	}

	@Test
	void validarOrdemCargaRefusesNotesNotConfirmed() throws Throwable {
		// An empty body means the order passed, and a single note still at status P is enough to
		// refuse it.
		assertTrue(servico("AcertoOrdemCargaSP.validarOrdemCarga", "<requestBody><acerto " + OC + "/></requestBody>").getChildren().isEmpty());
		executa("UPDATE TGFCAB SET STATUSNOTA = 'P' WHERE NUNOTA = 1002");
		assertEquals("A ordem de carga tem notas não confirmadas.", erro("validarOrdemCarga", "<requestBody><acerto " + OC + "/></requestBody>"));
	}

	@Test
	void abrirCaixaOpensTheCarrierAccountsCashRegisterWithTheNotes() throws Throwable {
		// The register opens on account 50, the Z-class account linked to carrier 20, using the
		// 100 of its TGFSBC balance. Its number is stored on TGFORD, and the notes get entries of
		// origin E totalling 300 + 200 = 500.
		Element caixa = servico("AcertoOrdemCargaSP.abrirCaixa", "<requestBody><param " + OC + "/></requestBody>")
				.getChild("caixa");
		assertEquals("100", caixa.getChildText("SALDOINICIAL"));
		assertEquals("50", caixa.getChildText("CONTA"));
		assertEquals(caixa.getChildText("NUCAIXA"), numero("SELECT NUCAIXA FROM TGFORD").toPlainString());
		igual(500, "SELECT SUM(VALOR) FROM TGFMCX WHERE ORIGEM = 'E' AND NROUNICO IN (1001, 1002)");
	}

	@Test
	void abrirCaixaRefusesWhatItChecks() throws Throwable {
		String abrir = "<requestBody><param " + OC + "/></requestBody>";
		// Each new refusal is triggered while the earlier conditions still hold, so the checks run
		// in reverse order of this test. The linked account is checked first, then its class, then
		// the invoice status, and the open register last. The carrier name loses its angle
		// brackets in the final message, and no new register is created.
		executa("INSERT INTO TGFCAI (NUCAIXA, CODUSU, CODCTABCOINT) VALUES (7, 5, 50)", "UPDATE TGFORD SET NUCAIXA = 7");
		assertEquals("O transportador '20 - TRANSPORTES RAPIDO' dessa ordem de carga, possuidor da conta bancária '50', já tem um caixa aberto"
				+ " de número '7' para a empresa '1' e ordem de carga '100'.", erro("abrirCaixa", abrir));
		executa("UPDATE TGFCAB SET STATUSNFE = 'R'");
		assertEquals("Não é possível abrir o caixa de uma Ordem de Carga que contém notas não Aprovadas pela Sefaz/Prefeitura.\n"
				+ "Notas Nro. Únicos: 1001, 1002.", erro("abrirCaixa", abrir));
		executa("UPDATE TSICTA SET CLASSE = 'C' WHERE CODCTABCOINT = 50");
		assertEquals("A conta bancária 50 vinculada ao transportador 20 não é uma conta de caixa (classe Z).", erro("abrirCaixa", abrir));
		executa("UPDATE TSICTA SET CODPARC = NULL", "UPDATE TGFPAR SET NOMEPARC = '<RAPIDO>' WHERE CODPARC = 20");
		assertEquals("O transportador 20 - RAPIDO da ordem de carga não tem conta bancária vinculada.", erro("abrirCaixa", abrir));
		assertEquals(1, contagem("SELECT COUNT(*) FROM TGFCAI"));
	}

	@Test
	void getInfoCaixaAnswersTheOpenCashRegisterOfACashUser() throws Throwable {
		// User 0 is a cash user in the fixture, so the service refuses when no register is open.
		assertEquals("Você é um usuário caixa e não existe nenhum caixa aberto. Para realizar o acerto de ordem de carga o caixa deve estar aberto.",
				erro("getInfoCaixa", "<requestBody/>"));
		executa("INSERT INTO TGFCAI (NUCAIXA, CODUSU, CODCTABCOINT, SALDOINICIAL) VALUES (1, 0, 50, 100)");
		Element caixa = servico("AcertoOrdemCargaSP.getInfoCaixa", "<requestBody/>").getChild("caixa");
		assertEquals("50", caixa.getChildText("CODCTABCOINT"));
		assertEquals("1", caixa.getChildText("NUCAIXA"));
		// Once the user is no longer a cash user, the response carries no register, even though
		// register 1 is open.
		executa("UPDATE TSIUSU SET CAIXA = 'N'");
		assertNull(servico("AcertoOrdemCargaSP.getInfoCaixa", "<requestBody/>").getChild("caixa"));
	}

	@Test
	void salvarNotaRecordsWhatWasCheckedOnTheNote() throws Throwable {
		executa("INSERT INTO TGFACH (CODHIST, DESCRHIST) VALUES (1, 'AUSENTE')");
		// Only the note row of 1002, the row with no NUFIN, takes the values, and its title row
		// 502 stays N.
		servico("AcertoOrdemCargaSP.salvarNota", "<requestBody><nota " + OC
				+ "><NUNOTA>1002</NUNOTA><CODHIST>1</CODHIST><RETORNADO>D</RETORNADO><OBSERVACAO>cliente ausente</OBSERVACAO></nota></requestBody>");
		assertEquals("D1cliente ausente", valor("SELECT RETORNADO || CODHIST || OBSERVACAO FROM TGFACF WHERE NUNOTA = 1002 AND NUFIN IS NULL"));
		assertEquals("N", valor("SELECT RETORNADO FROM TGFACF WHERE NUFIN = 502"));
	}

	@Test
	void salvarFinRecordsWhatWasCheckedOnTheTitleOfANoteOrAnOtherTitle() throws Throwable {
		// The placeholders are an extra attribute, NUNOTA and NUFIN, and CODHIST is sent empty.
		String fin = "<requestBody><fin " + OC + "%s><NUNOTA>%s</NUNOTA><NUFIN>%s</NUFIN><CODHIST/><RETORNADO>S</RETORNADO><OBSERVACAO>volta</OBSERVACAO></fin></requestBody>";
		executa("INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUFIN, CODHIST) VALUES (1, 100, 601, 5)");
		// Title 502 belongs to note 1002, so pairing it with 1001 changes nothing.
		servico("AcertoOrdemCargaSP.salvarFin", String.format(fin, "", "1001", "502"));
		assertEquals("N", valor("SELECT RETORNADO FROM TGFACF WHERE NUFIN = 502"));
		// With the right note the row becomes S, and the empty CODHIST is stored as 0.
		servico("AcertoOrdemCargaSP.salvarFin", String.format(fin, "", "1002", "502"));
		assertEquals("S0volta", valor("SELECT RETORNADO || CODHIST || OBSERVACAO FROM TGFACF WHERE NUFIN = 502"));
		// With outrosTitulos the row is found by NUFIN alone, and its CODHIST of 5 is replaced by
		// 0.
		servico("AcertoOrdemCargaSP.salvarFin", String.format(fin, " outrosTitulos=\"S\"", "", "601"));
		assertEquals("S0volta", valor("SELECT RETORNADO || CODHIST || OBSERVACAO FROM TGFACF WHERE NUFIN = 601"));
	}

	@Test
	void getTotaisAcertoCargaAnswersTheExpensesAndTheNotesToCheck() throws Throwable {
		acertado();
		// Reopening note 1001 leaves one note pending, and the expense total is the 30 of title
		// 503.
		executa("UPDATE TGFACF SET RETORNADO = 'N' WHERE NUNOTA = 1001 AND NUFIN IS NULL");
		Element totais = servico("AcertoOrdemCargaSP.getTotaisAcertoCarga", "<requestBody><acerto " + OC + "/></requestBody>");
		assertEquals("30.0", totais.getChildText("totalDesp"));
		assertEquals("1", totais.getChildText("totalNotasPend"));
	}

	@Test
	void confirmarAcertosCargaStampsTheReturnOnceAndSavesTheSummary() throws Throwable {
		// The placeholder is the cash value: the first call sends 380 and the second sends 350.
		String confirmar = "<requestBody><resAcertos " + OC + "><resAcerto><CODTIPTIT>1</CODTIPTIT><VALOR>%s</VALOR><TROCO>20</TROCO>"
				+ "<DESCRTIPTIT>DINHEIRO</DESCRTIPTIT></resAcerto><resAcerto><CODTIPTIT>3</CODTIPTIT><VALOR>200</VALOR></resAcerto></resAcertos></requestBody>";
		servico("AcertoOrdemCargaSP.confirmarAcertosCarga", String.format(confirmar, "380"));
		executa("UPDATE TGFORD SET DTRETORNO = DATE '2026-01-05'");
		servico("AcertoOrdemCargaSP.confirmarAcertosCarga", String.format(confirmar, "350"));
		// The summary is replaced rather than appended, leaving two rows with the second call's
		// 350 and change of 20. The return date written between the calls survives the second
		// confirmation, and the return user is 0.
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFACR"));
		igual(350, "SELECT VALOR FROM TGFACR WHERE CODTIPTIT = 1");
		igual(20, "SELECT TROCO FROM TGFACR WHERE CODTIPTIT = 1");
		assertEquals("2026-01-05 / 0", valor("SELECT TO_CHAR(DTRETORNO, 'YYYY-MM-DD') || ' / ' || CODUSURETORNO FROM TGFORD"));
	}

	@Test
	void gerarDiferencaAcertoMakesAReceivableAndASettledPayableOfTheDifference() throws Throwable {
		acertado();
		// A difference of 20 records an open receivable of 20 on the order. It is linked through
		// TGFFRE to a payable settled at 20 from account 50 under load order 100. The payable's
		// bank move nets -20, and its TGFACF row starts at RETORNADO N.
		diferenca("20");
		BigDecimal receita = numero("SELECT NUFINACERTO FROM TGFORD");
		igual(20, "SELECT VLRDIFACERTO FROM TGFORD");
		assertEquals("1 20 N", valor("SELECT RECDESP || ' ' || VLRDESDOB || ' ' || NVL2(DHBAIXA, 'S', 'N') FROM TGFFIN WHERE NUFIN = " + receita));
		BigDecimal despesa = numero("SELECT NUFIN FROM TGFFRE WHERE NUFINORIG = " + receita);
		assertEquals("-1 20 50 100", valor("SELECT RECDESP || ' ' || VLRBAIXA || ' ' || CODCTABCOINT || ' ' || ORDEMCARGA FROM TGFFIN WHERE NUFIN = " + despesa));
		igual(-20, "SELECT VLRLANC * RECDESP FROM TGFMBC WHERE NUBCO = (SELECT NUBCO FROM TGFFIN WHERE NUFIN = " + despesa + ")");
		assertEquals("N", valor("SELECT RETORNADO FROM TGFACF WHERE NUFIN = " + despesa));
	}

	@Test
	void gerarDiferencaAcertoTakesLessThanOneAndRefusesAPastDueDate() throws Throwable {
		// Without acertado the fixture has only titles 501 and 502, so a difference of 0.40 still
		// creates a receivable and a payable, for four titles in all.
		diferenca("0.40");
		assertEquals(4, contagem("SELECT COUNT(*) FROM TGFFIN"));
		String corpo = "<requestBody><acerto resourceID=\"acerto\" vlrDiferenca=\"20\" " + OC
				+ " codParcTransp=\"20\" contaCaixa=\"50\" historicoDif=\"DIFERENCA\" dtVencDif=\"01/01/2020\"/></requestBody>";
		assertTrue(erro("gerarDiferencaAcerto", corpo).startsWith("A data de vencimento (01/01/2020) não pode ser menor que a data de negociação ("));
		// With the preferences gone and the due date still in the past, the preferences message
		// wins, so that check runs first. Neither refusal adds a title.
		executa("DELETE FROM TSICFGXML WHERE CHAVE = 'acerto.pref'");
		assertEquals("Não é possível gerar o financeiro. Defina as suas preferências através da opção \"Preferências\".", erro("gerarDiferencaAcerto", corpo));
		assertEquals(4, contagem("SELECT COUNT(*) FROM TGFFIN"));
	}

	@Test
	void validarFechamentoCaixaAnswersTheCashRegisterWhenAllChecksPass() throws Throwable {
		acertado();
		diferenca("20");
		// A declared 20 that matches both the computed difference and the title of 20 passes. The
		// response carries the register's account and opening time.
		Element caixa = validar("20").getChild("caixa");
		assertEquals("50", caixa.getAttributeValue("codCtabCoint"));
		assertNotNull(caixa.getAttributeValue("dtAbertura"));
	}

	@Test
	void validarFechamentoCaixaRefusesWhatItChecks() throws Throwable {
		acertado();
		// Declaring 0 against the computed difference of 20 is refused.
		assertEquals("(Adiantamento + Valor Esperado) - (Despesas + Valor Retornado) = 20.0\nDiferença não prevista.",
				assertThrows(MGEModelException.class, () -> validar("0")).getMessage());
		// Cheque type 3 requires settlement, so 190 handed in against 200 settled is refused.
		executa("UPDATE TGFACR SET VALOR = 190 WHERE CODTIPTIT = 3");
		assertEquals("\"CHEQUE\" exige baixa e existe diferença entre o Valor Baixado e o Valor Retornado.",
				assertThrows(MGEModelException.class, () -> validar("0")).getMessage());
		// A declared difference with no difference title generated yet is refused.
		assertEquals("O caixa está com diferença e nenhum título foi gerado para a diferença da O.C.",
				assertThrows(MGEModelException.class, () -> validar("20")).getMessage());
		diferenca("20");
		// The title of 20 is compared with a declared 30, and both figures appear formatted in the
		// message.
		assertEquals("O título '" + numero("SELECT NUFINACERTO FROM TGFORD") + "' foi gerado para suprir a diferença da O.C. mas a diferença"
				+ " da O.C. não está igual ao valor do título:\n\n - Valor do título = R$ " + reais(20) + "\n\n - Diferença da O.C. = R$ " + reais(30),
				assertThrows(MGEModelException.class, () -> validar("30")).getMessage());
		// An unsettled title linked to the load order is refused, with singular wording for one
		// title and plural for two.
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (601, 1, 10)", "INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUFIN) VALUES (1, 100, 601)");
		assertEquals("Existe 1 título marcado para ser baixado.", assertThrows(MGEModelException.class, () -> validar("20")).getMessage());
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (602, 1, 10)", "INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUFIN) VALUES (1, 100, 602)");
		assertEquals("Existem 2 títulos marcados para serem baixados.", assertThrows(MGEModelException.class, () -> validar("20")).getMessage());
		// Marking settled titles 501 and 502 as returned is refused. This message appears while
		// 601 and 602 are still linked, so this check comes before the one for titles still to be
		// settled.
		executa("UPDATE TGFACF SET RETORNADO = 'S' WHERE NUFIN = 501");
		assertEquals("Existe 1 título baixado e marcado que retornou.", assertThrows(MGEModelException.class, () -> validar("20")).getMessage());
		executa("UPDATE TGFACF SET RETORNADO = 'S' WHERE NUFIN = 502");
		assertEquals("Existem 2 títulos baixados e marcados que retornaram.", assertThrows(MGEModelException.class, () -> validar("20")).getMessage());
		// A pending note wins over every condition still in place, so the note check runs before
		// both title checks.
		executa("UPDATE TGFACF SET RETORNADO = 'N' WHERE NUNOTA = 1001 AND NUFIN IS NULL");
		assertEquals("Ainda existem notas a serem conferidas.", assertThrows(MGEModelException.class, () -> validar("20")).getMessage());
	}

	@Test
	void imprimirRelResumoAcertoKeepsTheSummaryPdfInTheSession() throws Throwable {
		acertado();
		// chamada returns the ServiceContext, whose HTTP session holds the file under the key
		// named in the response.
		ServiceContext ctx = chamada("AcertoOrdemCargaSP.imprimirRelResumoAcerto", "<requestBody><acerto " + OC
				+ " nuCaixa=\"1\" saldoInicial=\"100\" diferenca=\"20\" dtAcerto=\"17/12/2026\"/></requestBody>");
		String chave = ctx.getBodyElement().getAttributeValue("chave");
		assertTrue(chave.startsWith("resumo_acerto_"));
		SessionFile pdf = (SessionFile) ctx.getHttpRequest().getSession().getAttribute(chave);
		assertEquals("Resumo do Acerto", pdf.getFileName());
		// The first four bytes must be the PDF file signature.
		assertEquals("%PDF", new String(pdf.getData(), 0, 4));
	}

	@Test
	void fecharCaixaClosesItMovesTheBalanceDetachesReturnedNotesAndRepointsTheTitles() throws Throwable {
		acertado();
		diferenca("20");
		// Note 1002 is marked D, and closing detaches it from the load order while returned note
		// 1001 stays.
		executa("UPDATE TGFACF SET RETORNADO = 'D' WHERE NUNOTA = 1002 AND NUFIN IS NULL");
		servico("AcertoOrdemCargaSP.fecharCaixa", "<requestBody><acerto resourceID=\"acerto\" nuCaixa=\"1\" " + OC
				+ " contaCaixa=\"50\" saldoInicial=\"100\"/></requestBody>");
		assertNotNull(valor("SELECT DTFECHAMENTO FROM TGFCAI WHERE NUCAIXA = 1"));
		// Closing moves 550 into account 10, the default account from TSIPAR, and takes the same
		// amount out of account 50. It does so as two transfers whose debit and credit moves point
		// at each other through NUBCOCP. Expense title 503 is moved to account 10.
		igual(550, "SELECT SUM(VLRLANC) FROM TGFMBC WHERE ORIGMOV = 'T' AND CODCTABCOINT = 10 AND RECDESP = 1");
		igual(-550, "SELECT SUM(VLRLANC * RECDESP) FROM TGFMBC WHERE ORIGMOV = 'T' AND CODCTABCOINT = 50");
		assertEquals(2, contagem("SELECT COUNT(DISTINCT NUMTRANSF) FROM TGFMBC WHERE ORIGMOV = 'T'"));
		assertEquals(2, contagem("SELECT COUNT(*) FROM TGFMBC D, TGFMBC R WHERE D.NUBCOCP = R.NUBCO AND R.NUBCOCP = D.NUBCO AND D.RECDESP = -1"));
		assertNull(valor("SELECT ORDEMCARGA FROM TGFCAB WHERE NUNOTA = 1002"));
		igual(100, "SELECT ORDEMCARGA FROM TGFCAB WHERE NUNOTA = 1001");
		igual(10, "SELECT CODCTABCOINT FROM TGFFIN WHERE NUFIN = 503");
	}

	@Test
	void fecharCaixaFollowsThePreferencesAndRefusesWhatItChecks() throws Throwable {
		acertado();
		String fechar = "<requestBody><acerto resourceID=\"acerto\" nuCaixa=\"1\" " + OC + " contaCaixa=\"50\" saldoInicial=\"100\"/></requestBody>";
		// With both preferences off, the transfer into account 10 drops to 500 and expense title
		// 503 is left without an account.
		executa("UPDATE TSICFGXML SET CONFIG = REPLACE(REPLACE(CONFIG, '<permiteDespCtx>S', '<permiteDespCtx>N'), '<transfCtaPadraoCtx>S', '<transfCtaPadraoCtx>N')");
		servico("AcertoOrdemCargaSP.fecharCaixa", fechar);
		igual(500, "SELECT SUM(VLRLANC) FROM TGFMBC WHERE ORIGMOV = 'T' AND CODCTABCOINT = 10");
		assertNull(valor("SELECT CODCTABCOINT FROM TGFFIN WHERE NUFIN = 503"));
		// Closing a second time finds no open register.
		assertEquals("Não foram encontradas as informações do caixa a ser fechado.", erro("fecharCaixa", fechar));
		// This message appears even though the register is already closed, so the default account
		// check runs before the register lookup.
		executa("DELETE FROM TSIPAR WHERE CHAVE = 'fin.diversas.numero.conta.padrao.baixa'");
		assertEquals("Conta padrão do usuário não foi informada. Informe através do parâmetro 'CONTAPADRAO'.", erro("fecharCaixa", fechar));
	}
}
