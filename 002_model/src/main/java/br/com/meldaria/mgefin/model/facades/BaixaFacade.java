package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.mgefin.model.utils.DadosEstorno;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.math.BigDecimal;
import java.rmi.RemoteException;

/**
 * 
 *
 * Interface remota que tem por objetivo disponibilizar os métodos necessários
 * para realização da baixa de um título.
 *
 */
public interface BaixaFacade extends MGEModelModule {
    /**
     * 
     * Baixa de um título em aberto.
     * 
     * @param _parametroBaixa
     *            {@link DadosBaixa} Holder utilizado para transportar as informações necessárias
     *            para baixa do titulo
     * @throws MGEModelException
     */
    public abstract void baixarTitulo(DadosBaixa _parametroBaixa, BigDecimal _vlrAindaDevido) throws MGEModelException, RemoteException;

    /**
     * 
     * Estorno da baixa (parcial ou total) de um título.
     * 
     * @param ib
     *            {@link DadosEstorno} Holder utilizado para transportar as informações necessárias
     *            para desfazer os efeitos da baixa
     * @throws MGEModelException
     */
    public abstract void estornarTitulo(DadosEstorno ib) throws MGEModelException, RemoteException;

    /**
     * 
     * Monta os dados necessários para realizar a Baixa de um título.
     * 
     * @param codTitulo
     *            Identificador do título a ser baixado
     * @throws MGEModelException
     */
    public abstract DadosBaixa montaDadosBaixa(BigDecimal codTitulo) throws MGEModelException, RemoteException;

    // Metodos de inicializacao e controle
    /**
     * 
     * Metodo utilzado para realizar operacoes de inicicalizacao e controle
     * 
     * @throws RemoteException
     */
    public abstract void pingModule() throws RemoteException;

    public void teste() throws MGEModelException, RemoteException;

    /**
     * Like every method here, this is a remote call, so callers must handle RemoteException as
     * well as MGEModelException.
     */
    public void iniciaTiposTituloBaixaVDS(BigDecimal vlrDesdobramento) throws MGEModelException, RemoteException;

    /**
     * This takes no argument. The home creates the bean with an argument, which makes it stateful,
     * so call this on the same proxy that ran iniciaTiposTituloBaixaVDS to reach the same
     * instance.
     */
    public void resetaTiposTituloBaixaVDS() throws MGEModelException, RemoteException;
}
