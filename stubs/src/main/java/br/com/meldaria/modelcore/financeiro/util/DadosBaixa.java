package br.com.meldaria.modelcore.financeiro.util;

import java.io.Serializable;

/**
 * Stands in for the business core's DadosBaixa holder; the built classes name only the type so far.
 */
public class DadosBaixa implements Serializable {
}
