package br.com.meldaria.modelcore.cheque;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import host.Database;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Stands in for the business core's cheque traceability: whether it is on (the parameter
 * fin.usa.rastreabilidade.cheque) and the record of which expenses each cheque paid (TGFRCQ), of
 * the titles anticipated at the bank, and the return (NUDEV) of a cheque that came back.
 */
public final class RastreabilidadeChequeUtil {

	private RastreabilidadeChequeUtil() {
	}

	public static boolean usaRastreabilidadeCheque() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("fin.usa.rastreabilidade.cheque");
	}

	/** Records that each cheque title paid each expense title, with the transfer and the bank movement. */
	public static void registrarPagamentoDespesas(BigDecimal numTransf, BigDecimal nuBco, Collection<BigDecimal> cheques,
			Collection<BigDecimal> despesas) throws Exception {
		String sql = "INSERT INTO TGFRCQ (NUFINCHEQUE, NUFINDESP, NUMTRANSF, NUBCO, DHREGISTRO) VALUES (?, ?, ?, ?, ?)";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			for (BigDecimal cheque : cheques) {
				for (BigDecimal despesa : despesas) {
					st.setBigDecimal(1, cheque);
					st.setBigDecimal(2, despesa);
					st.setBigDecimal(3, numTransf);
					st.setBigDecimal(4, nuBco);
					st.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
					st.executeUpdate();
				}
			}
		}
	}

	/**
	 * Records the anticipation (discount at the bank) of the titles settled in the bank movement so
	 * far: a row per title, with no expense (NUFINDESP 0), the movement and the anticipation's date.
	 */
	public static void registrarAntecipacao(DynamicVO movimentoVO, Timestamp dtAntecipacao) throws Exception {
		String sql = "INSERT INTO TGFRCQ (NUFINCHEQUE, NUFINDESP, NUBCO, DHREGISTRO)"
				+ " SELECT FIN.NUFIN, 0, FIN.NUBCO, ? FROM TGFFIN FIN WHERE FIN.NUBCO = ?";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setTimestamp(1, dtAntecipacao);
			st.setBigDecimal(2, movimentoVO.asBigDecimal("NUBCO"));
			st.executeUpdate();
		}
	}

	/** Records on the cheque title's rows (the returned title) the return that reversed it. */
	public static void registrarDevolucao(DynamicVO financeiroVO, DynamicVO devolucaoVO, BigDecimal nuDev) throws Exception {
		try (PreparedStatement st = Database.connection().prepareStatement("UPDATE TGFRCQ SET NUDEV = ? WHERE NUFINCHEQUE = ?")) {
			st.setBigDecimal(1, nuDev);
			st.setBigDecimal(2, financeiroVO.asBigDecimal("NUFIN"));
			st.executeUpdate();
		}
	}

	/**
	 * Records that the title moved by the transfer from the origin account to the destination
	 * account (TGFRCT; the destination empty when the transfer's bank movements say where it went).
	 */
	public static void registarTransferencia(BigDecimal nuFin, BigDecimal numTransf, BigDecimal contaOrigem, BigDecimal contaDestino)
			throws Exception {
		String sql = "INSERT INTO TGFRCT (NUFIN, NUMTRANSF, CODCTABCOINTORIG, CODCTABCOINTDEST, DHREGISTRO) VALUES (?, ?, ?, ?, ?)";
		try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
			st.setBigDecimal(1, nuFin);
			st.setBigDecimal(2, numTransf);
			st.setBigDecimal(3, contaOrigem);
			st.setBigDecimal(4, contaDestino);
			st.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			st.executeUpdate();
		}
	}
}
