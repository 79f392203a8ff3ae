package br.com.meldaria.modelcore.impressao;

/**
 * Stands in for the platform's printing error of a document whose print model is not configured.
 * The stand-in's printing writes plain text documents and needs no model, so it never raises it.
 */
public class ModeloNaoEncontradoException extends Exception {
}
