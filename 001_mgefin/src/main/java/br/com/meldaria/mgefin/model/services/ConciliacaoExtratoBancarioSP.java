/*
 * Remote EJB interface with three bank-statement reconciliation operations. Each one takes a
 * ServiceContext for its request and response, and only importarExtratoOFX also declares
 * BusinessException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConciliacaoExtratoBancarioSP	extends EJBObject
{
	
	public abstract void importarExtratoOFX(ServiceContext ctx)	throws MGEModelException,BusinessException, RemoteException;

	public abstract void visualiarChequesDespesasBancario(ServiceContext ctx) throws MGEModelException,RemoteException;

	public abstract void conciliarChequesDespesasBancarios(ServiceContext ctx) throws MGEModelException,RemoteException;
	
}
