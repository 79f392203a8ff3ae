/*
 * Exposes four XML request handlers for settlement work: undoing a settlement by number, computing
 * interest and discounts for two lists of titles, creating a settlement from request data, and
 * reporting a user's PERMALTMOEDA flag. Each handler opens a Jape session, reads attributes from
 * the request body, and delegates the real work to CompensacaoFinanceiraHelper or a native query.
 * Results are appended to the response body. Every catch block routes through
 * throwMGEExceptionRollingBack, which needs the sessionContext stored by setSessionContext. The
 * container must therefore inject the context before any handler runs.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgefin.model.utils.CompensacaoFinanceiraHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.CalculoJurosMensais;
import br.com.meldaria.modelcore.financeiro.util.DadosCompensacao;
import br.com.meldaria.modelcore.financeiro.util.ParametrosJurosMensais;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CompensacaoFinanceiraSPBean implements SessionBean {
	/**
	 * Context injected by the container; it is read only when a handler fails, to mark the
	 * transaction rollback-only.
	 */
	private SessionContext sessionContext;
	
	
	/**
	 * Takes the required nuAcerto and the optional tipAcerto from the acerto element and hands
	 * both to the helper over a JDBC session opened on the DWF facade.
	 */
	public void desfazer(ServiceContext ctx) throws Exception {
		Element acertoElement = ctx.getRequestBody().getChild("acerto");
		BigDecimal nuAcerto = XMLUtils.getRequiredAttributeAsBigDecimal(acertoElement, "nuAcerto");
		String tipAcerto = XMLUtils.getAttributeAsString(acertoElement, "tipAcerto");
		
		// A missing tipAcerto falls back to "C", so the helper always receives a type.
		if (tipAcerto == null) {
			tipAcerto = "C";
		}
		
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			CompensacaoFinanceiraHelper.desfazer(jdbcWrapper, nuAcerto, tipAcerto);
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			// Cleanup runs in the reverse order of opening, JDBC session before Jape session, and
			// runs on both success and failure.
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Reads the required chave and tipo, an optional dtBaixa, and the nuFin values under despesas
	 * and receitas. It loads the interest parameters for that chave, tipo and user, then runs the
	 * helper calculation on each non-empty list.
	 */
	public void calcular(ServiceContext ctx) throws Exception {
		Element paramsElement = ctx.getRequestBody().getChild("params");
		
		String chave = XMLUtils.getRequiredAttributeAsString(paramsElement, "chave");
		String tipo = XMLUtils.getRequiredAttributeAsString(paramsElement, "tipo");
		Timestamp dtBaixa = XMLUtils.getAttributeAsTimestamp(paramsElement, "dtBaixa");
		
		// Without dtBaixa the calculation uses today's date.
		if (dtBaixa == null) {
			dtBaixa = new Timestamp(TimeUtils.getToday());
		}
		
		// Fixed to false, so both helper calls below always receive false for this flag.
		boolean usarDtVencBaixa = false;
		
		// Both container elements are required, but their lists may be empty; an empty side is
		// skipped below rather than sent to the helper.
		Element despesaElement = XMLUtils.getRequiredChild(paramsElement, "despesas");
		Element receitaElement = XMLUtils.getRequiredChild(paramsElement, "receitas");
		
		Collection<BigDecimal> titulosDespesa = XMLUtils.getChildrenContentAsBigDecimalCollection(despesaElement, "nuFin");
		Collection<BigDecimal> titulosReceita = XMLUtils.getChildrenContentAsBigDecimalCollection(receitaElement, "nuFin");
		
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);
			
			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			
			ParametrosJurosMensais paramsJuros = CompensacaoFinanceiraHelper.buscarParametrosJurosMensais(chave, tipo, userID);
			// One calculator, built from a single parameter lookup, is shared by the despesa and
			// receita calculations.
			CalculoJurosMensais calculoJurosMensais = new CalculoJurosMensais(paramsJuros);
			
			if (!titulosDespesa.isEmpty()) {
				CompensacaoFinanceiraHelper.calcularJurosDescontos(titulosDespesa, dtBaixa, calculoJurosMensais, usarDtVencBaixa);
			}
			
			if (!titulosReceita.isEmpty()) {
				CompensacaoFinanceiraHelper.calcularJurosDescontos(titulosReceita, dtBaixa, calculoJurosMensais, usarDtVencBaixa);
			}
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Builds the settlement data from params, stamps it with the logged user's ID, runs the
	 * helper, and answers with an acerto element that carries the new nuAcerto.
	 */
	public void acertar(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		
		try {			
			hnd = JapeSession.open();
			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();				
			Element paramsElement = ctx.getRequestBody().getChild("params");
			
			DadosCompensacao dadosCompensacao = CompensacaoFinanceiraHelper.montaDadosCompensacao(paramsElement);
			dadosCompensacao.setUserID(authInfo.getUserID());
			
			// The property is put into the Jape session before helper.acertar runs, so it is
			// already present for the whole call.
			JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", true);
			BigDecimal nuAcerto = CompensacaoFinanceiraHelper.acertar(dadosCompensacao);
			
			Element acertoElement = new Element("acerto");
			acertoElement.setAttribute("nuAcerto", nuAcerto.toString());
			
			ctx.getBodyElement().addContent(acertoElement);
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Reads the PERMALTMOEDA column of the logged user's TSIUSU row and returns it as an attribute
	 * of a result element.
	 */
	public void permiteAlterarMoeda(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
			
			String permiteAlterarMoeda = NativeSql.getString("PERMALTMOEDA", "TSIUSU", " CODUSU = ?", new Object[] { authInfo.getUserID() });
			
			Element responseElement = new Element("result");
			responseElement.setAttribute("permiteAlterarMoeda", permiteAlterarMoeda);
			
			ctx.getBodyElement().addContent(responseElement);
		} catch (Exception e) {
			throwMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Lifecycle callbacks have nothing to do because every handler opens and closes its own
	 * sessions within the call.
	 */
	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbPassivate() throws EJBException, RemoteException {}

	public void ejbRemove() throws EJBException, RemoteException {}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.sessionContext = ctx;
	}
	
	
	/**
	 * Marks the container transaction rollback-only first, then rethrows through
	 * MGEModelException.throwMe, so any failed handler undoes all of its database work.
	 */
	private void throwMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		this.sessionContext.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
}
