package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.helper.ImpressaoAutorizacaoCreditoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.ControleNumeracaoVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AcertoFreteVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AdiantamentoBaixaFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.ParceiroHellper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Services de financeiro com métodos referente a operações de crédito
 */
public class OperacoesCreditoSPBean implements SessionBean {

	/**
	 * Keys of the global parameters that configure credit operations, read through ParameterUtils
	 * or MGECoreParameter by the methods below.
	 */
	private static final String PARAMETRO_NATUREZA_RECEITA = "fin.autorizacao.credito.natureza.receita";
	private static final String PARAMETRO_NATUREZA_DESPESA = "fin.autorizacao.credito.natureza.despesa";
	private static final String PARAMETRO_CONTA = "fin.autorizacao.credito.conta";
	private static final String PARAMETRO_TIPO_TITULO = "fin.autorizacao.credito.tiptitulo";
	private static final String PARAMETRO_DIA_PGTO_FORNEC = "fin.autorizacao.credito.diaspgtofornec";
	private static final String PARAMETRO_TOP_DESPESA = "fin.autorizacao.credito.topdespesa";
	private static final String PARAMETRO_TOP_RECEITA = "fin.autorizacao.credito.topreceita";
	private static final String PARAMETRO_ACEITA_VENDA_RETROATIVA = "fin.autorizacao.credito.aceitavendaretroativa";
	private static final String PARAMETRO_FILTRA_NEGOCIACAO = "fin.autorizacao.credito.filtratiponegociacao";
	private static final String PARAMETRO_TX_JUROS_ANTECIPACAO = "fin.autorizacao.credito.taxa.antecipacao";
	/**
	 * When true, non-card authorizations are created as provisional titles (PROVISAO 'S', NUMNOTA
	 * zero) that confirmarOperacaoCredito later finalizes; card authorizations are always created
	 * final.
	 */
	private static final String PARAMETRO_OPER_CRED_PROVIS = "mge.fin.oper.credito.provisao";
	/**
	 * Tolerance in days used by buildNegociacaoComFiltro when comparing a negotiation type's own
	 * first due date with the requested one.
	 */
	private static final String PARAMETRO_QTD_DIAS_PRIM_VENCT = "fin.dias.tolerancia.pri.vcto.autorizacao.credito";

	/**
	 * Whitelist for salvarConfiguracoesCredito: any key outside these twelve makes the whole save
	 * fail before anything is written. getConfiguracoesCredito reports ten of them, leaving out
	 * the provision flag and the tolerance days.
	 */
	private static final Collection<String> PARAMETROS_CONFIGURACAO_CREDITO = Arrays.asList(
			PARAMETRO_NATUREZA_RECEITA, PARAMETRO_NATUREZA_DESPESA, PARAMETRO_CONTA, PARAMETRO_TIPO_TITULO,
			PARAMETRO_DIA_PGTO_FORNEC, PARAMETRO_TOP_DESPESA, PARAMETRO_TOP_RECEITA,
			PARAMETRO_ACEITA_VENDA_RETROATIVA, PARAMETRO_FILTRA_NEGOCIACAO, PARAMETRO_TX_JUROS_ANTECIPACAO,
			PARAMETRO_OPER_CRED_PROVIS, PARAMETRO_QTD_DIAS_PRIM_VENCT);

	/**
	 * Container context kept by setSessionContext; throwExceptionRollingBack uses it to mark the
	 * transaction rollback-only.
	 */
	private SessionContext context;
	/**
	 * Per-call state: incluirAutorizacaoCredito sets it from the 'modoB2B' attribute before
	 * calling verificarSituacaoCliente, which reads it to refuse overdue clients outright and to
	 * replace detailed refusal messages with a generic one.
	 */
	private boolean autorizacaoViaB2B;

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Remove as autorizações de crédito cujos números foram informados. Mais
	 * especificamente, remove as autorizações especificadas bem como seus
	 * respectivos títulos.
	 * 
	 * @throws MGEModelException
	 */
	public void removerAutorizacaoCredito(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			// The 'autorizacoes' element is required; each child must carry a 'nuAcerto' attribute
			// naming one authorization.
			Element autorizacoes = ctx.getRequestBody().getChild("autorizacoes");
			if (autorizacoes == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00319",
						new IllegalArgumentException(I18nServerSideBundle.getString(
								"ehNecessarioInforTagAutor", OperacoesCreditoSPBean.class)));
			}

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// A JapeSession is opened before any entity removal and closed in finally, whether the
			// loop completes or fails.
			hnd = JapeSession.open();

			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// Selects only provisional titles (PROVISAO 'S') with a non-zero RECDESP linked to the
			// authorization, so confirmed titles are left untouched; the statement is prepared
			// once and re-executed per authorization.
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" 	FIN.NUFIN,");
			sql.append(" 	FRE.NUACERTO,");
			sql.append(" 	FRE.SEQUENCIA");
			sql.append(" FROM TGFFIN FIN");
			sql.append(" 	INNER JOIN TGFFRE FRE ON(FRE.NUFIN = FIN.NUFIN)");
			sql.append(" WHERE");
			sql.append(" 	FIN.PROVISAO = 'S' AND");
			sql.append(" 	FIN.RECDESP <> 0 AND");
			sql.append(" 	FRE.NUACERTO = ?");
			PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
			ResultSet rs = null;

			Collection<Element> autorizacoesList = autorizacoes.getChildren();
			Iterator<Element> ite = autorizacoesList.iterator();
			while (ite.hasNext()) {
				Element autorizacao = ite.next();

				// A child without 'nuAcerto' aborts the whole request.
				BigDecimal nuAcertoReq = XMLUtils.getRequiredAttributeAsBigDecimal(autorizacao, "nuAcerto");
				pstm.setBigDecimal(1, nuAcertoReq);

				rs = pstm.executeQuery();
				while (rs.next()) {
					BigDecimal nuFin = rs.getBigDecimal(1);
					BigDecimal nuAcerto = rs.getBigDecimal(2);
					BigDecimal sequencia = rs.getBigDecimal(3);

					// The link row is removed before the title it references, using the composite
					// key (NUACERTO, SEQUENCIA) read from the same result row.
					dwfFacade.removeEntity("AcertoFrete", new Object[] { nuAcerto, sequencia });
					dwfFacade.removeEntity("Financeiro", new Object[] { nuFin});
				}
			}
		} catch (Exception e) {
			// Marks the container transaction rollback-only and rethrows, so removals made for
			// earlier children are not committed either.
			throwExceptionRollingBack(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Confirma uma operação de crédito estabelecendo a data de movimentação do
	 * bordero, a datas de vencimento e de negociação de seus títulos e o nº de
	 * contrato.
	 * 
	 * @throws MGEModelException
	 */
	public void confirmarOperacaoCredito(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			Element autorizacoes = ctx.getRequestBody().getChild("autorizacoes");
			if (autorizacoes == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00320",
						new IllegalArgumentException(I18nServerSideBundle.getString(
								"ehNecessarioInforTagAutor", OperacoesCreditoSPBean.class)));
			}

			// Bordero number and movement date apply to every authorization in the request and are
			// written to all of their titles.
			BigDecimal nroBordero = XMLUtils.getRequiredAttributeAsBigDecimal(autorizacoes, "nroBordero");
			Timestamp dtMovimentacao = XMLUtils.getRequiredAttributeAsTimestamp(autorizacoes, "dtMovimentacao");
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			hnd = JapeSession.open();

			@SuppressWarnings("unchecked")
			Collection<FinanceiroVO> borderos = dwfFacade.findByDynamicFinderAsVO(
					new FinderWrapper("Financeiro", "this.NUMBOR = ?", new Object[] { nroBordero }), FinanceiroVO.class);

			// If the bordero already has titles, the movement date must match the DHMOV of the
			// first one found, keeping one date per bordero; a bordero number with no titles skips
			// this check.
			if (!borderos.isEmpty()) {
				FinanceiroVO finVO = borderos.iterator().next();
				if (!dtMovimentacao.equals(finVO.getDHMOV())) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00321",
							new IllegalArgumentException(I18nServerSideBundle.getString(
									"dataMovInformNaoConfereComItensBordero", OperacoesCreditoSPBean.class)));
				}
			}

			// Direct JDBC is opened only after the bordero check; the finally block closes it only
			// when it was opened.
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// Rows come ordered by DESDOBRAMENTO so the loops below meet the first parcel first
			// and can push each later parcel one month after the previous one.
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" 	FIN.NUFIN");
			sql.append(" FROM TGFFIN FIN");
			sql.append(" 	INNER JOIN TGFFRE FRE ON(FRE.NUFIN = FIN.NUFIN)");
			sql.append(" WHERE");
			sql.append(" 	FIN.PROVISAO = 'S' AND");
			sql.append(" 	FIN.RECDESP <> 0 AND");
			sql.append(" 	FRE.NUACERTO = ?");
			sql.append(" ORDER BY FIN.DESDOBRAMENTO");
			PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
			ResultSet rs = null;

			@SuppressWarnings("unchecked")
			Collection<Element> autorizacoesList = autorizacoes.getChildren();

			// Required weekday value in Calendar.DAY_OF_WEEK numbering (Sunday = 1), used when a
			// single supplier title has its due date shifted.
			BigDecimal diaPgtoFornec = (BigDecimal) ParameterUtils.getParameter(PARAMETRO_DIA_PGTO_FORNEC);
			if (diaPgtoFornec == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00322",
						new IllegalArgumentException(I18nServerSideBundle.getString(
								"NaoExistDiaPgtoFornecConfigOperAutorCred", OperacoesCreditoSPBean.class)));
			}

			// May be null; validarNovaDtNegociacao treats null as not accepting earlier
			// negotiation dates.
			Boolean aceitaVendaRetroativa = (Boolean) ParameterUtils.getParameter(PARAMETRO_ACEITA_VENDA_RETROATIVA);

			// One timestamp for DTALTER on every title changed in this call.
			Timestamp agora = new Timestamp(System.currentTimeMillis());

			Iterator<Element> ite = autorizacoesList.iterator();
			while (ite.hasNext()) {
				Element autorizacao = ite.next();

				// Each authorization child must carry NUACERTO, DTVENCIMENTO, DTNEGOCIACAO,
				// NUMNOTA and CODEMP as child elements; the first missing one aborts the request
				// with its own error code and the authorization number in the message.
				BigDecimal nuAcerto = XMLUtils.getContentAsBigDecimal(autorizacao.getChild("NUACERTO"));
				if (nuAcerto == null) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00323",
							new IllegalArgumentException(I18nServerSideBundle.getString(
									"ehNecessarioInformNroAutorizacao", OperacoesCreditoSPBean.class)));
				}

				Timestamp novaPrimeiraDtVencimento = XMLUtils.getContentAsTimeStamp(autorizacao.getChild("DTVENCIMENTO"));
				if (novaPrimeiraDtVencimento == null) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00324",
							new IllegalArgumentException(I18nServerSideBundle.getString(
									"ehNecessarioInformCampoDataVencPraAutoriz", OperacoesCreditoSPBean.class)
									+ "'" + nuAcerto + "'!"));
				}

				Timestamp novaDtNegociacao = XMLUtils.getContentAsTimeStamp(autorizacao.getChild("DTNEGOCIACAO"));
				if (novaDtNegociacao == null) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00325",
							new IllegalArgumentException(I18nServerSideBundle.getString(
									"ehNecessarioInformCampoDataVendaPraAutoriz", OperacoesCreditoSPBean.class)
									+ " '" + nuAcerto + "'!"));
				}

				BigDecimal nroContrato = XMLUtils.getContentAsBigDecimal(autorizacao.getChild("NUMNOTA"));
				if (nroContrato == null) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00326",
							new IllegalArgumentException(I18nServerSideBundle.getString(
									"ehNecessarioInformCampoNroContratoPraAutor", OperacoesCreditoSPBean.class)
									+ " '" + nuAcerto + "'!"));
				}

				BigDecimal codEmpresa = XMLUtils.getContentAsBigDecimal(autorizacao.getChild("CODEMP"));
				if (codEmpresa == null) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00327",
							new IllegalArgumentException(I18nServerSideBundle.getString(
									"ehNecessarioInformCampoEmpPraAutor", OperacoesCreditoSPBean.class)
									+ " '" + nuAcerto + "'!"));
				}

				// Reuses the prepared statement to fetch this authorization's provisional titles.
				pstm.setBigDecimal(1, nuAcerto);
				rs = pstm.executeQuery();

				// Titles with RECDESP -1 go to the supplier list; everything else, including a
				// null RECDESP, goes to the client list. Both lists keep the DESDOBRAMENTO order
				// of the query.
				Collection<PersistentLocalEntity> financeirosCliente = new ArrayList<PersistentLocalEntity>();
				Collection<PersistentLocalEntity> financeirosFornecedor = new ArrayList<PersistentLocalEntity>();
				while (rs.next()) {
					BigDecimal nuFin = rs.getBigDecimal(1);

					PersistentLocalEntity financeiroEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", nuFin);
					DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
					BigDecimal recDesp = (BigDecimal) financeiroVO.getProperty("RECDESP");
					if ((recDesp != null) && (recDesp.intValue() == -1)) {
						financeirosFornecedor.add(financeiroEntity);
					} else {
						financeirosCliente.add(financeiroEntity);
					}
				}

				// A single supplier title is rescheduled against the client's first title; several
				// supplier titles are rescheduled as a chain of monthly parcels, like the client
				// titles further down.
				if (financeirosFornecedor.size() == 1) {
					PersistentLocalEntity financeiroFornecedorEntity = financeirosFornecedor.iterator().next();
					DynamicVO financeiroFornecedorVO = (DynamicVO) financeiroFornecedorEntity.getValueObject();
					Timestamp dtNegociacao = (Timestamp) financeiroFornecedorVO.getProperty("DTNEG");
					Timestamp dtVencimento = (Timestamp) financeiroFornecedorVO.getProperty("DTVENC");

					PersistentLocalEntity financeiroClienteEntity = financeirosCliente.iterator().next();
					DynamicVO financeiroClienteVO = (DynamicVO) financeiroClienteEntity.getValueObject();

					// Without a supplier due date neither comparison below is possible, so
					// confirmation is refused.
					if (dtVencimento == null) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00329",
								new IllegalStateException("Não é possível confirmar a operação pois o título do "
										+ "fornecedor não possui data de vencimento!"));
					}

					// Supplier and first client title share a due date: the requested first due
					// date may keep or postpone it, never bring it forward, and when postponed the
					// supplier title takes exactly the new date.
					if (dtVencimento.equals(financeiroClienteVO.getProperty("DTVENC"))) {
						if (!novaPrimeiraDtVencimento.equals(dtVencimento)) {
							// Bringing the first due date forward is refused, with the current
							// date shown as dd/MM/yyyy in the message.
							if (novaPrimeiraDtVencimento.compareTo(dtVencimento) < 0) {
								@SuppressWarnings("deprecation")
								SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
								throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00328",
										new IllegalArgumentException(
												"Data de vencimento da primeira parcela da autorização '"
														+ nuAcerto
														+ "' não pode ser menor que '"
														+ dtFormat.format(dtVencimento) + "'."));
							} else {
								financeiroFornecedorVO.setProperty("DTVENC", novaPrimeiraDtVencimento);
							}
						}
					} else {
						// Due dates differ: only a change of negotiation date matters here. The
						// supplier due date is moved by the day difference TimeUtils reports
						// between old and new negotiation dates, then pushed forward to the
						// configured payment weekday, or kept if it already falls on it.
						if (!novaDtNegociacao.equals(dtNegociacao)) {
							validarNovaDtNegociacao(aceitaVendaRetroativa, novaDtNegociacao, nuAcerto,
									financeiroFornecedorVO);

							// The difference is computed before the new date is written, because
							// DTNEG on the VO still holds the old negotiation date.
							int diferencaDtNeg = TimeUtils.getDifference(dtNegociacao, novaDtNegociacao);

							GregorianCalendar calNovaDtVencimento = new GregorianCalendar();
							calNovaDtVencimento.setTime(dtVencimento);
							calNovaDtVencimento.add(Calendar.DAY_OF_MONTH, diferencaDtNeg);
							financeiroFornecedorVO.setProperty(
									"DTVENC",
									new Timestamp(getProxDiaPagamentoFornecedor(
											calNovaDtVencimento.getTimeInMillis(), diaPgtoFornec.intValue())));
						}
					}

					// Written to the supplier title in both branches: it stops being provisional
					// and takes company, negotiation date, contract number, bordero and movement
					// date from the request.
					financeiroFornecedorVO.setProperty("CODEMP", codEmpresa);
					financeiroFornecedorVO.setProperty("PROVISAO", "N");
					financeiroFornecedorVO.setProperty("DTNEG", novaDtNegociacao);
					financeiroFornecedorVO.setProperty("NUMNOTA", nroContrato);
					financeiroFornecedorVO.setProperty("NUMBOR", nroBordero);
					if (dtMovimentacao != null) {
						financeiroFornecedorVO.setProperty("DHMOV", dtMovimentacao);
					}
					financeiroFornecedorVO.setProperty("DTALTER", agora);
					financeiroFornecedorEntity.setValueObject((EntityVO) financeiroFornecedorVO);
				} else {
					// Chain rescheduling: the first parcel may not move earlier; if it moves
					// later, every following parcel is set one month after the previous one. If
					// the first parcel already has the requested date, no due date in the list is
					// changed.
					boolean primeiraParcelaGerada = false;
					boolean dtPrimeiraParcelaAlterada = true;
					Timestamp dtVencDestaParcela = new Timestamp(novaPrimeiraDtVencimento.getTime());
					for (PersistentLocalEntity entity : financeirosFornecedor) {
						DynamicVO financeiroFornecedorVO = (DynamicVO) entity.getValueObject();

						if (dtPrimeiraParcelaAlterada) {
							if (!primeiraParcelaGerada) {
								Timestamp dtVencimento = (Timestamp) financeiroFornecedorVO.getProperty("DTVENC");
								Timestamp dtNegociacao = (Timestamp) financeiroFornecedorVO.getProperty("DTNEG");

								// The negotiation date is validated only against the first parcel
								// of the chain.
								if (!novaDtNegociacao.equals(dtNegociacao)) {
									validarNovaDtNegociacao(aceitaVendaRetroativa, novaDtNegociacao, nuAcerto,
											financeiroFornecedorVO);
								}

								if (!novaPrimeiraDtVencimento.equals(dtVencimento)) {
									if (novaPrimeiraDtVencimento.compareTo(dtVencimento) < 0) {
										@SuppressWarnings("deprecation")
										SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
										throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00328",
												new IllegalArgumentException(
														"Data de vencimento da primeira parcela da autorização '"
																+ nuAcerto
																+ "' não pode ser menor que '"
																+ dtFormat.format(dtVencimento) + "'."));
									} else {
										financeiroFornecedorVO.setProperty("DTVENC", novaPrimeiraDtVencimento);
										primeiraParcelaGerada = true;
									}
								} else {
									// An unchanged first due date switches rescheduling off for
									// the rest of this list.
									dtPrimeiraParcelaAlterada = false;
								}
							} else if (primeiraParcelaGerada) {
								// Example: first parcel moved to 10/05 gives 10/06 for the second
								// and 10/07 for the third, whatever dates they had before.
								dtVencDestaParcela.setTime(TimeUtils.add(dtVencDestaParcela.getTime(), 1,
										Calendar.MONTH));
								financeiroFornecedorVO.setProperty("DTVENC", dtVencDestaParcela);
							}
						}

						financeiroFornecedorVO.setProperty("CODEMP", codEmpresa);
						financeiroFornecedorVO.setProperty("PROVISAO", "N");
						financeiroFornecedorVO.setProperty("DTNEG", novaDtNegociacao);
						financeiroFornecedorVO.setProperty("NUMNOTA", nroContrato);
						financeiroFornecedorVO.setProperty("NUMBOR", nroBordero);
						if (dtMovimentacao != null) {
							financeiroFornecedorVO.setProperty("DHMOV", dtMovimentacao);
						}
						financeiroFornecedorVO.setProperty("DTALTER", agora);
						entity.setValueObject((EntityVO) financeiroFornecedorVO);
					}
				}

				// Client titles get the same chain rescheduling with their own flags, but without
				// negotiation date validation.
				boolean primeiraParcelaGerada = false;
				boolean dtPrimeiraParcelaAlterada = true;
				Timestamp dtVencDestaParcela = new Timestamp(novaPrimeiraDtVencimento.getTime());
				for (PersistentLocalEntity entity : financeirosCliente) {
					DynamicVO financeiroClienteVO = (DynamicVO) entity.getValueObject();

					if (dtPrimeiraParcelaAlterada) {
						if (!primeiraParcelaGerada) {
							Timestamp dtVencimento = (Timestamp) financeiroClienteVO.getProperty("DTVENC");
							if (!novaPrimeiraDtVencimento.equals(dtVencimento)) {
								if (novaPrimeiraDtVencimento.compareTo(dtVencimento) < 0) {
									@SuppressWarnings("deprecation")
									SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
									throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00328",
											new IllegalArgumentException(
													"Data de vencimento da primeira parcela da autorização '"
															+ nuAcerto
															+ "' não pode ser menor que '"
															+ dtFormat.format(dtVencimento) + "'."));
								} else {
									financeiroClienteVO.setProperty("DTVENC", novaPrimeiraDtVencimento);
									primeiraParcelaGerada = true;
								}
							} else {
								dtPrimeiraParcelaAlterada = false;
							}
						} else if (primeiraParcelaGerada) {
							dtVencDestaParcela.setTime(TimeUtils.add(dtVencDestaParcela.getTime(), 1,
									Calendar.MONTH));
							financeiroClienteVO.setProperty("DTVENC", dtVencDestaParcela);
						}
					}

					// As with the supplier titles, each client title leaves provisional state and
					// takes the request's company, dates, contract and bordero.
					financeiroClienteVO.setProperty("CODEMP", codEmpresa);
					financeiroClienteVO.setProperty("PROVISAO", "N");
					financeiroClienteVO.setProperty("DTNEG", novaDtNegociacao);
					financeiroClienteVO.setProperty("NUMNOTA", nroContrato);
					financeiroClienteVO.setProperty("NUMBOR", nroBordero);
					if (dtMovimentacao != null) {
						financeiroClienteVO.setProperty("DHMOV", dtMovimentacao);
					}
					financeiroClienteVO.setProperty("DTALTER", agora);
					entity.setValueObject((EntityVO) financeiroClienteVO);
				}
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Refuses a new negotiation date earlier than the title's current DTNEG unless the
	 * retroactive-sale parameter is TRUE; a null title skips the check, and equal or later dates
	 * always pass.
	 */
	private void validarNovaDtNegociacao(Boolean aceitaVendaRetroativa, Timestamp novaDtNegociacao,
			BigDecimal nuAcerto, DynamicVO financeiroVO) throws Exception {
		if (financeiroVO != null) {
			Timestamp dtNegociacao = (Timestamp) financeiroVO.getProperty("DTNEG");

			if (((aceitaVendaRetroativa == null) || !aceitaVendaRetroativa.booleanValue())
					&& (novaDtNegociacao.compareTo(dtNegociacao) < 0)) {
				@SuppressWarnings("deprecation")
				SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
				throw I18nServerSideBundle.buildIllegalArgumentException("dataVendaAutorizNaoPdSerMenorQDtNegoc",
						OperacoesCreditoSPBean.class, new Object[] { nuAcerto, dtFormat.format(dtNegociacao) });
			}
		}
	}

	/**
	 * Busca as autorizações de crédito de acordo com o critério informado.
	 * 
	 * Para cada autorização são retornados: número da autorização (NUACERTO),
	 * código e nome do cliente (CODPARC, NOMEPARC), débito do cliente
	 * (DEBITOCLIENTE), menores datas de vencimento e de negociação
	 * (DTVENCIMENTO, DTNEGOCIACAO), empresa (CODEMP, NOMEEMP), histórico
	 * (HISTORICO) e borderô (NUMBOR).
	 * 
	 * Havendo título provisionado do fornecedor, é retornado o débito do
	 * fornecedor (DEBITOFORNECEDOR); o código e o nome do fornecedor
	 * (CODFORNEC, NOMEFORNEC) só são retornados quando o atributo
	 * 'trazerFornecedor' for verdadeiro.
	 * 
	 * @throws MGEModelException
	 */
	public void buscarAutorizacoes(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbcWrapper = null;

		try {
			Element criterio = ctx.getRequestBody().getChild("criterio");
			if (criterio == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00330",
						new IllegalArgumentException(I18nServerSideBundle.getString(
								"ehNecessarioInformTagCriterio", OperacoesCreditoSPBean.class)));
			}

			// All filters are optional except 'provisao', which selects provisional ('S') or
			// confirmed titles.
			BigDecimal codFornecedor = XMLUtils.getAttributeAsBigDecimal(criterio, "codFornecedor");
			Timestamp dtInicio = XMLUtils.getAttributeAsTimestamp(criterio, "dtInicio");
			Timestamp dtFim = XMLUtils.getAttributeAsTimestamp(criterio, "dtFim");
			BigDecimal codCliente = XMLUtils.getAttributeAsBigDecimal(criterio, "codCliente");
			BigDecimal nroAutorizacao = XMLUtils.getAttributeAsBigDecimal(criterio, "nroAutorizacao");
			BigDecimal numBordero = XMLUtils.getAttributeAsBigDecimal(criterio, "numBordero");
			BigDecimal numContrato = XMLUtils.getAttributeAsBigDecimal(criterio, "numContrato");
			String provisao = XMLUtils.getRequiredAttributeAsString(criterio, "provisao");

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// Bind values are appended in the same order their placeholders are appended to the
			// SQL text.
			Collection params = new ArrayList();

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" 	FRE.NUACERTO,");
			sql.append(" 	PAR.CODPARC,");
			sql.append(" 	PAR.NOMEPARC,");
			// RECDESP is 1 for every row kept (see below), so DEBITO is the plain sum of the
			// client parcels; the MIN columns give the earliest due date, negotiation date and
			// company of the authorization.
			sql.append(" 	SUM(FIN.VLRDESDOB * FIN.RECDESP) DEBITO,");
			sql.append(" 	MIN(FIN.DTVENC),");
			sql.append(" 	MIN(FIN.DTNEG),");
			sql.append(" 	MIN(FIN.CODEMP),");
			sql.append(" 	EMP.RAZAOSOCIAL,");
			sql.append(" 	FIN.HISTORICO,");
			sql.append("    FIN.NUMBOR");
			sql.append(" FROM TGFFIN FIN");
			sql.append(" 	INNER JOIN TGFFRE FRE ON(FRE.NUFIN = FIN.NUFIN)");
			sql.append(" 	INNER JOIN TGFPAR PAR ON (PAR.CODPARC = FIN.CODPARC)");
			sql.append(" 	INNER JOIN TSIEMP EMP ON (EMP.CODEMP = FIN.CODEMP)");
			sql.append(" WHERE");

			// Each optional condition ends with AND; the mandatory PROVISAO condition always
			// follows, so the text never ends on a dangling AND.
			if (codCliente != null) {
				sql.append(" PAR.CODPARC = ? AND");
				params.add(codCliente);
			}

			if (dtInicio != null) {
				sql.append(" FIN.DTNEG >= ? AND");
				params.add(dtInicio);
			}

			if (dtFim != null) {
				sql.append(" FIN.DTNEG <= ? AND");
				params.add(dtFim);
			}

			if (nroAutorizacao != null) {
				sql.append(" FRE.NUACERTO = ? AND");
				params.add(nroAutorizacao);
			}

			if (numBordero != null) {
				sql.append(" FIN.NUMBOR = ? AND ");
				params.add(numBordero);
			}

			if (numContrato != null) {
				sql.append(" FIN.NUMNOTA = ? AND ");
				params.add(numContrato);
			}

			// Only client titles (RECDESP 1) are listed, and only for authorizations that also
			// have a supplier title (RECDESP -1).
			sql.append(" 	FIN.PROVISAO = ? AND");
			params.add(provisao);
			sql.append(" 	FIN.RECDESP = 1 AND");
			sql.append(" 	EXISTS(");
			sql.append(" 		SELECT 1 FROM TGFFRE FRE2");
			sql.append(" 			INNER JOIN TGFFIN FIN2 ON (FIN2.NUFIN = FRE2.NUFIN)");
			sql.append(" 		WHERE ");
			sql.append(" 			FRE2.NUACERTO = FRE.NUACERTO AND");
			sql.append(" 			FIN2.RECDESP = -1");

			// The supplier filter sits inside the EXISTS subquery, after the provisao placeholder
			// in the text, which is why its bind value is added last.
			if (codFornecedor != null) {
				sql.append(" AND FIN2.CODPARC = ?");
				params.add(codFornecedor);
			}

			sql.append(" 	)");
			// Grouping also by HISTORICO and NUMBOR means an authorization whose parcels differ in
			// either of them comes back as several rows.
			sql.append(" GROUP BY");
			sql.append(" 	FRE.NUACERTO,");
			sql.append(" 	PAR.CODPARC,");
			sql.append(" 	PAR.NOMEPARC,");
			sql.append(" 	EMP.RAZAOSOCIAL,");
			sql.append(" 	FIN.HISTORICO,");
			sql.append(" 	FIN.NUMBOR");
			sql.append(" ORDER BY MIN(FIN.DTNEG), FRE.NUACERTO");

			// The for loop with an empty body binds each collected value to consecutive
			// placeholders starting at 1.
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			int indice = 1;
			for (Iterator ite = params.iterator(); ite.hasNext(); pstm.setObject(indice++, ite.next())) {
			}

			ResultSet rs = pstm.executeQuery();

			@SuppressWarnings("deprecation")
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			Element autorizacoes = new Element("autorizacoes");

			double totalDebitos = 0;

			PreparedStatement pstmFornec = null;
			// 'trazerFornecedor' only controls whether supplier code and name are returned; the
			// supplier debit is returned whenever a provisional supplier title exists.
			boolean trazerFornec = XMLUtils.getAttributeAsBoolean(criterio, "trazerFornecedor");
			// Sums the authorization's provisional supplier titles per supplier; prepared once and
			// executed for each authorization row.
			StringBuffer sqlFornec = new StringBuffer();
			sqlFornec.append(" SELECT");
			sqlFornec.append(" 		MAX(FIN.NUFIN),");
			sqlFornec.append(" 		PAR.CODPARC,");
			sqlFornec.append(" 		PAR.NOMEPARC,");
			sqlFornec.append(" 		SUM(FIN.VLRDESDOB) DEBITO");
			sqlFornec.append(" FROM TGFFIN FIN");
			sqlFornec.append(" 		INNER JOIN TGFFRE FRE ON(FRE.NUFIN = FIN.NUFIN)");
			sqlFornec.append(" 		INNER JOIN TGFPAR PAR ON(PAR.CODPARC = FIN.CODPARC)");
			sqlFornec.append(" WHERE ");
			sqlFornec.append(" 		FIN.PROVISAO = 'S' AND");
			sqlFornec.append(" 		FIN.RECDESP = -1 AND");
			sqlFornec.append(" 		FRE.NUACERTO = ?");
			sqlFornec.append(" GROUP BY PAR.CODPARC, PAR.NOMEPARC");

			pstmFornec = jdbcWrapper.getPreparedStatementForSearch(sqlFornec.toString());

			while (rs.next()) {
				Element autorizacao = new Element("autorizacao");
				totalDebitos += rs.getBigDecimal(4).doubleValue();

				BigDecimal nuAcerto = rs.getBigDecimal(1);

				XMLUtils.addContentElement(autorizacao, "NUACERTO", nuAcerto);
				XMLUtils.addContentElement(autorizacao, "CODPARC", rs.getBigDecimal(2));
				XMLUtils.addContentElement(autorizacao, "NOMEPARC", rs.getString(3));
				XMLUtils.addContentElement(autorizacao, "DEBITOCLIENTE", rs.getBigDecimal(4));
				// Dates go out as dd/MM/yyyy text.
				XMLUtils.addContentElement(autorizacao, "DTVENCIMENTO", dtFormat.format(rs.getTimestamp(5)));
				XMLUtils.addContentElement(autorizacao, "DTNEGOCIACAO", dtFormat.format(rs.getTimestamp(6)));
				XMLUtils.addContentElement(autorizacao, "CODEMP", rs.getBigDecimal(7));
				XMLUtils.addContentElement(autorizacao, "NOMEEMP", rs.getString(8));
				XMLUtils.addContentElement(autorizacao, "HISTORICO", rs.getString(9));
				XMLUtils.addContentElement(autorizacao, "NUMBOR", rs.getString(10));

				if (pstmFornec != null) {
					pstmFornec.setBigDecimal(1, nuAcerto);
					ResultSet rsFornec = pstmFornec.executeQuery();
					// Only the first supplier row is used; DEBITOFORNECEDOR is sent as the string
					// form of the sum returned by the driver.
					if (rsFornec.next()) {
						if (trazerFornec) {
							XMLUtils.addContentElement(autorizacao, "CODFORNEC", rsFornec.getBigDecimal(2));
							XMLUtils.addContentElement(autorizacao, "NOMEFORNEC", rsFornec.getString(3));
						}
						XMLUtils.addContentElement(autorizacao, "DEBITOFORNECEDOR", rsFornec.getString(4));
					}
				}

				autorizacoes.addContent(autorizacao);
			}

			ctx.getBodyElement().addContent(autorizacoes);
		} catch (Exception e) {
			// Read-only method: failures are rethrown without marking the transaction for
			// rollback.
			MGEModelException.throwMe(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Gera as parcelas do crédito a partir do valor total e do tipo de
	 * negociação informados. Para cartão, o primeiro vencimento é calculado
	 * pelo prazo de pagamento do parceiro e a taxa do tipo de negociação é
	 * acrescida às parcelas.
	 * 
	 * @throws MGEModelException
	 */
	public void gerarParcelas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			// Computes a preview only: no title is written, and the parcels are returned as
			// 'parcela' elements with number, value and due date as text.
			Element dadosParcelamento = ctx.getRequestBody().getChild("dadosParcelamento");
			if (dadosParcelamento == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00331",
						new IllegalArgumentException(I18nServerSideBundle.getString(
								"ehNecessarioInformTagDadosParcelto", OperacoesCreditoSPBean.class)));
			}

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal valorTotal = XMLUtils.getRequiredAttributeAsBigDecimal(dadosParcelamento, "valorTotal");
			boolean isCartao = XMLUtils.getAttributeAsBoolean(dadosParcelamento, "isCartao");

			Element tipoNegociacao = dadosParcelamento.getChild("tipoNegociacao");
			// The negotiation type is loaded by its composite key, code plus the alteration
			// timestamp sent as text, so the exact version the caller picked is used.
			BigDecimal codTipoNegociacao = XMLUtils.getRequiredAttributeAsBigDecimal(tipoNegociacao,
					"codTipoNegociacao");
			String strDhAlterNegociacao = XMLUtils.getRequiredAttributeAsString(tipoNegociacao, "dhAlterNegociacao");
			Timestamp dhAlterNegociacao = TimeUtils.buildTimestamp(strDhAlterNegociacao);

			DynamicVO tipoNegociacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoNegociacao",
					new Object[] { codTipoNegociacao, dhAlterNegociacao });

			Element parcelas = new Element("parcelas");

			double taxaCartao = 0.0D;
			Timestamp dtVencimento = null;
			// Card case: the fee comes from TXPARCADM and the first due date is the negotiation
			// date plus the partner's PRAZOPAG days; zero or negative PRAZOPAG keeps the
			// negotiation date. Example: negotiation on 10/03 with PRAZOPAG 30 gives 09/04.
			if (isCartao) {
				taxaCartao = tipoNegociacaoVO.asDouble("TXPARCADM");

				Timestamp dataNegociacao = XMLUtils.getRequiredAttributeAsTimestamp(dadosParcelamento, "dataNegociacao");
				BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(dadosParcelamento, "codParc");

				DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParc });
				int prazoPagtoParceiro = parceiroVO.asInt("PRAZOPAG");

				if (prazoPagtoParceiro > 0) {
					Calendar calendar = new GregorianCalendar();
					calendar.setTimeInMillis(dataNegociacao.getTime());
					calendar.add(Calendar.DAY_OF_MONTH, prazoPagtoParceiro);
					dtVencimento = new Timestamp(calendar.getTime().getTime());
				} else {
					dtVencimento = new Timestamp(dataNegociacao.getTime());
				}
			} else {
				// Without card the first due date is taken as sent.
				String strDtVencimento = XMLUtils.getRequiredAttributeAsString(dadosParcelamento, "dtVencimento");
				dtVencimento = TimeUtils.buildTimestamp(strDtVencimento);
			}

			// NROPARCELAS null or not positive yields a single parcel with the whole value.
			BigDecimal nroParcelas = (BigDecimal) tipoNegociacaoVO.getProperty("NROPARCELAS");
			BigDecimal valorParcela = valorTotal;
			int nroParcela = 1;

			DecimalFormat dfValor = new DecimalFormat("###,##0.00");

			if ((nroParcelas != null) && (nroParcelas.intValue() > 0)) {
				// Rounding mode 1 is ROUND_DOWN, so each parcel is truncated to cents and the last
				// one absorbs the remainder. Example: 100.00 in 3 parcels gives 33.33, 33.33 and
				// 100.00 - 66.66 = 33.34.
				valorParcela = valorTotal.divide(nroParcelas, 2, 1);

				SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
				GregorianCalendar gCalendar = new GregorianCalendar();
				gCalendar.setTimeInMillis(dtVencimento.getTime());

				double somatorioParcelas = 0.0D;
				for (int i = 0; i < nroParcelas.intValue(); i++) {
					Element parcela = new Element("parcela");
					XMLUtils.addContentElement(parcela, "NROPARCELA", String.valueOf(nroParcela++));

					if (i == nroParcelas.intValue() - 1) {
						// a última parcela recebe a diferença do arredondamento
						if (taxaCartao > 0.0D) {
							// Last parcel with card fee: the untaxed remainder plus the same
							// CalculoJuros amount that every other parcel receives, computed from
							// the truncated parcel value, the fee and the parcel count.
							double valorDestaParcela = valorTotal.doubleValue() - somatorioParcelas;
							double valorDestaParcelaComTaxa = valorDestaParcela
									+ CalculoJuros.getJurosComposto(valorParcela.doubleValue(), taxaCartao,
											nroParcelas.intValue());
							XMLUtils.addContentElement(parcela, "VALORPARCELA",
									dfValor.format(valorDestaParcelaComTaxa));
						} else {
							XMLUtils.addContentElement(parcela, "VALORPARCELA",
									dfValor.format(valorTotal.doubleValue() - somatorioParcelas));
						}
					} else {
						if (taxaCartao > 0.0D) {
							double valorDestaParcelaComTaxa = valorParcela.doubleValue()
									+ CalculoJuros.getJurosComposto(valorParcela.doubleValue(), taxaCartao,
											nroParcelas.intValue());
							XMLUtils.addContentElement(parcela, "VALORPARCELA",
									dfValor.format(valorDestaParcelaComTaxa));
						} else {
							XMLUtils.addContentElement(parcela, "VALORPARCELA",
									dfValor.format(valorParcela.doubleValue()));
						}
						// Only the untaxed value is accumulated, so the remainder given to the
						// last parcel is untaxed before its own interest is added.
						somatorioParcelas += valorParcela.doubleValue();
					}

					XMLUtils.addContentElement(parcela, "DTVENCIMENTO",
							dtFormat.format(new Timestamp(gCalendar.getTimeInMillis())));
					// Due dates step one calendar month at a time on the same calendar; Calendar
					// clamps to the month's end, so 31/01 is followed by 28/02 or 29/02 and later
					// parcels keep the clamped day.
					gCalendar.add(Calendar.MONTH, 1);

					parcelas.addContent(parcela);
				}
			} else {
				SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

				Element parcela = new Element("parcela");
				XMLUtils.addContentElement(parcela, "NROPARCELA", String.valueOf(nroParcela));
				// Single parcel with card fee: the fee is a simple percentage of the value, e.g.
				// 100.00 at 2 gives 102.00.
				if (taxaCartao > 0.0D) {
					double valorDestaParcelaComTaxa = valorParcela.doubleValue()
							+ valorParcela.doubleValue() / 100.0D * taxaCartao;
					XMLUtils.addContentElement(parcela, "VALORPARCELA", dfValor.format(valorDestaParcelaComTaxa));
				} else {
					XMLUtils.addContentElement(parcela, "VALORPARCELA", dfValor.format(valorParcela.doubleValue()));
				}
				XMLUtils.addContentElement(parcela, "DTVENCIMENTO", dtFormat.format(dtVencimento));

				parcelas.addContent(parcela);
			}

			ctx.getBodyElement().addContent(parcelas);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Busca os títulos de despesa do lojista ainda não baixados nem
	 * antecipados, com vencimento futuro, que podem ser antecipados.
	 * 
	 * @throws MGEModelException
	 */
	public void aplicaFiltroAntecipacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			// 'lojista' is required; the other filters are optional.
			BigDecimal lojista = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "lojista");
			BigDecimal bordero = XMLUtils.getAttributeAsBigDecimal(criterio, "bordero");
			Timestamp dtVencInicial = XMLUtils.getAttributeAsTimestamp(criterio, "dtVencInicial");
			Timestamp dtVencFinal = XMLUtils.getAttributeAsTimestamp(criterio, "dtVencFinal");
			BigDecimal autorizacao = XMLUtils.getAttributeAsBigDecimal(criterio, "autorizacao");
			BigDecimal contrato = XMLUtils.getAttributeAsBigDecimal(criterio, "contrato");
			BigDecimal diasMenorVenc = XMLUtils.getAttributeAsBigDecimal(criterio, "diasMenorVenc");

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// NativeSql runs the text with its macros (diffdays, onlyDate, dbDate) and binds the
			// collected values in order.
			NativeSql nativeSql = new NativeSql(jdbcWrapper);

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT FIN.NUFIN, ");
			sql.append("FIN.NUMNOTA, ");
			sql.append("FIN.DTVENC, ");
			sql.append("FIN.VLRDESDOB, ");
			sql.append("FIN.DTNEG, ");
			// QTDEDIASVENC is the number of days between due date and today, as computed by the
			// diffdays macro.
			sql.append("diffdays([FIN.DTVENC] , [onlyDate(dbDate())]) AS QTDEDIASVENC, ");
			sql.append("FIN.HISTORICO ");
			sql.append("FROM TGFFIN FIN");
			sql.append(" WHERE ");
			// Candidates are the retailer's supplier titles (RECDESP -1) that are confirmed,
			// unpaid, not yet in any anticipation (no TGFABF row), due after today and linked to
			// an authorization through a TIPACERTO 'P' row.
			sql.append("FIN.CODPARC = ? ");
			sql.append("AND FIN.RECDESP = -1 ");
			sql.append("AND FIN.PROVISAO = 'N' ");
			sql.append("AND FIN.DHBAIXA IS NULL ");
			sql.append("AND NOT EXISTS (SELECT 1 FROM TGFABF ABF WHERE ABF.NUFIN = FIN.NUFIN) ");
			sql.append("AND diffdays([FIN.DTVENC] , [onlyDate(dbDate())]) > 0 ");
			sql.append("AND EXISTS(");
			sql.append("  SELECT 1 FROM TGFFRE FRE WHERE FRE.NUFIN = FIN.NUFIN AND FRE.TIPACERTO = 'P'");

			Collection<Object> params = new ArrayList<Object>();
			params.add(lojista);

			// The authorization filter is appended while the EXISTS subquery is still open, so it
			// restricts the link row rather than the title.
			if (autorizacao != null) {
				sql.append(" AND FRE.NUACERTO = ? ");
				params.add(autorizacao);
			}

			sql.append(")");

			if (contrato != null) {
				sql.append(" AND FIN.NUMNOTA = ? ");
				params.add(contrato);
			}

			if (bordero != null) {
				sql.append(" AND FIN.NUMBOR = ? ");
				params.add(bordero);
			}

			if (dtVencInicial != null) {
				sql.append(" AND FIN.DTVENC >= ? ");
				params.add(dtVencInicial);
			}

			if (dtVencFinal != null) {
				sql.append(" AND FIN.DTVENC <= ? ");
				params.add(dtVencFinal);
			}

			// Keeps titles due at least this many days after today, compared by subtracting dates
			// in SQL.
			if (diasMenorVenc != null) {
				sql.append(" AND FIN.DTVENC - onlyDate(dbDate()) >= ? ");
				params.add(diasMenorVenc);
			}

			// Latest due dates first.
			sql.append(" ORDER BY FIN.DTVENC DESC ");

			ResultSet rset = nativeSql.executeQuery(sql, params);

			Element titulos = new Element("titulos");
			SimpleDateFormat dtFormater = new SimpleDateFormat("dd/MM/yyyy");
			while (rset.next()) {
				Element titulo = new Element("titulo");
				XMLUtils.addContentElement(titulo, "NUFIN", rset.getObject("NUFIN"));
				XMLUtils.addContentElement(titulo, "NUMNOTA", rset.getObject("NUMNOTA"));
				XMLUtils.addContentElement(titulo, "DTVENC", dtFormater.format(rset.getTimestamp("DTVENC")));
				XMLUtils.addContentElement(titulo, "VLRDESDOB", rset.getObject("VLRDESDOB"));
				XMLUtils.addContentElement(titulo, "DTNEG", dtFormater.format(rset.getTimestamp("DTNEG")));
				XMLUtils.addContentElement(titulo, "QTDEDIASVENC", rset.getObject("QTDEDIASVENC"));
				XMLUtils.addContentElement(titulo, "HISTORICO", rset.getObject("HISTORICO"));

				titulos.addContent(titulo);
			}

			ctx.getBodyElement().addContent(titulos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Consulta as antecipações realizadas, agrupadas por parceiro e
	 * antecipação.
	 * 
	 * @throws MGEModelException
	 */
	public void aplicaFiltroConsultaAntecipacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			// Every filter is optional; with none, all anticipations are returned.
			BigDecimal lojista = XMLUtils.getAttributeAsBigDecimal(criterio, "lojista");
			Timestamp dhMovInicial = XMLUtils.getAttributeAsTimestamp(criterio, "dhMovInicial");
			Timestamp dhMovFinal = XMLUtils.getAttributeAsTimestamp(criterio, "dhMovFinal");
			BigDecimal antecipacao = XMLUtils.getAttributeAsBigDecimal(criterio, "antecipacao");

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PAR.NOMEPARC, ");
			sql.append("PAR.CODPARC, ");
			sql.append("ABF.NUANTECIPA, ");
			sql.append("ABF.DHMOV, ");
			// Per partner and anticipation: original value, value net of fees and total fees.
			// Example: titles of 100.00 and 200.00 with fees 2.00 and 4.00 give 300.00, 294.00 and
			// 6.00.
			sql.append("SUM(FIN.VLRDESDOB) AS VLRORIGINAL, ");
			sql.append("SUM(FIN.VLRDESDOB - ABF.VLRTAXA) AS VLRANTECIPA, ");
			sql.append("SUM(ABF.VLRTAXA) AS VLRTAXA ");
			sql.append("FROM TGFFIN FIN, TGFABF ABF, TGFPAR PAR ");
			sql.append("WHERE PAR.CODPARC = FIN.CODPARC ");
			sql.append("AND ABF.NUFIN = FIN.NUFIN ");

			Collection<Object> params = new ArrayList<Object>();

			if (lojista != null) {
				sql.append(" AND PAR.CODPARC = ? ");
				params.add(lojista);
			}

			if (dhMovInicial != null) {
				sql.append(" AND ABF.DHMOV >= ? ");
				params.add(dhMovInicial);
			}

			if (dhMovFinal != null) {
				sql.append(" AND ABF.DHMOV <= ? ");
				params.add(dhMovFinal);
			}

			if (antecipacao != null) {
				sql.append(" AND ABF.NUANTECIPA = ? ");
				params.add(antecipacao);
			}

			// DHMOV must be grouped to be selected; gerarAntecipacao writes one DHMOV for all rows
			// of an anticipation, so those rows stay in one group.
			sql.append("GROUP BY PAR.NOMEPARC, PAR.CODPARC, ABF.NUANTECIPA, ABF.DHMOV ");

			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			int indice = 1;
			Iterator<?> ite = params.iterator();
			while (ite.hasNext()) {
				Object param = ite.next();
				pstm.setObject(indice++, param);
			}

			Element antecipacoes = new Element("antecipacoes");
			ResultSet rset = pstm.executeQuery();
			// Timestamps include the time of day here, unlike the title lists.
			SimpleDateFormat dhFormater = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			while (rset.next()) {
				Element antecipacaoElement = new Element("antecipacao");
				XMLUtils.addContentElement(antecipacaoElement, "NOMEPARC", rset.getObject("NOMEPARC"));
				XMLUtils.addContentElement(antecipacaoElement, "CODPARC", rset.getObject("CODPARC"));
				XMLUtils.addContentElement(antecipacaoElement, "NUANTECIPA", rset.getObject("NUANTECIPA"));
				XMLUtils.addContentElement(antecipacaoElement, "DHMOV", dhFormater.format(rset.getTimestamp("DHMOV")));
				XMLUtils.addContentElement(antecipacaoElement, "VLRORIGINAL", rset.getObject("VLRORIGINAL"));
				XMLUtils.addContentElement(antecipacaoElement, "VLRANTECIPA", rset.getObject("VLRANTECIPA"));
				XMLUtils.addContentElement(antecipacaoElement, "VLRTAXA", rset.getObject("VLRTAXA"));

				antecipacoes.addContent(antecipacaoElement);
			}

			ctx.getBodyElement().addContent(antecipacoes);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Busca os títulos que compõem a antecipação informada.
	 * 
	 * @throws MGEModelException
	 */
	public void buscaDetalhesAntecipacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "detalhe");
			// 'nuAntecipa' is required; an unknown number yields an empty 'detalhes' element.
			BigDecimal nuAntecipa = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "nuAntecipa");

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT FIN.NUFIN, ");
			sql.append("FIN.NUMNOTA, ");
			sql.append("FIN.DTVENC, ");
			sql.append("FIN.VLRDESDOB, ");
			// Net value per title is its value minus the fee stored for it in the anticipation.
			sql.append("FIN.VLRDESDOB - ABF.VLRTAXA AS VLRANTECIPA, ");
			sql.append("ABF.VLRTAXA, ");
			sql.append("FIN.DTNEG, ");
			sql.append("FIN.HISTORICO ");
			sql.append("FROM TGFFIN FIN, TGFABF ABF ");
			sql.append("WHERE ABF.NUANTECIPA = ? ");
			sql.append("AND FIN.NUFIN = ABF.NUFIN ");

			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			pstm.setBigDecimal(1, nuAntecipa);

			Element detalhes = new Element("detalhes");
			SimpleDateFormat dtFormater = new SimpleDateFormat("dd/MM/yyyy");
			ResultSet rset = pstm.executeQuery();
			while (rset.next()) {
				Element antecipacaoElement = new Element("antecipacao");
				XMLUtils.addContentElement(antecipacaoElement, "NUFIN", rset.getObject("NUFIN"));
				XMLUtils.addContentElement(antecipacaoElement, "NUMNOTA", rset.getObject("NUMNOTA"));
				XMLUtils.addContentElement(antecipacaoElement, "DTVENC", dtFormater.format(rset.getObject("DTVENC")));
				XMLUtils.addContentElement(antecipacaoElement, "VLRDESDOB", rset.getObject("VLRDESDOB"));
				XMLUtils.addContentElement(antecipacaoElement, "VLRTAXA", rset.getObject("VLRTAXA"));
				XMLUtils.addContentElement(antecipacaoElement, "VLRANTECIPA", rset.getObject("VLRANTECIPA"));
				XMLUtils.addContentElement(antecipacaoElement, "DTNEG", dtFormater.format(rset.getObject("DTNEG")));
				XMLUtils.addContentElement(antecipacaoElement, "HISTORICO", rset.getObject("HISTORICO"));

				detalhes.addContent(antecipacaoElement);
			}

			ctx.getBodyElement().addContent(detalhes);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Gera uma antecipação de baixa para os títulos informados, numerada pelo
	 * controle de numeração da tabela TGFABF.
	 * 
	 * @throws MGEModelException
	 */
	public void gerarAntecipacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			// Takes a named lock before the read-increment-write of the TGFABF counter below.
			TXLock.getSingleton().lockResource(getClass().getName() + ".gerarAntecipacao");

			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			Element adiantamentosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "adiantamentos");
			List<?> adiantamentos = adiantamentosElement.getChildren();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			PersistentLocalEntity numeracaoEntity = null;
			ControleNumeracaoVO numeracaoVO = null;

			// The counter row for TGFABF is always looked up under company 1, regardless of the
			// titles' company.
			Collection cNum = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ControleNumeracao",
					"this.ARQUIVO = ? AND this.CODEMP = ?", new Object[] { "TGFABF", BigDecimal.valueOf(1L) }));
			if (!cNum.isEmpty()) {
				numeracaoEntity = (PersistentLocalEntity) cNum.iterator().next();
				numeracaoVO = (ControleNumeracaoVO) ((DynamicVO) numeracaoEntity.getValueObject())
						.wrapInterface(ControleNumeracaoVO.class);
			} else {
				// First use creates the counter with ULTCOD zero, so the first anticipation gets
				// number 1.
				numeracaoVO = (ControleNumeracaoVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleNumeracao",
						ControleNumeracaoVO.class);
				numeracaoVO.setCODEMP(BigDecimal.valueOf(1L));
				numeracaoVO.setARQUIVO("TGFABF");
				numeracaoVO.setULTCOD(BigDecimalUtil.ZERO_VALUE);
				numeracaoEntity = dwfEntityFacade.createEntity("ControleNumeracao", numeracaoVO);
			}

			// Example: ULTCOD 41 gives anticipation 42 for every title in this request.
			BigDecimal nuAntecipa = numeracaoVO.getULTCOD().add(BigDecimal.valueOf(1L));
			Timestamp agora = new Timestamp(System.currentTimeMillis());

			// Each child needs 'nuFin' and 'vlrTaxa'; every row shares the number, the movement
			// timestamp and the requesting user. An empty list still consumes a number.
			Iterator<?> ite = adiantamentos.iterator();
			while (ite.hasNext()) {
				Element adiantamento = (Element) ite.next();

				BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(adiantamento, "nuFin");
				BigDecimal vlrTaxa = XMLUtils.getRequiredAttributeAsBigDecimal(adiantamento, "vlrTaxa");

				AdiantamentoBaixaFinanceiroVO adiantamentoBaixaFinanceiroVO = (AdiantamentoBaixaFinanceiroVO) dwfEntityFacade
						.getDefaultValueObjectInstance("AdiantamentoBaixaFinanceiro", AdiantamentoBaixaFinanceiroVO.class);
				adiantamentoBaixaFinanceiroVO.setNUANTECIPA(nuAntecipa);
				adiantamentoBaixaFinanceiroVO.setNUFIN(nuFin);
				adiantamentoBaixaFinanceiroVO.setDHMOV(agora);
				// The fee is stored rounded to two decimals.
				adiantamentoBaixaFinanceiroVO.setVLRTAXA(BigDecimalUtil.getRounded(vlrTaxa, 2));
				adiantamentoBaixaFinanceiroVO.setCODUSU(codUsu);
				dwfEntityFacade.createEntity("AdiantamentoBaixaFinanceiro", adiantamentoBaixaFinanceiroVO);
			}

			// The counter is advanced only after all rows are created; a failure rolls back both
			// rows and counter.
			numeracaoVO.setULTCOD(nuAntecipa);
			numeracaoEntity.setValueObject(numeracaoVO);

			Element antecipacao = new Element("antecipacao");
			// The new number is returned in the 'nuAntecipa' attribute.
			antecipacao.setAttribute("nuAntecipa", nuAntecipa.toString());
			ctx.getBodyElement().addContent(antecipacao);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Desfaz a antecipação informada, desde que nenhum de seus títulos tenha
	 * sido baixado.
	 * 
	 * @throws MGEModelException
	 */
	public void desfazerAntecipacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element antecipacao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "antecipacao");
			BigDecimal nuAntecipa = XMLUtils.getRequiredAttributeAsBigDecimal(antecipacao, "nuAntecipa");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Refuses when any title of the anticipation already has a payment date (DHBAIXA),
			// checked through the Financeiro relation.
			Collection<?> titulosBaixados = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
					"AdiantamentoBaixaFinanceiro", "this.NUANTECIPA = ? and Financeiro->DHBAIXA is not NULL",
					new Object[] { nuAntecipa }));
			if (!titulosBaixados.isEmpty()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00332",
						new IllegalArgumentException(
								"A antecipação não pode ser desfeita porque um ou mais títulos já foram baixados."));
			}

			// Removes every row with that number; the titles themselves and the numbering counter
			// are left as they are.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("AdiantamentoBaixaFinanceiro", "this.NUANTECIPA = ?",
					new Object[] { nuAntecipa }));
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cancela os contratos informados, removendo os acertos e os títulos
	 * relacionados, desde que os títulos não estejam baixados nem pertençam a
	 * uma antecipação.
	 * 
	 * @throws MGEModelException
	 */
	public void cancelarContratos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element contratosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "contratos");
			List<?> contratos = contratosElement.getChildren();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Iterator<?> ite = contratos.iterator();
			while (ite.hasNext()) {
				Element contrato = (Element) ite.next();
				// Each 'contrato' child names an authorization by 'nuAcerto'; all of its link rows
				// are processed, supplier and client alike, provisional or confirmed.
				BigDecimal nuAcerto = XMLUtils.getRequiredAttributeAsBigDecimal(contrato, "nuAcerto");

				Collection<?> acertos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete",
						"this.NUACERTO = ?", new Object[] { nuAcerto }), AcertoFreteVO.class);

				Iterator<?> ite2 = acertos.iterator();
				while (ite2.hasNext()) {
					AcertoFreteVO acertoVO = (AcertoFreteVO) ite2.next();

					FinanceiroVO financeiroVO = (FinanceiroVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
							new Object[] { acertoVO.getNUFIN() }, FinanceiroVO.class);
					// A paid title blocks cancellation; the rollback also restores contracts
					// already removed earlier in the same request.
					if (financeiroVO.getDHBAIXA() != null) {
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00333",
								new IllegalArgumentException("Titulo " + financeiroVO.getNUFIN()
										+ " já baixado, faça o estorno primeiro."));
					}

					// A title that belongs to an anticipation blocks cancellation until that
					// anticipation is undone with desfazerAntecipacao.
					Collection<?> antecipacaoBaixa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
							"AdiantamentoBaixaFinanceiro", "this.NUFIN = ?", new Object[] { financeiroVO.getNUFIN() }));
					if (!antecipacaoBaixa.isEmpty()) {
						DynamicVO antecipacaoVO = (DynamicVO) antecipacaoBaixa.iterator().next();
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00334",
								new IllegalArgumentException("Titulo " + financeiroVO.getNUFIN()
										+ " pertence à antecipação de baixa "
										+ antecipacaoVO.getProperty("NUANTECIPA")
										+ ". Estorne esta antecipação primeiro."));
					}

					// Link row first, then the title, in the same order as
					// removerAutorizacaoCredito.
					dwfEntityFacade.removeEntity("AcertoFrete",
							new Object[] { acertoVO.getNUACERTO(), acertoVO.getSEQUENCIA() });
					dwfEntityFacade.removeEntity("Financeiro", new Object[] { financeiroVO.getNUFIN() });
				}
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Retorna os valores atuais dos parâmetros das operações de crédito,
	 * acompanhados das descrições quando aplicável.
	 * 
	 * @throws MGEModelException
	 */
	public void getConfiguracoesCredito(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Each parameter becomes a child element only when it has a value; entity-backed ones
			// also carry the referenced record's description.
			Element params = new Element("params");
			readParameter("naturezarec", PARAMETRO_NATUREZA_RECEITA, "Natureza", "DESCRNAT", params, dwfEntityFacade);
			readParameter("naturezadesp", PARAMETRO_NATUREZA_DESPESA, "Natureza", "DESCRNAT", params, dwfEntityFacade);
			readParameter("conta", PARAMETRO_CONTA, "ContaBancaria", "DESCRICAO", params, dwfEntityFacade);
			readParameter("tipoTitulo", PARAMETRO_TIPO_TITULO, "TipoTitulo", "DESCRTIPTIT", params, dwfEntityFacade);
			// Parameters with no entity are returned with their raw value only.
			readParameter("diasPgto", PARAMETRO_DIA_PGTO_FORNEC, null, null, params, dwfEntityFacade);
			readParameterTOP("topDespesa", PARAMETRO_TOP_DESPESA, params, dwfEntityFacade);
			readParameterTOP("topReceita", PARAMETRO_TOP_RECEITA, params, dwfEntityFacade);
			readParameter("aceitaVendaRetro", PARAMETRO_ACEITA_VENDA_RETROATIVA, null, null, params, dwfEntityFacade);
			readParameter("filtraNegociacao", PARAMETRO_FILTRA_NEGOCIACAO, null, null, params, dwfEntityFacade);
			readParameter("txAntecipacao", PARAMETRO_TX_JUROS_ANTECIPACAO, null, null, params, dwfEntityFacade);

			ctx.getBodyElement().addContent(params);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Appends a tagName element with 'valor' and, when found, 'descricao' taken from the entity
	 * whose primary key is the parameter value. An unset parameter adds nothing; a value with no
	 * matching record leaves out only the description.
	 */
	private void readParameter(String tagName, String parName, String entityName, String valueField, Element params,
			EntityFacade dwfEntityFacade) throws Exception {
		Object chave = ParameterUtils.getParameter(parName);
		if (chave != null) {
			Element param = new Element(tagName);
			XMLUtils.addContentElement(param, "valor", chave);

			if ((entityName != null) && (valueField != null)) {
				try {
					DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, chave);
					XMLUtils.addContentElement(param, "descricao", vo.getProperty(valueField));
				} catch (FinderException e) {
					// registro não encontrado: o parâmetro segue sem descrição
				}
			}

			params.addContent(param);
		}
	}

	/**
	 * Same output as readParameter for operation types, whose code is shared by several versions:
	 * the finder orders by DHALTER descending so the newest version's DESCROPER is shown, and no
	 * version found leaves the description out.
	 */
	private void readParameterTOP(String tagName, String parName, Element params, EntityFacade dwfEntityFacade)
			throws Exception {
		BigDecimal chave = (BigDecimal) ParameterUtils.getParameter(parName);
		if (chave != null) {
			Element param = new Element(tagName);
			XMLUtils.addContentElement(param, "valor", chave);

			FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { chave });
			finder.setOrderBy("this.DHALTER DESC");

			Collection tops = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			if (tops.iterator().hasNext()) {
				DynamicVO vo = (DynamicVO) tops.iterator().next();
				XMLUtils.addContentElement(param, "descricao", vo.getProperty("DESCROPER"));
			}

			params.addContent(param);
		}
	}

	/**
	 * Grava os parâmetros das operações de crédito informados.
	 * 
	 * @throws MGEModelException
	 */
	public void salvarConfiguracoesCredito(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			// Each child of 'params' carries 'chave' and an optional 'valor'.
			Element params = ctx.getRequestBody().getChild("params");
			if (params == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00335",
						new IllegalArgumentException("É necessário informar a tag 'params'."));
			}

			hnd = JapeSession.open();

			Collection paramsList = params.getChildren();
			Map campos = new HashMap();

			Iterator ite = paramsList.iterator();
			while (ite.hasNext()) {
				Element param = (Element) ite.next();
				String chave = XMLUtils.getRequiredAttributeAsString(param, "chave");
				// Validated while collecting, so an unknown key aborts before any parameter is
				// updated.
				if (!PARAMETROS_CONFIGURACAO_CREDITO.contains(chave)) {
					throw new IllegalArgumentException("Parâmetro '" + chave
							+ "' não pertence às configurações de operações de crédito.");
				}
				// A repeated key keeps its last value; a missing 'valor' goes into the map as
				// null.
				campos.put(chave, XMLUtils.getAttributeAsString(param, "valor"));
			}

			// All collected values are saved in one call under the 'mge.core' module.
			ParameterUtils.updateGlobalParameterValues(campos, "mge.core");
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Inclui uma autorização de crédito.
	 * 
	 * São gerados os títulos de despesa do lojista, conforme o tipo de
	 * negociação, e os títulos de receita do cliente, um para cada parcela
	 * informada. Cada título é relacionado à autorização por um registro de
	 * acerto (TGFFRE) com tipo de acerto 'P'.
	 * 
	 * Antes da geração são verificados o bloqueio, o limite de crédito e os
	 * atrasos do cliente. Havendo atraso sem liberação válida, é retornado o
	 * pedido de autorização em vez de gerar os títulos.
	 * 
	 * @throws MGEModelException
	 */
	public void incluirAutorizacaoCredito(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			// Takes a named lock before any check runs or any title is created.
			TXLock.getSingleton().lockResource(getClass().getName() + ".incluirAutorizacaoCredito");

			Element autorizacaoCredito = ctx.getRequestBody().getChild("autorizacaoCredito");
			if (autorizacaoCredito == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00336",
						new IllegalArgumentException(I18nServerSideBundle.getString(
								"ehNecessarioInforTag", OperacoesCreditoSPBean.class)));
			}

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// Configuration is loaded first, so a missing required parameter fails before the
			// request is read.
			ConfiguracoesCredito configCredito = getConfiguracoesOpCredito();

			// The retailer code comes from the 'codLogista' attribute and is used as the partner
			// of every supplier title.
			configCredito.codFornecedor = XMLUtils.getRequiredAttributeAsBigDecimal(autorizacaoCredito, "codLogista");
			configCredito.codCliente = XMLUtils.getRequiredAttributeAsBigDecimal(autorizacaoCredito, "codCliente");
			configCredito.codTipoNegociacao = XMLUtils.getRequiredAttributeAsBigDecimal(autorizacaoCredito,
					"codTipoNegociacao");
			configCredito.isApp = XMLUtils.getAttributeAsBoolean(autorizacaoCredito, "isApp");
			configCredito.senha = XMLUtils.getAttributeAsString(autorizacaoCredito, "senha");
			// App requests are dated now; other callers must send 'dtNegociacao'.
			if (configCredito.isApp) {
				configCredito.dtNegociacao = new Timestamp(System.currentTimeMillis());
			} else {
				configCredito.dtNegociacao = XMLUtils.getRequiredAttributeAsTimestamp(autorizacaoCredito,
						"dtNegociacao");
			}

			// Os dados do cartão estão ok?
			configCredito.isCartao = XMLUtils.getAttributeAsBoolean(autorizacaoCredito, "isCartao");
			// Card checks: the negotiation date may not be after today, and the card must exist,
			// have status S, B or A, and be valid beyond today.
			if (configCredito.isCartao) {
				if (TimeUtils.compareOnlyDates(configCredito.dtNegociacao, new Timestamp(System.currentTimeMillis())) > 0) {
					throw I18nServerSideBundle.buildIllegalArgumentException("dataNegocNaoPodeSerMaiorQAtual",
							OperacoesCreditoSPBean.class);
				}

				String nroCartao = XMLUtils.getRequiredAttributeAsString(autorizacaoCredito, "nroCartao");
				FinderWrapper finder = new FinderWrapper("CartaoCredito", "this.NROCARTAO = ?", new Object[] { nroCartao });
				Collection<PersistentLocalEntity> cartoes = dwfFacade.findByDynamicFinder(finder);
				if (cartoes.isEmpty()) {
					throw (Exception) SKError.registry(
							TSLevel.ERROR,
							"FIN_E00337",
							new Exception(I18nServerSideBundle
									.getString("nenhumCartaoEntradoComCod", OperacoesCreditoSPBean.class) + " '"
									+ nroCartao + "'."));
				}

				DynamicVO cartaoVO = (DynamicVO) cartoes.iterator().next().getValueObject();

				if (!"S".equals(cartaoVO.asString("STATUS")) && !"B".equals(cartaoVO.asString("STATUS"))
						&& !"A".equals(cartaoVO.asString("STATUS"))) {
					throw I18nServerSideBundle.buildIllegalArgumentException("autorizacaoNaoPermitStatusAtual",
							OperacoesCreditoSPBean.class);
				}

				// A card whose validity date is today is already refused: the date must be
				// strictly later.
				if (TimeUtils.compareOnlyDates(cartaoVO.asTimestamp("DTVENCIMENTO"),
						new Timestamp(System.currentTimeMillis())) <= 0) {
					throw I18nServerSideBundle.buildIllegalArgumentException("cartaoComDtValidadeEspirada",
							OperacoesCreditoSPBean.class, new Object[] { nroCartao });
				}

				// The card's NUCCR is copied to every title created.
				configCredito.ccrCartao = cartaoVO.asBigDecimal("NUCCR");

				DynamicVO lojistaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { configCredito.codFornecedor });
				int prazoPagtoParceiro = lojistaVO.asInt("PRAZOPAG");

				// For cards the first due date is the negotiation date plus the retailer's
				// PRAZOPAG days; without a positive PRAZOPAG it is the negotiation date itself.
				if (prazoPagtoParceiro > 0) {
					Calendar calendar = new GregorianCalendar();
					calendar.setTimeInMillis(configCredito.dtNegociacao.getTime());
					calendar.add(Calendar.DAY_OF_MONTH, prazoPagtoParceiro);
					configCredito.dtPrimeiroVencimento = new Timestamp(calendar.getTime().getTime());
				} else {
					configCredito.dtPrimeiroVencimento = new Timestamp(configCredito.dtNegociacao.getTime());
				}
			} else {
				// Without card the caller sets the first due date, which is where the supplier
				// parcels start.
				configCredito.dtPrimeiroVencimento = XMLUtils.getRequiredAttributeAsTimestamp(autorizacaoCredito,
						"dtPrimeiroVencimento");
			}
			// Stored on the instance for verificarSituacaoCliente; an absent attribute means
			// false.
			autorizacaoViaB2B = XMLUtils.getAttributeAsBoolean(autorizacaoCredito, "modoB2B");

			// valorTotal is checked against the client's credit and is the supplier value without
			// card; with card the supplier value is valorTotalBase instead.
			BigDecimal valorTotal = XMLUtils.getRequiredAttributeAsBigDecimal(autorizacaoCredito, "valorTotal");
			BigDecimal valorTotalBase = XMLUtils.getRequiredAttributeAsBigDecimal(autorizacaoCredito, "valorTotalBase");

			Element parcelasElem = autorizacaoCredito.getChild("parcelas");
			if (parcelasElem == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00338",
						new IllegalArgumentException(I18nServerSideBundle.getString(
								"informarTagParcelas", OperacoesCreditoSPBean.class)));
			}

			@SuppressWarnings("unchecked")
			Collection<Element> parcelasList = parcelasElem.getChildren();
			// Client titles are created one per child of 'parcelas', so at least one is required;
			// this also gives liberarAtrasoCliente a non-zero divisor.
			if (parcelasList.size() == 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00339",
						new IllegalArgumentException(I18nServerSideBundle.getString(
								"nenhumaParcInforPraAutorizacao", OperacoesCreditoSPBean.class)));
			}

			DynamicVO logistaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", configCredito.codFornecedor);
			// Only an explicit FORNECEDOR 'N' refuses the retailer; a null flag passes.
			if ("N".equals(logistaVO.getProperty("FORNECEDOR"))) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00340",
						new IllegalArgumentException(I18nServerSideBundle.getString(
								"logistaInforNaoehFornecedor", OperacoesCreditoSPBean.class)));
			}
			configCredito.codEmpFornecedor = (BigDecimal) logistaVO.getProperty("CODEMP");
			configCredito.codBanco = (BigDecimal) logistaVO.getProperty("CODBCO");
			// A retailer without company falls back to company 1, which must exist as
			// EmpresaFinanceiro.
			if (configCredito.codEmpFornecedor == null) {
				try {
					dwfFacade.findEntityByPrimaryKey("EmpresaFinanceiro",
							new Object[] { BigDecimalUtil.valueOf(1L) });
				} catch (FinderException e) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00341",
							new MGEModelException(I18nServerSideBundle.getString(
									"parcFornecedorNaoPossuiEmpDef", OperacoesCreditoSPBean.class)));
				}

				configCredito.codEmpFornecedor = BigDecimalUtil.valueOf(1L);
			}

			DynamicVO clienteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", configCredito.codCliente);

			// App requests must match the client's INTERNOCREDPAR when the client has a non-empty
			// one; a client without it is accepted without checking 'senha'.
			if (configCredito.isApp) {
				if (clienteVO.containsProperty("INTERNOCREDPAR")
						&& StringUtils.isNotEmpty(clienteVO.asString("INTERNOCREDPAR"))
						&& !clienteVO.asString("INTERNOCREDPAR").equals(configCredito.senha)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00342", new Exception("Senha incorreta."));
				}
			}

			// Same explicit-'N' rule for the client flag.
			if ("N".equals(clienteVO.getProperty("CLIENTE"))) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00343",
						new IllegalArgumentException(I18nServerSideBundle.getString(
								"clienteInforNaoehCliente", OperacoesCreditoSPBean.class)));
			}
			// Client titles are booked in the retailer's company too.
			configCredito.codEmpCliente = configCredito.codEmpFornecedor;

			// Throws when the client is blocked or over the credit limit; overdue titles produce
			// the map entries examined next.
			Map situacaoCliente = verificarSituacaoCliente(configCredito.codCliente, valorTotal, autorizacaoCredito,
					jdbcWrapper, dwfFacade);
			String situacaoAtrasoLiberada = (String) situacaoCliente.get("situacaoAtrasoLiberada");
			// The map always holds 'requerAutorizacao', so the decision rests on
			// 'situacaoAtrasoLiberada', present only when overdue titles were found. When it is
			// 'false' the release request is returned and nothing is created, and no authorization
			// number has been taken yet.
			if (situacaoCliente.containsKey("requerAutorizacao") && "false".equals(situacaoAtrasoLiberada)) {
				ctx.getBodyElement().addContent((Element) situacaoCliente.get("pedidoAutorizacaoCliente"));
				return;
			}

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			// The authorization number is taken only after all checks pass; it links every title
			// created below.
			configCredito.nuAcerto = BaixaHelper.getProximoNumeroAcertoFrete(dwfFacade);
			configCredito.codUsuLogado = auth.getUserID();

			// Set on the session context before any title is created in this JapeSession.
			JapeSessionContext.putProperty("calcular.outros.impostos", "true");

			// Looked up by code only; the first row the finder returns is used.
			DynamicVO tipoNegociacaoVO = buscaTipoNegociacao(configCredito.codTipoNegociacao);
			if (tipoNegociacaoVO == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00344",
						new IllegalStateException(I18nServerSideBundle.getString(
								"NaofoiPossivelEncontrTipoNegocCod", OperacoesCreditoSPBean.class) + " "
								+ configCredito.codTipoNegociacao + "."));
			}

			// PRAZOMAXPRIPARC days after the negotiation date give the retailer's first due date,
			// used for card operations; zero keeps the negotiation date.
			int prazoPagtLojista = tipoNegociacaoVO.asInt("PRAZOMAXPRIPARC");
			if (prazoPagtLojista > 0) {
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(configCredito.dtNegociacao.getTime());
				calendar.add(Calendar.DAY_OF_MONTH, prazoPagtLojista);
				configCredito.dtPrimeiroVctoLojista = new Timestamp(calendar.getTime().getTime());
			} else {
				configCredito.dtPrimeiroVctoLojista = new Timestamp(configCredito.dtNegociacao.getTime());
			}

			BigDecimal vlrFaturaFornecedor = configCredito.isCartao ? valorTotalBase : valorTotal;

			// Supplier titles are created before client titles; both are linked to the same
			// authorization number.
			gerarFinanceiroFornecedor(vlrFaturaFornecedor, tipoNegociacaoVO, configCredito, dwfFacade);
			Collection novosFinanceirosClientes = gerarFinanceirosClientes(parcelasList, tipoNegociacaoVO, configCredito, dwfFacade);

			// With overdue titles released, one release record is written per new client title,
			// splitting the released value among them.
			if (situacaoCliente.containsKey("requerAutorizacao") && "true".equals(situacaoAtrasoLiberada)) {
				liberarAtrasoCliente(auth.getUserID(), autorizacaoCredito, novosFinanceirosClientes, jdbcWrapper,
						dwfFacade);
			}

			Element respostaAutorizacao = new Element("respostaAutorizacao");
			respostaAutorizacao.setAttribute("numeroAutorizacao", configCredito.nuAcerto.toString());

			// Card responses also carry the data used by imprimirComprovante, read from the first
			// client title's card relation.
			if (configCredito.isCartao) {
				DecimalFormat df = new DecimalFormat("#,##0.00");
				DynamicVO finVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						(BigDecimal) novosFinanceirosClientes.iterator().next());
				respostaAutorizacao.setAttribute("codParc", configCredito.codCliente.toString());
				respostaAutorizacao.setAttribute("nomeCartao", finVO.asDymamicVO("CartaoCredito").asString("NOMENOCARTAO"));
				respostaAutorizacao.setAttribute("nroCartao", finVO.asDymamicVO("CartaoCredito").asString("NROCARTAO"));
				respostaAutorizacao.setAttribute("dtAutorizacao",
						StringUtils.formatTimestamp(TimeUtils.getNow(), "dd/MM/yyyy HH:mm"));
				respostaAutorizacao.setAttribute("parcelas", String.valueOf(parcelasList.size()));
				respostaAutorizacao.setAttribute("vlrTotal", df.format(valorTotal));
				// vlrParcelas repeats the first parcel's value as the caller sent it.
				respostaAutorizacao.setAttribute("vlrParcelas", XMLUtils.getContentAsString(XMLUtils.getRequiredChild(
						parcelasList.iterator().next(), "VALORPARCELA")));
			}

			ctx.getBodyElement().addContent(respostaAutorizacao);
		} catch (Exception e) {
			// Any failure marks the transaction rollback-only, so titles and links created before
			// it are not committed.
			throwExceptionRollingBack(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Passes the 'respostaAutorizacao' element, as returned by incluirAutorizacaoCredito for
	 * cards, to ImpressaoAutorizacaoCreditoHelper; failures are wrapped in MGEModelException.
	 */
	public void imprimirComprovante(ServiceContext ctx) throws Exception {
		try {
			Element elem = ctx.getRequestBody().getChild("respostaAutorizacao");

			ImpressaoAutorizacaoCreditoHelper impAutorizacao = new ImpressaoAutorizacaoCreditoHelper();
			impAutorizacao.imprimirAutorizacaoCredito(elem, ctx);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Returns the first TipoOperacao row found for the code, or null; no ordering is set, unlike
	 * readParameterTOP.
	 */
	@SuppressWarnings("unchecked")
	private DynamicVO buscaTOP(BigDecimal codTipOper) throws Exception {
		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { codTipOper });
		Collection tiposOperacoes = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

		DynamicVO result = null;
		Iterator ite = tiposOperacoes.iterator();
		if (ite.hasNext()) {
			result = (DynamicVO) ite.next();
		}

		return result;
	}

	/**
	 * Returns the first TipoNegociacao row for the code, or null when none exists;
	 * incluirAutorizacaoCredito turns null into an error.
	 */
	private DynamicVO buscaTipoNegociacao(BigDecimal codTipNegociacao) throws Exception {
		FinderWrapper finder = new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?",
				new Object[] { codTipNegociacao });

		DynamicVO tipoNegociacaoVO = null;
		Collection<DynamicVO> tiposNegociacao = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinderAsVO(finder);

		Iterator ite = tiposNegociacao.iterator();
		if (ite.hasNext()) {
			tipoNegociacaoVO = (DynamicVO) ite.next();
		}

		return tipoNegociacaoVO;
	}

	/**
	 * Creates the supplier side of an authorization: the value less the TAXAJURO percentage,
	 * either split into NROPARCELAS monthly titles or, when FIXAVENC is 'S', as one title due on
	 * the configured payment weekday.
	 */
	@SuppressWarnings("deprecation")
	private void gerarFinanceiroFornecedor(BigDecimal vlrTotal, DynamicVO tipoNegociacaoVO,
			ConfiguracoesCredito configCredito, EntityFacade dwfFacade) throws Exception {
		double taxaJuro = 0.0D;
		if (tipoNegociacaoVO.getProperty("TAXAJURO") != null) {
			taxaJuro = ((BigDecimal) tipoNegociacaoVO.getProperty("TAXAJURO")).doubleValue();
		}

		String descrTipoNegociacao = (String) tipoNegociacaoVO.getProperty("DESCRTIPVENDA");

		// Example: 1000.00 with TAXAJURO 3 gives a fee of 30.00 and 970.00 for the supplier; both
		// values pass through double and String on the way.
		BigDecimal taxaServico = BigDecimalUtil.valueOf(String.valueOf((vlrTotal.doubleValue() * taxaJuro) / 100.0D));
		BigDecimal vlrTotalComTaxa = BigDecimalUtil.valueOf(String.valueOf(vlrTotal.doubleValue()
				- taxaServico.doubleValue()));

		if (!"S".equals(tipoNegociacaoVO.getProperty("FIXAVENC"))) {
			BigDecimal decNroParcelas = (BigDecimal) tipoNegociacaoVO.getProperty("NROPARCELAS");
			// A missing or non-positive NROPARCELAS yields one title.
			int nroParcelas = ((decNroParcelas == null) || (decNroParcelas.intValue() <= 0)) ? 1 : decNroParcelas
					.intValue();

			// ROUND_DOWN to cents; the last title takes the rest. Example: 970.00 in 3 gives
			// 323.33, 323.33 and 323.34.
			BigDecimal vlrCadaParcela = vlrTotalComTaxa.divide(BigDecimalUtil.valueOf(nroParcelas), 2, 1);

			double somatorioParcelas = 0.0D;

			Calendar calDtVencimento = new GregorianCalendar();
			// Card operations start from the retailer's deadline (PRAZOMAXPRIPARC), others from
			// the requested first due date; each later title falls one calendar month after the
			// previous one.
			calDtVencimento.setTime(configCredito.isCartao ? configCredito.dtPrimeiroVctoLojista : configCredito.dtPrimeiroVencimento);
			for (int i = 0; i < nroParcelas; i++) {
				if (i == nroParcelas - 1) {
					BigDecimal vlrDestaParcela = BigDecimalUtil.valueOf(String.valueOf(vlrTotalComTaxa
							.doubleValue() - somatorioParcelas));
					criarFinanceiroFornecedor(new Timestamp(calDtVencimento.getTimeInMillis()),
							configCredito.dtNegociacao, vlrDestaParcela, i + 1, descrTipoNegociacao, configCredito,
							dwfFacade);
					// The last title ends the loop before the month is advanced again.
					break;
				}

				criarFinanceiroFornecedor(new Timestamp(calDtVencimento.getTimeInMillis()), configCredito.dtNegociacao,
						vlrCadaParcela, i + 1, descrTipoNegociacao, configCredito, dwfFacade);
				somatorioParcelas += vlrCadaParcela.doubleValue();

				calDtVencimento.add(Calendar.MONTH, 1);
			}
		} else {
			// The fixed-due case uses the payment weekday parameter and ignores the first due
			// date.
			Timestamp dtVencimento = calculaDataVctoVistaLojista(configCredito.dtNegociacao, configCredito.diaPgtoFornec.intValue());

			criarFinanceiroFornecedor(dtVencimento, configCredito.dtNegociacao, vlrTotalComTaxa, 1,
					descrTipoNegociacao, configCredito, dwfFacade);
		}
	}

	/**
	 * Returns the second occurrence of the payment weekday after the negotiation date, or exactly
	 * one week later when the negotiation falls on that weekday. Example with Wednesday (4): a
	 * Monday negotiation gives the Wednesday nine days later, a Wednesday negotiation the next
	 * Wednesday. Time of day is kept.
	 */
	private Timestamp calculaDataVctoVistaLojista(Timestamp dtNegociacao, int diaPgtoFornec) {
		int diaSemanaHj;
		GregorianCalendar gCalendar = new GregorianCalendar();
		gCalendar.setTimeInMillis(dtNegociacao.getTime());
		diaSemanaHj = gCalendar.get(Calendar.DAY_OF_WEEK);
		if (diaSemanaHj == diaPgtoFornec) {
			gCalendar.add(Calendar.DAY_OF_WEEK, 7);
		} else {
			if (diaSemanaHj != diaPgtoFornec) {
				int countDiaSemanaIgual = 0;
				// The loop runs at most 31 steps, so a weekday value outside 1..7, which never
				// matches, gives the date 31 days after the negotiation.
				for (int i = 0; (countDiaSemanaIgual < 2) && (i <= 30); i++) {
					gCalendar.add(Calendar.DAY_OF_WEEK, 1);
					diaSemanaHj = gCalendar.get(Calendar.DAY_OF_WEEK);
					if (diaSemanaHj == diaPgtoFornec) {
						countDiaSemanaIgual++;
					}
				}
			}
		}
		return new Timestamp(gCalendar.getTimeInMillis());
	}

	/**
	 * Creates one supplier title (RECDESP -1) for the given due date and value and links it to the
	 * authorization with an AcertoFrete row of type 'P'.
	 */
	private void criarFinanceiroFornecedor(Timestamp dtVencimento, Timestamp dtNegociacao,
			BigDecimal vlrDesdobramento, int nroDesdobramento, String descrTipoNegociacao,
			ConfiguracoesCredito configCredito, EntityFacade dwfFacade) throws Exception {
		// Read for each title; only non-card operations become provisional.
		boolean operCredProvis = MGECoreParameter.getParameterAsBoolean(PARAMETRO_OPER_CRED_PROVIS);

		DynamicVO financeiroFornecedorVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
		financeiroFornecedorVO.setProperty("CODPARC", configCredito.codFornecedor);

		financeiroFornecedorVO.setProperty("CODEMP", configCredito.codEmpFornecedor);

		// Operation type and its version timestamp come from the TOP loaded by
		// getConfiguracoesOpCredito.
		financeiroFornecedorVO.setProperty("CODTIPOPER", configCredito.topDespesa.getProperty("CODTIPOPER"));
		financeiroFornecedorVO.setProperty("DHTIPOPER", configCredito.topDespesa.getProperty("DHALTER"));
		financeiroFornecedorVO.setProperty("CODNAT", configCredito.codNaturezaDesp);
		financeiroFornecedorVO.setProperty("DTVENC", dtVencimento);
		financeiroFornecedorVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdobramento, 2));
		financeiroFornecedorVO.setProperty("CODBCO", configCredito.codBanco);
		financeiroFornecedorVO.setProperty("CODCTABCOINT", configCredito.codConta);
		financeiroFornecedorVO.setProperty("CODTIPTIT", configCredito.codTipoTitulo);
		financeiroFornecedorVO.setProperty("DHMOV", dtNegociacao);
		financeiroFornecedorVO.setProperty("DTNEG", dtNegociacao);
		financeiroFornecedorVO.setProperty("HISTORICO", descrTipoNegociacao);
		// Provisional titles carry contract number zero until confirmarOperacaoCredito writes the
		// real one; final titles use the authorization number.
		financeiroFornecedorVO
				.setProperty("NUMNOTA", operCredProvis && !configCredito.isCartao ? BigDecimalUtil.ZERO_VALUE : configCredito.nuAcerto);
		financeiroFornecedorVO.setProperty("PROVISAO",
				operCredProvis && !configCredito.isCartao ? "S" : "N");

		financeiroFornecedorVO.setProperty("RECDESP", BigDecimalUtil.valueOf(-1L));

		// DESDOBRAMENTO (as text) and SEQUENCIA hold the parcel number starting at 1;
		// confirmarOperacaoCredito reads titles ordered by DESDOBRAMENTO.
		financeiroFornecedorVO.setProperty("DESDOBRAMENTO", String.valueOf(nroDesdobramento));
		financeiroFornecedorVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(nroDesdobramento));
		financeiroFornecedorVO.setProperty("CODUSU", configCredito.codUsuLogado);
		financeiroFornecedorVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		financeiroFornecedorVO.setProperty("NUCCR", configCredito.isCartao ? configCredito.ccrCartao : null);
		PersistentLocalEntity financeiroFornecedorEntity = dwfFacade.createEntity("Financeiro",
				(EntityVO) financeiroFornecedorVO);

		// NUFIN is read back from the created entity to build the link row.
		DynamicVO novoFinanceiroFornecedorVO = (DynamicVO) financeiroFornecedorEntity.getValueObject();
		BigDecimal nuFin = (BigDecimal) novoFinanceiroFornecedorVO.getProperty("NUFIN");

		AcertoFreteVO acertoFreteVO = (AcertoFreteVO) EntityFacadeFactory.getDWFFacade()
				.getDefaultValueObjectInstance("AcertoFrete", AcertoFreteVO.class);
		acertoFreteVO.setNUACERTO(configCredito.nuAcerto);
		acertoFreteVO.setNUFIN(nuFin);
		acertoFreteVO.setCODUSU(configCredito.codUsuLogado);
		acertoFreteVO.setDHALTER(dtNegociacao);
		// Type 'P' is the link type that aplicaFiltroAntecipacao requires.
		acertoFreteVO.setTIPACERTO("P");
		EntityFacadeFactory.getDWFFacade().createEntity("AcertoFrete", acertoFreteVO);
	}

	/**
	 * Creates one client title (RECDESP 1) per parcel element, in order, with the parcel's own due
	 * date and value, then links all of them to the authorization. Returns the new NUFIN values in
	 * parcel order.
	 */
	@SuppressWarnings("deprecation")
	private Collection gerarFinanceirosClientes(Collection parcelasList, DynamicVO tipoNegociacaoVO,
			ConfiguracoesCredito configCredito, EntityFacade dwfFacade) throws Exception {
		String descrTipoNegociacao = (String) tipoNegociacaoVO.getProperty("DESCRTIPVENDA");
		boolean operCredProvis = MGECoreParameter.getParameterAsBoolean(PARAMETRO_OPER_CRED_PROVIS);

		Collection novosFinanceirosClientes = new ArrayList();
		int nroDesdobramento = 1;
		Iterator ite = parcelasList.iterator();
		while (ite.hasNext()) {
			Element parcela = (Element) ite.next();

			// Each parcel needs DTVENCIMENTO and VALORPARCELA children; the value is stored
			// rounded to two decimals.
			Timestamp dtVencimento = XMLUtils.getContentAsTimeStamp(XMLUtils.getRequiredChild(parcela, "DTVENCIMENTO"));
			BigDecimal valorParcela = XMLUtils.getContentAsBigDecimal(XMLUtils
					.getRequiredChild(parcela, "VALORPARCELA"));

			DynamicVO financeiroClienteVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
			financeiroClienteVO.setProperty("CODPARC", configCredito.codCliente);
			financeiroClienteVO.setProperty("CODEMP", configCredito.codEmpCliente);

			financeiroClienteVO.setProperty("CODTIPOPER", configCredito.topReceita.getProperty("CODTIPOPER"));
			financeiroClienteVO.setProperty("DHTIPOPER", configCredito.topReceita.getProperty("DHALTER"));

			financeiroClienteVO.setProperty("CODNAT", configCredito.codNaturezaRec);
			financeiroClienteVO.setProperty("DTVENC", dtVencimento);
			financeiroClienteVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorParcela, 2));
			financeiroClienteVO.setProperty("CODBCO", configCredito.codBanco);
			financeiroClienteVO.setProperty("CODCTABCOINT", configCredito.codConta);
			financeiroClienteVO.setProperty("CODTIPTIT", configCredito.codTipoTitulo);
			financeiroClienteVO.setProperty("DHMOV", configCredito.dtNegociacao);	
			financeiroClienteVO.setProperty("DTNEG", configCredito.dtNegociacao);
			financeiroClienteVO.setProperty("HISTORICO", descrTipoNegociacao);
			financeiroClienteVO
					.setProperty("NUMNOTA", operCredProvis && !configCredito.isCartao ? BigDecimalUtil.ZERO_VALUE
							: configCredito.nuAcerto);
			financeiroClienteVO.setProperty("PROVISAO",
					operCredProvis && !configCredito.isCartao ? "S" : "N");

			financeiroClienteVO.setProperty("RECDESP", BigDecimalUtil.valueOf(1L));
			financeiroClienteVO.setProperty("DESDOBRAMENTO", String.valueOf(nroDesdobramento));
			financeiroClienteVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(nroDesdobramento));
			financeiroClienteVO.setProperty("CODUSU", configCredito.codUsuLogado);
			financeiroClienteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			financeiroClienteVO.setProperty("NUCCR", configCredito.isCartao ? configCredito.ccrCartao : null);
			PersistentLocalEntity financeiroEntity = dwfFacade.createEntity("Financeiro",
					(EntityVO) financeiroClienteVO);

			DynamicVO novoFinanceiroClienteVO = (DynamicVO) financeiroEntity.getValueObject();
			novosFinanceirosClientes.add(novoFinanceiroClienteVO.getProperty("NUFIN"));

			nroDesdobramento++;
		}

		// Links are created only after all titles exist, each with TIPACERTO 'P'.
		Iterator ite1 = novosFinanceirosClientes.iterator();
		while (ite1.hasNext()) {
			BigDecimal nuFin = (BigDecimal) ite1.next();

			AcertoFreteVO acertoFreteVO = (AcertoFreteVO) EntityFacadeFactory.getDWFFacade()
					.getDefaultValueObjectInstance("AcertoFrete", AcertoFreteVO.class);
			acertoFreteVO.setNUACERTO(configCredito.nuAcerto);
			acertoFreteVO.setNUFIN(nuFin);
			acertoFreteVO.setCODUSU(configCredito.codUsuLogado);
			acertoFreteVO.setDHALTER(configCredito.dtNegociacao);
			acertoFreteVO.setTIPACERTO("P");
			EntityFacadeFactory.getDWFFacade().createEntity("AcertoFrete", acertoFreteVO);
		}
		return novosFinanceirosClientes;
	}

	/**
	 * Moves a date forward to the given weekday, 0 to 6 days ahead; a date already on that weekday
	 * is returned unchanged.
	 */
	private long getProxDiaPagamentoFornecedor(long dtInicial, int diaPgtoFornec) {
		GregorianCalendar gCalendar = new GregorianCalendar();
		gCalendar.setTimeInMillis(dtInicial);

		int diaSemanaHj = gCalendar.get(Calendar.DAY_OF_WEEK);
		// Example: a Friday (6) with payment weekday Tuesday (3) gives 3 - 6 = -3, so 7 - 6 + 3 =
		// 4 days, the next Tuesday.
		int proxDiaSemana = diaPgtoFornec - diaSemanaHj;
		if (proxDiaSemana < 0) {
			proxDiaSemana = 7 - diaSemanaHj + diaPgtoFornec;
		}

		gCalendar.add(Calendar.DAY_OF_WEEK, proxDiaSemana);
		return gCalendar.getTimeInMillis();
	}

	/**
	 * Due date from a start date: first the next payment weekday, then the supplier term added as
	 * whole months when it is a multiple of 30, otherwise as days. Example: term 60 adds 2 months,
	 * 45 adds 45 days, null or zero adds nothing.
	 */
	@SuppressWarnings("deprecation")
	private Timestamp getDtVencimentoNegFornecedor(BigDecimal diaPgtoFornec, BigDecimal prazoPgtoFornec,
			Timestamp dtPartida) {
		int prazoPgto = prazoPgtoFornec != null ? prazoPgtoFornec.intValue() : 0;
		int diaPgto = diaPgtoFornec.intValue();

		GregorianCalendar dtVencimento = new GregorianCalendar();

		dtVencimento.setTimeInMillis(getProxDiaPagamentoFornecedor(dtPartida.getTime(), diaPgto));

		if ((prazoPgto % 30) == 0) {
			dtVencimento.add(Calendar.MONTH, prazoPgto / 30);
		} else {
			dtVencimento.add(Calendar.DAY_OF_MONTH, prazoPgto);
		}

		return new Timestamp(dtVencimento.getTimeInMillis());
	}

	/**
	 * Holder for one inclusion: parameter values filled by getConfiguracoesOpCredito, request data
	 * and derived dates filled by incluirAutorizacaoCredito, then read by the methods that create
	 * titles.
	 */
	@SuppressWarnings("unused")
	private class ConfiguracoesCredito {
		BigDecimal codBanco;
		BigDecimal codConta;
		BigDecimal codTipoTitulo;
		BigDecimal codNaturezaRec;
		BigDecimal codNaturezaDesp;
		DynamicVO topDespesa;
		DynamicVO topReceita;
		BigDecimal diaPgtoFornec;
		BigDecimal prazoPgtoFornec;
		BigDecimal codCliente;
		BigDecimal codEmpCliente;
		BigDecimal nuAcerto;
		BigDecimal codEmpFornecedor;
		BigDecimal codFornecedor;
		BigDecimal codTipoNegociacao;
		BigDecimal codUsuLogado;
		Timestamp dtNegociacao;
		Timestamp dtPrimeiroVencimento;
		Timestamp dtPrimeiroVctoLojista;
		String senha;
		boolean isCartao;
		boolean isApp;
		BigDecimal ccrCartao;

		private ConfiguracoesCredito() {
		}
	}

	/**
	 * Loads the configuration parameters into a new holder and fails with a specific error code
	 * for each required one that is unset; among those loaded, only the bank account may be unset.
	 */
	private ConfiguracoesCredito getConfiguracoesOpCredito() throws Exception {
		ConfiguracoesCredito configCredito = new ConfiguracoesCredito();
		configCredito.codConta = (BigDecimal) ParameterUtils.getParameter(PARAMETRO_CONTA);

		configCredito.codTipoTitulo = (BigDecimal) ParameterUtils.getParameter(PARAMETRO_TIPO_TITULO);
		if (configCredito.codTipoTitulo == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00345",
					new IllegalArgumentException(I18nServerSideBundle.getString(
							"NaoExistTipoTitConfigPraAutorizacao", OperacoesCreditoSPBean.class)));
		}

		configCredito.codNaturezaRec = (BigDecimal) ParameterUtils.getParameter(PARAMETRO_NATUREZA_RECEITA);
		if (configCredito.codNaturezaRec == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00346",
					new IllegalArgumentException(I18nServerSideBundle.getString(
							"NaoExistNatureReceitConfigPraOperAutor", OperacoesCreditoSPBean.class)));
		}

		configCredito.codNaturezaDesp = (BigDecimal) ParameterUtils.getParameter(PARAMETRO_NATUREZA_DESPESA);
		if (configCredito.codNaturezaDesp == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00347",
					new IllegalArgumentException(I18nServerSideBundle.getString(
							"NaoExistNatureDespConfigPraOperAuto", OperacoesCreditoSPBean.class)));
		}

		BigDecimal codTipOperDespesa = (BigDecimal) ParameterUtils.getParameter(PARAMETRO_TOP_DESPESA);
		if (codTipOperDespesa == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00348",
					new IllegalArgumentException(I18nServerSideBundle.getString(
							"NaoExistTipOperDespConfigPraOperAuto", OperacoesCreditoSPBean.class)));
		}

		// Resolved from the code by buscaTOP; the holder keeps the whole row so both CODTIPOPER
		// and DHALTER can be copied to the titles.
		configCredito.topDespesa = buscaTOP(codTipOperDespesa);

		BigDecimal codTipOperReceita = (BigDecimal) ParameterUtils.getParameter(PARAMETRO_TOP_RECEITA);
		if (codTipOperReceita == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00349",
					new IllegalArgumentException(I18nServerSideBundle.getString(
							"NaoExistTipoOperReceitConfigOperAutorCred", OperacoesCreditoSPBean.class)));
		}

		configCredito.topReceita = buscaTOP(codTipOperReceita);

		configCredito.diaPgtoFornec = (BigDecimal) ParameterUtils.getParameter(PARAMETRO_DIA_PGTO_FORNEC);
		if (configCredito.diaPgtoFornec == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00350",
					new IllegalArgumentException(I18nServerSideBundle.getString(
							"NaoExistDiaPgtoFornecConfigOperAutorCred", OperacoesCreditoSPBean.class)));
		}

		return configCredito;
	}

	/**
	 * Decides whether the request's 'liberacao' element releases the overdue amount: false without
	 * that element or when the informed value differs from the overdue one, true when the
	 * releasing user's password and authority check out, otherwise an exception.
	 */
	private boolean validarDadosLiberacaoCredito(Element autorizacaoCredito, Double valorAtrasado,
			JdbcWrapper jdbcWrapper, EntityFacade dwfFacade) throws Exception {
		Element liberacao = autorizacaoCredito.getChild("liberacao");
		if (liberacao != null) {
			BigDecimal valorLiberacao = XMLUtils.getAttributeAsBigDecimal(liberacao, "valorLiberacao");
			// Compared as doubles, so the informed value must equal the overdue amount exactly,
			// e.g. 150.00 against 150.0.
			if ((valorLiberacao != null) && (valorAtrasado.doubleValue() != valorLiberacao.doubleValue())) {
				return false;
			}

			BigDecimal codUsuLiberador = XMLUtils.getAttributeAsBigDecimal(liberacao, "codUsuLiberador");
			String senhaUsuLiberador = XMLUtils.getAttributeAsString(liberacao, "senhaUsuLiberador");
			// Both user and value are needed to go on; a missing user with a matching or absent
			// value ends in the error below.
			if ((codUsuLiberador != null) && (valorLiberacao != null)) {
				DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuLiberador);

				String interno = usuarioVO.asString("INTERNO");
				// A user with no stored password is compared with the formatted form of an empty
				// password.
				if (interno == null) {
					interno = PasswordFormat.format("");
				}

				// The stored value's length picks the comparison: a 10-character value is compared
				// with PasswordFormat.format of the given password, anything else with
				// PasswordFormat.getSenhaHexMD5 of user name and password.
				if (interno.length() == 10) {
					if (!PasswordFormat.format(senhaUsuLiberador).equals(interno)) {
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00352",
								new IllegalArgumentException("Usuário/Senha inválido."));
					}

				} else {
					String senhaHex = PasswordFormat.getSenhaHexMD5(usuarioVO.asString("NOMEUSU"), senhaUsuLiberador);
					if (!interno.equals(senhaHex)) {
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00352",
								new IllegalArgumentException("Usuário/Senha inválido."));
					}
				}

				// The user must have authority for the value under event type 8, the same type
				// used for the release records.
				if (LiberacaoHelper.usuarioPossuiAlcada(codUsuLiberador, valorLiberacao, null,
						BigDecimalUtil.CEM_VALUE, 8, jdbcWrapper)) {
					return true;
				}
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00353", new IllegalStateException(
						"Usuário sem permissões para autorizar este atraso!"));
			}

			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00351",
					new IllegalArgumentException(
							"É necessário informar o usuário liberador e o valor a ser liberado!"));
		}

		return false;
	}

	/**
	 * Writes one release record (event type 8) per new client title, each for an equal share of
	 * the released value, with requesting user, releasing user and the optional 'observacao' text.
	 */
	private void liberarAtrasoCliente(BigDecimal codUsuSolicitante, Element autorizacaoCredito, Collection financeiros,
			JdbcWrapper jdbc, EntityFacade dwfFacade) throws Exception {
		Element liberacao = autorizacaoCredito.getChild("liberacao");
		Element observacaoElem = liberacao.getChild("observacao");

		String observacaoLiberacao = null;
		if (observacaoElem != null) {
			observacaoLiberacao = observacaoElem.getText();
		}

		BigDecimal codUsuLiberador = XMLUtils.getAttributeAsBigDecimal(liberacao, "codUsuLiberador");
		BigDecimal valorLiberacao = XMLUtils.getAttributeAsBigDecimal(liberacao, "valorLiberacao");

		// Rounding mode 0 is ROUND_UP, so shares round up to cents. Example: 100.00 over 3 titles
		// gives 33.34 each, 100.02 in total. Only reached after validarDadosLiberacaoCredito
		// accepted a non-null value.
		BigDecimal valorCadaLiberacao = valorLiberacao.divide(BigDecimalUtil.valueOf(financeiros.size()), 2, 0);
		Iterator ite = financeiros.iterator();
		while (ite.hasNext()) {
			BigDecimal nuFin = (BigDecimal) ite.next();

			LiberacaoHelper.DadosLiberacao dadosLib = new LiberacaoHelper.DadosLiberacao();
			dadosLib.setChave(nuFin);

			dadosLib.setCodUsuLib(codUsuLiberador);

			dadosLib.setCodUsuSol(codUsuSolicitante);

			dadosLib.setObsLib(observacaoLiberacao);

			dadosLib.setTipoEvento(BigDecimalUtil.valueOf(8L));

			dadosLib.setValorAtual(valorCadaLiberacao);

			dadosLib.setValorLiberado(valorCadaLiberacao);

			LiberacaoHelper.inserirLiberacao(dadosLib, dwfFacade, jdbc);
		}
	}

	/**
	 * Checks block, credit limit and overdue titles of the client. Block and limit violations
	 * throw; overdue titles mark the map and either record a valid release or prepare the release
	 * request element.
	 */
	private Map verificarSituacaoCliente(BigDecimal codCliente, BigDecimal valorLancamento, Element autorizacaoCredito,
			JdbcWrapper jdbc, EntityFacade facade) throws Exception {
		ParceiroVO parceiroVO = (ParceiroVO) facade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codCliente }, ParceiroVO.class);
		try{
			if ("S".equals(parceiroVO.getBLOQUEAR())) {
				// A blank or null block reason is replaced by a default text appended to the
				// message.
				String motivoBloqueio = StringUtils.getEmptyAsNull(parceiroVO.getMOTBLOQ()) == null ? "Motivo não informado": parceiroVO.getMOTBLOQ();

				throw (CreditoNaoAutorizadoException) SKError.registry(TSLevel.ERROR, "FIN_E00355",
					new CreditoNaoAutorizadoException(I18nServerSideBundle.getString(
					"clienteEstaBloqueiado", OperacoesCreditoSPBean.class) + motivoBloqueio));
			}

			Map situacaoCliente = new HashMap();
			// Starts as 'false' and becomes 'true' when overdue titles are found.
			situacaoCliente.put("requerAutorizacao", "false");

			ParceiroHellper parceiroHelper = new ParceiroHellper();
			DecimalFormat dfValor = new DecimalFormat("###,##0.00");

			BigDecimal limiteExcedido = null;

			BigDecimal paramLimCred = (BigDecimal) MGECoreParameter.getParameter("com.validacao.limite.credito");
			// The limit check runs only when com.validacao.limite.credito is above zero; a
			// non-null return refuses the credit and is formatted into the message.
			if (paramLimCred.intValue() > 0) {
				limiteExcedido = parceiroHelper.validarLimiteCreditoParceiro(codCliente.intValue(), 0, 
					valorLancamento, true);
			}

			if (limiteExcedido != null) {
				throw (CreditoNaoAutorizadoException) SKError.registry(TSLevel.ERROR, "FIN_E00356",
					new CreditoNaoAutorizadoException(I18nServerSideBundle.getString(
					"clienteComLimitCredito", OperacoesCreditoSPBean.class) + " " + dfValor.format(limiteExcedido)));
			}

			Map dadosAtraso = null;

			boolean isCartao = XMLUtils.getAttributeAsBoolean(autorizacaoCredito, "isCartao");
			// For card operations the overdue search adds a criterion: only titles without NUCCR
			// count, and among those only titles with no card invoice (NUFTC) or whose invoice's
			// paid receivables are below the minimum-payment share of VLRFATCARTAO.
			if (isCartao) {

				StringBuffer sqlBuf = new StringBuffer();
				sqlBuf.append(" fin.NUCCR IS NULL AND (");

				sqlBuf.append(" fin.NUFTC IS NULL  ");
				sqlBuf.append(" OR ( ");
				sqlBuf.append(" (SELECT ");
				sqlBuf.append(" NVL(SUM(F2.VLRBAIXA), 1) ");
				sqlBuf.append(" FROM TGFFIN F2  ");
				sqlBuf.append(" WHERE ");
				sqlBuf.append(" F2.RECDESP = 1 ");
				sqlBuf.append(" AND F2.NUFTC = fin.NUFTC ");
				sqlBuf.append(" AND F2.DHBAIXA IS NOT NULL ");
				sqlBuf.append(" ) < (FIN.VLRFATCARTAO * ?) ");
				sqlBuf.append(" )) ");
				String extraCriteria = sqlBuf.toString();

				Collection extraParams = new ArrayList();

				// The minimum-payment parameter is a percentage turned into a fraction. Example:
				// 15 becomes 0.15; on an invoice of 1000.00, paid receivables below 150.00 keep it
				// counting, and an invoice with no payment is taken as 1.
				extraParams.add(BigDecimalUtil.getRounded(
				((BigDecimal) MGECoreParameter.getParameter("mge.percentual.pagamento.minimo.cartao"))
					.doubleValue() / 100.0D, 2));

				dadosAtraso = parceiroHelper.validarAtrasoParceiro(codCliente.intValue(), 0, extraCriteria, extraParams);
			} else {
				dadosAtraso = parceiroHelper.validarAtrasoParceiro(codCliente.intValue(), 0);
			}
			// A null value means no overdue titles.
			Double valorAtrasado = (Double) dadosAtraso.get("valor");
			if (valorAtrasado != null) {
				situacaoCliente.put("requerAutorizacao", "true");
				// B2B callers cannot release overdue titles; the refusal goes out with the generic
				// message.
				if (autorizacaoViaB2B) {
					throw (CreditoNaoAutorizadoException) SKError.registry(
					TSLevel.ERROR,
					"FIN_E00354",
					new CreditoNaoAutorizadoException(I18nServerSideBundle.getString(
						"entrarContatoComAdministrador", OperacoesCreditoSPBean.class)));
				}

				if (validarDadosLiberacaoCredito(autorizacaoCredito, valorAtrasado, jdbc, facade)) {
					situacaoCliente.put("situacaoAtrasoLiberada", "true");
				} else {
					// The release request element carries the overdue value and date, and
					// incluirAutorizacaoCredito returns it instead of creating titles.
					situacaoCliente.put("situacaoAtrasoLiberada", "false");
					Element situacao = new Element("situacao");

					String dataAtraso = (String) dadosAtraso.get("data");

					situacao.setAttribute("valorAtrasado", dfValor.format(valorAtrasado.doubleValue()));

					situacao.setAttribute("dataAtraso", dataAtraso);

					situacaoCliente.put("pedidoAutorizacaoCliente", situacao);
				}
			}

			return situacaoCliente;
		}catch(CreditoNaoAutorizadoException e){
			if (autorizacaoViaB2B) {
				throw (CreditoNaoAutorizadoException) SKError.registry(
				TSLevel.ERROR,
				"FIN_E00354",
				new CreditoNaoAutorizadoException(I18nServerSideBundle.getString(
					"entrarContatoComAdministrador", OperacoesCreditoSPBean.class)));
			}else{
				throw e;
			}
		}
	}

	/**
	 * Refusal raised by verificarSituacaoCliente for blocked, over-limit or, in B2B mode, overdue
	 * clients.
	 */
	public static class CreditoNaoAutorizadoException extends Exception {
		public CreditoNaoAutorizadoException(String message) {
			super(message);
		}
	}

	/**
	 * Lists the negotiation types allowed for the partner, newest version of each, either all of
	 * them or only those matching the requested first due date, depending on
	 * PARAMETRO_FILTRA_NEGOCIACAO.
	 */
	public void getTipoNegociacao(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbcWrapper = null;
		try {
			Element parceiroElem = ctx.getRequestBody().getChild("parceiro");
			if (parceiroElem == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00358",
						new IllegalArgumentException(I18nServerSideBundle.getString(
								"ehNecessarioInforTagParceiro", OperacoesCreditoSPBean.class)));
			}

			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(parceiroElem, "codParc");
			jdbcWrapper = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			// Macro translation is turned on because the query uses nullValue and stringIndex.
			jdbcWrapper.setTranslateMacros(true);
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(" SELECT DISTINCT");
			sql.appendSql("	TPV.CODTIPVENDA,");
			sql.appendSql("	TPV.DESCRTIPVENDA,");
			sql.appendSql(" 	TPV.DHALTER,");
			sql.appendSql(" 	TPV.NROPARCELAS,");
			sql.appendSql(" 	nullValue(TPV.PRAZOMAXPRIPARC, 0) AS PRAZO");
			sql.appendSql(" FROM");

			sql.appendSql("		TGFTPV TPV");
			boolean usaGrupoAutorizacaoAdicional = ((Boolean) MGECoreParameter.getParameter("usa.grupo.autorizacao.adicional"))
					.booleanValue();
			// With groups in the additional tables, a type is allowed when neither the partner nor
			// the type belongs to any group, or when the type is in a group the partner belongs
			// to.
			if (usaGrupoAutorizacaoAdicional) {
				sql.appendSql(" WHERE");
				sql.appendSql("	((");
				sql.appendSql(" 	NOT EXISTS (SELECT 1 FROM AD_TGFGPN WHERE CODPARC = :CODPARC) AND ");
				sql.appendSql(" 	NOT EXISTS (SELECT 1 FROM AD_TGFGVT GVT WHERE GVT.CODTIPVENDA = TPV.CODTIPVENDA)");
				sql.appendSql("	) OR");
				sql.appendSql("		TPV.CODTIPVENDA IN (");
				sql.appendSql("		SELECT DISTINCT GVT.CODTIPVENDA");
				sql.appendSql("			FROM AD_TGFGVT GVT");
				sql.appendSql("		INNER JOIN AD_TGFGPN GPN ON (GPN.CODGRUPOAUTOR = GVT.CODGRUPOAUTOR)");
				sql.appendSql("			WHERE GPN.CODPARC = :CODPARC");
				sql.appendSql("	))");
			} else {
				// Otherwise groups come from GRUPOAUTOR on partner and type: allowed when both are
				// null or when stringIndex of the two values is positive.
				sql.appendSql(" 	,TGFPAR PAR");
				sql.appendSql(" WHERE");
				sql.appendSql(" 	(PAR.CODPARC = :CODPARC AND");

				sql.appendSql(" 	((PAR.GRUPOAUTOR IS NULL AND TPV.GRUPOAUTOR IS NULL) OR ");
				sql.appendSql(" stringIndex(PAR.GRUPOAUTOR, TPV.GRUPOAUTOR) > 0))");
			}

			// Keeps only each type's newest DHALTER version.
			sql.appendSql(" AND TPV.DHALTER = (SELECT MAX(TPV2.DHALTER) FROM TGFTPV TPV2 WHERE TPV2.CODTIPVENDA = TPV.CODTIPVENDA)");

			sql.appendSql(" ORDER BY PRAZO, TPV.DESCRTIPVENDA");

			// The same named parameter fills both occurrences in the group variant.
			sql.setNamedParameter("CODPARC", codParc);

			ResultSet rset = null;
			try {
				rset = sql.executeQuery();
			} catch (SQLException e) {
				if (usaGrupoAutorizacaoAdicional) {
					StringBuilder msg = new StringBuilder();
					msg.append(" Erro ao buscar Tipos de Negociação. Verifique");
					msg.append(" se as tabelas adicionais relativas a Grupos");
					msg.append(" de Tipos de Negociação foram criadas corretamente.");
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00359",
							new IllegalStateException(msg.toString()));
				}
				throw e;
			}

			// Unboxed directly, so the parameter needs a value.
			boolean filtrarNegociacao = ((Boolean) MGECoreParameter
					.getParameter(PARAMETRO_FILTRA_NEGOCIACAO))
					.booleanValue();

			if (!filtrarNegociacao) {
				ctx.getBodyElement().addContent(buildNegociacaoSemFiltro(rset));
			} else {
				// The filtered list needs 'dtPriVencimento' on the partner element.
				Timestamp dtPrimeiroVenc = XMLUtils.getRequiredAttributeAsTimestamp(parceiroElem, "dtPriVencimento");
				ctx.getBodyElement().addContent(buildNegociacaoComFiltro(dtPrimeiroVenc, rset));
			}
		} catch (Exception e) {
			// Every failure is rewrapped in an MGEModelException with code FIN_E00357, keeping the
			// original as cause.
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00357",
					new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Returns the filter flag as text, 'false' when the parameter is unset.
	 */
	public void getParamFiltraNegociacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			Boolean filtrarNegociacao = (Boolean) ParameterUtils.getParameter(PARAMETRO_FILTRA_NEGOCIACAO);
			Element filtrarNegociacaoElem = new Element("filtrarNegociacao");
			filtrarNegociacaoElem.setAttribute("valor", filtrarNegociacao != null ? filtrarNegociacao.toString()
					: "false");
			ctx.getBodyElement().addContent(filtrarNegociacaoElem);
		} catch (Exception e) {
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00360",
					new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the anticipation rate as text in attribute 'valor', or the text 'false' when unset.
	 */
	public void getParamTxAntecipacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			BigDecimal txAntecipacao = (BigDecimal) ParameterUtils.getParameter(PARAMETRO_TX_JUROS_ANTECIPACAO);

			// A zero stored with scale 9 would print as 0E-9; it is replaced by plain zero so the
			// caller gets '0'. Zero with another scale is not matched, because BigDecimal.equals
			// compares scale.
			if ((txAntecipacao != null) && txAntecipacao.equals(BigDecimal.ZERO.setScale(9))) {
				txAntecipacao = BigDecimal.ZERO;
			}

			Element txAntecipacaoElement = new Element("txAntecipacao");
			txAntecipacaoElement.setAttribute("valor", txAntecipacao != null ? txAntecipacao.toString() : "false");
			ctx.getBodyElement().addContent(txAntecipacaoElement);
		} catch (Exception e) {
			MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00361",
					new MGEModelException(e.getMessage()));
			me.initCause(e);
			throw me;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Constrói o elemento com os tipos de negociação cujo prazo máximo da
	 * primeira parcela mais se aproxima do prazo entre hoje e a data do
	 * primeiro vencimento informada, mantendo apenas os que respeitam a
	 * tolerância de dias do parâmetro
	 * fin.dias.tolerancia.pri.vcto.autorizacao.credito.
	 */
	private Element buildNegociacaoComFiltro(Timestamp dtPrimeiroVenc, ResultSet rs) throws Exception {
		Timestamp dtHoje = new Timestamp(TimeUtils.getToday());
		// Target term in days between today and the requested first due date, as reported by
		// TimeUtils.
		int prazoPriVencimento = TimeUtils.getDifference(dtHoje, dtPrimeiroVenc);

		// Groups the types by PRAZOMAXPRIPARC; the TreeMap keeps terms ascending regardless of the
		// SQL ordering.
		TreeMap<BigDecimal, Collection<TipoNegociacao>> negociacoesPorPrazo = new TreeMap<BigDecimal, Collection<TipoNegociacao>>();
		while (rs.next()) {
			TipoNegociacao tipoNegociacao = new TipoNegociacao();
			tipoNegociacao.codTipVenda = rs.getBigDecimal(1);
			tipoNegociacao.descrTipVenda = rs.getString(2);
			tipoNegociacao.dhAlter = rs.getTimestamp(3);
			tipoNegociacao.nroParcelas = rs.getBigDecimal(4);
			tipoNegociacao.prazoMaxPriParcela = rs.getBigDecimal(5);
			if (tipoNegociacao.prazoMaxPriParcela == null) {
				tipoNegociacao.prazoMaxPriParcela = BigDecimalUtil.ZERO_VALUE;
			}

			Collection<TipoNegociacao> negociacoes = (Collection) negociacoesPorPrazo
					.get(tipoNegociacao.prazoMaxPriParcela);
			if (negociacoes == null) {
				negociacoes = new ArrayList();
				negociacoes.add(tipoNegociacao);
				negociacoesPorPrazo.put(tipoNegociacao.prazoMaxPriParcela, negociacoes);
			} else {
				negociacoes.add(tipoNegociacao);
			}
		}

		BigDecimal prazoFiltrado = null;
		BigDecimal prazoPriParcelaAEsquerda = null;

		// The smallest term is the starting choice, and the only one when there is a single term;
		// no rows leave the choice null and the result empty.
		Iterator<Map.Entry<BigDecimal, Collection<TipoNegociacao>>> ite1 = negociacoesPorPrazo.entrySet().iterator();
		if (ite1.hasNext()) {
			Map.Entry<BigDecimal, Collection<TipoNegociacao>> entryEsquerda = ite1.next();
			prazoPriParcelaAEsquerda = entryEsquerda.getKey();

			prazoFiltrado = prazoPriParcelaAEsquerda;
		}

		// Walks up while terms are below the target; the first term at or above it is compared
		// with the previous one through their midpoint, the previous one being kept only when the
		// midpoint lies above the target. If every term is below the target, the largest is kept.
		while (ite1.hasNext()) {
			Map.Entry<BigDecimal, Collection<TipoNegociacao>> entryDireita = ite1.next();
			BigDecimal prazoPriParcelaADireita = entryDireita.getKey();

			if (prazoPriParcelaADireita.intValue() < prazoPriVencimento) {
				prazoPriParcelaAEsquerda = prazoPriParcelaADireita;

				prazoFiltrado = prazoPriParcelaADireita;
			} else {
				// Example: terms 0, 30 and 60 with target 40: 30 is below, then 60 gives 30 + 15 =
				// 45 > 40, so 30 is chosen; with target 50, 45 is not above, so 60; a target
				// exactly at the midpoint picks the larger term.
				double meioEntreOsPrazos = (prazoPriParcelaADireita.intValue() - prazoPriParcelaAEsquerda.intValue()) / 2.0D;
				if (prazoPriParcelaAEsquerda.intValue() + meioEntreOsPrazos > prazoPriVencimento) {
					prazoFiltrado = prazoPriParcelaAEsquerda;
				} else {
					prazoFiltrado = prazoPriParcelaADireita;
				}
				break;
			}
		}

		Element tipoNegociacoesElem = new Element("negociacoes");
		if (prazoFiltrado != null) {
			Collection<TipoNegociacao> negociacoesFiltradas = negociacoesPorPrazo.get(prazoFiltrado);
			if (negociacoesFiltradas != null) {
				SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

				// Each type of the chosen term is kept only when its own first due date, today
				// plus its term, is within this many days of the requested date.
				int qtdDiasToleranciaPriVcto = MGECoreParameter.getParameterAsInt(PARAMETRO_QTD_DIAS_PRIM_VENCT);

				Iterator ite2 = negociacoesFiltradas.iterator();
				while (ite2.hasNext()) {
					TipoNegociacao negociacaoFiltrada = (TipoNegociacao) ite2.next();
					Timestamp priVctoTipoNeg = new Timestamp(TimeUtils.add(dtHoje.getTime(),
							negociacaoFiltrada.prazoMaxPriParcela.intValue(), Calendar.DAY_OF_MONTH));

					int diff = TimeUtils.getDifference(dtPrimeiroVenc, priVctoTipoNeg, false);
					if (diff <= qtdDiasToleranciaPriVcto) {
						Element negociacaoElem = new Element("negociacao");
						XMLUtils.addContentElement(negociacaoElem, "CODTIPVENDA", negociacaoFiltrada.codTipVenda);
						XMLUtils.addContentElement(negociacaoElem, "DHALTER",
								dtFormat.format(negociacaoFiltrada.dhAlter));
						XMLUtils.addContentElement(negociacaoElem, "DESCRTIPVENDA", negociacaoFiltrada.descrTipVenda);
						XMLUtils.addContentElement(negociacaoElem, "NROPARCELAS", negociacaoFiltrada.nroParcelas);

						tipoNegociacoesElem.addContent(negociacaoElem);
					}
				}
			}
		}
		return tipoNegociacoesElem;
	}

	/**
	 * Returns every row of the result set as a 'negociacao' element, in the query's order of term
	 * and description.
	 */
	private Element buildNegociacaoSemFiltro(ResultSet rs) throws Exception {
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		Element tipoNegociacoes = new Element("negociacoes");
		while (rs.next()) {
			Element negociacao = new Element("negociacao");
			XMLUtils.addContentElement(negociacao, "CODTIPVENDA", rs.getBigDecimal(1));
			XMLUtils.addContentElement(negociacao, "DESCRTIPVENDA", rs.getString(2));
			XMLUtils.addContentElement(negociacao, "DHALTER", dtFormat.format(rs.getTimestamp(3)));
			XMLUtils.addContentElement(negociacao, "NROPARCELAS", rs.getBigDecimal(4));

			tipoNegociacoes.addContent(negociacao);
		}

		return tipoNegociacoes;
	}

	/**
	 * Looks up the partner's most recently registered card and reports status 0 when none, 1 when
	 * usable, 2 otherwise, plus the card number whenever one is found.
	 */
	public void buscaCartaoAtual(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();

			Element dadosCartao = ctx.getRequestBody().getChild("dadosParceiro");

			BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(dadosCartao, "codParceiro");
			String cpf = XMLUtils.getAttributeAsString(dadosCartao, "cpf");
			boolean isB2BMode = XMLUtils.getAttributeAsBoolean(dadosCartao, "isB2BMode");

			FinderWrapper finder = null;
			// Without CPF the holder's own card is searched (no NUCCRTITULAR); with CPF the card
			// registered for that CPF.
			if (StringUtils.isEmpty(cpf)) {
				finder = new FinderWrapper("CartaoCredito", "this.CODPARC = ? AND this.NUCCRTITULAR IS NULL",
						new Object[] { codParc });
			} else {
				finder = new FinderWrapper("CartaoCredito", "this.CODPARC = ? AND this.CGC_CPF = ?", new Object[] {
						codParc, cpf });
			}
			// Newest card first, so only the latest registration is examined.
			finder.setOrderBy("DTCADASTRO DESC");

			Collection cartoes = dwfFacade.findByDynamicFinderAsVO(finder);

			Element resultado = new Element("resultado");
			if (cartoes.isEmpty()) {
				XMLUtils.setAttibuteValue(resultado, "status", "0");
			} else {
				DynamicVO cartaoVO = (DynamicVO) cartoes.iterator().next();
				String status = cartaoVO.asString("STATUS");
				// B2B accepts statuses S and B; other callers also accept A, the same set
				// incluirAutorizacaoCredito requires.
				if (("S".equals(status) || "B".equals(status)) && isB2BMode) {
					XMLUtils.setAttibuteValue(resultado, "status", "1");
				} else if (("S".equals(status) || "B".equals(status) || "A".equals(status)) && !isB2BMode) {
					XMLUtils.setAttibuteValue(resultado, "status", "1");
				} else {
					XMLUtils.setAttibuteValue(resultado, "status", "2");
				}

				XMLUtils.setAttibuteValue(resultado, "nroCartao", cartaoVO.asString("NROCARTAO"));
			}

			ctx.getBodyElement().addContent(resultado);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the STATUS of the card with the given number, passing null as the attribute value
	 * when no card matches.
	 */
	public void getStatusCartao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();

			Element dadosCartao = ctx.getRequestBody().getChild("dadosCartao");

			String nroCartao = XMLUtils.getRequiredAttributeAsString(dadosCartao, "nroCartao");

			FinderWrapper finder = new FinderWrapper("CartaoCredito", "this.NROCARTAO = ?", new Object[] { nroCartao });

			Collection cartoes = dwfFacade.findByDynamicFinderAsVO(finder);

			Element resultado = new Element("resultado");
			if (cartoes.isEmpty()) {
				XMLUtils.setAttibuteValue(resultado, "statusCartao", null);
			} else {
				DynamicVO cartaoVO = (DynamicVO) cartoes.iterator().next();

				XMLUtils.setAttibuteValue(resultado, "statusCartao", cartaoVO.asString("STATUS"));
			}

			ctx.getBodyElement().addContent(resultado);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Row holder used only by buildNegociacaoComFiltro to group query rows by term.
	 */
	private class TipoNegociacao {
		BigDecimal codTipVenda;
		Timestamp dhAlter;
		String descrTipVenda;
		BigDecimal nroParcelas;
		BigDecimal prazoMaxPriParcela;

		private TipoNegociacao() {
		}
	}

	/**
	 * No resources are acquired or released at these lifecycle points.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Sets the rollback flag before rethrowing as MGEModelException, so entity changes made
	 * earlier in the call are discarded by the container.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		this.context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

}
