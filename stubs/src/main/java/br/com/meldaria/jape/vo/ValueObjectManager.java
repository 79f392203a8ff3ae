package br.com.meldaria.jape.vo;

/**
 * Stands in for the data layer's value object manager: copies one row's fields into another value
 * object.
 */
public final class ValueObjectManager {

	private static final ValueObjectManager SINGLETON = new ValueObjectManager();

	private ValueObjectManager() {
	}

	public static ValueObjectManager getSingleton() {
		return SINGLETON;
	}

	/** Every field of the source, set on the target (typed views included). */
	public void copyValueObject(DynamicVO origem, DynamicVO destino) {
		DynamicVOImpl.of(destino).getProperties().putAll(DynamicVOImpl.of(origem).getProperties());
	}
}
