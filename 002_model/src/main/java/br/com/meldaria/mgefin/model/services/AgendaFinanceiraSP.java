/*
 * Declares the remote interface of a session bean with nine operations, each taking only a
 * ServiceContext and returning void. Results reach callers only through that context, through side
 * effects, or as a thrown MGEModelException. Instances come from AgendaFinanceiraSPHome.create().
 * Every method also declares RemoteException because an EJBObject call may cross the network.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AgendaFinanceiraSP extends EJBObject {

	public void consultarApagar( ServiceContext ctx ) throws MGEModelException, RemoteException;

	public void consultarAreceber( ServiceContext ctx ) throws MGEModelException, RemoteException;

	public void consultarPagos( ServiceContext ctx ) throws MGEModelException, RemoteException;

	public void consultarProvisaoDespesas( ServiceContext ctx ) throws MGEModelException, RemoteException;

	public void consultarProvisaoReceitas( ServiceContext ctx ) throws MGEModelException, RemoteException;

	public void consultarRecebidos( ServiceContext ctx ) throws MGEModelException, RemoteException;

	public void getPreferencias( ServiceContext ctx ) throws MGEModelException, RemoteException;

	public void requisitarPreferencias( ServiceContext ctx ) throws MGEModelException, RemoteException;

	public void salvarPreferencias( ServiceContext ctx ) throws MGEModelException, RemoteException;

}
