package br.com.meldaria.ws;

/**
 * Stands in for the service layer's cancelled service: the service stopped to ask the user (its
 * client events are in the response) and changed nothing. Unchecked, as a helper raises it from
 * any method.
 */
public class ServiceCanceledException extends RuntimeException {

	public ServiceCanceledException() {
		super("Serviço cancelado: aguardando confirmação do usuário.");
	}
}
