/*
 * Checks the settlement view of note headers, "CabecalhoNota@acerto", through the crud helper of
 * BancoDeTeste. Each test starts from the rows seeded before it: three headers of load order 100,
 * and TGFACF rows for notes 1001 and 1002 only. The find test runs inside its own Database
 * transaction with a JapeSession property that narrows the list. The metadata test reads field
 * attributes that differ from what the data dictionary rows say.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.jape.core.JapeSession;

import host.Database;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NotaAcertoCrudListenerTest {

	@BeforeEach
	void notas() throws Exception {
		// Note 1003 gets no TGFACF row, and note 1002's row leaves RETORNADO, CODHIST and
		// OBSERVACAO unset; history 1 supplies the description that find joins in.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TGFACH (CODHIST, DESCRHIST) VALUES (0, 'SEM HISTORICO')",
				"INSERT INTO TGFACH (CODHIST, DESCRHIST) VALUES (1, 'AUSENTE')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, ORDEMCARGA) VALUES (1001, 5001, 1, 30, 100)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, ORDEMCARGA) VALUES (1002, 5002, 1, 30, 100)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, ORDEMCARGA) VALUES (1003, 5003, 1, 30, 100)",
				"INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUNOTA, RETORNADO, CODHIST, OBSERVACAO) VALUES (1, 100, 1001, 'S', 1, 'portaria')",
				"INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUNOTA) VALUES (1, 100, 1002)");
	}

	/** The notes of load order 100 on the settlement screen (its filter names the fields as this.X). */
	private static List<?> notas(String naoConferidas) throws Throwable {
		Database.begin();
		// ok turns true only after find returns, so Database.end learns whether the work finished
		// without an exception.
		boolean ok = false;
		try {
			// The property is set before find runs; the find test passes null on its first call
			// and "S" on its second.
			JapeSession.putProperty(NotaAcertoCrudListener.NAO_CONFERIDAS_PROPERTY_ID, naoConferidas);
			List<?> notas = crud("CabecalhoNota@acerto", "find", "this.ORDEMCARGA = 100 AND this.NUNOTA IN (1001, 1002, 1003) ORDER BY NUNOTA").getChildren("record");
			ok = true;
			return notas;
		} finally {
			Database.end(ok);
		}
	}

	@Test
	void findListsTheNotesUnderTheSettlementWithWhatWasChecked() throws Throwable {
		// Only 1001 and 1002 come back because 1003 has no TGFACF row. 1001 shows its checked
		// values with history 1 described as AUSENTE, and 1002, whose row left RETORNADO unset,
		// reads as N.
		List<?> notas = notas(null);
		assertEquals(2, notas.size());
		Element entregue = (Element) notas.get(0);
		assertEquals("1001 S 1 AUSENTE portaria", entregue.getChildText("NUNOTA") + " " + entregue.getChildText("RETORNADOAC") + " "
				+ entregue.getChildText("CODHISTAC") + " " + entregue.getChildText("DESCRHISTAC") + " " + entregue.getChildText("OBSERVACAOAC"));
		assertEquals("1002 N", ((Element) notas.get(1)).getChildText("NUNOTA") + " " + ((Element) notas.get(1)).getChildText("RETORNADOAC"));
		// With the property at "S", note 1001, already marked S, drops out and only 1002 remains.
		notas = notas("S");
		assertEquals(1, notas.size());
		assertEquals("1002", ((Element) notas.get(0)).getChildText("NUNOTA"));
	}

	@Test
	void metadataShowsTheSettlementFieldsAndRequiresTheReturn() throws Throwable {
		// The dictionary hides both settlement fields, yet metadata must show both, with
		// RETORNADOAC also required and OBSERVACAOAC carrying no requerido attribute.
		executa("INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (1, 'TGFCAB', 'RETORNADOAC')",
				"INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (2, 'TGFCAB', 'OBSERVACAOAC')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (1, 'visivel', 'N')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (2, 'visivel', 'N')");
		List<?> campos = crud("CabecalhoNota@acerto", "metadata", null).getChild("entity").getChildren("field");
		assertEquals("S S", ((Element) campos.get(0)).getAttributeValue("visivel") + " " + ((Element) campos.get(0)).getAttributeValue("requerido"));
		assertEquals("S null", ((Element) campos.get(1)).getAttributeValue("visivel") + " " + ((Element) campos.get(1)).getAttributeValue("requerido"));
	}
}
