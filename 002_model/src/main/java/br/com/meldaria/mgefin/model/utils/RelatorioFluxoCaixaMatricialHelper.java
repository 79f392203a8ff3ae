/*
 * Builds a matrix cash-flow cube. Financial titles are read through three SQL resources, converted
 * to a target currency and summed into the TGFCUB work table by nature, cost center, project and
 * date, then read back grouped by period as rows plus column metadata. Callers first run
 * buildCubeParameters, which turns the request map into a Parametros and also sets the utils and
 * codUsu fields that later steps use, then pass that Parametros to montaCuboFluxoMatricial. That
 * call reloads the SQL templates and rewrites them by text replacement for the chosen options and
 * database dialect. It then fills TGFCUB inside a transaction under a named lock, adds
 * opening-balance rows, and returns a map holding rows, columns and dataGroupType.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelatorioFluxoCaixaMatricialHelper {
    private static final String QUERY_FLUXO_MATRICIAL_RES1 = "queRes1";
    private static final String QUERY_FLUXO_MATRICIAL_RES2 = "queRes2";
    private static final String QUERY_FLUXO_MATRICIAL_RES3 = "queRes3";
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    /**
     * Templates keyed queRes1, queRes2 and queRes3. preparaSQL and buildSql edit these Query
     * objects in place, so inicializaQueries reloads them at the start of every
     * montaCuboFluxoMatricial call instead of reusing the edited text.
     */
    private Map<String, Query> querysPorNome = new HashMap();
    /**
     * Created in buildCubeParameters with the caller's JdbcWrapper. Currency conversion and view
     * validation go through it, so buildCubeParameters must run before montaCuboFluxoMatricial on
     * the same instance.
     */
    private RelatoriosGerenciaisUtil utils;
    private SimpleDateFormat sdfDT;
    private BigDecimal codUsu;
    /**
     * Reusable find/insert/update statements on TGFCUB. They are created by
     * inicializaQuerysTabelaTemporaria right after the table is emptied and are then shared by
     * montaTabelaCuboTemporaria, totalizarMovBancario and montaSaldoCubo, which therefore must run
     * in that order inside the same transaction.
     */
    private NativeSql queFindTempCubo;
    private NativeSql queInsertTempCubo;
    private NativeSql queUpdateTempCubo;
    /**
     * SQL expression over TGFCUB.DATA chosen by buildGroupDataQuery. montaSaldoCubo and montaCubo
     * paste it into both the select list and the GROUP BY, so all rows of one period collapse into
     * a single date.
     */
    private String truncData;

    public RelatorioFluxoCaixaMatricialHelper() throws Exception {
        this.sdfDT = null;
    }

    /**
     * A checkbox counts as true only when the map holds exactly the string "S"; a missing key or
     * any other value gives false. Date fields use the dd/MM/yyyy format of getDateFormatDT, and
     * an empty string becomes null. The period keys (perBaixaI, perNotaI and so on) and "ctas" are
     * read with toString(), so those keys must be present in the map.
     */
    public Parametros buildCubeParameters(Map<String, Object> params, BigDecimal codUsu, final JdbcWrapper jdbcWrapper) throws Exception {
        Parametros parametros = new Parametros();
        this.utils = new RelatoriosGerenciaisUtil(jdbcWrapper);
        this.codUsu = codUsu;
        parametros.chkPendentes = "S".equals(params.get("chkPendentes"));
        parametros.chkCarencia = "S".equals(params.get("chkCarencia"));
        parametros.chkBaixados = "S".equals(params.get("chkBaixados"));
        parametros.chkReceitas = "S".equals(params.get("chkReceitas"));
        parametros.chkDespesas = "S".equals(params.get("chkDespesas"));
        parametros.chkReal = "S".equals(params.get("chkReal"));
        parametros.chkProvisao = "S".equals(params.get("chkProvisao"));
        parametros.chkUsarAntecHabitual = "S".equals(params.get("chkUsarAntecHabitual"));
        parametros.chkConsiderarBxFutARecPag = "S".equals(params.get("chkConsiderarBxFutARecPag"));
        parametros.chkImprimeValorLiquido = "S".equals(params.get("chkImprimeValorLiquido"));
        parametros.chkConsiderarNaturezasEspeciais = "S".equals(params.get("chkConsiderarNaturezasEspeciais"));
        parametros.chkGerarMovtoBco = "S".equals(params.get("chkGerarMovtoBco"));
        // The literal "  /  /    " is handled like a missing value, so an untouched masked date
        // field yields a null conversion date instead of a parse error.
        parametros.dtConvMoeda = params.get("dataConvMoeda") != null && !"  /  /    ".equals(params.get("dataConvMoeda")) ? new Timestamp(this.getDateFormatDT().parse((String)params.get("dataConvMoeda")).getTime()) : null;
        // convMoeda picks the date used for currency conversion in montaTabelaCuboTemporaria: 1
        // uses DTVENC, 2 uses DHBAIXA or DTVENC when unsettled, 3 uses dtConvMoeda, and anything
        // else uses DTNEG. A missing key gives 0, which falls to the DTNEG case.
        parametros.convMoeda = params.get("convMoeda") == null ? 0 : Integer.parseInt((String)params.get("convMoeda"));
        parametros.codMoedaAux = StringUtils.getEmptyAsNull((String)params.get("codMoeda")) == null ? 0 : Integer.parseInt((String)params.get("codMoeda"));
        // A missing tipoPeriodo gives 0. Both 0 and 1 produce daily grouping in
        // buildGroupDataQuery, but 0 also makes montaSaldoCubo write one balance row instead of
        // one per period.
        parametros.periodo = params.get("tipoPeriodo") == null ? 0 : Integer.parseInt((String)params.get("tipoPeriodo"));
        // Each bound is null when its text is empty. validaDatas then demands that both ends of a
        // pair be filled or both be empty, and that the start is not after the end.
        parametros.dhBaixaIni = StringUtils.getEmptyAsNull(params.get("perBaixaI").toString()) == null ? null : new Timestamp(this.getDateFormatDT().parse((String)params.get("perBaixaI")).getTime());
        parametros.dhBaixaFim = StringUtils.getEmptyAsNull(params.get("perBaixaF").toString()) == null ? null : new Timestamp(this.getDateFormatDT().parse((String)params.get("perBaixaF")).getTime());
        parametros.dtNegIni = StringUtils.getEmptyAsNull(params.get("perNotaI").toString()) == null ? null : new Timestamp(this.getDateFormatDT().parse((String)params.get("perNotaI")).getTime());
        parametros.dtNegFim = StringUtils.getEmptyAsNull(params.get("perNotaF").toString()) == null ? null : new Timestamp(this.getDateFormatDT().parse((String)params.get("perNotaF")).getTime());
        parametros.dhMovIni = StringUtils.getEmptyAsNull(params.get("perMovimentoI").toString()) == null ? null : new Timestamp(this.getDateFormatDT().parse((String)params.get("perMovimentoI")).getTime());
        parametros.dhMovFim = StringUtils.getEmptyAsNull(params.get("perMovimentoF").toString()) == null ? null : new Timestamp(this.getDateFormatDT().parse((String)params.get("perMovimentoF")).getTime());
        parametros.dtVencIni = StringUtils.getEmptyAsNull(params.get("perVencimentoI").toString()) == null ? null : new Timestamp(this.getDateFormatDT().parse((String)params.get("perVencimentoI")).getTime());
        parametros.dtVencFim = StringUtils.getEmptyAsNull(params.get("perVencimentoF").toString()) == null ? null : new Timestamp(this.getDateFormatDT().parse((String)params.get("perVencimentoF")).getTime());
        parametros.listaContas = new ArrayList();
        // At least one bank account is required because getSaldoAnterior and totalizarMovBancario
        // both build an IN clause from listaContas. For example, "12,15" becomes the list [12,
        // 15].
        if (StringUtils.getEmptyAsNull(params.get("ctas").toString()) == null) {
            throw new Exception("Para imprimir saldos, pelo menos uma conta deve estar selecionada !");
        } else {
            String[] contas = params.get("ctas").toString().split(",");

            for(int i = 0; i < contas.length; ++i) {
                parametros.listaContas.add(BigDecimalUtil.valueOf(contas[i]));
            }

            // System parameters for currency handling. They default to 0 when unset and are passed
            // unchanged to every precoMoeda2 and atualizarValoresEmMoeda call.
            parametros.fProcMoeda = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
            parametros.fProcMoedaInexistente = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("procedimento.com.moeda.inexistente")).intValue();
            // Validation runs before the filter expression is compiled, so a missing
            // Receitas/Despesas or Real/Provisão choice fails without touching the database.
            this.validaDatas(parametros);
            parametros.expressaoFiltro = StringUtils.getEmptyAsNull((String)params.get("expressaoFiltro")) == null ? null : (String)params.get("expressaoFiltro");
            String[] paramsStr;
            // parametrosFiltro holds tuples separated by ';', each written as "type,value". For
            // example, "I,10;S,abc" gives {BigDecimal 10, "abc"}. Types are matched with indexOf
            // against "I-F-T", "S" and "D-H": D and H go through TimeUtils.buildTimestamp, and any
            // other type throws. Only the text between the first and second comma is taken as the
            // value.
            if (params.containsKey("parametrosFiltro")) {
                paramsStr = ((String)params.get("parametrosFiltro")).split(";");
                parametros.parametrosFiltro = new Object[paramsStr.length];
                int paramIndex = 0;
                String[] paramArr = paramsStr;
                int paramsArrLength = paramsStr.length;

                for(int paramsArrIndex = 0; paramsArrIndex < paramsArrLength; ++paramsArrIndex) {
                    String paramTuple = paramArr[paramsArrIndex];
                    String[] paramStr = paramTuple.split(",");
                    String type = paramStr[0];
                    String valueStr = paramStr[1];
                    Object value = null;
                    if ("I-F-T".indexOf(type) > -1) {
                        value = new BigDecimal(valueStr);
                    } else if ("S".indexOf(type) > -1) {
                        value = valueStr;
                    } else {
                        if ("D-H".indexOf(type) <= -1) {
                            throw new Exception("Tipo de dado desconhecido: " + type);
                        }

                        value = TimeUtils.buildTimestamp(valueStr);
                    }

                    parametros.parametrosFiltro[paramIndex] = value;
                    ++paramIndex;
                }
            }

            // processaFiltros compiles expressaoFiltro into SQL and then replaces parametrosFiltro
            // with the finder's own values, so the raw tuples parsed above only feed that
            // compilation.
            this.processaFiltros(parametros);
            return parametros;
        }
    }

    public Map<String, Object> montaCuboFluxoMatricial(final Parametros parametros, final JdbcWrapper jdbcWrapper, JapeSession.SessionHandle hnd) throws Exception {
        // Float (chkCarencia) shifts due dates by the title type's grace days, and habitual
        // anticipation rewrites the same DTVENC text in buildQuerys, so the two are rejected
        // together.
        if (parametros.chkCarencia && parametros.chkUsarAntecHabitual) {
            throw new Exception("A escolha de \"Usar Antecipação/Atraso habitual de pagto do Cad.Parceiro?\" é permitida somente quando a opção \"Considerar Float\" estiver desmarcada.");
        } else {
            // Reloads fresh templates, because earlier runs appended filters and replacements into
            // the cached Query buffers.
            this.inicializaQueries();
            if (this.verificaPorCampoAD_VALOR(jdbcWrapper)) {
                this.replaceInQuery("/* TEMRATADVALOR", "", (Query)this.querysPorNome.get("queRes2"));
                this.replaceInQuery("TEMRATADVALOR */", "", (Query)this.querysPorNome.get("queRes2"));
                this.replaceInQuery("/* TEMRATADVALOR", "", (Query)this.querysPorNome.get("queRes3"));
                this.replaceInQuery("TEMRATADVALOR */", "", (Query)this.querysPorNome.get("queRes3"));
            }

            // Loads the 2x14 special-nature grid that buildQuerys reads when
            // chkConsiderarNaturezasEspeciais is set.
            this.iniciarNaturezasEspeciais(parametros);
            this.validaDatas(parametros);
            // Must run before the transaction, because montaSaldoCubo and montaCubo both splice
            // the truncData set here into their SQL.
            this.buildGroupDataQuery(parametros);
            ResourceLock.LockHandle lockHandle = null;

            Map<String, Object> cubo;
            try {
                // The named lock is held from before the transaction until after montaCubo has
                // read TGFCUB back. montaTabelaCuboTemporaria empties the whole table with no
                // per-user key, so runs that held the table at the same time would mix their data.
                lockHandle = ResourceLock.getLock("br.com.meldaria.mge.RelatorioFluxoCaixaMatricial");
                // Step order inside the transaction: montaTabelaCuboTemporaria empties and fills
                // the table and creates the shared statements, bank movements are added only when
                // both chkBaixados and chkGerarMovtoBco are set, and balances come last because
                // they sum everything already written.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        RelatorioFluxoCaixaMatricialHelper.this.montaTabelaCuboTemporaria(jdbcWrapper, parametros);
                        if (parametros.chkBaixados && parametros.chkGerarMovtoBco) {
                            RelatorioFluxoCaixaMatricialHelper.this.totalizarMovBancario(jdbcWrapper, parametros);
                        }

                        RelatorioFluxoCaixaMatricialHelper.this.montaSaldoCubo(jdbcWrapper, parametros);
                    }
                });
                // Reads the cube after the transaction block has returned, still under the lock.
                cubo = this.montaCubo(jdbcWrapper, parametros);
            } finally {
                if (lockHandle != null) {
                    lockHandle.release();
                }

                // Releases the three reusable statements even when a step above threw.
                NativeSql.releaseResources(this.queFindTempCubo);
                NativeSql.releaseResources(this.queInsertTempCubo);
                NativeSql.releaseResources(this.queUpdateTempCubo);
            }

            return cubo;
        }
    }

    /**
     * Maps periodo to a grouping expression and a dataGroupType code. Values 0 and 1 keep raw DATA
     * (daily, "D"); 2 keeps DATA but flags "W" for whoever consumes the cube; 3, 4 and 5 truncate
     * to month, quarter and year start. Values above 5 match no case and leave both fields
     * unchanged.
     */
    private void buildGroupDataQuery(Parametros parametros) throws Exception {
        if (parametros.periodo <= 1) {
            this.truncData = "DATA";
            parametros.dataGroupType = "D";
        } else if (this.dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
            switch(parametros.periodo) {
                case 2:
                    this.truncData = "DATA";
                    parametros.dataGroupType = "W";
                    break;
                case 3:
                    this.truncData = "TRUNC(DATA, 'MONTH')";
                    parametros.dataGroupType = "M";
                    break;
                case 4:
                    this.truncData = "TRUNC(DATA, 'Q')";
                    parametros.dataGroupType = "Q";
                    break;
                case 5:
                    this.truncData = "TRUNC(DATA, 'YEAR')";
                    parametros.dataGroupType = "Y";
            }
        } else {
            switch(parametros.periodo) {
                case 2:
                    this.truncData = "DATA";
                    parametros.dataGroupType = "W";
                    break;
                case 3:
                    // Drops the time with style 103, then subtracts the day of month and adds one,
                    // so the 17th maps to the 1st of its month.
                    this.truncData = "convert(datetime, convert(char(10), DATA, 103)) - day(DATA) + 1";
                    parametros.dataGroupType = "M";
                    break;
                case 4:
                    // Integer division gives the quarter's first month: month 8 gives (8-1)/3*3+1
                    // = 2*3+1 = 7, so an August date groups under July 1 of its year.
                    this.truncData = "convert(Datetime, convert(char(4),year(DATA)) +'/'+ rtrim(ltrim(convert(char(2), (month(DATA)-1) / 3 * 3 + 1))) +'/1')";
                    parametros.dataGroupType = "Q";
                    break;
                case 5:
                    // Subtracts the day of the year and adds one, so any date maps to January 1 of
                    // its year.
                    this.truncData = "convert(datetime, convert(char(10), DATA, 103)) - DatePart(dy,DATA) + 1";
                    parametros.dataGroupType = "Y";
            }
        }

    }

    /**
     * Resources are resolved relative to this class's package by loadQuery, and a missing file
     * throws IllegalArgumentException.
     */
    private void inicializaQueries() throws Exception {
        this.querysPorNome.put("queRes1", this.loadQuery("queFluxoCaixaMatricialRes1.sql"));
        this.querysPorNome.put("queRes2", this.loadQuery("queFluxoCaixaMatricialRes2.sql"));
        this.querysPorNome.put("queRes3", this.loadQuery("queFluxoCaixaMatricialRes3.sql"));
    }

    /**
     * All three statements are keyed by the same four columns (CODNAT, CODCENCUS, CODPROJ, DATA).
     * setReuseStatements lets the per-row upserts below rebind parameters instead of rebuilding
     * the SQL.
     */
    private void inicializaQuerysTabelaTemporaria(JdbcWrapper jdbcWrapper) {
        this.queFindTempCubo = new NativeSql(jdbcWrapper);
        this.queFindTempCubo.appendSql("SELECT 1 FROM TGFCUB WHERE CODNAT = :CODNAT AND CODCENCUS = :CODCENCUS AND CODPROJ = :CODPROJ AND DATA = :DATA");
        this.queFindTempCubo.setReuseStatements(true);
        this.queInsertTempCubo = new NativeSql(jdbcWrapper);
        this.queInsertTempCubo.appendSql("INSERT INTO TGFCUB (  CODNAT, CODCENCUS, CODPROJ, DATA, VALOR) VALUES ( :CODNAT, :CODCENCUS, :CODPROJ, :DATA, :VALOR)");
        this.queInsertTempCubo.setReuseStatements(true);
        this.queUpdateTempCubo = new NativeSql(jdbcWrapper);
        this.queUpdateTempCubo.appendSql("UPDATE TGFCUB SET VALOR = VALOR + :VALOR WHERE CODNAT = :CODNAT AND CODCENCUS = :CODCENCUS  AND CODPROJ = :CODPROJ AND DATA = :DATA");
        this.queUpdateTempCubo.setReuseStatements(true);
    }

    /**
     * Fills TGFCUB with one row per (nature, cost center, project, date), summing converted
     * values. For example, two source rows with the same keys and values 10 and 5 produce an
     * insert of 10 followed by an update to 15.
     */
    private void montaTabelaCuboTemporaria(JdbcWrapper jdbcWrapper, Parametros parametros) throws Exception {
        // The SQL list is built before the table is emptied. buildQuerys may run the VLRHABITUAL
        // probe query on the same connection.
        Collection<NativeSql> sqls = this.buildQuerys(jdbcWrapper, parametros);
        NativeSql deleteTempCuboSql = new NativeSql(jdbcWrapper);
        // Clears every row of the work table, including any left over from a previous run.
        deleteTempCuboSql.appendSql("DELETE TGFCUB");
        deleteTempCuboSql.executeUpdate();
        this.inicializaQuerysTabelaTemporaria(jdbcWrapper);
        Iterator<NativeSql> sqlIterator = sqls.iterator();

        while(sqlIterator.hasNext()) {
            NativeSql sql = sqlIterator.next();
            // The access rules from addCertificacao are appended to every statement, including the
            // extra special-nature statements made in buildQuerys.
            this.addCertificacao(sql);
            ResultSet rset = sql.executeQuery();
            String strValor = null;
            // The column read here must match the replacements done in buildQuerys: without net
            // value, FIN.VLRLIQUIDO is rewritten to FIN.VLRDESDOB there.
            if (parametros.chkImprimeValorLiquido) {
                strValor = "VLRLIQUIDO";
            } else {
                strValor = "VLRDESDOB";
            }

            while(rset.next()) {
                BigDecimal valor = rset.getBigDecimal(strValor);
                // getData chooses which date column keys the cube row. That choice can differ from
                // row to row, so one query may spread rows over DHBAIXA and DTVENC dates.
                Timestamp data = rset.getTimestamp(this.getData(parametros, rset));
                BigDecimal codProj = new BigDecimal(rset.getInt("CODPROJ"));
                BigDecimal codnat = new BigDecimal(rset.getInt("CODNAT"));
                // CODCENCUS is read as a long while the other two keys are read as int.
                BigDecimal codCenCus = new BigDecimal(rset.getLong("CODCENCUS"));
                Timestamp dtAuxMoeda = null;
                // Picks the date on which the row's currency price is looked up. Case 2 prefers
                // the settlement date and falls back to the due date when the title is open; both
                // have their time cleared.
                switch(parametros.convMoeda) {
                    case 1:
                        dtAuxMoeda = rset.getTimestamp("DTVENC");
                        break;
                    case 2:
                        if (rset.getTimestamp("DHBAIXA") == null) {
                            dtAuxMoeda = TimeUtils.clearTime(rset.getTimestamp("DTVENC"));
                        } else {
                            dtAuxMoeda = TimeUtils.clearTime(rset.getTimestamp("DHBAIXA"));
                        }
                        break;
                    case 3:
                        dtAuxMoeda = parametros.dtConvMoeda;
                        break;
                    default:
                        dtAuxMoeda = TimeUtils.clearTime(rset.getTimestamp("DTNEG"));
                }

                BigDecimal vlrMoeda = null;
                // The foreign-currency amount comes from VLRMOEDABAIXA when net values are printed
                // and from VLRMOEDA otherwise. A null becomes zero.
                if (parametros.chkImprimeValorLiquido) {
                    vlrMoeda = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMOEDABAIXA"));
                } else {
                    vlrMoeda = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMOEDA"));
                }

                // Valores starts with the local amount. atualizarValoresEmMoeda works out the
                // amount in the target currency codMoedaAux into this object, and getVlrDesdob is
                // then read as the value to accumulate.
                RelatoriosGerenciaisUtil.Valores valores = new RelatoriosGerenciaisUtil.Valores(valor.doubleValue(), 0.0D);
                this.utils.atualizarValoresEmMoeda(vlrMoeda.doubleValue(), BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODMOEDA")).intValue(), parametros.codMoedaAux, rset.getTimestamp("DTNEG"), dtAuxMoeda, parametros.fProcMoeda, parametros.fProcMoedaInexistente, valores);
                // Upsert: a SELECT probe decides between UPDATE, which adds to VALOR, and INSERT,
                // so each key combination keeps one row holding the running sum.
                this.queFindTempCubo.setNamedParameter("CODNAT", codnat);
                this.queFindTempCubo.setNamedParameter("CODCENCUS", codCenCus);
                this.queFindTempCubo.setNamedParameter("CODPROJ", codProj);
                this.queFindTempCubo.setNamedParameter("DATA", data);
                ResultSet rsetFind = this.queFindTempCubo.executeQuery();
                if (rsetFind.next()) {
                    this.queUpdateTempCubo.setNamedParameter("CODNAT", codnat);
                    this.queUpdateTempCubo.setNamedParameter("CODCENCUS", codCenCus);
                    this.queUpdateTempCubo.setNamedParameter("CODPROJ", codProj);
                    this.queUpdateTempCubo.setNamedParameter("DATA", data);
                    this.queUpdateTempCubo.setNamedParameter("VALOR", BigDecimal.valueOf(valores.getVlrDesdob()));
                    this.queUpdateTempCubo.executeUpdate();
                } else {
                    this.queInsertTempCubo.setNamedParameter("CODNAT", codnat);
                    this.queInsertTempCubo.setNamedParameter("CODCENCUS", codCenCus);
                    this.queInsertTempCubo.setNamedParameter("CODPROJ", codProj);
                    this.queInsertTempCubo.setNamedParameter("DATA", data);
                    this.queInsertTempCubo.setNamedParameter("VALOR", BigDecimal.valueOf(valores.getVlrDesdob()));
                    this.queInsertTempCubo.executeUpdate();
                }

                rsetFind.close();
            }

            rset.close();
            NativeSql.releaseResources(sql);
        }

    }

    /**
     * Asks CentralCertificacaoUtils for the rule set of TGFFIN/FIN for codUsu. When rules exist,
     * their WHERE text is appended after the filters already in the SQL with a leading AND, and
     * their positional parameters are added. A null result leaves the statement unchanged.
     */
    private void addCertificacao(NativeSql queRes) throws Exception {
        CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "FIN", this.codUsu);
        if (filtroCentral != null) {
            queRes.appendSql(" AND " + filtroCentral.getWhere().toString());
            queRes.addParameter(filtroCentral.getParametros());
        }

    }

    /**
     * Returns the column name that dates a row. A settled row (DHBAIXA not null) uses DHBAIXA only
     * when chkBaixados is set. Otherwise the row uses DTVENC if chkPendentes is set and DTNEG if
     * not.
     */
    private String getData(Parametros parametros, ResultSet rset) throws SQLException {
        if (parametros.chkBaixados && rset.getTimestamp("DHBAIXA") != null) {
            return "DHBAIXA";
        } else {
            return parametros.chkPendentes ? "DTVENC" : "DTNEG";
        }
    }

    /**
     * Adds bank movements for the selected accounts to TGFCUB as one signed total per day, stored
     * with nature, cost center and project all 0. The result is used only when both chkBaixados
     * and chkGerarMovtoBco are set.
     */
    private void totalizarMovBancario(JdbcWrapper jdbcWrapper, Parametros parametros) throws Exception {
        StringBuffer bufQueMovBanc = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queMovBanc.sql");
        // Drops the RECDESP filter and multiplies each amount by RECDESP, so credits and debits
        // are netted in one sum instead of being queried separately.
        StringUtils.replaceString("AND T1.RECDESP = ?", "", bufQueMovBanc, true);
        StringUtils.replaceString("SUM(T1.VLRLANC)", "SUM(T1.VLRLANC * T1.RECDESP)", bufQueMovBanc, true);
        // Restricts to the chosen accounts and groups by launch date, currency and stored price.
        // Each currency of a day therefore arrives as a separate row and is merged in the map
        // below.
        bufQueMovBanc.append("AND (" + SQLUtils.buildINClauseByValues("T1.CODCTABCOINT", parametros.listaContas) + " )");
        bufQueMovBanc.append(" GROUP BY T1.DTLANC, CTA.CODMOEDA, T1.VLRMOEDA");
        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(bufQueMovBanc.toString());
        pstm.setTimestamp(1, parametros.dhBaixaIni);
        // The end bound is moved to the end of its day, so movements at any time on dhBaixaFim are
        // included. Both bounds come from the settlement period.
        pstm.setTimestamp(2, parametros.dhBaixaFim == null ? null : new Timestamp(TimeUtils.getDayEnd(parametros.dhBaixaFim.getTime())));
        ResultSet rset = pstm.executeQuery();
        Map<Timestamp, BigDecimal> result = new HashMap();

        BigDecimal vlrTotal;
        while(rset.next()) {
            // Times are cleared so that the map key is the calendar day matching the DATA column
            // used elsewhere in TGFCUB.
            Timestamp datAux = TimeUtils.clearTime(rset.getTimestamp("DTLANC"));
            vlrTotal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"));
            // Conversion is skipped for a zero total or when the account currency already equals
            // codMoedaAux.
            if (vlrTotal.doubleValue() != 0.0D && parametros.codMoedaAux != rset.getInt("CODMOEDA")) {
                boolean dtLanc = false;
                Timestamp dtAuxMoeda;
                // Only case 3 uses the fixed conversion date. Otherwise the launch date is used,
                // and dtLanc marks that the row's own stored VLRMOEDA may stand in for a price
                // lookup.
                switch(parametros.convMoeda) {
                    case 3:
                        dtAuxMoeda = parametros.dtConvMoeda;
                        break;
                    default:
                        dtAuxMoeda = rset.getTimestamp("DTLANC");
                        dtLanc = true;
                }

                double vlrMoeda;
                // First converts from the account currency to the base currency by multiplying by
                // its price. A stored positive VLRMOEDA is preferred when the launch date applies,
                // and a price of 0 leaves the value unchanged.
                if (rset.getInt("CODMOEDA") != 0) {
                    if (rset.getDouble("VLRMOEDA") > 0.0D && dtLanc) {
                        vlrMoeda = rset.getDouble("VLRMOEDA");
                    } else {
                        vlrMoeda = this.utils.precoMoeda2(rset.getInt("CODMOEDA"), dtAuxMoeda, parametros.fProcMoeda, parametros.fProcMoedaInexistente);
                    }

                    if (vlrMoeda != 0.0D) {
                        vlrTotal = vlrTotal.multiply(BigDecimalUtil.valueOf(vlrMoeda));
                    }
                }

                // Then converts from base to target by multiplying by 1/price. For example, 100
                // units at price 5 gives 500 in base, and a target price of 2 turns that into 250.
                // verificaValorMoeda is called on the target price before the division.
                if (parametros.codMoedaAux != 0) {
                    vlrMoeda = this.utils.precoMoeda2(parametros.codMoedaAux, dtAuxMoeda, parametros.fProcMoeda, parametros.fProcMoedaInexistente);
                    RelatoriosGerenciaisUtil.verificaValorMoeda(vlrMoeda, parametros.codMoedaAux, dtAuxMoeda);
                    vlrTotal = vlrTotal.multiply(BigDecimalUtil.valueOf(1.0D / vlrMoeda));
                }
            }

            // Sums totals of the same day coming from different currency rows.
            if (result.containsKey(datAux)) {
                result.put(datAux, ((BigDecimal)result.get(datAux)).add(vlrTotal));
            } else {
                result.put(datAux, vlrTotal);
            }
        }

        rset.close();
        pstm.close();
        Iterator<Map.Entry<Timestamp, BigDecimal>> resultIterator = result.entrySet().iterator();

        // Writes each daily total with all three keys set to 0, using the same
        // find-then-update-or-insert pattern as montaTabelaCuboTemporaria.
        while(resultIterator.hasNext()) {
            Map.Entry<Timestamp, BigDecimal> entry = resultIterator.next();
            this.queFindTempCubo.setNamedParameter("CODNAT", BigDecimal.ZERO);
            this.queFindTempCubo.setNamedParameter("CODCENCUS", BigDecimal.ZERO);
            this.queFindTempCubo.setNamedParameter("CODPROJ", BigDecimal.ZERO);
            this.queFindTempCubo.setNamedParameter("DATA", entry.getKey());
            ResultSet rsetFind = this.queFindTempCubo.executeQuery();
            if (rsetFind.next()) {
                this.queUpdateTempCubo.setNamedParameter("CODNAT", BigDecimal.ZERO);
                this.queUpdateTempCubo.setNamedParameter("CODCENCUS", BigDecimal.ZERO);
                this.queUpdateTempCubo.setNamedParameter("CODPROJ", BigDecimal.ZERO);
                this.queUpdateTempCubo.setNamedParameter("DATA", entry.getKey());
                this.queUpdateTempCubo.setNamedParameter("VALOR", BigDecimal.valueOf(((BigDecimal)entry.getValue()).doubleValue()));
                this.queUpdateTempCubo.executeUpdate();
            } else {
                this.queInsertTempCubo.setNamedParameter("CODNAT", BigDecimal.ZERO);
                this.queInsertTempCubo.setNamedParameter("CODCENCUS", BigDecimal.ZERO);
                this.queInsertTempCubo.setNamedParameter("CODPROJ", BigDecimal.ZERO);
                this.queInsertTempCubo.setNamedParameter("DATA", entry.getKey());
                this.queInsertTempCubo.setNamedParameter("VALOR", entry.getValue());
                this.queInsertTempCubo.executeUpdate();
            }

            rsetFind.close();
        }

    }

    /**
     * Inserts opening-balance rows with all keys set to -1. The first grouped date gets
     * getSaldoAnterior, and each later period gets the previous balance plus the previous period's
     * movement. For example, an opening balance of 100 with monthly sums Jan 50 and Feb -30 writes
     * Jan 100 and Feb 150.
     */
    private void montaSaldoCubo(JdbcWrapper jdbcWrapper, Parametros parametros) throws Exception {
        NativeSql sqlTempCubo = new NativeSql(jdbcWrapper);
        sqlTempCubo.appendSql("SELECT " + this.truncData + " AS DATA, SUM(VALOR) AS VALOR FROM TGFCUB GROUP BY " + this.truncData + " ORDER BY DATA");
        ResultSet rsetTempCubo = sqlTempCubo.executeQuery();
        boolean hasFirstRecord = false;
        boolean onlyFirstRecord = false;
        Timestamp firstDtNeg = null;
        BigDecimal saldo = null;

        // The flag is checked after next() has already advanced the cursor, so with periodo 0 the
        // loop stops after its first pass. An empty table writes no balance row.
        while(rsetTempCubo.next() && !onlyFirstRecord) {
            if (!hasFirstRecord) {
                firstDtNeg = rsetTempCubo.getTimestamp("DATA");
                // The balance is fetched once, for the earliest grouped date. Later periods build
                // on it instead of querying again.
                saldo = this.getSaldoAnterior(jdbcWrapper, firstDtNeg, parametros);
                // Rescales to five decimal places before any period values are added.
                saldo = saldo.setScale(5, 4);
                hasFirstRecord = true;
            }

            // Daily report without periods: one balance row, dated by TimeUtils.add applied to the
            // first date, ahead of all movement rows.
            if (parametros.periodo == 0) {
                onlyFirstRecord = true;
                this.queInsertTempCubo.setNamedParameter("CODNAT", BigDecimal.valueOf(-1L));
                this.queInsertTempCubo.setNamedParameter("CODCENCUS", BigDecimal.valueOf(-1L));
                this.queInsertTempCubo.setNamedParameter("CODPROJ", BigDecimal.valueOf(-1L));
                this.queInsertTempCubo.setNamedParameter("DATA", new Timestamp(TimeUtils.add(firstDtNeg.getTime(), -1, 5)));
                this.queInsertTempCubo.setNamedParameter("VALOR", saldo);
                this.queInsertTempCubo.executeUpdate();
            } else {
                this.queInsertTempCubo.setNamedParameter("CODNAT", BigDecimal.valueOf(-1L));
                this.queInsertTempCubo.setNamedParameter("CODCENCUS", BigDecimal.valueOf(-1L));
                this.queInsertTempCubo.setNamedParameter("CODPROJ", BigDecimal.valueOf(-1L));
                // The row is inserted with the balance from before this period; the period's own
                // sum is added to saldo only after the parameters are bound.
                this.queInsertTempCubo.setNamedParameter("DATA", rsetTempCubo.getTimestamp("DATA"));
                this.queInsertTempCubo.setNamedParameter("VALOR", saldo);
                saldo = saldo.add(rsetTempCubo.getBigDecimal("VALOR"));
                this.queInsertTempCubo.executeUpdate();
            }
        }

        rsetTempCubo.close();
        NativeSql.releaseResources(sqlTempCubo);
    }

    /**
     * Reads TGFCUB grouped by period and the three keys, and turns each row into a map of labelled
     * values. Descriptions come from the Natureza, CentroResultado and Projeto entities, and rows
     * are ordered by date through a TreeMap.
     */
    private Map<String, Object> montaCubo(JdbcWrapper jdbcWrapper, Parametros parametros) throws Exception {
        NativeSql sqlMontaCubo = new NativeSql(jdbcWrapper);
        sqlMontaCubo.appendSql("SELECT " + this.truncData + " AS DATA, SUM(VALOR) AS VALOR, CODNAT, CODCENCUS, CODPROJ ");
        sqlMontaCubo.appendSql(" FROM TGFCUB GROUP BY " + this.truncData + ", CODNAT, CODCENCUS, CODPROJ ORDER BY DATA");
        ResultSet rsetMontaCubo = sqlMontaCubo.executeQuery();
        ResultSetMetaData metadata = rsetMontaCubo.getMetaData();
        Map<Timestamp, Collection<Map<String, Object>>> rowsByData = new TreeMap();
        String.class.toString();
        int centroResultMaxSize = 0;
        int naturezaMaxSize = 0;
        int projetoMaxSize = 0;

        while(rsetMontaCubo.next()) {
            Map<String, Object> row = new HashMap();
            BigDecimal valor = rsetMontaCubo.getBigDecimal("VALOR");
            String centroResultado = null;

            try {
                // Any exception from a lookup, for example a code with no matching entity, leaves
                // the label "Saldo". Only successful lookups count toward the longest-description
                // width.
                DynamicVO centroResultadoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CentroResultado", rsetMontaCubo.getBigDecimal("CODCENCUS"));
                centroResultado = centroResultadoVO.asString("DESCRCENCUS");
                if (centroResultMaxSize < centroResultado.length()) {
                    centroResultMaxSize = centroResultado.length();
                }
            } catch (Exception e) {
                centroResultado = "Saldo";
            }

            String natureza = null;

            try {
                DynamicVO naturezaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Natureza", rsetMontaCubo.getBigDecimal("CODNAT"));
                natureza = naturezaVO.asString("DESCRNAT");
                if (naturezaMaxSize < natureza.length()) {
                    naturezaMaxSize = natureza.length();
                }
            } catch (Exception e) {
                natureza = "Saldo";
            }

            String projeto = null;

            try {
                DynamicVO projetoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Projeto", rsetMontaCubo.getBigDecimal("CODPROJ"));
                projeto = projetoVO.asString("IDENTIFICACAO");
                if (projetoMaxSize < projeto.length()) {
                    projetoMaxSize = projeto.length();
                }
            } catch (Exception e) {
                projeto = "Saldo";
            }

            Timestamp data = rsetMontaCubo.getTimestamp("DATA");
            row.put("Data", data);
            row.put("Centro Resultado", centroResultado);
            row.put("Natureza", natureza);
            row.put("Projeto", projeto);
            row.put("Valor", valor);
            // The TreeMap keeps dates in ascending order, and rows of the same date stay in
            // result-set order in their list.
            if (!rowsByData.containsKey(data)) {
                rowsByData.put(data, new ArrayList());
            }

            rowsByData.get(data).add(row);
        }

        Collection<Map<String, Object>> rows = new ArrayList();
        Iterator<Map.Entry<Timestamp, Collection<Map<String, Object>>>> rowsIterator = rowsByData.entrySet().iterator();

        while(rowsIterator.hasNext()) {
            Map.Entry<Timestamp, Collection<Map<String, Object>>> entry = rowsIterator.next();
            rows.addAll((Collection)entry.getValue());
        }

        Map<String, Object> cuboData = new HashMap();
        cuboData.put("rows", rows);
        List<ConstantesRelGerFin.FieldMD> columns = new ArrayList();
        // Column widths for Data and Valor come from the result-set display sizes of columns 1 and
        // 2, which match the select order. The text columns use the longest description seen.
        columns.add(new ConstantesRelGerFin.FieldMD("Data", 2, metadata.getColumnDisplaySize(1)));
        columns.add(new ConstantesRelGerFin.FieldMD("Centro Resultado", 0, centroResultMaxSize));
        columns.add(new ConstantesRelGerFin.FieldMD("Natureza", 0, naturezaMaxSize));
        columns.add(new ConstantesRelGerFin.FieldMD("Projeto", 0, projetoMaxSize));
        columns.add(new ConstantesRelGerFin.FieldMD("Valor", 1, metadata.getColumnDisplaySize(2)));
        cuboData.put("columns", columns);
        cuboData.put("dataGroupType", parametros.dataGroupType);
        rsetMontaCubo.close();
        NativeSql.releaseResources(sqlMontaCubo);
        return cuboData;
    }

    /**
     * Always false for dialect 0. Otherwise the query in queTemAD_VALOR.sql is run, and any
     * returned row counts as true. The statement is closed in finally.
     */
    private boolean verificaPorCampoAD_VALOR(JdbcWrapper jdbcWrapper) throws Exception {
        if (this.dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
            return false;
        } else {
            PreparedStatement pstm = null;

            try {
                String query = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queTemAD_VALOR.sql").toString();
                pstm = jdbcWrapper.getPreparedStatementForSearch(query);
                ResultSet rset = pstm.executeQuery();
                if (rset.next()) {
                    return true;
                }

                return false;
            } finally {
                if (pstm != null) {
                    pstm.close();
                }

            }
        }
    }

    /**
     * Fills a 2x14 grid of nature codes from ParametroSistema, with rows indexed by
     * NATUREZAS_ESPECIAIS_TIPOS and columns by NATUREZAS_ESPECIAIS_CHAVES. The key is tipo+chave
     * with 0 as the second key part. A missing entry, or any lookup error, stores 0, which
     * arrumarNaturezaEspecial treats as "skip".
     */
    private void iniciarNaturezasEspeciais(Parametros params) throws Exception {
        params.valoresNaturezasEspeciais = new int[2][14];

        for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 14; ++j) {
                params.valoresNaturezasEspeciais[i][j] = 0;

                try {
                    DynamicVO parametrosVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i] + ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[j], BigDecimal.ZERO});
                    params.valoresNaturezasEspeciais[i][j] = parametrosVO.asInt("INTEIRO");
                } catch (Exception e) {
                    params.valoresNaturezasEspeciais[i][j] = 0;
                }
            }
        }

    }

    /**
     * Edits the Query text in place and then copies it, with its named and positional parameters,
     * into a new NativeSql.
     */
    private NativeSql buildSql(Query queRes, Parametros parametros, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper);
        if (this.dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
            // Dialect 0 converts the "*=" outer-join form into the "(+)" form.
            this.replaceInQuery("*= MBC.NUBCO", "= MBC.NUBCO (+)", queRes);
        }

        // With future settlements treated as open: when both statuses are shown, a DHBAIXA after
        // today is read as null. Pendentes also accepts real titles settled after today, and
        // baixados keeps only settlements up to today.
        if (parametros.chkConsiderarBxFutARecPag) {
            if (parametros.chkPendentes && parametros.chkBaixados) {
                this.replaceInQuery("FIN.DHBAIXA /*BAIXAFUTURA*/", "CASE WHEN FIN.DHBAIXA > :DATAHOJE THEN NULL ELSE FIN.DHBAIXA END", queRes);
            }

            if (parametros.chkPendentes) {
                this.replaceInQuery("/* MUDAR BAIXA FUTURA PENDENTE */", "OR (FIN.DHBAIXA > :DATAHOJE AND FIN.PROVISAO = 'N')", queRes);
            }

            if (parametros.chkBaixados) {
                this.replaceInQuery("/* MUDAR BAIXA FUTURA BAIXADO */", "AND FIN.DHBAIXA <= :DATAHOJE", queRes);
            }

            // DATAHOJE (end of the current day) is bound only if one of the replacements above
            // actually put the marker into the text.
            if (queRes.select.indexOf(":DATAHOJE") >= 0) {
                queRes.namedParameters.put("DATAHOJE", new Timestamp(TimeUtils.getDayEnd(TimeUtils.getNow().getTime())));
            }
        }

        sql.appendSql(queRes.select.toString());
        Iterator<Map.Entry<String, Object>> paramIterator = queRes.namedParameters.entrySet().iterator();

        while(paramIterator.hasNext()) {
            Map.Entry<String, Object> entry = paramIterator.next();
            sql.setNamedParameter((String)entry.getKey(), entry.getValue());
        }

        sql.addParameter(queRes.filterParams);
        return sql;
    }

    /**
     * Builds one statement per template and, when chkConsiderarNaturezasEspeciais is set, adds the
     * special-nature variants. Each resulting statement then gets text edits for joins, value
     * columns, dialect hints and due-date handling.
     */
    private Collection<NativeSql> buildQuerys(JdbcWrapper jdbcWrapper, Parametros parametros) throws Exception {
        Collection<NativeSql> sqls = new ArrayList();
        Query queRes = new Query();
        queRes.select = new StringBuffer();
        queRes.personalizedFilter = new StringBuffer();
        Query queRes1 = this.preparaSQL("queRes1", "1234", parametros.chkCarencia, parametros);
        Query queRes2 = this.preparaSQL("queRes2", "1234", parametros.chkCarencia, parametros);
        Query queRes3 = this.preparaSQL("queRes3", "1234", parametros.chkCarencia, parametros);
        sqls.add(this.buildSql(queRes1, parametros, jdbcWrapper));
        sqls.add(this.buildSql(queRes2, parametros, jdbcWrapper));
        sqls.add(this.buildSql(queRes3, parametros, jdbcWrapper));
        Iterator<NativeSql> sqlIterator;
        NativeSql nativeSql;
        // Iterates over a copy because the variants are appended to sqls itself, which would
        // otherwise be changed during its own iteration.
        if (parametros.chkConsiderarNaturezasEspeciais) {
            Collection<NativeSql> sqlsAux = new ArrayList();
            sqlsAux.addAll(sqls);
            sqlIterator = sqlsAux.iterator();

            while(sqlIterator.hasNext()) {
                nativeSql = sqlIterator.next();
                sqls.addAll(this.arrumarNaturezaEspecial(nativeSql, queRes1, parametros, jdbcWrapper));
            }
        }

        sqlIterator = sqls.iterator();

        while(sqlIterator.hasNext()) {
            nativeSql = sqlIterator.next();
            // The TGFMBC join is removed unless the user filter refers to MovimentoBancario. Both
            // outer-join spellings are stripped, because buildSql may have changed "*=" into
            // "(+)".
            if (parametros.expressaoFiltro == null || StringUtils.getNullAsEmpty(parametros.expressaoFiltro).indexOf("MovimentoBancario") <= -1) {
                StringUtils.replaceString(", TGFMBC MBC", "", nativeSql.getSqlBuf(), true);
                StringUtils.replaceString("AND FIN.NUBCO *= MBC.NUBCO", "", nativeSql.getSqlBuf(), true);
                StringUtils.replaceString("AND FIN.NUBCO = MBC.NUBCO (+)", "", nativeSql.getSqlBuf(), true);
            }

            // The TGFTIT join is kept when the filter refers to TipoTitulo or when Float is on,
            // because the grace-day expressions read TIT.CARENCIA.
            if ((parametros.expressaoFiltro == null || StringUtils.getNullAsEmpty(parametros.expressaoFiltro).indexOf("TipoTitulo") <= -1) && !parametros.chkCarencia) {
                StringUtils.replaceString(", TGFTIT TIT", "", nativeSql.getSqlBuf(), true);
                StringUtils.replaceString("AND FIN.CODTIPTIT = TIT.CODTIPTIT", "", nativeSql.getSqlBuf(), true);
            }

            // Without net values, the view VGFFIN is replaced by table TGFFIN and VLRLIQUIDO by
            // VLRDESDOB, matching the column montaTabelaCuboTemporaria reads.
            if (!parametros.chkImprimeValorLiquido) {
                StringUtils.replaceString("VGFFIN FIN", "TGFFIN FIN", nativeSql.getSqlBuf(), true);
                StringUtils.replaceString("FIN.VLRLIQUIDO", "FIN.VLRDESDOB", nativeSql.getSqlBuf(), true);
            }

            if (this.dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
                StringUtils.replaceString("TGFPAR PAR", "TGFPAR PAR (nolock)", nativeSql.getSqlBuf(), true);
                StringUtils.replaceString("TGFTIT TIT", "TGFTIT TIT (nolock)", nativeSql.getSqlBuf(), true);
            }

            String strAux;
            // Float: the DTVENC select column is replaced by the grace-shifted date built by
            // trabalhaMontaCarencia and trimmed with StringUtils.copy.
            if (parametros.chkCarencia) {
                strAux = this.trabalhaMontaCarencia("FIN.DTVENC ");
                strAux = StringUtils.copy(strAux, 1, strAux.length() - 1);
                StringUtils.replaceString("FIN.DTVENC AS DTVENC", strAux + " AS DTVENC", nativeSql.getSqlBuf(), true);
            } else if (parametros.chkUsarAntecHabitual) {
                if (this.temVlrHabitual(jdbcWrapper)) {
                    StringUtils.replaceString("FIN.DTVENC", "DTHABITUAL", nativeSql.getSqlBuf(), true);
                    StringUtils.replaceString("FIN.VLRDESDOB", "FIN.VLRHABITUAL", nativeSql.getSqlBuf(), true);
                } else if (this.dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
                    StringUtils.replaceString("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL AND (PAR.DIASVARPAGTO < 0 OR DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC) > GETDATE()) THEN DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC) ELSE FIN.DTVENC END", nativeSql.getSqlBuf(), true);
                } else {
                    StringUtils.replaceString("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL AND (PAR.DIASVARPAGTO < 0 OR (FIN.DTVENC-PAR.DIASVARPAGTO) > SYSDATE) THEN FIN.DTVENC - PAR.DIASVARPAGTO ELSE FIN.DTVENC END", nativeSql.getSqlBuf(), true);
                }
            }
        }

        return sqls;
    }

    /**
     * Appends status, type and provision filters plus date ranges to the cached template, editing
     * it in place, and returns that same object. preparaPeriodos selects which date ranges apply.
     */
    private Query preparaSQL(String queryName, String preparaPeriodos, boolean consideraCarencia, Parametros parametros) throws Exception {
        Query query = (Query)this.querysPorNome.get(queryName);
        Collection<String> filtros = new ArrayList();
        // A status filter is added only when exactly one of the pair is checked. With both checked
        // or both unchecked no restriction is added; the same rule applies to the
        // receitas/despesas and real/provisão pairs below.
        if (!parametros.chkPendentes || !parametros.chkBaixados) {
            if (parametros.chkPendentes) {
                filtros.add("( FIN.DHBAIXA IS NULL /* MUDAR BAIXA FUTURA PENDENTE */)");
            }

            if (parametros.chkBaixados) {
                filtros.add("( FIN.DHBAIXA IS NOT NULL /* MUDAR BAIXA FUTURA BAIXADO */)");
            }
        }

        if (!parametros.chkReceitas || !parametros.chkDespesas) {
            if (parametros.chkReceitas) {
                filtros.add("( FIN.RECDESP = 1 )");
            }

            if (parametros.chkDespesas) {
                filtros.add("( FIN.RECDESP = -1 )");
            }
        }

        if (!parametros.chkReal || !parametros.chkProvisao) {
            if (parametros.chkReal) {
                filtros.add("( FIN.PROVISAO = 'N' )");
            }

            if (parametros.chkProvisao) {
                filtros.add("( FIN.PROVISAO = 'S' )");
            }
        }

        // Always excludes settled provisions and titles with RECDESP 0, whatever the checkboxes
        // say.
        filtros.add(" NOT( FIN.PROVISAO = 'S' AND FIN.DHBAIXA IS NOT NULL) ");
        filtros.add("FIN.RECDESP <> 0");
        Iterator<?> ite;
        if (parametros.tabelasAdicionaisPorAliasFiltro != null) {
            StringBuffer addFrom = new StringBuffer();
            ite = parametros.tabelasAdicionaisPorAliasFiltro.entrySet().iterator();

            while(ite.hasNext()) {
                Map.Entry<?, ?> entry = (Map.Entry)ite.next();
                addFrom.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
            }

            addFrom.append(" \n");
            this.replaceInQuery("/*FROM.TABLES*/", addFrom.toString(), query);
        }

        this.adicionaFiltros(query, preparaPeriodos, consideraCarencia, filtros, parametros);
        return query;
    }

    /**
     * preparaPeriodos is searched by character: 49 is '1' (DTNEG), 50 is '2' (DHMOV), 51 is '3'
     * (DTVENC), 52 is '4' (DHBAIXA). Each present digit adds that date range.
     */
    private void adicionaFiltros(Query query, String preparaPeriodos, boolean consideraCarencia, Collection<String> filtros, Parametros parametros) throws Exception {
        if (preparaPeriodos.indexOf(49) >= 0) {
            this.preparaIntervalos(query, parametros.dtNegIni, parametros.dtNegFim, true, "FIN", "DTNEG", false, false, (String)null, (String)null, parametros);
        }

        if (preparaPeriodos.indexOf(50) >= 0) {
            this.preparaIntervalos(query, parametros.dhMovIni, parametros.dhMovFim, true, "FIN", "DHMOV", false, false, (String)null, (String)null, parametros);
        }

        // When "34" appear together and both the due and settlement start dates are given, the two
        // ranges are ORed: open titles must fall in the due window, and settled ones in the
        // settlement window. The result is one combined condition, AND (((due AND open)) OR
        // ((settled))), instead of two ANDed ranges.
        if (preparaPeriodos.indexOf("34") >= 0 && parametros.dtVencIni != null && parametros.dhBaixaIni != null) {
            this.preparaIntervalos(query, parametros.dtVencIni, parametros.dtVencFim, true, "FIN", "DTVENC", consideraCarencia, true, "((", "AND (FIN.DHBAIXA IS NULL /* MUDAR BAIXA FUTURA PENDENTE */) )", parametros);
            this.preparaIntervalos(query, parametros.dhBaixaIni, parametros.dhBaixaFim, false, "FIN", "DHBAIXA", false, true, "(", "/* MUDAR BAIXA FUTURA BAIXADO */ ) )", parametros);
        } else {
            if (preparaPeriodos.indexOf(51) >= 0) {
                this.preparaIntervalos(query, parametros.dtVencIni, parametros.dtVencFim, true, "FIN", "DTVENC", consideraCarencia, false, (String)null, (String)null, parametros);
            }

            if (preparaPeriodos.indexOf(52) >= 0) {
                this.preparaIntervalos(query, parametros.dhBaixaIni, parametros.dhBaixaFim, true, "FIN", "DHBAIXA", false, false, (String)null, (String)null, parametros);
            }
        }

        Iterator<String> filtroIterator = filtros.iterator();

        while(filtroIterator.hasNext()) {
            String filtro = filtroIterator.next();
            query.select.append(" AND ").append(" (").append(filtro).append(") ");
        }

        // The compiled user filter is added to personalizedFilter and then copied onto the end of
        // select.
        this.adicionaFiltroQuery(parametros, query);
        query.select.append(" ").append(query.personalizedFilter.toString());
        // When the text refers to apportionment columns, the nature, project and cost center
        // columns are switched from FIN to RAT, so grouping follows the apportionment split.
        if (query.select.indexOf("RAT.COD") >= 0) {
            this.replaceInQuery("FIN.CODNAT", "RAT.CODNAT", query);
            this.replaceInQuery("FIN.CODPROJ", "RAT.CODPROJ", query);
            this.replaceInQuery("FIN.CODCENCUS", "RAT.CODCENCUS", query);
        }

    }

    /**
     * Does nothing when both bounds are null. parDuplo wraps the condition in the given opening
     * and closing text, and Float wrapping is applied only when both consideraCarencia and
     * chkCarencia are true.
     */
    private void preparaIntervalos(Query query, Timestamp dtIni, Timestamp dtFim, boolean useWhereAnd, String apelidoTabela, String nomeCampoTabela, boolean consideraCarencia, boolean parDuplo, String parInicial, String parFinal, Parametros parametros) throws Exception {
        if (dtIni != null || dtFim != null) {
            String strAux = this.montaCondicaoData(query, dtIni, dtFim, apelidoTabela, nomeCampoTabela);
            if (StringUtils.getEmptyAsNull(strAux) != null && parDuplo) {
                strAux = parInicial + " " + strAux + " " + parFinal;
            }

            if (consideraCarencia && parametros.chkCarencia) {
                String strAux2 = strAux;
                strAux = this.montaCarencia(strAux2);
            }

            if (useWhereAnd) {
                query.select.append(" AND ").append("(").append(strAux).append(")");
            } else {
                query.select.append(" OR ").append("(").append(strAux).append(")");
            }

        }
    }

    /**
     * Has effect only when processaFiltros produced WHERE text. The positional values are added in
     * order, matching the '?' markers of that text.
     */
    private void adicionaFiltroQuery(Parametros parametros, Query query) {
        if (parametros.whereFiltro != null) {
            query.personalizedFilter.append(" AND ").append(" (").append(parametros.whereFiltro).append(")");
            if (parametros.parametrosFiltro != null) {
                for (Object param : parametros.parametrosFiltro) {
                    query.filterParams.add(param);
                }
            }
        }

    }

    /**
     * Sums the opening balance of all selected accounts at data. For each account it takes the
     * latest TGFSBC snapshot at or before data, adds movements from that snapshot to the end of
     * the previous day, and converts to the target currency. For example, SALDOREAL 1000 plus 250
     * of movements gives 1250; at a source price of 2 this gives 2500.00, and at a target price of
     * 5 it gives 500.0000.
     */
    private BigDecimal getSaldoAnterior(JdbcWrapper jdbc, Timestamp data, Parametros params) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT SBC.SALDOREAL, SBC.REFERENCIA, SBC.CODCTABCOINT, CTA.CODMOEDA ");
        sql.appendSql("FROM  TGFSBC SBC, TSICTA CTA ");
        sql.appendSql("WHERE SBC.REFERENCIA = (SELECT MAX(REFERENCIA) ");
        sql.appendSql("FROM TGFSBC T2 ");
        sql.appendSql("WHERE T2.CODCTABCOINT   = SBC.CODCTABCOINT ");
        sql.appendSql("AND T2.REFERENCIA    <= :DTREF) ");
        sql.appendSql("AND SBC.CODCTABCOINT = CTA.CODCTABCOINT ");
        sql.appendSql("\tAND (" + SQLUtils.buildINClauseByValues("SBC.CODCTABCOINT", params.listaContas) + ")");
        sql.setNamedParameter("DTREF", data);
        ResultSet rset = sql.executeQuery();
        BigDecimal saldoBco = BigDecimal.ZERO;
        BigDecimal currentSaldoReal = null;
        double currentMoeda = 0.0D;
        NativeSql queSaldoDiasReal = new NativeSql(jdbc);
        queSaldoDiasReal.appendSql("SELECT SUM(T7.VLRLANC * T7.RECDESP) AS VALOR ");
        queSaldoDiasReal.appendSql("FROM TGFMBC T7 ");
        queSaldoDiasReal.appendSql("WHERE T7.CODCTABCOINT =  :CODCTABCOINT ");
        queSaldoDiasReal.appendSql("AND T7.DTLANC     >= :REFERENCIA ");
        queSaldoDiasReal.appendSql("AND T7.DTLANC     < :DTREF ");
        queSaldoDiasReal.setReuseStatements(true);

        while(rset.next()) {
            queSaldoDiasReal.setNamedParameter("CODCTABCOINT", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODCTABCOINT")));
            queSaldoDiasReal.setNamedParameter("REFERENCIA", rset.getTimestamp("REFERENCIA"));
            // The upper bound is the end of the day before data, so movements on data itself are
            // left to the cube rows.
            queSaldoDiasReal.setNamedParameter("DTREF", new Timestamp(TimeUtils.getDayEnd((new Timestamp(TimeUtils.add(data.getTime(), -1, 5))).getTime())));
            ResultSet rsetSaldoDiasReal = queSaldoDiasReal.executeQuery();
            double saldoDiaReal = 0.0D;
            if (rsetSaldoDiasReal.next()) {
                saldoDiaReal = rsetSaldoDiasReal.getDouble("VALOR");
            }

            rsetSaldoDiasReal.close();
            // Passes through double, so the sum carries floating-point precision before any
            // rounding below.
            currentSaldoReal = new BigDecimal(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALDOREAL")).doubleValue() + saldoDiaReal);
            // Conversion happens only for a non-zero balance in a currency other than codMoedaAux.
            // The date is dtConvMoeda when convMoeda is 3, and the snapshot REFERENCIA otherwise.
            if (currentSaldoReal.signum() != 0 && BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODMOEDA")).intValue() != params.codMoedaAux) {
                Timestamp datAuxMoeda = null;
                if (params.convMoeda == 3) {
                    datAuxMoeda = new Timestamp(TimeUtils.clearTime(params.dtConvMoeda.getTime()));
                } else {
                    datAuxMoeda = new Timestamp(TimeUtils.clearTime(rset.getTimestamp("REFERENCIA").getTime()));
                }

                if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODMOEDA")).intValue() != 0) {
                    currentMoeda = this.utils.precoMoeda2(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODMOEDA")).intValue(), datAuxMoeda, params.fProcMoeda, params.fProcMoedaInexistente);
                    if (currentMoeda != 0.0D) {
                        currentSaldoReal = BigDecimalUtil.getRounded(currentSaldoReal.multiply(BigDecimal.valueOf(currentMoeda)), 2);
                    }
                }

                if (params.codMoedaAux != 0) {
                    currentMoeda = this.utils.precoMoeda2(params.codMoedaAux, datAuxMoeda, params.fProcMoeda, params.fProcMoedaInexistente);
                    RelatoriosGerenciaisUtil.verificaValorMoeda(currentMoeda, params.codMoedaAux, datAuxMoeda);
                    currentSaldoReal = BigDecimalUtil.getRounded(currentSaldoReal.doubleValue() / currentMoeda, 4);
                }
            }

            saldoBco = saldoBco.add(currentSaldoReal);
        }

        rset.close();
        NativeSql.releaseResources(sql);
        NativeSql.releaseResources(queSaldoDiasReal);
        return saldoBco;
    }

    /**
     * For each non-zero code in the special-nature grid, copies an already built statement, forces
     * the nature to that code and replaces the value with the matching special field. Codes whose
     * type is not selected (receitas or despesas) produce no statement.
     */
    private Collection<NativeSql> arrumarNaturezaEspecial(NativeSql nativeSql, Query queRes, Parametros params, JdbcWrapper jdbcWrapper) throws Exception {
        Query queryNaturezaEspecial = new Query();
        queryNaturezaEspecial.select = new StringBuffer(nativeSql.getSqlBuf().toString());
        queryNaturezaEspecial.orderBy = new StringBuffer();
        queryNaturezaEspecial.personalizedFilter = new StringBuffer();
        Collection<NativeSql> sqls = new ArrayList();

        for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 14; ++j) {
                // Each variant restarts from the original text, so replacements from one code do
                // not leak into the next.
                if (params.valoresNaturezasEspeciais[i][j] != 0) {
                    NativeSql sql = new NativeSql(jdbcWrapper);
                    queryNaturezaEspecial.select = new StringBuffer(nativeSql.getSqlBuf().toString());
                    // The nature column becomes a literal code. The NVL and ISNULL forms are
                    // replaced for the dialect in use, so a coalesced expression also collapses to
                    // the literal.
                    this.replaceInQuery("FIN.CODNAT", params.valoresNaturezasEspeciais[i][j] + "", queryNaturezaEspecial);
                    this.replaceInQuery("RAT.CODNAT", params.valoresNaturezasEspeciais[i][j] + "", queryNaturezaEspecial);
                    if (this.dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
                        this.replaceInQuery("NVL(RAT.CODNAT, FIN.CODNAT)", "" + params.valoresNaturezasEspeciais[i][j], queryNaturezaEspecial);
                    } else {
                        this.replaceInQuery("ISNULL(RAT.CODNAT, FIN.CODNAT)", "" + params.valoresNaturezasEspeciais[i][j], queryNaturezaEspecial);
                    }

                    String campoNaturezaEspecial = ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS_REL_MATRICIAL[j];
                    // Keys found inside "JURO-MULTA-DESPCART-VARCAMB-VENDOR" keep the field's
                    // sign. All others are negated, and a "FIN.RECDESP * 1" factor is flipped to
                    // -1.
                    if ("JURO-MULTA-DESPCART-VARCAMB-VENDOR".indexOf(ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[j]) >= 0) {
                        this.replaceInQuery("FIN.VLRDESDOB", campoNaturezaEspecial, queryNaturezaEspecial);
                        this.replaceInQuery("FIN.VLRLIQUIDO", campoNaturezaEspecial, queryNaturezaEspecial);
                    } else {
                        this.replaceInQuery("FIN.RECDESP * 1", "FIN.RECDESP * -1", queryNaturezaEspecial);
                        this.replaceInQuery("FIN.VLRDESDOB", campoNaturezaEspecial + " * -1", queryNaturezaEspecial);
                        this.replaceInQuery("FIN.VLRLIQUIDO", campoNaturezaEspecial + " * -1", queryNaturezaEspecial);
                    }

                    String strAux = null;
                    if (ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i].equals("NATREC") && params.chkReceitas) {
                        strAux = "1";
                    } else if (ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i].equals("NATDESP") && params.chkDespesas) {
                        strAux = "-1";
                    }

                    if (strAux != null) {
                        strAux = "AND " + campoNaturezaEspecial + " <> 0 AND FIN.RECDESP = " + strAux;
                        if (!ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS_AND[j].equals("")) {
                            strAux = strAux + " AND  " + ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS_AND[j];
                        }

                        this.replaceInQuery("/*NATUREZA ESPECIAL*/", strAux, queryNaturezaEspecial);
                        // Matching "GFFIN FIN" catches both TGFFIN and VGFFIN, adding the TGFIMF
                        // join whichever source the text uses.
                        if (queryNaturezaEspecial.select.indexOf("IMF.") >= 0) {
                            this.replaceInQuery("GFFIN FIN", "GFFIN FIN, TGFIMF IMF", queryNaturezaEspecial);
                        }

                        sql.appendSql(queryNaturezaEspecial.select.toString());
                        // Parameters are always taken from queRes, the queRes1 Query passed in by
                        // buildQuerys, whichever statement the variant was copied from.
                        Iterator<Map.Entry<String, Object>> paramIterator = queRes.namedParameters.entrySet().iterator();

                        while(paramIterator.hasNext()) {
                            Map.Entry<String, Object> entry = paramIterator.next();
                            sql.setNamedParameter((String)entry.getKey(), entry.getValue());
                        }

                        sql.addParameter(queRes.filterParams);
                        sqls.add(sql);
                    }
                }
            }
        }

        return sqls;
    }

    /**
     * Moves each ORDER BY and GROUP BY line, from the keyword to the end of its line, out of the
     * buffer into a new one. After each removal the matcher is rebuilt, because the buffer it
     * scanned has changed.
     */
    private StringBuffer extrairOrdem(StringBuffer query) {
        Pattern pattern = Pattern.compile("(ORDER BY.*|GROUP BY.*)");
        Matcher groupMatcher = pattern.matcher(query);

        String group;
        StringBuffer groupBuffer;
        for(groupBuffer = new StringBuffer(); groupMatcher.find(); groupMatcher = pattern.matcher(query)) {
            group = groupMatcher.group();
            groupBuffer.append(group).append("\n");
            StringUtils.replaceString(group, "", query, false);
        }

        return groupBuffer;
    }

    /**
     * Created lazily on first use. SimpleDateFormat is mutable, so this single instance belongs to
     * this helper.
     */
    private SimpleDateFormat getDateFormatDT() {
        if (this.sdfDT == null) {
            this.sdfDT = new SimpleDateFormat("dd/MM/yyyy");
        }

        return this.sdfDT;
    }

    /**
     * Loads a template next to this class and splits its ORDER BY and GROUP BY lines into orderBy.
     * replaceInQuery later edits select, orderBy and personalizedFilter together.
     */
    private Query loadQuery(String resourcePath) throws Exception {
        InputStream inStream = this.getClass().getResourceAsStream(resourcePath);
        if (inStream == null) {
            throw new IllegalArgumentException("Arquivo de SQL não encontrado: " + this.getClass().getName() + " -> " + resourcePath);
        } else {
            byte[] buf = new byte[1024];
            StringBuffer sqlBuf = new StringBuffer();

            int readen;
            while((readen = inStream.read(buf)) > 0) {
                // ISO-8859-1 maps every byte to one character, so decoding 1024-byte chunks
                // separately cannot split a character.
                sqlBuf.append(new String(buf, 0, readen, "ISO-8859-1"));
            }

            inStream.close();

            Query query = new Query();
            query.select = sqlBuf;
            query.orderBy = this.extrairOrdem(query.select);
            query.personalizedFilter = new StringBuffer();
            return query;
        }
    }

    /**
     * Rewrites each "(FIN.D... )" term that has a named parameter through trabalhaMontaCarencia.
     * For example, on dialect 0 "(FIN.DTVENC >= :DTVENCINI ) AND ..." becomes "(
     * DECODE(FIN.RECDESP,1,NVL(TIT.CARENCIA,0),0) + FIN.DTVENC >= :DTVENCINI ) AND ...".
     */
    private String montaCarencia(String condicaoEnviada) throws Exception {
        String montagem = "";

        while(condicaoEnviada.indexOf("FIN.D") >= 0 && condicaoEnviada.indexOf(58) >= 0) {
            int posParE = 0;

            // Walks left from "FIN.D" to the nearest '('. posParE ends one past it, so the
            // parenthesis stays in the prefix.
            for(int i = condicaoEnviada.indexOf("FIN.D"); condicaoEnviada.charAt(i) != '('; --i) {
                posParE = i;
            }

            int posParD = posParE;

            int j;
            // Walks right to the first ')'. posParD is the last character inside, and j points at
            // the ')', which is dropped because trabalhaMontaCarencia adds its own closing
            // parenthesis.
            for(j = posParE; condicaoEnviada.charAt(j) != ')'; ++j) {
                posParD = j;
            }

            montagem = montagem + condicaoEnviada.substring(0, posParE) + this.trabalhaMontaCarencia(condicaoEnviada.substring(posParE, posParD + 1));
            if (j + 1 < condicaoEnviada.length()) {
                condicaoEnviada = condicaoEnviada.substring(j + 1, condicaoEnviada.length());
            }
        }

        return montagem + condicaoEnviada;
    }

    /**
     * For example, FIN, DTNEG and both bounds give "(FIN.DTNEG >= :DTNEGINI )  AND (FIN.DTNEG <=
     * :DTNEGFIM ) ", and DTNEGINI and DTNEGFIM are registered in query.namedParameters. validaData
     * ensures callers supply both bounds or neither.
     */
    private String montaCondicaoData(Query query, Timestamp dtIni, Timestamp dtFim, String tabela, String campo) {
        String strCampo;
        if (StringUtils.getEmptyAsNull(tabela) != null) {
            strCampo = "(" + tabela + "." + campo + " ";
        } else {
            strCampo = "(" + campo + " ";
        }

        String strConeccao = "";
        String paramName;
        if (dtIni != null) {
            paramName = campo + "INI";
            strConeccao = strCampo + ">= :" + paramName + " ) ";
            strConeccao = strConeccao + " AND ";
            if (query != null) {
                query.namedParameters.put(paramName, dtIni);
            }
        }

        if (dtFim != null) {
            paramName = campo + "FIM";
            strConeccao = strConeccao + strCampo + "<= :" + paramName + " ) ";
            if (query != null) {
                query.namedParameters.put(paramName, dtFim);
            }
        }

        return strConeccao;
    }

    /**
     * Applies the same replacement to all three buffers, so the split-off ORDER/GROUP lines stay
     * consistent with the select text.
     */
    private void replaceInQuery(String search, String replace, Query query) {
        StringUtils.replaceString(search, replace, query.select, true);
        StringUtils.replaceString(search, replace, query.orderBy, true);
        StringUtils.replaceString(search, replace, query.personalizedFilter, true);
    }

    /**
     * Probes VGFFIN by selecting VLRHABITUAL with NUFIN = 0. Any exception, such as an unknown
     * column, counts as "absent", and the statement is released in both cases.
     */
    private boolean temVlrHabitual(JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql queTemVlrHabitual = null;

        boolean temVlrHabitual;
        try {
            queTemVlrHabitual = new NativeSql(jdbcWrapper);
            queTemVlrHabitual.appendSql("SELECT VLRHABITUAL FROM VGFFIN WHERE NUFIN = 0");
            queTemVlrHabitual.executeQuery();
            temVlrHabitual = true;
        } catch (Exception ignored) {
            temVlrHabitual = false;
        } finally {
            NativeSql.releaseResources(queTemVlrHabitual);
        }

        return temVlrHabitual;
    }

    /**
     * Adds the title type's grace days to a date term for receivables only (RECDESP 1); other
     * titles add 0. On the non-zero dialect, "FIN.DTVENC >= :DTVENCINI " gives
     * "DATEADD(day,CASE...END,FIN.DTVENC)>= :DTVENCINI )": the scan from "= :" back to the space
     * splits the column from the operator.
     */
    private String trabalhaMontaCarencia(String enviada) throws Exception {
        int posBuraco;
        if (this.dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
            return " DECODE(FIN.RECDESP,1,NVL(TIT.CARENCIA,0),0) + " + enviada + ")";
        } else {
            posBuraco = enviada.indexOf("= :");
            if (posBuraco < 0) {
                return " DATEADD(day,CASE WHEN FIN.RECDESP = 1 THEN isnull(TIT.CARENCIA,0) ELSE 0 END," + enviada + "))";
            } else {
                for(; posBuraco >= 0 && enviada.charAt(posBuraco) != ' '; --posBuraco) {
                    ;
                }

                return " DATEADD(day,CASE WHEN FIN.RECDESP = 1 THEN isnull(TIT.CARENCIA,0) ELSE 0 END," + enviada.substring(0, posBuraco) + ")" + enviada.substring(posBuraco + 1, enviada.length()) + ")";
            }
        }
    }

    /**
     * Null on both sides is accepted as "no range". One side null, or a start later than the end,
     * throws with nomeData in the message.
     */
    private void validaData(Timestamp dataIni, Timestamp dataFim, String nomeData) throws Exception {
        if (dataIni != null || dataFim != null) {
            if (dataIni == null || dataFim == null) {
                throw new Exception("O período completo " + nomeData + " deve ser informado.");
            }

            if (dataIni.getTime() > dataFim.getTime()) {
                throw new Exception("A data inicial " + nomeData + " deve menor ou igual à data final.");
            }
        }

    }

    /**
     * Compiles the user expression against the Financeiro DAO. It stores the extra tables, the
     * WHERE text with table names replaced by aliases, and the finder's positional values. When
     * chkPendentes is set, the WHERE text is first checked with validaCamposNaView.
     */
    private void processaFiltros(Parametros parametros) throws Exception {
        if (parametros.expressaoFiltro != null) {
            Criteria criteria = new Criteria();
            Collection<Object> filterExpParams = new ArrayList();

            if (parametros.parametrosFiltro != null && parametros.parametrosFiltro.length > 0) {
                for (Object param : parametros.parametrosFiltro) {
                    filterExpParams.add(param);
                }

                if (parametros.expressaoFiltro != null) {
                    criteria.addTokenAnd((new StringBuffer()).append('(').append(parametros.expressaoFiltro).append(')').toString(), filterExpParams);
                }
            } else if (parametros.expressaoFiltro != null) {
                criteria.addTokenAnd((new StringBuffer()).append('(').append(parametros.expressaoFiltro).append(')').toString());
            }

            EntityDAO finDAO = null;
            finDAO = this.dwfEntityFacade.getDAOInstance("Financeiro");
            CriteriaCompiler criteriaCompiler = new CriteriaCompiler(finDAO, criteria.toString());
            criteriaCompiler.compile();
            FinderWrapper japeFinder = criteriaCompiler.buildFinder(criteria.getParams().toArray(), null);
            parametros.tabelasAdicionaisPorAliasFiltro = japeFinder.getAdditionalTables();
            if (parametros.chkPendentes) {
                this.utils.validaCamposNaView(japeFinder.getWhere());
            }

            StringBuffer filtroBuf;
            // An expression that compiles to an empty WHERE leaves whereFiltro null, so
            // adicionaFiltroQuery adds nothing.
            if (StringUtils.getEmptyAsNull(japeFinder.getWhere()) == null) {
                parametros.whereFiltro = null;
            } else {
                filtroBuf = new StringBuffer(japeFinder.getWhere());
                RelatoriosGerenciaisUtil.substituiTabelasPorApelidos(filtroBuf);
                parametros.whereFiltro = filtroBuf.toString();
            }

            parametros.parametrosFiltro = japeFinder.getValues();
        }

    }

    /**
     * Requires at least one of Receitas/Despesas and one of Real/Provisão before the four date
     * pairs are checked.
     */
    private void validaDatas(Parametros parametros) throws Exception {
        if (!parametros.chkReceitas && !parametros.chkDespesas) {
            throw new Exception("Receitas ou Despesas deve estar selecionado !");
        } else if (!parametros.chkReal && !parametros.chkProvisao) {
            throw new Exception("Real ou Provisão deve estar selecionado !");
        } else {
            this.validaData(parametros.dhBaixaIni, parametros.dhBaixaFim, "da baixa");
            this.validaData(parametros.dhMovIni, parametros.dhMovFim, "da movimentação");
            this.validaData(parametros.dtNegIni, parametros.dtNegFim, "da negociação");
            this.validaData(parametros.dtVencIni, parametros.dtVencFim, "do vencimento");
        }
    }

    /**
     * Options for one report run, filled by buildCubeParameters, with valoresNaturezasEspeciais
     * and dataGroupType added during montaCuboFluxoMatricial.
     */
    public static final class Parametros {
        public List<String> pksDsvFin;
        private List<BigDecimal> listaContas;
        /**
         * Alias-to-table map from the compiled filter; preparaSQL appends it to the FROM list.
         */
        private Map tabelasAdicionaisPorAliasFiltro;
        private String expressaoFiltro;
        private String whereFiltro;
        private Timestamp dhBaixaFim;
        private Timestamp dhBaixaIni;
        private Timestamp dhMovFim;
        private Timestamp dhMovIni;
        private Timestamp dtConvMoeda;
        private Timestamp dtNegFim;
        private Timestamp dtNegIni;
        private Timestamp dtVencFim;
        private Timestamp dtVencIni;
        /**
         * Holds the tuples parsed from the request until processaFiltros replaces them with the
         * compiled finder's values.
         */
        private Object[] parametrosFiltro;
        private boolean chkBaixados;
        private boolean chkCarencia;
        private boolean chkConsiderarBxFutARecPag;
        private boolean chkDespesas;
        private boolean chkImprimeValorLiquido;
        private boolean chkPendentes;
        private boolean chkProvisao;
        private boolean chkReal;
        private boolean chkReceitas;
        private boolean chkUsarAntecHabitual;
        private boolean chkConsiderarNaturezasEspeciais;
        private boolean chkGerarMovtoBco;
        private int codMoedaAux;
        private int convMoeda;
        private int fProcMoeda;
        private int fProcMoedaInexistente;
        /**
         * 0 and 1 mean daily, while 2 to 5 select week, month, quarter or year in
         * buildGroupDataQuery.
         */
        private int periodo;
        /**
         * Special nature codes indexed [tipo][chave]; 0 marks an unconfigured entry.
         */
        private int[][] valoresNaturezasEspeciais;
        /**
         * Single-letter grouping code (D, W, M, Q or Y) returned in the cube map.
         */
        private String dataGroupType;

    }

    /**
     * SQL text being edited: select holds the main text, orderBy the lines split off by
     * extrairOrdem, and personalizedFilter the user filter. namedParameters bind ":NAME" markers,
     * and filterParams bind positional markers in order.
     */
    private static final class Query {
        private Collection<Object> filterParams;
        private Map<String, Object> namedParameters = new HashMap();
        private StringBuffer orderBy;
        private StringBuffer personalizedFilter;
        private StringBuffer select;

        public Query() {
            this.filterParams = new ArrayList();
        }

        /**
         * Appends a line to select, creating the buffer on first use and putting a newline before
         * every line after the first.
         */
        public void addLine(String line) {
            if (this.select == null) {
                this.select = new StringBuffer();
            }

            if (this.select.length() > 0) {
                this.select.append("\n");
            }

            this.select.append(line);
        }
    }
}
