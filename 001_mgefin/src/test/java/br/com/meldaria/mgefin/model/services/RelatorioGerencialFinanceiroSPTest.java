package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RelatorioGerencialFinanceiroSPTest {

	@BeforeEach
	void contas() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (3, 'SUP')",
				"INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (1, 'BANCO UM')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, DESCRICAO, CODBCO, ATIVA) VALUES (10, 1, '123', 'CONTA MOVIMENTO', 1, 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, DESCRICAO, CODBCO, ATIVA) VALUES (20, 1, '456', 'CONTA INATIVA', 1, 'N')",
				"INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA) VALUES (2, 'DOLAR')");
	}

	@Test
	void consultaContasBcoListsTheActiveAccountsUnselected() throws Throwable {
		Element linhas = servico("RelatorioGerencialFinanceiroSP.consultaContasBco", "<requestBody><reqCtasBco/></requestBody>").getChild("ctasBco");
		assertEquals(1, linhas.getChildren("linha").size());
		Element linha = linhas.getChild("linha");
		assertEquals("N|10|CONTA MOVIMENTO|BANCO UM|0", linha.getChildText("SELECAO") + "|" + linha.getChildText("CODCTABCOINT") + "|"
				+ linha.getChildText("DESCRICAO") + "|" + linha.getChildText("NOMEBCO") + "|" + linha.getChildText("CODAGE").length());
	}

	@Test
	void lerCfgAndConsultaContasBcoRefuseARequestWithoutTheirElement() {
		for (String servico : new String[] { "consultaContasBco", "lerCfg" }) {
			MGEModelException e = assertThrows(MGEModelException.class, () -> servico("RelatorioGerencialFinanceiroSP." + servico, "<requestBody/>"));
			assertEquals("XML de requisição inválido para o serviço RelatorioGerencialFinanceiroSP." + servico, e.getMessage());
		}
	}

	@Test
	void salvarCfgKeepsWhatLerCfgReadsBackWithTheCurrencyName() throws Throwable {
		servico("RelatorioGerencialFinanceiroSP.salvarCfg", "<requestBody><salvar><parametros form='RelGerFin' Despesas='S' CodMoeda='2'>"
				+ "<cta>10</cta><cta>20</cta></parametros></salvar></requestBody>");
		Element cfg = servico("RelatorioGerencialFinanceiroSP.lerCfg", "<requestBody><ler form='RelGerFin'/></requestBody>").getChild("cfg");
		assertEquals("S|null|S|DOLAR|10,20", cfg.getAttributeValue("Despesas") + "|" + cfg.getAttributeValue("Receitas") + "|"
				+ cfg.getAttributeValue("Real") + "|" + cfg.getAttributeValue("DescrMoeda") + "|" + cfg.getChildren("conta").stream().map(c -> ((Element) c).getText()).reduce((a, b) -> a + "," + b).get());
		Element vazio = servico("RelatorioGerencialFinanceiroSP.lerCfg", "<requestBody><ler form='Outro'/></requestBody>").getChild("cfg");
		assertEquals("S|S", vazio.getAttributeValue("Receitas") + "|" + vazio.getAttributeValue("Real"));
	}

	@Test
	void getDadosConsolidacaoAnswersNothingWithoutASavedConsolidation() throws Throwable {
		assertEquals(0, servico("RelatorioGerencialFinanceiroSP.getDadosConsolidacao", "<requestBody/>").getChildren().size());
		novo("INSERT INTO TSICRC (CHAVE, CODUSU, CONFIG) VALUES ('br.com.meldaria.fin.fluxo.caixa.matricial.config.consolidacao.fcm', 0, "
				+ "'<consolidacao NOMEPROC=\"PRC_FCM\" NOMETAB=\"TAB_FCM\" HREXEC=\"0230\" TIPOCONS=\"R\" QTDMESES=\"31\"/>')");
		Element dados = servico("RelatorioGerencialFinanceiroSP.getDadosConsolidacao", "<requestBody/>").getChild("consolidacao");
		assertEquals("PRC_FCM|TAB_FCM|0230|R|31", dados.getChildText("NOMEPROC") + "|" + dados.getChildText("NOMETAB") + "|"
				+ dados.getChildText("HREXEC") + "|" + dados.getChildText("TIPOCONS") + "|" + dados.getChildText("QTDMESES"));
	}
}
