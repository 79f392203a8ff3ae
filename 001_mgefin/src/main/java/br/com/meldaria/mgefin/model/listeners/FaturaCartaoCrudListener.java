/*
 * Fills in, after a card-invoice query returns its rows, transient totals (previous invoice,
 * purchases, interest, fines, adjustments, payments, renegotiation) and a status letter for each
 * row. The constructor lists these names in the inherited standAloneColumns field. afterResult
 * opens a Jape session and then a JDBC session, and builds two native statements once with
 * statement reuse. For each row it binds NUFTC to :FATURA and reads a per-type breakdown. It runs
 * a settlement query only when the breakdown has not already marked the row 'T'. Both sessions are
 * closed in finally blocks, and any exception is passed to MGEModelException.throwMe.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class FaturaCartaoCrudListener extends CRUDServiceListenerAdapter {

    public FaturaCartaoCrudListener() {
        // The names match the transient properties set on every row in afterResult; STATUS is
        // listed too, although it ends up holding a letter rather than a number.
        standAloneColumns = new ArrayList<>();
        standAloneColumns.add("FATANTERIOR");
        standAloneColumns.add("COMPRAS");
        standAloneColumns.add("JUROS");
        standAloneColumns.add("MULTA");
        standAloneColumns.add("AJUSTES");
        standAloneColumns.add("PAGAMENTOS");
        standAloneColumns.add("RENEGOCIACAO");
        standAloneColumns.add("STATUS");
    }


    @Override
    public void afterResult(Collection result)
            throws Exception {
        // Declared outside the try so the outer finally can close whatever session was opened,
        // after the inner finally has already closed the JDBC session.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            JdbcWrapper jdbc = null;
            try {
                jdbc = dwfFacade.getJdbcWrapper();
                jdbc.openSession();

                NativeSql sql = new NativeSql(jdbc);
                // The same statement runs once per result row with only :FATURA changing, so
                // reusing the prepared statement avoids preparing it again for each invoice.
                sql.setReuseStatements(true);

                // First branch (ORDEM 1) takes the 'F' items of invoices of the same partner whose
                // truncated reference date is the latest one strictly before this invoice's date.
                // It labels them FATANTERIOR. Only items whose financial record has no holder card
                // account pass, and the LEFT JOIN lets records with no card account at all pass as
                // well.
                sql.appendSql("  SELECT  ");
                sql.appendSql("  1 AS ORDEM,  ");
                sql.appendSql("  FC.NUFTC,  ");
                sql.appendSql("  IC.VLRTOTITEM,  ");
                sql.appendSql("  CASE WHEN TIPO='F' THEN 'FATANTERIOR' END AS TIPO  ");
                sql.appendSql("  FROM TGFFTC FC  ");
                sql.appendSql("  INNER JOIN TGFIFC IC ON(FC.NUFTC = IC.NUFTC)  ");
                sql.appendSql("  INNER JOIN TGFFIN FIN ON(FIN.NUFIN = IC.NUFIN)  ");
                sql.appendSql("  LEFT JOIN TGFCCR CCR ON(CCR.NUCCR = FIN.NUCCR)  ");
                sql.appendSql("  WHERE  ");
                sql.appendSql("  IC.TIPO = 'F'  AND  ");
                sql.appendSql("  FC.CODPARC = (SELECT F.CODPARC FROM TGFFTC F WHERE F.NUFTC = :FATURA)  ");
                sql.appendSql("  AND TRUNC(FC.DTREFERENCIA) = (  ");
                sql.appendSql("  SELECT  ");
                sql.appendSql("  MAX(TRUNC(F.DTREFERENCIA))  ");
                sql.appendSql("  FROM TGFFTC F  ");
                sql.appendSql("  WHERE  ");
                sql.appendSql("  F.CODPARC = (SELECT F2.CODPARC FROM TGFFTC F2 WHERE F2.NUFTC = :FATURA)  ");
                sql.appendSql("  AND F.DTREFERENCIA < (SELECT F2.DTREFERENCIA FROM TGFFTC F2 WHERE F2.NUFTC = :FATURA)  ");
                sql.appendSql("  )  ");
                sql.appendSql("  AND CCR.NUCCRTITULAR IS NULL  ");
                // Second branch groups this invoice's items by TIPO. Purchases get ORDEM 3 and the
                // others ORDEM 2. The sign is flipped for C, S, J, M, F and R and kept for P and
                // D, so two purchases of 100 and 50 yield one COMPRAS row of -150.
                sql.appendSql("  UNION ALL  ");
                sql.appendSql("  SELECT  ");
                sql.appendSql("  (CASE WHEN TIPO = 'C' THEN 3 ELSE 2 END) AS ORDEM, ");
                sql.appendSql("  FC.NUFTC,  ");
                sql.appendSql("  (CASE WHEN TIPO='C' THEN SUM(IC.VLRTOTITEM) * -1 ");
                sql.appendSql("  WHEN TIPO='P' THEN SUM(IC.VLRTOTITEM)  ");
                sql.appendSql("  WHEN TIPO='S' THEN SUM(IC.VLRTOTITEM) * -1  ");
                sql.appendSql("  WHEN TIPO='J' THEN SUM(IC.VLRTOTITEM) * -1  ");
                sql.appendSql("  WHEN TIPO='M' THEN SUM(IC.VLRTOTITEM) * -1  ");
                sql.appendSql("  WHEN TIPO='F' THEN SUM(IC.VLRTOTITEM) * -1  ");
                sql.appendSql("  WHEN TIPO='D' THEN SUM(IC.VLRTOTITEM)  ");
                sql.appendSql("  WHEN TIPO='R' THEN SUM(IC.VLRTOTITEM) * -1 ");
                sql.appendSql("  WHEN TIPO='F' THEN SUM(IC.VLRTOTITEM) * -1 ");
                sql.appendSql("  END) AS VLRTOTITEM,  ");
                sql.appendSql("  (CASE WHEN TIPO='C' THEN 'COMPRAS' ");
                sql.appendSql("  WHEN TIPO='P' THEN 'PAGAMENTOS'  ");
                sql.appendSql("  WHEN TIPO='S' THEN 'SALDO'  ");
                sql.appendSql("  WHEN TIPO='J' THEN 'JUROS'  ");
                sql.appendSql("  WHEN TIPO='M' THEN 'MULTA'  ");
                sql.appendSql("  WHEN TIPO='F' THEN 'FATURA'  ");
                sql.appendSql("  WHEN TIPO='D' THEN 'AJUSTES'  ");
                sql.appendSql("  WHEN TIPO='R' THEN 'RENEGOCIACAO' ");
                sql.appendSql("  WHEN TIPO='F' THEN 'FATURA' ");
                sql.appendSql("  END) AS TIPO  ");
                sql.appendSql("  FROM TGFFTC FC, TGFIFC IC,  TGFFIN FIN ");
                sql.appendSql("  WHERE  ");
                sql.appendSql("  FC.NUFTC = IC.NUFTC AND ");
                sql.appendSql("  IC.NUFIN = FIN.NUFIN AND  ");
                sql.appendSql("  FC.NUFTC = :FATURA ");
                sql.appendSql("  GROUP BY FC.NUFTC, TIPO ");
                // Sorting by ORDEM first puts previous-invoice rows before the per-type totals and
                // purchases last.
                sql.appendSql("  ORDER BY 1,2 ");
                // Sums VLRBAIXA, counting null as 0, over financial rows with RECDESP = 1 tied to
                // the invoice, next to the invoice's own 'F' item value. Grouping by VLRTOTITEM
                // yields one row per distinct 'F' value.
                NativeSql sqlStatus = new NativeSql(jdbc);
                sqlStatus.setReuseStatements(true);
                sqlStatus.appendSql("  SELECT SUM(nullValue(FIN.VLRBAIXA,0)) AS TOTBAIXA,IFC.NUFTC,IFC.VLRTOTITEM");
                sqlStatus.appendSql("  FROM TGFFIN FIN, TGFIFC IFC   ");
                sqlStatus.appendSql("  WHERE IFC.NUFTC = :FATURA AND FIN.NUFTC = IFC.NUFTC AND IFC.TIPO='F' AND FIN.RECDESP = 1 ");
                sqlStatus.appendSql("  GROUP BY IFC.NUFTC,IFC.VLRTOTITEM  ");

                Iterator ite = result.iterator();
                while (ite.hasNext()) {
                    DynamicVO fatCartaoVO = (DynamicVO) ite.next();
                    // The row's NUFTC feeds every :FATURA placeholder, including the three inside
                    // the previous-invoice subqueries.
                    sql.setNamedParameter("FATURA", fatCartaoVO.asBigDecimal("NUFTC"));

                    ResultSet rset = sql.executeQuery();

                    // Enabled before the setProperty calls below, which add names that are not
                    // among the row's queried columns.
                    fatCartaoVO.setAceptTransientProperties(true);
                    // Every total starts at zero, so an invoice with no matching items still shows
                    // 0 for each name.
                    fatCartaoVO.setProperty("FATANTERIOR", BigDecimal.ZERO);
                    fatCartaoVO.setProperty("COMPRAS", BigDecimal.ZERO);
                    fatCartaoVO.setProperty("JUROS", BigDecimal.ZERO);
                    fatCartaoVO.setProperty("MULTA", BigDecimal.ZERO);
                    fatCartaoVO.setProperty("AJUSTES", BigDecimal.ZERO);
                    fatCartaoVO.setProperty("PAGAMENTOS", BigDecimal.ZERO);
                    fatCartaoVO.setProperty("STATUS", BigDecimal.ZERO);
                    fatCartaoVO.setProperty("RENEGOCIACAO", BigDecimal.ZERO);

                    // Overwrites the numeric zero just set; 'A' stays unless the FATURA check or
                    // the settlement query sets 'T' or 'P'.
                    fatCartaoVO.setProperty("STATUS", "A");

                    while (rset.next()) {
                        if ("FATANTERIOR".equals(rset.getString("TIPO"))) {
                            // Previous-invoice rows are not grouped, so each item is added to the
                            // running total: items of 30 and 20 give 50. Most other types come
                            // from a single grouped row and simply overwrite their property.
                            fatCartaoVO.setProperty("FATANTERIOR", rset.getDouble("VLRTOTITEM") + fatCartaoVO.asDouble("FATANTERIOR"));
                        } else if ("COMPRAS".equals(rset.getString("TIPO"))) {
                            fatCartaoVO.setProperty("COMPRAS", rset.getDouble("VLRTOTITEM"));
                        } else if ("JUROS".equals(rset.getString("TIPO"))) {
                            fatCartaoVO.setProperty("JUROS", rset.getDouble("VLRTOTITEM"));
                        } else if ("MULTA".equals(rset.getString("TIPO"))) {
                            fatCartaoVO.setProperty("MULTA", rset.getDouble("VLRTOTITEM"));
                        } else if ("AJUSTES".equals(rset.getString("TIPO"))) {
                            fatCartaoVO.setProperty("AJUSTES", rset.getDouble("VLRTOTITEM"));
                        } else if ("PAGAMENTOS".equals(rset.getString("TIPO"))) {
                            // A null value becomes zero before it is added, so a missing amount
                            // cannot break the sum.
                            fatCartaoVO.setProperty("PAGAMENTOS",
                                    BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRTOTITEM")).add(fatCartaoVO.asBigDecimal("PAGAMENTOS")));
                        } else if ("RENEGOCIACAO".equals(rset.getString("TIPO"))) {
                            fatCartaoVO.setProperty("RENEGOCIACAO", rset.getDouble("VLRTOTITEM"));
                        } else if ("FATURA".equals(rset.getString("TIPO"))) {
                            // A grouped FATURA total of exactly zero marks the invoice 'T', which
                            // also skips the settlement query below.
                            if (rset.getDouble("VLRTOTITEM") == 0) {
                                fatCartaoVO.setProperty("STATUS", "T");
                            }
                        }
                    }

                    rset.close();
                    if (!"T".equals(fatCartaoVO.asString("STATUS"))) {
                        sqlStatus.setNamedParameter("FATURA", fatCartaoVO.asBigDecimal("NUFTC"));

                        ResultSet rsStatus = sqlStatus.executeQuery();
                        // Only the first row is read; with no 'F' item or no RECDESP = 1 title
                        // there is no row, and the status stays 'A'.
                        if (rsStatus.next()) {
                            // When isEmpty reports the paid total as empty the status stays 'A'.
                            // Otherwise, paid at least the item value gives 'T' (500 paid on 500),
                            // and paid less gives 'P' (200 paid on 500).
                            if (BigDecimalUtil.isEmpty(rsStatus.getBigDecimal("TOTBAIXA"))) {
                                fatCartaoVO.setProperty("STATUS", "A");
                            } else if (BigDecimalUtil.getValueOrZero(rsStatus.getBigDecimal("TOTBAIXA")).doubleValue() >= BigDecimalUtil.getValueOrZero(
                                    rsStatus.getBigDecimal("VLRTOTITEM")).doubleValue()) {
                                fatCartaoVO.setProperty("STATUS", "T");
                            } else if (BigDecimalUtil.getValueOrZero(rsStatus.getBigDecimal("TOTBAIXA")).doubleValue() < BigDecimalUtil.getValueOrZero(
                                    rsStatus.getBigDecimal("VLRTOTITEM")).doubleValue()) {
                                fatCartaoVO.setProperty("STATUS", "P");
                            }
                        }
                        rsStatus.close();
                    }
                }
            } finally {
                // Runs even when a query throws, so the JDBC session is released before the Jape
                // session.
                JdbcWrapper.closeSession(jdbc);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
}
