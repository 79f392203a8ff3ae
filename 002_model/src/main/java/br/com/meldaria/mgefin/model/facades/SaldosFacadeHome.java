/*
 * A remote EJB home for SaldosFacade, located through JNDI_NAME or the component COMP_NAME.
 */
package br.com.meldaria.mgefin.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SaldosFacadeHome extends EJBHome {

    public static final String JNDI_NAME = "mge/financeiro/ejb/session/SaldosFacade";
    public static final String COMP_NAME = "java:comp/env/ejb/SaldosFacade";

    /**
     * Takes no AuthenticationInfo, unlike the MGEModelModule facade homes.
     */
    public abstract SaldosFacade create() throws CreateException, RemoteException;

}
