/*
 * Declares an empty public class with no fields, methods or constructors of its own.
 */
package br.com.meldaria.mgefin.model.resources;

public class QueryLoader {
}
