/*
 * A remote MGEModelModule interface in which every method can fail with RemoteException and all
 * but pingModule also with MGEModelException. conciliarMovimentoBancario and
 * desconciliarMovimentoBancario take the same raw Collection of movements, and only the first also
 * takes a Timestamp.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.mgefin.model.utils.DadosDevolucaoCheque;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.util.DadosParcelamento;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

public interface FinanceiroFacade extends MGEModelModule
{
   /**
    * Returns a plain Object, so callers must cast it to whatever type the named parameter holds.
    */
   public Object getMGEFinParameter(String parameterName)throws MGEModelException, RemoteException;

   public void conciliarMovimentoBancario(Collection movimentos,
                                          Timestamp dtConciliacao)
                                   throws MGEModelException, RemoteException;

   public void desconciliarMovimentoBancario(Collection movimentos)
                                      throws MGEModelException, RemoteException;

   /**
    * Returns a raw Collection, so the interface does not fix the element type.
    */
   public Collection devolverCheque(DadosDevolucaoCheque dadosDevolucao)
                             throws MGEModelException, RemoteException;

   /**
    * Has the same signature as RenegociacaoFacade.parcelar: a DadosParcelamento plus a raw
    * Collection of titulos.
    */
   public void parcelar(DadosParcelamento dadosParcelamento, Collection titulos)
                 throws MGEModelException, RemoteException;

   public void pingModule() throws RemoteException;
}
