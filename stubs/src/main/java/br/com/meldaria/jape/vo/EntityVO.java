package br.com.meldaria.jape.vo;

/**
 * Stands in for the data layer's value object of one entity row.
 */
public interface EntityVO {
}
