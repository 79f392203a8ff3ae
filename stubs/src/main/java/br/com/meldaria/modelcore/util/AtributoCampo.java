package br.com.meldaria.modelcore.util;

/**
 * Stands in for the platform's attribute of a field in a screen's metadata (visivel, ...): a name
 * and its value.
 */
public class AtributoCampo {

	private final String nome;
	private String valor;

	public AtributoCampo(String nome, String valor) {
		this.nome = nome;
		this.valor = valor;
	}

	public String getNome() {
		return nome;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
