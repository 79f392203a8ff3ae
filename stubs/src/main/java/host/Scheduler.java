package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;
import org.jdom.Element;

/**
 * The host's part: the platform's scheduler (launcher command job NAME), one run of a job. A job
 * bean is reached through its local home NAMELocalHome: create() through the container proxy, its
 * getScheduleConfig when the local view has one, then onSchedule, each a business call in its own
 * transaction. Otherwise NAME is a scheduled action (org.cuckoo.core.ScheduledAction) whose
 * onTime runs with a ScheduledActionContext in one transaction. Answers
 * &lt;job name="NAME"&gt;, holding &lt;scheduleConfig&gt; with the configuration when there is one.
 */
public final class Scheduler {

	private Scheduler() {
	}

	public static Element job(String name) throws Throwable {
		Element job = new Element("job").setAttribute("name", name);
		Class<?> localHome = find(name + "LocalHome");
		if (localHome != null) {
			Object local = call(localHome.getMethod("create"), Container.home(localHome));
			for (Method method : local.getClass().getInterfaces()[0].getMethods()) {
				if (method.getName().equals("getScheduleConfig") && method.getParameterCount() == 0) {
					job.addContent(new Element("scheduleConfig").setText(String.valueOf(call(method, local))));
				}
			}
			call(local.getClass().getInterfaces()[0].getMethod("onSchedule"), local);
			return job;
		}
		Class<?> action = find(name);
		if (action == null || !ScheduledAction.class.isAssignableFrom(action)) {
			throw new ClassNotFoundException("Job não encontrado: " + name);
		}
		ScheduledAction instance = (ScheduledAction) action.getDeclaredConstructor().newInstance();
		boolean outermost = Database.begin();
		boolean ok = false;
		try {
			instance.onTime(new ScheduledActionContext());
			ok = true;
		} finally {
			if (outermost) {
				Database.end(ok);
			}
		}
		return job;
	}

	/** The class of that simple name in the beans' packages; null when none holds it. */
	private static Class<?> find(String name) {
		for (String pkg : Launcher.PACKAGES) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				// next package
			}
		}
		return null;
	}

	private static Object call(Method method, Object target) throws Throwable {
		try {
			return method.invoke(target);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof UndeclaredThrowableException ? cause.getCause() : cause;
		}
	}
}
