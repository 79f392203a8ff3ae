/*
 * Session-bean class whose activate, passivate, remove and set-context callbacks pass straight to
 * the same methods of RelFluxoCxMatrCuboExecutorBean, so all lifecycle behaviour comes from that
 * parent.
 */
package br.com.meldaria.mgefin.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RelFluxoCxMatrCuboExecutorSession extends RelFluxoCxMatrCuboExecutorBean implements SessionBean 
{

  @Override
  public void ejbActivate() throws EJBException, RemoteException 
  {
    super.ejbActivate();
  }

  @Override
  public void ejbPassivate() throws EJBException, RemoteException 
  {
    super.ejbPassivate();
  }

  @Override
  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
  {
    super.setSessionContext(ctx);
  }

  public void unsetSessionContext() 
  {
    
  }

  @Override
  public void ejbRemove() throws EJBException, RemoteException 
  {
    super.ejbRemove();
  }

}
