/*
 * Tests the FechamentoComissao find against seeded sellers, notes, installments and commissions,
 * reading back each seller's net commission (COMLIQC) through liquidas. Data is seeded through
 * novo before every case, and later cases change it with executa. Screen flags reach the find as
 * mge.session.* system properties. comSessao sets those properties around a single find and clears
 * them afterwards, so no flag carries over into another find.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FechamentoComissaoCrudListenerTest {

	/**
	 * Each flag name is appended to this prefix and then to mge.session., so considerarDesconto
	 * becomes mge.session.br.com.meldaria.fin.fechamentoComissao.considerarDesconto.
	 */
	private static final String PREFIXO = "br.com.meldaria.fin.fechamentoComissao.";

	@BeforeEach
	void comissoes() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'SUP')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mgefin.usar.fechamento.comissao.conforme.vendedor', 'N')",
				"INSERT INTO TGFVEN (CODVEND, TIPFECHCOM, CODCENCUSPAD) VALUES (1, 'F', 20), (2, 'P', 21), (3, 'P', 21)",
				"INSERT INTO TGFCAB (NUNOTA, VLRNOTA, TIPMOV) VALUES (100, 1000, 'V')",
				"INSERT INTO TGFCAB (NUNOTA, VLRNOTA, TIPMOV) VALUES (101, 400, 'D')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, VLRDESDOB, VLRBAIXA, VLRDESC, DHBAIXA) VALUES (30, 1, 200, 190, 10, TIMESTAMP '2026-03-05 10:00:00')",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, RECDESP, VLRDESDOB, VLRBAIXA, DHBAIXA) VALUES (31, 100, 1, 500, 500, TIMESTAMP '2026-03-06 10:00:00')",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, RECDESP, VLRDESDOB) VALUES (32, 100, 1, 500)",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, RECDESP, VLRDESDOB, VLRBAIXA, CARTAODESC, DHBAIXA)"
						+ " VALUES (33, 101, -1, 100, 100, 5, TIMESTAMP '2026-03-07 10:00:00')",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM) VALUES (1, 30, 0, 0, 'V', 1, 40)",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM) VALUES (2, 0, 100, 0, 'V', 1, 50)",
				"INSERT INTO TGFCOM (CODVEND, NUFINORIG, NUNOTAORIG, NUFIN, TIPO, CODFORM, VLRCOM) VALUES (3, 0, 101, 0, 'V', 1, -10)");
	}

	/** The net commission (COMLIQC) of each row found, by seller. */
	private static Map<String, BigDecimal> liquidas(Element registros) {
		Map<String, BigDecimal> liquidas = new HashMap<String, BigDecimal>();
		for (Object registro : registros.getChildren("record")) {
			// The map is keyed by the CODVEND text, so a second row for the same seller replaces
			// the first. A row without COMLIQC makes new BigDecimal throw NullPointerException.
			liquidas.put(((Element) registro).getChildText("CODVEND"), new BigDecimal(((Element) registro).getChildText("COMLIQC")));
		}
		return liquidas;
	}

	/** The find as the launcher runs it with the screen's flags: the settings mge.session.*. */
	private static Element comSessao(String where, String... propriedades) throws Throwable {
		try {
			// propriedades holds name/value pairs; an odd count reads past the end of the array
			// when taking the last value.
			for (int i = 0; i < propriedades.length; i += 2) {
				System.setProperty("mge.session." + PREFIXO + propriedades[i], propriedades[i + 1]);
			}
			return crud("FechamentoComissao", "find", where);
		} finally {
			for (int i = 0; i < propriedades.length; i += 2) {
				System.clearProperty("mge.session." + PREFIXO + propriedades[i]);
			}
		}
	}

	@Test
	void findComputesTheNetCommissionOfEachSettledInstallment() throws Throwable {
		// Title 32 has no DHBAIXA, so the date filter keeps only the settled installments 30, 31
		// and 33.
		Map<String, BigDecimal> liquidas = liquidas(crud("FechamentoComissao", "find", "this.DHBAIXA >= DATE '2026-03-01'"));
		assertEquals(3, liquidas.size());
		// 38 = 40 × 190 / 200: seller 1's commission scaled by what title 30 paid of its
		// installment.
		assertValor("38", liquidas.get("1"));
		// 25 = 50 × 500 / 1000: the settled installment 31 against note 100's total value.
		assertValor("25", liquidas.get("2"));
		// -2.5 = -10 × 100 / 400 from return note 101, so a negative commission stays negative.
		assertValor("-2.5", liquidas.get("3"));
	}

	@Test
	void findTakesOffDiscountsAndCardFeesAndTellsTheSellersClosingKinds() throws Throwable {
		// With this parameter on, the find is expected to send the clientEvent checked below.
		executa("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'mgefin.usar.fechamento.comissao.conforme.vendedor'");
		// There is no where clause, so the find runs unfiltered with the discount, card-fee and
		// return-treatment flags on.
		Element registros = comSessao(null, "considerarDesconto", "true", "considerarTaxaCartao", "true", "tratarDescTxDevolucao", "true");
		Map<String, BigDecimal> liquidas = liquidas(registros);
		// 36.1 = 38 × (1 − 10/200): title 30's discount of 10 on 200 is taken off in proportion.
		assertValor("36.1", liquidas.get("1"));
		// Installment 31 has neither a discount nor a card fee, so seller 2 still gets 25.
		assertValor("25", liquidas.get("2"));
		// -2.375 = -2.5 × (1 − 5/100): the card fee of 5 on the 100 return installment, with
		// return treatment on.
		assertValor("-2.375", liquidas.get("3"));
		Element evento = registros.getChild("clientEvent");
		// Seller 1 closes by kind F and sellers 2 and 3 by kind P; the event marks financeiro and
		// pessoal S and nenhum N.
		assertEquals("br.com.meldaria.mgefin.tipfechcom.event", evento.getAttributeValue("name"));
		assertEquals("S", evento.getChild("ctx").getAttributeValue("financeiro"));
		assertEquals("S", evento.getChild("ctx").getAttributeValue("pessoal"));
		assertEquals("N", evento.getChild("ctx").getAttributeValue("nenhum"));
	}

	@Test
	void findBuildsTheRenegotiationSharesOfThePeriodAndKeepsToTheUsersCostCenters() throws Throwable {
		// These statements turn the premium and adjustment parameters off and set the negotiation
		// setting to 7. Title 32 becomes part of renegotiation 5, and title 40, dated within
		// March, settles 480 under it.
		executa("MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('com.trata.premiacao', 'N')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.fechamento.comissao.ajustar', 'N')",
				"MERGE INTO TSIPAR (CHAVE, TEXTO) KEY (CHAVE) VALUES ('fin.fechamento.comissao.ajuste.negociacoes', '7')",
				"UPDATE TGFFIN SET RECDESP = 0, NURENEG = 5 WHERE NUFIN = 32",
				"INSERT INTO TGFREN (NUFIN, NURENEG, NURENEGORIG) VALUES (32, 5, 0)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, NURENEG, VLRDESDOB, VLRBAIXA, DHBAIXA) VALUES (40, 1, 5, 480, 480, TIMESTAMP '2026-03-20 10:00:00')");
		// Renegotiation needs both ends of the period: with only dataInicial the find fails before
		// returning anything.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> comSessao(null, "tratarRenegociacao", "true", "dataInicial", "01/03/2026"));
		assertEquals("Período deve ser informado!", e.getMessage());

		// After this find, TGFREN_TEMP ties title 40 back to note 100 through renegotiation 5.
		Element registros = comSessao("this.NUFIN = 40", "tratarRenegociacao", "true", "dataInicial", "01/03/2026", "dataFinal", "31/03/2026");
		assertValor("480", valor("SELECT VLRDESDOB FROM TGFREN_TEMP WHERE NUNOTA = 100 AND NUFIN = 40"));
		assertEquals(1, registros.getChildren("record").size());
		// 24 = 50 × 480 / 1000: seller 2's commission on note 100, scaled by the renegotiated
		// title's 480.
		assertValor("24", liquidas(registros).get("2"));

		// This gives user 5 cost center 21, which sellers 2 and 3 use; the plain find below,
		// without session flags, then returns 2 rows for titles below 40.
		executa("INSERT INTO TSICCR VALUES (5, 'CENTRO DE RESULTADO', 21)");
		assertEquals(2, crud("FechamentoComissao", "find", "this.NUFIN < 40").getChildren("record").size());
	}

	private static void assertValor(String esperado, Object valor) {
		// compareTo ignores scale, so 25 matches 25.00; valor may be any object whose toString
		// parses as a number.
		assertEquals(0, new BigDecimal(esperado).compareTo(new BigDecimal(valor.toString())), esperado + " <> " + valor);
	}
}
