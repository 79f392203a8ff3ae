/*
 * Computes two derived fields of a financial title from a map of its column values keyed "col_"
 * plus the column name: the net value, and a text naming the bank account used to settle it. Each
 * method opens a JDBC session from the DWF facade and runs cached prepared statements. Results
 * leave the anonymous Worker callbacks through FinalWrapper holders, and the session is closed in
 * finally.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.Worker;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

public class CamposCalculadosFinanceiro {

    /**
     * Sums each tax value signed by TIPIMP, for tax codes not marked for monthly base calculation.
     * A title with no tax rows still gets one row whose sum is NULL.
     */
    private static final String queValorImpostos = "SELECT SUM(VALOR * TIPIMP) AS VALOR FROM TGFIMF WHERE CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S') AND NUFIN = ? ";

    /**
     * Same sum restricted to the monthly-base tax codes, so the two queries together cover every
     * tax row of the title.
     */
    private static final String queValorOutrosImpostos = "SELECT SUM(VALOR * TIPIMP) AS VALOR FROM TGFIMF WHERE CODIMP IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S') AND NUFIN = ? ";

    /**
     * Finds the account of the bank movement by joining it on CODCTABCOINT.
     */
    private static final String queCtaBcoBaixa = "SELECT TSICTA.CODCTABCOINT, TSICTA.DESCRICAO FROM TSICTA, TGFMBC " + "WHERE TGFMBC.NUBCO = ? AND TSICTA.CODCTABCOINT = TGFMBC.CODCTABCOINT";

    public static BigDecimal getVlrLiquido(final Map campos) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            BigDecimal vlrDesdob = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRDESDOB"));
            BigDecimal vlrMulta = BigDecimal.ZERO;
            BigDecimal vlrJuro = BigDecimal.ZERO;
            BigDecimal vlrIRF = BigDecimal.ZERO;
            BigDecimal vlrISS = BigDecimal.ZERO;
            BigDecimal vlrINSS = BigDecimal.ZERO;
            final FinalWrapper<BigDecimal> impostos = new FinalWrapper<BigDecimal>();
            final FinalWrapper<BigDecimal> outrosImpostos = new FinalWrapper<BigDecimal>();
            BigDecimal result;
            // The values are compared with String.equals, so a flag stored as anything but the
            // string "1" leaves the fine or interest at zero.
            if ("1".equals(campos.get("col_TIPMULTA"))) {
                vlrMulta = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRMULTA"));
            }
            if ("1".equals(campos.get("col_TIPJURO"))) {
                vlrJuro = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRJURO"));
            }
            // Withheld taxes are subtracted only when their flag is "S"; otherwise they do not
            // affect the result.
            if ("S".equals(campos.get("col_IRFRETIDO"))) {
                vlrIRF = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRIRF"));
            }
            if ("S".equals(campos.get("col_ISSRETIDO"))) {
                vlrISS = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRISS"));
            }
            if ("S".equals(campos.get("col_INSSRETIDO"))) {
                vlrINSS = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRINSS"));
            }
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            // Preset to zero so the sum stays defined if the query returns no row.
            impostos.setWrapperReference(BigDecimal.ZERO);
            jdbc.doWithCachedStatement("CamposCalculadosFinanceiro.VLRLIQUIDO.queValorImpostos", CamposCalculadosFinanceiro.queValorImpostos, new Worker() {
                public void doWork(Object workContext) throws Exception {
                    PreparedStatement pstm = (PreparedStatement) workContext;
                    pstm.setBigDecimal(1, (BigDecimal) campos.get("col_NUFIN"));
                    ResultSet rset = pstm.executeQuery();

                    if (rset.next()) {
                        // A NULL sum, as when the title has no tax rows, is turned into zero here.
                        impostos.setWrapperReference(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1)));
                    }

                    rset.close();
                }
            });
            outrosImpostos.setWrapperReference(BigDecimal.ZERO);
            jdbc.doWithCachedStatement("CamposCalculadosFinanceiro.VLRLIQUIDO.queValorOutrosImpostos", CamposCalculadosFinanceiro.queValorOutrosImpostos, new Worker() {
                public void doWork(Object workContext) throws Exception {
                    PreparedStatement pstm = (PreparedStatement) workContext;
                    pstm.setBigDecimal(1, (BigDecimal) campos.get("col_NUFIN"));
                    ResultSet rset = pstm.executeQuery();

                    if (rset.next()) {
                        outrosImpostos.setWrapperReference(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1)));
                    }

                    rset.close();
                }
            });
            // Worked example: VLRDESDOB 100, fine 2 with TIPMULTA "1", discount 5, withheld ISS 3,
            // tax sum -4, all else zero gives 100 + 2 - 5 - 3 - 4 = 90.
            result = vlrDesdob.add(vlrMulta).add(vlrJuro).add(BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_DESPCART"))).add(BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRVENDOR")))
                    .subtract(BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRDESC"))).subtract(vlrIRF).subtract(vlrISS).subtract(vlrINSS).subtract(BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_CARTAODESC")))
                    .add((BigDecimal) impostos.getWrapperReference()).add((BigDecimal) outrosImpostos.getWrapperReference())
                    .add(BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRMULTANEGOC"))).add(BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRJURONEGOC"))).subtract(BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRMULTALIB")))
                    .subtract(BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRJUROLIB"))).add(BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_VLRVARCAMBIAL")));
            // The sign follows RECDESP: a revenue gives 90, an expense -90. A missing RECDESP
            // turns the result into zero.
            return result.multiply(BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_RECDESP")));
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns null without touching the database unless the title has both a settlement date and a
     * bank movement number.
     */
    public static String getCtaBcoBaixa(final Map campos) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            if (campos.get("col_DHBAIXA") != null && campos.get("col_NUBCO") != null) {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();
                final FinalWrapper<String> conta = new FinalWrapper<String>();
                jdbc.doWithCachedStatement("CamposCalculadosFinanceiro.CTABCOBAIXA.queCtaBcoBaixa", CamposCalculadosFinanceiro.queCtaBcoBaixa, new Worker() {
                    public void doWork(Object workContext) throws Exception {
                        PreparedStatement pstm = (PreparedStatement) workContext;
                        pstm.setBigDecimal(1, (BigDecimal) campos.get("col_NUBCO"));
                        ResultSet rset = pstm.executeQuery();

                        if (rset.next()) {
                            // Produces text such as "Cód.Conta: 12 - Descrição: Caixa". With no
                            // matching row the wrapper is never set.
                            conta.setWrapperReference(new StringBuilder().append("Cód.Conta: ").append(rset.getString(1)).append(" - ").append("Descrição: ").append(rset.getString(2)).toString());
                        }

                        rset.close();
                    }
                });
                return (String) conta.getWrapperReference();
            } else {
                return null;
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
