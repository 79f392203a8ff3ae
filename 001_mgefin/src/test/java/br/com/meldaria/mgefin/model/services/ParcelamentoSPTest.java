/*
 * Tests the installment-plan service on titles 1 and 2 of partner 5, spreading them into three
 * installments that are either only shown or saved as a renegotiation. Titles with a closed
 * commission or other taxes are refused. The parcelar helper builds the request, and titulos turns
 * each answer list into one string per title for comparison.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ParcelamentoSPTest {

	/** Receivables 1 (100, note 70) and 2 (50) of partner 5. */
	@BeforeEach
	void titulos() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, NUNOTA, DTVENC, VLRDESDOB) VALUES (1, 1, 1, 5, 70, DATE '2026-03-10', 100)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, CODPARC, DTVENC, VLRDESDOB) VALUES (2, 1, 1, 5, DATE '2026-03-20', 50)");
	}

	/** Titles 1 and 2 in three installments every 30 days from 01/04/2026. */
	private static Element parcelar(String save, String nuFins) throws Throwable {
		// Both titles total 150, so each of the three installments is 50; starting from 01/04/2026
		// and stepping 30 days gives 01/05, 31/05 and 30/06.
		return servico("ParcelamentoSP.parcelar", "<requestBody><parcel save=\"" + save + "\" nroparcel=\"3\"><freq value=\"11\" dias=\"30\"/>"
				+ "<venc value=\"3\" nova=\"01/04/2026\"/><tits nufins=\"" + nuFins + "\"/></parcel></requestBody>");
	}

	private static List<String> titulos(Element lista) {
		List<String> titulos = new ArrayList<String>();
		for (Object item : lista.getChildren("titulo")) {
			Element titulo = (Element) item;
			// One entry per title, as NUFIN, due date and value; installments that were not saved
			// have no NUFIN and show null.
			titulos.add(titulo.getAttributeValue("NUFIN") + " " + titulo.getAttributeValue("DTVENC") + " " + titulo.getAttributeValue("VLRDESDOB"));
		}
		return titulos;
	}

	@Test
	void parcelarShowsTheInstallmentsOfTheTitles() throws Throwable {
		Element resposta = parcelar("N", "1,2");
		assertEquals("[1 10/03/2026 100, 2 20/03/2026 50]", titulos(resposta.getChild("titulosOriginais")).toString());
		assertEquals("[null 01/05/2026 50.00, null 31/05/2026 50.00, null 30/06/2026 50.00]", titulos(resposta.getChild("titulosParcelados")).toString());
		// Showing the plan leaves only the two original titles in the table.
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN"));
	}

	@Test
	void parcelarSavesThePlanAsARenegotiationWhenAsked() throws Throwable {
		// The saved installments take the next numbers, 3 to 5.
		assertEquals("[3 01/05/2026 50.00, 4 31/05/2026 50.00, 5 30/06/2026 50.00]", titulos(parcelar("S", "1,2").getChild("titulosParcelados")).toString());
		// The originals end with RECDESP 0 and renegotiation 1, and the checks on the new titles
		// find renegotiation 1 and note 70 of title 1.
		assertEquals("0 1", valor("SELECT MAX(RECDESP) || ' ' || MAX(NURENEG) FROM TGFFIN WHERE NUFIN IN (1, 2)"));
		assertEquals("3 70 1", valor("SELECT COUNT(*) || ' ' || MAX(NUNOTA) || ' ' || MIN(NURENEG) FROM TGFFIN WHERE NUFIN > 2"));
		// A title that has already been renegotiated cannot be planned again.
		MGEModelException e = assertThrows(MGEModelException.class, () -> parcelar("S", "1"));
		assertEquals("O título 1 já foi renegociado.", e.getMessage());
	}

	@Test
	void parcelarRefusesTitlesWithClosedCommissionOrOtherTaxes() throws Throwable {
		// A TGFCOM row whose NUFINORIG is 2 marks the commission of title 2 as closed.
		executa("INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUFIN, TIPO) VALUES (1, 2, 40, 'V')");
		MGEModelException e = assertThrows(MGEModelException.class, () -> parcelar("N", "1,2"));
		assertEquals("O título 2 tem comissão fechada e não pode ser parcelado.", e.getMessage());
		// A TGFIMF entry on title 1 counts as another tax.
		executa("INSERT INTO TGFIMF (NUFIN, CODIMP, VALOR) VALUES (1, 3, 5)");
		e = assertThrows(MGEModelException.class, () -> parcelar("N", "1"));
		assertEquals("O título 1 tem outros impostos e não pode ser parcelado.", e.getMessage());
	}
}
