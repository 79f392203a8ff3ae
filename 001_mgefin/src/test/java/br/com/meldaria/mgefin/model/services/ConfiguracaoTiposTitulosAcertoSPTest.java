/*
 * Checks the service that lists title types for settlement, in two steps. With no saved user
 * setting, it answers the usable types and an empty selection. After a TSICFGXML row is stored for
 * user 0 under AcertoOrdemCargaHelper.ID_CONFIG_TIP_TITULO, the selection shows only those saved
 * types that are still usable.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.meldaria.mgefin.model.helper.AcertoOrdemCargaHelper;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class ConfiguracaoTiposTitulosAcertoSPTest {

	/**
	 * Joins the CODTIPTIT of each tipoTitulo child in document order with single spaces; trim
	 * drops the trailing space, so an empty or childless list gives "".
	 */
	private static String codigos(Element lista) {
		StringBuilder codigos = new StringBuilder();
		for (Object tipo : lista.getChildren("tipoTitulo")) {
			codigos.append(((Element) tipo).getChildText("CODTIPTIT")).append(' ');
		}
		return codigos.toString().trim();
	}

	@Test
	void getConfiguracaoTitulosParaAcertoAnswersTheActiveTypesAndTheUsersActiveSelection() throws Throwable {
		// Type 0 and two types whose ATIVO is not the default are seeded next to two ordinary
		// types, so the filter has something to drop.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT) VALUES (0, 'SEM TIPO')",
				"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT) VALUES (1, 'DINHEIRO')",
				"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT) VALUES (2, 'BOLETO')",
				"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, ATIVO) VALUES (3, 'ANTIGO', 'N')",
				"INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, ATIVO) VALUES (4, 'CARTA', 'X')");
		Element resposta = servico("ConfiguracaoTiposTitulosAcertoSP.getConfiguracaoTitulosParaAcerto", "<requestBody/>");
		// Type 0 and the types with ATIVO 'N' or 'X' are left out, and the expected order puts
		// BOLETO (2) ahead of DINHEIRO (1).
		assertEquals("2 1", codigos(resposta.getChild("disponiveis")));
		assertEquals("", codigos(resposta.getChild("selecionadas")));

		// The saved XML lists type 3, which is inactive, and type 1, which is active.
		executa("INSERT INTO TSICFGXML (CODUSU, CHAVE, CONFIG) VALUES (0, '" + AcertoOrdemCargaHelper.ID_CONFIG_TIP_TITULO + "', '<config><selecionadas>"
				+ "<tipoTitulo><CODTIPTIT>3</CODTIPTIT><DESCRTIPTIT>ANTIGO</DESCRTIPTIT></tipoTitulo>"
				+ "<tipoTitulo><CODTIPTIT>1</CODTIPTIT><DESCRTIPTIT>DINHEIRO</DESCRTIPTIT></tipoTitulo></selecionadas></config>')");
		resposta = servico("ConfiguracaoTiposTitulosAcertoSP.getConfiguracaoTitulosParaAcerto", "<requestBody/>");
		// Of the saved 3 and 1, only 1 is still available, so the inactive type drops out of the
		// answered selection.
		assertEquals("1", codigos(resposta.getChild("selecionadas")));
	}
}
