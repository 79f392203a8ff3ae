// Stands in for the platform's programmed-action helper: the context a module gives it.
package br.com.meldaria.modelcore.helper.acaoprogramada;

import br.com.meldaria.jape.EntityFacade;

import java.util.Map;

import org.jdom.Element;

public interface ContextoAcaoProgramada {
	Class<?> getInterfaceToSearch();

	Map<String, String> getLinguagensToScript();

	String getProcedureStub(EntityFacade dwfFacade, String procName, Element element) throws Exception;

	String getProcName(Element element, EntityFacade dwfFacade) throws Exception;
}
