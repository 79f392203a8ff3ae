package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.chamada;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.ws.ServiceContext;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfiguracaoArquivoSPTest {

	@TempDir
	Path dir;

	@BeforeEach
	void usuario() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (3, 'SUP')");
		// The service's files land under mge.files.dir, here the temporary folder; semDiretorio
		// clears the property again after each test.
		System.setProperty("mge.files.dir", dir.toString());
	}

	@AfterEach
	void semDiretorio() {
		System.clearProperty("mge.files.dir");
	}

	@Test
	void incluirLayoutPadraoCreatesTheTemplatesLayoutWithItsRecordsAndFields() throws Throwable {
		// The auttar template becomes layout 1, owned by user 3, the only user inserted.
		chamada("ConfiguracaoArquivoSP.incluirLayoutPadrao", "{\"nomeTemplate\": \"auttar\"}");
		assertEquals("Retorno de transações de cartão P 3", valor("SELECT DESCRICAO || ' ' || TIPARQ || ' ' || CODUSU FROM TGFARC WHERE NUARC = 1"));
		// Record 1 gets 14 fields, and field 3 starts at position 4 with width 12.
		assertEquals(14L, valor("SELECT COUNT(*) FROM TGFCRC WHERE NUARC = 1 AND SEQREG = 1"));
		assertEquals("NSU_ADQUIRENTE 4 12", valor("SELECT CAMPO || ' ' || INICIO || ' ' || LARGURA FROM TGFCRC WHERE SEQCAMPO = 3"));
		// inventarioBem becomes layout 2, with ';' as separator.
		chamada("ConfiguracaoArquivoSP.incluirLayoutPadrao", "{\"nomeTemplate\": \"inventarioBem\"}");
		assertEquals(";", valor("SELECT CARACTERESEP FROM TGFARC WHERE NUARC = 2"));

		Exception erro = assertThrows(Exception.class, () -> chamada("ConfiguracaoArquivoSP.incluirLayoutPadrao", "{\"nomeTemplate\": \"outro\"}"));
		assertEquals("Template outro não encontrado.", erro.getMessage());
	}

	@Test
	void exportarXMLWritesTheLayoutForDownloadAndImportarXMLReadsAChangedOneBack() throws Throwable {
		chamada("ConfiguracaoArquivoSP.incluirLayoutPadrao", "{\"nomeTemplate\": \"inventarioBem\"}");
		// Here inventarioBem is the first layout, so nuArq 1 is that layout.
		ServiceContext ctx = chamada("ConfiguracaoArquivoSP.exportarXML", "{\"params\": {\"nuArq\": 1}}");
		assertTrue(ctx.getJsonResponse().get("chave").getAsString().startsWith("file://"));
		List<Path> arquivos = Launcher.writeFiles(ctx);
		// The file name is built from the leiaute prefix and the layout number.
		assertEquals(dir.resolve("leiaute_1.xml"), arquivos.get(0));
		String leiaute = new String(Files.readAllBytes(arquivos.get(0)), StandardCharsets.ISO_8859_1);
		// The file is read as ISO-8859-1, so the accent must survive that decoding.
		assertTrue(leiaute.contains("<DESCRICAO>Inventário de bens</DESCRICAO>"));

		Path alterado = dir.resolve("alterado.xml");
		Files.write(alterado, leiaute.replace("Inventário de bens", "Títulos a receber").replace("<CARACTERESEP>;", "<CARACTERESEP>|")
				.getBytes(StandardCharsets.ISO_8859_1));
		// The changed XML is attached under the key that chaveArquivo names, and it is stored as a
		// new layout 2.
		chamada("ConfiguracaoArquivoSP.importarXML", "{\"params\": {\"chaveArquivo\": \"leiaute\"}}", "leiaute=" + alterado);
		assertEquals("Títulos a receber | 3", valor("SELECT DESCRICAO || ' ' || CARACTERESEP || ' ' || CODUSU FROM TGFARC WHERE NUARC = 2"));
		// All four fields come back with it.
		assertEquals(4L, valor("SELECT COUNT(*) FROM TGFCRC WHERE NUARC = 2"));
	}

	@Test
	void exportarXMLAndImportarXMLReportAMissingLayoutOrFileAndAnInvalidXml() throws Throwable {
		Exception erro = assertThrows(Exception.class, () -> chamada("ConfiguracaoArquivoSP.exportarXML", "{\"params\": {\"nuArq\": 9}}"));
		assertEquals("Erro interno: Não foi possível obter as informações do leiaute 9", erro.getMessage());
		erro = assertThrows(Exception.class, () -> chamada("ConfiguracaoArquivoSP.importarXML", "{\"params\": {\"chaveArquivo\": \"leiaute\"}}"));
		assertEquals("Arquivo não encontrado", erro.getMessage());
		Path texto = Files.write(dir.resolve("texto.txt"), "sem xml".getBytes(StandardCharsets.ISO_8859_1));
		erro = assertThrows(Exception.class, () -> chamada("ConfiguracaoArquivoSP.importarXML", "{\"params\": {\"chaveArquivo\": \"x\"}}", "x=" + texto));
		assertEquals("O arquivo importado não é um XML válido.", erro.getMessage());
		// None of the failures created a layout.
		assertEquals(0L, valor("SELECT COUNT(*) FROM TGFARC"));
	}

	@Test
	void downloadArquivoWritesTheLinesOfTheLayoutsQueries() throws Throwable {
		// Layout 1 ends each record with '#'. Record 1 (width 12) counts the rows of its own
		// query, and record 2 (width 36) repeats for each row of the layout's query. The TGFCRC
		// values are layout, record, sequence, field, type A, N or D, start, width, a format and a
		// fixed value, so TIPO writes '0' or '1'.
		executa("INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTVENC, VLRDESDOB, HISTORICO) VALUES (1, 1, 7, DATE '2026-04-20', 210.5, 'VENDA')",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTVENC, VLRDESDOB) VALUES (2, 1, 8, DATE '2026-04-25', 70)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODPARC, DTVENC, VLRDESDOB) VALUES (3, -1, 8, DATE '2026-04-25', 40)",
				"INSERT INTO TGFARC (NUARC, TIPARQ, TIPOTERMREG, CHRTERMREG, QUERYEXPORTACAO) VALUES (1, 'P', 'C', '#',"
						+ " 'SELECT NUFIN, CODPARC, DTVENC, VLRDESDOB, HISTORICO FROM TGFFIN WHERE RECDESP = :RECDESP AND (:HIST IS NULL OR HISTORICO = :HIST) ORDER BY NUFIN')",
				"INSERT INTO TGFRRC (NUARC, SEQREG, LARGTOTAL, QUERYEXPORTACAO) VALUES (1, 1, 12, 'SELECT COUNT(*) AS QTD FROM TGFFIN WHERE RECDESP = :RECDESP')",
				"INSERT INTO TGFRRC (NUARC, SEQREG, LARGTOTAL) VALUES (1, 2, 36)",
				"INSERT INTO TGFCRC VALUES (1, 1, 1, 'TIPO', 'A', 1, 1, NULL, '0')",
				"INSERT INTO TGFCRC VALUES (1, 1, 2, 'QTD', 'N', 2, 4, NULL, NULL)",
				"INSERT INTO TGFCRC VALUES (1, 2, 1, 'TIPO', 'A', 1, 1, NULL, '1')",
				"INSERT INTO TGFCRC VALUES (1, 2, 2, 'NUFIN', 'N', 2, 5, NULL, NULL)",
				"INSERT INTO TGFCRC VALUES (1, 2, 3, 'DTVENC', 'D', 7, 8, NULL, NULL)",
				"INSERT INTO TGFCRC VALUES (1, 2, 4, 'VLRDESDOB', 'N', 15, 10, '0.00', NULL)",
				"INSERT INTO TGFCRC VALUES (1, 2, 5, 'HISTORICO', 'A', 25, 8, NULL, NULL)");
		// HIST goes as null, so :HIST IS NULL lets both receivables through, while expense 3 is
		// dropped by RECDESP = 1. nomearc gives the name of receber.txt.
		ServiceContext ctx = chamada("ConfiguracaoArquivoSP.downloadArquivo", "{\"nuarc\": 1, \"nomearc\": \"receber\", \"param\": ["
				+ "{\"name\": \"RECDESP\", \"value\": \"1\", \"type\": \"N\"}, {\"name\": \"HIST\", \"value\": null, \"type\": \"S\"}]}");
		Path arquivo = Launcher.writeFiles(ctx).get(0);
		assertEquals(dir.resolve("receber.txt"), arquivo);
		// Header: '0' plus QTD 2 in 4 digits, blanks to 12, then '#'. Title 1: '1', 00001,
		// 20042026 as ddMMyyyy, 210.5 through 0.00 in 10 digits as 0000210.50, VENDA padded to 8,
		// 4 blanks up to 36, then '#'. Title 2 has no history, so its text field is blank.
		assertEquals("00002       #100001200420260000210.50VENDA       #100002250420260000070.00            #",
				new String(Files.readAllBytes(arquivo), StandardCharsets.ISO_8859_1));

		// Without the header record, and with RECDESP 9 and HIST X, the query returns nothing and
		// an empty file is refused.
		executa("DELETE FROM TGFRRC WHERE SEQREG = 1");
		Exception erro = assertThrows(Exception.class, () -> chamada("ConfiguracaoArquivoSP.downloadArquivo",
				"{\"nuarc\": 1, \"nomearc\": \"vazio\", \"param\": [{\"name\": \"RECDESP\", \"value\": \"9\", \"type\": \"N\"}, {\"name\": \"HIST\", \"value\": \"X\"}]}"));
		assertEquals("Não foram geradas linhas no arquivo, verifique a consulta", erro.getMessage());
	}
}
