package br.com.meldaria.sps.enumeration;

/**
 * Stands in for the print server's document types: what a printed document is.
 */
public enum DocType {
	CHEQUE
}
