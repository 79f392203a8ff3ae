/*
 * Checks the option lists that the TipoTitulo metadata from the CRUD service gives per field, on a
 * fresh database seeded with three TGFTIT fields. Each test reads the entity element and compares,
 * by field name, the option values in order.
 */
package br.com.meldaria.mgefin.metadata.interceptor;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class TipoTituloMetadataInterceptorTest {

	/**
	 * Field 2 (OPERACAOCTF) gets one stored option with value 1, while FISCAL and DESCRTIPTIT have
	 * none in the table; the FISCAL list the test expects therefore comes from outside TDDOPC.
	 */
	private static final String[] CAMPOS = { "INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (1, 'TGFTIT', 'FISCAL')",
			"INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (2, 'TGFTIT', 'OPERACAOCTF')", "INSERT INTO TDDCAM (NUMERO, NOMETABELA, NOME) VALUES (3, 'TGFTIT', 'DESCRTIPTIT')",
			"INSERT INTO TDDOPC VALUES (2, '1', 'Venda')" };

	@Test
	void metadataGivesTheCardNetworksToFiscal() throws Throwable {
		novo(CAMPOS);
		Element campos = crud("TipoTitulo", "metadata", null).getChild("entity");
		assertEquals(32, opcoes(campos, "FISCAL").size());
		assertEquals("AMEX", opcoes(campos, "FISCAL").get(0));
		assertEquals(List.of("1"), opcoes(campos, "OPERACAOCTF"));
		assertEquals(List.of(), opcoes(campos, "DESCRTIPTIT"));
	}

	@Test
	void metadataGivesTheAdministrativeOperationOnlyInCertification() throws Throwable {
		// These are the same fields plus the certification parameter set to S, and OPERACAOCTF
		// then lists an extra -99 after the stored 1.
		novo(CAMPOS[0], CAMPOS[1], CAMPOS[2], CAMPOS[3], "MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.recebimento.cartao.certificacao', 'S')");
		assertEquals(List.of("1", "-99"), opcoes(crud("TipoTitulo", "metadata", null).getChild("entity"), "OPERACAOCTF"));
	}

	/**
	 * Collects the values of the option children of every field named campo; the list is empty
	 * when no field matches.
	 */
	private static List<String> opcoes(Element entidade, String campo) {
		List<String> valores = new ArrayList<String>();
		for (Object field : entidade.getChildren("field")) {
			if (campo.equals(((Element) field).getAttributeValue("name"))) {
				for (Object option : ((Element) field).getChildren("option")) {
					valores.add(((Element) option).getAttributeValue("value"));
				}
			}
		}
		return valores;
	}
}
