/*
 * Provides bank-reconciliation handlers. One toggles the reconciled state of MovimentoBancario
 * records, looked up in batches. One computes an account's real and bank balances up to the end of
 * a given day from the last TGFSBC snapshot plus TGFMBC movements. One checks a requested account
 * against the user's open cash box, and one overwrites editable fields of a single movement. When
 * a movement is unreconciled, desconciliaArquivo also resets its ExtratoBancario rows. Most
 * failures go through throwExceptionRollingBack, which uses the context stored by
 * setSessionContext. validarContaUsuarioCaixa instead rethrows without marking rollback.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConciliacaoBancariaSPBean implements SessionBean {
	/**
	 * Container context; it is used only by throwExceptionRollingBack.
	 */
	private SessionContext context;

	
	@SuppressWarnings("unchecked")
	public void conciliarDesconciliarTitulos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Collection<Element> paramsListElem = parameters.getChildren();
			// Batches keyed by index 0, 1, 2 and so on; LinkedHashMap keeps them in the order they
			// were filled.
			Map<BigDecimal, Collection<BigDecimal>> params = new LinkedHashMap<BigDecimal, Collection<BigDecimal>>();
			Collection<BigDecimal> listParams = new ArrayList<BigDecimal>();
			BigDecimal indexParams = BigDecimal.ZERO;
			
			Timestamp dtInfoUsuario = XMLUtils.getAttributeAsTimestamp(parameters, "data");
			// Absent historico becomes an empty string here, and an empty value later means the
			// stored HISTORICO is left unchanged.
			String historico = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parameters, "historico"));
			Timestamp preData = XMLUtils.getAttributeAsTimestamp(parameters, "preData");

			if (dtInfoUsuario != null) {
				// Passed through TimeUtils.clearTime once before the loop, so every movement
				// reconciled in this call receives the same value.
				dtInfoUsuario = new Timestamp(TimeUtils.clearTime(dtInfoUsuario.getTime()));
			}

			// Agrupa os NUBCO em lotes de 500 para a consulta inCollection
			for (Element paramElem : paramsListElem) {
				listParams.add(XMLUtils.getRequiredContentAsBigDecimal(paramElem));

				// For 1203 ids, batch 0 and batch 1 take 500 each here, and the remaining 203
				// become batch 2 after the loop.
				if (listParams.size() == 500) {
					params.put(indexParams, listParams);
					indexParams = indexParams.add(BigDecimal.ONE);
					listParams = new ArrayList<BigDecimal>();
				}
			}

			// When the count is an exact multiple of 500 the remainder list is empty and is not
			// added, so no empty inCollection query runs.
			if (listParams.size() > 0) {
				params.put(indexParams, listParams);
			}

			// Both properties are set before any entity is saved, so they are present during every
			// setValueObject call below.
			JapeSessionContext.putProperty("usuario_logado", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
			JapeSession.putProperty("chamado.pela.conciliacao.bancaria", Boolean.TRUE);

			if(!params.isEmpty()){
				for (Map.Entry<BigDecimal, Collection<BigDecimal>> entry : params.entrySet()) {

					// One finder query per batch of up to 500. NUBCO values with no matching
					// record simply produce no result and raise no error.
					Collection<PersistentLocalEntity> movsBancarios = EntityFacadeFactory.getDWFFacade().
							findByDynamicFinder(new FinderWrapper("MovimentoBancario", "this.NUBCO inCollection[0]", new Object[] { entry.getValue() }));

					for (PersistentLocalEntity movBancEntity : movsBancarios) {
						DynamicVO movBancarioVO = (DynamicVO) movBancEntity.getValueObject();
						// Any value other than "S", including null, counts as not reconciled and
						// is switched to "S".
						boolean conciliado = "S".equals(movBancarioVO.asString("CONCILIADO"));

						movBancarioVO.setProperty("CONCILIADO", conciliado ? "N" : "S");

						if (StringUtils.getEmptyAsNull(historico) != null) {
							movBancarioVO.setProperty("HISTORICO", historico);
						}

						if (preData != null) {
							movBancarioVO.setProperty("PREDATA", preData);
						}

						// Unreconciling clears the date and resets linked ExtratoBancario rows.
						// Reconciling uses the user's date if one was sent, otherwise the
						// movement's own DTLANC.
						if (conciliado) {
							movBancarioVO.setProperty("DHCONCILIACAO", null);
							desconciliaArquivo(movBancarioVO);
						} else {
							if (dtInfoUsuario != null) {
								movBancarioVO.setProperty("DHCONCILIACAO", dtInfoUsuario);
							} else {
								movBancarioVO.setProperty("DHCONCILIACAO", movBancarioVO.getProperty("DTLANC"));
							}
						}

						// Changes made on the VO are persisted only through this write-back.
						movBancEntity.setValueObject((EntityVO) movBancarioVO);
					}
				}
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	private void desconciliaArquivo(DynamicVO movBancarioVO) throws Exception {
		try {
			BigDecimal nroBco = movBancarioVO.asBigDecimal("NUBCO");
			
			FinderWrapper finder = new FinderWrapper("ExtratoBancario", "NUBCO = ? ", new Object[] { nroBco });
			Collection<PersistentLocalEntity> docArquivos = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
			
			for (PersistentLocalEntity docArquivoEntity : docArquivos) {
				DynamicVO docArquivoVO = (DynamicVO) docArquivoEntity.getValueObject();
				docArquivoVO.setProperty("CONCILIADO", "N");
				docArquivoEntity.setValueObject((EntityVO) docArquivoVO);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Requires a param element with conta and data. It returns a saldos element holding the real
	 * and bank balances as of the end of that day.
	 */
	public void calcularSaldo(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		Timestamp dataFimDia = null;
		
		try {
			Element param = ctx.getRequestBody().getChild("param");
			
			if (param == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00148",
						new IllegalArgumentException("Parâmetro não informado: <param referencia=\"01/01/2008\" conta=\"1\"/>!"));
			}
			
			BigDecimal conta = XMLUtils.getAttributeAsBigDecimal(param, "conta");
			
			if (conta == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00149",
						new IllegalArgumentException("Código da conta deve ser informado!"));
			}
			
			Timestamp data = XMLUtils.getAttributeAsTimestamp(param, "data");
			
			if (data == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00150",
						new IllegalArgumentException("Data de referência deve ser informada!"));
			}
			
			// Adding one day gives an exclusive upper bound, so a data of day 10 at 00:00 yields
			// day 11 at 00:00 and every entry on day 10 is counted.
			if (data != null) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(data.getTime());
				cal.add(Calendar.DAY_OF_MONTH, 1);
				dataFimDia = new Timestamp(cal.getTimeInMillis());
			}
			
			// The JDBC wrapper is built only after all validation passes, so it is still null when
			// a parameter check throws.
			EntityDAO finDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
			hnd = JapeSession.open();
			jdbcWrapper = finDAO.buildJdbcWrapper();
			jdbcWrapper.openSession();
			
			BigDecimal saldoRealTemp = BigDecimalUtil.ZERO_VALUE;
			BigDecimal saldoBancoTemp = BigDecimalUtil.ZERO_VALUE;
			Timestamp referencia = null;
			
			StringBuffer buf = new StringBuffer();
			// Selects the account's newest TGFSBC snapshot whose REFERENCIA falls strictly before
			// the end-of-day bound; conta is bound in both the outer query and the subquery.
			buf.append("SELECT T1.REFERENCIA,  T1.SALDOREAL, T1.SALDOBCO ");
			buf.append("FROM TGFSBC T1 ");
			buf.append("WHERE T1.CODCTABCOINT = ? ");
			buf.append("AND T1.REFERENCIA = (SELECT MAX(REFERENCIA) FROM TGFSBC T2 ");
			buf.append("WHERE T2.CODCTABCOINT   = ? AND T2.REFERENCIA    < ?)");
			
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, conta);
			ps.setBigDecimal(2, conta);
			ps.setTimestamp(3, dataFimDia);
			
			ResultSet rs = ps.executeQuery();
			
			// With no snapshot, both starting balances stay zero and referencia stays null, so the
			// sums below start from Timestamp(0), the epoch, and cover all movements.
			if (rs.next()) {
				referencia = rs.getTimestamp(1);
				saldoRealTemp = rs.getBigDecimal(2) == null ? BigDecimalUtil.ZERO_VALUE : rs.getBigDecimal(2);
				saldoBancoTemp = rs.getBigDecimal(3) == null ? BigDecimalUtil.ZERO_VALUE : rs.getBigDecimal(3);
			}
			
			StringBuffer bufReal = new StringBuffer();
			// Each VLRLANC is multiplied by its RECDESP before summing, over movements with DTLANC
			// in the range from referencia inclusive to the end of day exclusive.
			bufReal.append("SELECT SUM(T7.VLRLANC * T7.RECDESP) AS VALOR ");
			bufReal.append("FROM TGFMBC T7 ");
			bufReal.append("WHERE T7.CODCTABCOINT =  ? ");
			bufReal.append("AND T7.DTLANC >= ? AND T7.DTLANC < ?");
			
			PreparedStatement psReal = jdbcWrapper.getPreparedStatement(bufReal.toString());
			psReal.setBigDecimal(1, conta);
			psReal.setTimestamp(2, referencia == null ? new Timestamp(0) : referencia);
			psReal.setTimestamp(3, dataFimDia);
			
			ResultSet rsReal = psReal.executeQuery();
			BigDecimal valorDiaReal = BigDecimalUtil.ZERO_VALUE;

			if (rsReal.next()) {
				valorDiaReal = rsReal.getBigDecimal(1) == null ? BigDecimalUtil.ZERO_VALUE : rsReal.getBigDecimal(1);
			}
			
			// For example, a snapshot SALDOREAL of 1000 plus a movement sum of -250.5 gives 749.5.
			// The result is rounded to 2 places only when it is written out.
			BigDecimal saldoDisp = BigDecimalUtil.valueOf(saldoRealTemp.doubleValue() + valorDiaReal.doubleValue());
			
			StringBuffer bufBanco = new StringBuffer();
			// The bank balance counts only rows with CONCILIADO 'S' and windows them by
			// DHCONCILIACAO instead of DTLANC.
			bufBanco.append("SELECT SUM(T3.VLRLANC * T3.RECDESP) as VALOR ");
			bufBanco.append("FROM TGFMBC T3");
			bufBanco.append(" WHERE T3.CODCTABCOINT =  ? ");
			bufBanco.append(" AND T3.CONCILIADO =  'S' ");
			bufBanco.append("AND T3.DHCONCILIACAO  >= ? AND T3.DHCONCILIACAO  < ?");
			
			PreparedStatement psBanco = jdbcWrapper.getPreparedStatement(bufBanco.toString());
			psBanco.setBigDecimal(1, conta);
			psBanco.setTimestamp(2, referencia == null ? new Timestamp(0) : referencia);
			psBanco.setTimestamp(3, dataFimDia);
			
			ResultSet rsBanco = psBanco.executeQuery();
			BigDecimal valorDiaBanco = BigDecimalUtil.ZERO_VALUE;

			if (rsBanco.next()) {
				valorDiaBanco = rsBanco.getBigDecimal(1) == null ? BigDecimalUtil.ZERO_VALUE : rsBanco.getBigDecimal(1);
			}
			
			BigDecimal saldoBco = BigDecimalUtil.valueOf(saldoBancoTemp.doubleValue() + valorDiaBanco.doubleValue());
			Element saldosElem = new Element("saldos");
			saldosElem.setAttribute("real", BigDecimalUtil.getRounded(saldoDisp, 2).toString());
			saldosElem.setAttribute("bancario", BigDecimalUtil.getRounded(saldoBco, 2).toString());
			
			ctx.getBodyElement().addContent(saldosElem);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			// The null check covers failures that happen before the wrapper is built.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			
			JapeSession.close(hnd);
		}
	}

	/**
	 * Passes when the user has no open cash box. Otherwise the cash box's CODCTABCOINT must equal
	 * the requested conta, compared as ints.
	 */
	public void validarContaUsuarioCaixa(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal conta = XMLUtils.getAttributeAsBigDecimal(param, "conta");
			DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(AuthenticationInfo.getCurrent().getUserID());

			if (caixaVO != null && caixaVO.asInt("CODCTABCOINT") != conta.intValue()) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00151", new MGEModelException("Conta bancária inválida! Deve ser a Conta do Caixa."));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads one MovimentoBancario by its nuBco primary key and sets HISTORICO, DHCONCILIACAO and
	 * PREDATA unconditionally from the request. Unlike the toggle handler, whatever is read for an
	 * absent attribute replaces the stored value.
	 */
	public void salvarLancamento(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuBco = XMLUtils.getAttributeAsBigDecimal(param, "nuBco");
			String historico = XMLUtils.getAttributeAsString(param, "historico");
			Timestamp dtConciliacao = XMLUtils.getAttributeAsTimestamp(param, "dtConciliacao");
			Timestamp preData = XMLUtils.getAttributeAsTimestamp(param, "preData");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistentMovBancario = dwfEntityFacade.findEntityByPrimaryKey("MovimentoBancario", new Object[] { nuBco });
			DynamicVO movBancarioVO = (DynamicVO) persistentMovBancario.getValueObject();

			movBancarioVO.setProperty("HISTORICO", historico);
			movBancarioVO.setProperty("DHCONCILIACAO", dtConciliacao);
			movBancarioVO.setProperty("PREDATA", preData);

			persistentMovBancario.setValueObject((EntityVO) movBancarioVO);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbCreate() throws CreateException {}

	public void ejbPassivate() throws EJBException, RemoteException {}

	public void ejbRemove() throws EJBException, RemoteException {}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	
	
	/**
	 * Marks rollback-only before rethrowing, so the handler's partial writes are discarded.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		this.context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
