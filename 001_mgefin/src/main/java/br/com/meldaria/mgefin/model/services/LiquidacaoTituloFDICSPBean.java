/*
 * Settles FDIC titles from the request's "parametros" element. Inside one JapeSession,
 * TituloFDICHelper settles revenue titles first and then expense titles. An empty "result" element
 * is then added to the response. Any failure marks the EJB transaction for rollback and is
 * rethrown as MGEModelException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.mgefin.model.helper.TituloFDICHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class LiquidacaoTituloFDICSPBean implements SessionBean {
	private SessionContext context;

	public void baixaTitulos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			TituloFDICHelper tituloHelper = new TituloFDICHelper();
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			// Both steps read the same element and run in the same call, so an exception in either
			// one goes through the same rollback path.
			tituloHelper.baixaTitulosReceita(parametros);
			tituloHelper.baixaTitulosDespesa(parametros);

			Element result = new Element("result");
			ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Needs setSessionContext to have run already, since context is used here.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
