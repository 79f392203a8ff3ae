package br.com.meldaria.ws;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import org.jdom.Element;

/**
 * Stands in for the service layer's ServiceContext: the request body of one service call, the
 * response body the service fills in, and the calling user.
 */
public class ServiceContext {

	private final Element requestBody;
	private final Element bodyElement = new Element("responseBody");
	private final AuthenticationInfo autentication;

	public ServiceContext(Element requestBody, String userName) {
		this.requestBody = requestBody;
		this.autentication = new AuthenticationInfo(userName);
		CURRENT.set(this);
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public Element getBodyElement() {
		return bodyElement;
	}

	public AuthenticationInfo getAutentication() {
		return autentication;
	}

	private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<ServiceContext>();

	/** The context of the service call running on this thread. */
	public static ServiceContext getCurrent() {
		return CURRENT.get();
	}

	/** An event for the client (a question to the user): a clientEvent element of that type in the response body. */
	public void addClientEvent(String type, Element event) {
		Element events = bodyElement.getChild("clientEvents");
		if (events == null) {
			events = new Element("clientEvents");
			bodyElement.addContent(events);
		}
		events.addContent(new Element("clientEvent").setAttribute("type", type).addContent(event));
	}
}
