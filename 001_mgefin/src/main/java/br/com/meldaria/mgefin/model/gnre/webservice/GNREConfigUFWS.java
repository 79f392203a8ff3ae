/*
 * Client for the GNRE "consulta_config_uf" service, built on the GNREWebService base with the two
 * VOs passed through. It supplies only the SOAP action and the envelope template. Validation
 * errors are rethrown unchanged.
 */
package br.com.meldaria.mgefin.model.gnre.webservice;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.reinf.webservice.WebServiceMetadata;

import org.jdom.Element;

public class GNREConfigUFWS extends GNREWebService {

	public GNREConfigUFWS(DynamicVO empFinVO, DynamicVO loteGnreVO) throws Exception {
		super("consulta_config_uf", empFinVO, loteGnreVO);
	}

	@Override
	public ServiceTypes getServiceType() {
		return null;
	}

	@Override
	protected WebServiceMetadata buildWsMetadata() {
		WebServiceMetadata wsMetadata = new WebServiceMetadata();

		// The SOAP action is wrapped in literal double quotes around the configured base URL.
		wsMetadata.setSoapAction("\"" + GNREWebServiceUtils.getWsBaseUrl() + "/webservice/GnreConfigUF/consultar\"");
		// ${VERSAO} is replaced now from info.versao, while the _-_payload_-_ marker is left as is
		// in the template.
		wsMetadata.setTemplateContent(
				("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:gnr=\"http://www.gnre.pe.gov.br/webservice/GnreLoteRecepcao\">"
				+ "   <soap:Header>"
				+ "      <gnr:gnreCabecMsg>"
				+ "         <gnr:versaoDados>${VERSAO}</gnr:versaoDados>"
				+ "      </gnr:gnreCabecMsg>"
				+ "   </soap:Header>"
				+ "   <soap:Body>"
				+ "      <gnr:gnreDadosMsg xmlns=\"http://www.gnre.pe.gov.br\">"
				+ "         _-_payload_-_"
				+ "      </gnr:gnreDadosMsg>"
				+ "   </soap:Body>"
				+ "</soap:Envelope>").replace("${VERSAO}", info.versao));

		return wsMetadata;
	}

	@Override
	protected void processReturn(Element retornoElement) {

	}

	@Override
	protected Element extractXmlResult(Element resultElement) throws Exception {
		return null;
	}

	@Override
	protected void processValidationError(Exception e) throws Exception {
		// Rethrows unchanged, so the caller receives the original exception.
		throw e;
	}

}
