/*
 * Drives KaplenSP.processarArquivoRetorno with card-sale return files written to a temporary
 * directory, and checks how their credit records settle TGFFIN card titles. Setup inserts
 * settlement parameters in TSIPAR and two titles with their TGFTEF transactions. processar writes
 * the given lines and returns the registros elements of the response, whose first entries follow
 * the credit lines in file order. Tests cover settlement with bank reconciliation, refusal of
 * malformed files and missing parameters, adjustment of values within a divergence limit, and
 * lookup of sales without a known NSU in preview mode.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.chamada;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KaplenSPTest {

	/**
	 * Header record; its 7 comes back as the SEQUENCIAL of the records, as checked for the second
	 * credit.
	 */
	private static final String HEADER = "001;LOJA;20260415;20260401;20260415;7;1.0";
	private static final String AJUSTE = "005;20260415;5.00;TAR;Tarifa mensal;001;1234;12345;0;9";

	@TempDir
	Path dir;

	/** Card titles 1 and 2 (100 each, fee 2.50) of sales 1001 and 1002 made on 05/04/2026; the settlement parameters. */
	@BeforeEach
	void titulos() throws Exception {
		// The TOP, bank-entry code and divergence limit of 0.5 are read from these keys. Later
		// tests zero or raise them to trigger each refusal, and conciliation 'S' makes the
		// settlement's bank movement come out reconciled.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, ATIVA) VALUES (10, 1, 'S')",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('tipo.ajuste.retorno.kaplen', 0)",
				"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('limite.diverg.baixa.retorno.kaplen', 0.5)",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.top.default.para.baixa', 700)",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('fin.cod.lancamento.bancario.baixa', 1)",
				"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('fin.concilia.retorno.movimento.bancario', 'S')");
		titulo(1, "1001", 100, 2.5);
		titulo(2, "1002", 100, 2.5);
	}

	/**
	 * Inserts a title with NUMNOTA 500 + nuFin and its TEF row. The NSU is left-padded with zeros
	 * to 15 characters, so "1001" is stored as "000000000001001", while credit lines carry it
	 * unpadded, as they do the authorization 777. An nsu longer than 15 gives repeat a negative
	 * count and throws IllegalArgumentException.
	 */
	private static void titulo(int nuFin, String nsu, double valor, double taxa) throws Exception {
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, NUMNOTA, DESDOBRAMENTO, DTNEG, DTVENC, VLRDESDOB, CARTAODESC) VALUES (" + nuFin + ", 1, 1, "
				+ (500 + nuFin) + ", '1', DATE '2026-04-05', DATE '2026-05-05', " + valor + ", " + taxa + ")",
				"INSERT INTO TGFTEF (NUFIN, NUMNSU, AUTORIZACAO, DESDOBRAMENTO, DTTRANSACAO) VALUES (" + nuFin + ", '" + "0".repeat(15 - nsu.length()) + nsu
						+ "', '000000000000777', 1, DATE '2026-04-05')");
	}

	/** A credit of a sale of 05/04/2026 paid on 15/04/2026, installment 1 of 1. */
	private static String credito(String nsu, String autorizacao, String bruto, String liquido, String taxa) {
		return "003;20260405;20260415;1;C;" + nsu + ";" + autorizacao + ";" + bruto + ";" + liquido + ";" + taxa + ";" + bruto
				+ ";1;001;1234;12345;0;9;0;0;MAQ1;1;4111;0";
	}

	private List<Element> processar(String previa, String... linhas) throws Throwable {
		// Files.write truncates kaplen.txt, so each call within one test reads only its own lines,
		// joined with newlines and encoded in ISO-8859-1.
		Path arquivo = Files.write(dir.resolve("kaplen.txt"), String.join("\n", linhas).getBytes(StandardCharsets.ISO_8859_1));
		// The file is passed under the key named by chave, as "retorno=" followed by its path.
		return chamada("KaplenSP.processarArquivoRetorno", "<requestBody><param chave='retorno' conta='10' previa='" + previa + "'/></requestBody>",
				"retorno=" + arquivo).getBodyElement().getChildren("registros");
	}

	@Test
	void processarArquivoRetornoSettlesTheTitlesOfTheCredits() throws Throwable {
		// Credits 1001 and 1002 match titles 1 and 2, while 9999 has no title; the adjustment
		// record and the trailer follow.
		List<Element> registros = processar("N", HEADER, credito("1001", "777", "100.00", "97.50", "2.50"), credito("1002", "777", "100.00", "97.50", "2.50"),
				credito("9999", "777", "100.00", "97.50", "2.50"), AJUSTE, "009;5");
		assertEquals("Título processado com sucesso.", registros.get(0).getAttributeValue("MENSAGEM"));
		assertEquals("2", registros.get(1).getChild("financeiro").getAttributeValue("NUFIN"));
		assertEquals("7", registros.get(1).getAttributeValue("SEQUENCIAL"));
		assertEquals("Título não encontrado.", registros.get(2).getAttributeValue("MENSAGEM"));
		// Title 2 is settled on the payment date for the net 97.50, and its bank movement is
		// reconciled the same day. Two movements exist, one per settled title, with account 10
		// from the request and TOP 700 and CODLANC 1 from the parameters.
		assertEquals("2026-04-15 97.50 S 2026-04-15", valor("SELECT FORMATDATETIME(FIN.DHBAIXA, 'yyyy-MM-dd') || ' ' || FIN.VLRBAIXA || ' ' || MBC.CONCILIADO || ' '"
				+ " || FORMATDATETIME(MBC.DHCONCILIACAO, 'yyyy-MM-dd') FROM TGFFIN FIN, TGFMBC MBC WHERE MBC.NUBCO = FIN.NUBCO AND FIN.NUFIN = 2"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFMBC WHERE CODCTABCOINT = 10 AND CODTIPOPER = 700 AND CODLANC = 1"));
	}

	@Test
	void processarArquivoRetornoRefusesItsParametersOrAWrongFile() throws Throwable {
		String credito = credito("1001", "777", "100.00", "97.50", "2.50");
		// A 004 record between header and credit makes the file invalid, and a file with only
		// header and trailer has no credit to settle.
		MGEModelException erro = assertThrows(MGEModelException.class, () -> processar("N", HEADER, "004;20260415", credito));
		assertEquals("Arquivo de retorno inválido.", erro.getMessage());
		erro = assertThrows(MGEModelException.class, () -> processar("N", HEADER, "009;0"));
		assertEquals("Arquivo de retorno sem registro de crédito de vendas.", erro.getMessage());
		// Parameters are broken one after another without being restored, so the messages show the
		// order of the checks. The divergence limit is refused while TOPBAIXA and CODLANCBAIXA are
		// already zero, and TOPBAIXA is reported while CODLANCBAIXA is zero too.
		executa("UPDATE TSIPAR SET INTEIRO = 0 WHERE CHAVE = 'fin.cod.lancamento.bancario.baixa'");
		erro = assertThrows(MGEModelException.class, () -> processar("N", HEADER, credito));
		assertEquals("O parâmetro CODLANCBAIXA (lançamento bancário da baixa) não foi preenchido.", erro.getMessage());
		executa("UPDATE TSIPAR SET INTEIRO = 0 WHERE CHAVE = 'fin.top.default.para.baixa'");
		erro = assertThrows(MGEModelException.class, () -> processar("N", HEADER, credito));
		assertEquals("O parâmetro TOPBAIXA (tipo de operação da baixa) não foi preenchido.", erro.getMessage());
		executa("UPDATE TSIPAR SET DECIMAL = 1.5 WHERE CHAVE = 'limite.diverg.baixa.retorno.kaplen'");
		erro = assertThrows(MGEModelException.class, () -> processar("N", HEADER, credito));
		assertEquals("O parâmetro KPLLIMTDIVERGBX (limite de divergência da baixa) não pode ser maior que 1.", erro.getMessage());
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFIN WHERE DHBAIXA IS NOT NULL"));
	}

	@Test
	void processarArquivoRetornoWithAdjustmentTakesTheFilesValuesWithinTheLimit() throws Throwable {
		// Adjustment type 1 lets a title take the file's values. Titles 1 and 3 are installments
		// of note 50, while title 2 is alone in note 60.
		executa("UPDATE TSIPAR SET INTEIRO = 1 WHERE CHAVE = 'tipo.ajuste.retorno.kaplen'",
				"UPDATE TGFFIN SET ORIGEM = 'E', NUNOTA = 50, VLRDESDOB = 100.30, CARTAODESC = 2.60 WHERE NUFIN = 1",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, NUNOTA, ORIGEM, DESDOBRAMENTO, VLRDESDOB, CARTAODESC, VLRBAIXA) VALUES (3, 1, 50, 'E', '2', 100, 2.50, 0)",
				"UPDATE TGFFIN SET ORIGEM = 'E', NUNOTA = 60, VLRDESDOB = 100.20 WHERE NUFIN = 2");
		titulo(4, "1004", 100, 3.50);
		titulo(5, "1005", 100, 2.50);
		List<Element> registros = processar("N", HEADER, credito("1001", "777", "100.00", "97.50", "2.50"), credito("1002", "777", "100.00", "97.50", "2.50"),
				credito("1004", "777", "100.00", "97.50", "2.50"), credito("1005", "777", "100.00", "90.00", "2.50"));
		// Title 1 takes the file's 100.00 and fee 2.50, and the differences of 0.30 and 0.10 move
		// to its sibling title 3, giving 100.30 and 2.60.
		assertEquals("97.50 100.00 2.50", valor("SELECT VLRBAIXA || ' ' || VLRDESDOB || ' ' || CARTAODESC FROM TGFFIN WHERE NUFIN = 1"));
		assertEquals("100.30 2.60", valor("SELECT VLRDESDOB || ' ' || CARTAODESC FROM TGFFIN WHERE NUFIN = 3"));
		// With no sibling in note 60, title 2 keeps 100.20 and records the 0.20 above the file's
		// gross as VLRJURO.
		assertEquals("100.20 100.20 0.20", valor("SELECT VLRBAIXA || ' ' || VLRDESDOB || ' ' || VLRJURO FROM TGFFIN WHERE NUFIN = 2"));
		// Title 4's fee of 3.50 differs from the file's 2.50 by 1.00, over the 0.5 limit. Title
		// 5's net of 90.00 is under its 100 less 2.50. Neither is settled, so only two settled
		// titles remain.
		assertEquals("Divergência acima do limite do parâmetro KPLLIMTDIVERGBX.", registros.get(2).getAttributeValue("MENSAGEM"));
		assertNotNull(registros.get(2).getChild("temDifTaxa"));
		assertEquals("O valor da baixa (90.00) é menor que o valor do título 5 (97.50).", registros.get(3).getAttributeValue("MENSAGEM"));
		assertNotNull(registros.get(3).getChild("temBaixaMenor"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN WHERE DHBAIXA IS NOT NULL"));
	}

	@Test
	void processarArquivoRetornoLooksUpTerminalSalesWithoutTheirNsuAndPreviewKeepsNothing() throws Throwable {
		titulo(6, "5555", 100, 2.5);
		titulo(7, "5556", 50, 1);
		titulo(8, "5557", 50, 1);
		executa("UPDATE TGFTEF SET NUMPV = '77' WHERE NUFIN IN (6, 7, 8)");
		// Neither NSU exists in TGFTEF. Title 6 alone has value 100 and fee 2.5, while titles 7
		// and 8 share 50 and 1, and only the first credit is expected to find its title.
		List<Element> registros = processar("S", HEADER, credito("4444", "-", "100.00", "97.50", "2.50"), credito("4445", "-", "50.00", "49.00", "1.00"));
		assertEquals("6 Título processado com sucesso.", registros.get(0).getChild("financeiro").getAttributeValue("NUFIN") + " " + registros.get(0).getAttributeValue("MENSAGEM"));
		assertEquals("Título não encontrado.", registros.get(1).getAttributeValue("MENSAGEM"));
		// Preview returns the match but settles nothing and creates no bank movement.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFIN WHERE DHBAIXA IS NOT NULL"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFMBC"));
	}
}
