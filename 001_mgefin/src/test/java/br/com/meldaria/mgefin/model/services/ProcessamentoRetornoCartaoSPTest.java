/*
 * Tests the processing of card return files. Each test writes a fixed-width file in the auttar
 * layout into a temporary directory, sends it with the settlement data to
 * ProcessamentoRetornoCartaoSP.processar, and reads back the settled titles, the bank moves in
 * TGFMBC and the per-line log in TGFLRC and TGFILC. The setup registers the default layout as
 * NUARC 1 and two card titles whose TGFTEF rows hold 15-digit NSUs. Helper methods build the
 * lines, the extra titles and the file.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.chamada;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessamentoRetornoCartaoSPTest {

	/**
	 * JSON members without braces, so processar can append options that start with a comma before
	 * wrapping everything in braces.
	 */
	private static final String PEDIDO = "\"chaveArquivo\": \"retorno\", \"codEmpBaixa\": 1, \"codContaBaixa\": 10, \"codTipOperBaixa\": 700, \"codLancBaixa\": 1, \"nuArc\": 1";

	@TempDir
	Path dir;

	/** Card titles 1 and 2 (100 each, fee 2.50) of sales 1001 and 1002, the layout "auttar" as NUARC 1. */
	@BeforeEach
	void titulos() throws Throwable {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, ATIVA) VALUES (10, 1, '4321', 'S')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, NUMNOTA, DESDOBRAMENTO, DTVENC, VLRDESDOB, CARTAODESC) VALUES (1, 1, 1, 501, '1', DATE '2026-04-10', 100, 2.50)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, NUMNOTA, DESDOBRAMENTO, DTVENC, VLRDESDOB, CARTAODESC) VALUES (2, 1, 1, 502, '1', DATE '2026-04-12', 100, 2.50)",
				"INSERT INTO TGFTEF (NUFIN, NUMNSU, AUTORIZACAO, DESDOBRAMENTO) VALUES (1, '000000000001001', '000000000000777', 1)",
				"INSERT INTO TGFTEF (NUFIN, NUMNSU, AUTORIZACAO, DESDOBRAMENTO) VALUES (2, '000000000001002', '000000000000778', 1)");
		chamada("ConfiguracaoArquivoSP.incluirLayoutPadrao", "{\"nomeTemplate\": \"auttar\"}");
	}

	/** A line of the layout "auttar" (fixed width); contaDigito is the account and its digit. */
	private static String linha(String tipMov, String nsu, String autorizacao, String dtPagto, double parcela, double taxa, String nroParcela, String contaDigito) {
		// The fields in order are: record type 1, movement type, NSU, a blank block,
		// authorization, a fixed date, the payment date, the value twice and the fee as
		// 13-character zero-padded numbers, a fixed 01, the installment number and the account.
		// Locale.ROOT keeps a point as the decimal separator, so 100 becomes 0000000100.00.
		return String.format(Locale.ROOT, "1%-2s%-12s%-12s%-8s%8s%8s%013.2f%013.2f%013.2f%2s%2s%-13s", tipMov, nsu, "", autorizacao, "05042026", dtPagto,
				parcela, parcela, taxa, "01", nroParcela, contaDigito);
	}

	/** A card title of 100 (fee 2.50) due on 10/04/2026, sold with that NSU, installment 1. */
	private static void titulo(int nuFin, String nsu) throws Exception {
		// The NSU is left-padded with zeros to 15 characters, so 1003 becomes 000000000001003, as
		// in the setup rows; an NSU longer than 15 characters makes repeat throw.
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, CODEMP, DESDOBRAMENTO, DTVENC, VLRDESDOB, CARTAODESC) VALUES (" + nuFin + ", 1, 1, '1', DATE '2026-04-10', 100, 2.50)",
				"INSERT INTO TGFTEF (NUFIN, NUMNSU, DESDOBRAMENTO) VALUES (" + nuFin + ", '" + "0".repeat(15 - nsu.length()) + nsu + "', 1)");
	}

	private Path arquivo(String... linhas) throws Exception {
		// Each call rewrites retorno.txt, with the lines joined by a newline and encoded as
		// ISO-8859-1.
		return Files.write(dir.resolve("retorno.txt"), String.join("\n", linhas).getBytes(StandardCharsets.ISO_8859_1));
	}

	private ServiceContext processar(String opcoes, String... linhas) throws Throwable {
		// The file path is passed under the name retorno, the same name that chaveArquivo gives.
		return chamada("ProcessamentoRetornoCartaoSP.processar", "{" + PEDIDO + opcoes + "}", "retorno=" + arquivo(linhas));
	}

	private static String item(int linha) throws Exception {
		// Returns the log code and message of one file line, ordered by NULRC descending so that
		// the newest run's entry comes first.
		return (String) valor("SELECT CODMSG || ' ' || MSG FROM TGFILC WHERE NROLINHA = " + linha + " ORDER BY NULRC DESC");
	}

	@Test
	void processarSettlesTheCardTitlesOfTheFileAndLogsEachLine() throws Throwable {
		ServiceContext ctx = processar("", linha("B", "1001", "777", "10042026", 100, 2.5, "01", ""), linha("B", "1002", "778", "12042026", 100, 2.5, "01", ""));
		assertEquals(1, ctx.getJsonResponse().get("NULRC").getAsInt());
		// Title 2 is settled at 100 − 2.50 fee = 97.50, and its bank move has the same value.
		assertEquals("97.50 97.50 2.50", valor("SELECT FIN.VLRBAIXA || ' ' || MBC.VLRLANC || ' ' || FIN.CARTAODESC FROM TGFFIN FIN, TGFMBC MBC WHERE MBC.NUBCO = FIN.NUBCO AND FIN.NUFIN = 2"));
		assertEquals(2L, valor("SELECT COUNT(*) FROM TGFFIN WHERE DHBAIXA IS NOT NULL AND CODCTABCOINT = 10 AND CODTIPOPERBAIXA = 700"));
		// The log is of type P and keeps the file name.
		assertEquals("P retorno.txt", valor("SELECT TIPO || ' ' || NOMEARQ FROM TGFLRC WHERE NULRC = 1"));
		assertEquals("A1 Título baixado com sucesso.", item(1));
		assertEquals("A2 Título baixado com sucesso.", item(2));
	}

	@Test
	void processarRefusesARequestWithoutItsFileOrItsSettlementData() throws Throwable {
		MGEModelException erro = assertThrows(MGEModelException.class, () -> chamada("ProcessamentoRetornoCartaoSP.processar", "{" + PEDIDO + "}"));
		assertEquals("Arquivo não encontrado.", erro.getMessage());
		String[][] casos = { { "codEmpBaixa", "Empresa da baixa obrigatória." }, { "codContaBaixa", "Conta da baixa obrigatória." },
				{ "codTipOperBaixa", "Tipo de operação da baixa obrigatório." }, { "codLancBaixa", "Lançamento obrigatório." },
				{ "nuArc", "Configuração do leiaute obrigatória." } };
		// Each case sets one required field to null in an otherwise valid request and expects that
		// field's own message.
		for (String[] caso : casos) {
			erro = assertThrows(MGEModelException.class, () -> processar(", \"" + caso[0] + "\": null", linha("B", "1001", "777", "10042026", 100, 2.5, "01", "")));
			assertEquals(caso[1], erro.getMessage());
		}
		// None of the refused requests settled title 1.
		assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1"));
	}

	@Test
	void processarLogsTheLinesItCannotSettle() throws Throwable {
		// Title 3 is already settled, titles 5 and 6 share NSU 2000 with title 6 as installment 2,
		// and NSU 1004 points at NUFIN 9, which has no title.
		titulo(3, "1003");
		titulo(5, "2000");
		titulo(6, "2000");
		executa("UPDATE TGFFIN SET DHBAIXA = TIMESTAMP '2026-04-01 00:00:00' WHERE NUFIN = 3", "UPDATE TGFTEF SET DESDOBRAMENTO = 2 WHERE NUFIN = 6",
				"INSERT INTO TGFTEF (NUFIN, NUMNSU, DESDOBRAMENTO) VALUES (9, '000000000001004', 1)");
		// The third file line repeats NSU 2000 without an installment number. The last line gives
		// installment 01 and a value of 90, so it reaches title 5 and compares 90 − 2.5 = 87.50
		// with the title's 100 − 2.50 = 97.5.
		processar("", linha("B", "9999", "", "10042026", 100, 2.5, "01", ""), linha("B", "", "", "10042026", 100, 2.5, "01", ""),
				linha("B", "2000", "", "10042026", 100, 2.5, "", ""), linha("B", "1004", "", "10042026", 100, 2.5, "01", ""),
				linha("B", "1003", "", "10042026", 100, 2.5, "01", ""), linha("C", "1001", "777", "10042026", 100, 2.5, "01", ""),
				linha("B", "1002", "778", "10042026", 100, 3, "01", ""), linha("B", "2000", "", "10042026", 90, 2.5, "01", ""));
		// Error codes count up from E1 to E7 across the run, while the type C movement is logged
		// as A1 and not settled.
		assertEquals("E1 Transações não encontradas para o NSU 000000000009999.", item(1));
		assertEquals("E2 NSU não encontrado.", item(2));
		assertEquals("E3 Múltiplos títulos encontrados para o NSU 000000000002000. Venda parcelada: é necessário o número da parcela.", item(3));
		assertEquals("E4 Financeiro não encontrado.", item(4));
		assertEquals("E5 Título já baixado.", item(5));
		assertEquals("A1 Título não baixado, tipo de movimento C.", item(6));
		assertEquals("E6 O valor da taxa do título (2.50) é diferente do valor da taxa da transação (3.00).", item(7));
		assertEquals("E7 O valor da baixa (97.5) é diferente do valor da transação (87.50).", item(8));
		// No line of this file created a bank move.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFMBC"));
	}

	@Test
	void processarTakesTheFilesFeeAndPaymentDateWhenAsked() throws Throwable {
		titulo(3, "1003");
		// With atualizaTaxa the file's fee replaces the title's fee, and with baixarComDtPagto the
		// file's payment date becomes the settlement date.
		processar(", \"atualizaTaxa\": true, \"baixarComDtPagto\": true", linha("B", "1001", "777", "15042026", 100, 2.5, "01", ""),
				linha("B", "1002", "778", "16042026", 100, 3, "01", ""), linha("B", "1003", "", "31022026", 100, 2.5, "01", ""));
		assertEquals("2026-04-15 97.50", valor("SELECT FORMATDATETIME(DHBAIXA, 'yyyy-MM-dd') || ' ' || VLRBAIXA FROM TGFFIN WHERE NUFIN = 1"));
		// Title 2 takes the fee of 3.00, so it settles at 100 − 3 = 97.00 on 16/04.
		assertEquals("2026-04-16 97.00 3.00", valor("SELECT FORMATDATETIME(DHBAIXA, 'yyyy-MM-dd') || ' ' || VLRBAIXA || ' ' || CARTAODESC FROM TGFFIN WHERE NUFIN = 2"));
		// The third line's date, 31022026, is not a real day, so title 3 stays open and the line
		// is logged.
		assertEquals("E1 Não foi possível baixar com a data de pagamento do arquivo.", item(3));
		assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 3"));
	}

	@Test
	void processarPreviewKeepsOnlyTheLogAndALineOutsideTheLayoutIsLogged() throws Throwable {
		// In preview the log gets type E with the success message, but no title or bank move
		// changes.
		ServiceContext ctx = processar(", \"previa\": \"S\"", linha("B", "1001", "777", "10042026", 100, 2.5, "01", ""));
		assertEquals(1, ctx.getJsonResponse().get("NULRC").getAsInt());
		assertEquals("E A1 Título baixado com sucesso.", valor("SELECT LRC.TIPO || ' ' || ILC.CODMSG || ' ' || ILC.MSG FROM TGFLRC LRC, TGFILC ILC WHERE ILC.NULRC = LRC.NULRC"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFFIN WHERE DHBAIXA IS NOT NULL"));
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFMBC"));

		processar("", "9 linha de outro leiaute");
		assertEquals("E1 A estrutura do arquivo é inadequada para o leiaute informado.", item(0));
	}

	@Test
	void processarTakesTheAccountOfTheFileWhenAsked() throws Throwable {
		for (int i = 3; i <= 8; i++) {
			titulo(i, "100" + i);
		}
		// Accounts 20 and 30 belong to companies 2 and 3, account 40 is exclusive, account 50 has
		// class X, and accounts 60 and 61 share number 6000.
		executa("INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODBCO, CODCTABCO, ATIVA) VALUES (20, 2, 1, '12345', 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODBCO, CODCTABCO, ATIVA) VALUES (30, 3, 1, '7775', 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, ATIVA, EXCLUSIVA) VALUES (40, 1, '4000', 'S', 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, ATIVA, CLASSE) VALUES (50, 1, '5000', 'S', 'X')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, ATIVA) VALUES (60, 1, '6000', 'S')",
				"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODCTABCO, ATIVA) VALUES (61, 1, '6000', 'S')");
		// With this option the account in each line picks the settlement account and company, and
		// leading zeros do not prevent a match.
		String priorizar = ", \"priorizarContaEmpresaArquivoBaixa\": true";
		processar(priorizar, linha("B", "1003", "", "10042026", 100, 2.5, "01", "000000012345"), linha("B", "1004", "", "10042026", 100, 2.5, "01", "0000000007775"),
				linha("B", "1005", "", "10042026", 100, 2.5, "01", "000000000999"), linha("B", "1006", "", "10042026", 100, 2.5, "01", "4000"),
				linha("B", "1007", "", "10042026", 100, 2.5, "01", "5000"), linha("B", "1008", "", "10042026", 100, 2.5, "01", "6000"));
		assertEquals("20 2", valor("SELECT CODCTABCOINT || ' ' || CODEMPBAIXA FROM TGFFIN WHERE NUFIN = 3"));
		assertEquals("30 3", valor("SELECT CODCTABCOINT || ' ' || CODEMPBAIXA FROM TGFFIN WHERE NUFIN = 4"));
		// Account 999 does not exist, while 4000, 5000 and 6000 each break one account rule.
		assertEquals("E1 A conta bancária não existe ou se encontra inativa.", item(3));
		assertEquals("E2 A conta bancária não pode ser exclusiva.", item(4));
		assertEquals("E3 A conta bancária não pode ser do tipo Conta Caixa.", item(5));
		assertEquals("E4 Existe mais de uma conta bancária cadastrada com este número.", item(6));

		// Without the layout's NUM_CONTA_CORRENTE field, the account cannot be read from the line.
		executa("DELETE FROM TGFCRC WHERE CAMPO = 'NUM_CONTA_CORRENTE'");
		processar(priorizar, linha("B", "1001", "777", "10042026", 100, 2.5, "01", "000000012345"));
		assertEquals("E1 Não encontramos no layout uma conta na posição NUM_CONTA_CORRENTE.", item(1));
	}
}
