// Stands in for the platform's extension API: one record handed to a programmed action.
package br.com.meldaria.extensions.actionbutton;

public interface Registro {
	Object getCampo(String nome);

	void setCampo(String nome, Object valor) throws Exception;

	void save() throws Exception;

	void remove() throws Exception;
}
