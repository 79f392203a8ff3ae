package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;

import host.Database;
import host.EntityDictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the data layer's data access object of one entity: its name and metadata; a filter
 * expression compiled into SQL, either for a caller's own query (the entity's fields, "this.X" or
 * "Entity.X", addressed by its table; a relation, "Relation.X", by the alias the caller gives it,
 * which its query already joins) or over the entity's table as "this"; its fields and the
 * description of its columns (their size, from the table); value objects made apart from any row,
 * completed with the entity's calculated fields or with its table's columns they lack; whether its
 * table (or view) has a column; and the JDBC access its callers (key generators) use.
 */
public class EntityDAO {

	private static final Pattern PREFIX = Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)\\.(?=[A-Za-z_])");

	private final EntityDictionary.Entity entity;

	public EntityDAO(String entityName) {
		this.entity = EntityDictionary.get(entityName);
	}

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

	public String getEntityName() {
		return entity.name;
	}

	/** The filter for the caller's query, relations named by the caller's aliases. */
	public CompiledCriteria buildCompiledCriteria(String criteria, Map<String, String> manualAlias, Object[] params) {
		Matcher m = PREFIX.matcher(criteria);
		StringBuffer where = new StringBuffer();
		while (m.find()) {
			String prefix = m.group(1);
			String alias = prefix;
			if (prefix.equals("this") || prefix.equals(entity.name)) {
				alias = entity.table;
			} else if (manualAlias != null && manualAlias.containsKey(prefix)) {
				alias = manualAlias.get(prefix);
			}
			m.appendReplacement(where, Matcher.quoteReplacement(alias + "."));
		}
		m.appendTail(where);
		return new CompiledCriteria(where.toString(), params == null ? new Object[0] : params, null);
	}

	/**
	 * The criteria, whose fields are named "Entity.FIELD" or "this.FIELD", as SQL over the alias
	 * "this", which the FROM part gives to the entity's table.
	 */
	public CompiledCriteria buildCompiledCriteria(String criteria, Object[] values) {
		return compile(criteria, values, " this");
	}

	private CompiledCriteria compile(String criteria, Object[] values, String from) {
		String sql = criteria == null ? "" : criteria.replaceAll("\\b" + entity.name + "\\.", "this.");
		return new CompiledCriteria(sql.trim().isEmpty() ? "1 = 1" : sql, values == null ? new Object[0] : values, from);
	}

	public SQLProvider getSQLProvider() {
		return new SQLProvider();
	}

	/** Sets on the value object, built outside this DAO, the entity's calculated fields. */
	public void populateDeattachedValueObject(DynamicVO vo, Object unused, boolean a, boolean b, boolean c, boolean d) throws Exception {
		EntityFacade.calculate(DynamicVOImpl.of(vo));
	}

	/** Gives the value object every column of the entity's table that it does not hold yet, empty. */
	public void populateDeattachedValueObject(DynamicVO vo, Object unused, boolean unusedFlag) throws Exception {
		for (String column : EntityFacade.columns(entity.table)) {
			if (!DynamicVOImpl.of(vo).getProperties().containsKey(column)) {
				vo.setProperty(column, null);
			}
		}
	}

	/** A JDBC access on the current transaction's connection. */
	public JdbcWrapper buildJdbcWrapper() {
		return new JdbcWrapper();
	}

	/** A compiled filter: its SQL, what it adds to the FROM (an alias, or nothing) and its parameters. */
	public static final class CompiledCriteria {
		private final String sql;
		private final Object[] values;
		private final String from;

		CompiledCriteria(String sql, Object[] values, String from) {
			this.sql = sql;
			this.values = values;
			this.from = from;
		}

		public String getSql() {
			return sql;
		}

		public String getWhere() {
			return sql;
		}

		public String getFrom() {
			return from;
		}

		public Object[] getValues() {
			return values;
		}

		public Collection<Object> getParams() {
			return Arrays.asList(values);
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

	/**
	 * The entity's SQL description: its table's columns, and its calculated fields that a view over
	 * its table computes.
	 */
	public final class SQLProvider {

		/**
		 * The table's columns, by name, each with its JDBC type; then each calculated field of the
		 * entity that is no column, with its SQL expression (an EntityPropertyDescriptor) when the
		 * last view of schema.sql that reads the table as "SELECT ALIAS.*, expression AS FIELD FROM
		 * TABLE ALIAS" computes it, the alias read as the table's name.
		 */
		@SuppressWarnings("unchecked")
		public <T> Map<String, T> getAllFieldsByName() throws Exception {
			Map<String, Object> fields = new LinkedHashMap<String, Object>();
			try (PreparedStatement st = Database.connection().prepareStatement("SELECT * FROM " + entity.table + " WHERE 1 = 0");
					ResultSet rs = st.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					fields.put(meta.getColumnName(i), meta.getColumnType(i));
				}
			}
			for (String item : entity.list("calculated")) {
				String field = item.split(":")[0].trim();
				String expression = fields.containsKey(field) ? null : viewExpression(field);
				if (expression != null) {
					fields.put(field, new EntityPropertyDescriptor(expression));
				}
			}
			return (Map<String, T>) fields;
		}

		private String viewExpression(String field) throws java.io.IOException {
			String schema;
			try (java.io.InputStream in = EntityDAO.class.getClassLoader().getResourceAsStream(Database.SCHEMA)) {
				schema = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			}
			Matcher m = Pattern.compile("(?i)CREATE OR REPLACE VIEW \\w+ AS\\s+SELECT (\\w+)\\.\\*,([^;]*?)\\bAS " + field + "\\s+FROM "
					+ entity.table + " \\1;").matcher(schema);
			String expression = null;
			while (m.find()) {
				expression = m.group(2).trim().replaceAll("\\b" + m.group(1) + "\\.", entity.table + ".");
			}
			return expression;
		}
	}

	/** True when the entity's table (or view) has a column of that name (exact name, any case). */
	public boolean columnExistsAtDatabase(String column) throws java.sql.SQLException {
		return EntityFacade.columns(entity.table).contains(column.toUpperCase());
	}

	/** As the three-argument form; the stand-in's criteria are always compiled for the entity's own query. */
	public CompiledCriteria buildCompiledCriteria(String criteria, Map<String, String> manualAlias, Object[] params, boolean useEntityAlias) {
		return buildCompiledCriteria(criteria, manualAlias, params);
	}

	/** The criteria over the entity's fields, without parameters; it adds nothing to the FROM. */
	public CompiledCriteria buildCompiledCriteria(String criteria) {
		return compile(criteria, null, null);
	}
}
