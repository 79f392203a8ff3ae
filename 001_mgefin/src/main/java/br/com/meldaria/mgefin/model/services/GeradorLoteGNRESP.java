/*
 * Remote EJB interface for five GNRE batch operations, each taking a ServiceContext. The first
 * three may throw any Exception, while gerarXMLGnre and importarGNRE declare MGEModelException,
 * and every method also declares RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

public interface GeradorLoteGNRESP extends javax.ejb.EJBObject {

	public void baixarXMLLote(ServiceContext ctx) throws Exception,
			java.rmi.RemoteException;

	public void enviarLoteGnreParaPortal(ServiceContext ctx) throws Exception,
			java.rmi.RemoteException;

	public void consultarStatusGnre(ServiceContext ctx) throws Exception,
			java.rmi.RemoteException;

	public void gerarXMLGnre(ServiceContext ctx) throws MGEModelException,
			java.rmi.RemoteException;

	public void importarGNRE(ServiceContext ctx) throws MGEModelException,
			java.rmi.RemoteException;

}
