package br.com.meldaria.ws;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

/**
 * Stands in for the service layer's ServiceContext: the request body of one service call (XML, or
 * JSON), the response body the service fills in (XML, or JSON) with the client events it raises, its
 * status and status message, the calling user, and the HTTP request whose session keeps the files
 * handed to and from the user (getAttribute reads that session); the context of the call running on
 * the thread; a working folder of the call, the web application's files (read from the class path)
 * and the bytes the service answers instead of a body (a report's document).
 */
public class ServiceContext {

	private final Element requestBody;
	private final Element bodyElement = new Element("responseBody");
	private AuthenticationInfo autentication;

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

	/** Makes this the context of the call running on this thread. */
	public void makeCurrent() {
		CURRENT.set(this);
	}

	/**
	 * An event for the client screen (a question to the user), by name: a clientEvent element naming
	 * it (its name and type attributes) with its content, in the response body's clientEvents
	 * element; an event of the same name raised again replaces the first.
	 */
	public void addClientEvent(String name, Element content) {
		if (clientEvents.getParent() == null) {
			bodyElement.addContent(clientEvents);
		}
		for (Object raised : clientEvents.getChildren("clientEvent")) {
			if (name.equals(((Element) raised).getAttributeValue("name"))) {
				clientEvents.removeContent((Element) raised);
				break;
			}
		}
		Element event = new Element("clientEvent").setAttribute("name", name).setAttribute("type", name);
		if (content != null) {
			event.addContent(content);
		}
		clientEvents.addContent(event);
	}

	/** The client events added so far (clientEvent elements; the CRUD service moves them into its result). */
	public Element getClientEvents() {
		return clientEvents;
	}

	private String statusMessage;
	private int status;
	private JsonObject jsonRequestBody;
	private JsonObject jsonResponse;
	private final Map<String, Object> sessionAttributes = new LinkedHashMap<String, Object>();

	/** The message the service leaves for the user. */
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	/** The call's status, as the service sets it. */
	public void setStatus(int status) {
		this.status = status;
	}

	public JsonObject getJsonRequestBody() {
		return jsonRequestBody;
	}

	public void setJsonRequestBody(JsonObject jsonRequestBody) {
		this.jsonRequestBody = jsonRequestBody;
	}

	public void setJsonResponse(JsonObject jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	public JsonObject getJsonResponse() {
		return jsonResponse;
	}

	/** The call's HTTP request: only its session, whose attributes live as long as this context. */
	public HttpServletRequest getHttpRequest() {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getAttribute":
						return sessionAttributes.get(args[0]);
					case "setAttribute":
						sessionAttributes.put((String) args[0], args[1]);
						return null;
					case "removeAttribute":
						sessionAttributes.remove(args[0]);
						return null;
					case "getAttributeNames":
						return Collections.enumeration(new ArrayList<String>(sessionAttributes.keySet()));
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getSession")) {
						return session;
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	private java.io.File tempFolder;
	private byte[] responseData;

	/** A working folder of this call, for files the service makes for itself. */
	public java.io.File getTempFolder() throws java.io.IOException {
		if (tempFolder == null) {
			tempFolder = java.nio.file.Files.createTempDirectory("mge").toFile();
			tempFolder.deleteOnExit();
		}
		return tempFolder;
	}

	/** The web application's files (WEB-INF/...), shipped with the program on its class path. */
	public WebResources getServletContext() {
		return new WebResources();
	}

	/** The bytes the service answers instead of a response body (a report's document). */
	public void setResponseData(byte[] data) {
		this.responseData = data;
	}

	/** The web application's files, read from the class path. */
	public static final class WebResources {
		public java.io.InputStream getResourceAsStream(String path) {
			return ServiceContext.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
		}
	}

	/** Clears the response: its body, client events, JSON response, status message and response data. */
	public void reset() {
		bodyElement.removeContent();
		clientEvents.removeContent();
		jsonResponse = null;
		statusMessage = null;
		responseData = null;
	}

	/** The attribute of that name in the call's HTTP session (an uploaded file is a FileItem). */
	public Object getAttribute(String name) {
		return sessionAttributes.get(name);
	}

	/**
	 * True when the screen handles the client event of that name: the request body lists the events
	 * it handles ({@code <clientEventList><clientEvent>NAME</clientEvent></clientEventList>}).
	 */
	public boolean clientEventIsRegistered(String name) {
		Element lista = requestBody == null ? null : requestBody.getChild("clientEventList");
		if (lista != null) {
			for (Object evento : lista.getChildren("clientEvent")) {
				if (name.equals(((Element) evento).getTextTrim())) {
					return true;
				}
			}
		}
		return false;
	}

	/** A context made by a background job, with no request; its user is set afterwards. */
	public ServiceContext(HttpServletRequest request) {
		this.requestBody = null;
	}

	public void setAutentication(AuthenticationInfo autentication) {
		this.autentication = autentication;
	}

	/** An attribute of the call's HTTP session (a SessionFile is written out by the launcher). */
	public void putHttpSessionAttribute(String name, Object value) {
		sessionAttributes.put(name, value);
	}

	/** This thread no longer serves a call. */
	public void unregistry() {
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
	}

	private String serviceName;

	/** The service called (NAME.method). */
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/** Sets the attribute of that name in the call's HTTP session. */
	public void setAttribute(String name, Object value) {
		sessionAttributes.put(name, value);
	}

	/** The document the service answered with setResponseData, or null. */
	public byte[] getResponseData() {
		return responseData;
	}
}
