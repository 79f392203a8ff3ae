package br.com.meldaria.modelcore.reinf.webservice;

/**
 * Stands in for the platform's error of a SOAP fault answered by a web service: the message, with
 * the fault's code, text and detail appended as they are set.
 */
public class SoapFaultException extends Exception {

	private String faultCode;
	private String faultString;
	private String detailMessage;

	public SoapFaultException(String message) {
		super(message);
	}

	public void setFaultCode(String faultCode) {
		this.faultCode = faultCode;
	}

	public void setFaultString(String faultString) {
		this.faultString = faultString;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}

	@Override
	public String getMessage() {
		StringBuilder msg = new StringBuilder(super.getMessage());
		for (String part : new String[] { faultCode, faultString, detailMessage }) {
			if (part != null && !part.isEmpty()) {
				msg.append(' ').append(part);
			}
		}
		return msg.toString();
	}
}
