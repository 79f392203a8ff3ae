package br.com.meldaria.mgefin.model;

import host.Database;
import host.Launcher;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A fresh H2 memory database per test, rows loaded by SQL, and services called the way the
 * launcher calls them (home, container proxy, session bean).
 */
public final class BancoDeTeste {

	private static final AtomicInteger SEQ = new AtomicInteger();

	private BancoDeTeste() {
	}

	/** Points the setting mge.db.url at a new memory database and runs the statements on it. */
	public static void novo(String... sql) throws Exception {
		System.setProperty("mge.db.url",
				"jdbc:h2:mem:teste" + SEQ.incrementAndGet() + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
		executa(sql);
	}

	/** Runs the statements on the current test database. */
	public static void executa(String... sql) throws Exception {
		try (Connection conn = Database.open(); Statement st = conn.createStatement()) {
			for (String s : sql) {
				st.execute(s);
			}
		}
	}

	/** The first column of the query's first row, or null. */
	public static Object valor(String sql) throws Exception {
		try (Connection conn = Database.open(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	public static BigDecimal numero(String sql) throws Exception {
		return (BigDecimal) valor(sql);
	}

	/** Calls NAME.method with the request body; returns the response body. */
	public static Element servico(String target, String requestBody) throws Throwable {
		Element body = new SAXBuilder().build(new StringReader(requestBody)).detachRootElement();
		return Launcher.service(target, body);
	}

	/** Calls the CRUD service as the launcher's crud command: find WHERE, metadata, or insert/update of the record. */
	public static Element crud(String target, String operation, String argument) throws Throwable {
		if (operation.equals("insert") || operation.equals("update")) {
			return host.CrudService.crud(target, operation, new SAXBuilder().build(new StringReader(argument)).detachRootElement());
		}
		return host.CrudService.crud(target, operation, argument);
	}

	/**
	 * Calls NAME.method as the launcher's service command does: the request (JSON when it starts with
	 * "{", else XML) and the uploaded files (KEY=FILE); returns the call's context.
	 */
	public static br.com.meldaria.ws.ServiceContext chamada(String target, String request, String... uploads) throws Throwable {
		br.com.meldaria.ws.ServiceContext ctx = Launcher.context(request.getBytes(java.nio.charset.StandardCharsets.UTF_8), java.util.Arrays.asList(uploads));
		Launcher.call(target, ctx);
		return ctx;
	}
}
