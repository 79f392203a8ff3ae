/*
 * Acts as the concrete session bean whose lifecycle callbacks all delegate to
 * FormacaoDuplicataSPBean. The service operations and the stored SessionContext therefore come
 * from the parent class. ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class FormacaoDuplicataSPSession extends FormacaoDuplicataSPBean implements SessionBean {

    public FormacaoDuplicataSPSession() {
    }

    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    /**
     * Delegating keeps the parent's context set, which the rollback in its catch blocks depends
     * on.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    public void ejbCreate() throws CreateException {
    }
}
