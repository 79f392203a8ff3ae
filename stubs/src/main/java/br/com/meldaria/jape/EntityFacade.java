package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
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
import java.util.Set;

import javax.ejb.FinderException;

/**
 * Stands in for the data layer's entity facade: rows addressed by entity name through the entity
 * dictionary, read, found, created, updated and removed over the current transaction's connection;
 * only the columns of the entity's table are written, and each write is told to the persistence
 * listeners the dictionary registers on the entity ("Entity.persistence"); a row's related rows are
 * derived as the dictionary names them, and its calculated fields computed when the row is read.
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
		String order = finder.getOrderBy() == null ? "" : " ORDER BY " + finder.getOrderBy().replaceAll("\\b" + entity.name + "\\.", "this.");
		List<DynamicVO> rows = query(entity, "SELECT this.* FROM " + entity.table + " this" + where(finder, entity) + order,
				Arrays.asList(finder.getParameters()));
		return finder.getMaxResults() < 0 || rows.size() <= finder.getMaxResults() ? rows : rows.subList(0, finder.getMaxResults());
	}

	/** The persistent entities of the rows the finder selects. */
	public Collection findByDynamicFinder(FinderWrapper finder) throws Exception {
		List<PersistentLocalEntity> entities = new ArrayList<PersistentLocalEntity>();
		for (DynamicVO row : findByDynamicFinderAsVO(finder)) {
			entities.add(new PersistentLocalEntity(this, (DynamicVOImpl) row));
		}
		return entities;
	}

	/** Deletes the rows the finder selects, each then told to the entity's persistence listeners; answers how many went. */
	public int removeByCriteria(FinderWrapper finder) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(finder.getEntityName());
		Collection<DynamicVO> rows = findByDynamicFinderAsVO(finder);
		int count = execute("DELETE FROM " + entity.table + " this" + where(finder, entity), Arrays.asList(finder.getParameters()));
		for (DynamicVO row : rows) {
			for (PersistenceEventAdapter listener : persistenceListeners(entity)) {
				listener.afterDelete(new PersistenceEvent(row, null));
			}
		}
		return count;
	}

	/**
	 * The row of the entity that the relation names ("Entity.Relation = Other; COLUMNS"), matched
	 * on those columns (each COLUMN of both, COLUMN=OTHERCOLUMN, or a constant 'TEXT'=OTHERCOLUMN or
	 * NUMBER=OTHERCOLUMN); where the other entity's key has more columns, the row with their highest
	 * values. Null when a column is empty or no row matches.
	 */
	public DynamicVO findRelated(DynamicVOImpl row, String relation) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(row.getEntityName());
		String[] parts = entity.option(relation).split(";");
		EntityDictionary.Entity other = EntityDictionary.get(parts[0].trim());
		StringBuilder sql = new StringBuilder("SELECT this.* FROM " + other.table + " this WHERE 1 = 1");
		List<Object> params = new ArrayList<Object>();
		for (String col : parts[1].split(",")) {
			// COLUMN, or COLUMN=OTHERCOLUMN, or 'TEXT'=OTHERCOLUMN, or NUMBER=OTHERCOLUMN.
			String[] pair = col.split("=");
			String theirs = pair[pair.length - 1].trim();
			Object value = relationValue(row, pair[0].trim());
			if (value == null) {
				return null;
			}
			sql.append(" AND this.").append(theirs).append(" = ?");
			params.add(value);
		}
		StringBuilder order = new StringBuilder();
		for (String key : other.keys) {
			order.append(order.length() == 0 ? " ORDER BY " : ", ").append("this.").append(key).append(" DESC");
		}
		List<DynamicVO> rows = query(other, sql.toString() + order, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The value a relation's column spec gives from the row: a constant 'TEXT' or NUMBER, or the row's COLUMN. */
	private static Object relationValue(DynamicVOImpl row, String mine) throws Exception {
		return mine.startsWith("'") ? mine.substring(1, mine.length() - 1)
				: Character.isDigit(mine.charAt(0)) ? new java.math.BigDecimal(mine) : row.getProperty(mine);
	}

	/** The finder's filter over the entity's table as "this" (a field named "TABLE.X" or "Entity.X" becomes "this.X"). */
	private static String where(FinderWrapper finder, EntityDictionary.Entity entity) {
		String where = relatedFields(finder.getWhere(), entity);
		return where == null || where.trim().isEmpty() ? "" : " WHERE " + where.replaceAll("\\b" + entity.table + "\\.", "this.")
				.replaceAll("\\b" + java.util.regex.Pattern.quote(entity.name) + "\\.", "this.");
	}

	/** An empty value object of the entity; the columns left unset take their defaults on insert. */
	public EntityVO getDefaultValueObjectInstance(String entityName) {
		EntityDictionary.get(entityName);
		return new DynamicVOImpl(entityName);
	}

	public EntityVO getDefaultValueObjectInstance(String entityName, Class<?> type) {
		return ((DynamicVOImpl) getDefaultValueObjectInstance(entityName)).wrapInterface(type);
	}

	/**
	 * Inserts the value object's fields that are columns of the entity's table, around the
	 * entity's persistence listeners; a field holding a collection whose name is a relation of the
	 * entity ("Entity.Relation = Child; COLUMNS") becomes the child rows, linked by those columns.
	 */
	public PersistentLocalEntity createEntity(String entityName, EntityVO vo) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(entityName);
		for (PersistenceEventAdapter listener : persistenceListeners(entity)) {
			listener.beforeInsert(new PersistenceEvent(DynamicVOImpl.of(vo), null));
		}
		Map<String, Object> values = DynamicVOImpl.of(vo).getProperties();
		// A numeric last key column that the value object left empty takes the next number, counted
		// among the rows that share the other key columns (the whole table for a one-column key).
		String last = entity.keys.get(entity.keys.size() - 1);
		if (values.get(last) == null && numeric(entity.table, last)) {
			StringBuilder next = new StringBuilder("SELECT NVL(MAX(" + last + "), 0) + 1 FROM " + entity.table + " WHERE 1 = 1");
			List<Object> others = new ArrayList<Object>();
			for (String other : entity.keys.subList(0, entity.keys.size() - 1)) {
				next.append(" AND ").append(other).append(" = ?");
				others.add(values.get(other));
			}
			try (PreparedStatement st = prepare(next.toString(), others); ResultSet rs = st.executeQuery()) {
				rs.next();
				values.put(last, rs.getBigDecimal(1));
			}
		}
		fillKeyDefaults(entity, values);
		Set<String> columns = columns(entity.table);
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> field : values.entrySet()) {
			if (columns.contains(field.getKey())) {
				cols.append(cols.length() == 0 ? "" : ", ").append(field.getKey());
				marks.append(marks.length() == 0 ? "?" : ", ?");
				params.add(field.getValue());
			}
		}
		execute("INSERT INTO " + entity.table + " (" + cols + ") VALUES (" + marks + ")", params);
		List<Object> key = new ArrayList<Object>();
		for (String col : entity.keys) {
			key.add(values.get(col));
		}
		DynamicVOImpl row = new DynamicVOImpl(entityName);
		row.getProperties().putAll(values);
		row.getProperties().keySet().retainAll(columns);
		if (!key.contains(null)) {
			row = findRow(entityName, key.toArray());
		}
		for (Map.Entry<String, Object> field : values.entrySet()) {
			String relation = EntityDictionary.optionIgnoringCase(entityName, field.getKey());
			if (field.getValue() instanceof Collection && relation != null) {
				String[] parts = relation.split(";");
				for (Object child : (Collection<?>) field.getValue()) {
					for (String col : parts[1].split(",")) {
						String[] pair = col.split("=");
						DynamicVOImpl.of(child).setProperty(pair[pair.length - 1].trim(), relationValue(row, pair[0].trim()));
					}
					createEntity(parts[0].trim(), (EntityVO) child);
				}
			}
		}
		for (PersistenceEventAdapter listener : persistenceListeners(entity)) {
			listener.afterInsert(new PersistenceEvent(DynamicVOImpl.of(vo), null));
		}
		return new PersistentLocalEntity(this, row);
	}

	/** Deletes the row by its key. */
	public void remove(DynamicVOImpl row) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(row.getEntityName());
		StringBuilder where = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (String col : entity.keys) {
			where.append(where.length() == 0 ? "" : " AND ").append(col).append(" = ?");
			params.add(row.getProperty(col));
		}
		execute("DELETE FROM " + entity.table + " WHERE " + where, params);
		for (PersistenceEventAdapter listener : persistenceListeners(entity)) {
			listener.afterDelete(new PersistenceEvent(row, null));
		}
	}

	/**
	 * Writes to the row the fields of vo that are columns of its table and differ from it, counts the
	 * update in the session and tells the entity's persistence listeners.
	 */
	public void update(DynamicVOImpl row, DynamicVOImpl vo) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(row.getEntityName());
		for (PersistenceEventAdapter listener : persistenceListeners(entity)) {
			listener.beforeUpdate(new PersistenceEvent(vo, row));
		}
		Set<String> columns = columns(entity.table);
		StringBuilder sets = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> field : vo.getProperties().entrySet()) {
			if (columns.contains(field.getKey()) && !Objects.equals(field.getValue(), row.getProperty(field.getKey()))) {
				sets.append(sets.length() == 0 ? "" : ", ").append(field.getKey()).append(" = ?");
				params.add(field.getValue());
			}
		}
		updateRelated(entity, vo);
		if (params.isEmpty()) {
			return;
		}
		StringBuilder where = new StringBuilder();
		for (String col : entity.keys) {
			where.append(where.length() == 0 ? "" : " AND ").append(col).append(" = ?");
			params.add(row.getProperty(col));
		}
		execute("UPDATE " + entity.table + " SET " + sets + " WHERE " + where, params);
		JapeSession.getCurrentSession().countUpdate(entity.name, (EntityPrimaryKey) row.getPrimaryKey());
		DynamicVOImpl old = (DynamicVOImpl) row.buildClone();
		for (PersistenceEventAdapter listener : persistenceListeners(entity)) {
			listener.afterUpdate(new PersistenceEvent(vo, old));
		}
	}

	private DynamicVOImpl findRow(String entityName, Object primaryKey) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(entityName);
		Object[] key = primaryKey instanceof Object[] ? (Object[]) primaryKey
				: primaryKey instanceof EntityPrimaryKey ? ((EntityPrimaryKey) primaryKey).getValues() : new Object[] { primaryKey };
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

	/** The rows the query reads, each with the entity's calculated fields computed from it as read. */
	private List<DynamicVO> query(EntityDictionary.Entity entity, String sql, List<Object> params) throws Exception {
		List<DynamicVO> rows = new ArrayList<DynamicVO>();
		try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				DynamicVOImpl row = newVO(entity);
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					// A long text (CLOB) reads as char[], as the platform gives it.
					row.setProperty(meta.getColumnLabel(i), value instanceof java.sql.Clob ? rs.getString(i).toCharArray() : value);
				}
				rows.add(row);
			}
		}
		for (DynamicVO row : rows) {
			calculate((DynamicVOImpl) row);
		}
		return rows;
	}

	/** Sets on the row its entity's calculated fields, computed from its fields as they are. */
	public static void calculate(DynamicVOImpl row) throws Exception {
		for (String item : EntityDictionary.get(row.getEntityName()).list("calculated")) {
			String[] parts = item.split(":");
			row.setProperty(parts[0].trim(), calculated(row, parts[1].trim()));
		}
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
			// A text column's value may come as char[] (long texts, such as queries), written as text.
			Object value = params.get(i);
			st.setObject(i + 1, value instanceof char[] ? new String((char[]) value) : value);
		}
		return st;
	}

	/** The rows the finder selects, each seen through a typed value object interface. */
	@SuppressWarnings("unchecked")
	public <T> Collection<T> findByDynamicFinderAsVO(FinderWrapper finder, Class<?> type) throws Exception {
		List<T> rows = new ArrayList<T>();
		for (DynamicVO row : findByDynamicFinderAsVO(finder)) {
			rows.add((T) row.wrapInterface(type));
		}
		return rows;
	}

	/** True when the table's column holds numbers. */
	private static boolean numeric(String table, String column) throws SQLException {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT " + column + " FROM " + table + " WHERE 1 = 0");
				ResultSet rs = st.executeQuery()) {
			int type = rs.getMetaData().getColumnType(1);
			return type == java.sql.Types.NUMERIC || type == java.sql.Types.DECIMAL || type == java.sql.Types.INTEGER
					|| type == java.sql.Types.BIGINT || type == java.sql.Types.SMALLINT;
		}
	}

	/** The description of the data source the entities live in. */
	public DSDescriptor getDSDescriptor() {
		return new DSDescriptor();
	}

	/** The data source's description: the database's major version, and its SQL dialect (0, the only one here). */
	public static final class DSDescriptor {
		public int getDatabaseVersion() throws SQLException {
			return Database.connection().getMetaData().getDatabaseMajorVersion();
		}

		/** The database's dialect: 0, Oracle (H2 in Oracle mode stands in for it). */
		public int getDialect() {
			return JdbcWrapper.ORACLE;
		}
	}

	/** Key columns that the value object left empty take their column's default, as the insert would give them. */
	private static void fillKeyDefaults(EntityDictionary.Entity entity, Map<String, Object> values) throws SQLException {
		for (String col : entity.keys) {
			if (values.get(col) != null) {
				continue;
			}
			String sql = "SELECT COLUMN_DEFAULT FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?";
			String expression = null;
			try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
				st.setString(1, entity.table);
				st.setString(2, col);
				try (ResultSet rs = st.executeQuery()) {
					expression = rs.next() ? rs.getString(1) : null;
				}
			}
			if (expression != null) {
				try (PreparedStatement st = Database.connection().prepareStatement("SELECT " + expression + " FROM DUAL");
						ResultSet rs = st.executeQuery()) {
					rs.next();
					values.put(col, rs.getObject(1));
				}
			}
		}
	}

	/**
	 * A field that the row does not hold, derived from it: the row of a relation the dictionary names
	 * ("Relation") or a field of that row ("Relation.FIELD"); null for anything else (a calculated
	 * field is set when the row is read).
	 */
	public Object derived(DynamicVOImpl row, String name) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.find(row.getEntityName());
		if (entity == null) {
			return null;
		}
		int dot = name.indexOf('.');
		String relation = dot < 0 ? name : name.substring(0, dot);
		String target = entity.option(relation);
		if (target != null && target.contains(";")) {
			DynamicVO related = findRelated(row, relation);
			return dot < 0 || related == null ? related : related.getProperty(name.substring(dot + 1));
		}
		return null;
	}

	/** The calculated field of the row by its method (Class.method), handed the row's fields as col_COLUMN. */
	public static Object calculated(DynamicVOImpl row, String reference) throws Exception {
		int dot = reference.lastIndexOf('.');
		java.lang.reflect.Method method = Class.forName(reference.substring(0, dot)).getMethod(reference.substring(dot + 1), Map.class);
		Map<String, Object> campos = new java.util.HashMap<String, Object>();
		for (Map.Entry<String, Object> field : row.getProperties().entrySet()) {
			campos.put("col_" + field.getKey(), field.getValue());
		}
		campos.put("rowCache", new java.util.HashMap<String, Object>());
		try {
			return method.invoke(null, campos);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/** The data access object of the entity: its metadata, filters and columns' descriptions. */
	public EntityDAO getDAOInstance(String entityName) {
		return new EntityDAO(EntityDictionary.get(entityName));
	}

	/** The names of the table's columns. */
	public static Set<String> columns(String table) throws SQLException {
		Set<String> columns = new java.util.HashSet<String>();
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0");
				ResultSet rs = st.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				columns.add(meta.getColumnName(i));
			}
		}
		return columns;
	}

	/** The persistence listeners the dictionary registers on the entity ("Entity.persistence"). */
	private static List<PersistenceEventAdapter> persistenceListeners(EntityDictionary.Entity entity) throws Exception {
		List<PersistenceEventAdapter> listeners = new ArrayList<PersistenceEventAdapter>();
		for (String className : entity.list("persistence")) {
			listeners.add((PersistenceEventAdapter) Class.forName(className).getDeclaredConstructor().newInstance());
		}
		return listeners;
	}

	/** The wrapper over the connection of the data source the entity lives in (the one database). */
	public JdbcWrapper getJdbcWrapper(String entityName) {
		return getJdbcWrapper();
	}

	/** The stand-in keeps no cache of rows: every read goes to the database. */
	public void clearSessionCache(String entityName) {
	}

	/** Deletes the row of that key (one value, or an array for a composite key). */
	public void removeEntity(String entityName, Object primaryKey) throws Exception {
		remove(findRow(entityName, primaryKey));
	}

	/**
	 * All the rows of the entity that the relation names ("Entity.Relation = Other; COLUMNS"),
	 * matched as findRelated matches them, in the order of their keys; none when a column is empty.
	 */
	public Collection<DynamicVO> findRelatedRows(DynamicVOImpl row, String relation) throws Exception {
		String[] parts = EntityDictionary.optionIgnoringCase(row.getEntityName(), relation).split(";");
		EntityDictionary.Entity other = EntityDictionary.get(parts[0].trim());
		StringBuilder sql = new StringBuilder("SELECT this.* FROM " + other.table + " this WHERE 1 = 1");
		List<Object> params = new ArrayList<Object>();
		for (String col : parts[1].split(",")) {
			String[] pair = col.split("=");
			Object value = relationValue(row, pair[0].trim());
			if (value == null) {
				return new ArrayList<DynamicVO>();
			}
			sql.append(" AND this.").append(pair[pair.length - 1].trim()).append(" = ?");
			params.add(value);
		}
		return query(other, sql + " ORDER BY " + String.join(", ", other.keys), params);
	}

	/** The rows a value object holds under a relation of its entity (a collection of value objects), each written to its own row. */
	private void updateRelated(EntityDictionary.Entity entity, DynamicVOImpl vo) throws Exception {
		for (Map.Entry<String, Object> field : vo.getProperties().entrySet()) {
			String relation = EntityDictionary.optionIgnoringCase(entity.name, field.getKey());
			if (field.getValue() instanceof Collection && relation != null && relation.contains(";")) {
				for (Object child : (Collection<?>) field.getValue()) {
					DynamicVOImpl childVO = DynamicVOImpl.of(child);
					List<Object> key = new ArrayList<Object>();
					for (String col : EntityDictionary.get(childVO.getEntityName()).keys) {
						key.add(childVO.getProperty(col));
					}
					update(findRow(childVO.getEntityName(), key.toArray()), childVO);
				}
			}
		}
	}

	/** The persistent entities of the rows the filter (parameters written in it) selects. */
	public Collection findByDynamicFilter(String entityName, String where) throws Exception {
		return findByDynamicFinder(new FinderWrapper(entityName, where, new Object[0]));
	}

	/** A field of a related row written Relation->FIELD becomes that row's column, read through the relation's columns ("Entity.Relation = Other; COLUMNS"). */
	private static String relatedFields(String where, EntityDictionary.Entity entity) {
		if (where == null || !where.contains("->")) {
			return where;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b(\\w+)->(\\w+)").matcher(where);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String[] parts = entity.option(m.group(1)).split(";");
			EntityDictionary.Entity other = EntityDictionary.get(parts[0].trim());
			StringBuilder sub = new StringBuilder("(SELECT rel." + m.group(2) + " FROM " + other.table + " rel WHERE 1 = 1");
			for (String col : parts[1].split(",")) {
				String[] pair = col.split("=");
				sub.append(" AND rel.").append(pair[pair.length - 1].trim()).append(" = this.").append(pair[0].trim());
			}
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(sub.append(")").toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
