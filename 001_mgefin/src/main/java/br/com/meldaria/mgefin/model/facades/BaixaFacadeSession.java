/*
 * Concrete session bean over BaixaFacadeBean: its lifecycle callbacks are empty and
 * setSessionContext just defers to the parent, so all behaviour comes from the parent.
 */
package br.com.meldaria.mgefin.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class BaixaFacadeSession extends BaixaFacadeBean implements SessionBean {
    public void ejbActivate() { }

    public void ejbPassivate() { }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() { }

    public void ejbRemove() { }
}
