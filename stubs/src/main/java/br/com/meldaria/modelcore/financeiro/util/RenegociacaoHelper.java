package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.core.JapeSession;

import host.Database;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Stands in for the financial core's renegotiation engine, the grouping of titles by due date: the
 * open titles of the same kind (RECDESP, PROVISAO), company and partner that fall due on the same
 * day are renegotiated into one title of their summed value. As a renegotiation does, each origin
 * keeps the number signed by its kind (NURENEG) and RECDESP 0, and gets a TGFREN row with the number
 * it had before; the new title carries the number.
 */
public class RenegociacaoHelper {

	private boolean verificaImpressao;

	/** When set, a title whose boleto was already printed (NOSSONUM) may not be grouped. */
	public void setVerificaImpressao(boolean verificaImpressao) {
		this.verificaImpressao = verificaImpressao;
	}

	/**
	 * Groups the titles (and, with an order number, the open titles of that order, NUNOTA) by due
	 * date. Answers the "renegociacoes" made, one per group of two or more titles, or null when no
	 * group formed.
	 */
	public Element agruparTitulosPorVencimento(BigDecimal nroPedido, Collection<BigDecimal> financeiros) throws Exception {
		Connection conn = Database.connection();
		Set<BigDecimal> nufins = new LinkedHashSet<BigDecimal>(financeiros);
		if (nroPedido != null) {
			try (PreparedStatement st = conn.prepareStatement(
					"SELECT NUFIN FROM TGFFIN WHERE NUNOTA = ? AND DHBAIXA IS NULL AND RECDESP <> 0 AND PROVISAO = 'N'")) {
				st.setBigDecimal(1, nroPedido);
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						nufins.add(rs.getBigDecimal(1));
					}
				}
			}
		}

		Map<String, List<BigDecimal>> grupos = new LinkedHashMap<String, List<BigDecimal>>();
		Map<BigDecimal, Object[]> titulos = new LinkedHashMap<BigDecimal, Object[]>();
		for (BigDecimal nufin : nufins) {
			try (PreparedStatement st = conn.prepareStatement(
					"SELECT RECDESP, PROVISAO, CODEMP, CODPARC, DTVENC, VLRDESDOB, DHBAIXA, NOSSONUM, NURENEG FROM TGFFIN WHERE NUFIN = ?")) {
				st.setBigDecimal(1, nufin);
				try (ResultSet rs = st.executeQuery()) {
					if (!rs.next()) {
						throw new IllegalArgumentException("Título " + nufin + " não encontrado.");
					}
					if (rs.getTimestamp("DHBAIXA") != null || rs.getInt("RECDESP") == 0) {
						throw new IllegalStateException("O título " + nufin + " já foi baixado ou renegociado e não pode ser agrupado.");
					}
					if (verificaImpressao && rs.getString("NOSSONUM") != null) {
						throw new IllegalStateException("O boleto do título " + nufin + " já foi impresso (nosso número "
								+ rs.getString("NOSSONUM") + "); o título não pode ser agrupado.");
					}
					Timestamp dtVenc = rs.getTimestamp("DTVENC");
					String chave = rs.getInt("RECDESP") + "/" + rs.getString("PROVISAO") + "/" + rs.getBigDecimal("CODEMP") + "/" + rs.getBigDecimal("CODPARC") + "/" + dtVenc;
					grupos.computeIfAbsent(chave, k -> new ArrayList<BigDecimal>()).add(nufin);
					titulos.put(nufin, new Object[] { rs.getInt("RECDESP"), dtVenc, rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("NURENEG") });
				}
			}
		}

		Element renegociacoes = new Element("renegociacoes");
		for (List<BigDecimal> grupo : grupos.values()) {
			if (grupo.size() > 1) {
				renegociacoes.addContent(renegociar(conn, grupo, titulos));
			}
		}
		return renegociacoes.getChildren().isEmpty() ? null : renegociacoes;
	}

	/** One renegotiation: the new title of the group's total and the marks on its origins. */
	private Element renegociar(Connection conn, List<BigDecimal> grupo, Map<BigDecimal, Object[]> titulos) throws Exception {
		BigDecimal nuReneg = proximo(conn, "SELECT MAX(ABS(NURENEG)) FROM TGFFIN");
		BigDecimal nuFin = proximo(conn, "SELECT MAX(NUFIN) FROM TGFFIN");
		BigDecimal total = BigDecimal.ZERO;
		for (BigDecimal origem : grupo) {
			total = total.add((BigDecimal) titulos.get(origem)[2]);
		}
		Timestamp dtVenc = (Timestamp) titulos.get(grupo.get(0))[1];
		Timestamp agora = new Timestamp(System.currentTimeMillis());

		try (PreparedStatement st = conn.prepareStatement("INSERT INTO TGFFIN (NUFIN, CODEMP, NUMNOTA, SERIENOTA, NUNOTA, ORIGEM,"
				+ " RECDESP, PROVISAO, CODPARC, CODTIPOPER, DHTIPOPER, CODTIPTIT, CODNAT, CODCENCUS, CODCTABCOINT, CODMOEDA,"
				+ " DTNEG, DHMOV, DTVENC, VLRDESDOB, NURENEG, HISTORICO)"
				+ " SELECT ?, CODEMP, NUMNOTA, SERIENOTA, NUNOTA, ORIGEM, RECDESP, PROVISAO, CODPARC, CODTIPOPER, DHTIPOPER,"
				+ " CODTIPTIT, CODNAT, CODCENCUS, CODCTABCOINT, CODMOEDA, ?, ?, DTVENC, ?, ?, ? FROM TGFFIN WHERE NUFIN = ?")) {
			st.setBigDecimal(1, nuFin);
			st.setTimestamp(2, new Timestamp(TimeUtils.getToday()));
			st.setTimestamp(3, agora);
			st.setBigDecimal(4, total);
			st.setBigDecimal(5, nuReneg);
			st.setString(6, "Renegociação " + nuReneg + ": títulos " + grupo.toString().replaceAll("[\\[\\]]", "") + " agrupados por vencimento");
			st.setBigDecimal(7, grupo.get(0));
			st.executeUpdate();
		}

		Element renegociacao = new Element("renegociacao");
		renegociacao.setAttribute("nuReneg", nuReneg.toPlainString());
		renegociacao.setAttribute("nuFin", nuFin.toPlainString());
		renegociacao.setAttribute("dtVenc", TimeUtils.formataDDMMYYYY(dtVenc));
		renegociacao.setAttribute("vlrDesdob", total.toPlainString());
		Object usuario = JapeSession.getProperty("usuario_logado");
		for (BigDecimal origem : grupo) {
			Object[] titulo = titulos.get(origem);
			BigDecimal sinalizado = nuReneg.multiply(BigDecimal.valueOf((Integer) titulo[0]));
			try (PreparedStatement st = conn.prepareStatement("UPDATE TGFFIN SET NURENEG = ?, RECDESP = 0 WHERE NUFIN = ?")) {
				st.setBigDecimal(1, sinalizado);
				st.setBigDecimal(2, origem);
				st.executeUpdate();
			}
			try (PreparedStatement st = conn.prepareStatement(
					"INSERT INTO TGFREN (NUFIN, NURENEG, NURENEGORIG, CODUSU, DHALTER) VALUES (?, ?, ?, ?, ?)")) {
				st.setBigDecimal(1, origem);
				st.setBigDecimal(2, sinalizado);
				st.setBigDecimal(3, titulo[3] == null ? BigDecimal.ZERO : (BigDecimal) titulo[3]);
				st.setObject(4, usuario);
				st.setTimestamp(5, agora);
				st.executeUpdate();
			}
			renegociacao.addContent(new Element("NUFIN").setText(origem.toPlainString()));
		}
		return renegociacao;
	}

	private static BigDecimal proximo(Connection conn, String sql) throws Exception {
		try (PreparedStatement st = conn.prepareStatement(sql); ResultSet rs = st.executeQuery()) {
			rs.next();
			return rs.getBigDecimal(1) == null ? BigDecimal.ONE : rs.getBigDecimal(1).add(BigDecimal.ONE);
		}
	}

	private BigDecimal codigoUsuario;
	private DadosRenegociacao dadosRenegociacao;

	public void setCodigoUsuario(BigDecimal codigoUsuario) {
		this.codigoUsuario = codigoUsuario;
	}

	public void setDadosRenegociacao(DadosRenegociacao dadosRenegociacao) {
		this.dadosRenegociacao = dadosRenegociacao;
	}

	/**
	 * Renegotiates the origin titles into the new titles of the renegotiation's data: each new title
	 * is written with the next renegotiation number (NURENEG) and takes its written row's place in
	 * the data; each origin is marked as in the grouping (NURENEG signed by its kind, RECDESP 0, a
	 * TGFREN row with the number it had before).
	 */
	public void renegociar(Collection<br.com.meldaria.jape.bmp.PersistentLocalEntity> origens) throws Exception {
		Connection conn = Database.connection();
		BigDecimal nuReneg = dadosRenegociacao.nureneg == null || dadosRenegociacao.nureneg.signum() == 0
				? proximo(conn, "SELECT MAX(ABS(NURENEG)) FROM TGFFIN") : dadosRenegociacao.nureneg;
		br.com.meldaria.jape.EntityFacade dwf = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
		List<br.com.meldaria.jape.vo.DynamicVO> escritos = new ArrayList<br.com.meldaria.jape.vo.DynamicVO>();
		for (br.com.meldaria.jape.vo.DynamicVO parcela : dadosRenegociacao.getTitParcelados()) {
			parcela.setProperty("NURENEG", nuReneg);
			escritos.add((br.com.meldaria.jape.vo.DynamicVO) dwf.createEntity("Financeiro", (br.com.meldaria.jape.vo.EntityVO) parcela).getValueObject());
		}
		dadosRenegociacao.getTitParcelados().clear();
		dadosRenegociacao.getTitParcelados().addAll(escritos);
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		for (br.com.meldaria.jape.bmp.PersistentLocalEntity origem : origens) {
			br.com.meldaria.jape.vo.DynamicVO vo = (br.com.meldaria.jape.vo.DynamicVO) origem.getValueObject();
			BigDecimal sinalizado = nuReneg.multiply(vo.asBigDecimal("RECDESP"));
			try (PreparedStatement st = conn.prepareStatement(
					"INSERT INTO TGFREN (NUFIN, NURENEG, NURENEGORIG, CODUSU, DHALTER) VALUES (?, ?, ?, ?, ?)")) {
				st.setBigDecimal(1, vo.asBigDecimal("NUFIN"));
				st.setBigDecimal(2, sinalizado);
				st.setBigDecimal(3, vo.asBigDecimal("NURENEG") == null ? BigDecimal.ZERO : vo.asBigDecimal("NURENEG"));
				st.setBigDecimal(4, codigoUsuario);
				st.setTimestamp(5, agora);
				st.executeUpdate();
			}
			try (PreparedStatement st = conn.prepareStatement("UPDATE TGFFIN SET NURENEG = ?, RECDESP = 0 WHERE NUFIN = ?")) {
				st.setBigDecimal(1, sinalizado);
				st.setBigDecimal(2, vo.asBigDecimal("NUFIN"));
				st.executeUpdate();
			}
		}
		dadosRenegociacao.nureneg = nuReneg;
	}

	/**
	 * Undoes a renegotiation: the titles it made (NURENEG = the number, RECDESP not 0) are removed,
	 * and each origin (a TGFREN row of the number, signed by its kind) gets back its kind and the
	 * number it had before; the TGFREN rows go.
	 */
	public void desfazer(BigDecimal nuReneg, br.com.meldaria.jape.EntityFacade dwfFacade, br.com.meldaria.jape.dao.JdbcWrapper jdbc) throws Exception {
		Connection conn = Database.connection();
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM TGFFIN WHERE NURENEG = ? AND RECDESP <> 0")) {
			st.setBigDecimal(1, nuReneg);
			st.executeUpdate();
		}
		try (PreparedStatement st = conn.prepareStatement("SELECT NUFIN, NURENEG, NURENEGORIG FROM TGFREN WHERE ABS(NURENEG) = ?")) {
			st.setBigDecimal(1, nuReneg.abs());
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					BigDecimal anterior = rs.getBigDecimal("NURENEGORIG");
					try (PreparedStatement up = conn.prepareStatement("UPDATE TGFFIN SET RECDESP = ?, NURENEG = ? WHERE NUFIN = ?")) {
						up.setInt(1, rs.getBigDecimal("NURENEG").signum());
						up.setBigDecimal(2, anterior == null || anterior.signum() == 0 ? null : anterior);
						up.setBigDecimal(3, rs.getBigDecimal("NUFIN"));
						up.executeUpdate();
					}
				}
			}
		}
		try (PreparedStatement st = conn.prepareStatement("DELETE FROM TGFREN WHERE ABS(NURENEG) = ?")) {
			st.setBigDecimal(1, nuReneg.abs());
			st.executeUpdate();
		}
	}
}
