package br.com.meldaria.mgefin.model.services;

import java.time.LocalDate;

/**
 * The rows the card invoice tests load (see GeradorFaturaCartaoSPTest). Their dates are relative
 * to today, because the program reads the clock: the open purchases fall due on the 10th of the
 * current month, the previous invoice (1) was due on the 15th of the previous month, and the next
 * invoice is due on the 15th of the next month (cut on its 5th).
 */
final class GeradorFaturaCartaoDados {

	/** The first day of the current month. */
	static final LocalDate MES = LocalDate.now().withDayOfMonth(1);
	/** The first day of the previous month, that of the previous invoice (1). */
	static final LocalDate ANTERIOR = MES.minusMonths(1);
	/** The first day of the next month, that of the invoice the tests generate. */
	static final LocalDate PROXIMO = MES.plusMonths(1);
	/** The cut of the invoice the tests generate (partners pay on the 15th, cut on the 5th). */
	static final LocalDate CORTE = PROXIMO.withDayOfMonth(5);
	/** The due date of the invoice the tests generate. */
	static final LocalDate VENCIMENTO = PROXIMO.withDayOfMonth(15);
	/**
	 * The payment of 300 on the previous invoice: before its due date (so no fine and no interest
	 * on it), and 62 days before the next due date, so the interest on the residue of 200 is
	 * always 200 × 0.33% × 62 = 40.92 whatever the month lengths.
	 */
	static final LocalDate PAGAMENTO = VENCIMENTO.minusDays(62);

	private static String d(LocalDate data) {
		return "DATE '" + data + "'";
	}

	private static String d(LocalDate mes, int dia) {
		return d(mes.withDayOfMonth(dia));
	}

	static final String[] LINHAS = {
			"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('mge.percentual.multa.cartao', 2)",
			"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('mge.percentual.juro.ao.dia.cartao', 0.33)",
			"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('mge.percentual.pagamento.minimo.cartao', 15)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.cta.bancaria.boleto.fatura.cartao', 10)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.natureza.fatura.cartao', 300)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.natureza.juro.cartao', 301)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.natureza.multa.cartao', 302)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.tipo.titulo.fatura.cartao', 4)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.tipo.titulo.juro.cartao', 4)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.tipo.titulo.multa.cartao', 4)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.tipo.operacao.fatura.cartao', 1)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.tipo.operacao.juro.cartao', 1)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.tipo.operacao.multa.cartao', 1)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.tipo.operacao.baixa.fatura.cartao', 2)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.cta.bancaria.baixa.fatura.cartao', 10)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.lancamento.baixa.fatura.cartao', 1)",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.qtde.dias.corte.antes.vencto', 10)",
			"MERGE INTO TSIPAR (CHAVE, DECIMAL) KEY (CHAVE) VALUES ('valor.minimo.para.gerar.fatura.cartao', 10)",
			"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER) VALUES (1, TIMESTAMP '2020-01-01 00:00:00', 'FATURA CARTAO')",
			"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER) VALUES (2, TIMESTAMP '2020-01-01 00:00:00', 'BAIXA FATURA')",
			"MERGE INTO TSIPAR (CHAVE, LOGICO) KEY (CHAVE) VALUES ('mgefin.aceita.valor.baixa.igual.zero', 'S')",
			"MERGE INTO TSIPAR (CHAVE, TEXTO) KEY (CHAVE) VALUES ('natureza.renegociacao.fatura.cartao.credito', '303')",
			"MERGE INTO TSIPAR (CHAVE, INTEIRO) KEY (CHAVE) VALUES ('mge.modelo.relatorio.formatado.fatura.cartao', 7)",
			"INSERT INTO TSIRFE (NURFE, ARQUIVO) VALUES (7, 'br/com/meldaria/mgefin/model/helper/faturaCartao.jrxml')",
			"INSERT INTO TSIREL (CODREL, NURFE) VALUES (7, 7)",
			"INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, CGC) VALUES (1, 'MATRIZ LTDA', '11222333000181')",
			"INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (1, 'BANCO UM')",
			"INSERT INTO TSICTA (CODCTABCOINT, CODEMP, CODBCO, CODAGE, CONVENIO) VALUES (10, 1, 1, '1234-5', '778899')",
			"INSERT INTO TSIUFS (CODUF, UF) VALUES (1, 'SP')",
			"INSERT INTO TSICID (CODCID, NOMECID, CODUF) VALUES (1, 'CAMPINAS', 1)",
			"INSERT INTO TSICID (CODCID, NOMECID, CODUF) VALUES (2, 'SANTOS', 1)",
			"INSERT INTO TSIEND (CODEND, TIPO, NOMEEND) VALUES (1, 'RUA', 'DAS FLORES')",
			"INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (1, 'CENTRO')",
			"INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, CGC_CPF, CODCID, CODEND, NUMEND, CODBAI, CEP) VALUES (1, 'ANA', 'ANA SOUZA', '12345678909', 1, 1, '10', 1, '13000000')",
			"INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, CGC_CPF, CODCID, CODEND, NUMEND, CODBAI, CEP) VALUES (2, 'BRUNO', 'BRUNO LIMA', '98765432100', 2, 1, '20', 1, '11000000')",
			"INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL) VALUES (9, 'LOJA', 'LOJA CENTRAL')",
			"INSERT INTO TGFCPL (CODPARC, DIAPAG) VALUES (1, 15)",
			"INSERT INTO TGFCPL (CODPARC, DIAPAG) VALUES (2, 15)",
			"INSERT INTO TGFCCR (NUCCR, CODPARC, NOMENOCARTAO, NROCARTAOMASC, LIMCRED) VALUES (1, 1, 'ANA SOUZA', '1111 **** **** 0001', 2000)",
			"INSERT INTO TGFCCR (NUCCR, CODPARC, NOMENOCARTAO, NROCARTAOMASC, NUCCRTITULAR) VALUES (2, 1, 'PEDRO SOUZA', '1111 **** **** 0002', 1)",
			"INSERT INTO TGFCCR (NUCCR, CODPARC, NOMENOCARTAO, NROCARTAOMASC, LIMCRED) VALUES (3, 2, 'BRUNO LIMA', '1111 **** **** 0003', 1000)",
			"INSERT INTO TGFFTC (NUFTC, CODPARC, DTREFERENCIA, DTFECHAMENTO, VLRTOTAL) VALUES (1, 1, " + d(ANTERIOR, 15) + ", " + d(ANTERIOR, 5) + ", 500)",
			"INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODEMP, CODPARC, CODNAT, CODTIPTIT, CODTIPOPER, VLRDESDOB, DTNEG, DTVENC, DHBAIXA, VLRBAIXA, NUFTC) "
					+ "VALUES (100, 1, 'N', 1, 1, 300, 4, 1, 300, " + d(ANTERIOR, 5) + ", " + d(ANTERIOR, 15) + ", " + d(PAGAMENTO) + ", 300, 1)",
			"INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODEMP, CODPARC, CODNAT, CODTIPTIT, CODTIPOPER, VLRDESDOB, DTNEG, DTVENC, NUFTC) "
					+ "VALUES (101, 1, 'N', 1, 1, 300, 4, 1, 200, " + d(ANTERIOR, 5) + ", " + d(ANTERIOR, 15) + ", 1)",
			"INSERT INTO TGFIFC (NUFTC, NUFIN, TIPO, VLRTOTITEM) VALUES (1, 100, 'F', 500)",
			"INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODEMP, CODPARC, CODNAT, CODTIPTIT, CODTIPOPER, VLRDESDOB, DTNEG, DTVENC) "
					+ "VALUES (102, -1, 'N', 1, 1, 300, 4, 1, 50, " + d(MES, 1) + ", " + d(MES, 1) + ")",
			"INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODEMP, CODPARC, CODNAT, CODTIPTIT, CODTIPOPER, VLRDESDOB, DTNEG, DTVENC, NUCCR, PARCELAS, CODPARCLOJISTA) "
					+ "VALUES (103, 1, 'N', 1, 1, 200, 4, 1, 120, " + d(ANTERIOR, 10) + ", " + d(MES, 10) + ", 1, '1/2', 9)",
			"INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODEMP, CODPARC, CODNAT, CODTIPTIT, CODTIPOPER, VLRDESDOB, DTNEG, DTVENC, NUCCR, PARCELAS, CODPARCLOJISTA) "
					+ "VALUES (104, 1, 'N', 1, 1, 200, 4, 1, 60.50, " + d(ANTERIOR, 12) + ", " + d(MES, 10) + ", 2, '1/1', 9)",
			"INSERT INTO TGFFIN (NUFIN, RECDESP, PROVISAO, CODEMP, CODPARC, CODNAT, CODTIPTIT, CODTIPOPER, VLRDESDOB, DTNEG, DTVENC, NUCCR, PARCELAS, CODPARCLOJISTA) "
					+ "VALUES (105, 1, 'N', 1, 2, 200, 4, 1, 80, " + d(MES, 15) + ", " + d(MES, 10) + ", 3, '1/1', 9)",
	};

	private GeradorFaturaCartaoDados() {}
}
