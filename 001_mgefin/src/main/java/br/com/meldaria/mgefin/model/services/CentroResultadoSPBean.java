/*
 * Service bean over the CentroResultado entity. gerarFilhos creates numbered child records under
 * each requested parent, getUsuariosCentroResultado lists users within a code range, and
 * substituirCentroResultado passes a replacement to SubstituicaoHelper. Each public method reads
 * attributes from the request body and answers through the ServiceContext. Codes are treated as
 * digit groups defined by the mge.mascara.centro.resultado mask. MGEUtils.getMaskedValue splits a
 * code into those groups and getCodigoAsString joins them again. Failures pass through
 * throwExceptionRollingBack, which uses the context stored by setSessionContext.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.substituicao.SubstituicaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CentroResultadoSPBean implements SessionBean {
    /**
     * Set by setSessionContext; throwExceptionRollingBack dereferences it, so it must be assigned
     * before any service method fails.
     */
    private SessionContext context;

    /**
     * Values read from the first character of opregpai; in montaNomeCR they put the parent's name
     * before the child's name, after it, or leave it out.
     */
    private static final char NOME_PAI_INICIO = 'I', NOME_PAI_FINAL = 'F',
	    NOME_PAI_NADA = 'N';

    /**
     * Creates children numbered numIni to numFin under each parent in opcoes, skips codes that
     * already exist, and reports how many were created.
     */
    public void gerarFilhos(final ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	final I18nManager i18n = I18nManager.getInstance();
	JdbcWrapper jdbc = null;
	try {
	    hnd = JapeSession.open();
	    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbc.openSession();
	    final EntityFacade dwfEntityFacade = EntityFacadeFactory
		    .getDWFFacade();
	    final EntityDAO centroResDAO = dwfEntityFacade
		    .getDAOInstance("CentroResultado");
	    final Element opcoesElement = XMLUtils.getRequiredChild(ctx
		    .getRequestBody(), "opcoes");

	    // Only the first character counts; any value other than I, F or N passes validation and
	    // makes montaNomeCR return an empty name.
	    char opRegPai = XMLUtils.getAttributeAsString(opcoesElement,
		    "opregpai").charAt(0);
	    final Boolean regAnalitico = XMLUtils.getAttributeAsBoolean(
		    opcoesElement, "reganalitico");
	    final String nomeRegFilho = XMLUtils.getAttributeAsString(
		    opcoesElement, "nomeregfilho");
	    final BigDecimal numIniTmp = XMLUtils.getAttributeAsBigDecimal(
		    opcoesElement, "numini");
	    final BigDecimal numFinTmp = XMLUtils.getAttributeAsBigDecimal(
		    opcoesElement, "numfin");

	    // Must run before the intValue calls below; otherwise a missing numini or numfin would
	    // fail with a NullPointerException instead of the localized required-fields error.
	    validaCampos(opRegPai, nomeRegFilho, numIniTmp, numFinTmp);

	    final int numIni = numIniTmp.intValue(), numFin = numFinTmp
		    .intValue();

	    BigDecimal regPai;
	    String nomePai;
	    final int[] mascara = MGEUtils
		    .getMascaraPorParametro("mge.mascara.centro.resultado");
	    int[] maskedValue;
	    DynamicVO centroResPaiVO, centroResVO;
	    int codMax, i, j, numIncluidos = 0;
	    boolean maxExcedido = false;
	    // Every child element of opcoes is taken as a parent, whatever its name.
	    for (final Iterator itPais = opcoesElement.getChildren().iterator(); itPais
		    .hasNext();) {
		final Element paiElement = (Element) itPais.next();
		regPai = XMLUtils.getAttributeAsBigDecimal(paiElement,
			"codpai");
		nomePai = XMLUtils.getAttributeAsString(paiElement, "nomepai");

		maskedValue = MGEUtils.getMaskedValue(mascara, regPai);
		// The parent is loaded first because each child's GRAU is the parent's GRAU plus one. A
		// missing parent ends the call through the catch and rolls back.
		centroResPaiVO = (DynamicVO) dwfEntityFacade
			.findEntityByPrimaryKeyAsVO(centroResDAO.getEntityName(),
				regPai);
		// gera os filhos no primeiro nivel vazio da mascara (ou no ultimo)
		for (i = 0; i < mascara.length; i++) {
		    // Filled groups are skipped, so children go into the first zero group. When every
		    // group is filled, the last group is overwritten, and the break at the end of this
		    // body stops after one group.
		    if ((maskedValue[i] != 0) && ((i + 1) != mascara.length)) {
			continue;
		    }
		    // Largest value the group can hold: a width of 3 gives 999. j = 1000 then sets
		    // maxExcedido and ends this parent's children, but the loop moves on to the next
		    // parent.
		    codMax = Integer.parseInt(StringUtils.replicate("9",
			    mascara[i]));
		    for (j = numIni; j <= numFin; j++) {
			maskedValue[i] = j;
			if (maskedValue[i] > codMax) {
			    maxExcedido = true;
			    break;
			}
			final BigDecimal regFilho = new BigDecimal(
				getCodigoAsString(mascara, maskedValue));
			centroResVO = null;
			// A FinderException means the code is free. Only then is the child created and
			// counted, so existing codes are left unchanged and are not counted.
			try {
			    centroResVO = (DynamicVO) dwfEntityFacade
				    .findEntityByPrimaryKeyAsVO(centroResDAO
					    .getEntityName(), regFilho);
			} catch (final FinderException e) {
			    numIncluidos++;
			    centroResVO = (DynamicVO) dwfEntityFacade
				    .getDefaultValueObjectInstance(centroResDAO
					    .getEntityName());
			    final String nomeCR = montaNomeCR(opRegPai,
				    nomeRegFilho, nomePai, j);

			    centroResVO.setProperty("CODCENCUS", regFilho);
			    centroResVO.setProperty("DESCRCENCUS", nomeCR);
			    centroResVO.setProperty("ANALITICO",
				    regAnalitico.booleanValue() ? "S" : "N");
			    centroResVO.setProperty("CODCENCUSPAI", regPai);
			    centroResVO
				    .setProperty("GRAU", centroResPaiVO
					    .asBigDecimal("GRAU").add(
						    BigDecimal.ONE));
			    dwfEntityFacade.createEntity(centroResDAO
				    .getEntityName(), (EntityVO) centroResVO);
			}
		    }
		    break;
		}
	    }

	    // The overflow notice appears if any parent overflowed, and it comes before the count of
	    // records created across all parents.
	    ctx
		    .setStatusMessage(((maxExcedido ? i18n.getDescricao(jdbc,
			    "numMaxRecordFilhosExcedido",
			    "Número máximo de registros filhos excedido.")
			    + "\n\n" : "")

		    + i18n.getDescricao(jdbc, "foramIncluidos", "Foram incluídos ")
			    + numIncluidos
			    + "\n" + i18n.getDescricao(jdbc, "msgRecords", " registros.")));
	    ctx.setStatus(2);
	} catch (final Exception e) {
	    throwExceptionRollingBack(e);
	} finally {
	    // Closed in finally, JDBC first and then the Jape session, so both sessions end on success
	    // and on failure.
	    JdbcWrapper.closeSession(jdbc);
	    JapeSession.close(hnd);
	}
    }

    /**
     * Selects users whose CODCENCUSPAD lies between codcencus and the final code that
     * getCodigoFinal derives under the mask. Results are sorted by NOMEUSU and emitted as usuario
     * elements; no match yields an empty usuarios element.
     */
    public void getUsuariosCentroResultado(ServiceContext ctx)
	    throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	try {
	    hnd = JapeSession.open();
	    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbc.openSession();
	    final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

	    final Element paramElement = ctx.getRequestBody().getChild("param");
	    final BigDecimal codCenCus = XMLUtils.getAttributeAsBigDecimal(
		    paramElement, "codcencus");

	    final BigDecimal codCenCusFinal = MGEUtils.getCodigoFinal(
		    codCenCus, "mge.mascara.centro.resultado");

	    final String where = "TSIUSU.CODCENCUSPAD BETWEEN ? AND ?";
	    final FinderWrapper finder = new FinderWrapper("Usuario", null,
		    where, new Object[] { codCenCus, codCenCusFinal });
	    finder.setOrderBy("NOMEUSU");
	    final Collection usuarios = dwfFacade
		    .findByDynamicFinderAsVO(finder);

	    final Element usuariosElement = new Element("usuarios");
	    for (final Iterator it = usuarios.iterator(); it.hasNext();) {
		final DynamicVO vo = (DynamicVO) it.next();
		final Element usuarioElement = new Element("usuario");
		XMLUtils.addContentElement(usuarioElement, "NOMEUSU", vo
			.getProperty("NOMEUSU"));
		XMLUtils.addContentElement(usuarioElement, "CODUSU", vo
			.getProperty("CODUSU"));
		usuariosElement.addContent(usuarioElement);
	    }
	    ctx.getBodyElement().addContent(usuariosElement);
	} catch (final Exception e) {
	    throwExceptionRollingBack(e);
	} finally {
	    JdbcWrapper.closeSession(jdbc);
	    JapeSession.close(hnd);
	}
    }

    /**
     * Only constructs a SubstituicaoHelper from the two code strings and the delete flag,
     * discarding the instance, and answers CODIGO 0 when that returns without error.
     */
    public void substituirCentroResultado(final ServiceContext ctx)
	    throws MGEModelException {
	final Element result = new Element("result");

	try {
	    final Element opcoesElement = XMLUtils.getRequiredChild(ctx
		    .getRequestBody(), "opcoes");
	    final String codCencusSubstituida = XMLUtils.getAttributeAsString(
		    opcoesElement, "codCencusSubstituida");
	    final String codCencusNova = XMLUtils.getAttributeAsString(
		    opcoesElement, "codCencusNova");
	    final Boolean isExcluirSubstituido = XMLUtils
		    .getAttributeAsBoolean(opcoesElement,
			    "chkExcluirSubstituido");

	    new SubstituicaoHelper("CentroResultado", codCencusSubstituida,
		    codCencusNova, isExcluirSubstituido);

	    XMLUtils.addContentElement(result, "CODIGO", "0");

	    ctx.getBodyElement().addContent(result);

	} catch (final Exception e) {
	    throwExceptionRollingBack(e);
	    XMLUtils.addContentElement(result, "CODIGO", "-1");
	    ctx.getBodyElement().addContent(result);
	}
    }

    /**
     * Rejects a missing numini or numfin, or a missing child name when opregpai is N, with error
     * FIN_E00400. It opens its own JDBC session only to read the localized message and closes it
     * in finally.
     */
    private void validaCampos(final char opNomeRegPai,
	    final String nomeRegFilho, final BigDecimal numIni,
	    final BigDecimal numFin) throws Exception {
	final I18nManager i18n = I18nManager.getInstance();
	JdbcWrapper jdbc = null;
	try {
	    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbc.openSession();
	    if ((numIni == null)
		    || (numFin == null)
		    || ((opNomeRegPai == NOME_PAI_NADA) && (nomeRegFilho == null))) {
		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00400",
			new IllegalArgumentException(i18n.getDescricao(jdbc, "preencherCamposObrig",
				"É necessário preencher os campos obrigatórios")));
	    }
	} finally {
	    JdbcWrapper.closeSession(jdbc);
	}
    }

    private String montaNomeCR(final char opNomeRegPai,
	    final String nomeRegFilho, final String nomeRegPai, final int nroFilho) {
	final StringBuffer tmp = new StringBuffer();
	switch (opNomeRegPai) {
	case NOME_PAI_INICIO:
	    if (nomeRegFilho != null) {
		tmp.append(nomeRegPai).append(" - ").append(
			nomeRegFilho).append(" ").append(nroFilho);
	    } else {
		tmp.append(nomeRegPai).append(" ").append(nroFilho);
	    }
	    break;
	case NOME_PAI_FINAL:
	    if (nomeRegFilho != null) {
		tmp.append(nomeRegFilho).append(" ").append(nroFilho).append(
			" - ").append(nomeRegPai);
	    } else {
		tmp.append(nroFilho).append(" ").append(nomeRegPai);
	    }
	    break;
	case NOME_PAI_NADA:
	    tmp.append(nomeRegFilho).append(" ").append(nroFilho);
	    break;
	}
	return tmp.toString();
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(final SessionContext ctx)
	    throws EJBException, RemoteException {
	context = ctx;
    }

    /**
     * Marks the transaction rollback-only before handing the exception to
     * MGEModelException.throwMe.
     */
    private void throwExceptionRollingBack(final Throwable e)
	    throws MGEModelException {
	context.setRollbackOnly();
	MGEModelException.throwMe(e);
    }

    /**
     * Joins each group of codigo at its mask width; codigo needs at least mascara.length entries.
     * gerarFilhos parses the result as a BigDecimal.
     */
    private String getCodigoAsString(final int[] mascara, final int[] codigo) {
	final StringBuffer tmp = new StringBuffer();
	for (int i = 0; i < mascara.length; i++) {
	    tmp.append(StringUtils.stringZero(new Integer(codigo[i]),
		    mascara[i]));
	}
	return tmp.toString();
    }
}
