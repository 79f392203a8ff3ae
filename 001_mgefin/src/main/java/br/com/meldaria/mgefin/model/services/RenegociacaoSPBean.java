/*
 * Session bean serving financial renegotiation requests read from the XML body of a
 * ServiceContext: renegotiating selected titles, undoing a renegotiation, issuing boletos,
 * printing a renegotiation and reporting the user's default bank account. Each service opens its
 * own JapeSession (and a JDBC session where needed) and closes them in finally, so nothing is held
 * between calls. On failure, every service except getContaPadrao marks the container transaction
 * rollback-only before rethrowing through MGEModelException.throwMe, which relies on
 * setSessionContext having stored the context. When renegociar needs no approvals, it answers with
 * a reneg element carrying nroReneg, the same shape emitirBoletos reads from its request.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.financeiro.helper.ImpressaoFinanceiroHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.impressao.ModeloNaoEncontradoException;
import br.com.meldaria.modelcore.util.CentralFinanceirosUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class RenegociacaoSPBean implements SessionBean
{
	/**
	 * Values of the enviarEmailPara request attribute: 1 emails the partner, 2 emails the
	 * partner's contacts flagged to receive boletos by email, and any other value sends no email.
	 */
	private static final BigDecimal ENVIAR_EMAIL_PARCEIRO = BigDecimal.ONE;
	private static final BigDecimal ENVIAR_EMAIL_CONTATOS_RECEBEMBOLETOEMAIL = new BigDecimal(2);
	private SessionContext context;
	
	/**
	 * Undoes renegotiation nureneg from the param element, but first refuses renegotiations that
	 * are card invoices (FIN_E00042) and any request with atumet="S" (FIN_E00043), before the
	 * helper runs under the caller's user ID.
	 */
	public void desfazer(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		I18nManager i18n = I18nManager.getInstance();
		JdbcWrapper jdbc = null;
		try
		{
			hnd = JapeSession.open();
			RenegociacaoHelper.setupContext(ctx);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// Marks the Jape session as a renegotiation movement for the rest of this call, as
			// renegociar also does.
			JapeSession.putProperty("mov.financeiro.renegociacao",Boolean.TRUE);			
			
			AuthenticationInfo authInfo = (AuthenticationInfo)ctx.getAutentication();
			
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(),"param");
			BigDecimal nureneg = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem,"nureneg");
			// Only the exact string "S" turns this on; "N", "s" or any other text leaves it false.
			boolean atualizaMetas = "S".equals(XMLUtils.getRequiredAttributeAsString(paramElem,"atumet"));
			
			if(ehFaturaCartao(nureneg, dwfEntityFacade))
				throw SKError.registry(TSLevel.ERROR, "FIN_E00042", 
						new Exception("Esta renegociação ["+ nureneg + "] é fatura de cartão.\n" 
										+ "Favor remover pela tela: Financeiro » Rotinas » Operações de Crédito » Resumo de Conta Cartão de Crédito." ));
			
			if(atualizaMetas) 
					throw SKError.registry(TSLevel.ERROR, "FIN_E00043", 
					       new Exception(i18n.getDescricao(jdbc, "exceptionAtualizarMetasNaoImpldo", "Atualização de metas não implementado!")));
							
			RenegociacaoHelper helper = new RenegociacaoHelper();
			helper.setCodigoUsuario(authInfo.getUserID());
			helper.desfazer(nureneg, dwfEntityFacade, jdbc );
		}
		catch(Exception e)
		{
			throwExceptionRollingBack(e);
		}
		finally
		{
			// The JDBC session is closed first, then the session context is cleared, then the Jape
			// handle is closed, on success and on failure alike.
			JdbcWrapper.closeSession(jdbc);
			JapeSessionContext.clear();
			JapeSession.close(hnd);
		}
	}

	
	
		/**
		 * Looks up FaturaCartao rows whose NURENEG equals the given number and answers true when
		 * at least one exists; for example two matching rows give size 2, so true.
		 */
		private boolean ehFaturaCartao(BigDecimal nureneg, EntityFacade dwfEntityFacade) throws Exception {
		
			boolean ehFaturaCartao = false;
			FinderWrapper finder = null;	
			Collection titsFaturaCartao = null;
			finder = new FinderWrapper("FaturaCartao", null, "this.NURENEG = ?", new Object[]{nureneg});
			titsFaturaCartao = dwfEntityFacade.findByDynamicFinder(finder);
			if (titsFaturaCartao.size() > 0) {
				ehFaturaCartao = true;
			}

		return ehFaturaCartao;
	}



		/**
		 * Container lifecycle hooks have empty bodies because each service opens and closes its
		 * own sessions within the call.
		 */
		public void ejbActivate() throws EJBException, RemoteException
	{
	}
	public void ejbCreate() throws CreateException
	{
	}
	public void ejbPassivate() throws EJBException, RemoteException
	{
	}
	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	/**
	 * Issues boletos for the financial records of renegotiation nroReneg that RenegociacaoHelper
	 * selects for boletos, choosing e-mail delivery from enviarEmailPara, and returns any pending
	 * print requests in the response.
	 */
	public void emitirBoletos(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		I18nManager i18n = I18nManager.getInstance();
		JdbcWrapper jdbc = null;
		try
		{
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			Element renegElem = XMLUtils.getRequiredChild(ctx.getRequestBody(),"reneg");
			BigDecimal nroReneg = XMLUtils.getRequiredAttributeAsBigDecimal(renegElem,"nroReneg");
			BigDecimal enviarEmailPara = XMLUtils.getRequiredAttributeAsBigDecimal(renegElem,"enviarEmailPara");
			Collection<BigDecimal> finsGerarBoleto = RenegociacaoHelper.getFinanceirosParaGerarBoleto(nroReneg);
			
			// An empty selection means no renegotiated title qualifies, so the error FIN_E00044
			// explains the two settings that must be marked: bank account and title type.
			if (finsGerarBoleto.isEmpty())
			{
				StringBuffer msg = new StringBuffer();
				msg.append(i18n.getDescricao(jdbc,"nenhumTitRenegocEncontrdo","Não foi encontrado nenhum título renegociado para ser impresso.")+"\n");
				msg.append(i18n.getDescricao(jdbc,"verificarTitReneg","Verifique se os títulos renegociados estão:")+"\n\n");
				msg.append(i18n.getDescricao(jdbc,"contaBancMarcada"," - Com a Conta Bancária marcada para emissão de boleta.")+"\n\n");
				msg.append(i18n.getDescricao(jdbc,"tipoTituloMarcado"," - Com o Tipo de Título marcado para imprimir boleta na renegociação."));
				throw SKError.registry(TSLevel.ERROR, "FIN_E00044", new IllegalStateException(msg.toString()));
			}
			
			BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
			// Boletos use each financial record's own bank account, with output type 0.
			cfg.setUsaContaBcoFinanceiros(true);
			cfg.setFinanceirosSelecionados(finsGerarBoleto);
			cfg.setTipoSaidaBoleto(0);
			// BigDecimal.equals also compares scale, so a value sent as "1.0" does not match ONE
			// and falls into the no-email branch.
			if (ENVIAR_EMAIL_PARCEIRO.equals(enviarEmailPara))
			{
				cfg.setEnviarEmail(true);
				cfg.setEnviarEmailParceiro(true);
				cfg.setTipoEnvioContatoParceiro(null);
				
			}
			else if (ENVIAR_EMAIL_CONTATOS_RECEBEMBOLETOEMAIL.equals(enviarEmailPara))
			{
				cfg.setEnviarEmail(true);
				cfg.setEnviarEmailParceiro(false);
				cfg.setTipoEnvioContatoParceiro("EMAIL_CONTATO_RECEBEMBOLETOEMAIL");
			}
			else
			{
				cfg.setEnviarEmail(false);
				cfg.setEnviarEmailParceiro(false);
				cfg.setTipoEnvioContatoParceiro(null);		
			}
			BoletoHelper boletoHelper =  new BoletoHelper();
			boletoHelper.gerarBoleto(cfg);
			// The print element goes into the response tagged with the authenticated user's codUsu
			// only when the helper left prints pending.
			if (boletoHelper.hasImpressoesPendentes())
			{
				Element impressoesElem = boletoHelper.getImpressoesSolicitadasElement();
				XMLUtils.addAttributeElement(impressoesElem,"codUsu",((AuthenticationInfo)ctx.getAutentication()).getUserID());
				ctx.getBodyElement().addContent(impressoesElem);
			}
		}
		catch (Exception e)
		{
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}		
	}

	/**
	 * Prints renegotiation nuReneg through ImpressaoFinanceiroHelper and returns the pending print
	 * requests stamped with the user's codUsu.
	 */
	public void imprimirRenegociacao(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		I18nManager i18n = I18nManager.getInstance();
		JdbcWrapper jdbc = null;
		try
		{
			// The request body is parsed before any session opens, so a malformed body fails while
			// hnd and jdbc are still null.
			Element renegElem = XMLUtils.getRequiredChild(ctx.getRequestBody(),"renegociacao");
			BigDecimal nuReneg = XMLUtils.getRequiredAttributeAsBigDecimal(renegElem,"nuReneg");

			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			ImpressaoFinanceiroHelper impFin = new ImpressaoFinanceiroHelper();
			try
			{
				impFin.imprimirRenegociacao(nuReneg);
			}
			catch (ModeloNaoEncontradoException erroModelo)
			{
				String msg = i18n.getDescricao(jdbc,"modeloprImprRenegNaoEncontrdo","")+"\n"+i18n.getDescricao(jdbc,"outrasPreferencias","Outras opções->Preferências.");
				IllegalStateException error = SKError.registry(TSLevel.ERROR, "FIN_E00045", new IllegalStateException(msg));
				throw error;
			}
			if (impFin.hasImpressoesPendentes())
			{
				Element impressoes = ImpressaoSolicitada.buildImpressoesElementFromCollection(impFin.getImpressoesSolicitadas());
				XMLUtils.addAttributeElement(impressoes,"codUsu",((AuthenticationInfo)ctx.getAutentication()).getUserID());
				ctx.getBodyElement().addContent(impressoes);
			}
		}
		catch (Exception e)
		{
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the user's default bank account and its bank code; a missing or zero preference adds
	 * nothing to the response. It neither opens JDBC nor marks rollback on failure.
	 */
	public void getContaPadrao(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			int userID = ((AuthenticationInfo)ctx.getAutentication()).getUserID().intValue();
			// Preferência de código da conta bancária
			BigDecimal codContaPadrao = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.conta.padrao.financeiro",userID));
			if (codContaPadrao.intValue()!=0)
			{
				// Se encontrou conta padrão, retorna o banco correspondente a conta
				DynamicVO contaBcaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaBancaria",codContaPadrao);
				contaBcaVO.asBigDecimal("CODBCO");
				Element contaPadraoElem = new Element("contaPadrao");
				XMLUtils.addAttributeElement(contaPadraoElem,"contaPadrao",codContaPadrao);
				XMLUtils.addAttributeElement(contaPadraoElem,"bancoPadrao",contaBcaVO.asBigDecimal("CODBCO"));
				// Adiciona ao corpo da resposta
				ctx.getBodyElement().addContent(contaPadraoElem);
			}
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
	 * Renegotiates the titles keyed in the request's titOriginais map, checking they are still
	 * present, not already renegotiated and, if configured, in one month and year, before
	 * RenegociacaoHelper does the work.
	 */
	public void renegociar(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		String financeirosEmprocessamento = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			RenegociacaoHelper.setupContext(ctx);
			JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
			Element renegElement = ctx.getRequestBody().getChild("reneg");

			DadosRenegociacao dadosRenegociacao = RenegociacaoHelper.montaDadosRenegociacao(renegElement);
			
			// Loads every Financeiro row whose NUFIN is among the selected keys.
			FinderWrapper find = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]",
					new Object[] { dadosRenegociacao.getTitOriginais().keySet() });
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Collection titulosOrigem = dwfFacade.findByDynamicFinder(find);

			if (titulosOrigem.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00046",
						new MGEModelException("Os títulos selecionados não estão mais disponíveis!"));
			}

			// Any title gone since selection makes the counts differ: five selected and four found
			// fails with FIN_E00047.
			if (titulosOrigem.size() != dadosRenegociacao.getTitOriginais().size()) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00047", new MGEModelException(
						"Nem todos os títulos selecionados continuam disponíveis. Favor reaplicar o filtro!"));
			}

			// A Renegociacao row for any selected NUFIN means it was already renegotiated, so the
			// whole request fails.
			FinderWrapper finderRenegociados = new FinderWrapper("Renegociacao", "$IN{this.NUFIN}IN$ inCollection[0]",
					new Object[] { dadosRenegociacao.getTitOriginais().keySet() });
			Collection financeirosRenegociados = dwfFacade.findByDynamicFinder(finderRenegociados);
			if (!financeirosRenegociados.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00534", new Exception(
						"Um ou mais títulos selecionados já foram renegociados. Favor reaplicar o filtro!"));
			}

			// Registers the selected NUFINs as in processing; the returned value is released in
			// finally by finalizaSessao whether the call succeeds or not.
			financeirosEmprocessamento = CentralFinanceirosUtil
					.registrarSessaoFinanceiros(dadosRenegociacao.getTitOriginais().keySet());

			// With this parameter on, every title's DTENTSAI must share month (Calendar field 2)
			// and year (field 1) with the first title's; a title in March beside one in April of
			// the same year fails with FIN_E00048.
			if (MGECoreParameter.getParameterAsBoolean("mge.fin.mantem.data.entsai.renegociacoes")) {
				PersistentLocalEntity tituloOrigEntity = (PersistentLocalEntity)titulosOrigem.iterator().next();
				Timestamp dtEntSai = ((DynamicVO)tituloOrigEntity.getValueObject()).asTimestamp("DTENTSAI");
				Calendar calendarEntSai = Calendar.getInstance();
				if (dtEntSai != null)
					calendarEntSai.setTimeInMillis(dtEntSai.getTime());
				for (Object titulo : titulosOrigem) {
					DynamicVO tituloVO = (DynamicVO)((PersistentLocalEntity)titulo).getValueObject();
					Timestamp dtEntSaiCurrent = tituloVO.asTimestamp("DTENTSAI");
					// Two null dates match; exactly one null fails through the short-circuit
					// before the calendars, still at the current time, are ever compared.
					if (dtEntSai == null && dtEntSaiCurrent == null)
						continue;
					Calendar calendarEntSaiCurrent = Calendar.getInstance();
					if (dtEntSaiCurrent != null)
						calendarEntSaiCurrent.setTimeInMillis(dtEntSaiCurrent.getTime());
					if ((dtEntSai != null && dtEntSaiCurrent == null) || (dtEntSai == null && dtEntSaiCurrent != null)
							|| calendarEntSaiCurrent.get(2) != calendarEntSai.get(2)
							|| calendarEntSaiCurrent.get(1) != calendarEntSai.get(1)) {
						throw SKError.registry(TSLevel.ERROR, "FIN_E00048", new Exception(
								"Não é Permitido renegociação com títulos de competências (Mês/Ano) diferentes."));
					}
				}
			}

			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();

			RenegociacaoHelper helper = new RenegociacaoHelper();
			helper.setCodigoUsuario(authInfo.getUserID());
			helper.setDadosRenegociacao(dadosRenegociacao);
			helper.renegociar(titulosOrigem, true);

			// When approvals are pending, the response carries only the pending-approval XML;
			// otherwise it carries nroReneg and emitirBoletos "S" or "N" according to whether any
			// record qualifies for boletos.
			if (helper.getLiberacoesSolicitadas() != null && helper.getLiberacoesSolicitadas().size() > 0) {
				ctx.getBodyElement().addContent(
						LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(helper.getLiberacoesSolicitadas()));
			} else {
				Collection<BigDecimal> finsGerarBoleto = RenegociacaoHelper
						.getFinanceirosParaGerarBoleto(dadosRenegociacao.getNureneg());

				Element renegElem = new Element("reneg");
				XMLUtils.addAttributeElement(renegElem, "nroReneg", dadosRenegociacao.getNureneg());
				XMLUtils.addAttributeElement(renegElem, "emitirBoletos", finsGerarBoleto.isEmpty() ? "N" : "S");
				ctx.getBodyElement().addContent(renegElem);

			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			// Runs even when the checks above throw, so registered titles are released and the
			// session context is cleared.
			CentralFinanceirosUtil.finalizaSessao(financeirosEmprocessamento);
			JapeSessionContext.clear();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Stores the context that the catch blocks use to mark rollback; it must be set before any
	 * service fails.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;
	}
	/**
	 * Marks the container transaction rollback-only so the failed call's writes are discarded,
	 * then hands the error to MGEModelException.throwMe.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException
	{
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}	
}
