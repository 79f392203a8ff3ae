package br.com.meldaria.modelcore.reinf.webservice;

/**
 * Stands in for the platform's description of a SOAP operation: its action and the envelope
 * template whose payload marker takes the request.
 */
public class WebServiceMetadata {

	private String soapAction;
	private String templateContent;

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getTemplateContent() {
		return templateContent;
	}

	public void setTemplateContent(String templateContent) {
		this.templateContent = templateContent;
	}
}
