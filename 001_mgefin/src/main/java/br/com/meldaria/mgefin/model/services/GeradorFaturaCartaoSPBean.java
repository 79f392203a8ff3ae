/*
 * Runs the card-invoice operations as session-bean service calls. Each public method reads a
 * "parametros" element from the request body, fills a
 * GeradorFaturaCartaoHelper.ConfigProcessaFatura, hands the work to a new helper and then adds a
 * result element to the response body or stores a file in the HTTP session. Each method opens a
 * JapeSession and closes it in finally whatever the outcome, and rethrows failures as
 * MGEModelException. Only excluirFatura also marks the container transaction for rollback, using
 * the SessionContext kept by setSessionContext, which is the only state the methods share.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgefin.model.helper.GeradorFaturaCartaoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class GeradorFaturaCartaoSPBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext and read only by throwExceptionRollingBack,
	 * so rollback fails with a NullPointerException if the context was never set.
	 */
	private SessionContext context;

	@Override
	public void ejbActivate() throws EJBException, RemoteException {}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Marks the container transaction rollback-only before rethrowing, so work done before the
	 * failure is not committed when the call ends.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		this.context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Generates invoices by hand from codparc, dtFatura, mesVcto, anoVcto and ignoraFaturaFormada,
	 * runs processaTitulosFatura in manual mode and returns the helper's message under
	 * faturaGerada.
	 */
	public void gerarFatura(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			SPBeanUtils.setupContext(ctx);

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

			GeradorFaturaCartaoHelper.ConfigProcessaFatura config = new GeradorFaturaCartaoHelper.ConfigProcessaFatura();
			config.codParc = XMLUtils.getContentChildAsBigDecimal(parametros, "codparc");
			config.dtExecucao = XMLUtils.getContentChildAsTimeStamp(parametros, "dtFatura");
			BigDecimal mesVcto = XMLUtils.getContentChildAsBigDecimal(parametros, "mesVcto");
			BigDecimal anoVcto = XMLUtils.getContentChildAsBigDecimal(parametros, "anoVcto");
			// Only the exact value "S" turns the flag on. A missing tag, "s" or any other text
			// leaves it false.
			config.ignoraFaturaGerada = "S".equals(XMLUtils.getContentChildAsString(parametros, "ignoraFaturaFormada"));
			// The partner cut-off date is computed only when a partner code is sent. Otherwise
			// dtCorteParceiro keeps whatever value the config object starts with.
			if (config.codParc != null) {
				// The cut-off is based on the month before the due month, so mesVcto 5 is passed
				// as 4. A due month of 1 becomes 0 and is passed with the same anoVcto, without
				// moving to the previous year.
				mesVcto = mesVcto.subtract(BigDecimal.ONE);
				config.dtCorteParceiro = GeradorFaturaCartaoHelper.calculaDataCorte(config.codParc, mesVcto, anoVcto);
			}

			GeradorFaturaCartaoHelper helper = new GeradorFaturaCartaoHelper();
			helper.setConfigProcessaFatura(config);
			helper.setGeracaoManual(true);
			helper.processaTitulosFatura();

			// Response shape: faturaGerada with a single mensagem child holding the helper's
			// summary text.
			Element faturaGerada = new Element("faturaGerada");
			XMLUtils.addContentElement(faturaGerada, "mensagem", helper.getMensagemFaturaCartao());
			ctx.getBodyElement().addContent(faturaGerada);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Reads the configured run hour and fails with FIN_E00179 if it is not set. Otherwise it saves
	 * the next scheduled run inside a transaction and returns that moment as "dd/MM/yyyy HH:mm"
	 * under proximaExecucao/valor.
	 */
	public void salvarProximaExecucao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			final String horaExec = GeradorFaturaCartaoHelper.getHoraConfig(jdbc);
			// Created before the check but added to the body only after the save succeeds, so a
			// failure leaves the response without it.
			Element proximaExecucao = new Element("proximaExecucao");
			if (horaExec == null) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00179",
						new Exception("Favor configurar o parâmetro 'AGEFATCART' na tela: Financeiro » Rotinas » Operações de Crédito »" + " Configuração da Fatura do Cartão"));
			}
			// The save runs in its own transaction through execWithTX. The anonymous block can use
			// horaExec and proximaExecucao because both are effectively final.
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					XMLUtils.addContentElement(proximaExecucao, "valor",
							new SimpleDateFormat("dd/MM/yyyy HH:mm").format(GeradorFaturaCartaoHelper.salvarProximaExecucao(horaExec)));
				}
			});

			
			ctx.getBodyElement().addContent(proximaExecucao);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists a partner's open invoices without generating anything. Only codparc is read, and
	 * ignoraFaturaGerada is forced to false.
	 */
	public void simularFaturasAbertas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			SPBeanUtils.setupContext(ctx);

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			GeradorFaturaCartaoHelper.ConfigProcessaFatura config = new GeradorFaturaCartaoHelper.ConfigProcessaFatura();
			config.codParc = XMLUtils.getContentChildAsBigDecimal(parametros, "codparc");
			config.ignoraFaturaGerada = false;

			GeradorFaturaCartaoHelper helper = new GeradorFaturaCartaoHelper();
			helper.setConfigProcessaFatura(config);
			helper.setGeracaoManual(true);
			Element faturas = helper.faturasAbertas();
			// An empty or null result adds nothing, so the caller sees a response body with no
			// invoice element rather than an empty one.
			if (faturas != null && faturas.getChildren().size() > 0) {
				ctx.getBodyElement().addContent(faturas);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Deletes the invoices whose NUFTC values are listed under parametros/faturas and reports how
	 * many were deleted.
	 */
	public void excluirFatura(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			SPBeanUtils.setupContext(ctx);

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

			GeradorFaturaCartaoHelper.ConfigProcessaFatura config = new GeradorFaturaCartaoHelper.ConfigProcessaFatura();
			Element faturasEL = parametros.getChild("faturas");

			if (faturasEL != null) {
				config.faturas = XMLUtils.getChildrenContentAsBigDecimalCollection(faturasEL, "NUFTC");
			}

			// A missing faturas element and an empty list both end in the same FIN_E00180 error
			// before the helper is created.
			if (config.faturas == null || config.faturas.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00180", new IllegalStateException("Nenhuma fatura selecionada para exclusão"));
			}

			GeradorFaturaCartaoHelper helper = new GeradorFaturaCartaoHelper();
			helper.setConfigProcessaFatura(config);
			helper.excluiTitulosFatura();

			Element faturaExcluida = new Element("faturaExcluida");
			XMLUtils.addContentElement(faturaExcluida, "mensagem", "Foram excluídas " + helper.getQtdFaturasExcluidas() + " faturas!");
			ctx.getBodyElement().addContent(faturaExcluida);

		} catch (Exception e) {
			// This is the only method that rolls back, so a failed deletion leaves no deletions
			// partly applied in the container transaction.
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds a PDF for the selected NUFTC values and stores it in the HTTP session. The client
	 * gets back only the session key, as attribute valor of faturaCartao, and uses it to fetch the
	 * file.
	 */
	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			SPBeanUtils.setupContext(ctx);

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

			GeradorFaturaCartaoHelper.ConfigProcessaFatura config = new GeradorFaturaCartaoHelper.ConfigProcessaFatura();

			Element faturasEL = parametros.getChild("faturas");
			if (faturasEL != null)
				config.faturas = XMLUtils.getChildrenContentAsBigDecimalCollection(faturasEL, "NUFTC");

			if (config.faturas == null || config.faturas.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00181", new IllegalStateException("Nenhuma fatura selecionada para visualização"));
			}

			GeradorFaturaCartaoHelper helper = new GeradorFaturaCartaoHelper();
			helper.setConfigProcessaFatura(config);

			byte[] relatorioPdf = helper.visualizarRelatorio();
			SessionFile sessionFile = SessionFile.createSessionFile("faturaCartao.pdf", "application/pdf", relatorioPdf);
			// The generated suffix gives each call its own session key, so reports from repeated
			// calls are kept apart as long as getNextID returns a new value.
			String chave = "faturaCartao_" + UIDGenerator.getNextID();
			ctx.putHttpSessionAttribute(chave, sessionFile);
			Element chaveElement = new Element("faturaCartao");
			XMLUtils.setAttibuteValue(chaveElement, "valor", chave);
			ctx.getBodyElement().addContent(chaveElement);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the print-shop file for invoices between dtIni and dtFim. The bytes go into the
	 * parent HTTP session under the key the client sent in chaveSessaoArquivo, and nothing is
	 * added to the response body.
	 */
	public void gerarArquivoImpressao(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			SPBeanUtils.setupContext(ctx);

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

			GeradorFaturaCartaoHelper.ConfigProcessaFatura config = new GeradorFaturaCartaoHelper.ConfigProcessaFatura();

			config.dtIniSelFatArquivo = XMLUtils.getContentChildAsTimeStamp(parametros, "dtIni");
			config.dtFimSelFatArquivo = XMLUtils.getContentChildAsTimeStamp(parametros, "dtFim");

			String chaveSessaoArquivo = XMLUtils.getContentChildAsString(parametros, "chaveSessaoArquivo");

			GeradorFaturaCartaoHelper helper = new GeradorFaturaCartaoHelper();
			helper.setConfigProcessaFatura(config);

			// The selection is made first and the file is generated second, the order this method
			// keeps. A null file means no records and raises FIN_E00182.
			helper.selecionaFaturasArqGrafica();
			File arquivo = helper.geraArquivoFaturasGrafica();

			if (arquivo == null) {
				throw SKError.registry(TSLevel.ERROR, "FIN_E00182", new Exception(String.format("Não foram encontrados registros para o período informado.")));
			}

			// Unlike visualizarRelatorio, the file goes into the parent session from
			// MGESession.getSessaoPai, not through ctx.putHttpSessionAttribute.
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			// The whole file is loaded into memory in a buffer sized by the file length cast to
			// int.
			byte[] arquivoBytes = new byte[(int) arquivo.length()];
			FileInputStream fileInputStream = new FileInputStream(arquivo);
			fileInputStream.read(arquivoBytes);
			fileInputStream.close();

			// Stored with the helper's file name and no content type.
			session.setAttribute(chaveSessaoArquivo, SessionFile.createSessionFile(helper.getNomeArquivo(), null, arquivoBytes));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
