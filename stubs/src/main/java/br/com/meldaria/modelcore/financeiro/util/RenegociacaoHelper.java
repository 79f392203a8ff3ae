package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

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
 *
 * It also makes the renegotiations the screen sends (origin titles and the new titles, or an
 * installment plan of ParcelamentoRenegociacaoHelper) and those whose new titles a caller builds
 * (the card invoices), undoes them, and names the new titles whose boletos are issued.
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
	private final Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();

	/** The fields a new title takes from the first origin when it does not bring them. */
	static final String[] CAMPOS_ORIGEM = { "CODEMP", "NUMNOTA", "SERIENOTA", "NUNOTA", "ORIGEM", "PROVISAO", "CODPARC",
			"CODTIPOPER", "DHTIPOPER", "CODTIPTIT", "CODNAT", "CODCENCUS", "CODPROJ", "CODCTABCOINT", "CODBCO", "CODMOEDA" };

	/** Puts the service's user into the session context as the logged user. */
	public static void setupContext(ServiceContext ctx) {
		JapeSessionContext.putProperty("usuario_logado", ctx.getAutentication().getUserID());
	}

	/** The user recorded on the titles and rows the renegotiation writes. */
	public void setCodigoUsuario(BigDecimal codigoUsuario) {
		this.codigoUsuario = codigoUsuario;
	}

	public void setDadosRenegociacao(DadosRenegociacao dadosRenegociacao) {
		this.dadosRenegociacao = dadosRenegociacao;
	}

	/** The releases the last renegociar asked for and did not find released. */
	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return liberacoesSolicitadas;
	}

	/**
	 * The renegotiation the screen sends: {@code <reneg><prefs renegConDif="S|N"/><titOrigs><titOrig>
	 * <NUFIN>1</NUFIN></titOrig>...</titOrigs><parcels><record><DTVENC>20/04/2026</DTVENC>
	 * <VLRDESDOB>150</VLRDESDOB>...</record>...</parcels></reneg>}; each field an element (numbers
	 * plain, dates dd/MM/yyyy, an empty element for null). renegConDif="S" accepts new titles whose
	 * total differs from the origins'.
	 */
	public static DadosRenegociacao montaDadosRenegociacao(Element reneg) throws Exception {
		if (reneg == null) {
			throw new MGEModelException("Os dados da renegociação não foram informados.");
		}
		DadosRenegociacao dados = new DadosRenegociacao();
		Element prefs = reneg.getChild("prefs");
		dados.renegociarComDiferenca = prefs != null && "S".equals(prefs.getAttributeValue("renegConDif"));
		if (reneg.getChild("titOrigs") != null) {
			for (Object titOrig : reneg.getChild("titOrigs").getChildren("titOrig")) {
				DynamicVO origem = registro((Element) titOrig);
				dados.titOriginais.put(origem.asBigDecimal("NUFIN"), origem);
			}
		}
		if (reneg.getChild("parcels") != null) {
			for (Object record : reneg.getChild("parcels").getChildren("record")) {
				dados.parcelas.add(registro((Element) record));
			}
		}
		return dados;
	}

	/** A title's fields from an element per field. */
	private static DynamicVO registro(Element elem) throws Exception {
		DynamicVOImpl vo = new DynamicVOImpl("Financeiro");
		for (Object child : elem.getChildren()) {
			String texto = ((Element) child).getTextTrim();
			vo.setProperty(((Element) child).getName(), texto.isEmpty() ? null : texto.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(texto)
					: texto.matches("\\d{2}/\\d{2}/\\d{4}.*") ? TimeUtils.buildTimestamp(texto) : texto);
		}
		return vo;
	}

	/**
	 * Renegotiates the origin titles (persistent entities) into the new titles of the data set. Refuses
	 * an origin already settled or renegotiated, origins whose signed total is zero, no new title, a new
	 * title without due date or value, and new titles whose total differs from the origins' unless the
	 * data accept it. With verificarLiberacao, new titles worth less than the origins (a discount) need
	 * the difference released on the first origin (TSILIB, TGFFIN, event 29, as a settlement's
	 * discount): while it is not, nothing is renegotiated and the release is answered as asked for.
	 */
	public void renegociar(Collection<?> titulosOrigem, boolean verificarLiberacao) throws Exception {
		List<DynamicVO> origens = new ArrayList<DynamicVO>();
		for (Object titulo : titulosOrigem) {
			origens.add((DynamicVO) ((PersistentLocalEntity) titulo).getValueObject());
		}
		BigDecimal totalOrigens = validarOrigens(origens);
		BigDecimal totalParcelas = BigDecimal.ZERO;
		int parcela = 0;
		for (DynamicVO nova : dadosRenegociacao.parcelas) {
			parcela++;
			if (nova.asTimestamp("DTVENC") == null) {
				throw new MGEModelException("O título novo " + parcela + " da renegociação não tem vencimento.");
			}
			if (nova.asBigDecimalOrZero("VLRDESDOB").signum() <= 0) {
				throw new MGEModelException("O valor do título novo " + parcela + " da renegociação deve ser maior que zero.");
			}
			totalParcelas = totalParcelas.add(nova.asBigDecimal("VLRDESDOB"));
		}
		if (parcela == 0) {
			throw new MGEModelException("Informe os títulos novos da renegociação.");
		}
		BigDecimal diferenca = totalOrigens.abs().subtract(totalParcelas);
		if (diferenca.signum() != 0 && !dadosRenegociacao.renegociarComDiferenca) {
			throw new MGEModelException("O total dos títulos novos (" + totalParcelas.setScale(2, RoundingMode.HALF_UP).toPlainString()
					+ ") difere do total dos títulos de origem (" + totalOrigens.abs().setScale(2, RoundingMode.HALF_UP).toPlainString() + ").");
		}
		if (verificarLiberacao && diferenca.signum() > 0 && !liberado(origens.get(0).asBigDecimal("NUFIN"), diferenca)) {
			return;
		}
		dadosRenegociacao.nureneg = gravarRenegociacao(origens, dadosRenegociacao.parcelas, codigoUsuario, null);
	}

	/**
	 * Refuses an origin already settled or renegotiated (RECDESP 0), and origins whose signed total
	 * (VLRDESDOB by RECDESP) is zero; answers that total.
	 */
	static BigDecimal validarOrigens(Collection<DynamicVO> origens) throws Exception {
		BigDecimal total = BigDecimal.ZERO;
		for (DynamicVO origem : origens) {
			if (origem.asTimestamp("DHBAIXA") != null) {
				throw new MGEModelException("O título " + origem.asBigDecimal("NUFIN") + " já está baixado.");
			}
			if (origem.asInt("RECDESP") == 0) {
				throw new MGEModelException("O título " + origem.asBigDecimal("NUFIN") + " já foi renegociado.");
			}
			total = total.add(origem.asBigDecimalOrZero("VLRDESDOB").multiply(origem.asBigDecimal("RECDESP")));
		}
		if (total.signum() == 0) {
			throw new MGEModelException("A soma dos títulos de origem não pode ser zero.");
		}
		return total;
	}

	/** True when the value is released on the title for a discount; else the release is asked for. */
	private boolean liberado(BigDecimal nuFin, BigDecimal valor) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.appendSql(BaixaHelper.SQL_LIBERACAO);
			double liberado = BaixaHelper.getValorLiberado(sql, valor, nuFin, BaixaHelper.EVENTO_DESCONTO);
			if (liberado >= valor.doubleValue()) {
				return true;
			}
			liberacoesSolicitadas.add(new LiberacaoSolicitada(nuFin, "TGFFIN", BaixaHelper.EVENTO_DESCONTO, valor.setScale(2, RoundingMode.HALF_UP),
					BigDecimal.valueOf(liberado).setScale(2, RoundingMode.HALF_UP), codigoUsuario));
			return false;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Records a renegotiation; answers its number, the next one as agruparTitulosPorVencimento draws
	 * it. Each new title is written with it, of the kind of the origins' signed total, its due date
	 * kept as the initial one, the first origin's fields it does not bring (CAMPOS_ORIGEM), and, with
	 * rateio, a copy of those apportionment rows; the value objects get their NUFIN and NURENEG. Each
	 * origin is marked renegotiated (RECDESP 0, NURENEG signed by its kind) with its TGFREN row.
	 */
	static BigDecimal gravarRenegociacao(List<DynamicVO> origens, List<DynamicVO> parcelas, BigDecimal codUsu, Collection<DynamicVO> rateio)
			throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuReneg = proximo(Database.connection(), "SELECT MAX(ABS(NURENEG)) FROM TGFFIN");
		BigDecimal total = BigDecimal.ZERO;
		for (DynamicVO origem : origens) {
			total = total.add(origem.asBigDecimalOrZero("VLRDESDOB").multiply(origem.asBigDecimal("RECDESP")));
		}
		DynamicVO base = origens.get(0);
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		for (DynamicVO parcela : parcelas) {
			DynamicVOImpl nova = new DynamicVOImpl("Financeiro");
			for (String campo : CAMPOS_ORIGEM) {
				nova.setProperty(campo, base.getProperty(campo));
			}
			nova.getProperties().putAll(DynamicVOImpl.of(parcela).getProperties());
			nova.setProperty("NUFIN", null);
			nova.setProperty("RECDESP", BigDecimal.valueOf(total.signum()));
			nova.setProperty("NURENEG", nuReneg);
			nova.setProperty("DTVENCINIC", nova.getProperty("DTVENC"));
			if (nova.getProperty("DTNEG") == null) {
				nova.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
			}
			nova.setProperty("DHMOV", agora);
			nova.setProperty("CODUSU", codUsu);
			if (rateio != null && !rateio.isEmpty()) {
				nova.setProperty("RateioRecDesp", br.com.meldaria.jape.vo.ValueObjectManager.getSingleton().cloneValueObjectCollection(rateio));
			}
			PersistentLocalEntity criada = dwf.createEntity("Financeiro", (EntityVO) nova);
			parcela.setProperty("NUFIN", ((DynamicVO) criada.getValueObject()).asBigDecimal("NUFIN"));
			parcela.setProperty("NURENEG", nuReneg);
			parcela.setProperty("RECDESP", nova.getProperty("RECDESP"));
		}
		marcarOrigens(origens, nuReneg, codUsu, agora);
		return nuReneg;
	}

	/**
	 * Marks each origin renegotiated under the number: RECDESP 0, NURENEG signed by its kind, with a
	 * TGFREN row keeping the number it had before (NURENEGORIG).
	 */
	private static void marcarOrigens(List<DynamicVO> origens, BigDecimal nuReneg, BigDecimal codUsu, Timestamp agora) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		for (DynamicVO origem : origens) {
			PersistentLocalEntity entity = dwf.findEntityByPrimaryKey("Financeiro", origem.asBigDecimal("NUFIN"));
			DynamicVO titulo = (DynamicVO) entity.getValueObject();
			BigDecimal anterior = titulo.asBigDecimal("NURENEG") == null ? BigDecimal.ZERO : titulo.asBigDecimal("NURENEG");
			BigDecimal sinalizado = nuReneg.multiply(titulo.asBigDecimal("RECDESP"));
			titulo.setProperty("NURENEG", sinalizado);
			titulo.setProperty("RECDESP", BigDecimal.ZERO);
			titulo.setProperty("CODUSU", codUsu);
			titulo.setProperty("DTALTER", agora);
			entity.setValueObject((EntityVO) titulo);
			DynamicVO ren = (DynamicVO) dwf.getDefaultValueObjectInstance("Renegociacao");
			ren.setProperty("NUFIN", origem.asBigDecimal("NUFIN"));
			ren.setProperty("NURENEG", sinalizado);
			ren.setProperty("NURENEGORIG", anterior);
			ren.setProperty("CODUSU", codUsu);
			ren.setProperty("DHALTER", agora);
			dwf.createEntity("Renegociacao", (EntityVO) ren);
		}
	}

	/**
	 * Renegotiates the origin titles (persistent entities). New titles the caller built
	 * (DadosRenegociacao.addTitParcelado) are written as they are with the renegotiation's number (the
	 * one asked for, setNureneg, else the next one); the written rows take their place in the data,
	 * and each origin is marked as gravarRenegociacao marks it. Otherwise (the screen's data,
	 * montaDadosRenegociacao) it is renegociar with the release of a discount checked.
	 */
	public void renegociar(Collection<?> titulosOrigem) throws Exception {
		if (!dadosRenegociacao.titulosDoChamador) {
			renegociar(titulosOrigem, true);
			return;
		}
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuReneg = dadosRenegociacao.nureneg == null || dadosRenegociacao.nureneg.signum() == 0
				? proximo(Database.connection(), "SELECT MAX(ABS(NURENEG)) FROM TGFFIN") : dadosRenegociacao.nureneg;
		List<DynamicVO> escritos = new ArrayList<DynamicVO>();
		for (DynamicVO parcela : dadosRenegociacao.getTitParcelados()) {
			parcela.setProperty("NURENEG", nuReneg);
			escritos.add((DynamicVO) dwf.createEntity("Financeiro", (EntityVO) parcela).getValueObject());
		}
		dadosRenegociacao.getTitParcelados().clear();
		dadosRenegociacao.getTitParcelados().addAll(escritos);
		List<DynamicVO> origens = new ArrayList<DynamicVO>();
		for (Object titulo : titulosOrigem) {
			origens.add((DynamicVO) ((PersistentLocalEntity) titulo).getValueObject());
		}
		marcarOrigens(origens, nuReneg, codigoUsuario, new Timestamp(System.currentTimeMillis()));
		dadosRenegociacao.nureneg = nuReneg;
	}

	/**
	 * Undoes a renegotiation. Refuses one with no origin (no TGFREN row), one whose new titles were
	 * renegotiated again (a TGFREN row keeps it as NURENEGORIG) and one with a new title settled;
	 * deletes the new titles and gives each origin back its kind (the sign of its NURENEG) and the
	 * number it had before (NURENEGORIG), deleting its TGFREN row.
	 */
	public void desfazer(BigDecimal nureneg, EntityFacade dwf, JdbcWrapper jdbc) throws Exception {
		BigDecimal numero = nureneg.abs();
		Collection<DynamicVO> origens = dwf.findByDynamicFinderAsVO(new FinderWrapper("Renegociacao", "ABS(this.NURENEG) = ?", numero));
		if (origens.isEmpty()) {
			throw new MGEModelException("A renegociação " + numero + " não existe.");
		}
		Collection<DynamicVO> posteriores = dwf.findByDynamicFinderAsVO(new FinderWrapper("Renegociacao", "ABS(this.NURENEGORIG) = ?", numero));
		if (!posteriores.isEmpty()) {
			DynamicVO posterior = posteriores.iterator().next();
			throw new MGEModelException("O título " + posterior.asBigDecimal("NUFIN") + " da renegociação " + numero + " foi renegociado de novo (renegociação "
					+ posterior.asBigDecimal("NURENEG").abs() + "); desfaça-a primeiro.");
		}
		Collection<?> novos = dwf.findByDynamicFinder(new FinderWrapper("Financeiro", "ABS(this.NURENEG) = ? AND this.RECDESP <> 0", numero));
		for (Object item : novos) {
			DynamicVO novo = (DynamicVO) ((PersistentLocalEntity) item).getValueObject();
			if (novo.asTimestamp("DHBAIXA") != null) {
				throw new MGEModelException("O título " + novo.asBigDecimal("NUFIN") + " da renegociação " + numero + " está baixado; estorne a baixa primeiro.");
			}
		}
		for (Object item : novos) {
			((PersistentLocalEntity) item).remove();
		}
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		for (DynamicVO ren : origens) {
			PersistentLocalEntity entity = dwf.findEntityByPrimaryKey("Financeiro", ren.asBigDecimal("NUFIN"));
			DynamicVO titulo = (DynamicVO) entity.getValueObject();
			titulo.setProperty("RECDESP", BigDecimal.valueOf(titulo.asBigDecimalOrZero("NURENEG").signum() < 0 ? -1 : 1));
			titulo.setProperty("NURENEG", ren.asBigDecimal("NURENEGORIG"));
			titulo.setProperty("CODUSU", codigoUsuario);
			titulo.setProperty("DTALTER", agora);
			entity.setValueObject((EntityVO) titulo);
			dwf.removeEntity("Renegociacao", new Object[] { ren.asBigDecimal("NUFIN"), ren.asBigDecimal("NURENEG") });
		}
	}

	/**
	 * The new receivable titles of the renegotiation whose boleto is issued: their bank account issues
	 * boletos (TSICTA.EMITEBOLETA) and their title type prints the boleto of a renegotiation
	 * (TGFTIT.IMPBOLRENEG), by due date.
	 */
	public static Collection<BigDecimal> getFinanceirosParaGerarBoleto(BigDecimal nureneg) throws Exception {
		Collection<BigDecimal> nuFins = new ArrayList<BigDecimal>();
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT FIN.NUFIN FROM TGFFIN FIN, TSICTA CTA, TGFTIT TIT"
				+ " WHERE ABS(FIN.NURENEG) = ? AND FIN.RECDESP = 1 AND CTA.CODCTABCOINT = FIN.CODCTABCOINT AND CTA.EMITEBOLETA = 'S'"
				+ " AND TIT.CODTIPTIT = FIN.CODTIPTIT AND TIT.IMPBOLRENEG = 'S' ORDER BY FIN.DTVENC, FIN.NUFIN")) {
			st.setBigDecimal(1, nureneg.abs());
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					nuFins.add(rs.getBigDecimal(1));
				}
			}
		}
		return nuFins;
	}
}
