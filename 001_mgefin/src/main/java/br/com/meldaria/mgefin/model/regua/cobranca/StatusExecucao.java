/*
 * Overall run outcome; its one-letter code is stored in RESULTADO.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

enum StatusExecucao {
	SUCESSO("S"), FALHA("F"), PARCIAL("P");

	String valor;

	StatusExecucao(String valor) {
		this.valor = valor;
	}

	public String getValor() {
		return valor;
	}

}
