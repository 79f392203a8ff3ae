/*
 * Remote interface for receivables anticipation: four operations, each taking a ServiceContext.
 * They report business failures as MGEModelException and remote call failures as RemoteException.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AntecipacaoRecebiveisSP extends EJBObject {
    
    public void antecipar(ServiceContext ctx) throws MGEModelException, RemoteException;
    
    public void desfazerLancamento(ServiceContext ctx) throws MGEModelException, RemoteException;
    
    public void estornarAntecipacao(ServiceContext ctx) throws MGEModelException, RemoteException;
    public void baixarAntecipacao(ServiceContext ctx) throws MGEModelException, RemoteException;
    
}
