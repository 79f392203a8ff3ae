/*
 * Session bean serving two reversal-check operations that read parameters from the request XML and
 * append result elements to the response body. verificarEstorno queries one financial record
 * joined to its bank movement and builds a "status" element from it, from an advance-payment
 * lookup and from a recomposition check. verificarEstornoMultiplo hands a list of record numbers
 * to a helper and appends what the helper returns. Both route any exception through
 * throwExceptionRollingBack, which needs the container to have called setSessionContext first.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.helper.EstornoMultiploHelper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class EstornoUtilSPBean implements SessionBean
{
	/**
	 * Set by the container through setSessionContext; throwExceptionRollingBack dereferences it,
	 * so it must be set before either service method fails.
	 */
	private SessionContext context;

	public EstornoUtilSPBean()
	{
		super();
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
		this.context = ctx;

	}

	/**
	 * Appends one "status" element whose flags baixaConj, conciliado, antecipacao and recomposicao
	 * are each "S" or "N".
	 */
	public void verificarEstorno(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// The Jape session and the JDBC session are opened here and closed in the finally
			// block, which closes the JDBC session only when the wrapper was obtained.
			hnd = JapeSession.open();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// obtem os dados do XML
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(parameters, "nuFin");
			// Optional, unlike nuFin, so it may be null; it is used only to decide whether to
			// prepare a recomposition.
			BigDecimal nuBco = XMLUtils.getAttributeAsBigDecimal(parameters, "nuBco");

			StringBuffer buf = new StringBuffer();
			buf.append("SELECT M.CONCILIADO, M.VLRLANC, F.VLRBAIXA, F.CODMOEDA, F.RECDESP, F.NUDEV ");
			buf.append("FROM TGFFIN F, TGFMBC M ");
			buf.append("WHERE F.NUBCO = M.NUBCO ");
			buf.append("AND F.NUFIN = ?");
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, nuFin);

			BigDecimal vlrBaixa = null;
			BigDecimal vlrAnt = null;
			String conciliado = null;
			int codMoeda = 0;
			ResultSet rs = ps.executeQuery();
			// Only the first row is read. With no row, the values stay null, null, null and 0, so
			// baixaConj and conciliado both come out "N".
			if (rs.next())
			{
				// A RECDESP of -1 together with a positive NUDEV aborts with error FIN_E00211
				// before any flag is built.
				boolean ehDespesa = rs.getInt("RECDESP") == -1;
				boolean ehDevolucao = rs.getInt("NUDEV") > 0;
				if (ehDespesa && ehDevolucao)
				{
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00211", new MGEModelException(
									"Esta despesa participou da devolução de cheque.\nExclua o título de receita."));
				}
				vlrBaixa = rs.getBigDecimal("VLRBAIXA");
				vlrAnt = rs.getBigDecimal("VLRLANC");
				codMoeda = rs.getInt("CODMOEDA");
				conciliado = rs.getString("CONCILIADO");
			}
			rs.close();

			Element status = new Element("status");
			// With VLRLANC 100, VLRBAIXA 80 and CODMOEDA 0 the flag is "S". Equal values or a
			// nonzero currency give "N". BigDecimal.equals also compares scale, so 100.0 and
			// 100.00 count as different.
			if (vlrAnt != null && !vlrAnt.equals(vlrBaixa) && codMoeda == 0)
				status.setAttribute("baixaConj", "S");
			else
				status.setAttribute("baixaConj", "N");
			if ("S".equals(conciliado))
				status.setAttribute("conciliado", "S");
			else
				status.setAttribute("conciliado", "N");

			FinanceiroUtils.Acerto acerto = FinanceiroUtils.verificaAntecipacao(nuFin, dwfEntityFacade);
			if (acerto != null)
			{
				status.setAttribute("antecipacao", "S");
				status.setAttribute("nufinorig", acerto.nuorig.toString());
			}
			else
			{
				status.setAttribute("antecipacao", "N");
				status.setAttribute("nufinorig", "0");
			}

			EstornoHelper helper = new EstornoHelper(dwfEntityFacade);
			// Recomposition is prepared only when no advance was found and nuBco was given;
			// otherwise isRecomposicao is asked of a helper that was never prepared.
			if (acerto == null && nuBco != null) // verifica recomposição do movimento
				helper.prepararRecomposicao(nuBco);
			if (helper.isRecomposicao())
				status.setAttribute("recomposicao", "S");
			else
				status.setAttribute("recomposicao", "N");

			ctx.getBodyElement().addContent(status);
		}
		catch (Exception e)
		{
			// This also catches the FIN_E00211 exception thrown above, so every failure marks the
			// transaction rollback-only before being rethrown.
			throwExceptionRollingBack(e);
		}
		finally
		{
			if (jdbcWrapper != null)
			{
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	public void verificarEstornoMultiplo(ServiceContext ctx) throws MGEModelException
	{
		try
		{
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			Collection<BigDecimal> financeirosParaEstorno = XMLUtils.getChildrenContentAsBigDecimalCollection(parameters,
							"nuFin");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			EstornoMultiploHelper helper = new EstornoMultiploHelper(dwfEntityFacade);

			// The helper gets a new ArrayList built from the parsed values rather than the
			// collection returned by XMLUtils.
			helper.setFinanceirosParaEstorno(new ArrayList<>(financeirosParaEstorno));

			ctx.getBodyElement().addContent(helper.getParametrosDosTitulos());
		}
		catch (Exception e)
		{
			throwExceptionRollingBack(e);
		}
	}

	/**
	 * Marks the container transaction rollback-only, then rethrows through
	 * MGEModelException.throwMe.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException
	{
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

}
