// Stands in for the platform's service registry. Plain stand-in: no platform service (such as
// formatted report printing) is rebuilt, so a lookup answers that the named service is absent.
package br.com.meldaria.modelcore;

public final class PlatformServiceFactory {
	private static final PlatformServiceFactory INSTANCE = new PlatformServiceFactory();

	public static PlatformServiceFactory getInstance() {
		return INSTANCE;
	}

	public PlatformService lookupService(String name) {
		throw new IllegalStateException("Serviço da plataforma indisponível: " + name);
	}
}
