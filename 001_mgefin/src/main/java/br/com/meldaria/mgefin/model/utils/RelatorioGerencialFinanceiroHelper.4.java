package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.resources.QueryLoader;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RelatorioGerencialFinanceiroHelper {

    /**
     * Gates the timing and total printouts to standard output.
     */
    private boolean IMPRIMIR_INFO_DEBUG = false;

    private int paramNomeOuRazaoSocial;
    private JdbcWrapper jdbcWrapper;
    private EntityFacade dwfEntityFacade;
    private RelatoriosGerenciaisUtil utils;
    
    /**
     * Lists the bank accounts whose titles pass the report filters but are outside listaContas.
     * Each item is a map with CODCTABCOINT and DESCRICAO, and the list is published as
     * CONTAS_NAO_SELECIONADAS.
     */
    private void montaParametroContasNaoSelecionadas(Parametros p) throws Exception {
        NativeSql queContas = new NativeSql(jdbcWrapper);
        queContas.loadSql(QueryLoader.class, "queContas.sql");
        Map sqlParams = montaWhereDatas(queContas.getSqlBuf(), true, p);
        String strRecDesp = null;
    
        if (p.chkConsiderarRenegociacoes) {
            strRecDesp = "FIN.RECDESP";
        } else {
            // Without renegotiations, a title's sign comes from RECDESP only while NURENEG is
            // empty or 0. A renegotiated title with RECDESP 0 gets -1 when NURENEG is negative,
            // else 1. Any other renegotiated title gets 0, so the receita and despesa filters
            // below never select it.
            strRecDesp = "CASE WHEN (FIN.NURENEG IS NULL OR FIN.NURENEG = 0) THEN FIN.RECDESP WHEN FIN.RECDESP <> 0 THEN 0 WHEN FIN.NURENEG < 0 THEN -1 ELSE 1 END";
        }
    
        if (p.chkInverterDev) {
            // This join to TGFTOP must come before the sign inversion appended below, because that
            // expression reads T.TIPMOV.
            StringUtils.replaceString("GFFIN FIN", "GFFIN  FIN LEFT JOIN TGFTOP T on T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER", queContas.getSqlBuf(), false);
            // Rows linked to a note whose TIPMOV is D or E flip sign. So with this option a return
            // counted as 1 is matched by the despesa filter (-1) instead.
            strRecDesp += " * CASE WHEN FIN.NUNOTA IS NOT NULL AND T.TIPMOV IN ('D','E') THEN -1 ELSE 1 END";
        }
    
        // A filter is added only when exactly one of the pair is checked. With both checked or
        // both unchecked, nothing restricts the rows. The same rule applies to the two checks that
        // follow.
        if ((!p.chkPendentes) || (!p.chkBaixados))
        {
            if (p.chkPendentes) {
                queContas.getSqlBuf().append(" AND ( FIN.DHBAIXA IS NULL /* MUDAR BAIXA FUTURA PENDENTE */) ");
            }
    
            if (p.chkBaixados) {
                queContas.getSqlBuf().append(" AND ( FIN.DHBAIXA IS NOT NULL /* MUDAR BAIXA FUTURA BAIXADO */) ");
            }
        }
    
        if ((!p.chkReceitas) || (!p.chkDespesas))
        {
            if (p.chkReceitas) {
                queContas.getSqlBuf().append(" AND ( " + strRecDesp + " = 1 ) ");
            }
            if (p.chkDespesas) {
                queContas.getSqlBuf().append(" AND ( " + strRecDesp + " = -1 ) ");
            }
        }
        
        if ((!p.chkReal) || (!p.chkProvisao))
        {
            if (p.chkReal) {
                queContas.getSqlBuf().append(" AND ( FIN.PROVISAO = 'N' ) ");
            }
            if (p.chkProvisao) {
                queContas.getSqlBuf().append(" AND ( FIN.PROVISAO = 'S' ) ");
            }
        }
    
        if (p.chkConsiderarRenegociacoes) {
            queContas.getSqlBuf().append(" AND FIN.RECDESP <> 0 ");
        } else {
            // When renegotiations are not considered, keep non-renegotiated titles with RECDESP <>
            // 0 and renegotiated titles with RECDESP 0. This is the same split the CASE expression
            // above relies on.
            queContas.getSqlBuf().append(" AND ( ((FIN.NURENEG IS NULL OR FIN.NURENEG = 0) AND FIN.RECDESP <> 0) OR (FIN.NURENEG IS NOT NULL AND FIN.RECDESP = 0) )");
        }

        // Keep only the accounts that are not in the report's account list
        queContas.getSqlBuf().append(" AND MBC.CODCTABCOINT NOT IN ( ");
        for (int i = 0; i < p.listaContas.size(); i++) {
            queContas.getSqlBuf().append(p.listaContas.get(i));
            if (i < p.listaContas.size() - 1) {
                queContas.getSqlBuf().append(", ");
            }
        }
        queContas.appendSql(")\n");
        
        // ORDER BY must stay last, after every AND clause.
        queContas.appendSql(" ORDER BY 1 ");
        // The bind values are read by Integer keys 1..size, so the map must hold one entry per
        // placeholder, keyed in placeholder order.
        for (int i = 1; i <= sqlParams.size(); i++) {
            queContas.addParameter(sqlParams.get(i));
        }

        ResultSet rset = queContas.executeQuery();
        Collection contasNaoSelecionadas = new ArrayList();

        while (rset.next()) {
            if (rset.getObject("CODCTABCOINT") != null) {
                Map descricaoPorCodCta = new HashMap();
                BigDecimal codCtaBcoInt = rset.getBigDecimal("CODCTABCOINT");
                DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codCtaBcoInt });

                descricaoPorCodCta.put("CODCTABCOINT", codCtaBcoInt);
                // A blank account description is stored as an empty string rather than null.
                descricaoPorCodCta.put("DESCRICAO", (StringUtils.getEmptyAsNull(contaVO.asString("DESCRICAO")) == null ? "" : contaVO.asString("DESCRICAO")));
                contasNaoSelecionadas.add(descricaoPorCodCta);
            }
        }
        NativeSql.releaseResources(queContas);

        // When no other account matches, the parameter is not set at all.
        if (contasNaoSelecionadas.size() == 0) {
            return;
        }

        p.dsvFin.addParametro("CONTAS_NAO_SELECIONADAS", contasNaoSelecionadas);
    }

    /**
     * Replaces blank text columns with empty strings. It then drops rows whose amount rounds to
     * zero, checking VLRLIQUIDO when net value is printed and VLRDESDOB otherwise. Only one of the
     * two checks runs per row.
     */
    private void removeZerosDSVFin(Parametros p) {
        long tempoRemoveZeros = System.currentTimeMillis();

        p.dsvFin.inicio();
        while (p.dsvFin.proximo()) {

            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("DESCRICAO")) == null) {
                p.dsvFin.set("DESCRICAO", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("PAINIVEL4")) == null) {
                p.dsvFin.set("PAINIVEL4", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("PAINIVEL3")) == null) {
                p.dsvFin.set("PAINIVEL3", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("PAINIVEL2")) == null) {
                p.dsvFin.set("PAINIVEL2", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("PAINIVEL1")) == null) {
                p.dsvFin.set("PAINIVEL1", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("NOME_PAINIVEL4")) == null) {
                p.dsvFin.set("NOME_PAINIVEL4", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("NOME_PAINIVEL3")) == null) {
                p.dsvFin.set("NOME_PAINIVEL3", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("NOME_PAINIVEL2")) == null) {
                p.dsvFin.set("NOME_PAINIVEL2", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("NOME_PAINIVEL1")) == null) {
                p.dsvFin.set("NOME_PAINIVEL1", "");
            }

            if (!p.chkImprimeValorLiquido) {
                if (arredondaParaZero((BigDecimal)p.dsvFin.get("VLRDESDOB")).equals(BigDecimalUtil.ZERO_VALUE)) {
                    p.dsvFin.removeLinhaAtual();
                }
            }

            if (p.chkImprimeValorLiquido) {
                if (arredondaParaZero((BigDecimal)p.dsvFin.get("VLRLIQUIDO")).equals(BigDecimalUtil.ZERO_VALUE)) {
                    p.dsvFin.removeLinhaAtual();
                }
            }
        }
        tempoRemoveZeros = System.currentTimeMillis() - tempoRemoveZeros;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO REMOVE ZEROS: " + tempoRemoveZeros);
        }
    }

    private void adicionaParametrosDSVFin(Parametros p) throws Exception {
        p.dsvFin.addParametro("IMP_TOTAL_DIA", p.chkTotalizarPorDia);
        p.dsvFin.addParametro("IMP_FILTRO", p.chkImprimeFiltros);
        p.dsvFin.addParametro("IMP_DETALHES_SALDO", !p.chkImprimeSoTotal);
        // The party-name flag is sent only for analytic reports. It is true when
        // paramNomeOuRazaoSocial is 0.
        if (!isRelatorioSintetico(p) && !isRelatorioSinteticoMensal(p))
            p.dsvFin.addParametro("IMP_NOMEPARC", (paramNomeOuRazaoSocial == 0));

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // Each range label shows an open end as -Infinito or +Infinito. With only an end date, the
        // label reads "-Infinito a dd/MM/yyyy". The label is produced only when at least one bound
        // is set.
        if (p.chkPendentes && (p.dtVencFim != null || p.dtVencIni != null)) {
            StringBuffer pendentes = new StringBuffer();
            pendentes.append(p.dtVencIni == null ? "-Infinito" : sdf.format(p.dtVencIni));
            pendentes.append(" a ").append(p.dtVencFim == null ? "+Infinito" : sdf.format(p.dtVencFim));
            p.filPendentes = pendentes.toString();
            p.dsvFin.addParametro("FIL_PENDENTES", p.filPendentes);
        }
        if (p.chkBaixados && (p.dhBaixaIni != null || p.dhBaixaFim != null)) {
            StringBuffer baixados = new StringBuffer();
            baixados.append(p.dhBaixaIni == null ? "-Infinito" : sdf.format(p.dhBaixaIni));
            baixados.append(" a ").append(p.dhBaixaFim == null ? "+Infinito" : sdf.format(p.dhBaixaFim));
            p.filBaixados = baixados.toString();
            p.dsvFin.addParametro("FIL_BAIXADOS", p.filBaixados);
        }
        if (p.dtNegIni != null || p.dtNegFim != null) {
            StringBuffer negociados = new StringBuffer();
            negociados.append(p.dtNegIni == null ? "-Infinito" : sdf.format(p.dtNegIni));
            negociados.append(" a ").append(p.dtNegFim == null ? "+Infinito" : sdf.format(p.dtNegFim));
            p.filEmitidos = negociados.toString();
            p.dsvFin.addParametro("FIL_EMITIDOS", p.filEmitidos);
        }
        // The cast unboxes the parameter, so a null value here throws a NullPointerException.
        boolean usaDataEntradaSaida = (Boolean) MGECoreParameter.getParameter("usa.dtentsai.relatorio.gerencial");
        if (p.dhMovIni == null && p.dhMovFim == null) {
            if (usaDataEntradaSaida) {
                p.dsvFin.addParametro("LBL_DH_MOVIMENTO", "Sem filtro para Entrada e Saída");
            } else {
                p.dsvFin.addParametro("LBL_DH_MOVIMENTO", "Sem filtro para movimentados");
            }
        } else {
            StringBuffer movimentados = new StringBuffer();
            movimentados.append(p.dhMovIni == null ? "-Infinito" : sdf.format(p.dhMovIni));
            movimentados.append(" a ").append(p.dhMovFim == null ? "+Infinito" : sdf.format(p.dhMovFim));
            p.filMovimentados = movimentados.toString();
            p.dsvFin.addParametro("FIL_MOVIMENTADOS", p.filMovimentados);
            if (usaDataEntradaSaida) {
                p.dsvFin.addParametro("LBL_DH_MOVIMENTO", "Entrada e Saída de: ");
            } else {
                p.dsvFin.addParametro("LBL_DH_MOVIMENTO", "Movimentados de: ");
            }
        }

        if (p.chkImprimeFiltros) {
            // FILTROS is set only when at least one of these conditions holds. Otherwise the
            // parameter is absent.
            if (p.chkConsiderarNaturezasEspeciais || p.chkConsiderarRenegociacoes || p.chkImprimeValorLiquido || StringUtils.getEmptyAsNull(p.expressaoFiltro) != null || (!p.naturezasFiltradas.isEmpty()) || (!p.centrosCustoFiltrados.isEmpty()) || (!p.projetosFiltrados.isEmpty()) ) {

                StringBuffer filtros = new StringBuffer();

                if (StringUtils.getEmptyAsNull(p.expressaoFiltro) != null) filtros.append(p.expressaoFiltro);

                if (!p.naturezasFiltradas.isEmpty()) {
                    filtros.append("\nNaturezas: ");
                    for (Iterator iterator = p.naturezasFiltradas.iterator(); iterator.hasNext();) {
                        BigDecimal codNat = (BigDecimal)iterator.next();
                        filtros.append(codNat);
                        if (iterator.hasNext()) filtros.append(", ");
                    }
                }

                if (!p.centrosCustoFiltrados.isEmpty()) {
                    filtros.append("\nCentros de Resultados: ");
                    for (Iterator iterator = p.centrosCustoFiltrados.iterator(); iterator.hasNext();) {
                        BigDecimal codNat = (BigDecimal)iterator.next();
                        filtros.append(codNat);
                        if (iterator.hasNext()) filtros.append(", ");
                    }
                }

                if (!p.projetosFiltrados.isEmpty()) {
                    filtros.append("\nProjetos: ");
                    for (Iterator iterator = p.projetosFiltrados.iterator(); iterator.hasNext();) {
                        BigDecimal codNat = (BigDecimal)iterator.next();
                        filtros.append(codNat);
                        if (iterator.hasNext()) filtros.append(", ");
                    }
                }

                // The flag texts go on their own line, separated by commas. For example,
                // renegotiations plus net value gives "Considerar as Renegociações, Imprime Valor
                // Líquido."
                if (p.chkConsiderarNaturezasEspeciais || p.chkConsiderarRenegociacoes || p.chkImprimeValorLiquido) filtros.append("\n");

                if (p.chkConsiderarRenegociacoes) {
                    filtros.append("Considerar as Renegociações");
                    if (p.chkConsiderarNaturezasEspeciais || p.chkImprimeValorLiquido) filtros.append(", ");
                }

                if (p.chkConsiderarNaturezasEspeciais) {
                    filtros.append("Considerar Naturezas Especiais");
                    if (p.chkImprimeValorLiquido) filtros.append(", ");
                }

                if (p.chkImprimeValorLiquido) {
                    filtros.append("Imprime Valor Líquido");
                }

                if (filtros.length() > 0) filtros.append(".");
                p.dsvFin.addParametro("FILTROS", filtros.toString());
            }
        }

        p.dsvFin.addParametro("IMP_FAIXA", p.chkImprimeFaixaDetalhes);
        p.dsvFin.addParametro("GRAU_RELATORIO", BigDecimal.valueOf(p.grau));

        // Credit and debit totals are computed only when settled titles are included.
        if (p.chkBaixados) {
            criaParametrosCreditoDebito(p.dsvFin, p);
            if (IMPRIMIR_INFO_DEBUG) {
                System.out.println("TOTALCREDITO: " + p.dsvFin.getParametro("TOTALCREDITO"));
                System.out.println("TOTALDEBITO: " + p.dsvFin.getParametro("TOTALDEBITO"));
            }
        }

        if (p.chkImprimeSaldos) {
            if (p.relatorio.equals("FILRESFECHDIA")) {
                // The opening reference date is derived from dhBaixaIni with TimeUtils.add, so
                // dhBaixaIni must not be null for FILRESFECHDIA. Its closing balances below use
                // dhBaixaFim.
                p.dtSaldos = new Timestamp(TimeUtils.add(p.dhBaixaIni.getTime(), -1, 5));
                Map<String, BigDecimal> saldos = utils.montaSaldoOutrasContas(p.dtSaldos, p.empresa1, p.empresa2, p.codMoedaAux, p.fProcMoeda, p.fProcMoedaInexistente);
                p.dsvFin.addParametro("SALDOREAL_OUTRAS", saldos.get("REAL"));
                p.dsvFin.addParametro("SALDOBCO_OUTRAS", saldos.get("BCO"));
                saldos = utils.montaSaldoOutrasContas(p.dhBaixaFim, p.empresa1, p.empresa2, p.codMoedaAux, p.fProcMoeda, p.fProcMoedaInexistente);
                p.dsvFin.addParametro("SALDOREAL_OUTRAS_FIM", saldos.get("REAL"));
                p.dsvFin.addParametro("SALDOBCO_OUTRAS_FIM", saldos.get("BCO"));
                Map queSaldoFim = utils.montarDataSetSaldos(p.listaContas, p.dhBaixaFim, null, p.codMoedaAux, p.fProcMoeda, p.fProcMoedaInexistente);
                p.dsvFin.addParametro("QUE_SALDO_FIM", queSaldoFim.get("QUE_SALDO"));
                p.dsvFin.addParametro("DT_REFERENCIA_FIM", p.dhBaixaFim);
            }
            // This runs for every report that prints balances. For reports other than
            // FILRESFECHDIA, dtSaldos must already be set by the caller.
            Map queSaldo = utils.montarDataSetSaldos(p.listaContas, p.dtSaldos, p.dsvSaldo, p.codMoedaAux, p.fProcMoeda, p.fProcMoedaInexistente);
            p.dsvFin.addParametro("QUE_SALDO", queSaldo.get("QUE_SALDO"));
            
            // Accounts outside the selection are looked up only when balances are printed.
            montaParametroContasNaoSelecionadas(p);
        }

        // The mask length follows the report type. Any report that is neither by nature nor by
        // results center uses the project mask.
        if (isRelatorioNatureza(p)) {
            p.dsvFin.addParametro("TAM_MASCARA", BigDecimal.valueOf(p.tamMaskNAT));
        } else if (isRelatorioCentroResultado(p)) {
            p.dsvFin.addParametro("TAM_MASCARA", BigDecimal.valueOf(p.tamMaskCCUS));
        } else {
            p.dsvFin.addParametro("TAM_MASCARA", BigDecimal.valueOf(p.tamMaskPROJ));
        }
        p.dsvFin.addParametro("DT_REFERENCIA", p.dtSaldos);
        p.dsvFin.addParametro("VISUALIZAR_SALDO", p.chkImprimeSaldos);
        p.dsvFin.addParametro("IMP_BAIXADOS", p.chkBaixados);
        if (isRelatorioNatureza(p)) {
            String tipoRel = "Natureza";
            if (p.relatorio.equals("FILRESFECHDIA")) {
                tipoRel = "Fechamento";
            }
            p.dsvFin.addParametro("TIPO_RELATORIO", tipoRel);
        } else if (isRelatorioCentroResultado(p))
            p.dsvFin.addParametro("TIPO_RELATORIO", "Centro de Resultados");
        else {
            p.dsvFin.addParametro("TIPO_RELATORIO", "Projeto");
        }
        p.dsvFin.addParametro("USA_DTENTSAI", MGECoreParameter.getParameterAsBoolean("usa.dtentsai.relatorio.gerencial"));
        p.dsvFin.addParametro("TIPO_ORDENACAO", BigDecimalUtil.valueOf(p.regime));
        // NOME_MOEDA starts empty so the parameter exists even when the currency query returns no
        // row.
        p.dsvFin.addParametro("NOME_MOEDA", "");
        if (isRelatorioSintetico(p)) {
            if (isRelatorioNatureza(p)) p.dsvFin.addParametro("TIT_PORCENTAGEM", "%T.Nat");
            else if (isRelatorioCentroResultado(p)) p.dsvFin.addParametro("TIT_PORCENTAGEM", "%T.CR");
            else p.dsvFin.addParametro("TIT_PORCENTAGEM", "%T.Proj");
        }

        StringBuffer queMoeda2 = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queMoeda2.sql");
        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(queMoeda2.toString());
        pstm.setInt(1, p.codMoedaAux);
        ResultSet rset = pstm.executeQuery();

        if (rset.next()) {
            StringBuffer nomeMoeda = new StringBuffer();
            nomeMoeda.append("Moeda: ").append(StringUtils.getEmptyAsNull(rset.getString(1)) == null ? "" : rset.getString(1));
            nomeMoeda.append(" na data ");

            // A convMoeda value outside 0..3 leaves the text ending in "na data ".
            switch (p.convMoeda) {
                case 0 :
                    nomeMoeda.append("da negociação");
                    break;
                case 1 :
                    nomeMoeda.append("do vencimento");
                    break;
                case 2 :
                    nomeMoeda.append("da baixa");
                    break;
                case 3 :
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                    // With a fixed conversion date that is not informed, a placeholder text is
                    // shown instead of a date.
                    if (p.dtConvMoeda != null) {
                        Date data = new Date(p.dtConvMoeda.getTime());
                        nomeMoeda.append(dateFormatter.format(data));
                    } else
                        nomeMoeda.append("<não informada>");
                    break;
            }

            p.dsvFin.addParametro("NOME_MOEDA", nomeMoeda.toString());
        }
        // Closing the statement also closes its ResultSet, as JDBC requires.
        pstm.close();

    }

}
