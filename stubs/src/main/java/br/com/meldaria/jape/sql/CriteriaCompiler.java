package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;

import host.EntityDictionary;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the data layer's criteria compiler: turns a filter expression over an entity into a
 * finder whose WHERE names the entity's table, with the filter's parameters as its values. The
 * entity's fields, "this.COLUMN" or "Entity.COLUMN", become "TABLE.COLUMN"; "this.Relation.COLUMN",
 * for a relation the dictionary names on the entity, joins the related table under the relation's
 * name (an additional table of the finder), matched on the relation's columns (or constants); any
 * other prefix ("Relation.COLUMN") is left as the alias the caller's query already joins. The
 * finder's additional tables are an empty map when the expression joins none.
 */
public class CriteriaCompiler {

	private static final Pattern PATH = Pattern.compile("\\bthis\\.([A-Za-z_]\\w*)\\.([A-Za-z_]\\w*)");

	private final EntityDictionary.Entity entity;
	private final String expression;
	private String where;
	private final Map<String, String> tables = new LinkedHashMap<String, String>();

	public CriteriaCompiler(EntityDAO dao, String expression) {
		this.entity = EntityDictionary.get(dao.getEntityName());
		this.expression = expression;
	}

	public void compile() {
		tables.clear();
		StringBuilder joins = new StringBuilder();
		StringBuffer text = new StringBuffer();
		String normalized = expression.replaceAll("\\b" + Pattern.quote(entity.name) + "\\.(?=[A-Za-z_])", "this.");
		Matcher path = PATH.matcher(normalized);
		while (path.find()) {
			String relation = path.group(1);
			String option = entity.option(relation);
			if (option == null) {
				path.appendReplacement(text, Matcher.quoteReplacement(path.group()));
				continue;
			}
			if (!tables.containsKey(relation)) {
				String[] parts = option.split(";");
				tables.put(relation, EntityDictionary.get(parts[0].trim()).table);
				for (String column : parts[1].split(",")) {
					// COLUMN, or COLUMN=OTHERCOLUMN, or a constant 'TEXT'=OTHERCOLUMN or NUMBER=OTHERCOLUMN.
					String[] pair = column.split("=");
					String mine = pair[0].trim();
					boolean constant = mine.startsWith("'") || Character.isDigit(mine.charAt(0));
					joins.append(relation).append('.').append(pair[pair.length - 1].trim()).append(" = ")
							.append(constant ? mine : entity.table + "." + mine).append(" AND ");
				}
			}
			path.appendReplacement(text, Matcher.quoteReplacement(relation + "." + path.group(2)));
		}
		path.appendTail(text);
		String compiled = text.toString().replaceAll("\\bthis\\.", Matcher.quoteReplacement(entity.table + "."));
		where = joins.length() == 0 ? compiled : joins + "(" + compiled + ")";
	}

	/**
	 * A finder of the entity with the compiled clause (compiled now if it was not yet), its values and
	 * the tables it joins; the second argument (an order) no caller fills.
	 */
	public FinderWrapper buildFinder(Object[] values, Object unused) {
		if (where == null) {
			compile();
		}
		FinderWrapper finder = new FinderWrapper(entity.name, where, values);
		finder.setAdditionalTables(new LinkedHashMap<String, String>(tables));
		return finder;
	}
}
