package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import host.EntityDictionary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's one DynamicVO: the entity name and the row's fields, by upper-case column name.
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

	public Object getProperty(String name) {
		String key = name.toUpperCase();
		return properties.containsKey(key) ? properties.get(key) : derived(name);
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
			return type == String.class ? row.asString(column) : row.getProperty(column);
		}
	}

	public DynamicVO asDymamicVO(String relation) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findRelated(this, relation);
	}

	public int asInt(String name) {
		return asBigDecimalOrZero(name).intValue();
	}

	public DynamicVO buildClone() {
		DynamicVOImpl clone = new DynamicVOImpl(entityName);
		clone.properties.putAll(properties);
		return clone;
	}

	/** The stand-in's value objects hold any field, column or not; nothing to switch. */
	public void setAceptTransientProperties(boolean accept) {
	}

	public Object getPrimaryKey() {
		List<Object> values = new ArrayList<Object>();
		for (String column : EntityDictionary.get(entityName).keys) {
			values.add(getProperty(column));
		}
		return new EntityPrimaryKey(entityName, values);
	}

	/**
	 * A field the row does not hold: a path through a relation that the dictionary names
	 * ("Empresa.CODCID"), or a calculated field of the entity ("ENTITY.calculated"), computed from
	 * the row's fields as the CRUD service computes it; null otherwise.
	 */
	private Object derived(String name) {
		if (!EntityDictionary.contains(entityName)) {
			return null;
		}
		EntityDictionary.Entity entity = EntityDictionary.get(entityName);
		try {
			int dot = name.indexOf('.');
			if (dot > 0) {
				if (entity.option(name.substring(0, dot)) == null) {
					return null;
				}
				DynamicVO related = asDymamicVO(name.substring(0, dot));
				return related == null ? null : related.getProperty(name.substring(dot + 1));
			}
			for (String item : entity.list("calculated")) {
				String[] parts = item.split(":");
				if (parts[0].trim().equalsIgnoreCase(name)) {
					String reference = parts[1].trim();
					int last = reference.lastIndexOf('.');
					Map<String, Object> campos = new HashMap<String, Object>();
					for (Map.Entry<String, Object> field : properties.entrySet()) {
						campos.put("col_" + field.getKey(), field.getValue());
					}
					campos.put("rowCache", new HashMap<String, Object>());
					return Class.forName(reference.substring(0, last)).getMethod(reference.substring(last + 1), Map.class).invoke(null, campos);
				}
			}
			return null;
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
