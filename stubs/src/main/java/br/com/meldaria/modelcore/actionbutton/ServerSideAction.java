// Stands in for the platform's server-side action support: its query runner over an EasySQL.
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.jape.sql.EasySQL;

public final class ServerSideAction {
	private ServerSideAction() {
	}

	public static class QueryExecutorImpl implements QueryExecutor {
		private final EasySQL query;

		public QueryExecutorImpl(EasySQL query) {
			this.query = query;
		}
	}
}
