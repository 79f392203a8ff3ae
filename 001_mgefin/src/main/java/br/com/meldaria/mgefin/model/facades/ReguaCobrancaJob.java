/*
 * On each trigger, opens a session that cannot time out and a JDBC session, makes a "SUP"
 * authentication and service context current, and runs ReguaCobrancaUtils.executaTarefaRegua. It
 * then queues an asynchronous task that deletes TGFTXE and TGFEXR history older than a configured
 * number of days. Exceptions are printed and not propagated out of onTime.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgefin.model.utils.ReguaCobrancaUtils;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class ReguaCobrancaJob implements ScheduledAction {

    /**
     * Static, so every instance of the job in the class loader shares it. Each cleanup call sets
     * it to today's date.
     */
    private static Timestamp lastExecution = null;

    @Override
    public void onTime(ScheduledActionContext scheduledActionContext) {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        try {

            hnd = JapeSession.open();
            // Turning off the timeout keeps a long run from losing its session partway through.
            hnd.setCanTimeout(false);
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // The authentication is made current before the service context and SPBeanUtils setup,
            // so the code run by executaTarefaRegua finds a current user.
            AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0);
            auth.makeCurrent();

            ServiceContext sctx = new ServiceContext(null);
            sctx.setAutentication(auth);
            sctx.makeCurrent();
            SPBeanUtils.setupContext(sctx);

            ReguaCobrancaUtils.executaTarefaRegua(jdbc, dwfFacade, null);
            limpaHistoricoAntigo();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            hnd = null;
            if (rs != null) try { rs.close(); } catch (SQLException e) {e.printStackTrace();}
        }
    }

    /**
     * Only queues the deletion. The task runs later under AsyncAction, outside this method's
     * session, so it gets its own JDBC wrapper and closes it itself.
     */
    private void limpaHistoricoAntigo() throws Exception{

        Timestamp hoje = new Timestamp(TimeUtils.getToday());
        long diffDays = 0;
        if(lastExecution != null) diffDays = TimeUtils.getDifference(lastExecution, hoje);

        if(diffDays != 0);

        lastExecution = hoje;

        AsyncAction.AsyncTask act = new AsyncAction.AsyncTask("Limpeza de histórico de cobrança antigo", true, true);
        act.setTaskBody(new Runnable() {
            @Override
            public void run() {
                NativeSql query = null;
                JdbcWrapper jdbc = null;
                try {
                    BigDecimal diasManter = (BigDecimal)MGECoreParameter.getParameter("br.com.meldaria.fin.reguacobranca.diashistoricocobranca");
                    // A null or zero parameter means 90 days, and a negative value is used by its
                    // absolute value. For example, -30 deletes history older than 30 days.
                    if(BigDecimal.ZERO.compareTo(BigDecimalUtil.getValueOrZero(diasManter)) == 0){
                        diasManter = new BigDecimal(90);
                    }

                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    query = new NativeSql(jdbc);

                    // TGFTXE rows go first, matched to their TGFEXR execution by CODREGUA and
                    // SEQEXEC. Their parents must still exist for the EXISTS clause to find them.
                    query.appendSql(" DELETE FROM TGFTXE WHERE ");
                    query.appendSql(" EXISTS( ");
                    query.appendSql("     SELECT 1 FROM TGFEXR E WHERE ");
                    query.appendSql("     TGFTXE.CODREGUA = E.CODREGUA ");
                    query.appendSql("     AND TGFTXE.SEQEXEC = E.SEQEXEC ");
                    query.appendSql("     AND diffdays(E.DHEXEC, dbdate()) > :DIAS ");
                    query.appendSql(" ) ");

                    query.setNamedParameter("DIAS", diasManter.abs());
                    query.executeUpdate();

                    // The first statement's resources are released before a new NativeSql is made
                    // on the same wrapper.
                    NativeSql.releaseResources(query);
                    query = new NativeSql(jdbc);

                    // Removes the executions themselves with the same day cutoff.
                    query.executeUpdate(" DELETE FROM TGFEXR WHERE diffdays(DHEXEC, dbdate()) > " + diasManter.abs().toString());
                } catch (Exception e) {
                    System.out.println("Task de limpeza não foi executada");
                    e.printStackTrace();
                } finally {
                    NativeSql.releaseResources(query);
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        });
        AsyncAction.addTask(act);
    }
}
