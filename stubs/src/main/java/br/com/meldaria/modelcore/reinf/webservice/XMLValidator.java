package br.com.meldaria.modelcore.reinf.webservice;

import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;

/**
 * Stands in for the platform's XML validator: the schema (XSD) read from its URL, and documents
 * validated against it with the JDK's validation API. Without an error handler the first error
 * stops the validation with its message.
 */
public class XMLValidator {

	private final Schema schema;

	public XMLValidator(URL xsdFile) throws Exception {
		schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsdFile);
	}

	public void validar(byte[] xml, ErrorHandler handler) throws Exception {
		Validator validator = schema.newValidator();
		validator.setErrorHandler(handler);
		try {
			validator.validate(new StreamSource(new ByteArrayInputStream(xml)));
		} catch (Exception e) {
			printFromDebug("XML inválido: " + e.getMessage(), e);
			throw e;
		}
	}

	/** Where the validator tells what went wrong. */
	public void printFromDebug(String msg, Throwable exception) {
	}
}
