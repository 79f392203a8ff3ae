/*
 * Derives calculated fields for a bank movement row from the TGFMBC rows that share its transfer
 * number, origin and launch date. The public getters other than getVlrCheque go through
 * getVlrCampo, which runs one query joining TGFMBC to TSICTA and caches the result in the caller's
 * "rowCache" map. The first getter call for a row therefore does the database work, and later
 * calls only read the map. getVlrCheque queries TGFFIN separately on each call, and only for
 * origin "F". Each query opens its own JdbcWrapper session and closes it in a finally block.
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
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class CamposCalculadosMovimentoBancario {
	
	/**
	 * Returns every row of the transfer together with the currency of its account. getVlrCampo
	 * reads the columns by position (1 to 7), so their order must not change.
	 */
	private static final String queVlrCamposMovBanc = 
				"SELECT " +
				"TGFMBC.CONCILIADO," +
				"TGFMBC.VLRLANC," +
				"TGFMBC.CODCTABCOINT," +
				"TGFMBC.CODLANC," +
				"TGFMBC.VLRMOEDA," +
				"TSICTA.CODMOEDA," +
				"TGFMBC.RECDESP " +
				"FROM TGFMBC, TSICTA " +
				"WHERE TGFMBC.CODCTABCOINT = TSICTA.CODCTABCOINT AND " +
				"NUMTRANSF = ? AND ORIGMOV = ? AND DTLANC = ?";

	/**
	 * NULL cheque values count as 0, and MAX keeps the largest over the titles with this NUBCO.
	 * With no matching titles the single result row holds NULL, which getVlrCheque turns into
	 * zero.
	 */
	private static final String queVlrCheque =
				"SELECT MAX(CASE WHEN FIN.VLRCHEQUE IS NULL THEN 0 ELSE FIN.VLRCHEQUE END) " +
				"FROM TGFFIN FIN " +
				"WHERE FIN.NUBCO = ?";
	
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	
	public static BigDecimal getVlrLancDestino(Map campos) throws Exception {
		// A missing VLRLANC, for example when no row has RECDESP 1, becomes zero. The other
		// getters return null in that case.
		BigDecimal vlrLanc = BigDecimalUtil.getValueOrZero((BigDecimal) getVlrCampo("VLRLANC",campos));
		return vlrLanc;
	}
	
	public static String getConciliadoDestino(Map campos) throws Exception {
		return (String) getVlrCampo("CONCILIADO",campos);
	}
	
	public static BigDecimal getCodLancDestino(Map campos) throws Exception {
		return (BigDecimal) getVlrCampo("CODLANC",campos);
	}
	
	public static BigDecimal getCodCtaBcoIntDestino(Map campos) throws Exception {
		// Reads the account of the RECDESP 1 row, which is stored under CODCTABCOINTDEST rather
		// than CODCTABCOINT.
		return (BigDecimal) getVlrCampo("CODCTABCOINTDEST",campos);
	}
	
	/**
	 * Se for o cheque de baixa devera pegar de TGFFIN
	 */
	public static BigDecimal getVlrCheque(final Map campos) throws Exception {
		
		// The holder lets the anonymous Worker publish its result, because a captured local must
		// be effectively final.
		final FinalWrapper<BigDecimal> vlrCheque = new FinalWrapper<BigDecimal>();
		vlrCheque.setWrapperReference(BigDecimal.ZERO);		
		
		JdbcWrapper jdbc = null;
		try {
			
			// Any origin other than "F", including null, returns zero without opening a session,
			// so jdbc is still null when the finally block runs.
			if (!"F".equals(campos.get("col_ORIGMOV"))) {
				return vlrCheque.getWrapperReference();
			}
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			jdbc.doWithCachedStatement("CamposCalculadosMovimentoBancario.queVlrCheque", queVlrCheque, new Worker() {
				@Override
				public void doWork(Object workContext) throws Exception {
					PreparedStatement pstm = (PreparedStatement) workContext;
					pstm.setBigDecimal(1,(BigDecimal) campos.get("col_NUBCO"));
					ResultSet rset = pstm.executeQuery();
					// The aggregate query yields at most one row.
					if (rset.next()) {
						vlrCheque.setWrapperReference(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1)));
					}
					rset.close();
				}
			});
			
			
			return vlrCheque.getWrapperReference();
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Loads the transfer's account data at most once per row. It is cached in the "rowCache" map,
	 * which campos must hold. The map is cached after the query runs, so a transfer with no rows
	 * yields null for every field on every later call.
	 */
	private static Object getVlrCampo(String campo, final Map campos) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// campos must carry a "rowCache" map, otherwise cache.get throws a
			// NullPointerException.
			Map cache = (Map) campos.get("rowCache");
			Map dadosConta = (Map) cache.get("dadosConta");
			// A session is opened only on a cache miss. On a hit jdbc stays null.
			if ( dadosConta == null ) {
				
				dadosConta = new HashMap();
				final Map finalDadosConta = dadosConta;
				
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				
				jdbc.doWithCachedStatement("CamposCalculadosMovimentoBancario.queVlrCamposMovBanc", queVlrCamposMovBanc, new Worker() {
					@Override
					public void doWork(Object workContext) throws Exception {
						PreparedStatement pstm = (PreparedStatement) workContext;
						pstm.setBigDecimal(1,(BigDecimal) campos.get("col_NUMTRANSF"));
						pstm.setString(2,(String) campos.get("col_ORIGMOV"));
						pstm.setTimestamp(3,(Timestamp) campos.get("col_DTLANC"));
						ResultSet rset = pstm.executeQuery();
						
						
						// RECDESP must be non-null for intValue. When several rows share a RECDESP
						// value, the last one read overwrites the earlier ones.
						while(rset.next()) {
							int recDesp = rset.getBigDecimal(7).intValue();
							// A row with RECDESP 1 fills the destination keys, and a row with any
							// other value fills CODCTABCOINT, VLRMOEDA and CODMOEDA. For example,
							// a transfer with rows RECDESP -1 and 1 fills both sets.
							if (recDesp == 1) {
								finalDadosConta.put("CONCILIADO",rset.getString(1));
								finalDadosConta.put("VLRLANC",rset.getBigDecimal(2));
								finalDadosConta.put("CODCTABCOINTDEST",rset.getBigDecimal(3));
								finalDadosConta.put("CODLANC",rset.getBigDecimal(4));
								finalDadosConta.put("CODMOEDADEST",rset.getBigDecimal(6));
							} else {
								finalDadosConta.put("CODCTABCOINT",rset.getBigDecimal(3));
								finalDadosConta.put("VLRMOEDA",rset.getBigDecimal(5));
								finalDadosConta.put("CODMOEDA",rset.getBigDecimal(6));
							}
						}
						
						rset.close();
					}
				});
				cache.put("dadosConta", finalDadosConta);
			}
			return dadosConta.get(campo);
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
