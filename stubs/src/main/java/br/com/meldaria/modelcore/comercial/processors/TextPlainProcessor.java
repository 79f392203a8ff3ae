package br.com.meldaria.modelcore.comercial.processors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the platform's plain-text print models: the model (UTF-8) with each ${NAME}
 * replaced by the environment's variable NAME (empty when null).
 */
public class TextPlainProcessor {

	private static final Pattern VARIAVEL = Pattern.compile("\\$\\{(\\w+)\\}");
	private final String modelo;

	private TextPlainProcessor(String modelo) {
		this.modelo = modelo;
	}

	public static TextPlainProcessor newInstance(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return new TextPlainProcessor(new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	public TextPlainResult run(EnvironmentProcessor environment) {
		Matcher m = VARIAVEL.matcher(modelo);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object valor = environment.variaveis.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(valor == null ? "" : valor.toString()));
		}
		m.appendTail(sb);
		return new TextPlainResult(sb.toString());
	}

	/** The text the model gave. */
	public static class TextPlainResult {
		private final String document;

		TextPlainResult(String document) {
			this.document = document;
		}

		public String getDocument() {
			return document;
		}
	}
}
