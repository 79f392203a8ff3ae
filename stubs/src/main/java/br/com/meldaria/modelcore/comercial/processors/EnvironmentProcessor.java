package br.com.meldaria.modelcore.comercial.processors;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the print models' environment: the variables a text model prints, by name, the
 * static functions it may call (those of the classes added), and the printer's text that ends
 * each document (set by PrintConfigurator).
 */
public class EnvironmentProcessor {

	private final Map<String, Object> variaveis = new HashMap<String, Object>();
	private final List<Method> funcoes = new ArrayList<Method>();
	private String fimDocumento = "";

	public void addStaticFunctions(Class<?> classe) {
		for (Method metodo : classe.getMethods()) {
			if (Modifier.isStatic(metodo.getModifiers())) {
				funcoes.add(metodo);
			}
		}
	}

	public void putVariable(String nome, Object valor) {
		variaveis.put(nome, valor);
	}

	boolean hasVariable(String nome) {
		return variaveis.containsKey(nome);
	}

	Object getVariable(String nome) {
		return variaveis.get(nome);
	}

	/** The static functions of that name and number of arguments. */
	List<Method> getFunctions(String nome, int argumentos) {
		List<Method> encontradas = new ArrayList<Method>();
		for (Method metodo : funcoes) {
			if (metodo.getName().equals(nome) && metodo.getParameterCount() == argumentos) {
				encontradas.add(metodo);
			}
		}
		return encontradas;
	}

	void setFimDocumento(String fimDocumento) {
		this.fimDocumento = fimDocumento;
	}

	String getFimDocumento() {
		return fimDocumento;
	}

	private boolean useOnlyKnowedFunctions;

	/** With true, a template may call only the functions added by addStaticFunctions. */
	public void setUseOnlyKnowedFunctions(boolean useOnlyKnowedFunctions) {
		this.useOnlyKnowedFunctions = useOnlyKnowedFunctions;
	}

	public boolean isUseOnlyKnowedFunctions() {
		return useOnlyKnowedFunctions;
	}

	/** The variables put so far, by name. */
	public Map<String, Object> getVariables() {
		return variaveis;
	}
}
