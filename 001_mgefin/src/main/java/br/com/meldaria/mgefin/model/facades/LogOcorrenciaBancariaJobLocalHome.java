/*
 * Local home used to create LogOcorrenciaBancariaJobLocal; COMP_NAME and JNDI_NAME are the names
 * it is looked up by.
 */
package br.com.meldaria.mgefin.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface LogOcorrenciaBancariaJobLocalHome extends EJBLocalHome {

	String COMP_NAME = "java:comp/env/ejb/LogOcorrenciaBancariaJobLocal";
	String JNDI_NAME = "LogOcorrenciaBancariaJobLocal";

	LogOcorrenciaBancariaJobLocal create() throws CreateException;
}
