/*
 * Checks that validaCampos answers "true" when some account is active ('S') with a nonzero
 * currency, as account 3 is in the first test. It answers "false" when the only accounts have
 * currency 0, are inactive, or have a null currency.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MovimentacaoBancariaSPTest {

	@Test
	void validaCamposFindsAnActiveAccountWithCurrency() throws Throwable {
		novo("INSERT INTO TSICTA (CODCTABCOINT, ATIVA, CODMOEDA) VALUES (1, 'S', 0)",
				"INSERT INTO TSICTA (CODCTABCOINT, ATIVA, CODMOEDA) VALUES (2, 'N', 5)",
				"INSERT INTO TSICTA (CODCTABCOINT, ATIVA, CODMOEDA) VALUES (3, 'S', 5)");
		assertEquals("true", servico("MovimentacaoBancariaSP.validaCampos", "<requestBody/>").getChildText("validacao"));
	}

	@Test
	void validaCamposIgnoresCurrencyZeroAndInactiveAccounts() throws Throwable {
		novo("INSERT INTO TSICTA (CODCTABCOINT, ATIVA, CODMOEDA) VALUES (1, 'S', 0)",
				"INSERT INTO TSICTA (CODCTABCOINT, ATIVA, CODMOEDA) VALUES (2, 'N', 5)",
				"INSERT INTO TSICTA (CODCTABCOINT, ATIVA, CODMOEDA) VALUES (3, 'S', NULL)");
		assertEquals("false", servico("MovimentacaoBancariaSP.validaCampos", "<requestBody/>").getChildText("validacao"));
	}
}
