/*
 * Reads a card-acquirer return file that was uploaded into the HTTP session, and settles (baixa)
 * the financial titles linked to its transactions. The request JSON becomes a ProcessamentoParam,
 * which is validated before the file is parsed with the layout nuArc. Each parsed row is matched
 * to a single TEF record by NSU, authorization and installment, and the Financeiro title behind
 * that record is settled through BaixaHelper. Every row adds one ItemLog to a Log. The Log is then
 * written in a second transaction, and the generated NULRC is returned as the JSON response. In
 * preview mode the processing block throws after the rows are handled, and the Log has already
 * been captured by then.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.fileparser.Row;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.processamento.arquivo.ProcessadorArquivosTXT;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

/**
 * Session bean whose only state is the container SessionContext, so one call does not depend on
 * another.
 */
public class ProcessamentoRetornoCartaoSPBean implements SessionBean {
	
	private static final String TEMPLATE_AUTTAR   = "auttar.xml";

	/**
	 * Container context set by setSessionContext. Inside the public processar method, the name ctx
	 * refers to the ServiceContext parameter and not to this field.
	 */
	private SessionContext ctx;

	@Override
    public void ejbActivate() throws EJBException, RemoteException { }

	@Override
    public void ejbPassivate() throws EJBException, RemoteException { }

	@Override
    public void ejbRemove() throws EJBException, RemoteException { }

	@Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Marks the container transaction rollback-only before rethrowing as MGEModelException, so the
	 * work done so far is not committed even if a caller catches the exception.
	 */
	private void throwsMGEExceptionRollingBack(final Throwable e) throws MGEModelException {
		ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Opens a Jape session and a JDBC session, then runs the steps in order: build the parameters,
	 * validate them, parse the file, process the rows in one transaction, and persist the log in
	 * another. The finally block always closes both sessions, whatever happened.
	 */
	public void processar(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// The session is marked as not subject to timeout, because processing every row of a
			// file can run long.
			hnd.setCanTimeout(false);
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// Puts a flag in the Jape session properties for the rest of this session, so any code
			// reading session properties during the baixa can see that this routine is running.
			JapeSession.putProperty("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", true);

			final JsonObject requestBody = ctx.getJsonRequestBody();
			
			// buildProcessamentoParam throws if the uploaded file is not in the session, and both
			// validations throw on the first missing value, so nothing is parsed for an incomplete
			// request.
			final ProcessamentoParam processamento = this.buildProcessamentoParam(requestBody);
			this.validarDadosBaixa(processamento);
			this.validarArquivo(processamento);

			// Parses the uploaded file with the layout nuArc. An empty result skips processing
			// entirely and yields a single error item numbered 0.
			Collection<Row> rows = ProcessadorArquivosTXT.parse(jdbc, processamento.nuArc, processamento.arquivo);

			// Local variables captured by the anonymous TXBlock must be effectively final, so the
			// Log produced inside the block comes back through this holder.
			final FinalWrapper<Log> logWrapper = new FinalWrapper<Log>();

			if (!rows.isEmpty()) {
				// Raises the transaction timeout and disables the query timeout before every row
				// is processed inside a single transaction.
				TXManagerUtil.lookup().setTransactionTimeout(604800);
				JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						logWrapper.setWrapperReference(processar(dwfFacade, processamento, rows));
						// In preview mode every row has already been matched and settled inside
						// this transaction. The service context is reset and a registered error
						// wrapping CanceledTransactionException is thrown out of the block; the
						// Log was stored in logWrapper before the throw.
						if (processamento.previa) {
							ctx.reset();
							throw SKError.registry(TSLevel.ERROR, "FIN_E00122",
									new JapeSession.CanceledTransactionException());
						}
					}
				});
			} else {
				Log log = new Log();
				log.codUsu = AuthenticationInfo.getCurrent().getUserID();
				log.dtProcessamento = TimeUtils.getNow();
				log.nomeArquivo  = processamento.nomeArquivo;
				// "E" marks a preview run and "P" a real run. The same rule is repeated in the
				// private processar method.
				log.tipo = processamento.previa ? "E" : "P";

				log.addItemLog( new ItemLog(0, I18nServerSideBundle.getString("msgEstruturaInadequada", ProcessamentoRetornoCartaoSPBean.class) + "."));

				logWrapper.setWrapperReference(log);
			}

			final Log log = logWrapper.getWrapperReference();
			// The log is written only when it has items, in its own transaction, separate from the
			// processing transaction.
			if (log != null && !log.isEmpty()) {
				try {
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							gravarLog(dwfFacade, log);
							gravarItemLog(dwfFacade, log.itensLog);
						}
					});
				} catch (Exception e) {
					// A failure while writing the log is replaced by a registered error, and the
					// original exception is kept as its cause.
					Exception logExc =  SKError.registry(TSLevel.ERROR, "FIN_E00123",
							new Exception(I18nServerSideBundle.getString("msgNaoPossivelGravarLog", ProcessamentoRetornoCartaoSPBean.class) + "."));
					logExc.initCause(e);
					throw logExc;
				}
			}
			// nuRlc is assigned only by gravarLog, so NULRC appears in the response only once the
			// log header has been created.
			if (log != null && log.nuRlc != null) {
				JsonObject response = new JsonObject();
				response.addProperty("NULRC", log.nuRlc);
				ctx.setJsonResponse(response);
			}
		} catch (Exception e) {
			// Every exception, including the validation errors, is rethrown through
			// MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Walks the rows in iteration order and adds exactly one ItemLog per row, numbered from 1. A
	 * row with no NSU, with zero or several TEF matches, or with a missing title gets an error
	 * item. A settled title gets a warning-type item. A failed settlement records the exception
	 * message and moves on to the next row.
	 */
	private Log processar(EntityFacade dwfFacade, ProcessamentoParam processamento, Collection<Row> rows) throws Exception {

		Log log = new Log();
		log.codUsu = AuthenticationInfo.getCurrent().getUserID();
		log.dtProcessamento = TimeUtils.getNow();
		log.nomeArquivo  = processamento.nomeArquivo;
		log.tipo = processamento.previa ? "E" :  "P";

		int nroLinha = 0;

		for (Row row : rows) {
			
			nroLinha++ ;

			StringBuffer where = new StringBuffer();
			List<Object> params = new ArrayList<Object>();
			
			// NSU_ADQUIRENTE is preferred and NSU_TEF_POS is the fallback. getEmptyAsNull makes an
			// empty field count as absent.
			String numNSU = StringUtils.getEmptyAsNull(row.getFieldValue("NSU_ADQUIRENTE"));
			String tipMov = StringUtils.getEmptyAsNull(row.getFieldValue("TIP_MOVTO"));
			// Sem NSU_ADQUIRENTE, usa o NSU_TEF_POS
			if (numNSU == null) {
				numNSU = StringUtils.getEmptyAsNull(row.getFieldValue("NSU_TEF_POS"));
			}
			
			if(numNSU != null) {
				
				// Left-pads with zeros to 15 characters before comparing with NUMNSU; for example
				// "12345" becomes "000000000012345".
				numNSU = StringUtils.padl(numNSU, 15, '0');
				
				where.append(" this.NUMNSU = ?");
				params.add(numNSU);
				
				// The authorization code is padded the same way and filters the search only when
				// the file provides it.
				String codAutorizacao = StringUtils.getEmptyAsNull(row.getFieldValue("COD_AUTORIZACAO"));
				if(codAutorizacao != null) { 
					codAutorizacao = StringUtils.padl(codAutorizacao, 15, '0');
					where.append(" AND this.AUTORIZACAO = ?");
					params.add(codAutorizacao);
				}
	
				// The installment count is used only to build the hint in the multiple-match
				// message.
				BigDecimal qtdParcelas = row.asBigDecimal("QTD_PARCELAS");
				BigDecimal numParcela = row.asBigDecimal("NRO_PARCELA");
	
				if (numParcela != null) {
					where.append(" AND this.DESDOBRAMENTO = ?");
					params.add(numParcela);
				}
				// With an NSU, an authorization and an installment, the filter is " this.NUMNSU =
				// ? AND this.AUTORIZACAO = ? AND this.DESDOBRAMENTO = ?", with the parameters
				// added in that same order.
				Collection<DynamicVO> tefsVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TEF", where.toString(), params.toArray()));
				if (tefsVO.isEmpty()) {
	
					ItemLog itemLog = new ItemLog(nroLinha);
					itemLog.msg = I18nServerSideBundle.getString("msgTransacoesNaoEncontradas", ProcessamentoRetornoCartaoSPBean.class, numNSU) + ".";
					itemLog.numNSU = numNSU;
					itemLog.dtTransacao = row.asTimestamp("DT_MOVTO");
					itemLog.vlrTransacao = row.asBigDecimalOrZero("VLR_TRANSACAO");
					// VLR_PARCELA_LIQ is used whenever the layout contains that column, even if
					// its value is zero; otherwise VLR_PARCELA is used.
					itemLog.vlrParcela = row.contains("VLR_PARCELA_LIQ") ? row.asBigDecimalOrZero("VLR_PARCELA_LIQ") : row.asBigDecimalOrZero("VLR_PARCELA");
					log.addItemLog(itemLog);
	
				} else if (tefsVO.size() > 1) {
					// The message names the NSU, then the installment when one was given. It adds
					// a hint when the file has an installment count but no installment number to
					// narrow the search.
					StringBuffer msg = new StringBuffer();
					msg.append(I18nServerSideBundle.getString("msgMultiplosTitulosNSU", ProcessamentoRetornoCartaoSPBean.class, numNSU) );
					msg.append((numParcela != null ? " " + I18nServerSideBundle.getString("msgNumParcela", ProcessamentoRetornoCartaoSPBean.class, numParcela) : "")).append(".");
					msg.append((qtdParcelas != null && numParcela == null) ? " " + I18nServerSideBundle.getString("msgParcelamentoNecessarioNumParcela", ProcessamentoRetornoCartaoSPBean.class) + "." : "");
					log.addItemLog( new ItemLog(nroLinha, msg.toString()) );
	
				} else {
					// Exactly one TEF record matched, and its NUFIN points to the Financeiro title
					// that will be settled.
					DynamicVO tefVO = tefsVO.iterator().next();
					DynamicVO finVO = null;
					try {
						PersistentLocalEntity finEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { tefVO.asBigDecimal("NUFIN") });
						finVO = (DynamicVO) finEntity.getValueObject();
					} catch (FinderException e) { 
	
						// When the title cannot be found, the row is logged with the TEF's NUFIN
						// and the loop skips to the next row without settling anything.
						ItemLog itemLog = new ItemLog(nroLinha);
						itemLog.msg = I18nServerSideBundle.getString("msgFinanceiroNaoEncontrado", ProcessamentoRetornoCartaoSPBean.class) + ".";
						itemLog.nuFin = tefVO.asBigDecimal("NUFIN");
						itemLog.numNSU = numNSU;
						itemLog.dtTransacao = row.asTimestamp("DT_MOVTO");
						itemLog.vlrTransacao = row.asBigDecimalOrZero("VLR_TRANSACAO");
						itemLog.vlrParcela = row.contains("VLR_PARCELA_LIQ") ? row.asBigDecimalOrZero("VLR_PARCELA_LIQ") : row.asBigDecimalOrZero("VLR_PARCELA");
						log.addItemLog(itemLog);
						continue;
					}
	
					// The item is created as an error type by the constructor; only the branches
					// below that complete without an exception set it to warning type.
					ItemLog itemLogBaixa = new ItemLog(nroLinha);
					itemLogBaixa.nuFin = finVO.asBigDecimal("NUFIN");
					itemLogBaixa.numNSU = numNSU;
					itemLogBaixa.dtTransacao = row.asTimestamp("DT_MOVTO");
					itemLogBaixa.vlrTransacao = row.asBigDecimalOrZero("VLR_TRANSACAO");
					itemLogBaixa.vlrParcela = row.contains("VLR_PARCELA_LIQ") ? row.asBigDecimalOrZero("VLR_PARCELA_LIQ") : row.asBigDecimalOrZero("VLR_PARCELA");
	
					try {
						// A missing TIP_MOVTO or the value "B" triggers settlement. Any other
						// movement type is logged as a warning naming the type, and the title is
						// not settled.
						if (tipMov == null || "B".equals(tipMov)) {
							baixar(processamento, finVO, row);
							itemLogBaixa.msg  = I18nServerSideBundle.getString("msgTituloBaixadoSucesso", ProcessamentoRetornoCartaoSPBean.class) + ".";
							itemLogBaixa.tipoLog = ItemLog.LOG_AVISO;
						} else {
							itemLogBaixa.msg  = I18nServerSideBundle.getString("msgTituloNaoBaixado", ProcessamentoRetornoCartaoSPBean.class, tipMov);
							itemLogBaixa.tipoLog = ItemLog.LOG_AVISO;
						}
					} catch (Exception e) {
						itemLogBaixa.msg = e.getMessage();
						itemLogBaixa.tipoLog = ItemLog.LOG_ERRO;
					}
					finally {
						// Adding the item in finally ensures the row is logged on both the success
						// path and the failure path.
						log.addItemLog(itemLogBaixa);
					}
				}
				
			}else {
				// When neither NSU field has a value, the row cannot be matched and only an error
				// item is recorded.
				log.addItemLog( new ItemLog(nroLinha, I18nServerSideBundle.getString("msgNSUNaoEncontado", ProcessamentoRetornoCartaoSPBean.class) + "."));
			}
		}
		return log;
	}

	/**
	 * Rejects a title that already has DHBAIXA set. It then derives the net installment value and
	 * the fee, picks the settlement date and account, and asks BaixaHelper for the expected value.
	 * The baixa runs only when that value equals the installment value from the file.
	 */
	private void baixar(ProcessamentoParam param, DynamicVO finVO, Row row) throws Exception {

		if (finVO.getProperty("DHBAIXA") != null) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00124",
					new Exception(I18nServerSideBundle.getString("msgTituloJaBaixado", ProcessamentoRetornoCartaoSPBean.class) + "."));
		}

		boolean temVlrParcelaLiq = row.contains("VLR_PARCELA_LIQ");

		BigDecimal vlrParcela = temVlrParcelaLiq ? row.asBigDecimalOrZero("VLR_PARCELA_LIQ") : row.asBigDecimalOrZero("VLR_PARCELA");
		BigDecimal vlrTaxa = row.asBigDecimalOrZero("VLR_TAXA_AUTORIZACAO");

		// Without a net column, the fee is subtracted from the gross installment; for example
		// 100.00 - 2.50 = 97.50.
		if (!temVlrParcelaLiq)
			vlrParcela = vlrParcela.subtract(vlrTaxa, BigDecimalUtil.MATH_CTX);

		// The title's fee CARTAODESC is compared with the file fee. When they differ and
		// atualizaTaxa is set, the file fee replaces it in the settlement.
		BigDecimal taxaAdm = finVO.asBigDecimalOrZero("CARTAODESC");
		boolean taxaDivergente =  vlrTaxa.compareTo(taxaAdm) != 0;
		boolean atualizarTaxa = param.atualizaTaxa;

		if (taxaDivergente && atualizarTaxa)
			taxaAdm = vlrTaxa;

		// The title's due date is the default settlement date. With baixarComDtPagto, the file's
		// DT_PAGTO is used instead, and any failure to read it becomes a registered error.
		Timestamp dtBaixa = finVO.asTimestamp("DTVENC");

		if (param.baixarComDtPagto) {
			try {
				dtBaixa = row.asTimestamp("DT_PAGTO");
			} catch (Exception e) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00486",
						new Exception(I18nServerSideBundle.getString("msgBaixarComDtPagto", ProcessamentoRetornoCartaoSPBean.class)));
			}
		}

		BaixaHelper baixaHelper = new BaixaHelper( finVO.asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID());
		DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa( dtBaixa, false, false, null );

		// The company and bank account come either from the file, through a ContaBancaria lookup,
		// or from the request's codEmpBaixa and codContaBaixa.
		if (param.priorizarContaEmpresaArquivoBaixa) {
			atualizarContaPorDadosArquivoBaixa(dadosBaixa,row);
		} else {
			dadosBaixa.getDadosAdicionais().setCodEmpresa(param.codEmpBaixa);
			dadosBaixa.getDadosBancarios().setCodConta(param.codContaBaixa);
		}
		// The launch code and the operation type always come from the request, whichever source
		// supplied the account.
		dadosBaixa.getDadosBancarios().setCodLancamento(param.codLancBaixa);
		dadosBaixa.getDadosAdicionais().setCodTipoOperacao(param.codTipOperBaixa);
		dadosBaixa.getDadosBancarios().setNumDocumento(finVO.asBigDecimal("NUMNOTA"));
		dadosBaixa.getValoresBaixa().setVlrDesconto(finVO.asDouble("VLRDESC"));
		dadosBaixa.getValoresBaixa().setTaxaAdm(taxaAdm.doubleValue());
		dadosBaixa.getValoresBaixa().setVlrMulta(finVO.asDouble("VLRMULTA"));
		dadosBaixa.getValoresBaixa().setVlrJuros(finVO.asDouble("VLRJURO"));

		// The discount, fee, fine and interest must be set on dadosBaixa before this call, because
		// the expected value is computed from them together with VLRDESDOB, the other taxes and
		// the currency.
		double vlrBaixa = BaixaHelper.calculaValorBaixa(dadosBaixa, finVO.asDouble("VLRDESDOB"), dadosBaixa.getImpostos().getOutrosImpostos(), finVO.asInt("CODMOEDA"));
		// compareTo ignores scale, so 97.5 and 97.50 are treated as equal. When the fee differs
		// and was not updated, the error reports both fees; any other mismatch reports both
		// values.
		if (vlrParcela.compareTo(BigDecimal.valueOf(vlrBaixa)) != 0) {
			if (taxaDivergente && !atualizarTaxa) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00126",
						new Exception( I18nServerSideBundle.getString("msgValorTaxaDiferenteValorTitulo", ProcessamentoRetornoCartaoSPBean.class, taxaAdm, vlrTaxa) + "."));
			} else {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00125",
						new Exception( I18nServerSideBundle.getString("msgValorBaixaDiferenteValorTransacao", ProcessamentoRetornoCartaoSPBean.class, vlrBaixa, vlrParcela) + "."));
			}
		}

		// The total is set only after the value check has passed, immediately before the
		// settlement is executed.
		dadosBaixa.getValoresBaixa().setVlrTotal(vlrBaixa);

		baixaHelper.baixar(dadosBaixa);
	}

	/**
	 * Looks up an active ContaBancaria with up to three attempts, each made only when the previous
	 * one found nothing. First the raw number is tried. Next comes the number parsed as an
	 * integer, which drops leading zeros ("000123" becomes "123"). Last comes that integer
	 * followed by DIGITO_CONTA, or "0" when the digit is absent ("000123" with digit "4" becomes
	 * "1234"). A value that does not parse, including one too large for int, leaves the result
	 * empty. The lookup must find exactly one account that is neither exclusive nor of class X or
	 * Z.
	 */
	private void atualizarContaPorDadosArquivoBaixa(DadosBaixa dadosBaixa, Row row) throws Exception{
		
		FinderWrapper consulta;
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		

		// A layout without the NUM_CONTA_CORRENTE field returns null here, and that case is
		// rejected before any lookup.
		String numContaCorrente = row.getFieldValue("NUM_CONTA_CORRENTE");
		if(numContaCorrente == null){
			throw SKError.registry(TSLevel.ERROR, "FIN_E00529",
					new Exception("Não encontramos no layout uma conta na posição NUM_CONTA_CORRENTE."));
		}
		
		consulta = new FinderWrapper("ContaBancaria", "this.CODCTABCO = ? AND this.ATIVA = 'S'", new Object[] {numContaCorrente});
		Collection<DynamicVO> resultado = entityFacade.findByDynamicFinderAsVO(consulta);
		
		if(resultado.isEmpty()){
			try	{
				//Tentativa de interpretar o valor do arquivo como numérico e, 
				// em caso de não estar 100% preenchido
				//tente consultar a conta removendo os 0 (zeros) restantes.
				numContaCorrente = String.valueOf( Integer.parseInt( numContaCorrente ) );
				consulta = new FinderWrapper("ContaBancaria", "this.CODCTABCO = ? AND this.ATIVA = 'S'", new Object[] {numContaCorrente});
				resultado = entityFacade.findByDynamicFinderAsVO(consulta);
			} catch (Exception e) {/* numero não é numerico*/}
		}
		if(resultado.isEmpty()){
			try	{
				//Tentativa de consultar a conta com o DIGITO_CONTA concatenado
				//(usa "0" quando o dígito não vem preenchido)
				String digContaCorrente = row.getFieldValue("DIGITO_CONTA");
				// The literal text "null" is treated like an empty or missing digit.
				if (digContaCorrente == null || "null".equals(digContaCorrente) || "".equals(digContaCorrente))
					digContaCorrente = "0";
					
				numContaCorrente = String.valueOf( Integer.parseInt( numContaCorrente ) ) + digContaCorrente;
				consulta = new FinderWrapper("ContaBancaria", "this.CODCTABCO = ? AND this.ATIVA = 'S'", new Object[] {numContaCorrente});
				resultado = entityFacade.findByDynamicFinderAsVO(consulta);
			} catch (Exception e) {/* numero não é numerico*/}
		}
		if(resultado.isEmpty()){
			throw SKError.registry(TSLevel.ERROR, "FIN_E00135",
					new Exception("A conta bancária não existe ou se encontra inativa."));
		}
		if(resultado.size() > 1){
			throw SKError.registry(TSLevel.ERROR, "FIN_E00136",
					new Exception("Existe mais de uma conta bancária cadastrada com este número."));
		}
		DynamicVO contaBancariaVO = (DynamicVO)resultado.iterator().next();
		
		if("S".equals(contaBancariaVO.asString("EXCLUSIVA"))){
			throw SKError.registry(TSLevel.ERROR, "FIN_E00137",
					new Exception("A conta bancária não pode ser exclusiva."));
		}else if("X".equals(contaBancariaVO.asString("CLASSE")) || "Z".equals(contaBancariaVO.asString("CLASSE"))){
			throw SKError.registry(TSLevel.ERROR, "FIN_E00138",
					new Exception("A conta bancária não pode ser do tipo Conta Caixa."));
		} else {
			// The company, internal account code and bank all come from the matched account,
			// replacing the request values used in the other path.
			dadosBaixa.getDadosAdicionais().setCodEmpresa(contaBancariaVO.asBigDecimal("CODEMP"));
			dadosBaixa.getDadosBancarios().setCodConta(contaBancariaVO.asBigDecimal("CODCTABCOINT"));
			dadosBaixa.getDadosBancarios().setCodBanco(contaBancariaVO.asBigDecimal("CODBCO"));
		}
	}

	/**
	 * Creates the log header and reads the generated NULRC back onto the Log, so it must run
	 * before gravarItemLog and before the response is built.
	 */
	private void gravarLog(EntityFacade dwfFacade, Log log) throws Exception {
		DynamicVO logVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogProcessamentoCartao");
		logVO.setProperty("TIPO", log.tipo);
		logVO.setProperty("DHPROC", log.dtProcessamento);
		logVO.setProperty("NOMEARQ", log.nomeArquivo);
		logVO.setProperty("CODUSU", log.codUsu);
		dwfFacade.createEntity("LogProcessamentoCartao", (EntityVO) logVO);
		log.nuRlc = logVO.asBigDecimal("NULRC");
	}

	/**
	 * Writes each item under its Log's NULRC, reached through the back-reference set by
	 * addItemLog. The message is stored as a char array, and an empty or missing message is stored
	 * as null.
	 */
	private void gravarItemLog(EntityFacade dwfFacade, Collection<ItemLog> itens) throws Exception {
		for (ItemLog item : itens) {
			char[] mensagem = null;
			String msg = item.msg;
			if (StringUtils.getEmptyAsNull(msg) != null) {
				mensagem = new char[ msg.length()];
				msg.getChars(0, msg.length(), mensagem, 0);
			}
			DynamicVO itemLogVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemLogProcessamentoCartao");
			itemLogVO.setProperty("NULRC", item.log.nuRlc);
			itemLogVO.setProperty("NROLINHA", BigDecimal.valueOf(item.nroLinha));
			itemLogVO.setProperty("CODMSG", item.codMsg);
			itemLogVO.setProperty("MSG", mensagem);
			itemLogVO.setProperty("DTMOV", item.dtTransacao);
			itemLogVO.setProperty("VLRTRANSACAO", item.vlrTransacao);
			itemLogVO.setProperty("VLRPARCELA", item.vlrParcela);
			itemLogVO.setProperty("NUFIN", item.nuFin);
			itemLogVO.setProperty("NUMNSU", item.numNSU);
			dwfFacade.createEntity("ItemLogProcessamentoCartao", (EntityVO) itemLogVO);
		}
	}

	/**
	 * The file is taken from the parent HTTP session under the key chaveArquivo and must be there.
	 * previa is true only for the exact value "S".
	 */
	private ProcessamentoParam buildProcessamentoParam(JsonObject requestBody)
			throws Exception {
		
		String chaveArquivo = JsonUtils.getString(requestBody, "chaveArquivo");
		HttpSession session = MGESession.getSessaoPai( ServiceContext.getCurrent().getHttpRequest().getSession() );
		FileItem arquivo = (FileItem) session.getAttribute(chaveArquivo);

		if (arquivo == null) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00127",
					new Exception(I18nServerSideBundle.getString("msgArquivoNaoEncontrado", ProcessamentoRetornoCartaoSPBean.class) + "."));
		}
		
		ProcessamentoParam param = new ProcessamentoParam();
		param.previa = "S".equals(JsonUtils.getString(requestBody, "previa"));
		param.codEmpBaixa = JsonUtils.getBigDecimal(requestBody, "codEmpBaixa");
		param.codContaBaixa = JsonUtils.getBigDecimal(requestBody, "codContaBaixa");
		param.codTipOperBaixa = JsonUtils.getBigDecimal(requestBody, "codTipOperBaixa");
		param.codLancBaixa = JsonUtils.getBigDecimal(requestBody, "codLancBaixa");
		param.nuArc = JsonUtils.getBigDecimal(requestBody, "nuArc");
		param.atualizaTaxa = JsonUtils.getBoolean(requestBody, "atualizaTaxa");
		param.baixarComDtPagto = JsonUtils.getBoolean(requestBody, "baixarComDtPagto");
		param.nomeArquivo = arquivo.getName();
		param.arquivo = arquivo;
		param.priorizarContaEmpresaArquivoBaixa = JsonUtils.getBoolean(requestBody, "priorizarContaEmpresaArquivoBaixa");
		
		return param;
						
	}

	/**
	 * Checks the company, account, operation type and launch code in that order and reports only
	 * the first one missing. The check runs even when the account will come from the file.
	 */
	private void validarDadosBaixa(ProcessamentoParam param) throws Exception {

		if (param.codEmpBaixa == null) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00128",
					new Exception(I18nServerSideBundle.getString("msgEmpresaBaixaObrigatoria", ProcessamentoRetornoCartaoSPBean.class) + "."));
		} else if (param.codContaBaixa == null) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00129",
					new Exception(I18nServerSideBundle.getString("msgContaBaixaObrigatoria", ProcessamentoRetornoCartaoSPBean.class) + "."));
		} else if (param.codTipOperBaixa == null) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00130",
					new Exception(I18nServerSideBundle.getString("msgTipoOpercaoBaixaObrigatoria", ProcessamentoRetornoCartaoSPBean.class) + "."));
		} else if (param.codLancBaixa == null) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00131",
					new Exception(I18nServerSideBundle.getString("msgLancamentoObrigatorio", ProcessamentoRetornoCartaoSPBean.class) + "."));
		}
	}

	/**
	 * The layout code nuArc is required before ProcessadorArquivosTXT can parse the file.
	 */
	private void validarArquivo(ProcessamentoParam param) throws Exception {
		if (param.nuArc == null) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00132",
					new Exception(I18nServerSideBundle.getString("msgLayoutConfigObrigatorio", ProcessamentoRetornoCartaoSPBean.class) + "."));
		} else if (param.arquivo == null) {
			throw SKError.registry(TSLevel.ERROR, "FIN_E00133",
					new Exception(I18nServerSideBundle.getString("msgArquivoNaoEncontrado", ProcessamentoRetornoCartaoSPBean.class) + "."));
		}
	}

	/**
	 * Holds the request options, read once in buildProcessamentoParam and passed to every later
	 * step.
	 */
	private static class ProcessamentoParam {
		private boolean previa;
		private BigDecimal codEmpBaixa;
		private BigDecimal codContaBaixa;
		private BigDecimal codTipOperBaixa;
		private BigDecimal codLancBaixa;
		private BigDecimal nuArc;
		private String nomeArquivo;
		private FileItem arquivo;
		private boolean atualizaTaxa;
		private boolean baixarComDtPagto;
		private boolean priorizarContaEmpresaArquivoBaixa;
	}

	/**
	 * Log header plus its items in insertion order. Separate counters number the warnings and the
	 * errors.
	 */
	private static class Log {
		private BigDecimal nuRlc;
		private String tipo;
		private Timestamp dtProcessamento;
		private String nomeArquivo;
		private BigDecimal codUsu;
		private Collection<ItemLog> itensLog = new LinkedList<ItemLog>(); 
		private int numErro;
		private int numAviso;

		public Log() {}

		/**
		 * Gives each item a code made of its type and a running count per type; for example a
		 * first warning, an error and then a second warning get "A1", "E1", "A2".
		 */
		private void addItemLog(ItemLog item) {
			if (ItemLog.LOG_AVISO.equals(item.tipoLog)) {
				numAviso++;
				item.codMsg = item.tipoLog + numAviso;
			} else if (ItemLog.LOG_ERRO.equals(item.tipoLog)) {
				numErro++;
				item.codMsg = item.tipoLog + numErro;
			}
			item.log = this;
			itensLog.add(item);
		}

		private boolean isEmpty() {
			return itensLog.isEmpty();
		}

		@SuppressWarnings("unused")
		private void clear() {
			itensLog.clear();
		}

	}

	/**
	 * A single log line. Both constructors default it to error type, and success paths switch it
	 * to LOG_AVISO.
	 */
	private static class ItemLog {
		private final static String LOG_AVISO = "A";
		private final static String LOG_ERRO = "E";
		/**
		 * Back-reference set by addItemLog, through which gravarItemLog reaches the header's
		 * NULRC.
		 */
		private Log log;
		private int nroLinha;
		private String codMsg;
		private String msg;
		private Timestamp dtTransacao;
		private BigDecimal vlrTransacao;
		private BigDecimal vlrParcela;
		private BigDecimal nuFin;
		private String numNSU;
		private String tipoLog;

		public ItemLog(int nroLinha) {
			this(nroLinha, null);
		}

		public ItemLog(int nroLinha, String msg) {
			this.nroLinha = nroLinha;
			this.msg = msg;
			this.tipoLog = ItemLog.LOG_ERRO;
		}

	}

}
