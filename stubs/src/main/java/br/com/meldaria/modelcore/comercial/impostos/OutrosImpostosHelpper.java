package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;

import host.Database;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the business core's helper of taxes calculated on a monthly base (TGFIMC
 * CALCBASEMENSAL 'S'): their summary over a set of titles; and of a title's other taxes (TGFIMF):
 * their values, and their recalculation for a new value of the title, each tax in proportion to it
 * (the stand-in keeps no minimum values of taxes, so none is dropped or removed for being below one).
 */
public final class OutrosImpostosHelpper {

	private OutrosImpostosHelpper() {
	}

	/**
	 * The monthly taxes of the titles (TGFIMF), by "CODIMP/yyyyMM" of the settlement date: the sum of
	 * the titles' values (VLRDESDOB) and of the taxes.
	 */
	public static Map<String, OutrosImpostosMensaisInfo> getResumoOutrosImpostosMensais(Collection<BigDecimal> nuFins, Timestamp dtBaixa) throws Exception {
		Map<String, OutrosImpostosMensaisInfo> resumo = new LinkedHashMap<String, OutrosImpostosMensaisInfo>();
		String mes = new SimpleDateFormat("yyyyMM").format(dtBaixa != null ? dtBaixa : new Timestamp(System.currentTimeMillis()));
		String sql = "SELECT IMF.CODIMP, FIN.VLRDESDOB, IMF.VALOR FROM TGFIMF IMF, TGFFIN FIN, TGFIMC IMC"
				+ " WHERE IMF.NUFIN = ? AND FIN.NUFIN = IMF.NUFIN AND IMC.CODIMP = IMF.CODIMP AND IMC.CALCBASEMENSAL = 'S'";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			for (BigDecimal nuFin : nuFins) {
				st.setBigDecimal(1, nuFin);
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						resumo.computeIfAbsent(rs.getBigDecimal(1) + "/" + mes, k -> new OutrosImpostosMensaisInfo())
								.somar(nvl(rs.getBigDecimal(2)), nvl(rs.getBigDecimal(3)));
					}
				}
			}
		}
		return resumo;
	}

	private static BigDecimal nvl(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	private FinanceiroVO financeiroVO;

	/** The other taxes of the title, as its value object has it (its VLRDESDOB may be a new one). */
	public OutrosImpostosHelpper(FinanceiroVO financeiroVO) {
		this.financeiroVO = financeiroVO;
	}

	/** The title's taxes of a minimum value: the stand-in keeps none, so there is nothing to remove. */
	public void removerImpostoValorMinimo() {
	}

	/** The title's taxes (TGFIMF) for its value object's VLRDESDOB, each in proportion to the title's stored value. */
	public Collection<ImpostoFinanceiroVO> calcularOutrosImpostos() throws Exception {
		Collection<ImpostoFinanceiroVO> impostos = new ArrayList<ImpostoFinanceiroVO>();
		String sql = "SELECT IMF.CODIMP, IMF.VALOR, IMF.TIPIMP, FIN.VLRDESDOB FROM TGFIMF IMF, TGFFIN FIN WHERE IMF.NUFIN = ? AND FIN.NUFIN = IMF.NUFIN";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setBigDecimal(1, financeiroVO.getNUFIN());
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					BigDecimal base = nvl(rs.getBigDecimal(4));
					DynamicVOImpl imposto = new DynamicVOImpl("ImpostoFinanceiro");
					imposto.setProperty("NUFIN", financeiroVO.getNUFIN());
					imposto.setProperty("CODIMP", rs.getBigDecimal(1));
					imposto.setProperty("VALOR", base.signum() == 0 ? BigDecimal.ZERO
							: nvl(rs.getBigDecimal(2)).multiply(nvl(financeiroVO.getVLRDESDOB())).divide(base, 2, RoundingMode.HALF_UP));
					imposto.setProperty("TIPIMP", rs.getBigDecimal(3));
					impostos.add((ImpostoFinanceiroVO) imposto.wrapInterface(ImpostoFinanceiroVO.class));
				}
			}
		}
		return impostos;
	}

	/** The title's calculated taxes (TGFIMF): their values by CODIMP. */
	public static Map<BigDecimal, BigDecimal> buscaValoresImpostoFinCalculados(DynamicVO finVO) throws Exception {
		Map<BigDecimal, BigDecimal> valores = new LinkedHashMap<BigDecimal, BigDecimal>();
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT CODIMP, VALOR FROM TGFIMF WHERE NUFIN = ? ORDER BY CODIMP")) {
			st.setBigDecimal(1, finVO.asBigDecimal("NUFIN"));
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					valores.put(rs.getBigDecimal(1), nvl(rs.getBigDecimal(2)));
				}
			}
		}
		return valores;
	}
}
