package br.com.meldaria.jape.event;

/**
 * Stands in for the data layer's persistence listener: the callbacks the entity facade makes
 * around the writes of an entity's rows (listeners named in the entity dictionary,
 * "Entity.persistence"), each doing nothing until a listener overrides it.
 */
public class PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
	}

	public void afterDelete(PersistenceEvent event) throws Exception {
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
	}
}
