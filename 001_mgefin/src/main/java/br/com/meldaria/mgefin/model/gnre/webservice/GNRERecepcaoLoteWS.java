/*
 * Sends a GNRE batch ("lote_gnre") and records the reception outcome on the LoteGNRE entity keyed
 * by info.numLoteGnre. buildWsMetadata supplies the SOAP action and envelope template.
 * extractXmlResult picks TRetLote_GNRE out of the SOAP response, and processReturn maps its
 * situation code to a batch status. processValidationError instead marks the batch with status L
 * and the error text, and sets the flag that temErroValidacaoXml reports.
 */
package br.com.meldaria.mgefin.model.gnre.webservice;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.reinf.webservice.WebServiceMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class GNRERecepcaoLoteWS extends GNREWebService {

	public GNRERecepcaoLoteWS(DynamicVO empFinVO, DynamicVO loteGnreVO) throws Exception {
		super("lote_gnre", empFinVO, loteGnreVO);
	}

	@Override
	protected WebServiceMetadata buildWsMetadata() {
		WebServiceMetadata wsMetadata = new WebServiceMetadata();

		wsMetadata.setSoapAction("\"" + GNREWebServiceUtils.getWsBaseUrl() + "/webservice/GnreLoteRecepcao/processar\"");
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
	protected void processReturn(Element retornoElement) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		// The batch is reloaded by its primary key rather than taken from the VO passed to the
		// constructor.
		PersistentLocalEntity loteGNREEntity = entityFacade.findEntityByPrimaryKey("LoteGNRE", info.numLoteGnre);
		DynamicVO loteGNREVO = (DynamicVO) loteGNREEntity.getValueObject();

		Element situacaoRecepcaoElement = XMLUtils.SimpleXPath.selectSingleNode(retornoElement, "/situacaoRecepcao");
		// The codigo text must be an integer; other text makes Integer.parseInt throw
		// NumberFormatException.
		int codSituacao = Integer.parseInt(XMLUtils.SimpleXPath.selectSingleNode(situacaoRecepcaoElement, "/codigo").getText());
		String statusLote = GNREWebServiceUtils.convertCodigoSituacaoToStatusLote(codSituacao);
		String descrSituacao = XMLUtils.SimpleXPath.selectSingleNode(situacaoRecepcaoElement, "/descricao").getText();

		// Only a mapped status of R stores the receipt number as protocol; any other mapped status
		// is saved as V, not as the mapped value.
		if ("R".equals(statusLote)) {
			Element reciboElem = XMLUtils.SimpleXPath.selectSingleNode(retornoElement, "/recibo");
			String nroProtocolo = XMLUtils.SimpleXPath.selectSingleNode(reciboElem, "/numero").getText();
			loteGNREVO.setProperty("NROPROTLOTE", nroProtocolo);
			loteGNREVO.setProperty("STATUSLOTE", "R");
			loteGNREVO.setProperty("SITUACAOATUALLOTE", descrSituacao);
		} else {
			loteGNREVO.setProperty("STATUSLOTE", "V");
			loteGNREVO.setProperty("SITUACAOATUALLOTE", descrSituacao);
		}

		// The edited VO is handed back to the entity, which is how both branches' changes are
		// applied.
		loteGNREEntity.setValueObject((EntityVO) loteGNREVO);
	}

	@Override
	protected ServiceTypes getServiceType() {
		return ServiceTypes.RECEPCAO;
	}

	@Override
	protected Element extractXmlResult(Element responseSoap) throws Exception {
		// The receipt result element is located by its tag name inside the SOAP response.
		Element resultElement = XMLUtils.SimpleXPath.selectSingleNode(responseSoap, ".//TRetLote_GNRE");
		return resultElement;
	}

	@Override
	protected void processValidationError(Exception e) throws Exception {
		// Keeps characters 0 to 500 of the exception message for SITUACAOATUALLOTE.
		String mensagem = StringUtils.secureSubstring(e.getMessage(), 0, 500);
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity loteGNREEntity = entityFacade.findEntityByPrimaryKey("LoteGNRE", info.numLoteGnre);
		DynamicVO loteGNREVO = (DynamicVO) loteGNREEntity.getValueObject();

		loteGNREVO.setProperty("STATUSLOTE", "L");
		loteGNREVO.setProperty("SITUACAOATUALLOTE", mensagem);

		loteGNREEntity.setValueObject((EntityVO) loteGNREVO);

		// The flag is set only after the batch has been updated, and temErroValidacaoXml reads it
		// afterwards.
		info.xmlComErroValidacao = true;
	}

	public Boolean temErroValidacaoXml() {
		return info.xmlComErroValidacao;
	}

}
