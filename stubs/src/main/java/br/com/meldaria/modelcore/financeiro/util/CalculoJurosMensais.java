package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import host.Database;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the business core's monthly interest calculation of titles in an index currency:
 * the value's interest from the due date to the base date, split by calendar month (each month
 * gets the interest of its days of delay, compound interest on the value plus the interest of the
 * months before), and the fine, charged once in the first month. A delay within the grace days
 * charges nothing. The months are recorded in TGFJUM (NUFIN, DTREF the month's first day, VLRJURO,
 * VLRMULTA, CONTABILIZADO): a month the accounting posted (CONTABILIZADO 'S') is never rewritten.
 * A payable is calculated with the payables' rates, grace days and kind of interest. When a title
 * is split in two (a partial offsetting), its months are divided between the two in proportion to
 * the interest each part keeps.
 */
public class CalculoJurosMensais {

	private final ParametrosJurosMensais parametros;
	private final List<Object[]> meses = new ArrayList<Object[]>();
	private BigDecimal nuFin;
	private double vlr;
	private double vlrJuro;
	private double vlrMulta;

	public CalculoJurosMensais(ParametrosJurosMensais parametros) {
		this.parametros = parametros;
	}

	/** The value the interest and fine apply to. */
	public void setVlr(double vlr) {
		this.vlr = vlr;
	}

	public double getVlrJuro() {
		return vlrJuro;
	}

	public double getVlrMulta() {
		return vlrMulta;
	}

	/** Computes the title's months of delay (from DTVENC, or DTNEG when it has none) up to the base date. */
	public void calcularMensal(DynamicVO finVO, Timestamp dataBase) {
		nuFin = finVO.asBigDecimal("NUFIN");
		meses.clear();
		vlrJuro = 0;
		vlrMulta = 0;
		Timestamp vencimento = finVO.asTimestamp("DTVENC") != null ? finVO.asTimestamp("DTVENC") : finVO.asTimestamp("DTNEG");
		int atraso = TimeUtils.clearTime(vencimento).before(TimeUtils.clearTime(dataBase)) ? TimeUtils.getDifference(vencimento, dataBase) : 0;
		if (atraso < 1 || atraso <= parametros.getDiasCarencia()) {
			return;
		}
		double taxa = parametros.getPercJuro() / 100.0;
		boolean simples = parametros.getTipoJuro() == ParametrosJurosMensais.TipoJuro.SIMPLES;
		LocalDate dia = vencimento.toLocalDateTime().toLocalDate();
		LocalDate fim = dataBase.toLocalDateTime().toLocalDate();
		while (dia.isBefore(fim)) {
			LocalDate mes = dia.plusDays(1).withDayOfMonth(1);
			LocalDate ultimo = mes.plusMonths(1).minusDays(1).isBefore(fim) ? mes.plusMonths(1).minusDays(1) : fim;
			int dias = (int) (ultimo.toEpochDay() - dia.toEpochDay());
			double juro = simples ? vlr * taxa * dias : (vlr + vlrJuro) * (Math.pow(1 + taxa, dias) - 1);
			double multa = meses.isEmpty() ? vlr * parametros.getPercMulta() / 100.0 : 0;
			meses.add(new Object[] { Date.valueOf(mes), juro, multa });
			vlrJuro += juro;
			vlrMulta += multa;
			dia = ultimo;
		}
	}

	/** Records the months of the last calculation, each replacing the title's unposted row of that month. */
	public void incluirJurosMultasMensais() throws SQLException {
		for (Object[] mes : meses) {
			executa("DELETE FROM TGFJUM WHERE NUFIN = ? AND DTREF = ? AND CONTABILIZADO = 'N'", nuFin, mes[0]);
			if (!existe("SELECT 1 FROM TGFJUM WHERE NUFIN = ? AND DTREF = ?", nuFin, mes[0])) {
				executa("INSERT INTO TGFJUM (NUFIN, DTREF, VLRJURO, VLRMULTA, CONTABILIZADO) VALUES (?, ?, ?, ?, 'N')", nuFin, mes[0],
						BigDecimal.valueOf((Double) mes[1]).setScale(2, RoundingMode.HALF_UP),
						BigDecimal.valueOf((Double) mes[2]).setScale(2, RoundingMode.HALF_UP));
			}
		}
	}

	/** Deletes the title's months not posted by the accounting, up to the base date. */
	public void eliminarNaoCtbz(BigDecimal nuFin, Timestamp dataBase) throws SQLException {
		executa("DELETE FROM TGFJUM WHERE NUFIN = ? AND DTREF <= ? AND CONTABILIZADO = 'N'", nuFin, dataBase);
	}

	/** Refuses a base date before a month of the title that the accounting already posted. */
	public void checarDataPosterior(BigDecimal nuFin, Timestamp dataBase) throws Exception {
		if (existe("SELECT 1 FROM TGFJUM WHERE NUFIN = ? AND DTREF > ? AND CONTABILIZADO = 'S'", nuFin, dataBase)) {
			throw new Exception("O título " + nuFin + " tem juros e multas mensais contabilizados após a data base "
					+ new SimpleDateFormat("dd/MM/yyyy").format(dataBase) + ".");
		}
	}

	private static void executa(String sql, Object... params) throws SQLException {
		try (PreparedStatement st = prepara(sql, params)) {
			st.executeUpdate();
		}
	}

	private static boolean existe(String sql, Object... params) throws SQLException {
		try (PreparedStatement st = prepara(sql, params); ResultSet rs = st.executeQuery()) {
			return rs.next();
		}
	}

	private static PreparedStatement prepara(String sql, Object... params) throws SQLException {
		PreparedStatement st = Database.connection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			st.setObject(i + 1, params[i]);
		}
		return st;
	}

	public ParametrosJurosMensais getParametros() {
		return parametros;
	}

	/** As calcularMensal(finVO, dataBase), with the payables' parameters when the title is not a receivable. */
	public void calcularMensal(DynamicVO finVO, Timestamp dataBase, boolean ehReceita) {
		if (ehReceita) {
			calcularMensal(finVO, dataBase);
			return;
		}
		ParametrosJurosMensais receitas = new ParametrosJurosMensais();
		receitas.setPercJuro(parametros.getPercJuro());
		receitas.setPercMulta(parametros.getPercMulta());
		receitas.setDiasCarencia(parametros.getDiasCarencia());
		receitas.setTipoJuro(parametros.getTipoJuro());
		parametros.setPercJuro(parametros.getPercJuroDesp());
		parametros.setPercMulta(parametros.getPercMultaDesp());
		parametros.setDiasCarencia(parametros.getDiasCarenciaDesp());
		parametros.setTipoJuro(parametros.getTipoJuroDesp());
		try {
			calcularMensal(finVO, dataBase);
		} finally {
			parametros.setPercJuro(receitas.getPercJuro());
			parametros.setPercMulta(receitas.getPercMulta());
			parametros.setDiasCarencia(receitas.getDiasCarencia());
			parametros.setTipoJuro(receitas.getTipoJuro());
		}
	}

	/**
	 * Divides the months of the original title between it and the new title split from it: the new
	 * one gets the share of vlrJuro (both parts' interest) the original no longer keeps
	 * (vlrJuroOrig), of each month's interest and fine; the original keeps the rest.
	 */
	public void dividir(BigDecimal nuFinOrig, BigDecimal nuFinNovo, double vlrJuro, double vlrJuroOrig, double vlrMultaOrig) throws SQLException {
		BigDecimal parte = BigDecimal.valueOf(vlrJuro == 0 ? 0 : (vlrJuro - vlrJuroOrig) / vlrJuro);
		executa("INSERT INTO TGFJUM (NUFIN, DTREF, VLRJURO, VLRMULTA, CONTABILIZADO) SELECT ?, DTREF, ROUND(VLRJURO * ?, 2),"
				+ " ROUND(VLRMULTA * ?, 2), CONTABILIZADO FROM TGFJUM WHERE NUFIN = ?", nuFinNovo, parte, parte, nuFinOrig);
		executa("UPDATE TGFJUM SET VLRJURO = VLRJURO - (SELECT N.VLRJURO FROM TGFJUM N WHERE N.NUFIN = ? AND N.DTREF = TGFJUM.DTREF),"
				+ " VLRMULTA = VLRMULTA - (SELECT N.VLRMULTA FROM TGFJUM N WHERE N.NUFIN = ? AND N.DTREF = TGFJUM.DTREF) WHERE NUFIN = ?",
				nuFinNovo, nuFinNovo, nuFinOrig);
	}
}
