// Stands in for the platform's extension API: the query runner handed to a programmed action.
package br.com.meldaria.extensions.actionbutton;

public interface QueryExecutor {
}
