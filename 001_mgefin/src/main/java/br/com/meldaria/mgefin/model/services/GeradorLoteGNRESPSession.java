/*
 * EJB session class that passes ejbActivate, ejbPassivate, setSessionContext and ejbRemove
 * unchanged to GeradorLoteGNRESPBean. Its own ejbCreate and unsetSessionContext are empty, so
 * creation adds no setup.
 */
package br.com.meldaria.mgefin.model.services;

public class GeradorLoteGNRESPSession extends
		GeradorLoteGNRESPBean implements javax.ejb.SessionBean {

	public void ejbActivate() throws javax.ejb.EJBException,
			java.rmi.RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws javax.ejb.EJBException,
			java.rmi.RemoteException {

		super.ejbPassivate();
	}

	public void setSessionContext(javax.ejb.SessionContext ctx)
			throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws javax.ejb.EJBException,
			java.rmi.RemoteException {
		super.ejbRemove();
	}

	public void ejbCreate() throws javax.ejb.CreateException {
	}

}
