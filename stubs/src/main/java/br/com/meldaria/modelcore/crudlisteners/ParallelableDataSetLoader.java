package br.com.meldaria.modelcore.crudlisteners;

/**
 * Stands in for the platform's mark of a listener whose rows may be loaded page by page.
 */
public interface ParallelableDataSetLoader {
}
