/*
 * Processes the return of cheques for one or more bank movements named in the request and writes
 * the resulting financial records into the response. processaDevolucao opens a Jape session and a
 * JDBC session. For each NUBCO it builds devolution data from the shared devolucao element, runs
 * DevolucaoChequeHelpper on it and appends a cheques element. Failures are rethrown together with
 * the session context, and both sessions are closed in finally.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.utils.DadosDevolucaoCheque;
import br.com.meldaria.mgefin.model.utils.DevolucaoChequeHelpper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

@SuppressWarnings("serial")
public class DevolucaoChequeSPBean implements SessionBean {

	/**
	 * Stored by setSessionContext and handed to SPBeanUtils on failure, so the container must set
	 * it before processaDevolucao runs.
	 */
	private SessionContext context;

	/**
	 * A partir de uma movimentacao bancaria que eh um cheque, efetua a
	 * devolucao do cheque, retornando os valores envolvidos na devolucao
	 */
	public void processaDevolucao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			jdbc.openSession();
			Element devolucaoXml = XMLUtils.getRequiredChild(ctx.getRequestBody(), "devolucao");

			List<Element> numerosMovimentacoes = XMLUtils
					.getRequiredChild(devolucaoXml, "numerosBancos").getChildren("NUBCO");
			// An empty first numerosBancos is dropped; JDOM's removeChild removes only the first
			// child of that name, so the lookup below reads the next numerosBancos element.
			if (numerosMovimentacoes.size() == 0) {
				devolucaoXml.removeChild("numerosBancos");
				numerosMovimentacoes = XMLUtils.getRequiredChild(
						devolucaoXml, "numerosBancos").getChildren("NUBCO");
			}

			// Set once, before the loop, so the flag is already on the Jape session during every
			// helper call below.
			JapeSession.putProperty("br.com.meldaria.mgefin.model.services.devolucao.cheques", Boolean.TRUE);
			for (Element numeroMovimentacaoXml : numerosMovimentacoes) {

				BigDecimal numeroMovimentacao = XMLUtils.getContentAsBigDecimal(numeroMovimentacaoXml);

				// Every movement reuses the same devolucaoXml fields; only the movement number
				// changes between iterations.
				DadosDevolucaoCheque dados = buildDadosDevolucao(devolucaoXml, numeroMovimentacao);

				DevolucaoChequeHelpper helperDevolucaoCheques = new DevolucaoChequeHelpper(dados, 
								(AuthenticationInfo) ctx.getAutentication(), jdbc);

				Collection<DynamicVO> devolucoes = helperDevolucaoCheques.devolver();

				// One cheques element per movement, appended to the body in request order, each
				// holding one cheque per VO returned by devolver().
				Element chequesXml = new Element("cheques");
				for (DynamicVO devolucaoVO : devolucoes) {

					Element chequeElement = new Element("cheque");

					XMLUtils.setAttibuteValue(chequeElement, "numeroFinanceiroOrigem", devolucaoVO.asBigDecimal("NUFINORIG"));

					XMLUtils.setAttibuteValue(chequeElement, "numeroDevolucao", devolucaoVO.asBigDecimal("NUDEV"));

					XMLUtils.setAttibuteValue(chequeElement, "numeroFinanceiroReceita", devolucaoVO.asBigDecimal("NUFINREC"));

					XMLUtils.setAttibuteValue(chequeElement, "numeroFinanceiroDespesa", devolucaoVO.asBigDecimal("NUFINDESP"));

					XMLUtils.setAttibuteValue(chequeElement, "codigoTipoTitulo", devolucaoVO.asBigDecimal("CODTIPTIT"));
					
					XMLUtils.setAttibuteValue(chequeElement, "alineaChequeDevolvido", devolucaoVO.asString("ALINEACHEQDEV"));

					chequesXml.addContent(chequeElement);
				}

				ctx.getBodyElement().addContent(chequesXml);
			}
			
		} catch (Exception e) {
			
			// A failure on any movement ends the loop; the exception leaves with the session
			// context for the rolling-back helper.
			SPBeanUtils.throwExceptionRollingBack(e, this.context);					

		} finally {
			
			// The JDBC session closes before the Jape session handle, the reverse of the opening
			// order.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			
		}
	}

	/**
	 * Copies request children into a DadosDevolucaoCheque for one movement; VLRDESP and CODEMP are
	 * read as zero when missing.
	 */
	private DadosDevolucaoCheque buildDadosDevolucao(Element devolucaoXml, BigDecimal numeroMovimentacao) {
		DadosDevolucaoCheque dadosDevolucao = new DadosDevolucaoCheque(numeroMovimentacao);
		dadosDevolucao.setCodAlinea(XMLUtils.getContentChildAsString(devolucaoXml, "ALINEA"));
		dadosDevolucao.setDtDevolucao(XMLUtils.getContentChildAsTimeStamp(devolucaoXml, "DTALINEA"));
		dadosDevolucao.setVlrDespesas(BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal( devolucaoXml, "VLRDESP")));
		// The TOPBAIXAREC operation takes precedence; TOPBAIXADESP is used only when TOPBAIXAREC
		// yields null.
		if(XMLUtils.getContentChildAsBigDecimal(devolucaoXml, "TOPBAIXAREC") != null) {
			dadosDevolucao.setCodTipOperBaixa(XMLUtils.getContentChildAsBigDecimal(devolucaoXml, "TOPBAIXAREC"));
		} else {
			dadosDevolucao.setCodTipOperBaixa(XMLUtils.getContentChildAsBigDecimal(devolucaoXml, "TOPBAIXADESP"));
		}
		dadosDevolucao.setCodTipTitulo(XMLUtils.getContentChildAsBigDecimal(devolucaoXml, "TIPTIT"));
		dadosDevolucao.setCodNatureza(XMLUtils.getContentChildAsBigDecimal(devolucaoXml, "NATUREZA"));
		dadosDevolucao.setCodConta(XMLUtils.getContentChildAsBigDecimal(devolucaoXml, "CONTA"));
		dadosDevolucao.setCodLctoBanc(XMLUtils.getContentChildAsBigDecimal(devolucaoXml, "LANCBCO"));
		dadosDevolucao.setHistoricoBco(XMLUtils.getContentChildAsString(devolucaoXml, "HISTORICO"));
		dadosDevolucao.setCodTipOperPendencia(XMLUtils.getContentChildAsBigDecimal(devolucaoXml, "topPendencia"));
		dadosDevolucao.setDtVctoPendencia(XMLUtils.getContentChildAsTimeStamp(devolucaoXml, "dataVencimentoPendencia"));
		dadosDevolucao.setAlteraTipTitOrigem(XMLUtils.getContentChildAsBoolean(devolucaoXml, "alteraTipoTituloNoOriginal"));
		dadosDevolucao.setAlteraTipTitPend(XMLUtils.getContentChildAsBoolean(devolucaoXml, "alteraTipoTituloNaPendencia"));
		dadosDevolucao.setCopiarNossoNumParaNumeroNota(XMLUtils.getContentChildAsBoolean( devolucaoXml, "copiarNossoNumeroParaNota"));
		dadosDevolucao.setAceitaComissaoPendente(XMLUtils.getContentChildAsBoolean(devolucaoXml,"aceitaDevolucaoDeComissaPendente"));
		dadosDevolucao.setCodEmpBaixa(BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(devolucaoXml, "CODEMP")));
		dadosDevolucao.setBloquearParceiro(XMLUtils.getContentChildAsBoolean(devolucaoXml, "bloquearCreditoParceiro"));
		
		BigDecimal numeroFinanceiroIndividual = XMLUtils.getContentChildAsBigDecimal(devolucaoXml, "financeiroDevolucaoIndividual");
		// intValue truncates, so 0.7 counts as zero and leaves the individual number unset, while
		// 12.3 is stored as given.
		if (numeroFinanceiroIndividual != null && numeroFinanceiroIndividual.intValue() != 0)	{
			dadosDevolucao.setNuFinIndividual(numeroFinanceiroIndividual);
		}
		
		return dadosDevolucao;
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

}
