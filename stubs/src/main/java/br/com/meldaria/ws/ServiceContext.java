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

	private final Element clientEvents = new Element("clientEvents");

	/** The context made last on this thread: the call being served. */
	public static ServiceContext getCurrent() {
		return CURRENT.get();
	}

	/** An event for the client screen: its name and its content. */
	public void addClientEvent(String name, Element content) {
		clientEvents.addContent(new Element("clientEvent").setAttribute("name", name).addContent(content));
	}

	/** The client events added so far (clientEvent elements). */
	public Element getClientEvents() {
		return clientEvents;
	}
}
