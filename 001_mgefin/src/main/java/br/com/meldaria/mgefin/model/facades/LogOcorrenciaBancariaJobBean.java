package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Scheduled job that keeps the log of bank occurrences (TGFLOCB, one row per occurrence that a
 * bank return brought for a title) to the configured number of days: older rows are removed.
 */
public abstract class LogOcorrenciaBancariaJobBean implements SessionBean {

	private SessionContext ctx;

	public LogOcorrenciaBancariaJobBean() {
	}

	/**
	 * The configuration of the run: the days the log keeps, from the parameter, 90 when it is
	 * not set.
	 */
	public String getScheduleConfig() throws Exception {
		return "<config diasManter=\"" + getDiasManter() + "\"/>";
	}

	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			query = new NativeSql(jdbc);
			query.appendSql(" DELETE FROM TGFLOCB WHERE diffdays(DHOCOR, dbdate()) > :DIAS ");
			query.setNamedParameter("DIAS", new BigDecimal(getDiasManter()));
			query.executeUpdate();
		} catch (Exception e) {
			ctx.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private int getDiasManter() throws Exception {
		int dias = Math.abs(MGECoreParameter.getParameterAsInt("fin.dias.manter.log.ocorrencia.bancaria"));
		return dias == 0 ? 90 : dias;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
}
