package br.com.meldaria.jape.vo;

/**
 * Stands in for the data layer's manager of value objects: copies one row's fields into another
 * value object, and gives a typed value object over an empty row that belongs to no entity, for
 * data the code assembles itself.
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

	/** An empty value object seen through the interface (getters and setters of its fields). */
	public Object getValueObjectProxy(Class<?> type) {
		return new DynamicVOImpl(type.getSimpleName()).wrapInterface(type);
	}

	/** A copy of each value object (its fields and key), in the same order. */
	public java.util.Collection<DynamicVO> cloneValueObjectCollection(java.util.Collection<?> vos) {
		java.util.Collection<DynamicVO> clones = new java.util.ArrayList<DynamicVO>();
		for (Object vo : vos) {
			clones.add(((DynamicVO) vo).buildClone());
		}
		return clones;
	}
}
