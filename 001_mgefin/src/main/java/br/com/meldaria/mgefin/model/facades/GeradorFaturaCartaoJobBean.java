/*
 * Scheduled job that generates credit-card invoices. onSchedule does nothing unless the
 * executa.job.fatura.cartao parameter is true, then reads the configured run hour through JDBC and
 * creates a next-execution record when none exists. When horaDeExecutar approves the hour, it
 * saves the next execution in a separate transaction. It then runs as user SUP with a current
 * AuthenticationInfo and ServiceContext, processes today's invoice titles and produces the invoice
 * file for printing. The finally block closes the JDBC and Jape sessions and unregisters both
 * contexts.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgefin.model.helper.GeradorFaturaCartaoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class GeradorFaturaCartaoJobBean implements SessionBean {

	
	private SessionContext ctx;
	
	public GeradorFaturaCartaoJobBean() {
	}
	
	public void onSchedule() throws Exception {
		
		// The parameter is unboxed from Boolean, so it must be defined. When it is false, no
		// session is opened.
		boolean executaJobFaturaCartao = (Boolean) MGECoreParameter.getParameter("executa.job.fatura.cartao");
		if (!executaJobFaturaCartao) {
			return;
		}
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ServiceContext sctx = new ServiceContext(null);
		try {
			
			hnd = JapeSession.open();
			// The session is tuned for a background batch: low priority, finder max rows set to -1
			// and no JDBC connection reuse.
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.setFindersMaxRows(-1);
			hnd.setReuseJDBCConnection(false);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = ( (EntityFacade) dwfEntityFacade).getJdbcWrapper();

			final String horaExec = GeradorFaturaCartaoHelper.getHoraConfig(jdbc);
			// Without the AGEFATCART configuration the job fails with FIN_E00049, whose message
			// names the screen where that parameter is set.
			if (horaExec == null) {
				throw (java.lang.Exception)SKError.registry(TSLevel.ERROR, "FIN_E00049", 
					new Exception("Favor configurar o parâmetro 'AGEFATCART' na tela: Financeiro » Rotinas » Operações de Crédito » Configuração da Fatura do Cartão"));
			}
			
			// Runs in its own transaction and writes a next-execution record only when none
			// exists, so repeated schedules do not overwrite one that is already stored.
			hnd.execWithTX(new JapeSession.TXBlock()  {
				
				public void doWithTx() throws java.lang.Exception {
					if (!GeradorFaturaCartaoHelper.existeProxFatCartao()) {
						GeradorFaturaCartaoHelper.salvarProximaExecucao(horaExec);
					}
				}
			});
			
			if (GeradorFaturaCartaoHelper.horaDeExecutar(horaExec)) {
				
				// The next execution is committed in its own transaction before processing starts,
				// so it persists even if the invoice generation below throws.
				hnd.execWithTX(new JapeSession.TXBlock()  {
					
					public void doWithTx() throws java.lang.Exception {
						GeradorFaturaCartaoHelper.salvarProximaExecucao(horaExec);
					}
				});
				
				// The job has no caller, so a SUP identity with zero IDs is made current for the
				// helper's work. Both registrations are undone in finally.
				AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
				authInfo.makeCurrent();
				sctx.setAutentication(authInfo);
				sctx.makeCurrent();
				
				GeradorFaturaCartaoHelper helper = new GeradorFaturaCartaoHelper();
				GeradorFaturaCartaoHelper.ConfigProcessaFatura configProcessaFatura = new GeradorFaturaCartaoHelper.ConfigProcessaFatura();
				// Uses today's date as the execution date and marks the run as automatic rather
				// than manual generation.
				configProcessaFatura.dtExecucao = new Timestamp(TimeUtils.getToday());
				helper.setConfigProcessaFatura(configProcessaFatura);
				helper.setGeracaoManual(false);
				helper.processaTitulosFatura();
				helper.geraArquivoFaturasGrafica();
			}
		} catch (java.lang.Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			sctx.unregistry();
			AuthenticationInfo.unregistry();
		}
	}
	
	/**
	 * Marks the container transaction rollback-only before rethrowing as MGEModelException.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		ctx.setRollbackOnly();
 		MGEModelException.throwMe(e);
	}
	
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
}
