/*
 * Checks that the remittance-file item find computes each item's start and end positions from the
 * items placed before it.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class ConfiguracaoArquivoRemessaCRUDListenerTest {

	@Test
	void findPlacesEachItemAfterThePreviousOnesLeavingGroupsAndUntypedItemsOut() throws Throwable {
		// The last value of each row acts as the item's width; type G is a group, and the fourth
		// item has no type.
		novo("INSERT INTO TGFICR VALUES (1, 1, 'A', 3)", "INSERT INTO TGFICR VALUES (1, 2, 'G', 8)",
				"INSERT INTO TGFICR VALUES (1, 3, 'N', 10)", "INSERT INTO TGFICR VALUES (1, 4, NULL, 4)",
				"INSERT INTO TGFICR VALUES (1, 5, 'A', NULL)", "INSERT INTO TGFICR VALUES (1, 6, 'A', 2)");
		List<String> posicoes = new ArrayList<String>();
		for (Object item : crud("ItemConfiguracaoRemessa", "find", "this.CODCFG = 1 ORDER BY this.SEQUENCIA").getChildren("record")) {
			posicoes.add(((Element) item).getChildText("POSINI") + "-" + ((Element) item).getChildText("POSFIM"));
		}
		// Each start is the previous end + 1, and each end is start + width − 1, so width 10 gives
		// 4-13. A missing width counts as 0, giving 14-13, so the next item starts at 14 again.
		// Skipped items show 0-0.
		assertEquals(List.of("1-3", "0-0", "4-13", "0-0", "14-13", "14-15"), posicoes);
	}
}
