/*
 * Tests ComissaoTerceirosSP.desfazerComissao, which takes a list of commission closing numbers and
 * detaches every TGFCOM row in those closings. The tests check the reset fields and the untouched
 * closings. They also cover an empty request and a failure partway through the list.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ComissaoTerceirosSPTest {

	@BeforeEach
	void fechamentos() throws Exception {
		// Closing 7 has two rows, the first also carrying company, employee, event and sequence.
		// Closings 8 and 9 have one row each.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'SUP')",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM, NUFECHAMENTO, CODEMP, CODFUNC, CODEVENTO, SEQUENCIA)"
						+ " VALUES (1, 30, 0, 40, 'V', 1, 40, 7, 1, 900, 70, 3)",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM, NUFECHAMENTO) VALUES (1, 31, 100, 40, 'V', 1, 25, 7)",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM, NUFECHAMENTO) VALUES (2, 32, 0, 41, 'V', 1, 15, 8)",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM, NUFECHAMENTO) VALUES (3, 33, 0, 42, 'V', 1, 9, 9)");
	}

	@Test
	void desfazerComissaoDetachesTheCommissionsOfEachClosing() throws Throwable {
		Element body = servico("ComissaoTerceirosSP.desfazerComissao",
				"<requestBody><parametros><fechamentos><NUFECHAMENTO>7</NUFECHAMENTO><NUFECHAMENTO>8</NUFECHAMENTO></fechamentos></parametros></requestBody>");
		assertEquals("Comissões desfeitas com sucesso!", body.getChild("desfazComissao").getChildText("mensagem"));
		// The three rows of closings 7 and 8 are reset to closing 0 and origin title 0. They are
		// stamped with user 5 and an alteration time, and their company, employee, event and
		// sequence are cleared. Closing 9 is left as seeded.
		assertEquals(3L, valor("SELECT COUNT(*) FROM TGFCOM WHERE NUFECHAMENTO = 0 AND NUFINORIG = 0 AND CODUSU = 5 AND DHALTER IS NOT NULL"
				+ " AND CODEMP IS NULL AND CODFUNC IS NULL AND CODEVENTO IS NULL AND SEQUENCIA IS NULL"));
		assertEquals(1L, valor("SELECT COUNT(*) FROM TGFCOM WHERE NUFECHAMENTO = 9 AND NUFINORIG = 33 AND CODUSU IS NULL"));
	}

	@Test
	void desfazerComissaoWithoutClosingsChangesNothingAndAFailureRollsBack() throws Throwable {
		// With no fechamentos element the response body is empty, and no row is reset.
		assertEquals(0, servico("ComissaoTerceirosSP.desfazerComissao", "<requestBody><parametros/></requestBody>").getChildren().size());
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFCOM WHERE NUFECHAMENTO = 0"));

		// Adds a third closing-7 row for seller 1 and title 40. Closing 8 is listed first, so the
		// zero count after the failure shows its reset was not kept either.
		executa("INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM, NUFECHAMENTO) VALUES (1, 34, 0, 40, 'V', 1, 5, 7)");
		assertThrows(MGEModelException.class, () -> servico("ComissaoTerceirosSP.desfazerComissao",
				"<requestBody><parametros><fechamentos><NUFECHAMENTO>8</NUFECHAMENTO><NUFECHAMENTO>7</NUFECHAMENTO></fechamentos></parametros></requestBody>"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFCOM WHERE NUFECHAMENTO = 0"));
	}
}
