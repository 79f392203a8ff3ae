/*
 * Holds one parsed reason line; processaMotivo never sets identificador.
 */
package br.com.meldaria.mgefin.model.helper;

import java.math.BigDecimal;

class Motivo {
	
	BigDecimal identificador;
	BigDecimal mSeqGuia;
	String nomeCampo;
	BigDecimal codMotRejeicao;
	String descMotRejeicao;
	
}
