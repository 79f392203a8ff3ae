package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Stands in for the data layer's key generation event: the entity's data access object, the JDBC
 * access to draw the key with, and the value object being keyed (none when a key is drawn ahead).
 * The stand-in's generators read only the JDBC access.
 */
public class KeyGenerateEvent {

	private final JdbcWrapper jdbc;

	public KeyGenerateEvent(EntityDAO dao, JdbcWrapper jdbc, DynamicVO vo) {
		this.jdbc = jdbc;
	}

	public JdbcWrapper getJdbcWrapper() {
		return jdbc;
	}
}
