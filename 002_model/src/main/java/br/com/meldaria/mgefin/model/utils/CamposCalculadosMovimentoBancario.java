/*
 * Derives the destination-side values of a bank transfer from a record's column map. A single
 * query fetches the movement rows that share the record's NUMTRANSF and splits them by RECDESP:
 * rows with RECDESP 1 fill the destination fields and all other rows fill the origin fields. The
 * result is stored in the record's row cache, so later getters reuse it instead of querying again.
 * getVlrLancDestino converts the amount with the currency rate, and getVlrCheque runs its own
 * TGFFIN query. Each query opens a JDBC session and closes it in a finally block.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.Worker;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class CamposCalculadosMovimentoBancario {

	/**
	 * Joins each movement to its account to get the account's currency. getVlrCampo reads columns
	 * 1 to 7 by position, so reordering the select list breaks the mapping.
	 */
	private final static String queVlrCamposMovBanc = "SELECT TGFMBC.CONCILIADO,TGFMBC.VLRLANC,TGFMBC.CODCTABCOINT,TGFMBC.CODLANC,TGFMBC.VLRMOEDA,TSICTA.CODMOEDA,TGFMBC.RECDESP " +
									                  "FROM TGFMBC, TSICTA " +
									                  "WHERE TGFMBC.CODCTABCOINT = TSICTA.CODCTABCOINT AND NUMTRANSF = ?";

	/**
	 * Null cheque values count as 0 inside the MAX.
	 */
	private final static String queVlrCheque = "SELECT MAX(CASE WHEN FIN.VLRCHEQUE IS NULL THEN 0 ELSE FIN.VLRCHEQUE END) FROM TGFFIN FIN WHERE FIN.NUBCO = ?";

	/**
	 * Uses 64 significant digits with half-up rounding, so the division below ends even for
	 * non-terminating quotients such as 100/3.
	 */
	private final static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	public static BigDecimal getVlrLancDestino(Map campos) throws Exception {
		BigDecimal vlrLanc = BigDecimalUtil.getValueOrZero((BigDecimal) getVlrCampo("VLRLANC", campos));
		BigDecimal codMoedaOrig = BigDecimalUtil.getValueOrZero((BigDecimal) getVlrCampo("CODMOEDA", campos));
		BigDecimal codMoedaDest = BigDecimalUtil.getValueOrZero((BigDecimal) getVlrCampo("CODMOEDADEST", campos));
		BigDecimal vlrMoeda = BigDecimalUtil.getValueOrZero((BigDecimal) getVlrCampo("VLRMOEDA", campos));

		// VLRMOEDA and CODMOEDA come from the origin row and CODMOEDADEST from the destination
		// row. A zero rate skips conversion, which also keeps the divide away from zero. Example:
		// VLRLANC 100, VLRMOEDA 4 and a nonzero CODMOEDADEST give 25; with CODMOEDADEST 0 and a
		// nonzero CODMOEDA they give 400; with both codes 0 the 100 is returned as is.
		if (vlrMoeda.doubleValue() != 0) {
			if (codMoedaDest.intValue() != 0) {
				return vlrLanc.divide(vlrMoeda, mathCtx);
			} else if (codMoedaOrig.intValue() != 0) {
				return vlrLanc.multiply(vlrMoeda, mathCtx);
			}
		}

		return vlrLanc;
	}

	public static String getConciliadoDestino(Map campos) throws Exception {
		return (String) getVlrCampo("CONCILIADO", campos);
	}

	public static BigDecimal getCodLancDestino(Map campos) throws Exception {
		return (BigDecimal) getVlrCampo("CODLANC", campos);
	}

	public static BigDecimal getCodCtaBcoIntDestino(Map campos) throws Exception {
		return (BigDecimal) getVlrCampo("CODCTABCOINTDEST", campos);
	}

	/**
	 * Returns 0 without touching the database unless col_ORIGMOV is "F". Otherwise it returns the
	 * largest cheque value among TGFFIN rows whose NUBCO matches col_NUBCO.
	 */
	public static BigDecimal getVlrCheque(final Map campos) throws Exception {
		JdbcWrapper jdbc = null;
		try{
			// The holder lets the anonymous Worker write the result back, because a local captured
			// by an inner class must be final.
			final FinalWrapper<BigDecimal> vlrCheque = new FinalWrapper<BigDecimal>();
			vlrCheque.setWrapperReference(BigDecimal.ZERO);

			if ("F".equals(campos.get("col_ORIGMOV"))) {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				jdbc.doWithCachedStatement("CamposCalculadosMovimentoBancario.queVlrCheque", queVlrCheque, new Worker() {
					public void doWork(Object workContext) throws Exception {
						PreparedStatement pstm = (PreparedStatement) workContext;
						pstm.setBigDecimal(1, (BigDecimal) campos.get("col_NUBCO"));

						ResultSet rset = pstm.executeQuery();
						if (rset.next()) {
							vlrCheque.setWrapperReference(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1)));
						}

						rset.close();
					}
				});
			}

			return vlrCheque.getWrapperReference();
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Loads both rows for the record's NUMTRANSF once and keeps them in the row cache under
	 * "dadosConta". The map is cached after the query runs, so a failed query is run again on the
	 * next call for the same row.
	 */
	private static Object getVlrCampo(String campo, final Map campos) throws Exception {
		JdbcWrapper jdbc = null;
		try{
			// campos must carry a "rowCache" map, otherwise cache.get throws NullPointerException.
			Map cache = (Map) campos.get("rowCache");
			Map dadosConta = (Map) cache.get("dadosConta");

			if (dadosConta == null) {
				dadosConta = new HashMap();
				final Map finalDadosConta = dadosConta;

				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();

				jdbc.doWithCachedStatement("CamposCalculadosMovimentoBancario.queVlrCamposMovBanc", queVlrCamposMovBanc, new Worker() {
					public void doWork(Object workContext) throws Exception {
						PreparedStatement pstm = (PreparedStatement) workContext;
						pstm.setBigDecimal(1, (BigDecimal) campos.get("col_NUMTRANSF"));
						ResultSet rset = pstm.executeQuery();
						// If more than one row of the same kind is returned, the last row read
						// wins for each key.
						while (rset.next()) {
							int recDesp = rset.getBigDecimal(7).intValue();
							if (recDesp == 1) {
								finalDadosConta.put("CONCILIADO", rset.getString(1));
								finalDadosConta.put("VLRLANC", rset.getBigDecimal(2));
								finalDadosConta.put("CODCTABCOINTDEST", rset.getBigDecimal(3));
								finalDadosConta.put("CODLANC", rset.getBigDecimal(4));
								finalDadosConta.put("CODMOEDADEST", rset.getBigDecimal(6));
							} else {
								finalDadosConta.put("CODCTABCOINT", rset.getBigDecimal(3));
								finalDadosConta.put("VLRMOEDA", rset.getBigDecimal(5));
								finalDadosConta.put("CODMOEDA", rset.getBigDecimal(6));
							}
						}

						rset.close();
					}
				});
				cache.put("dadosConta", finalDadosConta);
			}

			return dadosConta.get(campo);
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}
		
	}

}
