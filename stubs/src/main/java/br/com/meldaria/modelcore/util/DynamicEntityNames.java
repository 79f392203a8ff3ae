package br.com.meldaria.modelcore.util;

/**
 * Stands in for the platform's list of dynamic entity names that a bean may implement to name
 * entities; the built beans write the names themselves, so it holds none.
 */
public interface DynamicEntityNames {
}
