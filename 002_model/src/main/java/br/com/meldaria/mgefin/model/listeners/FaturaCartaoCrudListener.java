/*
 * Fills display-only summary columns on each card statement returned by a query. For each row it
 * runs one grouped query that totals the statement's items by TIPO, together with the 'F' items of
 * the partner's previous statement. Those totals go into transient properties listed in the
 * constructor. STATUS is then set: to 'T' when the statement's own FATURA total is zero, otherwise
 * from how much of its titles has been settled. Both queries are built once and reused for every
 * row with only :FATURA rebound.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class FaturaCartaoCrudListener extends CRUDServiceListenerAdapter {

	public FaturaCartaoCrudListener() {
		// Lists the transient columns afterResult writes, including RENEGOCIACAO and STATUS.
		standAloneColumns = new ArrayList<String>();
		standAloneColumns.add("FATANTERIOR");
		standAloneColumns.add("COMPRAS");
		standAloneColumns.add("JUROS");
		standAloneColumns.add("MULTA");
		standAloneColumns.add("AJUSTES");
		standAloneColumns.add("PAGAMENTOS");
		standAloneColumns.add("RENEGOCIACAO");
		standAloneColumns.add("STATUS");
	}
	
	public void afterResult(Collection result) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			// A Jape session is opened for the whole pass and closed in the outer finally, even
			// after an error.
			hnd = JapeSession.open();			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();			
			JdbcWrapper jdbc = null;			

			try {
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();
				NativeSql sql = new NativeSql(jdbc);
				// Statement reuse lets the same query run once per result row with only :FATURA
				// changed.
				sql.setReuseStatements(true);
				// First branch: the 'F' items of the partner's latest statement dated before this
				// one. It keeps only items with no linked TGFCCR row or one without NUCCRTITULAR,
				// and labels them FATANTERIOR with ORDEM 1.
				sql.appendSql("  SELECT  ");
				sql.appendSql("  1 AS ORDEM,  ");
				sql.appendSql("  FC.NUFTC,  ");
				sql.appendSql("  IC.VLRTOTITEM,  ");
				sql.appendSql("  CASE WHEN TIPO='F' THEN 'FATANTERIOR' END AS TIPO  ");
				sql.appendSql("  FROM TGFFTC FC  ");
				sql.appendSql("  INNER JOIN TGFIFC IC ON(FC.NUFTC = IC.NUFTC)  ");
				sql.appendSql("  INNER JOIN TGFFIN FIN ON(FIN.NUFIN = IC.NUFIN)  ");
				sql.appendSql("  LEFT JOIN TGFCCR CCR ON(CCR.NUCCR = FIN.NUCCR)  ");
				sql.appendSql("  WHERE  ");
				sql.appendSql("  IC.TIPO = 'F'  AND  ");
				sql.appendSql("  FC.CODPARC = (SELECT F.CODPARC FROM TGFFTC F WHERE F.NUFTC = :FATURA)  ");
				sql.appendSql("  AND TRUNC(FC.DTREFERENCIA) = (  ");
				sql.appendSql("  SELECT  ");
				sql.appendSql("  MAX(TRUNC(F.DTREFERENCIA))  ");
				sql.appendSql("  FROM TGFFTC F  ");
				sql.appendSql("  WHERE  ");
				sql.appendSql("  F.CODPARC = (SELECT F2.CODPARC FROM TGFFTC F2 WHERE F2.NUFTC = :FATURA)  ");
				sql.appendSql("  AND F.DTREFERENCIA < (SELECT F2.DTREFERENCIA FROM TGFFTC F2 WHERE F2.NUFTC = :FATURA)  ");
				sql.appendSql("  )  ");
				sql.appendSql("  AND CCR.NUCCRTITULAR IS NULL  ");
				sql.appendSql("  UNION ALL  ");
				// Second branch: this statement's items summed per TIPO. 'P' and 'D' keep their
				// sign and every other listed type is negated. Purchases get ORDEM 3 and the rest
				// 2, so ORDER BY 1,2 puts the previous statement first and purchases last.
				sql.appendSql("  SELECT  ");			
				sql.appendSql("  (CASE WHEN TIPO = 'C' THEN 3 ELSE 2 END) AS ORDEM, ");	
				sql.appendSql("  FC.NUFTC,  ");
				sql.appendSql("  (CASE WHEN TIPO='C' THEN SUM(IC.VLRTOTITEM) * -1 ");
				sql.appendSql("  WHEN TIPO='P' THEN SUM(IC.VLRTOTITEM)  ");
				sql.appendSql("  WHEN TIPO='S' THEN SUM(IC.VLRTOTITEM) * -1  ");
				sql.appendSql("  WHEN TIPO='J' THEN SUM(IC.VLRTOTITEM) * -1  ");
				sql.appendSql("  WHEN TIPO='M' THEN SUM(IC.VLRTOTITEM) * -1  ");
				sql.appendSql("  WHEN TIPO='F' THEN SUM(IC.VLRTOTITEM) * -1  ");
				sql.appendSql("  WHEN TIPO='D' THEN SUM(IC.VLRTOTITEM)  ");
				sql.appendSql("  WHEN TIPO='R' THEN SUM(IC.VLRTOTITEM) * -1 ");
				sql.appendSql("  WHEN TIPO='F' THEN SUM(IC.VLRTOTITEM) * -1 ");
				sql.appendSql("  END) AS VLRTOTITEM,  ");
				sql.appendSql("  (CASE WHEN TIPO='C' THEN 'COMPRAS' ");
				sql.appendSql("  WHEN TIPO='P' THEN 'PAGAMENTOS'  ");
				sql.appendSql("  WHEN TIPO='S' THEN 'SALDO'  ");
				sql.appendSql("  WHEN TIPO='J' THEN 'JUROS'  ");
				sql.appendSql("  WHEN TIPO='M' THEN 'MULTA'  ");
				sql.appendSql("  WHEN TIPO='F' THEN 'FATURA'  ");
				sql.appendSql("  WHEN TIPO='D' THEN 'AJUSTES'  ");
				sql.appendSql("  WHEN TIPO='R' THEN 'RENEGOCIACAO' ");
				sql.appendSql("  WHEN TIPO='F' THEN 'FATURA' ");
				sql.appendSql("  END) AS TIPO  ");
				sql.appendSql("  FROM TGFFTC FC, TGFIFC IC,  TGFFIN FIN ");
				sql.appendSql("  WHERE  ");
				sql.appendSql("  FC.NUFTC = IC.NUFTC AND ");
				sql.appendSql("  IC.NUFIN = FIN.NUFIN AND  ");
				sql.appendSql("  FC.NUFTC = :FATURA ");
				sql.appendSql("  GROUP BY FC.NUFTC, TIPO ");
				sql.appendSql("  ORDER BY 1,2 ");
				
				ResultSet rset = null;
				NativeSql sqlStatus = new NativeSql(jdbc);
				sqlStatus.setReuseStatements(true);
				// Sums VLRBAIXA of RECDESP = 1 titles on this statement next to the statement's
				// 'F' item value, so settled and billed amounts can be compared.
				sqlStatus.appendSql("  SELECT SUM(NVL(FIN.VLRBAIXA,0)) AS TOTBAIXA,IFC.NUFTC,IFC.VLRTOTITEM");
				sqlStatus.appendSql("  FROM TGFFIN FIN, TGFIFC IFC   ");
				sqlStatus.appendSql("  WHERE IFC.NUFTC = :FATURA AND FIN.NUFTC = IFC.NUFTC AND IFC.TIPO='F' AND FIN.RECDESP = 1 ");
				sqlStatus.appendSql("  GROUP BY IFC.NUFTC,IFC.VLRTOTITEM  ");
				
				Iterator ite = result.iterator();
				while (ite.hasNext()) {				
					DynamicVO fatCartaoVO = (DynamicVO) ite.next();
					sql.setNamedParameter("FATURA", fatCartaoVO.asBigDecimal("NUFTC"));
									
					rset = sql.executeQuery();
					fatCartaoVO.setAceptTransientProperties(true);
					// Every total starts at zero, so a type with no items shows 0, and FATANTERIOR
					// and PAGAMENTOS are added onto these zeros.
					fatCartaoVO.setProperty("FATANTERIOR", BigDecimal.ZERO);
					fatCartaoVO.setProperty("COMPRAS", BigDecimal.ZERO);
					fatCartaoVO.setProperty("JUROS", BigDecimal.ZERO);
					fatCartaoVO.setProperty("MULTA", BigDecimal.ZERO);
					fatCartaoVO.setProperty("AJUSTES", BigDecimal.ZERO);
					fatCartaoVO.setProperty("PAGAMENTOS", BigDecimal.ZERO);
					fatCartaoVO.setProperty("STATUS", BigDecimal.ZERO);
					fatCartaoVO.setProperty("RENEGOCIACAO", BigDecimal.ZERO);
					// STATUS defaults to 'A' and changes only through a zero FATURA row or the
					// settlement query.
					fatCartaoVO.setProperty("STATUS", "A");
					
					while(rset.next()){						
						if ("FATANTERIOR".equals(rset.getString("TIPO"))) {
							// FATANTERIOR accumulates because the first branch returns one row per
							// 'F' item; for example, items of 120 and 30 give 150.
							fatCartaoVO.setProperty("FATANTERIOR", rset.getDouble("VLRTOTITEM") + fatCartaoVO.asDouble("FATANTERIOR"));
						}
						else if ("COMPRAS".equals(rset.getString("TIPO"))) {
							fatCartaoVO.setProperty("COMPRAS", rset.getDouble("VLRTOTITEM"));						
						}
						else if ("JUROS".equals(rset.getString("TIPO"))) {
							fatCartaoVO.setProperty("JUROS", rset.getDouble("VLRTOTITEM"));
						}
						else if ("MULTA".equals(rset.getString("TIPO"))) {
							fatCartaoVO.setProperty("MULTA", rset.getDouble("VLRTOTITEM"));
						}						
						else if ("AJUSTES".equals(rset.getString("TIPO"))) {
							fatCartaoVO.setProperty("AJUSTES", rset.getDouble("VLRTOTITEM"));
						}
						else if ("PAGAMENTOS".equals(rset.getString("TIPO"))) {
							fatCartaoVO.setProperty("PAGAMENTOS", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRTOTITEM")).add(BigDecimalUtil.getValueOrZero(fatCartaoVO.asBigDecimal("PAGAMENTOS"))));
						}
						else if ("RENEGOCIACAO".equals(rset.getString("TIPO"))) {
							fatCartaoVO.setProperty("RENEGOCIACAO", rset.getDouble("VLRTOTITEM"));
						}	
						else if ("FATURA".equals(rset.getString("TIPO")) && rset.getDouble("VLRTOTITEM") == 0) {
							fatCartaoVO.setProperty("STATUS", "T");					
						}
					}
					// Closed before the status query and the next row's executeQuery run on the
					// same JDBC session.
					rset.close();
					
					//Se a Fatura ainda nao tiver baixado a provisao de pagamento do titulo
					if(!"T".equals(fatCartaoVO.asString("STATUS"))){
						sqlStatus.setNamedParameter("FATURA", fatCartaoVO.asBigDecimal("NUFTC"));
						ResultSet rsStatus = sqlStatus.executeQuery();
						
						// With no row, STATUS stays 'A'. Otherwise TOTBAIXA at or above VLRTOTITEM
						// gives 'T' and below it gives 'P'; for example, 400 settled of 1000 gives
						// 'P'.
						if(rsStatus.next()){
							if(BigDecimalUtil.isEmpty(rsStatus.getBigDecimal("TOTBAIXA"))){
								//Titulo em aberto
								fatCartaoVO.setProperty("STATUS", "A");	
							}else if(BigDecimalUtil.getValueOrZero(rsStatus.getBigDecimal("TOTBAIXA")).doubleValue() >= BigDecimalUtil.getValueOrZero(rsStatus.getBigDecimal("VLRTOTITEM")).doubleValue()){
								//Fatura Baixada
								fatCartaoVO.setProperty("STATUS", "T");
							}else if(BigDecimalUtil.getValueOrZero(rsStatus.getBigDecimal("TOTBAIXA")).doubleValue() < BigDecimalUtil.getValueOrZero(rsStatus.getBigDecimal("VLRTOTITEM")).doubleValue()){
								//Fatura Parcialmente Baixada
								fatCartaoVO.setProperty("STATUS", "P");	
							}
						}						
						rsStatus.close();
					}
					
				}		
			}finally {

				JdbcWrapper.closeSession(jdbc);

			}
		} catch (Exception e) {
			// Any failure during the pass goes through MGEModelException.throwMe after the inner
			// finally has closed the JDBC session.
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
		}
	}
}
