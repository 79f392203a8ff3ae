package br.com.meldaria.modelcore.dwfdata.keygen;

import br.com.meldaria.jape.event.KeyGenerateEvent;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the platform's numbering key generator: the last number drawn for a table is kept
 * in TGFNUM (ARQUIVO = the table, ULTCOD); the next one is one past both it and the highest number
 * already in the table's column, so rows loaded with their own numbers are not drawn again. With
 * the transaction lock on, the TGFNUM row is locked until the transaction ends.
 */
public class TgfNumKeyGen {

	private final String table;
	private final String column;
	private boolean useTxLock;

	public TgfNumKeyGen(String entityName, String table, String column) {
		this.table = table;
		this.column = column;
	}

	public void setUseTxLock(boolean useTxLock) {
		this.useTxLock = useTxLock;
	}

	/** The next number, recorded as the table's last one. */
	public Object generateKey(KeyGenerateEvent event) throws SQLException {
		Connection conn = event.getJdbcWrapper().getConnection();
		BigDecimal ultimo = null;
		try (PreparedStatement st = conn.prepareStatement("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = ?" + (useTxLock ? " FOR UPDATE" : ""))) {
			st.setString(1, arquivo == null ? table : arquivo);
			try (ResultSet rs = st.executeQuery()) {
				if (rs.next()) {
					ultimo = rs.getBigDecimal(1);
				}
			}
		}
		BigDecimal maior = BigDecimal.ZERO;
		if (arquivo == null) {
			try (PreparedStatement st = conn.prepareStatement("SELECT NVL(MAX(" + column + "), 0) FROM " + table); ResultSet rs = st.executeQuery()) {
				rs.next();
				maior = rs.getBigDecimal(1);
			}
		}
		BigDecimal proximo = (ultimo == null || ultimo.compareTo(maior) < 0 ? maior : ultimo).add(BigDecimal.ONE);
		String grava = ultimo == null ? "INSERT INTO TGFNUM (ULTCOD, ARQUIVO) VALUES (?, ?)" : "UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = ?";
		try (PreparedStatement st = conn.prepareStatement(grava)) {
			st.setBigDecimal(1, proximo);
			st.setString(2, arquivo == null ? table : arquivo);
			st.executeUpdate();
		}
		return proximo;
	}

	private String arquivo;

	/** A numbering of its own (TGFNUM.ARQUIVO = arquivo), not tied to the table's column. */
	public TgfNumKeyGen(String entityName, String table, String column, String arquivo) {
		this(entityName, table, column);
		this.arquivo = arquivo;
	}
}
