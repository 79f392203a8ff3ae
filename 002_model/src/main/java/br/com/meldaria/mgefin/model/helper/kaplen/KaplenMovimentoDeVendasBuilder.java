/*
 * Builder for sales-movement records: buildRecord ignores the passed fields and returns a new
 * KaplenMovimentoDeVendas on each call.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

public class KaplenMovimentoDeVendasBuilder extends KaplenBuilder<KaplenMovimentoDeVendas> {

    @Override
    protected KaplenMovimentoDeVendas buildRecord(String... record) {
        KaplenMovimentoDeVendas movimentoDeVendas = new KaplenMovimentoDeVendas();
        return movimentoDeVendas;  
    }

}
