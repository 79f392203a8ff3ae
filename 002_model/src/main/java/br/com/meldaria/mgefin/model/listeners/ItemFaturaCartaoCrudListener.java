/*
 * Fills four display-only columns of credit-card invoice items with data from the related
 * financial title and card record. The constructor registers those columns as stand-alone. For
 * each row, afterResult runs one parameterized join of TGFFIN and TGFCCR keyed by the row's NUFIN,
 * inside its own session and JDBC connection.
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

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ItemFaturaCartaoCrudListener extends CRUDServiceListenerAdapter {

    public ItemFaturaCartaoCrudListener() {
        // standAloneColumns comes from the adapter; these are the same four properties afterResult
        // sets on every row.
        standAloneColumns = new ArrayList<String>();
        standAloneColumns.add("NUMAUTORIZACAO");
        standAloneColumns.add("DTNEGOCIACAO");
        standAloneColumns.add("NOMENOCARTAO");
        standAloneColumns.add("NROCARTAO");

    }

    @Override
    public void afterResult(Collection result) throws Exception {

        JapeSession.SessionHandle hnd = null;
        DynamicVO iteFatCartaoVO;
        SimpleDateFormat sdfData = new SimpleDateFormat("dd/MM/yyyy");

        try {


            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            JdbcWrapper jdbc = null;
            NativeSql sql = null;

            try {

                jdbc = dwfFacade.getJdbcWrapper();
                jdbc.openSession();

                sql = new NativeSql(jdbc);
                // The statement is built once and reused for every row; only NUFIN is rebound each
                // time.
                sql.setReuseStatements(true);
                sql.appendSql(" SELECT   ");
                sql.appendSql(" FIN.DTNEG AS DTNEGOCIACAO, ");
                sql.appendSql(" FIN.NUMNOTA AS NUMAUTORIZACAO, ");
                sql.appendSql(" CCR.NOMENOCARTAO, ");
                sql.appendSql(" CCR.NROCARTAOMASC  ");
                sql.appendSql(" FROM TGFFIN FIN, TGFCCR CCR ");
                sql.appendSql(" WHERE FIN.NUFIN = :NUFIN AND FIN.NUCCR = CCR.NUCCR ");

                for (Iterator ite = result.iterator(); ite.hasNext();) {

                    iteFatCartaoVO = (DynamicVO) ite.next();

                    sql.setNamedParameter("NUFIN", iteFatCartaoVO.asBigDecimal("NUFIN"));
                    ResultSet rset = sql.executeQuery();
                    try {

                    // All four properties are reset to null first. Rows that are not of TIPO "C",
                    // or that have no matching title, still carry the keys, set to null.
                    iteFatCartaoVO.setAceptTransientProperties(true);
                    iteFatCartaoVO.setProperty("NUMAUTORIZACAO", null);
                    iteFatCartaoVO.setProperty("DTNEGOCIACAO", null);
                    iteFatCartaoVO.setProperty("NOMENOCARTAO", null);
                    iteFatCartaoVO.setProperty("NROCARTAO", null);

                    // Only the first matching row is read. The date is stored as dd/MM/yyyy text,
                    // and the card number comes from the masked column.
                    if (rset.next() && "C".equals(iteFatCartaoVO.asString("TIPO"))) {

                        iteFatCartaoVO.setProperty("NUMAUTORIZACAO", rset.getString("NUMAUTORIZACAO"));
                        iteFatCartaoVO.setProperty("DTNEGOCIACAO", sdfData.format(rset.getTimestamp("DTNEGOCIACAO")));;
                        iteFatCartaoVO.setProperty("NOMENOCARTAO", rset.getString("NOMENOCARTAO"));
                        iteFatCartaoVO.setProperty("NROCARTAO", rset.getString("NROCARTAOMASC"));
                    }

                    } finally {
                        // Each result set is closed before the next execution; the statement and
                        // connection are released only after the loop.
                        rset.close();
                    }

                }

            } finally {
                NativeSql.releaseResources(sql);
                JdbcWrapper.closeSession(jdbc);
            }

        } catch (Exception e) {
            // Any failure is rethrown through MGEModelException.throwMe, and the finally block
            // still closes the session.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }



}
