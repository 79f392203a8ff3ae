/*
 * Builds, stores, sends and imports GNRE tax-guide lots for financial titles. gerarXMLGnre reads
 * each requested title with its company, invoice header, partner and GNRE state configuration, and
 * builds one TDadosGNRE element per title in the version 1 ("100") or version 2 ("200") layout. It
 * then groups the guides by version into TLote_GNRE documents, saves one LoteGNRE row per version,
 * links the titles to their lot and leaves the XML or a zip in the parent HTTP session for
 * download. The versaoTag field is set per title inside that loop and read by resolveCamposExtras,
 * so that method relies on the field being set first. baixarXMLLote rebuilds a download from a
 * stored lot, while sending, status queries and importing a return file are delegated to
 * GeracaoLoteGNREHelper. baixarXMLLote rethrows failures through MGEModelException.throwMe, and
 * the other service methods rethrow them through SPBeanUtils.throwExceptionRollingBack.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.helper.GeracaoLoteGNREHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * EJB session bean. Its public methods that take a ServiceContext read their parameters from the
 * request body XML and leave results either in the parent HTTP session or with the helper.
 */
public class GeradorLoteGNRESPBean implements SessionBean {

	/**
	 * Kept from setSessionContext so that failures can be rethrown with
	 * SPBeanUtils.throwExceptionRollingBack, which receives it.
	 */
	private SessionContext		context;
	/**
	 * Formats amounts and version keys with two decimals and a dot separator whatever the server
	 * locale, e.g. 1234.5 becomes "1234.50" and version key 2 becomes "2.00"; the pattern has no
	 * grouping separator.
	 */
	private	DecimalFormat	decFormat2Casas	=	new	DecimalFormat	("0.00",new DecimalFormatSymbols(new Locale("en","US")));
	/**
	 * Raw VERSAOGNRE text of the GNRE state record for the title being built. gerarXMLGnre
	 * overwrites it for each title, and the layout branches here and in resolveCamposExtras
	 * compare it with VERSAO_GNRE_100 and VERSAO_GNRE_200.
	 */
	private	String			versaoTag; 
	
	/**
	 * Defaults written to ObrigacoesICMSSTRecolher when the GNRE state record gives no TIPAPURACAO
	 * or CODOBR.
	 */
	private static final String ICMS_ST = "S";
	private static final BigDecimal ICMS_ST_SAIDA_PARA_O_ESTADO = new BigDecimal(2);
	private static final int COD_RECEITA = 100030;
	/**
	 * VALORCAMPOEXTRA values that choose the extra field resolveCamposExtras emits: observation
	 * "O", invoice date "D", custom formula value "P" and access key "C". In gerarXMLGnre, a
	 * TIPOINFO of "C" also selects the access key as documentoOrigem.
	 */
	private static final String OBSERVACAO_GNRE = "O";
	private static final String DATA_EMISSAO = "D";
	private static final String VLR_PERSONALIZADO = "P";
	private static final String CHAVENFECTE_GNRE = "C";
	/**
	 * A single static instance is shared across threads, so resolveCamposExtras formats with it
	 * only inside a synchronized block.
	 */
	private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Compared with the VERSAOGNRE column. getVersaoTag maps "200" to key 2 and any other text to
	 * key 1.
	 */
	public static final String VERSAO_GNRE_100 = "100";
	public static final String VERSAO_GNRE_200 = "200";
	/**
	 * Document model code compared with the operation type's CODMODDOC to send CHAVECTE instead of
	 * CHAVENFE as documentoOrigem.
	 */
	public static final int MODELO_DOC_CTE = 57;
	
	/**
	 * Container callbacks; nothing is acquired or released on activation, passivation or removal.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	/**
	 * Stores the context used for rollback when a service method fails.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * Reads the lot number from the lotes element and loads that LoteGNRE row. It stores the saved
	 * XMLLOTE as a SessionFile named after NROLOTEGNRE under the chaveSessaoArquivo key, where the
	 * client can fetch it.
	 */
	public void baixarXMLLote(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			// The file goes to the parent session returned by MGESession.getSessaoPai, not to the
			// request's own session, so the download must read from that same parent session.
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest()
					.getSession());
			Element lotes = XMLUtils.getRequiredChild(ctx.getRequestBody(), "lotes");

			String chave = XMLUtils.getAttributeAsString(lotes, "chaveSessaoArquivo");
			BigDecimal nuLote = XMLUtils.getContentChildAsBigDecimal(lotes, "lote");
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			// loteVO is used without a null check below. Any failure in these steps lands in the
			// catch and is rethrown through MGEModelException.throwMe.
			DynamicVO loteVO = ((DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("LoteGNRE", new Object[] { nuLote }));
			
			// XMLLOTE holds the lot XML text that gerarXMLGnre saved as a char array.
			String XmlLote = new String(loteVO.asClob("XMLLOTE"));
			byte[] xmlCompleto = XmlLote.getBytes();

			// Example: NROLOTEGNRE 15 gives "Lote_15.xml". Unlike the single-lot name in
			// gerarXMLGnre, no trailing underscore is added here.
			String nomeArquivo = "Lote_" + loteVO.asBigDecimal("NROLOTEGNRE").toString() + ".xml";
			
			// Salva em sessao
			SessionFile sessionFile = SessionFile.createSessionFile(nomeArquivo.toString(), "application", xmlCompleto);
			session.setAttribute(chave, sessionFile);
		}

		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
	
	/**
	 * Sends the existing lot named by the numLoteGnre attribute of params, through
	 * GeracaoLoteGNREHelper.enviarLoteGnreParaPortal. The JDBC session opened here stays open
	 * during the helper's work and is closed in finally before the JapeSession.
	 */
	public void enviarLoteGnreParaPortal(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal numLoteGnre = XMLUtils.getAttributeAsBigDecimal(params, "numLoteGnre");

			GeracaoLoteGNREHelper helper = new GeracaoLoteGNREHelper();

			helper.enviarLoteGnreParaPortal(numLoteGnre);
		} catch (Exception e) {
			// Any failure, including one raised inside the helper, is rethrown with the session
			// context so that the transaction is rolled back.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Follows the same open, delegate and close pattern as enviarLoteGnreParaPortal, but asks the
	 * helper for the status of the lot named by numLoteGnre.
	 */
	public void consultarStatusGnre(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal numLoteGnre = XMLUtils.getAttributeAsBigDecimal(params, "numLoteGnre");

			GeracaoLoteGNREHelper helper = new GeracaoLoteGNREHelper();

			helper.consultarStatusGnre(numLoteGnre);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

    /**
     * Builds GNRE lots from the titulo children of the lote element, each carrying a nufin
     * attribute. For each title it resolves the partner and the GNRE state configuration, checks
     * required data with registered FIN_E errors, builds a TDadosGNRE, optionally records an ICMS
     * ST obligation, and groups the result by version. It then saves one LoteGNRE per version,
     * stamps the titles with their lot number, and stores the XML (one lot) or a zip (several
     * lots) in the parent session.
     */
    public void gerarXMLGnre(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            // Version key of the current title as produced by getVersaoTag, either 1 or 2.
            BigDecimal versao = null;

            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
            Element lote = XMLUtils.getRequiredChild(ctx.getRequestBody(), "lote");

            // Answer to the overdue-date prompt: null on the first call, or "A" to move overdue
            // due dates to today. See the DTVENC check further down.
            String alteraDtVctoGNRE = XMLUtils.getAttributeAsString(lote, "alteraDtVctoGNRE");

            // When true, each title also creates an ObrigacoesICMSSTRecolher row at the end of its
            // iteration.
            boolean gerarObrigICMSSTAut = MGECoreParameter.getParameterAsBoolean("liv.gera.obrig.icms.icmsst.aut");

            // Text searched with indexOf for the partner's UF. A UF found in it leaves out the
            // destination IE unless the partner has one.
            String ufsNotSendIEGNRE = StringUtils.trim(MGECoreParameter.getParameterAsString("mgefin.ufs.nao.enviam.ie.destinatario.gnre"));
            // Title type that marks CT-e GNRE titles. When the parameter is unset this is 0, and
            // the CT-e path is never taken, because the check below requires a non-zero value.
            int tipTitGNRECte = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte")).intValue();

            // Per-version accumulators keyed by the BigDecimal from getVersaoTag: guides element,
            // title numbers and total value. The per-lot maps are filled only after each LoteGNRE
            // row exists. All are HashMaps, so lots are created in hash order, not request order.
            Map<BigDecimal, Element> mapGuiasPorVersao = new HashMap<>();
            Map<BigDecimal, String> mapXmlPorLote = new HashMap<>();
            Map<BigDecimal, List<BigDecimal>> mapTitulosPorLote = new HashMap<>();
            Map<BigDecimal, List<BigDecimal>> mapTitulosPorVersao = new HashMap<>();
            Map<BigDecimal, BigDecimal> mapVlrTotPorVersao = new HashMap<>();
            // Titles are processed in request order. The first validation error aborts the
            // request, so no lot is created unless every title passes.
            for (Element tituloElem : (List<Element>) lote.getChildren("titulo")) {
                // Titulo
                BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(tituloElem, "nufin");
                DynamicVO finVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFin}));
                DynamicVO tiptitVO = finVO.asDymamicVO("TipoTitulo");

                // Empresa
                DynamicVO empVO = finVO.asDymamicVO("Empresa");
                // Cabecalho da nota
                DynamicVO cabVO = finVO.asDymamicVO("CabecalhoNota");

                DynamicVO parcVO = null;
                DynamicVO cidParcVO = null;

                // For CT-e GNRE titles, the destination is the title's own partner and the invoice
                // header's origin city. Other titles use the invoice partner and that partner's
                // city. This choice fixes siglaUF and the destinatário data written later.
                if (tipTitGNRECte != 0 && finVO.asInt("CODTIPTIT") == tipTitGNRECte) {
                    parcVO = finVO.asDymamicVO("Parceiro");
                    cidParcVO = cabVO.asDymamicVO("CidadeOrigem");
                } else {
                    // Parceiro da nota
                    parcVO = cabVO.asDymamicVO("Parceiro");
                    // Cidade do parceiro
                    cidParcVO = parcVO.asDymamicVO("Cidade");
                }

                // Unidade Federativa do parceiro
                DynamicVO ufParcVO = cidParcVO.asDymamicVO("UnidadeFederativa");
                // Cidade da empresa
                DynamicVO cidEmpVO = empVO.asDymamicVO("Cidade");
                // Unidade Federativa da empresa
                DynamicVO ufEmpVO = cidEmpVO.asDymamicVO("UnidadeFederativa");
                // Endereco da empresa
                DynamicVO endEmpresaVO = empVO.asDymamicVO("Endereco");
                // Bairro da Empresa
                DynamicVO baiEmpresaVO = empVO.asDymamicVO("Bairro");

                // Sigla de Unidade Federativa do parceiro
                String siglaUF = ufParcVO.asString("UF");
                // Parâmetro tipo de receita para FCP/ST
                int tipTitGnreFcpSt = ufParcVO.asInt("TIPTITGNREFCPST");

                // Optional configuration per state and title type. A failed lookup is swallowed
                // and leaves it null, which means a single-revenue guide and no CODGUF override.
                DynamicVO formParcIndp = null;
		      	try {
		      		formParcIndp = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaParcelasIndependentes",
		  	    				new Object[]{ufParcVO.asBigDecimal("CODUF"), tiptitVO.asBigDecimal("CODTIPTIT")}));
		      	} catch(Exception e) {
		      		// Vai dar erro se não encontrar a configuração, por isso está no catch
		      	}
                
                // True only when the configuration exists, INDVALUM and INDVALDOIS are both
                // positive, and FORMULA and FORMULADOIS are both non-empty. This is what lets the
                // split-value branch dereference formParcIndp.
                boolean isMultiplasReceitas = verificaIsMultiplasReceitas(formParcIndp);

                // Picks the GNRE state record in this order. First, the configuration's CODGUF if
                // it is non-zero. Next, if the invoice has no CODGUF, the lowest CODGUF in TSIGUF
                // for the partner's CODUF; when no row exists, ufParcVO stays the partner's
                // UnidadeFederativa. Otherwise, the invoice's CODGUF.
                if (formParcIndp != null && !BigDecimalUtil.isNullOrZero(formParcIndp.asBigDecimal("CODGUF"))) {
                	ufParcVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GNREUnidadeFederativa", formParcIndp.asBigDecimal("CODGUF")));
                } else if (BigDecimal.ZERO.compareTo(cabVO.asBigDecimalOrZero("CODGUF")) == 0) {
                    JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
                    NativeSql queGnreUf = new NativeSql(jdbc);
                    queGnreUf.appendSql(" SELECT * FROM TSIGUF WHERE CODUF = :CODUF ORDER BY CODGUF ASC");
                    queGnreUf.setNamedParameter("CODUF", ufParcVO.asBigDecimal("CODUF"));
                    ResultSet rsetGnreUf = queGnreUf.executeQuery();
                    try {
                        if (rsetGnreUf.next()) {
                            ufParcVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GNREUnidadeFederativa", rsetGnreUf.getBigDecimal("CODGUF")));
                        }
                    } finally {
                        // The result set and the statement are released even when the lookup
                        // throws.
                        JdbcUtils.closeResultSet(rsetGnreUf);
                        NativeSql.releaseResources(queGnreUf);
                    }
                } else {
                    ufParcVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GNREUnidadeFederativa", cabVO.asBigDecimalOrZero("CODGUF")));
                }

                if (ufParcVO == null) {
                    throw SKError.registry(TSLevel.ERROR, "", new Exception("Não conseguimos criar a entidade Unidade Federativa"));
                }

                // Set before resolveCamposExtras is called for this title; that method reads the
                // field instead of taking the version as a parameter.
                this.versaoTag = ufParcVO.asString("VERSAOGNRE");

                if (StringUtils.isEmpty(versaoTag)) {
                	throw SKError.registry(TSLevel.ERROR, "FIN_E00484", new Exception("Versão GNRE não definida no cadastro do estado"));
                }
                
                // Any text other than "200" maps to key 1 here, while the element branches below
                // test the two strings exactly.
                versao = getVersaoTag(this.versaoTag);

                if (mapTitulosPorVersao.containsKey(versao)) {
                    mapTitulosPorVersao.get(versao).add(nuFin);
                } else {
                    List<BigDecimal> listaNuFin = new ArrayList<>();
                    listaNuFin.add(nuFin);
                    mapTitulosPorVersao.put(versao, listaNuFin);
                }

                // One TDadosGNRE per title. JDOM appends children in call order, so the order of
                // the add calls below is the element order of the output. In version 2, tDados
                // ends with ufFavorecida, tipoGnre, contribuinteEmitente, itensGNRE, valorGNRE,
                // dataPagamento and identificadorGuia, and the per-title data goes into item.
                Element tDados = new Element("TDadosGNRE");
                
                // Version 1 guides carry no versao attribute. Any other tag gets its key
                // formatted, e.g. key 2 gives "2.00".
                if (!VERSAO_GNRE_100.equals(this.versaoTag)) {
                	tDados.setAttribute("versao", decFormat2Casas.format(versao));
                }

                if (siglaUF == null) {
                    throw SKError.registry(TSLevel.ERROR, "FIN_E00088", new Exception("Unidade Federativa do parceiro não informada."));
                } else if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                	XMLUtils.addContentElement(tDados, "c01_UfFavorecida", siglaUF);
                } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                	XMLUtils.addContentElement(tDados, "ufFavorecida", siglaUF);
                }
                
                // tipoGnre is "2" when the amount is split between two revenues and "0" for a
                // single revenue.
                if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                    if(isMultiplasReceitas) {
                        XMLUtils.addContentElement(tDados, "tipoGnre", "2");
                    }else {
                        XMLUtils.addContentElement(tDados, "tipoGnre", "0");
                    }
                }

                String receita = "";
                String receitaDime = "";
                String classeVencimento = "";

                // Revenue code precedence: FCP/ST titles (type equal to the state's
                // TIPTITGNREFCPST) take CODFCPSTGNRE; otherwise the state's CODSTGNRE; otherwise
                // the title type's CODRECGNRE, with an error if that is missing too. receitaDime
                // and classeVencimento use the same first branch but fall back to empty instead of
                // failing, and feed only the ICMS ST obligation.
                if (finVO.asInt("CODTIPTIT") == tipTitGnreFcpSt) {
                    receita = StringUtils.getNullAsEmpty(ufParcVO.asBigDecimal("CODFCPSTGNRE"));
                } else if (ufParcVO.asString("CODSTGNRE") != null) {
                    receita = StringUtils.getNullAsEmpty(ufParcVO.asString("CODSTGNRE"));
                } else if (tiptitVO.asBigDecimal("CODRECGNRE") == null) {
                    throw SKError.registry(TSLevel.ERROR, "FIN_E00089", new Exception("Código da receita não informado."));
                } else {
                    receita = StringUtils.getNullAsEmpty(tiptitVO.asBigDecimal("CODRECGNRE"));
                }

                if (finVO.asInt("CODTIPTIT") == tipTitGnreFcpSt) {
                    receitaDime = StringUtils.getNullAsEmpty(ufParcVO.asBigDecimal("CODRECDIMEFCPST"));
                } else if (ufParcVO.asBigDecimal("CODRECDIME") != null) {
                    receitaDime = StringUtils.getNullAsEmpty(ufParcVO.asBigDecimal("CODRECDIME"));
                } else if (tiptitVO.asBigDecimal("CODRECGNRE") != null) {
                    receitaDime = StringUtils.getNullAsEmpty(tiptitVO.asBigDecimal("CODRECGNRE"));
                }

                if (finVO.asInt("CODTIPTIT") == tipTitGnreFcpSt) {
                    classeVencimento = StringUtils.getNullAsEmpty(ufParcVO.asString("CODCLSVENCDIMEFCPST"));
                } else if (ufParcVO.asString("CODCLSVENCDIME") != null) {
                    classeVencimento = StringUtils.getNullAsEmpty(ufParcVO.asString("CODCLSVENCDIME"));
                }

                //Filho do TDadosGNRE
                Element tItensGNRE = new Element("itensGNRE");

                //Filho do tItensGNRE
                Element tItem = new Element("item");

                // Non-digits are removed and the result goes through stringZero with width 6. The
                // BA check further down compares the unformatted receita, not this value.
                String receitaFormatada = StringUtils.stringZero(StringUtils.onlyNumber(receita), 6);
                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                	XMLUtils.addContentElement(tDados, "c02_receita", receitaFormatada);
                } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                	XMLUtils.addContentElement(tItem, "receita", receitaFormatada);
                }

                // Detail code precedence is the state record first, then the title type. It is
                // written to tDados in version 1 and to item in version 2.
                if( ufParcVO.asBigDecimal("CODDETGNRE") != null ) {
                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tDados, "c25_detalhamentoReceita", StringUtils.padl(ufParcVO.asBigDecimal("CODDETGNRE"), 6, '0'));
                    } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tItem, "detalhamentoReceita", StringUtils.padl(ufParcVO.asBigDecimal("CODDETGNRE"), 6, '0'));
                    }
                }else if( tiptitVO.asBigDecimal("CODDETRECGNRE") != null ) {
                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
    	                XMLUtils.addContentElement(tDados, "c25_detalhamentoReceita", StringUtils.padl(tiptitVO.asBigDecimal("CODDETRECGNRE"), 6, '0'));
                    } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tItem, "detalhamentoReceita", StringUtils.padl(tiptitVO.asBigDecimal("CODDETRECGNRE"), 6, '0'));
                    }
                }

                // Only the version 1 product is written here. Version 2 writes produto inside item
                // further down, with the same precedence.
                if( ufParcVO.asBigDecimal("CODPRODGNRE") != null ) {
                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tDados, "c26_produto", ufParcVO.asBigDecimal("CODPRODGNRE"));
                    }
                }else if( tiptitVO.asBigDecimal("CODPRODGNRE") != null ) {
                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tDados, "c26_produto", tiptitVO.asBigDecimal("CODPRODGNRE"));
                    }
                }

                //Filho do tDados
                Element idContriEmit = null;
                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                	idContriEmit = new Element("c03_idContribuinteEmitente");
                } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                	idContriEmit = new Element("contribuinteEmitente");
                }

                // An empty CGC counts as missing.
                String cnpj_cpf = StringUtils.getEmptyAsNull(empVO.asString("CGC"));

                if (cnpj_cpf == null) {
                    throw SKError.registry(TSLevel.ERROR, "FIN_E00090", new Exception("CNPJ/CPF da empresa " + empVO.asBigDecimal("CODEMP") + " não informado."));
                }

                Element tIdentificacaoEmitente = new Element("identificacao");
                // Fewer than 14 characters is treated as a CPF with identification type "2", and
                // 14 or more as a CNPJ with type "1"; e.g. an 11-digit value is sent as CPF. In
                // version 2, identificacao is attached first and filled afterwards; the element is
                // already referenced, so the CPF/CNPJ and the later IE still land inside it.
                if (cnpj_cpf.length() < 14) {
                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
						XMLUtils.addContentElement(tDados, "c27_tipoIdentificacaoEmitente", "2");
                    } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                    	idContriEmit.addContent(tIdentificacaoEmitente);
                    }

                    tDados.addContent(idContriEmit);

                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(idContriEmit, "CPF", cnpj_cpf);
                    } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tIdentificacaoEmitente, "CPF", cnpj_cpf);
                    }
                } else {
                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tDados, "c27_tipoIdentificacaoEmitente", "1");
					} else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
						idContriEmit.addContent(tIdentificacaoEmitente);
					}

                    tDados.addContent(idContriEmit);

                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(idContriEmit, "CNPJ", cnpj_cpf);
                    } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tIdentificacaoEmitente, "CNPJ", cnpj_cpf);
                    }
                }

                // The version 1 origin document is fixed to type "10" with the invoice number.
                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                	XMLUtils.addContentElement(tDados, "c28_tipoDocOrigem", "10");
                }
                
                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                	XMLUtils.addContentElement(tDados, "c04_docOrigem", cabVO.asBigDecimal("NUMNOTA"));
				} else if (VERSAO_GNRE_200.equals(this.versaoTag)) {

                    // Version 2 documentoOrigem: when the state has TIPOINFO and a non-negative
                    // TIPODOC, tipo is TIPODOC through stringZero with width 2. The value is then
                    // the access key when TIPOINFO is "C" (CT-e key for model 57 operations, NF-e
                    // key otherwise), or the invoice number. Without TIPOINFO, tipo is "10" with
                    // the invoice number.
                    Attribute[] attributeTipo = new Attribute[1];
                    String TIPODOC = String.valueOf(ufParcVO.asInt("TIPODOC"));

                    if (ufParcVO.asString("TIPOINFO") != null && ufParcVO.asInt("TIPODOC") >= 0) {
                        if (ufParcVO.asInt("TIPODOC") >= 0) {
                            attributeTipo[0] = new Attribute("tipo", StringUtils.stringZero(TIPODOC, 2));
                        } else {
                            attributeTipo[0] = new Attribute("tipo", "10");
                        }

                        if(CHAVENFECTE_GNRE.equals(ufParcVO.asString("TIPOINFO"))) {
                            if (cabVO.asDymamicVO("TipoOperacao").asInt("CODMODDOC") == MODELO_DOC_CTE) {
                            	XMLUtils.addContentElement(tItem, "documentoOrigem", cabVO.asString("CHAVECTE"), attributeTipo);
                            } else {
	                            XMLUtils.addContentElement(tItem, "documentoOrigem", cabVO.asString("CHAVENFE"), attributeTipo);
                            }
                        }else {
                        	XMLUtils.addContentElement(tItem, "documentoOrigem", cabVO.asBigDecimal("NUMNOTA"), attributeTipo);
						}
                    }else {
                        attributeTipo[0] = new Attribute("tipo", "10");
                        XMLUtils.addContentElement(tItem, "documentoOrigem", cabVO.asBigDecimal("NUMNOTA"), attributeTipo);
                    }

                    // Produto
                    if( ufParcVO.asBigDecimal("CODPRODGNRE") != null ) {
                        XMLUtils.addContentElement(tItem, "produto", ufParcVO.asBigDecimal("CODPRODGNRE"));
                    } else if( tiptitVO.asBigDecimal("CODPRODGNRE") != null ) {
                        XMLUtils.addContentElement(tItem, "produto", tiptitVO.asBigDecimal("CODPRODGNRE"));
                    }
                }

                //Filho do tItens
                Element tReferencia = null;
                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                	tReferencia = new Element("c05_referencia");
                } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                	tReferencia = new Element("referencia");
                }

                // The reference period comes from the title's DTENTSAI: periodo "0", then mes and
                // ano.
                GregorianCalendar calendar;
                
                if (finVO.asTimestamp("DTENTSAI") == null) {
					throw SKError.registry(TSLevel.ERROR, "FIN_E00100", new Exception("Data de Entrada e Saída do titulo não informada."));
				} else {
					calendar = new GregorianCalendar();
					calendar.setTimeInMillis(finVO.asTimestamp("DTENTSAI").getTime());
					XMLUtils.addContentElement(tReferencia, "periodo", "0");

					// calendar.get(2) is Calendar.MONTH, which is zero-based, so one is added.
					// March gives 2 and is written "03"; October gives 9 and is written "10";
					// November gives 10, takes the else branch and writes 11.
					if (Integer.toString(calendar.get(2)).length() == 1) {
						XMLUtils.addContentElement(tReferencia, "mes", String.format("%02d", calendar.get(2) + 1));
					} else {
						XMLUtils.addContentElement(tReferencia, "mes", calendar.get(2) + 1);
					}

					// calendar.get(1) is Calendar.YEAR.
					XMLUtils.addContentElement(tReferencia, "ano", calendar.get(1));
				}

                // Only DF guides carry parcela "1".
                if("DF".equals(siglaUF)) {
                	XMLUtils.addContentElement(tReferencia, "parcela", "1");
                }

                // o holds the due date used for dataVencimento and dataPagamento. It is replaced
                // by today's date when an overdue date is moved.
                Object o = finVO.asTimestamp("DTVENC");

                if (o == null) {
                    throw SKError.registry(TSLevel.ERROR, "FIN_E00092", new Exception("Data de vencimento do titulo não informada."));
                } else {
                    TimeUtils.OnlyDate now = TimeUtils.convertToOnlyDate(TimeUtils.getNow());
                    // Overdue check against today's date only. On the first call the client
                    // receives CONFIRMAR_DATA_VCTO and the call is cancelled through
                    // ServiceCanceledException, which the outer catch rethrows with rollback. With
                    // "A", the title's DTVENC is set to today and written back to its Financeiro
                    // entity; any other non-null answer keeps the past date.
                    if (now.after((Timestamp)o)) {
                        if(alteraDtVctoGNRE == null){
                            ServiceContext.getCurrent().addClientEvent("CONFIRMAR_DATA_VCTO", null);
                            throw SKError.registry(TSLevel.ERROR, "FIN_E00485", new ServiceCanceledException());
                        }else if("A".equals(alteraDtVctoGNRE)){
                            PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{ finVO.asBigDecimal("NUFIN") });
                            o = TimeUtils.convertToOnlyDate(TimeUtils.getNow());
                            finVO.setProperty("DTVENC", o);
                            finEntity.setValueObject((EntityVO)finVO);
                        }
                    }
                }

                // In version 2, referencia goes into item before dataVencimento. In version 1 it
                // is appended to tDados near the end of the guide.
                if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                    tItem.addContent(tReferencia);

                    // Data de vencimento
                	XMLUtils.addContentElement(tItem, "dataVencimento", formataYYYYMMDD(o));
                }

				String valorGNRE = null;

				// VLRDESDOB is the guide amount, formatted with two decimals.
				if (finVO.asBigDecimal("VLRDESDOB") == null) {
					throw SKError.registry(TSLevel.ERROR, "FIN_E00091", new Exception("Valor do desdobramento não informado."));
				}

				valorGNRE = decFormat2Casas.format(finVO.asBigDecimal("VLRDESDOB"));

				if (VERSAO_GNRE_100.equals(this.versaoTag)) {
					XMLUtils.addContentElement(tDados, "c06_valorPrincipal", valorGNRE);

					if ("SC".equals(siglaUF)) {
						XMLUtils.addContentElement(tDados, "c10_valorTotal", valorGNRE);
					}
				} else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
					Attribute[] attributeTipo = new Attribute[1];
					// Split guide: the first valor is VLRDESDOB minus VLRGNREDOIS, and the second
					// is VLRGNREDOIS, with null read as zero. Each is typed by the configuration's
					// indicator. Example: VLRDESDOB 150.00 and VLRGNREDOIS 30.00 give valor 120.00
					// with tipo INDVALUM and valor 30.00 with tipo INDVALDOIS.
					if(isMultiplasReceitas) {
						BigDecimal vlrGNREDois = BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRGNREDOIS"));
						BigDecimal vlrGNREUm = BigDecimalUtil.getValueOrZero(finVO.asBigDecimal("VLRDESDOB")).subtract(vlrGNREDois);
						attributeTipo[0] = new Attribute("tipo", formParcIndp.getProperty("INDVALUM").toString());
						XMLUtils.addContentElement(tItem, "valor", decFormat2Casas.format(vlrGNREUm), attributeTipo);
						attributeTipo[0] = new Attribute("tipo", formParcIndp.getProperty("INDVALDOIS").toString());
						XMLUtils.addContentElement(tItem, "valor", decFormat2Casas.format(vlrGNREDois), attributeTipo);
					} else {
						// Single guide: valor with tipo "11". SC guides repeat the same amount
						// with tipo "21", just as version 1 repeats it as c10_valorTotal.
						attributeTipo[0] = new Attribute("tipo", "11");
						XMLUtils.addContentElement(tItem, "valor", valorGNRE, attributeTipo);
						if ("SC".equals(siglaUF)) {
							attributeTipo[0] = new Attribute("tipo", "21");
							XMLUtils.addContentElement(tItem, "valor", valorGNRE, attributeTipo);
						}
					}
				}

				if (VERSAO_GNRE_100.equals(this.versaoTag)) {
					// Data de vencimento
					XMLUtils.addContentElement(tDados, "c14_dataVencimento", formataYYYYMMDD(o));
				}

                // The convenio is written only when the state record has PROTOCOLOCONVENIO, with
                // special characters removed.
                if(ufParcVO.asString("PROTOCOLOCONVENIO") != null) {
                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tDados, "c15_convenio", NFeUtils.removeCaracteresEspeciais(ufParcVO.asString("PROTOCOLOCONVENIO")));
                    } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tItem, "convenio", NFeUtils.removeCaracteresEspeciais(ufParcVO.asString("PROTOCOLOCONVENIO")));
                    }
                }

                if(empVO.asString("RAZAOSOCIAL") == null) {
                    throw SKError.registry(TSLevel.ERROR, "FIN_E00093",  new Exception("Razão Social da empresa " + empVO.asBigDecimal("CODEMP") + " não informada."));
                } else {
                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tDados, "c16_razaoSocialEmitente", StringUtils.copySemPadr(NFeUtils.removeCaracteresEspeciais(empVO.asString("RAZAOSOCIAL")), 0, 60));
                    } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(idContriEmit, "razaoSocial", StringUtils.copySemPadr(NFeUtils.removeCaracteresEspeciais(empVO.asString("RAZAOSOCIAL")), 0, 60));
                    }
                }

                // Company state registration: the highest INSCRICAO for the company in the guide's
                // state whose validity range covers the title's DTNEG. NULLVALUE replaces a null
                // start or end date with DTNEG itself, so open-ended ranges match. DTNEG is bound
                // as text from formataDDMMYYYY.
                JdbcWrapper jdbc = null;
                NativeSql queInscricaoUF = null;
                ResultSet rs_queInscricaoUF = null;

                try {
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    queInscricaoUF = new NativeSql(jdbc);

                    queInscricaoUF.appendSql("SELECT MAX(IUF.INSCRICAO) AS INSCRICAO ");
                    queInscricaoUF.appendSql("FROM TSIIUF IUF ");
                    queInscricaoUF.appendSql("WHERE IUF.CODEMP = :CODEMP ");
                    queInscricaoUF.appendSql("AND IUF.CODUF = :CODUF ");
                    queInscricaoUF.appendSql("AND :DTNEG BETWEEN NULLVALUE(IUF.DTINIVALIDADE, :DTNEG) ");
                    queInscricaoUF.appendSql("AND NULLVALUE(IUF.DTFIMVALIDADE, :DTNEG)");

                    queInscricaoUF.setNamedParameter("CODEMP", empVO.asBigDecimal("CODEMP"));
                    queInscricaoUF.setNamedParameter("CODUF", ufParcVO.asBigDecimal("CODUF"));
                    queInscricaoUF.setNamedParameter("DTNEG", TimeUtils.formataDDMMYYYY(finVO.asTimestamp("DTNEG")));

                    rs_queInscricaoUF = queInscricaoUF.executeQuery();

                    // With no row or a null INSCRICAO, the IE is left out. Punctuation is removed
                    // before the value is written.
                    if (rs_queInscricaoUF.next() && rs_queInscricaoUF.getString("INSCRICAO") != null) {
                        if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                        	XMLUtils.addContentElement(tDados, "c17_inscricaoEstadualEmitente", removePontuacao(rs_queInscricaoUF.getString("INSCRICAO")));
						} else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                        	XMLUtils.addContentElement(tIdentificacaoEmitente, "IE", removePontuacao(rs_queInscricaoUF.getString("INSCRICAO")));
                        }
                    }

                } catch (Exception e) {
                    // Errors are printed and rethrown so that the outer catch still rolls back.
                    // The finally releases the statement, the result set and the wrapper obtained
                    // here.
                    e.printStackTrace();
                    throw e;
                } finally {
                    NativeSql.releaseResources(queInscricaoUF);
                    JdbcUtils.closeResultSet(rs_queInscricaoUF);
                    JdbcWrapper.closeSession(jdbc);
                }

                // The remaining emitter, destination, grouping and obligation steps run only when
                // the company has an address with NOMEEND. Otherwise the final else raises
                // FIN_E00094.
                String endereco;

                if(endEmpresaVO != null && endEmpresaVO.asString("NOMEEND") != null) {

                    endereco = null;

                    if(endEmpresaVO.asString("TIPO") != null) {
                        endereco = endEmpresaVO.asString("TIPO");
                    }

                    // Built as "TIPO NOMEEND, NUMEND, COMPLEMENTO, NOMEBAI", skipping null parts.
                    // Example: TIPO "RUA", NOMEEND "DAS FLORES", NUMEND "100", no complement and
                    // NOMEBAI "CENTRO" give "RUA DAS FLORES, 100, CENTRO".
                    endereco = (endereco == null ? "" : endereco + " ") + endEmpresaVO.asString("NOMEEND");

                    if(empVO.asString("NUMEND") != null) {
                        endereco = endereco + ", " + empVO.asString("NUMEND");
                    }

                    if(empVO.asString("COMPLEMENTO") != null) {
                        endereco = endereco + ", " + empVO.asString("COMPLEMENTO");
                    }

                    if(baiEmpresaVO != null && baiEmpresaVO.asString("NOMEBAI") != null) {
                        endereco = endereco + ", " + baiEmpresaVO.asString("NOMEBAI");
                    }

                    endereco = NFeUtils.removeCaracteresEspeciais(endereco);

                    // An address longer than 60 characters is cut with substr from 0 to 60 before
                    // it is written.
                    if(endereco.length() > 60) {
                        if (VERSAO_GNRE_100.equals(this.versaoTag)) {
	                        XMLUtils.addContentElement(tDados, "c18_enderecoEmitente", StringUtils.substr(endereco, 0, 60));
	                    } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
	                    	XMLUtils.addContentElement(idContriEmit, "endereco", StringUtils.substr(endereco, 0, 60));
	                    }
                    } else {
                        if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                        	XMLUtils.addContentElement(tDados, "c18_enderecoEmitente", endereco);
						} else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
							XMLUtils.addContentElement(idContriEmit, "endereco", endereco);
						}
                    }

                    // The first two characters of CODMUNFIS are dropped, e.g. 3550308 becomes
                    // "50308". The partner's city gets the same treatment further down.
                    if (cidEmpVO.asBigDecimal("CODMUNFIS") == null) {
                        throw SKError.registry(TSLevel.ERROR, "FIN_E00095", new Exception("Código do municipio fiscal da empresa  " + empVO.asBigDecimal("CODEMP") + " não informado."));
                    } else {
                        if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                        	XMLUtils.addContentElement(tDados, "c19_municipioEmitente", cidEmpVO.asBigDecimal("CODMUNFIS").toString().substring(2));
                        } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                        	XMLUtils.addContentElement(idContriEmit, "municipio", cidEmpVO.asBigDecimal("CODMUNFIS").toString().substring(2));
                        }
                    }

                    if (ufEmpVO.asString("UF") == null) {
                        throw SKError.registry(TSLevel.ERROR, "FIN_E00096", new Exception("Unidade Federativa da empresa  " + empVO.asBigDecimal("CODEMP") + " não informado."));
                    } else {
                        if (VERSAO_GNRE_100.equals(this.versaoTag)) {
	                        XMLUtils.addContentElement(tDados, "c20_ufEnderecoEmitente", ufEmpVO.asString("UF"));
	                    } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
	                    	XMLUtils.addContentElement(idContriEmit, "uf", ufEmpVO.asString("UF"));
                        }
                    }

                    if (empVO.asString("CEP") != null) {
	                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
	                    	XMLUtils.addContentElement(tDados, "c21_cepEmitente", empVO.asString("CEP"));
						} else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
							XMLUtils.addContentElement(idContriEmit, "cep", empVO.asString("CEP"));
						}
                    }
                     
                    if (empVO.asString("TELEFONE") == null) {
                        throw SKError.registry(TSLevel.ERROR, "FIN_E00097", new Exception("Telefone da empresa  " + empVO.asBigDecimal("CODEMP") + " não informado."));
                    } else {
                        if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                        	// Leading zeros are removed first, then surrounding spaces, then inner
                        	// spaces through replaceString, e.g. "011 3333 4444" becomes
                        	// "1133334444".
                        	XMLUtils.addContentElement(tDados, "c22_telefoneEmitente", StringUtils.replaceString(empVO.asString("TELEFONE").replaceAll("^0*","").trim(), " ", ""));
                        } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                        	XMLUtils.addContentElement(idContriEmit, "telefone", StringUtils.replaceString(empVO.asString("TELEFONE").replaceAll("^0*","").trim(), " ", ""));

                            // In version 2, item joins itensGNRE and itensGNRE joins tDados only
                            // here, after contribuinteEmitente is complete. Later additions to
                            // item, such as the destinatário and extra fields, still appear
                            // because the element is already attached.
                            tItensGNRE.addContent(tItem);
                            tDados.addContent(tItensGNRE);
                        }
                    }

                    // Destination data is sent for every state except BA, and for BA only when the
                    // unformatted receita is "100056".
                    boolean isUFParcBahia = "BA".equals(siglaUF);
                    //Filho do TDadosGNRE
                    Element tIdentificacaoDestinatario = new Element("identificacao");
                    Element idContriDest = null;
                    boolean inseriuIdContriDest = false;
                    if(!isUFParcBahia || (isUFParcBahia && "100056".equals(receita))) {

                        String cnpj_cpf_parc = StringUtils.getEmptyAsNull(parcVO.asString("CGC_CPF"));

                        boolean ehParceiroPessoaFisica = false;
                        if (cnpj_cpf_parc == null) {
                            throw SKError.registry(TSLevel.ERROR, "FIN_E00098", new Exception("CNPJ/CPF do parceiro " + parcVO.asBigDecimal("CODPARC") + " não informada."));
                        } else {
                            if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                            	idContriDest = new Element("c35_idContribuinteDestinatario");
                            } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                            	idContriDest = new Element("contribuinteDestinatario");
                            }

                            // The CPF/CNPJ rule is the same as for the emitter, decided by the
                            // length of CGC_CPF.
                            ehParceiroPessoaFisica = parcVO.asString("CGC_CPF").length() < 14;
                            if (ehParceiroPessoaFisica) {
                                // inseriuIdContriDest is set only in the version 1 branches, where
                                // the destinatário element follows its identification type. In
                                // version 2 it stays false, so the element is appended to item
                                // after its municipio.
                                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
	                                XMLUtils.addContentElement(tDados, "c34_tipoIdentificacaoDestinatario", "2");
	                                tDados.addContent(idContriDest);
	                                inseriuIdContriDest = true;
	                            } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
	                            	idContriDest.addContent(tIdentificacaoDestinatario);
	                            }

                                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                                	XMLUtils.addContentElement(idContriDest, "CPF", cnpj_cpf_parc);
                                } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                                	XMLUtils.addContentElement(tIdentificacaoDestinatario, "CPF", cnpj_cpf_parc);
                                }
                            } else {
                                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
	                                XMLUtils.addContentElement(tDados, "c34_tipoIdentificacaoDestinatario", "1");
	                                tDados.addContent(idContriDest);
	                                inseriuIdContriDest = true;
	                            } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
	                            	idContriDest.addContent(tIdentificacaoDestinatario);
	                            }

                                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                                	XMLUtils.addContentElement(idContriDest, "CNPJ", cnpj_cpf_parc);
                                } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                                	XMLUtils.addContentElement(tIdentificacaoDestinatario, "CNPJ", cnpj_cpf_parc);
                                }
                            }
                        }

                        // The destination IE is written only for legal entities, and only when the
                        // partner has an IE or its UF is not found by indexOf in the parameter
                        // text. In version 2, a value of "ISENTO" in any letter case is left out.
                        if ((StringUtils.isNotEmpty(parcVO.asString("IDENTINSCESTAD")) || ufsNotSendIEGNRE.indexOf(siglaUF) == -1) && !ehParceiroPessoaFisica) {
                            if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                            	XMLUtils.addContentElement(tDados, "c36_inscricaoEstadualDestinatario", removePontuacao(StringUtils.trim(parcVO.asString("IDENTINSCESTAD"))));
							} else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
								String inscricaoEst = removePontuacao(StringUtils.trim(parcVO.asString("IDENTINSCESTAD")));
								
								// Se for ISENTO, não adiciona a tag IE.
								if( inscricaoEst != null && !("ISENTO".equalsIgnoreCase(inscricaoEst)))
									XMLUtils.addContentElement(tIdentificacaoDestinatario, "IE", inscricaoEst);
							}
                        }

                        if (VERSAO_GNRE_100.equals(this.versaoTag)) {
	                        XMLUtils.addContentElement(tDados, "c37_razaoSocialDestinatario", StringUtils.copySemPadr(NFeUtils.removeCaracteresEspeciais(parcVO.asString("RAZAOSOCIAL")), 0, 60));
	                    } else if (VERSAO_GNRE_200.equals(this.versaoTag) && idContriDest != null) {
	                    	XMLUtils.addContentElement(idContriDest, "razaoSocial", StringUtils.copySemPadr(NFeUtils.removeCaracteresEspeciais(parcVO.asString("RAZAOSOCIAL")), 0, 60));
	                    }

                        // A missing fiscal municipality for the partner stops the request with
                        // FIN_E00099.
                        if (cidParcVO.asBigDecimal("CODMUNFIS") == null) {
                            throw SKError.registry(TSLevel.ERROR, "FIN_E00099", new Exception("Código do municipo fiscal do parceiro " + parcVO.asBigDecimal("CODPARC") + " não informado."));
                        } else {
                            if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                            	XMLUtils.addContentElement(tDados, "c38_municipioDestinatario", cidParcVO.asBigDecimal("CODMUNFIS").toString().substring(2));
                                if (!inseriuIdContriDest) {
                                    tDados.addContent(idContriDest);
                                }
							} else if (VERSAO_GNRE_200.equals(this.versaoTag) && idContriDest != null) {
	                            XMLUtils.addContentElement(idContriDest, "municipio", cidParcVO.asBigDecimal("CODMUNFIS").toString().substring(2));
	                            if (!inseriuIdContriDest) {
	                                tItem.addContent(idContriDest);
	                            }
	                        }
                        }
                    }

                    // Data de Pagamento
                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tDados, "c33_dataPagamento", formataYYYYMMDD(o));
                    }

                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                        tDados.addContent(tReferencia);
                    }
                    
                    // Extra fields come from resolveCamposExtras only when GERINFCAMPADICGNRE is
                    // set. They are added only if at least one campoExtra was produced.
                    if(ufParcVO.asBoolean("GERINFCAMPADICGNRE")) {
                        Element camposExtras = resolveCamposExtras(cabVO, ufParcVO, siglaUF);
                        
                        if(!camposExtras.getChildren().isEmpty()) {
							if (VERSAO_GNRE_100.equals(this.versaoTag)) {
								tDados.addContent(camposExtras);
							} else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
							    tItem.addContent(camposExtras);
							}
                        }
                    }

                    // In version 2, valorGNRE and dataPagamento (the due date in o) follow
                    // itensGNRE in tDados.
                    if (VERSAO_GNRE_200.equals(this.versaoTag) && StringUtils.isNotEmpty(valorGNRE)) {
                    	XMLUtils.addContentElement(tDados, "valorGNRE", valorGNRE);
                    	XMLUtils.addContentElement(tDados, "dataPagamento", formataYYYYMMDD(o));
                    }

                    // Identificador da Guia
                    if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                    	// The guide identifier is the title's NUFIN in both layouts.
                    	XMLUtils.addContentElement(tDados, "c42_identificadorGuia", finVO.asBigDecimal("NUFIN"));
                    } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
                    	XMLUtils.addContentElement(tDados, "identificadorGuia", finVO.asBigDecimal("NUFIN"));
                    }

                    // Guides of the same version share one guias element, so each version present
                    // becomes exactly one lot.
                    if (mapGuiasPorVersao.containsKey(versao)) {
                        mapGuiasPorVersao.get(versao).addContent(tDados);
                    } else {
                        Element guias = new Element("guias");
                        guias.addContent(tDados);
                        mapGuiasPorVersao.put(versao, guias);
                    }

                    // Summed per version. Each LoteGNRE row created below stores the total of its
                    // own version's titles, as its QTDTIT counts only that lot's titles.
                    mapVlrTotPorVersao.put(versao, BigDecimalUtil.getValueOrZero(mapVlrTotPorVersao.get(versao)).add(finVO.asBigDecimalOrZero("VLRDESDOB")));

                    // One obligation row per title. It is dated at the start of the DTENTSAI month
                    // and carries VLRDESDOB as value and DTVENC as due date (already today when
                    // answer "A" moved it). It also carries the revenue codes chosen above and
                    // CODPRODGNRE as complement.
                    if (gerarObrigICMSSTAut){
                        DynamicVO obrigICMSSTVO = ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ObrigacoesICMSSTRecolher"));

                        String tipApuracao = null;
                        BigDecimal codObr = null;

                        // containsProperty guards these reads because ufParcVO can be either a
                        // GNRE state record or the plain UnidadeFederativa kept when TSIGUF had no
                        // row.
                        if(ufParcVO.containsProperty("TIPAPURACAO")){
                            tipApuracao = ufParcVO.asString("TIPAPURACAO");
                        }

                        if(ufParcVO.containsProperty("CODOBR")){
                            codObr = ufParcVO.asBigDecimal("CODOBR");
                        }

                        obrigICMSSTVO.setProperty("CODEMP", empVO.asBigDecimal("CODEMP"));
                        obrigICMSSTVO.setProperty("DTREF", new Timestamp(TimeUtils.getMonthStart(finVO.asTimestamp("DTENTSAI").getTime())));

                        if(StringUtils.isEmpty(tipApuracao)) {
                            obrigICMSSTVO.setProperty("TIPAPURACAO", ICMS_ST);
                        }else {
                            obrigICMSSTVO.setProperty("TIPAPURACAO", tipApuracao);
                        }

                        if(codObr == null) {
                            obrigICMSSTVO.setProperty("CODOBR", ICMS_ST_SAIDA_PARA_O_ESTADO);
                        }else {
                            obrigICMSSTVO.setProperty("CODOBR",  codObr);
                        }

                        obrigICMSSTVO.setProperty("VALOR", finVO.asBigDecimal("VLRDESDOB"));			
                        obrigICMSSTVO.setProperty("DTVCTO", finVO.asTimestamp("DTVENC"));

                        obrigICMSSTVO.setProperty("CODREC", receita);
                        obrigICMSSTVO.setProperty("CODRECDIME", receitaDime);
                        obrigICMSSTVO.setProperty("CODCLSVENCDIME", classeVencimento);
                        obrigICMSSTVO.setProperty("DESCRCOMPL", (ufParcVO.asBigDecimal("CODPRODGNRE") == null ? "" : ufParcVO.asBigDecimal("CODPRODGNRE").toString()));

                        obrigICMSSTVO.setProperty("CODUF", ufParcVO.asBigDecimal("CODUF"));
                        dwfEntityFacade.createEntity("ObrigacoesICMSSTRecolher", (EntityVO) obrigICMSSTVO);
                    }

                } else {
                    // Reached when the company has no address record or its NOMEEND is null.
                    throw SKError.registry(TSLevel.ERROR, "FIN_E00094", new Exception("Endereço da empresa " + empVO.asBigDecimal("CODEMP") + " não informado."));
                }
            }

            // lotes collects lot numbers, each followed by "_", e.g. "15_16_". xmlCompleto keeps
            // the last lot's XML, which is the only one when a single version is present.
            StringBuilder lotes = new StringBuilder();
            String xmlCompleto = null;
            for (Map.Entry<BigDecimal, Element> entryGuiasPorVersao : mapGuiasPorVersao.entrySet()) {

                Element loteGnre = new Element("TLote_GNRE");

                // Only the version 2 lot root carries a versao attribute. It is formatted from
                // the lot's own version key.
                if (getVersaoTag(VERSAO_GNRE_200).equals(entryGuiasPorVersao.getKey())) {
                    loteGnre.setAttribute("versao", decFormat2Casas.format(entryGuiasPorVersao.getKey()));
                }

                loteGnre.addContent(entryGuiasPorVersao.getValue());

                // The namespace is applied to the whole tree after assembly, because the elements
                // built above were created without one.
                XMLUtils.setNamespaceRecursively(loteGnre, Namespace.getNamespace("http://www.gnre.pe.gov.br"));

                xmlCompleto = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                        + XMLUtils.elementToString(loteGnre, "UTF-8");

                // Each lot gets its own timestamp, taken at its creation.
                Timestamp dhLote = new Timestamp(System.currentTimeMillis());

                DynamicVO loteGNREVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LoteGNRE");
                loteGNREVO.setProperty("DHLOTE", dhLote);
                loteGNREVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                // QTDTIT and VLRTOT are looked up by the same version key as this lot's guides, so
                // they describe only this lot.
                loteGNREVO.setProperty("QTDTIT", (BigDecimal.valueOf(mapTitulosPorVersao.get(entryGuiasPorVersao.getKey()).size())));
                loteGNREVO.setProperty("VLRTOT", mapVlrTotPorVersao.get(entryGuiasPorVersao.getKey()));
                loteGNREVO.setProperty("XMLLOTE", (xmlCompleto.toCharArray()));
                dwfEntityFacade.createEntity("LoteGNRE", ((EntityVO) loteGNREVO));

                // NROLOTEGNRE is read back from the VO after createEntity. It keys both the title
                // list and the XML used in the steps below.
                mapTitulosPorLote.put(loteGNREVO.asBigDecimal("NROLOTEGNRE"), mapTitulosPorVersao.get(entryGuiasPorVersao.getKey()));
                mapXmlPorLote.put(loteGNREVO.asBigDecimal("NROLOTEGNRE"), xmlCompleto);

                lotes.append(loteGNREVO.asBigDecimal("NROLOTEGNRE")).append("_");
            }

            // Each title is stamped with its lot number through its Financeiro entity.
            for (Map.Entry<BigDecimal, List<BigDecimal>> entryTitulosPorLote : mapTitulosPorLote.entrySet()) {
                for (BigDecimal nuLoteFin : entryTitulosPorLote.getValue()) {
                    PersistentLocalEntity finaceiroEntity = ((PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuLoteFin));
                    DynamicVO financeiroVO = ((DynamicVO) finaceiroEntity.getValueObject());
                    financeiroVO.setProperty("NROLOTEGNRE", entryTitulosPorLote.getKey());
                    finaceiroEntity.setValueObject((EntityVO) financeiroVO);
                }
            }

            SessionFile sessionFile;

            // One lot gives a UTF-8 XML file, e.g. lotes "15_" gives "Lote_15_.xml". Otherwise a
            // zip such as "Lote GNRE_15_16_.zip" holds one entry per lot. With no titulo children
            // the map is empty, so this takes the zip branch with no entries.
            if (mapGuiasPorVersao.entrySet().size() == 1) {

                String nomeArquivo = "Lote_" + lotes + ".xml";

                sessionFile = SessionFile.createSessionFile(nomeArquivo.toString(), "application", xmlCompleto.getBytes("UTF-8"));
            } else {

                String nomeZip = "Lote GNRE_" + lotes.toString() + ".zip";

                sessionFile = SessionFile.createSessionFile(nomeZip, "application/zip", (byte[])null);

                ZipOutputStream zipOutput = new ZipOutputStream(sessionFile.getOutputStream());

                for (Map.Entry<BigDecimal, String> entryXmlPorLote : mapXmlPorLote.entrySet()) {
                    // The entry name marks the version by searching the lot XML for the text
                    // versao="2.00", which only version 2 lots contain; e.g.
                    // "Lote_16_versao_2.xml".
                    String nomeArquivo = "Lote_" + entryXmlPorLote.getKey() + "_versao_" + (entryXmlPorLote.getValue().contains("versao=\"2.00\"") ? "2" : "1") + ".xml";
                    zip(zipOutput, entryXmlPorLote.getValue(), nomeArquivo);
                }

                try {
                    // Closing finishes the archive in the session file. An error while closing is
                    // ignored.
                    zipOutput.close();
                }catch (Exception e) {
                }
            }

            // The client fetches the file from the parent session by the same chaveSessaoArquivo
            // key.
            session.setAttribute(XMLUtils.getAttributeAsString(lote, "chaveSessaoArquivo"), sessionFile);
        } catch(Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Builds the extra-fields element for one guide from the invoice header and the GNRE state
     * record. It adds an RJ date field, then at most one of observation, invoice date or custom
     * value, then an access key field. The element name follows versaoTag, so the field must
     * already hold this title's version; version 1 entries also get tipo "T".
     */
    public Element resolveCamposExtras(DynamicVO cabVO, DynamicVO ufParcVO, String siglaUF) throws Exception {
        //Identifica qual o nó a ser criado
        Element camposExtras = null;
        if (VERSAO_GNRE_100.equals(this.versaoTag)) {
            camposExtras = new Element("c39_camposExtras");
        } else if (VERSAO_GNRE_200.equals(this.versaoTag)) {
            camposExtras = new Element("camposExtras");
        }
        // When present, codCampoExtraGNRE2 replaces the first code in the RJ and access-key
        // entries, but not in the observation, date or custom entries.
        BigDecimal codCampoExtraGNRE = ufParcVO.asBigDecimal("CODCAMPOEXTRAGNRE");
        BigDecimal codCampoExtraGNRE2 = ufParcVO.asBigDecimal("CODCAMPOEXTRAGNRE2");
        String vlrCampoExtraGNRE = ufParcVO.asString("VALORCAMPOEXTRA");
        String vlrPersGNRE = ufParcVO.asString("VLRPERSGNRE");
        TimeUtils.OnlyDate date = TimeUtils.convertToOnlyDate(TimeUtils.getNow());
        
        // Regra de negócio para o Estado do RJ
        if ("RJ".equalsIgnoreCase(siglaUF)) {
            String codReceita = ufParcVO.asString("CODSTGNRE");
            if (("100099".equals(codReceita) || "100102".equals(codReceita)) && BigDecimalUtil.getValueOrZero(codCampoExtraGNRE).intValue() == 117) {
                Element campoExtra = new Element("campoExtra");
                XMLUtils.addContentElement(campoExtra, "codigo", codCampoExtraGNRE2 != null ? codCampoExtraGNRE2 : codCampoExtraGNRE);

                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                    XMLUtils.addContentElement(campoExtra, "tipo", "T");
                }

                XMLUtils.addContentElement(campoExtra, "valor", formataYYYYMMDD(date));

                camposExtras.addContent(campoExtra);
            }
        }

        // Observation entry, when VALORCAMPOEXTRA is null or "O" and the invoice has OBSERVACAO.
        // Example: OBSERVACAO "Pedido 12" and NUMNOTA 345 give "Pedido 12 Ref.NF: 345" before
        // special characters are removed and copySemPadr is applied with 0 and 100. With
        // VALORCAMPOEXTRA null, this entry and the access-key entry can both be produced.
        if (codCampoExtraGNRE != null && cabVO.asString("OBSERVACAO") != null && (vlrCampoExtraGNRE == null || StringUtils.getNullAsEmpty(vlrCampoExtraGNRE).equals(OBSERVACAO_GNRE))) {            Element campoExtra = new Element("campoExtra");
        	XMLUtils.addContentElement(campoExtra, "codigo", codCampoExtraGNRE);
            if (campoExtra.getChild("codigo") != null) {
                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                	XMLUtils.addContentElement(campoExtra, "tipo", "T");
                }

                String observacao = cabVO.asString("OBSERVACAO") + " Ref.NF: " + cabVO.asBigDecimal("NUMNOTA");
                XMLUtils.addContentElement(campoExtra, "valor", StringUtils.copySemPadr(NFeUtils.removeCaracteresEspeciais(observacao), 0, 100));

                camposExtras.addContent(campoExtra);
            }
        } else if (codCampoExtraGNRE != null && StringUtils.getNullAsEmpty(vlrCampoExtraGNRE).equals(DATA_EMISSAO)) {
            // Invoice date entry for "D": the header's DTNEG as yyyy-MM-dd.
            Element campoExtra = new Element("campoExtra");
            XMLUtils.addContentElement(campoExtra, "codigo", codCampoExtraGNRE);

            if (campoExtra.getChild("codigo") != null) {
                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                	XMLUtils.addContentElement(campoExtra, "tipo", "T");
                }

                String dtEmissaoNota;
                synchronized (yyyyMMddHifenFormat) {
                    dtEmissaoNota = yyyyMMddHifenFormat.format(cabVO.asTimestamp("DTNEG"));
                }
                XMLUtils.addContentElement(campoExtra, "valor", dtEmissaoNota);
                camposExtras.addContent(campoExtra);
            }
        } else if (codCampoExtraGNRE != null && StringUtils.getNullAsEmpty(vlrCampoExtraGNRE).equals(VLR_PERSONALIZADO)) {
            // Custom value for "P": the VLRPERSGNRE formula evaluated by CentralFinanceiro against
            // the header. Without a formula the value is "0.0", which is Double.toString of zero.
            Element campoExtra = new Element("campoExtra");
            XMLUtils.addContentElement(campoExtra, "codigo", codCampoExtraGNRE);

            if (campoExtra.getChild("codigo") != null) {
                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                	XMLUtils.addContentElement(campoExtra, "tipo", "T");
                }

                Double vlrPersonalizado = 0.0;

                if(StringUtils.getEmptyAsNull(vlrPersGNRE) != null) {
                    CentralFinanceiro centralFin = new CentralFinanceiro();
                    vlrPersonalizado = centralFin.getValorFormula(cabVO, vlrPersGNRE);
                }

                XMLUtils.addContentElement(campoExtra, "valor", vlrPersonalizado.toString());
                camposExtras.addContent(campoExtra);
            }
        }

        //valor "Nota Fiscal (chave de acesso)
        if ((codCampoExtraGNRE != null || codCampoExtraGNRE2 != null) && (vlrCampoExtraGNRE == null || StringUtils.getNullAsEmpty(vlrCampoExtraGNRE).equals(CHAVENFECTE_GNRE))) {
            if (StringUtils.isNotEmpty(cabVO.asString("CHAVENFE"))) {
                Element campoExtra = new Element("campoExtra");

                XMLUtils.addContentElement(campoExtra, "codigo", codCampoExtraGNRE2 != null ? codCampoExtraGNRE2 : codCampoExtraGNRE);

                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                	XMLUtils.addContentElement(campoExtra, "tipo", "T");
                }

                XMLUtils.addContentElement(campoExtra, "valor", cabVO.asString("CHAVENFE"));
                camposExtras.addContent(campoExtra);

            } else if (StringUtils.isNotEmpty(cabVO.asString("CHAVECTE"))) {
                Element campoExtra = new Element("campoExtra");

                XMLUtils.addContentElement(campoExtra, "codigo", codCampoExtraGNRE2 != null ? codCampoExtraGNRE2 : codCampoExtraGNRE);

                if (VERSAO_GNRE_100.equals(this.versaoTag)) {
                	XMLUtils.addContentElement(campoExtra, "tipo", "T");
                }

                XMLUtils.addContentElement(campoExtra, "valor", cabVO.asString("CHAVECTE"));
                camposExtras.addContent(campoExtra);
            }
        }

        return camposExtras;
    }

	/**
	 * Imports a return file uploaded earlier into the parent session under the chave attribute;
	 * the stored object must be a commons-fileupload FileItem. ignorarAmbienteHomologacao is
	 * passed to the helper, whose montaResultado then writes the outcome to the service context.
	 */
	public void importarGNRE(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			GeracaoLoteGNREHelper helper = new GeracaoLoteGNREHelper();

			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			String chaveSessao = XMLUtils.getRequiredAttributeAsString(paramElem, "chave");

			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());

			Object file = session.getAttribute(chaveSessao);

			if (file == null) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00101", new Exception("Arquivo de retorno não encontrado."));
			}

			// A missing file and an object of the wrong type are reported with different
			// registered errors.
			if (!(file instanceof FileItem)) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00102", new Exception("Erro interno: Arquivo na sessão não é um FileItem."));
			}

			boolean ignorarHomologacao = XMLUtils.getAttributeAsBoolean(paramElem, "ignorarAmbienteHomologacao");

			helper.importar((FileItem)file, ignorarHomologacao);

			helper.montaResultado(ctx);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates its own SimpleDateFormat on each call, so it needs no locking. Null gives a
	 * ten-character placeholder of spaces and two hyphens instead of a date.
	 */
	public static String formataYYYYMMDD(Object data) {
		SimpleDateFormat frmData = new SimpleDateFormat("yyyy-MM-dd");
		return (null != data) ? frmData.format(data) : "  -  -    ";
	}
	
	/**
	 * Removes the characters . , ; : ? ! and hyphen, e.g. "123.456.789-00" becomes "12345678900".
	 * Slashes and spaces are kept, and null is returned as null.
	 */
	public static String removePontuacao(String s) {
		if (s == null)
			return null;

		return s.replaceAll("[.,;:?!-]", "");
	}

    /**
     * Maps "200" to 2 and any other text, including null, to 1. Both values are built from doubles
     * with scale 0, so keys from here compare equal and hash alike. BigDecimal.equals also
     * compares scale, so version keys must all come from this method.
     */
    private static BigDecimal getVersaoTag(String versaoGNRE){
        if(VERSAO_GNRE_200.equals(versaoGNRE)) {
            return new BigDecimal(2.0D);
        }else {
            return new BigDecimal(1.0D);
        }
    }
    /**
     * Adds one entry per call; putNextEntry closes the previous entry. A ZipException, such as one
     * for a duplicate entry name, is printed and the call returns, while other exceptions
     * propagate to the caller.
     */
    private void zip(ZipOutputStream zipOutput, String xmlStr, String nomeArquivo) throws Exception {
        try {
            zipOutput.putNextEntry(new ZipEntry(nomeArquivo));
            zipOutput.write(xmlStr.getBytes("UTF-8"));
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Accepts null: a missing configuration means a single revenue.
     */
    private boolean verificaIsMultiplasReceitas(DynamicVO formParcIndp) {
        return (formParcIndp != null
                && formParcIndp.asInt("INDVALUM") > 0
                && formParcIndp.asInt("INDVALDOIS") > 0
                && StringUtils.isNotEmpty(formParcIndp.asString("FORMULA"))
                && StringUtils.isNotEmpty(formParcIndp.asString("FORMULADOIS")));
    }

}
