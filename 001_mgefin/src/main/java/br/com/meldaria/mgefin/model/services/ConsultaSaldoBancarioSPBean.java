/*
 * Reports, for each bank account listed in the request, its real and bank balances as of a
 * reference day, plus totals converted by currency quotation. One SQL query picks each account's
 * latest balance snapshot before the day after the reference. Two per-row queries, prepared once
 * and reused, add the movements from that snapshot up to the same bound. Each row becomes a
 * saldoconta element under listasaldos, which is appended to the response body with the rounded
 * totals. One JDBC session serves all three queries and is closed in finally.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

@SuppressWarnings("serial")
public class ConsultaSaldoBancarioSPBean implements SessionBean {
	private SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {		
	}

	public void ejbPassivate() throws EJBException, RemoteException {	
	}

	public void ejbRemove() throws EJBException, RemoteException {	
	}

	/**
	 * Reads params/dhreferencia, params/listacontas/contabanco@codigo and params/apenasativas from
	 * the request; any exception is rethrown through MGEModelException.throwMe, and the session is
	 * still closed in finally.
	 */
	public void getSaldosBancarios(ServiceContext ctx) throws Exception {		
		
		JdbcWrapper jdbc = null;
		
		try {
			
			Timestamp dhReferencia = XMLUtils.getContentChildAsTimeStamp(ctx.getRequestBody().getChild("params"), "dhreferencia");

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
	
			NativeSql sql = new NativeSql(jdbc);
	
			// Result columns are read by position below (6 CODCTABCOINT, 9 REFERENCIA, 10
			// SALDOREAL, 11 SALDOBCO, 13 CODMOEDA, 15 agency name), so adding or reordering select
			// items shifts those indexes.
			sql.appendSql(" SELECT CTA.CODEMP, (SELECT RAZAOABREV FROM TSIEMP E WHERE E.CODEMP = CTA.CODEMP) AS RAZAOABREV,");
			sql.appendSql("\t\t   CTA.CODCTABCO, CTA.DESCRICAO, CTA.CODBCO, CTA.CODCTABCOINT,");
			sql.appendSql("        BCO.ABREVIATURA, CTA.CODAGE, SBC.REFERENCIA, SBC.SALDOREAL, SBC.SALDOBCO, MOE.NOMEMOEDA,");
			sql.appendSql("        CTA.CODMOEDA, BCO.NOMEBCO, (SELECT A.NOMEAGE FROM TSIAGE A WHERE A.CODBCO = CTA.CODBCO AND A.CODAGE = CTA.CODAGE)");
			sql.appendSql(" FROM   TGFSBC SBC, TSICTA CTA, TSIBCO BCO, TSIMOE MOE");
			sql.appendSql(" WHERE ");
			// The IN list gets one ? per contabanco element, bound in document order; these
			// bindings precede the date bound further down, matching the placeholder order in the
			// text.
			sql.appendSql(" SBC.CODCTABCOINT IN ("); 
			
			List<Element> listaContasXML = ctx.getRequestBody().getChild("params").getChild("listacontas").getChildren("contabanco");
			
			Iterator<Element> ite = listaContasXML.iterator();
			// With no accounts the list becomes IN (NULL), which matches no row, so the response
			// holds an empty listasaldos with both totals zero.
			if (!ite.hasNext()) sql.appendSql("NULL");
			
			while (ite.hasNext()) {
				Element contaXML = ite.next();
				BigDecimal codConta = XMLUtils.getAttributeAsBigDecimal(contaXML, "codigo"); 
				sql.appendSql("?");
				sql.addParameter(codConta);
				if (ite.hasNext()) sql.appendSql(",");				
			}
			
			sql.appendSql(") AND ");			
			// Correlated subquery keeps, per account, only its most recent snapshot strictly
			// before the bound.
			sql.appendSql(" SBC.REFERENCIA  = (SELECT MAX(REFERENCIA)");
			sql.appendSql("                          FROM   TGFSBC T2");
			sql.appendSql("                          WHERE T2.CODCTABCOINT = SBC.CODCTABCOINT AND");
			sql.appendSql("                                T2.REFERENCIA < ?)                 AND");
			sql.appendSql("      SBC.CODCTABCOINT = CTA.CODCTABCOINT AND");
			sql.appendSql("      CTA.CODBCO       = BCO.CODBCO       AND");
			sql.appendSql("      CTA.CODMOEDA     = MOE.CODMOEDA     ");

			// The bound is the reference day plus one, so with the strict < a snapshot on the
			// reference day itself still qualifies; this shifted value is reused as the upper
			// limit of both movement queries and as the quotation date.
			dhReferencia = new Timestamp(TimeUtils.add(dhReferencia.getTime(), 1, Calendar.DATE));
			sql.addParameter(dhReferencia);
			
			String apenasAtivas = XMLUtils.getContentChildAsString(ctx.getRequestBody().getChild("params"), "apenasativas");
			// Only the exact value S limits the list to active accounts; any other value, or none,
			// keeps all.
			if ("S".equals(apenasAtivas)) {
				sql.appendSql(" AND      CTA.ATIVA = 'S'");
			}
			
			sql.appendSql(" ORDER BY 2, 4");
			
			ResultSet saldoContaResultSet = sql.executeQuery();
			
			// Sums VLRLANC times RECDESP for launches dated from the snapshot reference up to, not
			// including, the bound.
			NativeSql sqlSaldoDiasReal = new NativeSql(jdbc);
			sqlSaldoDiasReal.appendSql("SELECT SUM(T7.VLRLANC * T7.RECDESP) AS VALOR ");
			sqlSaldoDiasReal.appendSql("FROM TGFMBC T7 ");
			sqlSaldoDiasReal.appendSql("WHERE T7.CODCTABCOINT = ? AND");
			sqlSaldoDiasReal.appendSql("\t  T7.DTLANC      >= ? AND"); 
			sqlSaldoDiasReal.appendSql("\t  T7.DTLANC      <  ?"); 
			
			// Same shape for the bank side, but over conciliation time and only for conciliated
			// movements.
			NativeSql sqlSaldoDiasBanco = new NativeSql(jdbc);
			sqlSaldoDiasBanco.appendSql("SELECT SUM(T3.VLRLANC * T3.RECDESP) as VALOR ");
			sqlSaldoDiasBanco.appendSql("FROM TGFMBC T3 ");
			sqlSaldoDiasBanco.appendSql("WHERE T3.CODCTABCOINT   = ? AND");
			sqlSaldoDiasBanco.appendSql("\t   T3.DHCONCILIACAO >= ? AND"); 
			sqlSaldoDiasBanco.appendSql("\t   T3.DHCONCILIACAO <  ? AND");
			sqlSaldoDiasBanco.appendSql("      T3.CONCILIADO     = 'S' ");

			Element saldoContaResultXML = new Element("listasaldos");
			
			BigDecimal saldoRealTotal = BigDecimal.ZERO;
			BigDecimal saldoBancoTotal = BigDecimal.ZERO;
			
			while (saldoContaResultSet.next()) {
				Element saldoContaXML = new Element("saldoconta");
				
				BigDecimal codContaBancoInt = saldoContaResultSet.getBigDecimal(6);
				Timestamp referencia = saldoContaResultSet.getTimestamp(9);
				
				sqlSaldoDiasReal.addParameter(codContaBancoInt);
				sqlSaldoDiasReal.addParameter(referencia);
				sqlSaldoDiasReal.addParameter(dhReferencia);
				
				ResultSet resultSaldoDiasReal = sqlSaldoDiasReal.executeQuery();
				
				// Starts from the snapshot balance, null read as zero, and adds the sum; a null
				// SUM (no movements) adds zero. Example: snapshot 1000 and movements summing to
				// -250 give 750.
				BigDecimal saldoDiasReal = saldoContaResultSet.getBigDecimal(10);
				saldoDiasReal = BigDecimalUtil.getValueOrZero(saldoDiasReal);

				if (resultSaldoDiasReal.next())
					saldoDiasReal = saldoDiasReal.add(BigDecimalUtil.getValueOrZero(resultSaldoDiasReal.getBigDecimal(1)));
				
				sqlSaldoDiasBanco.addParameter(codContaBancoInt);
				sqlSaldoDiasBanco.addParameter(referencia);
				sqlSaldoDiasBanco.addParameter(dhReferencia);
				
				ResultSet resultSaldoDiasBanco = sqlSaldoDiasBanco.executeQuery();
				
				BigDecimal saldoDiasBanco = saldoContaResultSet.getBigDecimal(11);
				saldoDiasBanco = BigDecimalUtil.getValueOrZero(saldoDiasBanco);
				
				if (resultSaldoDiasBanco.next())
					saldoDiasBanco = saldoDiasBanco.add(BigDecimalUtil.getValueOrZero(resultSaldoDiasBanco.getBigDecimal(1)));
				
				BigDecimal saldoRealReais = saldoDiasReal;
				BigDecimal saldoBancoReais = saldoDiasBanco;

				BigDecimal codMoeda = saldoContaResultSet.getBigDecimal(13);
				codMoeda = BigDecimalUtil.getValueOrZero(codMoeda);
				// Currency code zero or null means no conversion; otherwise both balances are
				// multiplied by the quotation on the bound date, e.g. 750 at 5.2 gives 3900.
				if (codMoeda.intValue() != 0) {
					BigDecimal valorMoeda = FinanceiroUtils.getCotacaoMoeda(codMoeda, dhReferencia);
					saldoRealReais = saldoRealReais.multiply(valorMoeda);
					saldoBancoReais = saldoBancoReais.multiply(valorMoeda);
				}
				
				// Totals accumulate unrounded converted values and are rounded once at the end, so
				// they can differ by cents from the sum of the rounded per-row figures.
				saldoRealTotal = saldoRealTotal.add(saldoRealReais);
				saldoBancoTotal = saldoBancoTotal.add(saldoBancoReais);
				
				saldoDiasReal = BigDecimalUtil.getRounded(saldoDiasReal, 2);
				saldoDiasBanco = BigDecimalUtil.getRounded(saldoDiasBanco, 2);
				saldoRealReais = BigDecimalUtil.getRounded(saldoRealReais, 2);
				saldoBancoReais = BigDecimalUtil.getRounded(saldoBancoReais, 2);
				
				XMLUtils.setAttibuteValue(saldoContaXML, "codemp", saldoContaResultSet.getString(1));
				XMLUtils.setAttibuteValue(saldoContaXML, "razaoabrev", saldoContaResultSet.getString(2));
				XMLUtils.setAttibuteValue(saldoContaXML, "codctabco", saldoContaResultSet.getString(3));
				XMLUtils.setAttibuteValue(saldoContaXML, "descricao", saldoContaResultSet.getString(4));
				XMLUtils.setAttibuteValue(saldoContaXML, "codbco", saldoContaResultSet.getString(5));
				XMLUtils.setAttibuteValue(saldoContaXML, "codctabcoint", saldoContaResultSet.getString(6));
				XMLUtils.setAttibuteValue(saldoContaXML, "abreviatura", saldoContaResultSet.getString(7));
				XMLUtils.setAttibuteValue(saldoContaXML, "codage", saldoContaResultSet.getString(8));
				XMLUtils.setAttibuteValue(saldoContaXML, "saldoreal", saldoDiasReal);
				XMLUtils.setAttibuteValue(saldoContaXML, "saldobco", saldoDiasBanco);
				XMLUtils.setAttibuteValue(saldoContaXML, "nomemoeda", saldoContaResultSet.getString(12));
				XMLUtils.setAttibuteValue(saldoContaXML, "codmoeda", codMoeda);
				XMLUtils.setAttibuteValue(saldoContaXML, "saldorealreais", saldoRealReais);
				XMLUtils.setAttibuteValue(saldoContaXML, "saldobcoreais", saldoBancoReais);
				XMLUtils.setAttibuteValue(saldoContaXML, "nomeagencia", saldoContaResultSet.getString(15));
				
				saldoContaResultXML.getChildren().add(saldoContaXML); 
				
				// Clearing here lets the next row bind from the first placeholder again instead of
				// appending to this row's parameters.
				sqlSaldoDiasReal.cleanParameters();
				sqlSaldoDiasBanco.cleanParameters();
			}
			
			saldoRealTotal = BigDecimalUtil.getRounded(saldoRealTotal, 2);
			saldoBancoTotal = BigDecimalUtil.getRounded(saldoBancoTotal, 2);
			
			XMLUtils.addContentElement(saldoContaResultXML, "saldorealtotal", saldoRealTotal);
			XMLUtils.addContentElement(saldoContaResultXML, "saldobancototal", saldoBancoTotal);
			
			ctx.getBodyElement().getChildren().add(saldoContaResultXML);			
	
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			
			if (jdbc != null) jdbc.closeSession();
			
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;		
	}
}
