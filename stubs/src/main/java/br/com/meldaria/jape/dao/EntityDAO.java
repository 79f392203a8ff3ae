package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;

import host.Database;
import host.EntityDictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * Stands in for the data layer's data access object of one entity: its metadata, the description
 * of its columns (their size, from the table) and the filling of a value object made apart from
 * any row.
 */
public class EntityDAO {

	private final EntityDictionary.Entity entity;

	public EntityDAO(EntityDictionary.Entity entity) {
		this.entity = entity;
	}

	public EntityMetaData getEntity() {
		return new EntityMetaData(entity.name);
	}

	/** The description of the column of that name. */
	public PropertyDescriptor getEntityPropertyDescriptorByPath(String column) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT " + column + " FROM " + entity.table + " WHERE 1 = 0");
				ResultSet rs = st.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			return new PropertyDescriptor(meta.getPrecision(1));
		}
	}

	/** Gives the value object every column of the entity's table that it does not hold yet, empty. */
	public void populateDeattachedValueObject(DynamicVO vo, Object unused, boolean unusedFlag) throws Exception {
		for (String column : EntityFacade.columns(entity.table)) {
			if (!br.com.meldaria.jape.vo.DynamicVOImpl.of(vo).getProperties().containsKey(column)) {
				vo.setProperty(column, null);
			}
		}
	}

	/** One column's description. */
	public static final class PropertyDescriptor {
		private final int size;

		PropertyDescriptor(int size) {
			this.size = size;
		}

		public PropertyDescriptor getColumnMetadata() {
			return this;
		}

		public int getColumnSize() {
			return size;
		}
	}
}
