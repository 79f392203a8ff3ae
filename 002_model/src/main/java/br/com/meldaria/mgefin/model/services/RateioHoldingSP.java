/*
 * Remote EJB interface to generate or simulate a synthetic rateio; generation declares plain
 * Exception while simulation declares MGEModelException, so their callers need different catches.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RateioHoldingSP extends EJBObject 
{
	public void gerarRateioSintetico(ServiceContext ctx)throws Exception,RemoteException;
	public void simulaRateioSintetico(ServiceContext ctx)throws MGEModelException,RemoteException;
}
