package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.EJBLocalObject;
import javax.ejb.SessionContext;

/**
 * Stands in for the EJB container: a home proxy whose create(...) instantiates the bean (its
 * NAMESession class, or the concrete NAMEBean where there is none), hands it a SessionContext, calls
 * the matching ejbCreate and returns a proxy on the remote or local interface. Each business call
 * runs in the thread's transaction, begun by the outermost call, which commits on success and rolls
 * back on an exception or when the bean marked it rollback-only.
 */
public final class Container {

	private Container() {
	}

	@SuppressWarnings("unchecked")
	public static <H> H home(Class<H> homeInterface) {
		return (H) Proxy.newProxyInstance(homeInterface.getClassLoader(), new Class<?>[] { homeInterface },
				(proxy, method, args) -> {
					if (!method.getName().startsWith("create")) {
						throw new UnsupportedOperationException(method.getName());
					}
					return create(method.getReturnType(), args == null ? new Object[0] : args);
				});
	}

	private static Object create(Class<?> view, Object[] args) throws Exception {
		Object bean = beanClass(view).getDeclaredConstructor().newInstance();
		call(bean, "setSessionContext", new Object[] { context() });
		call(bean, "ejbCreate", args);
		InvocationHandler handler = (proxy, method, margs) -> business(bean, method, margs);
		return Proxy.newProxyInstance(view.getClassLoader(), new Class<?>[] { view }, handler);
	}

	private static Class<?> beanClass(Class<?> view) throws ClassNotFoundException {
		String name = view.getName();
		if (EJBLocalObject.class.isAssignableFrom(view) && name.endsWith("Local")) {
			name = name.substring(0, name.length() - "Local".length());
		}
		ClassLoader loader = view.getClassLoader();
		try {
			return Class.forName(name + "Session", true, loader);
		} catch (ClassNotFoundException e) {
			return Class.forName(name + "Bean", true, loader);
		}
	}

	private static Object business(Object bean, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(bean, args);
		}
		if (method.getName().equals("remove") && (args == null || args.length == 0)) {
			call(bean, "ejbRemove", new Object[0]);
			return null;
		}
		Method target = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
		boolean outermost = Database.begin();
		boolean ok = false;
		try {
			Object result = target.invoke(bean, args);
			ok = true;
			return result;
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			if (outermost) {
				Database.end(ok);
			}
		}
	}

	/** Calls the bean's method of that name whose parameters take the arguments. */
	private static void call(Object bean, String name, Object[] args) throws Exception {
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
				try {
					m.invoke(bean, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
				return;
			}
		}
		if (args.length > 0 || !name.equals("ejbCreate")) {
			throw new NoSuchMethodException(bean.getClass().getName() + "." + name);
		}
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] != null && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/** The SessionContext handed to each bean: rollback-only marks the current transaction. */
	private static SessionContext context() {
		return (SessionContext) Proxy.newProxyInstance(SessionContext.class.getClassLoader(),
				new Class<?>[] { SessionContext.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "setRollbackOnly":
						Database.setRollbackOnly();
						return null;
					case "getRollbackOnly":
						return Database.getRollbackOnly();
					case "toString":
						return "SessionContext";
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						throw new IllegalStateException("Não disponível neste container: " + method.getName());
					}
				});
	}
}
