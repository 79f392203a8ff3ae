/*
 * Checks discounting of titles 1 and 2 through DescontoTitulosSP.descontarTitulos. The titulos
 * fixture gives title 1 a value of 500 with a discount of 10 plus a TSILIB row of 5 for it, and
 * title 2 a value of 300. descontar sends both titles with interest of 18.40 and a net value of
 * 774. The tests cover a joint settlement in one movement, separate settlements with their own
 * movements, amounts below one, and a refusal that leaves the data untouched.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DescontoTitulosSPTest {

	@BeforeEach
	void titulos() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODBCO) VALUES (10, 1, 1)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL) VALUES (20, 'JOAO', 'JOAO DA SILVA LTDA')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL) VALUES (22, 'MARIA', 'MARIA SOUZA ME')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, NUMNOTA, NOSSONUM, VLRDESDOB, VLRDESC, DTVENC, HISTORICO)"
						+ " VALUES (1, 1, 1, 20, 1001, '9001', 500, 10, DATE '2027-01-15', 'DUPLICATA 1001')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, NUMNOTA, NOSSONUM, NUMDUPL, VLRDESDOB, DTVENC)"
						+ " VALUES (2, 1, 1, 22, 1002, 'A77', 55, 300, DATE '2027-02-15')",
				"INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, VLRLIBERADO, DHLIB) VALUES (1, 'TGFFIN', 29, 1, 5, TIMESTAMP '2026-12-02 10:00:00')");
	}

	/**
	 * atributos is pasted inside the dadosBaixa tag and historico becomes its content, so each
	 * test adds flags and an optional historico element to the shared request; the answer is its
	 * retorno child.
	 */
	private static Element descontar(String atributos, String historico) throws Throwable {
		return servico("DescontoTitulosSP.descontarTitulos", "<requestBody><dadosBaixa listaNuFins=\"1,2\" codLancRec=\"1\" codLancJur=\"2\""
				+ " codContaBancaria=\"10\" empresa=\"1\" codCenCus=\"100\" codNat=\"3020\" codTipTit=\"4\" codPar=\"20\" topRec=\"700\""
				+ " topJur=\"800\" vlrTotalJuros=\"18.40\" valorLiquido=\"774\" dtBaixa=\"17/12/2026\" " + atributos + ">" + historico
				+ "</dadosBaixa></requestBody>").getChild("retorno");
	}

	/**
	 * compareTo ignores scale, so "495" matches 495.00; the query text doubles as the failure
	 * message.
	 */
	private static void igual(String esperado, String sql) throws Exception {
		assertEquals(0, new BigDecimal(esperado).compareTo(numero(sql)), sql);
	}

	@Test
	void descontarTitulosSettlesTheTitlesInOneMovementWithTheInterestAndFees() throws Throwable {
		Element retorno = descontar("baixaSeparada=\"N\" codCriterio=\"1\" vlrTotalCartaoDesc=\"2.60\" numDoc=\"321\"",
				"<historico>DESCONTO</historico>");
		// With baixaSeparada N, every title is settled in a single movement.
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFMBC"));
		// 774 = 495 + 300 − 18.40 interest − 2.60 card fee. The movement's history joins the
		// requested text with the NOMEPARC of partner 20.
		igual("774", "SELECT VLRLANC FROM TGFMBC WHERE RECDESP = 1 AND NUMDOC = 321 AND HISTORICO = 'DESCONTO - JOAO'");
		// Title 1 settles for 500 − 5: its discount becomes the TSILIB value of 5 instead of 10,
		// and its settlement date is the due date 15/01/2027, not dtBaixa.
		igual("495", "SELECT VLRBAIXA FROM TGFFIN WHERE NUFIN = 1 AND VLRDESC = 5 AND DHBAIXA = DATE '2027-01-15'");
		// The two titles, the interest title and the card fee title all point at the one movement,
		// which gives the count of 4.
		assertEquals(4L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUBCO = (SELECT NUBCO FROM TGFMBC)"));
		assertEquals(4L, valor("SELECT COUNT(*) FROM TGFFRE WHERE TIPACERTO = 'D' AND NUACERTO = 1"));
		Element juro = retorno.getChild("rateioTotalJuro");
		assertEquals("18.40", juro.getAttributeValue("valor"));
		// The interest title's number is taken from the response, and its HISTORICO is then read
		// back from TGFFIN.
		assertEquals("Juros de Desconto", valor("SELECT HISTORICO FROM TGFFIN WHERE NUFIN = " + juro.getAttributeValue("nuFin")));
		assertEquals("2.60", retorno.getChild("rateioCartaoDesc").getAttributeValue("valor"));
	}

	@Test
	void descontarTitulosSeparatelyGivesEachTitleAndTheInterestTheirOwnMovement() throws Throwable {
		// INTEIRO 1 on the name-or-company-name parameter makes the company name appear. The
		// second statement turns on cheque traceability, which the TGFRCQ count checks.
		executa("UPDATE TSIPAR SET INTEIRO = 1 WHERE CHAVE = 'fin.apresenta.nome.ou.razao.social'", "MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.usa.rastreabilidade.cheque', 'S')");
		Element retorno = descontar("baixaSeparada=\"S\" usarHistFinanceiro=\"S\" preferirNossoNum=\"S\"", "");
		// With usarHistFinanceiro, title 1 keeps its own HISTORICO; with preferirNossoNum, its
		// NOSSONUM 9001 becomes the document number.
		igual("495", "SELECT VLRLANC FROM TGFMBC WHERE NUMDOC = 9001 AND HISTORICO = 'DUPLICATA 1001'");
		// Title 2 has no HISTORICO, so the RAZAOSOCIAL of partner 22 is used. Its NOSSONUM 'A77'
		// is not numeric, so NUMDUPL 55 becomes the document number instead.
		igual("300", "SELECT VLRLANC FROM TGFMBC WHERE NUMDOC = 55 AND HISTORICO = 'MARIA SOUZA ME'");
		// The interest gets its own expense movement under codLancJur 2.
		igual("18.40", "SELECT VLRLANC FROM TGFMBC WHERE RECDESP = -1 AND CODLANC = 2");
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFRCQ WHERE NUFINCHEQUE IN (1, 2)"));
		// No interest allocation is reported back when the titles are settled separately.
		assertNull(retorno.getChild("rateioTotalJuro"));
	}

	@Test
	void descontarTitulosBooksAnInterestAndACardFeeBelowOne() throws Throwable {
		// Only title 2 is sent, and the request closes without a historico element.
		Element retorno = servico("DescontoTitulosSP.descontarTitulos", "<requestBody><dadosBaixa listaNuFins=\"2\" codLancRec=\"1\" codLancJur=\"2\""
				+ " codContaBancaria=\"10\" empresa=\"1\" codCenCus=\"100\" codNat=\"3020\" codTipTit=\"4\" codPar=\"20\" topRec=\"700\" topJur=\"800\""
				+ " vlrTotalJuros=\"0.40\" vlrTotalCartaoDesc=\"0.60\" valorLiquido=\"299\" dtBaixa=\"17/12/2026\" baixaSeparada=\"N\" codCriterio=\"1\"/>"
				+ "</requestBody>").getChild("retorno");
		// 299 = 300 − 0.40 − 0.60, and both amounts below one are still booked.
		assertEquals("0.40", retorno.getChild("rateioTotalJuro").getAttributeValue("valor"));
		assertEquals("0.60", retorno.getChild("rateioCartaoDesc").getAttributeValue("valor"));
		// Title 2, the interest title and the fee title make the count of 3.
		assertEquals(3L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUBCO = (SELECT NUBCO FROM TGFMBC)"));
	}

	@Test
	void descontarTitulosRefusesACreditCardInvoiceTitleAndChangesNothing() throws Throwable {
		// A NUFTC value marks title 2 as part of a credit card invoice.
		executa("UPDATE TGFFIN SET NUFTC = 7 WHERE NUFIN = 2");
		MGEModelException e = assertThrows(MGEModelException.class, () -> descontar("baixaSeparada=\"N\"", ""));
		assertEquals("Financeiro nro único: [ 2 ] pertence a uma fatura de cartão de crédito. \nEste título não pode ser descontado!", e.getMessage());
		// Title 1 comes before title 2 in the list, yet the refusal leaves it unsettled, and no
		// movement is written.
		assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFMBC"));
	}
}
