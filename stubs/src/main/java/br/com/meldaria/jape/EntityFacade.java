package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;

import host.Database;
import host.EntityDictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ejb.FinderException;

/**
 * Stands in for the data layer's entity facade: rows addressed by entity name through the entity
 * dictionary, read, found, created and updated over the current transaction's connection.
 */
public class EntityFacade {

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	/** The value object of the row with that key (one value, or an array for a composite key). */
	public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object primaryKey) throws Exception {
		return findRow(entityName, primaryKey);
	}

	/** The same, seen through a typed value object interface. */
	public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object primaryKey, Class<?> type) throws Exception {
		return findRow(entityName, primaryKey).wrapInterface(type);
	}

	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object primaryKey) throws Exception {
		return new PersistentLocalEntity(this, findRow(entityName, primaryKey));
	}

	public Collection<DynamicVO> findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(finder.getEntityName());
		return query(entity, "SELECT this.* FROM " + entity.table + " this" + where(finder),
				Arrays.asList(finder.getParameters()));
	}

	/** The persistent entities of the rows the finder selects. */
	public Collection<PersistentLocalEntity> findByDynamicFinder(FinderWrapper finder) throws Exception {
		List<PersistentLocalEntity> entities = new ArrayList<PersistentLocalEntity>();
		for (DynamicVO row : findByDynamicFinderAsVO(finder)) {
			entities.add(new PersistentLocalEntity(this, (DynamicVOImpl) row));
		}
		return entities;
	}

	/** Deletes the rows the finder selects; answers how many went. */
	public int removeByCriteria(FinderWrapper finder) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(finder.getEntityName());
		return execute("DELETE FROM " + entity.table + " this" + where(finder), Arrays.asList(finder.getParameters()));
	}

	/**
	 * The row of the entity that the relation names ("Entity.Relation = Other; COLUMNS"), matched
	 * on those columns; where the other entity's key has more columns, the row with their highest
	 * values. Null when a column is empty or no row matches.
	 */
	public DynamicVO findRelated(DynamicVOImpl row, String relation) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(row.getEntityName());
		String[] parts = entity.option(relation).split(";");
		EntityDictionary.Entity other = EntityDictionary.get(parts[0].trim());
		StringBuilder sql = new StringBuilder("SELECT this.* FROM " + other.table + " this WHERE 1 = 1");
		List<Object> params = new ArrayList<Object>();
		for (String col : parts[1].split(",")) {
			Object value = row.getProperty(col.trim());
			if (value == null) {
				return null;
			}
			sql.append(" AND this.").append(col.trim()).append(" = ?");
			params.add(value);
		}
		StringBuilder order = new StringBuilder();
		for (String key : other.keys) {
			order.append(order.length() == 0 ? " ORDER BY " : ", ").append("this.").append(key).append(" DESC");
		}
		List<DynamicVO> rows = query(other, sql.toString() + order, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static String where(FinderWrapper finder) {
		String where = finder.getWhere();
		return where == null || where.trim().isEmpty() ? "" : " WHERE " + where;
	}

	/** An empty value object of the entity; the columns left unset take their defaults on insert. */
	public EntityVO getDefaultValueObjectInstance(String entityName) {
		EntityDictionary.get(entityName);
		return new DynamicVOImpl(entityName);
	}

	public EntityVO getDefaultValueObjectInstance(String entityName, Class<?> type) {
		return ((DynamicVOImpl) getDefaultValueObjectInstance(entityName)).wrapInterface(type);
	}

	public PersistentLocalEntity createEntity(String entityName, EntityVO vo) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(entityName);
		Map<String, Object> values = DynamicVOImpl.of(vo).getProperties();
		// A one-column key that the value object left empty takes the next number.
		if (entity.keys.size() == 1 && values.get(entity.keys.get(0)) == null) {
			String col = entity.keys.get(0);
			try (PreparedStatement st = Database.connection().prepareStatement("SELECT NVL(MAX(" + col + "), 0) + 1 FROM " + entity.table);
					ResultSet rs = st.executeQuery()) {
				rs.next();
				values.put(col, rs.getBigDecimal(1));
			}
		}
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String col : values.keySet()) {
			cols.append(cols.length() == 0 ? "" : ", ").append(col);
			marks.append(marks.length() == 0 ? "?" : ", ?");
		}
		execute("INSERT INTO " + entity.table + " (" + cols + ") VALUES (" + marks + ")", new ArrayList<Object>(values.values()));
		List<Object> key = new ArrayList<Object>();
		for (String col : entity.keys) {
			key.add(values.get(col));
		}
		DynamicVOImpl row = new DynamicVOImpl(entityName);
		row.getProperties().putAll(values);
		if (!key.contains(null)) {
			row = findRow(entityName, key.toArray());
		}
		return new PersistentLocalEntity(this, row);
	}

	/** Deletes the row by its key. */
	public void remove(DynamicVOImpl row) throws SQLException {
		EntityDictionary.Entity entity = EntityDictionary.get(row.getEntityName());
		StringBuilder where = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (String col : entity.keys) {
			where.append(where.length() == 0 ? "" : " AND ").append(col).append(" = ?");
			params.add(row.getProperty(col));
		}
		execute("DELETE FROM " + entity.table + " WHERE " + where, params);
	}

	/** Writes to the row the fields of vo that differ from it. */
	public void update(DynamicVOImpl row, DynamicVOImpl vo) throws SQLException {
		EntityDictionary.Entity entity = EntityDictionary.get(row.getEntityName());
		StringBuilder sets = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> field : vo.getProperties().entrySet()) {
			if (!Objects.equals(field.getValue(), row.getProperty(field.getKey()))) {
				sets.append(sets.length() == 0 ? "" : ", ").append(field.getKey()).append(" = ?");
				params.add(field.getValue());
			}
		}
		if (params.isEmpty()) {
			return;
		}
		StringBuilder where = new StringBuilder();
		for (String col : entity.keys) {
			where.append(where.length() == 0 ? "" : " AND ").append(col).append(" = ?");
			params.add(row.getProperty(col));
		}
		execute("UPDATE " + entity.table + " SET " + sets + " WHERE " + where, params);
	}

	private DynamicVOImpl findRow(String entityName, Object primaryKey) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(entityName);
		Object[] key = primaryKey instanceof Object[] ? (Object[]) primaryKey : new Object[] { primaryKey };
		if (key.length != entity.keys.size()) {
			throw new FinderException(entityName + ": a chave tem " + entity.keys.size() + " campo(s).");
		}
		StringBuilder where = new StringBuilder();
		for (String col : entity.keys) {
			where.append(where.length() == 0 ? "" : " AND ").append("this.").append(col).append(" = ?");
		}
		List<DynamicVO> rows = query(entity, "SELECT this.* FROM " + entity.table + " this WHERE " + where,
				Arrays.asList(key));
		if (rows.isEmpty()) {
			throw new FinderException(entityName + " não encontrado(a): " + Arrays.toString(key));
		}
		return (DynamicVOImpl) rows.get(0);
	}

	private List<DynamicVO> query(EntityDictionary.Entity entity, String sql, List<Object> params) throws SQLException {
		List<DynamicVO> rows = new ArrayList<DynamicVO>();
		try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				DynamicVOImpl row = newVO(entity);
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.setProperty(meta.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** A value object of the class the dictionary names for the entity (DynamicVOImpl by default). */
	private static DynamicVOImpl newVO(EntityDictionary.Entity entity) {
		String voClass = entity.option("vo");
		if (voClass == null) {
			return new DynamicVOImpl(entity.name);
		}
		try {
			return (DynamicVOImpl) Class.forName(voClass).getConstructor(String.class).newInstance(entity.name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private int execute(String sql, List<Object> params) throws SQLException {
		try (PreparedStatement st = prepare(sql, params)) {
			return st.executeUpdate();
		}
	}

	private PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
		PreparedStatement st = Database.connection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			st.setObject(i + 1, params.get(i));
		}
		return st;
	}

	/** The rows the finder selects, each seen through a typed value object interface. */
	public Collection<DynamicVO> findByDynamicFinderAsVO(FinderWrapper finder, Class<?> type) throws Exception {
		List<DynamicVO> rows = new ArrayList<DynamicVO>();
		for (DynamicVO row : findByDynamicFinderAsVO(finder)) {
			rows.add(row.wrapInterface(type));
		}
		return rows;
	}

	public br.com.meldaria.jape.dao.EntityDAO getDAOInstance(String entityName) {
		return new br.com.meldaria.jape.dao.EntityDAO(entityName);
	}

	/** The data source's description: its SQL dialect, Oracle (0) here. */
	public DSDescriptor getDSDescriptor() {
		return new DSDescriptor();
	}

	public static final class DSDescriptor {
		public int getDialect() {
			return JdbcWrapper.ORACLE;
		}
	}
}
