/*
 * Produces the financial management report and leaves the PDF or XLS file in the user's session.
 * relatorio drives the run: carregarParametroSRelatorio turns the request XML into a Parametros
 * object and prepares the reused statements. montarDataSets loads title rows, and optionally
 * requisition and production rows, into a DataSetVirtual, splits them by apportionment, adds
 * special-nature rows, then drops zero rows, sorts and groups synthetic forms by code level.
 * buildRelatorio reads or compiles the template, caching compiled files in the context's temp
 * folder, and fills it. Parametros carries options, filters, caches and data sets between these
 * steps.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.MGEUtils;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JExcelApiExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporter;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.SQLUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.resources.QueryLoader;
import com.meldaria.util.Pair;
import java.sql.DatabaseMetaData;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.Arrays;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import java.util.regex.Matcher;

/**
 * Builds the financial management report and makes the generated file
 * available in the user's session.
 */
public class RelatorioGerencialFinanceiroHelper {

    private static final String PARAMETROS_RELATORIO_GERENCIAL_FINANCEIRO = "paramsRelGerFin";

    /**
     * Cache names for compiled reports. They are upper-cased because buildRelatorio keys the
     * reports it reads back from the temp folder by the upper-cased file name, and it saves newly
     * compiled ones under these same names.
     */
    private static final String JR_ANA_NAT_CR_SALDO = "AnaliticoNatCrSaldo.jasperReport".toUpperCase();

    /**
     * Landscape saldo subreport, used instead of the portrait one for the monthly synthetic forms.
     */
    private static final String JR_ANA_NAT_CR_SALDO_PAISAGEM = "AnaliticoNatCrSaldoPaisagem.jasperReport".toUpperCase();
    /**
     * Landscape saldo subreport for spreadsheets; it replaces the landscape one when a monthly
     * synthetic form is exported with tipoImpressao 2.
     */
    private static final String JR_ANA_NAT_CR_SALDO_PAISAGEM_XLS = "AnaliticoNatCrSaldoPaisagemXls.jasperReport".toUpperCase();
    /**
     * Subreport listing bank accounts left out of the selection. It is passed as SUB_REPORT_CONTAS
     * to every form except the account-closing one.
     */
    private static final String JR_CONTAS_SELECIONADAS = "ContasNaoSelecinadas.jasperReport".toUpperCase();
    /**
     * Synthetic main template for PDF output, used by FILRESFECHDIA, FILRESSINNAT, FILRESSINCCUS
     * and FILRESSINPRJ; the Xls name below is its spreadsheet variant.
     */
    private static final String JR_SINT_NAT_CR = "SinteticoNatCR.jasperReport".toUpperCase();
    /**
     * Analytic main template for PDF output, used by every form that is neither synthetic, monthly
     * nor account closing.
     */
    private static final String JR_ANA_NAT_CR = "AnaliticoNatCr.jasperReport".toUpperCase();
    private static final String JR_SINT_NAT_CR_XLS = "SinteticoNatCrXls.jasperReport".toUpperCase();
    private static final String JR_ANA_NAT_CR_XLS = "AnaliticoNatCrXls.jasperReport".toUpperCase();
    /**
     * Template for FILRESFECHCONT, which is filled straight from the database connection instead
     * of from the virtual data set.
     */
    private static final String JR_FECH_CONTAS = "FechamentoContas.jasperReport".toUpperCase();

    /**
     * When true, timings, data set information and totals are printed to standard output at
     * several steps of the run.
     */
    private boolean IMPRIMIR_INFO_DEBUG = false;

    /**
     * Bounds used by arredondaParaZero: amounts strictly between -0.001 and 0.001 count as zero
     * when zero rows are removed and when percentage totals are checked.
     */
    private static final BigDecimal tendeAZeroMais = BigDecimalUtil.valueOf(0.001);
    private static final BigDecimal tendeAZeroMenos = BigDecimalUtil.valueOf(-0.001);
    /**
     * Constant two, compared with the grouping level in agrupaValoresPorGrauMaximo and sent as
     * RESULTADO_POR when interno is 2.
     */
    private static final BigDecimal BigDecimal_TWO = BigDecimal.valueOf(2);

    /**
     * Read once from fin.apresenta.nome.ou.razao.social, with null counting as 0; when it is 0,
     * analytic forms receive IMP_NOMEPARC as true.
     */
    private int paramNomeOuRazaoSocial;

    /**
     * Wrapper given to the constructor; a session is opened on it there, and every statement of
     * the report is prepared through it.
     */
    private JdbcWrapper jdbcWrapper;
    /**
     * Facade used to compile filter expressions against the Financeiro and CabecalhoNota entities
     * and to read bank account descriptions by primary key.
     */
    private EntityFacade dwfEntityFacade;

    /**
     * Apportionment lookups on TGFRAT that take one bound number. The 'F' statement receives the
     * title's NUFIN, the 'E' one receives the row's NUNOTA (see paramsEstoque in montarDataSets).
     */
    private PreparedStatement pstmRateioFinanceiro;
    private PreparedStatement pstmRateioEstoque;
    /**
     * Same lookups with the AD_VALOR column, chosen when verificaPorCampoAD_VALOR found that
     * column, so inserirNoDataSetVirtual can take a fixed apportioned amount for rows whose own
     * amount is zero.
     */
    private PreparedStatement pstmRateioFinanceiroAdicionalValor;
    private PreparedStatement pstmRateioEstoqueAdicionalValor;

    // Statements
    private PreparedStatement pstmQueImf;
	/**
	 * Description lookups for natures, result centres and projects. getDescricaoNatCCus and
	 * getDescricaoSecundatioNatCCus run one of them once per report and keep the CODIGO to
	 * DESCRICAO pairs in Parametros.
	 */
	private PreparedStatement pstmQueNat;
    private PreparedStatement pstmQueCCus;
    private PreparedStatement pstmQueProj;

    // Atributos
    private RelatoriosGerenciaisUtil utils;

    /**
     * A null wrapper is rejected with a registered IllegalArgumentException (FIN_E00362) before
     * anything else. Otherwise a session is opened on it, and the wrapper is kept with the DWF
     * facade and a RelatoriosGerenciaisUtil over the same wrapper for the whole run.
     */
    public RelatorioGerencialFinanceiroHelper(JdbcWrapper jdbcWrapper) throws Exception {
        if (jdbcWrapper == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00362", new IllegalArgumentException("Erro interno " + getClass().getName() + ": JdbcWrapper não informado."));
        }
        jdbcWrapper.openSession();
        this.jdbcWrapper = jdbcWrapper;
        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        this.utils = new RelatoriosGerenciaisUtil(jdbcWrapper);

        // getValueOrZero turns a missing parameter into 0, so by default the partner-name flag
        // sent to analytic forms is true.
        this.paramNomeOuRazaoSocial = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social")).intValue();
    }

    /**
     * Restricts the query to the given codes. For base queries, titles that have
     * apportionment records (TGFRAT) are also accepted.
     */
    private void adicionaFiltroEstatico(StringBuffer query, Collection codigosFiltrados, String field, boolean isQueryBase, boolean isRequisicao) {
        // No chosen codes means nothing is appended, and the query stays unrestricted on this
        // field.
        if (codigosFiltrados.isEmpty()) {
            return;
        }
        // Codes are written unquoted and comma-separated, in the set's iteration order. Example:
        // codes 10 and 20 on FIN.CODNAT in a base title query give " AND (FIN.CODNAT in (10,20) OR
        // EXISTS (...ORIGEM = 'F'...) OR EXISTS (...ORIGEM = 'E'...))"; a non-base query gives "
        // AND (FIN.CODNAT in (10,20))".
        query.append(" AND (").append(field).append(" in (");
        for(Iterator iterator = codigosFiltrados.iterator(); iterator.hasNext(); ) {
            BigDecimal cod = (BigDecimal) iterator.next();
            query.append(cod);
            if (iterator.hasNext()) {
                query.append(",");
            }
        }
        // In base queries a title whose own code is outside the set still passes when it has
        // apportionment lines, because adicionaRateioDSVirtual later keeps or drops each line
        // against the same sets. The requisition form of the query only looks for stock-origin
        // lines keyed by the note number.
        if (isQueryBase) {
            if (isRequisicao) {
                query.append(") OR EXISTS (SELECT 1 FROM TGFRAT RAT ");
                query.append("WHERE RAT.ORIGEM = 'E' AND RAT.NUFIN = nullValue(FIN.NUNOTA, 0))) ");
            } else {
                query.append(") OR EXISTS (SELECT 1 FROM TGFRAT RAT ");
                query.append("WHERE RAT.ORIGEM = 'F' AND RAT.NUFIN = FIN.NUFIN) OR EXISTS (SELECT 1 ");
                query.append("FROM TGFRAT RAT WHERE RAT.ORIGEM = 'E' AND RAT.NUFIN = nullValue(FIN.NUNOTA, 0)))");
            }
        } else {
            query.append("))");
        }
    }

    /**
     * Prepares the statements that are reused for every data set row and every description lookup.
     * They must exist before montarDataSets runs, which is why carregarParametroSRelatorio calls
     * this method.
     */
    private void inicializaStatements(Parametros parametros) throws Exception {


            // Apportionment lines of a financial title; parameter 1 is the title's NUFIN.
            pstmRateioFinanceiro = jdbcWrapper.getPreparedStatementForSearch("SELECT ORIGEM, NUFIN, CODNAT, " +
                                                                             "CODCENCUS, CODPROJ, PERCRATEIO, " +
                                                                             "CODCTACTB, NUMCONTRATO, DIGITADO, CODSITE, " +
                                                                             "CODPARC, CODUSU, DTALTER FROM TGFRAT " +
                                                                             "WHERE ORIGEM = 'F' AND NUFIN = ?");

            // Apportionment lines that come from a stock note; parameter 1 is bound from the row's
            // NUNOTA even though the column is named NUFIN.
            pstmRateioEstoque = jdbcWrapper.getPreparedStatementForSearch("SELECT ORIGEM, NUFIN, CODNAT, " +
                                                                          "CODCENCUS, CODPROJ, PERCRATEIO, " +
                                                                          "CODCTACTB, NUMCONTRATO, DIGITADO, CODSITE, " +
                                                                          "CODPARC, CODUSU, DTALTER FROM TGFRAT " +
                                                                          "WHERE ORIGEM = 'E' AND NUFIN = ?");

            pstmRateioFinanceiroAdicionalValor = jdbcWrapper.getPreparedStatementForSearch("SELECT AD_VALOR, ORIGEM, " +
                                                                                           "NUFIN, CODNAT, CODCENCUS, " +
                                                                                           "CODPROJ, PERCRATEIO, " +
                                                                                           "CODCTACTB, NUMCONTRATO, " +
                                                                                           "DIGITADO, CODSITE, " +
                                                                                           "CODPARC, CODUSU, DTALTER " +
                                                                                           "FROM TGFRAT " +
                                                                                           "WHERE ORIGEM = 'F' AND " +
                                                                                           "NUFIN = ?");

            pstmRateioEstoqueAdicionalValor = jdbcWrapper.getPreparedStatementForSearch("SELECT AD_VALOR, ORIGEM, " +
                                                                                        "NUFIN, CODNAT, CODCENCUS, " +
                                                                                        "CODPROJ, PERCRATEIO, " +
                                                                                        "CODCTACTB, NUMCONTRATO, " +
                                                                                        "DIGITADO, CODSITE, " +
                                                                                        "CODPARC, CODUSU, DTALTER " +
                                                                                        "FROM TGFRAT " +
                                                                                        "WHERE ORIGEM = 'E' AND " +
                                                                                        "NUFIN = ?");

            // Other-taxes lookup for special natures. Parameter 1 is bound to the row's NUFIN in
            // inserirNoDataSetVirtual, and the first column is read as the amount.
            this.pstmQueImf = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queImf.sql").toString());
            this.pstmQueNat = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queNatNivel.sql").toString());
            this.pstmQueCCus = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queCCusNivel.sql").toString());
            this.pstmQueProj = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queProjNivel.sql").toString());

    }

    private Collection getCodigoIntervaloFiltro(String codigo, String whereFiltro) throws Exception {
        Collection codigosFiltrados = new HashSet();
        PreparedStatement pstm = null;
        // Groups 2 and 3 are the start and end codes. The caller uses the kind to choose the
        // column, so group 1 is not read here.
        Matcher intervalo = Pattern.compile("\\/\\*intervalo\\s+(NATUREZA|CR|PROJETO)\\s+(\\d+)\\:(\\d+)\\s+intervalo\\*\\/", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(whereFiltro);
        intervalo.find();
        String codBegin = intervalo.group(2);
        String codEnd = intervalo.group(3);
        try {
            // The statement is closed in finally even when the query fails; closing it also
            // releases its result set.
            pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT DISTINCT " + codigo + " " +
                "FROM TGFRAT WHERE " + codigo + " BETWEEN ? AND ? ");
            pstm.setBigDecimal(1, new BigDecimal(codBegin));
            pstm.setBigDecimal(2, new BigDecimal(codEnd));

            ResultSet rset = pstm.executeQuery();
            while (rset.next()) {
                codigosFiltrados.add(rset.getBigDecimal(codigo));
            }
        } finally {
            closeStatement(pstm);
        }
        return codigosFiltrados;
    }

    /**
     * Tells whether the compiled title filter contains an interval marker, matching
     * case-insensitively and across lines. When it does, montaQueryBaseFinanceiro does not append
     * the filter text to the base query, and the codes from getCodigoIntervaloFiltro restrict it
     * instead.
     */
    private boolean existeIntervaloFiltro(Parametros parametros) {
        Pattern intervaloPattern = Pattern.compile("\\/\\*intervalo\\s+(NATUREZA|CR|PROJETO)\\s+(\\d+)\\:(\\d+)\\s+intervalo\\*\\/", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return intervaloPattern.matcher(parametros.whereFiltro).find();
    }

    /**
     * Entry point of the service. The order matters: load parameters and statements, build the
     * data set, fill the template, export it, and close the data sets in finally even when a step
     * throws. If loading the parameters failed, Parametros is still null and the closing is
     * skipped.
     */
    public void relatorio(ServiceContext ctx) throws Exception {
        Parametros parametros = null;
        try {
            parametros = carregarParametroSRelatorio(ctx);
            montarDataSets(parametros);

            if (IMPRIMIR_INFO_DEBUG) {
                long t = System.currentTimeMillis();
                t = System.currentTimeMillis() - t;
                System.out.println("Tempo para gerar o Relatório " + parametros.relatorio + ": " + t + " ms");
            }

            // The fill uses dsvFin rows and parameters, except for FILRESFECHCONT, which reads the
            // database itself.
            JasperPrint jasperPrint = buildRelatorio(ctx, parametros);


            // tipoImpressao 2 exports a spreadsheet. 1, the default, or any other value exports a
            // PDF.
            switch(parametros.tipoImpressao) {
                case 2:
                    byte[] report = exportToXls(jasperPrint);
                    prepararArquivo(report, ctx, "RelatorioGerencialFinanceiroXls", "application/vnd.ms-excel", "xls");
                    break;
                default:
                    report = JasperExportManager.exportReportToPdf(jasperPrint);
                    prepararArquivo(report, ctx, "RelatorioGerencialFinanceiro", "application/pdf", "pdf");
                    break;
            }


            if (IMPRIMIR_INFO_DEBUG) {
                long tempoJasper = System.currentTimeMillis();
                tempoJasper = System.currentTimeMillis() - tempoJasper;
                System.out.println("Tempo para gerar o Relatório " + parametros.relatorio + " pelo Jasper: " + tempoJasper + " ms");
            }
        } finally {
            if (parametros != null) {
                fechaDataSets(parametros);
            }
        }
    }

    /**
     * Wraps the bytes in a SessionFile with e-mailing disabled, registers it with the
     * temporary-file cleaner and stores it in the parent HTTP session under a fresh UID. The
     * response then carries <chave valor="..."/> in its body, so the file can be found in the
     * session by that key.
     */
    private void prepararArquivo(byte[] report, ServiceContext ctx, String nome, String contentType, String extencao) throws Exception {
        SessionFile sessionFile = criarSessionFIle(report, nome, contentType, extencao);

        String chave = UIDGenerator.getNextID();
        sessionFile.setCanSendViaEmail(false);
        LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, sessionFile);

        // The file is stored on the session returned by MGESession.getSessaoPai, not on the
        // request's own session.
        HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
        session.setAttribute(chave, sessionFile);

        Element chaveElement = new Element("chave");
        chaveElement.setAttribute("valor", chave);

        ctx.getBodyElement().addContent(chaveElement);
    }

	/**
	 * Builds the Parametros for this request. The object is cached on the ServiceContext under
	 * paramsRelGerFin, so a later call with the same context reuses it, including a dsvFin that
	 * montarDataSets then does not recreate. A missing <parametros> element or form attribute
	 * raises a registered IllegalArgumentException. Bad numbers or dates raise
	 * NumberFormatException or ParseException.
	 */
	private Parametros carregarParametroSRelatorio(ServiceContext ctx) throws Exception {

		Parametros parametros = null;
		Element configData = ctx.getRequestBody().getChild("parametros");

		// Verifica se o XML de requisição tem o elemento "parametros"
		if (configData == null) {
			throw (IllegalArgumentException) SKError.registry(
		 TSLevel.ERROR, "FIN_E00363", new IllegalArgumentException(
		 "XML de requisição inválido para o serviço " + ctx.getServiceName()));
		}

		if ((parametros = (Parametros) (ctx.getAttribute("paramsRelGerFin"))) == null) {
			parametros = new Parametros();
			ctx.setAttribute("paramsRelGerFin", parametros);
		}

		// Masks are int arrays read from system parameters. Their lengths are kept as the mask
		// sizes sent to the template as TAM_MASCARA, and the arrays drive applyMask and
		// getNivelAnterior for every code in the report.
		parametros.maskNAT = MGEUtils.getMascaraPorParametro("mge.mascara.natureza");
		parametros.maskCCUS = MGEUtils.getMascaraPorParametro("mge.mascara.centro.resultado");
		parametros.maskPROJ = MGEUtils.getMascaraPorParametro("mge.mascara.projeto");

		parametros.tamMaskNAT = parametros.maskNAT.length;
		parametros.tamMaskCCUS = parametros.maskCCUS.length;
		parametros.tamMaskPROJ = parametros.maskPROJ.length;

		// Verifica se o atributo "form" está presente
		parametros.relatorio = configData.getAttributeValue("form");
		if (parametros.relatorio == null) {
			throw (IllegalArgumentException) SKError.registry(
		 TSLevel.ERROR, "FIN_E00364", new IllegalArgumentException(
		 "XML de requisição inválido para o serviço " + ctx.getServiceName()
		 + ": atributo 'tela' não informado"));
		}

		// Filtros
		Element filtroReq = configData.getChild("filtroReq");
		// The requisition filter is compiled against CabecalhoNota and the title filter against
		// Financeiro. Each fills its own where text, extra tables and parameter values in
		// Parametros.
		processaFiltros(ctx, filtroReq, true, parametros);

		Element filtro = configData.getChild("filtro");
		processaFiltros(ctx, filtro, false, parametros);

		// The code sets are created again on each call, so a reused Parametros does not keep codes
		// from an earlier request.
		parametros.naturezasFiltradas = new HashSet();
		parametros.centrosCustoFiltrados = new HashSet();
		parametros.projetosFiltrados = new HashSet();

		// An interval marker fills exactly one set. The upper-cased filter text is tested for
		// NATUREZA first, then CR, then PROJETO, and the first hit decides which TGFRAT column is
		// read.
		if (existeIntervaloFiltro(parametros)) {			
			if (parametros.whereFiltro.toUpperCase().contains("NATUREZA"))
				parametros.naturezasFiltradas = getCodigoIntervaloFiltro("CODNAT", parametros.whereFiltro);
			else if (parametros.whereFiltro.toUpperCase().contains("CR"))
				parametros.centrosCustoFiltrados = getCodigoIntervaloFiltro("CODCENCUS", parametros.whereFiltro);
			else if (parametros.whereFiltro.toUpperCase().contains("PROJETO"))
				parametros.projetosFiltrados = getCodigoIntervaloFiltro("CODPROJ", parametros.whereFiltro);
		}
		// Codes listed explicitly under filtroNat, filtroCenCus and filtroProj are merged into the
		// same sets. Right after this, inicializaStatements prepares the per-row statements.
		parametros.naturezasFiltradas.addAll(getCodigosFiltrados(configData.getChild("filtroNat"), "CODNAT"));
		parametros.centrosCustoFiltrados.addAll(getCodigosFiltrados(configData.getChild("filtroCenCus"), "CODCENCUS"));
		parametros.projetosFiltrados.addAll(getCodigosFiltrados(configData.getChild("filtroProj"), "CODPROJ"));

		// inicializa statements dos datasets virtuais
		inicializaStatements(parametros);

		// Outros atributos
		parametros.empresa1 = StringUtils.getEmptyAsNull(configData.getAttributeValue("empresa1")) != null ? new BigDecimal(
		 configData.getAttributeValue("empresa1")) : null;
		// Company codes: a missing or empty attribute becomes null and means no restriction on
		// that side. Two values give an IN on both in montaQueryBaseFinanceiro.
		parametros.empresa2 = StringUtils.getEmptyAsNull(configData.getAttributeValue("empresa2")) != null ? new BigDecimal(
		 configData.getAttributeValue("empresa2")) : null;
		// Each option flag is true only for the exact value "S"; an absent attribute or any other
		// value gives false.
		parametros.chkPendentes = "S".equals(configData.getAttributeValue("Pendentes"));
		parametros.chkCarencia = "S".equals(configData.getAttributeValue("Carencia"));
		parametros.chkBaixados = "S".equals(configData.getAttributeValue("Baixados"));
		parametros.chkReceitas = "S".equals(configData.getAttributeValue("Receitas"));
		parametros.chkDespesas = "S".equals(configData.getAttributeValue("Despesas"));
		parametros.chkReal = "S".equals(configData.getAttributeValue("Real"));
		parametros.chkProvisao = "S".equals(configData.getAttributeValue("Provisao"));
		parametros.chkImprimeFaixaDetalhes = "S".equals(configData.getAttributeValue("ImprimeFaixa"));
		parametros.chkRequisicoes = "S".equals(configData.getAttributeValue("Requisicoes"));
		parametros.chkProducao = "S".equals(configData.getAttributeValue("Producao"));
		parametros.chkApenasContasAtivas = "S".equals(configData.getAttributeValue("ContaAtiva"));
		parametros.chkOcultarResumoNaoSelecionadas = "S".equals(configData.getAttributeValue("OcultarResumoNaoSelecionadas"));
		parametros.chkImprimeSaldos = "S".equals(configData.getAttributeValue("ImprimeSaldo"));
		parametros.chkConsiderarRenegociacoes = "S".equals(configData.getAttributeValue("ConsiderarReneg"));
		parametros.chkConsiderarNaturezasEspeciais = "S".equals(configData.getAttributeValue("ConsiderarNatEsp"));
		parametros.chkImprimeValorLiquido = "S".equals(configData.getAttributeValue("CompSal"));
		parametros.chkImprimeFiltros = "S".equals(configData.getAttributeValue("ImprimeFiltro"));
		parametros.chkImprimeSoTotal = "S".equals(configData.getAttributeValue("SoTotais"));
		parametros.chkTotalizarPorDia = "S".equals(configData.getAttributeValue("TotalDia"));
		parametros.chkInverterDev = "S".equals(configData.getAttributeValue("InverterDev"));
		parametros.chkFreteExtraNota = "S".equals(configData.getAttributeValue("DesconsFreteExtaNota"));
		parametros.chkImpObsReq = "S".equals(configData.getAttributeValue("ImpObsReq"));
		parametros.chkImprimirHistoricoCompleto = "S".equals(configData.getAttributeValue("ImprimirHistoricoCompleto"));

		// All period attributes use dd/MM/yyyy and become midnight Timestamps. A missing attribute
		// leaves that bound open, and montaWhereDatas later moves each end date to 23:59:59.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
		
		parametros.dtNegIni = configData.getAttributeValue("perNotaI") == null ? null : new Timestamp(dateFormatter.parse(configData.getAttributeValue("perNotaI")).getTime());
		parametros.dtNegFim = configData.getAttributeValue("perNotaF") == null ? null : new Timestamp(dateFormatter.parse(configData.getAttributeValue("perNotaF")).getTime());
		
		parametros.dhMovIni	   = configData.getAttributeValue("perMovimentoI") == null ? null : new Timestamp(dateFormatter.parse(configData.getAttributeValue("perMovimentoI")).getTime());
		parametros.dhMovFim	   = configData.getAttributeValue("perMovimentoF") == null ? null : new Timestamp(dateFormatter.parse(configData.getAttributeValue("perMovimentoF")).getTime());
		
		parametros.dtVencIni = configData.getAttributeValue("perVencimentoI") == null ? null : new Timestamp(dateFormatter.parse(configData.getAttributeValue("perVencimentoI")).getTime());
		parametros.dtVencFim = configData.getAttributeValue("perVencimentoF") == null ? null : new Timestamp(dateFormatter.parse(configData.getAttributeValue("perVencimentoF")).getTime());
		parametros.dhBaixaIni = configData.getAttributeValue("perBaixaI") == null ? null : new Timestamp(dateFormatter.parse(configData.getAttributeValue("perBaixaI")).getTime());
		parametros.dhBaixaFim = configData.getAttributeValue("perBaixaF") == null ? null : new Timestamp(dateFormatter.parse(configData.getAttributeValue("perBaixaF")).getTime());
		parametros.dtSaldos = configData.getAttributeValue("dtSaldo") == null ? null : new Timestamp(dateFormatter.parse(configData.getAttributeValue("dtSaldo")).getTime());
		// The blank mask value "  /  /    " counts as no conversion date, just like a missing
		// attribute.
		parametros.dtConvMoeda = configData.getAttributeValue("DataConvMoeda") != null && !configData.getAttributeValue("DataConvMoeda").equals("  /  /    ") ? new Timestamp(dateFormatter.parse(
		 configData.getAttributeValue("DataConvMoeda")).getTime()) : null;

		// Each start/end pair is checked by validaIntervaloDatas, which receives a label for its
		// message.
		RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dtNegIni,  parametros.dtNegFim,  "negociação");
		
		// The movement pair is labelled as entry and exit when this system parameter is on,
		// matching the DHMOV to DTENTSAI swap made in the queries. The value is unboxed, so the
		// parameter must be set.
		boolean usaDataEntradaSaida = (Boolean) MGECoreParameter.getParameter("usa.dtentsai.relatorio.gerencial");
		
		if(usaDataEntradaSaida)
			RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dhMovIni, parametros.dhMovFim, "entrada e Saída");
		else
			RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dhMovIni, parametros.dhMovFim, "movimentação");
		
		RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dtVencIni, parametros.dtVencFim, "vencimento");
		RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dhBaixaIni, parametros.dhBaixaFim, "baixa");
		
		// interno defaults to 0. grau and grau2 store the requested level plus one and default to
		// 3. For example, Grau="2" gives grau 3, so synthetic forms roll up rows deeper than three
		// segments.
		parametros.interno = configData.getAttributeValue("Interno") == null ? 0 : Integer.parseInt(configData.getAttributeValue("Interno"));
		parametros.grau = configData.getAttributeValue("Grau") == null ? 3 : Integer.parseInt(configData.getAttributeValue("Grau")) + 1;
		parametros.grau2 = configData.getAttributeValue("Grau2") == null ? 3 : Integer.parseInt(configData.getAttributeValue("Grau2")) + 1;
		// regime selects the date used for sorting and as a key field: 0 negotiation, 1 due date,
		// 2 settlement. It defaults to 0.
		parametros.regime = configData.getAttributeValue("Regime") == null ? 0 : Integer.parseInt(configData.getAttributeValue("Regime"));
		/* Campos PKs do DataSetImp */
		parametros.pksDsvFin = new ArrayList();
		// Key fields of the virtual data set are the three codes plus the regime's date. A regime
		// other than 0, 1 or 2 adds no date.
		parametros.pksDsvFin.add("CODCENCUS");
		parametros.pksDsvFin.add("CODNAT");
		parametros.pksDsvFin.add("CODPROJ");
		// Indica por qual data os registros serão agrupados, conforme o regime
		switch (parametros.regime) {
			case 0 :
				parametros.pksDsvFin.add("DTNEG");
				break;
			case 1 :
				parametros.pksDsvFin.add("DTVENC");
				break;
			case 2 :
				parametros.pksDsvFin.add("DHBAIXA");
				break;
		}
		
		// DataAgrupa picks the date for monthly grouping in agrupaValoresPorPrincipalMensal: 0
		// negotiation, 1 movement, 2 due date, anything else settlement.
		parametros.dataAgrupamento = configData.getAttributeValue("DataAgrupa") == null ? 0 : Integer.parseInt(configData.getAttributeValue("DataAgrupa"));
		
		// Decides which apportionment statements montarDataSets uses, and whether AD_VALOR is read
		// from criteria and apportionment lines.
		parametros.temCampoAD_VALOR = verificaPorCampoAD_VALOR();

		/* Contas Bancárias */
		List listaTagsContas = configData.getChildren("cta");
		// Each <cta> element with non-blank text becomes a BigDecimal account code, and blank
		// entries are skipped. The list feeds balances, bank movement totals and the
		// unselected-accounts summary.
		parametros.listaContas = new ArrayList();
		Element conta;
		for (int indiceConta = 0; indiceConta < listaTagsContas.size(); indiceConta++) {
			conta = ((Element) (listaTagsContas.get(indiceConta)));
			if (StringUtils.getEmptyAsNull(conta.getValue()) != null)
				parametros.listaContas.add(BigDecimalUtil.valueOf(conta.getValue()));
		}
		/* /Contas Bancárias */
		
		// Carrega NaturezasEspeciais
		iniciarNaturezasEspeciais(parametros);
		// /Carrega NaturezasEspeciais

		iniciarGraus(parametros);
		// Currency procedures come from system parameters and are 0 when unset. They are passed to
		// every rate lookup of the run.
		parametros.fProcMoeda = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
		parametros.fProcMoedaInexistente = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda.inexistente")).intValue();
		// ConvMoeda picks the conversion date: 0 negotiation, 1 due, 2 settlement, 3 the fixed
		// DataConvMoeda. CodMoeda, read below, is the target currency and is 0 when empty.
		parametros.convMoeda = StringUtils.getEmptyAsNull(configData.getAttributeValue("ConvMoeda")) == null ? 0 : Integer.parseInt(configData.getAttributeValue("ConvMoeda"));
		// True when the automatic-criteria query counts more than zero. inserirNoDataSetVirtual
		// checks it before taking AD_VALOR for a zero special-nature amount.
		parametros.temRateio = temRateioAutomatico();
		parametros.codMoedaAux = StringUtils.getEmptyAsNull(configData.getAttributeValue("CodMoeda")) == null ? 0 : Integer.parseInt(configData.getAttributeValue("CodMoeda"));

		// Special-nature rows are only produced for nature forms or with interno 1. Every other
		// combination turns the option off here.
		if (!isRelatorioNatureza(parametros) && parametros.interno != 1)
			parametros.chkConsiderarNaturezasEspeciais = false;

		// Monthly synthetic forms need 36 fields in the data set definition: VLR01..VLR12,
		// REC01..REC12 and DESP01..DESP12. The list is static and shared by all requests, so the
		// check and the additions run under its lock.
		if (isRelatorioSinteticoMensal(parametros)) {
			// Neste caso o relatorio apresenta campos VLR[01-12], REC[01-12] e DESP[01-12]
			synchronized (ConstantesRelGerFin.fieldsDataSetVirtual) {
			if (!ConstantesRelGerFin.fieldsDataSetVirtual.contains(new ConstantesRelGerFin.FieldMD("VLR01", 0))) {

				for (int i = 1; i <= 12; i++) {
					String iStr = StringUtils.stringZero(String.valueOf(i), 2);
					ConstantesRelGerFin.fieldsDataSetVirtual.add(new ConstantesRelGerFin.FieldMD("VLR" + iStr, 1));
					ConstantesRelGerFin.fieldsDataSetVirtual.add(new ConstantesRelGerFin.FieldMD("REC" + iStr, 1));
					ConstantesRelGerFin.fieldsDataSetVirtual.add(new ConstantesRelGerFin.FieldMD("DESP" + iStr, 1));
				}
			}
			}
		}

		// tipoImpressao defaults to 1, which relatorio exports as PDF; 2 means XLS.
		parametros.tipoImpressao = configData.getAttributeValue("tipoImpressao") == null ? 1 : Integer.parseInt(configData.getAttributeValue("tipoImpressao"));

		return parametros;
	}

	
	/**
	 * The file name is the base name, a space, today's date as dd/MM/yyyy and the extension.
	 * trim() then only strips outer blanks.
	 */
	private SessionFile criarSessionFIle(byte[] report, String nome, String contentType, String extencao) throws IOException {
		StringBuffer nomeArquivo = new StringBuffer();
		nomeArquivo.append(nome.concat(" "));
		nomeArquivo.append(TimeUtils.getNow("dd/MM/yyyy"));
		nomeArquivo.append(".".concat(extencao));

		return SessionFile.createSessionFile(nomeArquivo.toString().trim(), contentType, report);
	}	

	
	/**
	 * Exports the filled report with the JExcelApi exporter into an in-memory stream. Cell type
	 * detection is set both as a report property and as an exporter parameter. Empty rows and
	 * columns between cells are removed, the page background is not painted white, and a sheet
	 * holds at most 60000 rows.
	 */
	private byte[] exportToXls(JasperPrint print) throws Exception {

		JRXlsAbstractExporter excelExporter = null;
		CustomByteArrayOutputStream resultStream = null;

		excelExporter = new JExcelApiExporter();
		resultStream = new CustomByteArrayOutputStream();

		excelExporter.setParameter(JExcelApiExporterParameter.OUTPUT_STREAM, resultStream);
		print.setProperty("net.sf.jasperreports.export.xls.detect.cell.type", "true");

		excelExporter.setParameter(JExcelApiExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
		excelExporter.setParameter(JExcelApiExporterParameter.JASPER_PRINT, print);
		excelExporter.setParameter(JExcelApiExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
		excelExporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
		excelExporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
		excelExporter.setParameter(JExcelApiExporterParameter.MAXIMUM_ROWS_PER_SHEET, 60000);

		excelExporter.exportReport();

		return resultStream.getInternalBuffer();
	}

	/**
	 * Releases whichever data sets exist. It is called from relatorio's finally, so it must cope
	 * with data sets that were never created.
	 */
	private void fechaDataSets(Parametros parametros) {
		if (parametros.dsvFin != null) {
			if(IMPRIMIR_INFO_DEBUG)
				System.out.println(parametros.dsvFin.getInfo());
			parametros.dsvFin.close();
		}
		if (parametros.dsvCab != null) {
			parametros.dsvCab.close();
		}
		if (parametros.dsvSaldo != null) {
			parametros.dsvSaldo.close();
		}
	}

	/**
	 * Compiles one filter element into SQL. A null element, or one without <expression>, leaves
	 * the stored filter fields unchanged. Parameters typed I, F or T are read as BigDecimal, S as
	 * String, and D or H as Timestamp; any other type raises the registered exception FIN_E00365.
	 */
	private void processaFiltros(ServiceContext ctx, Element filtro, boolean isFiltroRequisicao, Parametros parametros) throws Exception {

		if (filtro != null) {
			Element expressionElement = filtro.getChild("expression");
			Element parametersElement = filtro.getChild("parameters");
			Criteria criteria = new Criteria();
			if (expressionElement != null) {
				String filterExp = StringUtils.getEmptyAsNull(expressionElement.getText());
				Collection filterExpParams = new ArrayList();
				boolean isFiltroVariavel = parametersElement != null && parametersElement.getChildren("parameter").size() > 0;
				// Only the title filter is printed; the requisition filter's text is never stored
				// in expressaoFiltro.
				if (!isFiltroRequisicao && !isFiltroVariavel)
					parametros.expressaoFiltro = filterExp;

				if (isFiltroVariavel) {
					Element element;
					for (Iterator iterator = parametersElement.getChildren("parameter").iterator(); iterator.hasNext();) {
						element = (Element) iterator.next();
						String dataType = element.getAttributeValue("type");
						Object value = null;
						if ("I-F-T".indexOf(dataType) > -1)
							value = XMLUtils.getAttributeAsBigDecimal(element, "value");
						else if ("S".equals(dataType))
							value = XMLUtils.getAttributeAsString(element, "value");
						else if ("D-H".indexOf(dataType) > -1)
							value = XMLUtils.getAttributeAsTimestamp(element, "value");
						else
							throw (Exception) SKError.registry(
						 TSLevel.ERROR, "FIN_E00365", new Exception(
						 "Tipo de dado desconhecido: " + dataType));
						filterExpParams.add(value);
					}
					// The expression is wrapped in parentheses before it is ANDed into the
					// criteria, so any OR terms inside it stay grouped.
					if (filterExp != null) {
						criteria.addTokenAnd(new StringBuffer().append('(').append(filterExp).append(')').toString(), filterExpParams);
					}
				} else if (filterExp != null) {
					criteria.addTokenAnd(new StringBuffer().append('(').append(filterExp).append(')').toString());
				}

				EntityDAO finDAO = null;
				if (isFiltroRequisicao)
					finDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				else
					finDAO = dwfEntityFacade.getDAOInstance("Financeiro");

				// The criteria is compiled against the chosen DAO. The finder then yields the
				// extra tables by alias, the where text (empty becomes null) and the bound values.
				CriteriaCompiler criteriaCompiler = new CriteriaCompiler(finDAO, criteria.toString());

				criteriaCompiler.compile();

				FinderWrapper japeFinder = criteriaCompiler.buildFinder(criteria.getParams().toArray(), null);
				if (isFiltroRequisicao)
				{
					parametros.tabelasAdicionaisPorAliasFiltroReq = japeFinder.getAdditionalTables();
					parametros.whereFiltroReq = StringUtils.getEmptyAsNull(japeFinder.getWhere());
					parametros.parametrosFiltroReq = japeFinder.getValues();
				}
				else
				{
					parametros.tabelasAdicionaisPorAliasFiltro = japeFinder.getAdditionalTables();
					parametros.whereFiltro = StringUtils.getEmptyAsNull(japeFinder.getWhere());
					parametros.parametrosFiltro = japeFinder.getValues();
				}
				if (!isFiltroRequisicao && isFiltroVariavel)
					parametros.expressaoFiltro = montarFiltroVariavel(japeFinder, filterExp);
			}
		}
	}

	/**
	 * Builds a readable filter by putting each value in place of its '?'. For example, "FIN.CODEMP
	 * = ?" with value 1 becomes "FIN.CODEMP = 1". Values are written with their toString and no
	 * quoting. If formatting throws, for instance because the where text holds a literal % sign,
	 * the raw expression is returned.
	 */
	private String montarFiltroVariavel(FinderWrapper finder, String defaultValue) {
		String result = defaultValue;
		try {
			String where = finder.getWhere();
			Object[] parameters = finder.getValues();
			where = where.replace("?", "%s");
			result = String.format(where, parameters);
		} catch (Exception e) {
			result = defaultValue;
		}
		return result;
	}

    /**
     * Loads every *.jasperReport file in the temp folder as a serialized JasperReport, keyed by
     * upper-cased name. It then picks the template for the form and print type, compiling it and
     * saving it there when missing, and fills it. FILRESFECHCONT is filled from the database
     * connection with its own parameters. Every other form gets the saldo and accounts subreports
     * and is filled from dsvFin.
     */
    private JasperPrint buildRelatorio(ServiceContext ctx, Parametros parametros) throws Exception {
        File tempDir = ctx.getTempFolder();
        File[] jaspers = tempDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The extension is matched case-insensitively, in the same way the map keys are
                // upper-cased.
                return name.toUpperCase().endsWith(".JASPERREPORT");
            }
        });

        Map<String, JasperReport> reports = new HashMap<>();
        for (int i = 0; i < jaspers.length; i++) {
            File jasper = jaspers[i];
            // Each cached file is a Java-serialized JasperReport, and both streams are closed by
            // try-with-resources. A file that cannot be read makes the whole call throw.
            try (FileInputStream fis = new FileInputStream(jasper);
                    ObjectInputStream ois = new ObjectInputStream(fis)) {
                JasperReport report = (JasperReport) ois.readObject();
                reports.put(jasper.getName().toUpperCase(), report);
            }
        }

        JasperReport report = null;

        JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
        // The environment of the compile profile depends on ApplicationProfileManager.isJivaW().
        reportProfile.environment = ((ApplicationProfileManager.getInstance().isJivaW())
                ? JasperReportsUtils.JasperReportProfile.Environment.JIVA
                : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA);

        if (isRelatorioFechamentoContas(parametros)) {
            report = reports.get(JR_FECH_CONTAS);

            // A missing cache entry means compiling the .jrxml from the web application resources
            // and saving the result under its cache name, so later calls can read it.
            if (report == null) {
                // Main reports are compiled with the JIVA or MELDARIA profile. The subreports are
                // compiled without it.
                report = JasperReportsUtils.compileReport( //
                        JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/FechamentoContas.jrxml")), //
                        reportProfile //
                );

                RelatoriosGerenciaisUtil.saveJasperReportToFile(tempDir, JR_FECH_CONTAS, report);
            }

            // Parameters for the closing report. DTCONVMOEDA is only set when a balance date
            // exists and balances are not printed; otherwise it stays null.
            Map paramsFechContas = new HashMap();

            Date dtConvMoeda = null;

            if (parametros.dtSaldos != null && !parametros.chkImprimeSaldos) {
                dtConvMoeda = new Date(parametros.dtSaldos.getTime());
            }

            paramsFechContas.put("CODMOEDA_SEL", parametros.codMoedaAux);
            paramsFechContas.put("DTCONVMOEDA", dtConvMoeda);
            // Both negotiation dates are converted to java.sql.Date, so this form needs dtNegIni
            // and dtNegFim to be present.
            paramsFechContas.put("DATA_INICIAL", new Date(parametros.dtNegIni.getTime()));
            paramsFechContas.put("DATA_FINAL", new Date(parametros.dtNegFim.getTime()));

            // CODCTABCOINT_SEL is an IN clause on T4.CODCTABCOINT over the selected accounts. The
            // NOT_IN parameter is its negation or, when the unselected summary is hidden, an IN
            // clause on the single value -1.
            String parametroWhereContas = SQLUtils.buildINClauseByValues("T4.CODCTABCOINT", parametros.listaContas);

            paramsFechContas.put("CODCTABCOINT_SEL", parametroWhereContas);

            if (parametros.chkOcultarResumoNaoSelecionadas) {
                paramsFechContas.put("CODCTABCOINT_SEL_NOT_IN", SQLUtils.buildINClauseByValues("T4.CODCTABCOINT", "-1"));
            } else {
                paramsFechContas.put("CODCTABCOINT_SEL_NOT_IN", parametroWhereContas.replace(" IN ", " NOT IN "));
            }

            // This form returns here, so none of the subreport and template logic below applies to
            // it.
            return JasperFillManager.fillReport(report, paramsFechContas, jdbcWrapper.getConnection());

        }

        Map parametrosRelatorio = new HashMap();

        // The saldo subreport is landscape for monthly synthetic forms and portrait otherwise,
        // each cached under its own name.
        JasperReport subRelSaldos = reports.get((isRelatorioSinteticoMensal(parametros)) ? JR_ANA_NAT_CR_SALDO_PAISAGEM
                : JR_ANA_NAT_CR_SALDO);
        if (subRelSaldos == null) {
            subRelSaldos = JasperReportsUtils.compileReport( //
                    JRXmlLoader.load(ctx.getServletContext().getResourceAsStream(
                            (isRelatorioSinteticoMensal(parametros)) ? "WEB-INF/resources/reports/AnaliticoNatCrSaldoPaisagem.jrxml"
                                    : "WEB-INF/resources/reports/AnaliticoNatCrSaldo.jrxml")) //
            );

            RelatoriosGerenciaisUtil.saveJasperReportToFile( //
                    tempDir, //
                    (isRelatorioSinteticoMensal(parametros)) ? JR_ANA_NAT_CR_SALDO_PAISAGEM
                            : JR_ANA_NAT_CR_SALDO, //
                    subRelSaldos);
        }

        // For a monthly form exported as XLS, the landscape saldo subreport chosen above is
        // replaced by its spreadsheet variant.
        if (isRelatorioSinteticoMensal(parametros) && (parametros.tipoImpressao == 2)) {
            subRelSaldos = reports.get(JR_ANA_NAT_CR_SALDO_PAISAGEM_XLS);
            if (subRelSaldos == null) {
                subRelSaldos = JasperReportsUtils.compileReport( //
                        JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/AnaliticoNatCrSaldoPaisagemXls.jrxml")) //
                );

                RelatoriosGerenciaisUtil.saveJasperReportToFile(tempDir, JR_ANA_NAT_CR_SALDO_PAISAGEM_XLS, subRelSaldos);
            }
        }

        parametrosRelatorio.put("SUB_REPORT", subRelSaldos);

        // The daily closing form also receives closing balances (QUE_SALDO_FIM in
        // adicionaParametrosDSVFin), so the same subreport is passed a second time as
        // SUB_REPORT_FIM.
        if (parametros.relatorio.equals("FILRESFECHDIA")) {
            parametrosRelatorio.put("SUB_REPORT_FIM", subRelSaldos);

        }

        JasperReport subRelContas = reports.get(JR_CONTAS_SELECIONADAS);
        if (subRelContas == null) {
            subRelContas = JasperReportsUtils.compileReport( //
                    JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/ContasNaoSelecinadas.jrxml")) //
            );
            RelatoriosGerenciaisUtil.saveJasperReportToFile(tempDir, JR_CONTAS_SELECIONADAS, subRelContas);
        }

        parametrosRelatorio.put("SUB_REPORT_CONTAS", subRelContas);

        // Template choice: synthetic forms use SinteticoNatCR, monthly forms SinteticoNatCRMensal,
        // and all others AnaliticoNatCr. Each has an Xls variant used when tipoImpressao is 2.
        if (isRelatorioSintetico(parametros)) {

            report = (parametros.tipoImpressao == 2) ? reports.get(JR_SINT_NAT_CR_XLS) : reports.get(JR_SINT_NAT_CR);

            if (report == null) {
                if (parametros.tipoImpressao == 2) {
                    JasperDesign jasperDesign = JRXmlLoader.load(//
                            ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/SinteticoNatCrXls.jrxml")//
                    );
                    report = JasperReportsUtils.compileReport( //
                            jasperDesign, //
                            reportProfile //
                    );
                    RelatoriosGerenciaisUtil.saveJasperReportToFile( //
                            tempDir, //
                            JR_SINT_NAT_CR_XLS, //
                            report);

                } else {
                    JasperDesign jasperDesign = JRXmlLoader.load(//
                            ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/SinteticoNatCR.jrxml")//
                    );
                    report = JasperReportsUtils.compileReport( //
                            jasperDesign, //
                            reportProfile //
                    );
                    RelatoriosGerenciaisUtil.saveJasperReportToFile( //
                            tempDir, //
                            JR_SINT_NAT_CR, //
                            report);

                }
            }
        } else {
            // Monthly templates are compiled on every call; they are neither read from nor saved
            // to the temp-folder cache.
            if (isRelatorioSinteticoMensal(parametros)) {
                if (parametros.tipoImpressao == 2) {
                    JasperDesign jasperDesign = JRXmlLoader.load(//
                            ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/SinteticoNatCRMensalXls.jrxml")//
                    );
                    report = JasperReportsUtils.compileReport( //
                            jasperDesign, //
                            reportProfile //
                    );

                } else {
                    JasperDesign jasperDesign = JRXmlLoader.load(//
                            ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/SinteticoNatCRMensal.jrxml")//
                    );
                    report = JasperReportsUtils.compileReport( //
                            jasperDesign, //
                            reportProfile //
                    );

                }

            } else {
                report = (parametros.tipoImpressao == 2) ? reports.get(JR_ANA_NAT_CR_XLS) : reports.get(JR_ANA_NAT_CR);

                if (report == null) {
                    if (parametros.tipoImpressao == 2) {
                        JasperDesign jasperDesign = JRXmlLoader.load(//
                                ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/AnaliticoNatCrXls.jrxml")//
                        );
                        report = JasperReportsUtils.compileReport( //
                                jasperDesign, //
                                reportProfile //
                        );
                        RelatoriosGerenciaisUtil.saveJasperReportToFile( //
                                tempDir, //
                                JR_ANA_NAT_CR_XLS, //
                                report);

                    } else {
                        JasperDesign jasperDesign = JRXmlLoader.load(//
                                ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/AnaliticoNatCr.jrxml")//
                        );
                        report = JasperReportsUtils.compileReport( //
                                jasperDesign, //
                                reportProfile //
                        );
                        RelatoriosGerenciaisUtil.saveJasperReportToFile( //
                                tempDir, //
                                JR_ANA_NAT_CR, //
                                report);
                    }
                }
            }
        }

        // The data set rows become the JasperReports data source. dsvFin's parameters are added
        // after the subreports, so a data set parameter with the same key would replace a
        // subreport entry.
        JRMapCollectionDataSource jrDs = new JRMapCollectionDataSource(parametros.dsvFin.getRows());
        parametrosRelatorio.putAll(parametros.dsvFin.getParametros());
        return JasperFillManager.fillReport(report, parametrosRelatorio, jrDs);
    }

    /**
     * Shrinks a band by the given pixels and lifts elements that reach the new bottom so they end
     * exactly there. Example: a band of 40 reduced by 10 becomes 30; an element at y 25 with
     * height 10 ends at 35, so it moves to y 20.
     */
    private void diminuiPixelsAlturaBanda(JRDesignBand banda, int pixels) {
        // Alterando a altura da banda:
        banda.setHeight(banda.getHeight() - pixels);
        // Alterando a posição Y dos elementos que estiverem no final da banda:
        for (JRElement element : banda.getElements()) {
            JRDesignElement designElement = (JRDesignElement) element;
            if (designElement.getY() + designElement.getHeight() >= banda.getHeight()) {
                // Se o element pega até o final da banda ou ultrapassa esse limite, tem que mudar a sua posição Y
                designElement.setY(designElement.getY() - (designElement.getY() + designElement.getHeight() - banda.getHeight()));
            }
        }
    }

    /**
     * Scales a band's height and its elements' y positions by fator, rounding, then lifts elements
     * that reach the new bottom. Example: fator 0.5 on a band of 40 gives 20; an element at y 30
     * with height 8 goes to y 15, ends at 23 and is lifted to y 12.
     */
    private void redimensionaPosicaoYBanda(JRDesignBand banda, double fator) {
        int bandHeight = (int) Math.round(banda.getHeight() * fator);
        banda.setHeight(bandHeight);
        for (JRElement element : banda.getElements()) {
            JRDesignElement designElement = (JRDesignElement) element;
            designElement.setY((int) Math.round(designElement.getY() * fator));
            if (designElement.getY() + designElement.getHeight() >= bandHeight) {
                // Se o element pega até o final da banda ou ultrapassa esse limite, tem que mudar a sua posição Y
                designElement.setY(designElement.getY() - (designElement.getY() + designElement.getHeight() - bandHeight));
            }
        }
    }

    /**
     * Halves a band with integer division. Elements that start at or below the new height move to
     * the top, and elements that cross it are cut to end at it. Example: a band of 40 becomes 20;
     * an element at y 25 goes to y 0, and one at y 15 with height 10 gets height 5.
     */
    private void meiaAlturaBanda(JRDesignBand banda) {
        int bandHeight = banda.getHeight() / 2;
        banda.setHeight(bandHeight);

        for (JRElement element : banda.getElements()) {
            JRDesignElement designElement = (JRDesignElement) element;
            if (designElement.getY() >= bandHeight) {
                designElement.setY(0);
            } else if (designElement.getY() < bandHeight && (designElement.getY() + designElement.getHeight() >= bandHeight)) {
                designElement.setHeight(bandHeight - designElement.getY());
            }
        }
    }

    /**
     * True when the automatic-criteria query returns a first row whose first column is above zero;
     * no row gives false. The statement is closed in finally.
     */
    private boolean temRateioAutomatico() throws Exception {
        PreparedStatement pstm = null;

        try {
            StringBuffer sqlBuf = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queCriterioAutomatico.sql");

            String query = sqlBuf.toString();

            pstm = jdbcWrapper.getPreparedStatementForSearch(query);

            ResultSet rset = pstm.executeQuery();

            if (!rset.next()) {
                return false;
            }

            return rset.getInt(1) > 0;
        } finally {
            closeStatement(pstm);
        }
    }

    /**
     * Null-safe close, so finally blocks can call it whether or not the statement was ever
     * prepared.
     */
    private void closeStatement(Statement s) throws Exception {
        if (s != null) {
            s.close();
        }
    }

    private void closeResultSet(ResultSet r) throws Exception {
        if (r != null) {
            r.close();
        }
    }

    /**
     * Any row from queTemAD_VALOR.sql means the AD_VALOR column exists. The field is then added
     * once to the static, shared apportionment field list, under its lock, so the data set can
     * hold it.
     */
    private boolean verificaPorCampoAD_VALOR() throws Exception {
        PreparedStatement pstm = null;
        try {
            StringBuffer sqlBuf = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queTemAD_VALOR.sql");
            String query = sqlBuf.toString();
            pstm = jdbcWrapper.getPreparedStatementForSearch(query);
            ResultSet rset = pstm.executeQuery();

            if (!rset.next()) {
                return false;
            }

            synchronized (ConstantesRelGerFin.fieldsDSVRateio) {
                if (!ConstantesRelGerFin.fieldsDSVRateio.contains(new ConstantesRelGerFin.FieldMD("AD_VALOR", 1))) {
                    ConstantesRelGerFin.fieldsDSVRateio.add(new ConstantesRelGerFin.FieldMD("AD_VALOR", 1));
                }
            }

            return true;
        } finally {
            closeStatement(pstm);
        }
    }

    /**
     * Serializes dsvFin and dsvSaldo to files at fixed local paths and prints progress. File
     * errors are printed, not rethrown.
     */
    private void gravarDSVs(Parametros parametros) {
        if (parametros.dsvFin != null) {
            System.out.println("Gravando dsvFin como dsvFin.dat");
            ObjectOutputStream ois = null;
            try {
                ois = new ObjectOutputStream(new FileOutputStream("C:\\dsvFin.dat"));
                ois.writeObject(parametros.dsvFin);
                ois.close();
                System.out.println("Gravou dsvFin.dat");
            } catch (FileNotFoundException e) {
                System.err.println("Não foi possível criar dsvFin.dat");
            } catch (IOException e) {
                System.err.println("Ocorreu um ero ao gravar dsvFin.dat");
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            System.out.println("Não será criado o arquivo dsvFin.dat porque o dsvFin está vazio.");
        }

        if (parametros.dsvSaldo != null) {
            System.out.println("Gravando dsvSaldo como dsvSaldo.dat");
            ObjectOutputStream ois = null;
            try {
                ois = new ObjectOutputStream(new FileOutputStream("C:\\dsvSaldo.dat"));
                ois.writeObject(parametros.dsvSaldo);
                ois.close();
                System.out.println("Gravou dsvSaldo.dat");
            } catch (FileNotFoundException e) {
                System.err.println("Não foi possível criar dsvSaldo.dat");
            } catch (IOException e) {
                System.err.println("Ocorreu um ero ao gravar dsvSaldo.dat");
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            System.out.println("Não será criado o arquivo dsvSaldo.dat porque o dsvSaldo está vazio.");
        }
    }

    /**
     * Fills a 2 x 14 matrix of special-nature codes. For each type index i and slot j,
     * queTSIPAR.sql runs with the type and key concatenated, and the integer column Inteiro is
     * stored, or 0 when no row exists. That makes 28 queries on one statement, each result set
     * closed before the next. getCodNaturezaEspecial reads the matrix.
     */
    private void iniciarNaturezasEspeciais(Parametros params) throws Exception {
        PreparedStatement pstm = null;
        try {
            params.valoresNaturezasEspeciais = new int[2][14];

            StringBuffer sqlBuf = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queTSIPAR.sql");

            pstm = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());

            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 14; j++) {
                    params.valoresNaturezasEspeciais[i][j] = 0;

                    pstm.setString(1, ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i]
                            + ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[j]);

                    ResultSet rset = pstm.executeQuery();

                    if (rset.next()) {
                        params.valoresNaturezasEspeciais[i][j] = rset.getInt("Inteiro");
                    } else {
                        params.valoresNaturezasEspeciais[i][j] = 0;
                    }

                    closeResultSet(rset);
                }
            }
        } finally {
            closeStatement(pstm);
        }
    }

    /**
     * Maps every CODNAT in TGFNAT to its GRAU. inserirNoDataSetVirtual uses the map to set GRAU on
     * each row, including special-nature copies.
     */
    private void iniciarGraus(Parametros parametros) throws Exception {
        parametros.grauPorCodNat = new HashMap<>();
        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT CODNAT, GRAU FROM TGFNAT");

        ResultSet rset = pstm.executeQuery();
        while (rset.next()) {
            parametros.grauPorCodNat.put(rset.getBigDecimal(1), rset.getBigDecimal(2));
        }

        pstm.close();
    }

    /**
     * Sums the VALOR column of bank movements, converting rows whose currency differs from the
     * target CodMoeda. Example: VALOR 100 in currency 2 with VLRMOEDA 5 and target currency 3
     * quoted at 4 gives 100 x 5 = 500, then 500 x 1/4 = 125. Zero amounts are added without
     * conversion.
     */
    private BigDecimal totalizarMovBancario(ResultSet rset, Parametros parametros) throws Exception {
        BigDecimal result = BigDecimalUtil.ZERO_VALUE;
        while (rset.next()) {
            BigDecimal vlrTotal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"));
            if (!BigDecimalUtil.ZERO_VALUE.equals(vlrTotal)) {

                if (parametros.codMoedaAux != rset.getInt("CODMOEDA")) {
                    Timestamp dtAuxMoeda;
                    boolean dtLanc = false;

                    // ConvMoeda 3 converts at the fixed date. Every other value uses the
                    // movement's DTLANC, and only then may the row's own positive VLRMOEDA replace
                    // the table rate.
                    switch (parametros.convMoeda) {
                        case 3:
                            dtAuxMoeda = parametros.dtConvMoeda;
                            break;
                        default:
                            dtAuxMoeda = rset.getTimestamp("DTLANC");
                            dtLanc = true;
                    }

                    // Currency code 0 skips this first multiplication, and a rate of 0 also leaves
                    // the amount unchanged.
                    if (rset.getInt("CODMOEDA") != 0) {
                        double moeda;

                        if ((rset.getDouble("VLRMOEDA") > 0) && dtLanc) {
                            moeda = rset.getDouble("VLRMOEDA");
                        } else {
                            moeda = utils.precoMoeda2( //
                                    rset.getInt("CODMOEDA"), //
                                    dtAuxMoeda, //
                                    parametros.fProcMoeda, //
                                    parametros.fProcMoedaInexistente //
                            );
                        }
                        if (moeda != 0) {
                            vlrTotal = vlrTotal.multiply(BigDecimalUtil.valueOf(moeda));
                        }
                    }
                    // A non-zero target currency divides by its rate at the same date, and
                    // verificaValorMoeda checks that rate before the division.
                    if (parametros.codMoedaAux != 0) {
                        double moeda = utils.precoMoeda2( //
                                parametros.codMoedaAux, //
                                dtAuxMoeda, //
                                parametros.fProcMoeda, //
                                parametros.fProcMoedaInexistente //
                        );
                        RelatoriosGerenciaisUtil.verificaValorMoeda(moeda, parametros.codMoedaAux, dtAuxMoeda);
                        // 1 / moeda is computed as a double before it becomes a BigDecimal.
                        vlrTotal = vlrTotal.multiply(BigDecimalUtil.valueOf(1 / moeda));
                    }
                }
            }
            result = result.add(vlrTotal);
        }

        return result;
    }

    /**
     * Adds TOTALCREDITO and TOTALDEBITO from bank movements of the selected accounts in the
     * settlement period. With no selected account both are zero and no query runs. The same SQL
     * runs twice, with parameter 3 set to 1 and then -1.
     */
    private void criaParametrosCreditoDebito(DataSetVirtual dsv, Parametros parametros) throws Exception {
        StringBuffer bufQueMovBanc = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queMovBanc.sql");

        StringBuilder andContas = new StringBuilder();
        if (parametros.listaContas.size() != 0) {
            andContas.append(" AND ( CTA.CODCTABCOINT in ( ");
            int contaContas = 0;
            for (int i = 0; i < parametros.listaContas.size(); i++) {
                contaContas++;
                // Quebra a lista em blocos de IN com no máximo 990 contas cada
                if (contaContas > 990) {
                    andContas.append(") OR CTA.CODCTABCOINT in (");
                    contaContas = 0;
                }
                andContas.append((Object) parametros.listaContas.get(i));
                if ((i < parametros.listaContas.size() - 1) && (contaContas < 990)) {
                    andContas.append(", ");
                }
            }
            andContas.append(")) ");

            bufQueMovBanc.append(andContas);

            // Grouping by launch date, currency and rate lets totalizarMovBancario convert each
            // group once.
            bufQueMovBanc.append(" GROUP BY T1.DTLANC, CTA.CODMOEDA, T1.VLRMOEDA");

            PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(bufQueMovBanc.toString());
            try {
                pstm.setTimestamp(1, parametros.dhBaixaIni);
                // The end bound is extended to 23:59:59; montaWhereDatas has usually done this
                // already, and repeating it gives the same instant.
                pstm.setTimestamp(2, parametros.dhBaixaFim == null ? null : atualizaDtFim(parametros.dhBaixaFim));
                pstm.setInt(3, 1);

                ResultSet rset = pstm.executeQuery();

                BigDecimal totalCredito = totalizarMovBancario(rset, parametros);
                pstm.close();
                dsv.addParametro("TOTALCREDITO", totalCredito);

                // The debit run prepares a new statement on the same SQL text, because the credit
                // statement was closed right after use.
                pstm = jdbcWrapper.getPreparedStatementForSearch(bufQueMovBanc.toString());

                pstm.setTimestamp(1, parametros.dhBaixaIni);
                pstm.setTimestamp(2, parametros.dhBaixaFim == null ? null : atualizaDtFim(parametros.dhBaixaFim));
                pstm.setInt(3, -1);

                rset = pstm.executeQuery();

                BigDecimal totalDebito = totalizarMovBancario(rset, parametros);
                dsv.addParametro("TOTALDEBITO", totalDebito);
            } finally {
                closeStatement(pstm);
            }

        } else {
            dsv.addParametro("TOTALCREDITO", BigDecimalUtil.ZERO_VALUE);
            dsv.addParametro("TOTALDEBITO", BigDecimalUtil.ZERO_VALUE);
        }
    }

    
    /**
     * Builds CONTAS_NAO_SELECIONADAS: the bank accounts with matching titles that are not in
     * listaContas, each as a map holding CODCTABCOINT and DESCRICAO. The SQL applies the same
     * date, settlement, income/expense, real/provision and renegotiation restrictions as the base
     * query. The parameter is only added when at least one account was found.
     */
    private void montaParametroContasNaoSelecionadas(Parametros p) throws Exception {
        NativeSql queContas = new NativeSql(jdbcWrapper);
        queContas.loadSql(QueryLoader.class, "queContas.sql");
        // montaWhereDatas fills the date placeholders and returns the values by position 1..n;
        // they are bound in that order once the SQL is complete.
        Map sqlParams = montaWhereDatas(queContas.getSqlBuf(), true, p);
        String strRecDesp = null;
    
        // The income/expense sign expression is built as in montaQueryBaseFinanceiro: the raw
        // RECDESP when renegotiations count, otherwise a value derived from NURENEG.
        if (p.chkConsiderarRenegociacoes) {
            strRecDesp = "FIN.RECDESP";
        } else {
            strRecDesp = "CASE WHEN (FIN.NURENEG IS NULL OR FIN.NURENEG = 0) THEN FIN.RECDESP WHEN FIN.RECDESP <> 0 THEN 0 WHEN FIN.NURENEG < 0 THEN -1 ELSE 1 END";
        }
    
        if (p.chkInverterDev) {
            // Inverting returns needs TGFTOP, so the FROM text is rewritten to join it as T. The
            // sign is then multiplied by -1 when the note's TIPMOV is D or E.
            StringUtils.replaceString("GFFIN FIN", "GFFIN  FIN LEFT JOIN TGFTOP T on T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER", queContas.getSqlBuf(), false);
            strRecDesp += " * CASE WHEN FIN.NUNOTA IS NOT NULL AND T.TIPMOV IN ('D','E') THEN -1 ELSE 1 END";
        }
    
        // The query is restricted by settlement only when exactly one of pending and settled is
        // checked; both or neither leave every title.
        if ((!p.chkPendentes) || (!p.chkBaixados))
        {
            if (p.chkPendentes) {
                queContas.getSqlBuf().append(" AND ( FIN.DHBAIXA IS NULL /* MUDAR BAIXA FUTURA PENDENTE */) ");
            }
    
            if (p.chkBaixados) {
                queContas.getSqlBuf().append(" AND ( FIN.DHBAIXA IS NOT NULL /* MUDAR BAIXA FUTURA BAIXADO */) ");
            }
        }
    
        // Same rule for income and expense: one box checked restricts the sign, and both or none
        // leave it free.
        if ((!p.chkReceitas) || (!p.chkDespesas))
        {
            if (p.chkReceitas) {
                queContas.getSqlBuf().append(" AND ( " + strRecDesp + " = 1 ) ");
            }
            if (p.chkDespesas) {
                queContas.getSqlBuf().append(" AND ( " + strRecDesp + " = -1 ) ");
            }
        }
        
        if ((!p.chkReal) || (!p.chkProvisao))
        {
            if (p.chkReal) {
                queContas.getSqlBuf().append(" AND ( FIN.PROVISAO = 'N' ) ");
            }
            if (p.chkProvisao) {
                queContas.getSqlBuf().append(" AND ( FIN.PROVISAO = 'S' ) ");
            }
        }
    
        if (p.chkConsiderarRenegociacoes) {
            queContas.getSqlBuf().append(" AND FIN.RECDESP <> 0 ");
        } else {
            queContas.getSqlBuf().append(" AND ( ((FIN.NURENEG IS NULL OR FIN.NURENEG = 0) AND FIN.RECDESP <> 0) OR (FIN.NURENEG IS NOT NULL AND FIN.RECDESP = 0) )");
        }

        // Keep only the accounts that are not in the report's account list
        queContas.getSqlBuf().append(" AND MBC.CODCTABCOINT NOT IN ( ");
        // Selected accounts are excluded with a single NOT IN list.
        for (int i = 0; i < p.listaContas.size(); i++) {
            queContas.getSqlBuf().append(p.listaContas.get(i));
            if (i < p.listaContas.size() - 1) {
                queContas.getSqlBuf().append(", ");
            }
        }
        queContas.appendSql(")\n");
        
        queContas.appendSql(" ORDER BY 1 ");
        for (int i = 1; i <= sqlParams.size(); i++) {
            queContas.addParameter(sqlParams.get(i));
        }

        ResultSet rset = queContas.executeQuery();
        Collection contasNaoSelecionadas = new ArrayList();

        while (rset.next()) {
            // Rows with a null account are skipped. Each remaining account is read by primary key
            // to get its description, and a blank description becomes an empty string.
            if (rset.getObject("CODCTABCOINT") != null) {
                Map descricaoPorCodCta = new HashMap();
                BigDecimal codCtaBcoInt = rset.getBigDecimal("CODCTABCOINT");
                DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codCtaBcoInt });

                descricaoPorCodCta.put("CODCTABCOINT", codCtaBcoInt);
                descricaoPorCodCta.put("DESCRICAO", (StringUtils.getEmptyAsNull(contaVO.asString("DESCRICAO")) == null ? "" : contaVO.asString("DESCRICAO")));
                contasNaoSelecionadas.add(descricaoPorCodCta);
            }
        }
        NativeSql.releaseResources(queContas);

        if (contasNaoSelecionadas.size() == 0) {
            return;
        }

        p.dsvFin.addParametro("CONTAS_NAO_SELECIONADAS", contasNaoSelecionadas);
    }

    /**
     * Normalizes text columns and drops zero rows. Null or empty description and level fields
     * become "", so the templates receive strings. The amount checked is VLRLIQUIDO when net
     * values are printed and VLRDESDOB otherwise, and anything strictly between -0.001 and 0.001
     * counts as zero.
     */
    private void removeZerosDSVFin(Parametros p) {
        long tempoRemoveZeros = System.currentTimeMillis();

        p.dsvFin.inicio();
        while (p.dsvFin.proximo()) {

            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("DESCRICAO")) == null) {
                p.dsvFin.set("DESCRICAO", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("PAINIVEL4")) == null) {
                p.dsvFin.set("PAINIVEL4", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("PAINIVEL3")) == null) {
                p.dsvFin.set("PAINIVEL3", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("PAINIVEL2")) == null) {
                p.dsvFin.set("PAINIVEL2", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("PAINIVEL1")) == null) {
                p.dsvFin.set("PAINIVEL1", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("NOME_PAINIVEL4")) == null) {
                p.dsvFin.set("NOME_PAINIVEL4", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("NOME_PAINIVEL3")) == null) {
                p.dsvFin.set("NOME_PAINIVEL3", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("NOME_PAINIVEL2")) == null) {
                p.dsvFin.set("NOME_PAINIVEL2", "");
            }
            if (StringUtils.getEmptyAsNull((String)p.dsvFin.get("NOME_PAINIVEL1")) == null) {
                p.dsvFin.set("NOME_PAINIVEL1", "");
            }

            if (!p.chkImprimeValorLiquido) {
                if (arredondaParaZero((BigDecimal)p.dsvFin.get("VLRDESDOB")).equals(BigDecimalUtil.ZERO_VALUE)) {
                    p.dsvFin.removeLinhaAtual();
                }
            }

            if (p.chkImprimeValorLiquido) {
                if (arredondaParaZero((BigDecimal)p.dsvFin.get("VLRLIQUIDO")).equals(BigDecimalUtil.ZERO_VALUE)) {
                    p.dsvFin.removeLinhaAtual();
                }
            }
        }
        tempoRemoveZeros = System.currentTimeMillis() - tempoRemoveZeros;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO REMOVE ZEROS: " + tempoRemoveZeros);
        }
    }

    /**
     * Adds the parameters that describe the request: print flags, period labels, printed filters,
     * credit and debit totals, balances, mask size, report type and currency label. The period
     * labels read dates already moved to 23:59:59 by montaWhereDatas, which does not change their
     * dd/MM/yyyy text.
     */
    private void adicionaParametrosDSVFin(Parametros p) throws Exception {
        p.dsvFin.addParametro("IMP_TOTAL_DIA", p.chkTotalizarPorDia);
        p.dsvFin.addParametro("IMP_FILTRO", p.chkImprimeFiltros);
        p.dsvFin.addParametro("IMP_DETALHES_SALDO", !p.chkImprimeSoTotal);
        // IMP_NOMEPARC only goes to analytic forms.
        if (!isRelatorioSintetico(p) && !isRelatorioSinteticoMensal(p))
            p.dsvFin.addParametro("IMP_NOMEPARC", (paramNomeOuRazaoSocial == 0));

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // Each range label reads "start a end", with -Infinito or +Infinito for an open side; for
        // example, only an end date gives "-Infinito a dd/MM/yyyy". The pending and settled labels
        // need their box checked and at least one date.
        if (p.chkPendentes && (p.dtVencFim != null || p.dtVencIni != null)) {
            StringBuffer pendentes = new StringBuffer();
            pendentes.append(p.dtVencIni == null ? "-Infinito" : sdf.format(p.dtVencIni));
            pendentes.append(" a ").append(p.dtVencFim == null ? "+Infinito" : sdf.format(p.dtVencFim));
            p.filPendentes = pendentes.toString();
            p.dsvFin.addParametro("FIL_PENDENTES", p.filPendentes);
        }
        if (p.chkBaixados && (p.dhBaixaIni != null || p.dhBaixaFim != null)) {
            StringBuffer baixados = new StringBuffer();
            baixados.append(p.dhBaixaIni == null ? "-Infinito" : sdf.format(p.dhBaixaIni));
            baixados.append(" a ").append(p.dhBaixaFim == null ? "+Infinito" : sdf.format(p.dhBaixaFim));
            p.filBaixados = baixados.toString();
            p.dsvFin.addParametro("FIL_BAIXADOS", p.filBaixados);
        }
        if (p.dtNegIni != null || p.dtNegFim != null) {
            StringBuffer negociados = new StringBuffer();
            negociados.append(p.dtNegIni == null ? "-Infinito" : sdf.format(p.dtNegIni));
            negociados.append(" a ").append(p.dtNegFim == null ? "+Infinito" : sdf.format(p.dtNegFim));
            p.filEmitidos = negociados.toString();
            p.dsvFin.addParametro("FIL_EMITIDOS", p.filEmitidos);
        }
        boolean usaDataEntradaSaida = (Boolean) MGECoreParameter.getParameter("usa.dtentsai.relatorio.gerencial");
        // Without a movement range only LBL_DH_MOVIMENTO is set, to a no-filter text whose wording
        // follows usa.dtentsai.relatorio.gerencial.
        if (p.dhMovIni == null && p.dhMovFim == null) {
            if (usaDataEntradaSaida) {
                p.dsvFin.addParametro("LBL_DH_MOVIMENTO", "Sem filtro para Entrada e Saída");
            } else {
                p.dsvFin.addParametro("LBL_DH_MOVIMENTO", "Sem filtro para movimentados");
            }
        } else {
            StringBuffer movimentados = new StringBuffer();
            movimentados.append(p.dhMovIni == null ? "-Infinito" : sdf.format(p.dhMovIni));
            movimentados.append(" a ").append(p.dhMovFim == null ? "+Infinito" : sdf.format(p.dhMovFim));
            p.filMovimentados = movimentados.toString();
            p.dsvFin.addParametro("FIL_MOVIMENTADOS", p.filMovimentados);
            if (usaDataEntradaSaida) {
                p.dsvFin.addParametro("LBL_DH_MOVIMENTO", "Entrada e Saída de: ");
            } else {
                p.dsvFin.addParametro("LBL_DH_MOVIMENTO", "Movimentados de: ");
            }
        }

        // FILTROS is built only when filters are printed and there is something to list. Layout:
        // the free expression, then one line each for nature, result centre and project codes,
        // then one line with the active options separated by commas, ending in a period. Example:
        // with only renegotiations and net value, the text is a line break followed by "Considerar
        // as Renegociações, Imprime Valor Líquido.".
        if (p.chkImprimeFiltros) {
            if (p.chkConsiderarNaturezasEspeciais || p.chkConsiderarRenegociacoes || p.chkImprimeValorLiquido || StringUtils.getEmptyAsNull(p.expressaoFiltro) != null || (!p.naturezasFiltradas.isEmpty()) || (!p.centrosCustoFiltrados.isEmpty()) || (!p.projetosFiltrados.isEmpty()) ) {

                StringBuffer filtros = new StringBuffer();

                if (StringUtils.getEmptyAsNull(p.expressaoFiltro) != null) filtros.append(p.expressaoFiltro);

                if (!p.naturezasFiltradas.isEmpty()) {
                    filtros.append("\nNaturezas: ");
                    for (Iterator iterator = p.naturezasFiltradas.iterator(); iterator.hasNext();) {
                        BigDecimal codNat = (BigDecimal)iterator.next();
                        filtros.append(codNat);
                        if (iterator.hasNext()) filtros.append(", ");
                    }
                }

                if (!p.centrosCustoFiltrados.isEmpty()) {
                    filtros.append("\nCentros de Resultados: ");
                    for (Iterator iterator = p.centrosCustoFiltrados.iterator(); iterator.hasNext();) {
                        BigDecimal codNat = (BigDecimal)iterator.next();
                        filtros.append(codNat);
                        if (iterator.hasNext()) filtros.append(", ");
                    }
                }

                if (!p.projetosFiltrados.isEmpty()) {
                    filtros.append("\nProjetos: ");
                    for (Iterator iterator = p.projetosFiltrados.iterator(); iterator.hasNext();) {
                        BigDecimal codNat = (BigDecimal)iterator.next();
                        filtros.append(codNat);
                        if (iterator.hasNext()) filtros.append(", ");
                    }
                }

                if (p.chkConsiderarNaturezasEspeciais || p.chkConsiderarRenegociacoes || p.chkImprimeValorLiquido) filtros.append("\n");

                if (p.chkConsiderarRenegociacoes) {
                    filtros.append("Considerar as Renegociações");
                    if (p.chkConsiderarNaturezasEspeciais || p.chkImprimeValorLiquido) filtros.append(", ");
                }

                if (p.chkConsiderarNaturezasEspeciais) {
                    filtros.append("Considerar Naturezas Especiais");
                    if (p.chkImprimeValorLiquido) filtros.append(", ");
                }

                if (p.chkImprimeValorLiquido) {
                    filtros.append("Imprime Valor Líquido");
                }

                if (filtros.length() > 0) filtros.append(".");
                p.dsvFin.addParametro("FILTROS", filtros.toString());
            }
        }

        p.dsvFin.addParametro("IMP_FAIXA", p.chkImprimeFaixaDetalhes);
        // GRAU_RELATORIO is the stored grau, that is, the requested level plus one.
        p.dsvFin.addParametro("GRAU_RELATORIO", BigDecimal.valueOf(p.grau));

        // Credit and debit totals are only computed for settled titles, since they come from bank
        // movements in the settlement period.
        if (p.chkBaixados) {
            criaParametrosCreditoDebito(p.dsvFin, p);
            if (IMPRIMIR_INFO_DEBUG) {
                System.out.println("TOTALCREDITO: " + p.dsvFin.getParametro("TOTALCREDITO"));
                System.out.println("TOTALDEBITO: " + p.dsvFin.getParametro("TOTALDEBITO"));
            }
        }

        if (p.chkImprimeSaldos) {
            // The daily closing form uses the day before the settlement start as the balance date
            // (field 5 is Calendar.DATE). It also computes balances at the settlement end, so it
            // needs both dhBaixaIni and dhBaixaFim.
            if (p.relatorio.equals("FILRESFECHDIA")) {
                p.dtSaldos = new Timestamp(TimeUtils.add(p.dhBaixaIni.getTime(), -1, 5));
                Map<String, BigDecimal> saldos = utils.montaSaldoOutrasContas(p.dtSaldos, p.empresa1, p.empresa2, p.codMoedaAux, p.fProcMoeda, p.fProcMoedaInexistente);
                p.dsvFin.addParametro("SALDOREAL_OUTRAS", saldos.get("REAL"));
                p.dsvFin.addParametro("SALDOBCO_OUTRAS", saldos.get("BCO"));
                saldos = utils.montaSaldoOutrasContas(p.dhBaixaFim, p.empresa1, p.empresa2, p.codMoedaAux, p.fProcMoeda, p.fProcMoedaInexistente);
                p.dsvFin.addParametro("SALDOREAL_OUTRAS_FIM", saldos.get("REAL"));
                p.dsvFin.addParametro("SALDOBCO_OUTRAS_FIM", saldos.get("BCO"));
                Map queSaldoFim = utils.montarDataSetSaldos(p.listaContas, p.dhBaixaFim, null, p.codMoedaAux, p.fProcMoeda, p.fProcMoedaInexistente);
                p.dsvFin.addParametro("QUE_SALDO_FIM", queSaldoFim.get("QUE_SALDO"));
                p.dsvFin.addParametro("DT_REFERENCIA_FIM", p.dhBaixaFim);
            }
            // Balance data for the selected accounts at dtSaldos; only its QUE_SALDO entry is
            // passed on.
            Map queSaldo = utils.montarDataSetSaldos(p.listaContas, p.dtSaldos, p.dsvSaldo, p.codMoedaAux, p.fProcMoeda, p.fProcMoedaInexistente);
            p.dsvFin.addParametro("QUE_SALDO", queSaldo.get("QUE_SALDO"));
            
            // Unselected accounts are only listed when balances are printed.
            montaParametroContasNaoSelecionadas(p);
        }

        // TAM_MASCARA is the length of the mask for the report's main code: nature, result centre,
        // or project for every other form.
        if (isRelatorioNatureza(p)) {
            p.dsvFin.addParametro("TAM_MASCARA", BigDecimal.valueOf(p.tamMaskNAT));
        } else if (isRelatorioCentroResultado(p)) {
            p.dsvFin.addParametro("TAM_MASCARA", BigDecimal.valueOf(p.tamMaskCCUS));
        } else {
            p.dsvFin.addParametro("TAM_MASCARA", BigDecimal.valueOf(p.tamMaskPROJ));
        }
        p.dsvFin.addParametro("DT_REFERENCIA", p.dtSaldos);
        p.dsvFin.addParametro("VISUALIZAR_SALDO", p.chkImprimeSaldos);
        p.dsvFin.addParametro("IMP_BAIXADOS", p.chkBaixados);
        if (isRelatorioNatureza(p)) {
            String tipoRel = "Natureza";
            if (p.relatorio.equals("FILRESFECHDIA")) {
                tipoRel = "Fechamento";
            }
            p.dsvFin.addParametro("TIPO_RELATORIO", tipoRel);
        } else if (isRelatorioCentroResultado(p))
            p.dsvFin.addParametro("TIPO_RELATORIO", "Centro de Resultados");
        else {
            p.dsvFin.addParametro("TIPO_RELATORIO", "Projeto");
        }
        p.dsvFin.addParametro("USA_DTENTSAI", MGECoreParameter.getParameterAsBoolean("usa.dtentsai.relatorio.gerencial"));
        p.dsvFin.addParametro("TIPO_ORDENACAO", BigDecimalUtil.valueOf(p.regime));
        // NOME_MOEDA defaults to empty and is replaced only when the currency lookup returns a
        // row.
        p.dsvFin.addParametro("NOME_MOEDA", "");
        if (isRelatorioSintetico(p)) {
            if (isRelatorioNatureza(p)) p.dsvFin.addParametro("TIT_PORCENTAGEM", "%T.Nat");
            else if (isRelatorioCentroResultado(p)) p.dsvFin.addParametro("TIT_PORCENTAGEM", "%T.CR");
            else p.dsvFin.addParametro("TIT_PORCENTAGEM", "%T.Proj");
        }

        StringBuffer queMoeda2 = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queMoeda2.sql");
        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(queMoeda2.toString());
        pstm.setInt(1, p.codMoedaAux);
        ResultSet rset = pstm.executeQuery();

        if (rset.next()) {
            StringBuffer nomeMoeda = new StringBuffer();
            nomeMoeda.append("Moeda: ").append(StringUtils.getEmptyAsNull(rset.getString(1)) == null ? "" : rset.getString(1));
            nomeMoeda.append(" na data ");

            // The label names the conversion basis: negotiation, due or settlement date for
            // ConvMoeda 0 to 2, or the fixed date for 3, with <não informada> when that date is
            // missing.
            switch (p.convMoeda) {
                case 0 :
                    nomeMoeda.append("da negociação");
                    break;
                case 1 :
                    nomeMoeda.append("do vencimento");
                    break;
                case 2 :
                    nomeMoeda.append("da baixa");
                    break;
                case 3 :
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                    if (p.dtConvMoeda != null) {
                        Date data = new Date(p.dtConvMoeda.getTime());
                        nomeMoeda.append(dateFormatter.format(data));
                    } else
                        nomeMoeda.append("<não informada>");
                    break;
            }

            p.dsvFin.addParametro("NOME_MOEDA", nomeMoeda.toString());
        }
        pstm.close();

    }

	/**
	 * Adiciona o rateio automático se houver
	 * 
	 * @return true se incluiu linhas pelo rateio.
	 */
	private boolean adicionaRateioAutomaticoDSVirtual(Map<String, Collection<Map<String, Object>>> cacheRateioAutomatico, boolean temRateio, boolean temNatEsp, Parametros parametros) throws Exception {
		// Splits the current row by the cached automatic-criterion lines for its
		// nature:centre:project key; the caller has already checked that the key exists. For each
		// line the original row is duplicated, returning to it before every further copy so each
		// copy starts from the original values, and the copy is filled so inserirNoDataSetVirtual
		// applies that line's percentage and codes.
		boolean incluiuPeloRateio = false;
		String chaveRateio = montaChaveRateio((BigDecimal)parametros.dsvFin.get("CODNAT"), (BigDecimal)parametros.dsvFin.get("CODCENCUS"), (BigDecimal)parametros.dsvFin.get("CODPROJ"));

		Collection<Map<String, Object>> rateios = cacheRateioAutomatico.get(chaveRateio);
		// -2 means no original row was recorded. With an empty cached list nothing is copied,
		// removeLinha receives -2 and false is returned, so the caller then handles the row
		// itself.
		int indexLinhaOriginal = -2;
		for (Iterator<Map<String, Object>> iterator = rateios.iterator(); iterator.hasNext();) {
			Map<String, Object> rateio = iterator.next();
			if (!incluiuPeloRateio) {
				indexLinhaOriginal = parametros.dsvFin.getIndexLinhaAtual();
				parametros.dsvFin.duplicaLinhaAtual();
			} else {
				parametros.dsvFin.irParaLinha(indexLinhaOriginal);
				parametros.dsvFin.duplicaLinhaAtual();
			}
			incluiuPeloRateio = true;
			// FakeResultSet exposes the cached line's map through the ResultSet calls that
			// inserirNoDataSetVirtual makes, so the same code serves table lines and cached lines.
			ResultSet rsetRat = new FakeResultSet(rateio);
			inserirNoDataSetVirtual(parametros.dsvFin, rsetRat, temRateio, temNatEsp, parametros);
		}
		// remove a linha original, substituída pelas linhas do rateio
		parametros.dsvFin.removeLinha(indexLinhaOriginal);
		return incluiuPeloRateio;
	}

	
	/**
	 * Adiciona o rateio se houver
	 * 
	 * @param pstm
	 *            Consulta das linhas de rateio.
	 * @param paramsQuerys
	 *            Nomes dos campos utilizados como parâmetros na query.
	 * @param temNatEsp
	 *            Informa se considera as naturezas especiais.
	 * @return true se a consulta retornou linhas de rateio.
	 */
	private boolean adicionaRateioDSVirtual(PreparedStatement pstm, String[] paramsQuerys, boolean temRateio, boolean temNatEsp, Collection fieldsDataSetRateio, Parametros parametros) throws Exception {
		// Runs one apportionment statement for the current row, binding each named field in order,
		// and replaces the row with one copy per line that passes the nature, centre and project
		// sets. Lines outside the sets add no copy, but the method still returns true and removes
		// the original, so a title whose lines are all filtered out leaves no row. With no lines
		// at all it returns false, and the caller keeps handling the row.
		boolean incluiuPeloRateio = false;

		if (paramsQuerys != null) {
			for (int i = 0; i < paramsQuerys.length; i++) {
				pstm.setObject(i + 1, parametros.dsvFin.get(paramsQuerys[i]));
			}
		}

		ResultSet rsetRat = pstm.executeQuery();
		int indexLinhaOriginal = -2;
		while (rsetRat.next()) {
			if ((!parametros.naturezasFiltradas.isEmpty() && !parametros.naturezasFiltradas.contains(rsetRat.getBigDecimal("CODNAT"))) || (!parametros.centrosCustoFiltrados.isEmpty() && !parametros.centrosCustoFiltrados.contains(rsetRat.getBigDecimal("CODCENCUS")))
					|| (!parametros.projetosFiltrados.isEmpty() && !parametros.projetosFiltrados.contains(rsetRat.getBigDecimal("CODPROJ")))) {
				// The original's index is remembered even when the first line is filtered out, so
				// it is removed at the end.
				if (indexLinhaOriginal == -2) {
					indexLinhaOriginal = parametros.dsvFin.getIndexLinhaAtual();
				}
			} else {
				// The first kept line records and duplicates the current row. Later ones go back
				// to the original before duplicating, so every copy starts from the original
				// values rather than from an already apportioned copy.
				if (!incluiuPeloRateio) {
					indexLinhaOriginal = parametros.dsvFin.getIndexLinhaAtual();
					parametros.dsvFin.duplicaLinhaAtual();
				} else {
					parametros.dsvFin.irParaLinha(indexLinhaOriginal);
					parametros.dsvFin.duplicaLinhaAtual();
				}
				inserirNoDataSetVirtual(parametros.dsvFin, rsetRat, temRateio, temNatEsp, parametros);
			}
			incluiuPeloRateio = true;
		}
		rsetRat.close();
		// remove a linha original, substituída pelas linhas do rateio
		parametros.dsvFin.removeLinha(indexLinhaOriginal);

		return incluiuPeloRateio;
	}

	/**
	 * Returns true when the widest requested period is longer than 15 days, as measured by
	 * TimeUtils.getDifference. The earliest of the start dates and the latest of the end dates are
	 * compared, and null bounds are skipped. A span of 10 days gives false and one of 30 days
	 * gives true.
	 */
	private boolean utilizarDiskList(Parametros parametros) {
		Timestamp menorData = parametros.dtVencIni;
		if (menorData == null || (null != parametros.dtNegIni) && menorData.getTime() > parametros.dtNegIni.getTime()) {
			menorData = parametros.dtNegIni;
		}

		if (menorData == null || (null != parametros.dhBaixaIni) && menorData.getTime() > parametros.dhBaixaIni.getTime()) {
			menorData = parametros.dhBaixaIni;
		}

		if (menorData == null || (null != parametros.dhMovIni) && menorData.getTime() > parametros.dhMovIni.getTime()) {
			menorData = parametros.dhMovIni;
		}

		Timestamp maiorData = parametros.dtVencFim;
		if (maiorData == null || (null != parametros.dtNegFim) && maiorData.getTime() < parametros.dtNegFim.getTime()) {
			maiorData = parametros.dtNegFim;
		}

		if (maiorData == null || (null != parametros.dhBaixaFim) && maiorData.getTime() < parametros.dhBaixaFim.getTime()) {
			maiorData = parametros.dhBaixaFim;
		}

		if (maiorData == null || (null != parametros.dhMovFim) && maiorData.getTime() < parametros.dhMovFim.getTime()) {
			maiorData = parametros.dhMovFim;
		}

		int diasDiferenca = TimeUtils.getDifference(maiorData, menorData);
		if (diasDiferenca <= 15) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Cria o Data Set Virtual com os dados da consulta.
	 * 
	 * @throws Exception
	 */
	private void montarDataSets(Parametros parametros) throws Exception {
		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("Criando Data Set virtual...");
		}

		// The base title query is loaded from a resource and completed by
		// montaQueryBaseFinanceiro, which returns the values for its '?' placeholders keyed by
		// position.
		StringBuffer bufQueBaseFin = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queBaseFin.sql");
		Map paramsQueBaseFin = montaQueryBaseFinanceiro(bufQueBaseFin, parametros);

		// The main description cache is reset so it is loaded again for this run, even when
		// Parametros is reused from the context.
		parametros.descricaoNatCCusPorCodigo = null;

		// Both switches are unboxed Booleans from system parameters: the first is handed to
		// DataSetVirtual as its disk switch, and the second enables automatic apportionment
		// criteria.
		boolean usarDisco = (Boolean) MGECoreParameter.getParameter("fin.usa.cache.disco.relger");
		boolean incluiRateioAutom = (Boolean) MGECoreParameter.getParameter("fin.inclui.rateio.automatico.rel.gerenc");

		// Tamanho da coluna HISTORICO para o cache em disco ao imprimir histórico completo.
		Map fieldsSize = null;
		if (parametros.dsvFin == null) {
			// With the disk switch on and full history requested, the HISTORICO column size of
			// TGFFIN is read from the JDBC metadata for the current user's schema and passed to
			// the data set as a field size.
			if (parametros.chkImprimirHistoricoCompleto && usarDisco) {
				DatabaseMetaData dbMetadata = this.jdbcWrapper.getConnection().getMetaData();
				ResultSet dbMetadataResultSet = dbMetadata.getColumns(null, dbMetadata.getUserName(), "TGFFIN", "HISTORICO");
				if (dbMetadataResultSet.next()) {
					fieldsSize = new HashMap();
					fieldsSize.put("HISTORICO", dbMetadataResultSet.getInt("COLUMN_SIZE"));
				}
			}
			// dsvFin is only created when absent, so a Parametros reused from the context keeps
			// adding to its existing data set.
			parametros.dsvFin = new DataSetVirtual(ConstantesRelGerFin.fieldsDataSetVirtual, parametros.pksDsvFin, usarDisco, fieldsSize);
		}
		// Report parameters are attached before any row is loaded, since none of them reads the
		// rows.
		adicionaParametrosDSVFin(parametros);

		// Automatic criteria are read once per report and then looked up per row by key.
		Map<String, Collection<Map<String, Object>>> criteriosRateio = montaCacheRateioAutomatico(parametros);

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(bufQueBaseFin.toString());

		// Values are bound by the position keys returned from montaQueryBaseFinanceiro.
		for (Iterator iterator = paramsQueBaseFin.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry param = (Map.Entry) iterator.next();
			pstm.setObject(((Integer) param.getKey()).intValue(), param.getValue());
		}

		ResultSet rset = pstm.executeQuery();
		// Field names whose current values bind the apportionment statements: NUFIN for financial
		// lines, NUNOTA for stock lines.
		String[] paramsFinanceiro = { "NUFIN" };
		String[] paramsEstoque = { "NUNOTA" };

		int contaLinhas = 0;
		// Column types are read once from the metadata and reused for every row copied into the
		// data set.
		Map columnsTypesByName = RelatoriosGerenciaisUtil.getColumnsTypesByName(rset);
		while (rset.next()) {
			// Each title is appended as the current row and converted to the target currency, then
			// split or inserted. The split helpers work on this current row.
			RelatoriosGerenciaisUtil.adicionaLinhaDatasetVirtual(parametros.dsvFin, rset, columnsTypesByName);
			tratarMoeda(parametros.dsvFin, parametros);

			boolean incluiuPeloRateio;

			if (parametros.temCampoAD_VALOR) {
				incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioFinanceiroAdicionalValor, paramsFinanceiro, true, parametros.chkConsiderarNaturezasEspeciais, ConstantesRelGerFin.fieldsDSVRateio, parametros);
			} else {
				incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioFinanceiro, paramsFinanceiro, true, parametros.chkConsiderarNaturezasEspeciais, ConstantesRelGerFin.fieldsDSVRateio, parametros);
			}

			// Tratar adição de rateio para pedido de venda/compra
			if (!incluiuPeloRateio && parametros.dsvFin.get("NUNOTA") != null && (parametros.dsvFin.get("DESDOBDUPL") == null || !"F".equals(parametros.dsvFin.get("DESDOBDUPL")))) {
				// Stock-origin apportionment is tried only when the title had no financial lines,
				// has a note number and has a DESDOBDUPL other than 'F'.
				if (parametros.temCampoAD_VALOR) {
					incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioEstoqueAdicionalValor, paramsEstoque, true, parametros.chkConsiderarNaturezasEspeciais, ConstantesRelGerFin.fieldsDSVRateio, parametros);
				} else {
					incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioEstoque, paramsEstoque, true, parametros.chkConsiderarNaturezasEspeciais, ConstantesRelGerFin.fieldsDSVRateio, parametros);
				}
			}
			// Automatic criteria apply only when the switch is on, nothing has been split so far
			// and a criterion exists for the row's nature:centre:project key.
			if (!incluiuPeloRateio && incluiRateioAutom) {
				String chaveRateio = montaChaveRateio((BigDecimal)parametros.dsvFin.get("CODNAT"), (BigDecimal)parametros.dsvFin.get("CODCENCUS"), (BigDecimal)parametros.dsvFin.get("CODPROJ"));
				if (criteriosRateio.containsKey(chaveRateio)) {
					incluiuPeloRateio = adicionaRateioAutomaticoDSVirtual(criteriosRateio, true, parametros.chkConsiderarNaturezasEspeciais, parametros);
				}
			}

			// Se na inclusão pelo rateio incluiuPeloRateio for falso
			// insere no data set sem rateio, e nesse caso devemos tratar o filtro por natureza aqui
			if (!incluiuPeloRateio) {
				// Unsplit rows are filtered here, with null codes read as 0. Example: with the
				// nature filter {100}, a row with a null CODNAT is checked as 0 and removed.
				BigDecimal codNat = BigDecimalUtil.getValueOrZero((BigDecimal)parametros.dsvFin.get("CODNAT"));
				BigDecimal codCenCus = BigDecimalUtil.getValueOrZero((BigDecimal)parametros.dsvFin.get("CODCENCUS"));
				BigDecimal codProj = BigDecimalUtil.getValueOrZero((BigDecimal)parametros.dsvFin.get("CODPROJ"));
				if ((!parametros.naturezasFiltradas.isEmpty() && !parametros.naturezasFiltradas.contains(codNat)) || (!parametros.centrosCustoFiltrados.isEmpty() && !parametros.centrosCustoFiltrados.contains(codCenCus))
						|| (!parametros.projetosFiltrados.isEmpty() && !parametros.projetosFiltrados.contains(codProj))) {
					parametros.dsvFin.removeLinhaAtual();
				} else {
					// Inserted with no apportionment line, so the share stays at 100% and the
					// codes stay the row's own.
					inserirNoDataSetVirtual(parametros.dsvFin, null, false, parametros.chkConsiderarNaturezasEspeciais, parametros);

				}
			}
			contaLinhas++;
		}

		pstm.close();

		// Requisitions and production orders are added only when one of them is checked together
		// with expenses.
		if ((parametros.chkRequisicoes || parametros.chkProducao) && parametros.chkDespesas) {
			// Requisições de consumo e ordens de produção para o Data Set
			// Virtual cabeçalho.
			StringBuffer bufQueReq = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queReq.sql");
			Map paramsQueReq = montaQueryRequisicaoProducao(bufQueReq, parametros);

			// Obtém dados das requisições de consumo e ordens de produção.
			boolean incluiuPeloRateio = false;
			// Forward-only, read-only statement. Its rows go through the same append, currency and
			// split steps, but only stock apportionment applies and special natures are never
			// added.
			pstm = jdbcWrapper.getPreparedStatement(bufQueReq.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			for (Iterator iterator = paramsQueReq.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry param = (Map.Entry) iterator.next();
				pstm.setObject(((Integer) param.getKey()).intValue(), param.getValue());
			}
			ResultSet rsetCab = pstm.executeQuery();
			columnsTypesByName = RelatoriosGerenciaisUtil.getColumnsTypesByName(rsetCab);

			while (rsetCab.next()) {
				if (parametros.dsvFin == null) {
					parametros.dsvFin = new DataSetVirtual(ConstantesRelGerFin.fieldsDSVCab, parametros.pksDsvFin, usarDisco);
				}
				RelatoriosGerenciaisUtil.adicionaLinhaDatasetVirtual(parametros.dsvFin, rsetCab, columnsTypesByName);
				tratarMoeda(parametros.dsvFin, parametros);
				// Insere o rateio por natureza, centro de resultado ou projeto
				// se houver.
				if (parametros.temCampoAD_VALOR) {
					incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioEstoqueAdicionalValor, paramsEstoque, true, false, ConstantesRelGerFin.fieldsDSVRateio, parametros);
				} else {
					incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioEstoque, paramsEstoque, true, false, ConstantesRelGerFin.fieldsDSVRateio, parametros);
				}
				if (!incluiuPeloRateio && incluiRateioAutom) {
					String chaveRateio = montaChaveRateio((BigDecimal)parametros.dsvFin.get("CODNAT"), (BigDecimal)parametros.dsvFin.get("CODCENCUS"), (BigDecimal)parametros.dsvFin.get("CODPROJ"));
					if (criteriosRateio.containsKey(chaveRateio)) {
						incluiuPeloRateio = adicionaRateioAutomaticoDSVirtual(criteriosRateio, true, false, parametros);
					}
				}
				// Se na inclusão pelo rateio incluiuPeloRateio for falso
				// insere no data set sem rateio, e nesse caso devemos tratar o filtro por natureza aqui
				if (!incluiuPeloRateio) {
					BigDecimal codNat = BigDecimalUtil.getValueOrZero((BigDecimal)parametros.dsvFin.get("CODNAT"));
					BigDecimal codCenCus = BigDecimalUtil.getValueOrZero((BigDecimal)parametros.dsvFin.get("CODCENCUS"));
					BigDecimal codProj = BigDecimalUtil.getValueOrZero((BigDecimal)parametros.dsvFin.get("CODPROJ"));
					if ((!parametros.naturezasFiltradas.isEmpty() && !parametros.naturezasFiltradas.contains(codNat)) || 
							(!parametros.centrosCustoFiltrados.isEmpty() && !parametros.centrosCustoFiltrados.contains(codCenCus)) ||
									(!parametros.projetosFiltrados.isEmpty() && !parametros.projetosFiltrados.contains(codProj))) {
						parametros.dsvFin.removeLinhaAtual();
					} else {
						inserirNoDataSetVirtual(parametros.dsvFin, null, false, false, parametros);
					}
				}
				contaLinhas++;
			}

			pstm.close();
		}

		// After both queries the rows are cleaned of zeros, sorted by main code and regime date,
		// and grouped for synthetic forms. Grouping merges only neighbouring rows, so it has to
		// follow the sort.
		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("100%");
			if (parametros.dsvFin != null) {
				System.out.println(parametros.dsvFin.getInfo());
			}
		}

		// Apagando os registros zerados.
		removeZerosDSVFin(parametros);

		// Ordenando o Data Set Virtual para o agrupamento posterior.
		ordenaRelatorio(parametros);

		// Agrupando o Data Set Virtual.
		agrupaRelatoriosSinteticos(parametros);

		// Somando o total de receitas e despesas.
		Pair recDesp = getTotalReceitasDespesas(parametros.dsvFin);

		// TOTAL_REC_DESP_VALOR is income minus the absolute expense, both rounded to 2 places.
		// Income 1000.00 with expense 400.00, or with -400.00, gives 600.00.
		parametros.dsvFin.addParametro("TOTAL_REC_DESP_VALOR", ((BigDecimal) recDesp.getFirst()).subtract(((BigDecimal) recDesp.getSecond()).abs()));

		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("Criou o Data Set virtual.");
			System.out.println("vgffin = " + contaLinhas);
			System.out.println();
			System.out.println("Total linhas dsvFin=" + new Integer((parametros.dsvFin == null) ? 0 : parametros.dsvFin.getRows().size()));
			System.out.println();
			System.out.println("Somatório das colunas VLRDESDOB e VLRLIQUIDO para o dsvFin:");
			System.out.println(recDesp.getFirst() + ", " + recDesp.getSecond());
		}
	}

	/**
	 * Builds the lookup key "nature:centre:project" with nulls as 0; for example (101, null, 5)
	 * gives "101:0:5". The cache keys and the row keys both come from this method.
	 */
	private String montaChaveRateio(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj) {
		return BigDecimalUtil.getValueOrZero(codNat) + ":" + BigDecimalUtil.getValueOrZero(codCenCus) + ":" + BigDecimalUtil.getValueOrZero(codProj);
	}

	/**
	 * Reads every automatic-criterion line and groups the lines under the criterion's
	 * CRINAT:CRICCUS:CRIPROJ key. Rows of one criterion must arrive consecutively, because the
	 * inner loop runs only while CODCRITERIO stays the same. Lines whose own nature, centre or
	 * project fall outside the active filter sets are left out, which can leave an empty list
	 * under a key.
	 */
	private Map<String, Collection<Map<String, Object>>>  montaCacheRateioAutomatico(Parametros parametros) throws Exception {
		// chave será a combinação do conjunto "codigo da natureza, codigo do centro de resultado e codigo do projeto"
		Map<String, Collection<Map<String, Object>>>  cache = new HashMap<>();
		
		StringBuffer bufQueCriRatFin = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queCriterioRateioFin.sql");
		
		PreparedStatement rateiosPstm = jdbcWrapper.getPreparedStatementForSearch(bufQueCriRatFin.toString());
		ResultSet rateioRset = rateiosPstm.executeQuery();
		
		int codCriterio = -1;
		// eOF tracks the cursor. The outer loop starts each criterion on the row where the inner
		// loop stopped, so no row is read twice or skipped.
		boolean eOF = !rateioRset.next();
		while(!eOF) { // for each criterio
			codCriterio = rateioRset.getInt("CODCRITERIO");
			BigDecimal codNat = rateioRset.getBigDecimal("CRINAT");
			BigDecimal codCCus = rateioRset.getBigDecimal("CRICCUS");
			BigDecimal codProj = rateioRset.getBigDecimal("CRIPROJ");
			String chave = montaChaveRateio(codNat, codCCus, codProj);
			Collection<Map<String, Object>> linhas = new ArrayList<>();
			while(codCriterio == rateioRset.getInt("CODCRITERIO")) { // for each linha
				BigDecimal natRat = rateioRset.getBigDecimal("CODNAT");
				BigDecimal ccusRat = rateioRset.getBigDecimal("CODCENCUS");
				BigDecimal projRat = rateioRset.getBigDecimal("CODPROJ");
				if ((parametros.naturezasFiltradas.isEmpty() || parametros.naturezasFiltradas.contains(natRat)) && 
						(parametros.centrosCustoFiltrados.isEmpty() || parametros.centrosCustoFiltrados.contains(ccusRat)) && 
						(parametros.projetosFiltrados.isEmpty() || parametros.projetosFiltrados.contains(projRat))) {
					
					Map<String, Object> linha = new HashMap<>();
					linha.put("PERCRATEIO", rateioRset.getBigDecimal("PERCRATEIO"));
					linha.put("CODCENCUS", ccusRat);
					linha.put("CODNAT", natRat);
					linha.put("CODPROJ", projRat);
					linha.put("NUMCONTRATO", rateioRset.getBigDecimal("NUMCONTRATO"));
					// AD_VALOR is only read when the column exists.
					if (parametros.temCampoAD_VALOR) {
						linha.put("AD_VALOR", rateioRset.getBigDecimal("AD_VALOR"));
					}
					linhas.add(linha);
				}
				
				eOF = !rateioRset.next();
				if (eOF) { // não tem mais linhas nesse resultset
					break;
				}
			}
			
			// Two criteria with the same key have their lines merged, and a warning is set as the
			// status message.
			if (cache.containsKey(chave)) {
				cache.get(chave).addAll(linhas);
				ServiceContext.getCurrent().setStatusMessage("Atenção! Foram encontrados critérios automáticos diferentes para mesmos conjuntos de natureza, centro de resultado e projeto.");
			} else {
				cache.put(chave, linhas);
			}
		} // não tem mais cabeçalhos de critérios nesse resultset, acabaram as linhas dele e os critérios
		
		rateiosPstm.close();
		return cache;
	}

	/**
	 * Nature forms are FILRESFECHDIA, FILRESANANAT, FILRESSINNAT and FILRESSINNATMENSAL.
	 * Throughout the class, a form that is neither a nature nor a result-centre form is handled as
	 * a project form.
	 */
	private boolean isRelatorioNatureza(Parametros parametros) {
		if (!"FILRESFECHDIA".equals(parametros.relatorio) && !"FILRESANANAT".equals(parametros.relatorio)
				&& !"FILRESSINNAT".equals(parametros.relatorio) && !"FILRESSINNATMENSAL".equals(parametros.relatorio)) {
			return false;
		}
		return true;
	}

	/**
	 * Result-centre forms are FILRESANACCUS, FILRESSINCCUS and FILRESSINCCUSMENSAL.
	 */
	private boolean isRelatorioCentroResultado(Parametros parametros) {
		if (!"FILRESANACCUS".equals(parametros.relatorio) && !"FILRESSINCCUS".equals(parametros.relatorio)
				&& !"FILRESSINCCUSMENSAL".equals(parametros.relatorio)) {
			return false;
		}
		return true;
	}

	/**
	 * Non-monthly synthetic forms. FILRESFECHDIA counts as both synthetic and nature.
	 */
	private boolean isRelatorioSintetico(Parametros parametros) {
		if (!"FILRESFECHDIA".equals(parametros.relatorio) && !"FILRESSINNAT".equals(parametros.relatorio)
				&& !"FILRESSINCCUS".equals(parametros.relatorio) && !"FILRESSINPRJ".equals(parametros.relatorio)) {
			return false;
		}
		return true;
	}

	/**
	 * Monthly synthetic forms, which group by month through agrupaValoresPorPrincipalMensal
	 * instead of by secondary code.
	 */
	private boolean isRelatorioSinteticoMensal(Parametros parametros) {
		if (!"FILRESSINNATMENSAL".equals(parametros.relatorio) && !"FILRESSINCCUSMENSAL".equals(parametros.relatorio)
				&& !"FILRESSINPRJMENSAL".equals(parametros.relatorio)) {
			return false;
		}
		return true;
	}

	/**
	 * The bank account closing form, which buildRelatorio fills directly from the database.
	 */
	private boolean isRelatorioFechamentoContas(Parametros parametros) {
		return "FILRESFECHCONT".equals(parametros.relatorio);
	}

	/**
	 * Ordena o Data Set Virtual pelos códigos principal e secundário do agrupamento,
	 * conforme o tipo de relatório e o campo interno.
	 */
	private void ordenaParaAgrupar(Parametros parametros) {
		long t = System.currentTimeMillis();
		String codPrinc = "";
		String codSec = "";
		// interno 0 and 1 sort by the same pair: main code, then centre for nature forms or nature
		// otherwise. interno 2 sorts by main code, then project, or centre for project forms. Any
		// other interno passes empty names to orderBy.
		switch (parametros.interno) {
			case 0:
				if (isRelatorioNatureza(parametros)) {
					codPrinc = "CODNAT";
					codSec = "CODCENCUS";
					break;
				}
				if (isRelatorioCentroResultado(parametros)) {
					codPrinc = "CODCENCUS";
					codSec = "CODNAT";
					break;
				}
				codPrinc = "CODPROJ";
				codSec = "CODNAT";
				break;
			case 1:
				if (isRelatorioNatureza(parametros)) {
					codPrinc = "CODNAT";
					codSec = "CODCENCUS";
					break;
				}
				if (isRelatorioCentroResultado(parametros)) {
					codPrinc = "CODCENCUS";
					codSec = "CODNAT";
					break;
				}
				codPrinc = "CODPROJ";
				codSec = "CODNAT";
				break;
			case 2:
				if (isRelatorioNatureza(parametros)) {
					codPrinc = "CODNAT";
					codSec = "CODPROJ";
					break;
				}
				if (isRelatorioCentroResultado(parametros)) {
					codPrinc = "CODCENCUS";
					codSec = "CODPROJ";
					break;
				}
				codPrinc = "CODPROJ";
				codSec = "CODCENCUS";
				break;
			default:
				break;
		}
		parametros.dsvFin.orderBy(codPrinc, codSec);
		t = System.currentTimeMillis() - t;
		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("TEMPO PARA A ORDENAÇÃO: " + t + " ms.");
		}
	}

	/**
	 * Sorts by the report's main code and then the regime date. With a regime outside 0 to 2, no
	 * sort is done.
	 */
	private void ordenaRelatorio(Parametros parametros) {
		long orderTime = System.currentTimeMillis();

		if (isRelatorioNatureza(parametros)) {
			if (parametros.regime == 0) {
				parametros.dsvFin.orderBy("CODNAT", "DTNEG");
			} else if (parametros.regime == 1) {
				parametros.dsvFin.orderBy("CODNAT", "DTVENC");
			} else if (parametros.regime == 2) {
				parametros.dsvFin.orderBy("CODNAT", "DHBAIXA");
			}
		} else if (isRelatorioCentroResultado(parametros)) {
			if (parametros.regime == 0) {
				parametros.dsvFin.orderBy("CODCENCUS", "DTNEG");
			} else if (parametros.regime == 1) {
				parametros.dsvFin.orderBy("CODCENCUS", "DTVENC");
			} else if (parametros.regime == 2) {
				parametros.dsvFin.orderBy("CODCENCUS", "DHBAIXA");
			}
		} else

		if (parametros.regime == 0) {
			parametros.dsvFin.orderBy("CODPROJ", "DTNEG");
		} else if (parametros.regime == 1) {
			parametros.dsvFin.orderBy("CODPROJ", "DTVENC");
		} else if (parametros.regime == 2) {
			parametros.dsvFin.orderBy("CODPROJ", "DHBAIXA");
		}

		orderTime = System.currentTimeMillis() - orderTime;

		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("TEMPO PARA A ORDENAÇÃO: " + orderTime + " ms.");
		}
	}

	/**
	 * Metodo que soma as colunas principal e secundaria.
	 * 
	 * @param dsv DataSetVirtual a ser agrupado
	 */
	private void agrupaValoresPorPrincipal(DataSetVirtual dsv, Parametros parametros) {
		// Collapses neighbouring rows that share principal and secondary codes into the first of
		// them, summing RECEITA, DESPESA, VLRLIQUIDO and VLRDESDOB. It sorts first, since only
		// neighbours are compared.
		ordenaParaAgrupar(parametros);
		dsv.inicio();

		// Variáveis auxiliares
		BigDecimal principal = BigDecimal.valueOf(-999L);
		// The comparison starts from -999, so the first row opens a group unless its codes equal
		// -999.
		BigDecimal secundario = BigDecimal.valueOf(-999L);

		// Codigos das colunas a serem analisadas de acordo com o parâmetro
		// interno.
		String principalLabel = "";
		String secundarioLabel = "";

		// With interno 0 the secondary label equals the principal, so rows merge by main code
		// alone. interno 1 and 2 also require the same secondary code.
		switch (parametros.interno) {
		case 0:
			if (isRelatorioNatureza(parametros)) {
				principalLabel = "CODNAT";
				secundarioLabel = "CODNAT";
			} else if (isRelatorioCentroResultado(parametros)) {
				principalLabel = "CODCENCUS";
				secundarioLabel = "CODCENCUS";
			} else {
				principalLabel = "CODPROJ";
				secundarioLabel = "CODPROJ";
			}
			break;
		case 1:
			if (isRelatorioNatureza(parametros)) {
				principalLabel = "CODNAT";
				secundarioLabel = "CODCENCUS";
			} else if (isRelatorioCentroResultado(parametros)) {
				principalLabel = "CODCENCUS";
				secundarioLabel = "CODNAT";
			} else {
				principalLabel = "CODPROJ";
				secundarioLabel = "CODNAT";
			}
			break;

		case 2:
			if (isRelatorioNatureza(parametros)) {
				principalLabel = "CODNAT";
				secundarioLabel = "CODPROJ";
			} else if (isRelatorioCentroResultado(parametros)) {
				principalLabel = "CODCENCUS";
				secundarioLabel = "CODPROJ";
			} else {
				principalLabel = "CODPROJ";
				secundarioLabel = "CODCENCUS";
			}
			break;
		}

		int indexAtual = -1;
		while (dsv.proximo()) {
			indexAtual = dsv.getIndexLinhaAtual();

			// After a merge the current row is removed, so the next row lands at the same index
			// and indexAtual - 1 still points to the group's first row. Example: amounts 10, 5 and
			// 3 for one code end as a single row of 18.
			if (principal.equals(dsv.get(principalLabel)) && secundario.equals(dsv.get(secundarioLabel))) {
				dsv.abrirParaAtualizar(indexAtual - 1);
				dsv.set("RECEITA", ((BigDecimal) dsv.get("RECEITA")).add((BigDecimal) dsv.get("RECEITA", indexAtual - 1)), indexAtual - 1);
				dsv.set("DESPESA", ((BigDecimal) dsv.get("DESPESA")).add((BigDecimal) dsv.get("DESPESA", indexAtual - 1)), indexAtual - 1);
				dsv.set("VLRLIQUIDO", ((BigDecimal) dsv.get("VLRLIQUIDO")).add((BigDecimal) dsv.get("VLRLIQUIDO", indexAtual - 1)),
						indexAtual - 1);
				dsv.set("VLRDESDOB", ((BigDecimal) dsv.get("VLRDESDOB")).add((BigDecimal) dsv.get("VLRDESDOB", indexAtual - 1)), indexAtual - 1);
				dsv.atualizar(indexAtual - 1);
				dsv.removeLinhaAtual();
			} else {
				principal = (BigDecimal) dsv.get(principalLabel);
				secundario = (BigDecimal) dsv.get(secundarioLabel);
			}

		} // end while
	}// agrupaValoresPorPrincipal

	/**
	 * Metodo que le os codigos filtrados dos filhos do elemento de filtro.
	 * 
	 * @param filterElement elemento de filtro (pode ser nulo)
	 * @param fieldName nome dos elementos filhos com os codigos
	 * @return colecao com os codigos filtrados
	 */
	private Collection getCodigosFiltrados(Element filterElement, String fieldName) {
		// Reads the codes under the given child name as BigDecimals. A missing filter element
		// gives an empty set, which means no restriction.
		Collection codsFiltrados = new HashSet();

		if (filterElement == null) {
			return codsFiltrados;
		}

		BigDecimal item = null;
		List cods = filterElement.getChildren(fieldName);
		for (Iterator iterator = cods.iterator(); iterator.hasNext();) {
			Element cod = (Element) iterator.next();
			item = XMLUtils.getRequiredContentAsBigDecimal(cod);
			codsFiltrados.add(item);
		}

		return codsFiltrados;
	}

	/**
	 * Returns the 1-based position of dataAtual's month, counted from dataInicial's month; a null
	 * date gives 1. Only the month field is compared, so from a March start a May date gives 3 and
	 * a January date gives 11. ajustaDataFinalAgrupamentoMensal keeps ranges to twelve months.
	 */
	private int getIndexMes(Timestamp dataAtual, Timestamp dataInicial) {
		int mesIndex = 1;
		if (dataAtual == null || dataInicial == null) {
			return mesIndex;
		}

		Calendar dtIni = new GregorianCalendar();
		dtIni.setTimeInMillis(dataInicial.getTime());

		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dataAtual.getTime());

		while (dtIni.get(Calendar.MONTH) != cal.get(Calendar.MONTH)) {
			dtIni.add(Calendar.MONTH, 1);
			mesIndex++;
		}
		return mesIndex;
	}

	/**
	 * Metodo para achar os intervalos de meses.
	 * 
	 * @param dhInicial
	 * @param dhFinal
	 * @return mapa com os pares de indice do mes | mes no formato MM/yyyy.
	 */
	private Map getIntervalosMeses(Timestamp dhInicial, Timestamp dhFinal) {
		// Maps two-digit month indexes to MM/yyyy labels from the start month to the end month
		// inclusive, both taken at day 1. Example: a November start and a February end in the next
		// year give 01 to 04 for November, December, January and February. The LinkedHashMap keeps
		// that order for the template.
		Map result = new LinkedHashMap();

		Calendar calIni = Calendar.getInstance();
		calIni.setTimeInMillis(dhInicial.getTime());

		// Usa o primeiro dia do mês para determinar os intervalos de meses.
		calIni.set(Calendar.DATE, calIni.getActualMinimum(Calendar.DATE));

		Calendar calFim = Calendar.getInstance();
		calFim.setTimeInMillis(dhFinal.getTime());

		// Usa o primeiro dia do mês para determinar os intervalos de meses.
		calFim.set(Calendar.DATE, calIni.getActualMinimum(Calendar.DATE));

		SimpleDateFormat dtFormat = new SimpleDateFormat("MM/yyyy");

		int indexMes = 1;

		while (!calIni.after(calFim)) {

			String mes = dtFormat.format(calIni.getTime());
			result.put(StringUtils.stringZero(String.valueOf(indexMes), 2), mes);

			calIni.add(Calendar.MONTH, 1);
			indexMes++;
		}

		return result;
	}

	/**
	 * Caps the grouping range at twelve months. When the month difference is 12 or more, the end
	 * date moves back by intervalo - 11 months and is set to that month's end; a difference of 14
	 * moves it back 3 months. Null dates are returned untouched.
	 */
	private Timestamp ajustaDataFinalAgrupamentoMensal(Timestamp dtIni, Timestamp dtFim) {
		if (dtIni == null || dtFim == null) {
			return dtFim;
		}
		int intervalo = (int) TimeUtils.getDifferenceInMonths(dtIni, dtFim);
		if (intervalo >= 12) {
			return new Timestamp(TimeUtils.getMonthEnd(TimeUtils.add(dtFim.getTime(), (12 - intervalo) - 1, Calendar.MONTH)));
		}
		return dtFim;
	}

	/**
	 * Groups rows by PRINCIPAL for monthly forms and spreads each group's income and expense into
	 * RECmm and DESPmm by the month of the chosen date, then derives VLRmm = RECmm - DESPmm. Rows
	 * must already be sorted, since only neighbours merge. INTERVALO_MESES is added so the
	 * template and agrupaRelatoriosSinteticos know which months exist.
	 */
	private void agrupaValoresPorPrincipalMensal(DataSetVirtual dsv, Parametros parametros) {
		Timestamp dtAgrupamentoIni = null, dtAgrupamentoFim = null;
		String data = null;
		// dataAgrupamento picks the date column and its range: 0 negotiation, 1 movement, 2 due
		// date, anything else settlement. The end of the range is capped to twelve months.
		switch (parametros.dataAgrupamento) {
		case 0:
			dtAgrupamentoIni = parametros.dtNegIni;
			dtAgrupamentoFim = ajustaDataFinalAgrupamentoMensal(parametros.dtNegIni, parametros.dtNegFim);
			data = "DTNEG";
			break;
		case 1:
			dtAgrupamentoIni = parametros.dhMovIni;
			dtAgrupamentoFim = ajustaDataFinalAgrupamentoMensal(parametros.dhMovIni, parametros.dhMovFim);
			data = "DHMOV";
			break;
		case 2:
			dtAgrupamentoIni = parametros.dtVencIni;
			dtAgrupamentoFim = ajustaDataFinalAgrupamentoMensal(parametros.dtVencIni, parametros.dtVencFim);
			data = "DTVENC";
			break;
		default:
			// Caixa
			dtAgrupamentoIni = parametros.dhBaixaIni;
			dtAgrupamentoFim = ajustaDataFinalAgrupamentoMensal(parametros.dhBaixaIni, parametros.dhBaixaFim);
			data = "DHBAIXA";
			break;
		}

		// Without both dates the interval is empty, so the last pass empties every month field.
		Map mesesAgrupa = (dtAgrupamentoIni != null && dtAgrupamentoFim != null) ? getIntervalosMeses(dtAgrupamentoIni, dtAgrupamentoFim) : new LinkedHashMap();

		/**
		 * Se a agrupamento mensal, então este parâmetro deve conter o intervalo de meses
		 */
		if ((dtAgrupamentoIni != null) && (dtAgrupamentoFim != null)) {
			dsv.addParametro("INTERVALO_MESES", mesesAgrupa);
		} else {
			dsv.addParametro("INTERVALO_MESES", new HashMap());
		}

		// Names of month fields reached by merged rows inside the range; the last pass fills them
		// with 0 when they are still empty.
		Collection params = new HashSet();

		dsv.inicio();

		String principal = "";

		int indexAtual = -1;

		// Month indexes seen in any row; VLRmm is computed only for these months.
		Collection meses = new HashSet();

		while (dsv.proximo()) {
			indexAtual = dsv.getIndexLinhaAtual();

			// A row whose date falls outside the grouping range is dropped before it is merged or
			// starts a group. A row with a null date is still kept.
			if (principal.equals(dsv.get("PRINCIPAL"))) {
				Timestamp tData = (Timestamp) dsv.get(data);
				if ((tData != null) && ((dtAgrupamentoIni != null && tData.before(dtAgrupamentoIni)) || (dtAgrupamentoFim != null && tData.after(dtAgrupamentoFim)))) {
					dsv.removeLinhaAtual();
					continue;
				}
				// The current row's totals are added into the group's first row.
				dsv.abrirParaAtualizar(indexAtual - 1);
				dsv.set("RECEITA", ((BigDecimal) dsv.get("RECEITA")).add((BigDecimal) dsv.get("RECEITA", indexAtual - 1)), indexAtual - 1);
				dsv.set("DESPESA", ((BigDecimal) dsv.get("DESPESA")).add((BigDecimal) dsv.get("DESPESA", indexAtual - 1)), indexAtual - 1);
				dsv.set("VLRLIQUIDO", ((BigDecimal) dsv.get("VLRLIQUIDO")).add((BigDecimal) dsv.get("VLRLIQUIDO", indexAtual - 1)),
						indexAtual - 1);
				dsv.set("VLRDESDOB", ((BigDecimal) dsv.get("VLRDESDOB")).add((BigDecimal) dsv.get("VLRDESDOB", indexAtual - 1)), indexAtual - 1);

				// A null date, which the range check keeps, counts as month 1.
				int mes = getIndexMes(tData, dtAgrupamentoIni);

				meses.add(new Integer(mes));

				String mesStr = StringUtils.stringZero(String.valueOf(mes), 2);

				String vlrStr = "VLR" + mesStr;
				String recStr = "REC" + mesStr;
				String despStr = "DESP" + mesStr;

				// Existe esse mês no intervalo solicitado? (caso não exista este IF
				// impediria do valor do mês aparecer no relatório)
				if (mesesAgrupa.containsKey(mesStr)) {
					params.add(vlrStr);
					params.add(recStr);
					params.add(despStr);
				}

				// The group row's month field takes the current row's amount when it is empty and
				// the sum when it already holds one. Example: a January row with income 100 starts
				// the group, then February rows of 50 and 30 leave REC01 = 100 and REC02 = 80.
				if (dsv.get(recStr, indexAtual - 1) == null) {
					dsv.set(recStr, dsv.get(recStr) == null ? dsv.get("RECEITA") : dsv.get(recStr), indexAtual - 1);
				} else {
					dsv.set(recStr, dsv.get(recStr) == null ? ((BigDecimal) dsv.get("RECEITA")).add((BigDecimal) dsv.get(recStr, indexAtual - 1))
							: ((BigDecimal) dsv.get(recStr)).add((BigDecimal) dsv.get(recStr, indexAtual - 1)), indexAtual - 1);
				}

				if (dsv.get(despStr, indexAtual - 1) == null) {
					dsv.set(despStr, dsv.get(despStr) == null ? dsv.get("DESPESA") : dsv.get(despStr), indexAtual - 1);
				} else {
					dsv.set(despStr, dsv.get(despStr) == null ? ((BigDecimal) dsv.get("DESPESA")).add((BigDecimal) dsv.get(despStr, indexAtual - 1))
							: ((BigDecimal) dsv.get(despStr)).add((BigDecimal) dsv.get(despStr, indexAtual - 1)), indexAtual - 1);
				}

				dsv.atualizar(indexAtual - 1);
				dsv.removeLinhaAtual();
			} else {
				// A new group starts: the row's own income and expense go into its month fields,
				// and its PRINCIPAL becomes the value the next rows are compared with.
				Timestamp tData = (Timestamp) dsv.get(data);
				if ((tData != null) && ((dtAgrupamentoIni != null && tData.before(dtAgrupamentoIni)) || (dtAgrupamentoFim != null && tData.after(dtAgrupamentoFim)))) {
					dsv.removeLinhaAtual();
					continue;
				}
				int mes = getIndexMes(tData, dtAgrupamentoIni);
				String mesStr = StringUtils.stringZero(String.valueOf(mes), 2);

				meses.add(new Integer(mes));

				String recStr = "REC" + mesStr;
				String despStr = "DESP" + mesStr;

				dsv.abrirParaAtualizar();
				dsv.set(recStr, dsv.get("RECEITA"));
				dsv.set(despStr, dsv.get("DESPESA"));
				dsv.atualizar();

				principal = (String) dsv.get("PRINCIPAL");
			}
		}

		// Second pass: for every row and every month seen, VLRmm = RECmm - DESPmm, with empty
		// fields counted as 0.
		dsv.inicio();
		while (dsv.proximo()) {
			for (Iterator ite = meses.iterator(); ite.hasNext();) {
				int i = ((Integer) ite.next()).intValue();

				String iStr = StringUtils.stringZero(String.valueOf(i), 2);

				String recStr = "REC" + iStr;
				String despStr = "DESP" + iStr;
				String vlrStr = "VLR" + iStr;

				BigDecimal receita = dsv.get(recStr) == null ? BigDecimal.valueOf(0) : (BigDecimal) dsv.get(recStr);
				BigDecimal despesa = dsv.get(despStr) == null ? BigDecimal.valueOf(0) : (BigDecimal) dsv.get(despStr);

				dsv.set(vlrStr, receita.subtract(despesa));
			}

			dsv.atualizar();
		}

		// Third pass: months outside INTERVALO_MESES are emptied, and the collected month fields
		// that are still empty are set to 0.
		dsv.inicio();
		while (dsv.proximo()) {
			for (int i = 1; i <= 12; i++) {

				String iStr = StringUtils.stringZero(String.valueOf(i), 2);

				String recStr = "REC" + iStr;
				String despStr = "DESP" + iStr;
				String vlrStr = "VLR" + iStr;

				// Nulifica os campos do banco de dados que representam intervalos nao exibidos pelo relatorio
				if (!mesesAgrupa.containsKey(iStr)) {
					dsv.set(recStr, null);
					dsv.set(despStr, null);
					dsv.set(vlrStr, null);
				}
			}

			/**
			 * Inicia a VLR + MM como zero para que o usuario nao receba erro de processamento do relatório.
			 */
			for (Iterator iterator = params.iterator(); iterator.hasNext();) {
				String param = (String) iterator.next();
				if (dsv.get(param) == null) {
					dsv.set(param, BigDecimalUtil.valueOf(0L));
				}
			}

			dsv.atualizar();
		}
	}

	/**
	 * Walks a code up (grauAtual - grauRelatorio) levels with getNivelAnterior and the mask of the
	 * report's main kind; grauAtual 4 with grauRelatorio 2 takes two steps. A grauAtual that is
	 * not above grauRelatorio raises FIN_E00366.
	 */
	private BigDecimal getCod(BigDecimal codNatAtual, int grauAtual, int grauRelatorio, Parametros parametros) {
		if (grauAtual <= grauRelatorio) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00366",
					new IllegalArgumentException("O grau a ser substituído deve ser maior que o grau de agrupamento do relatório"));
		}
		BigDecimal cod = null;
		BigDecimal codNatAntigo = codNatAtual;

		for (int voltar = (grauAtual - grauRelatorio); voltar > 0; voltar--) {
			if (isRelatorioNatureza(parametros)) {
				cod = MGEUtils.getNivelAnterior(parametros.maskNAT, codNatAntigo);
				codNatAntigo = cod;
			} else if (isRelatorioCentroResultado(parametros)) {
				cod = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNatAntigo);
				codNatAntigo = cod;
			} else {
				cod = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNatAntigo);
				codNatAntigo = cod;
			}
		}

		return cod;
	}

	/**
	 * Same walk, but the mask follows interno. 0 uses the report's own mask. 1 uses the centre
	 * mask for nature forms and the nature mask otherwise. 2 uses the project mask for nature and
	 * centre forms and the centre mask for project forms. It serves the roll-up of secondary
	 * codes.
	 */
	private BigDecimal getCodComInterno(BigDecimal codNatAtual, int grauAtual, int grauRelatorio, Parametros parametros) {
		if (grauAtual <= grauRelatorio) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00367",
					new IllegalArgumentException("O grau a ser substituído deve ser maior que o grau de agrupamento do relatório"));
		}
		BigDecimal cod = null;
		BigDecimal codNatAntigo = codNatAtual;

		for (int voltar = (grauAtual - grauRelatorio); voltar > 0; voltar--) {
			if (isRelatorioNatureza(parametros)) {

				if (parametros.interno == 0) {
					cod = MGEUtils.getNivelAnterior(parametros.maskNAT, codNatAntigo);
					codNatAntigo = cod;
				} else if (parametros.interno == 1) {
					cod = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNatAntigo);
					codNatAntigo = cod;
				} else {
					cod = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNatAntigo);
					codNatAntigo = cod;
				}

			} else if (isRelatorioCentroResultado(parametros)) {
				if (parametros.interno == 0) {
					cod = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNatAntigo);
					codNatAntigo = cod;
				} else if (parametros.interno == 1) {
					cod = MGEUtils.getNivelAnterior(parametros.maskNAT, codNatAntigo);
					codNatAntigo = cod;
				} else {
					cod = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNatAntigo);
					codNatAntigo = cod;
				}
			} else {
				if (parametros.interno == 0) {
					cod = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNatAntigo);
					codNatAntigo = cod;
				} else if (parametros.interno == 1) {
					cod = MGEUtils.getNivelAnterior(parametros.maskNAT, codNatAntigo);
					codNatAntigo = cod;
				} else {
					cod = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNatAntigo);
					codNatAntigo = cod;
				}
			}
		}

		return cod;
	}

    /**
     * Rolls rows deeper than grau into their ancestor row at that level, after recomputing GRAU
     * from PRINCIPAL. For each deeper row the ancestor mask comes from the level fields. A row
     * with that PRINCIPAL, and the same secondary unless the form is monthly, is searched from the
     * top and created when missing. The detail's totals and month fields are added to it, and the
     * detail is removed. A second phase does the same for secondary codes deeper than grau2.
     */
    private void agrupaValoresPorGrauMaximo(DataSetVirtual dsvAgrupadoPorPrincipal, BigDecimal grau, BigDecimal grau2, Parametros parametros) throws Exception {
        consertaCampoGrau(parametros); //conserta o campo "GRAU"

        String principal = "";
        String secundario = "";

        String principalLabel = "PRINCIPAL";
        String secundarioLabel = "";

        if (0 == parametros.interno) {
            secundarioLabel = "PRINCIPAL";
        } else {
            secundarioLabel = "SECUNDARIO";
        }

        int indexPrincipal;

        dsvAgrupadoPorPrincipal.inicio();

        while (dsvAgrupadoPorPrincipal.proximo()) {
            // compareTo(grau) == 1 means the row is strictly deeper than the report level.
            if (((BigDecimal) dsvAgrupadoPorPrincipal.get("GRAU")).compareTo(grau) == 1) {

                if (BigDecimal.ONE.equals(grau)) {
                    principal = (String) dsvAgrupadoPorPrincipal.get("PAINIVEL4");
                } else if (BigDecimal_TWO.equals(grau)) {
                    principal = (String) dsvAgrupadoPorPrincipal.get("PAINIVEL3");
                } else if (BigDecimal.valueOf(3L).equals(grau)) {
                    principal = (String) dsvAgrupadoPorPrincipal.get("PAINIVEL2");
                } else
                    principal = (String) dsvAgrupadoPorPrincipal.get("PAINIVEL1");

                if (principalLabel.equals(secundarioLabel))
                    secundario = principal;
                else
                    secundario = dsvAgrupadoPorPrincipal.get(secundarioLabel).toString();

                // The search restarts at the first row and moves the cursor, so the detail's index
                // is kept to come back to it.
                int indexAtual = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                dsvAgrupadoPorPrincipal.inicio();
                indexPrincipal = -1;
                while (dsvAgrupadoPorPrincipal.proximo()) {
                    if (isRelatorioSinteticoMensal(parametros)) {
                        if (dsvAgrupadoPorPrincipal.get(principalLabel).equals(principal)) {
                            indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                            break;
                        }
                    } else if (dsvAgrupadoPorPrincipal.get(principalLabel).equals(principal) && dsvAgrupadoPorPrincipal.get(secundarioLabel).equals(secundario)) {
                        indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                        break;
                    }
                }

                // A missing ancestor is appended as a new row with the walked-up code, the
                // detail's other codes and secondary, its mask as PRINCIPAL, and its description
                // and level names. Its GRAU equals grau, so it is not rolled up again when the
                // loop reaches it.
                if (indexPrincipal == -1) {
                    dsvAgrupadoPorPrincipal.novaLinha();
                    dsvAgrupadoPorPrincipal.set("PRINCIPAL", principal);
                    dsvAgrupadoPorPrincipal.set("GRAU", grau);
                    dsvAgrupadoPorPrincipal.salvar();

                    int grauInt = grau.intValue();
                    // The detail's GRAU is read from its own row, and getCod walks the detail's
                    // code up to the report level.
                    int grauDoSubstituido = ((BigDecimal) dsvAgrupadoPorPrincipal.get("GRAU", indexAtual)).intValue();
                    BigDecimal codAtual = null;
                    BigDecimal codNovo = null;

                    dsvAgrupadoPorPrincipal.abrirParaAtualizar();
                    if (isRelatorioNatureza(parametros)) {
                        codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual);
                        codNovo = getCod(codAtual, grauDoSubstituido, grauInt, parametros);

                        dsvAgrupadoPorPrincipal.set("CODNAT", codNovo);
                        dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                        dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                        dsvAgrupadoPorPrincipal.set("SECUNDARIO", dsvAgrupadoPorPrincipal.get("SECUNDARIO", indexAtual));
                        dsvAgrupadoPorPrincipal.set("PRINCIPAL", getMask(dsvAgrupadoPorPrincipal, parametros));
                    } else if (isRelatorioCentroResultado(parametros)) {
                        codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual);
                        codNovo = getCod(codAtual, grauDoSubstituido, grauInt, parametros);

                        dsvAgrupadoPorPrincipal.set("CODCENCUS", codNovo);
                        dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                        dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                        dsvAgrupadoPorPrincipal.set("SECUNDARIO", dsvAgrupadoPorPrincipal.get("SECUNDARIO", indexAtual));
                        dsvAgrupadoPorPrincipal.set("PRINCIPAL", getMask(dsvAgrupadoPorPrincipal, parametros));
                    } else {
                        codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual);
                        codNovo = getCod(codAtual, grauDoSubstituido, grauInt, parametros);

                        dsvAgrupadoPorPrincipal.set("CODPROJ", codNovo);
                        dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                        dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                        dsvAgrupadoPorPrincipal.set("SECUNDARIO", dsvAgrupadoPorPrincipal.get("SECUNDARIO", indexAtual));
                        dsvAgrupadoPorPrincipal.set("PRINCIPAL", getMask(dsvAgrupadoPorPrincipal, parametros));
                    }

                    dsvAgrupadoPorPrincipal.set("DESCRICAO", getDescricaoNatCCus(codNovo, parametros));
                    dsvAgrupadoPorPrincipal.atualizar();
                    // atualizaMascaras fills the new row's level masks, description and level
                    // names from its code.
                    atualizaMascaras(dsvAgrupadoPorPrincipal, parametros);
                    indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                }

                // Back on the detail row, its amounts are added to the ancestor, with empty
                // ancestor fields counted as 0. Month fields are added only where the detail has a
                // value.
                dsvAgrupadoPorPrincipal.irParaLinha(indexAtual);
                dsvAgrupadoPorPrincipal.abrirParaAtualizar(indexPrincipal);

                dsvAgrupadoPorPrincipal.set("RECEITA",
                        ((BigDecimal) dsvAgrupadoPorPrincipal.get("RECEITA")).add(dsvAgrupadoPorPrincipal.get("RECEITA", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("RECEITA", indexPrincipal)), indexPrincipal);
                dsvAgrupadoPorPrincipal.set("DESPESA",
                        ((BigDecimal) dsvAgrupadoPorPrincipal.get("DESPESA")).add(dsvAgrupadoPorPrincipal.get("DESPESA", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("DESPESA", indexPrincipal)), indexPrincipal);
                dsvAgrupadoPorPrincipal.set("VLRLIQUIDO",
                        ((BigDecimal) dsvAgrupadoPorPrincipal.get("VLRLIQUIDO")).add(dsvAgrupadoPorPrincipal.get("VLRLIQUIDO", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("VLRLIQUIDO", indexPrincipal)), indexPrincipal);
                dsvAgrupadoPorPrincipal.set("VLRDESDOB",
                        ((BigDecimal) dsvAgrupadoPorPrincipal.get("VLRDESDOB")).add(dsvAgrupadoPorPrincipal.get("VLRDESDOB", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("VLRDESDOB", indexPrincipal)), indexPrincipal);

                if (isRelatorioSinteticoMensal(parametros)) {
                    for (int i = 1; i <= 12; i++) {
                        String mes = StringUtils.stringZero(String.valueOf(i), 2);
                        String vlr = "VLR" + mes;
                        String rec = "REC" + mes;
                        String desp = "DESP" + mes;

                        if (dsvAgrupadoPorPrincipal.get(vlr) != null)
                            dsvAgrupadoPorPrincipal.set(vlr,
                                    ((BigDecimal) dsvAgrupadoPorPrincipal.get(vlr)).add(dsvAgrupadoPorPrincipal.get(vlr, indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get(vlr, indexPrincipal)), indexPrincipal);

                        if (dsvAgrupadoPorPrincipal.get(rec) != null)
                            dsvAgrupadoPorPrincipal.set(rec,
                                    ((BigDecimal) dsvAgrupadoPorPrincipal.get(rec)).add(dsvAgrupadoPorPrincipal.get(rec, indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get(rec, indexPrincipal)), indexPrincipal);

                        if (dsvAgrupadoPorPrincipal.get(desp) != null)
                            dsvAgrupadoPorPrincipal.set(desp,
                                    ((BigDecimal) dsvAgrupadoPorPrincipal.get(desp)).add(dsvAgrupadoPorPrincipal.get(desp, indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get(desp, indexPrincipal)), indexPrincipal);
                    }
                }

                dsvAgrupadoPorPrincipal.atualizar(indexPrincipal);
                // Removing the detail lets the loop continue with the next row.
                dsvAgrupadoPorPrincipal.removeLinhaAtual();
            }
        }

        // Secondary roll-up. It is skipped for monthly forms, which pass grau2 as null, and for
        // interno 0.
        if (grau2 != null && parametros.interno != 0) { // só passa aqui se for por Interno/Secundário
            dsvAgrupadoPorPrincipal.inicio();
            while (dsvAgrupadoPorPrincipal.proximo()) {
                // GRAU2 is the segment count of the secondary mask once trailing zero groups are
                // cut.
                BigDecimal grau2Rel = getGrau((String) dsvAgrupadoPorPrincipal.get(secundarioLabel));

                dsvAgrupadoPorPrincipal.set("GRAU2", grau2Rel);

                if (grau2Rel.compareTo(grau2) == 1) {
                    principal = (String) dsvAgrupadoPorPrincipal.get(principalLabel);
                    // The target secondary is the detail's secondary mask cut to grau2 segments by
                    // sinteticaGrau.
                    secundario = sinteticaGrau((String) dsvAgrupadoPorPrincipal.get(secundarioLabel), grau2.intValue());

                    int indexAtual = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                    dsvAgrupadoPorPrincipal.inicio();
                    indexPrincipal = -1;
                    while (dsvAgrupadoPorPrincipal.proximo()) {
                        if (dsvAgrupadoPorPrincipal.get(principalLabel).equals(principal) && dsvAgrupadoPorPrincipal.get(secundarioLabel).equals(secundario)) {
                            indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                            break;
                        }
                    }

                    // A new secondary ancestor keeps the detail's main code and takes the
                    // walked-up secondary code. With interno 2 the project code, or the centre
                    // code for project forms, is walked up as well. The description is copied from
                    // the detail.
                    if (indexPrincipal == -1) {
                        dsvAgrupadoPorPrincipal.novaLinha();
                        dsvAgrupadoPorPrincipal.set("PRINCIPAL", principal);
                        dsvAgrupadoPorPrincipal.set("GRAU", grau);
                        dsvAgrupadoPorPrincipal.salvar();

                        int grauNovo = grau2.intValue();
                        int grauAtual = ((BigDecimal) dsvAgrupadoPorPrincipal.get("GRAU2", indexAtual)).intValue();
                        BigDecimal codAtual = null;
                        BigDecimal codNovo = null;

                        dsvAgrupadoPorPrincipal.abrirParaAtualizar();
                        if (isRelatorioNatureza(parametros)) {
                            codAtual = (BigDecimal)dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual);
                            codNovo = getCodComInterno(codAtual, grauAtual, grauNovo, parametros);

                            dsvAgrupadoPorPrincipal.set("CODCENCUS", codNovo);
                            dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                            dsvAgrupadoPorPrincipal.set(secundarioLabel, secundario);
                            dsvAgrupadoPorPrincipal.set(principalLabel, getMask(dsvAgrupadoPorPrincipal, parametros));
                            dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                        } else if (isRelatorioCentroResultado(parametros)) {
                            codAtual = (BigDecimal)dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual);
                            codNovo = getCodComInterno(codAtual, grauAtual, grauNovo, parametros);

                            dsvAgrupadoPorPrincipal.set("CODNAT", codNovo);
                            dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                            dsvAgrupadoPorPrincipal.set(secundarioLabel, secundario);
                            dsvAgrupadoPorPrincipal.set(principalLabel, getMask(dsvAgrupadoPorPrincipal, parametros));
                            dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                        } else {
                            codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual);
                            codNovo = getCodComInterno(codAtual, grauAtual, grauNovo, parametros);

                            dsvAgrupadoPorPrincipal.set("CODNAT", codNovo);
                            dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                            dsvAgrupadoPorPrincipal.set(secundarioLabel, secundario);
                            dsvAgrupadoPorPrincipal.set(principalLabel, getMask(dsvAgrupadoPorPrincipal, parametros));
                            dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                        }

                        if (parametros.interno == 2) {
                            if (isRelatorioNatureza(parametros)
                                    || isRelatorioCentroResultado(parametros)) {
                                codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual);
                                codNovo = getCodComInterno(codAtual, grauAtual, grauNovo, parametros);

                                dsvAgrupadoPorPrincipal.set("CODPROJ", codNovo);
                                dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                                dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                            } else {
                                codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual);
                                codNovo = getCodComInterno(codAtual, grauAtual, grauNovo, parametros);

                                dsvAgrupadoPorPrincipal.set("CODCENCUS", codNovo);
                                dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                                dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                            }
                        }

                        String descricao = (String) dsvAgrupadoPorPrincipal.get("DESCRICAO", indexAtual);
                        dsvAgrupadoPorPrincipal.set("DESCRICAO", descricao == null ? "" : descricao);
                        dsvAgrupadoPorPrincipal.atualizar();
                        indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                    }

                    // Totals are added to the ancestor, and the detail's level masks and names are
                    // copied onto it.
                    dsvAgrupadoPorPrincipal.irParaLinha(indexAtual);
                    dsvAgrupadoPorPrincipal.abrirParaAtualizar(indexPrincipal);

                    dsvAgrupadoPorPrincipal.set("RECEITA",
                            ((BigDecimal) dsvAgrupadoPorPrincipal.get("RECEITA")).add(dsvAgrupadoPorPrincipal.get("RECEITA", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("RECEITA", indexPrincipal)), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("DESPESA",
                            ((BigDecimal) dsvAgrupadoPorPrincipal.get("DESPESA")).add(dsvAgrupadoPorPrincipal.get("DESPESA", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("DESPESA", indexPrincipal)), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("VLRLIQUIDO",
                            ((BigDecimal) dsvAgrupadoPorPrincipal.get("VLRLIQUIDO")).add(dsvAgrupadoPorPrincipal.get("VLRLIQUIDO", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("VLRLIQUIDO", indexPrincipal)), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("VLRDESDOB",
                            ((BigDecimal) dsvAgrupadoPorPrincipal.get("VLRDESDOB")).add(dsvAgrupadoPorPrincipal.get("VLRDESDOB", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("VLRDESDOB", indexPrincipal)), indexPrincipal);

                    dsvAgrupadoPorPrincipal.set("PAINIVEL4", dsvAgrupadoPorPrincipal.get("PAINIVEL4", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("PAINIVEL3", dsvAgrupadoPorPrincipal.get("PAINIVEL3", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("PAINIVEL2", dsvAgrupadoPorPrincipal.get("PAINIVEL2", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("PAINIVEL1", dsvAgrupadoPorPrincipal.get("PAINIVEL1", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("NOME_PAINIVEL4", dsvAgrupadoPorPrincipal.get("NOME_PAINIVEL4", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("NOME_PAINIVEL3", dsvAgrupadoPorPrincipal.get("NOME_PAINIVEL3", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("NOME_PAINIVEL2", dsvAgrupadoPorPrincipal.get("NOME_PAINIVEL2", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("NOME_PAINIVEL1", dsvAgrupadoPorPrincipal.get("NOME_PAINIVEL1", indexAtual), indexPrincipal);

                    dsvAgrupadoPorPrincipal.atualizar(indexPrincipal);
                    dsvAgrupadoPorPrincipal.removeLinhaAtual();
                }
            }
        }
    }

    // grau = quantidade de níveis da máscara, sem os zeros
    private BigDecimal getGrau(String mask) {
        StringTokenizer tokenizer = new StringTokenizer(limpaZerosMask(mask), ".");

        return BigDecimal.valueOf(tokenizer.countTokens());
    }

    /**
     * Sets PILOTO, the mask used to group percentages. With interno 1 or 2 it is the row's own
     * main code; with interno 0 it is the code's parent level, as described below.
     */
    private void adicionaCampoPilotoRelSintético(final DataSetVirtual dsv, Parametros parametros) {
        dsv.inicio();
        while (dsv.proximo()) {
            String mask = "";
            switch (parametros.interno) {
                case 0:
                    if (isRelatorioNatureza(parametros)) {
                        // With interno 0 the piloto is the previous level of the code. If that
                        // level is zero and the code is not zero, the code itself is used instead.
                        BigDecimal codPiloto = MGEUtils.getNivelAnterior(parametros.maskNAT,
                                (BigDecimal) dsv.get("CODNAT"));
                        if (codPiloto.compareTo(BigDecimal.ZERO) == 0 && codPiloto.compareTo((BigDecimal) dsv.get("CODNAT")) != 0) {
                            codPiloto = (BigDecimal) dsv.get("CODNAT");
                        }
                        mask = getMask(codPiloto, 0, parametros);
                    } else if (isRelatorioCentroResultado(parametros)) {
                        BigDecimal codPiloto = MGEUtils.getNivelAnterior(parametros.maskCCUS,
                                (BigDecimal) dsv.get("CODCENCUS"));
                        if (codPiloto.compareTo(BigDecimal.ZERO) == 0 && codPiloto.compareTo((BigDecimal) dsv.get("CODCENCUS")) != 0) {
                            codPiloto = (BigDecimal) dsv.get("CODCENCUS");
                        }
                        mask = getMask(codPiloto, 1, parametros);
                    } else {
                        BigDecimal codPiloto = MGEUtils.getNivelAnterior(parametros.maskPROJ,
                                (BigDecimal) dsv.get("CODPROJ"));
                        if (codPiloto.compareTo(BigDecimal.ZERO) == 0 && codPiloto.compareTo((BigDecimal) dsv.get("CODPROJ")) != 0) {
                            codPiloto = (BigDecimal) dsv.get("CODPROJ");
                        }
                        mask = getMask(codPiloto, 2, parametros);
                    }
                    break;
                case 1:
                    if (isRelatorioNatureza(parametros)) {
                        mask = getMask((BigDecimal) dsv.get("CODNAT"), 0, parametros);
                    } else if (isRelatorioCentroResultado(parametros)) {
                        mask = getMask((BigDecimal) dsv.get("CODCENCUS"), 1, parametros);
                    } else {
                        mask = getMask((BigDecimal) dsv.get("CODPROJ"),
                                2, parametros);
                    }
                    break;
                case 2:
                    if (isRelatorioNatureza(parametros)) {
                        mask = getMask((BigDecimal) dsv.get("CODNAT"), 0, parametros);
                    } else if (isRelatorioCentroResultado(parametros)) {
                        mask = getMask((BigDecimal) dsv.get("CODCENCUS"), 1, parametros);
                    } else {
                        mask = getMask((BigDecimal) dsv.get("CODPROJ"), 2, parametros);
                    }
                    break;
            }
            dsv.set("PILOTO", mask);
        }
    }

    // Valores entre -0.001 e 0.001 (exclusive) são tratados como zero
    private BigDecimal arredondaParaZero(BigDecimal numeroTendendoAZero) {
        // Example: 0.0004 and -0.0009 become ZERO_VALUE, while 0.001 itself is kept.
        if (tendeAZeroMais.compareTo(numeroTendendoAZero) == 1 && tendeAZeroMenos.compareTo(numeroTendendoAZero) == -1) {
            numeroTendendoAZero = BigDecimalUtil.ZERO_VALUE;
        }
        return numeroTendendoAZero;
    }

    /**
     * Applies getPai grau - 1 times: grau 1 returns the mask itself, grau 2 its parent and grau 3
     * its grandparent.
     */
    private String getPaiPorGrau(String mask, int grau) {
        String pai = mask;
        for (int i = 1; i < grau; i++) {
            pai = getPai(pai);
        }
        return pai;
    }

    /**
     * Finds the deepest level (4 down) that sinteticaGrau yields, discounts trailing all-zero
     * segments, and takes the level above. At level 1 or below the level-1 value is returned.
     * Trailing groups of zeros are cut from the result, e.g. "01.02.00" becomes "01.02" and "10.00"
     * becomes "10".
     */
    private String getPai(String mask) {
        int grau = 4;

        // Counting down from 4 finds the deepest level sinteticaGrau can produce, so masks with
        // more than four segments are treated as four deep.
        while (sinteticaGrau(mask, grau) == null) {
            grau--;
        }

        grau = grau - qtdGrausInvalidos(mask);

        if (grau <= 1) {
            return sinteticaGrau(mask, 1);
        }
        String grauPai = sinteticaGrau(mask, grau - 1);
        char current;
        int len = grauPai.length();
        // Remove os grupos finais só de zeros da máscara do pai
        for (int i = grauPai.length() - 1; i >= 0; i--) {
            current = grauPai.charAt(i);
            if (current == '.') {
                len = i;
            } else if (current != '0') {
                break;
            }
        }
        grauPai = grauPai.substring(0, len);

        return grauPai;
    }

    private int qtdGrausInvalidos(String mask) {
        String[] listaMask = mask.split("\\.");
        int grausInvalidos = 0;

        for (int i = listaMask.length - 1; i >= 0; i--) {
            int valorGrau = Integer.parseInt(listaMask[i]);

            if (valorGrau != 0) {
                break;
            }

            grausInvalidos++;
        }

        return grausInvalidos;
    }

    /**
     * Fills the percentage fields of a synthetic report. A first pass sums income and expense, and
     * income minus expense per PILOTO and per parent of PILOTO; each run is stored when the key
     * changes and added to any earlier run of the same key. somar then pushes the sums up to every
     * ancestor. A second pass writes RECDESP_VALOR and the shares. Each division keeps 5 decimals,
     * rounds half up and is multiplied by 100, and a zero total gives 0.
     */
    private void calculaCamposPercentuais(DataSetVirtual dsv, Parametros parametros) {
        BigDecimal totalRec = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totalDesp = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totalNat = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totalNatPai = BigDecimalUtil.ZERO_VALUE;
        Map somaPorPiloto = new HashMap();
        Map somaPaiPorPiloto = new HashMap();

        dsv.inicio();
        String piloto = "";
        String pilotoPai = "";
        while (dsv.proximo()) {
            totalRec = totalRec.add((BigDecimal) dsv.get("RECEITA"));
            totalDesp = totalDesp.add((BigDecimal) dsv.get("DESPESA"));
            if (piloto.equals(dsv.get("PILOTO"))) {
                BigDecimal recDesp = ((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA"));

                totalNat = totalNat.add(recDesp);
            } else {
                if (!piloto.equals("")) {
                    BigDecimal temp = (BigDecimal) somaPorPiloto.get(piloto);
                    if (temp != null) {
                        totalNat = totalNat.add(temp);
                    }
                    somaPorPiloto.put(piloto, totalNat);
                }
                piloto = (String) dsv.get("PILOTO");
                totalNat = (((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA")));
            }

            if (pilotoPai.equals(getPai((String) dsv.get("PILOTO")))) {
                BigDecimal recDesp = (((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA")));

                totalNatPai = totalNatPai.add(recDesp);
            } else {
                if (!pilotoPai.equals("")) {
                    BigDecimal temp = (BigDecimal) somaPaiPorPiloto.get(pilotoPai);
                    if (temp != null) {
                        totalNatPai = totalNatPai.add(temp);
                    }
                    somaPaiPorPiloto.put(pilotoPai, totalNatPai);
                }
                pilotoPai = getPai((String) dsv.get("PILOTO"));
                totalNatPai = (((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA")));
            }
        }
        if (!piloto.equals("")) {
            BigDecimal temp = (BigDecimal) somaPorPiloto.get(piloto);
            if (temp != null) {
                totalNat = totalNat.add(temp);
            }
            somaPorPiloto.put(piloto, totalNat);
        }

        if (!pilotoPai.equals("")) {
            BigDecimal temp = (BigDecimal) somaPaiPorPiloto.get(pilotoPai);
            if (temp != null) {
                totalNatPai = totalNatPai.add(temp);
            }
            somaPaiPorPiloto.put(pilotoPai, totalNatPai);
        }

        totalRec = arredondaParaZero(totalRec);
        totalDesp = arredondaParaZero(totalDesp);
        // Totals within 0.001 of zero are cleaned to zero so they take the zero branch of the
        // divisions below.
        BigDecimal totalRecDesp = arredondaParaZero(totalRec.subtract(totalDesp));

        // Propagates each PILOTO sum into all its ancestors before any share is computed.
        somar(somaPorPiloto, Arrays.asList(somaPorPiloto.keySet().toArray()), null);

        dsv.inicio();
        while (dsv.proximo()) {
            String pai = getPai((String) dsv.get("PILOTO"));
            // RECDESP_VALOR is income minus the absolute expense.
            BigDecimal recDesp = ((BigDecimal) dsv.get("RECEITA")).subtract(((BigDecimal) dsv.get("DESPESA")).abs());

            // At level 1, or when the parent is "0", both totals fall back to the report total.
            // Otherwise the parent total comes from somaPaiPorPiloto.
            if ((parametros.grau != 1 && !"0".equals(pai))) {
                totalNatPai = (BigDecimal) somaPaiPorPiloto.get(getPai((String) dsv.get("PILOTO")));
            } else {
                totalNat = totalNatPai = totalRecDesp;
            }

            // The group total is the PILOTO's propagated sum, except at level 1 and for interno 0
            // rows whose parent is "0".
            if (parametros.grau != 1 && (parametros.interno != 0 || !"0".equals(pai))) {
                totalNat = (BigDecimal) somaPorPiloto.get(dsv.get("PILOTO"));
                totalNat = arredondaParaZero(totalNat);
            }

            dsv.abrirParaAtualizar();

            dsv.set("RECDESP_VALOR", recDesp);
            // Example: RECDESP_VALOR 25 against a group total of 200 gives 25/200 = 0.12500, times
            // 100 = 12.500.
            dsv.set("PERNATUREZA",
                    totalNat.doubleValue() == 0.0 ? BigDecimalUtil.ZERO_VALUE : recDesp.divide(totalNat, 5, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            dsv.set("PERNATPARCIAL",
                    totalNatPai.doubleValue() == 0.0 ? BigDecimalUtil.ZERO_VALUE : recDesp.divide(totalNatPai, 5, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            dsv.set("PERRECEITA",
                    totalRec.doubleValue() == 0.0 ? BigDecimalUtil.ZERO_VALUE : recDesp.divide(totalRec, 5, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            dsv.set("PERDESPESA",
                    totalDesp.doubleValue() == 0.0 ? BigDecimalUtil.ZERO_VALUE : recDesp.divide(totalDesp, 5, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            // TOTALNIVELn is the share of each level in the level above it; for example
            // TOTALNIVEL1 is sum(PILOTO) / sum(parent) x 100. somar has added every ancestor key,
            // so these lookups find a sum.
            if (((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 2))).compareTo(BigDecimal.ZERO) == 0) {
                dsv.set("TOTALNIVEL1", BigDecimal.ZERO);
            } else {
                dsv.set("TOTALNIVEL1",
                        ((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 1))).divide((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 2)), 5,
                                BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            }
            if (((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 3))).compareTo(BigDecimal.ZERO) == 0) {
                dsv.set("TOTALNIVEL2", BigDecimal.ZERO);
            } else {
                dsv.set("TOTALNIVEL2",
                        ((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 2))).divide((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 3)), 5,
                                BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            }
            if (((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 4))).compareTo(BigDecimal.ZERO) == 0) {
                dsv.set("TOTALNIVEL3", BigDecimal.ZERO);
            } else {
                dsv.set("TOTALNIVEL3",
                        ((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 3))).divide((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 4)), 5,
                                BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            }
            if (((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 5))).compareTo(BigDecimal.ZERO) == 0) {
                dsv.set("TOTALNIVEL4", BigDecimal.ZERO);
            } else {
                dsv.set("TOTALNIVEL4",
                        ((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 4))).divide((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 5)), 5,
                                BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            }
            dsv.atualizar();
        }
    }

    // Acumula a soma de cada piloto no seu pai, repetindo para os pais recém-incluídos no mapa
    private void somar(Map somaPorPiloto, List<Object> pilotosToSum, List<Object> jaCalculados) {
        // Example: PILOTO sums 01.01 = 10 and 01.02 = 5 give 01 = 15 on the first call. On the
        // next call 01 is its own parent, so nothing is added and the recursion stops.
        // jaCalculados keeps each key from being pushed up twice.
        if (jaCalculados == null) {
            jaCalculados = new ArrayList();
        }
        // The keys are copied first because the map gains parent keys during the loop.
        List pilotos = Arrays.asList(pilotosToSum.toArray());
        for (Object piloto : pilotos) {
            String paiDoPiloto = getPai(piloto.toString());

            if (!paiDoPiloto.equals(piloto)) {
                if (somaPorPiloto.get(paiDoPiloto) == null) {
                    somaPorPiloto.put(paiDoPiloto, somaPorPiloto.get(piloto));
                } else {
                    somaPorPiloto.put(paiDoPiloto,
                            ((BigDecimal) somaPorPiloto.get(piloto)).add((BigDecimal) somaPorPiloto.get(paiDoPiloto)));
                }
            }

            jaCalculados.add(piloto);
        }

        ArrayList<Object> newPilotos = new ArrayList();

        newPilotos.addAll(Arrays.asList(somaPorPiloto.keySet().toArray()));

        newPilotos.removeAll(jaCalculados);

        if (newPilotos.size() > 0) {
            somar(somaPorPiloto, newPilotos, jaCalculados);
        }
    }

    /**
     * Sets DETALHE_CODIGO and DETALHE_DESCRICAO. interno 0 uses the main code and its description.
     * interno 1 uses the centre for nature forms and the nature otherwise. interno 2 uses the
     * project for nature and centre forms and the centre for project forms. Secondary descriptions
     * come from getDescricaoSecundatioNatCCus.
     */
    private void adicionaCamposDetalhes(Parametros parametros) throws Exception {
        parametros.dsvFin.inicio();
        while (parametros.dsvFin.proximo()) {
            parametros.dsvFin.abrirParaAtualizar();
            if (parametros.interno == 0) {
                if (isRelatorioNatureza(parametros)) {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODNAT"), 0,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoNatCCus((BigDecimal) parametros.dsvFin.get("CODNAT"), parametros));
                } else if (isRelatorioCentroResultado(parametros)) {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODCENCUS"), 1,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoNatCCus((BigDecimal) parametros.dsvFin.get("CODCENCUS"), parametros));
                } else {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODPROJ"), 2,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoNatCCus((BigDecimal) parametros.dsvFin.get("CODPROJ"), parametros));
                }
            } else if (parametros.interno == 1) {
                if (isRelatorioNatureza(parametros)) {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODCENCUS"), 1,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoSecundatioNatCCus((BigDecimal) parametros.dsvFin.get("CODCENCUS"), parametros));
                } else {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODNAT"), 0,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoSecundatioNatCCus((BigDecimal) parametros.dsvFin.get("CODNAT"), parametros));
                }
            } else {
                if (!isRelatorioNatureza(parametros) && !isRelatorioCentroResultado(parametros)) {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODCENCUS"), 1,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoSecundatioNatCCus((BigDecimal) parametros.dsvFin.get("CODCENCUS"), parametros));
                } else {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODPROJ"), 2,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoSecundatioNatCCus((BigDecimal) parametros.dsvFin.get("CODPROJ"), parametros));
                }
            }

            parametros.dsvFin.atualizar();
        }
    }

    /**
     * Synthetic steps, in this order: merge rows with equal principal and secondary, roll up rows
     * deeper than grau (and secondary codes deeper than grau2), set PILOTO, merge again after a
     * new sort because roll-up appends ancestor rows at the end, then compute percentages.
     * RESULTADO_POR reports interno, and interno 1 or 2 also add SUB_TITULO and the detail fields.
     */
    private void geraRelatorioSintetico(Parametros parametros) throws Exception {
        BigDecimal grau = BigDecimalUtil.valueOf(parametros.grau);
        BigDecimal grau2 = BigDecimalUtil.valueOf(parametros.grau2);
        DataSetVirtual dsvFin = parametros.dsvFin;
        long t = System.currentTimeMillis();
        agrupaValoresPorPrincipal(dsvFin, parametros); // Agrupa o DSV levando em consideração os agrupadores
        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO PARA AGRUPAR VALORES POR PRINCIPAL: " + t + " ms.");
        }
        t = System.currentTimeMillis();
        agrupaValoresPorGrauMaximo(dsvFin, grau, grau2, parametros); // Agrupa o DSV de acordo com o parâmetro grau
        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO PARA AGRUPAR VALORES POR GRAU MÁXIMO: " + t + " ms.");
        }
        t = System.currentTimeMillis();
        adicionaCampoPilotoRelSintético(dsvFin, parametros);
        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO PARA ADICIONAR O CAMPO PILOTO: " + t + " ms.");
        }
        t = System.currentTimeMillis();
        agrupaValoresPorPrincipal(dsvFin, parametros);
        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO PARA AGRUPAR VALORES POR PRINCIPAL: " + t + " ms.");
        }
        t = System.currentTimeMillis();
        calculaCamposPercentuais(dsvFin, parametros);
        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO PARA CALCULAR OS CAMPOS PERCENTUAIS: " + t + " ms.");
        }

        switch (parametros.interno) {
            case 0:
                dsvFin.addParametro("RESULTADO_POR", BigDecimal.ZERO);
                break;
            case 1:
                dsvFin.addParametro("RESULTADO_POR", BigDecimal.ONE);
                if (isRelatorioNatureza(parametros)) {
                    dsvFin.addParametro("SUB_TITULO", "Centro de Resultado");
                } else {
                    dsvFin.addParametro("SUB_TITULO", "Natureza");
                }

                t = System.currentTimeMillis();
                adicionaCamposDetalhes(parametros);
                t = System.currentTimeMillis() - t;
                if (IMPRIMIR_INFO_DEBUG) {
                    System.out.println("TEMPO PARA ADICIONAR O CAMPO DETALHES: " + t + " ms.");
                }
                break;
            case 2:
                dsvFin.addParametro("RESULTADO_POR", BigDecimal_TWO);
                if (isRelatorioNatureza(parametros) || isRelatorioCentroResultado(parametros)) {
                    dsvFin.addParametro("SUB_TITULO", "Projeto");
                } else {
                    dsvFin.addParametro("SUB_TITULO", "Centro de Resultado");
                }

                t = System.currentTimeMillis();
                adicionaCamposDetalhes(parametros);
                t = System.currentTimeMillis() - t;
                if (IMPRIMIR_INFO_DEBUG) {
                    System.out.println("TEMPO PARA ADICIONAR O CAMPO DETALHES: " + t + " ms.");
                }
                break;
        }
    }

    /**
     * Monthly steps: month grouping, then the level roll-up with no secondary phase, since grau2
     * is passed as null.
     */
    private void geraRelatorioSinteticoMensal(Parametros parametros) throws Exception {
        BigDecimal grau = BigDecimalUtil.valueOf(parametros.grau);
        DataSetVirtual dsvFin = parametros.dsvFin;
        long t = System.currentTimeMillis();

        agrupaValoresPorPrincipalMensal(dsvFin, parametros);
        agrupaValoresPorGrauMaximo(dsvFin, grau, null, parametros);

        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO PARA AGRUPAR: " + t + " ms.");
        }
    }

	/**
	 * After grouping, rows are sorted again, by main and secondary code when interno is above 0
	 * and by main code and regime date otherwise, and GRAU is recomputed from PRINCIPAL. Monthly
	 * forms then fill every month of INTERVALO_MESES with 0 where empty and merge neighbouring
	 * rows with equal PRINCIPAL, month fields included. Analytic forms only get GRAU recomputed.
	 */
	private void agrupaRelatoriosSinteticos(Parametros parametros) throws Exception {
		if (isRelatorioSintetico(parametros) || isRelatorioSinteticoMensal(parametros)) {
			if (isRelatorioSintetico(parametros)) {
				geraRelatorioSintetico(parametros);
	        	if (parametros.interno > 0)
	        		ordenaParaAgrupar(parametros);
	        	else
	        		ordenaRelatorio(parametros);
				consertaCampoGrau(parametros);
			} else if (isRelatorioSinteticoMensal(parametros)) {
				geraRelatorioSinteticoMensal(parametros);
	        	if (parametros.interno > 0)
	        		ordenaParaAgrupar(parametros);
	        	else
	        		ordenaRelatorio(parametros);
				consertaCampoGrau(parametros);
				// PREENCHE COM ZERO OS CAMPOS DO INTERVALO DE MESES QUE ESTIVEREM NULOS (campos VLRxyyyy, RECxyyyy, DESPxyyyy).
				parametros.dsvFin.inicio();
				while (parametros.dsvFin.proximo()) {
					Map intervaloMeses = (Map)parametros.dsvFin.getParametros().get("INTERVALO_MESES");
					for (Iterator ite = intervaloMeses.entrySet().iterator(); ite.hasNext();) {
						Map.Entry entry = (Map.Entry)ite.next();
						String campoVlr = "VLR" + entry.getKey();
						String campoRec = "REC" + entry.getKey();
						String campoDesp = "DESP" + entry.getKey();
						if (parametros.dsvFin.get(campoVlr) == null)
							parametros.dsvFin.set(campoVlr, BigDecimal.ZERO);
						if (parametros.dsvFin.get(campoRec) == null)
							parametros.dsvFin.set(campoRec, BigDecimal.ZERO);
						if (parametros.dsvFin.get(campoDesp) == null)
							parametros.dsvFin.set(campoDesp, BigDecimal.ZERO);
					}
					parametros.dsvFin.atualizar();
				}
				// EXCLUI LINHAS COM PRINCIPAL REPETIDO E SOMA OS VALORES NA LINHA ANTERIOR
				parametros.dsvFin.inicio();
				String principal = "";
				int indexAtual = -1;
				Map intervaloMeses = (Map)parametros.dsvFin.getParametros().get("INTERVALO_MESES");
				while (parametros.dsvFin.proximo()) {
					indexAtual = parametros.dsvFin.getIndexLinhaAtual();
					// The month sums below unbox both rows' values, which is why the fields were
					// zero-filled in the previous loop.
					if (principal.equals(parametros.dsvFin.get("PRINCIPAL"))) {
						parametros.dsvFin.abrirParaAtualizar(indexAtual - 1);
						
						parametros.dsvFin.set("RECEITA", ((BigDecimal)parametros.dsvFin.get("RECEITA")).add((BigDecimal)parametros.dsvFin.get("RECEITA", indexAtual - 1)), indexAtual - 1);
						parametros.dsvFin.set("DESPESA", ((BigDecimal)parametros.dsvFin.get("DESPESA")).add((BigDecimal)parametros.dsvFin.get("DESPESA", indexAtual - 1)), indexAtual - 1);
						parametros.dsvFin.set("VLRLIQUIDO", ((BigDecimal)parametros.dsvFin.get("VLRLIQUIDO")).add((BigDecimal)parametros.dsvFin.get("VLRLIQUIDO", indexAtual - 1)), indexAtual - 1);
						parametros.dsvFin.set("VLRDESDOB", ((BigDecimal)parametros.dsvFin.get("VLRDESDOB")).add((BigDecimal)parametros.dsvFin.get("VLRDESDOB", indexAtual - 1)), indexAtual - 1);
						for (Iterator ite = intervaloMeses.entrySet().iterator(); ite.hasNext();) {
							Map.Entry entry = (Map.Entry)ite.next();
							String campoVlr = "VLR" + entry.getKey();
							String campoRec = "REC" + entry.getKey();
							String campoDesp = "DESP" + entry.getKey();
							parametros.dsvFin.set(campoVlr, ((BigDecimal)parametros.dsvFin.get(campoVlr)).add((BigDecimal)parametros.dsvFin.get(campoVlr, indexAtual - 1)), indexAtual - 1);
							parametros.dsvFin.set(campoRec, ((BigDecimal)parametros.dsvFin.get(campoRec)).add((BigDecimal)parametros.dsvFin.get(campoRec, indexAtual - 1)), indexAtual - 1);
							parametros.dsvFin.set(campoDesp, ((BigDecimal)parametros.dsvFin.get(campoDesp)).add((BigDecimal)parametros.dsvFin.get(campoDesp, indexAtual - 1)), indexAtual - 1);
						}
						parametros.dsvFin.atualizar(indexAtual - 1);
						
						parametros.dsvFin.removeLinhaAtual();
					} else
						principal = (String)parametros.dsvFin.get("PRINCIPAL");
				}
			}
		} else {
			consertaCampoGrau(parametros);
		}
	}

	
	/**
	 * GRAU becomes the number of PRINCIPAL segments left once trailing zero groups are cut; for
	 * example "01.02.00" gives 2.
	 */
	private void consertaCampoGrau(Parametros parametros) {
		long t = System.currentTimeMillis();
		parametros.dsvFin.inicio();
		while (parametros.dsvFin.proximo()) {
			parametros.dsvFin.set("GRAU", getGrau((String)parametros.dsvFin.get("PRINCIPAL")));
		}
		t = System.currentTimeMillis() - t;
		if (IMPRIMIR_INFO_DEBUG)
			System.out.println("TEMPO P/ CONSERTAR CAMPO 'GRAU': " + t + " ms.");
	}

	/**
	 * RECDESP -1 books the amount as DESPESA and any other value books it as RECEITA, with the
	 * other side set to 0. The amount is the net value when net values are printed and VLRDESDOB
	 * otherwise.
	 */
	private void atualizaReceitaDespesa(int recDesp, BigDecimal vlrLiquido, BigDecimal vlrDesdob, boolean imprimeValorLiquido, DataSetVirtual dsv) {
		dsv.abrirParaAtualizar();
		if (imprimeValorLiquido) {
			if (recDesp == -1) {
				dsv.set("DESPESA", vlrLiquido);
				dsv.set("RECEITA", BigDecimal.ZERO);
			} else {
				dsv.set("RECEITA", vlrLiquido);
				dsv.set("DESPESA", BigDecimal.ZERO);
			}
		} else {
			if (recDesp == -1) {
				dsv.set("DESPESA", vlrDesdob);
				dsv.set("RECEITA", BigDecimal.ZERO);
			} else {
				dsv.set("RECEITA", vlrDesdob);
				dsv.set("DESPESA", BigDecimal.ZERO);
			}
		}
		dsv.atualizar();
	}

	
	/**
	 * PRINCIPAL is the report's main code with its mask. SECUNDARIO is the project (the centre for
	 * project forms) when interno is 2, and otherwise the centre for nature forms and the nature
	 * for the others.
	 */
	private void atualizaPrincipalSecundario(DataSetVirtual dsv, Parametros parametros) {
		dsv.abrirParaAtualizar();
		if (isRelatorioNatureza(parametros)) {
			dsv.set("PRINCIPAL", MGEUtils.applyMask(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT")));
			if (parametros.interno != 2) {
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS")));
			} else
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ")));
		} else if (isRelatorioCentroResultado(parametros)) {
			dsv.set("PRINCIPAL", MGEUtils.applyMask(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS")));
			if (parametros.interno != 2) {
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT")));
			} else
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ")));
		} else {
			dsv.set("PRINCIPAL", MGEUtils.applyMask(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ")));
			if (parametros.interno != 2) {
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT")));
			} else
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS")));
		}
		dsv.atualizar();
	}

	
	/**
	 * Returns the description of a code of the report's main kind. The first call of a run loads
	 * all descriptions with the matching statement into descricaoNatCCusPorCodigo, storing empty
	 * texts as "". Unknown or null codes give "".
	 */
	private String getDescricaoNatCCus(BigDecimal cod, Parametros parametros) throws Exception {
		if (parametros.descricaoNatCCusPorCodigo == null) {
			parametros.descricaoNatCCusPorCodigo = new HashMap<>();
			PreparedStatement pstm;
			
			if (isRelatorioNatureza(parametros))
				pstm = pstmQueNat;
			else if (isRelatorioCentroResultado(parametros))
				pstm = pstmQueCCus;
			else
				pstm = pstmQueProj;
			
			ResultSet rset = pstm.executeQuery();
			while (rset.next()) {
				parametros.descricaoNatCCusPorCodigo.put(rset.getBigDecimal("CODIGO"), StringUtils.getEmptyAsNull(rset.getString("DESCRICAO")) == null ? "" : rset.getString("DESCRICAO"));
			}
			rset.close();
		}
		return (String)(parametros.descricaoNatCCusPorCodigo.get(cod) == null ? "" : parametros.descricaoNatCCusPorCodigo.get(cod));
	}

	
	/**
	 * Description of a secondary code, with its own lazily loaded cache. The statement follows the
	 * same interno and form rule as the secondary code. For interno 0 on nature forms it answers
	 * from the main cache and leaves this cache unset, so the check runs again on each call.
	 */
	private String getDescricaoSecundatioNatCCus(BigDecimal cod, Parametros parametros) throws Exception {
		if (parametros.descricaoSecundarioNatCCusProjPorCodigo == null) {
			parametros.descricaoSecundarioNatCCusProjPorCodigo = new HashMap<>();
			PreparedStatement pstm;

			if (parametros.interno == 0) {
				if (isRelatorioNatureza(parametros)) {
					// o cache secundario nao e usado neste caso
					parametros.descricaoSecundarioNatCCusProjPorCodigo = null;
					return getDescricaoNatCCus(cod, parametros);
				} else if (isRelatorioCentroResultado(parametros)) {
					pstm = pstmQueCCus;
				} else
					pstm = pstmQueProj;
			} else if (parametros.interno == 1) {
				if (isRelatorioNatureza(parametros))
					pstm = pstmQueCCus;
				else
					pstm = pstmQueNat;
			} else  {
				if (isRelatorioNatureza(parametros) || isRelatorioCentroResultado(parametros))
					pstm = pstmQueProj;
				else
					pstm = pstmQueCCus;
			}
			
			ResultSet rset = pstm.executeQuery();
			while (rset.next()) {
				parametros.descricaoSecundarioNatCCusProjPorCodigo.put(rset.getBigDecimal("CODIGO"), StringUtils.getEmptyAsNull(rset.getString("DESCRICAO")) == null ? "" : rset.getString("DESCRICAO"));
			}
			rset.close();
		}
		return (String)(parametros.descricaoSecundarioNatCCusProjPorCodigo.get(cod) == null ? "" : parametros.descricaoSecundarioNatCCusProjPorCodigo.get(cod));
	}

	
	// remove do fim da mascara os grupos compostos apenas por zeros
	private String limpaZerosMask(String mask) {
		String newMask = mask.trim();
		String part = "";
		for (int i = mask.length()-1; i >= 0; --i) {
			if (newMask.charAt(i) == '.') {
				if (Integer.valueOf(part) == 0)
					newMask = newMask.substring(0, i);
				else
					return newMask;
				part = "";
			} else
				part = part + newMask.charAt(i);
		}
		return newMask;
	}

	
	/**
	 * Fills PAINIVEL1..PAINIVEL4 with the first 4, 3, 2 and 1 segments of the row's cleaned mask
	 * (null when it has fewer), plus DESCRICAO and NOME_PAINIVEL1..4. The names come from codes
	 * walked up with getNivelAnterior, one step per level above the row's depth; unused levels
	 * stay null and get "". Example: a three-segment nature mask uses the row's code for level 2,
	 * its parent for 3 and its grandparent for 4.
	 */
	private void atualizaMascaras(DataSetVirtual dsv, Parametros parametros) throws Exception {
		String mask = limpaZerosMask(getMask(dsv, parametros));
		if (mask != null) {
			String paiNivel1 = sinteticaGrau(mask, 4);
			String paiNivel2 = sinteticaGrau(mask, 3);
			String paiNivel3 = sinteticaGrau(mask, 2);
			String paiNivel4 = sinteticaGrau(mask, 1);
			dsv.abrirParaAtualizar();
			dsv.set("PAINIVEL1", paiNivel1);
			dsv.set("PAINIVEL2", paiNivel2);
			dsv.set("PAINIVEL3", paiNivel3);
			dsv.set("PAINIVEL4", paiNivel4);
			
			BigDecimal codNivel1, codNivel2, codNivel3, codNivel4;
			
			if (isRelatorioNatureza(parametros)) {
				if (sinteticaGrau(mask, 4) != null) {
					codNivel1 = null;
					codNivel2 = MGEUtils.getNivelAnterior(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT"));
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskNAT, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskNAT, codNivel3);
				} else if (sinteticaGrau(mask, 3) != null) {
					codNivel1 = null;
					codNivel2 = (BigDecimal)dsv.get("CODNAT");
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskNAT, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskNAT, codNivel3);
				} else if (sinteticaGrau(mask, 2) != null) {
					codNivel1 = null;
					codNivel2 = null;
					codNivel3 = (BigDecimal)dsv.get("CODNAT");
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskNAT, codNivel3);
				} else {
					codNivel1 = null;
					codNivel2 = null;
					codNivel3 = null;
					codNivel4 = (BigDecimal)dsv.get("CODNAT");
				}
				dsv.set("DESCRICAO", getDescricaoNatCCus((BigDecimal)dsv.get("CODNAT"), parametros));
			} else if (isRelatorioCentroResultado(parametros)) {
				// Centre forms also handle a five-segment mask, walking up four levels from the
				// row's code.
				if (sinteticaGrau(mask, 5) != null) {
					codNivel1 = MGEUtils.getNivelAnterior(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS"));
					codNivel2 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel1);
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel3);
				} else if (sinteticaGrau(mask, 4) != null) {
					codNivel1 = null;
					codNivel2 = MGEUtils.getNivelAnterior(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS"));
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel3);
				} else if (sinteticaGrau(mask, 3) != null) {
					codNivel1 = null;
					codNivel2 = (BigDecimal)dsv.get("CODCENCUS");
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel3);
				} else if (sinteticaGrau(mask, 2) != null) {
					codNivel1 = null;
					codNivel2 = null;
					codNivel3 = (BigDecimal)dsv.get("CODCENCUS");
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel3);
				} else {
					codNivel1 = null;
					codNivel2 = null;
					codNivel3 = null;
					codNivel4 = (BigDecimal)dsv.get("CODCENCUS");
				}
				dsv.set("DESCRICAO", getDescricaoNatCCus((BigDecimal)dsv.get("CODCENCUS"), parametros));
			} else {
				if (sinteticaGrau(mask, 4) != null) {
					codNivel1 = null;
					codNivel2 = MGEUtils.getNivelAnterior(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ"));
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNivel3);
				} else if (sinteticaGrau(mask, 3) != null) {
					codNivel1 = null;
					codNivel2 = (BigDecimal)dsv.get("CODPROJ");
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNivel3);
				} else if (sinteticaGrau(mask, 2) != null) {
					codNivel1 = null;
					codNivel2 = null;
					codNivel3 = (BigDecimal)dsv.get("CODPROJ");
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNivel3);
				} else {
					codNivel1 = null;
					codNivel2 = null;
					codNivel3 = null;
					codNivel4 = (BigDecimal)dsv.get("CODPROJ");
				}
				dsv.set("DESCRICAO", getDescricaoNatCCus((BigDecimal)dsv.get("CODPROJ"), parametros));
			}
			dsv.set("NOME_PAINIVEL1", getDescricaoNatCCus(codNivel1, parametros));
			dsv.set("NOME_PAINIVEL2", getDescricaoNatCCus(codNivel2, parametros));
			dsv.set("NOME_PAINIVEL3", getDescricaoNatCCus(codNivel3, parametros));
			dsv.set("NOME_PAINIVEL4", getDescricaoNatCCus(codNivel4, parametros));
			dsv.atualizar();
		}
	}

	
    /**
     * Masks the row's main code with the mask of the report's kind.
     */
    private String getMask(DataSetVirtual dsv, Parametros parametros) {
    	String mask = null;
		if (isRelatorioNatureza(parametros)) {
			mask = MGEUtils.applyMask(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT"));
		} else if (isRelatorioCentroResultado(parametros)) {
			mask = MGEUtils.applyMask(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS"));
		} else {
			mask = MGEUtils.applyMask(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ"));
		}
		return mask;
    }

    
    private String getMask(BigDecimal cod, Parametros parametros) {
    	String mask = null;
		if (isRelatorioNatureza(parametros)) {
			mask = MGEUtils.applyMask(parametros.maskNAT, cod);
		} else if (isRelatorioCentroResultado(parametros)) {
			mask = MGEUtils.applyMask(parametros.maskCCUS, cod);
		} else {
			mask = MGEUtils.applyMask(parametros.maskPROJ, cod);
		}
		return mask;
    }

    
    /**
     * Masks a code by an explicit kind: 0 nature, 1 result centre, 2 project. Any other kind
     * returns null.
     */
    private String getMask(BigDecimal cod, int codNatCCusProj, Parametros parametros) {
    	String mask = null;
    	switch (codNatCCusProj) {
    	case 0: // natureza
    		mask = MGEUtils.applyMask(parametros.maskNAT, cod);
    		break;
    	case 1: // centro de resultado
    		mask = MGEUtils.applyMask(parametros.maskCCUS, cod);
    		break;
    	case 2: // projeto
    		mask = MGEUtils.applyMask(parametros.maskPROJ, cod);
    		break;
    	}
    	return mask;
    }

    
    /**
     * Returns the first grau segments joined by dots, or null when there are fewer: ("01.02.03",
     * 2) gives "01.02" and ("01.02.03", 4) gives null.
     */
    private String sinteticaGrau(String mascaraCompleta, int grau) {
		StringBuffer mascara = new StringBuffer();
		StringTokenizer graus = new StringTokenizer(mascaraCompleta, ".");
		for (int i = 0; i < grau; ++i) {
			if (graus.hasMoreTokens()) {
				mascara.append(graus.nextToken());
				if (i<grau-1)
					mascara.append(".");
			} else
				return null;
		}
		return mascara.toString();
	}

    /**
     * Writes the final values of the current row, optionally applying one apportionment line, and
     * adds special-nature copies. CODPARC, NUMCONTRATO, CODCENCUS and RECDESP are unboxed
     * directly, so the row must carry them; a null CODPROJ becomes 0.
     */
    private void inserirNoDataSetVirtual(DataSetVirtual principal, ResultSet rsetRateio, boolean temRateio, boolean temNatEsp, Parametros parametros) throws Exception {
        double vlrDesdob = ((BigDecimal) principal.get("VLRDESDOB")).doubleValue();
        double vlrLiquido = ((BigDecimal) principal.get("VLRLIQUIDO")).doubleValue();
        BigDecimal codNat = (BigDecimal) principal.get("CODNAT");
        BigDecimal codProj = (BigDecimal) (BigDecimal) (principal.get("CODPROJ") == null ? BigDecimalUtil.valueOf("0") : principal.get("CODPROJ"));
        int codParc = ((BigDecimal) principal.get("CODPARC")).intValue();
        int numContrato = ((BigDecimal) principal.get("NUMCONTRATO")).intValue();
        long codCencus = ((BigDecimal) principal.get("CODCENCUS")).longValue();
        int recDesp = ((BigDecimal) principal.get("RECDESP")).intValue();
        // Without an apportionment line the share is 100%, so amounts stay as read.
        double percRateio = 100.0D;
        if (rsetRateio != null) {
            percRateio = rsetRateio.getDouble("PERCRATEIO");
        }

        // An apportionment line replaces nature, centre and project, and scales both amounts by
        // PERCRATEIO, so VLRDESDOB 1000 at 30% becomes 300. A zero amount takes the line's
        // AD_VALOR instead when that column exists. Partner and contract only change when the line
        // gives a non-zero value.
        if (rsetRateio != null && temRateio) {
            long codCencusRat = rsetRateio.getBigDecimal("CODCENCUS") == null ? 0L : rsetRateio.getBigDecimal("CODCENCUS").longValue();
            BigDecimal codNatRat = rsetRateio.getBigDecimal("CODNAT");
            BigDecimal codProjRat = rsetRateio.getBigDecimal("CODPROJ");
            int codParcRat = rsetRateio.getInt("CODPARC");
            int numContratoRat = rsetRateio.getInt("NUMCONTRATO");
            if (vlrDesdob == 0.0D && parametros.temCampoAD_VALOR) {
                vlrDesdob = rsetRateio.getDouble("AD_VALOR");
            } else {
                vlrDesdob = vlrDesdob * percRateio / 100.0D;
            }

            if (vlrLiquido == 0.0D && parametros.temCampoAD_VALOR) {
                vlrLiquido = rsetRateio.getDouble("AD_VALOR");
            } else {
                vlrLiquido = vlrLiquido * percRateio / 100.0D;
            }

            codCencus = codCencusRat;
            codNat = codNatRat;
            codProj = codProjRat;
            if (codParcRat != 0) {
                codParc = codParcRat;
            }

            if (numContratoRat != 0) {
                numContrato = numContratoRat;
            }
        }

        // Order matters here: amounts and codes are written first, then GRAU and the description
        // of the final nature, then the income/expense split, PRINCIPAL and SECUNDARIO, and the
        // level masks that depend on them.
        principal.abrirParaAtualizar();
        principal.set("VLRDESDOB", BigDecimalUtil.valueOf(vlrDesdob));
        principal.set("VLRLIQUIDO", BigDecimalUtil.valueOf(vlrLiquido));
        principal.set("CODCENCUS", BigDecimalUtil.valueOf(codCencus));
        principal.set("CODNAT", codNat);
        principal.set("CODPROJ", codProj);
        principal.set("CODPARC", BigDecimalUtil.valueOf(codParc));
        principal.set("NUMCONTRATO", BigDecimalUtil.valueOf(numContrato));
        // GRAU comes from the nature table for the final nature, so an apportioned row takes the
        // level of its new nature.
        principal.set("GRAU", parametros.grauPorCodNat.get(codNat));
        principal.set("DESCRICAO", getDescricaoNatCCus(codNat, parametros));
        // Verifica se o valor é de receita ou despesa
        atualizaReceitaDespesa(recDesp, BigDecimalUtil.valueOf(vlrLiquido), BigDecimalUtil.valueOf(vlrDesdob), parametros.chkImprimeValorLiquido, principal);
        atualizaPrincipalSecundario(principal, parametros);
        atualizaMascaras(principal, parametros);
        principal.atualizar();

        // Cria linhas adicionais para as naturezas especiais
        if (temNatEsp) {
            // The other-taxes lookup is bound once to the row's NUFIN and reused for the OUTIMP
            // slot.
            pstmQueImf.setObject(1, principal.get("NUFIN"));

            // Each special-nature slot can add copies of the row. After each copy the cursor
            // returns to the original, so the next copy is made from the original and not from an
            // earlier copy.
            for (int i = 0; i < ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS.length; i++) {
                // Outros impostos
                if (ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("OUTIMP")) {
                    // Each non-null other-taxes amount becomes a copy booked on this slot's
                    // NATDESP nature with that amount, keeping the title's income or expense side.
                    ResultSet rset = pstmQueImf.executeQuery();
                    while (rset.next()) {
                        BigDecimal valor = rset.getBigDecimal(1);
                        if (valor != null) {
                            // The slot's code comes from the NATDESP row of the special-nature
                            // matrix.
                            BigDecimal codNatEsp = BigDecimalUtil.valueOf(getCodNaturezaEspecial("NATDESP", i, parametros));
                            int indexLinhaOriginal = principal.getIndexLinhaAtual();
                            principal.duplicaLinhaAtual();
                            principal.abrirParaAtualizar();
                            int recDespNovo = recDesp;
                            if (!ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("OUTIMP") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("JURO") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("MULTA")
                                    && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VARCAMB") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VENDOR")
                                    && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("DESPCART")) {
                                if (recDesp == 1) {
                                    recDespNovo = -1;
                                } else if (recDesp == -1) {
                                    if (valor.signum() < 0) {
                                        valor = valor.multiply(new BigDecimal(-1));
                                    }

                                    System.out.println(valor);

                                    recDespNovo = 1;
                                }
                            }

                            principal.set("CODNAT", codNatEsp);
                            principal.set("VLRLIQUIDO", valor);
                            principal.set("VLRDESDOB", valor);
                            principal.set("GRAU", parametros.grauPorCodNat.get(codNatEsp));
                            principal.set("DESCRICAO", getDescricaoNatCCus(codNatEsp, parametros));
                            atualizaReceitaDespesa(recDespNovo, valor, valor, parametros.chkImprimeValorLiquido, principal);
                            atualizaPrincipalSecundario(principal, parametros);
                            atualizaMascaras(principal, parametros);
                            principal.atualizar();
                            principal.irParaLinha(indexLinhaOriginal);
                        }
                    }

                    rset.close();
                } else {
                    // Other slots need validaNatEspecial to pass. Interest and fine take the value
                    // plus the negotiated part minus the released part; other slots read the
                    // column named in NATUREZAS_ESPECIAIS_CAMPOS.
                    if (validaNatEspecial(principal, ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i])) {
                        BigDecimal valor = null;
                        if ("VLRJURO".equals(ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i])) {
                            valor = BigDecimalUtil.getValueOrZero((BigDecimal) principal.get("VLRJURO")).add(BigDecimalUtil.getValueOrZero((BigDecimal) principal.get("VLRJURONEGOC")))
                                    .subtract(BigDecimalUtil.getValueOrZero((BigDecimal) principal.get("VLRJUROLIB")));
                        } else if ("VLRMULTA".equals(ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i])) {
                            valor = BigDecimalUtil.getValueOrZero((BigDecimal) principal.get("VLRMULTA")).add(BigDecimalUtil.getValueOrZero((BigDecimal) principal.get("VLRMULTANEGOC")))
                                    .subtract(BigDecimalUtil.getValueOrZero((BigDecimal) principal.get("VLRMULTALIB")));
                        } else {
                            valor = (BigDecimal) principal.get(ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i]);
                        }

                        // With an apportionment the amount is scaled by its percentage; for
                        // example 20 at 50% gives 10.
                        if (valor != null && temRateio) {
                            valor = valor.multiply(BigDecimalUtil.valueOf(percRateio)).multiply(BigDecimalUtil.valueOf(0.01D));
                        } else if (rsetRateio != null && parametros.temCampoAD_VALOR && parametros.temRateio && valor != null && valor.doubleValue() == 0.0D) {
                            valor = rsetRateio.getBigDecimal("AD_VALOR");
                        }

                        // Income titles book non-zero amounts on the slot's NATREC nature and
                        // expense titles on NATDESP. The copy switches side, except for JURO,
                        // MULTA, VARCAMB, VENDOR and DESPCART, which keep the title's side.
                        // Example: an income title with a non-retained IRRF of 15 adds a row with
                        // an expense of 15.
                        if (recDesp == 1) {
                            if (valor != null && !BigDecimal.ZERO.equals(arredondaParaZero(valor))) {
                                BigDecimal codNatEsp = BigDecimalUtil.valueOf(getCodNaturezaEspecial("NATREC", i, parametros));
                                // Copies are only made for natures allowed by the nature filter;
                                // the centre and project sets are not checked here.
                                if (parametros.naturezasFiltradas.isEmpty() || parametros.naturezasFiltradas.contains(codNatEsp)) {
                                    int indexLinhaOriginal = principal.getIndexLinhaAtual();
                                    principal.duplicaLinhaAtual();
                                    principal.abrirParaAtualizar();
                                    if (codNatEsp.equals(BigDecimal.ZERO)) {
                                        principal.set("DESCRICAO", "<SEM NATUREZA>");
                                    }

                                    int recDespNovo = recDesp;
                                    if (!ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("JURO") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("MULTA") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VARCAMB")
                                            && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VENDOR") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("DESPCART")) {
                                        recDespNovo = -1;
                                    }

                                    principal.set("CODNAT", codNatEsp);
                                    principal.set("VLRLIQUIDO", valor);
                                    principal.set("VLRDESDOB", valor);
                                    principal.set("GRAU", parametros.grauPorCodNat.get(codNatEsp));
                                    principal.set("DESCRICAO", getDescricaoNatCCus(codNatEsp, parametros));
                                    atualizaReceitaDespesa(recDespNovo, valor, valor, parametros.chkImprimeValorLiquido, principal);
                                    atualizaPrincipalSecundario(principal, parametros);
                                    atualizaMascaras(principal, parametros);
                                    principal.atualizar();
                                    principal.irParaLinha(indexLinhaOriginal);
                                }
                            }
                        } else if (recDesp == -1 && valor != null && !BigDecimalUtil.valueOf(0L).equals(arredondaParaZero(valor))) {
                            BigDecimal codNatEsp = BigDecimalUtil.valueOf(getCodNaturezaEspecial("NATDESP", i, parametros));
                            if (parametros.naturezasFiltradas.isEmpty() || parametros.naturezasFiltradas.contains(codNatEsp)) {
                                int indexLinhaOriginal = principal.getIndexLinhaAtual();
                                principal.duplicaLinhaAtual();
                                principal.abrirParaAtualizar();
                                if (codNatEsp.equals(BigDecimalUtil.valueOf(0L))) {
                                    principal.set("DESCRICAO", "<SEM NATUREZA>");
                                }

                                int recDespNovo = recDesp;
                                if (!ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("JURO") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("MULTA") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VARCAMB")
                                        && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VENDOR") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("DESPCART")) {
                                    recDespNovo = 1;
                                }

                                principal.set("CODNAT", codNatEsp);
                                principal.set("VLRLIQUIDO", valor);
                                principal.set("VLRDESDOB", valor);
                                principal.set("GRAU", parametros.grauPorCodNat.get(codNatEsp));
                                principal.set("DESCRICAO", getDescricaoNatCCus(codNatEsp, parametros));
                                atualizaReceitaDespesa(recDespNovo, valor, valor, parametros.chkImprimeValorLiquido, principal);
                                atualizaPrincipalSecundario(principal, parametros);
                                atualizaMascaras(principal, parametros);
                                principal.atualizar();
                                principal.irParaLinha(indexLinhaOriginal);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * JURO and MULTA pass only when TIPJURO or TIPMULTA is "1". INSS, IRRF and ISS pass only when
     * not retained ("N"), and their RET variants only when retained ("S"). Any other key passes.
     */
    private boolean validaNatEspecial(DataSetVirtual principal, String chave) {
        if ("JURO".equals(chave)) {
            if (!"1".equals(principal.get("TIPJURO"))) {
                return false;
            }
        } else if ("MULTA".equals(chave)) {
            if (!"1".equals(principal.get("TIPMULTA"))) {
                return false;
            }
        } else if ("INSS".equals(chave)) {
            if (!"N".equals(principal.get("INSSRETIDO"))) {
                return false;
            }
        } else if ("INSSRET".equals(chave)) {
            if (!"S".equals(principal.get("INSSRETIDO"))) {
                return false;
            }
        } else if ("IRRF".equals(chave)) {
            if (!"N".equals(principal.get("IRFRETIDO"))) {
                return false;
            }
        } else if ("IRRFRET".equals(chave)) {
            if (!"S".equals(principal.get("IRFRETIDO"))) {
                return false;
            }
        } else if ("ISS".equals(chave)) {
            if (!"N".equals(principal.get("ISSRETIDO"))) {
                return false;
            }
        } else if ("ISSRET".equals(chave)) {
            if (!"S".equals(principal.get("ISSRETIDO"))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Converte os valores de desdobramento e líquido da linha atual conforme a moeda do título.
     *
     * @see RelatoriosGerenciaisUtil#atualizarValoresEmMoeda
     */
    private void tratarMoeda(DataSetVirtual dataSet, Parametros parametros) throws Exception {
        // With net values printed, VLRDESDOB is replaced by VLRLIQUIDO first, so the conversion
        // works on the net amount.
        if (parametros.chkImprimeValorLiquido) {
            dataSet.set("VLRDESDOB", dataSet.get("VLRLIQUIDO"));
        }

        Timestamp datAuxMoeda;
        // ConvMoeda picks the rate date: 1 due date, 2 settlement date or the due date while
        // unsettled, 3 the fixed date, anything else negotiation.
        switch (parametros.convMoeda) {
            case 1:
                datAuxMoeda = (Timestamp) dataSet.get("DTVENC");
                break;
            case 2:
                if (dataSet.get("DHBAIXA") == null) {
                    datAuxMoeda = (Timestamp) dataSet.get("DTVENC");
                } else {
                    datAuxMoeda = (Timestamp) dataSet.get("DHBAIXA");
                }
                break;
            case 3:
                datAuxMoeda = parametros.dtConvMoeda;
                break;
            default:
                datAuxMoeda = (Timestamp) dataSet.get("DTNEG");
                break;
        }

        int valorZero = 0;

        double vlrMoedaBaixa = 0;
        // The title's stored rate is VLRMOEDABAIXA once settled and VLRMOEDA before that, 0 when
        // empty. It is passed to atualizarValoresEmMoeda with the title currency, the target
        // currency and both dates.
        if (dataSet.get("DHBAIXA") != null) {
            vlrMoedaBaixa = dataSet.get("VLRMOEDABAIXA") == null ? 0 : ((BigDecimal) dataSet.get("VLRMOEDABAIXA")).doubleValue();
        } else {
            vlrMoedaBaixa = dataSet.get("VLRMOEDA") == null ? 0 : ((BigDecimal) dataSet.get("VLRMOEDA")).doubleValue();
        }

        double vlrMoeda;
        if (parametros.chkImprimeValorLiquido && vlrMoedaBaixa != 0) {
            vlrMoeda = vlrMoedaBaixa;
        } else {
            vlrMoeda = vlrMoedaBaixa;
        }

        double vlrDesbob = BigDecimalUtil.getValueOrZero((BigDecimal) dataSet.get("VLRDESDOB")).doubleValue();
        // The net input equals the split amount when net values are printed and 0 otherwise, and
        // both results are written back. CODMOEDA is unboxed, so the row must carry it.
        RelatoriosGerenciaisUtil.Valores valores = new RelatoriosGerenciaisUtil.Valores(vlrDesbob, parametros.chkImprimeValorLiquido ? vlrDesbob : valorZero);
        utils.atualizarValoresEmMoeda(vlrMoeda, ((BigDecimal) dataSet.get("CODMOEDA")).intValue(), parametros.codMoedaAux, (Timestamp) dataSet.get("DTNEG"), datAuxMoeda, parametros.fProcMoeda, parametros.fProcMoedaInexistente, valores);

        dataSet.set("VLRDESDOB", BigDecimal.valueOf(valores.getVlrDesdob()));
        dataSet.set("VLRLIQUIDO", BigDecimal.valueOf(valores.getVlrLiquido()));
    }

	/**
	 * Moves a timestamp to 23:59:59 of its day, keeping the milliseconds, so a "<= end" comparison
	 * includes the whole last day.
	 */
	private Timestamp atualizaDtFim(Timestamp dtFimPad) {
		Timestamp dtFim = dtFimPad;

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtFim.getTime());
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Completes the base title SQL and returns its parameter values keyed by position. Values are
	 * numbered in the same order their '?' appear: date blocks inside the template first, then the
	 * access-rule filter, then the free filter. Code-set filters go last and carry no parameters.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map montaQueryBaseFinanceiro(StringBuffer bufQueBaseFin, Parametros parametros) throws Exception {

		// Example: companies 1 and 3 give "AND FIN.CODEMP IN (1,3)"; a single company gives an
		// equality.
		if (parametros.empresa1 != null && parametros.empresa2 != null) {
			bufQueBaseFin.append("AND ").append("FIN.CODEMP").append(" IN (").append(parametros.empresa1).append(',').append(parametros.empresa2).append(')');
		} else if (parametros.empresa1 != null) {
			bufQueBaseFin.append("AND ").append("FIN.CODEMP").append(" = ").append(parametros.empresa1);
		} else if (parametros.empresa2 != null) {
			bufQueBaseFin.append("AND ").append("FIN.CODEMP").append(" = ").append(parametros.empresa2);
		}

		String strRecDesp;
		String strRecDesp2 = "";
		String strRenegociacao;
		String strRecDespWhere;
		
		if (parametros.chkFreteExtraNota) {
			bufQueBaseFin.append("AND (FIN.DESDOBDUPL IS NULL OR FIN.DESDOBDUPL <> 'F')");
		}

		// When renegotiations count, the raw RECDESP sign is used and only zero signs are
		// excluded. Otherwise the sign is derived from NURENEG, and the filter keeps titles
		// without renegotiation or renegotiation rows with RECDESP 0, then drops titles derived
		// from another renegotiation.
		if (parametros.chkConsiderarRenegociacoes) {
			strRecDesp = "FIN.RECDESP"; //Receita ou despesa
			strRenegociacao = "AND FIN.RECDESP <> 0";

		} else {
			strRecDesp = "CASE WHEN (FIN.NURENEG IS NULL OR FIN.NURENEG = 0) THEN FIN.RECDESP WHEN "
					+ " FIN.RECDESP <> 0 THEN 0 WHEN "
					+ " FIN.NURENEG < 0 THEN -1 ELSE 1 END"; //Se for o origem da renegociação, então pega o recdesp, e se o recdesp for diferente de 0 então não tem renegociação, zerando esse valor, se for uma derivada então será negativo ou positivo e dependendo do caso considero somente um dos lados.

			strRenegociacao  = "AND ( ((FIN.NURENEG IS NULL OR FIN.NURENEG = 0) AND FIN.RECDESP <> 0) " // Pega todos que numren é nulo ou zero e sejam diferentes de 0 tanto pra despesa quanto pra receita
			 + "OR (FIN.NURENEG IS NOT NULL AND FIN.RECDESP = 0) )"                                      // Se o numren não for nulo mas o recdesp for 0
			 + "AND (NOT EXISTS (SELECT 1 FROM TGFREN R1 WHERE R1.NUFIN = FIN.NUFIN) OR EXISTS (SELECT 1 FROM TGFREN R2 WHERE R2.NUFIN = FIN.NUFIN " // E o título não for derivado de outro
			 + " AND (R2.NURENEGORIG IS NULL OR R2.NURENEGORIG = 0)))";
		}

		// Inverting returns multiplies the sign by -1 for titles of a note whose TIPMOV is D or E.
		// The FROM text is rewritten to join TGFTOP as T, derived renegotiation titles are
		// excluded, and {tipMov} selects T.TIPMOV; without inversion it selects an empty TIPMOV.
		if (parametros.chkInverterDev) {
			strRecDesp = strRecDesp + " * CASE WHEN FIN.NUNOTA IS NOT NULL" + " AND T.TIPMOV IN ('D','E') THEN -1 ELSE 1 END";

			strRecDesp2 = strRecDesp2 + " * CASE WHEN FIN.NUNOTA IS NOT NULL" + " AND T.TIPMOV IN ('D','E') THEN -1 ELSE 1 END";

			StringUtils.replaceString("GFFIN FIN", "GFFIN  FIN LEFT JOIN TGFTOP T on T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER", bufQueBaseFin, false);
			bufQueBaseFin.append("\n AND (NOT EXISTS (SELECT 1 FROM TGFREN R1 WHERE R1.NUFIN = FIN.NUFIN) OR EXISTS (SELECT 1 FROM TGFREN R2 WHERE R2.NUFIN = FIN.NUFIN "
					+ " AND (R2.NURENEGORIG IS NULL OR R2.NURENEGORIG = 0)))");

			StringUtils.replaceString("{tipMov}", "T.TIPMOV,", bufQueBaseFin, true);
		} else {
			StringUtils.replaceString("{tipMov}", "'' AS TIPMOV,", bufQueBaseFin, true);
		} 

		strRecDespWhere = "";
		
		// The sign is restricted only when exactly one of income and expense is checked; otherwise
		// the placeholder is emptied.
		if (!parametros.chkReceitas || !parametros.chkDespesas) {
			if (parametros.chkReceitas) {
				strRecDespWhere = "AND (" + strRecDesp + ") = 1";
			} else if (parametros.chkDespesas) {
				strRecDespWhere = "AND (" + strRecDesp + ") =-1";
			}
		}
		
		// The movement column is switched to DTENTSAI across the whole query when the system
		// parameter asks for entry/exit dates.
		boolean usaDataEntradaSaida = (Boolean) MGECoreParameter.getParameter("usa.dtentsai.relatorio.gerencial");

		if (usaDataEntradaSaida) {
			StringUtils.replaceString("FIN.DHMOV", "FIN.DTENTSAI", bufQueBaseFin, true);
		}
		
		StringUtils.replaceString("{strRecDespWhere}", strRecDespWhere, bufQueBaseFin, true);
		StringUtils.replaceString("{strRecDesp}", strRecDesp, bufQueBaseFin, true);
		StringUtils.replaceString("{strRecDesp2}", strRecDesp2, bufQueBaseFin, true);
		StringUtils.replaceString("{strRenegociacao}", strRenegociacao, bufQueBaseFin, true);

		// When both real and provisao are checked, or neither is, the placeholder is removed and
		// no PROVISAO restriction applies.
		if (parametros.chkReal == parametros.chkProvisao) {
			StringUtils.replaceString("{strRealProvisao}", "", bufQueBaseFin, false);
		} else if (parametros.chkReal) {
			StringUtils.replaceString("{strRealProvisao}", " AND ( FIN.PROVISAO = 'N' ) ", bufQueBaseFin, false);
		} else if (parametros.chkProvisao) {
			StringUtils.replaceString("{strRealProvisao}", " AND ( FIN.PROVISAO = 'S' ) ", bufQueBaseFin, false);
		}

		// The special-nature amount columns are only selected when needed; otherwise the
		// placeholder is emptied. inserirNoDataSetVirtual reads them from the row.
		if (parametros.chkConsiderarNaturezasEspeciais) {

			String camposNatEsp = "FIN.VLRJURO, FIN.VLRMULTA, FIN.VLRDESC, FIN.DESPCART, FIN.VLRVARCAMBIAL, "
					+ "FIN.VLRINSS, FIN.VLRIRF, FIN.VLRISS, FIN.VLRVENDOR, FIN.CARTAODESC, FIN.VLRJURONEGOC, FIN.VLRJUROLIB, FIN.VLRMULTANEGOC, FIN.VLRMULTALIB,";
			if (parametros.temCampoAD_VALOR) {
				camposNatEsp = camposNatEsp + " FIN.DESPCART,";
			}

			StringUtils.replaceString("{camposNatEsp}", camposNatEsp, bufQueBaseFin, false);
		} else {
			StringUtils.replaceString("{camposNatEsp}" , "" , bufQueBaseFin , false);
		}
		// Filtros querybase

		Map parametrosWhere = montaWhereDatas(bufQueBaseFin, true, parametros);
		
		// Adiciona filtro da Central de Certificações para os campos da tabela base FIN
		adicionaFiltrosCentralCertificacao(bufQueBaseFin, parametrosWhere);

		// Free-filter values continue the numbering after the date and access-rule values.
		int paramAtual = parametrosWhere.size() + 1;
		if (parametros.parametrosFiltro != null && !existeIntervaloFiltro(parametros)) {
			for (int i = 0; i < parametros.parametrosFiltro.length; i++) {
				parametrosWhere.put(new Integer(paramAtual++), parametros.parametrosFiltro[i]);
			}

		}
		// The free filter is only appended when no interval filter exists. Its parameters are
		// registered only in that case too.
		if (!existeIntervaloFiltro(parametros)) {
			adicionaFiltroNaQueryBase(bufQueBaseFin, false, parametros);
		}
		RelatoriosGerenciaisUtil.substituiTabelasPorApelidos(bufQueBaseFin);

		// Code-set filters are appended after the table aliases are in place and use the FIN
		// alias.
		adicionaFiltroEstatico(bufQueBaseFin, parametros.naturezasFiltradas, "FIN.CODNAT", true, false);
		adicionaFiltroEstatico(bufQueBaseFin, parametros.centrosCustoFiltrados, "FIN.CODCENCUS", true, false);
		adicionaFiltroEstatico(bufQueBaseFin, parametros.projetosFiltrados, "FIN.CODPROJ", true, false);
		return parametrosWhere;
	}

	/**
	 * Adiciona filtros da regra de negócio "Central de Certificações" para os campos da query final.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void adicionaFiltrosCentralCertificacao(StringBuffer bufQueBaseFin, Map parametrosWhere) throws Exception {
		// The entities sit in a LinkedHashMap, so the where fragments and their values are always
		// added in the same order.
		Map<String, String> entidadePk = new LinkedHashMap<String, String>();
		entidadePk.put("EMPRESA", "CODEMP");
		entidadePk.put("CENTRO DE RESULTADO", "CODCENCUS");
		entidadePk.put("NATUREZA", "CODNAT");
		entidadePk.put("PROJETO", "CODPROJ");
		entidadePk.put("CONTA BANC\u00c1RIA", "CODCTABCOINT");
		entidadePk.put("PARCEIRO", "CODPARC");
		entidadePk.put("TOP", "CODTIPOPER");

		// No logged user means no access-rule filter at all.
		final BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if (codUsuarioLogado != null) {
			StringBuilder where = new StringBuilder();
			Collection<Object> paramCentral = new ArrayList<Object>();
			for (Iterator<Map.Entry<String, String>> iterator = entidadePk.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = iterator.next();
				final CentralCertificacaoUtils.FiltroCentral filtroCentral =
					CentralCertificacaoUtils.buildRegraCentral(codUsuarioLogado, entry.getKey(), "FIN", entry.getValue());
				// Only rules that return parameters contribute. Their fragments are ANDed, and
				// their values are numbered after the existing ones.
				if (filtroCentral.getParametros() != null) {
					if (where.length() != 0) {
						where.append(" AND ");
					}
					where.append(filtroCentral.getWhere());
					paramCentral.addAll(filtroCentral.getParametros());
				}
			}
			if (where.length() > 0) {
				int paramAtual = parametrosWhere.size() + 1;
				for (Object p : paramCentral) {
					parametrosWhere.put(new Integer(paramAtual++), p);
				}

				// The fragment goes to the end of the query, after the date blocks, matching the
				// numbering of its values.
				bufQueBaseFin.append(" AND (").append(where).append(')');
			}
		}
	}

	/**
	 * Completes the requisition and production SQL and returns its values by position: date values
	 * first, then the requisition filter's values, in the same order as their '?'.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map montaQueryRequisicaoProducao(StringBuffer bufQueReq, Parametros parametros) throws Exception {

		if (parametros.chkImpObsReq) {
			// With the observation option, the fixed history literal is replaced by the note's
			// observation cast to VARCHAR(255).
			StringUtils.replaceString("'REQUISI\u00c7\u00c3O' AS HISTORICO,", "CAST(FIN.OBSERVACAO AS VARCHAR(255)) AS HISTORICO,", bufQueReq, false);
		}

		// TIPMOV restriction: requisitions add 'Q' and 'L', production adds 'F', and both give "
		// AND FIN.TIPMOV IN ('Q','L','F')".
		if (!(parametros.chkRequisicoes || parametros.chkProducao) || (!parametros.chkDespesas)) {
			StringUtils.replaceString("{strReqProducao}", "", bufQueReq, false);
		} else {
			String strReqProd = "";
			if (parametros.chkRequisicoes) {
				strReqProd = "'Q'" + "," + "'L'";
			}

			if (parametros.chkProducao) {
				if (StringUtils.getEmptyAsNull(strReqProd) == null) {
					strReqProd = "'F'";
				} else {
					strReqProd = strReqProd + "," + "'F'";
				}
			}
			strReqProd = " AND FIN.TIPMOV IN (" + strReqProd + ")";

			StringUtils.replaceString("{strReqProducao}", strReqProd, bufQueReq, false);
		}

		// Filtros querybase
		
		Map parametrosWhere = montaWhereDatas(bufQueReq, false, parametros);

		int paramAtual = parametrosWhere.size() + 1;
		if (parametros.parametrosFiltroReq != null) {
			for (int i = 0; i < parametros.parametrosFiltroReq.length; i++) {
				parametrosWhere.put(new Integer(paramAtual++), parametros.parametrosFiltroReq[i]);
			}
		}

		// Notes that already have financial titles are left out here, since the base title query
		// reads those titles.
		bufQueReq.append(" AND not EXISTS (SELECT 1 FROM TGFFIN FQ WHERE FQ.NUNOTA = FIN.NUNOTA) ");

		adicionaFiltroNaQueryBase(bufQueReq, true, parametros);

		RelatoriosGerenciaisUtil.substituiTabelasPorApelidos(bufQueReq);
		// Here the code-set filters accept notes that have stock apportionment lines instead of
		// financial ones.
		adicionaFiltroEstatico(bufQueReq, parametros.naturezasFiltradas, "FIN.CODNAT", true, true);
		adicionaFiltroEstatico(bufQueReq, parametros.centrosCustoFiltrados, "FIN.CODCENCUS", true, true);
		adicionaFiltroEstatico(bufQueReq, parametros.projetosFiltrados, "FIN.CODPROJ", true, true);
		return parametrosWhere;
	}

	/**
	 * Adds a compiled filter to a query. The extra tables go in as ",TABLE ALIAS" just before the
	 * first WHERE, so the SQL must contain WHERE. The where text is ANDed at the end in
	 * parentheses.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void adicionaFiltroNaQueryBase(StringBuffer sql, boolean isFilterRequisicao, Parametros parametros) {
		Map addTables = null;
		String criteriaExp = null;

		if (isFilterRequisicao) {
			addTables = parametros.tabelasAdicionaisPorAliasFiltroReq;
			criteriaExp = parametros.whereFiltroReq;
		} else {
			addTables = parametros.tabelasAdicionaisPorAliasFiltro;
			criteriaExp = parametros.whereFiltro;
		}

		if (addTables != null) {
			StringBuffer addFrom = new StringBuffer();
			Iterator ite = addTables.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				addFrom.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
			}
			addFrom.append(" \n");
			sql.insert(sql.indexOf("WHERE"), addFrom);
		}

		if (criteriaExp != null) {
			sql.append("\n AND (").append(criteriaExp).append(')');
		}
	}

	
	/**
	 * Per-request state, stored on the ServiceContext and filled by carregarParametroSRelatorio.
	 * Later steps change it: end dates are pushed to 23:59:59, dtSaldos may be replaced,
	 * description caches are loaded and the data sets are created.
	 */
	private static final class Parametros {
		/**
		 * Selected bank account codes as BigDecimal, read from the <cta> elements.
		 */
		private List listaContas;
		/**
		 * Form code from the form attribute; it selects the report kind and the template.
		 */
		private String relatorio;
		private BigDecimal empresa1;
		private BigDecimal empresa2;
		private boolean temCampoAD_VALOR;
		private boolean chkPendentes;
		private boolean chkCarencia;
		private boolean chkBaixados;
		private boolean chkReceitas;
		private boolean chkDespesas;
		private boolean chkReal;
		private boolean chkProvisao;
		private boolean chkImprimeFaixaDetalhes;
		private boolean chkRequisicoes;
		private boolean chkProducao;
		private boolean chkApenasContasAtivas;
		private boolean chkOcultarResumoNaoSelecionadas;
		private boolean chkImprimeSaldos;
		private boolean chkConsiderarRenegociacoes;
		private boolean chkConsiderarNaturezasEspeciais;
		private boolean chkImprimeValorLiquido;
		private boolean chkImprimeFiltros;
		private boolean chkImprimeSoTotal;
		private boolean chkTotalizarPorDia;
		private boolean chkInverterDev;
		private boolean chkFreteExtraNota;
		private boolean chkImpObsReq;
		private boolean chkImprimirHistoricoCompleto;
		/**
		 * Whether automatic apportionment criteria exist, from temRateioAutomatico.
		 */
		private boolean temRateio;
		private Timestamp dtNegIni;
		private Timestamp dtNegFim;
		private Timestamp dhMovIni;
		private Timestamp dhMovFim;
		private Timestamp dtVencIni;
		private Timestamp dtVencFim;
		private Timestamp dhBaixaIni;
		private Timestamp dhBaixaFim;
		/**
		 * Balance reference date; FILRESFECHDIA replaces it with the day before the settlement
		 * start.
		 */
		private Timestamp dtSaldos;
		private Timestamp dtConvMoeda;
		/**
		 * Masks for natures, result centres and projects; their lengths are kept in the tamMask
		 * fields.
		 */
		private int[] maskNAT;
		private int[] maskCCUS;
		private int[] maskPROJ;
		private int tamMaskNAT;
		private int tamMaskCCUS;
		private int tamMaskPROJ;
		/**
		 * Special-nature codes indexed by [type][slot], filled by iniciarNaturezasEspeciais.
		 */
		private int[][] valoresNaturezasEspeciais;
		/**
		 * Main virtual data set holding every report row; the template is filled from it.
		 */
		private DataSetVirtual dsvFin;
		private DataSetVirtual dsvCab;
		private DataSetVirtual dsvSaldo;
		/**
		 * Target currency, 0 when none was given.
		 */
		private int codMoedaAux;
		private int convMoeda;
		private int fProcMoeda;
		private int fProcMoedaInexistente;
		/**
		 * Date that orders rows and completes the key fields: 0 DTNEG, 1 DTVENC, 2 DHBAIXA.
		 */
		private int regime;
		/**
		 * 0 groups by the main code only; 1 and 2 add a secondary code, chosen as in
		 * atualizaPrincipalSecundario.
		 */
		private int interno;
		private int dataAgrupamento;
		/**
		 * Requested level plus one; synthetic forms roll up rows deeper than it.
		 */
		private int grau;
		private int grau2;
		/**
		 * 1 for PDF, the default, and 2 for XLS.
		 */
		private int tipoImpressao;
		private String filPendentes;
		private String filBaixados;
		private String filEmitidos;
		private String filMovimentados;
		private Map tabelasAdicionaisPorAliasFiltro;
		private Map tabelasAdicionaisPorAliasFiltroReq;
		private Object[] parametrosFiltro;
		private Object[] parametrosFiltroReq;
		/**
		 * Compiled title filter, which may carry an interval marker that replaces it by code sets.
		 */
		private String whereFiltro;
		private String whereFiltroReq;
		private String expressaoFiltro;
		/**
		 * Lazily loaded description caches; the main one is reset at the start of montarDataSets.
		 */
		private Map descricaoNatCCusPorCodigo;
		private Map descricaoSecundarioNatCCusProjPorCodigo;
		private Map valorImfPorNufin;
		/**
		 * CODNAT to GRAU map from TGFNAT.
		 */
		private Map grauPorCodNat;
		private Map cacheMoedas;
		/**
		 * Code sets that restrict the report; an empty set means no restriction.
		 */
		private Collection naturezasFiltradas;
		private Collection centrosCustoFiltrados;
		private Collection projetosFiltrados;
		/**
		 * Key fields handed to each DataSetVirtual.
		 */
		public List pksDsvFin;
	}

	private Map montaWhereDatas(StringBuffer bufQue, boolean tgffin, Parametros parametros) throws Exception {
		Map params = new HashMap();
		int paramAtual = 0;
		if (parametros.dtNegFim != null) {
			parametros.dtNegFim = atualizaDtFim(parametros.dtNegFim);
		}
		if (parametros.dtVencFim != null) {
			parametros.dtVencFim = atualizaDtFim(parametros.dtVencFim);
		}
		if (parametros.dhBaixaFim != null) {
			parametros.dhBaixaFim = atualizaDtFim(parametros.dhBaixaFim);
		}
		if (parametros.dhMovFim != null) {
			parametros.dhMovFim = atualizaDtFim(parametros.dhMovFim);
		}
		StringBuffer whereBuf = new StringBuffer();
		// Bloco DTNEG.
		if ((parametros.dtNegIni != null) && (parametros.dtNegFim != null)) {
			whereBuf.append(" AND (FIN.DTNEG >= ?) AND (FIN.DTNEG <= ?)");
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dtNegIni);
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dtNegFim);
		} else if (parametros.dtNegIni != null) {
			whereBuf.append(" AND (FIN.DTNEG >= ?)");
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dtNegIni);
		} else if (parametros.dtNegFim != null) {
			whereBuf.append(" AND (FIN.DTNEG <= ?)");
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dtNegFim);
		}
		if (whereBuf.length() > 0) {
			if (!tgffin) {
				StringUtils.replaceString("DHBAIXA", "DTNEG", whereBuf, true);
				StringUtils.replaceString("DTVENC", "DTNEG", whereBuf, true);
				StringUtils.replaceString("DHMOV", "DTMOV", whereBuf, true);
			}
			StringUtils.replaceString("{strDtNeg}", whereBuf.toString(), bufQue, false);
		} else
			StringUtils.replaceString("{strDtNeg}", "", bufQue, false);

		// Bloco DHMOV
		whereBuf = new StringBuffer();
		if ((parametros.dhMovIni != null) && (parametros.dhMovFim != null)) {
			whereBuf.append(" AND (FIN.DHMOV >= ?) AND (FIN.DHMOV <= ?)");
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dhMovIni);
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dhMovFim);
		} else if (parametros.dhMovIni != null) {
			whereBuf.append(" AND (FIN.DHMOV >= ?)");
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dhMovIni);
		} else if (parametros.dhMovFim != null) {
			whereBuf.append(" AND (FIN.DHMOV <= ?)");
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dhMovFim);
		}
		if (whereBuf.length() > 0) {
			if (!tgffin) {
				StringUtils.replaceString("DHBAIXA", "DTNEG", whereBuf, true);
				StringUtils.replaceString("DTVENC", "DTNEG", whereBuf, true);
				StringUtils.replaceString("DHMOV", "DTMOV", whereBuf, true);
			}
			StringUtils.replaceString("{strDhMov}", whereBuf.toString(), bufQue, false);
		} else
			StringUtils.replaceString("{strDhMov}", "", bufQue, false);

		boolean pendentes = false;
		boolean baixados = false;
		if (parametros.chkPendentes)
			if ((parametros.dtVencIni != null) || (parametros.dtVencFim != null))
				pendentes = true;
		if (parametros.chkBaixados)
			if ((parametros.dhBaixaIni != null) || (parametros.dhBaixaFim != null))
				baixados = true;

		// Bloco DTVENC.
		whereBuf = new StringBuffer();

		if (pendentes && !baixados) {
			if ((parametros.dtVencIni != null) && (parametros.dtVencFim != null)) {
				whereBuf.append(" AND (FIN.DTVENC >= ?) AND (FIN.DTVENC <= ?) AND (FIN.DHBAIXA IS NULL)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencIni);
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencFim);
			} else if (parametros.dtVencIni != null) {
				whereBuf.append(" AND (FIN.DTVENC >= ?) AND (FIN.DHBAIXA IS NULL)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencIni);
			} else if (parametros.dtVencFim != null) {
				whereBuf.append(" AND (FIN.DTVENC <= ?) AND (FIN.DHBAIXA IS NULL)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencFim);
			}
			if (whereBuf.length() > 0) {
				if (!tgffin) {
					StringUtils.replaceString("AND (FIN.DHBAIXA IS NULL)", "", whereBuf, true);
					StringUtils.replaceString("DHBAIXA", "DTNEG", whereBuf, true);
					StringUtils.replaceString("DTVENC", "DTNEG", whereBuf, true);
					StringUtils.replaceString("DHMOV", "DTMOV", whereBuf, true);
				}
				StringUtils.replaceString("{strDtVenc}", whereBuf.toString(), bufQue, false);
				StringUtils.replaceString("{strDhBaixa}", "", bufQue, false);
			} else {
				StringUtils.replaceString("{strDtVenc}", "", bufQue, false);
				StringUtils.replaceString("{strDhBaixa}", "", bufQue, false);
			}
		}
		// Bloco DHBAIXA.
		whereBuf = new StringBuffer();

		if (baixados && !pendentes) {
			if ((parametros.dhBaixaIni != null) && (parametros.dhBaixaFim != null)) {
				whereBuf.append(" AND (FIN.DHBAIXA >= ?) AND (FIN.DHBAIXA <= ?)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaIni);
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaFim);
			} else if (parametros.dhBaixaIni != null) {
				whereBuf.append(" AND (FIN.DHBAIXA >= ?)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaIni);
			} else if (parametros.dhBaixaFim != null) {
				whereBuf.append(" AND (FIN.DHBAIXA <= ?)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaFim);
			}
			if (whereBuf.length() > 0) {
				if (!tgffin) {
					StringUtils.replaceString("DHBAIXA", "DTNEG", whereBuf, true);
					StringUtils.replaceString("DTVENC", "DTNEG", whereBuf, true);
					StringUtils.replaceString("DHMOV", "DTMOV", whereBuf, true);
				}
				StringUtils.replaceString("{strDhBaixa}", whereBuf.toString(), bufQue, false);
			} else
				StringUtils.replaceString("{strDhBaixa}", "", bufQue, false);
		}
		// Bloco OU DTVENC E DHBAIXA
		whereBuf = new StringBuffer();

		if (baixados && pendentes) {
			whereBuf.append(" AND ((");
			if ((parametros.dtVencIni != null) && (parametros.dtVencFim != null)) {
				whereBuf.append("(FIN.DTVENC >= ?) AND (FIN.DTVENC <= ?)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencIni);
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencFim);
			} else if (parametros.dtVencIni != null) {
				whereBuf.append("(FIN.DTVENC >= ?)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencIni);
			} else if (parametros.dtVencFim != null) {
				whereBuf.append("(FIN.DTVENC <= ?)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencFim);
			}
			whereBuf.append(" AND (FIN.DHBAIXA IS NULL)) OR (");
			if ((parametros.dhBaixaIni != null) && (parametros.dhBaixaFim != null)) {
				whereBuf.append("(FIN.DHBAIXA >= ?) AND (FIN.DHBAIXA <= ?)))");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaIni);
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaFim);
			} else if (parametros.dhBaixaIni != null) {
				whereBuf.append("(FIN.DHBAIXA >= ?)))");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaIni);
			} else if (parametros.dhBaixaFim != null) {
				whereBuf.append("(FIN.DHBAIXA <= ?)))");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaFim);
			}
			if (whereBuf.length() > 0) {
				if (!tgffin) {
					StringUtils.replaceString("DHBAIXA", "DTNEG", whereBuf, true);
					StringUtils.replaceString("DTVENC", "DTNEG", whereBuf, true);
					StringUtils.replaceString("DHMOV", "DTMOV", whereBuf, true);
				}
				StringUtils.replaceString("{strDtVenc}", whereBuf.toString(), bufQue, false);
				StringUtils.replaceString("{strDhBaixa}", "", bufQue, false);
			} else {
				StringUtils.replaceString("{strDtVenc}", "", bufQue, false);
				StringUtils.replaceString("{strDhBaixa}", "", bufQue, false);
			}
		}
		if (parametros.chkCarencia)
			montaCarencia(bufQue);
		if (tgffin) {
			StringUtils.replaceString("FIN.DHBAIXA >=", "nullvalue(MBC.DTLANC, FIN.DHBAIXA) >=", bufQue);
			StringUtils.replaceString("FIN.DHBAIXA <=", "nullvalue(MBC.DTLANC, FIN.DHBAIXA) <=", bufQue);
		}

		boolean usaDataEntradaSaida = (Boolean) MGECoreParameter.getParameter("usa.dtentsai.relatorio.gerencial");
		if (usaDataEntradaSaida)
			StringUtils.replaceString("FIN.DHMOV", "FIN.DTENTSAI", bufQue, true);

		StringUtils.replaceString("{strDtVenc}", "", bufQue, true);
		StringUtils.replaceString("{strDhBaixa}", "", bufQue, true);
		StringUtils.replaceString("{strDhMov}", "", bufQue, true);
		StringUtils.replaceString("{strDtNeg}", "", bufQue, true);
		return params;
	}

	private void montaCarencia(StringBuffer sql) {
		String carencia = " (CASE WHEN FIN.RECDESP = 1 THEN nullValue(TIT.CARENCIA,0) ELSE 0 END) + ";
		Pattern pattern1 = Pattern.compile(
				"FIN\\.DTVENC[ \\t\\n\\r\\f\\v]*?>=[ \\t\\n\\r\\f\\v]*?\\?",
				Pattern.CASE_INSENSITIVE);
		Pattern pattern2 = Pattern.compile(
				"FIN\\.DTVENC[ \\t\\n\\r\\f\\v]*?<=[ \\t\\n\\r\\f\\v]*?\\?",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher1 = pattern1.matcher(sql);
		Matcher matcher2 = pattern2.matcher(sql);
		if (matcher1.find() && matcher2.find()) {
			sql.insert(matcher1.start(), carencia);
			// A inserção desloca as posições; refaz a busca do segundo padrão
			matcher2 = pattern2.matcher(sql);
			matcher2.find();
			sql.insert(matcher2.start(), carencia);
			StringUtils.replaceString("FIN.DTVENC,", carencia + "FIN.DTVENC AS DTVENC,", sql);
		} else {
			pattern1 = Pattern.compile(
					"FIN\\.DHBAIXA[ \\t\\n\\r\\f\\v]*?>=[ \\t\\n\\r\\f\\v]*?\\?",
					Pattern.CASE_INSENSITIVE);
			pattern2 = Pattern.compile(
					"FIN\\.DHBAIXA[ \\t\\n\\r\\f\\v]*?<=[ \\t\\n\\r\\f\\v]*?\\?",
					Pattern.CASE_INSENSITIVE);
			matcher1 = pattern1.matcher(sql);
			matcher2 = pattern2.matcher(sql);
			if (matcher1.find() && matcher2.find()) {
				sql.insert(matcher1.start(), carencia);
				matcher2 = pattern2.matcher(sql);
				matcher2.find();
				sql.insert(matcher2.start(), carencia);
			}
		}
	}

	
	private int getCodNaturezaEspecial(String tipo, int indexValor, Parametros parametros) {
		int indexTipo = -1;
		for (int i = 0; i < ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS.length; i++) {
			if (ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i].equals(tipo)) {
				indexTipo = i;
				break;
			}
		}
		return parametros.valoresNaturezasEspeciais[indexTipo][indexValor];
	}

	
	private Pair getTotalReceitasDespesas(DataSetVirtual dataSet) {
		if (dataSet == null) {
			return new Pair(BigDecimal.ZERO, BigDecimal.ZERO);
		}
		BigDecimal receita = BigDecimal.ZERO;
		BigDecimal despesa = BigDecimal.ZERO;
		dataSet.inicio();
		while (dataSet.proximo()) {
			receita = receita.add((BigDecimal) dataSet.get("RECEITA"));
			despesa = despesa.add((BigDecimal) dataSet.get("DESPESA"));
		}
		dataSet.inicio();
		return new Pair(receita.setScale(2, BigDecimal.ROUND_HALF_UP), despesa.setScale(2, BigDecimal.ROUND_HALF_UP));
	}
}
