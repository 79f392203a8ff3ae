package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.ChequeDataSource.Cheque;
import br.com.meldaria.mgefin.model.utils.ImpressaoChequeHelper;
import br.com.meldaria.mgefin.model.utils.ImpressaoChequeHelper.ParametrosImpressao;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean.TempFileUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

public class ImpressaoChequeSPBean implements SessionBean {

	private static final int RECEITA = 1;
	private static final String AGRUPAR_NOMINAL_FORNECEDOR = "B";

	private static final long serialVersionUID = 5514485515186525788L;

	private static final String SEM_CHEQUE = "I";

	private static final String IMPRESSORA_CHEQUE = "ImpressoraCheque";

	private SessionContext ctx;

	/**
	 * Gera tudo o que deve ser gerado para realizar uma impressão. Os títulos
	 * são agrupados em cheques e numerados e, conforme os parâmetros, baixados e
	 * alterados. O cheque gerado é guardado em sessão e sua chave devolvida à
	 * interface.
	 *
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void buildImpressao(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			Element parametrosImpressao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametrosImpressao");

			ParametrosImpressao parametros = new ParametrosImpressao(parametrosImpressao);

			ImpressaoChequeHelper helper = new ImpressaoChequeHelper(jdbc, dwfFacade, ctx, parametros.codigoConta);
			helper.setOrdemQuebra(XMLUtils.getAttributeAsString(parametrosImpressao, "ordemQuebra"));

			Collection<Cheque> chequesCollection = helper.groupTitulosIntoCheques(parametros.numerosFinanceiroCollection,
					parametros.tipoData, parametros.tipoValor, parametros.dataFixa, helper.imprimirChequeComoTextoPlano(),
					parametros.dtMovBancario);

			if (parametros.baixarAutomatico) {
				Collection<LiberacaoSolicitada> liberacoes = helper.baixaTitulosCheques(chequesCollection, parametros,
						true);
				if (!liberacoes.isEmpty()) {
					ServiceContext
							.getCurrent()
							.addClientEvent(
									"br.com.meldaria.mgefin.impressao.cheque.grafico.LibLimite",
									LiberacaoAlcadaHelper
											.buildXMLLiberacoesPendentes(liberacoes));
					throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "FIN_E00305",
							new ServiceCanceledException());
				}
			}

			BigDecimal ultimoCheque = helper.numerarCheques(chequesCollection, parametros.numeroProximoCheque, true);

			if (parametros.alterarTipoTitulo) {
				DynamicVO titVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo",
						new Object[] { parametros.codigoNovoTipoTitulo });
				if ("N".equals(titVO.asString("ATIVO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00306",
							new Exception("Tipo de título '" + titVO.asInt("CODTIPTIT") + "-"
									+ titVO.asString("DESCRTIPTIT") + "' não está ativo."));
				}
			}

			if (parametros.gerarNumero || parametros.alterarTipoTitulo) {
				for (Cheque cheque : chequesCollection) {
					Collection<PersistentLocalEntity> financeiroEntityColl = cheque.getFinanceirosColl();
					String nossoNumero = (String) cheque.getAttributes().get("NUMERO_CHEQUE");

					for (PersistentLocalEntity financeiroEntity : financeiroEntityColl) {
						DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
						if (parametros.gerarNumero) {
							financeiroVO.setProperty("NOSSONUM", nossoNumero);
						}
						if (parametros.alterarTipoTitulo) {
							financeiroVO.setProperty("CODTIPTIT", parametros.codigoNovoTipoTitulo);
						} else {
							DynamicVO titVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo",
									new Object[] { financeiroVO.asBigDecimal("CODTIPTIT") });
							if ("N".equals(titVO.asString("ATIVO"))) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00306",
										new Exception("Tipo de título '" + titVO.asInt("CODTIPTIT") + "-"
												+ titVO.asString("DESCRTIPTIT") + "' não está ativo."));
							}
						}
						financeiroEntity.setValueObject((EntityVO) financeiroVO);
					}
				}
			}

			if (parametros.baixarAutomatico) {
				helper.baixaTitulosCheques(chequesCollection, parametros);
			}

			Object cheque2Print = null;
			DocTaste docTaste = null;

			if (helper.imprimirChequeComoTextoPlano()) {
				cheque2Print = helper.buildChequesTextPlain(chequesCollection);
				docTaste = DocTaste.TEXT;
			} else {
				cheque2Print = helper.buildChequeJasperPrint(chequesCollection);
				docTaste = DocTaste.JASPER;
			}

			if (parametros.usaSps) {

				Element impChequeElem = new Element("spsImpCheque");
				String nrosCheques = parametros.numeroProximoCheque.toString();
				if (ultimoCheque.intValue() != parametros.numeroProximoCheque.intValue()) {
					nrosCheques += "-" + ultimoCheque;
				}
				String spsChequeChave = null;

				byte[] chequeBytes = null;
				if (docTaste == DocTaste.TEXT) {
					String chequeText = (String) cheque2Print;
					String charsetImpressora = MGECoreParameter
							.getParameterAsString("fin.processamento.impressao.cheque.charset");
					if (StringUtils.isNotEmpty(charsetImpressora)) {
						charsetImpressora = StringUtils.trim(charsetImpressora);
						chequeBytes = chequeText.getBytes(charsetImpressora);
					} else {
						chequeBytes = chequeText.getBytes("iso8859-1");
					}
					spsChequeChave = putChequeIntoSessionFile(chequeBytes, "text/plain", ctx);
				} else {
					chequeBytes = (byte[]) PrintConversionService.getInstance().convert(cheque2Print, byte[].class);

					spsChequeChave = putChequeIntoSessionFile(chequeBytes, "application/jrxml", ctx);
				}

				XMLUtils.addContentElement(impChequeElem, "nrosCheques", nrosCheques);
				XMLUtils.addContentElement(impChequeElem, "chave", spsChequeChave);
				XMLUtils.addContentElement(impChequeElem, "docTasteExtension", docTaste.getDefaultFileExtension());

				ctx.getBodyElement().addContent(impChequeElem);
			} else {
				Element chaveElement = new Element("chave");
				String chave = putChequeIntoSession(cheque2Print, ctx);
				XMLUtils.setAttibuteValue(chaveElement, "valor", chave);
				ctx.getBodyElement().addContent(chaveElement);
			}

			if (parametros.gerarCopia) {
				chequesCollection = helper.groupTitulosIntoCopiaCheques(parametros.numerosFinanceiroCollection,
						parametros.tipoData, parametros.tipoValor, parametros.dataFixa);
				helper.numerarCheques(chequesCollection, parametros.numeroProximoCheque, false);
				JasperPrint copiaJasperPrint = helper.buildCopiaChequeJasperPrint(chequesCollection);
				if (parametros.usaSps) {
					Element copiaChequeElem = new Element("spsImpCopiaCheque");
					String nrosCheques = parametros.numeroProximoCheque.toString();
					if (ultimoCheque.intValue() != parametros.numeroProximoCheque.intValue()) {
						nrosCheques += "-" + ultimoCheque;
					}
					String spsCopiaChequeChave = null;

					byte[] chequeBytes = null;
					if (copiaJasperPrint == null && docTaste == DocTaste.TEXT) {
						String chequeText = (String) cheque2Print;
						String charsetImpressora = MGECoreParameter
								.getParameterAsString("fin.processamento.impressao.cheque.charset");
						if (StringUtils.isNotEmpty(charsetImpressora)) {
							charsetImpressora = StringUtils.trim(charsetImpressora);
							chequeBytes = chequeText.getBytes(charsetImpressora);
						} else {
							chequeBytes = chequeText.getBytes("iso8859-1");
						}
						spsCopiaChequeChave = putChequeIntoSessionFile(chequeBytes, "text/plain", ctx);
					} else {
						chequeBytes = (byte[]) PrintConversionService.getInstance().convert(copiaJasperPrint, byte[].class);
						spsCopiaChequeChave = putChequeIntoSessionFile(chequeBytes, "application/jrxml", ctx);
					}

					XMLUtils.addContentElement(copiaChequeElem, "nrosCheques", nrosCheques);
					XMLUtils.addContentElement(copiaChequeElem, "chave", spsCopiaChequeChave);
					XMLUtils.addContentElement(copiaChequeElem, "docTasteExtension",
							DocTaste.JASPER.getDefaultFileExtension());

					ctx.getBodyElement().addContent(copiaChequeElem);
				} else {
					String chaveCopia = putChequeIntoSession(copiaJasperPrint, ctx);
					Element chaveCopiaElement = new Element("chaveCopia");
					XMLUtils.setAttibuteValue(chaveCopiaElement, "valor", chaveCopia);

					ctx.getBodyElement().addContent(chaveCopiaElement);
				}
			}
		} catch (Exception e) {
			if (e instanceof ServiceCanceledException) {
				MGEModelException.throwMe(e);
			} else {
				SPBeanUtils.throwExceptionRollingBack(e, this.ctx);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void imprimirNoSPS(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element impressaoSpsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "impressaoSps");
			String printerUri = XMLUtils.getRequiredContentChildAsString(impressaoSpsElem, "printerUri");
			String nrosCheques = XMLUtils.getRequiredContentChildAsString(impressaoSpsElem, "nrosCheques");
			String chave = XMLUtils.getRequiredContentChildAsString(impressaoSpsElem, "chave");
			HttpServletRequest request = ctx.getHttpRequest();
			HttpSession session = request.getSession();
			SessionFile sessionFile = (SessionFile) session.getAttribute(chave);

			if (sessionFile == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00307",
						new IllegalStateException(
								"Ocorreu uma falha durante a recuperação do arquivo do cheque. Solicite uma nova impressão."));
			}

			byte[] bytes = sessionFile.get();

			String extension = XMLUtils.getRequiredContentChildAsString(impressaoSpsElem, "docTasteExtension");
			DocTaste docTaste = null;
			for (DocTaste dt : DocTaste.values()) {
				if (dt.getDefaultFileExtension().equals(extension)) {
					docTaste = dt;
					break;
				}
			}
			if (docTaste == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00308",
						new IllegalArgumentException(
								"O servidor de impressão não pode imprimir arquivos com a extensão: " + extension));
			}

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			PrintInfo printInfo = new PrintInfo(bytes, docTaste, DocType.CHEQUE, IMPRESSORA_CHEQUE,
					"cheque(s) " + nrosCheques, 1, auth.getUserID(), auth.getName(), auth.getCodParc(), nrosCheques);
			printInfo.setPrinterUri(printerUri);
			if (!PrintManager.getInstance().print(printInfo)) {
				XMLUtils.addContentElement(
						ctx.getBodyElement(),
						"naoImprimiu",
						"Impressão não foi executada (cheques "
								+ nrosCheques
								+ ")\nVerifique as tarefas no servidor de impressão (SPS) e o status das impressoras.");
			}
		} catch (Exception e) {
			if (e instanceof ServiceCanceledException) {
				MGEModelException.throwMe(e);
			} else {
				SPBeanUtils.throwExceptionRollingBack(e, this.ctx);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Gera a PRÉ-VISUALIZAÇÃO dos cheques (PDF ou texto) e devolve à interface a
	 * chave da sessão onde o arquivo foi guardado.
	 *
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void buildPreVisualizacao(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			Element parametrosImpressao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametrosImpressao");

			ParametrosImpressao parametros = new ParametrosImpressao(parametrosImpressao);

			ImpressaoChequeHelper helper = new ImpressaoChequeHelper(jdbc, dwfFacade, ctx, parametros.codigoConta);

			parametros.dataFixa = XMLUtils.getAttributeAsTimestamp(parametrosImpressao, "valorDataFixa");

			Collection<Cheque> chequesCollection = helper.groupTitulosIntoCheques(parametros.numerosFinanceiroCollection,
					parametros.tipoData, parametros.tipoValor, parametros.dataFixa);

			if (parametros.baixarAutomatico) {
				Collection<LiberacaoSolicitada> liberacoes = helper.baixaTitulosCheques(chequesCollection, parametros,
						true);
				if (!liberacoes.isEmpty()) {
					ServiceContext
							.getCurrent()
							.addClientEvent(
									"br.com.meldaria.mgefin.impressao.cheque.grafico.LibLimite",
									LiberacaoAlcadaHelper
											.buildXMLLiberacoesPendentes(liberacoes));
					throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "FIN_E00309",
							new ServiceCanceledException());
				}
			}

			helper.numerarCheques(chequesCollection, parametros.numeroProximoCheque, false);

			String chave = null;
			if (helper.imprimirChequeComoTextoPlano()) {
				chave = putTextIntoSession(helper.buildChequesTextPlain(chequesCollection), ctx);
			} else {
				byte[] report = helper.buildChequePDF(chequesCollection);
				chave = putPdfIntoSession(report, ctx);
			}

			Element chaveElement = new Element("chave");
			XMLUtils.setAttibuteValue(chaveElement, "valor", chave);

			ctx.getBodyElement().addContent(chaveElement);

			if (parametros.gerarCopia) {
				chequesCollection = helper.groupTitulosIntoCopiaCheques(parametros.numerosFinanceiroCollection,
						parametros.tipoData, parametros.tipoValor, parametros.dataFixa);
				helper.numerarCheques(chequesCollection, parametros.numeroProximoCheque, false);
				byte[] copiaReport = helper.buildCopiaChequePDF(chequesCollection);
				String chaveCopia = putPdfIntoSession(copiaReport, ctx);
				Element chaveCopiaElement = new Element("chaveCopia");
				XMLUtils.setAttibuteValue(chaveCopiaElement, "valor", chaveCopia);

				ctx.getBodyElement().addContent(chaveCopiaElement);
			}
		} catch (Exception e) {
			if (e instanceof ServiceCanceledException) {
				MGEModelException.throwMe(e);
			} else {
				SPBeanUtils.throwExceptionRollingBack(e, this.ctx);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void buildResumo(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Element listaTitulos = XMLUtils.getRequiredChild(ctx.getRequestBody(), "listaTitulos");

			String campoValor = XMLUtils.getAttributeAsBoolean(listaTitulos, "valorLiquido") ? "VLRLIQUIDO"
					: "VLRDESDOB";

			String campoData = null;
			BigDecimal tipoData = XMLUtils.getRequiredAttributeAsBigDecimal(listaTitulos, "tipoData");
			switch (tipoData.intValue()) {
			case 0:
				campoData = "DT.DATA_CHEQUE";
				break;
			case 1:
				campoData = "FIN.DTVENC";
				break;
			case 2:
				campoData = "FIN.DHBAIXA";
				break;
			}

			String valorData = XMLUtils.getAttributeAsString(listaTitulos, "valorData");
			if (valorData == null) {
				valorData = "''";
			} else {
				// o valor entra no texto do SQL: aspas simples são duplicadas
				valorData = "'" + valorData.replace("'", "''") + "'";
			}

			if (campoData == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00310",
						new IllegalArgumentException("Você deve informar uma data de quebra para gerar o resumo!"));
			}

			StringBuffer listaFornecedor = new StringBuffer(256);
			StringBuffer listaBanco = new StringBuffer(256);
			StringBuffer listaNaoNominal = new StringBuffer(256);
			StringBuffer listaHistorico = new StringBuffer(256);
			StringBuffer listaEmpresa = new StringBuffer(256);

			listaFornecedor.append(-1);
			listaBanco.append(-1);
			listaNaoNominal.append(-1);
			listaHistorico.append(-1);
			listaEmpresa.append(-1);

			for (Iterator<?> iterator = listaTitulos.getChildren("titulo").iterator(); iterator.hasNext();) {
				Element titulo = (Element) iterator.next();
				String marcStr = XMLUtils.getAttributeAsString(titulo, "marcacao");
				char marcacao = '\u0000';
				if (marcStr != null) {
					marcacao = marcStr.toUpperCase().trim().charAt(0);
				}
				BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(titulo, "numero");

				switch (marcacao) {
				case 'A':
				case 'B':
					listaFornecedor.append(", " + nuFin);
					break;
				case 'C':
				case 'D':
					listaBanco.append(", " + nuFin);
					break;
				case 'E':
				case 'F':
					listaNaoNominal.append(", " + nuFin);
					break;
				case 'G':
				case 'H':
					listaHistorico.append(", " + nuFin);
					break;
				case 'J':
				case 'K':
					listaEmpresa.append(", " + nuFin);
					break;
				}
			}

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(ImpressaoChequeSPBean.class, "queVGFFIN.sql");

			StringUtils.replaceString("${fin.valor}", campoValor, sql.getSqlBuf(), true);
			StringUtils.replaceString("${campo.data}", campoData, sql.getSqlBuf(), true);
			StringUtils.replaceString("${fin.data}", valorData, sql.getSqlBuf(), true);
			StringUtils.replaceString("${fornecedor.lista}", listaFornecedor.toString(), sql.getSqlBuf(), true);
			StringUtils.replaceString("${banco.lista}", listaBanco.toString(), sql.getSqlBuf(), true);
			StringUtils.replaceString("${nao_nominal.lista}", listaNaoNominal.toString(), sql.getSqlBuf(), true);
			StringUtils.replaceString("${historico.lista}", listaHistorico.toString(), sql.getSqlBuf(), true);
			StringUtils.replaceString("${empresa.lista}", listaEmpresa.toString(), sql.getSqlBuf(), true);

			ResultSet rset = sql.executeQuery();

			Element listaChequesElement = new Element("listaCheques");

			while (rset.next()) {
				Element chequeEl = new Element("cheque");
				XMLUtils.setAttibuteValue(chequeEl, "nominal", rset.getString(1));
				XMLUtils.setAttibuteValue(chequeEl, "valor", BigDecimalUtil.toCurrency(rset.getBigDecimal(2)));
				Object data = rset.getObject(3);

				if (data instanceof Date) {
					SimpleDateFormat dateFormater = new SimpleDateFormat("dd/MM/yyyy");
					data = dateFormater.format(data);
				}

				XMLUtils.setAttibuteValue(chequeEl, "data", data);
				listaChequesElement.addContent(chequeEl);
			}

			ctx.getBodyElement().addContent(listaChequesElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void getNumeroProximoCheque(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			hnd = JapeSession.open();

			dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element conta = XMLUtils.getRequiredChild(ctx.getRequestBody(), "contaBancaria");
			BigDecimal codigoConta = XMLUtils.getRequiredAttributeAsBigDecimal(conta, "codigo");
			DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codigoConta);
			BigDecimal numeroUltimoCheque = contaVO.asBigDecimalOrZero("NUMCHEQ");

			int numeroProximoCheque = numeroUltimoCheque.intValue() + 1;

			Element contaElement = new Element("numeroProximoCheque");
			contaElement.setText(String.valueOf(numeroProximoCheque));

			ctx.getBodyElement().addContent(contaElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getTiposTitulo(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CODTIPTIT,DESCRTIPTIT");
			sql.appendSql(" FROM TGFTIT");
			sql.appendSql(" ORDER BY DESCRTIPTIT");

			ResultSet rset = sql.executeQuery();
			Element tiposTituloLista = new Element("tiposTituloLista");
			while (rset.next()) {
				Element tipoTitulo = new Element("tipoTitulo");
				XMLUtils.setAttibuteValue(tipoTitulo, "data", rset.getBigDecimal(1));
				XMLUtils.setAttibuteValue(tipoTitulo, "label", rset.getString(2));
				tiposTituloLista.addContent(tipoTitulo);
			}
			ctx.getBodyElement().addContent(tiposTituloLista);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@SuppressWarnings("unchecked")
	public void salvaMarcacoes(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element records = XMLUtils.getRequiredChild(ctx.getRequestBody(), "records");
			List<Element> titulosElementCol = records.getChildren("titulo");
			for (Element e : titulosElementCol) {
				BigDecimal numeroFinanceiro = XMLUtils.getRequiredAttributeAsBigDecimal(e, "NUFIN");
				PersistentLocalEntity financeiroEntity = dwfFacade.findEntityByPrimaryKey("ViewFinanceiro",
						numeroFinanceiro);
				DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

				String tipoMarcacao = XMLUtils.getAttributeAsString(e, "TIPMARCCHEQ");
				BigDecimal codigoBanco = XMLUtils.getAttributeAsBigDecimal(e, "CODBCO");
				BigDecimal codigoContaInt = XMLUtils.getAttributeAsBigDecimal(e, "CODCTABCOINT");
				String historico = XMLUtils.getAttributeAsString(e, "HISTORICO");

				if (tipoMarcacao != null) {
					financeiroVO.setProperty("TIPMARCCHEQ", tipoMarcacao);
				}
				if (codigoBanco != null) {
					financeiroVO.setProperty("CODBCO", codigoBanco);
				}
				if (codigoContaInt != null) {
					financeiroVO.setProperty("CODCTABCOINT", codigoContaInt);
				}
				if (historico != null) {
					financeiroVO.setProperty("HISTORICO", historico);
				}

				financeiroEntity.setValueObject((EntityVO) financeiroVO);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.ctx);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getPreVisualizacaoMovBancario(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		JasperPrint chequeJasperPrint = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal codigoConta = XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody().getChild("cheque"),
					"codigoConta");

			BigDecimal proximoNumero = XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody().getChild("cheque"),
					"proximoNumero");

			boolean gerarCopia = XMLUtils.getContentChildAsBoolean(ctx.getRequestBody().getChild("cheque"),
					"gerarCopia");
			boolean isVisualizar = XMLUtils.getContentChildAsBoolean(ctx.getRequestBody().getChild("cheque"),
					"visualizar");

			ImpressaoChequeHelper helper = new ImpressaoChequeHelper(jdbc, dwfFacade, ctx, codigoConta);

			Collection<Cheque> cheques = helper.groupMovimentosBancariosIntoCheques();

			helper.numerarCheques(cheques, proximoNumero, false);

			String chave = null;
			if (helper.imprimirChequeComoTextoPlano()) {
				chave = putTextIntoSession(helper.buildChequesTextPlain(cheques), ctx);
			} else if (isVisualizar) {

				byte[] chequePdf = helper.buildChequePDF(cheques);
				chave = putPdfIntoSession(chequePdf, ctx);
			} else {
				chequeJasperPrint = helper.buildChequeJasperPrint(cheques);
				chave = putChequeIntoSession(chequeJasperPrint, ctx);
			}
			XMLUtils.addContentElement(ctx.getBodyElement(), "chave", chave);

			if (gerarCopia) {
				byte[] copiaPdf = helper.buildCopiaMovimentoBancarioPDF(cheques);
				String chaveCopia = putPdfIntoSession(copiaPdf, ctx);

				XMLUtils.addContentElement(ctx.getBodyElement(), "chaveCopia", chaveCopia);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void alteracaoAutomatica(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element alteracaoAutomatica = ctx.getRequestBody().getChild("alteracaoAutomatica");
			Element campos = alteracaoAutomatica.getChild("campos");

			String marcacaoCheque = XMLUtils.getContentChildAsString(campos, "TIPMARCCHEQ");
			BigDecimal codigoBanco = XMLUtils.getContentChildAsBigDecimal(campos, "CODBCO");
			BigDecimal codigoConta = XMLUtils.getContentChildAsBigDecimal(campos, "CODCTABCOINT");

			@SuppressWarnings("unchecked")
			List<Element> listaNufin = alteracaoAutomatica.getChildren("titulo");
			for (Element nufinElement : listaNufin) {
				BigDecimal nufin = XMLUtils.getContentAsBigDecimal(nufinElement);
				PersistentLocalEntity financeiroEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", nufin);
				DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

				if (!StringUtils.isEmpty(marcacaoCheque)) {
					if (financeiroVO.asInt("RECDESP") == RECEITA
							&& !AGRUPAR_NOMINAL_FORNECEDOR.equals(marcacaoCheque) && !SEM_CHEQUE
								.equals(marcacaoCheque)) {
						throw (IllegalArgumentException) SKError
								.registry(
										TSLevel.ERROR,
										"FIN_E00311",
										new IllegalArgumentException(
												"Títulos de receita somente podem ser marcados com a opção 'Agrupar nominal ao fornecedor' ou 'Sem Emitir Cheque'."));
					} else {
						financeiroVO.setProperty("TIPMARCCHEQ", marcacaoCheque);
					}
				}
				if (codigoBanco != null) {
					financeiroVO.setProperty("CODBCO", codigoBanco);
				}
				if (codigoConta != null) {
					financeiroVO.setProperty("CODCTABCOINT", codigoConta);
				}
				financeiroEntity.setValueObject((EntityVO) financeiroVO);
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.ctx);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getImpressaoChequeMovBancario(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		JasperPrint chequeJasperPrint = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			BigDecimal codigoConta = XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody().getChild("cheque"),
					"codigoConta");
			BigDecimal numeroPrimeiroCheque = XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody()
					.getChild("cheque"), "proximoNumero");
			boolean gerarCopia = XMLUtils.getContentChildAsBoolean(ctx.getRequestBody().getChild("cheque"),
					"gerarCopia");
			boolean gravarNumeracao = XMLUtils.getContentChildAsBoolean(ctx.getRequestBody().getChild("cheque"),
					"gravarNumeracao");

			ImpressaoChequeHelper helper = new ImpressaoChequeHelper(jdbc, dwfFacade, ctx, codigoConta);

			Collection<Cheque> cheques = helper.groupMovimentosBancariosIntoCheques();

			BigDecimal numeroUltimoCheque = helper.numerarCheques(cheques, numeroPrimeiroCheque, gravarNumeracao);

			if (gravarNumeracao) {
				for (Cheque cheque : cheques) {

					BigDecimal nossoNumero = BigDecimalUtil.valueOf((String) cheque.getAttributes().get(
							"NUMERO_CHEQUE"));

					Collection<PersistentLocalEntity> movBancarioEntityColl = cheque.getMovBancariaColl();
					for (PersistentLocalEntity movBancarioEntity : movBancarioEntityColl) {
						DynamicVO movBancarioVO = (DynamicVO) movBancarioEntity.getValueObject();
						movBancarioVO.setProperty("NUMDOC", nossoNumero);
						movBancarioEntity.setValueObject((EntityVO) movBancarioVO);
					}
				}
			}
			String chave = null;
			if (helper.imprimirChequeComoTextoPlano()) {
				chave = putChequeIntoSession(helper.buildChequesTextPlain(cheques), ctx);
			} else {
				chequeJasperPrint = helper.buildChequeJasperPrint(cheques);
				chave = putChequeIntoSession(chequeJasperPrint, ctx);
			}

			XMLUtils.addContentElement(ctx.getBodyElement(), "chave", chave);

			if (gerarCopia) {
				JasperPrint copiaJasperPrint = helper.buildCopiaMovimentoBancarioJasperPrint(cheques);
				String chaveCopia = putChequeIntoSession(copiaJasperPrint, ctx);

				XMLUtils.addContentElement(ctx.getBodyElement(), "chaveCopia", chaveCopia);
			}

			if (gravarNumeracao) {
				XMLUtils.addContentElement(ctx.getBodyElement(), "numeroUltimoCheque", numeroUltimoCheque);
			} else {
				XMLUtils.addContentElement(ctx.getBodyElement(), "numeroUltimoCheque", numeroPrimeiroCheque);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.ctx);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void reimprimirCheques(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JasperPrint jasperPrint = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametrosImpressaoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametrosImpressao");

			Element intervalo = XMLUtils.getRequiredChild(parametrosImpressaoElem, "intervaloNossoNumero");

			BigDecimal nossoNumeroInicial = XMLUtils.getRequiredContentChildAsBigDecimal(intervalo,
					"nossoNumeroInicial");
			BigDecimal nossoNumeroFinal = XMLUtils
					.getRequiredContentChildAsBigDecimal(intervalo, "nossoNumeroFinal");
			String spsPrinteUri = getPrinterUri(parametrosImpressaoElem);

			if (nossoNumeroInicial.intValue() > nossoNumeroFinal.intValue()) {
				throw (IllegalArgumentException) SKError
						.registry(
								TSLevel.ERROR,
								"FIN_E00312",
								new IllegalArgumentException(
										"Nosso número inicial deve ser menor que nosso número final!"));
			}
			BigDecimal recDesp = XMLUtils.getAttributeAsBigDecimalOrZero(parametrosImpressaoElem, "recDesp");
			if (recDesp.compareTo(BigDecimal.ZERO) != 0) {
				JapeSession.putProperty("recdesp.impressao.cheque", recDesp);
			}

			ParametrosImpressao parametrosImpressao = new ParametrosImpressao(parametrosImpressaoElem);

			ImpressaoChequeHelper helper = new ImpressaoChequeHelper(jdbc, dwfFacade, ctx,
					parametrosImpressao.codigoConta);
			Collection<Cheque> chequesCollection = helper.getChequesReimpressaoNoIntervalo(parametrosImpressao,
					nossoNumeroInicial, nossoNumeroFinal);

			if (!chequesCollection.isEmpty()) {

				Object cheques2Print = null;
				DocTaste docTaste = null;
				if (helper.imprimirChequeComoTextoPlano()) {
					cheques2Print = helper.buildChequesTextPlain(chequesCollection);
					docTaste = DocTaste.TEXT;
				} else {
					jasperPrint = helper.buildChequeJasperPrint(chequesCollection);
					cheques2Print = jasperPrint;
					docTaste = DocTaste.JASPER;
				}

				if (spsPrinteUri == null) {
					String chave = putChequeIntoSession(cheques2Print, ctx);
					Element chaveElement = new Element("chave");
					XMLUtils.setAttibuteValue(chaveElement, "valor", chave);
					ctx.getBodyElement().addContent(chaveElement);
				} else {
					AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

					byte[] bytes = null;

					if (docTaste == DocTaste.TEXT) {
						String charsetImpressora = MGECoreParameter
								.getParameterAsString("fin.processamento.impressao.cheque.charset");
						if (StringUtils.isNotEmpty(charsetImpressora)) {
							charsetImpressora = StringUtils.trim(charsetImpressora);
							bytes = ((String) cheques2Print).getBytes(charsetImpressora);
						} else {
							bytes = ((String) cheques2Print).getBytes("iso8859-1");
						}
					} else {
						bytes = (byte[]) PrintConversionService.getInstance().convert(cheques2Print, byte[].class);
					}

					String nrosCheques = nossoNumeroInicial.toString();
					if (nossoNumeroInicial.intValue() != nossoNumeroFinal.intValue()) {
						nrosCheques += " - " + nossoNumeroFinal.toString();
					}

					StringBuilder jobDescription = new StringBuilder("Cheques ").append(nrosCheques);

					PrintInfo printInfo = new PrintInfo(bytes, docTaste, DocType.CHEQUE, IMPRESSORA_CHEQUE,
							jobDescription.toString(), 1, auth.getUserID(), auth.getName(), auth.getCodParc(),
							nrosCheques);
					printInfo.setPrinterUri(spsPrinteUri);
					if (!PrintManager.getInstance().print(printInfo)) {
						StringBuilder msg = new StringBuilder();
						msg.append("Impressão não foi executada: ");
						msg.append(jobDescription);
						msg.append("\nVerifique as tarefas no servidor de impressão (SPS) e o status das impressoras.");
						XMLUtils.addContentElement(ctx.getBodyElement(), "naoImprimiu", msg.toString());
					}
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void removeChequeFromSession(ServiceContext ctx) throws MGEModelException {
		try {
			Element chaves = XMLUtils.getRequiredChild(ctx.getRequestBody(), "chaves");
			String chaveCheque = XMLUtils.getRequiredContentChildAsString(chaves, "chaveCheque");
			String chaveCopia = XMLUtils.getContentChildAsString(chaves, "chaveCopia");
			HttpSession session = ctx.getHttpRequest().getSession();
			session.removeAttribute(chaveCheque);
			if (!StringUtils.isEmpty(chaveCopia)) {
				session.removeAttribute(chaveCopia);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Cria uma chave de sessão e coloca o pdf.
	 *
	 */
	private String putPdfIntoSession(byte[] pdf, ServiceContext ctx) throws IOException {
		HttpSession session = MGESession.getSessaoPai((HttpSession) ctx.getHttpRequest().getSession());
		String chave = "cheque_" + UIDGenerator.getNextID();
		SessionFile sessionFile = SessionFile.createSessionFile("cheque.pdf", "application/pdf", pdf);
		try {
			sessionFile.setCanSendViaEmail(true);
			TempFileUtil.addFile(chave, sessionFile);
		} catch (Exception localException) {
		}
		session.setAttribute(chave, sessionFile);
		return chave;
	}

	/**
	 * Coloca um texto em um objeto em sessão.
	 *
	 */
	private String putTextIntoSession(String text, ServiceContext ctx) throws IOException {
		HttpSession session = MGESession.getSessaoPai((HttpSession) ctx.getHttpRequest().getSession());
		String chave = "cheque_" + UIDGenerator.getNextID();

		String charsetImpressora = null;
		try {
			charsetImpressora = MGECoreParameter.getParameterAsString("fin.processamento.impressao.cheque.charset");
		} catch (Exception e) {
		}

		byte[] bytes = null;
		if (StringUtils.isNotEmpty(charsetImpressora)) {
			charsetImpressora = StringUtils.trim(charsetImpressora);
			bytes = text.getBytes(charsetImpressora);
		} else {
			bytes = text.getBytes("iso8859-1");
		}

		session.setAttribute(chave, SessionFile.createSessionFile("cheque.txt", "text/plain", bytes));
		return chave;
	}

	private String putChequeIntoSession(Object chequeObj, ServiceContext ctx) throws Exception {
		String chave = "cheque_" + UIDGenerator.getNextID();
		SessionFile sessionFile = SessionFile.createSessionFile(chave, "application/octet-stream",
				ObjectSerializer.serializeObject(chequeObj).getBytes());
		TempFileUtil.addFile(chave, sessionFile);
		return chave;
	}

	private String putChequeIntoSessionFile(byte[] chequeObj, String mimeType, ServiceContext ctx) throws IOException {
		HttpSession session = ctx.getHttpRequest().getSession();
		String chave = "cheque_" + UIDGenerator.getNextID();
		SessionFile sessionFile = SessionFile.createSessionFile(chave, mimeType, chequeObj);
		session.setAttribute(chave, sessionFile);
		return chave;
	}

	private String getPrinterUri(Element parametrosImpressaoElem) throws Exception {
		String spsPrinterUri = XMLUtils.getContentChildAsString(parametrosImpressaoElem, "spsPrinterUri");
		if (spsPrinterUri == null) {
			Element send2SPSElem = XMLUtils.getChild(parametrosImpressaoElem, "send2SPS");
			Element impressoraChequeElem = XMLUtils.getChild(send2SPSElem, "impressoraCheque");
			spsPrinterUri = XMLUtils.getContentChildAsString(impressoraChequeElem, "printerUri");
		}
		return spsPrinterUri;
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}
}
