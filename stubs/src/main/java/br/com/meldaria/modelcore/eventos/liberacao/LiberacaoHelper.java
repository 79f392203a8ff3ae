package br.com.meldaria.modelcore.eventos.liberacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Stands in for the platform's release events: a user's authority (alçada) for an event is a row
 * of TSIALC (CODUSU, EVENTO, VLRMAXIMO, the highest value it may release); an already released
 * request is written to TSILIB (table TGFFIN, the title as key, the next sequence).
 */
public final class LiberacaoHelper {

	private LiberacaoHelper() {
	}

	/** Whether the user may release the value (of the base, percent) for the event. */
	public static boolean usuarioPossuiAlcada(BigDecimal codUsu, BigDecimal valor, BigDecimal codTipOper, BigDecimal percentual, int evento,
			JdbcWrapper jdbc) throws Exception {
		try (PreparedStatement st = jdbc.getConnection().prepareStatement("SELECT VLRMAXIMO FROM TSIALC WHERE CODUSU = ? AND EVENTO = ?")) {
			st.setBigDecimal(1, codUsu);
			st.setInt(2, evento);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() && rs.getBigDecimal(1) != null && rs.getBigDecimal(1).compareTo(valor) >= 0;
			}
		}
	}

	/** Writes the release, requested and released at once. */
	public static void inserirLiberacao(DadosLiberacao dados, EntityFacade facade, JdbcWrapper jdbc) throws Exception {
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		String sql = "INSERT INTO TSILIB (NUCHAVE, TABELA, EVENTO, SEQUENCIA, CODUSUSOLICIT, DHSOLICIT, VLRATUAL, VLRLIBERADO, CODUSULIB, DHLIB, OBSLIB)"
				+ " SELECT ?, 'TGFFIN', ?, NVL(MAX(SEQUENCIA), 0) + 1, ?, ?, ?, ?, ?, ?, ? FROM TSILIB WHERE NUCHAVE = ? AND TABELA = 'TGFFIN' AND EVENTO = ?";
		try (PreparedStatement st = jdbc.getConnection().prepareStatement(sql)) {
			st.setBigDecimal(1, dados.chave);
			st.setBigDecimal(2, dados.tipoEvento);
			st.setBigDecimal(3, dados.codUsuSol);
			st.setTimestamp(4, agora);
			st.setBigDecimal(5, dados.valorAtual);
			st.setBigDecimal(6, dados.valorLiberado);
			st.setBigDecimal(7, dados.codUsuLib);
			st.setTimestamp(8, agora);
			st.setString(9, dados.obsLib);
			st.setBigDecimal(10, dados.chave);
			st.setBigDecimal(11, dados.tipoEvento);
			st.executeUpdate();
		}
	}

	/** The release to write. */
	public static class DadosLiberacao {
		BigDecimal chave;
		BigDecimal codUsuLib;
		BigDecimal codUsuSol;
		String obsLib;
		BigDecimal tipoEvento;
		BigDecimal valorAtual;
		BigDecimal valorLiberado;

		public void setChave(BigDecimal chave) {
			this.chave = chave;
		}

		public void setCodUsuLib(BigDecimal codUsuLib) {
			this.codUsuLib = codUsuLib;
		}

		public void setCodUsuSol(BigDecimal codUsuSol) {
			this.codUsuSol = codUsuSol;
		}

		public void setObsLib(String obsLib) {
			this.obsLib = obsLib;
		}

		public void setTipoEvento(BigDecimal tipoEvento) {
			this.tipoEvento = tipoEvento;
		}

		public void setValorAtual(BigDecimal valorAtual) {
			this.valorAtual = valorAtual;
		}

		public void setValorLiberado(BigDecimal valorLiberado) {
			this.valorLiberado = valorLiberado;
		}
	}
}
