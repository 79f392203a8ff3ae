/*
 * Remote EJB interface whose four operations have matching methods in ConfiguracaoArquivoSPBean:
 * generating a text file, creating a layout from a bundled template, and importing or exporting a
 * layout as XML, each driven by a ServiceContext.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ConfiguracaoArquivoSP extends EJBObject {
	public abstract void downloadArquivo(ServiceContext ctx)
			throws Exception, RemoteException;

	public abstract void incluirLayoutPadrao(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void importarXML(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void exportarXML(ServiceContext ctx)
			throws Exception, RemoteException;
}
