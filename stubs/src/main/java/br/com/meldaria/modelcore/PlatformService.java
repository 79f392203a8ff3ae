// Stands in for the platform's named service: named inputs, then execute.
package br.com.meldaria.modelcore;

public interface PlatformService {
	void set(String name, Object value) throws Exception;

	void execute() throws Exception;
}
