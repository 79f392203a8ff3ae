/*
 * Checks the note follow-up listener: find and load add the note's number from TGFCAB, and the
 * metadata reports the NUMNOTA field as visible.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class AcompanhamentoNotaCrudListenerTest {

	@Test
	void findAndLoadShowTheNotesNumberAndTheMetadataShowsItsField() throws Throwable {
		// Follow-up rows exist for notes 7 and 8, but only note 7 has a header. TDDCAM lists three
		// fields, and TDDPCO marks the first two not visible.
		novo("INSERT INTO TGFCAB (NUNOTA, NUMNOTA) VALUES (7, 123)", "INSERT INTO TGFACT VALUES (7, 1)", "INSERT INTO TGFACT VALUES (8, 1)",
				"INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (1, 'TGFACT', 'NUNOTA')", "INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (2, 'TGFACT', 'NUMNOTA')",
				"INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (3, 'TGFACT', 'SEQUENCIA')",
				"INSERT INTO TDDPCO VALUES (1, 'visivel', 'N')", "INSERT INTO TDDPCO VALUES (2, 'visivel', 'N')");
		List<?> acompanhamentos = crud("AcompanhamentoNota", "find", "1 = 1 ORDER BY this.NUNOTA").getChildren("record");
		assertEquals("123", ((Element) acompanhamentos.get(0)).getChildText("NUMNOTA"));
		// Note 8 has no header, so its record carries no NUMNOTA at all.
		assertNull(((Element) acompanhamentos.get(1)).getChild("NUMNOTA"));
		assertEquals("123", crud("AcompanhamentoNota", "load", "7 1").getChildText("NUMNOTA"));

		List<?> campos = crud("AcompanhamentoNota", "metadata", null).getChild("entity").getChildren("field");
		assertEquals("N", ((Element) campos.get(0)).getAttributeValue("visivel"));
		// NUMNOTA comes out visible although its TDDPCO row says N. NUNOTA keeps N, and SEQUENCIA,
		// which has no property row, has no attribute.
		assertEquals("S", ((Element) campos.get(1)).getAttributeValue("visivel"));
		assertNull(((Element) campos.get(2)).getAttributeValue("visivel"));
	}
}
