/*
 * A local EJB view with one onSchedule entry point that may throw any Exception.
 */
package br.com.meldaria.mgefin.model.facades;

import javax.ejb.EJBLocalObject;

public interface GeradorFaturaCartaoJobLocal extends EJBLocalObject
{

	public abstract void onSchedule() throws Exception;

}
