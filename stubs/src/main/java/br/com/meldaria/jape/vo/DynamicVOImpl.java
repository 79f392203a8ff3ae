package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import host.EntityDictionary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's one DynamicVO: the entity name and the row's fields, by upper-case column name,
 * with the entity's calculated fields ("Entity.calculated") as computed when the row was read; a
 * field the row lacks may be the row of a relation the dictionary names, or a field of that row
 * (EntityFacade.derived).
 */
public class DynamicVOImpl implements DynamicVO {

	private final String entityName;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public DynamicVOImpl(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	/** The fields set so far, in the order they were set or read. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** The field; one the row does not hold may be a relation's (EntityFacade.derived). */
	public Object getProperty(String name) {
		if (properties.containsKey(name.toUpperCase())) {
			return properties.get(name.toUpperCase());
		}
		try {
			return EntityFacadeFactory.getDWFFacade().derived(this, name);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void setProperty(String name, Object value) {
		if (locked.contains(name.toUpperCase())) {
			return;
		}
		properties.put(name.toUpperCase(), value);
	}

	public String asString(String name) {
		Object value = getProperty(name);
		return value == null ? null : value.toString();
	}

	public BigDecimal asBigDecimal(String name) {
		Object value = getProperty(name);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString().trim());
	}

	public BigDecimal asBigDecimalOrZero(String name) {
		BigDecimal value = asBigDecimal(name);
		return value == null ? BigDecimal.ZERO : value;
	}

	public Timestamp asTimestamp(String name) {
		Object value = getProperty(name);
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		}
		return new Timestamp(((java.util.Date) value).getTime());
	}

	public double asDouble(String name) {
		return asBigDecimalOrZero(name).doubleValue();
	}

	public long asLong(String name) {
		return asBigDecimalOrZero(name).longValue();
	}

	public DynamicVO wrapInterface(Class<?> type) {
		return (DynamicVO) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Typed(this));
	}

	/** The row behind a value object, typed or not. */
	public static DynamicVOImpl of(Object vo) {
		if (Proxy.isProxyClass(vo.getClass()) && Proxy.getInvocationHandler(vo) instanceof Typed) {
			return ((Typed) Proxy.getInvocationHandler(vo)).row;
		}
		return (DynamicVOImpl) vo;
	}

	/** A typed view: getX() reads column X as the getter's type, setX(v) writes it; the rest is the row's. */
	private static final class Typed implements InvocationHandler {
		private final DynamicVOImpl row;

		Typed(DynamicVOImpl row) {
			this.row = row;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("buildClone")) {
				return row.buildClone().wrapInterface(proxy.getClass().getInterfaces()[0]);
			}
			if (method.getDeclaringClass().isAssignableFrom(DynamicVOImpl.class)) {
				return method.invoke(row, args);
			}
			if (name.startsWith("set") && args != null && args.length == 1) {
				row.setProperty(name.substring(3), args[0]);
				return null;
			}
			String column = name.substring(3);
			Class<?> type = method.getReturnType();
			if (type == BigDecimal.class) {
				return row.asBigDecimal(column);
			}
			if (type == Timestamp.class) {
				return row.asTimestamp(column);
			}
			if (Collection.class.isAssignableFrom(type) && !row.getProperties().containsKey(column.toUpperCase())) {
				// A collection getter named after a relation: all the related rows.
				return EntityFacadeFactory.getDWFFacade().findRelatedRows(row, column);
			}
			return type == String.class ? row.asString(column) : row.getProperty(column);
		}
	}

	/** The related row under the relation, or at the end of a path of relations (A.B.C); null when one is missing. */
	public DynamicVO asDymamicVO(String relation) {
		int dot = relation.indexOf('.');
		DynamicVO related;
		try {
			related = EntityFacadeFactory.getDWFFacade().findRelated(this, dot < 0 ? relation : relation.substring(0, dot));
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return dot < 0 || related == null ? related : related.asDymamicVO(relation.substring(dot + 1));
	}

	private Object primaryKey;
	private boolean primaryKeySet;

	/**
	 * The key that identifies the row: the one given by setPrimaryKey (a virtual datasource's row
	 * key, or null), else the values of its entity's key columns; null when one of them is empty.
	 */
	public Object getPrimaryKey() {
		if (primaryKeySet) {
			return primaryKey;
		}
		EntityDictionary.Entity entity = EntityDictionary.find(entityName);
		if (entity == null) {
			return null;
		}
		List<Object> key = new ArrayList<Object>();
		for (String col : entity.keys) {
			Object value = properties.get(col);
			if (value == null) {
				return null;
			}
			key.add(value);
		}
		return new EntityPrimaryKey(entityName, key);
	}

	public void setPrimaryKey(Object key) {
		primaryKey = key;
		primaryKeySet = true;
	}

	/** Drops the fields that hold related rows (value objects, collections of them, or "Relation.FIELD" paths). */
	public void clearReferences() {
		properties.entrySet().removeIf(field -> field.getKey().contains(".") || field.getValue() instanceof DynamicVO
				|| field.getValue() instanceof Collection);
	}

	private boolean aceptTransientProperties;

	/**
	 * Lets fields that are not the entity's be set on this value object (see
	 * isAceptTransientProperties); the entity facade writes only the columns of the table anyway.
	 */
	public void setAceptTransientProperties(boolean acept) {
		this.aceptTransientProperties = acept;
	}

	public boolean isAceptTransientProperties() {
		return aceptTransientProperties;
	}

	public int asInt(String name) {
		return asBigDecimalOrZero(name).intValue();
	}

	/** A copy of this value object: its fields, its key and its flags. */
	public DynamicVO buildClone() {
		DynamicVOImpl clone = new DynamicVOImpl(entityName);
		clone.properties.putAll(properties);
		clone.primaryKey = primaryKey;
		clone.primaryKeySet = primaryKeySet;
		clone.aceptTransientProperties = aceptTransientProperties;
		return clone;
	}

	private final java.util.Set<String> locked = new java.util.HashSet<String>();

	public void lock(String name) {
		locked.add(name.toUpperCase());
	}

	/** True for a field "S" (or true). */
	public boolean asBoolean(String name) {
		Object value = getProperty(name);
		return Boolean.TRUE.equals(value) || "S".equals(value);
	}

	/** A long text field's characters: a CLOB's, or a text's. */
	public char[] asClob(String name) {
		Object value = getProperty(name);
		try {
			if (value instanceof java.sql.Clob) {
				java.sql.Clob clob = (java.sql.Clob) value;
				return clob.getSubString(1, (int) clob.length()).toCharArray();
			}
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return value == null ? null : value instanceof char[] ? (char[]) value : value.toString().toCharArray();
	}

	/** The rows under the relation: the ones set on this value object, else those of the database. */
	@SuppressWarnings("unchecked")
	public Collection<DynamicVO> asCollection(String relation) {
		Object value = properties.get(relation.toUpperCase());
		if (value instanceof Collection) {
			return (Collection<DynamicVO>) value;
		}
		try {
			return EntityFacadeFactory.getDWFFacade().findRelatedRows(this, relation);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public boolean containsProperty(String name) {
		return properties.containsKey(name.toUpperCase());
	}

	/** The fields held, each as a VOProperty, in the order they were set. */
	public java.util.Iterator<VOProperty> iterator() {
		List<VOProperty> fields = new ArrayList<VOProperty>();
		for (Map.Entry<String, Object> field : properties.entrySet()) {
			fields.add(new VOProperty(field.getKey(), field.getValue()));
		}
		return fields.iterator();
	}

	private Object userObject;

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}
}
