package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;

import java.util.HashMap;

/**
 * Stands in for the data layer's criteria compiler: a filter expression over an entity (its fields
 * as "this.X" or "Entity.X") compiled by the entity's DAO into a finder whose WHERE names the
 * entity's table, with the filter's parameters as its values. Relations are taken as the caller's
 * query already joins them, so the finder adds no tables.
 */
public class CriteriaCompiler {

	private final EntityDAO dao;
	private final String criteria;
	private EntityDAO.CompiledCriteria compiled;

	public CriteriaCompiler(EntityDAO dao, String criteria) {
		this.dao = dao;
		this.criteria = criteria;
	}

	public void compile() {
		compiled = dao.buildCompiledCriteria(criteria, null, null);
	}

	/** The compiled filter with these values; the second argument (an order) no caller fills. */
	public FinderWrapper buildFinder(Object[] values, String orderBy) {
		if (compiled == null) {
			compile();
		}
		FinderWrapper finder = new FinderWrapper(dao.getEntityName(), compiled.getWhere(), values);
		finder.setAdditionalTables(new HashMap<String, String>());
		return finder;
	}
}
