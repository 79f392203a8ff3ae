/*
 * A remote MGEModelModule interface in which carregarRenegociacao and desfazerRenegociacao are
 * both keyed by a nuRenegociacao number.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.util.DadosParcelamento;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

public interface RenegociacaoFacade extends MGEModelModule
{
    public void carregarRenegociacao(BigDecimal nuRenegociacao) throws MGEModelException, RemoteException;

    /**
     * Takes a raw List, so the interface does not fix the element types.
     */
    public void incluirAlterarRenegociacao(List valores) throws MGEModelException, RemoteException;

    /**
     * Has the same signature as FinanceiroFacade.parcelar.
     */
    public void parcelar(DadosParcelamento dadosParcelamento, Collection titulos)throws MGEModelException, RemoteException;

    public void desfazerRenegociacao(BigDecimal nuRenegociacao) throws MGEModelException, RemoteException;
    
    public void pingModule() throws RemoteException;
}
