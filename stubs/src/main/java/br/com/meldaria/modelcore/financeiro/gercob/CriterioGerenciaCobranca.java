package br.com.meldaria.modelcore.financeiro.gercob;

import java.io.Serializable;

/**
 * Stands in for the business core's collection-management CriterioGerenciaCobranca; the built classes name only the
 * type so far.
 */
public class CriterioGerenciaCobranca implements Serializable {
}
