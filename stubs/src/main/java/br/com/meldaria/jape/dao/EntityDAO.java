package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;

import host.Database;
import host.EntityDictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the data layer's data access object of one entity: its name, a criteria compiled
 * into SQL over its table (alias "this"), its fields, and detached value objects completed with the
 * entity's calculated fields.
 */
public class EntityDAO {

	private final EntityDictionary.Entity entity;

	public EntityDAO(String entityName) {
		this.entity = EntityDictionary.get(entityName);
	}

	public String getEntityName() {
		return entity.name;
	}

	/** The criteria, whose fields are named "Entity.FIELD" or "this.FIELD", as SQL over the alias "this". */
	public CompiledCriteria buildCompiledCriteria(String criteria, Object[] values) {
		String sql = criteria == null ? "" : criteria.replaceAll("\\b" + entity.name + "\\.", "this.");
		return new CompiledCriteria(sql.trim().isEmpty() ? "1 = 1" : sql, values == null ? new Object[0] : values);
	}

	public SQLProvider getSQLProvider() {
		return new SQLProvider();
	}

	/** Sets on the value object, built outside this DAO, the entity's calculated fields. */
	public void populateDeattachedValueObject(DynamicVO vo, Object unused, boolean a, boolean b, boolean c, boolean d) throws Exception {
		for (String item : entity.list("calculated")) {
			String[] parts = item.split(":");
			vo.setProperty(parts[0].trim(), EntityFacade.calculated(DynamicVOImpl.of(vo), parts[1].trim()));
		}
	}

	/** A criteria compiled for the entity's table: its SQL and the values of its parameters. */
	public static final class CompiledCriteria {
		private final String sql;
		private final Object[] values;

		CompiledCriteria(String sql, Object[] values) {
			this.sql = sql;
			this.values = values;
		}

		public String getSql() {
			return sql;
		}

		public Object[] getValues() {
			return values;
		}
	}

	/** The entity's SQL description: its table's columns. */
	public final class SQLProvider {

		/** The table's columns, by name, each with its JDBC type. */
		public Map<String, Integer> getAllFieldsByName() throws Exception {
			Map<String, Integer> fields = new LinkedHashMap<String, Integer>();
			try (PreparedStatement st = Database.connection().prepareStatement("SELECT * FROM " + entity.table + " WHERE 1 = 0");
					ResultSet rs = st.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					fields.put(meta.getColumnName(i), meta.getColumnType(i));
				}
			}
			return fields;
		}
	}
}
