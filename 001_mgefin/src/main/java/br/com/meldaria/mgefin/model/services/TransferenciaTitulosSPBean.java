/*
 * Turns an XML request into a TransferenciaTitulosHelper.TransferenciaTitulos object and passes
 * it, with an open JDBC session, to the helper's transferirTitulos. transferirTitulos opens a
 * JapeSession and then a JDBC session and builds the parameters with buildTransferenciaTitulos.
 * After the helper call it copies getTransferencias into the response's transferencias attribute.
 * On any exception, throwExceptionRollingBack marks the transaction rollback-only and rethrows.
 * Both sessions are closed in the finally block.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgefin.model.helper.TransferenciaTitulosHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TransferenciaTitulosSPBean implements SessionBean
{
	/**
	 * Stored by setSessionContext and read only by throwExceptionRollingBack, which needs it to be
	 * set before a failure occurs.
	 */
	private SessionContext context;

	public void transferirTitulos(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			TransferenciaTitulosHelper.TransferenciaTitulos transfTitulos = buildTransferenciaTitulos(ctx.getRequestBody());
						
			TransferenciaTitulosHelper helper = new TransferenciaTitulosHelper();
			helper.transferirTitulos(transfTitulos, jdbc);

			// The response attribute is written only after the helper returns normally. If the
			// helper throws, no transferencias attribute is set.
			ctx.getBodyElement().setAttribute("transferencias", helper.getTransferencias());
		}
		catch (Exception e)
		{
			throwExceptionRollingBack(e);
		}
		finally
		{		
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}		
	}

	/**
	 * The dadosTransferencia child and its listaNuFins attribute are read with required accessors.
	 * ListBuilder turns listaNuFins into the numeric NUFIN collection. Every other attribute is
	 * read with the non-required accessors.
	 */
	private TransferenciaTitulosHelper.TransferenciaTitulos buildTransferenciaTitulos(Element dadosTransferenciaEl)
	throws Exception 
	{
		Element parameters = XMLUtils.getRequiredChild(dadosTransferenciaEl, "dadosTransferencia");
		
		String listaNuFin = XMLUtils.getRequiredAttributeAsString(parameters, "listaNuFins");
		Collection<BigDecimal> nuFins = ListBuilder.buildNumericListFromParameter(listaNuFin);
		
		TransferenciaTitulosHelper.TransferenciaTitulos transfTitulos = new TransferenciaTitulosHelper.TransferenciaTitulos();
		transfTitulos.setNuFins(nuFins);
		
		// The literal is the receiver of equals, so selBaixados is true only for exactly "S". Any
		// other value, including a missing one, yields false.
		transfTitulos.setTitulosBaixados("S".equals(XMLUtils.getAttributeAsString(parameters, "selBaixados")));
		transfTitulos.setContaOrigem(XMLUtils.getAttributeAsBigDecimal(parameters, "contaBancaria"));
		transfTitulos.setContaDestino(XMLUtils.getAttributeAsBigDecimal(parameters, "infoTransfConta"));
		transfTitulos.setTipoTitulo(XMLUtils.getAttributeAsBigDecimal(parameters, "infoTransfTitulo"));
		transfTitulos.setTop(XMLUtils.getAttributeAsBigDecimal(parameters, "infoTransfTop"));
		transfTitulos.setLancOrigem(XMLUtils.getAttributeAsBigDecimal(parameters, "infoTransfLancOrigem"));
		transfTitulos.setLancDestino(XMLUtils.getAttributeAsBigDecimal(parameters, "infoTransfLancDestino"));
		transfTitulos.setEmpresaBaixa(XMLUtils.getAttributeAsBigDecimal(parameters, "infoTransfEmpresa"));
		transfTitulos.setDtTransferencia(XMLUtils.getAttributeAsTimestamp(parameters, "infoTransfDtTransf"));
		
		String infoTransfHistorico = XMLUtils.getAttributeAsString(parameters, "infoTransfHistorico");
		// The history text arrives Base64-encoded. No charset is passed when the decoded bytes
		// become a String, so the platform default charset applies.
		String historico = new String(Base64Impl.decode(infoTransfHistorico));
		transfTitulos.setHistorico(historico);
		
		transfTitulos.setUsarValorCheque(XMLUtils.getAttributeAsBoolean(parameters, "usarValorCheque"));
		transfTitulos.setExigirTrocaTipTit(XMLUtils.getAttributeAsBoolean(parameters, "exigirTrocaTipTit"));
		transfTitulos.setTransfTitBxsSeparadamente(XMLUtils.getAttributeAsBoolean(parameters, "transfTitBxsSeparadamente"));
		
		return transfTitulos;
	}	

	@Override
	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbCreate() throws CreateException
	{
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		context = ctx;

	}
	
	/**
	 * Shared failure path: marks the transaction rollback-only through the stored context, then
	 * hands e to MGEModelException.throwMe to be rethrown.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException
	{
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
