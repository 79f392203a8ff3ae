/*
 * Checks the card-invoice and invoice-item finds on the GeradorFaturaCartaoDadosPublicos.LINHAS
 * data by comparing serialized XML. The expected fields must therefore appear adjacent and in this
 * order.
 */
package br.com.meldaria.mgefin.model.listeners;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.executa;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.mgefin.model.services.GeradorFaturaCartaoDadosPublicos;

import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;

class FaturaCartaoCrudListenerTest {

	@Test
	void osDoisListenersNaBusca() throws Throwable {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')");
		executa(GeradorFaturaCartaoDadosPublicos.LINHAS);
		String faturas = new XMLOutputter().outputString(crud("FaturaCartao", "find", "this.CODPARC = 1"));
		String itens = new XMLOutputter().outputString(crud("ItemFaturaCartao", "find", "this.NUFTC = 1"));
		// Invoice 1 of partner 1 totals 500, has no previous-invoice value and has STATUS P. Its
		// item is title 100, type F, worth 500.
		assertTrue(faturas.contains("<VLRTOTAL>500</VLRTOTAL><FATANTERIOR>0</FATANTERIOR>") && faturas.contains("<STATUS>P</STATUS>"), faturas);
		assertTrue(itens.contains("<NUFIN>100</NUFIN><TIPO>F</TIPO><VLRTOTITEM>500</VLRTOTITEM>"), itens);
	}

	@Test
	void aFaturaAnteriorSomaSeusItensF() throws Throwable {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')");
		executa(GeradorFaturaCartaoDadosPublicos.LINHAS);
		executa("INSERT INTO TGFIFC (NUFTC, NUFIN, TIPO, VLRTOTITEM) VALUES (1, 101, 'F', 200)",
				"INSERT INTO TGFFTC (NUFTC, CODPARC, DTREFERENCIA, DTFECHAMENTO, VLRTOTAL) SELECT 2, 1, DATEADD('MONTH', 1, DTREFERENCIA), DTREFERENCIA, 100 FROM TGFFTC WHERE NUFTC = 1");
		String faturas = new XMLOutputter().outputString(crud("FaturaCartao", "find", "this.NUFTC = 2"));
		// Invoice 2's previous-invoice value is 500 + 200 = 700, the sum of invoice 1's F items.
		assertTrue(faturas.contains("<FATANTERIOR>700"), faturas);
	}
}
