package br.com.meldaria.modelcore.comercial.processors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the platform's print-model environment: the variables a text model reads and the
 * classes whose static methods it may call.
 */
public class EnvironmentProcessor {

	final Map<String, Object> variaveis = new HashMap<String, Object>();
	final List<Class<?>> funcoes = new ArrayList<Class<?>>();

	public void putVariable(String name, Object value) {
		variaveis.put(name, value);
	}

	public void addStaticFunctions(Class<?> type) {
		funcoes.add(type);
	}
}
