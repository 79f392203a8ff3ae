/*
 * Concrete session bean for commission closing. Each lifecycle callback only delegates to
 * FechamentoComissaoSPBean, while ejbCreate and unsetSessionContext do nothing, so the service
 * operations and the stored SessionContext all come from the parent.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class FechamentoComissaoSPSession extends FechamentoComissaoSPBean implements SessionBean {
    public FechamentoComissaoSPSession() {
    }

    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    /**
     * Delegating here keeps the context in the parent's field, which both rollback paths read.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }
}
