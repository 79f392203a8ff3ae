/*
 * Concrete session class the container instantiates for the holding apportionment service; its
 * callbacks forward to RateioHoldingSPBean, so setSessionContext keeps the context used for
 * rollback.
 */
package br.com.meldaria.mgefin.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RateioHoldingSPSession extends RateioHoldingSPBean implements SessionBean
{

  public void ejbActivate() throws EJBException, RemoteException
  {
    super.ejbActivate();
  }

  public void ejbPassivate() throws EJBException, RemoteException
  {
    super.ejbPassivate();
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
  {
    super.setSessionContext(ctx);
  }

  /**
   * Has no counterpart in the bean and does nothing.
   */
  public void unsetSessionContext()
  {

  }

  public void ejbRemove() throws EJBException, RemoteException
  {
    super.ejbRemove();
  }

  public void ejbCreate() throws CreateException
  {

  }

}
