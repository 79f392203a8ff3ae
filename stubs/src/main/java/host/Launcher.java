package host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

/**
 * The host's part: the runnable jar's main class.
 *
 * service NAME.method [request.xml|request.json [KEY=FILE...]] - calls a service through its home
 * and the container proxy; the request body is the file's root element (or standard input's), or
 * its JSON object when it starts with "{"; each KEY=FILE is a file the user uploaded, kept in the
 * call's session under KEY (a SessionFile, which is a file item). Printed: the status message, the
 * response body (XML, or JSON), and the path of each file the service handed to the user, written
 * into the directory of the setting mge.files.dir (by default the working directory).
 * crud ENTITY[@SCREEN] find [WHERE] | insert FILE | update FILE | metadata | load|remove KEY... - the
 * platform's CRUD service on an entity (see CrudService); the records or the metadata are printed.
 * job NAME - one run of a job bean or scheduled action (see Scheduler).
 * acao CONTEXT [action.xml] - the platform's programmed-action helper: the procedure skeleton that
 * the context class (a ContextoAcaoProgramada) writes for the action element's procName.
 * The user is the one named by the setting mge.user; the database is the one of mge.db.url. A
 * service cancelled to ask the user (ServiceCanceledException) rolls back and prints its response,
 * whose clientEvents carry the question.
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
				ServiceContext ctx = context(bytes(args.length > 2 ? args[2] : null), Arrays.asList(args).subList(Math.min(args.length, 3), args.length));
				call(args[1], ctx);
				print(ctx);
				return;
			} else if (args.length >= 3 && args[0].equals("crud")) {
				body = CrudService.command(args);
			} else if (args.length == 2 && args[0].equals("job")) {
				body = Scheduler.job(args[1]);
			} else if (args.length >= 2 && args[0].equals("acao")) {
				body = acao(args[1], read(args.length > 2 ? args[2] : null));
			} else {
				System.err.println("uso: service NOME.metodo [requisicao.xml|requisicao.json [CHAVE=arquivo...]]");
				System.err.println("     crud ENTIDADE[@TELA] find [WHERE] | insert registro.xml | update registro.xml | metadata | load CHAVE... | remove CHAVE...");
				System.err.println("     job NOME");
				System.err.println("     acao CONTEXTO [acao.xml]");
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

	/**
	 * The platform's programmed-action helper, in one transaction: the procedure skeleton that the
	 * context class writes for the action's element (its procName).
	 */
	public static Element acao(String contexto, Element acao) throws Exception {
		boolean outermost = Database.begin();
		try {
			return br.com.meldaria.modelcore.helper.acaoprogramada.AcaoProgramadaHelper.getProcedureStub(contexto, acao);
		} finally {
			if (outermost) {
				Database.end(true);
			}
		}
	}

	/** Calls NAME.method with a ServiceContext on the request body; returns the response body. */
	public static Element service(String target, Element requestBody) throws Throwable {
		ServiceContext ctx = new ServiceContext(requestBody, System.getProperty("mge.user", "SUP"));
		call(target, ctx);
		return ctx.getBodyElement();
	}

	/** Calls NAME.method with the context. */
	public static void call(String target, ServiceContext ctx) throws Throwable {
		ctx.setServiceName(target);
		int dot = target.lastIndexOf('.');
		Class<?> remote = find(target.substring(0, dot));
		Class<?> home = Class.forName(remote.getName() + "Home");
		Method method = remote.getMethod(target.substring(dot + 1), ServiceContext.class);
		try {
			method.invoke(home.getMethod("create").invoke(Container.home(home)), ctx);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			cause = cause instanceof UndeclaredThrowableException ? cause.getCause() : cause;
			if (!cancelada(cause)) {
				throw cause;
			}
		}
	}

	/** A service cancelled to ask the user (ServiceCanceledException): its response carries the question. */
	private static boolean cancelada(Throwable error) {
		for (Throwable t = error; t != null; t = t.getCause()) {
			if (t instanceof ServiceCanceledException) {
				return true;
			}
		}
		return false;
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

	/** The file's bytes, or standard input's. */
	static byte[] bytes(String file) throws IOException {
		if (file == null) {
			return System.in.readAllBytes();
		}
		return Files.readAllBytes(Paths.get(file));
	}

	/**
	 * The context of a call as the launcher's user (mge.user): the request (JSON when it starts with
	 * "{", else XML) and, in its session, the uploaded files, each KEY=FILE as a FileItem under KEY.
	 */
	public static ServiceContext context(byte[] request, List<String> uploads) throws Exception {
		String user = System.getProperty("mge.user", "SUP");
		String text = new String(request, StandardCharsets.UTF_8).trim();
		ServiceContext ctx;
		if (text.startsWith("{")) {
			ctx = new ServiceContext(new Element("requestBody"), user);
			ctx.setJsonRequestBody(JsonParser.parseString(text).getAsJsonObject());
		} else {
			ctx = new ServiceContext(new SAXBuilder().build(new ByteArrayInputStream(request)).detachRootElement(), user);
		}
		HttpSession session = ctx.getHttpRequest().getSession();
		for (String upload : uploads) {
			int eq = upload.indexOf('=');
			if (eq < 1) {
				throw new IllegalArgumentException("Arquivo enviado inválido (use CHAVE=arquivo): " + upload);
			}
			Path file = Paths.get(upload.substring(eq + 1));
			FileItem item = new SessionFile("arquivo", "application/octet-stream", file.getFileName().toString());
			try (OutputStream out = item.getOutputStream()) {
				Files.copy(file, out);
			}
			session.setAttribute(upload.substring(0, eq), item);
		}
		return ctx;
	}

	/**
	 * Writes each file the service handed to the user (a session attribute "file://PATH" whose value
	 * is "NAME:MIME TYPE", as NAME; or a SessionFile the service made, as its name, or as its key
	 * with its name's extension when it has no name or another file of the call took that name) into
	 * the directory of the setting mge.files.dir; answers the paths.
	 */
	public static List<Path> writeFiles(ServiceContext ctx) throws IOException {
		List<Path> written = new ArrayList<Path>();
		Path dir = Paths.get(System.getProperty("mge.files.dir", "."));
		HttpSession session = ctx.getHttpRequest().getSession();
		for (Enumeration<?> keys = session.getAttributeNames(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			Object value = session.getAttribute(key);
			if (key.startsWith("file://") && value instanceof String && ((String) value).contains(":")) {
				String name = ((String) value).substring(0, ((String) value).lastIndexOf(':'));
				Files.createDirectories(dir);
				Path target = dir.resolve(Paths.get(name).getFileName()).toAbsolutePath().normalize();
				Files.copy(Paths.get(key.substring("file://".length())), target, StandardCopyOption.REPLACE_EXISTING);
				written.add(target);
			} else if (value instanceof SessionFile && ((SessionFile) value).isEntregue()) {
				// A session file the service made (not one the user sent): as its name, else as its
				// key with its name's extension.
				String name = ((SessionFile) value).getName();
				String extension = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "";
				Files.createDirectories(dir);
				// A name may hold a date (dd/MM/yyyy): its path separators become '-'.
				Path target = name == null || name.trim().isEmpty() ? null : dir.resolve(name.replace('/', '-').replace('\\', '-')).toAbsolutePath().normalize();
				if (target == null || written.contains(target)) {
					target = dir.resolve(key.endsWith(extension) ? key : key + extension).toAbsolutePath().normalize();
				}
				Files.write(target, ((SessionFile) value).get());
				written.add(target);
			}
		}
		if (ctx.getResponseData() != null) {
			// The document a service answers instead of a body (a report): as its kind's file.
			byte[] data = ctx.getResponseData();
			boolean pdf = data.length > 4 && new String(data, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("%PDF");
			Files.createDirectories(dir);
			Path target = dir.resolve(ctx.getServiceName() + (pdf ? ".pdf" : ".dat")).toAbsolutePath().normalize();
			Files.write(target, data);
			written.add(target);
		}
		return written;
	}

	/** Prints the status message, the response body (JSON when the service set one) and the files written. */
	static void print(ServiceContext ctx) throws IOException {
		if (ctx.getStatusMessage() != null) {
			System.out.println(ctx.getStatusMessage());
		}
		if (ctx.getJsonResponse() != null) {
			System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(ctx.getJsonResponse()));
		} else {
			new XMLOutputter(Format.getPrettyFormat()).output(ctx.getBodyElement(), System.out);
			System.out.println();
		}
		for (Path file : writeFiles(ctx)) {
			System.out.println("Arquivo: " + file);
		}
	}
}
