/*
 * Tests the ViewFinanceiro@remessa find, whose records carry TIPO and OCORRENCIA besides NUFIN.
 * The titles the filters include come first as I 01, followed by the excluded ones as E 02. The
 * second call narrows the list through the JapeSession properties CODCTABCOINT and
 * filtro.arquivo.remessa.recdesp instead of a where.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.jape.core.JapeSession;

import host.Database;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class GeracaoArquivoRemessaCrudListenerTest {

	@Test
	void findListsTheFilteredTitlesForTheRemittanceThenTheExcludedOnes() throws Throwable {
		novo("INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, CODCTABCOINT) VALUES (1, 1, 7, 10)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, CODCTABCOINT) VALUES (2, 1, 8, 10)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, CODCTABCOINT) VALUES (3, -1, 7, 10)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, CODCTABCOINT) VALUES (4, 1, 7, 20)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, CODCTABCOINT) VALUES (5, 1, 7, 10)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, CODCTABCOINT, DHBAIXA) VALUES (6, 1, 8, 10, SYSDATE)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, CODCTABCOINT) VALUES (7, 0, 8, 10)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, CODCTABCOINT, DHBAIXA) VALUES (8, 1, 8, 10, SYSDATE)",
				"INSERT INTO TGFFRM VALUES (5, 900)", "INSERT INTO TGFFRM VALUES (6, 900)", "INSERT INTO TGFFRM VALUES (7, 900)");
		// Without session properties, title 3 (RECDESP -1) and title 4 (account 20) still come in.
		// Title 5, which has a TGFFRM row, does not, while 6 and 7, of partner 8, appear as
		// excluded.
		assertEquals(List.of("1 I 01", "3 I 01", "4 I 01", "6 E 02", "7 E 02"), titulos(crud("ViewFinanceiro@remessa", "find", "ViewFinanceiro.CODPARC = 7")));

		Database.begin();
		JapeSession.putProperty("CODCTABCOINT", new BigDecimal(10));
		JapeSession.putProperty("filtro.arquivo.remessa.recdesp", "1");
		Element titulos = crud("ViewFinanceiro@remessa", "find", "");
		Database.end(true);
		// Account 10 and RECDESP 1 keep titles 1 and 2. Of the excluded titles, 7 (RECDESP 0)
		// drops out and 6 remains. Title 8, settled and without a TGFFRM row, shows up nowhere.
		assertEquals(List.of("1 I 01", "2 I 01", "6 E 02"), titulos(titulos));
	}

	private static List<String> titulos(Element records) {
		List<String> titulos = new ArrayList<String>();
		for (Object record : records.getChildren("record")) {
			Element titulo = (Element) record;
			// A missing child reads as null in the joined text.
			titulos.add(titulo.getChildText("NUFIN") + " " + titulo.getChildText("TIPO") + " " + titulo.getChildText("OCORRENCIA"));
		}
		return titulos;
	}
}
