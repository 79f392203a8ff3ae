package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

/**
 * Stands in for the business core's factory of the data layer's entity facade.
 */
public final class EntityFacadeFactory {

	private static final EntityFacade DWF = new EntityFacade();

	private EntityFacadeFactory() {
	}

	public static EntityFacade getDWFFacade() {
		return DWF;
	}

	/** The platform core's facade: the same rows, its data dictionary entities ("dd.") included. */
	public static EntityFacade getCoreFacade() {
		return DWF;
	}
}
