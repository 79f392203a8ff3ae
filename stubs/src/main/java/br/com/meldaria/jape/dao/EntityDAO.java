package br.com.meldaria.jape.dao;

import host.EntityDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the data layer's DAO of one entity: compiles a screen's filter expression over the
 * entity into SQL for a caller's own query. The entity's own fields ("this.X" or "Entity.X") are
 * addressed by the entity's table name; a relation ("Relation.X") by the alias the caller gives it
 * (manual aliases), which the caller's query already joins, so nothing is added to its FROM.
 */
public class EntityDAO {

	private static final Pattern PREFIX = Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)\\.(?=[A-Za-z_])");

	private final EntityDictionary.Entity entity;

	public EntityDAO(String entityName) {
		this.entity = EntityDictionary.get(entityName);
	}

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
		return new CompiledCriteria(where.toString(), params == null ? new ArrayList<Object>() : Arrays.asList(params));
	}

	/** A compiled filter: its condition, the tables it adds to the FROM (none here) and its parameters. */
	public static final class CompiledCriteria {
		private final String where;
		private final Collection<Object> params;

		CompiledCriteria(String where, Collection<Object> params) {
			this.where = where;
			this.params = params;
		}

		public String getFrom() {
			return null;
		}

		public String getWhere() {
			return where;
		}

		public Collection<Object> getParams() {
			return params;
		}
	}

	public String getEntityName() {
		return entity.name;
	}

	/** Whether the entity's table (or view) has that column in the database. */
	public boolean columnExistsAtDatabase(String column) throws java.sql.SQLException {
		try (java.sql.ResultSet rs = host.Database.connection().getMetaData().getColumns(null, null,
				entity.table.toUpperCase(), column.toUpperCase())) {
			return rs.next();
		}
	}
}
