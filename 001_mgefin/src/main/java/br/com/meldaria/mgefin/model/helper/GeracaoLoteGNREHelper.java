/*
 * Imports a GNRE return file and applies it to lots and financial entries; it also sends lots to
 * the GNRE portal and queries their result. importar reads the file line by line and sorts each
 * line by its first character. The header gives the protocol and environment, and detail and
 * reason lines are kept in two lists. When the file holds at least one detail,
 * registrarArquivoInfo checks each detail's Financeiro row, then updates its lot's protocol and
 * status and the row's barcode, digitable line, GNRE status and rejection reason, and records
 * summary messages. montaResultado writes those messages to the response, so it must run after
 * importar on the same instance.
 */
package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.gnre.webservice.GNRERecepcaoLoteWS;
import br.com.meldaria.mgefin.model.gnre.webservice.GNREResultadoLoteWS;
import br.com.meldaria.mgefin.model.gnre.webservice.GNREWebServiceUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

import javax.ejb.FinderException;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class GeracaoLoteGNREHelper {

	/**
	 * Record kinds returned by getTipoIdentificador; DESCONHECIDO marks lines that importar skips.
	 */
	private static final int DESCONHECIDO = -1;
	private static final int HEADER = 0;
	private static final int DETALHE = 1;
	private static final int MOTIVO = 2;
	private static final int FOOTER = 9;
	
	/**
	 * Field ranges handed to IndiceCampos to cut values out of a line; PROTOCOLO and AMBIENTE are
	 * read from the header record only.
	 */
	private static final IndiceCampos PROTOCOLO = new IndiceCampos(17, 26);
	private static final IndiceCampos AMBIENTE = new IndiceCampos(27, 27);
	/**
	 * Ranges read from detail records (type "1").
	 */
	private static final IndiceCampos SEQGUIA = new IndiceCampos(2, 5);
	private static final IndiceCampos SITUACAOGUIA = new IndiceCampos(6, 6);
	private static final IndiceCampos TIPODOC = new IndiceCampos(15, 15);
	private static final IndiceCampos NRODOCORIGEM = new IndiceCampos(545, 562);
	private static final IndiceCampos VLRPRINCIPAL = new IndiceCampos(919, 933);
	private static final IndiceCampos ATUMONETARIA = new IndiceCampos(934, 948);
	private static final IndiceCampos JUROS = new IndiceCampos(949, 963);
	private static final IndiceCampos MULTA = new IndiceCampos(964, 978);
	private static final IndiceCampos LINHADIGITAVEL = new IndiceCampos(979, 1026);
	private static final IndiceCampos CODBARRAS = new IndiceCampos(1027, 1070);
	private static final IndiceCampos NROCONTROLE = new IndiceCampos(1072, 1087);
	private static final IndiceCampos IDENTGUIA = new IndiceCampos(1088, 1097);
	private static final IndiceCampos GUIAGERCONTIG = new IndiceCampos(1098, 1098);
	
	/**
	 * Ranges read from reason records (type "2"); MSEQGUIA uses the same range as SEQGUIA, and
	 * registrarArquivoInfo links a reason to its guide by that value.
	 */
	private static final IndiceCampos MSEQGUIA = new IndiceCampos(2, 5);
	private static final IndiceCampos NOMECAMPO = new IndiceCampos(6, 35);
	private static final IndiceCampos CODMOTREJEICAO = new IndiceCampos(36, 38);
	private static final IndiceCampos DESCMOTREJEICAO = new IndiceCampos(39, 393);
	
	/**
	 * Filled by registrarArquivoInfo and emitted by montaResultado.
	 */
	private Collection<String> mensagens = new ArrayList<String>();
	private String nomeArquivo;
	/**
	 * Set by processaHeader; if a file had several header lines, the last one read would win.
	 */
	private String nroProtocolo;
	private String ambiente;
	
	/**
	 * Filled during reading and never cleared, so a second importar on the same instance would
	 * also reprocess the records of the first.
	 */
	private Collection<Detalhe> itensFinanceiro = new ArrayList<Detalhe>();
	private Collection<Motivo> itensRejeitados = new ArrayList<Motivo>();

	/**
	 * The whole file is read before any entity is touched. A header in environment "9" (without
	 * the flag) or a file with no detail lines therefore stops the import before anything is
	 * written.
	 */
	public void importar(FileItem file, boolean ignorarAmbienteHomologacao) throws Exception {
		nomeArquivo = file.getName();
		
		BufferedReader reader = null;
		try {
			// InputStreamReader without a charset decodes with the platform default encoding.
			reader = new BufferedReader(new InputStreamReader(file.getInputStream()));
		 
			String linha;
			while ((linha = reader.readLine()) != null) {
				int tipoRegistro = getTipoIdentificador(linha);
				
				switch (tipoRegistro) {
				// Blank lines and lines starting with anything other than 0, 1, 2 or 9 are
				// skipped.
				case DESCONHECIDO:
					continue;
				case HEADER:
					processaHeader(linha, ignorarAmbienteHomologacao);
					break;
				// Footer lines carry nothing that is used.
				case FOOTER:
					break;
				case DETALHE:
					processaDetalhe(linha);
					break;
				case MOTIVO:
					processaMotivo(linha);
					break;
				}
			}
		} finally {
			// Runs even when processaHeader throws the cancel exception, so the upload stream is
			// always closed.
			if (reader != null)
				reader.close();
		}

		// Reason lines alone do not count; a file with reasons but no details ends in FIN_E00246.
		if (itensFinanceiro.size() > 0) {
			registrarArquivoInfo();
		} else {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00246",
										new Exception("Arquivo não contém financeiro para serem importados."));
		}
	}

	/**
	 * Retornar o tipo de registro da linha do arquivo lido.
	 * 
	 * @param linha
	 * @return
	 */
	private int getTipoIdentificador(String linha) {
		// A line that getEmptyAsNull maps to null is treated as unknown before substring is
		// reached.
		int result = DESCONHECIDO;
		if (StringUtils.getEmptyAsNull(linha) == null)
			return result;
		
		// Only the first character decides the kind. For example, "1…" gives DETALHE and "9…"
		// gives FOOTER.
		String tipoRegistro = linha.substring(0, 1);
		
		if ("0".equals(tipoRegistro)) {
			result = HEADER;
		} else if ("1".equals(tipoRegistro)) {
			result = DETALHE;
		} else if ("2".equals(tipoRegistro)) {
			result = MOTIVO;
		} else if ("9".equals(tipoRegistro)) {
			result = FOOTER;
		}

		return result;
	}

	/**
	 * Processa registro header.
	 * 
	 * @param linha
	 * @throws ServiceCanceledException
	 */
	private void processaHeader(String linha, boolean ignorarAmbienteHomologacao) {
		// If ambiente is "9" and the flag is false, the client event is queued and the import is
		// cancelled. Calling importar again with ignorarAmbienteHomologacao true skips this check.
		nroProtocolo = PROTOCOLO.getValue(linha);
		ambiente = AMBIENTE.getValue(linha);
		
		if (!ignorarAmbienteHomologacao && "9".equals(ambiente)) {
			ServiceContext.getCurrent().addClientEvent("CONFIRMAR_AMBIENTE_HOMOLOGACAO", null);
			throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "FIN_E00247", new ServiceCanceledException());
		}
	}

	/**
	 * Processa registro detalhe.
	 * 
	 * @param linha
	 * @throws Exception
	 */
	private void processaDetalhe(String linha) throws Exception {
		// identGuia is later used as the Financeiro primary key, and seqGuia is used to match
		// reason records.
		Detalhe itemFinanceiro = new Detalhe();
		itemFinanceiro.atuMonetaria = ATUMONETARIA.asBigDecimal(linha);
		itemFinanceiro.codBarras = CODBARRAS.getValue(linha);
		itemFinanceiro.guiaGerContig = GUIAGERCONTIG.getValue(linha);
		itemFinanceiro.identGuia = IDENTGUIA.asBigDecimal(linha);
		itemFinanceiro.juros = JUROS.asBigDecimal(linha);
		itemFinanceiro.linhaDigitavel = LINHADIGITAVEL.getValue(linha);
		itemFinanceiro.multa = MULTA.asBigDecimal(linha);
		itemFinanceiro.nroControle = NROCONTROLE.asBigDecimal(linha);
		itemFinanceiro.nroDocOrigem = NRODOCORIGEM.asBigDecimal(linha);
		itemFinanceiro.situacaoGuia = SITUACAOGUIA.getValue(linha);
		itemFinanceiro.TipoDoc = TIPODOC.asBigDecimal(linha);
		itemFinanceiro.vlrPrincipal = VLRPRINCIPAL.asBigDecimal(linha);
		itemFinanceiro.seqGuia = SEQGUIA.asBigDecimal(linha);
		
		itensFinanceiro.add(itemFinanceiro);
	}

	/**
	 * Processa registro de motivo.
	 * 
	 * @param linha
	 * @throws Exception
	 */
	private void processaMotivo(String linha) throws Exception {
		// Reasons are stored independently of details and matched only in registrarArquivoInfo, so
		// their position in the file relative to their detail does not matter.
		Motivo itemMotivo = new Motivo();
		
		itemMotivo.mSeqGuia = MSEQGUIA.asBigDecimal(linha);
		itemMotivo.codMotRejeicao = CODMOTREJEICAO.asBigDecimal(linha);
		itemMotivo.descMotRejeicao = DESCMOTREJEICAO.getValue(linha);
		itemMotivo.nomeCampo = NOMECAMPO.getValue(linha);
		
		itensRejeitados.add(itemMotivo);
	}

	private void registrarArquivoInfo() throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		// Any LoteGNRE already holding this protocol number blocks the whole import.
		Collection<DynamicVO> loteGNREProcVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("LoteGNRE", "this.NROPROTLOTE = ?", new Object[] { nroProtocolo }));
		
		if (!loteGNREProcVO.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00248",
									new Exception("Não é possível importar lote de protocolo: "+ nroProtocolo +". Lote já foi importado!"));
		} else {
			// Sets keyed by lot number, so status decisions are tracked per lot across all details
			// of the same lot.
			Collection<BigDecimal> lotesComErroProcessamento = new HashSet<BigDecimal>();
			Collection<BigDecimal> lotesComPendencia = new HashSet<BigDecimal>();
			int qtdGuiasRejeitadas = 0;
			
			for (Detalhe item : itensFinanceiro) {
				// The detail's identGuia is the key; a missing row raises FIN_E00252 and stops the
				// loop at that detail.
				DynamicVO finVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { item.identGuia });
				
				if (finVO == null) {
					throw SKError.registry(TSLevel.ERROR, "FIN_E00252", 
									new Exception("Financeiro da guia não encontrado para o arquivo de pagamento que está sendo importado."));
				}
				
				// Only RECDESP -1 passes; 0 raises the renegotiation error and any other value
				// raises the not-an-expense error.
				if (finVO.asInt("RECDESP") == 0) {
					throw SKError.registry(TSLevel.ERROR, "FIN_E00250",
											new Exception("Não é possível importar dados da GNRE, pois o financeiro da guia foi renegociado."));
				} else if (finVO.asInt("RECDESP") != -1) {
					throw SKError.registry(TSLevel.ERROR, "FIN_E00249", 
											new Exception("Não é possível importar dados da GNRE, pois o financeiro da guia não é uma despesa."));
				}
				
				PersistentLocalEntity loteGNREEntity = null;
				try {
					// A FinderException here means the lot referenced by the financial row does
					// not exist; it is reported as FIN_E00253.
					loteGNREEntity = entityFacade.findEntityByPrimaryKey("LoteGNRE", finVO.asBigDecimal("NROLOTEGNRE"));
				} catch (FinderException e) {
					//Lote não encontrado.
					throw SKError.registry(TSLevel.ERROR, "FIN_E00253", 
									new MGEModelException("O arquivo enviado não contém um lote gerado por este servidor. Certifique-se de importar lotes gerados por este mecanismo."));
				}
				
				DynamicVO loteGNREVO = (DynamicVO)loteGNREEntity.getValueObject();
				// Every detail rewrites the protocol on its lot, so a lot with several guides
				// receives the same value each time.
				loteGNREVO.setProperty("NROPROTLOTE", nroProtocolo);
				// The flags are kept per lot. Once one of its guides was "3" (V) or pending (E),
				// its later "0" guides leave that status. Example: situations 0, 3, 0 of one lot
				// write A, V, V; a "0" guide of another lot writes A.
				BigDecimal nroLote = finVO.asBigDecimal("NROLOTEGNRE");
				if ("0".equals(item.situacaoGuia)) {
					if (!lotesComErroProcessamento.contains(nroLote) && !lotesComPendencia.contains(nroLote)) {
						loteGNREVO.setProperty("STATUSLOTE", "A");
					}
				} else if ("3".equals(item.situacaoGuia)) {
					lotesComErroProcessamento.add(nroLote);
					loteGNREVO.setProperty("STATUSLOTE", "V");
				} else {
					lotesComPendencia.add(nroLote);
					loteGNREVO.setProperty("STATUSLOTE", "E");
				}
				
				loteGNREEntity.setValueObject((EntityVO)loteGNREVO);

				// Loads the entity by NUFIN so its value object can be changed and written back
				// below.
				PersistentLocalEntity financeiroEntity = entityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
				DynamicVO financeiroVO = (DynamicVO)financeiroEntity.getValueObject();
				financeiroVO.setProperty("CODBARRA", item.codBarras);
				financeiroVO.setProperty("LINHADIGITAVEL", item.linhaDigitavel);
				
				// The situation-to-status mapping is done in GNREWebServiceUtils.
				String status = GNREWebServiceUtils.convertSituacaoGuiaToStatusGuia(item.situacaoGuia);
				financeiroVO.setProperty("STATUSGNRE", status);
				
				//Atualizar os motivos de rejeição.
				boolean guiaRejeitada = false;
				// All reasons are scanned. If several share the guide's sequence, the last one in
				// file order ends up in REJEICAOGNRE, but the guide is counted once.
				// Objects.equals treats two nulls as a match, and BigDecimal.equals also compares
				// scale.
				for (Motivo itemMot : itensRejeitados) {
					if (Objects.equals(item.seqGuia, itemMot.mSeqGuia)) {
						financeiroVO.setProperty("REJEICAOGNRE", itemMot.descMotRejeicao);
						guiaRejeitada = true;
					}
				}
				// Counts rejected guides, not reason lines.
				if (guiaRejeitada)
					qtdGuiasRejeitadas++;
				
				financeiroEntity.setValueObject((EntityVO)financeiroVO);
			}
			
			mensagens.add("Total de lotes processados: " + itensFinanceiro.size());
			mensagens.add("Quantidade de lotes rejeitados: " + qtdGuiasRejeitadas);
			// Approved is the detail count minus the count of guides with reasons. For example, 5
			// details and 2 rejected guides give 3.
			mensagens.add("Quantidade de lotes aprovados: " + (itensFinanceiro.size() - qtdGuiasRejeitadas));
		}
	}

	/**
	 * Adds an "avisos" element with one "aviso" per message; if importar has not filled any
	 * messages, the body is left unchanged.
	 */
	public void montaResultado(ServiceContext ctx) throws Exception {
		Element responseElem = ctx.getBodyElement();

		if (!mensagens.isEmpty()) {
			Element avisosElem = new Element("avisos");
			
			for (String msg : mensagens) {
				Element msgElem = new Element("aviso");
				msgElem.addContent(msg);
				avisosElem.addContent(msgElem);
			}
			
			responseElem.addContent(avisosElem);
		}
	}
	
	/*********************************************************************************************************************************************
	 * GERAÇÃO DE LOTE
	 *********************************************************************************************************************************************
	 */
	public void consultarStatusGnre(BigDecimal numLoteGnre) throws Exception {
		// The entity facade is obtained first, but a null lot number makes the method return
		// without any error.
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		if (numLoteGnre == null) {
			return;
		}
		
		Collection<DynamicVO> loteGNREProcVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("LoteGNRE", "this.NROLOTEGNRE = ?", 
						new Object[] { numLoteGnre }));
		
		if (loteGNREProcVO.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00559", 
					new Exception("Não é possível importar lote de número: "+ numLoteGnre.toString() +". Lote não encontrado!"));
		} else {
			// Only the first lot found is used.
			DynamicVO loteGnreVO = loteGNREProcVO.iterator().next();
			
			// An empty STATUSLOTE means the lot was never sent. E, L and V require a fix and a
			// resend, each with its own message prefix. Any other status goes on to the query.
			if (StringUtils.isEmpty(loteGnreVO.asString("STATUSLOTE"))) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00558",
										new Exception("Esse lote não foi enviado para o portal. Tente enviá-lo antes de consultar sua situação."));
			} else if ("E".equals(loteGnreVO.asString("STATUSLOTE")) 
					|| "L".equals(loteGnreVO.asString("STATUSLOTE")) 
					|| "V".equals(loteGnreVO.asString("STATUSLOTE"))) {
				String msg = "Faça os ajustes necessários no lote e envie novamente antes de fazer a consulta.";
				
				if ("E".equals(loteGnreVO.asString("STATUSLOTE"))) {
					msg = "Lote processado com pendências. " + msg;
				} else if ("L".equals(loteGnreVO.asString("STATUSLOTE"))) {
					msg = "Lote com erro de validação. " + msg;
				} else if ("V".equals(loteGnreVO.asString("STATUSLOTE"))) {
					msg = "Lote com erro de processamento.  " + msg;
				}
				throw SKError.registry(TSLevel.ERROR, "FIN_E00504", new Exception(msg));
			}
			
			// Fails for states not set up for the web service. It then needs a company of the lot
			// with a certificate company configured, otherwise FIN_E00560 is raised.
			GNREWebServiceUtils.checkAndThrowsUFsNaoConfiguradasParaWebservice(loteGnreVO);
			
			DynamicVO empFinVO = GNREWebServiceUtils.findEmpresaPraCertificadoNoLote(loteGnreVO);
			
			if (empFinVO == null) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00560", 
										new Exception("Nenhuma das empresas presentes nesse lote tem o campo 'Empresa Certificado p/ GNRE' preenchido nas preferências da empresa"));
			}
			
			GNREResultadoLoteWS service = new GNREResultadoLoteWS(empFinVO, loteGnreVO);

			// The request XML is built fresh. The root element is removed before both validation
			// and execution, and execute runs only when validateXML returns true; otherwise
			// nothing is sent and no error is raised here.
			String xmlLoteStr = service.buildXml();
			if (service.validateXML(GNREWebServiceUtils.removeRootElement(xmlLoteStr).getBytes())) {
				service.execute(GNREWebServiceUtils.removeRootElement(xmlLoteStr));
			}
		}
	}
	
	/**
	 * Processa conversão e envio do lote para o portal da GNRE.
	 * 
	 * @param numLoteGnre
	 * @throws Exception
	 */
	public void enviarLoteGnreParaPortal(BigDecimal numLoteGnre) throws Exception {
		// Sends a lot unless its status is A, P or R; any other status, including empty, proceeds.
		// A null number returns silently.
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		
		if (numLoteGnre == null) {
			return;
		}
		
		Collection<DynamicVO> loteGNREProcVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("LoteGNRE", "this.NROLOTEGNRE = ?", 
						new Object[] { numLoteGnre }));
		
		if (loteGNREProcVO.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00564", 
					new Exception("Não é possível importar lote de número: "+ numLoteGnre.toString() +". Lote não encontrado!"));
		} else {
			DynamicVO loteGnreVO = loteGNREProcVO.iterator().next();
			
			if ("A".equals(loteGnreVO.asString("STATUSLOTE"))) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00563", 
									new Exception("Esse lote já foi processado com sucesso pelo portal."));
			} else if ("P".equals(loteGnreVO.asString("STATUSLOTE"))) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00562", 
									new Exception("Esse lote já foi enviado e está aguardando processamento. Tente consultar a situação do lote."));
			} else if ("R".equals(loteGnreVO.asString("STATUSLOTE"))) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00561", 
									new Exception("Esse lote já foi enviado. Tente consultar a situação do lote."));
			}
			
			GNREWebServiceUtils.checkAndThrowsUFsNaoConfiguradasParaWebservice(loteGnreVO);
			
			DynamicVO empFinVO = GNREWebServiceUtils.findEmpresaPraCertificadoNoLote(loteGnreVO);
			
			if (empFinVO == null) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00565", 
										new Exception("Nenhuma das empresas presentes nesse lote tem o campo 'Empresa Certificado p/ GNRE' preenchido nas preferências da empresa"));
			}
			
			// Unlike consultarStatusGnre, the XML sent is the one already stored in XMLLOTE, not a
			// rebuilt one.
			String xmlLoteStr = new String(loteGnreVO.asClob("XMLLOTE"));
			GNRERecepcaoLoteWS service = new GNRERecepcaoLoteWS(empFinVO, loteGnreVO);
			
			// As in the query, execute is called only when validation of the root-stripped XML
			// succeeds.
			if (service.validateXML(GNREWebServiceUtils.removeRootElement(xmlLoteStr).getBytes())) {
				service.execute(GNREWebServiceUtils.removeRootElement(xmlLoteStr));
			}
		}
	}
	
}
