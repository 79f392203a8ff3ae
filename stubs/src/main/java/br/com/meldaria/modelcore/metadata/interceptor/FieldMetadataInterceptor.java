package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;

/**
 * Stands in for the platform's field metadata interceptor: called for each field of an entity
 * whose metadata is built.
 */
public interface FieldMetadataInterceptor {
	void interceptMetadata(FieldMetadata field) throws Exception;
}
