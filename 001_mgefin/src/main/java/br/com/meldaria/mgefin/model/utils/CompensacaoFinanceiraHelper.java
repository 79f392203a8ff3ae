/*
 * Offsets expense titles against receipt titles in the Financeiro entity, and can later undo that
 * offset. acertar checks the settlement date, recalculates interest, fines and discounts through
 * calcularJurosDescontos, and then walks the expense and receipt id lists in pairs. Each pair is
 * settled in full by baixarFinanceiro or split by ratearBaixarFinanceiro, and every touched title
 * is recorded in AcertoFrete under one acerto number through criarAcerto. desfazer reads those
 * AcertoFrete rows, reopens each title with estornarCompensacao, and merges split pieces back into
 * their originals through recomporCompensacao, recompor and recomporOriginal. Flags shared through
 * JapeSession and JapeSessionContext properties (ignoraValidacao, antecipacaoRecebiveis and the
 * compensation markers) tie the steps together.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.BoletoRapidoHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.financeiro.util.CalculoJurosMensais;
import br.com.meldaria.modelcore.financeiro.util.DadosCompensacao;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.ParametrosJurosMensais;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Stateless holder of static routines; every piece of shared state travels through the session
 * property maps or through the entity facade.
 */
public class CompensacaoFinanceiraHelper {
	
    private static final int FINANCEIRO_RECEITA = 1;
    
    private static final int FINANCEIRO_DESPESA = -1;
  

    /**
     * Undoes acerto nuAcerto of type tipAcerto in two passes over one query result. The first pass
     * reverses every settlement; the second merges split titles back into their originals. The
     * compensation flag is switched on for the whole run and is switched off again in the finally
     * block, even when a validation error aborts the undo.
     */
    public static void desfazer(final JdbcWrapper jdbc, final BigDecimal nuAcerto, final String tipAcerto) throws Exception {
        NativeSql nativeSql = null;
        try {
            // Sinaliza na sessao que uma compensacao esta sendo desfeita
            JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", true);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            nativeSql = new NativeSql(jdbc);
            nativeSql.setReuseStatements(true);
            // The result set must be scrollable because it is read to the end by
            // estornarCompensacao and then rewound with beforeFirst for recomporCompensacao.
            nativeSql.setScrollableResult(true);
            // Ordena por NUFIN DESC: quando o financeiro original e
            // desdobrado, o original fica com o menor No Único.
            nativeSql.appendSql("SELECT DISTINCT FRE.NUACERTO, FRE.NUFIN, FRE.NUFINORIG");
            nativeSql.appendSql(" FROM TGFFRE FRE");
            nativeSql.appendSql(" WHERE FRE.NUACERTO = :NUACERTO");
            nativeSql.appendSql(" AND FRE.TIPACERTO = :TIPACERTO");
            // Keeps rows that point to an origin title, plus any title of the acerto that has no
            // origin row at all. A title that was both partly settled and split therefore shows up
            // once, through its origin row, and a plain full settlement shows up once through its
            // only row.
            nativeSql.appendSql(" AND ((FRE.NUFINORIG IS NOT NULL)");
            // Testa se existe um registro que não foi desdobrado, pois o
            // registro pode ter sido criado via baixa parcial (n desdobrado)
            // e via Parcial com desdobramento(NUFINORIG)
            nativeSql.appendSql(" OR NOT EXISTS(SELECT 1 FROM TGFFRE F");
            nativeSql.appendSql(" WHERE F.NUACERTO = FRE.NUACERTO");
            nativeSql.appendSql(" AND F.NUFIN = FRE.NUFIN");
            nativeSql.appendSql(" AND F.NUFINORIG IS NOT NULL))");
            nativeSql.appendSql(" ORDER BY FRE.NUFIN DESC");
            nativeSql.setNamedParameter("NUACERTO", nuAcerto);
            nativeSql.setNamedParameter("TIPACERTO", tipAcerto);
            ResultSet rSet = nativeSql.executeQuery();
            // Every title is checked and reopened before any split piece is deleted. A title that
            // is still settled by the bank, or that was settled by a later compensation, stops the
            // undo before any merging starts.
            estornarCompensacao(rSet, dwfEntityFacade, nuAcerto);
            // Volta o ponteiro do ResultSet para o inicio
            rSet.beforeFirst();
            // Second pass over the same rows. Each split title is now open, so recomporOriginal's
            // search for an open original with DHBAIXA null can match it.
            recomporCompensacao(rSet, dwfEntityFacade, nuAcerto, tipAcerto);
            rSet.close();
            // Deletes every AcertoFrete row of nuAcerto, whatever its TIPACERTO, after the split
            // rows have already been removed one by one inside recomporOriginal.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUACERTO = ?", new Object[] { nuAcerto }));
        } finally {
            JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", false);
            NativeSql.releaseResources(nativeSql);
        }
    }
    
    /**
     * Loads each title in titulos and chooses the receipt or expense settings of paramsJuros from
     * RECDESP. It compares DTVENC with dtBaixa to decide how VLRMULTA, VLRJURO and VLRDESC change,
     * then recomputes VLRLIQUIDO with somarBaixa and writes the entity back. Overdue
     * foreign-currency titles feed calculoJurosMensais. acertar calls this once for expenses and
     * once for receipts, and only then calls incluirJurosMultasMensais, so the monthly rows cover
     * both lists.
     */
    public static void calcularJurosDescontos(final Collection<BigDecimal> titulos, final Timestamp dtBaixa, final CalculoJurosMensais calculoJurosMensais,
            final boolean usarDtVencBaixa) throws Exception {
    	
    	
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finder = new FinderWrapper("Financeiro", SQLUtils.buildINClauseByValues("this.NUFIN", titulos));
        finder.setMaxResults(-1);
        Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(finder);
        ParametrosJurosMensais paramsJuros = calculoJurosMensais.getParametros();
        boolean paramConsVarCambJurMult = ((Boolean) MGECoreParameter.getParameter("fin.considera.var.camb.juros.multas")).booleanValue();
        boolean paramConsVarCambDesc = ((Boolean) MGECoreParameter.getParameter("fin.considera.var.camb.descontos")).booleanValue();
        boolean usaMeldariaCivil = ((Boolean) MGECoreParameter.getParameter("fin.utiliza.meldariacivil")).booleanValue();
        // These copies only seed the variables. Each loop pass overwrites them, requiring the
        // title to carry both a currency code and a currency value.
        boolean adicionarVarCambParaCalcJurMult = paramConsVarCambJurMult;
        boolean adicionarVarCambParaCalcDesc = paramConsVarCambDesc;
        ((Boolean)MGECoreParameter.getParameter("fin.mostra.valor.moeda.financeiro")).booleanValue();
        boolean podeIgnorarAtualizacaoMoeda = MGECoreParameter.getParameterAsBoolean("mgefin.pode.ignorar.atualizacao.pela.moeda");
        // Session flag with a default of false. When it is set, the stored discount is kept on and
        // before the due date, whatever the keep-discount settings say.
        boolean antecipacaoRecebiveis = (boolean)JapeSessionContext.getProperty("mov.financeiro.antecipacaoRecebiveis", Boolean.FALSE);

        // These are reassigned at the start of every title from the receipt or the expense set, so
        // no value leaks from one title into the next.
        int diasCarencia = 0;
        double percMulta = 0.0D;
        double percJuro = 0.0D;
        double percDesc = 0.0D;
        boolean ehReceita = false;
        
        
        for (PersistentLocalEntity finLocalEntity : financeiros) {
            DynamicVO finVO = (DynamicVO) finLocalEntity.getValueObject();
            adicionarVarCambParaCalcJurMult = (paramConsVarCambJurMult && isTituloComMoeda(finVO));
            adicionarVarCambParaCalcDesc = (paramConsVarCambDesc && isTituloComMoeda(finVO));
            // The check runs before this title is changed. Titles already processed earlier in the
            // loop have been written back by then and keep their new values.
            if (finVO.asTimestamp("DTVENC") == null) {
                throw ((Exception) SKError.registry(TSLevel.ERROR, "FIN_E00296",

                        (new Exception("Não é possível realizar o cálculo de juros/multas/descontos para o título " + finVO
                                .asBigDecimal("NUFIN") + ", pois ele não possui data de vencimento."))));
            }
            // Only a RECDESP of exactly 1 counts as a receipt. Any other value, such as -1, picks
            // the expense settings and the Desp flags below.
            ehReceita = (finVO.asBigDecimal("RECDESP").compareTo(BigDecimal.ONE) == 0);
            BigDecimal desc = BigDecimal.ZERO;
            // Subtracting the stored VLRDESCCALC and later storing the new desc there stops a
            // rerun from adding the calculated discount twice. Without fin.utiliza.meldariacivil
            // both stay zero.
            BigDecimal vlrDescCalc = usaMeldariaCivil ? finVO.asBigDecimalOrZero("VLRDESCCALC") : BigDecimal.ZERO;
            if (ehReceita) {
                diasCarencia = paramsJuros.getDiasCarencia();
                percMulta = paramsJuros.getPercMulta();
                percJuro = paramsJuros.getPercJuro();
                percDesc = paramsJuros.getPercDesc();
            } else {
                diasCarencia = paramsJuros.getDiasCarenciaDesp();
                percMulta = paramsJuros.getPercMultaDesp();
                percJuro = paramsJuros.getPercJuroDesp();
                percDesc = paramsJuros.getPercDescDesp();
            }
            // Runs on the due date itself, or whenever the due date stands in for the settlement
            // date. It is not part of the if/else chain that follows, so that chain is still
            // evaluated afterwards. On the due date with zero grace days, that chain reaches the
            // overdue branch, where the day count is zero and nothing further changes.
            if (usarDtVencBaixa || TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), dtBaixa) == 0) {
                if ((paramsJuros.isZerarMultaNoVenc() && ehReceita) || (paramsJuros.isZerarMultaNoVencDesp() && !ehReceita)) {
                    finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
                }
                if ((paramsJuros.isZerarJurosNoVenc() && ehReceita) || (paramsJuros.isZerarJurosNoVencDesp() && !ehReceita)) {
                    finVO.setProperty("VLRJURO", BigDecimal.ZERO);
                }
                // Keeping the discount means reusing the stored VLRDESC minus the amount this
                // routine added on its last run. Otherwise the discount is cleared.
                if ((paramsJuros.isManterDescNoVenc() && ehReceita) ||
                        (paramsJuros.isManterDescNoVencDesp() && !ehReceita) ||
                        antecipacaoRecebiveis) {
                    finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(vlrDescCalc));
                } else {
                    finVO.setProperty("VLRDESC", BigDecimal.ZERO);
                }
            }
            // The ignore option applies only when the global parameter allows it and the flag for
            // the title's side (receipt or expense) is also set.
            boolean ignorarAtualizacaoPelaMoeda = (podeIgnorarAtualizacaoMoeda && ((paramsJuros.isIgnorarAtualizacaoPelaMoeda() && ehReceita) || (paramsJuros.isIgnorarAtualizacaoPelaMoedaDesp() && !ehReceita)));
            // Monthly-rate path, for an overdue title in a currency whose TIPMOEDA is not "V". A
            // nonzero CODMOEDA is taken to mean the Moeda relation resolves, since its TIPMOEDA is
            // read without a null check.
            if (!ignorarAtualizacaoPelaMoeda && !BigDecimal.ZERO.equals(finVO.asBigDecimalOrZero("CODMOEDA")) &&
                    !"V".equals(finVO.asDymamicVO("Moeda").asString("TIPMOEDA")) &&
                    TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), dtBaixa) < 0) {
                // Base for the monthly calculation. Example: VLRDESDOB 1000 and VLRVENDOR 50, plus
                // a VLRVARCAMBIAL of 20 when exchange variation counts for interest and fines,
                // gives 1070.
                double vlr = finVO.asDouble("VLRDESDOB") + finVO.asDouble("VLRVENDOR");
                if (adicionarVarCambParaCalcJurMult) {
                    vlr += finVO.asDouble("VLRVARCAMBIAL");
                }
                calculoJurosMensais.setVlr(vlr);
                calculoJurosMensais.eliminarNaoCtbz(finVO.asBigDecimal("NUFIN"), dtBaixa);
                calculoJurosMensais.checarDataPosterior(finVO.asBigDecimal("NUFIN"), dtBaixa);
                calculoJurosMensais.calcularMensal(finVO, dtBaixa, ehReceita);
                // After calcularMensal, all three amounts are cleared. Fine and interest get the
                // monthly results only when the real settlement date is used; the discount stays
                // zero on this path.
                finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
                finVO.setProperty("VLRJURO", BigDecimal.ZERO);
                finVO.setProperty("VLRDESC", BigDecimal.ZERO);
                if (!usarDtVencBaixa) {
                    finVO.setProperty("VLRMULTA", BigDecimalUtil.valueOf(calculoJurosMensais.getVlrMulta()));
                    finVO.setProperty("VLRJURO", BigDecimalUtil.valueOf(calculoJurosMensais.getVlrJuro()));
                }
            } else if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), new Timestamp(TimeUtils.add(dtBaixa.getTime(), -diasCarencia, 5))) <= 0) {
                // A zero day count leaves the stored fine, interest and discount as they are.
                int dias = TimeUtils.getDifference(dtBaixa, finVO.asTimestamp("DTVENC"));
                if (dias != 0) {
                    if (!usarDtVencBaixa) {
                        double vlrPadrao = somarBaixa(finVO, adicionarVarCambParaCalcJurMult);
                        if ((paramsJuros.isRecalcularMultaAposVenc() && ehReceita) || (paramsJuros.isRecalcularMultaAposVencDesp() && !ehReceita)) {
                            // Flat fine on the liquid base. Example: percMulta 2 on a vlrPadrao of
                            // 1000 gives 20.00, rounded to two places.
                            BigDecimal vlrMulta = BigDecimalUtil.getRounded((double)(percMulta / 100.0D * vlrPadrao), 2);
                            finVO.setProperty("VLRMULTA", vlrMulta);
                        }
                        if ((paramsJuros.isRecalcularJurosAposVenc() && ehReceita) || (paramsJuros.isRecalcularJurosAposVencDesp() && !ehReceita)) {
                            // The side's TipoJuro chooses between simple and compound interest for
                            // CalculoJuros. It defaults to SIMPLES unless the configuration says
                            // "C".
                            boolean isJuroSimples = ((ParametrosJurosMensais.TipoJuro.SIMPLES == paramsJuros.getTipoJuro() && ehReceita) || (ParametrosJurosMensais.TipoJuro.SIMPLES == paramsJuros.getTipoJuroDesp() && !ehReceita));

                            finVO.setProperty("VLRJURO", BigDecimalUtil.getRounded(CalculoJuros.calculaJuros(vlrPadrao, dias, percJuro, isJuroSimples), 2));
                        }
                        if ((paramsJuros.isZerarDescAposXDiasVenc() && ehReceita) || (paramsJuros.isZerarDescAposXDiasVencDesp() && !ehReceita)) {
                            finVO.setProperty("VLRDESC", BigDecimal.ZERO);
                        } else {
                            finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(vlrDescCalc));
                        }
                    }
                }
            } else if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), dtBaixa) < 0) {
                if (!usarDtVencBaixa) {
                    if ((paramsJuros.isZerarMultaAteXDiasVenc() && ehReceita) || (paramsJuros.isZerarMultaAteXDiasVencDesp() && !ehReceita)) {
                        finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
                    }
                    if ((paramsJuros.isZerarJurosAteXDiasVenc() && ehReceita) || (paramsJuros.isZerarJurosAteXDiasVencDesp() && !ehReceita)) {
                        finVO.setProperty("VLRJURO", BigDecimal.ZERO);
                    }
                    if ((paramsJuros.isZerarDescAteXDiasVenc() && ehReceita) || (paramsJuros.isZerarDescAteXDiasVencDesp() && !ehReceita)) {
                        finVO.setProperty("VLRDESC", BigDecimal.ZERO);
                    } else {
                        finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(vlrDescCalc));
                    }
                }
            } else if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), dtBaixa) > 0) {
                int dias = TimeUtils.getDifference(finVO.asTimestamp("DTVENC"), dtBaixa, false);
                double vlrPadrao = finVO.asDouble("VLRDESDOB");
                if (adicionarVarCambParaCalcDesc) {
                    vlrPadrao += finVO.asDouble("VLRVARCAMBIAL");
                }
                // Per-user parameter. When set, the discount for a foreign-currency title comes
                // from the currency quotation's INDICEDESC instead of percDesc.
                boolean utilizaIndice = ((Boolean) MGECoreParameter.getParameter("fin.desconto.utiliza.indice",

                        AuthenticationInfo.getCurrent().getUserID().intValue())).booleanValue();
                DynamicVO moedaVO = finVO.asDymamicVO("Moeda");
                // The Moeda relation is null-checked here. Note that this branch also runs when
                // usarDtVencBaixa is set, unlike the else branch.
                if (utilizaIndice && dias > 0
                        && !BigDecimal.ZERO.equals(finVO.asBigDecimalOrZero("CODMOEDA")) && (moedaVO != null) && !

                        "V".equals(moedaVO.asString("TIPMOEDA"))) {
                    finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
                    finVO.setProperty("VLRJURO", BigDecimal.ZERO);
                    finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(vlrDescCalc));
                    StringBuffer criteria = new StringBuffer();
                    criteria.append("this.CODMOEDA = ?");
                    // The quotation must be the currency's most recent one and also dated on or
                    // before dtBaixa. If the latest quotation is dated after dtBaixa, nothing is
                    // found and no discount is added.
                    criteria.append(" AND this.DTMOV = (SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = ?)");
                    criteria.append(" AND this.DTMOV <= ?");
                    criteria.append(" AND this.INDICEDESC <> 0");
                    FinderWrapper cotacaoFinder = new FinderWrapper("CotacaoMoeda", criteria
                            .toString(), new Object[] { finVO
                                    .asBigDecimal("CODMOEDA"), finVO
                                            .asBigDecimal("CODMOEDA"), dtBaixa });

                    Collection<DynamicVO> cotacoes = dwfEntityFacade.findByDynamicFinderAsVO(cotacaoFinder);
                    if (!cotacoes.isEmpty()) {
                        DynamicVO cotacaoVO = cotacoes.iterator().next();
                        // Daily index discount. Example: INDICEDESC 0.1, vlrPadrao 1000 and 10
                        // days give 0.1/100 × 1000 × 10 = 1.00, which is added to VLRDESC.
                        desc = BigDecimalUtil.getRounded((double)(cotacaoVO.asDouble("INDICEDESC") / 100.0D * vlrPadrao * dias), 2);
                        finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").add(desc));
                    }
                } else if (!usarDtVencBaixa) {
                    if ((paramsJuros.isZerarMultaAntesVenc() && ehReceita) || (paramsJuros.isZerarMultaAntesVencDesp() && !ehReceita)) {
                        finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
                    }
                    if ((paramsJuros.isZerarJurosAntesVenc() && ehReceita) || (paramsJuros.isZerarJurosAntesVencDesp() && !ehReceita)) {
                        finVO.setProperty("VLRJURO", BigDecimal.ZERO);
                    }
                    if ((paramsJuros.isManterDescAntesVenc() && ehReceita) ||
                            (paramsJuros.isManterDescAntesVencDesp() && !ehReceita) ||
                            antecipacaoRecebiveis) {
                        finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(vlrDescCalc));
                    } else {
                        finVO.setProperty("VLRDESC", BigDecimal.ZERO);
                    }
                    if ((ParametrosJurosMensais.TipoJuro.SIMPLES == paramsJuros.getTipoJuro() && ehReceita) || (ParametrosJurosMensais.TipoJuro.SIMPLES == paramsJuros.getTipoJuroDesp() && !ehReceita)) {
                        // Simple daily discount. Example: percDesc 0.05, vlrPadrao 2000 and 4 days
                        // give 0.05/100 × 2000 × 4 = 4.00.
                        desc = BigDecimalUtil.getRounded((double)(percDesc / 100.0D * vlrPadrao * dias), 2);
                        finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").add(desc));
                    } else {
                        // Compound case: the discount is the gap between the base and its present
                        // value at percDesc over the remaining days, rounded to two places.
                        desc = BigDecimalUtil.getRounded(vlrPadrao - CalculoJuros.presentValue(percDesc, dias, vlrPadrao), 2);
                        finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").add(desc));
                    }
                }
            }
            // desc is nonzero only on the two pre-due-date discount paths, so every other branch
            // stores zero here. That makes the next run subtract nothing.
            if (usaMeldariaCivil) {
                finVO.setProperty("VLRDESCCALC", desc);
            }
            // VLRLIQUIDO is always recomputed, even when no branch changed a value, and it uses
            // the flag chosen for interest and fines rather than the discount flag.
            finVO.setProperty("VLRLIQUIDO", somarBaixa(finVO, adicionarVarCambParaCalcJurMult));
            finLocalEntity.setValueObject((EntityVO) finVO);
        }
    }


    /**
     * First undo pass. For each nonzero NUFIN that still exists, it refuses a title that carries a
     * bank movement (NUBCO) or that was settled by a different compensation, then reverses its
     * settlement with estornar. Missing titles are skipped silently.
     */
    public static void estornarCompensacao(final ResultSet rSet, final EntityFacade dwfEntityFacade, final BigDecimal nuAcerto) throws Exception {
        while (rSet.next()) {
            BigDecimal nuFin = rSet.getBigDecimal("NUFIN");
            if (nuFin.intValue() != 0) {
                DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
                if (finVO != null) {
                    if (finVO.asBigDecimal("NUBCO") != null) {
                        throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00297",
                                (new MGEModelException("Financeiro " + nuFin.intValue() + " já baixado, deve ser estornado primeiro."))));
                    }
                    // A title whose NUCOMPENS points to another acerto is still accepted while
                    // DHBAIXA is null, meaning it was only partly used there.
                    if (!nuAcerto.equals(finVO.asBigDecimal("NUCOMPENS")) && finVO.asTimestamp("DHBAIXA") != null) {
                        throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00298",
                                new MGEModelException("Financeiro " + nuFin.intValue() + " participou da Compensação " + finVO
                                        .asBigDecimal("NUCOMPENS") + " após a compensação que está sendo desfeita, neste caso a compensação " + finVO
                                                .asBigDecimal("NUCOMPENS") + " deve ser desfeita primeiro pois ela foi uma compensação total, ou seja, o título foi baixado por ela.")));
                    }
                    estornar(finVO);
                }
            }
        }
    }
    
    /**
     * Shortcut that fixes the AcertoFrete type to "C", which is the only type criarAcerto writes.
     */
    public static void recomporCompensacao(final ResultSet rSet, final EntityFacade dwfEntityFacade, final BigDecimal nuAcerto) throws Exception {
        recomporCompensacao(rSet, dwfEntityFacade, nuAcerto, "C");
    }

   

    /**
     * Second undo pass. For each row it moves monthly interest back with recompor, then merges the
     * split title into its origin with recomporOriginal. After the loop, it recalculates
     * minimum-value other taxes on every origin touched. The result set must be positioned before
     * its first row.
     */
    public static void recomporCompensacao(final ResultSet rSet, final EntityFacade dwfEntityFacade, final BigDecimal nuAcerto, final String tipAcerto)
            throws Exception {
    	
        List<BigDecimal> nuFinanceirosOrig = new ArrayList<BigDecimal>();
        while (rSet.next()) {
            BigDecimal nuFin = rSet.getBigDecimal("NUFIN");
            if (nuFin.intValue() != 0) {
                DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
                if (finVO != null) {
                    // Define se Liberacao de Limite pode ser recomposta
                    boolean recomporLiberacaoPgto = false;
                    // Recomposing the payment limit release is considered only when this acerto
                    // settled the title, or the title is open. It is then done only for an expense
                    // with a bank number whose settlement TOP has a VLRMINAP above zero.
                    if (nuAcerto.equals(finVO.asBigDecimal("NUCOMPENS")) || finVO.asTimestamp("DHBAIXA") == null) {
                        // Validacao se o titulo compensado tem NUBCO Preenchido,
                        // se é despesa e se a TOP de baixa possui VLRMINAP > 0.
                        recomporLiberacaoPgto = finVO.asBigDecimal("NUBCO") != null
                                && finVO.asBigDecimal("RECDESP").intValue() == -1
                                && finVO.asBigDecimalOrZero("TipoOperacaoBaixa.VLRMINAP").doubleValue() > 0.0D;
                    }
                    // A null NUFINORIG becomes zero. recomporOriginal then does nothing, while
                    // recompor still runs its searches with zero as the origin.
                    BigDecimal nuFinOrig = BigDecimalUtil.getValueOrZero(rSet.getBigDecimal("NUFINORIG"));
                    if (nuFinOrig.intValue() > 0) {
                    	//Armazena numeros financeiros originais que foram desfeitos para calcular outros impostos no valor minimo.
                    	nuFinanceirosOrig.add(nuFinOrig);
                    }
                    // Order matters: monthly interest rows of the split title are summed into the
                    // origin before recomporOriginal deletes that title.
                    recompor(nuFinOrig, BigDecimalUtil.getValueOrZero(nuFin));
                    recomporOriginal(BigDecimalUtil.getValueOrZero(nuFin), nuFinOrig, nuAcerto, finVO, tipAcerto, recomporLiberacaoPgto);
                }
            }
        }
        
        //Após finalizar o desfazimento, recalcula outros impostos por valor minimo nos titulos originais.
        for(BigDecimal nuFinOrig: nuFinanceirosOrig) {
        	PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFinOrig);
        	recalcularOutrosImpostosValorMinimo(finEntity);
        }
    }

	/**
	 * Partly settles the title in params. It clones the title into a new one holding the settled
	 * share, settles the clone with baixarFinanceiro, and leaves the rest on the original. It then
	 * fixes rounding on the original and splits monthly interest. acertar calls it with the total
	 * liquid value, the amount to settle and, for retention titles, the gross value from
	 * atualizarAcertoComRetencaoOutrosImpostos. The ignoraValidacao flag set here is not cleared
	 * on return.
	 */
	public static void ratearBaixarFinanceiro(FinanceiroParams params, CalculoJurosMensais calcJuroMensal)
            throws Exception {
        boolean antecipacaoRecebiveis = (boolean)JapeSessionContext.getProperty("mov.financeiro.antecipacaoRecebiveis", Boolean.FALSE);
    	JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", true);
        // While rateando is true, baixarFinanceiro skips its own criarAcerto for the clone,
        // because the clone is recorded below with its origin. The flag is reset only at the
        // normal end, so an exception leaves it set on params.
        params.setRateando(true);
       
        DynamicVO finVO = params.getFinVO();
        // Caso financeiro possua impostos por padrao nao eh compensado, ja que
        // o rateio pode gerar diferenca de impostos.
        if (!finVO.asCollection("ImpostoFinanceiro").isEmpty()
                && !MGECoreParameter.getParameterAsBoolean("com.retem.outros.impostos")) {
            throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00299",
                    (new MGEModelException("Financeiro [" + finVO.asBigDecimal("NUFIN") + "] com impostos não pode ser parcialmente compensado."))));
        }
        // Records the original title with no origin. If it is already recorded under this acerto,
        // as every expense is by acertar, nothing is added.
        criarAcerto(params.getNuAcerto(), null, finVO.asBigDecimal("NUFIN"));
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO novoFinVO = finVO.buildClone();
        novoFinVO.setProperty("NOSSONUM", null);
        novoFinVO.setProperty("LINHADIGITAVEL", null);
        novoFinVO.setProperty("CODIGOBARRA", null);
        // Clearing NUFIN lets createEntity give the clone a new key. Boleto identifiers and
        // IDUNICO are cleared so the clone is not taken for a boleto by ehBoleto.
        novoFinVO.setProperty("NUFIN", null);
        novoFinVO.setProperty("TIPMARCCHEQ", "I");
        novoFinVO.setProperty("ABATIMENTO", null);
        novoFinVO.setProperty("ABATIMENTOCAN", null);
        novoFinVO.setProperty("IDUNICO", null);
        // With other-tax retention the share is taken from the liquid amount; otherwise from the
        // amount to settle.
        double vlrRef = params.possuiRetencaoOutrosImpostos() ? params.getVlrLiquido() : params.getVlrBaixa();
        // Share of the title that is settled. Example: vlrRef 300 against a total of 1000 gives
        // 0.3. With receivables anticipation, the title's VLRDESC joins the denominator: 300 /
        // (1000 + 50) ≈ 0.2857.
        BigDecimal indice = 
                antecipacaoRecebiveis ?
                        BigDecimal.valueOf(vlrRef).divide(BigDecimal.valueOf(params.getVlrTotal()+finVO.asDouble("VLRDESC")), BigDecimalUtil.MATH_CTX) :
                        BigDecimal.valueOf(vlrRef).divide(BigDecimal.valueOf(params.getVlrTotal()), BigDecimalUtil.MATH_CTX);
        
        // Under anticipation, every accessory amount of the clone (discount, interest, taxes and
        // so on) is multiplied by zero. The clone then carries only its VLRDESDOB share.
        aplicarIndice(novoFinVO, antecipacaoRecebiveis ? BigDecimal.ZERO : indice);
        // With retention, the split is by absolute value: the original loses vlrBaixa and the
        // clone gets it. Otherwise only the clone's VLRDESDOB is scaled here; the original is
        // scaled later, after the clone has been saved.
        if (params.possuiRetencaoOutrosImpostos()) {
        	finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded((finVO.asBigDecimalOrZero("VLRDESDOB").doubleValue() - params.getVlrBaixa()), 2));
            novoFinVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(params.getVlrBaixa(), 2));
        }else {
        	multiplyNumericField("VLRDESDOB", novoFinVO, indice);
        }
        PersistentLocalEntity novoFinEntity = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoFinVO);
        // The saved clone is reread to get the generated NUFIN and the VLRLIQUIDO computed on
        // save.
        novoFinVO = (DynamicVO) novoFinEntity.getValueObject();
        BigDecimal novoVlrLiquido = novoFinVO.asBigDecimalOrZero("VLRLIQUIDO"); 
        // Faz o ajuste do valor liquido para calcular o valor bruto. Isso
        // acontece por causa de arredondamento.
        if (novoVlrLiquido.abs().subtract(BigDecimalUtil.valueOf(vlrRef).abs()).abs()
                .compareTo(BigDecimal.valueOf(0.01D)) == 0) {
            novoFinVO.setProperty("VLRDESDOB", novoFinVO.asBigDecimalOrZero("VLRDESDOB")
                    .add(BigDecimalUtil.valueOf(vlrRef).abs().subtract(novoVlrLiquido.abs())));
            novoFinEntity.setValueObject((EntityVO) novoFinVO);
            novoFinVO = (DynamicVO) novoFinEntity.getValueObject();
        }
        Collection<DynamicVO> rateios = finVO.asCollection("RateioRecDesp");
        // Each revenue/expense apportionment row of the original is copied to the clone unchanged,
        // so both titles carry the same apportionment.
        for (DynamicVO rateioVO : rateios) {
            DynamicVO novoRateioVO = rateioVO.buildClone();
            novoRateioVO.setProperty("NUFIN", novoFinVO.asBigDecimal("NUFIN"));
            dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) novoRateioVO);
        }

        // This row, with NUFINORIG set, is what desfazer later uses to merge the clone back into
        // the original.
        criarAcerto(params.getNuAcerto(), finVO.asBigDecimal("NUFIN"), novoFinVO.asBigDecimal("NUFIN"));

        FinanceiroParams novoFinParams = new FinanceiroParams();
        novoFinParams.setNuAcerto(params.getNuAcerto());
        novoFinParams.setDtBaixa(params.getDtBaixa());
        novoFinParams.setUsarDtVencBaixa(params.isUsarDtVencBaixa());
        // The clone is settled for the absolute value of its own recomputed liquid amount, not for
        // the requested amount.
        novoFinParams.setParamsBaixa(novoFinVO, params.getTopVO(), Math.abs(novoFinVO.asDouble("VLRLIQUIDO")));
        if (params.possuiRetencaoOutrosImpostos()) {
            // The original keeps what is left: each accessory field becomes original minus clone.
            // VLRDESDOB was already reduced when the split was made.
            atualizarValoresCampos(novoFinVO, finVO);
        } else {
            // Remaining factor for the original. Example: indice 0.3 gives 0.7, so a VLRDESDOB of
            // 1000 becomes 700. An indice of exactly 1 gives 1, leaving the original unscaled, and
            // anticipation always uses 1.
            BigDecimal indiceRef =
                    antecipacaoRecebiveis ?
                            BigDecimal.ONE :
                            BigDecimal.ONE.subtract(indice.compareTo(BigDecimal.ONE) == 0 ? BigDecimal.ZERO : indice);
            aplicarIndice(finVO, indiceRef);
            multiplyNumericField("VLRDESDOB", finVO, indiceRef);
        }
        BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
        BigDecimal novoVlrDesdob = novoFinVO.asBigDecimalOrZero("VLRDESDOB");
        // An expense whose settlement TOP has a VLRMINAP above zero splits its approved payment
        // release between the two titles, in proportion to their new VLRDESDOB values.
        if (novoFinVO.asBigDecimal("RECDESP").intValue() == -1
                && params.getTopVO().asBigDecimalOrZero("VLRMINAP").doubleValue() > 0.0D) {
            copiarLiberacaoPgto(finVO.asBigDecimal("NUFIN"), novoFinVO.asBigDecimal("NUFIN"), vlrDesdob,
                    novoVlrDesdob);
        }
        // The clone is settled before the reduced original is saved. The original's new values
        // reach the database only through the setValueObject that follows.
        novoFinVO = baixarFinanceiro(novoFinParams);
        PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
                finVO.asBigDecimal("NUFIN"));
        finEntity.setValueObject((EntityVO) finVO);

        finVO = (DynamicVO) finEntity.getValueObject();
        // The boleto line and barcode are rebuilt because the original's liquid value changed. The
        // title is saved again and reread.
        if (ehBoleto(finVO)) {
            ajustarBoleto(finVO);
            finEntity.setValueObject((EntityVO) finVO);
            finVO = (DynamicVO) finEntity.getValueObject();
        }
        
        double valorDiferenca = 0.0D;
        // Análise dos valores de compensação, devido ao rateio as vezes temos diferenças de arredondamento.
        if(params.possuiRetencaoOutrosImpostos()) {
        	valorDiferenca = novoFinParams.getVlrOutrosImpostos();
        }else {
	        // Rounding gap between the requested total and the two liquid values, with monthly
	        // other taxes added. Example: total 1000, clone 300 and original 699.99 leave 0.01,
	        // which raises the original's VLRDESDOB by 0.01.
	        valorDiferenca = params.getVlrTotal()
	                - (Math.abs(novoFinVO.asDouble("VLRLIQUIDO")) + Math.abs(finVO.asDouble("VLRLIQUIDO")));
	        // Se houver outros impostos mensais ajusta o valor de diferença.
	        valorDiferenca += novoFinParams.getVlrOutrosImpostos() ;
        }
        
        if (valorDiferenca != 0.0D) {
            double valorDesdobramento = finVO.asDouble("VLRDESDOB") + valorDiferenca;
            finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdobramento, 2));
            finEntity.setValueObject((EntityVO) finVO);
            finVO = (DynamicVO) finEntity.getValueObject();
        }
        if (params.possuiRetencaoOutrosImpostos()) {
            // With retention, minimum-value other taxes on the reduced original are rebuilt; the
            // returned VO replaces finVO.
            finVO = recalcularOutrosImpostosValorMinimo(finEntity);
        }
        double vlrJuro = finVO.asDouble("VLRJURO") + novoFinVO.asDouble("VLRJURO");

        // Foreign-currency titles split their monthly interest between original and clone.
        // Expenses do so only if the original already has JuroMensal rows; receipts always call
        // dividir.
        if (!BigDecimal.ZERO.equals(novoFinVO.asBigDecimalOrZero("CODMOEDA")) &&
                !"V".equals(novoFinVO.asDymamicVO("Moeda").asString("TIPMOEDA"))) {
            if (novoFinVO.asBigDecimalOrZero("RECDESP").intValue() == -1) {
                FinderWrapper finderJurosMensais = new FinderWrapper("JuroMensal", "this.NUFIN = ?", finVO
                        .asBigDecimal("NUFIN"));
                Collection<DynamicVO> juros = dwfEntityFacade.findByDynamicFinderAsVO(finderJurosMensais);
                if (!juros.isEmpty()) {
                    calcJuroMensal.dividir(finVO.asBigDecimal("NUFIN"), novoFinVO
                            .asBigDecimal("NUFIN"), vlrJuro, finVO
                                    .asDouble("VLRJURO"), finVO.asDouble("VLRMULTA"));
                }
            } else {
                calcJuroMensal.dividir(finVO.asBigDecimal("NUFIN"), novoFinVO
                        .asBigDecimal("NUFIN"), vlrJuro, finVO
                                .asDouble("VLRJURO"), finVO.asDouble("VLRMULTA"));
            }
        }
        // The caller gets the reread, reduced original through params.
        params.setFinVO(finVO);
        params.setRateando(false);
    }

    

    /**
     * Recomputes the title's other taxes from scratch. It first removes minimum-value taxes, then
     * keeps only the computed taxes that have no stored ImpostoFinanceiro row with the same
     * CODIMP. It saves that collection and returns the reread title. The session cache is cleared
     * only when some tax remains. A null entity throws FIN_E00300.
     */
    private static FinanceiroVO recalcularOutrosImpostosValorMinimo(final PersistentLocalEntity finEntity) throws Exception {
        FinanceiroVO finVO = null;
        if (finEntity != null) {
            finVO = (FinanceiroVO) ((DynamicVO) finEntity.getValueObject()).wrapInterface(FinanceiroVO.class);
            OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(finVO);
            impHelpper.removerImpostoValorMinimo();
            Collection<ImpostoFinanceiroVO> result = impHelpper.calcularOutrosImpostos();
            // One finder is built once and its arguments are swapped for each computed tax.
            FinderWrapper finderImpostosDigitados = new FinderWrapper("ImpostoFinanceiro", "NUFIN = ? AND CODIMP = ?");
            for (Iterator<ImpostoFinanceiroVO> ite = result.iterator(); ite.hasNext();) {
                ImpostoFinanceiroVO impostosVO = ite.next();
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                finderImpostosDigitados.setFinderArguments(

                        new Object[] { finVO.asBigDecimal("NUFIN"), impostosVO.asBigDecimal("CODIMP") });

                Collection<DynamicVO> vo = dwfEntityFacade.findByDynamicFinderAsVO(finderImpostosDigitados);
                // Significa que um ou mais impostos existem no asCollection e
                // foram digitados no financeiro, nao devem ser sobrescritos
                if (!vo.isEmpty()) {
                    // Removing through the iterator drops the tax from result itself, so the
                    // stored row is not overwritten by the computed one.
                    ite.remove();
                }
            }
            finVO.setProperty("ImpostoFinanceiro", result);
            finEntity.setValueObject(finVO);
            finVO = (FinanceiroVO) ((DynamicVO) finEntity.getValueObject()).wrapInterface(FinanceiroVO.class);
            if (!result.isEmpty()) {
                EntityFacadeFactory.getDWFFacade().clearSessionCache("Financeiro");
            }
        } else {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00300",

                    (new Exception("Houve um problema no recalculo de outros impostos por valor mínimo.")));
        }
        return finVO;
    }

    /**
     * Uses a BaixaHelper for the title and the logged user, with settlement data built for
     * dtBaixa, to add monthly other taxes. It returns the amount added, which baixarFinanceiro
     * adds to VLRBAIXA.
     */
    private static double incorporarOutrosImpostosMensais(final DynamicVO finVO, final BigDecimal usuarioLogado, 
    		final Timestamp dtBaixa) throws Exception {
        BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), usuarioLogado);

        baixaHelper.setDadosBaixa(baixaHelper.montaDadosBaixa(dtBaixa, false));
        return baixaHelper.incluirOutrosImpostosMensais((FinanceiroVO) finVO.wrapInterface(FinanceiroVO.class));
    }

    /**
     * Settles the title in params in full. It sets the settlement date, adds monthly other taxes,
     * and fills the settlement fields from the TOP and the acerto number. It checks the TOP
     * restriction, saves, and writes the cash movement for the final VLRBAIXA. The session flag
     * set at the start is not cleared here.
     */
    public static DynamicVO baixarFinanceiro(FinanceiroParams params) throws Exception {
        JapeSession.putProperty("br.com.meldaria.mgefin.baixando.financeiro.compensacao", Boolean.valueOf(true));
        BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
        DynamicVO finVO = params.getFinVO();
        BigDecimal nuFin = finVO.asBigDecimal("NUFIN");
        if (!params.isRateando()) {
            criarAcerto(params.getNuAcerto(), null, nuFin);
        }
        // Settlement date rule: the due date when it stands in for the real date, today's date
        // when dtBaixa falls on today, and dtBaixa as given otherwise.
        if (params.isUsarDtVencBaixa()) {
            finVO.setProperty("DHBAIXA", finVO.asTimestamp("DTVENC"));
        } else if (TimeUtils.compareOnlyDates(params.getDtBaixa(), new Timestamp(TimeUtils.getToday())) == 0) {
            finVO.setProperty("DHBAIXA", new Timestamp(TimeUtils.getToday()));
        } else {
            finVO.setProperty("DHBAIXA", params.getDtBaixa());
        }

        // Incorpora impostos mensais, se existirem.
        double vlrOutrosImpMensais = incorporarOutrosImpostosMensais(params.getFinVO(), codUsuLogado,
                finVO.asTimestamp("DHBAIXA"));
        params.setVlrOutrosImpostos(vlrOutrosImpMensais);

        // Example: a vlrBaixa of 500 plus 15.30 of monthly other taxes settles 515.30, rounded to
        // two places.
        BigDecimal vlrBaixa = BigDecimalUtil.getRounded(BigDecimal.valueOf(params.getVlrBaixa())
                .add(BigDecimal.valueOf(vlrOutrosImpMensais)), 2);
        finVO.setProperty("VLRBAIXA", vlrBaixa);
        finVO.setProperty("CODTIPOPERBAIXA", params.getTopVO().asBigDecimal("CODTIPOPER"));
        finVO.setProperty("DHTIPOPERBAIXA", params.getTopVO().asTimestamp("DHALTER"));
        finVO.setProperty("CODEMPBAIXA", finVO.asBigDecimalOrZero("CODEMP"));
        finVO.setProperty("CODUSUBAIXA", codUsuLogado);
        finVO.setProperty("NUCOMPENS", params.getNuAcerto());
        finVO.setProperty("DTALTER", new Timestamp(TimeUtils.getToday()));
        // The restriction is checked before anything is written, so a refusal leaves the title
        // unsaved and no cash movement is made.
        RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro(finVO.asBigDecimal("CODTIPOPER"),

                params.getTopVO().asBigDecimal("CODTIPOPER"));
        PersistentLocalEntity finEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro",
                finVO.asBigDecimal("NUFIN"));
        finEntity.setValueObject((EntityVO) finVO);
        // The cash movement uses the same VLRBAIXA stored on the title. estornar later reverses it
        // with the sign of RECDESP negated.
        CaixaHelper.gravarMovimentoCaixa(nuFin, finVO
                .asBigDecimal("RECDESP"), null, "F", vlrBaixa, codUsuLogado);
        return (DynamicVO) finEntity.getValueObject();
    }

    /**
     * Adds an AcertoFrete row of type "C". Without an origin, the row is added only if (nuAcerto,
     * nuFin, "C") is not recorded yet. With a nonzero origin it is always added, so a split title
     * can have both a plain row and an origin row.
     */
    public static void criarAcerto(final BigDecimal nuAcerto, final BigDecimal nuFinOrig, final BigDecimal nuFin)
            throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
        FinderWrapper finder = new FinderWrapper("AcertoFrete", "NUACERTO = ? AND NUFIN = ? AND TIPACERTO = 'C'",

                new Object[] { nuAcerto, nuFin });

        Collection<DynamicVO> acertosVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (acertosVO.isEmpty() || BigDecimalUtil.getValueOrZero(nuFinOrig).intValue() != 0) {
            if (BigDecimalUtil.getValueOrZero(nuFinOrig).intValue() != 0) {
                acertoFreteVO.setProperty("NUFINORIG", nuFinOrig);
            }
            acertoFreteVO.setProperty("NUACERTO", nuAcerto);
            acertoFreteVO.setProperty("NUFIN", nuFin);
            acertoFreteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            acertoFreteVO.setProperty("DHALTER", new Timestamp(TimeUtils.getToday()));
            acertoFreteVO.setProperty("TIPACERTO", "C");
            dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);
        }
    }

    /**
     * Merges split title nuFin back into nuFinOrig. This happens only if the original is open, not
     * a provision, not tied to a return, and not renegotiated after the acerto's latest
     * AcertoFrete change. It sums the amounts, rebuilds the boleto, and removes the split title's
     * AcertoFrete rows. It may restore the limit release, then deletes the split title and stamps
     * the user on its excluded-title copy. If no original matches, the split title is left as it
     * is.
     */
    public static void recomporOriginal(final BigDecimal nuFin, final BigDecimal nuFinOrig, final BigDecimal nuAcerto, final DynamicVO finVO, final String tipo, final boolean recomporLiberacaoPgto)
            throws Exception {
        if (!BigDecimal.ZERO.equals(nuFinOrig)) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // The renegotiation test accepts no NURENEG, zero, or a renegotiation whose DHALTER is
            // not later than the newest AcertoFrete DHALTER of this acerto.
            FinderWrapper finOrigFinder = new FinderWrapper(
                    "Financeiro", "this.NUFIN = ? AND (this.NURENEG IS NULL OR this.NURENEG = 0 OR NOT EXISTS (SELECT 1 FROM TGFREN REN WHERE REN.NURENEG = this.NURENEG AND REN.DHALTER > (SELECT MAX(DHALTER) FROM TGFFRE WHERE NUACERTO = ? ))) AND this.DHBAIXA IS NULL AND this.NUDEV IS NULL AND this.PROVISAO = 'N'",
                    new Object[] { nuFinOrig, nuAcerto });

            Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(finOrigFinder);
            if (!financeiros.isEmpty()) {
                PersistentLocalEntity finLocalEntity = financeiros.iterator().next();
                DynamicVO finOrigVO = (DynamicVO) finLocalEntity.getValueObject();
                // Each amount of the split title is added into the original and rounded to two
                // places, undoing the earlier split field by field.
                sumNumericFields("VLRDESDOB", finOrigVO, finVO);
                sumNumericFields("VLRDESC", finOrigVO, finVO);
                sumNumericFields("VLRJURO", finOrigVO, finVO);
                sumNumericFields("VLRMULTA", finOrigVO, finVO);
                sumNumericFields("VLRDESCEMBUT", finOrigVO, finVO);
                sumNumericFields("VLRJUROEMBUT", finOrigVO, finVO);
                sumNumericFields("VLRMULTAEMBUT", finOrigVO, finVO);
                sumNumericFields("VLRVENDOR", finOrigVO, finVO);
                sumNumericFields("VLRIRF", finOrigVO, finVO);
                sumNumericFields("VLRISS", finOrigVO, finVO);
                sumNumericFields("VLRINSS", finOrigVO, finVO);
                sumNumericFields("VLRPROV", finOrigVO, finVO);
                sumNumericFields("BASEICMS", finOrigVO, finVO);
                sumNumericFields("DESPCART", finOrigVO, finVO);
                sumNumericFields("CARTAODESC", finOrigVO, finVO);
                sumNumericFields("VLRMULTANEGOC", finOrigVO, finVO);
                sumNumericFields("VLRJURONEGOC", finOrigVO, finVO);
                sumNumericFields("VLRVARCAMBIAL", finOrigVO, finVO);
                finLocalEntity.setValueObject((EntityVO) finOrigVO);
                finOrigVO = (DynamicVO) finLocalEntity.getValueObject();
                if (ehBoleto(finOrigVO)) {
                    ajustarBoleto(finOrigVO);
                    finLocalEntity.setValueObject((EntityVO) finOrigVO);
                    finOrigVO = (DynamicVO) finLocalEntity.getValueObject();
                }
                // Removes the split title's rows of this type from every acerto, not only from
                // nuAcerto.
                FinderWrapper freteFinder = new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = ?",
                        new Object[] { nuFin, tipo });

                dwfEntityFacade.removeByCriteria(freteFinder);

                // RECOMPOR LIBERACAO DE LIMITE.
                if (recomporLiberacaoPgto) {
                    recomporLiberacaoPgto(dwfEntityFacade, finOrigVO, finVO);
                }

                // Com o mesmo nro. de renegociação exclui via SQL; senão, pela entidade.
                if (finOrigVO.asBigDecimalOrZero("NURENEG").compareTo(finVO.asBigDecimalOrZero("NURENEG")) == 0) {
                    NativeSql sql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                    try {
                        sql.executeUpdate("DELETE FROM TGFFIN WHERE NUFIN = ?", Arrays.asList(
                                new Object[] { nuFin }));

                    } finally {
                        NativeSql.releaseResources(sql);
                    }
                } else {
                    dwfEntityFacade.removeEntity("Financeiro", new Object[] { nuFin });
                }
                // Grava o usuario logado no titulo excluido em TGFFIN_EXC
                NativeSql sql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                try {
                    sql.appendSql("UPDATE TGFFIN_EXC");
                    sql.appendSql(" SET CODUSU = ?");
                    sql.appendSql(" WHERE NUFIN = ?");
                    sql.addParameter(Integer.valueOf(AuthenticationInfo.getCurrent().getUserID().intValue()));
                    sql.addParameter(nuFin);
                    sql.executeUpdate();
                } finally {
                    NativeSql.releaseResources(sql);
                }
            }
        }
    }
    
    /**
     * When the title being deleted has an approved, positive event-24 release, its VLRLIBERADO and
     * VLRTOTAL are added to the first approved event-24 release of the original. Nothing happens
     * if either release is missing, and the deleted title's release row is not removed here.
     */
    public static void recomporLiberacaoPgto(EntityFacade entityFacade, DynamicVO finOrigVO, DynamicVO finVO) throws Exception {
        // Busca a liberacao de limite do titulo que sera excluido
        Collection<PersistentLocalEntity> libEmDelete = entityFacade.findByDynamicFinder(
                new FinderWrapper(
                        "LiberacaoLimite",
                        "this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = 24 AND this.REPROVADO = 'N' AND this.VLRLIBERADO > 0",
                        new Object[] { finVO.asBigDecimal("NUFIN") }));

        if (!libEmDelete.isEmpty()) {
            Collection<PersistentLocalEntity> libOrig = entityFacade.findByDynamicFinder(
                    new FinderWrapper(
                            "LiberacaoLimite",
                            "this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = 24 AND this.REPROVADO = 'N'",
                            new Object[] { finOrigVO.asBigDecimal("NUFIN") }));

            if (!libOrig.isEmpty()) {
                PersistentLocalEntity libOrigEntity = libOrig.iterator().next();
                DynamicVO libOrigVO = (DynamicVO)libOrigEntity.getValueObject();
                // Recompoe valores de liberacao
                DynamicVO libEmDeleteVO = (DynamicVO)libEmDelete.iterator().next().getValueObject();
                sumNumericFields("VLRLIBERADO", libOrigVO, libEmDeleteVO);
                sumNumericFields("VLRTOTAL", libOrigVO, libEmDeleteVO);
                libOrigEntity.setValueObject((EntityVO) libOrigVO);
            }
        }
    }
    
    /**
     * Moves monthly interest from nuFinDest back to nuFinOrig. For each origin month (by
     * REFERENCIA), it adds the destination's SINAL = 1 amounts. For each matching accounting row
     * it sums VLRLANC and deletes the destination copy. It then deletes the destination month rows
     * and saves the origin month. Months that exist only on the destination are not touched.
     */
    public static void recompor(final BigDecimal nuFinOrig, final BigDecimal nuFinDest) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper juroMensalOrigFinder = new FinderWrapper("JuroMensal", "this.NUFIN = ?", nuFinOrig);
        juroMensalOrigFinder.setOrderBy("this.REFERENCIA");
        // Juros mensais do financeiro original
        Collection<PersistentLocalEntity> jurosMensaisOrigem = dwfEntityFacade.findByDynamicFinder(juroMensalOrigFinder);
        for (PersistentLocalEntity juroMensalEntity : jurosMensaisOrigem) {
            DynamicVO juroMensalOrigVO = (DynamicVO) juroMensalEntity.getValueObject();
            FinderWrapper juroMensalDestFinder = new FinderWrapper("JuroMensal", "this.NUFIN = ? AND this.REFERENCIA = ? AND SINAL = 1",

                    new Object[] { nuFinDest, juroMensalOrigVO.asTimestamp("REFERENCIA") });

            // Calcula o valor que sera somado ao titulo original por causa dos
            // juros encontrados.
            Collection<DynamicVO> jurosMensaisDest = dwfEntityFacade.findByDynamicFinderAsVO(juroMensalDestFinder);
            for (DynamicVO juroMensalDestVO : jurosMensaisDest) {
                // Each month's rows are summed into the origin's VO in memory; the origin is saved
                // only after the destination rows of that month are removed.
                sumNumericFields("VLRJURO", juroMensalOrigVO, juroMensalDestVO);
                sumNumericFields("VLRJUROMES", juroMensalOrigVO, juroMensalDestVO);
                sumNumericFields("VLRJUROMES2", juroMensalOrigVO, juroMensalDestVO);
                sumNumericFields("VLRMULTA", juroMensalOrigVO, juroMensalDestVO);
                sumNumericFields("VLRMULTAMES", juroMensalOrigVO, juroMensalDestVO);
                // Ajustar Integracao Contabil
                FinderWrapper integrContabFinder = new FinderWrapper(
                        "IntegracaoContabFin", "this.ORIGEM = 'J' AND this.NUNICO = ? AND this.REFERENCIA = ?",

                        new Object[] { nuFinOrig, juroMensalOrigVO.asTimestamp("REFERENCIA") });

                Collection<PersistentLocalEntity> integrContab = dwfEntityFacade.findByDynamicFinder(integrContabFinder);
                for (PersistentLocalEntity integrContabEntity : integrContab) {
                    DynamicVO integrContabVO = (DynamicVO) integrContabEntity.getValueObject();
                    // An accounting row matches only when company, entry, batch and entry type are
                    // all equal, so entries differing in any key stay separate.
                    FinderWrapper integrContabRecFinder = new FinderWrapper(
                            "IntegracaoContabFin", "this.ORIGEM = 'J' AND this.NUNICO = ? AND this.REFERENCIA = ? AND this.CODEMP = ? AND this.NUMLANC = ? AND this.NUMLOTE = ? AND this.TIPLANC = ?",

                            new Object[] { nuFinDest, integrContabVO.asTimestamp("REFERENCIA"), integrContabVO.asBigDecimal("CODEMP"), integrContabVO.asBigDecimal("NUMLANC"), integrContabVO.asBigDecimal("NUMLOTE"), integrContabVO.getProperty("TIPLANC") });

                    Collection<DynamicVO> integrContabRec = dwfEntityFacade.findByDynamicFinderAsVO(integrContabRecFinder);
                    for (DynamicVO integrContabRecVO : integrContabRec) {
                        sumNumericFields("VLRLANC", integrContabVO, integrContabRecVO);
                    }
                    dwfEntityFacade.removeByCriteria(integrContabRecFinder);
                    integrContabEntity.setValueObject((EntityVO) integrContabVO);
                }
            }
            dwfEntityFacade.removeByCriteria(juroMensalDestFinder);
            juroMensalEntity.setValueObject((EntityVO) juroMensalOrigVO);
        }
    }

    /**
     * Splits the original's approved event-24 release between the original and the new title.
     * Example: 500 released with a new VLRDESDOB of 300 gives the new title 300 and leaves 200.
     * With only 200 released, the new title gets 200 and the original 0 with DHLIB cleared. The
     * original's VLRATUAL and VLRTOTAL become vlrDesdob.
     */
    public static void copiarLiberacaoPgto(final BigDecimal nuFin, final BigDecimal novoNuFin,
            final BigDecimal vlrDesdob, final BigDecimal novoVlrDesdob) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<PersistentLocalEntity> libs = entityFacade.findByDynamicFinder(
                new FinderWrapper(
                        "LiberacaoLimite",
                        "this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = 24 AND this.REPROVADO = 'N' AND this.VLRLIBERADO > 0",
                        new Object[] { nuFin }));

        if (!libs.isEmpty()) {
            PersistentLocalEntity libEntity = libs.iterator().next();
            LiberacaoLimiteVO libVO = (LiberacaoLimiteVO)((DynamicVO)libEntity.getValueObject()).wrapInterface(
                    LiberacaoLimiteVO.class);
            BigDecimal novoVlrLiberado = BigDecimal.ZERO;
            BigDecimal vlrLiberado = BigDecimalUtil.getValueOrZero(libVO.getVLRLIBERADO());
            // An equal release goes through this branch: the new title takes it all and the
            // original drops to zero.
            if (vlrLiberado.doubleValue() >= novoVlrDesdob.doubleValue()) {
                novoVlrLiberado = novoVlrDesdob;
                vlrLiberado = vlrLiberado.subtract(novoVlrDesdob);
            } else if (vlrLiberado.doubleValue() < novoVlrDesdob.doubleValue()) {
                novoVlrLiberado = vlrLiberado;
                vlrLiberado = BigDecimal.ZERO;
            }
            libVO.setVLRATUAL(vlrDesdob);
            libVO.setVLRTOTAL(vlrDesdob);
            libVO.setVLRLIBERADO(vlrLiberado);
            if (vlrLiberado.doubleValue() == 0.0D) {
                libVO.setDHLIB(null);
            }
            libEntity.setValueObject(libVO);
            // A new release row is created only for a nonzero share. Clearing the primary key
            // makes createEntity insert a separate row for novoNuFin.
            if (novoVlrLiberado.doubleValue() != 0.0D) {
                LiberacaoLimiteVO novaLib = (LiberacaoLimiteVO)((DynamicVO)libVO).buildClone().wrapInterface(
                        LiberacaoLimiteVO.class);
                ((DynamicVO)novaLib).setPrimaryKey(null);
                novaLib.setNUCHAVE(novoNuFin);
                novaLib.setVLRATUAL(novoVlrDesdob);
                novaLib.setVLRTOTAL(novoVlrDesdob);
                novaLib.setVLRLIBERADO(novoVlrLiberado);
                EntityFacadeFactory.getDWFFacade().createEntity("LiberacaoLimite", (EntityVO)novaLib);
            }
        }
    }

    /**
     * Reads the interest settings saved as XML in ConfiguracaoRecurso (chave, tipo, userID) under
     * the prefs element. Both interest kinds default to simple. Any failure, such as a missing
     * row, bad XML or missing prefs, is swallowed, and the settings built so far are returned.
     */
    public static ParametrosJurosMensais buscarParametrosJurosMensais(final String chave, final String tipo, final BigDecimal userID)
            throws Exception {
        ParametrosJurosMensais paramsJuros = new ParametrosJurosMensais();
        
        paramsJuros.setTipoJuro(ParametrosJurosMensais.TipoJuro.SIMPLES);
        paramsJuros.setTipoJuroDesp(ParametrosJurosMensais.TipoJuro.SIMPLES);
       
        try {
            DynamicVO confVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
                    new Object[]{chave, tipo, userID});
            Document doc = XMLUtils.buildDocumentFromString(new String((char[])(char[]) confVO.getProperty("CONFIG")));
            Element rootElement = doc.detachRootElement();
            Element prefsElement = rootElement.getChild("prefs");
            boolean oldConfig = false;
            // Configurations without diasCarenciaDesp predate the expense settings. Expense grace,
            // percentages and interest kind then reuse the receipt attributes, but the boolean
            // Desp flags are still read from their own attributes.
            if (prefsElement.getAttribute("diasCarenciaDesp") == null) {
                oldConfig = true;
            }
            paramsJuros.setDiasCarencia(XMLUtils.getAttributeAsBigDecimalOrZero(prefsElement, "diasCarencia").intValue());
            paramsJuros.setDiasCarenciaDesp(XMLUtils
                    .getAttributeAsBigDecimalOrZero(prefsElement, oldConfig ? "diasCarencia" : "diasCarenciaDesp")
                    .intValue());
            paramsJuros.setPercMulta(XMLUtils.getAttributeAsBigDecimalOrZero(prefsElement, "percMulta").doubleValue());
            paramsJuros.setPercMultaDesp(XMLUtils
                    .getAttributeAsBigDecimalOrZero(prefsElement, oldConfig ? "percMulta" : "percMultaDesp").doubleValue());
            paramsJuros.setPercJuro(XMLUtils.getAttributeAsBigDecimalOrZero(prefsElement, "percJuro").doubleValue());
            paramsJuros.setPercJuroDesp(XMLUtils
                    .getAttributeAsBigDecimalOrZero(prefsElement, oldConfig ? "percJuro" : "percJuroDesp").doubleValue());
            paramsJuros.setPercDesc(XMLUtils.getAttributeAsBigDecimalOrZero(prefsElement, "percDesc").doubleValue());
            paramsJuros.setPercDescDesp(XMLUtils
                    .getAttributeAsBigDecimalOrZero(prefsElement, oldConfig ? "percDesc" : "percDescDesp").doubleValue());
            paramsJuros.setZerarJurosAntesVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarJuroAntesVenc"));
            paramsJuros.setZerarJurosAntesVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarJuroAntesVencDesp"));
            paramsJuros.setZerarMultaAntesVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarMultaAntesVenc"));
            paramsJuros
                    .setZerarMultaAntesVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarMultaAntesVencDesp"));
            paramsJuros.setManterDescAntesVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "manterDescAntesVenc"));
            paramsJuros
                    .setManterDescAntesVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "manterDescAntesVencDesp"));
            paramsJuros.setZerarJurosNoVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarJuroNoVenc"));
            paramsJuros.setZerarJurosNoVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarJuroNoVencDesp"));
            paramsJuros.setZerarMultaNoVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarMultaNoVenc"));
            paramsJuros.setZerarMultaNoVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarMultaNoVencDesp"));
            paramsJuros.setManterDescNoVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "manterDescNoVenc"));
            paramsJuros.setManterDescNoVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "manterDescNoVencDesp"));
            paramsJuros.setZerarJurosAteXDiasVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarJuroAteVenc"));
            paramsJuros.setZerarJurosAteXDiasVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarJuroAteVencDesp"));
            paramsJuros.setZerarMultaAteXDiasVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarMultaAteVenc"));
            paramsJuros.setZerarMultaAteXDiasVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarMultaAteVencDesp"));
            paramsJuros.setZerarDescAteXDiasVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarDescAteVenc"));
            paramsJuros.setZerarDescAteXDiasVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarDescAteVencDesp"));
            paramsJuros.setRecalcularJurosAposVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "recalcJuroAposVenc"));
            paramsJuros.setRecalcularJurosAposVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "recalcJuroAposVencDesp"));
            paramsJuros.setRecalcularMultaAposVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "recalcMultaAposVenc"));
            paramsJuros
                    .setRecalcularMultaAposVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "recalcMultaAposVencDesp"));
            paramsJuros.setZerarDescAposXDiasVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarDescAposVenc"));
            paramsJuros
                    .setZerarDescAposXDiasVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarDescAposVencDesp"));
            paramsJuros.setIgnorarAtualizacaoPelaMoeda(
                    XMLUtils.getAttributeAsBoolean(prefsElement, "ignorarAtualizacaoPelaMoeda"));
            paramsJuros
                    .setIgnorarAtualizacaoPelaMoedaDesp(
                            XMLUtils.getAttributeAsBoolean(prefsElement, "ignorarAtualizacaoPelaMoedaDesp"));
            // Only "C" switches to compound interest; an empty or missing attribute keeps SIMPLES.
            if ("C"
                    .equals(StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(prefsElement, "tipoJuro")))) {
                paramsJuros.setTipoJuro(ParametrosJurosMensais.TipoJuro.COMPOSTO);
            }
            if ("C".equals(StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(prefsElement,
                    oldConfig ? "tipoJuro" : "tipoJuroDesp")))) {
                paramsJuros.setTipoJuroDesp(ParametrosJurosMensais.TipoJuro.COMPOSTO);
            }
        } catch (Exception exception) {}
        return paramsJuros;
    }

    /**
     * Reverses a settlement. It writes a cash movement with the sign of RECDESP negated and the
     * old VLRBAIXA, then clears the settlement date, value, TOP, compensation number, exchange
     * variation and currency settlement value. DHTIPOPERBAIXA is set to a fixed date. It sets
     * ignoraValidacao before saving. The caller passes a VO whose VLRBAIXA is still the settled
     * value.
     */
    public static void estornar(final DynamicVO finVO) throws Exception {
        CaixaHelper.gravarMovimentoCaixa(finVO.asBigDecimal("NUFIN"),
                finVO.asBigDecimal("RECDESP").negate(), BigDecimal.ZERO, "F",

                finVO.asBigDecimal("VLRBAIXA"), AuthenticationInfo.getCurrent().getUserID());
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
                finVO.asBigDecimal("NUFIN"));
        finVO.setProperty("DHBAIXA", null);
        finVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
        finVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
        finVO.setProperty("DHTIPOPERBAIXA", TimeUtils.buildTimestamp("01/01/1998"));
        finVO.setProperty("NUCOMPENS", null);
        finVO.setProperty("VLRVARCAMBIAL", BigDecimal.ZERO);
        finVO.setProperty("VLRMOEDABAIXA", BigDecimal.ZERO);
        JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", true);
        finEntity.setValueObject((EntityVO) finVO);
    }

    /**
     * Multiplies each accessory amount by indice, rounded to two places. VLRDESDOB is left out and
     * scaled separately by the callers. The same field list is used by atualizarValoresCampos, so
     * a split and its remainder stay consistent.
     */
    private static void aplicarIndice(final DynamicVO finVO, final BigDecimal indice) {
        multiplyNumericField("VLRDESC", finVO, indice);
        multiplyNumericField("VLRJURO", finVO, indice);
        multiplyNumericField("VLRMULTA", finVO, indice);
        multiplyNumericField("VLRVENDOR", finVO, indice);
        multiplyNumericField("VLRIRF", finVO, indice);
        multiplyNumericField("VLRISS", finVO, indice);
        multiplyNumericField("VLRINSS", finVO, indice);
        multiplyNumericField("VLRPROV", finVO, indice);
        multiplyNumericField("BASEICMS", finVO, indice);
        multiplyNumericField("DESPCART", finVO, indice);
        multiplyNumericField("CARTAODESC", finVO, indice);
        multiplyNumericField("VLRMULTANEGOC", finVO, indice);
        multiplyNumericField("VLRJURONEGOC", finVO, indice);
        multiplyNumericField("VLRVARCAMBIAL", finVO, indice);
        multiplyNumericField("VLRMULTAEMBUT", finVO, indice);
        multiplyNumericField("VLRJUROEMBUT", finVO, indice);
    }

    /**
     * A title is a boleto when it has IDUNICO. Otherwise it must be a receipt with nosso número,
     * digitable line and barcode, on a bank account that has a nonzero CODCTABCOINT and issues
     * boletos.
     */
    public static boolean ehBoleto(final DynamicVO finVO) throws Exception {
        if (finVO.asBigDecimal("IDUNICO") != null) {
            return true;
        }
        DynamicVO contaBancariaVO = finVO.asDymamicVO("ContaBancaria");
        return (finVO.asInt("RECDESP") > 0 && finVO.getProperty("NOSSONUM") != null &&
                finVO.getProperty("LINHADIGITAVEL") != null && finVO.getProperty("CODIGOBARRA") != null &&
                contaBancariaVO != null && contaBancariaVO.asBigDecimalOrZero("CODCTABCOINT").intValue() != 0 &&
                contaBancariaVO.asBoolean("EMITEBOLETA"));
    }

    /**
     * Refreshes the boleto after an amount change, in memory only; callers save the VO afterwards.
     * IDUNICO titles are handled by NUFIN through BoletoRapidoHelper. Others get a new digitable
     * line and barcode from VLRLIQUIDO and lose their remittance number, so the boleto can be sent
     * again.
     */
    private static void ajustarBoleto(final DynamicVO financeiroVO) throws Exception {
        if (financeiroVO.asBigDecimal("IDUNICO") != null) {
            BoletoRapidoHelper.ajustarBoleto(financeiroVO.asBigDecimal("NUFIN"));
        } else {
            BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();
            infoBoleto.setContaBancariaVO(financeiroVO.asDymamicVO("ContaBancaria"));
            infoBoleto.setFinVO(financeiroVO);
            infoBoleto.setVlrTotBoleto(financeiroVO.asBigDecimalOrZero("VLRLIQUIDO"));
            BoletoHelper.Boleto boleto =
                    BoletoHelper.calcularLinDigitavelCodBarra(infoBoleto, new BoletoHelper.Boleto());

            financeiroVO.setProperty("LINHADIGITAVEL", boleto.getLinhaDigitavel());
            financeiroVO.setProperty("CODIGOBARRA", boleto.getCodBarra());
            // Limpa o número da remessa
            financeiroVO.setProperty("NUMREMESSA", null);
        }
    }

    /**
     * Multiplies the field by a double factor and rounds to two places.
     */
    public static void multiplyNumericField(final String field, final DynamicVO vo, final double value) {
        vo.setProperty(field, BigDecimalUtil.getRounded(vo.asDouble(field) * value, 2));
    }



    /**
     * The BigDecimal version skips the update when the factor or the current field value is null.
     */
    public static void multiplyNumericField(final String field, final DynamicVO vo, final BigDecimal value) {
        if (value != null && vo.asBigDecimal(field) != null) {
            vo.setProperty(field, BigDecimalUtil
                    .getRounded(vo.asBigDecimal(field).multiply(value, BigDecimalUtil.MATH_CTX), 2));
        }
    }

    /**
     * Returns the latest DHALTER version of the TOP. Throws FIN_E00301 when the code has no
     * version.
     */
    public static DynamicVO findTOP(final BigDecimal codTipOper) throws Exception {
        FinderWrapper topFinder = new FinderWrapper("TipoOperacao",
                "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER)",

                codTipOper);

        Collection<DynamicVO> result = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(topFinder);
        if (result.isEmpty()) {
            throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00301",
                    (new MGEModelException("TOP " + codTipOper + " não encontrada."))));
        }
        DynamicVO topVO = result.iterator().next();
        return topVO;
    }

    /**
     * Liquid amount used for settling. Example: VLRDESDOB 1000, VLRVENDOR 10, VLRDESC 50, VLRIRF
     * 15 and a retained VLRISS of 20 give 925. With the juro/multa parameter on and TIPJURO "1", a
     * VLRJURO of 30 makes it 955. IRF and INSS are always subtracted; ISS only when ISSRETIDO is
     * "S".
     */
    public static double somarBaixa(final DynamicVO finVO, final boolean considerarVarCamb) throws Exception {
        double varCambial = 0.0D;
        double vlrJuro = 0.0D;
        double vlrMulta = 0.0D;
        if (considerarVarCamb) {
            varCambial = finVO.asDouble("VLRVARCAMBIAL");
        }
        if (MGECoreParameter.getParameterAsBoolean("mgefin.cons.juro.multa.liq.comp")) {
            vlrJuro = "1".equals(finVO.asString("TIPJURO")) ? finVO.asDouble("VLRJURO") : 0.0D;

            vlrMulta = "1".equals(finVO.asString("TIPMULTA")) ? finVO.asDouble("VLRMULTA") : 0.0D;
        }
        return finVO.asDouble("VLRDESDOB") + varCambial + vlrMulta + vlrJuro + finVO.asDouble("VLRVENDOR") -
                finVO.asDouble("VLRDESC") - finVO.asDouble("VLRIRF") -
                ("S".equals(finVO.asString("ISSRETIDO")) ? finVO.asDouble("VLRISS") : 0.0D) - finVO.asDouble("VLRINSS");
    }

    
    /**
     * Restates both titles at the current currency value in memory. acertar passes these VOs into
     * the settlement params, so they are saved with the settlement. Example: VLRLIQUIDO 1000 at
     * VLRMOEDA 5 and a current value of 5.5 becomes 1100, with VLRVARCAMBIAL 100 and VLRMOEDABAIXA
     * 5.5. acertar calls it only when both VLRMOEDA values are nonzero.
     */
    private static void atualizaValoresTitulosMoeda(DynamicVO finDespVO, DynamicVO finRecVO, BigDecimal moedaAtual) {
        BigDecimal valorLiquidoAntigoDespesa = BigDecimalUtil.getRounded(finDespVO.asBigDecimal("VLRLIQUIDO"), 2);
        BigDecimal valorLiquidoAntigoReceita = BigDecimalUtil.getRounded(finRecVO.asBigDecimal("VLRLIQUIDO"), 2);

        /* Algoritmo:
         * - Recalcular o VLRLIQUIDO de acordo com a moeda atual (VLRLIQUIDO / VLRMOEDA * MoedaAtual).
         * - Somar VLRVARCAMBIAL ao VLRDESDOB (VLRDESDOB + VLRVARCAMBIAL).
         * - Armazenar moeda da baixa (VLRMOEDABAIXA = MoedaAtual).
         * - Calcular variação cambial (VLRVARCAMBIAL é igual a diferença absoluta do valor antigo com o temporário, ABS(VLRLIQUIDO) - ABS(VLRLIQUIDOANTIGO).
         * */
        
        finDespVO.setProperty("VLRLIQUIDO", BigDecimalUtil.getRounded(finDespVO.asBigDecimal("VLRLIQUIDO").divide(finDespVO.asBigDecimal("VLRMOEDA"), BigDecimalUtil.MATH_CTX).multiply(moedaAtual), 2));
        
        // A previous exchange variation is folded into VLRDESDOB before the new variation replaces
        // it, so it is not lost.
        if (finDespVO.asBigDecimalOrZero("VLRVARCAMBIAL").compareTo(BigDecimal.ZERO) != 0) {
            finDespVO.setProperty("VLRDESDOB", finDespVO.asBigDecimal("VLRDESDOB").add(finDespVO.asBigDecimalOrZero("VLRVARCAMBIAL")));
        }
        
        finDespVO.setProperty("VLRVARCAMBIAL", BigDecimalUtil.getRounded(Math.abs(finDespVO.asDouble("VLRLIQUIDO")) - Math.abs(valorLiquidoAntigoDespesa.doubleValue()), 2));
        finDespVO.setProperty("VLRMOEDABAIXA", moedaAtual);	
        
        
        finRecVO.setProperty("VLRLIQUIDO", BigDecimalUtil.getRounded(finRecVO.asBigDecimal("VLRLIQUIDO").divide(finRecVO.asBigDecimal("VLRMOEDA"), BigDecimalUtil.MATH_CTX).multiply(moedaAtual), 2));		    		
        
        if (finRecVO.asBigDecimalOrZero("VLRVARCAMBIAL").compareTo(BigDecimal.ZERO) != 0) {
            finRecVO.setProperty("VLRDESDOB", finRecVO.asBigDecimal("VLRDESDOB").add(finRecVO.asBigDecimalOrZero("VLRVARCAMBIAL")));
        }
        
        finRecVO.setProperty("VLRVARCAMBIAL", BigDecimalUtil.getRounded(Math.abs(finRecVO.asDouble("VLRLIQUIDO")) - Math.abs(valorLiquidoAntigoReceita.doubleValue()), 2));
        finRecVO.setProperty("VLRMOEDABAIXA", moedaAtual);	                
    }

    /**
     * Adds vo2's field into vo1, rounded to two places; vo2 is unchanged.
     */
    public static void sumNumericFields(final String field, final DynamicVO vo1, final DynamicVO vo2) {
        vo1.setProperty(field, BigDecimalUtil.getRounded(vo1.asDouble(field) + vo2.asDouble(field), 2));
    }

    /**
     * A title counts as foreign-currency only when both its currency code and its currency value
     * are nonzero.
     */
    private static boolean isTituloComMoeda(final DynamicVO finVO) {
        return (finVO.asBigDecimalOrZero("CODMOEDA").compareTo(BigDecimal.ZERO) != 0 &&

                finVO.asBigDecimalOrZero("VLRMOEDA").compareTo(BigDecimal.ZERO) != 0);
    }

  
    /**
     * Runs a compensation. It checks dtBaixa against the allowed window, recalculates both lists
     * and records the expenses under a new acerto number. It validates receipt releases unless
     * receivables are being anticipated, then pairs titles until vlrAcerto is used up. Example:
     * saldo 1000, expense 400, receipt 700: the receipt is split by 400, the expense settled, and
     * saldo becomes 600. Against a next expense of 800, the 300 receipt remainder settles fully,
     * saldo becomes 300, and the expense is split by 300. Returns the acerto number.
     */
    public static BigDecimal acertar(final DadosCompensacao dadosCompensacao) throws Exception {
        String chave = dadosCompensacao.getChave();
        String tipo = dadosCompensacao.getTipo();
        BigDecimal userID = dadosCompensacao.getUserID();
        BigDecimal codTipOperBaixaDesp = dadosCompensacao.getTopDesp();
        BigDecimal codTipOperBaixaRec = dadosCompensacao.getTopRec();
        Timestamp dtBaixa = dadosCompensacao.getDtBaixa();
        double saldo = dadosCompensacao.getVlrAcerto().doubleValue();
        boolean usarDtVencBaixa = dadosCompensacao.isUsarDtVencBaixa();
        BigDecimal moedaAtual = dadosCompensacao.getValorAtualMoeda();
        
        Collection<BigDecimal> titulosDespesa = dadosCompensacao.getTitulosDesp();
        Collection<BigDecimal> titulosReceita = dadosCompensacao.getTitulosRec();
        boolean antecipacaoRecebiveis = (boolean)JapeSessionContext.getProperty("mov.financeiro.antecipacaoRecebiveis", Boolean.FALSE);
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal diasRetro = (BigDecimal) MGECoreParameter.getParameter("fin.lancamento.movimentacao.bancaria.diasretroacao",

                AuthenticationInfo.getCurrent().getUserID().intValue());
        BigDecimal diasFuturos = (BigDecimal) MGECoreParameter.getParameter("fin.lancamento.movimentacao.bancaria.diaslancamentosfuturos",

                AuthenticationInfo.getCurrent().getUserID().intValue());
        Calendar baixaCalendar = new GregorianCalendar();
        baixaCalendar.setTimeInMillis(dtBaixa.getTime());
        Calendar retroCalendar = new GregorianCalendar();
        retroCalendar.setTimeInMillis(TimeUtils.getToday());
        // Field 5 is Calendar's day-of-month field. Example: 5 retroactive days and 10 future days
        // on the 10th allow settlement dates from the 5th to the 20th.
        retroCalendar.add(5, -diasRetro.intValue());
        Calendar futurosCalendar = new GregorianCalendar();
        futurosCalendar.setTimeInMillis(TimeUtils.getToday());
        futurosCalendar.add(5, diasFuturos.intValue());
        if (TimeUtils.compareDates(baixaCalendar, retroCalendar) >= 0 && TimeUtils.

                compareDates(baixaCalendar, futurosCalendar) <= 0) {
            JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", true);
            ParametrosJurosMensais paramsJuros = buscarParametrosJurosMensais(chave, tipo, userID);
            CalculoJurosMensais calculoJurosMensais = new CalculoJurosMensais(paramsJuros);
            calcularJurosDescontos(titulosDespesa, dtBaixa, calculoJurosMensais, usarDtVencBaixa);
            calcularJurosDescontos(titulosReceita, dtBaixa, calculoJurosMensais, usarDtVencBaixa);
            // Called once after both lists so the monthly interest collected for expenses and
            // receipts is written together.
            calculoJurosMensais.incluirJurosMultasMensais();
            BigDecimal nuAcerto = BaixaHelper.getProximoNumeroAcertoFrete(dwfEntityFacade);
            // Only expenses are recorded up front; receipts are recorded as they are settled, by
            // baixarFinanceiro or ratearBaixarFinanceiro.
            for (BigDecimal nuFin : titulosDespesa) {
                criarAcerto(nuAcerto, null, nuFin);
            }
            if (!antecipacaoRecebiveis)
            	validarLiberacoes(dwfEntityFacade, titulosReceita.iterator());
            Iterator<BigDecimal> iteDesp = titulosDespesa.iterator();
            Iterator<BigDecimal> iteRec = titulosReceita.iterator();
            DynamicVO topDespVO = findTOP(codTipOperBaixaDesp);
            DynamicVO topRecVO = findTOP(codTipOperBaixaRec);
            // If either list is empty, the loop never runs and the acerto number is returned with
            // only the expense records and recalculated interest.
            BigDecimal nuFinDesp = iteDesp.hasNext() ? iteDesp.next() : null;
            BigDecimal nuFinRec = iteRec.hasNext() ? iteRec.next() : null;
            while (saldo > 0.0D && nuFinDesp != null && nuFinRec != null) {
                // Titles are reloaded every pass. When an iterator does not advance after a split,
                // the next pass reads the same NUFIN again, now holding only the remainder.
                DynamicVO finDespVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinDesp);
                DynamicVO finRecVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinRec);
                if (isTituloComMoeda(finDespVO) && isTituloComMoeda(finRecVO)) {
                	atualizaValoresTitulosMoeda(finDespVO, finRecVO, moedaAtual);
                }
                
                double vlrLiqDesp = Math.abs(BigDecimalUtil.getRoundedDouble(finDespVO.asDouble("VLRLIQUIDO"), 2));
                
                double vlrLiqRec = Math.abs(BigDecimalUtil.getRoundedDouble(finRecVO.asDouble("VLRLIQUIDO"), 2));
                
                FinanceiroParams paramsDesp = new FinanceiroParams();
                paramsDesp.setNuAcerto(nuAcerto);
                paramsDesp.setDtBaixa(dtBaixa);
                paramsDesp.setUsarDtVencBaixa(usarDtVencBaixa);
                FinanceiroParams paramsRec = new FinanceiroParams();
                paramsRec.setNuAcerto(nuAcerto);
                paramsRec.setDtBaixa(dtBaixa);
                paramsRec.setUsarDtVencBaixa(usarDtVencBaixa);

                // Cases by amount: both above saldo splits both by saldo; the receipt above saldo
                // with the expense not above it settles the expense and splits the receipt; equal
                // amounts settle both; otherwise the larger title is split by the smaller one.
                if (vlrLiqRec > saldo) {
                    // Se ambos forem maior que saldo, o rateio deverá ocorrer em ambos os titulos.
                    if (vlrLiqDesp > saldo) {
                     	
                        double vlrAcerto = atualizarAcertoComRetencaoOutrosImpostos(BigDecimal.valueOf(saldo), finDespVO, paramsDesp).doubleValue();
                        paramsDesp.setParamsRateioBaixa(finDespVO, topDespVO, vlrAcerto, vlrLiqDesp, saldo);
                        ratearBaixarFinanceiro(paramsDesp, calculoJurosMensais);
                        
                        double vlrAcertoRec = atualizarAcertoComRetencaoOutrosImpostos(BigDecimal.valueOf(saldo), finRecVO, paramsRec).doubleValue();
                        paramsRec.setParamsRateioBaixa(finRecVO, topRecVO, vlrAcertoRec, vlrLiqRec, saldo);
                        ratearBaixarFinanceiro(paramsRec, calculoJurosMensais);
                        // Both titles took exactly saldo, so the loop ends with both iterators
                        // left on split titles.
                        saldo = 0.0D;
                    } else {
                    	
                        paramsDesp.setParamsBaixa(finDespVO, topDespVO, vlrLiqDesp);
                        baixarFinanceiro(paramsDesp);
                        nuFinDesp = iteDesp.hasNext() ? iteDesp.next() : null;
                      	
                        double vlrAcerto = atualizarAcertoComRetencaoOutrosImpostos(BigDecimal.valueOf(vlrLiqDesp), finRecVO, paramsRec).doubleValue();
                        paramsRec.setParamsRateioBaixa(finRecVO, topRecVO, vlrAcerto, vlrLiqRec, vlrLiqDesp);
                        ratearBaixarFinanceiro(paramsRec, calculoJurosMensais);
                        // Saldo is reduced through BigDecimal so repeated subtraction of cent
                        // values does not drift in double arithmetic.
                        saldo = BigDecimal.valueOf(saldo).subtract(BigDecimal.valueOf(vlrLiqDesp))
                                .doubleValue();
                    }
                } else if (vlrLiqDesp == vlrLiqRec) {
                	
                    paramsRec.setParamsBaixa(finRecVO, topRecVO, vlrLiqRec);
                    baixarFinanceiro(paramsRec);
                    nuFinRec = iteRec.hasNext() ? iteRec.next() : null;
                    saldo = BigDecimal.valueOf(saldo).subtract(BigDecimal.valueOf(vlrLiqRec)).doubleValue();
                	
                    paramsDesp.setParamsBaixa(finDespVO, topDespVO, vlrLiqDesp);
                    baixarFinanceiro(paramsDesp);
                    nuFinDesp = iteDesp.hasNext() ? iteDesp.next() : null;

                } else if (vlrLiqDesp > vlrLiqRec) {
                	
                    paramsRec.setParamsBaixa(finRecVO, topRecVO, vlrLiqRec);
                    baixarFinanceiro(paramsRec);
                    nuFinRec = iteRec.hasNext() ? iteRec.next() : null;
                    saldo = BigDecimal.valueOf(saldo).subtract(BigDecimal.valueOf(vlrLiqRec)).doubleValue();
                    double vlrAcerto = atualizarAcertoComRetencaoOutrosImpostos(BigDecimal.valueOf(vlrLiqRec), finDespVO, paramsDesp).doubleValue();
                    paramsDesp.setParamsRateioBaixa(finDespVO, topDespVO, vlrAcerto, vlrLiqDesp, vlrLiqRec);
                    ratearBaixarFinanceiro(paramsDesp, calculoJurosMensais);
                	
                } else if (vlrLiqDesp < vlrLiqRec) {
                	
                    double vlrAcerto = atualizarAcertoComRetencaoOutrosImpostos(BigDecimal.valueOf(vlrLiqDesp), finRecVO, paramsRec).doubleValue();
                    paramsRec.setParamsRateioBaixa(finRecVO, topRecVO, vlrAcerto, vlrLiqRec, vlrLiqDesp);
                    ratearBaixarFinanceiro(paramsRec, calculoJurosMensais);
                    paramsDesp.setParamsBaixa(finDespVO, topDespVO, vlrLiqDesp);
                    baixarFinanceiro(paramsDesp);
                    nuFinDesp = iteDesp.hasNext() ? iteDesp.next() : null;
                    saldo = BigDecimal.valueOf(saldo).subtract(BigDecimal.valueOf(vlrLiqDesp)).doubleValue();

                }
            }
            return nuAcerto;
        }
        // Thrown when dtBaixa falls before the retroactive limit or after the future limit.
        throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00302",
                new MGEModelException("A data da baixa deve obedecer os parâmetros de 'Dias para Retroação' e 'Dias para Lançamentos Futuros'.")));
    }

	/**
	 * Converts a liquid amount into the gross VLRDESDOB share that yields it after other-tax
	 * retention. Example: VLRDESDOB 1000, taxes 100, liquid 900 give a tax rate of 100/1000 = 0.1,
	 * so 450 liquid needs 450 / 0.9 = 500 gross. Taxes that no longer apply to the smaller share
	 * are dropped and the gross is recomputed. A title with no computed taxes is returned
	 * unchanged and its params marked as having no retention.
	 */
	private static BigDecimal atualizarAcertoComRetencaoOutrosImpostos(BigDecimal vlrAcertoParam, 
			  DynamicVO finDespVO, FinanceiroParams financeiroParams) throws Exception {
    	BigDecimal vlrAcerto = vlrAcertoParam;
        // Busca valores de outros impostos, interpretando o valor calculado com o desdobramento que está na carteira
        Map mapVlrsImpFinOrigem = OutrosImpostosHelpper.buscaValoresImpostoFinCalculados(finDespVO);
        financeiroParams.setPossuiRetencaoOutrosImpostos(!mapVlrsImpFinOrigem.isEmpty());
        if (mapVlrsImpFinOrigem.isEmpty()) return vlrAcerto;
        
        ArrayList<BigDecimal> impNovoFin = new ArrayList<BigDecimal>();  
        BigDecimal desdobCompensacao = BigDecimal.ZERO;
        BigDecimal totalImpNovoFin = BigDecimal.ZERO;
        // -1 marks the non-tax part as not yet computed. It is computed once, with the full
        // original tax total, and reused in later passes.
        BigDecimal outrosValoresFinOrig = BigDecimal.ONE.negate();
        BigDecimal vlrDesDobFinOrig = finDespVO.asBigDecimalOrZero("VLRDESDOB");
        BigDecimal vlrLiqFinOrig = finDespVO.asBigDecimalOrZero("VLRLIQUIDO").abs();
        
        // Define o quanto do desdobramento eh representado pelo valor de acerto para compensacao.
        BigDecimal indiceVlrLiq = vlrAcerto.divide(vlrLiqFinOrig, BigDecimalUtil.MATH_CTX);
        DynamicVO novoFinVO = finDespVO.buildClone();
        aplicarIndice(novoFinVO, indiceVlrLiq);
        // Indica o quanto em juros, descontos, etc, houve na proporção do valor líquido original que está sendo compensado.
        BigDecimal outrosVlrsPropFinOrig = getDiferencialLiquido(novoFinVO);
        
        // Recalcula enquanto algum imposto original deixar de incidir no novo financeiro.
        boolean recalcular = true;
                
        while(recalcular) {
        	recalcular = false;
        	BigDecimal totalImpostoFinOrig = BigDecimal.ZERO;
        	for (Iterator itr = mapVlrsImpFinOrigem.entrySet().iterator(); itr.hasNext();){
        		Map.Entry entry = (Map.Entry) itr.next();   
        		totalImpostoFinOrig = totalImpostoFinOrig.add((BigDecimal)entry.getValue());            	        
        	}
        	
        	if (outrosValoresFinOrig.compareTo(BigDecimal.ONE.negate()) == 0) {
        		outrosValoresFinOrig = vlrDesDobFinOrig
        				.subtract(totalImpostoFinOrig)
        				.subtract(vlrLiqFinOrig);
        	}
        	
        	// Tax rate over the tax-bearing base. The gross is acerto divided by (1 − rate), plus
        	// the clone's proportional accessory amounts returned by getDiferencialLiquido.
        	BigDecimal percParaDesdobCompensacao = totalImpostoFinOrig.divide(vlrDesDobFinOrig.subtract(outrosValoresFinOrig), BigDecimalUtil.MATH_CTX);
        	desdobCompensacao = BigDecimalUtil.getRounded(vlrAcerto.divide(BigDecimal.ONE.subtract(percParaDesdobCompensacao),BigDecimalUtil.MATH_CTX), 2);
        	// Acrescenta o valor de outros impostos 'não devidos' já que o valor de entrada é líquido e ele deve ser baixado
        	desdobCompensacao = desdobCompensacao.add(outrosVlrsPropFinOrig);        
        	novoFinVO.setProperty("VLRDESDOB", desdobCompensacao);
        	// Caso TOP nao retenha, ou valor nao se enquadre na configuracao da TSIIMP, nao gera impostos.
        	OutrosImpostosHelpper outrosImp = new OutrosImpostosHelpper((FinanceiroVO) novoFinVO.wrapInterface(FinanceiroVO.class));
            Collection<ImpostoFinanceiroVO> impostos = outrosImp.calcularOutrosImpostos();
            
            totalImpNovoFin = BigDecimal.ZERO;            
            impNovoFin.clear();
            
            Iterator<ImpostoFinanceiroVO> impostosNovoFin = impostos.iterator();
            while (impostosNovoFin.hasNext()) {
            	ImpostoFinanceiroVO impFinVO = impostosNovoFin.next();
            	impNovoFin.add(impFinVO.getCODIMP());
            	totalImpNovoFin = totalImpNovoFin.add(impFinVO.getVALOR());
            }
             
            // Any original tax the clone no longer produces, for example because its value falls
            // below the tax's minimum, is dropped. The loop repeats with the lower rate until the
            // set is stable.
            for (Iterator itr = mapVlrsImpFinOrigem.entrySet().iterator(); itr.hasNext();){
            	Map.Entry entry = (Map.Entry) itr.next();                 	
            	if (!impNovoFin.contains(entry.getKey())) {
            		itr.remove();
            		recalcular = true;
            	}
            }           
        }
        // Verifica a diferença de centavos dividindo os titulos a compensar
        if (desdobCompensacao.compareTo(BigDecimal.ZERO) > 0) {
        	// At most one cent is corrected, up or down, whatever the size of the gap between the
        	// requested liquid and gross minus taxes and accessories.
        	BigDecimal vlrResult = desdobCompensacao.subtract(totalImpNovoFin).subtract(outrosVlrsPropFinOrig);
        	BigDecimal difComVlrAcerto = vlrAcerto.subtract(vlrResult);
        	
        	if (difComVlrAcerto.compareTo(BigDecimal.ZERO) > 0) {
        		desdobCompensacao = desdobCompensacao.add(BigDecimal.valueOf(0.01D));
        	}else if(difComVlrAcerto.compareTo(BigDecimal.ZERO) < 0) {
        		desdobCompensacao = desdobCompensacao.add(BigDecimal.valueOf(0.01D).negate());
        	}        	
        }

        // A gross of zero or less keeps the original liquid amount.
        if (desdobCompensacao.compareTo(BigDecimal.ZERO)>0) vlrAcerto = desdobCompensacao;
        return vlrAcerto;
    }

    /**
     * Only when the limit release parameter is on. Each receipt is loaded and checked, and the
     * first one with a pending discount release stops the whole compensation.
     */
    private static void validarLiberacoes(final EntityFacade dwfEntityFacade, final Iterator<BigDecimal> iterator) throws Exception {
        if (!MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite")) {
            return;
        }
        BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
        String msg = "Título de número único %s não pode ser compensado, pois depende de liberação de limites.";
        while (iterator.hasNext()) {
            DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", iterator.next());
            validarDesconto(finVO, codUsu, msg);
        }
    }

    /**
     * Throws FIN_E00303 only when a release was requested and is still pending; approved or absent
     * releases pass.
     */
    private static void validarDesconto(final DynamicVO finVO, final BigDecimal codUsu, final String msg)
            throws Exception {
        FinanceiroUtils.Liberacao descontoLib = FinanceiroUtils.validarDesconto(finVO, codUsu);
        if (descontoLib != null) {
            LiberacaoSolicitada liberacaoSolicitada = descontoLib.getLiberacaoSolicitada();
            if (liberacaoSolicitada != null && liberacaoSolicitada.isPendente()) {
                throw ((Exception) SKError.registry(TSLevel.ERROR, "FIN_E00303",
                        new Exception(String.format(msg, new Object[] { finVO
                                .asBigDecimal("NUFIN") }))));
            }
        }
    }

    /**
     * Builds DadosCompensacao from the request XML. A missing dtBaixa means today and a missing
     * vlrAcerto means zero; chave, tipo, topDesp and topRec are required. usarDtVencBaixa is
     * always false. Missing despesas or receitas elements leave those lists unset. If any receipt
     * is a quick boleto (IDUNICO set), the request is cancelled after a client event is raised. A
     * request carrying compensaBoletoRapido, with any value, skips that check.
     */
    public static DadosCompensacao montaDadosCompensacao(Element paramsElement) throws Exception {
        Element despesaElement = paramsElement.getChild("despesas");
        Element receitaElement = paramsElement.getChild("receitas");
        Timestamp dtBaixa = XMLUtils.getAttributeAsTimestamp(paramsElement, "dtBaixa");
        if (dtBaixa == null) {
            dtBaixa = new Timestamp(TimeUtils.getToday());
        }
        DadosCompensacao dadosCompensacao = new DadosCompensacao();
        dadosCompensacao.setChave(XMLUtils.getRequiredAttributeAsString(paramsElement, "chave"));
        dadosCompensacao.setTipo(XMLUtils.getRequiredAttributeAsString(paramsElement, "tipo"));
        dadosCompensacao.setDtBaixa(dtBaixa);
        dadosCompensacao.setVlrAcerto(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElement, "vlrAcerto"));
        dadosCompensacao.setTopDesp(XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "topDesp"));
        dadosCompensacao.setTopRec(XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "topRec"));
        dadosCompensacao.setValorAtualMoeda(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElement, "valorAtualMoeda"));
        String compensaBoletoRapido = XMLUtils.getAttributeAsString(paramsElement, "compensaBoletoRapido");
        dadosCompensacao.setCompensaBolRapido("S".equals(compensaBoletoRapido));
        
        dadosCompensacao.setUsarDtVencBaixa(false);
        Collection<BigDecimal> listBolRapido = new ArrayList<>();
        
        if (despesaElement != null) {
            Collection<BigDecimal> titulosDesp = XMLUtils.getChildrenContentAsBigDecimalCollection(despesaElement,"nuFin");
            dadosCompensacao.setTitulosDesp(titulosDesp);
        }
        
        if (receitaElement != null) {
            Collection<BigDecimal> titulosRec = XMLUtils.getChildrenContentAsBigDecimalCollection(receitaElement, "nuFin");
            dadosCompensacao.setTitulosRec(titulosRec);
            listBolRapido.addAll(titulosRec);
        }
             
        //------------------------------------------------------------------------------------
        // POPUP BOLETO RAPIDO - INICIO
        ServiceContext ctx = ServiceContext.getCurrent();
        if (compensaBoletoRapido == null && ctx != null && ctx.clientEventIsRegistered("br.com.meldaria.mgecom.event.tem.boleto.rapido")) {
            Collection<BigDecimal> financeiros = getBoletosRapido(listBolRapido);
            if (!financeiros.isEmpty()) {
            	lancaClientEventBoletoRapido(listBolRapido, "br.com.meldaria.mgecom.event.tem.boleto.rapido");
            }
        }
        // POPUP BOLETO RAPIDO - FIM
        //------------------------------------------------------------------------------------
        
        return dadosCompensacao;
    }
    
    /**
     * The event lists every receipt NUFIN, not only the boletos. The ServiceCanceledException
     * always ends the current service call.
     */
    private static void lancaClientEventBoletoRapido(final Collection<BigDecimal> listBolRapido, final String event) {
    	Element eventElement = new Element("event");
    	XMLUtils.addAttributeElement(eventElement, "nufin", listBolRapido.toString());
    	ServiceContext.getCurrent().addClientEvent(event, eventElement);
    	throw ((ServiceCanceledException)SKError.registry(TSLevel.ERROR, "FIN_E00493", new ServiceCanceledException()));
    }

    /**
     * Returns the ids among listNufins that have IDUNICO set. It opens its own Jape session and
     * JDBC session, and closes the statement, the JDBC session and the handle in the finally
     * block, in that order.
     */
    public static Collection<BigDecimal> getBoletosRapido(final Collection<BigDecimal> listNufins) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        NativeSql queBoletos = null;
        final Collection<BigDecimal> nufins = new ArrayList<BigDecimal>();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            queBoletos = new NativeSql(jdbcWrapper);
            queBoletos.appendSql("SELECT");
            queBoletos.appendSql("   P.NUFIN");
            queBoletos.appendSql(" FROM");
            queBoletos.appendSql(" TGFFIN P ");
            queBoletos.appendSql("WHERE P.IDUNICO IS NOT NULL ");
            queBoletos.appendSql("AND " + SQLUtils.buildINClauseByValues("P.NUFIN", listNufins));
            ResultSet rs = queBoletos.executeQuery();
            while(rs.next()) {
               nufins.add(rs.getBigDecimal("NUFIN"));
          }
        }
        finally {
            NativeSql.releaseResources((NativeSql)queBoletos);
            JdbcWrapper.closeSession((JdbcWrapper)jdbcWrapper);
            JapeSession.close((JapeSession.SessionHandle)hnd);
        }
        return nufins;
    }
	
	
    /**
     * Net accessory amount as an absolute value. Example: VLRJURO 30 with TIPJURO "1", VLRVENDOR
     * 10 and VLRDESC 50 give |30 + 10 − 50| = 10. Fine and interest count only when their type is
     * "1", and IRF, ISS and INSS only when retained. A null VO gives zero.
     */
    public static BigDecimal getDiferencialLiquido(final DynamicVO finVO) {
		BigDecimal diferencial = BigDecimal.ZERO;
		if (finVO != null) {
			diferencial = 
					("1".equals(finVO.asString("TIPMULTA")) ? finVO.asBigDecimalOrZero("VLRMULTA") : BigDecimal.ZERO) // VLRMULTA 
					.add("1".equals(finVO.asString("TIPJURO")) ? finVO.asBigDecimalOrZero("VLRJURO") : BigDecimal.ZERO) // VLRJURO 
					.add(finVO.asBigDecimalOrZero("DESPCART")) // DESPCART 
					.add(finVO.asBigDecimalOrZero("VLRVENDOR")) //VLRVENDOR
					.subtract(finVO.asBigDecimalOrZero("VLRDESC")) // VLRDESC 
					.subtract("S".equals(finVO.asString("IRFRETIDO")) ? finVO.asBigDecimalOrZero("VLRIRF") : BigDecimal.ZERO) // VLRIRF 
					.subtract("S".equals(finVO.asString("ISSRETIDO")) ? finVO.asBigDecimalOrZero("VLRISS") : BigDecimal.ZERO) // VLRISS 
					.subtract("S".equals(finVO.asString("INSSRETIDO")) ? finVO.asBigDecimalOrZero("VLRINSS") : BigDecimal.ZERO) // VLRINSS
					.subtract(finVO.asBigDecimalOrZero("CARTAODESC")) // CARTAODESC
					.add(finVO.asBigDecimalOrZero("VLRMULTANEGOC")) //VLRMULTANEGOC
					.add(finVO.asBigDecimalOrZero("VLRJURONEGOC")) //VLRJURONEGOC
					.subtract(finVO.asBigDecimalOrZero("VLRMULTALIB")) // VLRMULTALIB
					.subtract(finVO.asBigDecimalOrZero("VLRJUROLIB")) //VLRJUROLIB
					.add(finVO.asBigDecimalOrZero("VLRVARCAMBIAL")); // VLRVARCAMBIAL						
		}
		return diferencial.abs();
	}
	
	/**
	 * Reduces each accessory amount of the original by the clone's, rounded to two places.
	 * ratearBaixarFinanceiro uses this in the retention case so the original keeps the remainder;
	 * the fields are the same as those in aplicarIndice.
	 */
	public static void atualizarValoresCampos(final DynamicVO novoFinVO, final DynamicVO finOrigemVO) {
		List listaCampos = Arrays.asList(
				new String[] { "VLRDESC",
			           		   "VLRJURO",
			           		   "VLRMULTA", 
			           		   "VLRVENDOR",
			           		   "VLRIRF",
			           		   "VLRISS",
			           		   "VLRINSS",
			           		   "VLRPROV",
			           		   "BASEICMS",
			           		   "DESPCART",
			           		   "CARTAODESC",
			           		   "VLRMULTANEGOC",
			           		   "VLRJURONEGOC",
			           		   "VLRVARCAMBIAL",
			           		   "VLRMULTAEMBUT",
			           		   "VLRJUROEMBUT"});
	    for (Object val: listaCampos) {
	    	String campo = (String)val;
	    	finOrigemVO.setProperty(campo, BigDecimalUtil.getRounded(finOrigemVO.asBigDecimalOrZero(campo).subtract(novoFinVO.asBigDecimalOrZero(campo)), 2));
	    }
	}
    
    private static class BeanOutrosImpostosCompensacao {
		BigDecimal aliquota = BigDecimal.ZERO;
		BigDecimal vlrMinimo = BigDecimal.ZERO;
		List<BigDecimal> codImpostos = new ArrayList<BigDecimal>();
	}    
}
