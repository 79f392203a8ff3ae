/*
 * A remote EJB home for RelFluxoCxSinCuboExecutor, found by the global JNDI_NAME or the component
 * COMP_NAME.
 */
package br.com.meldaria.mgefin.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RelFluxoCxSinCuboExecutorHome extends EJBHome {
    public static final String JNDI_NAME = "mge/mgefin/ejb/session/RelFluxoCxSinCuboExecutor";
    public static final String COMP_NAME = "java:comp/env/ejb/RelFluxoCxSinCuboExecutor";

    /**
     * Takes no AuthenticationInfo, unlike the MGEModelModule facade homes.
     */
    public RelFluxoCxSinCuboExecutor create() throws CreateException, RemoteException;
}
