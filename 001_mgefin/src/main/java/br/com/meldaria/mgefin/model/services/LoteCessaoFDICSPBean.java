/*
 * Exposes the cessão-lot operations as service methods. Each one reads the request through a
 * ServiceContext, hands the work to LoteCessaoFDICHelper and appends one result element to the
 * response body. verificarCamposAdicionais and carregarMetadadosCessao only describe data: whether
 * column AD_CODSAQUE exists, and the field list in CAMPOS_CESSAO. montarLoteCessao,
 * desfazerLoteCessao and salvarCessao build a ConfiguracaoCessao from the <parametros> child and
 * run the helper inside a JapeSession that is opened first and closed in finally.
 * desfazerLoteCessao and salvarCessao mark the container transaction rollback-only on failure,
 * using the context stored by setSessionContext.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgefin.model.helper.LoteCessaoFDICHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class LoteCessaoFDICSPBean implements SessionBean {

	/**
	 * Set by setSessionContext. The rollback helpers call setRollbackOnly on it, so the container
	 * must supply it before a failing desfazer or salvar call reaches them.
	 */
	private SessionContext context;

	/**
	 * @throws MGEModelException
	 */
	@SuppressWarnings("unchecked")
	public void verificarCamposAdicionais(ServiceContext ctx) throws MGEModelException {

		/*
		 * <verificarCamposAdicionais existeAd_Saque='true'/>
		 */
		boolean existeAd_Saque = false;
		// Answers with <verificarCamposAdicionais existeAd_Saque='true|false'/>. It only inspects
		// the Financeiro DAO's table, so no JapeSession is opened here.
		try {
			EntityDAO daoFinanceiro = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
			// If this lookup throws, nothing is appended to the body and the exception goes to
			// MGEModelException.throwMe instead.
			existeAd_Saque = daoFinanceiro.columnExistsAtDatabase("AD_CODSAQUE");

			Element verificarCamposAdicionaisEl = new Element("verificarCamposAdicionais");
			XMLUtils.setAttibuteValue(verificarCamposAdicionaisEl, "existeAd_Saque", existeAd_Saque);
			ctx.getBodyElement().addContent(verificarCamposAdicionaisEl);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}

	/**
	 *
	 * @throws MGEModelException
	 */
	public void carregarMetadadosCessao(ServiceContext ctx) throws MGEModelException {

		try {
			/*
			 * <metadata> <field n="..." t="..." d="..." /> </metadata>
			 */

			Element metadata = new Element("metadata");
			// Adds one <field> per entry of CAMPOS_CESSAO, in list order. The n, t and d
			// attributes carry each entry's key, type and label.
			for (LoteCessaoFDICHelper.FieldMetadata f : LoteCessaoFDICHelper.CAMPOS_CESSAO) {
				Element field = new Element("field");
				field.setAttribute("n", f.getKey());
				field.setAttribute("t", f.getType());
				field.setAttribute("d", f.getLabel());
				metadata.addContent(field);
			}

			// The <metadata> element is attached only after every field is built, so a failure
			// partway through leaves the response body untouched.
			ctx.getBodyElement().addContent(metadata);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}

	/**
	 *
	 * @throws MGEModelException
	 */
	public void montarLoteCessao(ServiceContext ctx) throws MGEModelException {

		/* Parametros de entrada no elemento <parametros> */

		JapeSession.SessionHandle hnd = null;

		try {
			// The session is closed in finally, so it ends whether building the lot succeeds or
			// fails.
			hnd = JapeSession.open();

			// The request must carry <parametros>. Its content is parsed into the
			// ConfiguracaoCessao that drives the helper, and the same pattern is repeated in the
			// two methods below.
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

			LoteCessaoFDICHelper.ConfiguracaoCessao configCessao = new LoteCessaoFDICHelper.ConfiguracaoCessao(parametros);
			LoteCessaoFDICHelper helper = new LoteCessaoFDICHelper(configCessao);

			// The helper builds the whole result element, and it is appended to the response
			// unchanged.
			Element montaLote = helper.montarLoteCessao();

			ctx.getBodyElement().addContent(montaLote);

		} catch (Exception e) {
			// Unlike desfazer and salvar, a failure here does not mark the transaction
			// rollback-only; it is only passed to throwMe.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 *
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void desfazerLoteCessao(ServiceContext ctx) throws MGEModelException {

		/* Parametros de entrada no elemento <parametros> */

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

			LoteCessaoFDICHelper.ConfiguracaoCessao configCessao = new LoteCessaoFDICHelper.ConfiguracaoCessao(parametros);
			LoteCessaoFDICHelper helper = new LoteCessaoFDICHelper(configCessao);

			helper.desfazerLoteCessao();

			Element desfazLote = new Element("desfazLote");
			// The message depends on isLoteCessaoDefeito after the undo. True gives the success
			// text; false gives the text saying some lots were not undone because one or more
			// titles are already baixados.
			if (helper.isLoteCessaoDefeito())
				XMLUtils.addContentElement(desfazLote, "mensagem", "Lote(s) cessão desfeito(s) com sucesso!");
			else
				XMLUtils.addContentElement(desfazLote, "mensagem", "Algum(ns) lote(s) cessão não foi(ram) desfeito(s). Tem um ou mais títulos baixados!");

			ctx.getBodyElement().addContent(desfazLote);

		} catch (Exception e) {
			// The transaction is marked rollback-only before the exception is passed on, so any
			// partial undo work done by the helper is discarded.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 *
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void salvarCessao(ServiceContext ctx) throws MGEModelException {

		/* Parametros de entrada no elemento <parametros> */

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

			LoteCessaoFDICHelper.ConfiguracaoCessao configCessao = new LoteCessaoFDICHelper.ConfiguracaoCessao(parametros);
			LoteCessaoFDICHelper helper = new LoteCessaoFDICHelper(configCessao);

			// The helper does the persisting. The fixed confirmation message is added only if this
			// call returns without throwing.
			helper.salvarCessao();

			Element salvaLote = new Element("salvaLote");
			XMLUtils.addContentElement(salvaLote, "mensagem", "Lote Cessão confirmado com sucesso!");

			ctx.getBodyElement().addContent(salvaLote);

		} catch (Exception e) {
			// Any failure while saving rolls back the whole container transaction, not just the
			// last step.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 *
	 * @param e
	 * @throws MGEModelException
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {

		// The rollback mark is placed before the exception is handed to throwMe, which is the exit
		// path for the failure.
		this.context.setRollbackOnly();
		MGEModelException.throwMe(e);

	}

	/**
	 * The lifecycle callbacks do no work; the only state the bean keeps is the context.
	 */
	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	/**
	 * Stores the context that the rollback helpers rely on.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;

	}

	/**
	 *
	 * @param throwable
	 */
	private void throwExceptionRollingBack(Throwable throwable) throws MGEModelException {

		this.context.setRollbackOnly();
		MGEModelException.throwMe(throwable);

	}
}
