// Stands in for the platform's extension API: a Java action that the collection ruler runs.
package br.com.meldaria.extensions.reguacobranca;

public interface AcaoReguaCobranca {
	void execute(ContextoRegua ctx) throws Exception;
}
