/*
 * Tests the Financeiro@acerto screen, which lists the titles of a load order's settlement with the
 * settlement row's fields (RETORNADOAC, OBSERVACAOAC, DESCRHISTAC) joined in. The titulos helper
 * opens a Database transaction and puts note 1001, company 1, load order 100 and the two screen
 * flags into JapeSession before running find. resumo then flattens each record to NUFIN plus
 * RETORNADOAC, so each case can be checked in one line.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.meldaria.jape.core.JapeSession;

import host.Database;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FinanceiroAcertoCrudListenerTest {

	private static final String TELA = "Financeiro@acerto";

	@BeforeEach
	void titulos() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TGFACH (CODHIST, DESCRHIST) VALUES (0, 'SEM HISTORICO')",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, RECDESP, VLRDESDOB, ORDEMCARGA) VALUES (501, 1001, 1, 300, 100)",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, RECDESP, VLRDESDOB, ORDEMCARGA) VALUES (502, 1001, 1, 200, 100)",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, RECDESP, VLRDESDOB, ORDEMCARGA) VALUES (511, 1009, 1, 80, 100)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB) VALUES (601, -1, 30)",
				"INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUNOTA, NUFIN, RETORNADO, OBSERVACAO) VALUES (1, 100, 1001, 501, 'S', 'volta')",
				"INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUNOTA, NUFIN) VALUES (1, 100, 1001, 502)",
				"INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUNOTA, NUFIN) VALUES (1, 100, 1001, 511)",
				"INSERT INTO TGFACF (CODEMP, ORDEMCARGA, NUFIN) VALUES (1, 100, 601)");
	}

	/** The titles on the settlement screen of note 1001 of load order 100, with the screen's session flags. */
	private static List<?> titulos(String where, String outros, String naoConferidos) throws Throwable {
		Database.begin();
		// ok stays false if find throws, so Database.end is told that the work did not finish.
		boolean ok = false;
		try {
			JapeSession.putProperty("br.com.meldaria.com.mov.acertocarga.NuNota", "1001");
			JapeSession.putProperty(FinanceiroAcertoCrudListener.CODEMP_PROPERTY_ID, "1");
			JapeSession.putProperty(FinanceiroAcertoCrudListener.ORDEM_CARGA_PROPERTY_ID, "100");
			// outros and naoConferidos may be null, as most cases pass them.
			JapeSession.putProperty(FinanceiroAcertoCrudListener.OUTROS_TITULOS_PROPERTY_ID, outros);
			JapeSession.putProperty(FinanceiroAcertoCrudListener.NAO_CONFERIDOS_PROPERTY_ID, naoConferidos);
			List<?> titulos = crud(TELA, "find", where).getChildren("record");
			ok = true;
			return titulos;
		} finally {
			Database.end(ok);
		}
	}

	private static String resumo(List<?> titulos) {
		StringBuilder resumo = new StringBuilder();
		for (Object titulo : titulos) {
			// getChildText gives null for a missing child, and StringBuilder appends that as the
			// text null, which is why title 511 reads 511null.
			resumo.append(((Element) titulo).getChildText("NUFIN")).append(((Element) titulo).getChildText("RETORNADOAC")).append(' ');
		}
		return resumo.toString().trim();
	}

	@Test
	void findListsTheNotesTitlesAndTheLoadOrdersTitlesOfTheNoteWithWhatWasChecked() throws Throwable {
		List<?> titulos = titulos("", null, null);
		// 501's settlement row has RETORNADO S and 502's leaves it unset and reads N. Title 511,
		// of note 1009, comes without RETORNADOAC, and title 601, which has no note, is left out.
		assertEquals("501S 502N 511null", resumo(titulos));
		// volta comes from 501's settlement row; SEM HISTORICO is the description of history code
		// 0, the only history seeded.
		assertEquals("volta SEM HISTORICO", ((Element) titulos.get(0)).getChildText("OBSERVACAOAC") + " " + ((Element) titulos.get(0)).getChildText("DESCRHISTAC"));
		// With naoConferidos S, title 501, already marked as returned, drops out.
		assertEquals("502N 511null", resumo(titulos("", null, "S")));
	}

	@Test
	void findOfOtherTitlesTakesTheFilterAndTheLoadOrderOfTheSession() throws Throwable {
		// With outros S the where still applies: of the titles on load order 100, only 601 has no
		// note, and its settlement row reads N.
		assertEquals("601N", resumo(titulos("this.NUNOTA IS NULL", "S", null)));
	}

	@Test
	void loadAndMetadataShowTheSettlementFields() throws Throwable {
		// load takes the key 502 and fills the same settlement field as find.
		assertEquals("N", crud(TELA, "load", "502").getChildText("RETORNADOAC"));
		assertNull(crud(TELA, "load", "511").getChild("RETORNADOAC"));
		// The dictionary marks RETORNADOAC invisible, yet the metadata below reports it as visible
		// and required.
		executa("INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (1, 'TGFFIN', 'RETORNADOAC')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (1, 'visivel', 'N')");
		Element campo = crud(TELA, "metadata", null).getChild("entity").getChild("field");
		assertEquals("S S", campo.getAttributeValue("visivel") + " " + campo.getAttributeValue("requerido"));
	}
}
