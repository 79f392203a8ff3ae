/*
 * Sends one collection e-mail per partner package of titles as a step of a billing rule.
 * executaTarefaRegua loads the e-mail template once, then processaPacote handles each title of a
 * package in its own transaction. For each title it gathers boleto PDFs, related invoice PDFs or
 * XMLs and formatted reports into one shared attachment list, and records success or failure in
 * the summary. Afterwards enviaEmail builds the recipients, SMTP account, subject and body from
 * the template, and queues the message only when the processed environment reports at least one
 * title. The notasAnexadas set is never cleared, so within one event instance each invoice is
 * attached at most once across all packages.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.BoletoHelper.ConfiguracaoBoleto;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.util.AgendamentoRelatorioHelper;
import br.com.meldaria.modelcore.util.email.FilaMsgUtil;
import br.com.meldaria.modelcore.util.email.FilaMsgUtil.Anexo;
import br.com.meldaria.modelcore.util.email.FilaMsgUtil.Email;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

public class EventoEmail extends EventoCobranca {

    /**
     * When true and the first title's partner has an e-mail, that address becomes the only direct
     * recipient, and the configured and contact addresses move to copy.
     */
    private boolean enviarParceiro;

    private boolean enviarContatoParceiro;

    /**
     * Adds each title's seller e-mail to the copy list of its package.
     */
    private boolean colocarVendedorCopia;

    private boolean anexarBoleto;

    /**
     * Checked before usaContaSMTPModelo, so the company's SMTP account wins when both flags are
     * set.
     */
    private boolean usaContaSMTPEmpresa;

    private boolean usaContaSMTPModelo;

    private boolean usaAssuntoModelo;

    private boolean usarResponderPara;

    private String assunto;

    private BigDecimal codUsuRemet;

    private BigDecimal modeloEmail;

    /**
     * enviaEmail overwrites this when either SMTP flag is set, so later packages see the value
     * resolved for an earlier one.
     */
    private BigDecimal contaSMTP;

    /**
     * A null value disables report attachments; otherwise it is sent to the report service as
     * nuRfe.
     */
    private BigDecimal relatorioFormatado;

    /**
     * Holds one of the NotasRelacionadas constants.
     */
    private int anexarnotasRelacionadas;

    /**
     * Must be set before sending, because getDestinatarios adds every one of these addresses to
     * each package's recipients.
     */
    private Collection<String> emails;

    /**
     * Invoice numbers already attached by anexarNota; they are added before generation and shared
     * by every package of this instance.
     */
    private HashSet<BigDecimal> notasAnexadas = new HashSet<>();

    /**
     * When false, each package gets a single report covering all of its titles, generated while
     * the last title is processed.
     */
    private boolean usarUmRelatorioPorTitulo = true;

    private boolean filtroPersonalizado;

    @Override
    public boolean isFiltroPersonalizado() {
	return filtroPersonalizado;
    }

    @Override
    public void setFiltroPersonalizado(boolean filtroPersonalizado) {
	this.filtroPersonalizado = filtroPersonalizado;
    }

    public boolean isEnviarParceiro() {
	return enviarParceiro;
    }

    public void setEnviarParceiro(boolean enviarParceiro) {
	this.enviarParceiro = enviarParceiro;
    }

    public boolean isEnviarContatoParceiro() {
	return enviarContatoParceiro;
    }

    public void setEnviarContatoParceiro(boolean enviarContatoParceiro) {
	this.enviarContatoParceiro = enviarContatoParceiro;
    }

    public boolean isColocarVendedorCopia() {
	return colocarVendedorCopia;
    }

    public void setColocarVendedorCopia(boolean colocarVendedorCopia) {
	this.colocarVendedorCopia = colocarVendedorCopia;
    }

    public boolean isAnexarBoleto() {
	return anexarBoleto;
    }

    public void setAnexarBoleto(boolean anexarBoleto) {
	this.anexarBoleto = anexarBoleto;
    }

    public boolean isUsaContaSMTPModelo() {
	return usaContaSMTPModelo;
    }

    public void setUsaContaSMTPModelo(boolean usaContaSMTPModelo) {
	this.usaContaSMTPModelo = usaContaSMTPModelo;
    }

    public boolean isUsaContaSMTPEmpresa() {
	return usaContaSMTPEmpresa;
    }

    public void setUsaContaSMTPEmpresa(boolean usaContaSMTPEmpresa) {
	this.usaContaSMTPEmpresa = usaContaSMTPEmpresa;
    }

    public boolean isUsaAssuntoModelo() {
	return usaAssuntoModelo;
    }

    public void setUsaAssuntoModelo(boolean usaAssuntoModelo) {
	this.usaAssuntoModelo = usaAssuntoModelo;
    }

    public boolean isUsarResponderPara() {
	return usarResponderPara;
    }

    public void setUsarResponderPara(boolean usarResponderPara) {
	this.usarResponderPara = usarResponderPara;
    }

    public BigDecimal getCodUsuRemet() {
	return codUsuRemet;
    }

    public void setCodUsuRemet(BigDecimal codUsuRemet) {
	this.codUsuRemet = codUsuRemet;
    }

    public String getAssunto() {
	return assunto;
    }

    public void setAssunto(String assunto) {
	this.assunto = assunto;
    }

    public BigDecimal getModeloEmail() {
	return modeloEmail;
    }

    public void setModeloEmail(BigDecimal modeloEmail) {
	this.modeloEmail = modeloEmail;
    }

    public BigDecimal getContaSMTP() {
	return contaSMTP;
    }

    public void setContaSMTP(BigDecimal contaSMTP) {
	this.contaSMTP = contaSMTP;
    }

    public BigDecimal getRelatorioFormatado() {
	return relatorioFormatado;
    }

    public void setRelatorioFormatado(BigDecimal relatorioFormatado) {
	this.relatorioFormatado = relatorioFormatado;
    }

    public int getAnexarnotasRelacionadas() {
	return anexarnotasRelacionadas;
    }

    public void setAnexarnotasRelacionadas(int anexarnotasRelacionadas) {
	this.anexarnotasRelacionadas = anexarnotasRelacionadas;
    }

    public Collection<String> getEmails() {
	return emails;
    }

    public void setEmails(Collection<String> emails) {
	this.emails = emails;
    }

    public boolean isUsarUmRelatorioPorTitulo() {
	return usarUmRelatorioPorTitulo;
    }

    public void setUsarUmRelatorioPorTitulo(boolean usarUmRelatorioPorTitulo) {
	this.usarUmRelatorioPorTitulo = usarUmRelatorioPorTitulo;
    }

    /**
     * Builds a fresh set from the configured addresses plus each non-null contact e-mail of the
     * partner when enviarContatoParceiro is set; the set drops addresses that repeat.
     */
    private Collection<String> getDestinatarios(JdbcWrapper jdbc, BigDecimal codParc) throws Exception {
	HashSet<String> destPacote = new HashSet<String>();
	destPacote.addAll(emails);

	if (enviarContatoParceiro) {
	    // inclui os e-mails dos contatos do parceiro
	    Collection<ContatoParceiro> contatos = getContatoParceiro(jdbc, codParc);

	    if (contatos != null) {
		for (ContatoParceiro contatoParceiro : contatos) {
		    if (contatoParceiro.email != null) {
			destPacote.add(contatoParceiro.email);
		    }
		}
	    }
	}

	return destPacote;
    }

    @Override
    public void executaTarefaRegua(ResumoExecReguaCobranca resumo, EntityFacade dwfFacade) throws Exception {
	// Fetched once and reused for every package, so a missing template aborts the run before any
	// package is touched.
	DynamicVO modeloEmailVO = getModeloEmailVo(dwfFacade);

	Map<String, Collection<FinanceiroCobranca>> pacotes = getPkgTitulos();

	// Each key maps to a partner code through getCodParcFromKey, and each key produces one e-mail.
	for (String chave : pacotes.keySet()) {
	    BigDecimal codParc = getCodParcFromKey(chave);
	    processaPacote(dwfFacade, resumo, codParc, pacotes.get(chave), modeloEmailVO);
	}
    }

    /**
     * Attachment failures are isolated per title, but a failure to send marks every title of the
     * package as failed.
     */
    private void processaPacote(final EntityFacade dwfFacade, final ResumoExecReguaCobranca resumo, BigDecimal codParc, Collection<FinanceiroCobranca> titulos, DynamicVO modeloEmailVO) throws Exception {
	HashSet<String> destCopia = new HashSet<String>();

	Collection<Anexo> todosAnexos = new ArrayList<FilaMsgUtil.Anexo>();
	// Accumulates the titles seen so far, so that on the last iteration the whole package can be
	// passed to one report.
	Collection<FinanceiroCobranca> titulosPorRelatorio = new ArrayList<>();

	for (final Iterator<FinanceiroCobranca> it = titulos.iterator(); it.hasNext();) {
	    final FinanceiroCobranca titulo = it.next();
	    titulosPorRelatorio.add(titulo);

	    // Clears per-title state in the summary before the next title's results are recorded.
	    resumo.resetTitulo();

	    if (colocarVendedorCopia) {
		destCopia.add(titulo.asString("Vendedor.EMAIL"));
	    }

	    // cada título é processado em sua própria transação
	    JapeSession.getCurrentSession().getTopMostHandle().execWithTX(new TXBlock() {

		public void doWithTx() throws Exception {
		    JdbcWrapper jdbc = null;

		    try {
			// Kept per title, so a title that throws contributes no attachments; the shared list
			// is extended only after all its steps succeed.
			Collection<Anexo> anexosTitulo = new ArrayList<FilaMsgUtil.Anexo>();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			if (anexarBoleto) {
			    anexaBoletos(titulo, anexosTitulo);
			    resumo.registraBoleto();
			}

			if (anexarnotasRelacionadas != NotasRelacionadas.NAO_ANEXAR) {

			    anexarNota(jdbc, anexosTitulo, titulo.getNotas());
			    resumo.registraAnexoNotas();
			}

			if (relatorioFormatado != null) {
			    if (usarUmRelatorioPorTitulo) {
				anexarRelatorioFormatado(jdbc, dwfFacade, anexosTitulo, titulo);
				resumo.registraRelatorioFormatado();
			    } else if (!it.hasNext()) {
				anexarRelatorioFormatado(jdbc, dwfFacade, anexosTitulo, titulosPorRelatorio);
				resumo.registraRelatorioFormatado();
			    }
			}

			BigDecimal nuFin = titulo.asBigDecimal("NUFIN");
			resumo.addSucesso(nuFin);

			// For a grouped title, every member NUFIN other than the main one gets a success entry
			// whose message refers to the main NUFIN; the compareTo check keeps the main one from
			// being added twice.
			if (titulo.isAgrupado()) {
			    for (BigDecimal n : titulo.getTitulosAgrupados()) {
				if (n.compareTo(nuFin) != 0) {
				    resumo.addSucesso(n, i18n("tituloagrupadounico", nuFin));
				}
			    }
			}

			todosAnexos.addAll(anexosTitulo);

		    } catch (Exception e) {
			e.printStackTrace();
			resumo.addFalha(titulo.asBigDecimal("NUFIN"), ResumoExecReguaCobranca.formataMensagem(e, i18n("erroprocessartitulo")));
		    } finally {
			JdbcWrapper.closeSession(jdbc);
		    }
		}
	    });
	}

	// Runs after every title has been processed and before the e-mail is built.
	resumo.setUpdateMensagemResumo();

	try {
	    enviaEmail(dwfFacade, resumo, codParc, titulos, modeloEmailVO, destCopia, todosAnexos);
	} catch (Exception t) {
	    t.printStackTrace();
	    // Marks all titles of the package as failed, including those already recorded as
	    // successes.
	    resumo.addFalhaAll(titulos, ResumoExecReguaCobranca.formataMensagem(t, i18n("erroenviaremail")));
	}
    }

    /**
     * The first title supplies the partner e-mail and the company SMTP account, so titulos must be
     * non-empty; iterator().next() throws on an empty collection.
     */
    public void enviaEmail(final EntityFacade dwfFacade, ResumoExecReguaCobranca resumo, BigDecimal codParc, Collection<FinanceiroCobranca> titulos, DynamicVO modeloEmailVO, HashSet<String> destCopia, final Collection<Anexo> todosAnexos) throws Exception {
	JdbcWrapper jdbc = null;

	try {
	    jdbc = dwfFacade.getJdbcWrapper();
	    jdbc.openSession();

	    FinanceiroCobranca cobranca = titulos.iterator().next();

	    String emailParceiro = enviarParceiro ? cobranca.asString("Parceiro.EMAIL") : null;

	    Collection<String> destPacote = new HashSet<String>();

	    final Email em = new Email();

	    em.addAll(todosAnexos);

	    // Example: with enviarParceiro set and a partner e-mail present, To holds only the
	    // partner, and Cc holds the configured addresses, the contacts and the sellers. Otherwise
	    // To holds the configured addresses and the contacts.
	    if (emailParceiro != null) {
		destPacote.add(emailParceiro);
		destCopia.addAll(getDestinatarios(jdbc, codParc));
	    } else {
		destPacote = getDestinatarios(jdbc, codParc);
	    }

	    em.setDestinatarios(StringUtils.joinArray(destPacote.toArray(), ",", true));
	    em.setMensagemUnica(true);

	    if (usaContaSMTPEmpresa) {
		contaSMTP = cobranca.asDymamicVO("Empresa").asBigDecimal("EmpresaFinanceiro.CODSMTP");
	    } else if (usaContaSMTPModelo) {
		contaSMTP = modeloEmailVO.asBigDecimal("CODSMTP");
	    }

	    em.setContaSMTP(contaSMTP);

	    // The template body is placed inside the HTML wrapper, and compileListaTitulos returns a
	    // map whose __PROCESSEDMSG entry is the body used below.
	    Map<String, String> camposLista = compileListaTitulos(wrapMessage(new String(modeloEmailVO.asClob("CONTEUDO"))));

	    EnvironmentProcessor enviroment = buildEnvironmentProcessor(resumo, camposLista, titulos, true);

	    // Subject and body both go through the same environment, so the template's variables are
	    // resolved in both.
	    em.setAssunto(textPlainProcessor(usaAssuntoModelo ? modeloEmailVO.asString("ASSUNTO") : assunto, enviroment));
	    em.setMensagem(textPlainProcessor(camposLista.get("__PROCESSEDMSG"), enviroment));

	    em.setCodUsuRemet(usarResponderPara ? modeloEmailVO.asBigDecimal("CODUSUREMET") : codUsuRemet);

	    if (destCopia != null) {
		em.setDestinatariosCopia(StringUtils.joinArray(destCopia.toArray(), ",", true));
	    }

	    // When QTD_TITULOS is missing or zero nothing is queued, but the summary still gets the
	    // queued-e-mail message below.
	    if (enviroment.getVariables() != null && enviroment.getVariables().containsKey("QTD_TITULOS") && (Integer) enviroment.getVariables().get("QTD_TITULOS") > 0) {

		// Queues the message in its own transaction, separate from the per-title transactions.
		JapeSession.getCurrentSession().getTopMostHandle().execWithTX(new TXBlock() {

		    @Override
		    public void doWithTx() throws Exception {
			FilaMsgUtil.enviaEmail(dwfFacade, em);
		    }
		});

	    }

	    resumo.appendMensagem(i18n("emailEncaminhadoFila") + ": " + StringUtils.getCollectionCommaSeparated(getEmails()));

	} finally {
	    JdbcWrapper.closeSession(jdbc);
	}

    }

    /**
     * Looks up ModeloEmail by the modeloEmail key. A FinderException becomes a registered
     * FIN_E00175 IllegalStateException that keeps the lookup error as its cause.
     */
    public DynamicVO getModeloEmailVo(EntityFacade dwfFacade) throws Exception {
	DynamicVO modeloEmailVO = null;

	try {
	    modeloEmailVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ModeloEmail", new Object[] { modeloEmail });
	} catch (FinderException e) {
	    IllegalStateException ise = (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00175", new IllegalStateException(i18n("modeloemailnaoexiste", modeloEmail)));
	    ise.initCause(e);
	    throw ise;
	}
	return modeloEmailVO;
    }

    /**
     * A grouped title yields one boleto covering all of its grouped financial numbers; reprinting
     * is enabled and no new boleto number is generated.
     */
    private void anexaBoletos(FinanceiroCobranca titulo, Collection<Anexo> anexos) throws Exception {
	ArrayList<BigDecimal> financeirosSelecionados = new ArrayList<BigDecimal>();

	if (titulo.isAgrupado()) {
	    financeirosSelecionados.addAll(titulo.getTitulosAgrupados());
	} else {
	    financeirosSelecionados.add(titulo.asBigDecimal("NUFIN"));
	}

	ConfiguracaoBoleto conf = new ConfiguracaoBoleto();
	conf.setGerarNumeroBoleto(false);
	conf.setAgrupamentoBoleto(5);
	conf.setTipoSaidaBoleto(1);
	conf.setFinanceirosSelecionados(financeirosSelecionados);
	conf.setReimprimirBoleta(true);

	BoletoHelper helper = new BoletoHelper();
	helper.gerarBoleto(conf, false, false);

	// Every title's boleto is named boleto.pdf, so an e-mail can carry several attachments with
	// the same name.
	anexos.add(new Anexo(new ByteArrayInputStream(helper.getBoletosPDF()), "boleto.pdf",
		"application/PDF"));
    }

    /**
     * Reads the EmailHtmlTemplate.html resource beside this class with the platform's default
     * charset, joining its lines with no separators, and replaces each {{mensagem}} with the body.
     */
    private String wrapMessage(String body) throws Exception {
	StringBuffer buf = new StringBuffer();
	BufferedReader reader = null;

	try {
	    reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("EmailHtmlTemplate.html")));

	    String line;
	    while ((line = reader.readLine()) != null) {
		buf.append(line);
	    }
	} finally {
	    if (reader != null) {
		reader.close();
	    }
	}

	return buf.toString().replace("{{mensagem}}", body);
    }

    /**
     * Wraps a single title as a one-element list, so the shared overload serves both the per-title
     * and the per-package modes.
     */
    private void anexarRelatorioFormatado(JdbcWrapper jdbc, EntityFacade dwfFacade, Collection<Anexo> anexosTitulo, FinanceiroCobranca titulo) throws Exception {
	anexarRelatorioFormatado(jdbc, dwfFacade, anexosTitulo, Arrays.asList(titulo));
    }

    /**
     * Fills each report parameter by name: CODREGUA, CODEVENTO and DIAEXEC come from the event,
     * and LISTANUFIN becomes a list such as "101,102,103" built from the titles. Any other name
     * reads the same-named field of the first title.
     */
    private void anexarRelatorioFormatado(JdbcWrapper jdbc, EntityFacade dwfFacade, Collection<Anexo> anexosTitulo, Collection<FinanceiroCobranca> titulos) throws Exception {
	File sourceFile = null;
	try {
	    Element parametros = AgendamentoRelatorioHelper.getParameterList(relatorioFormatado, dwfFacade, jdbc);

	    // In per-package mode this is the first title of the package, so non-list parameters
	    // reflect that title only.
	    FinanceiroCobranca titulo = titulos.iterator().next();
	    Map<String, Object> params = new HashMap<String, Object>();

	    for (Iterator<Element> it = (Iterator<Element>) parametros.getChildren("parametro").iterator(); it.hasNext();) {
		Element param = it.next();
		String nome = XMLUtils.getAttributeAsString(param, "nome");
		XMLUtils.getAttributeAsString(param, "classe");

		Object field = null;

		if ("CODREGUA".equals(nome)) {
		    field = getCodRegua();
		} else if ("CODEVENTO".equals(nome)) {
		    field = getCodEvento();
		} else if ("DIAEXEC".equals(nome)) {
		    field = getDiaExecucao();
		} else if ("LISTANUFIN".equals(nome)) {
		    StringBuilder sb = new StringBuilder();
		    for (java.util.Iterator<FinanceiroCobranca> itFin = titulos.iterator(); itFin.hasNext();) {
			FinanceiroCobranca fin = (FinanceiroCobranca) itFin.next();
			sb.append(fin.getCampo("NUFIN"));
			if (itFin.hasNext()) {
			    sb.append(",");
			}
		    }

		    field = sb.toString();
		} else {
		    field = titulo.getCampo(nome);
		}

		params.put(nome, field);
	    }

	    // The attachment name is the report's descricao attribute with .pdf appended.
	    String nomeArquivo = XMLUtils.getAttributeAsString(parametros, "descricao") + ".pdf";

	    PlatformService servicoRelatorio = PlatformServiceFactory.getInstance().lookupService("@core:relatorio.formatado.platform.service");
	    servicoRelatorio.set("nuRfe", relatorioFormatado);
	    servicoRelatorio.set("parametros", params);
	    // The report service writes into this temporary file, which the finally block deletes
	    // whether or not rendering succeeded.
	    sourceFile = new File(SessionFile.getTempViewerFileDir(), nomeArquivo);
	    servicoRelatorio.set("sourceFile", sourceFile);
	    servicoRelatorio.execute();

	    anexosTitulo.add(new Anexo(new FileInputStream(sourceFile), nomeArquivo, "application/pdf"));
	} catch (Exception e) {
	    // Any failure is reported as FIN_E00176 and includes the report key and the first
	    // non-empty message of the cause chain.
	    IllegalStateException ise = (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00176", new IllegalStateException(i18n("erroAnexarRelatorio") + relatorioFormatado + ",\n" + ExceptionNavigator.getFirstNotEmptyMessage(e)));
	    ise.initCause(e);
	    throw ise;
	} finally {
	    if (sourceFile != null && sourceFile.exists()) {
		sourceFile.delete();
	    }
	}
    }

    /**
     * Values for anexarnotasRelacionadas; AMBOS turns on both the PDF and the XML attachments.
     */
    private interface NotasRelacionadas {
	int NAO_ANEXAR = 0;
	int PDF = 1;
	int XML = 2;
	int AMBOS = 3;
    }

    /**
     * Does nothing for an empty collection; null note numbers and notes already in notasAnexadas
     * are skipped.
     */
    private void anexarNota(JdbcWrapper jdbc, Collection<Anexo> anexos, Collection<BigDecimal> notas) throws Exception {
	if (!notas.isEmpty()) {
	    NativeSql queryXML = null;

	    boolean geraPdf = anexarnotasRelacionadas == NotasRelacionadas.PDF || anexarnotasRelacionadas == NotasRelacionadas.AMBOS;
	    boolean anexaXML = anexarnotasRelacionadas == NotasRelacionadas.XML || anexarnotasRelacionadas == NotasRelacionadas.AMBOS;

	    if (anexaXML) {
		// Prepared once with statement reuse and run again for each note with a new NUNOTA.
		queryXML = new NativeSql(jdbc);
		queryXML.appendSql("SELECT XML, CHAVENFE FROM TGFNFE WHERE NUNOTA = :NUNOTA");
		queryXML.setReuseStatements(true);
	    }

	    try {
	    for (BigDecimal nuNota : notas) {
		if (nuNota != null && !notasAnexadas.contains(nuNota)) {
		    notasAnexadas.add(nuNota);

		    if (geraPdf) {
			ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
			impressaoNotaHelpper.inicializaNota(nuNota);
			// Each returned VO gives a JasperPrint, either held directly or deserialized from its
			// CONTEUDO blob, and is exported as danfe.pdf.
			Collection<DynamicVO> anexosVO = impressaoNotaHelpper.gerarJasperPrintAnexo(0);

			for (DynamicVO vo : anexosVO) {
			    JasperPrint jp = null;

			    if (vo.containsProperty("JASPERPRINT")) {
				jp = (JasperPrint) vo.getProperty("JASPERPRINT");
			    } else {
				jp = (JasperPrint) (new ObjectInputStream(new ByteArrayInputStream(vo.asBlob("CONTEUDO")))).readObject();
			    }

			    anexos.add(new Anexo(new ByteArrayInputStream(JasperExportManager.exportReportToPdf(jp)), "danfe.pdf", "application/PDF"));
			}
		    }

		    if (anexaXML) {
			new ByteArrayOutputStream();
			queryXML.setNamedParameter("NUNOTA", nuNota);
			ResultSet rs = queryXML.executeQuery();
			try {
			// Only the first matching row is used; a note with no TGFNFE row gets no XML
			// attachment.
			if (rs.next()) {
			    String xml = StringUtils.getClobFromStream(rs, "XML", 2048);
			    // The XML text is turned into bytes with the platform's default charset and named
			    // after the CHAVENFE key.
			    anexos.add(new Anexo(new ByteArrayInputStream(xml.getBytes()), "NF_" + rs.getString("CHAVENFE") + ".xml", "application/xml"));
			}
			} finally {
			rs.close();
			}
		    }
		}
	    }
	    } finally {
	    // Runs in finally and also when queryXML is null because XML was not requested.
	    NativeSql.releaseResources(queryXML);
	    }
	}
    }
}
