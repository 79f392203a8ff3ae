/*
 * Package-private holder of guide fields (sequence, situation, amounts, barcode data), with no
 * methods, so package code reads and writes the fields directly.
 */
package br.com.meldaria.mgefin.model.helper;

import java.math.BigDecimal;

class Detalhe {
	BigDecimal seqGuia;
	String situacaoGuia;
	BigDecimal TipoDoc;
	BigDecimal nroDocOrigem;
	BigDecimal vlrPrincipal;
	BigDecimal atuMonetaria;
	BigDecimal juros;
	BigDecimal multa;
	String linhaDigitavel;
	String codBarras;
	BigDecimal nroControle;
	BigDecimal identGuia;
	String guiaGerContig;
}
