package host;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import br.com.meldaria.ws.ServiceContext;

/**
 * The host's part: the runnable jar's main class.
 *
 * service NAME.method [request.xml] - calls a service through its home and the container proxy; the
 * request body is the file's root element (or standard input's), the response body is printed.
 * crud ENTITY[@SCREEN] find [WHERE] | insert FILE | update FILE | metadata - the platform's CRUD
 * service on an entity (see CrudService); the records or the metadata are printed.
 * job NAME - one run of a job bean or scheduled action (see Scheduler).
 * The user is the one named by the setting mge.user; the database is the one of mge.db.url.
 */
public final class Launcher {

	/** Where the deployment places the beans' interfaces. */
	static final String[] PACKAGES = { "br.com.meldaria.mgefin.model.services.", "br.com.meldaria.mgefin.model.facades." };

	private Launcher() {
	}

	public static void main(String[] args) {
		try {
			Element body;
			if (args.length >= 2 && args[0].equals("service")) {
				body = service(args[1], read(args.length > 2 ? args[2] : null));
			} else if (args.length >= 3 && args[0].equals("crud")) {
				body = CrudService.command(args);
			} else if (args.length == 2 && args[0].equals("job")) {
				body = Scheduler.job(args[1]);
			} else {
				System.err.println("uso: service NOME.metodo [requisicao.xml]");
				System.err.println("     crud ENTIDADE[@TELA] find [WHERE] | insert registro.xml | update registro.xml | metadata");
				System.err.println("     job NOME");
				System.exit(2);
				return;
			}
			new XMLOutputter(Format.getPrettyFormat()).output(body, System.out);
			System.out.println();
		} catch (Throwable e) {
			System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
			System.exit(1);
		}
	}

	/** Calls NAME.method with a ServiceContext on the request body; returns the response body. */
	public static Element service(String target, Element requestBody) throws Throwable {
		int dot = target.lastIndexOf('.');
		Class<?> remote = find(target.substring(0, dot));
		Class<?> home = Class.forName(remote.getName() + "Home");
		ServiceContext ctx = new ServiceContext(requestBody, System.getProperty("mge.user", "SUP"));
		Method method = remote.getMethod(target.substring(dot + 1), ServiceContext.class);
		try {
			method.invoke(home.getMethod("create").invoke(Container.home(home)), ctx);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof UndeclaredThrowableException ? cause.getCause() : cause;
		}
		return ctx.getBodyElement();
	}

	static Class<?> find(String name) throws ClassNotFoundException {
		for (String pkg : PACKAGES) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				// next package
			}
		}
		throw new ClassNotFoundException("Serviço não encontrado: " + name);
	}

	static Element read(String file) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		if (file == null) {
			try (InputStream in = System.in) {
				return builder.build(in).detachRootElement();
			}
		}
		Document doc = builder.build(new File(file));
		return doc.detachRootElement();
	}
}
