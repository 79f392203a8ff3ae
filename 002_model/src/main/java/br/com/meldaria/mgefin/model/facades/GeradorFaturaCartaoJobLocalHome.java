/*
 * A local EJB home for the job, found by COMP_NAME in the component environment or by the short
 * JNDI_NAME.
 */
package br.com.meldaria.mgefin.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface GeradorFaturaCartaoJobLocalHome extends EJBLocalHome
{

	public static final String COMP_NAME = "java:comp/env/ejb/GeradorFaturaCartaoJobLocal";
    public static final String JNDI_NAME = "GeradorFaturaCartaoJobLocal";

    /**
     * Takes no arguments and declares only CreateException, since local homes have no
     * RemoteException.
     */
    public abstract GeradorFaturaCartaoJobLocal create() throws CreateException;

}
