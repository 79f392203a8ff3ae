package br.com.meldaria.jape.vo;

import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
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
		return properties.get(name.toUpperCase());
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

	private Object primaryKey;

	public Object getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(Object key) {
		primaryKey = key;
	}

	public int asInt(String name) {
		return asBigDecimalOrZero(name).intValue();
	}
}
