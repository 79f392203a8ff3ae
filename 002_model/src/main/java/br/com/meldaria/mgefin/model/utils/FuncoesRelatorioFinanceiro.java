package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Classe contém funções para relatórios do processo
 * Financeiro.
 */
public class FuncoesRelatorioFinanceiro {
	/**
	 * Método calcula o saldo bancário da conta informada.
	 */
	public static BigDecimal contaBanco(BigDecimal nuConta, Timestamp dataRef) {
		// Same result as getSaldoBanco, including ZERO when no snapshot exists; errors are rethrown unchecked.
		return getSaldoBanco(nuConta, dataRef);
	}

	/**
	 * Método obtem o saldo da conta bancária informada
	 * @param dataRef data de referência para consulta. Serão calculados lançamentos < dataRef.
	 */
	public static BigDecimal getSaldoBanco(BigDecimal nuConta, Timestamp dataRef) {
		// Starts as null so the finally block skips closeSession if getting the wrapper fails.
		JdbcWrapper jdbc = null;
		BigDecimal result = BigDecimal.ZERO;
		
		try{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			// Finds the latest balance snapshot at or before dataRef. nuConta is bound twice
			// because it filters both the outer query and the subquery.
			StringBuffer qrySaldo = new StringBuffer(512);
			qrySaldo.append(" SELECT T1.REFERENCIA, T1.SALDOBCO");
			qrySaldo.append(" FROM TGFSBC T1");
			qrySaldo.append(" WHERE T1.CODCTABCOINT = ?");
			qrySaldo.append(" AND T1.REFERENCIA = (");
			qrySaldo.append("    SELECT MAX(REFERENCIA)");
			qrySaldo.append("    FROM TGFSBC T2");
			qrySaldo.append("    WHERE T2.CODCTABCOINT = ?");
			qrySaldo.append("    AND T2.REFERENCIA    <= ?)");
			
			PreparedStatement prepStatmSaldo = jdbc.getPreparedStatement(qrySaldo.toString());
			prepStatmSaldo.setBigDecimal(1, nuConta);
			prepStatmSaldo.setBigDecimal(2, nuConta);
			prepStatmSaldo.setTimestamp(3, dataRef);
			
			ResultSet resultSetSaldo = prepStatmSaldo.executeQuery();
			// With no snapshot, the reconciled movements are not summed and the result stays ZERO.
			if(resultSetSaldo.next()){
				Timestamp referencia = resultSetSaldo.getTimestamp(1);
				result = BigDecimalUtil.getValueOrZero(resultSetSaldo.getBigDecimal(2));
				
				StringBuffer queSaldoDiaBco = new StringBuffer(256);
				// SUM gives NULL when no row matches, so getValueOrZero turns that into ZERO.
				queSaldoDiaBco.append(" SELECT SUM(T3.VLRLANC * T3.RECDESP) AS VALOR");
				queSaldoDiaBco.append(" FROM TGFMBC T3");
				queSaldoDiaBco.append(" WHERE T3.CODCTABCOINT =  ?");
				queSaldoDiaBco.append(" AND T3.CONCILIADO =  'S'");
				// The window is [referencia, dataRef). A movement reconciled exactly at the
				// snapshot time is counted, and one at dataRef is not.
				queSaldoDiaBco.append(" AND T3.DHCONCILIACAO  >= ?");
				queSaldoDiaBco.append(" AND T3.DHCONCILIACAO  < ?");
				
				PreparedStatement prepStatValor = jdbc.getPreparedStatement(queSaldoDiaBco.toString());
				prepStatValor.setBigDecimal(1, nuConta);
				prepStatValor.setTimestamp(2, referencia);
				prepStatValor.setTimestamp(3, dataRef);
				
				ResultSet resultSetValor = prepStatValor.executeQuery();
				if(resultSetValor.next())
					result = result.add(BigDecimalUtil.getValueOrZero(resultSetValor.getBigDecimal(1)));
			}
		
		}catch(Exception e){
			// The stack trace is printed and the error is rethrown unchecked, so no
			// incomplete balance is returned.
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			if(jdbc != null)jdbc.closeSession();
		}
		
		return result;
	}
}
