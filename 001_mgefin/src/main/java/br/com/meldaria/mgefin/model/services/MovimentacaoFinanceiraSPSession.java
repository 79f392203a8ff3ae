/*
 * Container subclass of MovimentacaoFinanceiraSPBean. Each lifecycle callback forwards to the
 * superclass, while ejbCreate and unsetSessionContext do nothing. This keeps the superclass's
 * handling of the context and the other lifecycle events unchanged.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class MovimentacaoFinanceiraSPSession extends MovimentacaoFinanceiraSPBean implements SessionBean {
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }
    public void unsetSessionContext() {
    }
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }
    public void ejbCreate() throws CreateException  {
    }

}
