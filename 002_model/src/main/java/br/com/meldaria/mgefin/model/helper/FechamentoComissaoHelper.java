/*
 * Closes salesperson commissions for one reference month. Queued ValorComissao rows are grouped by
 * salesperson and formula, and each row's value is worked out while its ValorComissaoVendedor
 * records are updated or created. Each group's total then becomes one Financeiro title, one
 * MovimentoPessoal payroll entry, or neither, depending on the integration type. Every entity
 * touched for a group collects in comissoesFinanceiro, so it can be stamped afterwards with the
 * new NUFIN or SEQUENCIA and a closing number drawn per salesperson. A separate path, driven by
 * PreferenciasAjuste, fills a renegotiation temporary table, lists pending commissions whose note
 * has an uncovered residue, renders them as XML and can create settled copies of their titles.
 * Callers queue commissions and call setReferencia before fecharComissoes, and call
 * setPreferenciasAjuste before the adjustment methods.
 */
package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgefin.model.listeners.FechamentoComissaoCrudListener;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.temporaytable.TemporaryTable;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

import org.jdom.Element;

public class FechamentoComissaoHelper {

	/**
	 * Reads every module parameter once, at construction: premium handling, the adjustment switch
	 * with its day and percentage thresholds, the per-salesperson closing mode, and a
	 * comma-separated list of negotiation types. Each list item is trimmed before it goes into
	 * setNegociacoes, so "1, 2" yields {"1","2"}. That matches the codigoTipoNegociacao.toString()
	 * lookup in calculaAjuste.
	 */
	public FechamentoComissaoHelper(Integer usuarioLogado, PreferenciasFechamento preferencias, EntityFacade dwfFacade)
			throws Exception {
		// Kept as BigDecimal because it is written straight into the CODUSU property of commission
		// rows, new titles and copied titles.
		this.usuarioLogado = BigDecimal.valueOf(usuarioLogado);
		this.dwfFacade = dwfFacade;
		this.preferencias = preferencias;
		listaComissionados = new ArrayList<ValorComissao>();
		referencia = new GregorianCalendar();
		fimMesReferencia = new GregorianCalendar();
		mapVendedorFormulaComissionados = new HashMap();
		comissoesFinanceiro = new ArrayList<PersistentLocalEntity>();
		mapEventoUnidade = new HashMap<BigDecimal, String>();
		mapParceiroConta = new HashMap<BigDecimal, BigDecimal>();
		mapFormulaDescr = new HashMap<BigDecimal, String>();
		setNegociacoes = new HashSet<String>();
		paramTratarPremiacao = (Boolean) MGECoreParameter.getParameter("com.trata.premiacao");
		paramAjustarComissao = (Boolean) MGECoreParameter.getParameter("fin.fechamento.comissao.ajustar");
		paramDiasAjuste = (BigDecimal) MGECoreParameter.getParameter("fin.fechamento.comissao.ajuste.dias");
		paramPercentualAjuste = (BigDecimal) MGECoreParameter.getParameter("fin.fechamento.comissao.ajuste.percentual");
		paramFechComVend = (Boolean) MGECoreParameter.getParameter("mgefin.usar.fechamento.comissao.conforme.vendedor");
		comissoesPendentes = new ArrayList<FechamentoComissaoHelper.ComissaoPendente>();
		String paramListaNegociacoes = (String) MGECoreParameter.getParameter("fin.fechamento.comissao.ajuste.negociacoes");
		String[] arrayNegociacoes = paramListaNegociacoes.split(",");
		for (String negociacao: arrayNegociacoes) {
			setNegociacoes.add(negociacao.trim());
		}
	}

	/**
	 * Integration types read from tipoIntegracao. F routes a group's total to a Financeiro title
	 * and P to a payroll movement. N only stamps the touched commission rows.
	 */
	public static final String FINANCEIRO = "F";
	public static final String FOLHA_PAGAMENTO = "P";
	public static final String NENHUM = "N";

	/**
	 * Signs written as RECDESP or TIPEVENTO: 1 for RECEITA and -1 for DESPESA. DESPESA also
	 * negates the title number stored on an adjustment row.
	 */
	private static final BigDecimal RECEITA = BigDecimal.ONE;
	private static final BigDecimal DESPESA = RECEITA.negate();
	/**
	 * Same value as the SITUACAO literal that buscaCodigoFuncionario filters out and that
	 * insertFolhaPagamentoComissao treats as an inactive employee.
	 */
	public static final String DEMITIDO = "0";
	/**
	 * TIPMOV values for payroll movements. C replaces M when lancarRescisaoComp lets an employee
	 * with SITUACAO "0" still receive the entry.
	 */
	public static final String MOV_MENSAL = "M";
	public static final String MOV_RESCISAO_COMPLEMENTAR = "C";

	/**
	 * 64-digit HALF_UP context for the divisions in calculaAjuste and buscaNotasOriginais.
	 * BigDecimal.divide without a context throws on non-terminating quotients such as 1/3.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * JapeSession property name. When it reads "true", buildTabelaTempRenegociacao empties
	 * TGFREN_TEMP completely instead of pruning it.
	 */
	private static final String LIMPAR_CACHE_RENEGOCIACOES = "br.com.meldaria.fin.fechamentoComissao.limparCacheRenegociacoes";
	/**
	 * Both histories are uppercased once, at class load, and are written only by gerarAjuste on
	 * the copied title and bank movement.
	 */
	private static final String HISTORICO_RESIDUO_FINANCEIRO = "T\u00edtulo n\u00e3o deve ser estornado! Financeiro gerado automaticamente pelo fechamento de comiss\u00e3o para ajustar comiss\u00f5es pendentes!".toUpperCase();
	private static final String HISTORICO_RESIDUO_MBC = "Gerado automaticamente pelo fech. comiss\u00e3o!".toUpperCase();
	
	/**
	 * Statements prepared lazily by buscaNotasOriginais with the JdbcWrapper of their first use,
	 * then reused by every later and recursive call on this helper.
	 */
	private NativeSql queNotasOrigSql;
	private NativeSql queRenTempSql;
	private NativeSql updRenTempSql;
	private NativeSql insRenTempSql;

	private final PreferenciasFechamento preferencias;
	private PreferenciasAjuste preferenciasAjuste;
	private final EntityFacade dwfFacade;
	/**
	 * Midnight on day 1 of the reference month. fimMesReferencia holds midnight on that month's
	 * last day; setReferencia sets both.
	 */
	private final GregorianCalendar referencia;
	private final GregorianCalendar fimMesReferencia;
	private final Collection<ValorComissao> listaComissionados;
	/**
	 * Two-level grouping: codigoVendedor maps to a map from codigoFormula to List<ValorComissao>.
	 * It is rebuilt from listaComissionados on every fecharComissoes call.
	 */
	private final Map mapVendedorFormulaComissionados;
	/**
	 * Entities touched for the current formula group only. It is cleared when each group starts
	 * and filled by the update and insert helpers, so that fecharComissoes can stamp NUFIN or
	 * SEQUENCIA and the closing fields on exactly that group's rows.
	 */
	private final Collection<PersistentLocalEntity> comissoesFinanceiro;
	private final boolean paramTratarPremiacao;
	private final boolean paramAjustarComissao;
	private final BigDecimal paramDiasAjuste;
	private final BigDecimal paramPercentualAjuste;
	private final boolean paramFechComVend;
	private final BigDecimal usuarioLogado;
	/**
	 * Lookup caches kept for the helper's lifetime: event to UNIDADE, partner to bank account,
	 * formula to DESCRFORM. Cached null or empty strings are fetched again; a cached zero account
	 * is not.
	 */
	private final Map<BigDecimal, String> mapEventoUnidade;
	private final Map<BigDecimal, BigDecimal> mapParceiroConta;
	private final Map<BigDecimal, String> mapFormulaDescr;
	/**
	 * Adjustment row created by the most recent calculaAjuste call that produced one. It is
	 * cleared at each group start and at each calculaAjuste call, and atualizaAjuste later writes
	 * the title link onto it.
	 */
	private PersistentLocalEntity ajusteEntity;
	private Set<String> setNegociacoes;
	/**
	 * Filled by consultarResiduoComPendente and rendered by buildComElementFromCollection.
	 * gerarAjuste reads preferenciasAjuste.comissoesPendentes instead.
	 */
	private Collection<ComissaoPendente> comissoesPendentes = null;
	/**
	 * Counts the titles gerarAjuste creates. It accumulates across calls and is never reset.
	 */
	private int qtdeFinGerados = 0;

	/**
	 * Only queues the commission; nothing is computed or written until fecharComissoes runs.
	 */
	public void addValorComissao(final ValorComissao valorComissao) {
		listaComissionados.add(valorComissao);
	}

	/**
	 * Normalises referencia to 00:00:00.000 on day 1 of the timestamp's month, using Calendar
	 * field numbers 1, 2, 5 and 11–14 (YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND,
	 * MILLISECOND). It sets fimMesReferencia to midnight on that month's last day. A timestamp on
	 * the 17th of a 31-day month gives day 1 and day 31, both at midnight.
	 */
	public void setReferencia(final Timestamp ref) {
		referencia.setTimeInMillis(ref.getTime());
		referencia.set(1, referencia.get(1));
		referencia.set(2, referencia.get(2));
		referencia.set(5, 1);
		referencia.set(11, 0);
		referencia.set(12, 0);
		referencia.set(13, 0);
		referencia.set(14, 0);
		fimMesReferencia.set(1, referencia.get(1));
		// Moving to day 1 of the next month and then back one day lands on the last day of any
		// month. For a December reference, the lenient calendar rolls month 12 into January of the
		// next year, and the add steps back to 31 December.
		fimMesReferencia.set(2, referencia.get(2) + 1);
		fimMesReferencia.set(5, 1);
		fimMesReferencia.set(11, 0);
		fimMesReferencia.set(12, 0);
		fimMesReferencia.set(13, 0);
		fimMesReferencia.set(14, 0);
		fimMesReferencia.add(5, -1);
	}

	/**
	 * Returns how many postings were generated. Each Financeiro or payroll group counts one, and
	 * each touched row in an N group counts one. Groups whose first commission has type N are
	 * skipped entirely unless the per-salesperson closing mode is on. Preferences are validated
	 * before any lookup or write, so invalid dates, TOP or event abort the run before anything is
	 * persisted.
	 */
	public int fecharComissoes() throws Exception {
		int lancamentosGerados = 0;
		validarDatas();

		// The TOP and the event are also checked under premium handling, because there the
		// integration type comes per commission rather than from the user preference.
		if ("F".equals(preferencias.tipoIntegracaoUsuario) || paramTratarPremiacao) {
			validarTop((BigDecimal) preferencias.codigoTipoOperacao);
		}
		if ("P".equals(preferencias.tipoIntegracaoUsuario) || paramTratarPremiacao) {
			validarEvento((BigDecimal) preferencias.codigoEvento);
		}
		// Grouping also resolves each commission's tipoIntegracao, so the type checks below see
		// the resolved value.
		buildMapVendedorFormulaComissionados();

		BigDecimal nuFechamento = null;
		final Map mapNuFechamentoVendedor = new HashMap();
		Iterator iteVend = mapVendedorFormulaComissionados.entrySet().iterator();
		while (iteVend.hasNext()) {
			final Map.Entry entryVend = (Map.Entry) iteVend.next();
			final Map mapFormulaComissionados = (Map) entryVend.getValue();
			BigDecimal codVend = (BigDecimal) entryVend.getKey();

			// One closing number per salesperson, shared by all that salesperson's formula groups.
			nuFechamento = (BigDecimal) mapNuFechamentoVendedor.get(codVend);
			if (nuFechamento == null) {
				nuFechamento = this.getProximoNuFechamento();
				mapNuFechamentoVendedor.put(codVend, nuFechamento);
			}

			for (Iterator iteForm = mapFormulaComissionados.entrySet().iterator(); iteForm.hasNext();) {
				final Map.Entry entry = (Map.Entry) iteForm.next();
				final BigDecimal codigoFormula = (BigDecimal) entry.getKey();
				final List<ValorComissao> listaComissionados = (List<ValorComissao>) entry.getValue();
				// Only the first commission decides whether to skip the group and whose employee
				// to look up. The total is routed below by the last commission's type, which is
				// the same whenever buildMapVendedorFormulaComissionados assigned the types.
				final ValorComissao primeiraComissao = listaComissionados.get(0);
				if (!paramFechComVend && "N".equals(primeiraComissao.tipoIntegracao)) {
					continue;
				}
				BigDecimal codigoFuncionario = BigDecimal.ZERO;
				BigDecimal codigoEvento = BigDecimal.ZERO;

				if ("P".equals(primeiraComissao.tipoIntegracao)) {
					codigoFuncionario = buscaCodigoFuncionario(primeiraComissao);
					// Under premium handling, a nonzero event on the commission overrides the
					// preference event.
					if (paramTratarPremiacao && primeiraComissao.codigoEvento.intValue() != 0) {
						codigoEvento = primeiraComissao.codigoEvento;
					} else {
						codigoEvento = (BigDecimal) preferencias.codigoEvento;
					}
				}
				String tipoIntegracaoFormula = NENHUM;
				BigDecimal totalComissoes = BigDecimal.ZERO;
				// Reset per group so that entities and the adjustment row of the previous group
				// are not stamped again with this group's title.
				comissoesFinanceiro.clear();
				this.ajusteEntity = null;
				BigDecimal codigoParceiro = BigDecimal.ZERO;
				for (ValorComissao comissao : listaComissionados) {
					tipoIntegracaoFormula = comissao.tipoIntegracao;
					codigoParceiro = comissao.codigoParceiroVendedor;
					// Besides returning the value, calcularValorComissao updates or creates
					// commission rows and appends them to comissoesFinanceiro for the stamping
					// loops below.
					BigDecimal valorComissao = calcularValorComissao(comissao, codigoFuncionario, codigoEvento);
					totalComissoes = totalComissoes.add(valorComissao);
				}
				// Only the summed total is rounded to 2 places; the individual values keep full
				// precision. For example, 10.004 + 5.003 gives 15.01.
				totalComissoes = BigDecimalUtil.getRounded(totalComissoes, 2);
				if (FINANCEIRO.equals(tipoIntegracaoFormula)) {
					// Every row touched for the group receives the same new title number, then
					// gets the user, date and closing number.
					final BigDecimal numeroFinanceiro = insertFinanceiroComissao(totalComissoes, codigoParceiro, codigoFormula);
					for (PersistentLocalEntity valorComissaoEntity : comissoesFinanceiro) {
						final DynamicVO valorComissaoVO = (DynamicVO) valorComissaoEntity.getValueObject();
						valorComissaoVO.setProperty("NUFIN", numeroFinanceiro);
						insereCamposComuns(valorComissaoVO, nuFechamento);
						valorComissaoEntity.setValueObject((EntityVO) valorComissaoVO);
					}
					// Links the adjustment row, if one is held, to this title with a negated
					// number. That row was never added to comissoesFinanceiro, so the stamping
					// loop leaves it alone.
					atualizaAjuste(numeroFinanceiro);
					lancamentosGerados++;
				} else if (FOLHA_PAGAMENTO.equals(tipoIntegracaoFormula)) {
					final BigDecimal sequencia = insertFolhaPagamentoComissao(totalComissoes, codigoFuncionario, codigoEvento);
					for (PersistentLocalEntity valorComissaoEntity : comissoesFinanceiro) {
						final DynamicVO valorComissaoVO = (DynamicVO) valorComissaoEntity.getValueObject();
						valorComissaoVO.setProperty("CODEMP", preferencias.codigoEmpresa);
						valorComissaoVO.setProperty("CODFUNC", codigoFuncionario);
						valorComissaoVO.setProperty("CODEVENTO", codigoEvento);
						valorComissaoVO.setProperty("SEQUENCIA", sequencia);
						insereCamposComuns(valorComissaoVO, nuFechamento);
						valorComissaoEntity.setValueObject((EntityVO) valorComissaoVO);
					}
					lancamentosGerados++;
				} else {
					// In the N branch no posting is created, so each stamped row counts as one
					// generated posting.
					for (PersistentLocalEntity valorComissaoEntity : comissoesFinanceiro) {
						final DynamicVO valorComissaoVO = (DynamicVO) valorComissaoEntity.getValueObject();
						insereCamposComuns(valorComissaoVO, nuFechamento);
						valorComissaoEntity.setValueObject((EntityVO) valorComissaoVO);
						lancamentosGerados++;
					}
				}
			}
		}
		return lancamentosGerados;
	}

	/**
	 * Stamps the closing user, today's date as returned by TimeUtils.getToday, and the closing
	 * number shared by the salesperson's groups.
	 */
	private void insereCamposComuns(final DynamicVO valorComissaoVO, BigDecimal nuFechamento) {
		valorComissaoVO.setProperty("CODUSU", (Object) this.usuarioLogado);
		valorComissaoVO.setProperty("DHALTER", (Object) new Timestamp(TimeUtils.getToday()));
		valorComissaoVO.setProperty("NUFECHAMENTO", (Object) nuFechamento);
	}

	/**
	 * Stores the title number times -1 in the adjustment row, so title 500 becomes NUFIN -500.
	 */
	private void atualizaAjuste(final BigDecimal numeroFinanceiro) throws PersistenceException {
		if (this.ajusteEntity != null) {
			final DynamicVO ajusteVO = (DynamicVO) this.ajusteEntity.getValueObject();
			ajusteVO.setProperty("NUFIN", (Object) numeroFinanceiro.multiply(FechamentoComissaoHelper.DESPESA));
			this.ajusteEntity.setValueObject((EntityVO) ajusteVO);
		}
	}

	/**
	 * Requires a negotiation date. For F, the due date may not precede it; for P, the last day of
	 * the reference month may not precede it. setReferencia must run first, otherwise
	 * fimMesReferencia still holds the helper's creation time.
	 */
	private void validarDatas() {
		if (preferencias.dataNegociacao == null) {
			throw new IllegalArgumentException("Voc\u00ea deve informar a data de negocia\u00e7\u00e3o!");
		}
		if (FechamentoComissaoHelper.FINANCEIRO.equals(preferencias.tipoIntegracaoUsuario) && preferencias.dataVencRef.compareTo(preferencias.dataNegociacao) < 0) {
			throw new IllegalArgumentException("Vencimento n\u00e3o pode ser menor que a data de negocia\u00e7\u00e3o.");
		}
		final Timestamp fimMesRef = new Timestamp(fimMesReferencia.getTimeInMillis());
		if (FechamentoComissaoHelper.FOLHA_PAGAMENTO.equals(preferencias.tipoIntegracaoUsuario) && fimMesRef.compareTo(preferencias.dataNegociacao) < 0) {
			throw new IllegalArgumentException("Refer\u00eancia n\u00e3o pode ser menor que a data de negocia\u00e7\u00e3o.");
		}
	}

	/**
	 * A null event skips the check; a code with no EventosPessoal row is rejected.
	 */
	private void validarEvento(final BigDecimal codigoEvento) throws Exception {
		if (codigoEvento != null) {
			final FinderWrapper finder = new FinderWrapper("EventosPessoal", "this.CODEVENTO=?");
			finder.setFinderArguments(new Object[] { codigoEvento });
			final Collection result = dwfFacade.findByDynamicFinder(finder);
			if (result.isEmpty()) {
				throw new IllegalArgumentException("O evento para gera\u00e7\u00e3o da folha de pagamento est\u00e1 inv\u00e1lido, verifique as prefer\u00eancias.");
			}
		}
	}

	/**
	 * Rejects the run when no TipoOperacao row exists for the code.
	 */
	private void validarTop(final BigDecimal codigoTop) throws Exception {
		final FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER=?");
		finder.setFinderArguments(new Object[] { codigoTop });
		final Collection result = dwfFacade.findByDynamicFinder(finder);
		if (result.isEmpty()) {
			throw new IllegalArgumentException("A TOP para gera\u00e7\u00e3o do financeiro est\u00e1 inv\u00e1lida, verifique as prefer\u00eancias.");
		}
	}

	/**
	 * Finds the employee record of the salesperson's partner within the preference company.
	 * Records with SITUACAO '0' are excluded unless lancarRescisaoComp is set. Exactly one match
	 * is required: none or several throw, with both company and partner in the message.
	 */
	private BigDecimal buscaCodigoFuncionario(final FechamentoComissaoHelper.ValorComissao comissao) throws Exception {
		String where = "this.CODFUNC <> 0 AND this.SITUACAO <> '0' AND this.CODEMP = ? AND this.CODPARC = ? ";
		if (preferencias.lancarRescisaoComp) {
			where = "this.CODFUNC <> 0 AND this.CODEMP = ? AND this.CODPARC = ? ";
		}
		final Object[] args = { preferencias.codigoEmpresa, comissao.codigoParceiroVendedor };
		final FinderWrapper finderFunc = new FinderWrapper("Funcionario", where, args);
		final Collection<DynamicVO> funcionarios = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderFunc);
		if (funcionarios.isEmpty()) {
			throw new Exception("N\u00e3o foram encontrados funcion\u00e1rios para Empresa - " + preferencias.codigoEmpresa + " e Parceiro - " + comissao.codigoParceiroVendedor);
		}
		if (funcionarios.size() > 1) {
			throw new Exception("Foram encontrados mais de um funcion\u00e1rio para Empresa - " + preferencias.codigoEmpresa + " e Parceiro - " + comissao.codigoParceiroVendedor);
		}
		final DynamicVO funcionarioVO = funcionarios.iterator().next();
		return funcionarioVO.asBigDecimal("CODFUNC");
	}

	/**
	 * Clears and rebuilds the grouping from every queued commission. Unless premium handling is
	 * on, it overwrites each commission's tipoIntegracao. In per-salesperson mode the value is the
	 * Vendedor TIPFECHCOM column, or N when that column is null, looked up once per commission.
	 * Otherwise it is the user preference.
	 */
	private void buildMapVendedorFormulaComissionados() throws Exception {
		mapVendedorFormulaComissionados.clear();
		for (ValorComissao valor : listaComissionados) {
			Map mapFormulaValorComissao = (Map) mapVendedorFormulaComissionados.get(valor.codigoVendedor);
			if (mapFormulaValorComissao == null) {
				mapFormulaValorComissao = new HashMap();
				mapVendedorFormulaComissionados.put(valor.codigoVendedor, mapFormulaValorComissao);
			}
			List<ValorComissao> comissoes = (List<ValorComissao>) mapFormulaValorComissao.get(valor.codigoFormula);
			if (comissoes == null) {
				comissoes = new ArrayList<ValorComissao>();
				mapFormulaValorComissao.put(valor.codigoFormula, comissoes);
			}
			if (!paramTratarPremiacao) {
				if (paramFechComVend) {
					final DynamicVO vendVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Vendedor",
							 new Object[] { valor.codigoVendedor });
					valor.tipoIntegracao = (vendVO.asString("TIPFECHCOM") == null) ? FechamentoComissaoHelper.NENHUM : vendVO.asString("TIPFECHCOM");
				} else {
					valor.tipoIntegracao = (String) preferencias.tipoIntegracaoUsuario;
				}
			}
			comissoes.add(valor);
		}
	}

	/**
	 * Returns the commission value for one commission and persists the row changes. A note-origin
	 * commission (no financial origin, positive note number) starts from the previous open row of
	 * the same key; with no such row it returns zero and touches nothing. A previous value within
	 * the liquid share is taken whole. Above it, the row is cut to the liquid share, optional
	 * discount or fee rows are split off, and the excess becomes a residue row. Other commissions
	 * update their open rows to valorComissao and return it.
	 */
	private BigDecimal calcularValorComissao(final FechamentoComissaoHelper.ValorComissao comissao, final BigDecimal codigoFuncionario, final BigDecimal codigoEvento) throws Exception {
		BigDecimal vlrComissaoAbs = BigDecimal.ZERO;
		BigDecimal comissaoLiqAbs = BigDecimal.ZERO;
		if (comissao.numeroFinanceiroOrigem.intValue() == 0 && comissao.numeroNotaOrigem.intValue() > 0) {
			BigDecimal saldoComissao = BigDecimal.ZERO;
			final DynamicVO valorComissaoVO = buscaComissaoAnterior(comissao);
			if (valorComissaoVO != null) {
				final BigDecimal valorComissaoAnt = valorComissaoVO.asBigDecimalOrZero("VLRCOM");
				// The 0.009 tolerance makes a previous value that matches the liquid share to the
				// cent still count as not exceeding it.
				comissaoLiqAbs = comissao.comissaoParcelaLiquida.abs().add(BigDecimal.valueOf(0.009));
				// The previous value is kept whole when it is zero or negative, or within the
				// liquid share plus tolerance. The exception is when devolution discount/fee
				// handling is on, discount or card fee is considered, the previous value is
				// negative, tipMov is "D", and its absolute value exceeds the share. For example,
				// previous 10.00 against a liquid share of 12.00 passes, so 10.00 plus any
				// adjustment is returned.
				if ((valorComissaoAnt.doubleValue() <= 0.0 || valorComissaoAnt.compareTo(comissaoLiqAbs) <= 0) && (!preferencias.tratarDescTxDevolucao || (!preferencias.considerarDesconto && !preferencias.considerarTaxaCartao) || valorComissaoAnt.doubleValue() >= 0.0 || !"D".equals(comissao.tipMov) || valorComissaoAnt.abs().compareTo(comissaoLiqAbs.abs()) <= 0)) {
					updateComissoesNota(comissao, valorComissaoAnt);
					return valorComissaoAnt.add(calculaAjuste(comissao));
				}
				BigDecimal novoValorComissao = BigDecimal.ZERO;
				// The discount row holds minus the gap between the smaller of comissaoParcela and
				// valorComissao (comissaoParcela on a tie) and the liquid share. With parcel 15,
				// value 20 and liquid 12, the row is -3.00.
				if ((preferencias.considerarDesconto && comissao.valorDesconto.doubleValue() > 0.0) || (preferencias.considerarTaxaCartao && comissao.valorTaxaCartao.doubleValue() > 0.0)) {
					novoValorComissao = ((comissao.comissaoParcela.abs().compareTo(comissao.valorComissao.abs()) <= 0) ? comissao.comissaoParcela : comissao.valorComissao);
					novoValorComissao = novoValorComissao.subtract(comissao.comissaoParcelaLiquida).negate();
					saldoComissao = saldoComissao.add(novoValorComissao);
					insertValorComissaoDesconto(comissao, BigDecimalUtil.getRounded(novoValorComissao, 2), null, null,
							false);
				}
				// The note row gets the liquid share minus the discount row's value, so 12 - (-3)
				// = 15 in the example above. The returned balance is -3 + 15 = 12, the liquid
				// share. Without a discount, both the row and the returned balance equal the
				// liquid share.
				novoValorComissao = comissao.comissaoParcelaLiquida.subtract(novoValorComissao);
				saldoComissao = saldoComissao.add(novoValorComissao);
				// Size before updateComissoesNota, so restauraValorComissaoNota can tell whether a
				// note row was appended.
				final int qtdeComissoes = comissoesFinanceiro.size();
				updateComissoesNota(comissao, novoValorComissao);
				// Previous value minus the new row value. With previous 20 and new row 15, the
				// residue is 5.00, which exceeds 0.05 and is always split into its own row.
				BigDecimal residuo = valorComissaoAnt.subtract(novoValorComissao);
				if (residuo.doubleValue() > 0.00999) {
					// Residues up to 0.05 are split off only while the note still has pending
					// financeiro. Otherwise the note row gets the previous value back.
					if (residuo.doubleValue() <= 0.05) {
						if (this.temFinanceiroPendente(valorComissaoVO.asBigDecimal("NUNOTAORIG"))) {
							residuo = BigDecimalUtil.getRounded(residuo, 2);
							insertValorComissaoResiduo(comissao, residuo);
						} else {
							restauraValorComissaoNota(qtdeComissoes, valorComissaoAnt);
						}
					} else {
						residuo = BigDecimalUtil.getRounded(residuo, 2);
						insertValorComissaoResiduo(comissao, residuo);
					}
				} else {
					// Residues below about one cent, or negative residues (possible after a
					// discount row), give the note row its previous value back. The returned
					// balance is unchanged.
					restauraValorComissaoNota(qtdeComissoes, valorComissaoAnt);
				}
				return saldoComissao;
			}
			return BigDecimal.ZERO;
		}
		vlrComissaoAbs = comissao.valorComissao.abs();
		comissaoLiqAbs = comissao.comissaoParcelaLiquida.add(BigDecimal.valueOf(0.009)).abs();
		if (((preferencias.considerarDesconto && comissao.valorDesconto.doubleValue() > 0.0) || (preferencias.considerarTaxaCartao && comissao.valorTaxaCartao.doubleValue() > 0.0)) && vlrComissaoAbs.compareTo(comissaoLiqAbs) > 0) {
			comissaoLiqAbs = comissao.comissaoParcelaLiquida.abs();
			final BigDecimal valor = comissaoLiqAbs.subtract(vlrComissaoAbs);
			insertValorComissaoDesconto(comissao, valor, codigoFuncionario, codigoEvento, true);
		}
		updateComissoesFinanceiro(comissao, codigoFuncionario, codigoEvento, comissao.valorComissao);
		return comissao.valorComissao;
	}

	/**
	 * Creates one payroll movement for the group total and returns the SEQUENCIA assigned on
	 * creation, or zero when none is set. A FinderException for the company and employee pair
	 * becomes an explanatory exception. SITUACAO "0" is rejected unless lancarRescisaoComp is set,
	 * in which case TIPMOV becomes C. A positive total is posted as RECEITA and zero or negative
	 * as DESPESA, always with the absolute value, so -35.20 gives TIPEVENTO -1 and VLRMOV 35.20.
	 */
	private BigDecimal insertFolhaPagamentoComissao(final BigDecimal valorComissao, final BigDecimal codigoFuncionario,
			final BigDecimal codigoEvento) throws Exception {
		String tipMov = MOV_MENSAL;
		try {
			final DynamicVO funVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Funcionario",
					 new Object[] { preferencias.codigoEmpresa, codigoFuncionario });
			if ("0".equals(funVO.asString("SITUACAO"))) {
				if (!preferencias.lancarRescisaoComp) {
					throw new Exception("Funcion\u00e1rio " + codigoFuncionario + " da empresa " + (Object) preferencias.codigoEmpresa + " n\u00e3o est\u00e1 ativo e n\u00e3o pode receber lan\u00e7amentos em folha.");
				}
				tipMov = MOV_RESCISAO_COMPLEMENTAR;
			}
		} catch (FinderException e) {
			throw new Exception("O funcion\u00e1rio vinculado ao vendedor n\u00e3o pertence \u00e0 empresa selecionada para os lan\u00e7amentos na folha. (Empresa: " + preferencias.codigoEmpresa + ", funcion\u00e1rio: " + codigoFuncionario + ")");
		}
		DynamicVO movimentoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MovimentoPessoal");
		if (valorComissao.doubleValue() > 0.0) {
			movimentoVO.setProperty("TIPEVENTO", RECEITA);
		} else {
			movimentoVO.setProperty("TIPEVENTO", DESPESA);
		}
		movimentoVO.setProperty("VLRMOV", valorComissao.abs());
		movimentoVO.setProperty("REFERENCIA", new Timestamp(referencia.getTimeInMillis()));
		movimentoVO.setProperty("CODEMP", preferencias.codigoEmpresa);
		movimentoVO.setProperty("CODFUNC", codigoFuncionario);
		movimentoVO.setProperty("CODEVENTO", codigoEvento);
		movimentoVO.setProperty("TIPMOV", tipMov);
		// The event unit is cached per event; an empty cached unit triggers a fresh lookup.
		String unidade = mapEventoUnidade.get(codigoEvento);
		if (StringUtils.getEmptyAsNull(unidade) == null) {
			unidade = buscaUnidade(codigoEvento);
			mapEventoUnidade.put(codigoEvento, unidade);
		}
		movimentoVO.setProperty("UNIDADE", unidade);
		// Fixed zero defaults for the movement columns not derived from the commission.
		movimentoVO.setProperty("INDICE", BigDecimal.ZERO);
		movimentoVO.setProperty("CODBCO", BigDecimal.ZERO);
		movimentoVO.setProperty("PRAZO", BigDecimal.ZERO);
		movimentoVO.setProperty("NUMCHEQ", BigDecimal.ZERO);
		movimentoVO.setProperty("PRAZOTOTAL", BigDecimal.ZERO);
		final PersistentLocalEntity movimentoEntity = dwfFacade.createEntity("MovimentoPessoal", (EntityVO) movimentoVO);
		movimentoVO = (DynamicVO) movimentoEntity.getValueObject();
		return movimentoVO.asBigDecimalOrZero("SEQUENCIA");
	}

	private String buscaUnidade(final BigDecimal codigoEvento) throws Exception {
		final DynamicVO eventoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EventosPessoal",
				 codigoEvento);
		return eventoVO.asString("UNIDADE");
	}

	/**
	 * Updates every matching row of a financial-origin commission that is still open (NUFIN 0, no
	 * note origin, no REFERENCIA). Each row gets the full value, the reference month, the company,
	 * employee and event, and NUFIN reset to 0, and is appended to comissoesFinanceiro for
	 * stamping.
	 */
	private void updateComissoesFinanceiro(final FechamentoComissaoHelper.ValorComissao comissao, final BigDecimal codigoFuncionario, final BigDecimal codigoEvento, final BigDecimal valorComissao) throws Exception {
		final StringBuffer whereBuf = new StringBuffer(128);
		whereBuf.append(" this.CODVEND = ? AND");
		whereBuf.append(" this.CODFORM = ? AND");
		whereBuf.append(" this.NUFINORIG = ? AND");
		whereBuf.append(" this.TIPO = ? AND ");
		whereBuf.append(" this.NUMOSORIG = ? AND");
		whereBuf.append(" this.NUMITEMORIG = ? AND");
		whereBuf.append(" this.NUFIN = 0 AND");
		whereBuf.append(" this.NUNOTAORIG = 0 AND");
		whereBuf.append(" this.REFERENCIA IS NULL");
		final Object[] params = { comissao.codigoVendedor, comissao.codigoFormula, comissao.numeroFinanceiro,
				comissao.tipo, comissao.numeroOsOrigem, comissao.numeroItemOrigem };
		final FinderWrapper finder = new FinderWrapper("ValorComissaoVendedor", whereBuf.toString(), params);
		final Collection comissoes = dwfFacade.findByDynamicFinder((FinderWrapper) finder);
		Iterator ite = comissoes.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity comissaoEntity = (PersistentLocalEntity) ite.next();
			DynamicVO comissaoVO = (DynamicVO) comissaoEntity.getValueObject();
			comissaoVO.setProperty("VLRCOM", (Object) valorComissao);
			comissaoVO.setProperty("REFERENCIA", getReferencia(comissao));
			comissaoVO.setProperty("CODEMP", preferencias.codigoEmpresa);
			comissaoVO.setProperty("CODFUNC", (Object) codigoFuncionario);
			comissaoVO.setProperty("CODEVENTO", (Object) codigoEvento);
			comissaoVO.setProperty("NUFIN", (Object) BigDecimal.ZERO);
			comissaoEntity.setValueObject((EntityVO) comissaoVO);
			comissoesFinanceiro.add(comissaoEntity);
		}
	}

	/**
	 * Returns null for N commissions in per-salesperson mode. Their rows then keep REFERENCIA null
	 * and still match the open-row finders on later runs.
	 */
	private Timestamp getReferencia(final FechamentoComissaoHelper.ValorComissao comissao) {
		return (this.paramFechComVend && "N".equals(comissao.tipoIntegracao)) ? null : new Timestamp(referencia.getTimeInMillis());
	}

	/**
	 * Creates a TIPO "D" row for a discount or card-fee split and appends it to
	 * comissoesFinanceiro so it is stamped with the group's posting. When origemFinanceiro is
	 * true, the company, event and employee are left at their defaults. The note path passes false
	 * with null employee and event.
	 */
	private void insertValorComissaoDesconto(final FechamentoComissaoHelper.ValorComissao comissao,
			final BigDecimal valor, final BigDecimal codigoFuncionario, final BigDecimal codigoEvento, final boolean origemFinanceiro)
			throws Exception {
		final DynamicVO comissaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
		comissaoVO.setProperty("NUFINORIG", (Object) comissao.numeroFinanceiro);
		comissaoVO.setProperty("REFERENCIA", getReferencia(comissao));
		comissaoVO.setProperty("CODVEND", (Object) comissao.codigoVendedor);
		comissaoVO.setProperty("CODFORM", (Object) comissao.codigoFormula);
		comissaoVO.setProperty("NUNOTAORIG", (Object) comissao.numeroNotaOrigem);
		comissaoVO.setProperty("NUMOSORIG", (Object) comissao.numeroOsOrigem);
		comissaoVO.setProperty("NUMITEMORIG", (Object) comissao.numeroItemOrigem);
		if (!origemFinanceiro) {
			comissaoVO.setProperty("CODEMP", (Object) preferencias.codigoEmpresa);
			comissaoVO.setProperty("CODEVENTO", (Object) codigoEvento);
			comissaoVO.setProperty("CODFUNC", (Object) codigoFuncionario);
		}
		comissaoVO.setProperty("NUFIN", (Object) BigDecimal.ZERO);
		comissaoVO.setProperty("TIPO", (Object) "D");
		comissaoVO.setProperty("VLRCOM", (Object) valor);
		comissoesFinanceiro.add(dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) comissaoVO));
	}

	/**
	 * Creates the residue row with NUFINORIG 0, the commission's own TIPO and no REFERENCIA, and
	 * does not queue it for stamping. It therefore stays open and is what buscaComissaoAnterior
	 * finds for the same key on a later closing.
	 */
	private void insertValorComissaoResiduo(final FechamentoComissaoHelper.ValorComissao comissao, final BigDecimal valor) throws Exception {
		final DynamicVO comissaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
		comissaoVO.setProperty("CODVEND", (Object) comissao.codigoVendedor);
		comissaoVO.setProperty("CODFORM", (Object) comissao.codigoFormula);
		comissaoVO.setProperty("NUNOTAORIG", (Object) comissao.numeroNotaOrigem);
		comissaoVO.setProperty("NUMOSORIG", (Object) comissao.numeroOsOrigem);
		comissaoVO.setProperty("NUMITEMORIG", (Object) comissao.numeroItemOrigem);
		comissaoVO.setProperty("NUFINORIG", (Object) BigDecimal.ZERO);
		comissaoVO.setProperty("NUFIN", (Object) BigDecimal.ZERO);
		comissaoVO.setProperty("TIPO", (Object) comissao.tipo);
		comissaoVO.setProperty("VLRCOM", (Object) valor);
		dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) comissaoVO);
	}

	/**
	 * Returns the first row in the finder's order among the open note-origin rows (NUFINORIG 0) of
	 * the commission's key, or null when none exists.
	 */
	private DynamicVO buscaComissaoAnterior(final FechamentoComissaoHelper.ValorComissao comissao) throws Exception {
		final StringBuffer whereBuf = new StringBuffer(128);
		whereBuf.append(" this.NUFINORIG = 0 AND this.CODVEND = ? AND");
		whereBuf.append(" this.CODFORM = ? AND this.NUNOTAORIG = ? AND");
		whereBuf.append(" this.TIPO = ? AND this.NUMOSORIG = ? AND ");
		whereBuf.append(" this.NUMITEMORIG = ?");
		final Object[] paramsAnt = { comissao.codigoVendedor, comissao.codigoFormula, comissao.numeroNotaOrigem,
				comissao.tipo, comissao.numeroOsOrigem, comissao.numeroItemOrigem };
		final FinderWrapper finderAnt = new FinderWrapper("ValorComissaoVendedor", whereBuf.toString(), paramsAnt);
		final Collection comissoesAnt = dwfFacade.findByDynamicFinderAsVO((FinderWrapper) finderAnt);
		if (comissoesAnt.size() > 0) {
			return (DynamicVO) comissoesAnt.iterator().next();
		}
		return null;
	}

	/**
	 * Changes only the first matching open note row. It sets NUFINORIG to the commission's title,
	 * which takes the row out of the NUFINORIG 0 set, plus the new value and the reference month.
	 * The primary key array carries that new NUFINORIG with NUFIN 0, so the row is fetched again
	 * under its updated key before being appended to comissoesFinanceiro.
	 */
	private void updateComissoesNota(final FechamentoComissaoHelper.ValorComissao comissao, final BigDecimal novoValor) throws Exception {
		final StringBuffer whereBuf = new StringBuffer(128);
		whereBuf.append(" this.CODVEND = ? AND this.NUNOTAORIG = ? AND");
		whereBuf.append(" this.CODFORM = ? AND this.TIPO = ? AND ");
		whereBuf.append(" this.NUMOSORIG = ? AND this.NUMITEMORIG = ? AND ");
		whereBuf.append(" this.NUFINORIG = 0 AND this.NUFIN = 0 AND REFERENCIA IS NULL");
		final Object[] paramsNota = { comissao.codigoVendedor, comissao.numeroNotaOrigem, comissao.codigoFormula,
				comissao.tipo, comissao.numeroOsOrigem, comissao.numeroItemOrigem };
		final FinderWrapper finderNota = new FinderWrapper("ValorComissaoVendedor", whereBuf.toString(), paramsNota);
		final Collection comissoesNota = dwfFacade.findByDynamicFinder((FinderWrapper) finderNota);
		if (!comissoesNota.isEmpty()) {
			final PersistentLocalEntity valorComissaoEntity = (PersistentLocalEntity) comissoesNota.iterator().next();
			final DynamicVO comissaoNotaVO = (DynamicVO) valorComissaoEntity.getValueObject();
			comissaoNotaVO.setProperty("NUFINORIG", (Object) comissao.numeroFinanceiro);
			comissaoNotaVO.setProperty("VLRCOM", (Object) novoValor);
			comissaoNotaVO.setProperty("REFERENCIA", getReferencia(comissao));
			valorComissaoEntity.setValueObject((EntityVO) comissaoNotaVO);
			final Object[] pk = { comissao.codigoVendedor, comissao.numeroFinanceiro, comissao.numeroNotaOrigem,
					BigDecimal.ZERO, comissao.numeroOsOrigem, comissao.numeroItemOrigem, comissao.tipo,
					comissao.codigoFormula };
			comissoesFinanceiro.add(dwfFacade.findEntityByPrimaryKey(
					"ValorComissaoVendedor", pk));
		}
	}

	/**
	 * Acts only if updateComissoesNota appended a row since the snapshot. The loop walks to the
	 * collection's last element, which is that row, because Collection offers no direct access to
	 * the last element.
	 */
	private void restauraValorComissaoNota(final int qtdeComissoes, final BigDecimal valor) throws Exception {
		if (comissoesFinanceiro.size() > qtdeComissoes) {
			PersistentLocalEntity notaEntity = null;
			for (PersistentLocalEntity entity : comissoesFinanceiro) {
				notaEntity = entity;
			}
			final DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			notaVO.setProperty("VLRCOM", (Object) valor);
			notaEntity.setValueObject((EntityVO) notaVO);
		}
	}

	/**
	 * Returns a negative adjustment, or zero, and creates a row for it when it is negative. It
	 * applies only with the parameter on, a settlement date present, a positive liquid share, a
	 * negotiation type in the configured list, and TimeUtils.getDifference(dataBaixa,
	 * dataNegociacao) above the day threshold. The base is the liquid share times 100 divided by
	 * the percentage (or by comissao when the percentage is zero). The adjustment is base ×
	 * configured percentage / 100 minus the liquid share. With liquid 10, rate 5 and configured 3:
	 * base 200, adjustment 6 - 10 = -4.
	 */
	private BigDecimal calculaAjuste(final FechamentoComissaoHelper.ValorComissao comissao) throws Exception {
		this.ajusteEntity = null;
		BigDecimal ajuste = BigDecimal.ZERO;
		if (paramAjustarComissao && comissao.dataBaixa != null && TimeUtils.getDifference(comissao.dataBaixa, comissao.dataNegociacao) > this.paramDiasAjuste.intValue() && comissao.comissaoParcelaLiquida.doubleValue() > 0.0 && setNegociacoes.contains(comissao.codigoTipoNegociacao.toString())) {
			BigDecimal base = BigDecimal.ZERO;
			if (comissao.percentComissao.doubleValue() != 0.0) {
				base = comissao.comissaoParcelaLiquida.multiply(BigDecimalUtil.CEM_VALUE).divide(comissao.percentComissao, FechamentoComissaoHelper.MATH_CTX);
			} else {
				base = comissao.comissaoParcelaLiquida.multiply(BigDecimalUtil.CEM_VALUE).divide(comissao.comissao, FechamentoComissaoHelper.MATH_CTX);
			}
			ajuste = comissao.comissaoParcelaLiquida.subtract(base.multiply(paramPercentualAjuste).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX)).multiply(BigDecimal.valueOf(-1L));
			if (ajuste.doubleValue() < 0.0) {
				DynamicVO valorComissaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
				valorComissaoVO.setProperty("VLRCOM", (Object) ajuste);
				valorComissaoVO.setProperty("CODVEND", (Object) comissao.codigoVendedor);
				valorComissaoVO.setProperty("CODFORM", (Object) comissao.codigoFormula);
				valorComissaoVO.setProperty("NUNOTAORIG", (Object) comissao.numeroNotaOrigem);
				valorComissaoVO.setProperty("NUFINORIG", (Object) comissao.numeroFinanceiro);
				valorComissaoVO.setProperty("REFERENCIA", (Object) getReferencia(comissao));
				valorComissaoVO.setProperty("TIPO", (Object) comissao.tipo);
				valorComissaoVO.setProperty("NUMOSORIG", (Object) comissao.numeroOsOrigem);
				valorComissaoVO.setProperty("NUMITEMORIG", (Object) comissao.numeroItemOrigem);
				this.ajusteEntity = dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) valorComissaoVO);
			} else {
				// A zero or positive difference, such as 12 - 10 = 2 when the configured
				// percentage is 6, yields no row and no adjustment.
				ajuste = BigDecimal.ZERO;
			}
		}
		return ajuste;
	}

	/**
	 * Creates one title for the group total and returns the NUFIN assigned on creation. A negative
	 * total is posted as RECEITA and a zero or positive one as DESPESA, both with the absolute
	 * value, so 120.50 gives DESPESA 120.50 and -8.00 gives RECEITA 8.00. A preference account of
	 * zero means the partner's first bank account is used, and it is set only when positive.
	 */
	private BigDecimal insertFinanceiroComissao(final BigDecimal valorDesdob, final BigDecimal codigoParceiro, final BigDecimal codigoFormula)
			throws Exception {
		DynamicVO financeiroVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
		financeiroVO.setProperty("VLRDESDOB", valorDesdob.abs());
		if (valorDesdob.doubleValue() < 0.0) {
			financeiroVO.setProperty("RECDESP", RECEITA);
		} else {
			financeiroVO.setProperty("RECDESP", DESPESA);
		}
		financeiroVO.setProperty("CODPARC", codigoParceiro);
		if (preferencias.codigoConta.intValue() == 0) {
			BigDecimal contaParceiro = mapParceiroConta.get(codigoParceiro);
			if (contaParceiro == null) {
				contaParceiro = buscaContaPeloParceiro(codigoParceiro);
				mapParceiroConta.put(codigoParceiro, contaParceiro);
			}
			if (contaParceiro.intValue() > 0) {
				financeiroVO.setProperty("CODCTABCOINT", contaParceiro);
			}
		} else {
			financeiroVO.setProperty("CODCTABCOINT", preferencias.codigoConta);
		}
		financeiroVO.setProperty("CODEMP", preferencias.codigoEmpresa);
		financeiroVO.setProperty("DTNEG", preferencias.dataNegociacao);
		financeiroVO.setProperty("DHMOV", preferencias.dataNegociacao);
		financeiroVO.setProperty("DTENTSAI", preferencias.dataNegociacao);
		financeiroVO.setProperty("DTVENC", preferencias.dataVencRef);
		financeiroVO.setProperty("DTVENCINIC", preferencias.dataVencRef);
		financeiroVO.setProperty("CODTIPOPER", preferencias.codigoTipoOperacao);
		// The TOP timestamp is fetched once, from the first TipoOperacao row found, and written
		// back into preferencias so later titles in the run reuse it.
		if (preferencias.dhTipoOperacao == null) {
			final FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?");
			finder.setFinderArguments((Object[]) new Object[] { (Object) preferencias.codigoTipoOperacao });
			final Collection tops = dwfFacade.findByDynamicFinderAsVO((FinderWrapper) finder);
			preferencias.dhTipoOperacao = ((DynamicVO) tops.iterator().next())
					.asTimestamp("DHALTER");
		}
		financeiroVO.setProperty("DHTIPOPER", preferencias.dhTipoOperacao);
		
		// Under premium handling the history is the formula description, cached per formula;
		// otherwise it is the preference text.
		if (paramTratarPremiacao) {
			String descricaoFormula = mapFormulaDescr.get(codigoFormula);
			if (StringUtils.getEmptyAsNull(descricaoFormula) == null) {
				descricaoFormula = buscaDescricaoFormula(codigoFormula);
				mapFormulaDescr.put(codigoFormula, descricaoFormula);
			}
			financeiroVO.setProperty("HISTORICO", descricaoFormula);
		} else {
			financeiroVO.setProperty("HISTORICO", preferencias.historico);
		}
		
		financeiroVO.setProperty("CODBCO", preferencias.codigoBanco);
		financeiroVO.setProperty("CODTIPTIT", preferencias.codigoTipoTitulo);
		financeiroVO.setProperty("CODNAT", preferencias.codigoNatureza);
		financeiroVO.setProperty("CODCENCUS", preferencias.codigoCentroResultado);
		financeiroVO.setProperty("CODPROJ", preferencias.codigoProjeto);
		financeiroVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		financeiroVO.setProperty("PROVISAO", "N");
		financeiroVO.setProperty("ORIGEM", "F");
		financeiroVO.setProperty("DESDOBRAMENTO", "0");
		financeiroVO.setProperty("ORDEMCARGA", BigDecimal.ZERO);
		financeiroVO.setProperty("CODUSU", (Object) this.usuarioLogado);
		final PersistentLocalEntity financeiroEntity = dwfFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
		financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
		return financeiroVO.asBigDecimal("NUFIN");
	}

	private String buscaDescricaoFormula(final BigDecimal codigoFormula) throws Exception {
		final DynamicVO formulaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FormulasComissao",
				 codigoFormula);
		return formulaVO.asString("DESCRFORM");
	}

	/**
	 * Returns the first bank account found for the partner, or zero when there is none or its
	 * column is null. A zero result is cached too, so such a partner is not queried again.
	 */
	private BigDecimal buscaContaPeloParceiro(final BigDecimal codigoParceiro) throws Exception {
		final FinderWrapper finder = new FinderWrapper("ContaBancaria", "this.CODPARC = ? ", codigoParceiro);
		final Collection<DynamicVO> contaCollection = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO((FinderWrapper) finder);
		if (!contaCollection.isEmpty()) {
			final DynamicVO contaVO = contaCollection.iterator().next();
			return contaVO.asBigDecimalOrZero("CODCTABCOINT");
		}
		return BigDecimal.ZERO;
	}

	/**
	 * For each pending commission with a nonzero residue (taken as absolute, so -3.10 gives 3.10),
	 * copies the original title and its bank movement. The new movement has no amount or balance
	 * and a fixed history. The new title is settled today by the current user, has both VLRDESDOB
	 * and VLRDESC equal to the residue, and all charge and tax columns zeroed. Keys, NUFIN, NUBCO
	 * and the barcode fields are cleared so that creation assigns new ones.
	 */
	public void gerarAjuste(final JdbcWrapper jdbc) throws Exception {
		for (final ComissaoPendente comPendente : this.preferenciasAjuste.comissoesPendentes) {
			PersistentLocalEntity persistentFinanceiro = null;
			PersistentLocalEntity persistentMovimentoBancario = null;
			final BigDecimal vlrDesdob = comPendente.vlrdesdobnew.abs();
			if (vlrDesdob.doubleValue() > 0.0) {
				qtdeFinGerados++;
				final DynamicVO finVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						 new Object[] { comPendente.nufin });
				final DynamicVO mbcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario",
						 new Object[] { finVO.asBigDecimal("NUBCO") });
				DynamicVO newFinVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
				DynamicVO newMbcVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MovimentoBancario");
				ValueObjectManager.getSingleton().copyValueObject(mbcVO, newMbcVO);
				newMbcVO.setPrimaryKey(null);
				newMbcVO.setProperty("NUBCO", (Object) null);
				newMbcVO.setProperty("HISTORICO", HISTORICO_RESIDUO_MBC);
				newMbcVO.setProperty("VLRLANC", (Object) BigDecimalUtil.ZERO_VALUE);
				newMbcVO.setProperty("SALDO", (Object) BigDecimalUtil.ZERO_VALUE);
				ValueObjectManager.getSingleton().copyValueObject(finVO, newFinVO);
				newFinVO.setPrimaryKey(null);
				newFinVO.clearReferences();
				newFinVO.setProperty("NUFIN", (Object) null);
				newFinVO.setProperty("HISTORICO", HISTORICO_RESIDUO_FINANCEIRO);
				newFinVO.setProperty("NOSSONUM", (Object) null);
				newFinVO.setProperty("LINHADIGITAVEL", (Object) null);
				newFinVO.setProperty("CODIGOBARRA", (Object) null);
				newFinVO.setProperty("VLRDESDOB", (Object) vlrDesdob.abs());
				newFinVO.setProperty("VLRDESC", (Object) vlrDesdob.abs());
				newFinVO.setProperty("VLRBAIXA", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("CODUSU", (Object) usuarioLogado);
				newFinVO.setProperty("CODUSUBAIXA", (Object) usuarioLogado);
				newFinVO.setProperty("DHBAIXA", (Object) new Timestamp(TimeUtils.getToday()));
				newFinVO.setProperty("NUBCO", (Object) null);
				newFinVO.setProperty("NUDEV", (Object) null);
				newFinVO.setProperty("VLRVENDOR", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("VLRJURO", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("VLRMULTA", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("DESPCART", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("VLRVARCAMBIAL", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("VLRISS", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("VLRIRF", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("VLRINSS", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("CARTAODESC", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("VLRMULTANEGOC", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("VLRJURONEGOC", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("VLRMULTALIB", (Object) BigDecimalUtil.ZERO_VALUE);
				newFinVO.setProperty("VLRJUROLIB", (Object) BigDecimalUtil.ZERO_VALUE);
				try {
					// The movement is created first because the new title needs its NUBCO. The
					// session property is set only around the two creations and removed in finally
					// even if one of them fails.
					JapeSessionContext.putProperty("calcular.outros.impostos", "false");
					persistentMovimentoBancario = dwfFacade.createEntity("MovimentoBancario",
							 (EntityVO) newMbcVO);
					newMbcVO = (DynamicVO) persistentMovimentoBancario.getValueObject();
					newFinVO.setProperty("NUBCO", newMbcVO.asBigDecimal("NUBCO"));
					persistentFinanceiro = dwfFacade.createEntity("Financeiro", (EntityVO) newFinVO);
					newFinVO = (DynamicVO) persistentFinanceiro.getValueObject();
				} finally {
					JapeSessionContext.removeProperty("calcular.outros.impostos");
				}
			}
		}
	}

	/**
	 * Fills comissoesPendentes with commissions in the settlement window whose note still has an
	 * uncovered residue. First, SWTMP_TGFREN_TEMP is rebuilt for the window and the keys of
	 * commissions still open are collected. Pending rows are then dropped when they repeat the
	 * previous key, when they are open, or when their title spans several notes. Statements are
	 * released and the temporary tables removed in finally, even when a query fails.
	 */
	public void consultarResiduoComPendente(final JdbcWrapper jdbc) throws Exception {
		final TemporaryTable tempTable = new TemporaryTable(new String[] { "TGFREN_TEMP" }, jdbc);
		
		NativeSql sqlComissoesPendentes = new NativeSql(jdbc);
		NativeSql sqlComBaixaRenegociadaAberta = new NativeSql(jdbc);
		NativeSql sqlNotasOrigemFinanceiro = new NativeSql(jdbc);
		NativeSql sqlTotalFinanceiro = new NativeSql(jdbc);
		
		try {
			tempTable.criaTabelasTemporarias();
			
			buildTabelaTempRenegociacao((Timestamp) this.preferenciasAjuste.dataIniBx, (Timestamp) this.preferenciasAjuste.dataFimBx, "SWTMP_TGFREN_TEMP" );
			sqlComBaixaRenegociadaAberta.loadSql((Class) this.getClass(), "queComissaoEmAberto.sql");
			StringBuffer sqlBuf = sqlComBaixaRenegociadaAberta.getSqlBuf();
			// The ${CODVEND} placeholder becomes a salesperson filter, or is removed when no
			// salesperson is set. The parameter is bound only in the first case, so the SQL and
			// its bindings stay in step.
			if (BigDecimalUtil.isEmpty(this.preferenciasAjuste.codVendedor)) {
				StringUtils.replaceString("${CODVEND}", "", sqlBuf, true);
			} else {
				StringUtils.replaceString("${CODVEND}", " AND COM.CODVEND = :CODVEND ", sqlBuf, true);
			}
			sqlComBaixaRenegociadaAberta.resetSqlBuf();
			sqlComBaixaRenegociadaAberta.appendSql(sqlBuf.toString());
			sqlComBaixaRenegociadaAberta.setNamedParameter( "DATINI", this.preferenciasAjuste.dataIniBx);
			sqlComBaixaRenegociadaAberta.setNamedParameter( "DATFIM", this.preferenciasAjuste.dataFimBx);
			if (!BigDecimalUtil.isEmpty(this.preferenciasAjuste.codVendedor)) {
				sqlComBaixaRenegociadaAberta.setNamedParameter( "CODVEND", this.preferenciasAjuste.codVendedor);
			}
			final ResultSet rsetBxReneg = sqlComBaixaRenegociadaAberta.executeQuery();
			// Used as a set; only the keys matter. The eight-part key includes the title number
			// FINNUFIN.
			Map<String, String> pkComissaoEmAberto = new HashMap<String, String>();
			while (rsetBxReneg.next()) {
				StringBuffer chaveComissaoEmAberto = new StringBuffer();
				chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("CODVEND")).append(":");
				chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("NUFINORIG")).append(":");
				chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("NUNOTAORIG")).append(":");
				chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("FINNUFIN")).append(":");
				chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("NUMOSORIG")).append(":");
				chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("NUMITEMORIG")).append(":");
				chaveComissaoEmAberto.append(rsetBxReneg.getString("TIPO")).append(":");
				chaveComissaoEmAberto.append(rsetBxReneg.getBigDecimal("CODFORM"));
				if (!pkComissaoEmAberto.containsKey(chaveComissaoEmAberto.toString())) {
					pkComissaoEmAberto.put(chaveComissaoEmAberto.toString(), null);
				}
			}
			rsetBxReneg.close();
			BigDecimal residuoFinanceiro = (BigDecimal) BigDecimalUtil.ZERO_VALUE;
			sqlNotasOrigemFinanceiro.loadSql((Class) this.getClass(), "queNotasOrigemFinanceiro.sql");
			sqlNotasOrigemFinanceiro.setReuseStatements(true);
			sqlTotalFinanceiro.loadSql((Class) this.getClass(), "queTotalFinanceiro.sql");
			sqlTotalFinanceiro.setReuseStatements(true);
			sqlComissoesPendentes.loadSql((Class) this.getClass(), "queComissoesPendentes.sql");
			sqlComissoesPendentes.setReuseStatements(true);
			sqlBuf = sqlComissoesPendentes.getSqlBuf();
			if (BigDecimalUtil.isEmpty(this.preferenciasAjuste.codVendedor)) {
				StringUtils.replaceString("${CODVEND}", "", sqlBuf, true);
			} else {
				StringUtils.replaceString("${CODVEND}", " AND COM.CODVEND = :CODVEND ", sqlBuf, true);
			}
			sqlComissoesPendentes.resetSqlBuf();
			sqlComissoesPendentes.appendSql(sqlBuf.toString());
			sqlComissoesPendentes.setNamedParameter( "DATINI", this.preferenciasAjuste.dataIniBx);
			sqlComissoesPendentes.setNamedParameter( "DATFIM", this.preferenciasAjuste.dataFimBx);
			if (!BigDecimalUtil.isEmpty(this.preferenciasAjuste.codVendedor)) {
				sqlComissoesPendentes.setNamedParameter( "CODVEND", this.preferenciasAjuste.codVendedor);
			}
			final ResultSet rsComissoesPendentes = sqlComissoesPendentes.executeQuery();
			// A row is skipped only when its seven-part key equals the last distinct key seen, so
			// repeats of a key are dropped only when they come consecutively.
			StringBuffer pkComissaoOld = new StringBuffer();
			while (rsComissoesPendentes.next()) {
				StringBuffer pkComissao = new StringBuffer();
				pkComissao.append(rsComissoesPendentes.getBigDecimal("CODVEND")).append(":");
				pkComissao.append(rsComissoesPendentes.getBigDecimal("NUFINORIG")).append(":");
				pkComissao.append(rsComissoesPendentes.getBigDecimal("NUNOTAORIG")).append(":");
				pkComissao.append(rsComissoesPendentes.getBigDecimal("NUMOSORIG")).append(":");
				pkComissao.append(rsComissoesPendentes.getBigDecimal("NUMITEMORIG")).append(":");
				pkComissao.append(rsComissoesPendentes.getString("TIPO")).append(":");
				pkComissao.append(rsComissoesPendentes.getBigDecimal("CODFORM"));
				if (pkComissao.toString().equals(pkComissaoOld.toString())) {
					continue;
				}
				pkComissaoOld = new StringBuffer();
				pkComissaoOld.append(pkComissao.toString());
				StringBuffer chaveComissaoEmAberto = new StringBuffer();
				chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("CODVEND")).append(":");
				chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("NUFINORIG")).append(":");
				chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("NUNOTAORIG")).append(":");
				chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("FINNUFIN")).append(":");
				chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("NUMOSORIG")).append(":");
				chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("NUMITEMORIG")).append(":");
				chaveComissaoEmAberto.append(rsComissoesPendentes.getString("TIPO")).append(":");
				chaveComissaoEmAberto.append(rsComissoesPendentes.getBigDecimal("CODFORM"));
				if (pkComissaoEmAberto.containsKey(chaveComissaoEmAberto.toString())) {
					continue;
				}
				sqlNotasOrigemFinanceiro.cleanParameters();
				sqlNotasOrigemFinanceiro.setNamedParameter( "NUFIN", rsComissoesPendentes.getBigDecimal("FINNUFIN"));
				final ResultSet rsNotasOrigemFin = sqlNotasOrigemFinanceiro.executeQuery();
				// Titles linked to more than one note are left out, because the residue below is
				// computed for a single note.
				if (rsNotasOrigemFin.next() && rsNotasOrigemFin.getInt("QTDE_NOTAS") > 1) {
					continue;
				}
				rsNotasOrigemFin.close();
				sqlTotalFinanceiro.cleanParameters();
				sqlTotalFinanceiro.setNamedParameter( "NUNOTA", rsComissoesPendentes.getBigDecimal("NUNOTAORIG"));
				final ResultSet rsTotalFinanceiro = sqlTotalFinanceiro.executeQuery();
				if (rsTotalFinanceiro.next()) {
					// Residue is the note value minus its titles' total, with a null total read as
					// zero. A 1000.00 note with titles totalling 996.90 leaves 3.10.
					residuoFinanceiro = rsComissoesPendentes.getBigDecimal("VLRNOTA")
							.subtract(BigDecimalUtil.getValueOrZero(rsTotalFinanceiro.getBigDecimal("TOTALFIN")));
				}
				rsTotalFinanceiro.close();
				final ComissaoPendente comissaoPendente = new ComissaoPendente();
				comissaoPendente.codvend = rsComissoesPendentes.getBigDecimal("CODVEND");
				comissaoPendente.vlrcom = rsComissoesPendentes.getBigDecimal("VLRCOM");
				comissaoPendente.nunotaorig = rsComissoesPendentes.getBigDecimal("NUNOTAORIG");
				comissaoPendente.vlrnota = rsComissoesPendentes.getBigDecimal("VLRNOTA");
				comissaoPendente.nufin = rsComissoesPendentes.getBigDecimal("FINNUFIN");
				comissaoPendente.nureneg = rsComissoesPendentes.getBigDecimal("NURENEG");
				comissaoPendente.vlrdesdob = rsComissoesPendentes.getBigDecimal("VLRDESDOB");
				// Always zero here and shown as NUFINNEW in the XML.
				comissaoPendente.nufinnew = BigDecimal.ZERO;
				comissaoPendente.vlrdesdobnew = residuoFinanceiro;
				comissaoPendente.tipo = rsComissoesPendentes.getString("TIPO");
				comissaoPendente.nufinorig = rsComissoesPendentes.getBigDecimal("NUFINORIG");
				comissaoPendente.codform = rsComissoesPendentes.getBigDecimal("CODFORM");
				comissaoPendente.numosorig = rsComissoesPendentes.getBigDecimal("NUMOSORIG");
				comissaoPendente.numitemorig = rsComissoesPendentes.getBigDecimal("NUMITEMORIG");
				comissoesPendentes.add(comissaoPendente);
			}
		} finally {
			NativeSql.releaseResources(sqlComBaixaRenegociadaAberta);
			NativeSql.releaseResources(sqlComissoesPendentes);
			NativeSql.releaseResources(sqlNotasOrigemFinanceiro);
			NativeSql.releaseResources(sqlTotalFinanceiro);
			tempTable.removeTabelasTemporarias();
		}
	}

	/**
	 * Opens its own session for a count query on the note and reports whether QTD is positive. No
	 * result row counts as false. The session is closed in finally.
	 */
	private boolean temFinanceiroPendente(final BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		boolean temFinanceiroPendente = false;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql queFinPend = new NativeSql(jdbcWrapper);
			queFinPend.loadSql((Class) this.getClass(), "queFinPend.sql");
			queFinPend.setNamedParameter("NUNOTA", nuNota);
			ResultSet rs = queFinPend.executeQuery();
			if (rs.next()) {
				temFinanceiroPendente = (rs.getInt("QTD") > 0);
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return temFinanceiroPendente;
	}

	/**
	 * Builds one financeiro element per entry of comissoesPendentes, so
	 * consultarResiduoComPendente must have run on this instance. Money columns are formatted to 2
	 * decimals with BigDecimalUtil.formatCurrency; keys and codes are written as they are.
	 */
	public Element buildComElementFromCollection() {
		final Element financeirosEl = new Element("financeiros");
		for (ComissaoPendente comPendente : this.comissoesPendentes) {
			final Element financeiroEl = new Element("financeiro");
			XMLUtils.setAttibuteValue(financeiroEl, "CODVEND", comPendente.codvend);
			XMLUtils.setAttibuteValue(financeiroEl, "VLRCOM", BigDecimalUtil.formatCurrency(comPendente.vlrcom, 2));
			XMLUtils.setAttibuteValue(financeiroEl, "NUNOTAORIG", comPendente.nunotaorig);
			XMLUtils.setAttibuteValue(financeiroEl, "VLRNOTA", BigDecimalUtil.formatCurrency(comPendente.vlrnota, 2));
			XMLUtils.setAttibuteValue(financeiroEl, "NUFIN", comPendente.nufin);
			XMLUtils.setAttibuteValue(financeiroEl, "NURENEG", comPendente.nureneg);
			XMLUtils.setAttibuteValue(financeiroEl, "VLRDESDOB", BigDecimalUtil.formatCurrency(comPendente.vlrdesdob, 2));
			XMLUtils.setAttibuteValue(financeiroEl, "NUFINNEW", comPendente.nufinnew);
			XMLUtils.setAttibuteValue(financeiroEl, "VLRDESDOBNEW", BigDecimalUtil.formatCurrency(comPendente.vlrdesdobnew, 2));
			XMLUtils.setAttibuteValue(financeiroEl, "TIPO", comPendente.tipo);
			XMLUtils.setAttibuteValue(financeiroEl, "NUFINORIG", comPendente.nufinorig);
			XMLUtils.setAttibuteValue(financeiroEl, "NUMOSORIG", comPendente.numosorig);
			XMLUtils.setAttibuteValue(financeiroEl, "NUMITEMORIG", comPendente.numitemorig);
			XMLUtils.setAttibuteValue(financeiroEl, "CODFORM", comPendente.codform);
			financeirosEl.addContent(financeiroEl);
		}
		return financeirosEl;
	}

	/**
	 * Number of titles gerarAjuste has created on this helper so far.
	 */
	public int getQtdeFinGerados() {
		return this.qtdeFinGerados;
	}

	/**
	 * Holder for one pending-commission row. nufin carries the FINNUFIN column, and vlrdesdobnew
	 * carries the computed residue.
	 */
	public static class ComissaoPendente {
		public BigDecimal codvend = null;
		public BigDecimal nunotaorig = null;
		public BigDecimal nufin = null;
		public String tipo = null;
		public BigDecimal vlrcom = null;
		public BigDecimal vlrnota = null;
		public BigDecimal nureneg = null;
		public BigDecimal vlrdesdob = null;
		public BigDecimal nufinnew = null;
		public BigDecimal vlrdesdobnew = null;
		public BigDecimal nufinorig = null;
		public BigDecimal numosorig = null;
		public BigDecimal numitemorig = null;
		public BigDecimal codform = null;
	}

	/**
	 * Uses TGFREN_TEMP, the only table name for which stale rows are cleared first.
	 */
	public void buildTabelaTempRenegociacao(Timestamp dataInicial, Timestamp dataFinal) throws Exception {
		buildTabelaTempRenegociacao(dataInicial, dataFinal, "TGFREN_TEMP");
	}

	/**
	 * Opens its own session. For TGFREN_TEMP it first deletes stale rows: every row when the cache
	 * property is "true", otherwise only the pruned subset. It then spreads the value of each
	 * renegotiated title in the date window over the original notes through buscaNotasOriginais,
	 * with null columns read as zero. The table name replaces the ${TGFREN_TEMP} placeholder in
	 * the queries.
	 */
	public void buildTabelaTempRenegociacao(Timestamp dataInicial, Timestamp dataFinal, String tempTable) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queFinRenegSql = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			if ("TGFREN_TEMP".equals(tempTable)) {
				StringBuffer buf = new StringBuffer(175);
			
				buf.append("DELETE FROM TGFREN_TEMP");
				// Boolean.valueOf on a missing property gives false, so a session without the
				// property gets the pruning delete.
				boolean limparCache = Boolean.valueOf(
						(String) JapeSession.getProperty(FechamentoComissaoHelper.LIMPAR_CACHE_RENEGOCIACOES));
				if (!limparCache) {
					// somente limpa as que voltaram para aberto ou foram alteradas depois (ex.: outra renegociação)
					buf.append("\tWHERE NOT EXISTS (");
					buf.append("\t\tSELECT 1 ");
					buf.append("\t\tFROM TGFFIN FIN");
					buf.append("\t\tWHERE TGFREN_TEMP.NUFIN = FIN.NUFIN AND(");
					buf.append("\t\t\tFIN.DHBAIXA IS NULL OR");
					buf.append("\t\t\tFIN.DTALTER > TGFREN_TEMP.DHALTER) )");
				}

				// Plain JDBC statement, closed in finally even when the delete fails.
				Statement stmtLimpeza = jdbc.getConnection().createStatement();
				try {
					stmtLimpeza.executeUpdate(buf.toString());
				} finally {
					stmtLimpeza.close();
				}
			}

			queFinRenegSql = new NativeSql(jdbc);

			queFinRenegSql.loadSql(FechamentoComissaoCrudListener.class, "queFinReneg.sql");
			StringUtils.replaceString("${TGFREN_TEMP}", tempTable, queFinRenegSql.getSqlBuf(), true);

			queFinRenegSql.setNamedParameter("DATINI", dataInicial);
			queFinRenegSql.setNamedParameter("DATFIM", dataFinal);

			ResultSet rset = queFinRenegSql.executeQuery();

			while (rset.next()) {
				BigDecimal numeroRenegociacao = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NURENEG"));
				BigDecimal numeroFinanceiro = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUFIN"));
				BigDecimal valorDesdobramento = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));

				buscaNotasOriginais(numeroRenegociacao, valorDesdobramento, numeroFinanceiro, jdbc, tempTable);
			}
		} finally {
			if (queFinRenegSql != null) {
				NativeSql.releaseResources(queFinRenegSql);
			}
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Splits the amount valorDesdobramento of a title over the renegotiation's origin rows,
	 * recursing into earlier renegotiations. Rows with negative NURENEG subtract from the total
	 * and the others add to it. Each row's weight is |amount × row value / total|, rounded to 4
	 * places. For a 300 title over rows of 600 and 400, the weights are 180 and 120. When the
	 * total is zero, every weight is zero: note rows are still written with 0 and nested
	 * renegotiations are skipped.
	 */
	private void buscaNotasOriginais(BigDecimal numeroRenegociacao, BigDecimal valorDesdobramento,
			BigDecimal numeroFinanceiro, JdbcWrapper jdbc, String tempTable) throws Exception {
		BigDecimal total = BigDecimal.ZERO;

		// Rows are buffered before any recursion because queNotasOrigSql is shared: a recursive
		// call executes the same statement again, and the outer result set has already been fully
		// read and closed by then.
		class Nota {

			BigDecimal renegociacaoOrigem;
			BigDecimal numeroNota;
			BigDecimal valorDesdobramento;

		}

		List<Nota> listaNotas = new ArrayList<Nota>(100);

		if (queNotasOrigSql == null) {
			queNotasOrigSql = new NativeSql(jdbc);
			queNotasOrigSql.setReuseStatements(true);
			queNotasOrigSql.loadSql(FechamentoComissaoCrudListener.class, "queNotasOrig.sql");
		}
		queNotasOrigSql.setNamedParameter("NURENEG1", numeroRenegociacao);
		// The same renegotiation number is bound both positive and negated, so the query can match
		// either sign of NURENEG.
		queNotasOrigSql.setNamedParameter("NURENEG2", numeroRenegociacao.negate());
		ResultSet rset = queNotasOrigSql.executeQuery();
		StringBuffer sqlBuf = new StringBuffer();

		while (rset.next()) {
			BigDecimal renegociacao = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NURENEG"));
			BigDecimal vlrDesdobramento = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));

			if (renegociacao.doubleValue() < 0) {
				total = total.subtract(vlrDesdobramento);
			} else {
				total = total.add(vlrDesdobramento);
			}

			Nota nota = new Nota();

			nota.renegociacaoOrigem = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NURENEGORIG"));
			nota.numeroNota = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUNOTA"));
			nota.valorDesdobramento = vlrDesdobramento;

			listaNotas.add(nota);
		}

		rset.close();

		for (Nota nota : listaNotas) {
			BigDecimal peso = BigDecimal.ZERO;

			if (total.doubleValue() != 0.00) {
				peso = BigDecimalUtil.getRounded(
						valorDesdobramento.multiply(nota.valorDesdobramento).divide(total, MATH_CTX).abs(), 4);
			}

			// A row without an origin renegotiation is a note. Its weight is written for the note
			// and title pair in the temporary table: an update when the pair already exists, an
			// insert otherwise.
			if (nota.renegociacaoOrigem.intValue() == 0) {
				// Prepared once per helper and reused; the ${TGFREN_TEMP} placeholder is filled
				// when the statement is first created.
				if (queRenTempSql == null) {
					queRenTempSql = new NativeSql(jdbc);

					queRenTempSql.loadSql(FechamentoComissaoCrudListener.class, "queRenTemp.sql");
					sqlBuf = queRenTempSql.getSqlBuf();
					StringUtils.replaceString("${TGFREN_TEMP}", tempTable, sqlBuf, true);

					queRenTempSql.resetSqlBuf();
					queRenTempSql.appendSql(sqlBuf.toString());
					queRenTempSql.setReuseStatements(true);
				}
				queRenTempSql.setNamedParameter("NUNOTA", nota.numeroNota);
				queRenTempSql.setNamedParameter("NUFIN", numeroFinanceiro);

				rset = queRenTempSql.executeQuery();

				if (rset.next()) {
					if (updRenTempSql == null) {
						updRenTempSql = new NativeSql(jdbc);

						updRenTempSql.loadSql(FechamentoComissaoCrudListener.class, "updRenTemp.sql");
						updRenTempSql.setReuseStatements(true);

						StringUtils.replaceString("${TGFREN_TEMP}", tempTable, updRenTempSql.getSqlBuf(), true);

					}
					updRenTempSql.setNamedParameter("NUNOTA", nota.numeroNota);
					updRenTempSql.setNamedParameter("NUFIN", numeroFinanceiro);
					updRenTempSql.setNamedParameter("VLRDESDOB", peso);

					updRenTempSql.executeUpdate();
				} else {
					if (insRenTempSql == null) {
						insRenTempSql = new NativeSql(jdbc);

						insRenTempSql.loadSql(FechamentoComissaoCrudListener.class, "insRenTemp.sql");
						insRenTempSql.setReuseStatements(true);

						StringUtils.replaceString("${TGFREN_TEMP}", tempTable, insRenTempSql.getSqlBuf(), true);

					}

					insRenTempSql.setNamedParameter("NUNOTA", nota.numeroNota);
					insRenTempSql.setNamedParameter("NUFIN", numeroFinanceiro);
					insRenTempSql.setNamedParameter("VLRDESDOB", peso);

					insRenTempSql.executeUpdate();
				}

				rset.close();
			} else {
				// A row pointing at an earlier renegotiation recurses with its weight as the
				// amount to spread, so the value is divided level by level until notes are
				// reached.
				if (peso.doubleValue() != 0.00) {
					buscaNotasOriginais(nota.renegociacaoOrigem, peso, numeroFinanceiro, jdbc, tempTable);
				}
			}
		}
	}

	/**
	 * Input record filled by the caller for each commission to close. fecharComissoes may
	 * overwrite tipoIntegracao while grouping. The note/financial origin numbers choose the path
	 * in calcularValorComissao. The parcel, liquid-share, discount and fee values drive the splits
	 * there.
	 */
	public static class ValorComissao {
		public BigDecimal comissao;
		public BigDecimal percentComissao;
		public BigDecimal codigoTipoNegociacao;
		public Timestamp dataNegociacao;
		public Timestamp dataBaixa;
		public String tipo;
		public String tipoIntegracao;
		public BigDecimal codigoEvento;
		public BigDecimal codigoParceiroVendedor;
		public BigDecimal codigoVendedor;
		public BigDecimal codigoFormula;
		public BigDecimal numeroOsOrigem;
		public BigDecimal numeroNotaOrigem;
		public BigDecimal numeroItemOrigem;
		public BigDecimal numeroFinanceiroOrigem;
		public BigDecimal numeroFinanceiro;
		public BigDecimal comissaoParcela;
		public BigDecimal valorDesconto;
		public BigDecimal valorTaxaCartao;
		public BigDecimal valorComissao;
		public BigDecimal comissaoParcelaLiquida;
		public String tipMov;

		@Override
		public String toString() {
			final StringBuffer buf = new StringBuffer(128);
			buf.append("[");
			buf.append(this.codigoVendedor);
			buf.append(",");
			buf.append(this.codigoFormula);
			buf.append(",");
			buf.append(this.tipo);
			buf.append(",");
			buf.append(this.tipoIntegracao);
			buf.append(",");
			buf.append(this.tipoIntegracao);
			buf.append("]");
			return buf.toString();
		}
	}

	/**
	 * Must be called before consultarResiduoComPendente and gerarAjuste, which both read these
	 * preferences.
	 */
	public void setPreferenciasAjuste(final PreferenciasAjuste preferenciasAjuste) {
		this.preferenciasAjuste = preferenciasAjuste;
	}

	/**
	 * Settlement window, optional salesperson filter (an empty value per BigDecimalUtil.isEmpty
	 * means all salespeople), and the pending list gerarAjuste processes, which the caller
	 * supplies.
	 */
	public static class PreferenciasAjuste {
		public Timestamp dataIniBx;
		public Timestamp dataFimBx;
		public BigDecimal codVendedor = null;
		public Collection<ComissaoPendente> comissoesPendentes = null;
	}

	/**
	 * Closing options supplied by the caller. dhTipoOperacao may be left null, in which case
	 * insertFinanceiroComissao fills it on first use. A codigoConta of zero selects the partner's
	 * own bank account.
	 */
	public static class PreferenciasFechamento {
		public String tipoIntegracaoUsuario;
		public BigDecimal codigoEmpresa;
		public Timestamp dataVencRef;
		public Timestamp dataNegociacao;
		public BigDecimal codigoTipoOperacao;
		public Timestamp dhTipoOperacao;
		public String historico;
		public BigDecimal codigoBanco;
		public BigDecimal codigoConta;
		public BigDecimal codigoTipoTitulo;
		public BigDecimal codigoNatureza;
		public BigDecimal codigoCentroResultado;
		public BigDecimal codigoProjeto;
		public BigDecimal codigoEvento;
		public boolean considerarDesconto;
		public boolean considerarTaxaCartao;
		public boolean tratarDescTxDevolucao;
		public boolean lancarRescisaoComp;
		public BigDecimal tipoTitulo;
	}

	/**
	 * Draws the next NUFECHAMENTO from the TGFCOM numbering through TgfNumKeyGen with its
	 * transaction lock enabled. The JDBC session built from the DAO is closed in finally.
	 */
	private BigDecimal getProximoNuFechamento() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityDAO dao = dwfFacade.getDAOInstance("ValorComissaoVendedor");
			jdbc = dao.buildJdbcWrapper();
			
			TgfNumKeyGen keyGen = new TgfNumKeyGen("ValorComissaoVendedor","TGFCOM","NUFECHAMENTO");
			keyGen.setUseTxLock(true);
			BigDecimal nufechamento = (BigDecimal)keyGen.generateKey(new KeyGenerateEvent(dao, jdbc, null));
			return nufechamento;
		} finally {
			if (jdbc!=null){
				jdbc.closeSession();
			}
		}

	}

}
