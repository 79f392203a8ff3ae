/*
 * A remote EJB home for RenegociacaoFacade, located by JNDI_NAME or by the component-scoped
 * COMP_NAME.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RenegociacaoFacadeHome extends EJBHome
{
    public static final String JNDI_NAME = "mge/financeiro/ejb/session/RenegociacaoFacade";
    public static final String COMP_NAME = "java:comp/env/ejb/RenegociacaoFacade";

	/**
	 * Each create call needs the caller's AuthenticationInfo.
	 */
	public RenegociacaoFacade create(AuthenticationInfo authInfo) throws CreateException, RemoteException;
}
