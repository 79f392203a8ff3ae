/*
 * A remote MGEModelModule interface built around titles. carregarTitulos and recalcularJurosMulta
 * both take a CriterioGerenciaCobranca. aplicarFiltro takes a FiltroGerenciaCobranca and returns a
 * raw Collection. registrarContato takes a RegistroContato. removerTitulos and
 * removerTitulosExceto take a raw Collection.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.gercob.CriterioGerenciaCobranca;
import br.com.meldaria.modelcore.financeiro.gercob.FiltroGerenciaCobranca;
import br.com.meldaria.modelcore.financeiro.gercob.RegistroContato;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.rmi.RemoteException;
import java.util.Collection;

public interface GerenciaCobrancaFacade extends MGEModelModule
{
	/**
	 * Returns nothing, so callers get results only through the other methods, such as
	 * aplicarFiltro.
	 */
	public abstract void carregarTitulos(CriterioGerenciaCobranca l_CriterioGerenciaCob) throws MGEModelException,RemoteException;
	
	/**
	 * The returned Collection is raw, so callers must cast its elements.
	 */
	public abstract Collection aplicarFiltro(FiltroGerenciaCobranca l_filtroCriterioGerenciaCob) throws MGEModelException,RemoteException;
	
    public abstract void registrarContato(RegistroContato l_RegistroContato) throws MGEModelException,RemoteException;
    
    public abstract void pingModule() throws RemoteException;
    
    public abstract void removerTitulos(Collection colTitulos) throws MGEModelException,RemoteException;
	
	/**
	 * Has the same parameter shape as removerTitulos, but a different name and operation.
	 */
	public abstract void removerTitulosExceto(Collection colTitulos) throws MGEModelException,RemoteException;

    public abstract void recalcularJurosMulta(CriterioGerenciaCobranca l_CriterioGerenciaCob) throws MGEModelException,RemoteException;

}
