/*
 * Declares an empty public class with no members.
 */
package br.com.meldaria.mgefin.model.helper;

public class KaplenHelper {
	
}
