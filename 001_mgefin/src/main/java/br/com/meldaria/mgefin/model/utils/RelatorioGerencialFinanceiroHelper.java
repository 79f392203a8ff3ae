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

/**
 * Builds the financial management report and makes the generated file
 * available in the user's session.
 */
public class RelatorioGerencialFinanceiroHelper {

    private static final String PARAMETROS_RELATORIO_GERENCIAL_FINANCEIRO = "paramsRelGerFin";

    /**
     * Report names are stored in upper case; any name compared with these constants must be
     * upper-cased the same way.
     */
    private static final String JR_ANA_NAT_CR_SALDO = "AnaliticoNatCrSaldo.jasperReport".toUpperCase();

    private static final String JR_ANA_NAT_CR_SALDO_PAISAGEM = "AnaliticoNatCrSaldoPaisagem.jasperReport".toUpperCase();
    private static final String JR_ANA_NAT_CR_SALDO_PAISAGEM_XLS = "AnaliticoNatCrSaldoPaisagemXls.jasperReport".toUpperCase();
    private static final String JR_CONTAS_SELECIONADAS = "ContasNaoSelecinadas.jasperReport".toUpperCase();
    private static final String JR_SINT_NAT_CR = "SinteticoNatCR.jasperReport".toUpperCase();
    private static final String JR_ANA_NAT_CR = "AnaliticoNatCr.jasperReport".toUpperCase();
    private static final String JR_SINT_NAT_CR_XLS = "SinteticoNatCrXls.jasperReport".toUpperCase();
    private static final String JR_ANA_NAT_CR_XLS = "AnaliticoNatCrXls.jasperReport".toUpperCase();
    private static final String JR_FECH_CONTAS = "FechamentoContas.jasperReport".toUpperCase();

    private boolean IMPRIMIR_INFO_DEBUG = false;

    private static final BigDecimal tendeAZeroMais = BigDecimalUtil.valueOf(0.001);
    private static final BigDecimal tendeAZeroMenos = BigDecimalUtil.valueOf(-0.001);
    private static final BigDecimal BigDecimal_TWO = BigDecimal.valueOf(2);

    private int paramNomeOuRazaoSocial;

    private JdbcWrapper jdbcWrapper;
    private EntityFacade dwfEntityFacade;

    private PreparedStatement pstmRateioFinanceiro;
    private PreparedStatement pstmRateioEstoque;
    private PreparedStatement pstmRateioFinanceiroAdicionalValor;
    private PreparedStatement pstmRateioEstoqueAdicionalValor;

    private PreparedStatement pstmQueImf;
    private PreparedStatement pstmQueNat;
    private PreparedStatement pstmQueCCus;
    private PreparedStatement pstmQueProj;

    private RelatoriosGerenciaisUtil utils;

    public RelatorioGerencialFinanceiroHelper(JdbcWrapper jdbcWrapper) throws Exception {
        if (jdbcWrapper == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00362", new IllegalArgumentException("Erro interno " + getClass().getName() + ": JdbcWrapper não informado."));
        }
        // The session is opened before the wrapper is kept or handed to RelatoriosGerenciaisUtil,
        // so both work on an open session.
        jdbcWrapper.openSession();
        this.jdbcWrapper = jdbcWrapper;
        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        this.utils = new RelatoriosGerenciaisUtil(jdbcWrapper);

        this.paramNomeOuRazaoSocial = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social")).intValue();
    }

    /**
     * Restricts the query to the given codes. For base queries, titles that have
     * apportionment records (TGFRAT) are also accepted.
     */
    private void adicionaFiltroEstatico(StringBuffer query, Collection codigosFiltrados, String field, boolean isQueryBase, boolean isRequisicao) {
        // An empty collection adds no condition at all, so no filter is applied; appending "in ()"
        // would produce invalid SQL.
        if (codigosFiltrados.isEmpty()) {
            return;
        }
        query.append(" AND (").append(field).append(" in (");
        for(Iterator iterator = codigosFiltrados.iterator(); iterator.hasNext(); ) {
            BigDecimal cod = (BigDecimal) iterator.next();
            // Codes go into the SQL text as BigDecimal literals, so the collection must hold only
            // BigDecimal values or the cast above fails.
            query.append(cod);
            if (iterator.hasNext()) {
                query.append(",");
            }
        }
        // The " AND (" group opened above is closed differently per branch. Base queries close the
        // IN list, add the EXISTS alternatives, then close the group. Other queries close both the
        // IN list and the group with "))".
        if (isQueryBase) {
            // Requisition queries only accept stock-origin ('E') apportionment linked through
            // FIN.NUNOTA. A title without a note compares as 0.
            if (isRequisicao) {
                query.append(") OR EXISTS (SELECT 1 FROM TGFRAT RAT ");
                query.append("WHERE RAT.ORIGEM = 'E' AND RAT.NUFIN = nullValue(FIN.NUNOTA, 0))) ");
            } else {
                // Other base queries accept apportionment from the title itself ('F', by NUFIN) or
                // from its note ('E', by NUNOTA).
                query.append(") OR EXISTS (SELECT 1 FROM TGFRAT RAT ");
                query.append("WHERE RAT.ORIGEM = 'F' AND RAT.NUFIN = FIN.NUFIN) OR EXISTS (SELECT 1 ");
                query.append("FROM TGFRAT RAT WHERE RAT.ORIGEM = 'E' AND RAT.NUFIN = nullValue(FIN.NUNOTA, 0)))");
            }
        } else {
            query.append("))");
        }
    }

    private void inicializaStatements(Parametros parametros) throws Exception {


            // The financial ('F') and stock ('E') statements differ only in ORIGEM. NUFIN is bound
            // per title, so each statement is prepared once and reused.
            pstmRateioFinanceiro = jdbcWrapper.getPreparedStatementForSearch("SELECT ORIGEM, NUFIN, CODNAT, " +
                                                                             "CODCENCUS, CODPROJ, PERCRATEIO, " +
                                                                             "CODCTACTB, NUMCONTRATO, DIGITADO, CODSITE, " +
                                                                             "CODPARC, CODUSU, DTALTER FROM TGFRAT " +
                                                                             "WHERE ORIGEM = 'F' AND NUFIN = ?");

            pstmRateioEstoque = jdbcWrapper.getPreparedStatementForSearch("SELECT ORIGEM, NUFIN, CODNAT, " +
                                                                          "CODCENCUS, CODPROJ, PERCRATEIO, " +
                                                                          "CODCTACTB, NUMCONTRATO, DIGITADO, CODSITE, " +
                                                                          "CODPARC, CODUSU, DTALTER FROM TGFRAT " +
                                                                          "WHERE ORIGEM = 'E' AND NUFIN = ?");

            // Same as the statements above, plus the AD_VALOR column.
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

            this.pstmQueImf = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queImf.sql").toString());
            this.pstmQueNat = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queNatNivel.sql").toString());
            this.pstmQueCCus = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queCCusNivel.sql").toString());
            this.pstmQueProj = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queProjNivel.sql").toString());

    }

    private Collection getCodigoIntervaloFiltro(String codigo, String whereFiltro) throws Exception {
        Collection codigosFiltrados = new HashSet();
        PreparedStatement pstm = null;
        String[] whereSplit = whereFiltro.split(":");
        String codBegin = StringUtils.replaceAll(whereSplit[0], "[^0-9]", "");
        String codEnd = StringUtils.replaceAll(whereSplit[1], "[^0-9]", "");
        try {
            // The column name is concatenated into the SQL, so codigo must be a plain column name.
            // Only the bounds are bound as parameters.
            pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT DISTINCT " + codigo + " " +
                "FROM TGFRAT WHERE " + codigo + " BETWEEN ? AND ? ");
            pstm.setBigDecimal(1, new BigDecimal(codBegin));
            pstm.setBigDecimal(2, new BigDecimal(codEnd));

            ResultSet rset = pstm.executeQuery();
            // BETWEEN includes both ends. The set removes any repeated code.
            while (rset.next()) {
                codigosFiltrados.add(rset.getBigDecimal(codigo));
            }
        } finally {
            // Closed in finally so the statement is released even when parsing or the query fails.
            closeStatement(pstm);
        }
        return codigosFiltrados;
    }

    private boolean existeIntervaloFiltro(Parametros parametros) {
        // Recognizes the interval marker comment for natureza, CR or projeto, in any letter case
        // and across line breaks.
        Pattern intervaloPattern = Pattern.compile("\\/\\*intervalo\\s+(NATUREZA|CR|PROJETO)\\s+(\\d+)\\:(\\d+)\\s+intervalo\\*\\/", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return intervaloPattern.matcher(parametros.whereFiltro).find();
    }

    public void relatorio(ServiceContext ctx) throws Exception {
        Parametros parametros = null;
        try {
            // Data sets are only closed if parameters were loaded; a failure here leaves nothing
            // to close.
            parametros = carregarParametroSRelatorio(ctx);
            montarDataSets(parametros);

            if (IMPRIMIR_INFO_DEBUG) {
                long t = System.currentTimeMillis();
                t = System.currentTimeMillis() - t;
                System.out.println("Tempo para gerar o Relatório " + parametros.relatorio + ": " + t + " ms");
            }

            JasperPrint jasperPrint = buildRelatorio(ctx, parametros);


            // Type 2 exports to XLS; any other value produces a PDF.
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

    private void prepararArquivo(byte[] report, ServiceContext ctx, String nome, String contentType, String extencao) throws Exception {
        SessionFile sessionFile = criarSessionFIle(report, nome, contentType, extencao);

        // Each generated file gets a fresh key. The client retrieves the file using the key
        // returned in the <chave valor="..."/> element.
        String chave = UIDGenerator.getNextID();
        sessionFile.setCanSendViaEmail(false);
        // The file is also registered with the temporary-file cleaner under the same key.
        LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, sessionFile);

        // The file is stored on the parent session returned by MGESession. Any lookup by key must
        // use that session, not the request's own.
        HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
        session.setAttribute(chave, sessionFile);

        Element chaveElement = new Element("chave");
        chaveElement.setAttribute("valor", chave);

        ctx.getBodyElement().addContent(chaveElement);
    }
}
