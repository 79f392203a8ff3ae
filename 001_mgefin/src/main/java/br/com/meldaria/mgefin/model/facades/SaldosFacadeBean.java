/*
 * Works out an account's two balances as of a given moment, returned as a Saldo of bank balance
 * and available balance. It takes the latest stored balance row in TGFSBC at or before the cutoff,
 * then adds the signed movements from TGFMBC between that row's REFERENCIA and the cutoff. The
 * available balance sums movements by DTLANC. The bank balance sums only reconciled movements by
 * DHCONCILIACAO. ejbCreate must run before getSaldo, because getSaldo takes its JDBC wrapper from
 * the facade set there.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgefin.model.utils.Saldo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;

public abstract class SaldosFacadeBean implements SessionBean {

	/**
	 * Set only in ejbCreate and null until then; getSaldo uses it only to obtain the JdbcWrapper.
	 */
	private EntityFacade dwfEntityFacade;

	public SaldosFacadeBean() {
		super();
	}

	public Saldo getSaldo(BigDecimal conta, Timestamp data) throws Exception {
		// Exclusive upper bound for all three queries, and it stays null when data is null.
		Timestamp dataFimDia = null;

		if (data != null) {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(data.getTime());
			// Adds one day to the exact instant without truncating to midnight, so a data at 10:00
			// gives a cutoff of 10:00 the next day.
			cal.add(Calendar.DATE, 1);

			dataFimDia = new Timestamp(cal.getTimeInMillis());
		}

		JdbcWrapper jdbcWrapper = null;

		jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

		BigDecimal saldoRealTemp = BigDecimalUtil.ZERO_VALUE;
		BigDecimal saldoBancoTemp = BigDecimalUtil.ZERO_VALUE;
		Timestamp referencia = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer();
			

			buf.append("SELECT T1.REFERENCIA,  T1.SALDOREAL, T1.SALDOBCO ");
			buf.append("FROM TGFSBC T1 ");
			
			buf.append("WHERE T1.CODCTABCOINT = ? ");
			// The subquery finds the newest snapshot date not after the cutoff, and the outer
			// filter returns the row stored at that date.
			buf.append("AND T1.REFERENCIA = (SELECT MAX(REFERENCIA) FROM TGFSBC T2 ");
			buf.append("WHERE T2.CODCTABCOINT   = ? AND T2.REFERENCIA    <= ?)");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf
					.toString());

			ps.setBigDecimal(1, conta);
			// The account appears in both the outer query and the subquery, so it is bound twice.
			ps.setBigDecimal(2, conta);
			ps.setTimestamp(3, dataFimDia);
			ResultSet rs = ps.executeQuery();

			// Only the first row is read; with no snapshot, referencia stays null and both
			// starting balances stay zero.
			if (rs.next()) {
				referencia = rs.getTimestamp(1);
				saldoRealTemp = rs.getBigDecimal(2) == null ? BigDecimalUtil.ZERO_VALUE
						: rs.getBigDecimal(2);
				saldoBancoTemp = rs.getBigDecimal(3) == null ? BigDecimalUtil.ZERO_VALUE
						: rs.getBigDecimal(3);
			}

			StringBuffer bufReal = new StringBuffer();

			// Each launch is weighted by RECDESP, so VLRLANC 100 with RECDESP -1 adds -100 to the
			// sum.
			bufReal.append("SELECT SUM(T7.VLRLANC * T7.RECDESP) AS VALOR ");
			bufReal.append("FROM TGFMBC T7 ");
			bufReal.append("WHERE T7.CODCTABCOINT =  ? ");

			// The range is half-open and includes a launch stamped exactly at the snapshot's
			// REFERENCIA.
			bufReal.append("AND T7.DTLANC >= ? AND T7.DTLANC < ?");

			PreparedStatement psReal = jdbcWrapper
					.getPreparedStatement(bufReal.toString());

			psReal.setBigDecimal(1, conta);
			// Without a snapshot, the start falls back to the epoch, so every launch before the
			// cutoff is summed.
			psReal.setTimestamp(2, referencia == null ? new Timestamp(0)
					: referencia);
			psReal.setTimestamp(3, dataFimDia);

			ResultSet rsReal = psReal.executeQuery();

			BigDecimal valorDiaReal = BigDecimalUtil.ZERO_VALUE;

			// SUM over no rows yields NULL, which is replaced by zero.
			if (rsReal.next()) {
				valorDiaReal = rsReal.getBigDecimal(1) == null ? BigDecimalUtil.ZERO_VALUE
						: rsReal.getBigDecimal(1);
			}

			BigDecimal saldoDisp = saldoRealTemp.add(valorDiaReal);

			StringBuffer bufBanco = new StringBuffer();

			bufBanco.append("SELECT SUM(T3.VLRLANC * T3.RECDESP) as VALOR ");
			bufBanco.append("FROM TGFMBC T3");
			 
			bufBanco.append(" WHERE T3.CODCTABCOINT =  ? ");
			// Only reconciled launches count, and they are windowed by reconciliation time rather
			// than launch date.
			bufBanco.append(" AND T3.CONCILIADO =  'S' ");
			bufBanco.append("AND T3.DHCONCILIACAO  >= ? AND T3.DHCONCILIACAO  < ?");

			PreparedStatement psBanco = jdbcWrapper
					.getPreparedStatement(bufBanco.toString());

			psBanco.setBigDecimal(1, conta);
			psBanco.setTimestamp(2, referencia == null ? new Timestamp(0)
					: referencia);
			psBanco.setTimestamp(3, dataFimDia);

			ResultSet rsBanco = psBanco.executeQuery();

			BigDecimal valorDiaBanco = BigDecimalUtil.ZERO_VALUE;

			if (rsBanco.next()) {
				valorDiaBanco = rsBanco.getBigDecimal(1) == null ? BigDecimalUtil.ZERO_VALUE
						: rsBanco.getBigDecimal(1);
			}

			BigDecimal saldoBco = saldoBancoTemp.add(valorDiaBanco);

			// The bank balance is the first constructor argument and the available balance the
			// second.
			return new Saldo(saldoBco, saldoDisp);
		} finally {
			// Runs even when a query throws, closing the JDBC session first and then the Jape
			// session opened before it.
			jdbcWrapper.closeSession();
			JapeSession.close(hnd);
		}

	}

	public void ejbCreate() throws CreateException {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	}

}
