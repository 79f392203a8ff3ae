/*
 * Session class over ImpressaoChequeSPBean that forwards activation, passivation,
 * setSessionContext and removal to the superclass. ejbCreate and unsetSessionContext have empty
 * bodies here and call nothing in the superclass.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ImpressaoChequeSPSession extends ImpressaoChequeSPBean
                               implements SessionBean {
  public void ejbActivate() throws EJBException, RemoteException {
    super.ejbActivate();
  }

  public void ejbPassivate() throws EJBException, RemoteException {
    super.ejbPassivate();
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException  {
    super.setSessionContext(ctx);
  }

  public void unsetSessionContext() {
  }

  public void ejbRemove() throws EJBException, RemoteException {
    super.ejbRemove();
  }

  /**
   * Declares CreateException but never throws it. Its empty body does not call a superclass
   * ejbCreate.
   */
  public void ejbCreate() throws CreateException {
  }
}
