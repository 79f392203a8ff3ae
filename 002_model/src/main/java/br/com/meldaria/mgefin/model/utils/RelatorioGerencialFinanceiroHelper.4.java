/*
 * Builds the virtual data set behind a financial management report by running a base financial
 * query, appending each row to parametros.dsvFin and splitting it into apportionment (rateio) rows
 * when any apply. Each row tries apportionment by title (NUFIN) first, then by note (NUNOTA), then
 * by automatic criteria cached by nature, cost center and project. Failing those, the row is kept
 * or dropped by the same three filters. Production and requisition rows can then be added the same
 * way, after which zero rows are removed, rows are sorted and grouped, and a net total is stored
 * as a data set parameter. Everything is shared through Parametros, above all the current-row
 * cursor of dsvFin, which the rateio helpers move and duplicate. The four rateio statement fields
 * must already hold prepared statements when montarDataSets runs, since it only binds and executes
 * them.
 */
package br.com.meldaria.mgefin.model.utils;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RelatorioGerencialFinanceiroHelper {

    /**
     * When true, montarDataSets and ordenaParaAgrupar print progress, row counts, totals and sort
     * time to standard output.
     */
    private boolean IMPRIMIR_INFO_DEBUG = false;

    // Conexao
    private JdbcWrapper jdbcWrapper;

    // Demais preparedStatements
    private PreparedStatement pstmRateioFinanceiro;
    /**
     * Bound with the row's NUNOTA and used only when title apportionment found nothing; the
     * AdicionalValor variants below replace the plain ones whenever parametros.temCampoAD_VALOR is
     * set.
     */
    private PreparedStatement pstmRateioEstoque;
    private PreparedStatement pstmRateioFinanceiroAdicionalValor;
    private PreparedStatement pstmRateioEstoqueAdicionalValor;

    /**
     * Expands the current row into one copy per cached criterion line, each filled through a
     * FakeResultSet wrapping that line's map. The caller checks containsKey first, because a
     * missing key makes rateios null and the loop would throw. An empty list, left when every line
     * of a criterion failed the filters, skips the loop, passes -2 to removeLinha and returns
     * false, so the caller then applies the row filters itself.
     */
    @SuppressWarnings("unchecked")
    private boolean adicionaRateioAutomaticoDSVirtual(Map<String, Collection<Map<String, Object>>> cacheRateioAutomatico,
                                                      boolean temRateio, boolean temNatEsp, Parametros parametros) throws Exception {
        boolean incluiuPeloRateio = false;
        String chaveRateio = montaChaveRateio((BigDecimal) parametros.dsvFin.get("CODNAT"),
                (BigDecimal) parametros.dsvFin.get("CODCENCUS"), (BigDecimal) parametros.dsvFin.get("CODPROJ"));

        Collection<Map<String, Object>> rateios = cacheRateioAutomatico.get(chaveRateio);
        // -2 marks that no original row index has been captured yet.
        int indexLinhaOriginal = -2;
        for (Map<String, Object> rateio : rateios) {
            if (!incluiuPeloRateio) {
                // Every copy is duplicated from the untouched original row, so on later passes the
                // cursor is moved back to it before duplicating again.
                indexLinhaOriginal = parametros.dsvFin.getIndexLinhaAtual();
                parametros.dsvFin.duplicaLinhaAtual();
            } else {
                parametros.dsvFin.irParaLinha(indexLinhaOriginal);
                parametros.dsvFin.duplicaLinhaAtual();
            }
            incluiuPeloRateio = true;
            ResultSet rsetRat = new FakeResultSet(rateio);
            inserirNoDataSetVirtual(parametros.dsvFin, rsetRat, temRateio, temNatEsp, parametros);
        }
        // The original row is dropped once all its copies exist, so only apportioned rows remain.
        parametros.dsvFin.removeLinha(indexLinhaOriginal);

        return incluiuPeloRateio;
    }

    /**
     * Binds each name in paramsQuerys, in order, to the current row's value of that column, so
     * {"NUFIN"} sets parameter 1 to the row's NUFIN. Each result row that passes the filters
     * becomes a duplicate of the original carrying the rateio values. It returns true whenever the
     * query yields any row at all, even if all of them were filtered out.
     */
    private boolean adicionaRateioDSVirtual(PreparedStatement pstm, String[] paramsQuerys, boolean temRateio,
                                            boolean temNatEsp, Collection fieldsDataSetRateio, Parametros parametros) throws Exception {
        boolean incluiuPeloRateio = false;
        if (paramsQuerys != null) {
            for (int i = 0; i < paramsQuerys.length; ++i) {
                pstm.setObject(i + 1, parametros.dsvFin.get(paramsQuerys[i]));
            }
        }

        ResultSet rsetRat = pstm.executeQuery();
        int indexLinhaOriginal = -2;
        while (rsetRat.next()) {
            // An empty filter set imposes no restriction; otherwise the rateio's raw code must be
            // in it. For example, with naturezasFiltradas {10}, a rateio line with CODNAT 20 is
            // skipped, while an empty naturezasFiltradas accepts it.
            if ((!parametros.naturezasFiltradas.isEmpty()
                    && !parametros.naturezasFiltradas.contains(rsetRat.getBigDecimal("CODNAT")))
                    || (!parametros.centrosCustoFiltrados.isEmpty()
                    && !parametros.centrosCustoFiltrados.contains(rsetRat.getBigDecimal("CODCENCUS")))
                    || (!parametros.projetosFiltrados.isEmpty()
                    && !parametros.projetosFiltrados.contains(rsetRat.getBigDecimal("CODPROJ")))) {
                // The original index is still captured and the flag set, so the original row is
                // removed below and the caller does not fall back to keeping it unapportioned.
                if (indexLinhaOriginal == -2)
                    indexLinhaOriginal = parametros.dsvFin.getIndexLinhaAtual();
                // Rateio fora dos filtros: a linha original ainda deve ser descartada
                incluiuPeloRateio = true;
                continue;
            }

            if (!incluiuPeloRateio) {
                indexLinhaOriginal = parametros.dsvFin.getIndexLinhaAtual();
                parametros.dsvFin.duplicaLinhaAtual();
            } else {
                parametros.dsvFin.irParaLinha(indexLinhaOriginal);
                parametros.dsvFin.duplicaLinhaAtual();
            }
            inserirNoDataSetVirtual(parametros.dsvFin, rsetRat, temRateio, temNatEsp, parametros);
            incluiuPeloRateio = true;
        }
        // Only the result set is closed; the statement stays open because it is rebound for every
        // base row.
        rsetRat.close();
        // With no result rows this receives -2, the same value used when nothing was captured.
        parametros.dsvFin.removeLinha(indexLinhaOriginal);

        return incluiuPeloRateio;
    }

    /**
     * Takes the earliest of the four start dates and the latest of the four end dates, skipping
     * nulls, and answers whether their difference exceeds 15. For example, an earliest start and
     * latest end 20 apart give true, while 15 or less gives false.
     */
    private boolean utilizarDiskList(Parametros parametros) {
        Timestamp menorData = parametros.dtVencIni;
        // Each candidate replaces the current value when the current value is null or the
        // candidate is earlier, so a null first date does not block a later non-null one.
        if (menorData == null || (parametros.dtNegIni != null && menorData.getTime() > parametros.dtNegIni.getTime()))
            menorData = parametros.dtNegIni;
        if (menorData == null
                || (parametros.dhBaixaIni != null && menorData.getTime() > parametros.dhBaixaIni.getTime()))
            menorData = parametros.dhBaixaIni;
        if (menorData == null || (parametros.dhMovIni != null && menorData.getTime() > parametros.dhMovIni.getTime()))
            menorData = parametros.dhMovIni;

        Timestamp maiorData = parametros.dtVencFim;
        if (maiorData == null || (parametros.dtNegFim != null && maiorData.getTime() < parametros.dtNegFim.getTime()))
            maiorData = parametros.dtNegFim;
        if (maiorData == null
                || (parametros.dhBaixaFim != null && maiorData.getTime() < parametros.dhBaixaFim.getTime()))
            maiorData = parametros.dhBaixaFim;
        if (maiorData == null || (parametros.dhMovFim != null && maiorData.getTime() < parametros.dhMovFim.getTime()))
            maiorData = parametros.dhMovFim;

        int diasDiferenca = TimeUtils.getDifference(maiorData, menorData);

        if (diasDiferenca <= 15) // até quinze dias de diferença? Usa
            // apenas memória
            return false;
        return true;
    }

    /**
     * Drives the whole build: base query rows, the optional requisition and production rows, then
     * zero removal, sorting, grouping and the net total. The order matters, because grouping
     * depends on sorted rows and the total is taken from the final rows.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void montarDataSets(Parametros parametros) throws Exception {
        if (IMPRIMIR_INFO_DEBUG)
            System.out.println("Criando Data Set virtual...");

        StringBuffer bufQueBaseFin = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queBaseFin.sql");
        // The returned map is keyed by Integer parameter position and is bound after the buffer is
        // prepared below, so the query text must be complete by the time this call returns.
        Map paramsQueBaseFin = montaQueryBaseFinanceiro(bufQueBaseFin, parametros);
        parametros.descricaoNatCCusPorCodigo = null;

        // Decides whether a newly created DataSetVirtual is backed by disk; an existing dsvFin is
        // reused as it is.
        final boolean usarDisco = (Boolean) MGECoreParameter.getParameter("fin.usa.cache.disco.relger");

        if (parametros.dsvFin == null)
            parametros.dsvFin = new DataSetVirtual(ConstantesRelGerFin.fieldsDataSetVirtual, parametros.pksDsvFin,
                    usarDisco);

        adicionaParametrosDSVFin(parametros);

        // Automatic criteria are read once, before the row loop, so each row needs only a map
        // lookup by its nature:cost center:project key.
        Map<String, Collection<Map<String, Object>>> criteriosRateio = montaCacheRateioAutomatico(parametros);

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(bufQueBaseFin.toString());
        for (Iterator iterator = paramsQueBaseFin.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry param = (Map.Entry) iterator.next();
            pstm.setObject(((Integer) param.getKey()).intValue(), param.getValue());
        }

        ResultSet rset = pstm.executeQuery();

        // These name columns of the current dsvFin row, not literal values;
        // adicionaRateioDSVirtual reads them per row.
        String[] paramsFinanceiro = new String[]{"NUFIN"};
        String[] paramsEstoque = new String[]{"NUNOTA"};

        int contaLinhas = 0;
        boolean incluiuPeloRateio;
        Map columnsTypesByName = RelatoriosGerenciaisUtil.getColumnsTypesByName(rset);
        // Each base row becomes the current dsvFin row, and its currency is handled before any
        // rateio copies are made from it.
        while (rset.next()) {
            RelatoriosGerenciaisUtil.adicionaLinhaDatasetVirtual(parametros.dsvFin, rset, columnsTypesByName);
            tratarMoeda(parametros.dsvFin, parametros);

            if (parametros.temCampoAD_VALOR) {
                incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioFinanceiroAdicionalValor, paramsFinanceiro, true,
                        parametros.chkConsiderarNaturezasEspeciais,
                        ConstantesRelGerFin.fieldsDSVRateio, parametros);
            } else {
                incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioFinanceiro, paramsFinanceiro, true,
                        parametros.chkConsiderarNaturezasEspeciais,
                        ConstantesRelGerFin.fieldsDSVRateio, parametros);
            }
            // Note apportionment is tried only when title apportionment found nothing and the row
            // has a NUNOTA to bind.
            if (!incluiuPeloRateio && parametros.dsvFin.get("NUNOTA") != null) {
                if (parametros.temCampoAD_VALOR) {
                    incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioEstoqueAdicionalValor, paramsEstoque, true,
                            parametros.chkConsiderarNaturezasEspeciais,
                            ConstantesRelGerFin.fieldsDSVRateio, parametros);
                } else {
                    incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioEstoque, paramsEstoque, true,
                            parametros.chkConsiderarNaturezasEspeciais,
                            ConstantesRelGerFin.fieldsDSVRateio, parametros);
                }
            }
            // For example, CODNAT 10, CODCENCUS null and CODPROJ 3 look up the key "10:0:3".
            if (!incluiuPeloRateio) {
                String chaveRateio = montaChaveRateio((BigDecimal) parametros.dsvFin.get("CODNAT"),
                        (BigDecimal) parametros.dsvFin.get("CODCENCUS"), (BigDecimal) parametros.dsvFin.get("CODPROJ"));
                if (criteriosRateio.containsKey(chaveRateio)) {
                    incluiuPeloRateio = adicionaRateioAutomaticoDSVirtual(criteriosRateio, true,
                            parametros.chkConsiderarNaturezasEspeciais, parametros);
                }
            }
            // Unlike the rateio filter, null codes here count as zero, so a row with no project
            // passes a project filter that contains zero.
            if (!incluiuPeloRateio) {
                BigDecimal codNat = BigDecimalUtil.getValueOrZero((BigDecimal) parametros.dsvFin.get("CODNAT"));
                BigDecimal codCenCus = BigDecimalUtil.getValueOrZero((BigDecimal) parametros.dsvFin.get("CODCENCUS"));
                BigDecimal codProj = BigDecimalUtil.getValueOrZero((BigDecimal) parametros.dsvFin.get("CODPROJ"));
                if ((!parametros.naturezasFiltradas.isEmpty() && !parametros.naturezasFiltradas.contains(codNat))
                        || (!parametros.centrosCustoFiltrados.isEmpty()
                        && !parametros.centrosCustoFiltrados.contains(codCenCus))
                        || (!parametros.projetosFiltrados.isEmpty() && !parametros.projetosFiltrados.contains(codProj))) {
                    parametros.dsvFin.removeLinhaAtual();
                } else {
                    // A null result set with temRateio false keeps the row's own values, with no
                    // apportionment applied.
                    inserirNoDataSetVirtual(parametros.dsvFin, null, false,
                            parametros.chkConsiderarNaturezasEspeciais, parametros);
                }
            }
            // Counts source rows, not resulting dsvFin rows; it is only printed in debug mode.
            contaLinhas++;
        }
        pstm.close();

        // Requisition and production rows have no NUFIN, so only note apportionment and automatic
        // criteria are tried, and special natures are always passed as false.
        if (parametros.chkProducao || parametros.chkRequisicoes) {
            StringBuffer bufQueReq = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queReq.sql");
            Map paramsQueReq = montaQueryRequisicaoProducao(bufQueReq, parametros);
            incluiuPeloRateio = false;
            pstm = jdbcWrapper.getPreparedStatement(bufQueReq.toString(), ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            for (Iterator iterator = paramsQueReq.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry param = (Map.Entry) iterator.next();
                pstm.setObject(((Integer) param.getKey()).intValue(), param.getValue());
            }

            ResultSet rsetCab = pstm.executeQuery();
            // Column types are read again because this result set has its own columns.
            columnsTypesByName = RelatoriosGerenciaisUtil.getColumnsTypesByName(rsetCab);
            while (rsetCab.next()) {
                if (parametros.dsvFin == null)
                    parametros.dsvFin = new DataSetVirtual(ConstantesRelGerFin.fieldsDSVCab, parametros.pksDsvFin, usarDisco);
                RelatoriosGerenciaisUtil.adicionaLinhaDatasetVirtual(parametros.dsvFin, rsetCab, columnsTypesByName);
                tratarMoeda(parametros.dsvFin, parametros);

                if (parametros.temCampoAD_VALOR) {
                    incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioEstoqueAdicionalValor, paramsEstoque, true, false,
                            ConstantesRelGerFin.fieldsDSVRateio, parametros);
                } else {
                    incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioEstoque, paramsEstoque, true, false,
                            ConstantesRelGerFin.fieldsDSVRateio, parametros);
                }
                if (!incluiuPeloRateio) {
                    String chaveRateio = montaChaveRateio((BigDecimal) parametros.dsvFin.get("CODNAT"),
                            (BigDecimal) parametros.dsvFin.get("CODCENCUS"), (BigDecimal) parametros.dsvFin.get("CODPROJ"));
                    if (criteriosRateio.containsKey(chaveRateio)) {
                        incluiuPeloRateio = adicionaRateioAutomaticoDSVirtual(criteriosRateio, true, false, parametros);
                    }
                }
                if (!incluiuPeloRateio) {
                    BigDecimal codNat = BigDecimalUtil.getValueOrZero((BigDecimal) parametros.dsvFin.get("CODNAT"));
                    BigDecimal codCenCus = BigDecimalUtil.getValueOrZero((BigDecimal) parametros.dsvFin.get("CODCENCUS"));
                    BigDecimal codProj = BigDecimalUtil.getValueOrZero((BigDecimal) parametros.dsvFin.get("CODPROJ"));
                    if ((!parametros.naturezasFiltradas.isEmpty() && !parametros.naturezasFiltradas.contains(codNat))
                            || (!parametros.centrosCustoFiltrados.isEmpty()
                            && !parametros.centrosCustoFiltrados.contains(codCenCus))
                            || (!parametros.projetosFiltrados.isEmpty()
                            && !parametros.projetosFiltrados.contains(codProj))) {
                        parametros.dsvFin.removeLinhaAtual();
                    } else {
                        inserirNoDataSetVirtual(parametros.dsvFin, null, false, false, parametros);
                    }
                }

                contaLinhas++;
            }
            pstm.close();
        }

        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("100%");
            if (parametros.dsvFin != null) {
                System.out.println(parametros.dsvFin.getInfo());
            }
        }

        // Zero rows are removed before sorting and grouping so they do not end up in the synthetic
        // groups.
        removeZerosDSVFin(parametros);

        ordenaRelatorio(parametros);

        agrupaRelatoriosSinteticos(parametros);

        // The stored total is first minus second, so sums of 1500 and 400 store 1100.
        Pair recDesp = getTotalReceitasDespesas(parametros.dsvFin);
        parametros.dsvFin.addParametro("TOTAL_REC_DESP_VALOR",
                ((BigDecimal) recDesp.getFirst()).subtract((BigDecimal) recDesp.getSecond()));

        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("Criou o Data Set virtual.");
            System.out.println("vgffin = " + contaLinhas);
            System.out.println();
            System.out.println("Total linhas dsvFin="
                    + new Integer(parametros.dsvFin == null ? 0 : parametros.dsvFin.getRows().size()));
            System.out.println();
            System.out.println("Somatório das colunas VLRDESDOB e VLRLIQUIDO para o dsvFin:");
            System.out.println(recDesp.getFirst() + ", " + recDesp.getSecond());
        }
    }

    /**
     * Nulls become zero, so a null code and a zero code share a key, as in (5, null, 7) giving
     * "5:0:7". BigDecimal text keeps scale, so 5.00 and 5 give different keys.
     */
    private String montaChaveRateio(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj) {
        return BigDecimalUtil.getValueOrZero(codNat) + ":" + BigDecimalUtil.getValueOrZero(codCenCus) + ":"
                + BigDecimalUtil.getValueOrZero(codProj);
    }

    /**
     * Reads the criteria rows as consecutive groups sharing CODCRITERIO and keys each group by the
     * CRINAT, CRICCUS and CRIPROJ of its first row. Only split lines passing the nature, cost
     * center and project filters are kept, so a group can be stored with an empty list. Two groups
     * with the same key are merged and a warning is set on the service context. Rows of one
     * criterion are expected to arrive together; a criterion whose rows are split apart forms
     * separate groups, which merge only when their keys match.
     */
    private Map<String, Collection<Map<String, Object>>> montaCacheRateioAutomatico(Parametros parametros)
            throws Exception {
        Map<String, Collection<Map<String, Object>>> cache = new HashMap<>();

        StringBuffer bufQueCriRatFin = ResourceLoader
                .getResource("br/com/meldaria/mgefin/model/resources/queCriterioRateioFin.sql");
        PreparedStatement rateiosPstm = jdbcWrapper.getPreparedStatementForSearch(bufQueCriRatFin.toString());

        ResultSet rateioRset = rateiosPstm.executeQuery();

        int codCriterio = -1;
        // The cursor is advanced before the outer loop so each group starts on an already-read
        // row.
        boolean eOF = !rateioRset.next();
        while (!eOF) {
            codCriterio = rateioRset.getInt("CODCRITERIO");
            BigDecimal codNat = rateioRset.getBigDecimal("CRINAT");
            BigDecimal codCCus = rateioRset.getBigDecimal("CRICCUS");
            BigDecimal codProj = rateioRset.getBigDecimal("CRIPROJ");
            String chave = montaChaveRateio(codNat, codCCus, codProj);
            Collection<Map<String, Object>> linhas = new ArrayList<>();
            // The inner loop ends on the first row of the next criterion, leaving the cursor there
            // for the outer loop, or breaks at end of data, which also ends the outer loop after
            // the group is stored.
            while (codCriterio == rateioRset.getInt("CODCRITERIO")) {
                // Verifica filtro
                BigDecimal natRat = rateioRset.getBigDecimal("CODNAT");
                BigDecimal ccusRat = rateioRset.getBigDecimal("CODCENCUS");
                BigDecimal projRat = rateioRset.getBigDecimal("CODPROJ");
                // The filter uses raw values, so a null split code passes only when that filter is
                // empty.
                if ((parametros.naturezasFiltradas.isEmpty() || parametros.naturezasFiltradas.contains(natRat))
                        && (parametros.centrosCustoFiltrados.isEmpty()
                        || parametros.centrosCustoFiltrados.contains(ccusRat))
                        && (parametros.projetosFiltrados.isEmpty()
                        || parametros.projetosFiltrados.contains(projRat))) {
                    Map<String, Object> linha = new HashMap<>();
                    linha.put("PERCRATEIO", rateioRset.getBigDecimal("PERCRATEIO"));
                    linha.put("CODCENCUS", ccusRat);
                    linha.put("CODNAT", natRat);
                    linha.put("CODPROJ", projRat);
                    linha.put("NUMCONTRATO", rateioRset.getBigDecimal("NUMCONTRATO"));
                    if (parametros.temCampoAD_VALOR) {
                        linha.put("AD_VALOR", rateioRset.getBigDecimal("AD_VALOR"));
                    }
                    linhas.add(linha);
                } // if do verifica filtro

                // Filtered-out lines still advance the cursor, so they are skipped rather than
                // reread.
                eOF = !rateioRset.next();
                if (eOF) {
                    break;
                }
            } // Fim do while interno
            // Merged lines add up, so a row matching a duplicated key is split by both criteria's
            // lines together.
            if (cache.containsKey(chave)) {
                cache.get(chave).addAll(linhas);
                ServiceContext.getCurrent().setStatusMessage(
                        "Atenção! Foram encontrados critérios automáticos diferentes para mesmos conjuntos de natureza, centro de resultado e projeto.");
            } else
                cache.put(chave, linhas);
        } // Fim do while externo
        rateiosPstm.close();
        return cache;
    }

    /**
     * FILRESFECHDIA counts as a nature report here and as a synthetic report below.
     */
    private boolean isRelatorioNatureza(Parametros parametros) {
        if ("FILRESFECHDIA".equals(parametros.relatorio) || "FILRESANANAT".equals(parametros.relatorio)
                || "FILRESSINNAT".equals(parametros.relatorio) || "FILRESSINNATMENSAL".equals(parametros.relatorio)) {
            return true;
        }

        return false;
    }

    /**
     * Reports matched neither here nor as nature reports are treated as project reports when
     * sorting.
     */
    private boolean isRelatorioCentroResultado(Parametros parametros) {
        if ("FILRESANACCUS".equals(parametros.relatorio) || "FILRESSINCCUS".equals(parametros.relatorio)
                || "FILRESSINCCUSMENSAL".equals(parametros.relatorio)) {
            return true;
        }

        return false;
    }

    /**
     * Covers the non-monthly synthetic variants of daily close, nature, cost center and project.
     */
    private boolean isRelatorioSintetico(Parametros parametros) {
        if ("FILRESFECHDIA".equals(parametros.relatorio) || "FILRESSINNAT".equals(parametros.relatorio)
                || "FILRESSINCCUS".equals(parametros.relatorio) || "FILRESSINPRJ".equals(parametros.relatorio)) {
            return true;
        }

        return false;
    }

    /**
     * Monthly variants are kept apart from isRelatorioSintetico; the two share no report code.
     */
    private boolean isRelatorioSinteticoMensal(Parametros parametros) {
        if ("FILRESSINNATMENSAL".equals(parametros.relatorio) || "FILRESSINCCUSMENSAL".equals(parametros.relatorio)
                || "FILRESSINPRJMENSAL".equals(parametros.relatorio)) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the primary and secondary sort columns from parametros.interno and the report kind.
     * Values 0 and 1 give the same order; 2 swaps the secondary column to project, or to cost
     * center for project reports. For example, interno 2 with FILRESSINCCUS sorts by CODCENCUS,
     * then CODPROJ.
     */
    private void ordenaParaAgrupar(Parametros parametros) {
        long t = System.currentTimeMillis();
        String codPrinc = "", codSec = "";

        switch (parametros.interno) {
            case 0:
                if (isRelatorioNatureza(parametros)) { // Por natureza (ORDENA CODNAT + CODCENCUS)
                    codPrinc = "CODNAT";
                    codSec = "CODCENCUS";
                } else if (isRelatorioCentroResultado(parametros)) { // Por centro resultado (ORDENA CODCENCUS + CODNAT)
                    codPrinc = "CODCENCUS";
                    codSec = "CODNAT";
                } else { // Por projeto (ORDENA CODPROJ + CODNAT)
                    codPrinc = "CODPROJ";
                    codSec = "CODNAT";
                }
                break;

            case 1:
                if (isRelatorioNatureza(parametros)) { // Por natureza (ORDENA CODNAT + CODCENCUS)
                    codPrinc = "CODNAT";
                    codSec = "CODCENCUS";
                } else if (isRelatorioCentroResultado(parametros)) { // Por centro resultado (ORDENA CODCENCUS + CODNAT)
                    codPrinc = "CODCENCUS";
                    codSec = "CODNAT";
                } else { // Por projeto (ORDENA CODPROJ + CODNAT)
                    codPrinc = "CODPROJ";
                    codSec = "CODNAT";
                }
                break;

            case 2:
                if (isRelatorioNatureza(parametros)) { // Por natureza (ORDENA CODNAT + CODPROJ)
                    codPrinc = "CODNAT";
                    codSec = "CODPROJ";
                } else if (isRelatorioCentroResultado(parametros)) { // Por centro resultado (ORDENA CODCENCUS + CODPROJ)
                    codPrinc = "CODCENCUS";
                    codSec = "CODPROJ";
                } else { // Por projeto (ORDENA CODPROJ + CODCENCUS)
                    codPrinc = "CODPROJ";
                    codSec = "CODCENCUS";
                }
                break;
        }

        // Any interno other than 0, 1 or 2 leaves both column names empty when they are passed
        // here.
        parametros.dsvFin.orderBy(codPrinc, codSec);

        // The elapsed time is always measured but only printed in debug mode.
        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG)
            System.out.println("TEMPO PARA A ORDENAÇÃO: " + t + " ms.");
    }
}
