/*
 * Tests the result-centre service CentroResultadoSP on a small tree of centres coded under the
 * mask '#.##.##'. gerarFilhos creates numbered child centres under the given parents. Its naming
 * option puts the parent name before the child, after it, or leaves it out.
 * getUsuariosCentroResultado lists the users whose default centre falls under a centre.
 * substituirCentroResultado moves title references from one centre to another.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.chamada;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CentroResultadoSPTest {

	@BeforeEach
	void centros() throws Exception {
		// Users 3, 5 and 6 default to centres 10100, 10200 and 20100. Centres are inserted by
		// position as code, description, analytic flag, parent and grade. They are synthetic roots
		// 10000 and 20000, 10100 under 10000, and 10101 under 10100.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODCENCUSPAD) VALUES (3, 'SUP', 10100)",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODCENCUSPAD) VALUES (5, 'ANA', 10200)",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODCENCUSPAD) VALUES (6, 'BETO', 20100)",
				"MERGE INTO TSIPAR (CHAVE, TEXTO) KEY (CHAVE) VALUES ('mge.mascara.centro.resultado', '#.##.##')",
				"INSERT INTO TSICUS VALUES (10000, 'ADMINISTRATIVO', 'N', 0, 1)",
				"INSERT INTO TSICUS VALUES (20000, 'COMERCIAL', 'N', 0, 1)",
				"INSERT INTO TSICUS VALUES (10100, 'FINANCEIRO', 'S', 10000, 2)",
				"INSERT INTO TSICUS VALUES (10101, 'TESOURARIA', 'S', 10100, 3)");
	}

	@Test
	void gerarFilhosCreatesTheMissingChildrenOfEachParentOnItsFirstEmptyLevel() throws Throwable {
		// Under the mask, 10000 reads 1.00.00, so numbers 1 to 3 fill its second level as 10100,
		// 10200 and 10300. 10100 already exists and keeps FINANCEIRO, leaving two new centres
		// under 10000 and three under 20000: five in all.
		ServiceContext ctx = chamada("CentroResultadoSP.gerarFilhos", "<requestBody><opcoes opregpai='INICIO' reganalitico='S' nomeregfilho='Setor' numini='1' numfin='3'>"
				+ "<pai codpai='10000' nomepai='ADMINISTRATIVO'/><pai codpai='20000' nomepai='COMERCIAL'/></opcoes></requestBody>");
		assertEquals("Foram incluídos 5\n registros.", ctx.getStatusMessage());
		assertEquals("ADMINISTRATIVO - Setor 2 S 10000 2", valor("SELECT DESCRCENCUS || ' ' || ANALITICO || ' ' || CODCENCUSPAI || ' ' || GRAU FROM TSICUS WHERE CODCENCUS = 10200"));
		assertEquals("FINANCEIRO", valor("SELECT DESCRCENCUS FROM TSICUS WHERE CODCENCUS = 10100"));
		assertEquals(3L, valor("SELECT COUNT(*) FROM TSICUS WHERE CODCENCUSPAI = 20000"));
	}

	@Test
	void gerarFilhosNamesByOptionFillsTheLastLevelAndStopsAtTheMask() throws Throwable {
		// 98 and 99 become 10198 and 10199 at grade 4, and 100 is past the limit, so the message
		// reports the excess and the two inserts. Without nomeregfilho, FINAL writes the number
		// before the parent name. The calls below show NADA giving 'Loja 5', FINAL with a name
		// giving 'Filial 7 - COMERCIAL', and INICIO without a name giving 'COMERCIAL 8'.
		ServiceContext ctx = chamada("CentroResultadoSP.gerarFilhos", "<requestBody><opcoes opregpai='FINAL' reganalitico='N' numini='98' numfin='100'>"
				+ "<pai codpai='10101' nomepai='TESOURARIA'/></opcoes></requestBody>");
		assertEquals("Número máximo de registros filhos excedido.\n\nForam incluídos 2\n registros.", ctx.getStatusMessage());
		assertEquals("98 TESOURARIA N 4", valor("SELECT DESCRCENCUS || ' ' || ANALITICO || ' ' || GRAU FROM TSICUS WHERE CODCENCUS = 10198"));
		chamada("CentroResultadoSP.gerarFilhos", "<requestBody><opcoes opregpai='NADA' reganalitico='S' nomeregfilho='Loja' numini='5' numfin='5'>"
				+ "<pai codpai='20000' nomepai='COMERCIAL'/></opcoes></requestBody>");
		assertEquals("Loja 5", valor("SELECT DESCRCENCUS FROM TSICUS WHERE CODCENCUS = 20500"));
		chamada("CentroResultadoSP.gerarFilhos", "<requestBody><opcoes opregpai='FINAL' reganalitico='S' nomeregfilho='Filial' numini='7' numfin='7'>"
				+ "<pai codpai='20000' nomepai='COMERCIAL'/></opcoes></requestBody>");
		assertEquals("Filial 7 - COMERCIAL", valor("SELECT DESCRCENCUS FROM TSICUS WHERE CODCENCUS = 20700"));
		chamada("CentroResultadoSP.gerarFilhos", "<requestBody><opcoes opregpai='INICIO' reganalitico='S' numini='8' numfin='8'>"
				+ "<pai codpai='20000' nomepai='COMERCIAL'/></opcoes></requestBody>");
		assertEquals("COMERCIAL 8", valor("SELECT DESCRCENCUS FROM TSICUS WHERE CODCENCUS = 20800"));
	}

	@Test
	void gerarFilhosRequiresTheRangeAndTheNameWhenNothingElseNamesTheChildren() throws Throwable {
		// A missing numfin, or NADA without nomeregfilho, fails validation. INICIO without a name
		// is accepted in the previous test, and no centre is added on failure.
		for (String opcoes : new String[] { "opregpai='INICIO' reganalitico='S' numini='1'", "opregpai='NADA' reganalitico='S' numini='1' numfin='2'" }) {
			MGEModelException erro = assertThrows(MGEModelException.class, () -> servico("CentroResultadoSP.gerarFilhos",
					"<requestBody><opcoes " + opcoes + "><pai codpai='20000' nomepai='COMERCIAL'/></opcoes></requestBody>"));
			assertEquals("É necessário preencher os campos obrigatórios", erro.getMessage());
		}
		assertEquals(4L, valor("SELECT COUNT(*) FROM TSICUS"));
	}

	@Test
	void getUsuariosCentroResultadoListsTheUsersUnderTheCentre() throws Throwable {
		// Users 3 and 5 default to centres under 10000, while user 6's 20100 is not. 10200 has no
		// TSICUS row here, yet ANA is listed. ANA comes before SUP although her code is higher.
		List<?> usuarios = servico("CentroResultadoSP.getUsuariosCentroResultado", "<requestBody><param codcencus='10000'/></requestBody>")
				.getChild("usuarios").getChildren("usuario");
		assertEquals(2, usuarios.size());
		assertEquals("ANA", ((Element) usuarios.get(0)).getChildText("NOMEUSU"));
		assertEquals("3", ((Element) usuarios.get(1)).getChildText("CODUSU"));
	}

	@Test
	void substituirCentroResultadoMovesTheReferencesAndDeletesTheReplacedCentre() throws Throwable {
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, CODCENCUS) VALUES (1, 1, 10101)", "INSERT INTO TGFFIN (NUFIN, RECDESP, CODCENCUS) VALUES (2, 1, 10100)");
		// Title 1's centre 10101 is replaced by 10100, and with chkExcluirSubstituido='S' the
		// replaced centre is deleted. The result code 0 accompanies that success.
		Element body = servico("CentroResultadoSP.substituirCentroResultado",
				"<requestBody><opcoes codCencusSubstituida='10101' codCencusNova='10100' chkExcluirSubstituido='S'/></requestBody>");
		assertEquals("0", body.getChild("result").getChildText("CODIGO"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN WHERE CODCENCUS = 10100"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TSICUS WHERE CODCENCUS = 10101"));

		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, CODCENCUS) VALUES (3, 1, 20000)");
		// Replacing 20000 with centre 30000, which has no TSICUS row, is refused, and title 3
		// keeps 20000.
		assertThrows(MGEModelException.class, () -> servico("CentroResultadoSP.substituirCentroResultado",
				"<requestBody><opcoes codCencusSubstituida='20000' codCencusNova='30000'/></requestBody>"));
		assertEquals(20000, ((java.math.BigDecimal) valor("SELECT CODCENCUS FROM TGFFIN WHERE NUFIN = 3")).intValue());
	}
}
