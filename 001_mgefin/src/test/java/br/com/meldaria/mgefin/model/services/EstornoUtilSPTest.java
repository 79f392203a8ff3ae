/*
 * Checks what is verified before a settlement is reversed. The baixas fixture settles titles 1 and
 * 2 together on reconciled movement 50 and title 3 alone on unreconciled movement 51, and leaves
 * title 4 open. verificarEstorno answers one title's status flags. verificarEstornoMultiplo
 * answers summary flags plus one titulo entry per requested title. Both refuse certain titles with
 * MGEModelException.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.modelcore.MGEModelException;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EstornoUtilSPTest {

	@BeforeEach
	void baixas() throws Exception {
		novo("INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP, CONCILIADO) VALUES (50, 10, 150.00, 1, 'S')",
				"INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, VLRLANC, RECDESP, CONCILIADO) VALUES (51, 10, 40.00, -1, 'N')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRBAIXA, DHBAIXA, NUBCO) VALUES (1, 1, 100.00, TIMESTAMP '2026-03-01 10:00:00', 50)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRBAIXA, DHBAIXA, NUBCO) VALUES (2, 1, 50.00, TIMESTAMP '2026-03-01 10:00:00', 50)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRBAIXA, DHBAIXA, NUBCO) VALUES (3, -1, 40.00, TIMESTAMP '2026-03-02 10:00:00', 51)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (4, 1, 10.00)");
	}

	/**
	 * param is pasted as raw attributes of the param element, and the answer is its status child.
	 */
	private static Element status(String param) throws Throwable {
		return servico("EstornoUtilSP.verificarEstorno", "<requestBody><param " + param + "/></requestBody>").getChild("status");
	}

	@Test
	void verificarEstornoReportsAJointReconciledSettlementToRecompose() throws Throwable {
		Element status = status("nuFin='1' nuBco='50'");
		// Two titles share movement 50, which makes it a joint settlement; since that movement is
		// reconciled, recomposition is proposed.
		assertEquals("S", status.getAttributeValue("baixaConj"));
		assertEquals("S", status.getAttributeValue("conciliado"));
		assertEquals("N", status.getAttributeValue("antecipacao"));
		assertEquals("S", status.getAttributeValue("recomposicao"));
		// Title 3 is alone on unreconciled movement 51, so every flag is N.
		status = status("nuFin='3' nuBco='51'");
		assertEquals("N", status.getAttributeValue("baixaConj"));
		assertEquals("N", status.getAttributeValue("conciliado"));
		assertEquals("N", status.getAttributeValue("recomposicao"));
	}

	@Test
	void verificarEstornoNamesTheAdvancesOriginAndSkipsRecomposition() throws Throwable {
		// A TGFFRE row with TIPACERTO 'A' ties title 1 to origin title 4.
		executa("INSERT INTO TGFFRE (NUACERTO, NUFIN, NUFINORIG, TIPACERTO) VALUES (7, 1, 4, 'A')");
		Element status = status("nuFin='1' nuBco='50'");
		assertEquals("S", status.getAttributeValue("antecipacao"));
		assertEquals("4", status.getAttributeValue("nufinorig"));
		// With the advance present, no recomposition is proposed, even though movement 50 is joint
		// and reconciled.
		assertEquals("N", status.getAttributeValue("recomposicao"));
	}

	@Test
	void verificarEstornoRefusesAnExpenseOfAChequeReturn() throws Exception {
		// A NUDEV on expense 3 ties it to a cheque return; note that this call sends no nuBco.
		executa("UPDATE TGFFIN SET NUDEV = 9 WHERE NUFIN = 3");
		MGEModelException e = assertThrows(MGEModelException.class, () -> status("nuFin='3'"));
		assertTrue(e.getMessage().startsWith("Esta despesa participou da devolução de cheque."));
	}

	@Test
	void verificarEstornoMultiploChecksEachTitlesSettlement() throws Throwable {
		String pedido = "<requestBody><param><nuFin>1</nuFin><nuFin>3</nuFin></param></requestBody>";
		Element parametros = servico("EstornoUtilSP.verificarEstornoMultiplo", pedido).getChild("parametros");
		// The summary flags are S because title 1 sits on reconciled joint movement 50, while
		// title 3 is N on each flag.
		assertEquals("S", parametros.getAttributeValue("conciliado"));
		assertEquals("S", parametros.getAttributeValue("recomposicao"));
		// Entries follow the request order, so index 1 is title 3.
		Element segundo = (Element) parametros.getChildren("titulo").get(1);
		assertEquals("51", segundo.getAttributeValue("nuBco"));
		assertEquals("N", segundo.getAttributeValue("recomposicao"));
		parametros = servico("EstornoUtilSP.verificarEstornoMultiplo",
				"<requestBody><param><nuFin>1</nuFin><nuFin>2</nuFin></param></requestBody>").getChild("parametros");
		// With both titles of movement 50 selected, the summary proposes no recomposition.
		assertEquals("N", parametros.getAttributeValue("recomposicao"));
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("EstornoUtilSP.verificarEstornoMultiplo",
				"<requestBody><param><nuFin>4</nuFin></param></requestBody>"));
		// Title 4 was never settled.
		assertEquals("O título 4 não está baixado.", e.getMessage());
	}
}
