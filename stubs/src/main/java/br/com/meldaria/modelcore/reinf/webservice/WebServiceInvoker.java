package br.com.meldaria.modelcore.reinf.webservice;

import host.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;

/**
 * Stands in for the platform's SOAP web service invoker: the operation's metadata, the envelope
 * built from its template, and the certificate that authenticates the caller, the company's of
 * that CNPJ: TSIEMP.CERTIFICADO (a PKCS12 keystore) and TSIEMP.SENHACERTIFICADO. The stored
 * password is kept as it is: decryptPassword answers it unchanged (no stored password is decoded
 * here). The call itself is the subclass's doCall.
 */
public abstract class WebServiceInvoker {

	/** Where the request goes in the envelope template. */
	private static final String PAYLOAD = "_-_payload_-_";

	private final WebServiceMetadata metadata;
	private String certificateCnpj;
	private byte[] certificateFile;
	private String certificatePassword;

	public WebServiceInvoker(WebServiceMetadata metadata) {
		this.metadata = metadata;
	}

	/** The root element of the answer to the payload sent to the URL. */
	public Element call(String url, String payload, boolean validaAcessoNegado) throws Exception {
		return doCall(url, payload, validaAcessoNegado);
	}

	protected abstract Element doCall(String url, String payload, boolean validaAcessoNegado) throws Exception;

	/** Reads the certificate of the company of that CNPJ. */
	protected void setCertificateInfo(String cnpj) throws Exception {
		String sql = "SELECT CERTIFICADO, SENHACERTIFICADO FROM TSIEMP WHERE CGC = ? AND CERTIFICADO IS NOT NULL";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setString(1, cnpj);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					throw new Exception("Certificado digital não cadastrado para o CNPJ " + cnpj + ".");
				}
				certificateCnpj = cnpj;
				certificateFile = rs.getBytes(1);
				certificatePassword = rs.getString(2);
			}
		}
	}

	protected String getCertificateCnpj() {
		return certificateCnpj;
	}

	protected byte[] getCertificateFile() {
		return certificateFile;
	}

	protected String getCertificatePassword() {
		return certificatePassword;
	}

	/** The stored password, kept as it is (see the class comment). */
	protected String decryptPassword(String password) {
		return password;
	}

	protected String getSoapAction() {
		return metadata.getSoapAction();
	}

	protected String getTemplateContent() {
		return metadata.getTemplateContent();
	}

	/** The envelope: the template with the payload in place of its marker. */
	protected String buildSoap(String template, String payload) {
		return template.replace(PAYLOAD, payload);
	}

	/** Milliseconds to wait before the given try: a second more for each try already made. */
	protected long buildTimeWaiting(int tentativas) {
		return (tentativas - 1) * 1000L;
	}

	/** The answer's text without its markup, its blanks collapsed. */
	protected String buildMsgRet(String response) {
		return response == null ? null : response.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}
}
