package com.meldaria.util;

/**
 * Stands in for the platform's unit of work, handed a context object (a statement, for the JDBC
 * wrapper).
 */
public interface Worker {
	void doWork(Object workContext) throws Exception;
}
