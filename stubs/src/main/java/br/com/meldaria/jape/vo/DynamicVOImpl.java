package br.com.meldaria.jape.vo;

import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import br.com.meldaria.jape.dao.EntityPrimaryKey;

import host.EntityDictionary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's one DynamicVO: the entity name and the row's fields, by upper-case column name; a
 * calculated field of the entity ("Entity.calculated") that the row lacks is computed, on each
 * read, from the row's fields as they are then.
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

	/** The field; one the row lacks that is a calculated field of its entity is computed from the row's fields. */
	public Object getProperty(String name) {
		String key = name.toUpperCase();
		if (!properties.containsKey(key)) {
			Method calculated = calculated(entityName, key);
			if (calculated != null) {
				return calculate(calculated);
			}
		}
		return properties.get(key);
	}

	public void setProperty(String name, Object value) {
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
			return type == String.class ? row.asString(column) : row.getProperty(column);
		}
	}

	public DynamicVO asDymamicVO(String relation) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findRelated(this, relation);
	}

	public int asInt(String name) {
		return asBigDecimalOrZero(name).intValue();
	}

	/** Every value object here takes them: the entity facade writes only the columns of the table. */
	public void setAceptTransientProperties(boolean accept) {
	}

	public Object getPrimaryKey() {
		List<Object> key = new ArrayList<Object>();
		for (String col : EntityDictionary.get(entityName).keys) {
			key.add(getProperty(col));
		}
		return new EntityPrimaryKey(key.toArray());
	}

	public DynamicVO buildClone() {
		DynamicVOImpl clone = new DynamicVOImpl(entityName);
		clone.properties.putAll(properties);
		return clone;
	}

	/** Drops the fields that hold related rows (value objects, collections of them, or "Relation.FIELD" paths). */
	public void clearReferences() {
		properties.entrySet().removeIf(field -> field.getKey().contains(".") || field.getValue() instanceof DynamicVO
				|| field.getValue() instanceof Collection);
	}

	private static final Map<String, Map<String, Method>> CALCULATED = new ConcurrentHashMap<String, Map<String, Method>>();

	/** The method of the entity's calculated field of that name ("Entity.calculated"), or null. */
	private static Method calculated(String entityName, String field) {
		return CALCULATED.computeIfAbsent(entityName, name -> {
			Map<String, Method> methods = new HashMap<String, Method>();
			String list = EntityDictionary.option(name, "calculated");
			for (String item : list == null ? new String[0] : list.split(",")) {
				String[] parts = item.split(":");
				String reference = parts[1].trim();
				int dot = reference.lastIndexOf('.');
				try {
					methods.put(parts[0].trim().toUpperCase(), Class.forName(reference.substring(0, dot)).getMethod(reference.substring(dot + 1), Map.class));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
			return methods;
		}).get(field);
	}

	/** The calculated field's value from the row's fields, given as "col_COLUMN" with a "rowCache" map. */
	private Object calculate(Method method) {
		Map<String, Object> campos = new HashMap<String, Object>();
		for (Map.Entry<String, Object> field : properties.entrySet()) {
			campos.put("col_" + field.getKey(), field.getValue());
		}
		campos.put("rowCache", new HashMap<String, Object>());
		try {
			return method.invoke(null, campos);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
