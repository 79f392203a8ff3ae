/*
 * Answers one request with two XML blocks appended to the response body. The first is a
 * disponiveis list of TipoTitulo rows, each with CODTIPTIT and DESCRTIPTIT. The second is the
 * logged-in user's configuration built by AcertoOrdemCargaHelper. The stored container context is
 * not read by the query method.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.helper.AcertoOrdemCargaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConfiguracaoTiposTitulosAcertoSPBean implements SessionBean {
	private SessionContext ctx;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Runs inside its own JapeSession, which is closed in finally. Any exception is rethrown
	 * through MGEModelException.throwMe without marking the transaction rollback-only.
	 */
	public void getConfiguracaoTitulosParaAcerto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// The finder drops CODTIPTIT 0 and rows whose ATIVO is 'N', and sorts by DESCRTIPTIT
			// so the list comes out in description order.
			FinderWrapper tipoTituloFinder = new FinderWrapper("TipoTitulo", "CODTIPTIT <> 0 AND ATIVO<>'N'");
			tipoTituloFinder.setOrderBy("DESCRTIPTIT");

			Collection<DynamicVO> tiposTitulosVO = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinderAsVO(tipoTituloFinder);

			Element disponiveisElem = new Element("disponiveis");

			for (DynamicVO tipoTituloVO : tiposTitulosVO) {
				// Only rows with ATIVO exactly "S" are listed; any other value that passed the
				// finder is skipped here.
				if ("S".equals(tipoTituloVO.asString("ATIVO"))) {
					Element tipoDisponivelElem = new Element("tipoTitulo");

					XMLUtils.addContentElement(tipoDisponivelElem, "CODTIPTIT", tipoTituloVO.getProperty("CODTIPTIT"));
					XMLUtils.addContentElement(tipoDisponivelElem, "DESCRTIPTIT",
							tipoTituloVO.getProperty("DESCRTIPTIT"));

					disponiveisElem.addContent(tipoDisponivelElem);
				}
			}
			ctx.getBodyElement().addContent(disponiveisElem);

			// Appended after disponiveis, so the body holds the available types first and then the
			// configuration for the user ID taken from the request's authentication.
			ctx.getBodyElement().addContent(AcertoOrdemCargaHelper.getConfigTiposTitulosAsXML(codUsuLogado));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
}
