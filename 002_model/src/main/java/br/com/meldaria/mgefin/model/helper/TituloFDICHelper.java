/*
 * Lists and settles revenue and expense titles tied to an IDLOTEFDIC batch, using the entity
 * facade for finders and entity creation and BaixaHelper for the settlement itself.
 * listaTitulosReceita enriches each found revenue title with its open balance, assignment number
 * and parent partner code; in buyback mode it replaces that balance with a value discounted by
 * business days up to the due date. baixaTitulosReceita only records one BaixaFDIC entity per XML
 * item. baixaTitulosDespesa groups XML items by assignment number and due date, finds the matching
 * open expense titles and settles each, creating difference titles where the amounts differ. Every
 * public method opens a JDBC session first and closes it in a finally block, which also receives
 * null if getJdbcWrapper failed.
 */
package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.FDICUtils;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * An instance keeps the user that was current at construction and passes it to every BaixaHelper
 * it creates, so the instance belongs to the request of that user.
 */
public class TituloFDICHelper {

    /**
     * Shared by all methods for finders, entity creation and the JDBC wrapper.
     */
    private EntityFacade dwfFacade;
    private BigDecimal codUsuLogado;

    /**
     * Business days per year, used as the exponent's denominator when discounting: a title 252
     * business days from its due date is discounted by one full year of the rate.
     */
    private final double DIAS_UTEIS_ANUAL = 252d;

    public TituloFDICHelper() {
        dwfFacade = EntityFacadeFactory.getDWFFacade();
        codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
    }

    /**
     * Runs the finder, then runs one query per title, and removes from or adds properties to the
     * same collection it returns. The recompra flag selects between the discounted buyback value
     * and the plain open balance.
     */
    public Collection listaTitulosReceita(FinderWrapper finder, boolean recompra) throws Exception {
        JdbcWrapper jdbc = null;
        try {

            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // The finder runs once and the iterator below edits this collection in place, so
            // removed titles never reach the caller.
            Collection collection = dwfFacade.findByDynamicFinderAsVO(finder);

            NativeSql sqlSomaFDIC = new NativeSql(jdbc);
            sqlSomaFDIC.appendSql("SELECT ");
            // VLRATUAL is the title value minus the sum of TGFBFD.VLRBAIXA for the same NUFIN,
            // with nullValue turning "no rows" into zero.
            sqlSomaFDIC.appendSql(
                    "  (TGFFIN.VLRDESDOB - nullValue((SELECT SUM(TGFBFD.VLRBAIXA) FROM TGFBFD  WHERE TGFBFD.NUFIN = :NUFIN),0)) AS VLRATUAL, ");
            // QTPARC counts every title sharing the same AD_CODSAQUE and feeds the rate
            // calculation as the installment count.
            sqlSomaFDIC.appendSql(
                    "  (SELECT COUNT(T.AD_CODSAQUE) FROM TGFFIN T WHERE T.AD_CODSAQUE = TGFFIN.AD_CODSAQUE) AS QTPARC, ");
            sqlSomaFDIC.appendSql("  (SELECT F.VLRSAQUE FROM TGFIFDIC F WHERE F.CODSAQUE = TGFFIN.AD_CODSAQUE AND F.IDLOTEFDIC = TGFFIN.IDLOTEFDIC) AS VLRSAQUE, ");
            sqlSomaFDIC.appendSql("  (SELECT FDIC.NROCESSAOFDIC FROM TGFFDIC FDIC WHERE FDIC.IDLOTEFDIC = TGFFIN.IDLOTEFDIC) AS NROCESSAOFDIC, ");
            sqlSomaFDIC.appendSql("  (SELECT PAR.CODPARCMATRIZ FROM TGFPAR PAR WHERE PAR.CODPARC = TGFFIN.CODPARC) AS CODPARCMATRIZ ");
            sqlSomaFDIC.appendSql("FROM TGFFIN  ");
            sqlSomaFDIC.appendSql("WHERE TGFFIN.NUFIN = :NUFIN ");
            // The statement is reused across titles, so each path, including both early continues,
            // closes the result set and clears parameters before the next binding.
            sqlSomaFDIC.setReuseStatements(true);

            // Business-day counts are cached per company city code and then per due date, so
            // titles with the same city and due date call FeriadoUtil only once.
            Map<BigDecimal, Map<Timestamp, Integer>> diasUteisCidadeMap = new HashMap<BigDecimal, Map<Timestamp, Integer>>();
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                DynamicVO vo = (DynamicVO) it.next();
                sqlSomaFDIC.setNamedParameter("NUFIN", vo.asBigDecimal("NUFIN"));
                ResultSet rsSomaFDIC = sqlSomaFDIC.executeQuery();
                // When the query finds no row, the title stays in the collection without VLRATUAL
                // or VLRBAIXA set.
                if (rsSomaFDIC.next()) {
                    vo.setProperty("NROCESSAOFDIC", rsSomaFDIC.getString("NROCESSAOFDIC"));
                    vo.setProperty("CODPARCMATRIZ", rsSomaFDIC.getBigDecimal("CODPARCMATRIZ"));

                    if (recompra) {
                        // In buyback mode, any recorded partial settlement makes the open balance
                        // differ from VLRDESDOB, and the title is dropped. The comparison is an
                        // exact double equality.
                        if (rsSomaFDIC.getDouble("VLRATUAL") != vo.asDouble("VLRDESDOB")) {
                            it.remove();
                            rsSomaFDIC.close();
                            sqlSomaFDIC.cleanParameters();
                            continue;
                        }

                        DynamicVO empVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", vo.asBigDecimal("CODEMP"));
                        // The holiday calendar comes from the city of the title's company (CODEMP
                        // to Empresa.CODCID).
                        Map<Timestamp, Integer> diasUteisMap = diasUteisCidadeMap.get(empVO.asBigDecimal("CODCID"));
                        if (diasUteisMap == null) {
                            diasUteisMap = new HashMap<Timestamp, Integer>();
                            diasUteisCidadeMap.put(empVO.asBigDecimal("CODCID"), diasUteisMap);
                        }
                        Timestamp dtVenc = vo.asTimestamp("DTVENC");
                        Integer diasUteis = diasUteisMap.get(dtVenc);

                        double vlrParc = vo.asDouble("VLRDESDOB");
                        double vlrSaque = rsSomaFDIC.getDouble("VLRSAQUE");
                        double qtParc = rsSomaFDIC.getDouble("QTPARC");
                        // The result is treated as a percentage rate, since it is divided by 100
                        // before compounding.
                        double taxaEvolucao = FDICUtils.getTaxaEvolucao(vlrSaque, qtParc, vlrParc);
                        // A cached value of zero or less is not trusted, so due dates at or before
                        // tomorrow are recounted on every title that hits them.
                        if (diasUteis == null || diasUteis <= 0) {
                            // Counts from today with the time cleared to the due date and
                            // subtracts one from FeriadoUtil's result before caching it.
                            diasUteis = FeriadoUtil.getDiasUteis(
                                    "N",
                                    TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())),
                                    dtVenc,
                                    empVO.asBigDecimal("CODCID")
                            ) - 1;
                            diasUteisMap.put(dtVenc, diasUteis);
                        }

                        // Present value = installment / (1 + rate/100)^(days/252), rounded to 2
                        // places; for example 1000 at 12 with 126 days gives 1000 / 1.12^0.5 =
                        // 944.91.
                        double valorAtual = BigDecimalUtil.getRoundedDouble(vlrParc / Math.pow(1 + (taxaEvolucao / 100), diasUteis / DIAS_UTEIS_ANUAL), 2);
                        vo.setProperty("VLRATUAL", BigDecimal.valueOf(valorAtual));
                        // The discounted value is also proposed as the settlement amount.
                        vo.setProperty("VLRBAIXA", BigDecimal.valueOf(valorAtual));
                    } else {
                        // Outside buyback, only titles with a positive open balance remain, and
                        // that balance is both shown and proposed as the settlement amount.
                        if (rsSomaFDIC.getDouble("VLRATUAL") <= 0) {
                            it.remove();
                            rsSomaFDIC.close();
                            sqlSomaFDIC.cleanParameters();
                            continue;
                        }
                        vo.setProperty("VLRATUAL", rsSomaFDIC.getBigDecimal("VLRATUAL"));
                        vo.setProperty("VLRBAIXA", rsSomaFDIC.getBigDecimal("VLRATUAL"));
                    }
                }
                rsSomaFDIC.close();
                sqlSomaFDIC.cleanParameters();
            }

            return collection;

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Records one BaixaFDIC entity per item, all sharing the request's settlement date and buyback
     * flag. No balance check or BaixaHelper settlement happens here.
     */
    public void baixaTitulosReceita(Element parametros) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // Unboxed below to choose "S" or "N" for RECOMPRA.
            Boolean recompra = XMLUtils.getContentAsBoolean(parametros.getChild("recompra"));
            Timestamp dtBaixa = XMLUtils.getContentAsTimeStamp(parametros.getChild("dtbaixa"));
            Element itens = parametros.getChild("itens");
            // Each item must carry nufin and vlrbaixa attributes, which are copied as given.
            for (Iterator<Element> ite = itens.getChildren().iterator(); ite.hasNext(); ) {

                Element itemLoteElem = ite.next();

                DynamicVO newBaixaFdicVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("BaixaFDIC");
                newBaixaFdicVO.setProperty("NUFIN", XMLUtils.getAttributeAsBigDecimal(itemLoteElem, "nufin"));
                newBaixaFdicVO.setProperty("VLRBAIXA", XMLUtils.getAttributeAsBigDecimal(itemLoteElem, "vlrbaixa"));
                newBaixaFdicVO.setProperty("DTBAIXA", dtBaixa);
                newBaixaFdicVO.setProperty("RECOMPRA", recompra ? "S" : "N");
                dwfFacade.createEntity("BaixaFDIC", (EntityVO) newBaixaFdicVO);
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Settles open expense titles from an XML request. Items are summed per (nrocessao, dtvenc)
     * group, each group is matched to open expense titles through TGFFDIC, and each title goes
     * through BaixaHelper with the request's company, TOP, account, launch code and history.
     */
    public void baixaTitulosDespesa(Element parametros) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            Timestamp dtBaixa = XMLUtils.getContentAsTimeStamp(parametros.getChild("dtbaixa"));
            BigDecimal empresa = XMLUtils.getContentAsBigDecimal(parametros.getChild("empresa"));
            BigDecimal lancamento = XMLUtils.getContentAsBigDecimal(parametros.getChild("lancamento"));
            BigDecimal conta = XMLUtils.getContentAsBigDecimal(parametros.getChild("conta"));
            BigDecimal top = XMLUtils.getContentAsBigDecimal(parametros.getChild("top"));
            BigDecimal natDesconto = XMLUtils.getContentAsBigDecimal(parametros.getChild("natdesconto"));
            String historico = XMLUtils.getContentAsString(parametros.getChild("historico"));
            Boolean recompra = XMLUtils.getContentAsBoolean(parametros.getChild("recompra"));
            Element itens = parametros.getChild("itens");

            // Os valores são agrupados por lote de cessão e vencimento
            List<ValorAgrupado> valoresAgrupados = new ArrayList<ValorAgrupado>();
            for (Iterator<Element> ite = itens.getChildren().iterator(); ite.hasNext(); ) {

                Element item = ite.next();
                BigDecimal vlrBaixa = XMLUtils.getAttributeAsBigDecimal(item, "vlrbaixa");
                BigDecimal vlrDesdob = XMLUtils.getAttributeAsBigDecimal(item, "vlrdesdob");
                String nroCessao = XMLUtils.getAttributeAsString(item, "nrocessao");
                Timestamp dtVenc = XMLUtils.getAttributeAsTimestamp(item, "dtvenc");
                // Linear lookup; two items join the same group only when both the assignment
                // number and the due timestamp are equal.
                ValorAgrupado baixaDespesa = getValorAgrupado(nroCessao, dtVenc, valoresAgrupados);
                if (baixaDespesa == null) {
                    baixaDespesa = new ValorAgrupado(nroCessao, dtVenc, vlrBaixa, vlrDesdob);
                    valoresAgrupados.add(baixaDespesa);
                } else {
                    // Both totals accumulate, e.g. items (vlrdesdob 600, vlrbaixa 580) and (400,
                    // 370) give a group of 1000 and 950.
                    baixaDespesa.setVlrDesdob(baixaDespesa.getVlrDesdob().add(vlrDesdob));
                    baixaDespesa.setVlrBaixa(baixaDespesa.getVlrBaixa().add(vlrBaixa));
                }
            }

            DateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
            for (Iterator<ValorAgrupado> it = valoresAgrupados.iterator(); it.hasNext(); ) {

                ValorAgrupado valorAgrupadoBaixa = it.next();
                // Only unsettled expense titles (RECDESP -1, DHBAIXA null) due on the group date
                // are matched, and only those whose batch has this assignment number and the same
                // partner.
                Collection<PersistentLocalEntity> financeirosDespesas =
                        dwfFacade.findByDynamicFinder(new FinderWrapper(
                                "Financeiro",
                                "this.DTVENC = ? AND RECDESP = -1  AND DHBAIXA IS NULL AND EXISTS ( SELECT 1 FROM TGFFDIC WHERE TGFFDIC.IDLOTEFDIC = this.IDLOTEFDIC AND TGFFDIC.NROCESSAOFDIC = ? AND TGFFDIC.CODPARC = this.CODPARC)",
                                new Object[]{valorAgrupadoBaixa.getDtVenc(), valorAgrupadoBaixa.getNroCessao()}
                        ));

                // A group with no matching expense title aborts the whole call, naming the due
                // date and assignment number.
                if (financeirosDespesas.isEmpty()) {
                    throw new Exception("Não foi encontrado titulo de despesa para o vcto " + ddMMyyyy.format(valorAgrupadoBaixa.getDtVenc()) + " para o lote de cessão " + valorAgrupadoBaixa.getNroCessao());
                }
                // Each matching title is handled with the full group totals, not a share of them.
                for (Iterator<PersistentLocalEntity> iter = financeirosDespesas.iterator(); iter.hasNext(); ) {
                    PersistentLocalEntity despesaEntity = iter.next();
                    DynamicVO despesaVo = (DynamicVO) despesaEntity.getValueObject();
                    if (recompra) {
                        // In buyback, a group value above the title's value aborts; a lower one
                        // splits the title so the settled part equals the group value.
                        if (valorAgrupadoBaixa.getVlrDesdob().doubleValue() > despesaVo.asDouble("VLRDESDOB")) {
                            throw new Exception("Valor baixa maior que o valor do desdobramento.");
                        }
                        if (valorAgrupadoBaixa.getVlrDesdob().doubleValue() < despesaVo.asDouble("VLRDESDOB")) {
                            // This must run before the title is cut to the grouped value below,
                            // because it reads the title's unchanged VLRDESDOB.
                            criarDespesaDiferenca(valorAgrupadoBaixa, despesaVo);
                            despesaVo.setProperty("VLRDESDOB", valorAgrupadoBaixa.getVlrDesdob());
                            despesaEntity.setValueObject((EntityVO) despesaVo);
                        }
                    }

                    // montaDadosBaixa receives the buyback flag, and the fields set below override
                    // company, TOP, title number and bank data on what it builds.
                    BaixaHelper baixaHelperDespesa = new BaixaHelper(despesaVo.asBigDecimal("NUFIN"), codUsuLogado);
                    DadosBaixa dadosBaixaDespesa = baixaHelperDespesa.montaDadosBaixa(dtBaixa, recompra);
                    DadosBaixa.DadosAdicionais dadosAdicionaisDespesa = dadosBaixaDespesa.getDadosAdicionais();
                    dadosAdicionaisDespesa.setCodEmpresa(empresa);
                    dadosAdicionaisDespesa.setCodTipoOperacao(top);
                    dadosAdicionaisDespesa.setNufin(despesaVo.asBigDecimal("NUFIN"));

                    DadosBaixa.DadosBancarios dadosBancariosDespesa = dadosBaixaDespesa.getDadosBancarios();
                    dadosBancariosDespesa.setHistorico(historico);
                    dadosBancariosDespesa.setCodConta(conta);
                    dadosBancariosDespesa.setCodLancamento(lancamento);

                    if (recompra) {
                        // Creates a revenue title for the gap between group value and settlement.
                        // With group 1000/950 and title 1200, a 200 expense title is split off,
                        // the title drops to 1000 and a 50 revenue title is created.
                        DynamicVO residuoReceitaVO = criarReceitaDiferenca(valorAgrupadoBaixa, natDesconto, despesaVo);

                        BaixaHelper baixaHelperReceita = new BaixaHelper(residuoReceitaVO.asBigDecimal("NUFIN"), codUsuLogado);
                        // The revenue title's data is always built in buyback mode.
                        DadosBaixa dadosBaixaReceita = baixaHelperReceita.montaDadosBaixa(dtBaixa, true);
                        DadosBaixa.DadosAdicionais dadosAdicionaisReceita = dadosBaixaReceita.getDadosAdicionais();
                        dadosAdicionaisReceita.setCodEmpresa(empresa);
                        dadosAdicionaisReceita.setCodTipoOperacao(top);
                        dadosAdicionaisReceita.setNufin(residuoReceitaVO.asBigDecimal("NUFIN"));

                        DadosBaixa.DadosBancarios dadosBancariosReceita = dadosBaixaReceita.getDadosBancarios();
                        dadosBancariosReceita.setHistorico(historico);
                        dadosBancariosReceita.setCodConta(conta);
                        dadosBancariosReceita.setCodLancamento(lancamento);

                        List<DadosBaixa> dadosBaixaList = new ArrayList<DadosBaixa>();
                        dadosBaixaList.add(dadosBaixaDespesa);
                        dadosBaixaList.add(dadosBaixaReceita);
                        // Both titles are settled in one grouped call, with the group's settlement
                        // amount passed negated, e.g. -950.
                        baixaHelperDespesa.baixaAgrupada(dadosBaixaList, -valorAgrupadoBaixa.getVlrBaixa().doubleValue());
                    } else {

                        // A settlement below the title value leaves the remainder pending on the
                        // same due date, e.g. title 1000 with settlement 800 leaves 200. A
                        // settlement above it aborts.
                        if (valorAgrupadoBaixa.getVlrBaixa().doubleValue() < despesaVo.asDouble("VLRDESDOB")) {
                            DadosBaixa.DescisaoBaixa decisao = dadosBaixaDespesa.getDescisaoBaixa();
                            // Decision code 4 is set together with the pending data that follows.
                            decisao.setDescisao(4);
                            decisao.setDataVctoPendencia(despesaVo.asTimestamp("DTVENC"));
                            DadosBaixa.DadosPendencia pendencia = dadosBaixaDespesa.getDadosPendencia();
                            pendencia.setDtVencimento(despesaVo.asTimestamp("DTVENC"));
                            pendencia.setVlrTotal(despesaVo.asDouble("VLRDESDOB") - valorAgrupadoBaixa.getVlrBaixa().doubleValue());
                        } else if (valorAgrupadoBaixa.getVlrBaixa().doubleValue() > despesaVo.asDouble("VLRDESDOB")) {
                            throw new Exception("Valor baixa maior que o valor do desdobramento.");
                        }

                        DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixaDespesa.getValoresBaixa();
                        // The settled amount is the group's vlrbaixa total, whether or not a
                        // pending remainder was set.
                        valoresBaixa.setVlrTotal(valorAgrupadoBaixa.getVlrBaixa().doubleValue());
                        baixaHelperDespesa.baixar(dadosBaixaDespesa);
                    }
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Clones the expense title into a revenue title (RECDESP 1) under the discount nature. Its
     * value is the group's vlrdesdob minus vlrbaixa, so 1000 and 950 give 50. The caller reads
     * NUFIN from the returned object to start its settlement.
     */
    private DynamicVO criarReceitaDiferenca(ValorAgrupado valorAgrupado, BigDecimal natDesconto, DynamicVO despesaVo) throws Exception {
        DynamicVO newVO = despesaVo.buildClone();
        // Key and NUFIN are cleared so createEntity stores a new title instead of addressing the
        // cloned one.
        newVO.setPrimaryKey(null);
        newVO.setProperty("NUFIN", null);
        newVO.setProperty("CODNAT", natDesconto);
        newVO.setProperty("VLRDESDOB", valorAgrupado.getVlrDesdob().subtract(valorAgrupado.getVlrBaixa()));
        newVO.setProperty("RECDESP", new BigDecimal(1));
        dwfFacade.createEntity("Financeiro", (EntityVO) newVO);
        return newVO;
    }

    /**
     * Clones the expense title with value equal to its current VLRDESDOB minus the group's
     * vlrdesdob, e.g. 1200 - 1000 = 200. It must read the title before the caller lowers it.
     */
    private DynamicVO criarDespesaDiferenca(ValorAgrupado valorAgrupado, DynamicVO despesaVo) throws Exception {
        DynamicVO newVO = despesaVo.buildClone();
        newVO.setPrimaryKey(null);
        newVO.setProperty("NUFIN", null);
        newVO.setProperty("VLRDESDOB", despesaVo.asBigDecimal("VLRDESDOB").subtract(valorAgrupado.getVlrDesdob()));
        dwfFacade.createEntity("Financeiro", (EntityVO) newVO);
        return newVO;
    }

    /**
     * Returns the first group with equal assignment number and due timestamp, or null so the
     * caller starts a new group.
     */
    private ValorAgrupado getValorAgrupado(String nroCessao, Timestamp dtVenc,
                                           List<ValorAgrupado> valoresAgrupados) {
        for (Iterator<ValorAgrupado> it = valoresAgrupados.iterator(); it.hasNext(); ) {
            ValorAgrupado valorAgrupado = it.next();
            if (valorAgrupado.getNroCessao().equals(nroCessao) && valorAgrupado.getDtVenc().equals(dtVenc)) {
                return valorAgrupado;
            }
        }
        return null;
    }
}
