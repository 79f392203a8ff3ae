package br.com.meldaria.modelcore.comercial.processors;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the platform's text print models: a model (UTF-8 text) whose marks ${NAME} (or
 * &{NAME}) print an environment variable (nothing for null) and ${function(ARG, ...)} the result of
 * one of its static functions, each ARG a variable, a 'text' or a whole number; a first line framed
 * by "***" is the model's header and does not print; every other character prints as it is. Each
 * run prints the model with one environment, followed by the printer's end of document.
 */
public final class TextPlainProcessor {

	private static final Pattern MARCA = Pattern.compile("[$&]\\{\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*(?:\\(([^)]*)\\))?\\s*\\}");

	private final String modelo;

	private TextPlainProcessor(String modelo) {
		this.modelo = modelo.replaceFirst("^[ \\t]*\\*\\*\\*[^\\n]*\\*\\*\\*[ \\t]*\\r?\\n", "");
	}

	public static TextPlainProcessor newInstance(InputStream modelo) throws IOException {
		return new TextPlainProcessor(new String(modelo.readAllBytes(), StandardCharsets.UTF_8));
	}

	public TextPlainResult run(EnvironmentProcessor ambiente) throws Exception {
		Matcher marca = MARCA.matcher(modelo);
		StringBuffer texto = new StringBuffer();
		while (marca.find()) {
			Object valor = marca.group(2) == null ? variavel(ambiente, marca.group(1)) : funcao(ambiente, marca.group(1), marca.group(2));
			marca.appendReplacement(texto, Matcher.quoteReplacement(valor == null ? "" : valor.toString()));
		}
		marca.appendTail(texto);
		return new TextPlainResult(texto.append(ambiente.getFimDocumento()).toString());
	}

	private static Object variavel(EnvironmentProcessor ambiente, String nome) {
		if (!ambiente.hasVariable(nome)) {
			throw new IllegalArgumentException("Variável desconhecida no modelo de impressão: " + nome);
		}
		return ambiente.getVariable(nome);
	}

	private static Object funcao(EnvironmentProcessor ambiente, String nome, String lista) throws Exception {
		List<Object> argumentos = new ArrayList<Object>();
		for (String arg : lista.trim().isEmpty() ? new String[0] : lista.split(",")) {
			arg = arg.trim();
			argumentos.add(arg.startsWith("'") ? arg.substring(1, arg.length() - 1)
					: arg.matches("-?[0-9]+") ? new BigDecimal(arg) : variavel(ambiente, arg));
		}
		for (Method metodo : ambiente.getFunctions(nome, argumentos.size())) {
			Object[] valores = converte(metodo.getParameterTypes(), argumentos);
			if (valores != null) {
				return metodo.invoke(null, valores);
			}
		}
		throw new IllegalArgumentException("Função desconhecida no modelo de impressão: " + nome + "(" + lista + ")");
	}

	/** The arguments as the parameter types take them; null when one does not fit. */
	private static Object[] converte(Class<?>[] tipos, List<Object> argumentos) {
		Object[] valores = new Object[tipos.length];
		for (int i = 0; i < tipos.length; i++) {
			Object arg = argumentos.get(i);
			if (arg == null || tipos[i].isInstance(arg)) {
				valores[i] = arg;
			} else if (tipos[i] == String.class) {
				valores[i] = arg.toString();
			} else if (tipos[i] == int.class && arg instanceof BigDecimal) {
				valores[i] = ((BigDecimal) arg).intValue();
			} else if (tipos[i] == char.class && arg.toString().length() == 1) {
				valores[i] = arg.toString().charAt(0);
			} else {
				return null;
			}
		}
		return valores;
	}

	/** A printed document. */
	public static final class TextPlainResult {

		private final String texto;

		TextPlainResult(String texto) {
			this.texto = texto;
		}

		public String getDocument() {
			return texto;
		}
	}

	/** The processor of the model read from that source (its characters, or else its bytes as UTF-8). */
	public static TextPlainProcessor newInstance(org.xml.sax.InputSource modelo) throws IOException {
		if (modelo.getCharacterStream() != null) {
			StringBuilder texto = new StringBuilder();
			char[] buf = new char[4096];
			for (int n; (n = modelo.getCharacterStream().read(buf)) > 0;) {
				texto.append(buf, 0, n);
			}
			return new TextPlainProcessor(texto.toString());
		}
		return newInstance(modelo.getByteStream());
	}
}
