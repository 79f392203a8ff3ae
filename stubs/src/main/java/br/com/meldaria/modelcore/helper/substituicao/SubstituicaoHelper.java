package br.com.meldaria.modelcore.helper.substituicao;

import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import host.Database;
import host.EntityDictionary;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the platform's substitution of a registration: every row of the other tables that
 * holds the replaced code in the entity's key column (the same column name) is moved to the new
 * code; the replaced row is then deleted when asked. Both codes must exist.
 */
public class SubstituicaoHelper {

	/** Substitutes the code (entity with a one-column key) at construction. */
	public SubstituicaoHelper(String entityName, String substituido, String novo, Boolean excluirSubstituido) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(entityName);
		String coluna = entity.keys.get(0);
		EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(entityName, substituido);
		EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(entityName, novo);
		if (substituido.trim().equals(novo.trim())) {
			throw new IllegalArgumentException("O código substituto deve ser diferente do substituído.");
		}

		Connection conn = Database.connection();
		List<String> tabelas = new ArrayList<String>();
		try (PreparedStatement st = conn.prepareStatement("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_SCHEMA = SCHEMA() AND COLUMN_NAME = ? AND TABLE_NAME <> ? ORDER BY TABLE_NAME")) {
			st.setString(1, coluna);
			st.setString(2, entity.table);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					tabelas.add(rs.getString(1));
				}
			}
		}
		for (String tabela : tabelas) {
			try (PreparedStatement st = conn.prepareStatement("UPDATE " + tabela + " SET " + coluna + " = ? WHERE " + coluna + " = ?")) {
				st.setString(1, novo);
				st.setString(2, substituido);
				st.executeUpdate();
			}
		}
		if (Boolean.TRUE.equals(excluirSubstituido)) {
			EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(entityName, substituido).remove();
		}
	}
}
