/*
 * Holds what one GNRE batch call needs: the endpoint URL, schema version, environment code, CNPJ,
 * batch number and receipt number. The constructor sets only these six fields; xmlSent, xml and
 * xmlComErroValidacao start as null.
 */
package br.com.meldaria.mgefin.model.gnre.webservice;

import java.math.BigDecimal;

/**
 * Classe que armazena informações para realizar a conexão e validação dos xmls.
 */
class GNREWebServiceInfo {

    String wsUrl;
    String versao;
    String tipoAmb;
    String cnpj;
    String xmlSent;
    String xml;
    BigDecimal numLoteGnre;
    String numeroRecibo;
    Boolean xmlComErroValidacao;

    public GNREWebServiceInfo(String wsUrl, String versao, String tipoAmb, String cnpj, BigDecimal numLoteGnre, String nroRecibo) {
        this.wsUrl = wsUrl;
        this.versao = versao;
        this.tipoAmb = tipoAmb;
        this.cnpj = cnpj;
        this.numLoteGnre = numLoteGnre;
        this.numeroRecibo = nroRecibo;
    }

}
