/*
 * A remote MGEModelModule interface keyed by a nuNota number and a tipo string. getResultadoRateio
 * returns a ResultadoRateio, while carregarRateio and confirmarRateio return nothing. Each of the
 * three comes in two overloads, one adding a motivo string.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.mgefin.model.utils.ResultadoRateio;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.math.BigDecimal;
import java.rmi.RemoteException;

public interface RateioFacade extends MGEModelModule {
    
    public ResultadoRateio getResultadoRateio(BigDecimal nuNota, String tipo) throws MGEModelException, RemoteException;
    
    /**
     * Both overloads can be passed the same nuNota and tipo, and this one also takes a motivo
     * argument.
     */
    public ResultadoRateio getResultadoRateio(BigDecimal nuNota, String tipo, String motivo) throws MGEModelException, RemoteException;

    public void carregarRateio(BigDecimal nuNota, String tipo) throws MGEModelException, RemoteException;

    public void carregarRateio(BigDecimal nuNota, String tipo, String motivo) throws MGEModelException, RemoteException;

    /**
     * The motivo overload is declared first here, while the other pairs list it second. Overload
     * order has no effect on dispatch.
     */
    public void confirmarRateio(BigDecimal nuNota, String tipo, String motivo) throws MGEModelException, RemoteException;

    public void confirmarRateio(BigDecimal nuNota, String tipo) throws MGEModelException, RemoteException;

    /**
     * Declares only RemoteException.
     */
    public void pingModule() throws RemoteException;
    
}
