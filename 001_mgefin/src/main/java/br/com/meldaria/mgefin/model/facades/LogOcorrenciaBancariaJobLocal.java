/*
 * Local EJB interface exposing a job's schedule configuration and its scheduled callback.
 */
package br.com.meldaria.mgefin.model.facades;

import javax.ejb.EJBLocalObject;

public interface LogOcorrenciaBancariaJobLocal extends EJBLocalObject {

	String getScheduleConfig() throws Exception;

	void onSchedule() throws Exception;

}
