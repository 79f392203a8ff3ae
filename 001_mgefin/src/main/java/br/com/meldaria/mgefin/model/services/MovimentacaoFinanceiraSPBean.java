/*
 * Serves financial-title ("Financeiro") requests for a service layer: each public method reads
 * parameters from the request XML in a ServiceContext, queries or changes entities through the DWF
 * entity facade or native SQL, and usually appends a result element to the response body. Most
 * methods open a JapeSession, and some also open a JDBC session, before touching data, and close
 * both in a finally block. Failures are rethrown as MGEModelException, and several paths first
 * mark the container transaction rollback-only. The only state shared between calls is the title
 * list that cancelarCTe fills through validarFinanceiros and then reads.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.CompromissoHelper;
import br.com.meldaria.modelcore.financeiro.util.EventosTitulo;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FinanceiroHelper;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.VinculoFinCTHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Stateless-style session bean whose service methods work independently; only the EJB context and
 * the per-call title list are kept in fields.
 */
@SuppressWarnings("unchecked")
public class MovimentacaoFinanceiraSPBean implements SessionBean
{
	/**
	 * Context supplied by the container through setSessionContext; the service methods use it to
	 * mark the transaction rollback-only when they fail.
	 */
	private SessionContext context;
	/**
	 * Filled by validarFinanceiros with the titles that passed every cancellation check, then read
	 * by cancelarCTe; it is reset on each validation call, so validation must run before the
	 * deletion loop.
	 */
	private List<BigDecimal> listFinanceiros = null;
	
	/**
	 * RECDESP value that marks a row as an expense; buildElementParcelamento compares against it
	 * to choose between adding and subtracting.
	 */
	private final static int DESPESA = -1;
	
	@Override
	public void ejbActivate() throws EJBException, RemoteException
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

	/**
	 * Tells the caller how duplicating a title should go: "cancelarDup" carries a blocking
	 * message, "confirmar" is set only when the parameter asks to open the apportionment, and
	 * "existe" reports whether apportionment rows exist for the title.
	 */
	public void existeRateio(ServiceContext ctx) throws MGEModelException
	{
		Element finElem = ctx.getRequestBody().getChild("fin");
		JapeSession.SessionHandle hnd = null;

		try
		{
			// nuFin is required; a missing attribute throws and goes to the catch below, which
			// rolls back.
			BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(finElem, "nuFin");

			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element ret = new Element("rateio");

			DynamicVO voFin = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);

			// desdobramento "ZZ" identifica adiantamento/empréstimo
			if ("ZZ".equals((String) voFin.getProperty("DESDOBRAMENTO")))
			{
				ret.setAttribute("cancelarDup", "Adiantamento/Empréstimo não pode ser Duplicado.");
			}

			// The parameter is cast straight to Boolean, so it must be configured as a boolean
			// value.
			if ((Boolean) MGEFinParameter.getParameter("abrir.rateio.tit.dup.fin"))
			{
				ret.setAttribute("confirmar", "true");
			}

			// Concatenating with "" turns the boolean into the text "true" or "false".
			ret.setAttribute("existe", "" + FinanceiroUtils.existeRateio(nuFin));

			ctx.getBodyElement().addContent(ret);
		}
		catch (Exception e)
		{
			// Rollback is marked before rethrowing, so nothing done in this transaction is kept.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally
		{
			// Runs on success and failure alike; hnd may still be null if the failure came before
			// open.
			JapeSession.close(hnd);
		}
	}

	@Override
	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException
	{
		this.context = sessionContext;

	}

	/**
	 * Builds confirmation messages before a title is deleted, without opening a JapeSession; any
	 * exception goes straight to the caller.
	 */
	public void validarExclusao(ServiceContext ctx) throws Exception
	{
		Element finElem = ctx.getRequestBody().getChild("fin");
		BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(finElem, "nuFin");
		
		// Titles that would be deleted together with this one. An empty collection means no BPO
		// message is sent.
		Collection<BigDecimal> listaFinBPOs = FinanceiroHelper.getBPOsExclusao(nuFin);

		if (!listaFinBPOs.isEmpty())
		{
			Element msgBPOElement = new Element("msgBPO");


			StringBuffer msg = new StringBuffer();

			// Example: BPO titles 101 and 102 give "…excluirá 2 títulos:", a blank line, "101",
			// "102", a blank line and "Confirma a exclusão?".
			msg.append("Este título foi criado pelo \"Rateio para BPO\" e para ser excluído, excluirá ");
			msg.append(listaFinBPOs.size()).append(" títulos:\n\n");

			for (BigDecimal nuFinBPO : listaFinBPOs)
			{
				msg.append(nuFinBPO).append("\n");
			}

			msg.append("\nConfirma a exclusão?");

			msgBPOElement.setText(msg.toString());

			ctx.getBodyElement().addContent(msgBPOElement);
		}

		// Independent of the BPO check, so the response can carry both msgBPO and msgDevCheque.
		if (FinanceiroHelper.validarExclusaoDevolucaoCheque(nuFin))
		{
			Element msgDevChequeElement = new Element("msgDevCheque");	

			msgDevChequeElement.setText("Este título foi criado através de uma devolução de cheque.\n" + 
					"A exclusão deste título vai excluir todas as informações criadas pela devolução de cheque.\n" +
					"Confirma a exclusão?");

			ctx.getBodyElement().addContent(msgDevChequeElement);
		}
	}

	/**
	 * Answers "S" when any cheque-return record points to the title, in any of its three roles;
	 * otherwise "N".
	 */
	public void ehDevolucaoCheque(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			// The attribute is read as optional; a null value is passed on to the finder as is.
			BigDecimal nufin = XMLUtils.getAttributeAsBigDecimal(param, "nufin");

			hnd = JapeSession.open();

			// The same number is bound to all three placeholders, so one query covers the
			// original, the expense and the receivable links.
			Collection<DynamicVO> result = (Collection<DynamicVO>) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
					new FinderWrapper(
							"DevolucaoCheque",
							"this.NUFINORIG = ? OR this.NUFINDESP = ? OR this.NUFINREC = ?",
							new Object[] { nufin, nufin, nufin } ) );

			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ehDevolucaoCheque", result.isEmpty() ? "N" : "S");
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the EXIBBAIX text of the title type named by codTipTit, for display when a
	 * settlement is made.
	 */
	public void msgParaExibirNaBaixa(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codTipTit = XMLUtils.getAttributeAsBigDecimal(param, "codTipTit");

			hnd = JapeSession.open();

			// The lookup expects the type to exist; if tipoTituloVO comes back null, the next line
			// throws and the error is rethrown.
			DynamicVO tipoTituloVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] { codTipTit } );

			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "msgExibirBaixa", tipoTituloVO.asString("EXIBBAIX"));
		}
		catch (Exception e) 
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Groups the given titles by due date through RenegociacaoHelper and returns the grouping it
	 * builds.
	 */
	public void agruparTitulosPorVencimento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper(); 
			// A JDBC session is opened here and closed in the finally block after the JapeSession
			// is closed.
			jdbcWrapper.openSession();

			// Prepares the request context before the helper runs, since the helper works with the
			// current session data.
			SPBeanUtils.setupContext(ctx);

			Element financeirosXml = XMLUtils.getRequiredChild(ctx.getRequestBody(), "financeiros");
			
			BigDecimal nroPedido = XMLUtils.getAttributeAsBigDecimal(financeirosXml, "nroPedido");
			// Only the exact value "S" turns on the print check; a missing attribute or any other
			// value leaves it off.
			boolean verificaImpressao = "S".equals(XMLUtils.getAttributeAsString(financeirosXml, "verificaImpressao"));
			
			Collection<BigDecimal> financeiros = XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosXml, "NUFIN");
			
			RenegociacaoHelper helper = new RenegociacaoHelper();
			helper.setVerificaImpressao(verificaImpressao);

			Element renegociacoesElem = helper.agruparTitulosPorVencimento(nroPedido, financeiros);
			
			// The helper may return null, in which case the response body gets no grouping
			// element.
			if (renegociacoesElem != null)
			{
				ctx.getBodyElement().addContent(renegociacoesElem);
			}

		} catch (Exception e) {
			// Marks rollback and rethrows as MGEModelException.
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
	
	/**
	 * Removes the budget negotiation release rows ("Transferencia") of a title and reports how
	 * many were removed in qtdExcluidas.
	 */
	public void excluirLibNegOrc(ServiceContext ctx) throws MGEModelException 
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			// remove os registros de Transferencia; se houve exclusão e o valor do desdobramento não é zero,
			// move o valor para VLRALIBERAR e zera o desdobramento.
			Element financeiro = XMLUtils.getRequiredChild(ctx.getRequestBody(), "FINANCEIRO");
			BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(financeiro, "NUFIN");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			hnd = JapeSession.open();
			// Stays 0 when nothing is removed, so the title itself is left untouched.
			int qtdExcluidas = 0;

			qtdExcluidas = dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "this.NUFIN = ?", nuFin));

			if (qtdExcluidas > 0)
			{
				// Taking the first result assumes the title exists; an empty result would throw
				// from next() and roll back.
				PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUFIN = ?", nuFin)).iterator().next();
				DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

				// Example: VLRDESDOB 250.00 becomes VLRALIBERAR 250.00 and VLRDESDOB 0; a zero
				// amount skips the update.
				if (financeiroVO.asDouble("VLRDESDOB") != 0.0)
				{
					// The flag is put into the JapeSession before the entity is written, so the
					// write below runs in a session that carries it.
					JapeSession.putProperty("br.com.meldaria.mgefin.excluir.lib.neg.orcamentarias", Boolean.TRUE);

					financeiroVO.setProperty("VLRALIBERAR", financeiroVO.asBigDecimal("VLRDESDOB"));
					financeiroVO.setProperty("VLRDESDOB", BigDecimal.ZERO);

					// Writing the value object back to the entity stores both changed columns.
					financeiroEntity.setValueObject((EntityVO) financeiroVO);
				}
			}

			XMLUtils.addContentElement(ctx.getBodyElement(), "qtdExcluidas", qtdExcluidas);
		}
		catch (Exception e) 
		{
			// Any failure, including the removal itself, rolls back the whole transaction.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds an "info" element with the origin titles and the result titles of renegotiation
	 * nuReneg, each list with its own signed total.
	 */
	public void getDadosParcelamento(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql queOrigem = null;
		NativeSql queResult = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwf = (EntityFacade) EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwf.getJdbcWrapper();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuReneg = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuReneg");
			Element infoRetorno = new Element("info");

			queOrigem = new NativeSql(jdbcWrapper);
			queOrigem.loadSql(this.getClass(), "queOrigemParcelamento.sql");		
			queOrigem.setNamedParameter("NURENEG1", nuReneg);
			// Both queries get the number and its negative, so rows stored with either sign are
			// returned; rows with a negative NURENEG are subtracted in buildElementParcelamento.
			queOrigem.setNamedParameter("NURENEG2", nuReneg.negate());

			Element origensElement = new Element("origens");
			ResultSet rsetOrigem = queOrigem.executeQuery();
			// The total returned by the builder becomes an attribute of the list element after its
			// rows have been added.
			XMLUtils.setAttibuteValue(origensElement, "totalOrigem", buildElementParcelamento(origensElement, rsetOrigem));
			infoRetorno.addContent(origensElement);

			queResult = new NativeSql(jdbcWrapper);
			queResult.loadSql(this.getClass(), "queResultParcelamento.sql");
			queResult.setNamedParameter("NURENEG1", nuReneg);
			queResult.setNamedParameter("NURENEG2", nuReneg.negate());			

			ResultSet rsetResult = queResult.executeQuery();
			Element resultElement = new Element("results");
			XMLUtils.setAttibuteValue(resultElement, "totalResult", buildElementParcelamento(resultElement, rsetResult));
			infoRetorno.addContent(resultElement);

			ctx.getBodyElement().addContent(infoRetorno);
		}
		catch (Exception e) 
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
			// Both queries are released, whether or not they were created, before the JDBC session
			// is closed.
			NativeSql.releaseResources(queOrigem);
			NativeSql.releaseResources(queResult);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Lists every remittance link (NUFIN, NUREM) of a title; with no links the "remessas" element
	 * is returned empty.
	 */
	public void verificarVinculoRemessa(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwf = (EntityFacade) EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwf.getJdbcWrapper();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element financeiro = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(financeiro, "NUFIN");		

			// Rows are read from "FinanceiroRemessa" filtered only by NUFIN, so a title linked to
			// several remittances yields several elements.
			Collection<DynamicVO> financeirosRemessa = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("FinanceiroRemessa", "this.NUFIN = ?", new Object[]{nuFin}));

			Element remessasElem = new Element("remessas");
			for (DynamicVO vo: financeirosRemessa)
			{
				Element remessaElem = new Element("remessa");
				remessaElem.setAttribute("NUFIN", String.valueOf(vo.asBigDecimal("NUFIN")));
				remessaElem.setAttribute("NUREM", String.valueOf(vo.asBigDecimal("NUREM")));
				remessasElem.addContent(remessaElem);
			}

			ctx.getBodyElement().addContent(remessasElem);
		}
		catch (Exception e) 
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Removes a title's remittance links, clears NUMREMESSA on the title and returns a message
	 * that says whether any link existed.
	 */
	public void desvincularRemessa(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwf = (EntityFacade) EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwf.getJdbcWrapper();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element financeiro = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(financeiro, "NUFIN");				
			FinderWrapper finder = new FinderWrapper("FinanceiroRemessa", "this.NUFIN = ?", new Object[]{nuFin});
			// Number of link rows deleted; it decides the message text below.
			int result = dwfFacade.removeByCriteria(finder); 
			
			Element messageElem = new Element("msgDesvincularRemessa"); 
			
			// atualiza o campo NUMREMESSA para nulo
			PersistentLocalEntity financeiroEntity =  (PersistentLocalEntity) dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
			DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
			finVO.setProperty("NUMREMESSA", null);
			financeiroEntity.setValueObject((EntityVO) finVO);
			
			// Example: deleting 2 rows gives the success text; 0 rows gives the "não possui
			// vínculo" text.
			if (result > 0){				
				messageElem.setText("O título de número único " + nuFin + " foi desvinculado com sucesso.");
			}
			else {
				messageElem.setText("O título de número único " + nuFin + " não possui vínculo com remessa.");
			}
			
			ctx.getBodyElement().addContent(messageElem);
		}
		catch (Exception e) 
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Turns each row of rset into a "row" element and keeps a running signed total, which it
	 * returns rounded to 2 places.
	 */
	private double buildElementParcelamento(Element element, ResultSet rset) throws Exception 
	{
        double juro = 0;
        double multa = 0;
        double total = 0;

        ResultSetMetaData rsetDestinoMetaData = rset.getMetaData();
        Element rowElement;
        
        while (rset.next())
        {
            rowElement = new Element("row");
			// JDBC column indexes start at 1, hence the range 1 to the column count inclusive.
			for (int i = 1; i <= rsetDestinoMetaData.getColumnCount(); i++)
			{
				String columnName = rsetDestinoMetaData.getColumnLabel(i);
				// 91 and 93 are java.sql.Types DATE and TIMESTAMP; these columns are written as
				// dd/MM/yyyy, or as an empty string when null.
				if (rsetDestinoMetaData.getColumnType(i) == 91 || rsetDestinoMetaData.getColumnType(i) == 93)
				{
					java.sql.Timestamp dateColumn = rset.getTimestamp(columnName);
					XMLUtils.addContentElement(rowElement, columnName, dateColumn == null ? "" : TimeUtils.formataDDMMYYYY(rset.getTimestamp(columnName)));	
				}
				else
				{
					// Any other type is written from the result set under the column label.
					XMLUtils.addContentElement(rowElement, columnName, rset);	
				}				
			}
			// Interest and fine are added only when their type flag is the string "1"; otherwise
			// they count as 0, and their amounts are not read.
			juro = "1".equals(rset.getString("TIPJURO")) ? rset.getBigDecimal("VLRJURO").doubleValue() : 0;
			multa = "1".equals(rset.getString("TIPMULTA")) ? rset.getBigDecimal("VLRMULTA").doubleValue() : 0;
			
			// Example: a receivable row with NURENEG 5, VLRDESDOB 100, interest 2 and discount 1
			// adds 101; a following expense row with VLRDESDOB 50 subtracts 50, giving 51.
			if (rset.getBigDecimal("RECDESP").intValue() != DESPESA && rset.getBigDecimal("NURENEG").intValue() >= 0)
			{
				total += rset.getBigDecimal("VLRDESDOB").doubleValue() + juro + multa - rset.getBigDecimal("VLRDESC").doubleValue();
			}
			else
			{
				total -= rset.getBigDecimal("VLRDESDOB").doubleValue() + juro + multa - rset.getBigDecimal("VLRDESC").doubleValue();
			}		
		
			// TOTAL is the running total so far, not the row's own amount, written as an absolute
			// value rounded to 2 places.
			XMLUtils.addContentElement(rowElement, "TOTAL", BigDecimalUtil.getRounded(BigDecimal.valueOf(total).abs(), 2));
			
			element.addContent(rowElement);
        }
        
		// The returned total keeps its sign, unlike the TOTAL element of each row.
		return BigDecimalUtil.getRoundedDouble(total, 2);
	}

	/**
	 * Marks the transaction for rollback and rethrows the error as MGEModelException; it needs the
	 * session context set by the container.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException
	{
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
	/**
	 * Returns the exchange rate of the given currency on the negotiation date, as the "cotacao"
	 * attribute of a "result" element.
	 */
	public void buscaCotacao(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			jdbcWrapper = ((EntityFacade) EntityFacadeFactory.getDWFFacade()).getJdbcWrapper();
						
			Element cotacao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "cotacao");
			
			BigDecimal moeda = XMLUtils.getAttributeAsBigDecimal(cotacao, "moeda");
			// Both attributes are optional; they are passed on as read, possibly null.
			Timestamp dtNeg = XMLUtils.getAttributeAsTimestamp(cotacao, "dtNeg");
			
			BigDecimal vlrCotacao = FinanceiroUtils.getCotacaoMoeda(moeda, dtNeg);
			
			Element resultElement = new Element("result");
			XMLUtils.setAttibuteValue(resultElement, "cotacao", vlrCotacao);
			ctx.getBodyElement().addContent(resultElement);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reports "S" when a title has apportionment rows (TGFRAT) but no matching TGFRAV rows, and
	 * "N" otherwise.
	 */
	public void obterRatSemRav(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlRatSemRav = null;
		try {
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbc = dwfFacade.getJdbcWrapper();
			
			sqlRatSemRav = new NativeSql(jdbc);
			sqlRatSemRav.appendSql( " SELECT ");
			sqlRatSemRav.appendSql( " COUNT(RAT.NUFIN) NUMRAT ");
			sqlRatSemRav.appendSql( " ,COUNT(RAV.NUFIN) NUMRAV ");
			sqlRatSemRav.appendSql( " FROM TGFRAT RAT ");
			sqlRatSemRav.appendSql( " LEFT JOIN TGFRAV RAV ON RAV.ORIGEM = :ORIGEM AND RAV.NUFIN = :NUFIN ");
			sqlRatSemRav.appendSql( " WHERE RAT.ORIGEM = :ORIGEM ");
			sqlRatSemRav.appendSql( " AND RAT.NUFIN = :NUFIN");
			// Both NUFIN placeholders are bound to the request's nuNota value, and ORIGEM is bound
			// to "F" for both tables.
			sqlRatSemRav.setNamedParameter("NUFIN", nuNota);
			sqlRatSemRav.setNamedParameter("ORIGEM", "F");
			
			ResultSet rsetRatSemRav = sqlRatSemRav.executeQuery();

			Element temRatSemRavElem = new Element("temRatSemRavElem");
			// A COUNT query without GROUP BY returns one row even when no row matches, so the
			// attribute is set in the normal case.
			if (rsetRatSemRav.next()) {
				// Column 1 counts apportionment rows and column 2 counts joined TGFRAV rows; "S"
				// needs at least one of the first and none of the second.
				if (rsetRatSemRav.getInt(1) > 0 && rsetRatSemRav.getInt(2) == 0){
					temRatSemRavElem.setAttribute("temRatSemRav", "S");
				} else {
					temRatSemRavElem.setAttribute("temRatSemRav", "N");
				}
			}  
			rsetRatSemRav.close();
			
			ctx.getBodyElement().addContent(temRatSemRavElem);
		}
		catch (Exception e) 
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
			NativeSql.releaseResources(sqlRatSemRav);
			JdbcWrapper.closeSession(jdbc);			
		}
	}
	
	/**
	 * Cancels CT-e expense titles: every title is validated first, and the titles are deleted only
	 * if all of them pass.
	 */
	public void cancelarCTe(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
			// The logged-in user is taken from the request's authentication and put into the
			// session context in place of the default.
			JapeSession.putProperty("skip_usuario_logado", true);
			JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
					
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			Collection<Element> financeirosElement = params.getChildren("financeiro");
			
			// An empty request leaves listFinanceiros as it was and deletes nothing.
			if(!financeirosElement.isEmpty()){
				// Validation throws on the first bad title, so none of the deletions below run.
				validarFinanceiros(dwfFacade, jdbc, financeirosElement);			
				for(BigDecimal nuFin : listFinanceiros){
					excluirFinanceiro(dwfFacade, nuFin);
				}
			}
		} catch (Exception e) {
			// Any failure marks rollback, so titles deleted before the error are not kept either.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Checks, in order, that each title is not settled, has a CT-e key, is an expense, and has an
	 * operation type with document model 57 and a record in the XML import portal; each failing
	 * check throws its own error code.
	 */
	private void validarFinanceiros(EntityFacade dwfFacade, JdbcWrapper jdbc, Collection<Element> financeirosElement) throws Exception{
		
		// A fresh list for each call, so titles from an earlier request are not carried over.
		listFinanceiros = new ArrayList<BigDecimal>();
		
		for(Element financeiroElement : financeirosElement) {
			
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(financeiroElement, "NUFIN");
			
			// The title must exist; a null VO would make the next line throw.
			DynamicVO finVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin } );
			DynamicVO topVO = finVO.asDymamicVO("TipoOperacao");
			
			if (finVO.asTimestamp("DHBAIXA") != null){
				throw SKError.registry(TSLevel.ERROR, "FIN_E00191", new Exception("O financeiro " + nuFin + " já foi baixado. Não é possível cancelá-lo."));
			}
			if (StringUtils.isEmpty(finVO.asString("CHAVECTE"))){
				throw SKError.registry(TSLevel.ERROR, "FIN_E00192", new Exception("O financeiro " + nuFin + " não possui a \"Chave CT-e\" informada. Não é possível cancelá-lo."));
			}
			// A missing RECDESP counts as 0, which fails this check.
			if (finVO.asBigDecimalOrZero("RECDESP").intValue() != -1){
				throw SKError.registry(TSLevel.ERROR, "FIN_E00193", new Exception("O financeiro " + nuFin + " não é uma despesa. Não é possível cancelá-lo."));
			}
			if(topVO == null){
				throw SKError.registry(TSLevel.ERROR, "FIN_E00194", new Exception("A TOP para o financeiro " + nuFin + " é nula. Não é possível cancelá-lo."));
				
			}
			else if (topVO.asBigDecimalOrZero("CODMODDOC").intValue() != 57){
				throw SKError.registry(TSLevel.ERROR, "FIN_E00195", new Exception("A TOP do financeiro " + nuFin + " não possui  modelo de documento 57 - Conhecimento Transporte Rodoviário Eletrônico. Não é possível cancelá-lo."));
			}
			else if(!FinanceiroUtils.existeRegistroPortalImportacaoXML(jdbc, nuFin)){
				throw SKError.registry(TSLevel.ERROR, "FIN_E00196", new Exception("Não existe registro no Portal de importação de XML para o financeiro "+ nuFin + ". Não é possível cancelá-lo,\napenas excluí-lo."));
			}
			
			// A title is added only after all checks above have passed.
			listFinanceiros.add(nuFin);
		}
	}

	/**
	 * Deletes the title by a NUFIN criteria; the count of removed rows is not checked.
	 */
	private void excluirFinanceiro(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception, PersistenceException {
		
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[]{nuFin});
		dwfFacade.removeByCriteria(finder);
	}
	
	/**
	 * Builds a timeline of a title's events, grouped into one "etapas" element per calendar day.
	 */
	public void getEventosTitulo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nufin = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nufin");
			
			Collection<EventosTitulo.EventoTitulo> eventosTitulos = EventosTitulo.getEventos(dwfFacade, nufin);
			// A LinkedHashMap keeps the days in the order they first appear in the event
			// collection.
			Map<Timestamp, Element> eventosMap = new LinkedHashMap<Timestamp, Element>();
			Timestamp dataAtual = new Timestamp(TimeUtils.getToday());
			Element evento;
			Element etapas;
			Timestamp data;
			
			for (EventosTitulo.EventoTitulo eventoTitulo : eventosTitulos) {
				// The time is cleared so that events from the same day share one map key.
				data = TimeUtils.clearTime(eventoTitulo.getDataEvento());
				
				evento = new Element("evento");
				
				XMLUtils.setAttibuteValue(evento, "icone", eventoTitulo.getIconeEvento());
				XMLUtils.setAttibuteValue(evento, "status", eventoTitulo.getStatus().getText());
				XMLUtils.addCDATAContentElement(evento, "descricao", eventoTitulo.getDescricaoEvento());
				XMLUtils.addCDATAContentElement(evento, "texto", eventoTitulo.getTexto());
				XMLUtils.addCDATAContentElement(evento, "tipo", eventoTitulo.getTipo());
				
				etapas = eventosMap.get(data);
				if (etapas == null) {
					etapas = new Element("etapas");
					// The flag is "S" when compareOnlyDates(today, day) is positive and "N"
					// otherwise; it is computed once, when the day's group is created.
					XMLUtils.setAttibuteValue(etapas, "farol", 
						TimeUtils.compareOnlyDates(dataAtual, data) > 0 ? "S" : "N");
					XMLUtils.setAttibuteValue(etapas, "data", TimeUtils.formataDDMMYYYY(data));
					
					eventosMap.put(data, etapas);
				}
				
				etapas.addContent(evento);
			}
			
			Element result = new Element("result");
			// The groups are appended to the response in insertion order.
			result.addContent(eventosMap.values());
			
			ctx.getBodyElement().addContent(result);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Links ("S" in isVinculo) or unlinks the freight title nuFin with the given notes through
	 * VinculoFinCTHelper.
	 */
	public void vincularDesvincFinCteCtrcNaNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Element notes = XMLUtils.getChild(params, "notes");
			
			List<BigDecimal> listaNotas;

			// Notes arrive either as "element" children under a single "nota" node or as several
			// "nota" nodes with the values as their text; the presence of children under the first
			// "nota" chooses the shape.
			if(XMLUtils.getChild(notes, "nota").getChildren().size() > 0){
				Element nota = XMLUtils.getChild(notes, "nota");
				listaNotas = (List<BigDecimal>) XMLUtils.getChildrenContentAsBigDecimalCollection(nota, "element");
			} else {
				listaNotas = (List<BigDecimal>) XMLUtils.getChildrenContentAsBigDecimalCollection(notes, "nota");
			}

			String tipoMov = XMLUtils.getRequiredAttributeAsString(params, "tipoMov");
			BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuFin");
			String criteriaRateio =  XMLUtils.getRequiredAttributeAsString(params, "tipoRateio");
			Boolean isVinculo = "S".equals(XMLUtils.getRequiredAttributeAsString(params, "isVinculo"));
			
			Element resultadoElem;
			Element parametrosElem;
			StringBuilder resultMessage = new StringBuilder("");

			// With no notes nothing is linked or unlinked, and the response stays empty.
			if (!listaNotas.isEmpty()) {
				VinculoFinCTHelper vinc = new VinculoFinCTHelper(listaNotas, nuFin, criteriaRateio, isVinculo);
				
				if (isVinculo) {
					// Apportions the freight value; the returned notes are listed only when
					// tipoMov is "C".
					List<BigDecimal> lisNotas = vinc.ratearValorFrete();
					if(!lisNotas.isEmpty() && "C".equals(tipoMov)) {
						for(BigDecimal nota : lisNotas) {
							// Joins the notes with commas, for example 10 and 20 become "10,20".
							resultMessage = (resultMessage.length() > 0) ? resultMessage.append(",").append(nota) : resultMessage.append(nota);
						}		
					}
					resultadoElem = new Element("resultado");
					parametrosElem = new Element("parametros");
					XMLUtils.setAttibuteValue(parametrosElem, "paramMessage", resultMessage.toString());
					resultadoElem.addContent(parametrosElem);
					ctx.getBodyElement().addContent(resultadoElem);
				} else {
					// Unlinking adds no element to the response.
					vinc.desvincularFinCT();
					
				}
			}
		} catch (Exception e) {
			// Any failure marks rollback, so a partial apportionment is not kept.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the invoicing information the commitment helper builds for the given provisional
	 * titles, using the open JDBC session.
	 */
	public void buscarInfoFaturamentoProvisao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = ((EntityFacade) EntityFacadeFactory.getDWFFacade()).getJdbcWrapper();
			jdbc.openSession();
		
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Element financeirosElem = XMLUtils.getRequiredChild(parameters, "financeiros");
			Collection<BigDecimal> financeiros = (Collection<BigDecimal>) XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosElem, "financeiro");
			
			CompromissoHelper.InfoParams params = new CompromissoHelper.InfoParams();
			params.addProvisao(financeiros);
						
			ctx.getBodyElement().addContent(CompromissoHelper.getInfoFaturamentoProvisao(jdbc, params));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Invoices the given provisional titles using the operation type, due date, value and
	 * apportionment-copy flag from the request, and returns the helper's summary.
	 */
	public void faturarProvisao(ServiceContext ctx) throws MGEModelException {		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Element financeirosElem = XMLUtils.getRequiredChild(parameters, "financeiros");
			
			CompromissoHelper.FaturamentoParams params = new CompromissoHelper.FaturamentoParams();
			
			params.addProvisao((Collection<BigDecimal>) XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosElem, "financeiro"));					
			// Missing CODTIPOPER and VALOR become zero; DTVENC and COPIARRAT are passed as read.
			params.setCodTipOper(XMLUtils.getAttributeAsBigDecimalOrZero(parameters, "CODTIPOPER"));					
			params.setDtVenc(XMLUtils.getAttributeAsTimestamp(parameters, "DTVENC"));
			params.setValor(XMLUtils.getAttributeAsBigDecimalOrZero(parameters, "VALOR"));
			params.setCopiarRateio(XMLUtils.getAttributeAsBoolean(parameters, "COPIARRAT"));
			
			CompromissoHelper.ResumoEstornoFaturamento resumo = CompromissoHelper.faturar(params);
			
			ctx.getBodyElement().addContent(resumo.buildElement());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reverses the given titles through the commitment helper and returns its summary element.
	 */
	public void estornarProvisao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
					
			Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			Element financeirosElem = XMLUtils.getRequiredChild(parameters, "financeiros");
			
			CompromissoHelper.EstornoParams params = new CompromissoHelper.EstornoParams();
			
			params.addNuFin((Collection<BigDecimal>) XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosElem, "financeiro"));					
			
			CompromissoHelper.ResumoEstornoFaturamento resumo = CompromissoHelper.estornar(params);
			
			ctx.getBodyElement().addContent(resumo.buildElement());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Records PIX charge data for the selected titles, and can also store the partner's PIX key
	 * first.
	 */
	public void registraDadosCobrancaPix(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Collection<Element> financeirosElement = params.getChildren("financeiro");
			// At least one title is required; an empty selection fails before anything is written.
			if (CollectionUtils.isEmpty(financeirosElement))
			{
				throw SKError.registry(TSLevel.ERROR, "FIN_E00535", new Exception("Pelo menos 1 (um) registro deve ser selecionado na tela de movimentação para executar esta operação."));
			}

			// The partner is updated only when ATUALIZAR is "S", and only if the user may change
			// the partner registry.
			if ("S".equals(XMLUtils.getRequiredAttributeAsString(params, "ATUALIZAR")))
			{
				MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.core.cad.parceiros", AuthenticationInfo.getCurrent().getUserID());
				if (!auth.hasAuthorization(MGEAuthorizationManager.SIGLA_ALTERAR))
				{
					throw SKError.registry(TSLevel.ERROR, "FIN_E00536", new Exception("Usuário não tem permissão para alterar o Cadastro do Parceiro."));
				}

				PersistentLocalEntity parceiroEntity = dwfFacade.findEntityByPrimaryKey("Parceiro", XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPARC"));
				DynamicVO parcVO = (DynamicVO) parceiroEntity.getValueObject();
				parcVO.setProperty("CHAVEPIX", XMLUtils.getRequiredAttributeAsString(params, "CHAVEPIX"));

				parceiroEntity.setValueObject((EntityVO) parcVO);
			}

			for (Element financeiroElement : financeirosElement)
			{
				DynamicVO financeiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", XMLUtils.getRequiredAttributeAsBigDecimal(financeiroElement, "NUFIN"));
				// Each title must have RECDESP -1, PROVISAO "N" and an empty DHBAIXA; the first
				// title that fails stops the call, and the rollback undoes earlier changes.
				if (!"-1".equals(financeiroVO.getProperty("RECDESP").toString()) || !"N".equals(financeiroVO.getProperty("PROVISAO").toString()) || StringUtils.isNotEmpty(financeiroVO.getProperty("DHBAIXA")))
				{
					throw SKError.registry(TSLevel.ERROR, "FIN_E00537", new Exception("Só é permitido alterar o TXID de título(s) do tipo Despesas, Real e Pendentes."));
				}

				// Only existing transactions of type 'C' are looked up; if any exist, each one
				// gets the request's TXID, value and key.
				Collection<DynamicVO> transacoesPix = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TransacaoPIX", "this.NUFIN = ? and this.TIPOPIX = 'C'", new Object[]{XMLUtils.getRequiredAttributeAsBigDecimal(financeiroElement, "NUFIN")}));
				if (CollectionUtils.isNotEmpty(transacoesPix))
				{
					for (DynamicVO pixVO : transacoesPix)
					{
						PersistentLocalEntity transacaoPixEntity = dwfFacade.findEntityByPrimaryKey("TransacaoPIX", pixVO.getProperty("SEQPIX").toString());

						pixVO.setProperty("IDTRANSACAO", XMLUtils.getRequiredAttributeAsString(financeiroElement, "TXID"));
						pixVO.setProperty("VLRTRANSACAO", XMLUtils.getRequiredAttributeAsBigDecimal(financeiroElement, "VLRTRANSACAO"));
						pixVO.setProperty("CHAVERECEBEDOR", XMLUtils.getRequiredAttributeAsString(financeiroElement, "CHAVEPIX"));

						transacaoPixEntity.setValueObject((EntityVO) pixVO);
					}
				}
				else
				{
					// With no such transaction, a new one is created whose TIPOPIX comes from the
					// request.
					DynamicVO pixVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TransacaoPIX");
					pixVO.setProperty("NUFIN", XMLUtils.getRequiredAttributeAsBigDecimal(financeiroElement, "NUFIN"));
					pixVO.setProperty("IDTRANSACAO", XMLUtils.getRequiredAttributeAsString(financeiroElement, "TXID"));
					pixVO.setProperty("VLRTRANSACAO", XMLUtils.getRequiredAttributeAsBigDecimal(financeiroElement, "VLRTRANSACAO"));
					pixVO.setProperty("CHAVERECEBEDOR", XMLUtils.getRequiredAttributeAsString(financeiroElement, "CHAVEPIX"));
					pixVO.setProperty("TIPOPIX", XMLUtils.getRequiredAttributeAsString(financeiroElement, "TIPOPIX"));

					dwfFacade.createEntity("TransacaoPIX", (EntityVO) pixVO);
				}
			}
		}
		catch (Exception e)
		{
			// Marks rollback on any failure, which also drops the partner key update made above.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
}
