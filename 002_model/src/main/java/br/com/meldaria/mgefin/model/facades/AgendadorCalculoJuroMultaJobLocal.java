/*
 * A local EJB view with a single onSchedule entry point, whose throws clause admits any Exception.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface AgendadorCalculoJuroMultaJobLocal extends EJBLocalObject
{

	public abstract void onSchedule() throws Exception, MGEModelException;

}
