/*
 * A local EJB home that creates the job's local object. Callers can look it up by the
 * java:comp/env COMP_NAME or by the short JNDI_NAME.
 */
package br.com.meldaria.mgefin.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AgendadorCalculoJuroMultaJobLocalHome extends EJBLocalHome
{

	public static final String COMP_NAME = "java:comp/env/ejb/AgendadorCalculoJuroMultaJobLocal";
    public static final String JNDI_NAME = "AgendadorCalculoJuroMultaJobLocal";

    /**
     * Takes no arguments, unlike the remote facade homes, which require AuthenticationInfo.
     */
    public abstract AgendadorCalculoJuroMultaJobLocal create() throws CreateException;

}
