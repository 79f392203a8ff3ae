package br.com.meldaria.mgefin.model.services;

/** The card invoice rows (GeradorFaturaCartaoDados) for the job's and the listeners' tests. */
public final class GeradorFaturaCartaoDadosPublicos {

	public static final String[] LINHAS = GeradorFaturaCartaoDados.LINHAS;

	private GeradorFaturaCartaoDadosPublicos() {}
}
