package br.com.meldaria.ws;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.util.LinkedHashMap;
import java.util.Map;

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

	private final Map<String, Element> clientEvents = new LinkedHashMap<String, Element>();

	/** The context of the call running on this thread (the one made current last). */
	public static ServiceContext getCurrent() {
		return CURRENT.get();
	}

	public void makeCurrent() {
		CURRENT.set(this);
	}

	/** An event for the client screen, by name, with its content; the host hands them to the caller. */
	public void addClientEvent(String name, Element content) {
		clientEvents.put(name, content);
	}

	public Map<String, Element> getClientEvents() {
		return clientEvents;
	}
}
