package br.com.meldaria.modelcore.util;

/**
 * Stands in for the platform's attribute of a field in a screen's metadata (visivel, requerido,
 * ...): a name and its value, "S" or "N" for the flags.
 */
public class AtributoCampo {

	private String nome;
	private String valor;

	public AtributoCampo() {
	}

	public AtributoCampo(String nome, String valor) {
		this.nome = nome;
		this.valor = valor;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
