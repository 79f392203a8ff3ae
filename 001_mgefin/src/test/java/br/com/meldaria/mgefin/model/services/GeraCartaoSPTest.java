/*
 * Drives the credit-card services of GeraCartaoSP and the CartaoCredito listeners against the test
 * database. Setup gives partner 30 an active holder card 1 (status A) and an additional card 2
 * (status S, pointing to card 1), a BIN of 6011001 and a three-year expiry setting; partner 31
 * starts with no card. Tests issue a replacement holder card, add an additional card, build an
 * embossing batch and its file, and check which status changes the listeners refuse. Several tests
 * edit rows with executa between calls to reach the next refusal.
 */
package br.com.meldaria.mgefin.model.services;

import static br.com.meldaria.mgefin.model.BancoDeTeste.crud;
import static br.com.meldaria.mgefin.model.BancoDeTeste.novo;
import static br.com.meldaria.mgefin.model.BancoDeTeste.numero;
import static br.com.meldaria.mgefin.model.BancoDeTeste.servico;
import static br.com.meldaria.mgefin.model.BancoDeTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.modelcore.MGEModelException;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GeraCartaoSPTest {

	@BeforeEach
	void cartoes() throws Exception {
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.qtde.anos.vencto.cartao', 3)",
				"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.numero.bin.cartao', 6011001)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF) VALUES (30, 'CLIENTE', '11122233344')",
				"INSERT INTO TGFCCR (NUCCR, CODPARC, CGC_CPF, NOMENOCARTAO, NROCARTAO, STATUS, DTVENCIMENTO) VALUES (1, 30, '11122233344', 'Ana Lima', '6011001000000000018', 'A', DATE '2029-12-31')",
				"INSERT INTO TGFCCR (NUCCR, CODPARC, CGC_CPF, NOMENOCARTAO, NROCARTAO, STATUS, NUCCRTITULAR) VALUES (2, 30, '55566677788', 'Rui Lima', '6011001000000000026', 'S', 1)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF) VALUES (31, 'OUTRO', '22233344455')");
	}

	@Test
	void gerarNovoCartao() throws Throwable {
		// Issuing a new card for partner 30 cancels the old holder card (C) and creates a holder
		// in status S.
		servico("GeraCartaoSP.gerarNovoCartao", "<requestBody><params><codParceiro>30</codParceiro><nomeNoCartao>Ana M Lima</nomeNoCartao></params></requestBody>");
		assertEquals("C", valor("SELECT STATUS FROM TGFCCR WHERE NUCCR = 1"));
		// BIN, the TGFNUM sequence (4: the bean and the persistence listener each take one) in 11 digits, the modulo 11 digit.
		assertEquals("6011001000000000047", valor("SELECT NROCARTAO FROM TGFCCR WHERE STATUS = 'S' AND NUCCRTITULAR IS NULL"));
		// The existing additional card 2 is moved over to the new holder card.
		assertEquals(numero("SELECT NUCCR FROM TGFCCR WHERE STATUS = 'S' AND NUCCRTITULAR IS NULL"), numero("SELECT NUCCRTITULAR FROM TGFCCR WHERE NUCCR = 2"));
	}

	@Test
	void gerarNovoCartaoBinInvalido() throws Exception {
		// The BIN is replaced by six digits, 601100, and the request for a new card is then
		// refused with a message naming the administrator's BIN.
		novo("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')", "MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.numero.bin.cartao', 601100)");
		MGEModelException e = assertThrows(MGEModelException.class, () -> servico("GeraCartaoSP.gerarNovoCartao",
				"<requestBody><params><codParceiro>30</codParceiro><nomeNoCartao>Ana</nomeNoCartao></params></requestBody>"));
		assertTrue(e.getMessage().contains("BIN da Administradora"));
	}

	@Test
	void gerarCartaoAdicional() throws Throwable {
		// The new additional card enters status S under holder 1 and gets a 19-digit number, the
		// same length as a holder's.
		servico("GeraCartaoSP.gerarCartaoAdicional", "<requestBody><params><codParceiro>30</codParceiro><nomeNoCartao>Eva Lima</nomeNoCartao>"
				+ "<cpf>99988877766</cpf><nuCcrTitular>1</nuCcrTitular></params></requestBody>");
		assertEquals("S", valor("SELECT STATUS FROM TGFCCR WHERE CGC_CPF = '99988877766' AND NUCCRTITULAR = 1"));
		assertEquals(19, ((String) valor("SELECT NROCARTAO FROM TGFCCR WHERE CGC_CPF = '99988877766'")).length());
	}

	@Test
	void gerarCartaoAdicionalRecusado() throws Throwable {
		// CPF 55566677788 is card 2's, so the same request meets a different refusal after each
		// row edit below.
		String pedido = "<requestBody><params><codParceiro>30</codParceiro><nomeNoCartao>Rui</nomeNoCartao><cpf>55566677788</cpf><nuCcrTitular>1</nuCcrTitular></params></requestBody>";
		assertTrue(assertThrows(MGEModelException.class, () -> servico("GeraCartaoSP.gerarCartaoAdicional", pedido)).getMessage()
				.startsWith("Já existe um cartão adicional cadastrado para esse Cliente"));
		// With card 2 no longer in S but not cancelled either, the repeated CPF is still refused
		// until that card is cancelled.
		br.com.meldaria.mgefin.model.BancoDeTeste.executa("UPDATE TGFCCR SET STATUS = 'P' WHERE NUCCR = 2");
		assertTrue(assertThrows(MGEModelException.class, () -> servico("GeraCartaoSP.gerarCartaoAdicional", pedido)).getMessage()
				.contains("esteja com o status Cancelado"));
		// Once every card, holder included, is cancelled, the refusal moves to the holder's
		// status.
		br.com.meldaria.mgefin.model.BancoDeTeste.executa("UPDATE TGFCCR SET STATUS = 'C'");
		assertTrue(assertThrows(MGEModelException.class, () -> servico("GeraCartaoSP.gerarCartaoAdicional", pedido)).getMessage()
				.contains("cartão titular esteja ativo"));
	}

	@Test
	void gerarLoteEArquivo() throws Throwable {
		// Only card 2 is in status S, so the batch holds one card and moves it to status B.
		Element resposta = servico("GeraCartaoSP.gerarLoteEmbossamento", "<requestBody/>");
		assertEquals("1", resposta.getAttributeValue("QTDCARTOES"));
		assertEquals("B", valor("SELECT STATUS FROM TGFCCR WHERE NUCCR = 2"));
		// Fixing card 2's expiry date makes the file line below predictable; it appears there as
		// 05/2029.
		br.com.meldaria.mgefin.model.BancoDeTeste.executa("UPDATE TGFCCR SET DTVENCIMENTO = DATE '2029-05-31' WHERE NUCCR = 2");
		String nuLeb = resposta.getAttributeValue("NULEB");
		// chamada returns the service context, whose HTTP session holds the generated file under
		// "lote" plus the batch number.
		br.com.meldaria.ws.ServiceContext ctx = br.com.meldaria.mgefin.model.BancoDeTeste.chamada("GeraCartaoSP.gerarArquivoLoteEmbossamento",
				"<requestBody><params><nuLeb>" + nuLeb + "</nuLeb></params></requestBody>");
		com.meldaria.util.SessionFile arquivo = (com.meldaria.util.SessionFile) ctx.getHttpRequest().getSession().getAttribute("lote" + nuLeb);
		assertEquals("00001,60110 01000 0000 0002 6,RUI LIMA,05/2029,B6011001000000000026^RUI LIMA                   ^29055010000000000000000000,6011001000000000026=2905501000000000\r\n",
				new String(arquivo.getData()));
		// With card 2 already in B, a second batch finds no card in S and is refused.
		assertTrue(assertThrows(MGEModelException.class, () -> servico("GeraCartaoSP.gerarLoteEmbossamento", "<requestBody/>")).getMessage()
				.contains("Nenhum cartão encontrado"));
	}

	@Test
	void listenersDoCartao() throws Throwable {
		// Inserting through the CartaoCredito entity runs the listeners: the card becomes the
		// holder, starts in status S and gets a masked number; a second card for the same partner
		// is refused.
		Element inserido = crud("CartaoCredito", "insert", "<record><CODPARC>31</CODPARC><NOMENOCARTAO>Ana</NOMENOCARTAO></record>");
		assertTrue(assertThrows(Exception.class, () -> crud("CartaoCredito", "insert", "<record><CODPARC>31</CODPARC><NOMENOCARTAO>Ana</NOMENOCARTAO></record>")).getMessage()
				.startsWith("Já existe um cartão cadastrado"));
		assertEquals("S", inserido.getChildText("TITULAR"));
		// NUCCR is read from the inserted record so the following queries address the new card.
		String nuccr = inserido.getChild("NUCCR") != null ? inserido.getChildText("NUCCR") : null;
		assertEquals("S", valor("SELECT STATUS FROM TGFCCR WHERE NUCCR = " + nuccr));
		assertEquals("6011 **** **** ***0 039", valor("SELECT NROCARTAOMASC FROM TGFCCR WHERE NUCCR = " + nuccr));
		// From S the card can go neither to A (it must first be blocked) nor to B (embossing must
		// come first).
		assertTrue(assertThrows(Exception.class, () -> crud("CartaoCredito", "update", "<record><NUCCR>" + nuccr + "</NUCCR><STATUS>A</STATUS></record>"))
				.getMessage().contains("deve antes estar bloqueado"));
		assertTrue(assertThrows(Exception.class, () -> crud("CartaoCredito", "update", "<record><NUCCR>" + nuccr + "</NUCCR><STATUS>B</STATUS></record>"))
				.getMessage().contains("deve antes ser gerado o embossamento"));
		// Card 1, active, can have neither its printed name changed nor its status returned to S,
		// but it can be set to R.
		assertTrue(assertThrows(Exception.class, () -> crud("CartaoCredito", "update", "<record><NUCCR>1</NUCCR><NOMENOCARTAO>X</NOMENOCARTAO></record>"))
				.getMessage().contains("alterar o nome no cartão"));
		assertTrue(assertThrows(Exception.class, () -> crud("CartaoCredito", "update", "<record><NUCCR>1</NUCCR><STATUS>S</STATUS></record>"))
				.getMessage().contains("voltar o cartão para embossamento"));
		Element atualizado = crud("CartaoCredito", "update", "<record><NUCCR>1</NUCCR><STATUS>R</STATUS></record>");
		assertEquals("R", valor("SELECT STATUS FROM TGFCCR WHERE NUCCR = 1"));
		assertTrue(atualizado.toString() != null);
	}
}
