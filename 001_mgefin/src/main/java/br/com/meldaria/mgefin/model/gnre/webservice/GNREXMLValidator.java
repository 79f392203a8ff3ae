/*
 * Specializes the shared XML validator so debug output goes to standard output, with the stack
 * trace of any accompanying throwable.
 */
package br.com.meldaria.mgefin.model.gnre.webservice;

import br.com.meldaria.modelcore.reinf.webservice.XMLValidator;

import java.net.URL;

public class GNREXMLValidator extends XMLValidator {

	public GNREXMLValidator(URL xsdFile) throws Exception {
		super(xsdFile);
	}

	@Override
	public void printFromDebug(String arg, Throwable exception) {
		System.out.println(arg);
		
		if (exception != null) {
			exception.printStackTrace();
		}
		
	}

}
