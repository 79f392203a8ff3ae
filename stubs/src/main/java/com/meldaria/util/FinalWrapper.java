package com.meldaria.util;

/**
 * Stands in for the platform's holder of a value that an anonymous class sets.
 */
public class FinalWrapper<T> {

	private T reference;

	public T getWrapperReference() {
		return reference;
	}

	public void setWrapperReference(T reference) {
		this.reference = reference;
	}
}
