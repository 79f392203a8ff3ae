/*
 * Handles the return of the cheques tied to one bank movement. It loads the settled financial
 * records that the movement paid and creates one reversing bank movement. For each record it then
 * creates a settled offset title and an open pending title, a DevolucaoCheque row linking them,
 * and moves the commissions onto them. devolver is the only public step. buscaFinanceirosDevolucao
 * must run first because it fills the shared fields that the later steps read. Every row created
 * in one call shares a return number, and each origin record is stamped with it.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class DevolucaoChequeHelpper implements Serializable {

	private static final String SIM = "S";
	private static final String NAO = "N";

	private static final int RECEITA = 1;
	private static final int DESPESA = -1;

	/**
	 * Used for the native queries and for key generation; all entity reads and writes go through
	 * dwfFacade.
	 */
	private final JdbcWrapper jdbc;
	private final EntityFacade dwfFacade;

	private AuthenticationInfo authInfo;
	private DadosDevolucaoCheque devolucaoCheque;
	/**
	 * The movement being returned, loaded by buscaFinanceirosDevolucao; it is cloned to build the
	 * reversing movement and its VLRLANC is compared against cheque values in devolver.
	 */
	private DynamicVO movimentoBancarioOriginalVO;

	/**
	 * True when the caller names a single financial record (NuFinIndividual) instead of returning
	 * every pending record settled by the movement.
	 */
	private boolean ehIndividual;
	/**
	 * Assigned only in individual mode, so it stays null otherwise; each read of it is guarded by
	 * ehIndividual.
	 */
	private BigDecimal valorDespesas;
	/**
	 * Sum over the returned records of VLRCHEQUE when positive, else VLRBAIXA. Example: one record
	 * with cheque 0 and settled 40 plus one with cheque 60 gives 100.
	 */
	private BigDecimal valorDevolucao;
	/**
	 * Built on first use in atualizaComissoesPagasPorEsteCheque and set back to null after every
	 * run.
	 */
	private NativeSql totalComissoesPorVendedorSql;
	private boolean usaMeldariaCivil;
	/**
	 * Set by validarPagamentoComCheque; booTemPagamentoDespesa is a copy of it taken right after
	 * that query.
	 */
	private boolean tituloBaixadoComChque;
	private boolean booTemPagamentoDespesa;
	/**
	 * Partner of the expense payment found by validarPagamentoComCheque; when non-null it replaces
	 * CODPARC on each offset title.
	 */
	private BigDecimal codParcDespOrigem;

	/**
	 * The parameter value is unboxed into a primitive, so a null parameter would throw
	 * NullPointerException here.
	 */
	public DevolucaoChequeHelpper(DadosDevolucaoCheque dadosDevolucaoCheque, AuthenticationInfo authInfo, JdbcWrapper jdbc) throws Exception {
		this.devolucaoCheque = dadosDevolucaoCheque;
		this.authInfo = authInfo;
		this.jdbc = jdbc;
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();
		this.usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.meldariacivil");
	}

	public Collection<DynamicVO> devolver() throws Exception {
		// A null pending due date skips this check; otherwise it may equal the return date but not
		// precede it.
		if (devolucaoCheque.dtVctoPendencia != null && devolucaoCheque.dtVctoPendencia.before(devolucaoCheque.dtDevolucao)) {
			throw new IllegalArgumentException("Data de vencimento para o novo t\u00edtulo deve ser maior que a data " + "da devolu\u00e7\u00e3o!");
		}
		Collection<PersistentLocalEntity> financeirosDevolucao = buscaFinanceirosDevolucao();
		// With no records, no reversing movement is created, and the loop below never runs, so the
		// null value is never dereferenced at the NUBCO read.
		DynamicVO movimentoCompensacao = financeirosDevolucao.isEmpty() ? null : incluiMovimentoBancarioCompensacao();
		BigDecimal numeroDevolucao = getProximoNumeroDevolucao();
		Collection<DynamicVO> devolucoes = new ArrayList<DynamicVO>();
		boolean lancarVlrCheque = false;
		for (PersistentLocalEntity financeiroOrigem : financeirosDevolucao) {
			DynamicVO financeiroOrigemVO = (DynamicVO) financeiroOrigem.getValueObject();
			// Decided once: the first record whose cheque exceeds both its own settled amount and
			// the original movement's VLRLANC turns it on for this and every later record.
			// Example: cheque 500, settled 300, VLRLANC 300 gives true. Individual mode never
			// turns it on.
			if (!lancarVlrCheque && !ehIndividual) {
				double vlrCheque = financeiroOrigemVO.asDouble("VLRCHEQUE");
				double vlrBaixa = financeiroOrigemVO.asDouble("VLRBAIXA");
				double vlrLanc = movimentoBancarioOriginalVO.asDouble("VLRLANC");
				if (vlrCheque > 0 && vlrCheque > vlrBaixa && vlrCheque > vlrLanc) {
					lancarVlrCheque = true;
				}
			}
			BigDecimal numeroFinanceiroOrigem = financeiroOrigemVO.asBigDecimal("NUFIN");
			// A record settled after the return date cannot be reversed on that date, so the whole
			// call fails with the record number in the message.
			if (financeiroOrigemVO.asTimestamp("DHBAIXA").after(devolucaoCheque.getDtDevolucao())) {
				String errorMessage = "Imposs\u00edvel processar Devolu\u00e7\u00e3o para o t\u00edtulo ";
				errorMessage += numeroFinanceiroOrigem;
				errorMessage += ".\nA data da baixa \u00e9 posterior \u00e0 data de Devolu\u00e7\u00e3o informada.";
				throw new MGEModelException(errorMessage);
			}
			financeiroOrigemVO.lock("CODPROD");
			BigDecimal valorCheque = financeiroOrigemVO.asBigDecimalOrZero("VLRCHEQUE");
			BigDecimal valorDesdobramento = financeiroOrigemVO.asBigDecimalOrZero("VLRDESDOB");
			BigDecimal valorBaixa = financeiroOrigemVO.asBigDecimalOrZero("VLRBAIXA");
			financeiroOrigemVO.asBigDecimal("NUBCO");
			BigDecimal valorDespesasComCartorio = BigDecimal.ZERO;
			BigDecimal valorVarCambial = BigDecimal.ZERO;
			if (usaMeldariaCivil) {
				valorVarCambial = financeiroOrigemVO.asBigDecimalOrZero("VLRVARCAMBIAL");
			}
			// Picks the amount to reverse. Example: with lancarVlrCheque on and cheque 500, both
			// amounts become 500; otherwise the split amount is set to the settled amount, e.g.
			// 300.
			if (lancarVlrCheque && valorCheque.compareTo(BigDecimal.ZERO) > 0) {
				valorDesdobramento = valorCheque;
				valorBaixa = valorCheque;
			} else {
				valorDesdobramento = valorBaixa;
			}
			// In individual mode the entered total must cover the reversed amount, and the excess
			// is the notary expense added to the settled value. Example: total 120, split 100
			// gives expense 20 and settled 120.
			if (ehIndividual) {
				if (valorDespesas.compareTo(BigDecimal.ZERO) > 0) {
					if (valorDespesas.compareTo(valorDesdobramento) < 0) {
						throw new IllegalArgumentException("Valor da devolu\u00e7\u00e3o deve ser maior ou igual ao "
								+ "valor baixado!");
					}
					valorDespesasComCartorio = BigDecimalUtil.getValueOrZero(valorDespesas).subtract(valorDesdobramento);
					valorBaixa = valorBaixa.add(valorDespesasComCartorio);
				}
			}

			// Raised inside the loop, so it only fires when at least one record was found.
			if (!ehIndividual) {
				if (this.booTemPagamentoDespesa) {
					throw new IllegalArgumentException("Quando existe pagamento de despesas com cheques, somente a op\u00e7\u00e3o 'Devolu\u00e7\u00e3o " + "Individual' \u00e9 permitida.");
				}
			}

			// Offset first, then pending, then the link row, because registraDevolucao needs both
			// generated NUFIN values.
			BigDecimal numeroDaMovimentacao = movimentoCompensacao.asBigDecimal("NUBCO");
			BigDecimal numeroDaCompensacao = incluiCompensacao(numeroDaMovimentacao, numeroDevolucao, financeiroOrigemVO, valorCheque, valorDesdobramento, valorBaixa, valorDespesasComCartorio, valorVarCambial);
			BigDecimal numeroDaPendencia = incluiPendencia(financeiroOrigemVO, valorCheque, valorDesdobramento, valorVarCambial, valorDespesasComCartorio);

			DynamicVO devolucaoChequeVO = registraDevolucao(numeroDevolucao, financeiroOrigemVO, numeroDaCompensacao, numeroDaPendencia, numeroFinanceiroOrigem);
			devolucoes.add(devolucaoChequeVO);

			BigDecimal numeroNota = financeiroOrigemVO.asBigDecimalOrZero("NUNOTA");
			// Checked only when the record came from a note (non-zero NUNOTA) and the caller did
			// not accept pending commissions.
			if (!devolucaoCheque.isAceitaComissaoPendente() && numeroNota.intValue() != 0 && existemComissoesPendentes(numeroFinanceiroOrigem, numeroNota)) {
				String errorMessage = "Imposs\u00edvel processar Devolu\u00e7\u00e3o para o t\u00edtulo ";
				errorMessage += numeroFinanceiroOrigem;
				errorMessage += ".\nComiss\u00e3o ainda pendente de pagamento.";
				throw new MGEModelException(errorMessage);
			}
			atualizaComissoesPagasPorEsteCheque(numeroFinanceiroOrigem, numeroDaCompensacao, numeroDaPendencia);

			if (ehIndividual && devolucaoCheque.isBloquearParceiro()) {
				bloquearParceiro(financeiroOrigemVO);
			}
			if (devolucaoCheque.isAlteraTipTitOrigem()) {
				financeiroOrigemVO.setProperty("CODTIPTIT", devolucaoCheque.getCodTipTitulo());
			}
			// Stamping NUDEV makes the record fail the NUDEV = 0 or null filter, so a later return
			// of the same movement skips it.
			financeiroOrigemVO.setProperty("NUDEV", numeroDevolucao);
			financeiroOrigem.setValueObject((EntityVO) financeiroOrigemVO);
		}
		return devolucoes;
	}

	private Collection<PersistentLocalEntity> buscaFinanceirosDevolucao() throws Exception {
		movimentoBancarioOriginalVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", devolucaoCheque.getNuBco());
		// Individual mode is chosen solely by whether a record number was supplied.
		ehIndividual = devolucaoCheque.getNuFinIndividual() != null;

		// Must run before the next line, which copies the flag this query sets.
		validarPagamentoComCheque(movimentoBancarioOriginalVO.asBigDecimal("NUBCO"));
		this.booTemPagamentoDespesa = this.tituloBaixadoComChque;

		Collection<PersistentLocalEntity> financeirosDevolucao = null;
		if (ehIndividual) {
			// Reads ACEITADEV through the movement's HistoricoBancario reference; only the value S
			// allows an individual return.
			boolean movimentoAceitaDevolucaoIndividual = SIM.equals(movimentoBancarioOriginalVO.asString("HistoricoBancario.ACEITADEV"));
			if (!movimentoAceitaDevolucaoIndividual) {
				throw new MGEModelException("Esta movimenta\u00e7\u00e3o banc\u00e1ria n\u00e3o aceita devolu\u00e7\u00e3o individual.");
			}
			PersistentLocalEntity financeiroDevolucaoIndividual = dwfFacade.findEntityByPrimaryKey("Financeiro", devolucaoCheque.getNuFinIndividual());
			financeirosDevolucao = new ArrayList<PersistentLocalEntity>();
			financeirosDevolucao.add(financeiroDevolucaoIndividual);
			valorDespesas = devolucaoCheque.getVlrDespesas();
		} else {
			FinderWrapper finder = null;
			// When a received cheque paid an expense, only receivable records (RECDESP = 1) of the
			// movement are returned.
			if (this.booTemPagamentoDespesa) {
				finder = new FinderWrapper("Financeiro", "this.NUBCO = ? and this.RECDESP = 1 and this.DHBAIXA is not null and (this.NUDEV = 0 or this.NUDEV is null) ", movimentoBancarioOriginalVO.asBigDecimal("NUBCO"));
			} else {
				finder = new FinderWrapper("Financeiro", "this.NUBCO = ? and this.DHBAIXA is not null and (this.NUDEV = 0 or this.NUDEV is null) ", movimentoBancarioOriginalVO.asBigDecimal("NUBCO"));
			}

			financeirosDevolucao = dwfFacade.findByDynamicFinder(finder);
		}
		// Reset on each call so the total reflects only the records just loaded.
		this.valorDevolucao = BigDecimal.ZERO;

		for (PersistentLocalEntity financeiro : financeirosDevolucao) {
			DynamicVO financeiroVO = (DynamicVO) financeiro.getValueObject();
			BigDecimal valorCheque = financeiroVO.asBigDecimalOrZero("VLRCHEQUE");
			BigDecimal valorBaixa = financeiroVO.asBigDecimalOrZero("VLRBAIXA");
			if (valorCheque.compareTo(BigDecimal.ZERO) > 0) {
				this.valorDevolucao = this.valorDevolucao.add(valorCheque);
			} else {
				this.valorDevolucao = this.valorDevolucao.add(valorBaixa);
			}
		}
		return financeirosDevolucao;
	}

	private DynamicVO incluiMovimentoBancarioCompensacao() throws Exception {
		// Clearing the key and references makes the clone insert as a new movement instead of
		// pointing at the original row.
		DynamicVO copiaMovimentoBancarioVO = movimentoBancarioOriginalVO.buildClone();
		copiaMovimentoBancarioVO.setPrimaryKey(null);
		copiaMovimentoBancarioVO.clearReferences();
		anulaCampos(copiaMovimentoBancarioVO, "NUBCO", "DHTIPOPER");
		// Flipping the sign makes the new movement run opposite to the original, e.g. 1 becomes
		// -1.
		copiaMovimentoBancarioVO.setProperty("RECDESP", copiaMovimentoBancarioVO.asBigDecimal("RECDESP").negate());
		copiaMovimentoBancarioVO.setProperty("CODCTABCOINT", devolucaoCheque.getCodConta());
		copiaMovimentoBancarioVO.setProperty("CODLANC", devolucaoCheque.getCodLctoBanc());
		copiaMovimentoBancarioVO.setProperty("CODTIPOPER", devolucaoCheque.getCodTipOperBaixa());
		copiaMovimentoBancarioVO.setProperty("HISTORICO", devolucaoCheque.getHistoricoBco());
		copiaMovimentoBancarioVO.setProperty("DTLANC", devolucaoCheque.getDtDevolucao());
		copiaMovimentoBancarioVO.setProperty("ORIGMOV", "F");
		copiaMovimentoBancarioVO.setProperty("CONCILIADO", "N");
		// In the individual case the entered total already includes the expenses. Example: 120
		// entered against 100 returned gives VLRLANC 120.
		copiaMovimentoBancarioVO.setProperty("VLRLANC", ehIndividual && BigDecimalUtil.getValueOrZero(valorDespesas).compareTo(BigDecimal.ZERO) > 0 ? valorDespesas : valorDevolucao);
		PersistentLocalEntity movimentoBancarioCompensacao = dwfFacade.createEntity("MovimentoBancario", (EntityVO) copiaMovimentoBancarioVO);
		return (DynamicVO) movimentoBancarioCompensacao.getValueObject();
	}

	/**
	 * Draws the next NUDEV value for TGFFIN through the shared key generator with its transaction
	 * lock turned on, and returns it as the number for the whole batch.
	 */
	private BigDecimal getProximoNumeroDevolucao() throws Exception {
		TgfNumKeyGen geradorDeNumeroDevolucao = new TgfNumKeyGen("Financeiro", "TGFFIN", "NUDEV");
		geradorDeNumeroDevolucao.setUseTxLock(true);
		EntityDAO financeiroDAO = dwfFacade.getDAOInstance("Financeiro");
		return (BigDecimal) geradorDeNumeroDevolucao.generateKey(new KeyGenerateEvent(financeiroDAO, jdbc, null));
	}

	/**
	 * Builds the settled offset title from a clone of the origin, with the opposite RECDESP sign.
	 * The incoming valorBaixa is replaced by the split amount before any exchange variation is
	 * removed, so the notary expense never enters it. Example: split 100, variation 5 gives
	 * VLRDESDOB 95 and VLRBAIXA 100.
	 */
	private BigDecimal incluiCompensacao(BigDecimal numeroDaMovimentacao, BigDecimal numeroDevolucao, DynamicVO financeiroOrigemVO, BigDecimal valorCheque, BigDecimal valorDesdobramento, BigDecimal valorBaixa, BigDecimal valorDespesasComCartorio, BigDecimal valorVarCambial) throws Exception, PersistenceException {
		DynamicVO compensacaoVO = financeiroOrigemVO.buildClone();
		compensacaoVO.setPrimaryKey(null);
		compensacaoVO.clearReferences();
		valorBaixa = valorDesdobramento;
		anulaOutrosValores(compensacaoVO);
		anulaCampos(compensacaoVO, "NUFIN", "NURENEG", "NUNOTA", "DHTIPOPER", "DHTIPOPERBAIXA");
		compensacaoVO.setProperty("NUBCO", numeroDaMovimentacao);
		compensacaoVO.setProperty("NUDEV", numeroDevolucao);
		if (usaMeldariaCivil) {
			valorDesdobramento = BigDecimalUtil.getValueOrZero(valorDesdobramento).subtract(valorVarCambial);
			compensacaoVO.setProperty("VLRVARCAMBIAL", BigDecimalUtil.getRounded(valorVarCambial, 2));
		}
		if (this.codParcDespOrigem != null) {
			compensacaoVO.setProperty("CODPARC", this.codParcDespOrigem);
		}
		compensacaoVO.setProperty("VLRCHEQUE", BigDecimalUtil.getRounded(valorCheque, 2));
		compensacaoVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdobramento, 2));
		// The notary expense is carried only by the pending title, so it is zeroed here.
		compensacaoVO.setProperty("DESPCART", BigDecimal.ZERO);
		BigDecimal codTop = devolucaoCheque.getCodTipOperPendencia();
		compensacaoVO.setProperty("CODTIPOPER", codTop);
		compensacaoVO.setProperty("DHTIPOPER", getUltimoDhAlter(codTop));
		compensacaoVO.setProperty("CODTIPTIT", devolucaoCheque.getCodTipTitulo());
		compensacaoVO.setProperty("CODNAT", devolucaoCheque.getCodNatureza());
		compensacaoVO.setProperty("VLRBAIXA", BigDecimalUtil.getRounded(valorBaixa, 2));
		compensacaoVO.setProperty("DHBAIXA", devolucaoCheque.getDtDevolucao());
		compensacaoVO.setProperty("CODTIPOPERBAIXA", devolucaoCheque.getCodTipOperBaixa());
		compensacaoVO.setProperty("CODUSUBAIXA", authInfo.getUserID());
		// A zero company code from the caller falls back to the title's own CODEMP.
		compensacaoVO.setProperty("CODEMPBAIXA", devolucaoCheque.getCodEmpBaixa().intValue() != 0 ? devolucaoCheque.getCodEmpBaixa() : compensacaoVO.asBigDecimal("CODEMP"));
		compensacaoVO.setProperty("ORIGEM", "F");
		compensacaoVO.setProperty("HISTORICO", devolucaoCheque.getHistoricoBco());

		// Receitas pagas com cheque de despesa ficam em aberto na compensacao
		if (ehIndividual && this.booTemPagamentoDespesa && compensacaoVO.asBigDecimal("RECDESP").intValue() == 1) {
			anulaCampos(compensacaoVO, "CODEMPBAIXA", "DHBAIXA", "CODTIPOPERBAIXA", "CODUSUBAIXA", "NUBCO", "NUDEV");
		}
		// A null origin sign becomes zero, and zero stays zero after negation.
		compensacaoVO.setProperty("RECDESP", financeiroOrigemVO.asBigDecimalOrZero("RECDESP").negate());
		PersistentLocalEntity compensacao = dwfFacade.createEntity("Financeiro", (EntityVO) compensacaoVO);
		return ((DynamicVO) compensacao.getValueObject()).asBigDecimal("NUFIN");
	}

	/**
	 * Sorting by DHALTER descending makes the first row the newest version of the operation type;
	 * no row at all means the code is unknown and the call fails.
	 */
	private Timestamp getUltimoDhAlter(BigDecimal codTop) throws Exception {
		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTop);
		finder.setOrderBy("DHALTER DESC");
		Collection<DynamicVO> topCol = dwfFacade.findByDynamicFinderAsVO(finder);
		if (topCol != null && !topCol.isEmpty()) {
			DynamicVO topVO = topCol.iterator().next();
			return topVO.asTimestamp("DHALTER");
		} else {
			throw new IllegalArgumentException("TOP n\u00e3o encontrada - " + codTop);
		}
	}

	/**
	 * Builds the open pending title that replaces the returned one: a clone of the origin with its
	 * settlement, bank and return fields cleared, the same RECDESP sign, and the notary expense in
	 * DESPCART. Example in individual mode: split 100 and expense 20 give VLRDESDOB 100 and
	 * DESPCART 20.
	 */
	private BigDecimal incluiPendencia(DynamicVO financeiroOrigemVO, BigDecimal valorCheque, BigDecimal valorDesdobramento, BigDecimal valorVarCambial, BigDecimal valorDespesasComCartorio) throws Exception, PersistenceException {
		DynamicVO pendenciaVO = financeiroOrigemVO.buildClone();
		pendenciaVO.setPrimaryKey(null);
		pendenciaVO.clearReferences();
		anulaOutrosValores(pendenciaVO);
		anulaCampos(pendenciaVO, "NUFIN", "DHTIPOPER", "DHBAIXA", "CODTIPOPERBAIXA", "DHTIPOPERBAIXA", "CODUSUBAIXA");
		anulaCampos(pendenciaVO, "CODEMPBAIXA", "VLRBAIXA", "NURENEG", "NUNOTA", "NUBCO", "NUDEV");
		// Outside individual mode the pending title keeps the origin's due dates.
		if (ehIndividual && devolucaoCheque.getDtVctoPendencia() != null) {
			pendenciaVO.setProperty("DTVENC", devolucaoCheque.getDtVctoPendencia());
			pendenciaVO.setProperty("DTVENCINIC", devolucaoCheque.getDtVctoPendencia());
		}

		if (devolucaoCheque.isAlteraTipTitPend()) {
			pendenciaVO.setProperty("CODTIPTIT", devolucaoCheque.getCodTipTitulo());
		}

		if (devolucaoCheque.isCopiarNossoNumParaNumeroNota()) {
			try {
				// A non-numeric NOSSONUM makes valueOf throw NumberFormatException, which is
				// rewrapped with a user message.
				pendenciaVO.setProperty("NUMNOTA", BigDecimalUtil.valueOf(pendenciaVO.asString("NOSSONUM")));
			} catch (NumberFormatException e) {
				throw new Exception("N\u00e3o foi poss\u00edvel copiar o 'Nosso N\u00famero' para o 'N\u00famero da Nota'!", e);
			}
		}

		// Same subtraction as in incluiCompensacao, so both new titles carry matching net amounts.
		if (usaMeldariaCivil) {
			valorDesdobramento = BigDecimalUtil.getValueOrZero(valorDesdobramento).subtract(valorVarCambial);
			pendenciaVO.setProperty("VLRVARCAMBIAL", BigDecimalUtil.getRounded(valorVarCambial, 2));
		}
		pendenciaVO.setProperty("VLRCHEQUE", BigDecimalUtil.getRounded(valorCheque, 2));

		pendenciaVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdobramento, 2));
		pendenciaVO.setProperty("DESPCART", BigDecimalUtil.getRounded(valorDespesasComCartorio, 2));
		BigDecimal codTop = devolucaoCheque.getCodTipOperPendencia();
		pendenciaVO.setProperty("CODTIPOPER", codTop);
		pendenciaVO.setProperty("DHTIPOPER", getUltimoDhAlter(codTop));
		pendenciaVO.setProperty("CODNAT", devolucaoCheque.getCodNatureza());
		pendenciaVO.setProperty("ORIGEM", "F");
		pendenciaVO.setProperty("HISTORICO", devolucaoCheque.getHistoricoBco());
		PersistentLocalEntity pendencia = dwfFacade.createEntity("Financeiro", (EntityVO) pendenciaVO);
		return ((DynamicVO) pendencia.getValueObject()).asBigDecimal("NUFIN");
	}

	private DynamicVO registraDevolucao(BigDecimal numeroDevolucao, DynamicVO financeiroOrigemVO, BigDecimal numeroDaCompensacao, BigDecimal numeroDaPendencia, BigDecimal numeroFinanceiroOrigem) throws Exception, PersistenceException {
		DynamicVO devolucaoChequeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("DevolucaoCheque");
		devolucaoChequeVO.setProperty("NUDEV", numeroDevolucao);
		devolucaoChequeVO.setProperty("ALINEACHEQDEV", devolucaoCheque.getCodAlinea());
		devolucaoChequeVO.setProperty("CODTIPTIT", financeiroOrigemVO.asBigDecimal("CODTIPTIT"));
		devolucaoChequeVO.setProperty("NUFINORIG", numeroFinanceiroOrigem);
		// A receivable origin (RECDESP 1) gets a receivable pending title and a payable offset
		// title, so NUFINREC points at the pending one; a payable origin swaps them.
		if (financeiroOrigemVO.asBigDecimal("RECDESP").intValue() == 1) {
			devolucaoChequeVO.setProperty("NUFINREC", numeroDaPendencia);
			devolucaoChequeVO.setProperty("NUFINDESP", numeroDaCompensacao);
		} else {
			devolucaoChequeVO.setProperty("NUFINREC", numeroDaCompensacao);
			devolucaoChequeVO.setProperty("NUFINDESP", numeroDaPendencia);
		}
		PersistentLocalEntity devolucaoChequeEntity = dwfFacade.createEntity("DevolucaoCheque", (EntityVO) devolucaoChequeVO);
		return (DynamicVO) devolucaoChequeEntity.getValueObject();
	}

	private boolean existemComissoesPendentes(BigDecimal numeroFinanceiro, BigDecimal numeroNota) throws Exception {
		// Finds unpaid commissions (NUFIN = 0) of the note that are either unlinked (NUFINORIG =
		// 0) or linked to this record.
		String whereComissoesPendentes = "(NUFINORIG = 0 OR NUFINORIG = ?) AND NUNOTAORIG = ? AND NUFIN = 0";
		FinderWrapper comissoesPendentesFinder = new FinderWrapper("ValorComissaoVendedor", whereComissoesPendentes);
		comissoesPendentesFinder.setFinderArguments(new Object[] { numeroFinanceiro, numeroNota });
		comissoesPendentesFinder.setOrderBy("NUFINORIG DESC");
		Collection<DynamicVO> comissoesPendentes = dwfFacade.findByDynamicFinderAsVO(comissoesPendentesFinder);
		for (DynamicVO comissaoPendenteVO : comissoesPendentes) {
			// Only unlinked rows count. Example: rows with NUFINORIG 123 and 0 give true; a single
			// row with 123 gives false.
			if (comissaoPendenteVO.asInt("NUFINORIG") == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes earlier rows for this origin with negative NUFIN, sums the paid commissions per
	 * seller and type, then writes each sum negated against the offset title and unchanged against
	 * the pending title. Example: seller 7 with a sum of 50 gets -50 on the offset and 50 on the
	 * pending title, which net to zero.
	 */
	private void atualizaComissoesPagasPorEsteCheque(BigDecimal numeroFinanceiroOrigem, BigDecimal numeroCompensacao, BigDecimal numeroPendencia) throws Exception {
		dwfFacade.removeByCriteria(new FinderWrapper("ValorComissaoVendedor", "NUFINORIG = ? AND NUFIN < 0", numeroFinanceiroOrigem));
		// The statement is built for each record and released after reading.
		if (totalComissoesPorVendedorSql == null) {
			totalComissoesPorVendedorSql = new NativeSql(jdbc);
			totalComissoesPorVendedorSql.setReuseStatements(true);
			totalComissoesPorVendedorSql.appendSql(" SELECT CODVEND, TIPO, SUM(VLRCOM) AS VLRCOM");
			totalComissoesPorVendedorSql.appendSql(" FROM TGFCOM");
			// Counts as paid when the commission has a positive NUFIN or a positive CODFUNC.
			totalComissoesPorVendedorSql.appendSql(" WHERE NUFINORIG = :NUFINORIG AND ((NUFIN > 0) OR (CODFUNC >0))");
			totalComissoesPorVendedorSql.appendSql(" GROUP BY CODVEND, TIPO");
		}
		totalComissoesPorVendedorSql.setNamedParameter("NUFINORIG", numeroFinanceiroOrigem);
		ResultSet rsetTotalComissoesPorVendedor = null;
		try {
			rsetTotalComissoesPorVendedor = totalComissoesPorVendedorSql.executeQuery();
			while (rsetTotalComissoesPorVendedor.next()) {
				BigDecimal totalComissoes = rsetTotalComissoesPorVendedor.getBigDecimal("VLRCOM");
				String tipoComissao = rsetTotalComissoesPorVendedor.getString("TIPO");
				BigDecimal codigoVendedor = rsetTotalComissoesPorVendedor.getBigDecimal("CODVEND");
				DynamicVO comissaoCompensacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
				comissaoCompensacaoVO.setProperty("NUFIN", BigDecimal.ZERO);
				comissaoCompensacaoVO.setProperty("NUNOTAORIG", BigDecimal.ZERO);
				comissaoCompensacaoVO.setProperty("NUFINORIG", numeroCompensacao);
				comissaoCompensacaoVO.setProperty("VLRCOM", totalComissoes.negate());
				comissaoCompensacaoVO.setProperty("TIPO", tipoComissao);
				comissaoCompensacaoVO.setProperty("CODVEND", codigoVendedor);
				dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) comissaoCompensacaoVO);
				DynamicVO comissaoPendenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
				comissaoPendenciaVO.setProperty("NUFIN", BigDecimal.ZERO);
				comissaoPendenciaVO.setProperty("NUNOTAORIG", BigDecimal.ZERO);
				comissaoPendenciaVO.setProperty("NUFINORIG", numeroPendencia);
				comissaoPendenciaVO.setProperty("VLRCOM", totalComissoes);
				comissaoPendenciaVO.setProperty("TIPO", tipoComissao);
				comissaoPendenciaVO.setProperty("CODVEND", codigoVendedor);
				dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) comissaoPendenciaVO);
			}
		} finally {
			if (rsetTotalComissoesPorVendedor != null) {
				rsetTotalComissoesPorVendedor.close();
			}
			NativeSql.releaseResources(totalComissoesPorVendedorSql);
			totalComissoesPorVendedorSql = null;
		}
	}

	/**
	 * Blocks the origin record's partner; an existing block reason is kept, and the fixed text is
	 * written only when none is set.
	 */
	private void bloquearParceiro(DynamicVO financeiroOrigemVO) throws Exception, PersistenceException {
		PersistentLocalEntity parceiroEntity = dwfFacade.findEntityByPrimaryKey("Parceiro", financeiroOrigemVO.asBigDecimal("CODPARC"));
		DynamicVO parceiroVO = (DynamicVO) parceiroEntity.getValueObject();
		parceiroVO.setProperty("BLOQUEAR", "S");
		if (parceiroVO.asString("MOTBLOQ") == null) {
			parceiroVO.setProperty("MOTBLOQ", "Devolu\u00e7\u00e3o de Cheque");
		}
		parceiroEntity.setValueObject((EntityVO) parceiroVO);
	}

	/**
	 * Clears interest, fees, taxes and discounts so the cloned titles do not repeat charges from
	 * the origin; VLRVARCAMBIAL is set again afterwards when usaMeldariaCivil is on.
	 */
	private void anulaOutrosValores(DynamicVO financeiroVO) {
		String[] camposParaAnular = { "VLRJURO", "VLRMULTA", "DESPCART", "VLRDESC", "VLRINSS", "VLRIRF", "VLRISS", "VLRVENDOR", "CARTAODESC", "VLRVARCAMBIAL" };
		anulaCampos(financeiroVO, camposParaAnular);
	}

	private void anulaCampos(DynamicVO dynamicVO, String... camposParaAnular) {
		for (String campo : camposParaAnular) {
			dynamicVO.setProperty(campo, null);
		}
	}

	/**
	 * Looks for receivable records settled by this movement, still unreturned, whose latest 'P'
	 * transfer row with no destination movement came from a bank movement that settled a payable
	 * (RECDESP = -1). A match sets tituloBaixadoComChque and takes the partner from the first row
	 * returned.
	 */
	private void validarPagamentoComCheque(BigDecimal nubco) throws Exception {
		ResultSet result = null;
		NativeSql pagamentosComCheque = null;
		try {
			pagamentosComCheque = new NativeSql(jdbc);

			pagamentosComCheque.setReuseStatements(true);
			pagamentosComCheque.appendSql("SELECT DISTINCT");
			pagamentosComCheque.appendSql(" PAG.NUMNOTA");
			pagamentosComCheque.appendSql(", PAG.RECDESP");
			pagamentosComCheque.appendSql(", PAG.SERIENOTA");
			pagamentosComCheque.appendSql(", PAG.DESDOBRAMENTO");
			pagamentosComCheque.appendSql(", PAG.DTNEG");
			pagamentosComCheque.appendSql(", PAG.DTVENC");
			pagamentosComCheque.appendSql(", PAG.DHBAIXA");
			pagamentosComCheque.appendSql(", PAG.VLRBAIXA");
			pagamentosComCheque.appendSql(", PAR.RAZAOSOCIAL");
			pagamentosComCheque.appendSql(", PAG.NUFIN");
			pagamentosComCheque.appendSql(", PAG.CODEMP");
			pagamentosComCheque.appendSql(", PAG.VLRCHEQUE ");
			pagamentosComCheque.appendSql(", PAG.CODPARC ");
			pagamentosComCheque.appendSql("FROM TGFFIN FIN");
			pagamentosComCheque.appendSql(", TGFTRC TRC");
			pagamentosComCheque.appendSql(", TGFFIN PAG");
			pagamentosComCheque.appendSql(", TGFPAR PAR ");
			pagamentosComCheque.appendSql("WHERE FIN.NUBCO = :NUBCO ");
			pagamentosComCheque.appendSql("AND FIN.DHBAIXA IS NOT NULL ");
			pagamentosComCheque.appendSql("AND (FIN.NUDEV = 0 OR FIN.NUDEV IS NULL) ");
			pagamentosComCheque.appendSql("AND FIN.RECDESP = 1 ");
			pagamentosComCheque.appendSql("AND TRC.NUFIN = FIN.NUFIN ");
			pagamentosComCheque.appendSql("AND TRC.NUBCODEST IS NULL ");
			pagamentosComCheque.appendSql("AND TRC.TIPOTRANSF = 'P' ");
			// The subquery keeps only the highest NUMTRANSF per record, so earlier transfers of
			// the same record are ignored.
			pagamentosComCheque.appendSql("AND TRC.NUMTRANSF = (SELECT MAX(C.NUMTRANSF) FROM TGFTRC C ");
			pagamentosComCheque.appendSql("WHERE C.NUFIN = FIN.NUFIN ");
			pagamentosComCheque.appendSql("AND C.NUBCODEST IS NULL ");
			pagamentosComCheque.appendSql("AND C.TIPOTRANSF = 'P') ");
			pagamentosComCheque.appendSql("AND PAG.NUBCO = TRC.NUBCOORIG ");
			pagamentosComCheque.appendSql("AND PAG.RECDESP = -1 ");
			pagamentosComCheque.appendSql("AND PAG.CODPARC = PAR.CODPARC ");

			pagamentosComCheque.setNamedParameter("NUBCO", nubco);

			result = pagamentosComCheque.executeQuery();

			// Only the first row is read; the other selected columns do not affect the result.
			if (result.next()) {
				this.tituloBaixadoComChque = true;
				this.codParcDespOrigem = result.getBigDecimal("CODPARC");
			} else {
				this.tituloBaixadoComChque = false;
			}
		} finally {
			if (result != null) {
				result.close();
			}
			if (pagamentosComCheque != null) {
				NativeSql.releaseResources(pagamentosComCheque);
			}
		}
	}
}
