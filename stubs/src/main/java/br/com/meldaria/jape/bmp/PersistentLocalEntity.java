package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;

/**
 * Stands in for the data layer's persistent entity: one row, found by its key, whose value object
 * is read and written back.
 */
public class PersistentLocalEntity {

	private final EntityFacade facade;
	private final DynamicVOImpl row;

	public PersistentLocalEntity(EntityFacade facade, DynamicVOImpl row) {
		this.facade = facade;
		this.row = row;
	}

	/** A copy of the row's fields. */
	public EntityVO getValueObject() throws PersistenceException {
		DynamicVOImpl copy = new DynamicVOImpl(row.getEntityName());
		copy.getProperties().putAll(row.getProperties());
		return copy;
	}

	/**
	 * Writes the value object's fields to the row; the value object, which the row then holds, gets
	 * its calculated fields computed anew. A refused write, or a persistence listener's checked
	 * error, is a persistence error.
	 */
	public void setValueObject(EntityVO vo) throws PersistenceException {
		try {
			facade.update(row, DynamicVOImpl.of(vo));
			EntityFacade.calculate(DynamicVOImpl.of(vo));
			row.getProperties().putAll(DynamicVOImpl.of(vo).getProperties());
		} catch (PersistenceException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			PersistenceException error = new PersistenceException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	public void remove() throws Exception {
		facade.remove(row);
	}

	/** The row's key (its entity's key columns). */
	public Object getPrimaryKey() {
		return row.getPrimaryKey();
	}
}
