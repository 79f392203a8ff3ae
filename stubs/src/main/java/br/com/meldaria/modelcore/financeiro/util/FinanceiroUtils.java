package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import host.Database;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stands in for the business core's financial utilities.
 */
public final class FinanceiroUtils {

	private FinanceiroUtils() {
	}

	/** The currency's latest quote (TSICOT) dated at or before the date; zero when it has none. */
	public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp data) throws Exception {
		String sql = "SELECT COTACAO FROM TSICOT WHERE CODMOEDA = ? AND DTMOV ="
				+ " (SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = ? AND DTMOV <= ?)";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setBigDecimal(1, codMoeda);
			st.setBigDecimal(2, codMoeda);
			st.setTimestamp(3, data);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getBigDecimal(1) : BigDecimal.ZERO;
			}
		}
	}

	/** True when the title has an apportionment (TGFRAT rows of origin "F"). */
	public static boolean existeRateio(BigDecimal nuFin) throws Exception {
		return existe("SELECT 1 FROM TGFRAT WHERE ORIGEM = 'F' AND NUFIN = ?", nuFin);
	}

	/** True when the XML import portal (TGFIXN) holds a document of the title. */
	public static boolean existeRegistroPortalImportacaoXML(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception {
		return existe("SELECT 1 FROM TGFIXN WHERE NUFIN = ?", nuFin);
	}

	/**
	 * The advance (anticipation) settlement the title belongs to: its TGFFRE row of kind "A" that
	 * names the original title; null when there is none.
	 */
	public static Acerto verificaAntecipacao(BigDecimal nuFin, EntityFacade dwf) throws Exception {
		Collection<DynamicVO> acertos = dwf.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete",
				"this.NUFIN = ? AND this.TIPACERTO = 'A' AND this.NUFINORIG IS NOT NULL", nuFin));
		if (acertos.isEmpty()) {
			return null;
		}
		Acerto acerto = new Acerto();
		acerto.nuorig = acertos.iterator().next().asBigDecimal("NUFINORIG");
		return acerto;
	}

	private static boolean existe(String sql, BigDecimal nuFin) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setBigDecimal(1, nuFin);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next();
			}
		}
	}

	/** A settlement (acerto) a title takes part in: the title it came from. */
	public static class Acerto {
		public BigDecimal nuorig;
	}

	/** The apportionment rows of the title (TGFRAT, origin "F") as new rows for another title (NUFIN left empty). */
	public static Collection<DynamicVO> cloneRateio(DynamicVO financeiroVO) throws Exception {
		Collection<DynamicVO> clones = new ArrayList<DynamicVO>();
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		for (DynamicVO rateio : dwf.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'F' AND this.NUFIN = ?", financeiroVO.asBigDecimal("NUFIN")))) {
			DynamicVO clone = rateio.buildClone();
			clone.setProperty("NUFIN", null);
			clones.add(clone);
		}
		return clones;
	}

	/**
	 * Refuses the title's discount plus extra when it is above what its release (event 29) allows;
	 * answers no pending release (null) when it is within it.
	 */
	public static Liberacao validarDesconto(DynamicVO financeiroVO, BigDecimal extra) throws Exception {
		validarLiberado(financeiroVO, financeiroVO.asBigDecimalOrZero("VLRDESC").add(extra), BaixaHelper.EVENTO_DESCONTO, "O desconto");
		return null;
	}

	/** Refuses the title's waived fine (VLRMULTALIB) plus extra when it is above what its release (event 30) allows. */
	public static void validarPerdaoMulta(DynamicVO financeiroVO, BigDecimal extra) throws Exception {
		validarLiberado(financeiroVO, financeiroVO.asBigDecimalOrZero("VLRMULTALIB").add(extra), BaixaHelper.EVENTO_PERDAO_MULTA, "O perdão de multa");
	}

	/** Refuses the title's waived interest (VLRJUROLIB) plus extra when it is above what its release (event 31) allows. */
	public static void validarPerdaoJuro(DynamicVO financeiroVO, BigDecimal extra) throws Exception {
		validarLiberado(financeiroVO, financeiroVO.asBigDecimalOrZero("VLRJUROLIB").add(extra), BaixaHelper.EVENTO_PERDAO_JURO, "O perdão de juros");
	}

	private static void validarLiberado(DynamicVO financeiroVO, BigDecimal valor, int evento, String oque) throws Exception {
		if (valor.signum() <= 0) {
			return;
		}
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.appendSql(BaixaHelper.SQL_LIBERACAO);
			double liberado = BaixaHelper.getValorLiberado(sql, valor, financeiroVO.asBigDecimal("NUFIN"), evento);
			if (liberado < valor.doubleValue()) {
				throw new MGEModelException(oque + " de " + valor.setScale(2, RoundingMode.HALF_UP).toPlainString() + " do título " + financeiroVO.asBigDecimal("NUFIN")
						+ " está acima do valor liberado (" + BigDecimal.valueOf(liberado).setScale(2, RoundingMode.HALF_UP).toPlainString() + ").");
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/** Deletes the taxes calculated on a monthly base (TGFIMC.CALCBASEMENSAL 'S') of the titles of the bank movement. */
	public static void removeImpostosMensais(BigDecimal nuBco) throws Exception {
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("ImpostoFinanceiro",
				"this.NUFIN IN (SELECT FIN.NUFIN FROM TGFFIN FIN WHERE FIN.NUBCO = ?) AND this.CODIMP IN (SELECT IMC.CODIMP FROM TGFIMC IMC WHERE IMC.CALCBASEMENSAL = 'S')", nuBco));
	}

	/**
	 * Reverses the settlement of every title of the bank movement: its settlement columns cleared,
	 * the reversing user recorded; a renegotiation number other than zero is cleared from the titles
	 * that carry it.
	 */
	public static void estornoFinanceirosPorNubco(BigDecimal nuReneg, BigDecimal nuBco) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		for (Object item : dwf.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUBCO = ?", nuBco))) {
			PersistentLocalEntity titulo = (PersistentLocalEntity) item;
			DynamicVO vo = (DynamicVO) titulo.getValueObject();
			vo.setProperty("DHBAIXA", null);
			vo.setProperty("VLRBAIXA", BigDecimal.ZERO);
			vo.setProperty("VLRMOEDABAIXA", BigDecimal.ZERO);
			vo.setProperty("NUBCO", null);
			vo.setProperty("CODEMPBAIXA", null);
			vo.setProperty("CODTIPOPERBAIXA", null);
			vo.setProperty("DHTIPOPERBAIXA", null);
			vo.setProperty("CODUSUBAIXA", codUsu);
			vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			if (nuReneg != null && nuReneg.signum() != 0 && nuReneg.equals(vo.asBigDecimal("NURENEG"))) {
				vo.setProperty("NURENEG", null);
			}
			titulo.setValueObject((EntityVO) vo);
		}
	}

	/** The size of a bank movement's history (TGFMBC.HISTORICO). */
	public static int getTamanhoHistorico() {
		try {
			return EntityFacadeFactory.getDWFFacade().getDAOInstance("MovimentoBancario").getEntityPropertyDescriptorByPath("HISTORICO").getColumnMetadata().getColumnSize();
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * True when the accounting posted the title's provision for doubtful debts (PDD): its TGFFIN
	 * row has the posting's moment, DHCTBPDD.
	 */
	public static boolean isFinPddContabilizado(BigDecimal nuFin) throws Exception {
		return existe("SELECT 1 FROM TGFFIN WHERE NUFIN = ? AND DHCTBPDD IS NOT NULL", nuFin);
	}

	/** The next renegotiation number: the highest one titles carry (signed by kind), plus one. */
	public static BigDecimal getProximoNumeroMovimentoFinanceiro(DynamicVO financeiroVO) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT NVL(MAX(ABS(NURENEG)), 0) + 1 FROM TGFFIN");
				ResultSet rs = st.executeQuery()) {
			rs.next();
			return rs.getBigDecimal(1);
		}
	}

	/** Refuses an origin title already settled or renegotiated, and origins whose signed total is zero. */
	public static void validaReceitaDespesasOrig(Collection<DynamicVO> titulosOriginais) throws Exception {
		RenegociacaoHelper.validarOrigens(titulosOriginais);
	}

	/** A release a check asked for: the request, pending or not. */
	public static class Liberacao {
		private LiberacaoSolicitada liberacaoSolicitada;

		public LiberacaoSolicitada getLiberacaoSolicitada() {
			return liberacaoSolicitada;
		}
	}

	/**
	 * Refuses a settlement date outside the user's period (TSIUSU.DTINIBAIXA to DTFIMBAIXA, either
	 * end open when empty).
	 */
	public static void validaBaixaNoPeriodoPermitido(Timestamp data, int codUsu) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT DTINIBAIXA, DTFIMBAIXA FROM TSIUSU WHERE CODUSU = ?")) {
			st.setInt(1, codUsu);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next() || data == null) {
					return;
				}
				Timestamp inicio = rs.getTimestamp(1);
				Timestamp fim = rs.getTimestamp(2);
				java.time.LocalDate dia = data.toLocalDateTime().toLocalDate();
				if ((inicio != null && dia.isBefore(inicio.toLocalDateTime().toLocalDate()))
						|| (fim != null && dia.isAfter(fim.toLocalDateTime().toLocalDate()))) {
					java.text.SimpleDateFormat formato = new java.text.SimpleDateFormat("dd/MM/yyyy");
					throw new MGEModelException("Data " + formato.format(data) + " fora do período permitido para baixa do usuário ("
							+ (inicio == null ? "..." : formato.format(inicio)) + " a " + (fim == null ? "..." : formato.format(fim)) + ").");
				}
			}
		}
	}
}
