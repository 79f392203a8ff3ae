/*
 * Helpers for the GNRE portal web-service exchange. They map the portal's numeric result codes and
 * guide situations to the local status values, and turn a rejection XML element into readable
 * text. They also check a lot's financial records before sending, and finish with small text
 * utilities for version numbers, XML round-trips and reading response streams. All methods are
 * static and share no state beyond the result-code constants.
 */
package br.com.meldaria.mgefin.model.gnre.webservice;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class GNREWebServiceUtils {
	
	/* Códigos devolvidos pelo Portal GNRE */
	/** Lote Recebido com Sucesso. */
	public static final int REC_LOTE_RECEBIDO_COM_SUCESSO = 100;
	
	/** Resultado - Lote de Guias em Processamento. */
	public static final int RESULTADO_LOTE_EM_PROCESSAMENTO= 401;

	/** Resultado - Lote Processado com Sucesso, sem pendências.  */
	public static final int RESULTADO_LOTE_PROCESSADO_COM_SUCESSO= 402;

	/**  Resultado - Lote Processado com Pendências, nem todas as Guias foram geradas. */
	public static final int RESULTADO_LOTE_PROCESSADO_COM_PENDENCIAS= 403;

	/**  Resultado - Lote NÃO Processado, consulte o protocolo de erro. */
	public static final int RESULTADO_LOTE_ERRO_PROCESSAMENTO= 404;
	
	public static String getWsBaseUrl() {
		return "http://www.gnre.pe.gov.br";
	}
	
	/**
	 * Maps the situation codes "0" to "3" to display text and returns null for any other code; a
	 * null argument throws NullPointerException because equals is called on it.
	 */
	public static String convertSituacaoGuiaToStatusGuia(String situacaoGuia) {
		
		String status = null;
		
		if (situacaoGuia.equals("0")) {
			status = "Processada com sucesso"; 
		} else if (situacaoGuia.equals("1")) {
			status = "Inválidada pelo portal"; 
		} else if (situacaoGuia.equals("2")) {
			status = "Inválidada pela UF"; 
		} else if (situacaoGuia.equals("3")) {
			status = "Erro de comunicação"; 
		}
		
		return status;
		
	}
	
	/**
	 * Builds two lines per "motivo" child from its campo, codigo and descricao; for example campo
	 * X, codigo 12, descricao D gives "Campo: X\nRejeição: 12 - D\n". Returns an empty string when
	 * there are no motivo children, and a non-numeric codigo throws NumberFormatException.
	 */
	public static String buildStringMotivoRejeicao(Element motivosRejeicaoElement) {
		String motivoRejeicao = "";
		List<Element> motivoList = XMLUtils.SimpleXPath.selectNodes(motivosRejeicaoElement, "motivo");
		for (Element motivoElement: motivoList) {
			int codigo = Integer.parseInt(XMLUtils.SimpleXPath.selectSingleNode(motivoElement, "/codigo").getText());
			String descricao = XMLUtils.SimpleXPath.selectSingleNode(motivoElement, "/descricao").getText();
			String campo = XMLUtils.SimpleXPath.selectSingleNode(motivoElement, "/campo").getText();
			motivoRejeicao += "Campo: "+campo+"\n" +
												"Rejeição: "+codigo + " - " + descricao +"\n";
		}
		if (StringUtils.isNotEmpty(motivoRejeicao)) {
			motivoRejeicao.substring(motivoRejeicao.length()-2,motivoRejeicao.length());
		}
		return motivoRejeicao;
	}
	
	/**
	 * Returns the first financial record in the lot whose navigation path resolves to a company,
	 * or null when the lot has no records or none resolves; which record wins depends on the
	 * collection's iteration order.
	 */
	public static DynamicVO findEmpresaPraCertificadoNoLote(DynamicVO loteGnreVO) {
		Collection<DynamicVO> finVOCol = loteGnreVO.asCollection("Financeiro");
		
		DynamicVO empFinVO = null;
		for (DynamicVO finVO: finVOCol) {
			DynamicVO empVO = finVO.asDymamicVO("Empresa.EmpresaFinanceiro.EmpresaMatrizGnre");
			if (empVO != null) {
				empFinVO = empVO;
				break;
			}
		}
		
		return empFinVO;
	}
	
	/**
	 * Collects every distinct UF whose USAWEBSERVICEGNRE flag is false and raises one FIN_E00539
	 * error listing them in first-seen order, so records in PE, SP, PE with both unconfigured
	 * report "PE, SP".
	 */
	public static void checkAndThrowsUFsNaoConfiguradasParaWebservice(DynamicVO loteGnreVO) throws Exception {
		List<String> ufsNaoConfiguradas = new ArrayList<String>();
		Collection<DynamicVO> finVOCol = loteGnreVO.asCollection("Financeiro");
		for (DynamicVO finVO: finVOCol) {
			DynamicVO ufVO = finVO.asDymamicVO("CabecalhoNota.Parceiro.Cidade.UnidadeFederativa");
			if (!ufVO.asBoolean("USAWEBSERVICEGNRE") && !ufsNaoConfiguradas.contains(ufVO.asString("UF"))) { 
				ufsNaoConfiguradas.add(ufVO.asString("UF"));
			}
		}
		
		if (!ufsNaoConfiguradas.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00539", new Exception("As UFs a seguir não utilizam a configuração de Webservice do Portal GNRE:\n" +
					StringUtils.joinArray(ufsNaoConfiguradas.toArray(), ", ")));
		}
		
	}
	
	/**
	 * Translates 100, 401, 402, 403 and 404 to R, P, A, E and V in that order; any other code
	 * yields an empty string rather than null.
	 */
	public static String convertCodigoSituacaoToStatusLote(int codSituacao) {
		if (codSituacao == REC_LOTE_RECEBIDO_COM_SUCESSO) {
			return "R";
		}
			
		if (codSituacao == RESULTADO_LOTE_EM_PROCESSAMENTO) {
			return "P";
		}
			
		if (codSituacao == RESULTADO_LOTE_PROCESSADO_COM_SUCESSO) {
			return "A";
		}
			
		if (codSituacao == RESULTADO_LOTE_PROCESSADO_COM_PENDENCIAS) {
			return "E";
		}
		
		if (codSituacao == RESULTADO_LOTE_ERRO_PROCESSAMENTO) {
			return "V";
		}
		
		return "";
	}
	
	/**
	 * Strips every dot and puts a single dot after the first character, so "1.0.3" becomes "103"
	 * and then "1.03"; the input needs at least one non-dot character, or substring throws.
	 */
	static public String formatVersionNumber(String version) {
		
		String versionStr = version.replace(".", "");
		String firstPart = versionStr.substring(0, 1);
		String secoundtPart = versionStr.substring(1, versionStr.length());

		return firstPart.concat(".").concat(secoundtPart);

	}
	
	static public String removeRootElement(String xml) throws Exception {
		return XMLUtils.elementToString(XMLUtils.stringToElement(xml));
	}
	
	/**
	 * Decodes the stream as UTF-8 and joins the lines with their terminators removed by readLine,
	 * so a multi-line body comes back as a single line; closing the reader also closes the stream.
	 */
	public static String readInputStream(final InputStream inputStream) throws IOException {
		// Read the input stream
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		StringBuilder responseString = new StringBuilder();
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			responseString.append(line);
		}
		bufferedReader.close();
		
		return responseString.toString();
	}

}
