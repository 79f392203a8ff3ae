/*
 * Queries the processing result of a GNRE batch already sent, identified by its receipt number.
 * buildXml produces the TConsLote_GNRE payload from info.tipoAmb and info.numeroRecibo.
 * extractXmlResult picks TResultLote_GNRE from the response. processReturn then updates the
 * LoteGNRE status, description and, when accepted, the protocol. It also updates each linked
 * Financeiro record whose NUFIN matches a returned guide, via setFinanceiroVOProperties.
 * Validation errors are rethrown.
 */
package br.com.meldaria.mgefin.model.gnre.webservice;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.reinf.webservice.WebServiceMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;
import org.jdom.Namespace;

public class GNREResultadoLoteWS extends GNREWebService {

	public GNREResultadoLoteWS(DynamicVO empFinVO, DynamicVO loteGnreVO) throws Exception {
		super("lote_gnre_consulta", empFinVO, loteGnreVO);
	}

	public String buildXml() throws Exception {
		Element tConsLote = new Element("TConsLote_GNRE");
		XMLUtils.addContentElement(tConsLote, "ambiente", info.tipoAmb);
		XMLUtils.addContentElement(tConsLote, "numeroRecibo", info.numeroRecibo);
		// The namespace is applied after both children are added, so the recursive call covers
		// them too.
		XMLUtils.setNamespaceRecursively(tConsLote, Namespace.getNamespace("http://www.gnre.pe.gov.br"));

		// The declaration is prepended by hand to the serialized element.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + XMLUtils.elementToString(tConsLote, "UTF-8");
	}

	@Override
	protected WebServiceMetadata buildWsMetadata() {
		WebServiceMetadata wsMetadata = new WebServiceMetadata();

		wsMetadata.setSoapAction("\"" + GNREWebServiceUtils.getWsBaseUrl() + "/webservice/GnreResultadoLote/consultar\"");
		wsMetadata.setTemplateContent(
				("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:gnr=\"http://www.gnre.pe.gov.br/webservice/GnreResultadoLote\">"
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
		PersistentLocalEntity loteGNREEntity = entityFacade.findEntityByPrimaryKey("LoteGNRE", info.numLoteGnre);
		DynamicVO loteGNREVO = (DynamicVO) loteGNREEntity.getValueObject();

		// Reads situacaoProcess from the result, not situacaoRecepcao as in the reception service.
		Element situacaoRecepcaoElement = XMLUtils.SimpleXPath.selectSingleNode(retornoElement, "/situacaoProcess");
		int codSituacao = Integer.parseInt(XMLUtils.SimpleXPath.selectSingleNode(situacaoRecepcaoElement, "/codigo").getText());
		String statusLote = GNREWebServiceUtils.convertCodigoSituacaoToStatusLote(codSituacao);
		String descrSituacao = XMLUtils.SimpleXPath.selectSingleNode(situacaoRecepcaoElement, "/descricao").getText();
		// The receipt number is stored as protocol only when the mapped status is A.
		if ("A".equals(statusLote)) {
			String nroProtocolo = XMLUtils.SimpleXPath.selectSingleNode(retornoElement, "numeroRecibo").getText();
			loteGNREVO.setProperty("NROPROTLOTE", nroProtocolo);
		}

		// Unlike the reception service, the mapped status is stored as is, whatever its value.
		loteGNREVO.setProperty("STATUSLOTE", statusLote);
		loteGNREVO.setProperty("SITUACAOATUALLOTE", descrSituacao);

		// atualiza as Guias
		BigDecimal idGuia;
		// The Financeiro children are read once, edited in place inside the loop, and set back on
		// the batch afterwards.
		Collection<DynamicVO> finVOCollection = loteGNREVO.asCollection("Financeiro");
		for (Element guiaElement : XMLUtils.SimpleXPath.selectNodes(retornoElement, "/resultado/guia")) {

			// The guide identifier is parsed to a number so it can be matched against NUFIN.
			idGuia = BigDecimalUtil.strToBigDecimalDef(XMLUtils.SimpleXPath.selectSingleNode(guiaElement, "/identificadorGuia").getText(), null);

			for (DynamicVO finVO : finVOCollection) {
				// compareTo ignores scale, so an identifier of 10 matches a NUFIN of 10.0, where
				// BigDecimal.equals would not.
				if (idGuia.compareTo(finVO.asBigDecimal("NUFIN")) == 0) {
					setFinanceiroVOProperties(guiaElement, finVO);
					// Stops at the first matching Financeiro record, so each guide updates at most
					// one record.
					break;
				}
			}
		}

		loteGNREVO.setProperty("Financeiro", finVOCollection);
		// Both the batch fields and the edited Financeiro collection are handed back to the entity
		// in one call.
		loteGNREEntity.setValueObject((EntityVO) loteGNREVO);
	}

	@Override
	protected ServiceTypes getServiceType() {
		return ServiceTypes.CONSULTA;
	}

	@Override
	protected Element extractXmlResult(Element responseSoap) throws Exception {
		Element resultElement = XMLUtils.SimpleXPath.selectSingleNode(responseSoap, ".//TResultLote_GNRE");
		return resultElement;
	}

	@Override
	protected void processValidationError(Exception e) throws Exception {
		// Rethrows unchanged; this query does not mark the batch as it does on reception.
		throw e;
	}

	/**
	 * Copies one returned guide onto its Financeiro record. codigoBarras and linhaDigitavel are
	 * optional and become null when absent, but situacaoGuia must exist or getText fails on null.
	 * Rejection reasons and status are derived by GNREWebServiceUtils.
	 */
	private void setFinanceiroVOProperties(Element guiaElement, DynamicVO finVO) {
		Element codBarrasElem = XMLUtils.SimpleXPath.selectSingleNode(guiaElement, "/codigoBarras");
		String codBarras = null;
		if (codBarrasElem != null) {
			codBarras = codBarrasElem.getText();
		}

		Element linhaDigitavelElement = XMLUtils.SimpleXPath.selectSingleNode(guiaElement, "/linhaDigitavel");
		String linhaDigitavel = null;
		if (linhaDigitavelElement != null) {
			linhaDigitavel = linhaDigitavelElement.getText();
		}

		String situacaoGuia = XMLUtils.SimpleXPath.selectSingleNode(guiaElement, "/situacaoGuia").getText();
		Element motivosRejeicaoElement = XMLUtils.SimpleXPath.selectSingleNode(guiaElement, "/motivosRejeicao");
		String rejeicoesGuia = GNREWebServiceUtils.buildStringMotivoRejeicao(motivosRejeicaoElement);
		String statusGuia = GNREWebServiceUtils.convertSituacaoGuiaToStatusGuia(situacaoGuia);

		BigDecimal valor = BigDecimal.ZERO;
		String tipo = null;

		// Visits every valor of every item: tipo 31 goes to VLRMULTA and 41 to VLRJURO, other
		// types are ignored, and a later value of the same type overwrites an earlier one.
		for (Element itemElement : XMLUtils.SimpleXPath.selectNodes(guiaElement, "/itensGNRE/item")) {
			for (Element valorElement : XMLUtils.SimpleXPath.selectNodes(itemElement, "/valor")) {
				tipo = valorElement.getAttributeValue("tipo");
				valor = BigDecimalUtil.strToBigDecimalDef(valorElement.getText(), null);
				if ("31".equals(tipo)) {
					finVO.setProperty("VLRMULTA", valor);
				} else if ("41".equals(tipo)) {
					finVO.setProperty("VLRJURO", valor);
				}
			}
		}

		// These four fields are always written, so an absent barcode or digitable line clears any
		// stored value to null.
		finVO.setProperty("REJEICAOGNRE", rejeicoesGuia);
		finVO.setProperty("STATUSGNRE", statusGuia);
		finVO.setProperty("CODBARRA", codBarras);
		finVO.setProperty("LINHADIGITAVEL", linhaDigitavel);
	}

}
