package br.com.meldaria.modelcore.financeiro.gercob;

import java.io.Serializable;

/**
 * Stands in for the business core's collection-management FiltroGerenciaCobranca; the built classes name only the
 * type so far.
 */
public class FiltroGerenciaCobranca implements Serializable {
}
