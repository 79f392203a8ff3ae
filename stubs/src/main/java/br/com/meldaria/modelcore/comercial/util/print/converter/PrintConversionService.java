package br.com.meldaria.modelcore.comercial.util.print.converter;

import java.io.ByteArrayOutputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.util.JRSaver;

/**
 * Stands in for the print server's document conversion: a filled report (or any serializable
 * object) turned into the bytes the print server reads back, as the reports library saves it.
 */
public final class PrintConversionService {

	private static final PrintConversionService INSTANCE = new PrintConversionService();

	private PrintConversionService() {
	}

	public static PrintConversionService getInstance() {
		return INSTANCE;
	}

	public Object convert(Object documento, Class<?> destino) throws JRException {
		if (destino != byte[].class) {
			throw new IllegalArgumentException("Conversão não suportada: " + documento.getClass().getName() + " para " + destino.getName());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JRSaver.saveObject(documento, bytes);
		return bytes.toByteArray();
	}
}
