// Stands in for the platform's extension API: what the collection ruler hands a Java action.
package br.com.meldaria.extensions.reguacobranca;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.util.Collection;

public interface ContextoRegua {
	QueryExecutor getQuery();

	Object getParam(String nome);

	Object getParametroSistema(String nome);

	Collection<Registro> getTitulos();

	void logTitulo(BigDecimal nuFin, boolean sucesso, String msg);

	void logExecucao(String msg);
}
