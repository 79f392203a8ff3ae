package br.com.meldaria.ws;

/**
 * Stands in for the service layer's cancelled service: the service stopped to ask the user (its
 * client events are in the response) and changed nothing. Unchecked: callers throw it from methods
 * that declare nothing.
 */
public class ServiceCanceledException extends RuntimeException {

	public ServiceCanceledException() {
		super("Serviço cancelado: aguardando confirmação do usuário.");
	}
}
