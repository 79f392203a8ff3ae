/*
 * Subclasses GeraCartaoSPBean, inheriting its service operations, and passes activation,
 * passivation, removal and session-context callbacks to the parent unchanged, so the parent's
 * stored SessionContext is still set.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class GeraCartaoSPSession extends GeraCartaoSPBean implements SessionBean {

    // **************************************************
    // Ciclo de Vida
    // **************************************************

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    /**
     * Does nothing, so the inherited SessionContext stays as it was.
     */
    public void unsetSessionContext() {

    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * Does nothing, so creation needs no setup before the inherited operations run.
     */
    public void ejbCreate() throws CreateException {

    }

}
