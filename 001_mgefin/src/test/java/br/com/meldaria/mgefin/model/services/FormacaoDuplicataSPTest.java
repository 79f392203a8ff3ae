/*
 * Drives the FormacaoDuplicataSP service through the test database: titulos loads four titles
 * before each test, then the test posts an XML request to totalizarDuplicatas, formarDuplicatas or
 * reimprimirDuplicatas and checks both the response body and the TGFFIN and TGFREN rows left
 * behind. Partner 7 holds receivables 1 (100) and 2 (150) and expense 3 (40); partner 8 holds only
 * expense 4 (70). Grouping by CODPARC therefore nets partner 7 to 210 and partner 8 to -70, the
 * figures the totals and formation tests check. falha and assertLinha keep the refusal checks and
 * the total-row checks short.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FormacaoDuplicataSPTest {

	/**
	 * The four seeded title numbers as request elements, appended inside financeiros by the tests
	 * that send every title.
	 */
	private static final String TITULOS = "<NUFIN>1</NUFIN><NUFIN>2</NUFIN><NUFIN>3</NUFIN><NUFIN>4</NUFIN>";

	/**
	 * Runs before every test, so each starts from the same titles with the simplified-screen
	 * parameter off; the third test switches it on midway.
	 */
	@BeforeEach
	void titulos() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (3, 'SUP')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.tela.formacao.duplicata.simplificada', 'N')",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.renegociacao.conservar.data', 'S')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTNEG, DTVENC, VLRDESDOB) VALUES (1, 1, 7, DATE '2026-03-01', DATE '2026-04-10', 100)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTNEG, DTVENC, VLRDESDOB) VALUES (2, 1, 7, DATE '2026-03-02', DATE '2026-04-20', 150)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTNEG, DTVENC, VLRDESDOB) VALUES (3, -1, 7, DATE '2026-03-03', DATE '2026-04-15', 40)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTNEG, DTVENC, VLRDESDOB) VALUES (4, -1, 8, DATE '2026-03-04', DATE '2026-04-25', 70)");
	}

	@Test
	void totalizarDuplicatasSumsRevenuesExpensesAndTheDuplicatasByPartner() throws Throwable {
		List<?> linhas = servico("FormacaoDuplicataSP.totalizarDuplicatas",
				"<requestBody><financeiros orderBy='CODPARC'>" + TITULOS + "</financeiros></requestBody>").getChild("totais").getChildren("row");
		// Receivables 100 + 150 give 250.00; expenses 40 + 70 give 110.00.
		assertLinha((Element) linhas.get(0), "Receitas", "2", "250.00", "1");
		assertLinha((Element) linhas.get(1), "Despesas", "2", "110.00", "-1");
		// With orderBy CODPARC partner 7 nets 100 + 150 − 40 = 210 and partner 8 −70, so there are
		// two duplicatas whose sum 210 − 70 = 140.00 is positive and reported with RECDESP 1.
		assertLinha((Element) linhas.get(2), "Duplicatas", "2", "140.00", "1");

		// Without orderBy each title is its own duplicata; only groups of more than one count when asked.
		linhas = servico("FormacaoDuplicataSP.totalizarDuplicatas",
				"<requestBody><financeiros agruparApenasSeMaisDeUm='S'><NUFIN>3</NUFIN><NUFIN>4</NUFIN></financeiros></requestBody>").getChild("totais").getChildren("row");
		// Titles 3 and 4 stay apart, so no group passes the more-than-one filter and the row is
		// empty: count 0, total 0.00, RECDESP still 1.
		assertLinha((Element) linhas.get(2), "Duplicatas", "0", "0.00", "1");
		linhas = servico("FormacaoDuplicataSP.totalizarDuplicatas",
				"<requestBody><financeiros orderBy='RECDESP'><NUFIN>3</NUFIN><NUFIN>4</NUFIN></financeiros></requestBody>").getChild("totais").getChildren("row");
		// Ordering by RECDESP puts both expenses in one group: 40 + 70 = 110.00, reported as an
		// expense (-1).
		assertLinha((Element) linhas.get(2), "Duplicatas", "1", "110.00", "-1");
	}

	@Test
	void formarDuplicatasRenegotiatesEachPartnersTitlesIntoOneAndAsksForItsPrints() throws Throwable {
		// The request asks for the later due date (MAIOR), bank 1, account 20, printing,
		// renegotiation and nosso número at up to five titles per boleto.
		Element body = servico("FormacaoDuplicataSP.formarDuplicatas", "<requestBody><financeiros orderBy='CODPARC'>" + TITULOS
				+ "<ajusteVencimentos>MAIOR</ajusteVencimentos><banco>1</banco><contaBancaria>20</contaBancaria>"
				+ "<imprimirDuplicata>S</imprimirDuplicata><gerarRenegociacao>S</gerarRenegociacao>"
				+ "<calcularNossoNumero quantidadeTitulosPorBoleto='5'>S</calcularNossoNumero></financeiros></requestBody>");
		// One duplicata per partner; partner 8's is a net expense, and temImpressaoDespesa comes
		// back S.
		assertEquals("2", body.getChildText("duplicatasFormadas"));
		assertEquals("S", body.getChildText("temImpressaoDespesa"));
		Element duplicata = (Element) body.getChild("duplicatas").getChildren().get(0);
		// The renegotiation creates new titles after the seeded ones, so partner 7's duplicata is
		// NUFIN 5 under renegotiation 1.
		assertEquals("5", duplicata.getAttributeValue("nufin"));
		assertEquals("1", duplicata.getAttributeValue("nureneg"));
		assertEquals(3, body.getChild("impressoes").getChildren().size());
		// 100 + 150 − 40 = 210 is the new title's value.
		assertEquals(0, new BigDecimal("210").compareTo(numero("SELECT VLRDESDOB FROM TGFFIN WHERE NUFIN = 5")));
		// MAIOR picks 2026-04-20, the latest of partner 7's due dates (04-10, 04-20, 04-15); DTNEG
		// 2026-03-01 is title 1's, the earliest of the three; nosso número starts at 1 and the
		// chosen account is stored.
		assertEquals("2026-04-20 2026-03-01 1 20", valor("SELECT TO_CHAR(DTVENC, 'YYYY-MM-DD') || ' ' || TO_CHAR(DTNEG, 'YYYY-MM-DD') || ' ' || NOSSONUM || ' ' || CODCTABCOINT FROM TGFFIN WHERE NUFIN = 5"));
		// Partner 8's −70 becomes expense title 6, which gets no nosso número.
		assertEquals(-1, numero("SELECT RECDESP FROM TGFFIN WHERE NUFIN = 6").intValue());
		assertNull(valor("SELECT NOSSONUM FROM TGFFIN WHERE NUFIN = 6"));
		assertEquals(-1, numero("SELECT NURENEG FROM TGFFIN WHERE NUFIN = 3").intValue());
		// One TGFREN row per original title, four in all, and every original is left with RECDESP
		// 0.
		assertEquals(4L, valor("SELECT COUNT(*) FROM TGFREN"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUFIN <= 4 AND RECDESP <> 0"));
	}

	@Test
	void formarDuplicatasWithoutRenegotiationMarksTheTitlesAndNumbersExpensesAsAsked() throws Throwable {
		// Without renegotiation and with agruparApenasSeMaisDeUm, only partner 7, which has three
		// titles, forms a duplicata; partner 8's lone title is left out.
		Element body = servico("FormacaoDuplicataSP.formarDuplicatas", "<requestBody><financeiros orderBy='CODPARC' agruparApenasSeMaisDeUm='S'>" + TITULOS
				+ "<ajusteVencimentos>FIXO</ajusteVencimentos><dataVencimento>30/04/2026</dataVencimento><banco>1</banco><contaBancaria>20</contaBancaria>"
				+ "<tipoTitulo>9</tipoTitulo><informarNumeroDuplicataDespesa>S</informarNumeroDuplicataDespesa><numeroInicialDuplicata>500</numeroInicialDuplicata>"
				+ "</financeiros></requestBody>");
		assertEquals("1", body.getChildText("duplicatasFormadas"));
		assertEquals("S", body.getChildText("retAgruparSeHouverMaisDeUmTitulo"));
		assertNull(body.getChild("temImpressaoDespesa"));
		// No new title is made here; the duplicata takes the number of its first title, NUFIN 1.
		assertEquals("1", ((Element) body.getChild("duplicatas").getChildren().get(0)).getAttributeValue("nufin"));
		// Titles 1, 2 and 3 all receive duplicata 1, type 9 and the fixed due date 30/04/2026.
		assertEquals(3L, valor("SELECT COUNT(*) FROM TGFFIN WHERE NUMDUPL = 1 AND CODTIPTIT = 9 AND DTVENC = DATE '2026-04-30' AND RECDESP <> 0"));
		assertNull(valor("SELECT NUMDUPL FROM TGFFIN WHERE NUFIN = 4"));

		// With the simplified screen on, a lone expense title sent without orderBy is numbered
		// from numeroInicialDuplicata and keeps the barcode and digitable line given in the
		// request.
		executa("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'fin.tela.formacao.duplicata.simplificada'");
		servico("FormacaoDuplicataSP.formarDuplicatas", "<requestBody><financeiros><NUFIN>4</NUFIN><ajusteVencimentos>MENOR</ajusteVencimentos>"
				+ "<banco>1</banco><contaBancaria>20</contaBancaria><informarNumeroDuplicataDespesa>S</informarNumeroDuplicataDespesa>"
				+ "<numeroInicialDuplicata>500</numeroInicialDuplicata><codigoBarras>123</codigoBarras><linhaDigitavel>456</linhaDigitavel></financeiros></requestBody>");
		assertEquals("500 123 456", valor("SELECT NUMDUPL || ' ' || CODBARRA || ' ' || LINHADIGITAVEL FROM TGFFIN WHERE NUFIN = 4"));
	}

	@Test
	void formarDuplicatasRefusesMissingPreferencesAndTitlesAlreadyGrouped() throws Throwable {
		// Each refusal request builds on this prefix, adding one more preference at a time so the
		// next missing one is reported.
		String inicio = "<requestBody><financeiros><NUFIN>1</NUFIN><ajusteVencimentos>MAIOR</ajusteVencimentos>";
		assertEquals("Banco não foi informado!", falha(inicio + "</financeiros></requestBody>"));
		assertEquals("Conta Bancária não foi informada!", falha(inicio + "<banco>1</banco></financeiros></requestBody>"));
		// This request has no bank either, yet the missing date is reported, so with FIXO the
		// dataVencimento check comes before the bank check.
		assertEquals("Elemento obrigatório não informado: dataVencimento",
				falha("<requestBody><financeiros><NUFIN>1</NUFIN><ajusteVencimentos>FIXO</ajusteVencimentos></financeiros></requestBody>"));
		// numeroInicialDuplicata is required only once informarNumeroDuplicataDespesa is S;
		// quantidadeTitulosPorBoleto likewise once calcularNossoNumero is S.
		assertEquals("Elemento obrigatório não informado: numeroInicialDuplicata", falha(inicio
				+ "<banco>1</banco><contaBancaria>20</contaBancaria><informarNumeroDuplicataDespesa>S</informarNumeroDuplicataDespesa></financeiros></requestBody>"));
		assertEquals("Atributo obrigatório não informado: quantidadeTitulosPorBoleto", falha(inicio
				+ "<banco>1</banco><contaBancaria>20</contaBancaria><calcularNossoNumero>S</calcularNossoNumero></financeiros></requestBody>"));

		// Title 2 already in duplicata 9 makes the whole request fail, and title 1, sent alongside
		// it, keeps NUMDUPL null.
		executa("UPDATE TGFFIN SET NUMDUPL = 9 WHERE NUFIN = 2");
		assertEquals("O título 2 já pertence à duplicata 9.", falha("<requestBody><financeiros orderBy='CODPARC'><NUFIN>1</NUFIN><NUFIN>2</NUFIN>"
				+ "<ajusteVencimentos>MAIOR</ajusteVencimentos><banco>1</banco><contaBancaria>20</contaBancaria></financeiros></requestBody>"));
		assertNull(valor("SELECT NUMDUPL FROM TGFFIN WHERE NUFIN = 1"));
	}

	@Test
	void reimprimirDuplicatasAsksAgainForDuplicatasAndBoletosAndReportsTheRest() throws Throwable {
		// Title 1 belongs to duplicata 1 with nosso número 77; titles 2 and 3 to duplicata 2;
		// title 4 to none.
		executa("UPDATE TGFFIN SET NUMDUPL = 1, NOSSONUM = '77' WHERE NUFIN = 1", "UPDATE TGFFIN SET NUMDUPL = 2 WHERE NUFIN IN (2, 3)");
		Element body = servico("FormacaoDuplicataSP.reimprimirDuplicatas", "<requestBody><financeiros>" + TITULOS
				+ "<imprimirBoleto>S</imprimirBoleto></financeiros></requestBody>");
		List<?> impressoes = body.getChild("impressoes").getChildren();
		assertEquals(4, impressoes.size());
		assertEquals("BOLETO", ((Element) impressoes.get(1)).getAttributeValue("tipo"));
		// Titles that cannot be reprinted do not fail the request; they are reported one per line,
		// here title 2 then title 4.
		assertEquals("O título 2 não tem boleto (nosso número) para reimprimir.\nO título 4 não pertence a uma duplicata.", body.getChildText("impressoesInvalidas"));
		assertEquals("S", body.getChildText("temImpressaoDespesa"));

		// Without imprimirBoleto only title 1's duplicata is asked for, and the optional elements
		// are absent rather than empty.
		body = servico("FormacaoDuplicataSP.reimprimirDuplicatas", "<requestBody><financeiros><NUFIN>1</NUFIN></financeiros></requestBody>");
		assertEquals(1, body.getChild("impressoes").getChildren().size());
		assertNull(body.getChild("impressoesInvalidas"));
		assertNull(body.getChild("temImpressaoDespesa"));
	}

	/**
	 * Runs formarDuplicatas expecting MGEModelException and returns its message for comparison.
	 */
	private static String falha(String request) {
		return assertThrows(MGEModelException.class, () -> servico("FormacaoDuplicataSP.formarDuplicatas", request)).getMessage();
	}

	/**
	 * Checks one row of the totais block, comparing its kind, count, two-decimal total and RECDESP
	 * sign as text.
	 */
	private static void assertLinha(Element linha, String tipo, String quantidade, String total, String recDesp) {
		assertEquals(tipo, linha.getChildText("tipo"));
		assertEquals(quantidade, linha.getChildText("quantidade"));
		assertEquals(total, linha.getChildText("total"));
		assertEquals(recDesp, linha.getChildText("RECDESP"));
	}
}
