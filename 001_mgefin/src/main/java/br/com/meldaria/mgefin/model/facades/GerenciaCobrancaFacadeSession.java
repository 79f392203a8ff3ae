/*
 * Concrete session class for the collection facade: the activate, passivate, unset and remove
 * callbacks do nothing, and the session context is handed to GerenciaCobrancaFacadeBean.
 */
package br.com.meldaria.mgefin.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class GerenciaCobrancaFacadeSession extends GerenciaCobrancaFacadeBean implements SessionBean {

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() {
	}

}
