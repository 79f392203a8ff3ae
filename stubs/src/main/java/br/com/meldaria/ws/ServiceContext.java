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
}
