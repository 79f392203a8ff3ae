/*
 * Holds one partner contact: its code, mobile, e-mail and two boolean flags.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import java.math.BigDecimal;

class ContatoParceiro {
    BigDecimal codContato;
    String celular;
    String email;
    boolean responsavelCobranca;
    boolean recebeBoletoEmail;
}
