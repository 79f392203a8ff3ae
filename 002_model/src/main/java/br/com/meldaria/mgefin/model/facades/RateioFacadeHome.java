/*
 * A remote EJB home for RateioFacade, located by JNDI_NAME or by COMP_NAME in the component
 * environment.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RateioFacadeHome extends EJBHome {
    
    public static final String JNDI_NAME = "mge/financeiro/ejb/session/RateioFacadeBean";
    public static final String COMP_NAME = "java:comp/env/ejb/RateioFacade";
    
    /**
     * Needs the caller's AuthenticationInfo to create each facade.
     */
    public RateioFacade create(AuthenticationInfo authInfo) throws CreateException, RemoteException;
    
}
