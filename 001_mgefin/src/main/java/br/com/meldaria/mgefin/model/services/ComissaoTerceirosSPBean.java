/*
 * Undoes commission closings. For each NUFECHAMENTO listed under parametros/fechamentos, it loads
 * every ValorComissaoVendedor row of that closing and detaches the row. Detaching zeroes
 * NUFECHAMENTO and NUFINORIG, clears CODEMP, CODFUNC, CODEVENTO and SEQUENCIA, and stamps the
 * logged user and today's date. When fechamentos is absent, nothing is changed and no body is
 * written. Errors roll back through the context kept by setSessionContext.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ComissaoTerceirosSPBean implements SessionBean {
	private SessionContext context;

	public void desfazerComissao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			Element fechamentosEl = parametros.getChild("fechamentos");
			Collection fechamentos = null;

			// The user recorded in CODUSU on every changed row comes from the request's
			// authentication, not from the XML.
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// One finder is reused for every closing, and only its argument changes per iteration.
			FinderWrapper comissoesFinder = new FinderWrapper("ValorComissaoVendedor", "this.NUFECHAMENTO = ?");
			comissoesFinder.setMaxResults(-1);
			if (fechamentosEl != null) {
				fechamentos = XMLUtils.getChildrenContentAsBigDecimalCollection(fechamentosEl, "NUFECHAMENTO");
				for (Iterator iterator = fechamentos.iterator(); iterator.hasNext();) {
					BigDecimal nufechamento = (BigDecimal) iterator.next();
					comissoesFinder.setFinderArguments(new Object[] { nufechamento });

					Collection<?> comissoes = dwfFacade.findByDynamicFinder(comissoesFinder);
					for (Iterator iterator2 = comissoes.iterator(); iterator2.hasNext();) {
						PersistentLocalEntity entityComissao = (PersistentLocalEntity) iterator2.next();
						DynamicVO comissaoVO = (DynamicVO) entityComissao.getValueObject();

						// Zero, not null, is written to NUFECHAMENTO and NUFINORIG, while the
						// other four links are set to null.
						comissaoVO.setProperty("NUFECHAMENTO", BigDecimal.ZERO);
						comissaoVO.setProperty("DHALTER", new Timestamp(TimeUtils.getToday()));
						comissaoVO.setProperty("CODUSU", codUsuLogado);
						comissaoVO.setProperty("CODEMP", null);
						comissaoVO.setProperty("CODFUNC", null);
						comissaoVO.setProperty("CODEVENTO", null);
						comissaoVO.setProperty("SEQUENCIA", null);
						comissaoVO.setProperty("NUFINORIG", BigDecimal.ZERO);
						// Writing the value object back to the persistent entity is what saves the
						// changes.
						entityComissao.setValueObject((EntityVO) comissaoVO);
					}
				}

				// Added after all closings are processed; an empty fechamentos list still gets the
				// success message.
				Element desfazComissao = new Element("desfazComissao");
				XMLUtils.addContentElement(desfazComissao, "mensagem", "Comissões desfeitas com sucesso!");
				ctx.getBodyElement().addContent(desfazComissao);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
}
