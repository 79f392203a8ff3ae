package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.TipoOperacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import host.Database;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Stands in for the commercial core's commitments engine, the invoicing of provisions: the
 * provisions (TGFFIN, PROVISAO 'S') of one kind, company and partner become one real title, of the
 * operation type, due date and value given (or else the first provision's operation type, the
 * earliest due date and the sum of their values), optionally with their apportionment (TGFRAT)
 * weighted by value; each provision is closed (DHBAIXA) and a TGFFPV row records it against the
 * real title. Reversing an invoicing removes the real title and its apportionment, reopens the
 * provisions and drops those rows.
 */
public final class CompromissoHelper {

	private CompromissoHelper() {
	}

	/** The provisions whose invoicing is being prepared. */
	public static class InfoParams {
		private final List<BigDecimal> provisoes = new ArrayList<BigDecimal>();

		public void addProvisao(Collection<BigDecimal> nuFins) {
			provisoes.addAll(nuFins);
		}
	}

	/** The provisions to invoice and the real title's operation type, due date, value and apportionment. */
	public static class FaturamentoParams {
		private final List<BigDecimal> provisoes = new ArrayList<BigDecimal>();
		private BigDecimal codTipOper;
		private Timestamp dtVenc;
		private BigDecimal valor;
		private boolean copiarRateio;

		public void addProvisao(Collection<BigDecimal> nuFins) {
			provisoes.addAll(nuFins);
		}

		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = codTipOper;
		}

		public void setDtVenc(Timestamp dtVenc) {
			this.dtVenc = dtVenc;
		}

		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}

		public void setCopiarRateio(boolean copiarRateio) {
			this.copiarRateio = copiarRateio;
		}
	}

	/** The real titles whose invoicing is reversed. */
	public static class EstornoParams {
		private final List<BigDecimal> nuFins = new ArrayList<BigDecimal>();

		public void addNuFin(Collection<BigDecimal> nuFins) {
			this.nuFins.addAll(nuFins);
		}
	}

	/** What an invoicing or its reversal did: each real title with its provisions. */
	public static class ResumoEstornoFaturamento {
		private final String operacao;
		private final Map<BigDecimal, List<BigDecimal>> titulos = new LinkedHashMap<BigDecimal, List<BigDecimal>>();

		private ResumoEstornoFaturamento(String operacao) {
			this.operacao = operacao;
		}

		public Element buildElement() {
			Element resumo = new Element("resumo");
			resumo.setAttribute("operacao", operacao);
			for (Map.Entry<BigDecimal, List<BigDecimal>> titulo : titulos.entrySet()) {
				Element tituloElem = new Element("titulo").setAttribute("NUFIN", titulo.getKey().toPlainString());
				for (BigDecimal provisao : titulo.getValue()) {
					tituloElem.addContent(new Element("provisao").setAttribute("NUFIN", provisao.toPlainString()));
				}
				resumo.addContent(tituloElem);
			}
			return resumo;
		}
	}

	/**
	 * What the invoicing would make of the provisions, in the attributes faturar reads back:
	 * CODTIPOPER (with DESCROPER), DTVENC, VALOR and COPIARRAT ("S" when a provision has an
	 * apportionment), and QTDPROVISOES.
	 */
	public static Element getInfoFaturamentoProvisao(JdbcWrapper jdbc, InfoParams params) throws Exception {
		List<DynamicVO> provisoes = validarProvisoes(jdbc.getConnection(), params.provisoes);
		DynamicVO primeira = provisoes.get(0);
		DynamicVO top = primeira.asDymamicVO("TipoOperacao");
		Element info = new Element("faturamento");
		info.setAttribute("CODTIPOPER", primeira.asBigDecimalOrZero("CODTIPOPER").toPlainString());
		info.setAttribute("DESCROPER", top == null || top.asString("DESCROPER") == null ? "" : top.asString("DESCROPER"));
		info.setAttribute("DTVENC", TimeUtils.formataDDMMYYYY(menorVencimento(provisoes)));
		info.setAttribute("VALOR", soma(provisoes).toPlainString());
		info.setAttribute("COPIARRAT", rateioPonderado(jdbc.getConnection(), provisoes).isEmpty() ? "N" : "S");
		info.setAttribute("QTDPROVISOES", String.valueOf(provisoes.size()));
		return info;
	}

	public static ResumoEstornoFaturamento faturar(FaturamentoParams params) throws Exception {
		Connection conn = Database.connection();
		List<DynamicVO> provisoes = validarProvisoes(conn, params.provisoes);
		DynamicVO primeira = provisoes.get(0);

		BigDecimal codTipOper = primeira.asBigDecimal("CODTIPOPER");
		Timestamp dhTipOper = primeira.asTimestamp("DHTIPOPER");
		if (params.codTipOper != null && params.codTipOper.signum() != 0) {
			DynamicVO top = TipoOperacaoUtils.getTopVO(params.codTipOper);
			if (top == null) {
				throw new IllegalArgumentException("Tipo de operação " + params.codTipOper + " não cadastrado.");
			}
			codTipOper = params.codTipOper;
			dhTipOper = top.asTimestamp("DHALTER");
		}
		Timestamp dtVenc = params.dtVenc != null ? params.dtVenc : menorVencimento(provisoes);
		BigDecimal valor = params.valor != null && params.valor.signum() > 0 ? params.valor : soma(provisoes);
		Timestamp agora = new Timestamp(System.currentTimeMillis());

		BigDecimal nuFin;
		try (PreparedStatement st = conn.prepareStatement("SELECT MAX(NUFIN) FROM TGFFIN"); ResultSet rs = st.executeQuery()) {
			rs.next();
			nuFin = rs.getBigDecimal(1).add(BigDecimal.ONE);
		}
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO TGFFIN (NUFIN, CODEMP, NUMNOTA, SERIENOTA, NUNOTA, ORIGEM,"
				+ " RECDESP, PROVISAO, CODPARC, CODTIPOPER, DHTIPOPER, CODTIPTIT, CODNAT, CODCENCUS, CODCTABCOINT, CODMOEDA,"
				+ " DTNEG, DHMOV, DTVENC, VLRDESDOB, HISTORICO)"
				+ " SELECT ?, CODEMP, NUMNOTA, SERIENOTA, NUNOTA, ORIGEM, RECDESP, 'N', CODPARC, ?, ?, CODTIPTIT, CODNAT,"
				+ " CODCENCUS, CODCTABCOINT, CODMOEDA, ?, ?, ?, ?, HISTORICO FROM TGFFIN WHERE NUFIN = ?")) {
			st.setBigDecimal(1, nuFin);
			st.setBigDecimal(2, codTipOper);
			st.setTimestamp(3, dhTipOper);
			st.setTimestamp(4, new Timestamp(TimeUtils.getToday()));
			st.setTimestamp(5, agora);
			st.setTimestamp(6, dtVenc);
			st.setBigDecimal(7, valor);
			st.setBigDecimal(8, primeira.asBigDecimal("NUFIN"));
			st.executeUpdate();
		}
		if (params.copiarRateio) {
			for (Map.Entry<List<BigDecimal>, BigDecimal> rateio : rateioPonderado(conn, provisoes).entrySet()) {
				try (PreparedStatement st = conn.prepareStatement(
						"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO) VALUES ('F', ?, ?, ?, ?, ?)")) {
					st.setBigDecimal(1, nuFin);
					st.setBigDecimal(2, rateio.getKey().get(0));
					st.setBigDecimal(3, rateio.getKey().get(1));
					st.setBigDecimal(4, rateio.getKey().get(2));
					st.setBigDecimal(5, rateio.getValue());
					st.executeUpdate();
				}
			}
		}

		ResumoEstornoFaturamento resumo = new ResumoEstornoFaturamento("faturamento");
		List<BigDecimal> faturadas = new ArrayList<BigDecimal>();
		for (DynamicVO provisao : provisoes) {
			BigDecimal nuFinProv = provisao.asBigDecimal("NUFIN");
			executar(conn, "UPDATE TGFFIN SET DHBAIXA = ? WHERE NUFIN = ?", agora, nuFinProv);
			executar(conn, "INSERT INTO TGFFPV (NUFIN, NUFINPROV, DHFATUR) VALUES (?, ?, ?)", nuFin, nuFinProv, agora);
			faturadas.add(nuFinProv);
		}
		resumo.titulos.put(nuFin, faturadas);
		return resumo;
	}

	public static ResumoEstornoFaturamento estornar(EstornoParams params) throws Exception {
		if (params.nuFins.isEmpty()) {
			throw new IllegalArgumentException("Nenhum título informado para o estorno do faturamento.");
		}
		Connection conn = Database.connection();
		ResumoEstornoFaturamento resumo = new ResumoEstornoFaturamento("estorno");
		for (BigDecimal nuFin : params.nuFins) {
			List<BigDecimal> provisoes = new ArrayList<BigDecimal>();
			try (PreparedStatement st = conn.prepareStatement("SELECT NUFINPROV FROM TGFFPV WHERE NUFIN = ? ORDER BY NUFINPROV")) {
				st.setBigDecimal(1, nuFin);
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						provisoes.add(rs.getBigDecimal(1));
					}
				}
			}
			if (provisoes.isEmpty()) {
				throw new IllegalStateException("O título " + nuFin + " não foi gerado por faturamento de provisão.");
			}
			DynamicVO titulo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
			if (titulo.asTimestamp("DHBAIXA") != null) {
				throw new IllegalStateException("O título " + nuFin + " já foi baixado. Estorne a baixa antes de estornar o faturamento.");
			}
			executar(conn, "DELETE FROM TGFRAT WHERE ORIGEM = 'F' AND NUFIN = ?", nuFin);
			executar(conn, "DELETE FROM TGFFIN WHERE NUFIN = ?", nuFin);
			for (BigDecimal provisao : provisoes) {
				executar(conn, "UPDATE TGFFIN SET DHBAIXA = NULL WHERE NUFIN = ?", provisao);
			}
			executar(conn, "DELETE FROM TGFFPV WHERE NUFIN = ?", nuFin);
			resumo.titulos.put(nuFin, provisoes);
		}
		return resumo;
	}

	/**
	 * The provisions' rows, after checking that there is at least one, that each exists and is an open
	 * provision, and that all share the first one's kind, company and partner.
	 */
	private static List<DynamicVO> validarProvisoes(Connection conn, List<BigDecimal> nuFins) throws Exception {
		if (nuFins.isEmpty()) {
			throw new IllegalArgumentException("Nenhuma provisão informada para o faturamento.");
		}
		List<DynamicVO> provisoes = new ArrayList<DynamicVO>();
		for (BigDecimal nuFin : nuFins) {
			DynamicVO provisao = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
			if (!"S".equals(provisao.asString("PROVISAO"))) {
				throw new IllegalStateException("O título " + nuFin + " não é uma provisão.");
			}
			if (provisao.asTimestamp("DHBAIXA") != null) {
				throw new IllegalStateException("A provisão " + nuFin + " já foi faturada ou baixada.");
			}
			DynamicVO primeira = provisoes.isEmpty() ? provisao : provisoes.get(0);
			for (String campo : new String[] { "RECDESP", "CODEMP", "CODPARC" }) {
				if (provisao.asBigDecimalOrZero(campo).compareTo(primeira.asBigDecimalOrZero(campo)) != 0) {
					throw new IllegalStateException("As provisões faturadas juntas devem ser do mesmo tipo (receita/despesa), empresa e parceiro.");
				}
			}
			provisoes.add(provisao);
		}
		return provisoes;
	}

	private static Timestamp menorVencimento(List<DynamicVO> provisoes) {
		Timestamp menor = null;
		for (DynamicVO provisao : provisoes) {
			Timestamp dtVenc = provisao.asTimestamp("DTVENC");
			if (menor == null || (dtVenc != null && dtVenc.before(menor))) {
				menor = dtVenc;
			}
		}
		return menor;
	}

	private static BigDecimal soma(List<DynamicVO> provisoes) {
		BigDecimal soma = BigDecimal.ZERO;
		for (DynamicVO provisao : provisoes) {
			soma = soma.add(provisao.asBigDecimalOrZero("VLRDESDOB"));
		}
		return soma;
	}

	/**
	 * The real title's apportionment: each provision's rows (or, with none, its own nature and cost
	 * center at 100%) weighted by its share of the total, as percentages by nature, cost center and
	 * project. Empty when no provision has an apportionment.
	 */
	private static Map<List<BigDecimal>, BigDecimal> rateioPonderado(Connection conn, List<DynamicVO> provisoes) throws Exception {
		Map<List<BigDecimal>, BigDecimal> ponderado = new LinkedHashMap<List<BigDecimal>, BigDecimal>();
		BigDecimal total = soma(provisoes);
		boolean temRateio = false;
		for (DynamicVO provisao : provisoes) {
			BigDecimal peso = total.signum() == 0 ? BigDecimal.ZERO : provisao.asBigDecimalOrZero("VLRDESDOB").divide(total, 10, RoundingMode.HALF_UP);
			boolean proprio = true;
			try (PreparedStatement st = conn.prepareStatement(
					"SELECT CODNAT, CODCENCUS, CODPROJ, PERCRATEIO FROM TGFRAT WHERE ORIGEM = 'F' AND NUFIN = ?")) {
				st.setBigDecimal(1, provisao.asBigDecimal("NUFIN"));
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						ponderado.merge(List.of(rs.getBigDecimal(1), rs.getBigDecimal(2), rs.getBigDecimal(3)),
								rs.getBigDecimal(4).multiply(peso), BigDecimal::add);
						proprio = false;
					}
				}
			}
			if (proprio) {
				ponderado.merge(List.of(provisao.asBigDecimalOrZero("CODNAT"), provisao.asBigDecimalOrZero("CODCENCUS"), BigDecimal.ZERO),
						new BigDecimal(100).multiply(peso), BigDecimal::add);
			}
			temRateio |= !proprio;
		}
		if (!temRateio) {
			ponderado.clear();
		}
		ponderado.replaceAll((chave, perc) -> perc.setScale(4, RoundingMode.HALF_UP));
		return ponderado;
	}

	private static void executar(Connection conn, String sql, Object... params) throws Exception {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			st.executeUpdate();
		}
	}
}
