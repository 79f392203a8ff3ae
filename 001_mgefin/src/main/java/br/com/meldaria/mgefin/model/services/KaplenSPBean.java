/*
 * Reads a Kaplen return file that was uploaded earlier into the parent HTTP session and matches
 * each sales-credit record to a Financeiro title with two native SQL lookups. Each matched title
 * is settled (baixa) through BaixaHelper, and one "registros" XML element per record is added to
 * the response body. processarArquivoRetorno drives the flow: it checks parameters, parses the
 * file, runs the primary query, falls back to the NUMPV query, then calls baixarFinanceiro. When
 * the adjustment-type parameter is nonzero, setValorBaixaArquivo first compares file and title
 * values and may rewrite the title or a sibling installment, filling the instance fields the baixa
 * then reads. Those fields and the divergence flags are bean state reset for each record, so the
 * methods depend on this call order within one request.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.helper.kaplen.KaplenBaixaDeTitulos;
import br.com.meldaria.mgefin.model.helper.kaplen.KaplenBaixaDeTitulosBuilder;
import br.com.meldaria.mgefin.model.helper.kaplen.KaplenCreditosDeVendas;
import br.com.meldaria.mgefin.model.helper.kaplen.KaplenHeader;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.exceptions.ValorBaixaMenorException;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

/**
 * Classe necessária para realizar a importação do arquivo retorno Kaplen e a
 * baixa dos títulos.
 */
public class KaplenSPBean implements SessionBean {
	/**
	 * Set by the container through setSessionContext and used to mark the transaction
	 * rollback-only, both for a preview run and on any failure that escapes
	 * processarArquivoRetorno.
	 */
	protected SessionContext context;
	/**
	 * Keys of system parameters read through MGECoreParameter at the start of each
	 * processarArquivoRetorno call.
	 */
	private static final String CONCILIARETORNO_PARAMETRO = "fin.concilia.retorno.movimento.bancario";
	private static final String CODLANCBAIXA_PARAMETRO = "fin.cod.lancamento.bancario.baixa";
	private static final String TOPBAIXA_PARAMETRO = "fin.top.default.para.baixa";
	private static final String KPLLIMTDIVERGBX_PARAMETRO = "limite.diverg.baixa.retorno.kaplen";
	private static final String KPLOPCBAIXA_PARAMETRO = "tipo.ajuste.retorno.kaplen";
	/**
	 * Flag values written to the conciliado field of the bank data and to the flag attributes of
	 * the log XML.
	 */
	private static final String NAO = "N";
	private static final String SIM = "S";
	/**
	 * Message keys resolved through i18n(), which looks them up in the bundle bound to this class.
	 */
	private static final String ERRO_TITULO_NAO_ENCONTRADO = "erroTituloNaoEncontrado";
	private static final String TITULO_PROCESSADO_COM_SUCESSO = "tituloProcessadoComSucesso";
	/**
	 * Named parameters of both SQL files; AUTORIZACAO also names an optional block or comment in
	 * the SQL text.
	 */
	private static final String DTTRANSACAO_FIELD = "DTTRANSACAO";
	private static final String DESDOBRAMENTO_FIELD = "DESDOBRAMENTO";
	private static final String NSU_FIELD = "NSU";
	private static final String NUFIN_FIELD = "NUFIN";
	private static final String VLRTRANSACAO_FIELD = "VLRTRANSACAO";
	private static final String AUTORIZACAO_FIELD = "AUTORIZACAO";
	private static final String VARIACAO_FIELD = "VARIACAO";
	private static final String REMOVE_NUMPV = "NUM_PV";
	private static final String ERRO_PARAMETRO_CODLANCBAIXA = "erroParametroCODLANCBAIXA";
	private static final String ERRO_PARAMETRO_TOPBAIXA = "erroParametroTOPBAIXA";
	private static final String ERRO_PARAMETRO_KPLLIMTDIVERGBX = "erroParametroKPLLIMTDIVERGBX";
	private static final String DIVERG_PARAM_KPLLIMTDIVERGBX = "divergenciaParamKPLLIMTDIVERGBX";
	private static final long serialVersionUID = 1L;

	/**
	 * Divergence limit, reloaded on each call and rejected above 1. It is bound to the queries as
	 * VARIACAO and compared, inclusively, with the absolute fee and gross differences.
	 */
	private BigDecimal _paramVlrLimDivergBaixa = BigDecimalUtil.ZERO_VALUE;
	/**
	 * Zero makes the baixa use only the values BaixaHelper computes; any other value runs
	 * setValorBaixaArquivo first and overrides the baixa values with file or adjusted amounts.
	 */
	private int _paramTipAjustRetorno = 0;
	/**
	 * Set right after parsing and read by appendLog for the SEQUENCIAL attribute, so appendLog
	 * must not run before the file is parsed.
	 */
	private KaplenHeader headerTitulos;

	// Campos usados para baixar o financeiro quando existe dif. entre o
	// arquivo retorno e o valor do título e o tipo de ajuste do retorno é diferente de 0
	private BigDecimal _vlrTaxaTitEmBaixa = BigDecimal.ZERO;
	/**
	 * In baixarFinanceiro a value above zero overrides the baixa amount; zero falls back to the
	 * file's net value or fee, or to 0 for interest and discount.
	 */
	private BigDecimal _vlrDesdobTitEmBaixa = BigDecimal.ZERO;
	private BigDecimal _vlrJurosTitEmBaixa = BigDecimal.ZERO;
	private BigDecimal _vlrDescontoTitEmBaixa = BigDecimal.ZERO;

	/*
	 * Indicam no log quais títulos possuem diverg. de taxa e desdobramento
	 * acima do limite do parâmetro
	 */	
	private boolean _temDifTaxa;
	/**
	 * getDifTaxa and getDifDesdob only set these to true, and setValorBaixaArquivo clears each one
	 * when the difference is within the limit, so a flag still true means the divergence exceeded
	 * the limit.
	 */
	private boolean _temDifDesdob;

	/**
	 * Processa o arquivo retorno Kaplen e baixa os títulos encontrados.
	 */
	public void processarArquivoRetorno(ServiceContext ctx) throws MGEModelException {
		// Declared outside the try so the finally block can release whatever was opened, even when
		// a parameter check fails first.
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		NativeSql queTEFKaplen = null;
		NativeSql queTEFKaplenNUMPV = null;
		ResultSet rs = null;
		Collection<Element> retornoElements = new ArrayList<>();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// Properties are put on the Jape session before any title is read or changed, so every
			// update and baixa below runs with them.
			JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", Boolean.TRUE);
			JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);

			// Lê o tipo de ajuste do retorno
			_paramTipAjustRetorno = ((BigDecimal) MGECoreParameter.getParameter(KPLOPCBAIXA_PARAMETRO)).intValue();

			// O limite de divergência não pode ser maior que 1
			_paramVlrLimDivergBaixa = (BigDecimal) MGECoreParameter.getParameter(KPLLIMTDIVERGBX_PARAMETRO);
			// Compared as double, so 1.5 aborts the whole import before the file is read, while
			// exactly 1 is accepted.
			if (_paramVlrLimDivergBaixa.doubleValue() > 1) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00001",
						new MGEModelException(i18n(ERRO_PARAMETRO_KPLLIMTDIVERGBX)));
			}

			// Verifica se o pârametro TOPBAIXA foi preenchido
			BigDecimal topBaixa = (BigDecimal) MGECoreParameter.getParameter(TOPBAIXA_PARAMETRO);
			// A zero operation type means the parameter is not configured, and the import stops
			// before any title is touched.
			if (BigDecimal.ZERO.equals(topBaixa)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00002",
						new MGEModelException(i18n(ERRO_PARAMETRO_TOPBAIXA)));
			}

			// Verifica se o parâmetro CODLANCBAIXA foi preenchido
			BigDecimal codLancamento = (BigDecimal) MGECoreParameter.getParameter(CODLANCBAIXA_PARAMETRO);
			if (BigDecimal.ZERO.equals(codLancamento)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00003",
						new MGEModelException(i18n(ERRO_PARAMETRO_CODLANCBAIXA)));
			}

			// Chooses whether each baixa is recorded as reconciled (S) or not (N).
			Boolean paramConciliaMovimentoBancario = ((Boolean) MGECoreParameter
					.getParameter(CONCILIARETORNO_PARAMETRO));

			// The request body must carry a param element with the session key, the bank account
			// code and the preview flag.
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String chaveSessao = XMLUtils.getAttributeAsString(param, "chave");
			BigDecimal codConta = XMLUtils.getAttributeAsBigDecimal(param, "conta");
			boolean previa = XMLUtils.getAttributeAsBoolean(param, "previa");
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());

			// The uploaded file is stored in the parent session under the key sent by the client,
			// so the upload must happen before this call.
			FileItem file = (FileItem) session.getAttribute(chaveSessao);

			KaplenBaixaDeTitulos baixaDeTitulos = KaplenBaixaDeTitulosBuilder.buildFile(file.getInputStream());

			headerTitulos = baixaDeTitulos.getHeader();

			/** Objeto utilizado para localizar o financeiro * */
			queTEFKaplen = new NativeSql(jdbc);
			queTEFKaplen.loadSql(this.getClass(), "que_TEFKaplen.sql");
			// Both statements are reused because each one is executed once per record of the file.
			queTEFKaplen.setReuseStatements(true);

			/** Objeto utilizado para localizar o financeiro pela consulta alternativa (NUMPV) * */
			queTEFKaplenNUMPV = new NativeSql(jdbc);
			queTEFKaplenNUMPV.loadSql(this.getClass(), "que_TEFKaplenNUMPV.sql");
			queTEFKaplenNUMPV.setReuseStatements(true);

			// Flags are reset here because the comparison helpers only ever set them to true.
			for (KaplenCreditosDeVendas creditosDeVendas : baixaDeTitulos.getCreditosDeVendas()) {
				_temDifTaxa = false;
				_temDifDesdob = false;

				// The same NativeSql object is rebound for each record; setNamedParameter returns
				// the instance it received.
				queTEFKaplen = setNamedParameter(queTEFKaplen, creditosDeVendas);
				rs = queTEFKaplen.executeQuery();
				// Only the first row of the primary lookup is used; later rows are ignored.
				if (rs.next()) {
					BigDecimal nufin = rs.getBigDecimal(NUFIN_FIELD);

					baixarFinanceiro(dwfEntityFacade, retornoElements, topBaixa, codLancamento,
							paramConciliaMovimentoBancario, codConta, creditosDeVendas, nufin);
				} else {
					// Closed here because rs is reassigned to the fallback query's result on the
					// next lines.
					rs.close();

					// Tenta localizar o título pela consulta alternativa; mais de um resultado é tratado como não encontrado
					queTEFKaplenNUMPV = setNamedParameter(queTEFKaplenNUMPV, creditosDeVendas);
					rs = queTEFKaplenNUMPV.executeQuery();
					if (rs.next()) {

						BigDecimal nufin = rs.getBigDecimal(NUFIN_FIELD);

						// A second row makes the fallback match ambiguous, so no baixa is made;
						// continue skips the close below, hence the close here.
						if (rs.next()) {
							retornoElements.add(
									appendLog(null, creditosDeVendas, i18n(ERRO_TITULO_NAO_ENCONTRADO), _temDifTaxa, _temDifDesdob, Boolean.FALSE));
							rs.close();
							continue;
						}

						baixarFinanceiro(dwfEntityFacade, retornoElements, topBaixa, codLancamento,
								paramConciliaMovimentoBancario, codConta, creditosDeVendas, nufin);
					} else {
						// Passing a null title makes appendLog write only the record attributes
						// and the message, without a financeiro child.
						retornoElements.add(
								appendLog(null, creditosDeVendas, i18n(ERRO_TITULO_NAO_ENCONTRADO), _temDifTaxa, _temDifDesdob, Boolean.FALSE));
					}

				}
				// Closes the result of whichever query ran last for this record.
				rs.close();
			}

			if (!(retornoElements == null || retornoElements.isEmpty())) {
				ctx.getBodyElement().addContent(retornoElements);
			}

			// In preview mode every baixa and title update is really executed, then the
			// transaction is marked for rollback, so the client sees the outcome without anything
			// being kept.
			if (previa) {
				context.setRollbackOnly();
			}

		} catch (Exception e) {
			// Failures that reach here, such as parameter checks, parsing or query errors, roll
			// back the whole import; per-title baixa failures are caught inside baixarFinanceiro
			// and logged instead.
			throwsMGEExceptionRollingBack(e);
		} finally {
			// Both statements are released before the JDBC session and the Jape session handle are
			// closed.
			NativeSql.releaseResources(queTEFKaplen);
			NativeSql.releaseResources(queTEFKaplenNUMPV);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Binds date, installment, NSU, gross value and the divergence limit. With a null
	 * authorization the AUTORIZACAO block is removed from the SQL; otherwise its comment marker is
	 * removed and the value is bound.
	 */
	private NativeSql setNamedParameter(NativeSql query, KaplenCreditosDeVendas creditosDeVendas) throws Exception {
		query.setNamedParameter(DTTRANSACAO_FIELD, creditosDeVendas.getDataDaVenda());
		query.setNamedParameter(DESDOBRAMENTO_FIELD, creditosDeVendas.getParcelamentoDaVenda());
		query.setNamedParameter(NSU_FIELD, creditosDeVendas.getNsu());
		query.setNamedParameter(VLRTRANSACAO_FIELD, creditosDeVendas.getValorBrutoDaParcela());
		query.setNamedParameter(VARIACAO_FIELD, _paramVlrLimDivergBaixa);

		if (creditosDeVendas.getAutorizacao() == null) {
			query.removeSQLBlock(AUTORIZACAO_FIELD);
		} else {
			query.removeSQLComment(AUTORIZACAO_FIELD);
			query.setNamedParameter(AUTORIZACAO_FIELD, creditosDeVendas.getAutorizacao());
		}

		return query;
	}
	

	/**
	 * Settles one matched title and appends exactly one log element for it, either success,
	 * divergence or error. It either returns early or catches its own exceptions, so one bad title
	 * does not stop the loop over the file.
	 */
	private void baixarFinanceiro(EntityFacade dwfEntityFacade, 
							   	  Collection<Element> retornoElements, 
								  BigDecimal topBaixa,
								  BigDecimal codLancamento, 
								  Boolean paramConciliaMovimentoBancario, 
								  BigDecimal codConta,
								  KaplenCreditosDeVendas creditosDeVendas, 
								  BigDecimal nuFin) throws Exception {
					
		BaixaHelper baixaHelper =null;
		DadosBaixa dadosBaixa = null;
		PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
		DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
		// The clone is taken before setValorBaixaArquivo can change the title, so the log shows
		// the title's values as found.
		DynamicVO finOrigVO = financeiroVO.buildClone();
		
		// Inicializa valores do título em baixa
		_vlrDesdobTitEmBaixa = BigDecimal.ZERO;
		_vlrTaxaTitEmBaixa = BigDecimal.ZERO;
		_vlrJurosTitEmBaixa = BigDecimal.ZERO;
		_vlrDescontoTitEmBaixa = BigDecimal.ZERO;

		try {
			if (_paramTipAjustRetorno == 0) {
				baixaHelper = new BaixaHelper(nuFin, AuthenticationInfo.getCurrent().getUserID());
				dadosBaixa = baixaHelper.montaDadosBaixa(creditosDeVendas.getDataDaPagamento(), true);
			} else {
				// May write fee and gross value to this title or to a sibling installment, and
				// sets the override fields and flags used just below.
				this.setValorBaixaArquivo(financeiroVO, financeiroEntity, dwfEntityFacade, creditosDeVendas);
				// A flag still true means a difference beyond the limit; the baixa is skipped,
				// although a field that was within the limit has already been written to the title
				// by then.
				if (_temDifTaxa || _temDifDesdob) {
					retornoElements.add(appendLog(finOrigVO, creditosDeVendas,
							i18n(DIVERG_PARAM_KPLLIMTDIVERGBX), _temDifTaxa, _temDifDesdob, Boolean.FALSE));
					return;
				}

				baixaHelper = new BaixaHelper(nuFin, AuthenticationInfo.getCurrent().getUserID());
				dadosBaixa = baixaHelper.montaDadosBaixa(creditosDeVendas.getDataDaPagamento(), true);
				// Baixa com valores informados no arquivo para quando há diverg.
				dadosBaixa.getValoresBaixa().setVlrBaixa(_vlrDesdobTitEmBaixa.doubleValue() > 0 ? _vlrDesdobTitEmBaixa.doubleValue() : creditosDeVendas.getValorLiquidoDaParcela().doubleValue());
				dadosBaixa.getValoresBaixa().setVlrTotal(_vlrDesdobTitEmBaixa.doubleValue() > 0 ? _vlrDesdobTitEmBaixa.doubleValue() : creditosDeVendas.getValorLiquidoDaParcela().doubleValue());
				// The fee override is only above zero when no sibling installment took the
				// difference; it then holds the title's fee from before the adjustment.
				dadosBaixa.getValoresBaixa().setTaxaAdm(_vlrTaxaTitEmBaixa.doubleValue() > 0 ? _vlrTaxaTitEmBaixa.doubleValue() : creditosDeVendas.getTaxaDeAdministracao().doubleValue());
				dadosBaixa.getValoresBaixa().setVlrJuros(_vlrJurosTitEmBaixa.doubleValue() > 0 ? _vlrJurosTitEmBaixa.doubleValue() : 0);
				dadosBaixa.getValoresBaixa().setVlrDesconto(_vlrDescontoTitEmBaixa.doubleValue() > 0 ? _vlrDescontoTitEmBaixa.doubleValue() : 0);
				// Fine is always zeroed in this mode, while interest and discount come from the
				// adjustment or default to 0.
				dadosBaixa.getValoresBaixa().setVlrMulta(0);
			}

			// Settings shared by both modes: bank account, operation type, launch code,
			// reconciliation flag and date, taken from the payment date.
			baixaHelper.setBaixandoPeloEDI(true);
			dadosBaixa.getDadosBancarios().setCodConta(codConta);
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixa);
			dadosBaixa.getDadosBancarios().setCodLancamento(codLancamento);
			dadosBaixa.getDadosBancarios().setConciliado(paramConciliaMovimentoBancario ? SIM : NAO);
			dadosBaixa.getDadosBancarios().setDataConciliacao(creditosDeVendas.getDataDaPagamento());

			// Faz a baixa do título
			baixaHelper.baixar(dadosBaixa);

			// A successful baixa is logged with all three flags false, whatever the comparison
			// found.
			retornoElements.add(appendLog(finOrigVO, creditosDeVendas, i18n(TITULO_PROCESSADO_COM_SUCESSO), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE));
		} catch (Exception e) {
			// The error is logged with its message and the current flags; temBaixaMenor is set
			// when ValorBaixaMenorException appears in the cause chain.
			e.printStackTrace();
			retornoElements.add(appendLog(finOrigVO, creditosDeVendas, e.getMessage(), _temDifTaxa, _temDifDesdob, ExceptionIterator.isCausedBy(e, ValorBaixaMenorException.class)));
		}
	}

	/**
	 * Ajusta o título com os valores do arquivo retorno quando a diferença de
	 * taxa ou desdobramento está dentro do limite do parâmetro
	 * kplLimtDivergBx. Para títulos de origem "E", a diferença é lançada no
	 * último desdobramento em aberto da mesma nota; se não houver, vira juros
	 * ou desconto do título em baixa.
	 */
	private void setValorBaixaArquivo(DynamicVO financeiroVO, PersistentLocalEntity financeiroEntity, EntityFacade dwfEntityFacade, KaplenCreditosDeVendas creditosDeVendas) throws Exception {
		// asBigDecimalOrZero gives zero for a missing value, so a title without a note compares
		// with NUNOTA 0 in the sibling lookup.
		BigDecimal nuNota = financeiroVO.asBigDecimalOrZero("NUNOTA");
		BigDecimal nuFin = financeiroVO.asBigDecimalOrZero("NUFIN");
		BigDecimal vlrTaxaArquivo = creditosDeVendas.getTaxaDeAdministracao();
		// CARTAODESC is taken as the title's fee and VLRDESDOB as its gross installment value.
		BigDecimal vlrTaxaFin = financeiroVO.asBigDecimalOrZero("CARTAODESC");
		// Besides returning the absolute difference, each helper sets its divergence flag as a
		// side effect.
		BigDecimal vlrDifTaxaAbs = getDifTaxa(vlrTaxaArquivo, vlrTaxaFin);
		BigDecimal vlrTotBrutoArq = creditosDeVendas.getValorBrutoDaParcela();
		BigDecimal vlrTotalFin = financeiroVO.asBigDecimalOrZero("VLRDESDOB");
		BigDecimal vlrDifDesdobAbs = getDifDesdob(vlrTotBrutoArq, vlrTotalFin);
		BigDecimal vlrDifCalcTaxa = BigDecimal.ZERO;
		BigDecimal vlrDifCalcDesdob = BigDecimal.ZERO;
		
		// Houve diverg. de valores que necessita a alteração do financeiro, senão os valores bateram
		if (vlrDifDesdobAbs.doubleValue() != 0 || vlrDifTaxaAbs.doubleValue() != 0) {
			BigDecimal vlrTaxaUltimoTit = BigDecimal.ZERO;
			BigDecimal vlrDesdobUltimoTit = BigDecimal.ZERO;

			// Inclusive limit: with a limit of 0.50, a difference of 0.10 is adjusted, while 0.60
			// keeps the flag true and the caller skips the baixa.
			if (vlrDifTaxaAbs.doubleValue() <= _paramVlrLimDivergBaixa.doubleValue()) {
				_temDifTaxa = false;
				// Recebe a diferença da taxa
				vlrDifCalcTaxa = vlrTaxaFin.subtract(vlrTaxaArquivo);

				// Guarda a taxa atual do título
				vlrTaxaUltimoTit = financeiroVO.asBigDecimalOrZero("CARTAODESC");

				// Atualiza o valor da taxa com o do arquivo retorno
				financeiroVO.setProperty("CARTAODESC", vlrTaxaArquivo);
			}

			// Same inclusive limit check as for the fee, applied to the gross installment value.
			if (vlrDifDesdobAbs.doubleValue() <= _paramVlrLimDivergBaixa.doubleValue()) {
				_temDifDesdob = false;
				// Recebe a diferença do desdobramento
				vlrDifCalcDesdob = vlrTotalFin.subtract(vlrTotBrutoArq);

				// Guarda o desdobramento atual do título
				vlrDesdobUltimoTit = financeiroVO.asBigDecimalOrZero("VLRDESDOB");

				// Atualiza o desdobramento com o valor do arquivo retorno
				financeiroVO.setProperty("VLRDESDOB", vlrTotBrutoArq);
			}

			// Atualiza o financeiro
			financeiroEntity.setValueObject((EntityVO) financeiroVO);

			/**
			 * Repassa a diferença ao último desdobramento em aberto da nota
			 * ou ajusta juros/desconto do próprio título **/
			if ("E".equals(financeiroVO.asString("ORIGEM"))) {
				// For titles whose origin is not "E" only the file values written above remain,
				// and the baixa uses file amounts. The finder returns other titles of the same
				// note that are unsettled (no DHBAIXA and zero VLRBAIXA), restricted to the
				// highest DESDOBRAMENTO, excluding the current title.
				FinderWrapper finder = new FinderWrapper("Financeiro",
						"this.NUNOTA = ? AND this.DESDOBRAMENTO = (SELECT MAX(DESDOBRAMENTO) FROM TGFFIN FIN WHERE FIN.NUNOTA = ? AND FIN.DHBAIXA IS NULL AND FIN.VLRBAIXA = 0 AND FIN.NUFIN <> ?)",
						new Object[] { nuNota, nuNota, nuFin });

				Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(finder);

				// The signed differences move to the sibling: with title fee 2.10 and file fee
				// 2.00, the sibling fee grows by 0.10, while the current title keeps the file
				// values.
				if (!financeiros.isEmpty()) {
					// Atualiza o último titulo se possuir
					PersistentLocalEntity finEntity = financeiros.iterator().next();
					DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
					
					finVO.setProperty("CARTAODESC", finVO.asBigDecimalOrZero("CARTAODESC").add(vlrDifCalcTaxa));
					finVO.setProperty("VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB").add(vlrDifCalcDesdob));
					finEntity.setValueObject((EntityVO) finVO);					
				} else {
					// Sem outro desdobramento: a diferença vira juros ou desconto do título
					// e _vlrDesdobTitEmBaixa recebe o valor usado mais abaixo no .baixar
					if (vlrDifCalcTaxa.doubleValue() > 0) {
						// Incrementa o juros na diferença
						financeiroVO.setProperty("VLRJURO", financeiroVO.asBigDecimalOrZero("VLRJURO").add(vlrDifCalcTaxa.abs()));
					} else if (vlrDifCalcTaxa.doubleValue() < 0) {
						// Incrementa o desc. na diferença
						financeiroVO.setProperty("VLRDESC", financeiroVO.asBigDecimalOrZero("VLRDESC").add(vlrDifCalcTaxa.abs()));
					}
					
					// Fee and gross differences add to the same fields, so interest or discount
					// can receive both amounts, and a title can end up with interest and discount
					// together.
					if (vlrDifCalcDesdob.doubleValue() > 0) {
						// Incrementa o juros na diferença
						financeiroVO.setProperty("VLRJURO", financeiroVO.asBigDecimalOrZero("VLRJURO").add(vlrDifCalcDesdob.abs()));
					} else if (vlrDifCalcDesdob.doubleValue() < 0) {
						// Incrementa o desc. na diferença
						financeiroVO.setProperty("VLRDESC", financeiroVO.asBigDecimalOrZero("VLRDESC").add(vlrDifCalcDesdob.abs()));
					}
					// Atualiza as variáves com valores "temporários" do financeiro
					_vlrJurosTitEmBaixa = financeiroVO.asBigDecimalOrZero("VLRJURO");
					// These hold the title's full VLRJURO and VLRDESC after the increments,
					// including any amount the title already had.
					_vlrDescontoTitEmBaixa = financeiroVO.asBigDecimalOrZero("VLRDESC");
					// When this runs the fee was within the limit, so this holds the title's fee
					// before it was replaced by the file's.
					_vlrTaxaTitEmBaixa = vlrTaxaUltimoTit;
					// Gross value the baixa uses when there is no other open installment. Example:
					// file gross 100.00 and title 100.30 give vlrDifCalcDesdob 0.30; file fee 2.00
					// and title 2.10 give vlrDifCalcTaxa 0.10. Both go to VLRJURO (0 + 0.10 + 0.30
					// = 0.40), so the result is 100.00 + 0.40 - 0 = 100.40.
					_vlrDesdobTitEmBaixa = vlrTotBrutoArq.add(_vlrJurosTitEmBaixa).subtract(_vlrDescontoTitEmBaixa);
					
					// Restaura a taxa e o desdobramento anteriores do título antes da baixa
					financeiroVO.setProperty("CARTAODESC", vlrTaxaUltimoTit);
					// The title gets back its earlier fee and gross value, so only the interest
					// and discount increments remain as changes to it.
					financeiroVO.setProperty("VLRDESDOB", vlrDesdobUltimoTit);
					// Persists the restored values together with the new interest and discount.
					financeiroEntity.setValueObject((EntityVO) financeiroVO);
				}
			}
		}
	}

	/**
	 * Retorna o valor absoluto da dif. entre as taxas e marca se houve
	 * divergência.
	 */
	private BigDecimal getDifTaxa(BigDecimal vlrTaxaArquivo, BigDecimal vlrTaxaFin) throws PersistenceException {
		// Stays zero, and the flag untouched, when both fees are equal as doubles, so 2.0 and 2.00
		// count as equal.
		BigDecimal difAbs = BigDecimal.ZERO;

		// Double comparison ignores scale; any other difference sets _temDifTaxa and returns the
		// absolute value, for example 2.00 and 2.10 give 0.10.
		if (vlrTaxaArquivo.doubleValue() != vlrTaxaFin.doubleValue()) {
			_temDifTaxa = true;

			// Calcula a dif entre as taxas
			difAbs = vlrTaxaFin.subtract(vlrTaxaArquivo).abs();
		}
		return difAbs;
	}

	/**
	 * Retorna o valor absoluto da dif. entre os desdobramentos e marca se
	 * houve divergência.
	 */
	private BigDecimal getDifDesdob(BigDecimal vlrTotBrutoArq, BigDecimal vlrTotalFin)
			throws PersistenceException {
		// Zero is returned, and the flag left as it is, when the gross values match.
		BigDecimal difAbs = BigDecimal.ZERO;

		// Double comparison ignores scale; example: title 100.30 and file 100.00 set _temDifDesdob
		// and return 0.30.
		if (vlrTotalFin.doubleValue() != vlrTotBrutoArq.doubleValue()) {
			_temDifDesdob = true;
			// Calcula a dif entre os totais/desdob
			difAbs = vlrTotalFin.subtract(vlrTotBrutoArq).abs();
		}
		return difAbs;
	}

	/**
	 * Gera o xml com o log das importações
	 */
	private Element appendLog(DynamicVO finVO, KaplenCreditosDeVendas creditosDeVendas, String msg, boolean temDifTaxa, boolean temDifDesdob, boolean temBaixaMenor) throws Exception {
		// Builds one log element from the file record, and from the title only when one is given.
		// The three flags appear as child elements only when a title is present, so the flags
		// passed with a null title are not written.
		Element registrosElem = new Element("registros");

		// Dates are written as dd/MM/yyyy text.
		XMLUtils.setAttibuteValue(registrosElem, "DTVENDA",
				StringUtils.formatTimestamp(creditosDeVendas.getDataDaVenda(), "dd/MM/yyyy"));
		XMLUtils.setAttibuteValue(registrosElem, "DTPGTO",
				StringUtils.formatTimestamp(creditosDeVendas.getDataDaPagamento(), "dd/MM/yyyy"));
		XMLUtils.setAttibuteValue(registrosElem, "PARCELA", creditosDeVendas.getParcelamentoDaVenda());
		XMLUtils.setAttibuteValue(registrosElem, "VLRPARCELA", creditosDeVendas.getValorBrutoDaParcela());
		XMLUtils.setAttibuteValue(registrosElem, "VLRTAXA", creditosDeVendas.getTaxaDeAdministracao());
		XMLUtils.setAttibuteValue(registrosElem, "VLRLIQ", creditosDeVendas.getValorLiquidoDaParcela());
		XMLUtils.setAttibuteValue(registrosElem, "NSU", creditosDeVendas.getNsu());
		XMLUtils.setAttibuteValue(registrosElem, "BANDEIRA", creditosDeVendas.getBandeira());
		// Read from the header of the file being processed; the same value appears on every log
		// element of one import.
		XMLUtils.setAttibuteValue(registrosElem, "SEQUENCIAL", headerTitulos.getSequencial());
		XMLUtils.setAttibuteValue(registrosElem, "VLRLIQ", creditosDeVendas.getValorLiquidoDaParcela());
		XMLUtils.setAttibuteValue(registrosElem, "PONTOVENDA", creditosDeVendas.getCodigoDaLoja());
		XMLUtils.setAttibuteValue(registrosElem, "AUTORIZACAO", creditosDeVendas.getAutorizacao());
		XMLUtils.setAttibuteValue(registrosElem, "MENSAGEM", msg);

		// The title values come from whatever VO the caller passes; baixarFinanceiro passes the
		// clone taken before any adjustment.
		if (finVO != null) {
			Element financeiroElement = new Element("financeiro");
			XMLUtils.setAttibuteValue(financeiroElement, "DTNEG",
					StringUtils.formatTimestamp(finVO.asTimestamp("DTNEG"), "dd/MM/yyyy"));
			XMLUtils.setAttibuteValue(financeiroElement, "DTVENC",
					StringUtils.formatTimestamp(finVO.asTimestamp("DTVENC"), "dd/MM/yyyy"));
			XMLUtils.setAttibuteValue(financeiroElement, "DESDOBRAMENTO", finVO.asString("DESDOBRAMENTO"));
			XMLUtils.setAttibuteValue(financeiroElement, "VLRDESDOB", finVO.asBigDecimalOrZero("VLRDESDOB"));
			XMLUtils.setAttibuteValue(financeiroElement, "CARTAODESC", finVO.asBigDecimalOrZero("CARTAODESC"));
			XMLUtils.setAttibuteValue(financeiroElement, "VLRBAIXA", finVO.asBigDecimalOrZero("VLRBAIXA"));
			XMLUtils.setAttibuteValue(financeiroElement, "NUMNOTA", finVO.asBigDecimalOrZero("NUMNOTA"));
			XMLUtils.setAttibuteValue(financeiroElement, "NUFIN", finVO.asBigDecimalOrZero("NUFIN"));
			XMLUtils.setAttibuteValue(financeiroElement, "CODEMP", finVO.asBigDecimalOrZero("CODEMP"));
			XMLUtils.setAttibuteValue(financeiroElement, "HISTORICO", finVO.asString("HISTORICO"));
			registrosElem.addContent(financeiroElement);

			// Each flag becomes its own child element carrying the value S.
			if (temDifTaxa) {
				Element taxaElem = new Element("temDifTaxa");
				XMLUtils.setAttibuteValue(taxaElem, "TEMDIFTAXA", SIM);
				registrosElem.addContent(taxaElem);
			}

			if (temDifDesdob) {
				Element desdobElem = new Element("temDifDesdob");
				XMLUtils.setAttibuteValue(desdobElem, "TEMDIFDESDOB", SIM);
				registrosElem.addContent(desdobElem);
			}

			if (temBaixaMenor) {
				Element baixaVlrMenorElem = new Element("temBaixaMenor");
				XMLUtils.setAttibuteValue(baixaVlrMenorElem, "TEMBAIXAMENOR", SIM);
				registrosElem.addContent(baixaVlrMenorElem);
			}
		}
		return registrosElem;
	}

	/**
	 * Messages are resolved in the bundle tied to this class.
	 */
	private String i18n(String key) {
		return I18nServerSideBundle.getString(key, KaplenSPBean.class);
	}

	/**
	 * Called by the container before any business method; processarArquivoRetorno and the error
	 * path both use the stored context.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Marks the transaction rollback-only before passing the error to MGEModelException.throwMe,
	 * so every change made so far is undone.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * The lifecycle callbacks are empty; the bean keeps no resources open between calls.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

}
