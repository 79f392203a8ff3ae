/*
 * Declares an empty public class with no fields or methods.
 */
package br.com.meldaria.mgefin.model.resources;

public class GnreFiles {

}
