/*
 * Books, settles, undoes and reverses an advance operation on Financeiro records, driven by XML
 * requests read from a ServiceContext. antecipar checks each listed NUFIN and creates an
 * AntecipacaoRecebiveis row. It then creates cloned Financeiro records: a copy dated on the
 * advance date, an obligation, a charge and an optional IOF record. It offsets the charge against
 * the copy with CompensacaoFinanceiraHelper and settles the copy through baixarTitulo.
 * baixarAntecipacao offsets the original against the obligation and sets the row to BAIXADO.
 * estornarAntecipacao puts a row back to ANTECIPADO. desfazerLancamento either deletes the
 * generated records or settles the obligation plus a new extra expense and marks the row NAO_PAGO.
 * Each public method opens a JapeSession, sets the mgefin.antecipacao.recebiveis property, records
 * per-NUFIN outcomes in a ResumoOperacao and appends that summary's XML to the response body.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgefin.model.utils.CompensacaoFinanceiraHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.DadosCompensacao;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Stateless in practice apart from valorIOFProcessado, which antecipar resets and then uses as a
 * running total while it loops over the requested titles.
 */
public class AntecipacaoRecebiveisSPBean implements SessionBean {
    /**
     * Values compared with the tipoJuros request attribute. Any other value leaves the daily
     * charge at zero even when taxaDiaria is positive, because the ajustouJuros branch is only
     * reached when taxaDiaria is not positive.
     */
    private static final String JUROS_SIMPLES = "0";
    private static final String JUROS_COMPOSTOS = "1";

    /**
     * Set by the container through setSessionContext and used only by throwExceptionRollingBack to
     * mark the container transaction for rollback.
     */
    private SessionContext context;

    /**
     * Reads the dadosAntecipacao element, precomputes how taxaOperacao is shared among the titles,
     * then runs one block per NUFIN. The block uses one transaction per title when taxaOperacao is
     * zero, and one transaction for the whole list otherwise. Results, including per-title errors,
     * are returned as a resumo element.
     */
    public void antecipar(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Set on the session before any entity work, so everything done through the facade in
            // this session runs with this property present.
            JapeSession.putProperty("mgefin.antecipacao.recebiveis", Boolean.TRUE);

            final ResumoOperacao resumo = new ResumoOperacao(ResumoOperacao.ANTECIPACAO);

            Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(),"dadosAntecipacao");
            final Timestamp dtAntecipacao = XMLUtils.getAttributeAsTimestamp(parameters,"dataAnb");
            final String nroDocAntecipacao = XMLUtils.getAttributeAsString(parameters,"documentoAnb");
            final String historicoAntecipacao = XMLUtils.getAttributeAsString(parameters,"historicoAnb");
            final BigDecimal codEmpAntecipacao = XMLUtils.getAttributeAsBigDecimal(parameters,"empresaAnb");
            final BigDecimal contaAntecipacao = XMLUtils.getAttributeAsBigDecimal(parameters,"contaAnb");
            final BigDecimal codParcAntecipacao = XMLUtils.getAttributeAsBigDecimal(parameters,"parceiroAnb");
            final BigDecimal codTipTitRec = XMLUtils.getAttributeAsBigDecimal(parameters,"tipoTitRecAnb");
            final BigDecimal codNatRec = XMLUtils.getAttributeAsBigDecimal(parameters,"naturezaRecAnb");
            final BigDecimal codCenCusRec = XMLUtils.getAttributeAsBigDecimal(parameters,"centroResRecAnb");
            final BigDecimal codProjRec = XMLUtils.getAttributeAsBigDecimal(parameters,"projetoRecAnb");
            final BigDecimal codLancRec = XMLUtils.getAttributeAsBigDecimal(parameters,"lancamentoRecAnb");
            final BigDecimal codTipOperBaixaRec = XMLUtils.getAttributeAsBigDecimal(parameters,"topBaixaRecAnb");
            final BigDecimal codTipTitDesp = XMLUtils.getAttributeAsBigDecimal(parameters,"tipoTitDesAnb");
            final BigDecimal codNatDesp = XMLUtils.getAttributeAsBigDecimal(parameters,"naturezaDesAnb");
            final BigDecimal codCenCusDesp = XMLUtils.getAttributeAsBigDecimal(parameters,"centroResDesAnb");
            final BigDecimal codProjDesp = XMLUtils.getAttributeAsBigDecimal(parameters,"projetoDesAnb");
            // The value of lancamentoDesAnb is read but not kept; none of the generated expense
            // records is settled here, so no expense launch code is needed by this method.
            XMLUtils.getAttributeAsBigDecimal(parameters,"lancamentoDesAnb");
            final BigDecimal codTipOperBaixaDesp = XMLUtils.getAttributeAsBigDecimal(parameters,"topBaixaDesAnb");
            // The IOF nature and cost centre default to zero when absent. Zero in both later means
            // the IOF is folded into the charge record instead of getting a record of its own.
            final BigDecimal codNatIOF = XMLUtils.getAttributeAsBigDecimalOrZero(parameters,"naturezaIOF");
            final BigDecimal codCenCusIOF = XMLUtils.getAttributeAsBigDecimalOrZero(parameters,"centroResIOF");

            // All money and rate inputs default to zero when missing. A zero taxaOperacao switches
            // to one transaction per title, and a zero taxaDiaria lets totalJuros drive the
            // interest instead.
            final BigDecimal taxaPorTitulo = XMLUtils.getAttributeAsBigDecimalOrZero(parameters,"taxaPorTitulo");
            final BigDecimal taxaOperacao = XMLUtils.getAttributeAsBigDecimalOrZero(parameters,"taxaOperacao");
            final BigDecimal taxaDiaria = XMLUtils.getAttributeAsBigDecimalOrZero(parameters,"taxaDiaria");
            final BigDecimal distVlrAntOp = XMLUtils.getAttributeAsBigDecimalOrZero(parameters,"distVlrAntOp");
            final String tipoJuros = XMLUtils.getAttributeAsString(parameters,"tipoJuros");
            final BigDecimal totalJuros = XMLUtils.getAttributeAsBigDecimalOrZero(parameters,"totalJuros");
            final BigDecimal totalIOF = XMLUtils.getAttributeAsBigDecimalOrZero(parameters,"totalIOF");

            final BigDecimal totalTitulos = XMLUtils.getAttributeAsBigDecimalOrZero(parameters,"totalTitulo");

            String listaNuFin = XMLUtils.getRequiredAttributeAsString(parameters,"listaNuFins");
            // Iteration order of this collection decides which title is treated as the last one.
            // The last title absorbs the rounding residues of the operation fee and of the IOF.
            final Collection<BigDecimal> financeiros = ListBuilder.buildNumericListFromParameter(listaNuFin);

            final AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();

            Map<BigDecimal, BigDecimal> mapTaxaOperacaoIndividual = new HashMap<BigDecimal, BigDecimal>();
            BigDecimal somaTaxaOperacaoIndividual = BigDecimal.ZERO;

            // Shares taxaOperacao among the titles, each share rounded to 2 places, and sums the
            // shares so the rounding gap can be pushed onto the last title later.
            for (BigDecimal nufin : financeiros) {
                BigDecimal taxaOperacaoIndividual = BigDecimal.ZERO;

                // Equal split when distVlrAntOp is zero. Example: taxaOperacao 10.00 over 3 titles
                // gives 3.33 each, a sum of 9.99.
                if (distVlrAntOp.compareTo(BigDecimal.ZERO) == 0) {
                    taxaOperacaoIndividual = BigDecimalUtil.getRounded(taxaOperacao.divide(
                            new BigDecimal(financeiros.size()), BigDecimalUtil.MATH_CTX), 2);
                } else {
                    // Proportional split: the title's VLRDESDOB over the request's totalTitulo.
                    // Example: 250 of 1000 with taxaOperacao 10.00 gives index 0.25 and a share of
                    // 2.50. A zero totalTitulo makes this divide throw ArithmeticException.
                    BigDecimal vlrDesdob = BigDecimalUtil.getValueOrZero(
                            NativeSql.getBigDecimal("VLRDESDOB", "TGFFIN", "NUFIN = ?", new Object[]{nufin})
                    );
                    BigDecimal indice = vlrDesdob.divide(totalTitulos, BigDecimalUtil.MATH_CTX);
                    taxaOperacaoIndividual = BigDecimalUtil.getRounded(taxaOperacao.multiply(indice), 2);
                }

                mapTaxaOperacaoIndividual.put(nufin, taxaOperacaoIndividual);

                somaTaxaOperacaoIndividual = somaTaxaOperacaoIndividual.add(taxaOperacaoIndividual);
            }

            // Sum of the rounded shares minus the fee itself. For the 3 x 3.33 example this is
            // -0.01, and subtracting it from the last title's charge adds the missing cent back.
            final BigDecimal difTaxaOperacaoIndividual = somaTaxaOperacaoIndividual.subtract(taxaOperacao);
            // The last element of a list copy of financeiros. An empty list fails here with
            // IndexOutOfBoundsException before any transaction is opened.
            final BigDecimal ultimoNufin = new ArrayList<BigDecimal>(financeiros).get(financeiros.size() - 1);

            final MathContext mathCtx = BigDecimalUtil.MATH_CTX;

            // With no operation fee there is nothing shared among titles, so each title can commit
            // or fail on its own. Otherwise every share depends on all titles being booked, so the
            // whole run goes in one transaction.
            boolean umaTransacaoPorTitulo = taxaOperacao.compareTo(BigDecimal.ZERO) == 0;
            // A positive totalJuros is spread over the titles by value, using the database sum of
            // VLRDESDOB as the base and a ValueRate to give the remainder to the last title.
            boolean ajustouJuros = totalJuros.floatValue() > 0;
            final BigDecimal totalFinanceiros = ajustouJuros ? getTotalFinanceiros(
                    dwfEntityFacade.getJdbcWrapper(), financeiros) : null;
            final ValueRate valueRate = ajustouJuros ? new ValueRate(financeiros.size()) : null;
            // Reset on every call because the field survives between calls on this bean. It must
            // start at zero for the IOF split of this request.
            valorIOFProcessado = BigDecimal.ZERO;

            // Holds the per-title work so the same loop can run directly, with per-title
            // transactions, or inside a single outer transaction.
            final Runnable antecipacao = new Runnable() {
                @Override
                public void run() {
                    for (final BigDecimal nuFin : financeiros) {
                        try {
                            // Obtains the current session before execEnsuringTX, which either
                            // joins the outer transaction (single-transaction mode) or starts one
                            // for this title.
                            JapeSession.getCurrentSession();
                            JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
                                @Override
                                public void doWithTx() throws Exception {
                                    try {
                                        // Loads the original title as an entity so its NUANTBANC
                                        // and HISTORICO can be updated in place after the
                                        // AntecipacaoRecebiveis row exists.
                                        PersistentLocalEntity finOrigEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{nuFin});
                                        DynamicVO finOrigVO = (DynamicVO) finOrigEntity.getValueObject();

                                        validarFinanceiroAntecipado(finOrigVO);

                                        if (!BigDecimalUtil.isEmpty(finOrigVO.asBigDecimal("NUANTBANC")))
                                            throw SKError.registry(TSLevel.ERROR,"FIN_E00540",new Exception("O Título já foi antecipado e não pode ser utilizado por esta rotina."));

                                        // The row starts as ANTECIPADO and points back to the
                                        // original through NUFINTITORI. The other NUFINTIT* links
                                        // are filled in later, once the generated records have
                                        // keys.
                                        DynamicVO antecipacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AntecipacaoRecebiveis");
                                        antecipacaoVO.setProperty("STATUSANT", StatusAntecipacao.ANTECIPADO.getStatus());
                                        antecipacaoVO.setProperty("DTANTBANC", dtAntecipacao);
                                        antecipacaoVO.setProperty("DOCANTBANC", nroDocAntecipacao);
                                        antecipacaoVO.setProperty("NUFINTITORI", nuFin);

                                        // NUANTBANC is read from antecipacaoVO right after this
                                        // create and copied onto the original and every generated
                                        // record. This ties them all to the row.
                                        PersistentLocalEntity antecipacaoEntity = dwfEntityFacade.createEntity("AntecipacaoRecebiveis", (EntityVO) antecipacaoVO);

                                        finOrigVO.setProperty("NUANTBANC", antecipacaoVO.getProperty("NUANTBANC"));
                                        // Appends historicoAntecipacao to the existing history;
                                        // see getHistorico for how spaces and empty values are
                                        // handled.
                                        finOrigVO.setProperty("HISTORICO", getHistorico(finOrigVO,historicoAntecipacao));

                                        finOrigEntity.setValueObject((EntityVO) finOrigVO);

                                        // Only CODBCO is taken from the bank account given as
                                        // contaAnb. It is copied onto every generated record
                                        // together with the account code itself.
                                        DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{contaAntecipacao});

                                        //create titulo antecipado
                                        validarTipoDeTitulo(dwfEntityFacade, codTipTitRec);

                                        // Full copy of the original, then moved to the advance
                                        // date, the receiving accounting codes, the advance
                                        // company, partner and account. It keeps the original's
                                        // VLRDESDOB and RECDESP, and later it is both the revenue
                                        // side of the compensation and the record settled by
                                        // baixarTitulo.
                                        DynamicVO finAntecipacaoVO = cloneVO(dwfEntityFacade, finOrigVO, true);
                                        finAntecipacaoVO.setProperty("NUANTBANC", antecipacaoVO.getProperty("NUANTBANC"));
                                        finAntecipacaoVO.setProperty("DTVENC", dtAntecipacao);
                                        finAntecipacaoVO.setProperty("CODTIPTIT", codTipTitRec);
                                        finAntecipacaoVO.setProperty("CODNAT", codNatRec);
                                        finAntecipacaoVO.setProperty("CODCENCUS", codCenCusRec);
                                        finAntecipacaoVO.setProperty("CODPROJ", codProjRec);
                                        finAntecipacaoVO.setProperty("CODTIPOPER", codTipOperBaixaRec);
                                        finAntecipacaoVO.setProperty("CODEMP", codEmpAntecipacao);
                                        finAntecipacaoVO.setProperty("CODPARC", codParcAntecipacao);
                                        finAntecipacaoVO.setProperty("CODCTABCOINT", contaAntecipacao);
                                        finAntecipacaoVO.setProperty("CODBCO", contaVO.getProperty("CODBCO"));

                                        dwfEntityFacade.createEntity("Financeiro", (EntityVO) finAntecipacaoVO);

                                        //create titulo de despesa
                                        validarTipoDeTitulo(dwfEntityFacade, codTipTitDesp);

                                        // Full copy turned into an expense (RECDESP -1) with the
                                        // expense codes. DTVENC is not overwritten, so it keeps
                                        // the original due date. baixarAntecipacao later offsets
                                        // this record against the original.
                                        DynamicVO finObrigacaoVO = cloneVO(dwfEntityFacade, finOrigVO, true);
                                        finObrigacaoVO.setProperty("NUANTBANC", antecipacaoVO.getProperty("NUANTBANC"));
                                        finObrigacaoVO.setProperty("CODTIPTIT", codTipTitDesp);
                                        finObrigacaoVO.setProperty("CODNAT", codNatDesp);
                                        finObrigacaoVO.setProperty("CODCENCUS", codCenCusDesp);
                                        finObrigacaoVO.setProperty("CODPROJ", codProjDesp);
                                        finObrigacaoVO.setProperty("CODTIPOPER", codTipOperBaixaDesp);
                                        finObrigacaoVO.setProperty("CODEMP", codEmpAntecipacao);
                                        finObrigacaoVO.setProperty("CODPARC", codParcAntecipacao);
                                        finObrigacaoVO.setProperty("CODCTABCOINT", contaAntecipacao);
                                        finObrigacaoVO.setProperty("CODBCO", contaVO.getProperty("CODBCO"));
                                        finObrigacaoVO.setProperty("RECDESP", BigDecimal.ONE.negate());

                                        dwfEntityFacade.createEntity("Financeiro", (EntityVO) finObrigacaoVO);

                                        //calculo de encargos
                                        DynamicVO finEncargoVO = cloneVO(dwfEntityFacade, finOrigVO);
                                        // Built from the short field list, so only the listed
                                        // fields come from the original. VLRDESDOB still holds the
                                        // original amount here and drives the interest below,
                                        // until it is replaced by vlrEncargo just before the
                                        // record is created.
                                        finEncargoVO.setProperty("NUANTBANC", antecipacaoVO.getProperty("NUANTBANC"));
                                        finEncargoVO.setProperty("DTVENC", dtAntecipacao);
                                        finEncargoVO.setProperty("CODTIPTIT", codTipTitDesp);
                                        finEncargoVO.setProperty("CODNAT", codNatDesp);
                                        finEncargoVO.setProperty("CODCENCUS", codCenCusDesp);
                                        finEncargoVO.setProperty("CODPROJ", codProjDesp);
                                        finEncargoVO.setProperty("CODTIPOPER", codTipOperBaixaDesp);
                                        finEncargoVO.setProperty("CODEMP", codEmpAntecipacao);
                                        finEncargoVO.setProperty("CODPARC", codParcAntecipacao);
                                        finEncargoVO.setProperty("CODCTABCOINT", contaAntecipacao);
                                        finEncargoVO.setProperty("CODBCO", contaVO.getProperty("CODBCO"));
                                        finEncargoVO.setProperty("RECDESP", BigDecimal.ONE.negate());

                                        Timestamp dataVcto = finOrigVO.asTimestamp("DTVENC");
                                        // Day count between the original due date and the advance
                                        // date, as returned by TimeUtils.getDifference. It is the
                                        // number of periods for both interest formulas.
                                        Integer difDias = TimeUtils.getDifference(dataVcto,dtAntecipacao);
                                        BigDecimal vlrDiarioTaxa = new BigDecimal(0);
                                        BigDecimal vlrEncargo = new BigDecimal(0);
                                        BigDecimal vlrIOF = BigDecimal.ZERO;

                                        // A positive taxaDiaria takes priority over totalJuros.
                                        // Only when taxaDiaria is not positive can the
                                        // ajustouJuros branch run.
                                        if (taxaDiaria.floatValue() > 0) {
                                            if (JUROS_SIMPLES.equals(tipoJuros)) {
                                                // Simple interest: one day's charge is VLRDESDOB
                                                // times taxaDiaria percent. Example: 1000 at 0.1
                                                // gives 1.00 a day, so 30 days give 30.00. A day
                                                // count of 1 or less still charges one full day.
                                                BigDecimal vlrPercentualDiaria = (finEncargoVO.asBigDecimal("VLRDESDOB")
                                                        .multiply(taxaDiaria, mathCtx)).divide(BigDecimalUtil.CEM_VALUE, mathCtx);
                                                if (difDias.intValue() > 1) {
                                                    vlrDiarioTaxa = vlrPercentualDiaria.multiply(new BigDecimal(difDias.intValue()));
                                                } else {
                                                    vlrDiarioTaxa = vlrPercentualDiaria;
                                                }
                                            } else if (JUROS_COMPOSTOS.equals(tipoJuros)) {
                                                // Compound interest: VLRDESDOB times (1 +
                                                // taxaDiaria/100) to the power of the day count,
                                                // minus VLRDESDOB. Example: 1000 at 0.1 over 30 days
                                                // gives 1000 x 1.001^30 - 1000, about 30.44.
                                                vlrDiarioTaxa = (finEncargoVO.asBigDecimal("VLRDESDOB")
                                                        .multiply(BigDecimal.ONE.add(taxaDiaria.divide(BigDecimalUtil.CEM_VALUE, mathCtx), mathCtx) //1 + (vlrJuros/100%)
                                                                .pow(difDias.intValue(), mathCtx), mathCtx) //(1 + (vlrJuros/100%))^dias
                                                ).subtract(finEncargoVO.asBigDecimal("VLRDESDOB"), mathCtx); //vlrFinanceiro*[(1 + (vlrJuros/100%))^dias - 1]
                                            }
                                        } else if (ajustouJuros) {
                                            // Every title except the last takes totalJuros times
                                            // its share of totalFinanceiros, and the last takes
                                            // whatever is left. Example: totalJuros 100 over
                                            // titles of 300, 300 and 400 gives 30, 30, then 100 -
                                            // 60 = 40.
                                            if (valueRate.hasNext()) {
                                                vlrDiarioTaxa = totalJuros.multiply(finEncargoVO.asBigDecimal("VLRDESDOB").divide(totalFinanceiros, mathCtx), mathCtx);
                                            } else {
                                                vlrDiarioTaxa = totalJuros.subtract(valueRate.getCurrentValue(), mathCtx);
                                            }

                                            // Each title's rounded part is added to the running
                                            // total, so the last title's remainder makes the parts
                                            // add up exactly to totalJuros.
                                            valueRate.addValue(BigDecimalUtil.getRounded(vlrDiarioTaxa, 2));
                                        }

                                        // Charge is this title's fee share plus the interest plus
                                        // taxaPorTitulo, rounded to 2 places. The last title also
                                        // subtracts difTaxaOperacaoIndividual and takes whatever
                                        // IOF has not yet been assigned.
                                        if (nuFin.compareTo(ultimoNufin) == 0) {
                                            vlrEncargo = BigDecimalUtil.getRounded(mapTaxaOperacaoIndividual.get(nuFin)
                                                    .add(vlrDiarioTaxa, mathCtx).add(taxaPorTitulo, mathCtx), 2).subtract(difTaxaOperacaoIndividual);

                                            if (totalIOF.doubleValue() > 0) {
                                                // The remainder of totalIOF after the shares already
                                                // given to the earlier titles in this run.
                                                vlrIOF = totalIOF.subtract(valorIOFProcessado);
                                            }
                                        } else {
                                            vlrEncargo = BigDecimalUtil.getRounded(mapTaxaOperacaoIndividual.get(nuFin)
                                                    .add(vlrDiarioTaxa, mathCtx).add(taxaPorTitulo, mathCtx), 2);

                                            if (totalIOF.doubleValue() > 0) {
                                                // IOF rate is totalIOF over totalTitulo, kept to 10
                                                // places, times this title's VLRDESDOB. Example:
                                                // 9.00 over 1000 is 0.009, so a 250 title gets 2.25,
                                                // which is then added to the running total.
                                                BigDecimal percentual = BigDecimalUtil.divide(totalIOF, totalTitulos, 10);
                                                vlrIOF = BigDecimalUtil.getRounded(finOrigVO.asBigDecimal("VLRDESDOB").multiply(percentual), 2);
                                                valorIOFProcessado = valorIOFProcessado.add(vlrIOF);
                                            }
                                        }

                                        DynamicVO finIOFVO = null;

                                        if (totalIOF.doubleValue() > 0) {
                                            // When neither naturezaIOF nor centroResIOF was sent,
                                            // both arrive as zero and the IOF is added to the
                                            // charge. Otherwise a separate expense record carries
                                            // it, and the row stores its NUFIN in NUFINTITIOF.
                                            if (BigDecimalUtil.isEmpty(codCenCusIOF) && BigDecimalUtil.isEmpty(codNatIOF)) {
                                                vlrEncargo = vlrEncargo.add(vlrIOF);
                                            } else {
                                                finIOFVO = cloneVO(dwfEntityFacade, finOrigVO, true);
                                                finIOFVO.setProperty("NUANTBANC", antecipacaoVO.getProperty("NUANTBANC"));
                                                finIOFVO.setProperty("CODTIPTIT", codTipTitDesp);
                                                finIOFVO.setProperty("CODNAT", codNatIOF);
                                                finIOFVO.setProperty("CODCENCUS", codCenCusIOF);
                                                finIOFVO.setProperty("CODPROJ", codProjDesp);
                                                finIOFVO.setProperty("CODTIPOPER", codTipOperBaixaDesp);
                                                finIOFVO.setProperty("CODEMP", codEmpAntecipacao);
                                                finIOFVO.setProperty("CODPARC", codParcAntecipacao);
                                                finIOFVO.setProperty("CODCTABCOINT", contaAntecipacao);
                                                finIOFVO.setProperty("CODBCO", contaVO.getProperty("CODBCO"));
                                                finIOFVO.setProperty("VLRDESDOB", vlrIOF);
                                                finIOFVO.setProperty("RECDESP", BigDecimal.ONE.negate());

                                                dwfEntityFacade.createEntity("Financeiro", (EntityVO) finIOFVO);

                                                antecipacaoVO.setProperty("NUFINTITIOF", finIOFVO.asBigDecimal("NUFIN"));
                                            }
                                        }

                                        // The charge, including IOF when it was folded in, may not
                                        // exceed the original's VLRDESDOB. Exceeding it raises
                                        // FIN_E00541 before the charge record is created.
                                        if (vlrEncargo.compareTo(finOrigVO.asBigDecimal("VLRDESDOB")) > 0) {
                                            throw SKError.registry(TSLevel.ERROR, "FIN_E00541", new Exception("Encargos somados totalizam valor superior ao valor do título a ser antecipado."));
                                        }

                                        finEncargoVO.setProperty("VLRDESDOB", vlrEncargo);
                                        dwfEntityFacade.createEntity("Financeiro", (EntityVO) finEncargoVO);

                                        //compensação
                                        DadosCompensacao dadosCompensacao = new DadosCompensacao();
                                        // The charge record, plus the IOF record when one exists,
                                        // forms the expense side and the new receivable the
                                        // revenue side. vlrAcerto is their combined value, e.g. a
                                        // 32.50 charge with a 2.25 IOF record gives 34.75.
                                        dadosCompensacao.setDtBaixa(dtAntecipacao);
                                        dadosCompensacao.setTopDesp(finEncargoVO.asBigDecimal("CODTIPOPER"));
                                        dadosCompensacao.setTopRec(finAntecipacaoVO.asBigDecimal("CODTIPOPER"));
                                        dadosCompensacao.setCompensaBolRapido(false);

                                        BigDecimal vlrAcerto = vlrEncargo;
                                        List<BigDecimal> titulosDespesas = new ArrayList<BigDecimal>();
                                        // finEncargoVO has a NUFIN here because it was created
                                        // just above. The compensation therefore needs the creates
                                        // to happen first.
                                        titulosDespesas.add(finEncargoVO.asBigDecimal("NUFIN"));

                                        // Same condition that created finIOFVO, so finIOFVO is not
                                        // null whenever this branch runs.
                                        if (totalIOF.doubleValue() > 0 && (!BigDecimalUtil.isEmpty(codCenCusIOF) || !BigDecimalUtil.isEmpty(codNatIOF))) {
                                            vlrAcerto = vlrAcerto.add(vlrIOF);
                                            titulosDespesas.add(finIOFVO.asBigDecimal("NUFIN"));
                                        }

                                        dadosCompensacao.setVlrAcerto(vlrAcerto);
                                        dadosCompensacao.setTitulosDesp(titulosDespesas);
                                        dadosCompensacao.setTitulosRec(Arrays.asList(finAntecipacaoVO.asBigDecimal("NUFIN")));
                                        dadosCompensacao.setTipo("C");
                                        dadosCompensacao.setUserID(authInfo.getUserID());

                                        try {
                                            // The flag is only present during acertar. The finally
                                            // block puts both this and ignoraValidacao back to
                                            // false even if the compensation throws.
                                            JapeSessionContext.putProperty("mov.financeiro.antecipacaoRecebiveis", Boolean.TRUE);
                                            CompensacaoFinanceiraHelper.acertar(dadosCompensacao);
                                        } finally {
                                            JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", false);
                                            JapeSessionContext.putProperty("mov.financeiro.antecipacaoRecebiveis", false);
                                        }

                                        // Stores the keys of the generated records on the row.
                                        // desfazerLancamento, estornarAntecipacao and the summary
                                        // read these links later; the NUFINTITIOF set above is
                                        // saved by this same call.
                                        antecipacaoVO.setProperty("NUFINTITBAN",finAntecipacaoVO.asBigDecimal("NUFIN"));
                                        antecipacaoVO.setProperty("NUFINTITOBR",finObrigacaoVO.asBigDecimal("NUFIN"));
                                        antecipacaoVO.setProperty("NUFINTITJUR",finEncargoVO.asBigDecimal("NUFIN"));
                                        antecipacaoEntity.setValueObject((EntityVO)antecipacaoVO);

                                        //Baixa do titulo de receita
                                        ParamsBaixa params = new ParamsBaixa();
                                        // Settles the new receivable on the advance date using the
                                        // receiving launch code and operation type from the
                                        // request.
                                        params.dtBaixa = dtAntecipacao;
                                        params.codEmpBaixa = codEmpAntecipacao;
                                        params.codCtaBcoIntBaixa = contaAntecipacao;
                                        params.codLancamento = codLancRec;
                                        params.codTipOperBaixa = codTipOperBaixaRec;
                                        params.finVO = finAntecipacaoVO;

                                        baixarTitulo(params);

                                        // In single-transaction mode a success is recorded before
                                        // later titles run. If any later title fails, the whole
                                        // run is cancelled and ignorarResumoSucesso hides these
                                        // successes.
                                        resumo.addSucesso(antecipacaoVO);

                                    } catch (Exception ex) {
                                        // Keyed by NUFIN, so the summary holds one message per
                                        // title.
                                        resumo.addErro(nuFin,ex.getMessage());//Guarda o erro

                                        // Per-title mode: a CanceledTransactionException rolls
                                        // back just this title and is swallowed by the catch
                                        // below. Single-transaction mode: the real exception goes
                                        // out so the wrapping code turns it into a failure of the
                                        // whole run.
                                        if (umaTransacaoPorTitulo) {
                                            throw SKError.registry(TSLevel.ERROR, "FIN_E00515", new JapeSession.CanceledTransactionException());
                                        } else {
                                            throw ex;
                                        }
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            // Cancellations mean an error already recorded for one title, so the
                            // loop moves on to the next title. Any other exception is wrapped in
                            // FIN_E00514 and ends run().
                            if (!(ex instanceof JapeSession.CanceledTransactionException)) {
                                throw SKError.registry(TSLevel.ERROR, "FIN_E00514", new IllegalStateException(ex));
                            }
                        }
                    }
                }
            };

            // Per-title mode runs the loop with no enclosing transaction. Otherwise any escaping
            // exception marks all successes as ignored and cancels the one transaction that holds
            // every title.
            if (umaTransacaoPorTitulo) {
                antecipacao.run();
            } else {
                JapeSession.getCurrentSession();
                JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        try {
                            antecipacao.run();
                        } catch (Exception ex) {
                            resumo.ignorarResumoSucesso();
                            throw SKError.registry(TSLevel.ERROR, "FIN_E00515", new JapeSession.CanceledTransactionException());
                        }
                    }
                });
            }

            // Stamps the end time that buildElement uses for the processing-time attributes, so it
            // must come before buildElement.
            resumo.finalizar();
            ctx.getBodyElement().addContent(resumo.buildElement());

        } catch (Exception e) {
            // Any failure, including request parsing errors, is rethrown through
            // MGEModelException.throwMe. The finally block still closes the session handle.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Short copy: only dates, VLRDESDOB and the partner, operation, account, bank, cost centre,
     * company, nature, project and title-type codes come from the source.
     */
    private DynamicVO cloneVO(EntityFacade dwfFacade, DynamicVO source) throws Exception {
        return cloneVO(dwfFacade, source, false);
    }

    /**
     * Copies either every field or the short list into a fresh Financeiro value object. It then
     * clears the primary key and references, sets ORIGEM to F, nulls the link and settlement
     * fields and zeroes NUMNOTA and NUMCONTRATO, so the copy can be created as a new unsettled
     * record.
     */
    private DynamicVO cloneVO(EntityFacade dwfFacade, DynamicVO source, boolean copiarTodos) throws Exception {
        ValueObjectManager manager = ValueObjectManager.getSingleton();
        DynamicVO destVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");

        if (copiarTodos) {
            manager.copyValueObject(source, destVO);
        } else {
            StringBuffer fieldList = new StringBuffer();
            fieldList.append("DTVENC,DTNEG,DTENTSAI,");
            fieldList.append("VLRDESDOB,");
            fieldList.append("CODPARCMATRIZ,CODPARC,CODTIPOPER,CODCTABCOINT,CODBCO,CODCENCUS,CODEMP,CODNAT,CODPROJ,CODTIPTIT");

            manager.copyValueObject(source, destVO, fieldList.toString());
        }

        // With no primary key the later createEntity assigns a new NUFIN instead of addressing the
        // source record.
        destVO.setPrimaryKey(null);
        destVO.clearReferences();
        destVO.setProperty("ORIGEM", "F");

        // Link and settlement fields are nulled so the copy does not point at the source's note,
        // bank movement, compensation, renegotiation or settlement.
        Collection<String> fieldsClear = Arrays.asList(
                "NUFIN",
                "NUNOTA",
                "SERIENOTA",
                "DHTIPOPER",
                "NUBCO",
                "NUCHQ",
                "NUCKC",
                "NUCOMPENS",
                "NUDEV",
                "NUMREMESSA",
                "NOSSONUM",
                "NUPED",
                "NURENEG",
                "DHBAIXA",
                "VLRBAIXA",
                "ORDEMCARGA"
        );

        for (String field : fieldsClear) {
            destVO.setProperty(field, null);
        }

        Collection<String> fieldsReset = Arrays.asList(
                "NUMNOTA",
                "NUMCONTRATO"
        );

        for (String field : fieldsReset) {
            destVO.setProperty(field, BigDecimal.ZERO);
        }

        return destVO;
    }

    /**
     * Settles one Financeiro record with BaixaHelper. It builds the settlement data for
     * params.dtBaixa and overrides the company, bank account, launch code and operation type. The
     * document number and discount, card fee, fine and interest come from the record itself, and
     * it is flagged as an advance settlement.
     */
    private void baixarTitulo(ParamsBaixa params) throws Exception {
        BigDecimal codEmpBaixa = params.codEmpBaixa;
        BigDecimal codCtaBcoIntBaixa = params.codCtaBcoIntBaixa;
        BigDecimal codLancamento = params.codLancamento;
        BigDecimal codTipOperBaixa = params.codTipOperBaixa;
        DynamicVO finVO = params.finVO;

        BigDecimal codUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();
        finVO.asDymamicVO("TipoTitulo");

        BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), codUsuarioLogado);
        Timestamp dtBaixa = new Timestamp(TimeUtils.getToday());

        DadosBaixa dadosBaixa = new DadosBaixa(dtBaixa);
        CaixaHelper.getVOCaixaAberto(codUsuarioLogado);
        // The settlement data is built for the date passed in params, and the object created with
        // today's date just above is replaced.
        dadosBaixa = baixaHelper.montaDadosBaixa(params.dtBaixa, false);

        dadosBaixa.getDadosAdicionais().setCodEmpresa(codEmpBaixa);
        dadosBaixa.getDadosBancarios().setCodConta(codCtaBcoIntBaixa);
        dadosBaixa.getDadosBancarios().setCodLancamento(codLancamento);
        dadosBaixa.getDadosAdicionais().setCodTipoOperacao(codTipOperBaixa);
        // Copies built by cloneVO have NUMNOTA reset to zero, so their settlements carry zero as
        // the document number.
        dadosBaixa.getDadosBancarios().setNumDocumento(finVO.asBigDecimal("NUMNOTA"));

        dadosBaixa.getValoresBaixa().setVlrDesconto(finVO.asDouble("VLRDESC"));
        dadosBaixa.getValoresBaixa().setTaxaAdm(finVO.asDouble("CARTAODESC"));
        dadosBaixa.getValoresBaixa().setVlrMulta(finVO.asDouble("VLRMULTA"));
        dadosBaixa.getValoresBaixa().setVlrJuros(finVO.asDouble("VLRJURO"));

        // The total comes from BaixaHelper.calculaValorBaixa using the record's VLRDESDOB, the
        // other taxes already in the settlement data and the record's CODMOEDA.
        dadosBaixa.getValoresBaixa().setVlrTotal(BaixaHelper.calculaValorBaixa(dadosBaixa, finVO.asDouble("VLRDESDOB"),
                dadosBaixa.getImpostos().getOutrosImpostos(), finVO.asInt("CODMOEDA")));

        dadosBaixa.setAntecipacao(true);
        baixaHelper.baixar(dadosBaixa);
    }

    /**
     * For each listed original, finds its AntecipacaoRecebiveis rows and handles each row in its
     * own transaction. motivoDesf equal to 2 settles the obligation and books an extra expense;
     * any other value reverses and deletes everything the advance generated.
     */
    public void desfazerLancamento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            final ResumoOperacao resumo = new ResumoOperacao(ResumoOperacao.DESFAZIMENTO);
            JapeSession.putProperty("mgefin.antecipacao.recebiveis", Boolean.TRUE);

            Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosTaxa");
            final boolean pagamentoNaoEfetuado = "2".equals(XMLUtils.getAttributeAsString(parameters,"motivoDesf"));
            final BigDecimal tipTit = XMLUtils.getAttributeAsBigDecimal(parameters,"tipTit");
            final BigDecimal codNat = XMLUtils.getAttributeAsBigDecimal(parameters,"codNat");
            final BigDecimal codCenCus = XMLUtils.getAttributeAsBigDecimal(parameters,"codCenCus");
            final BigDecimal codProj = XMLUtils.getAttributeAsBigDecimal(parameters,"codProj");
            final BigDecimal tipLancDesp = XMLUtils.getAttributeAsBigDecimal(parameters,"tipLancDesp");
            final BigDecimal topBaixaDesp = XMLUtils.getAttributeAsBigDecimal(parameters,"topBaixaDesp");
            final Timestamp dtBaixa = XMLUtils.getAttributeAsTimestamp(parameters,"dtBaixa");
            // outrasTaxas becomes the VLRDESDOB of the extra expense record in the unpaid branch;
            // the other branch does not use it.
            final BigDecimal outrasTaxas = XMLUtils.getAttributeAsBigDecimal(parameters,"outrasTaxas");

            final AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
            String listaNuFin = XMLUtils.getRequiredAttributeAsString(parameters,"listaNuFins");
            final Collection<BigDecimal> financeiros = ListBuilder.buildNumericListFromParameter(listaNuFin);

            for (final BigDecimal nuFin : financeiros){
                // Rows are matched through NUFINTITORI, so one requested NUFIN may yield several
                // rows, each processed separately.
                Collection<PersistentLocalEntity> antecipacoesEntities = dwfEntityFacade.findByDynamicFinder(
                        new FinderWrapper("AntecipacaoRecebiveis", "this.NUFINTITORI = ?", new Object[]{nuFin}));

                for (final PersistentLocalEntity antecipacaoEntity : antecipacoesEntities) {
                    // Each row gets its own transaction. On error the message is stored against
                    // the original NUFIN and a cancellation rolls back that row's work.
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            JdbcWrapper jdbc = null;
                            try {
                                jdbc = dwfEntityFacade.getJdbcWrapper();
                                // The JDBC session opened here is passed to EstornoHelper and
                                // CompensacaoFinanceiraHelper.desfazer and closed in the finally
                                // block.
                                jdbc.openSession();

                                DynamicVO antecipacaoVO = (DynamicVO) antecipacaoEntity.getValueObject();
                                PersistentLocalEntity finOrigEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{nuFin});
                                DynamicVO finOrigVO = (DynamicVO)  finOrigEntity.getValueObject();

                                if (pagamentoNaoEfetuado){
                                    // Sets the partial flag that buildElement reports. The
                                    // DESFAZIMENTO summary also picks its wording from the row's
                                    // NAO_PAGO status.
                                    resumo.desfazimentoParcial();

                                    // The original is released from the advance by clearing
                                    // NUANTBANC, in both branches.
                                    finOrigVO.setProperty("NUANTBANC", null);
                                    finOrigEntity.setValueObject((EntityVO) finOrigVO);

                                    // The obligation is settled with the request's launch code,
                                    // operation type and date, on the obligation's own company and
                                    // bank account.
                                    DynamicVO finObrigacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{antecipacaoVO.asBigDecimal("NUFINTITOBR")});

                                    ParamsBaixa params = new ParamsBaixa();
                                    params.dtBaixa = dtBaixa;
                                    params.codEmpBaixa = finObrigacaoVO.asBigDecimalOrZero("CODEMP");
                                    params.codCtaBcoIntBaixa = finObrigacaoVO.asBigDecimal("CODCTABCOINT");
                                    params.codLancamento = tipLancDesp;
                                    params.codTipOperBaixa = topBaixaDesp;
                                    params.finVO = finObrigacaoVO;

                                    baixarTitulo(params);

                                    // Short-list copy of the obligation, so it keeps the
                                    // obligation's company, partner, account and bank. It gets the
                                    // request's codes, the settlement date as due date and
                                    // outrasTaxas as its value, and it is also settled right after
                                    // it is created.
                                    DynamicVO finDespAdicionalVO = cloneVO(dwfEntityFacade, finObrigacaoVO);
                                    finDespAdicionalVO.setProperty("CODTIPTIT", tipTit);
                                    finDespAdicionalVO.setProperty("CODNAT", codNat);
                                    finDespAdicionalVO.setProperty("CODCENCUS", codCenCus);
                                    finDespAdicionalVO.setProperty("CODPROJ", codProj);
                                    finDespAdicionalVO.setProperty("CODTIPOPER", topBaixaDesp);
                                    finDespAdicionalVO.setProperty("DTVENC", dtBaixa);
                                    finDespAdicionalVO.setProperty("VLRDESDOB", outrasTaxas);
                                    finDespAdicionalVO.setProperty("RECDESP", BigDecimal.ONE.negate());
                                    finDespAdicionalVO.setProperty("NUANTBANC", null);

                                    dwfEntityFacade.createEntity("Financeiro", (EntityVO) finDespAdicionalVO);

                                    //baixar o novo titulo de despesa

                                    params = new ParamsBaixa();
                                    params.dtBaixa = dtBaixa;
                                    params.codEmpBaixa = finDespAdicionalVO.asBigDecimalOrZero("CODEMP");
                                    params.codCtaBcoIntBaixa = finDespAdicionalVO.asBigDecimal("CODCTABCOINT");
                                    params.codLancamento = tipLancDesp;
                                    params.codTipOperBaixa = topBaixaDesp;
                                    params.finVO = finDespAdicionalVO;

                                    baixarTitulo(params);

                                    // The row keeps the extra expense's key in NUFINDESPADIC so
                                    // estornarAntecipacao can reverse and remove it, and its
                                    // status becomes NAO_PAGO.
                                    antecipacaoVO.setProperty("NUFINDESPADIC", finDespAdicionalVO.asBigDecimal("NUFIN"));
                                    antecipacaoVO.setProperty("STATUSANT", StatusAntecipacao.NAO_PAGO.getStatus());
                                    antecipacaoEntity.setValueObject((EntityVO)antecipacaoVO);
                                } else {
                                    finOrigVO.setProperty("NUANTBANC", null);
                                    finOrigEntity.setValueObject((EntityVO)finOrigVO);//update do titulo original

                                    BigDecimal nuFinAnteciapcao = antecipacaoVO.asBigDecimal("NUFINTITBAN");
                                    BigDecimal nuFinEncargo = antecipacaoVO.asBigDecimal("NUFINTITJUR");

                                    DynamicVO finTitReceitaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFinAnteciapcao});
                                    // The new receivable is reversed only when it has both DHBAIXA
                                    // and NUBCO, which is the state baixarTitulo leaves it in
                                    // after antecipar.
                                    if ((finTitReceitaVO.getProperty("DHBAIXA") != null) && finTitReceitaVO.getProperty("NUBCO") != null) {
                                        //Estorno do titulo de antecipacao baixado
                                        EstornoHelper.EstornoParam params = new EstornoHelper.EstornoParam();
                                        params.setNuFin(nuFinAnteciapcao);
                                        EstornoHelper helper = new EstornoHelper(dwfEntityFacade);
                                        helper.estornarTitulo(authInfo, dwfEntityFacade, jdbc, params);
                                    }

                                    // The compensation number is read from the charge record. A
                                    // zero or missing NUCOMPENS skips undoing the compensation.
                                    DynamicVO finEstornarVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFinEncargo});
                                    BigDecimal nuAcerto = finEstornarVO.asBigDecimalOrZero("NUCOMPENS");

                                    if (nuAcerto.compareTo(BigDecimal.ZERO) != 0){
                                        CompensacaoFinanceiraHelper.desfazer(jdbc,nuAcerto, "C");
                                    }

                                    //Exclui o registro da antecipacao e os titulos gerados
                                    dwfEntityFacade.removeByCriteria(
                                            new FinderWrapper("AntecipacaoRecebiveis", "this.NUFINTITJUR = ?", antecipacaoVO.asBigDecimalOrZero("NUFINTITJUR")));
                                    dwfEntityFacade.removeByCriteria(
                                            new FinderWrapper("Financeiro", "this.NUFIN = ?", antecipacaoVO.asBigDecimalOrZero("NUFINTITJUR")));
                                    dwfEntityFacade.removeByCriteria(
                                            new FinderWrapper("Financeiro", "this.NUFIN = ?", antecipacaoVO.asBigDecimalOrZero("NUFINTITBAN")));
                                    dwfEntityFacade.removeByCriteria(
                                            new FinderWrapper("Financeiro", "this.NUFIN = ?", antecipacaoVO.asBigDecimalOrZero("NUFINTITOBR")));
                                    dwfEntityFacade.removeByCriteria(
                                            new FinderWrapper("Financeiro", "this.NUFIN = ?", antecipacaoVO.asBigDecimalOrZero("NUFINTITIOF")));
                                }

                                // The VO stored here is the one read before the deletes, so the
                                // summary can still print the keys of the removed records.
                                resumo.addSucesso(antecipacaoVO);
                            } catch (Exception ex) {
                                resumo.addErro(nuFin, ex.getMessage());
                                throw SKError.registry(TSLevel.ERROR, "FIN_E00515", new JapeSession.CanceledTransactionException());
                            } finally {
                                JdbcWrapper.closeSession(jdbc);
                            }
                        }
                    });
                }
            }

            resumo.finalizar();
            ctx.getBodyElement().addContent(resumo.buildElement());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns rows to ANTECIPADO. A BAIXADO row has the compensation made by baixarAntecipacao
     * undone. Any other row has its settled obligation and extra expense reversed, and the extra
     * expense deleted.
     */
    public void estornarAntecipacao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosEstorno");
            JapeSession.putProperty("mgefin.antecipacao.recebiveis", Boolean.TRUE);

            final ResumoOperacao resumo = new ResumoOperacao(ResumoOperacao.ESTORNO);
            String listaNuFin = XMLUtils.getRequiredAttributeAsString(parameters,"listaNuFins");

            final Collection<BigDecimal> financeiros = ListBuilder.buildNumericListFromParameter(listaNuFin);
            final AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();

            for (final BigDecimal nuFin : financeiros) {
                Collection<PersistentLocalEntity> anbEntities = dwfEntityFacade.findByDynamicFinder(
                        new FinderWrapper("AntecipacaoRecebiveis", "this.NUFINTITORI = ?", new Object[]{nuFin}));

                for (final PersistentLocalEntity anbEntity : anbEntities) {
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            JdbcWrapper jdbc = null;
                            try {
                                jdbc = dwfEntityFacade.getJdbcWrapper();
                                jdbc.openSession();

                                DynamicVO antecipacaoVO = (DynamicVO) anbEntity.getValueObject();

                                //Guarda o status e a despesa adicional anteriores para o resumo
                                antecipacaoVO.setAceptTransientProperties(true);
                                antecipacaoVO.setProperty("OLD_STATUSANT", antecipacaoVO.asString("STATUSANT"));
                                antecipacaoVO.setProperty("OLD_NUFINDESPADIC", antecipacaoVO.getProperty("NUFINDESPADIC"));

                                if (StatusAntecipacao.BAIXADO.getStatus().equals(antecipacaoVO.asString("STATUSANT"))) {
                                    //Desfaz o acerto da baixa
                                    DynamicVO finAntecipacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                                            "Financeiro", new Object[]{antecipacaoVO.asBigDecimal("NUFINTITORI")});

                                    // The compensation number is taken from the original record,
                                    // NUFINTITORI, which baixarAntecipacao used as the revenue
                                    // side. A null value skips the undo.
                                    BigDecimal nuAcerto = finAntecipacaoVO.asBigDecimal("NUCOMPENS");
                                    if (nuAcerto != null) {
                                        CompensacaoFinanceiraHelper.desfazer(jdbc, nuAcerto, "C");
                                    }
                                } else {
                                    // Every status other than BAIXADO takes this path, and it
                                    // expects NUFINDESPADIC to point at an existing Financeiro
                                    // record.
                                    DynamicVO finObrigacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                                            "Financeiro", new Object[]{antecipacaoVO.asBigDecimal("NUFINTITOBR")});

                                    // Reverses the obligation only when it carries both DHBAIXA
                                    // and NUBCO, the state desfazerLancamento leaves it in after
                                    // settling it.
                                    if ((finObrigacaoVO.getProperty("DHBAIXA") != null) && finObrigacaoVO.getProperty("NUBCO") != null) {
                                        EstornoHelper.EstornoParam params = new EstornoHelper.EstornoParam();
                                        params.setNuFin(finObrigacaoVO.asBigDecimal("NUFIN"));
                                        EstornoHelper helper = new EstornoHelper(dwfEntityFacade);
                                        helper.estornarTitulo(authInfo, dwfEntityFacade, jdbc, params);
                                    }

                                    PersistentLocalEntity despesaAdicionalEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{antecipacaoVO.asBigDecimal("NUFINDESPADIC")});
                                    DynamicVO despesaAdicionalVO = (DynamicVO) despesaAdicionalEntity.getValueObject();
                                    if (despesaAdicionalVO.getProperty("DHBAIXA") != null && despesaAdicionalVO.getProperty("NUBCO") != null) {
                                        EstornoHelper.EstornoParam params = new EstornoHelper.EstornoParam();
                                        params.setNuFin(despesaAdicionalVO.asBigDecimal("NUFIN"));
                                        EstornoHelper helper = new EstornoHelper(dwfEntityFacade);
                                        helper.estornarTitulo(authInfo, dwfEntityFacade, jdbc, params);
                                    }

                                    // The extra expense is removed after its reversal, and the
                                    // link to it is cleared on the row just below.
                                    despesaAdicionalEntity.remove();
                                }

                                antecipacaoVO.setProperty("NUFINDESPADIC", null);
                                antecipacaoVO.setProperty("STATUSANT", StatusAntecipacao.ANTECIPADO.getStatus());
                                anbEntity.setValueObject((EntityVO)antecipacaoVO);

                                resumo.addSucesso(antecipacaoVO);

                            } catch (Exception ex) {
                                // Prints the stack trace, then records the message against the
                                // original NUFIN and cancels this row's transaction.
                                ex.printStackTrace();
                                resumo.addErro(nuFin, ex.getMessage());
                                throw SKError.registry(TSLevel.ERROR, "FIN_E00515", new JapeSession.CanceledTransactionException());
                            } finally {
                                JdbcWrapper.closeSession(jdbc);
                            }
                        }
                    });
                }
            }

            resumo.finalizar();
            ctx.getBodyElement().addContent(resumo.buildElement());

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Parses data with the given SimpleDateFormat pattern. Any failure, including a null argument,
     * returns null instead of throwing.
     */
    public static Date getDateByString(String data, String formato) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(formato);
            return sdf.parse(data);

        }catch (Exception e){
            return null;
        }
    }

    /**
     * Offsets each original title against its obligation at the requested date with the requested
     * operation types, and sets the row to BAIXADO. Each row is handled in its own transaction.
     */
    public void baixarAntecipacao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            final ResumoOperacao resumo = new ResumoOperacao(ResumoOperacao.BAIXA);
            JapeSession.putProperty("mgefin.antecipacao.recebiveis", Boolean.TRUE);

            Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosBaixa");
            final String criBaixaData = XMLUtils.getAttributeAsString(parameters,"criBaixaData");

            final Timestamp timeStamp;
            // A value containing a dash is parsed with the yyyy-MM-dd pattern. Other values go
            // through the XML timestamp reader, which also requires the attribute to be present.
            if (criBaixaData.contains("-")) {
                Date dtFormatada = getDateByString(criBaixaData, "yyyy-MM-dd");
                timeStamp = new Timestamp(dtFormatada.getTime());
            }else {
                timeStamp = XMLUtils.getRequiredAttributeAsTimestamp(parameters, "criBaixaData");
            }

            final Timestamp dataBaixa = timeStamp;
            final BigDecimal topReceita = XMLUtils.getRequiredAttributeAsBigDecimal(parameters,"criBaixaTopRec");
            final BigDecimal topDespesa = XMLUtils.getRequiredAttributeAsBigDecimal(parameters,"criBaixaTopDes");

            String listaNuFin = XMLUtils.getRequiredAttributeAsString(parameters,"listaNuFins");
            final Collection<BigDecimal> financeiros = ListBuilder.buildNumericListFromParameter(listaNuFin);

            final AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();

            for (final BigDecimal nuFin : financeiros) {
                Collection<PersistentLocalEntity> anbEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("AntecipacaoRecebiveis",
                        "this.NUFINTITORI = ?", new Object[]{nuFin}));

                for (final PersistentLocalEntity anbEntity : anbEntities) {
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            try {
                                DynamicVO antecipacaoVO = (DynamicVO) anbEntity.getValueObject();

                                // Rejects a date earlier than the row's DTANTBANC with FIN_E00542.
                                if (dataBaixa.before(antecipacaoVO.asTimestamp("DTANTBANC")))
                                    throw SKError.registry(TSLevel.ERROR,"FIN_E00542", new Exception(" Data da baixa não pode ser inferior a data de Antecipação."));

                                DynamicVO finOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
                                        new Object[]{antecipacaoVO.asBigDecimal("NUFINTITORI")});

                                DynamicVO finObrigacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
                                        new Object[]{antecipacaoVO.asBigDecimal("NUFINTITOBR")});

                                DadosCompensacao dadosCompensacao = new DadosCompensacao();
                                dadosCompensacao.setDtBaixa(dataBaixa);
                                // The original's VLRDESDOB is the compensation value. The original
                                // is the revenue side and the obligation the expense side, and the
                                // original's VLRMOEDA is passed along.
                                dadosCompensacao.setVlrAcerto(finOrigemVO.asBigDecimal("VLRDESDOB"));
                                dadosCompensacao.setTopRec(topReceita);
                                dadosCompensacao.setTopDesp(topDespesa);
                                dadosCompensacao.setCompensaBolRapido(false);
                                dadosCompensacao.setUsarDtVencBaixa(false);
                                dadosCompensacao.setTitulosDesp(Arrays.asList(finObrigacaoVO.asBigDecimal("NUFIN")));
                                dadosCompensacao.setTitulosRec(Arrays.asList(finOrigemVO.asBigDecimal("NUFIN")));
                                dadosCompensacao.setTipo("C");
                                dadosCompensacao.setUserID(authInfo.getUserID());
                                dadosCompensacao.setValorAtualMoeda(finOrigemVO.asBigDecimal("VLRMOEDA"));
                                CompensacaoFinanceiraHelper.acertar(dadosCompensacao);

                                // The BAIXADO status is what makes estornarAntecipacao undo this
                                // compensation rather than reverse the obligation.
                                antecipacaoVO.setProperty("STATUSANT", StatusAntecipacao.BAIXADO.getStatus());
                                anbEntity.setValueObject((EntityVO)antecipacaoVO);

                                resumo.addSucesso(antecipacaoVO);

                            } catch (Exception ex) {
                                resumo.addErro(nuFin, ex.getMessage());
                                throw SKError.registry(TSLevel.ERROR, "FIN_E00515", new JapeSession.CanceledTransactionException());
                            }
                        }
                    });
                }
            }

            resumo.finalizar();
            ctx.getBodyElement().addContent(resumo.buildElement());

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Checks are made in order, so the first failing one decides the error: already linked by
     * NUANTBANC (FIN_E00543), settled (FIN_E00544), RECEBCARTAO set (FIN_E00545), then RECDESP of
     * -1 (FIN_E00546).
     */
    private void validarFinanceiroAntecipado(DynamicVO finVO) throws Exception {
        if (!BigDecimalUtil.isEmpty(finVO.asBigDecimal("NUANTBANC")))
            throw SKError.registry(TSLevel.ERROR,"FIN_E00543",new Exception("Título antecipado não pode ser utilizado por esta rotina."));
        if (finVO.asTimestamp("DHBAIXA") != null)
            throw SKError.registry(TSLevel.ERROR,"FIN_E00544",new Exception("Título baixado não pode ser utilizado por esta rotina."));
        if (finVO.asBoolean("RECEBCARTAO"))
            throw SKError.registry(TSLevel.ERROR,"FIN_E00545",new Exception("Título de cartão não pode ser utilizado por esta rotina."));
        if (finVO.asInt("RECDESP") == -1)
            throw SKError.registry(TSLevel.ERROR,"FIN_E00546",new Exception("Título de despesa não pode ser utilizado por esta rotina."));
    }

    /**
     * A null code passes without a lookup. A title type passes only when both CARTAODESC and
     * CARTAOTAXA are zero or missing; otherwise it raises FIN_E00547 naming the code.
     */
    private void validarTipoDeTitulo(EntityFacade dwfEntityFacade, BigDecimal codTipTit) throws Exception {
        if (codTipTit == null) return;

        DynamicVO tipTitVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{codTipTit});
        if (tipTitVO.asBigDecimalOrZero("CARTAODESC").compareTo(BigDecimal.ZERO) == 0
                && tipTitVO.asBigDecimalOrZero("CARTAOTAXA").compareTo(BigDecimal.ZERO) == 0) {
            return; //Tipo de título sem taxa administrativa.
        }

        throw SKError.registry(TSLevel.ERROR, "FIN_E00547", new Exception("O Tipo de Título " + codTipTit.toString() + " tem Taxa Administrativa informada em seu cadastro e não pode ser usada por essa rotina."));
    }

    /**
     * Joins the record's HISTORICO and historicoAntecipacao with one space. ABC and XYZ give ABC
     * XYZ; empty and XYZ give XYZ; ABC and empty give ABC with a trailing space; empty and empty
     * give null.
     */
    private String getHistorico(DynamicVO finVO, String historicoAntecipacao) throws Exception {
        StringBuilder historico = new StringBuilder(StringUtils.getNullAsEmpty(finVO.asString("HISTORICO")));

        historico.append(historico.length() > 0 ? " " : "");
        historico.append(StringUtils.getNullAsEmpty(historicoAntecipacao));

        return historico.length() > 0 ? historico.toString() : null;
    }

    /**
     * Sums VLRDESDOB of the listed NUFINs in one query with a parameterised IN clause. It is the
     * base for spreading totalJuros. If no listed id exists, SUM yields SQL NULL and null is
     * returned.
     */
    private BigDecimal getTotalFinanceiros(JdbcWrapper jdbc, Collection<BigDecimal> financeiros) throws Exception {
        NativeSql sql = null;
        ResultSet rset = null;
        BigDecimal vlrTotal = BigDecimal.ZERO;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT SUM(VLRDESDOB) FROM TGFFIN WHERE ");
            sql.appendSql(SQLUtils.buildINClause("NUFIN",financeiros.size()));
            sql.addParameter(financeiros);

            rset = sql.executeQuery();

            if (rset.next()) {
                vlrTotal = rset.getBigDecimal(1);
            }
        } finally {
            // Releases the NativeSql resources and closes the result set even when the query
            // throws.
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
        }
        return vlrTotal;
    }

    /**
     * Collects per-run outcomes: successful row VOs in input order and error messages keyed by
     * NUFIN. It builds the resumo, sucesso and erro XML elements returned to the caller. The
     * tipoResumo value selects the summary wording.
     */
    private static class ResumoOperacao {
        final static int ANTECIPACAO = 0;
        final static int DESFAZIMENTO = 1;
        final static int BAIXA = 2;
        final static int ESTORNO = 3;

        int tipoResumo;
        Timestamp inicio;
        Timestamp fim;

        BigDecimal nuAcerto;
        boolean ignorarResumoSucesso;
        boolean desfazimentoParcial;

        Collection<DynamicVO> listaSucesso = new ArrayList<DynamicVO>();
        /**
         * A HashMap, so error records come out in hash order rather than request order, and a
         * second error for the same NUFIN replaces the first.
         */
        Map<BigDecimal, String> erroPorFinanceiro = new HashMap<BigDecimal, String>();

        ResumoOperacao(int tipoResumo) {
            this.tipoResumo = tipoResumo;
            inicio = TimeUtils.getNow();
        }

        void addSucesso(DynamicVO vo) {
            listaSucesso.add(vo);
        }

        void addErro(BigDecimal nuFin, String msg) {
            erroPorFinanceiro.put(nuFin, msg);
        }

        void finalizar() {
            fim = TimeUtils.getNow();
        }

        void ignorarResumoSucesso() {
            ignorarResumoSucesso = true;
        }

        void desfazimentoParcial() {
            desfazimentoParcial = true;
        }

        public BigDecimal getNuAcerto() {
            return nuAcerto;
        }

        public void setNuAcerto(BigDecimal nuAcerto) {
            this.nuAcerto = nuAcerto;
        }

        /**
         * Total count is successes plus errors. The success count drops to zero when
         * ignorarResumoSucesso is set. Times are whole seconds from millisecond differences, e.g.
         * 2500 ms over 2 titles gives a total of 2 seg and an average of 1 seg.
         */
        Element buildElement() {
            int qtdTitulosProc = listaSucesso.size() + erroPorFinanceiro.size();
            int qtdTitulosProcSucesso = ignorarResumoSucesso ? 0 : listaSucesso.size();
            int qtdTitulosProcErro = erroPorFinanceiro.size();

            long tempoTotalProc = fim.getTime() - inicio.getTime();
            // Guards the average against division by zero when nothing was processed.
            long tempoMedioProc = qtdTitulosProc > 0 ? tempoTotalProc / qtdTitulosProc : 0;

            Element resumo = new Element("resumo");

            XMLUtils.addAttributeElement(resumo, "tipoResumo", tipoResumo);
            XMLUtils.addAttributeElement(resumo, "desfazimentoParcial", desfazimentoParcial);
            XMLUtils.addAttributeElement(resumo, "tempoProcTotal", (tempoTotalProc / 1000) + " seg");
            XMLUtils.addAttributeElement(resumo, "tempoProcMedio", (tempoMedioProc / 1000) + " seg");
            XMLUtils.addAttributeElement(resumo, "qtdTitulosProc", qtdTitulosProc);
            XMLUtils.addAttributeElement(resumo, "qtdTitulosProcSucesso", qtdTitulosProcSucesso);
            XMLUtils.addAttributeElement(resumo, "qtdTitulosProcErro", qtdTitulosProcErro);

            resumo.addContent(buildResumoElement());
            resumo.addContent(buildSucessoElement());
            resumo.addContent(buildErroElement());

            return resumo;
        }

        Element buildResumoElement() {
            Element resumoElem = new Element("resumo");

            // With no visible successes a single fixed record is written instead; the error
            // records are still appended after it.
            if (listaSucesso.isEmpty() || ignorarResumoSucesso) {
                XMLUtils.addCDATAContentElement(resumoElem, "record", "\nNenhum título foi antecipado.\n\n");
            } else {
                if (tipoResumo == ANTECIPACAO) {
                    for (DynamicVO vo : listaSucesso) {
                        StringBuilder msg = new StringBuilder();

                        msg.append("\nOperação realizada com sucesso\n\n");
                        msg.append("Título original   : ").append(vo.asBigDecimalOrZero("NUFINTITORI")).append("\n");
                        msg.append("Antecipação       : ").append(vo.asBigDecimalOrZero("NUFINTITBAN")).append("\n");
                        msg.append("Obrigação         : ").append(vo.asBigDecimalOrZero("NUFINTITOBR")).append("\n");
                        msg.append("Juros/Encargos    : ").append(vo.asBigDecimalOrZero("NUFINTITJUR")).append("\n");

                        // The IOF line is printed only when the row has a non-zero NUFINTITIOF,
                        // which is the case only when a separate IOF record was created.
                        if (!BigDecimal.ZERO.equals(vo.asBigDecimalOrZero("NUFINTITIOF"))) {
                            msg.append("IOF               : ").append(vo.asBigDecimalOrZero("NUFINTITIOF")).append("\n");
                        }

                        msg.append("========================================================================================\n");

                        XMLUtils.addCDATAContentElement(resumoElem, "record", msg.toString());
                    }
                } else if (tipoResumo == DESFAZIMENTO) {
                    for (DynamicVO vo : listaSucesso) {
                        StringBuilder msg = new StringBuilder();

                        // Rows marked NAO_PAGO describe the settled obligation and the new extra
                        // expense. Other rows describe the generated records as excluded.
                        if (StatusAntecipacao.NAO_PAGO.getStatus().equals(vo.asString("STATUSANT"))) {
                            msg.append("\nOperação realizada com sucesso\n\n");
                            msg.append("Título original\t  : ").append(vo.asBigDecimalOrZero("NUFINTITORI")).append("\n");
                            msg.append("Antecipação\t\t  : ").append(vo.asBigDecimalOrZero("NUFINTITBAN")).append("\n");
                            msg.append("Obrigação\t\t  : ").append(vo.asBigDecimalOrZero("NUFINTITOBR")).append(" baixada").append("\n");
                            msg.append("Juros/Encargos\t  : ").append(vo.asBigDecimalOrZero("NUFINTITJUR")).append("\n");

                            if (!BigDecimal.ZERO.equals(vo.asBigDecimalOrZero("NUFINTITIOF"))) {
                                msg.append("IOF               : ").append(vo.asBigDecimalOrZero("NUFINTITIOF")).append("\n");
                            }

                            msg.append("Despesa adicional : ").append(vo.asBigDecimalOrZero("NUFINDESPADIC")).append(" gerada").append("\n");
                        } else {
                            msg.append("\nOperação realizada com sucesso\n\n");
                            msg.append("Título original   : ").append(vo.asBigDecimalOrZero("NUFINTITORI")).append("\n");
                            msg.append("Antecipação\t\t  : ").append(vo.asBigDecimalOrZero("NUFINTITBAN")).append(" excluída").append("\n");
                            msg.append("Obrigação\t\t  : ").append(vo.asBigDecimalOrZero("NUFINTITOBR")).append(" excluída").append("\n");
                            msg.append("Juros/Encargos\t  : ").append(vo.asBigDecimalOrZero("NUFINTITJUR")).append(" excluído").append("\n");

                            if (!BigDecimal.ZERO.equals(vo.asBigDecimalOrZero("NUFINTITIOF"))) {
                                msg.append("IOF               : ").append(vo.asBigDecimalOrZero("NUFINTITIOF")).append("\n");
                            }
                        }

                        msg.append("========================================================================================\n");

                        XMLUtils.addCDATAContentElement(resumoElem, "record", msg.toString());
                    }
                } else if (tipoResumo == ESTORNO) {
                    for (DynamicVO vo : listaSucesso) {
                        StringBuilder msg = new StringBuilder();

                        // Uses the status saved before the reversal, since the row's STATUSANT has
                        // already been set back to ANTECIPADO at this point.
                        if (StatusAntecipacao.NAO_PAGO.getStatus().equals(vo.asString("OLD_STATUSANT"))) {
                            msg.append("\nOperação realizada com sucesso\n\n");
                            msg.append("Título original   : ").append(vo.asBigDecimalOrZero("NUFINTITORI")).append("\n");
                            msg.append("Antecipação       : ").append(vo.asBigDecimalOrZero("NUFINTITBAN")).append("\n");
                            msg.append("Obrigação         : ").append(vo.asBigDecimalOrZero("NUFINTITOBR")).append(" estornada").append("\n");
                            msg.append("Juros/Encargos    : ").append(vo.asBigDecimalOrZero("NUFINTITJUR")).append("\n");

                            if (!BigDecimal.ZERO.equals(vo.asBigDecimalOrZero("NUFINTITIOF"))) {
                                msg.append("IOF               : ").append(vo.asBigDecimalOrZero("NUFINTITIOF")).append("\n");
                            }

                            msg.append("Despesa adicional : ").append(vo.asBigDecimalOrZero("OLD_NUFINDESPADIC")).append(" excluída").append("\n");
                        } else {
                            msg.append("\nOperação realizada com sucesso\n\n");
                            msg.append("Título original\t   : ").append(vo.asBigDecimalOrZero("NUFINTITORI")).append(" estornado").append("\n");
                            msg.append("Antecipação\t\t   : ").append(vo.asBigDecimalOrZero("NUFINTITBAN")).append("\n");
                            msg.append("Obrigação\t\t   : ").append(vo.asBigDecimalOrZero("NUFINTITOBR")).append(" estornada").append("\n");
                            msg.append("Juros/Encargos\t   : ").append(vo.asBigDecimalOrZero("NUFINTITJUR")).append("\n");

                            if (!BigDecimal.ZERO.equals(vo.asBigDecimalOrZero("NUFINTITIOF"))) {
                                msg.append("IOF               : ").append(vo.asBigDecimalOrZero("NUFINTITIOF")).append("\n");
                            }
                        }

                        msg.append("========================================================================================\n");

                        XMLUtils.addCDATAContentElement(resumoElem, "record", msg.toString());
                    }
                } else {
                    // Any tipoResumo not matched above, which for the constants here is BAIXA,
                    // gets the settled wording.
                    for (DynamicVO vo : listaSucesso) {
                        StringBuilder msg = new StringBuilder();

                        msg.append("\nOperação realizada com sucesso\n\n");
                        msg.append("Título original   : ").append(vo.asBigDecimalOrZero("NUFINTITORI")).append(" baixado").append("\n");
                        msg.append("Antecipação\t\t  : ").append(vo.asBigDecimalOrZero("NUFINTITBAN")).append(" baixada").append("\n");
                        msg.append("Obrigação\t\t  : ").append(vo.asBigDecimalOrZero("NUFINTITOBR")).append(" baixada").append("\n");
                        msg.append("Juros/Encargos\t  : ").append(vo.asBigDecimalOrZero("NUFINTITJUR")).append(" baixado").append("\n");

                        if (!BigDecimal.ZERO.equals(vo.asBigDecimalOrZero("NUFINTITIOF"))) {
                            msg.append("IOF               : ").append(vo.asBigDecimalOrZero("NUFINTITIOF")).append("\n");
                        }

                        msg.append("========================================================================================\n");

                        XMLUtils.addCDATAContentElement(resumoElem, "record", msg.toString());
                    }
                }
            }

            // Every error record uses the same text whatever tipoResumo is.
            for (Map.Entry<BigDecimal, String> entry : erroPorFinanceiro.entrySet()) {
                StringBuilder msg = new StringBuilder();
                msg.append("\nTítulo\t\t\t: ").append(entry.getKey()).append("\n");
                msg.append("Antecipação NÃO realizada\n\n");
                msg.append("Motivo\t\t\t: ").append(entry.getValue()).append("\n");
                msg.append("========================================================================================\n");

                XMLUtils.addCDATAContentElement(resumoElem, "record", msg.toString());
            }

            return resumoElem;
        }

        Element buildSucessoElement() {
            Element sucessoElem = new Element("sucesso");

            // Lists NUANTBANC of each successful row unless the successes were cancelled together
            // with the single transaction.
            if (!ignorarResumoSucesso) {
                for (DynamicVO vo : listaSucesso) {
                    Element antecipElem = new Element("antecipacao");
                    XMLUtils.addAttributeElement(antecipElem, "NUANTBANC", vo.getProperty("NUANTBANC"));

                    sucessoElem.addContent(antecipElem);
                }
            }

            return sucessoElem;
        }

        Element buildErroElement() {
            Element erroElem = new Element("erro");

            // One financeiro element per failed NUFIN, with the message wrapped in CDATA.
            for (Map.Entry<BigDecimal, String> entry : erroPorFinanceiro.entrySet()) {
                Element finElem = new Element("financeiro");
                XMLUtils.addAttributeElement(finElem, "NUFIN", entry.getKey());
                finElem.addContent(XMLUtils.buildCDATAElement("erro", entry.getValue()));

                erroElem.addContent(finElem);
            }

            return erroElem;
        }
    }

    /**
     * Holds the arguments baixarTitulo needs; finVO is the Financeiro value object to be settled.
     */
    private static class ParamsBaixa {
        Timestamp dtBaixa;
        BigDecimal codEmpBaixa;
        BigDecimal codCtaBcoIntBaixa;
        BigDecimal codLancamento;
        BigDecimal codTipOperBaixa;
        DynamicVO finVO;
    }

    /**
     * Codes stored in STATUSANT. antecipar and estornarAntecipacao write ANTECIPADO,
     * baixarAntecipacao writes BAIXADO, and desfazerLancamento's unpaid branch writes NAO_PAGO.
     */
    private enum StatusAntecipacao {
        ANTECIPADO("A"),
        BAIXADO("B"),
        NAO_PAGO("N");

        String status;

        StatusAntecipacao(String status) {
            this.status = status;
        }

        String getStatus() {
            return status;
        }
    }

    /**
     * Spreads a total over size items so that the last one takes the remainder. Callers pass each
     * rounded part to addValue and check hasNext before computing the next part.
     */
    private class ValueRate {
        private int size;
        private int count;
        private BigDecimal currentValue;

        public ValueRate(int size) {
            this.size = size;
            this.count = 0;
            this.currentValue = BigDecimal.ZERO;
        }

        public void addValue(BigDecimal value) {
            this.currentValue = this.currentValue.add(value);
            this.count++;
        }

        /**
         * True for the first size - 1 items. With size 3, count 0 and 1 give true and count 2
         * gives false, which sends the third item to the remainder branch.
         */
        public boolean hasNext() {
            return this.count < this.size - 1;
        }

        public BigDecimal getCurrentValue() {
            return this.currentValue;
        }
    }

    /**
     * Marks the container transaction rollback-only through the stored SessionContext before
     * rethrowing as MGEModelException, so it needs setSessionContext to have run.
     */
    private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    public void ejbActivate() throws EJBException, RemoteException {}

    public void ejbPassivate() throws EJBException, RemoteException {}

    public void ejbRemove() throws EJBException, RemoteException {}

    /**
     * Kept for throwExceptionRollingBack.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }

    /**
     * Running total of the IOF assigned to the titles before the last one in the current antecipar
     * call. It is a field because the anonymous TXBlock cannot reassign a local variable of
     * antecipar.
     */
    private BigDecimal valorIOFProcessado;
}
