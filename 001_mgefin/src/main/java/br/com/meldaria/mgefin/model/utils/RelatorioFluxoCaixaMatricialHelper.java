/*
 * Produces the data for a matrix cash-flow report. Parameters from a request map become a
 * Parametros object, and SQL templates loaded from class resources are patched by text
 * substitution; their union fills a cube table keyed by CODNAT, CODCENCUS, CODPROJ and DATA.
 * Balance rows with codes -1, and optionally bank-movement rows with codes 0, go into the same
 * table, which is then read grouped by the chosen period into row maps plus column metadata.
 * buildCubeParameters must run first on an instance, because it sets the user code and the
 * currency helper that later steps use. Per-run state (templates, collected parameters, truncation
 * expression, cube table name, reusable statements, description cache) lives in fields, and
 * montaCuboFluxoMatricial fills and reads the cube under one distributed lock.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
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

import org.jdom.Element;

public class RelatorioFluxoCaixaMatricialHelper {

	/**
	 * Keys into querysPorNome for the three detail templates and the consolidated-table template;
	 * the first three are used when Parametros.tabelaConsolidacao is null, the last one otherwise.
	 */
	private final static String QUERY_FLUXO_MATRICIAL_RES1 = "queRes1";
    private final static String QUERY_FLUXO_MATRICIAL_RES2 = "queRes2";
    private final static String QUERY_FLUXO_MATRICIAL_RES3 = "queRes3";
    private final static String QUERY_FLUXO_MATRICIAL_CONS = "queResCons";
    
	public final static String CONFIG_CONSOLIDACAO_FCM = "br.com.meldaria.fin.fluxo.caixa.matricial.config.consolidacao.fcm";
	
    /**
     * Source of the dialect number tested throughout (0 and 1 select different SQL syntax) and of
     * entity and parameter lookups by primary key.
     */
    private EntityFacade dwfEntityFacade;

    /**
     * Templates by key; inicializaQueries replaces all four at the start of each
     * montaCuboFluxoMatricial call, so substitutions made by replaceInQuery during one run do not
     * leak into the next.
     */
    private Map<String, Query> querysPorNome;

    /**
     * Every named parameter collected by buildSql and addCertificacao, so the UNION ALL statement
     * in montaTabelaCuboTemporaria can bind all of them at once; a name put by two queries keeps
     * the last value.
     */
    private Map<String, Object> queResNamedParameters;

    /**
     * Created in buildCubeParameters and null until then; supplies currency rates and conversions
     * to the cube-filling and balance steps.
     */
    private RelatoriosGerenciaisUtil utils;

    /**
     * Created lazily by getDateFormatDT; parses the dd/MM/yyyy strings of the request.
     */
    private SimpleDateFormat sdfDT = null;

    /**
     * User passed to the certification rule builder in addCertificacao; set by
     * buildCubeParameters.
     */
    private BigDecimal codUsu;

    /**
     * Find, insert and update statements on the cube table, built by
     * inicializaQuerysTabelaTemporaria once tabelaCubo is known and released in the finally block
     * of montaCuboFluxoMatricial.
     */
    private NativeSql queFindTempCubo;
    private NativeSql queInsertTempCubo;
    private NativeSql queUpdateTempCubo;
    
    /**
     * SQL expression that truncates the cube's DATA column to the chosen period, set by
     * buildGroupDataQuery and pasted into both GROUP BY queries that read the cube.
     */
    private String truncData;

    /**
     * Counter behind the generated parameter names _P1, _P2 and so on; it is never reset, so names
     * stay distinct across every query built by this instance.
     */
    private int countParams = 0;

    /**
     * Cube table name, #TGFCUB for connections of dialect 1 and TGFCUB otherwise, chosen in
     * montaTabelaCuboTemporaria.
     */
    private String tabelaCubo;

    /**
     * Gets the facade and empty maps; nothing else is ready until buildCubeParameters runs.
     */
    public RelatorioFluxoCaixaMatricialHelper() throws Exception {
        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        this.querysPorNome = new HashMap<String, RelatorioFluxoCaixaMatricialHelper.Query>();
        this.queResNamedParameters = new HashMap<String, Object>();
    }

    /**
     * Turns the request map into a Parametros: flags, dates parsed as dd/MM/yyyy at midnight,
     * account list, currency options, filter expression and consolidation table. Validation and
     * filter compilation run before returning, so the result is ready for montaCuboFluxoMatricial.
     */
    @SuppressWarnings("unchecked")
	public Parametros buildCubeParameters(Map<String, Object> params, BigDecimal codUsu, JdbcWrapper jdbcWrapper)
            throws Exception {

        Parametros parametros = new Parametros();

        // Must be set before processaFiltros, which calls utils.validaCamposNaView, and before any
        // currency conversion.
        utils = new RelatoriosGerenciaisUtil(jdbcWrapper);
        this.codUsu = codUsu;

        // Only the exact string S sets a flag; a missing key or any other value leaves it false.
        parametros.chkPendentes = "S".equals(params.get("chkPendentes"));
        parametros.chkCarencia = "S".equals(params.get("chkCarencia"));
        parametros.chkBaixados = "S".equals(params.get("chkBaixados"));
        parametros.chkReceitas = "S".equals(params.get("chkReceitas"));
        parametros.chkDespesas = "S".equals(params.get("chkDespesas"));
        parametros.chkAntecipacao = "S".equals(params.get("chkAntecipacao"));
        parametros.chkReal = "S".equals(params.get("chkReal"));
        parametros.chkProvisao = "S".equals(params.get("chkProvisao"));
        parametros.chkUsarAntecHabitual = "S".equals(params.get("chkUsarAntecHabitual"));
        parametros.chkConsiderarBxFutARecPag = "S".equals(params.get("chkConsiderarBxFutARecPag"));
        parametros.chkImprimeValorLiquido = "S".equals(params.get("chkImprimeValorLiquido"));
        parametros.chkConsiderarNaturezasEspeciais = "S".equals(params.get("chkConsiderarNaturezasEspeciais"));
        parametros.chkGerarMovtoBco = "S".equals(params.get("chkGerarMovtoBco"));
        parametros.chkFiltrarMBCPelasContas = "S".equals(params.get("chkFiltrarMBCPelasContas"));
        parametros.chkMostrarTodosNiveis = "S".equals(params.get("chkMostrarTodosNiveis"));

        // Null when the key is absent or holds the blank input mask "  /  /    "; otherwise the
        // typed day at midnight, used when convMoeda is 3.
        parametros.dtConvMoeda = (params.get("dataConvMoeda") != null ? ((((String) params.get("dataConvMoeda")).equals("  /  /    ") == true) ? null
                        : new Timestamp(getDateFormatDT().parse((String) params.get("dataConvMoeda")).getTime()))
                : null);

        // Absent keys give 0; codMoeda 0 means no target currency, which in
        // montaTabelaCuboTemporaria allows the single INSERT ... SELECT path. A non-numeric value
        // throws NumberFormatException.
        parametros.convMoeda = (params.get("convMoeda") == null ? 0
                : Integer.parseInt((String) params.get("convMoeda")));
        parametros.codMoedaAux = (StringUtils.getEmptyAsNull((String) params.get("codMoeda")) == null ? 0
                : Integer.parseInt((String) params.get("codMoeda")));
        // periodo picks the grouping in buildGroupDataQuery (0 or 1 give D, 2 W, 3 M, 4 Q, 5 Y),
        // and 0 also gives a single opening-balance row in montaSaldoCubo.
        parametros.periodo = (params.get("tipoPeriodo") == null ? 0
                : Integer.parseInt((String) params.get("tipoPeriodo")));

        // toString is called on each of these values, so the keys perBaixaI/F, perNotaI/F,
        // perMovimentoI/F and perVencimentoI/F must be in the map; empty text gives no bound.
        parametros.dhBaixaIni = (StringUtils.getEmptyAsNull(params.get("perBaixaI").toString()) == null ? null
                : new Timestamp(getDateFormatDT().parse((String) params.get("perBaixaI")).getTime()));
        parametros.dhBaixaFim = (StringUtils.getEmptyAsNull(params.get("perBaixaF").toString()) == null ? null
                : new Timestamp(getDateFormatDT().parse((String) params.get("perBaixaF")).getTime()));

        parametros.dtNegIni = (StringUtils.getEmptyAsNull(params.get("perNotaI").toString()) == null ? null
                : new Timestamp(getDateFormatDT().parse((String) params.get("perNotaI")).getTime()));
        parametros.dtNegFim = (StringUtils.getEmptyAsNull(params.get("perNotaF").toString()) == null ? null
                : new Timestamp(getDateFormatDT().parse((String) params.get("perNotaF")).getTime()));

        parametros.dhMovIni = (StringUtils.getEmptyAsNull(params.get("perMovimentoI").toString()) == null ? null
                : new Timestamp(getDateFormatDT().parse((String) params.get("perMovimentoI")).getTime()));
        parametros.dhMovFim = (StringUtils.getEmptyAsNull(params.get("perMovimentoF").toString()) == null ? null
                : new Timestamp(getDateFormatDT().parse((String) params.get("perMovimentoF")).getTime()));

        parametros.dtVencIni = (StringUtils.getEmptyAsNull(params.get("perVencimentoI").toString()) == null ? null
                : new Timestamp(getDateFormatDT().parse((String) params.get("perVencimentoI")).getTime()));
        parametros.dtVencFim = (StringUtils.getEmptyAsNull(params.get("perVencimentoF").toString()) == null ? null
                : new Timestamp(getDateFormatDT().parse((String) params.get("perVencimentoF")).getTime()));

        parametros.listaContas = new ArrayList<BigDecimal>();
        // At least one account is required; "3,7" becomes [3, 7]. An empty string raises
        // FIN_E00197.
        if (StringUtils.getEmptyAsNull(params.get("ctas").toString()) == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00197", new Exception("Para imprimir saldos, pelo menos uma conta deve estar selecionada !"));
        } else {
            String[] contas = params.get("ctas").toString().split(",");
            for (int i = 0; i < contas.length; i++) {
                parametros.listaContas.add(BigDecimalUtil.valueOf(contas[i]));
            }
        }

        // System parameters that are absent or null count as 0; both are passed unchanged to every
        // rate lookup.
        parametros.fProcMoeda = BigDecimalUtil
                .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
        parametros.fProcMoedaInexistente = BigDecimalUtil
                .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda.inexistente"))
                .intValue();

        // Rejects a run with neither receitas nor despesas, or neither real nor provision, and any
        // date range given on one side only or reversed.
        validaDatas(parametros);

        parametros.expressaoFiltro = (StringUtils
                .getEmptyAsNull((String) params.get("expressaoFiltro")) == null ? null
                : (String) params.get("expressaoFiltro"));
        // Format is type,value pairs separated by ';': "I,10;S,abc" gives [BigDecimal 10, "abc"].
        // Types I, F and T give BigDecimal, S a string, D and H a timestamp; anything else raises
        // FIN_E00198. processaFiltros later replaces this array with the values returned by the
        // compiled finder.
        if (params.containsKey("parametrosFiltro")) {
            String[] paramsStr = ((String) params.get("parametrosFiltro")).split(";");
            parametros.parametrosFiltro = new Object[paramsStr.length];
            int paramIndex = 0;
            for (String paramTuple : paramsStr) {
                String[] paramStr = paramTuple.split(",");
                String type = paramStr[0];
                String valueStr = paramStr[1];
                Object value = null;
                if ("I-F-T".indexOf(type) > -1) {
                    value = new BigDecimal(valueStr);
                } else if ("S".indexOf(type) > -1) {
                    value = valueStr;
                } else if ("D-H".indexOf(type) > -1) {
                    value = TimeUtils.buildTimestamp(valueStr);
                } else {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00198", new Exception("Tipo de dado desconhecido: " + type));
                }

                parametros.parametrosFiltro[paramIndex] = value;
                paramIndex++;
            }
        }

        //Recupera o parametro de configuracão da consolidacão do fluxo de caixa matricial
		Element configElem = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, CONFIG_CONSOLIDACAO_FCM);
		// Without the config element tabelaConsolidacao stays null and buildQuerys uses the three
		// detail templates.
		if (configElem != null) {
			parametros.tabelaConsolidacao = XMLUtils.getAttributeAsString(configElem, "NOMETAB");
		}
		
        // Compiles expressaoFiltro, so it needs utils set above.
        processaFiltros(parametros);

        return parametros;
    }

    /**
     * Runs one report: reloads and patches the templates, reads the special natureza codes and
     * fixes the date truncation. Then, under the lock, it fills the cube, adds bank totals when
     * both chkBaixados and chkGerarMovtoBco are set, adds balance rows and reads the result. The
     * lock is released and the three reusable cube statements are freed even when a step throws.
     * Returns the map built by montaCubo.
     */
    public Map<String, Object> montaCuboFluxoMatricial(final Parametros parametros, final JdbcWrapper jdbcWrapper, JapeSession.SessionHandle hnd) throws Exception {

        // chkCarencia and chkUsarAntecHabitual both rewrite FIN.DTVENC in buildQuerys, so the pair
        // is refused with FIN_E00199.
        if (parametros.chkCarencia && parametros.chkUsarAntecHabitual) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00199", new Exception(
                    "A escolha de \"Usar Antecipa\u00e7\u00e3o/Atraso habitual de pagto do Cad.Parceiro?\" \u00e9 permitida somente quando a op\u00e7\u00e3o \"Considerar Float\" estiver desmarcada."));
        }

        inicializaQueries();
        if (verificaPorCampoAD_VALOR(jdbcWrapper)) {
            replaceInQuery("/* TEMRATADVALOR", "", this.querysPorNome.get(QUERY_FLUXO_MATRICIAL_RES2));
            replaceInQuery("TEMRATADVALOR */", "", this.querysPorNome.get(QUERY_FLUXO_MATRICIAL_RES2));

            replaceInQuery("/* TEMRATADVALOR", "", this.querysPorNome.get(QUERY_FLUXO_MATRICIAL_RES3));
            replaceInQuery("TEMRATADVALOR */", "", this.querysPorNome.get(QUERY_FLUXO_MATRICIAL_RES3));
        }

        if (parametros.chkAntecipacao) {
            replaceInQuery("/*ANTECIPACAO*/", " AND NOT EXISTS  ( SELECT 1 FROM TGFANB ANB WHERE FIN.NUFIN = ANB.NUFINTITORI)"
                    + " AND NOT EXISTS  ( SELECT 1 FROM TGFANB ANB WHERE FIN.NUFIN = ANB.NUFINTITOBR)  ", this.querysPorNome.get(QUERY_FLUXO_MATRICIAL_RES1));
            replaceInQuery("/*ANTECIPACAO*/", " AND NOT EXISTS  ( SELECT 1 FROM TGFANB ANB WHERE FIN.NUFIN = ANB.NUFINTITORI)"
                    + " AND NOT EXISTS  ( SELECT 1 FROM TGFANB ANB WHERE FIN.NUFIN = ANB.NUFINTITOBR)  ", this.querysPorNome.get(QUERY_FLUXO_MATRICIAL_RES2));
            replaceInQuery("/*ANTECIPACAO*/", " AND NOT EXISTS  ( SELECT 1 FROM TGFANB ANB WHERE FIN.NUFIN = ANB.NUFINTITORI)"
                    + " AND NOT EXISTS  ( SELECT 1 FROM TGFANB ANB WHERE FIN.NUFIN = ANB.NUFINTITOBR)  ", this.querysPorNome.get(QUERY_FLUXO_MATRICIAL_RES3));
        }

        // Must precede buildQuerys, which reads valoresNaturezasEspeciais.
        iniciarNaturezasEspeciais(parametros);

        validaDatas(parametros);

        // Sets truncData, which montaSaldoCubo and montaCubo concatenate into their SQL.
        buildGroupDataQuery(parametros);

        ResourceLock.LockHandle lockHandle = null;

        try {

            // Every run uses the same lock name, so runs wait for each other while the cube table
            // is emptied, filled and read.
            lockHandle = ResourceLock.getDistributedLock("br.com.meldaria.mge.RelatorioFluxoCaixaMatricial");
            montaTabelaCuboTemporaria(jdbcWrapper, parametros);

            if (parametros.chkBaixados && parametros.chkGerarMovtoBco) {
                totalizarMovBancario(jdbcWrapper, parametros);
            }

            // Must follow the fills: the balance rows are computed from the totals already in the
            // cube.
            montaSaldoCubo(jdbcWrapper, parametros);

            return montaCubo(jdbcWrapper, parametros);

        } finally {

            if (lockHandle != null) {
                lockHandle.release();
            }

            NativeSql.releaseResources(queFindTempCubo);
            NativeSql.releaseResources(queInsertTempCubo);
            NativeSql.releaseResources(queUpdateTempCubo);

        }
    }

    /**
     * Builds, without running it, one SQL text for a consolidation table: the three consolidation
     * templates plus the special natureza variants of each, joined with UNION ALL. The local
     * Parametros enables receitas and despesas and fills parametrosNaturezasEspeciais with the 28
     * keys. As a result, arrumarNaturezaEspecial emits subqueries against TSIPAR instead of fixed
     * codes.
     */
    public String gerarQueryConsolidacao (JdbcWrapper jdbcWrapper) throws Exception {
		StringBuffer queConsolidacao1 = loadQuery("queFluxoCaixaMatricialConsolidacao1.sql").select;
		StringBuffer queConsolidacao2 = loadQuery("queFluxoCaixaMatricialConsolidacao2.sql").select;
		StringBuffer queConsolidacao3 = loadQuery("queFluxoCaixaMatricialConsolidacao3.sql").select;
		
		// Same TEMRATADVALOR uncommenting as for the report templates, applied to consolidation
		// templates 2 and 3.
		if (verificaPorCampoAD_VALOR(jdbcWrapper)) {
			StringUtils.replaceString("/* TEMRATADVALOR", "", queConsolidacao2, true);
			StringUtils.replaceString("TEMRATADVALOR */", "", queConsolidacao2, true);

			StringUtils.replaceString("/* TEMRATADVALOR", "", queConsolidacao3, true);
			StringUtils.replaceString("TEMRATADVALOR */", "", queConsolidacao3, true);
		}
		
		
		Collection<StringBuffer> queries = new ArrayList<StringBuffer>();
		queries.add(queConsolidacao1);
		queries.add(queConsolidacao2);
		queries.add(queConsolidacao3);
		
        Parametros parametros = new Parametros();
        parametros.parametrosNaturezasEspeciais = new String[2][14];
        parametros.chkReceitas = true;
        parametros.chkDespesas = true;
        
        for (int i = 0; i < 2; i++) {
        	for (int j = 0; j < 14; j++) {
        		// Each key is a type prefix joined to a key suffix, so prefix P and suffix K give
        		// "PK"; the key is later quoted into the TSIPAR subquery.
        		parametros.parametrosNaturezasEspeciais[i][j] = ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i] + ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[j];
        	}
        }
        
        // Iterating over a copy lets the loop append variants to queries without a
        // ConcurrentModificationException; variants are made from the three base templates only.
        Collection<StringBuffer> queriesAux = new ArrayList<StringBuffer>();
        queriesAux.addAll(queries);
        
        for (StringBuffer queryBuff : queriesAux) {
        	NativeSql sql = new NativeSql(jdbcWrapper);
    		sql.appendSql(queryBuff.toString());
    		
    		// queRes is null, so no named parameters are copied; false and true ask for subquery
    		// expressions instead of literal codes and for both sign filters regardless of
    		// chkReceitas and chkDespesas.
    		for (NativeSql sqlNaturezaEspecial : arrumarNaturezaEspecial(sql, null, parametros, jdbcWrapper, false, true)) {
				queries.add(sqlNaturezaEspecial.getSqlBuf());
			}	
        }

		StringBuffer queConsolidacao = new StringBuffer();

		// Result order is the three templates, then their variants, with a blank-line-padded UNION
		// ALL between consecutive parts.
		for (StringBuffer queryBuff : queries) {
			if (queConsolidacao.length() > 0) {
				queConsolidacao.append("\nUNION ALL\n\n");
			}
			queConsolidacao.append(queryBuff);
		}

		// MacroTranslator rewrites the buffer in place for the connection's dialect, vendor and
		// user name before it is returned.
		MacroTranslator.translate(jdbcWrapper.getDialect(), queConsolidacao, jdbcWrapper.getDatabaseVendor(), jdbcWrapper.getUserName());

		return queConsolidacao.toString();
	}
    
    /**
     * Chooses the DATA truncation for the period and the matching dataGroupType code. periodo 0 or
     * 1 truncates to days, and 2 also does but marks W. Dialect 0 uses TRUNC; the other dialect
     * builds dates by arithmetic. For a quarter, month 8 gives (8-1)/3*3+1 = 7, the first day of
     * month seven. For a month, the date minus its day of month plus 1 lands on day 1, and the
     * year form subtracts the day of year instead. A periodo above 5 leaves both values as they
     * were.
     */
    private void buildGroupDataQuery(Parametros parametros) throws Exception {
        if (parametros.periodo <= 1) {
            this.truncData = "onlyDate(DATA)";
            parametros.dataGroupType = "D";
        } else if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
            switch (parametros.periodo) {
            case 2:
                this.truncData = "onlyDate(DATA)";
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
                break;

            default:
                break;
            }
        } else {
            switch (parametros.periodo) {
            case 2:
                this.truncData = "onlyDate(DATA)";
                parametros.dataGroupType = "W";
                break;

            case 3:
                this.truncData = "convert(datetime, convert(char(10), DATA, 103)) - day(DATA) + 1";
                parametros.dataGroupType = "M";
                break;

            case 4:
                this.truncData = "convert(Datetime, convert(char(4),year(DATA)) +'/'+ rtrim(ltrim(convert(char(2), (month(DATA)-1) / 3 * 3 + 1))) +'/1')";
                parametros.dataGroupType = "Q";
                break;

            case 5:
                this.truncData = "convert(datetime, convert(char(10), DATA, 103)) - DatePart(dy,DATA) + 1";
                parametros.dataGroupType = "Y";
                break;

            default:
                break;
            }
        }
    }

    /**
     * Loads fresh copies of the four templates, discarding edits made by earlier runs on this
     * instance; each copy already has its GROUP BY and ORDER BY lines moved to orderBy by
     * loadQuery.
     */
    private void inicializaQueries() throws Exception {
        this.querysPorNome.put(QUERY_FLUXO_MATRICIAL_RES1, loadQuery("queFluxoCaixaMatricialRes1.sql"));
        this.querysPorNome.put(QUERY_FLUXO_MATRICIAL_RES2, loadQuery("queFluxoCaixaMatricialRes2.sql"));
        this.querysPorNome.put(QUERY_FLUXO_MATRICIAL_RES3, loadQuery("queFluxoCaixaMatricialRes3.sql"));
        this.querysPorNome.put(QUERY_FLUXO_MATRICIAL_CONS, loadQuery("queFluxoCaixaMatricialConsolidado.sql"));
    }

    /**
     * Builds the three keyed statements on tabelaCubo, so it must run after the table is chosen.
     * Statements are reused across executions; updates are batched by 100, so an update is sent
     * only when its batch is full or flushBatchTail runs, while inserts run at once.
     */
    private void inicializaQuerysTabelaTemporaria(JdbcWrapper jdbcWrapper) {

        queFindTempCubo = new NativeSql(jdbcWrapper);
        queFindTempCubo.appendSql("SELECT 1 FROM ").appendSql(tabelaCubo);
        queFindTempCubo.appendSql(" WHERE CODNAT = :CODNAT AND CODCENCUS = :CODCENCUS AND CODPROJ = :CODPROJ AND DATA = :DATA");
        queFindTempCubo.setReuseStatements(true);

        queInsertTempCubo = new NativeSql(jdbcWrapper);
        queInsertTempCubo.appendSql("INSERT INTO ").appendSql(tabelaCubo);
        queInsertTempCubo.appendSql(" (  CODNAT, CODCENCUS, CODPROJ, DATA, VALOR)");
        queInsertTempCubo.appendSql(" VALUES ( :CODNAT, :CODCENCUS, :CODPROJ, :DATA, :VALOR)");
        queInsertTempCubo.setReuseStatements(true);

        queUpdateTempCubo = new NativeSql(jdbcWrapper);
        queUpdateTempCubo.appendSql("UPDATE ").appendSql(tabelaCubo);
        queUpdateTempCubo.appendSql(" SET VALOR = VALOR + :VALOR");
        queUpdateTempCubo.appendSql(" WHERE CODNAT = :CODNAT");
        queUpdateTempCubo.appendSql(" AND CODCENCUS = :CODCENCUS ");
        queUpdateTempCubo.appendSql(" AND CODPROJ = :CODPROJ");
        queUpdateTempCubo.appendSql(" AND DATA = :DATA");
        queUpdateTempCubo.setReuseStatements(true);
        queUpdateTempCubo.setBatchUpdateSize(100);
    }

    /**
     * Empties the cube table and fills it from the union of the built queries. If there is no
     * target currency and no foreign-currency TGFFIN row dated on or after the earliest date
     * parameter, one INSERT ... SELECT groups the union straight into the cube. Otherwise each
     * grouped row is read, converted by utils.atualizarValoresEmMoeda and added to the cube by a
     * find followed by an update or insert. buildQuerys runs first because it fills
     * queResNamedParameters, used by both paths.
     */
    private void montaTabelaCuboTemporaria(JdbcWrapper jdbcWrapper, Parametros parametros) throws Exception {
        Collection<NativeSql> sqls = buildQuerys(jdbcWrapper, parametros);
        Statement stmtExistsTempTable;
        NativeSql deleteTempCuboSql = new NativeSql(jdbcWrapper);

        Statement stmtCreateTempTable;
        // Dialect 1 uses the session temp table #TGFCUB: a failing SELECT COUNT is taken as the
        // table not existing yet, so it is created, and its rows are then deleted. Other dialects
        // truncate the permanent TGFCUB.
        if (jdbcWrapper.getDialect() == 1) {
            tabelaCubo = "#TGFCUB";

            stmtExistsTempTable = null;
            stmtCreateTempTable = null;
            try {
                stmtExistsTempTable = jdbcWrapper.getConnection().createStatement();
                try {
                    stmtExistsTempTable.execute("SELECT COUNT(1) FROM #TGFCUB");
                } catch (SQLException e) {
                    stmtCreateTempTable = jdbcWrapper.getConnection().createStatement();
                    stmtCreateTempTable.execute("CREATE TABLE #TGFCUB(CODNAT INT NOT NULL,CODCENCUS INT NOT NULL,CODPROJ INT NOT NULL,DATA DATETIME NOT NULL,VALOR FLOAT)");
                }
            } finally {

                if (stmtExistsTempTable != null) {
                    stmtExistsTempTable.close();
                }
                if (stmtCreateTempTable != null) {
                    stmtCreateTempTable.close();
                }
            }

            deleteTempCuboSql.appendSql("DELETE FROM #TGFCUB");
        } else {
            tabelaCubo = "TGFCUB";

            deleteTempCuboSql.appendSql("TRUNCATE TABLE TGFCUB");
        }

        deleteTempCuboSql.executeUpdate();

        // Joins the queries with UNION ALL; the counter i keeps the separator off the last one.
        NativeSql sqlQueRES = new NativeSql(jdbcWrapper);
        int i = 1;
        for (NativeSql sql : sqls) {
            sqlQueRES.appendSql(sql.getSqlBuf().toString());
            if (i < sqls.size()) {
                sqlQueRES.appendSql(" UNION ALL ");
            }
            i++;
        }

        // Needs tabelaCubo, set just above.
        inicializaQuerysTabelaTemporaria(jdbcWrapper);

        NativeSql queRES = new NativeSql(jdbcWrapper);

        Timestamp datAux = null;

        // Tag becomes 1 only when the grouped INSERT ... SELECT ran; 0 sends control to the
        // row-by-row path below.
        int Tag = 0;
        if (parametros.codMoedaAux == 0) {
            // Binds every collected parameter and tracks the earliest Timestamp among them with
            // its time cleared; for parameters on the 10th and the 3rd of a month, the 3rd at
            // midnight is the cutoff for the currency check.
            Iterator<Map.Entry<String, Object>> it = this.queResNamedParameters.entrySet().iterator();
            while (it.hasNext()) {
            	Map.Entry<String, Object> entry = it.next();
                Timestamp data = null;
                if (entry.getValue() instanceof Timestamp) {
                    data = (Timestamp) entry.getValue();
                    data = new Timestamp(TimeUtils.clearTime(data.getTime()));
                    if (datAux == null) {
                        datAux = data;
                    } else {
                        if (data.before(datAux)) {
                            datAux = data;
                        }
                    }
                }
                queRES.setNamedParameter(entry.getKey(), entry.getValue());
            }

            NativeSql queCuboAux = new NativeSql(jdbcWrapper);

            try {
                queCuboAux.appendSql(" SELECT COUNT(*) FROM TGFFIN WHERE RECDESP <> 0 AND CODMOEDA IS NOT NULL AND CODMOEDA <> 0 AND DTNEG >= :DTNEG ");
                queCuboAux.setNamedParameter("DTNEG", datAux);
                ResultSet rsCuboAux = queCuboAux.executeQuery();
                // Zero foreign-currency titles from the cutoff on means no conversion is needed,
                // so values can be summed in SQL.
                if (rsCuboAux.next() && rsCuboAux.getInt(1) == 0) {

                    String strValor = null;
                    if (parametros.chkImprimeValorLiquido) {
                        strValor = "VLRLIQUIDO";
                    } else {
                        strValor = "VLRDESDOB";
                    }

                    String strDat = null;
                    // The grouping date mirrors getData: baixa date falling back to due date when
                    // settled titles are included, due date for pending only, negotiation date
                    // otherwise.
                    if (parametros.chkBaixados) {
                        if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
                            strDat = " NVL(DHBAIXA, DTVENC) ";
                        } else {
                            strDat = " ISNULL(DHBAIXA, DTVENC) ";
                        }
                    } else if (parametros.chkPendentes) {
                        strDat = "DTVENC";
                    } else {
                        strDat = "DTNEG";
                    }

                    queRES.appendSql("  INSERT INTO ").appendSql(tabelaCubo).appendSql(" (CODNAT, CODCENCUS, CODPROJ, DATA, VALOR ) ");
                    queRES.appendSql("  SELECT nullValue(CODNAT,0), nullValue(CODCENCUS,0), nullValue(CODPROJ,0), " + strDat + " , SUM(nullValue(" + strValor + ",0)) ");
                    queRES.appendSql("  FROM ( ").appendSql(sqlQueRES.getSqlBuf().toString()).appendSql("  ) X ");
                    queRES.appendSql("  GROUP BY CODNAT, CODCENCUS, CODPROJ, " + strDat);
                    queRES.appendSql("  ORDER BY 1, 2, 3, 4 ");
                    queRES.executeUpdate();

                    Tag = 1;
                }

                rsCuboAux.close();
            } finally {
                NativeSql.releaseResources(queCuboAux);
                NativeSql.releaseResources(queRES);
            }

        }

        // Row-by-row path: groups the union by codes, currency data and the three dates, then
        // computes each value in the target currency in Java.
        if (Tag == 0) {
            queRES.appendSql("  SELECT  nullValue(CODNAT,0) AS CODNAT, nullValue(CODCENCUS,0) AS CODCENCUS, nullValue(CODPROJ,0) AS CODPROJ, ");
            queRES.appendSql(" nullValue(CODMOEDA,0) AS CODMOEDA, nullValue(VLRMOEDA,0) AS VLRMOEDA, nullValue(VLRMOEDABAIXA,0) AS VLRMOEDABAIXA, ");
            queRES.appendSql(" DTNEG, DTVENC, DHBAIXA, SUM(nullValue(VLRLIQUIDO,0)) AS VLRLIQUIDO, SUM(nullValue(VLRDESDOB,0)) AS VLRDESDOB");
            queRES.appendSql(" FROM ( ").appendSql(sqlQueRES.getSqlBuf().toString()).appendSql("  ) X ");
            queRES.appendSql("  GROUP BY CODNAT, CODCENCUS, CODPROJ, CODMOEDA, ");
            queRES.appendSql("  VLRMOEDA, VLRMOEDABAIXA, DTNEG, DTVENC, DHBAIXA ");
            queRES.appendSql("  ORDER BY 1, 2, 3 ");

            Iterator<Map.Entry<String, Object>> it = this.queResNamedParameters.entrySet().iterator();
            while (it.hasNext()) {
            	Map.Entry<String, Object> entry = it.next();
                queRES.setNamedParameter(entry.getKey(), entry.getValue());
            }

            ResultSet rset = queRES.executeQuery();

            String strValor = null;
            if (parametros.chkImprimeValorLiquido) {
                strValor = "VLRLIQUIDO";
            } else {
                strValor = "VLRDESDOB";
            }

            // For each row the date is the column chosen by getData; rows that share all four key
            // parts are summed into one cube row.
            while (rset.next()) {
                BigDecimal valor = rset.getBigDecimal(strValor);
                Timestamp data = rset.getTimestamp(getData(parametros, rset));

                BigDecimal codProj = new BigDecimal(rset.getLong("CODPROJ"));
                BigDecimal codnat = new BigDecimal(rset.getLong("CODNAT"));
                BigDecimal codCenCus = new BigDecimal(rset.getLong("CODCENCUS"));

                Timestamp dtAuxMoeda = null;
                // Date of the rate: 1 due date, 2 baixa date (or due date when not settled), 3 the
                // fixed date, which must be set (FIN_E00200), anything else the negotiation date.
                switch (parametros.convMoeda) {
                case 1:
                    // Vencimento
                    dtAuxMoeda = rset.getTimestamp("DTVENC");
                    break;

                case 2:
                    // Baixa.
                    if (rset.getTimestamp("DHBAIXA") == null) {
                        dtAuxMoeda = TimeUtils.clearTime(rset.getTimestamp("DTVENC"));
                    } else {
                        dtAuxMoeda = TimeUtils.clearTime(rset.getTimestamp("DHBAIXA"));
                    }
                    break;

                case 3:
                    // Data fixa
                    dtAuxMoeda = parametros.dtConvMoeda;
                    if (dtAuxMoeda == null) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00200", new Exception("A data fixa deve ser informada!"));
                    }
                    break;

                default:
                    // Negociacao
                    dtAuxMoeda = TimeUtils.clearTime(rset.getTimestamp("DTNEG"));
                    break;
                }

                // Stored rate per title: VLRMOEDABAIXA for liquid values, VLRMOEDA otherwise, 0
                // when null.
                BigDecimal vlrMoeda = null;
                if (parametros.chkImprimeValorLiquido) {
                    vlrMoeda = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMOEDABAIXA"));
                } else {
                    vlrMoeda = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRMOEDA"));
                }

                // Valores starts with the grouped value; atualizarValoresEmMoeda updates it in
                // place and getVlrDesdob reads the converted amount.
                RelatoriosGerenciaisUtil.Valores valores = new RelatoriosGerenciaisUtil.Valores(valor.doubleValue(), 0);
                utils.atualizarValoresEmMoeda(vlrMoeda.doubleValue(),
                        BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODMOEDA")).intValue(), parametros.codMoedaAux,
                        rset.getTimestamp("DTNEG"), dtAuxMoeda, parametros.fProcMoeda, parametros.fProcMoedaInexistente,
                        valores);

                this.queFindTempCubo.setNamedParameter("CODNAT", codnat);
                this.queFindTempCubo.setNamedParameter("CODCENCUS", codCenCus);
                this.queFindTempCubo.setNamedParameter("CODPROJ", codProj);
                this.queFindTempCubo.setNamedParameter("DATA", data);
                ResultSet rsetFind = this.queFindTempCubo.executeQuery();
                // Existing key: add to it through the batched update. New key: insert now, so a
                // later row with the same key finds it.
                if (rsetFind.next()) {
                    this.queUpdateTempCubo.setNamedParameter("CODNAT", codnat);
                    this.queUpdateTempCubo.setNamedParameter("CODCENCUS", codCenCus);
                    this.queUpdateTempCubo.setNamedParameter("CODPROJ", codProj);
                    this.queUpdateTempCubo.setNamedParameter("DATA", data);
                    this.queUpdateTempCubo.setNamedParameter("VALOR", BigDecimal.valueOf(valores.getVlrDesdob()));
                    this.queUpdateTempCubo.addBatch();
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

            // Sends the updates still queued in the last partial batch before the cube is read.
            this.queUpdateTempCubo.flushBatchTail();

            rset.close();
            NativeSql.releaseResources(queRES);
        }

    }

    /**
     * Appends the central certification rules for TGFFIN under alias FIN, when any exist, as AND
     * plus their where text. Each '?' is renamed in turn: with countParams at 2, A = ? AND B = ?
     * becomes A = :_P3 AND B = :_P4. The values go into queResNamedParameters, not into queRes, so
     * they are bound when the union is executed.
     */
    private void addCertificacao(NativeSql queRes) throws Exception {
        CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "FIN", codUsu);
        if (filtroCentral != null) {
            StringBuffer buf = new StringBuffer(filtroCentral.getWhere());

            for (Object parameter : filtroCentral.getParametros()) {
                String paramName = "_P" + ++countParams;

                StringUtils.replaceString("?", ":" + paramName, buf, false);
                this.queResNamedParameters.put(paramName, parameter);
            }

            queRes.appendSql(" AND " + buf.toString());
        }

    }

    /**
     * Names the date column for a grouped row: DHBAIXA when chkBaixados is set and DHBAIXA is not
     * null, else DTVENC when chkPendentes is set, else DTNEG. A pending row under both flags
     * therefore uses DTVENC.
     */
    private String getData(Parametros parametros, ResultSet rset) throws SQLException {
        if (parametros.chkBaixados) {
            if (rset.getTimestamp("DHBAIXA") != null) {
                return "DHBAIXA";
            }
        }

        if (parametros.chkPendentes) {
            return "DTVENC";
        }

        return "DTNEG";
    }

    /**
     * Adds daily bank-movement totals to the cube under codes 0/0/0. The movement query comes from
     * a resource and is rewritten: the RECDESP filter is dropped, amounts are signed by RECDESP,
     * and rows are limited to the chosen accounts and grouped by date, account currency and stored
     * rate. The two bound parameters are the baixa start and the end of the baixa end day.
     */
    private void totalizarMovBancario(JdbcWrapper jdbcWrapper, Parametros parametros) throws Exception {
        StringBuffer bufQueMovBanc = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queMovBanc.sql");

        StringUtils.replaceString("AND T1.RECDESP = ?", "", bufQueMovBanc, true);
        StringUtils.replaceString("SUM(T1.VLRLANC)", "SUM(T1.VLRLANC * T1.RECDESP)", bufQueMovBanc, true);
        bufQueMovBanc.append("AND (" + SQLUtils.buildINClauseByValues("T1.CODCTABCOINT", parametros.listaContas) + " )");
        bufQueMovBanc.append(" GROUP BY T1.DTLANC, CTA.CODMOEDA, T1.VLRMOEDA");

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(bufQueMovBanc.toString());
        pstm.setTimestamp(1, parametros.dhBaixaIni);
        // A null end stays null; otherwise the end of that day is used, so movements during the
        // last day count.
        pstm.setTimestamp(2, parametros.dhBaixaFim == null ? null : new Timestamp(TimeUtils.getDayEnd(parametros.dhBaixaFim.getTime())));

        ResultSet rset = pstm.executeQuery();

        Map<Timestamp, BigDecimal> result = new HashMap<Timestamp, BigDecimal>();

        while (rset.next()) {
            // Totals are keyed by date without time, so several groups on one day merge in result.
            Timestamp datAux = TimeUtils.clearTime(rset.getTimestamp("DTLANC"));
            BigDecimal vlrTotal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"));

            // Conversion runs only for non-zero amounts whose account currency differs from the
            // target. Example: 100 in currency 2 at rate 5 becomes 500; with a target whose rate
            // is 4 it becomes 500 × 0.25 = 125.
            if (vlrTotal.doubleValue() != 0 && parametros.codMoedaAux != rset.getInt("CODMOEDA")) {
                Timestamp dtAuxMoeda;
                double vlrMoeda;

                // dtLanc marks that the rate date is the movement date, the only case where the
                // row's own positive VLRMOEDA is used instead of a lookup.
                boolean dtLanc = false;

                switch (parametros.convMoeda) {
                case 3:
                    dtAuxMoeda = parametros.dtConvMoeda;
                    break;
                default:
                    dtAuxMoeda = rset.getTimestamp("DTLANC");
                    dtLanc = true;
                    break;
                }

                if (rset.getInt("CODMOEDA") != 0) {
                    if ((rset.getDouble("VLRMOEDA") > 0) && dtLanc) {
                        vlrMoeda = rset.getDouble("VLRMOEDA");
                    } else {
                        vlrMoeda = utils.precoMoeda2(rset.getInt("CODMOEDA"), dtAuxMoeda, parametros.fProcMoeda,
                                parametros.fProcMoedaInexistente);
                    }

                    if (vlrMoeda != 0) {
                        vlrTotal = vlrTotal.multiply(BigDecimalUtil.valueOf(vlrMoeda));
                    }
                }

                if (parametros.codMoedaAux != 0) {
                    vlrMoeda = utils.precoMoeda2(parametros.codMoedaAux, dtAuxMoeda, parametros.fProcMoeda, parametros.fProcMoedaInexistente);

                    // verificaValorMoeda is called with the target rate before its inverse
                    // multiplies the total.
                    RelatoriosGerenciaisUtil.verificaValorMoeda(vlrMoeda, parametros.codMoedaAux, dtAuxMoeda);

                    vlrTotal = vlrTotal.multiply(BigDecimalUtil.valueOf(1 / vlrMoeda));
                }
            }

            // Adds to the day's running total or starts it.
            if (result.containsKey(datAux)) {
                result.put(datAux, result.get(datAux).add(vlrTotal));
            } else {
                result.put(datAux, vlrTotal);
            }
        }

        rset.close();
        pstm.close();

        // Writes each day into the cube: an existing 0/0/0 row for that day is increased by an
        // immediate update, otherwise a row is inserted.
        for (Map.Entry<Timestamp, BigDecimal> entry : result.entrySet()) {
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
                this.queUpdateTempCubo.setNamedParameter("VALOR", BigDecimal.valueOf(entry.getValue().doubleValue()));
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
     * Adds balance rows with codes -1 to the cube. The opening balance comes from getSaldoAnterior
     * at the first period date, scaled to 5 decimals with BigDecimal.ROUND_HALF_UP (4). With
     * periodo 0 one row is written. Otherwise each period gets the running balance before its own
     * movement: opening 1000 with period totals 200 and -50 gives rows 1000 and 1200.
     */
    private void montaSaldoCubo(JdbcWrapper jdbcWrapper, Parametros parametros) throws Exception {
        NativeSql sqlTempCubo = new NativeSql(jdbcWrapper);
        sqlTempCubo.appendSql("SELECT " + this.truncData + " AS DATA, SUM(VALOR) AS VALOR FROM " + tabelaCubo + " GROUP BY " + this.truncData + " ORDER BY DATA");
        ResultSet rsetTempCubo = sqlTempCubo.executeQuery();

        boolean hasFirstRecord = false;
        boolean onlyFirstRecord = false;
        Timestamp firstDtNeg = null;
        BigDecimal saldo = null;

        while (rsetTempCubo.next() && !onlyFirstRecord) {

            if (!hasFirstRecord) {
                firstDtNeg = rsetTempCubo.getTimestamp("DATA");
                saldo = getSaldoAnterior(jdbcWrapper, firstDtNeg, parametros);
                saldo = saldo.setScale(5, 4);
                hasFirstRecord = true;
            }

            // With periodo 0 the loop stops after the first row, and the single balance row is
            // dated TimeUtils.add(firstDtNeg, -1, 5).
            if (parametros.periodo == 0) {
                onlyFirstRecord = true;

                this.queInsertTempCubo.setNamedParameter("CODNAT", BigDecimal.valueOf(-1));
                this.queInsertTempCubo.setNamedParameter("CODCENCUS", BigDecimal.valueOf(-1));
                this.queInsertTempCubo.setNamedParameter("CODPROJ", BigDecimal.valueOf(-1));
                this.queInsertTempCubo
                        .setNamedParameter("DATA", new Timestamp(TimeUtils.add(firstDtNeg.getTime(), -1, 5)));
                this.queInsertTempCubo.setNamedParameter("VALOR", saldo);
                this.queInsertTempCubo.executeUpdate();
            } else {
                this.queInsertTempCubo.setNamedParameter("CODNAT", BigDecimal.valueOf(-1));
                this.queInsertTempCubo.setNamedParameter("CODCENCUS", BigDecimal.valueOf(-1));
                this.queInsertTempCubo.setNamedParameter("CODPROJ", BigDecimal.valueOf(-1));
                this.queInsertTempCubo.setNamedParameter("DATA", rsetTempCubo.getTimestamp("DATA"));
                this.queInsertTempCubo.setNamedParameter("VALOR", saldo);

                // The balance row is bound before the period total is added, so it shows the
                // balance at the start of the period.
                saldo = saldo.add(rsetTempCubo.getBigDecimal("VALOR"));

                this.queInsertTempCubo.executeUpdate();
            }
        }
        NativeSql.releaseResources(sqlTempCubo);
    }

    /**
     * Reads the cube grouped by period and codes and expands each code into one column per mask
     * level with its description. Rows are grouped by date in a TreeMap, so the list comes out in
     * ascending date order. Column metadata lists Data, the Centro Resultado and Projeto levels,
     * Valor and the Natureza levels, keeping only levels that carried text for a positive code.
     * The returned map holds rows, columns and dataGroupType.
     */
    @SuppressWarnings("unchecked")
	private Map<String, Object> montaCubo(JdbcWrapper jdbcWrapper, Parametros parametros) throws Exception {

        NativeSql sqlMontaCubo = new NativeSql(jdbcWrapper);
        sqlMontaCubo.appendSql("SELECT " + this.truncData + " AS DATA, SUM(VALOR) AS VALOR, CODNAT, CODCENCUS, CODPROJ ");
        sqlMontaCubo.appendSql(" FROM " + tabelaCubo + " GROUP BY " + this.truncData + ", CODNAT, CODCENCUS, CODPROJ ORDER BY DATA");
        ResultSet rsetMontaCubo = sqlMontaCubo.executeQuery();

        ResultSetMetaData metadata = rsetMontaCubo.getMetaData();

        Collection<Map<String, Object>> rows = null;
        HashMap<String, Object> cuboData = null;
        List<ConstantesRelGerFin.FieldMD> columns = null;

        Map<Timestamp, Collection<Map<String, Object>>> rowsByData = new TreeMap<Timestamp, Collection<Map<String, Object>>>();

        // Masks come from system parameters; their lengths are the number of hierarchy levels per
        // entity, and the MaxSizes arrays collect the widest text per level.
        int[] mascaraNatureza = MGEUtils.getMascaraPorParametro("mge.mascara.natureza");
        int[] mascaraCr = MGEUtils.getMascaraPorParametro("mge.mascara.centroresultado");
        int[] mascaraProjeto = MGEUtils.getMascaraPorParametro("mge.mascara.projeto");

        int[] naturezaMaxSizes = new int[mascaraNatureza.length];
        int[] crMaxSizes = new int[mascaraCr.length];
        int[] projetoMaxSizes = new int[mascaraProjeto.length];

        while (rsetMontaCubo.next()) {
            Map<String, Object> row = new HashMap<String, Object>();

            BigDecimal valor = rsetMontaCubo.getBigDecimal("VALOR");
            // The entity name is the column name without spaces, so Centro Resultado looks up
            // CentroResultado.
            addHierarchicalRow(rsetMontaCubo, mascaraCr, crMaxSizes, row, rsetMontaCubo.getBigDecimal("CODCENCUS"),
                    "Centro Resultado", "DESCRCENCUS", parametros);
            addHierarchicalRow(rsetMontaCubo, mascaraNatureza, naturezaMaxSizes, row, rsetMontaCubo.getBigDecimal("CODNAT"), "Natureza",
                    "DESCRNAT", parametros);
            addHierarchicalRow(rsetMontaCubo, mascaraProjeto, projetoMaxSizes, row, rsetMontaCubo.getBigDecimal("CODPROJ"), "Projeto",
                    "IDENTIFICACAO", parametros);

            Timestamp data = rsetMontaCubo.getTimestamp("DATA");
            row.put("Data", data);
            row.put("Valor", valor);

            if (!rowsByData.containsKey(data)) {
                rowsByData.put(data, new ArrayList<Map<String, Object>>());
            }

            rowsByData.get(data).add(row);
        }

        rows = new ArrayList<Map<String, Object>>();

        Iterator<Map.Entry<Timestamp, Collection<Map<String, Object>>>> iteRowsByData = rowsByData.entrySet()
                .iterator();
        while (iteRowsByData.hasNext()) {
        	Map.Entry<Timestamp, Collection<Map<String, Object>>> entry = iteRowsByData.next();
            rows.addAll(entry.getValue());
        }

        cuboData = new HashMap<String, Object>();
        cuboData.put("rows", rows);

        columns = new ArrayList<ConstantesRelGerFin.FieldMD>();

        // Widths for Data and Valor come from result columns 1 and 2, the DATA and VALOR
        // expressions.
        columns.add(new ConstantesRelGerFin.FieldMD("Data", 2, metadata.getColumnDisplaySize(1)));
        addHierarchicalColumn(columns, mascaraCr, crMaxSizes, "Centro Resultado");
        addHierarchicalColumn(columns, mascaraProjeto, projetoMaxSizes, "Projeto");
        columns.add(new ConstantesRelGerFin.FieldMD("Valor", 1, metadata.getColumnDisplaySize(2)));
        addHierarchicalColumn(columns, mascaraNatureza, naturezaMaxSizes, "Natureza");

        cuboData.put("columns", columns);
        cuboData.put("dataGroupType", parametros.dataGroupType);

        NativeSql.releaseResources(sqlMontaCubo);

        return cuboData;
    }

    /**
     * Puts one entry per level, keyed like Natureza - Nível 2, into the row. Checks apply to
     * positive codes only: the level must be non-zero (FIN_E00201) and not above the mask's level
     * count (FIN_E00538). The text length also widens maxSizes for that level. Codes 0 and -1,
     * written for bank and balance rows, skip these checks.
     */
    private void addHierarchicalRow(ResultSet rsetMontaCubo, int[] mascara, int[] maxSizes, Map<String, Object> row,
            BigDecimal code, String columnName, String descriptionField, Parametros parametros) throws SQLException {
        Collection<InfoTabela> infos = montaDescricaoHierquiaEntidade(code, mascara,
                columnName.replaceAll("\\s", ""), descriptionField, parametros);
        InfoTabela info;

        for (Iterator<InfoTabela> iLevel = infos.iterator(); iLevel.hasNext();) {
            info = iLevel.next();

            row.put(columnName + " - Nível " + info.grau, info.data);
            if (code.compareTo(BigDecimal.ZERO) > 0) {
                if (info.grau == 0) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00201", new IllegalStateException(columnName + " de código " + code
                            + " está com a coluna GRAU nula ou 0, entre em contato com o Service Desk pois será preciso corrigir diretamente via Banco de dados."));
                }

                // Checked before indexing maxSizes[grau - 1]; the grau 0 check above keeps the
                // index from reaching -1.
                if (maxSizes.length < info.grau) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00538", new IllegalStateException(columnName + " de código " + code
                            + " está com uma quantidade de níveis não suportada pelas definições do parâmetro máscara de " + columnName
                            + ".\nProvavelmente houve alteração na quantidade de níveis da máscara."));
                }

                if (maxSizes[info.grau - 1] < info.data.length()) {
                    maxSizes[info.grau - 1] = info.data.length();
                }
            }
        }
    }

    /**
     * Adds a level column only when some row gave that level text, so all-empty levels are left
     * out of the layout.
     */
    private void addHierarchicalColumn(List<ConstantesRelGerFin.FieldMD> columns, int[] mascara, int[] maxSizes, String entityName) {
        for (int i = 1; i <= mascara.length; i++) {

            if (maxSizes[i - 1] > 0) {
                columns.add(new ConstantesRelGerFin.FieldMD(entityName + " - Nível " + i, 0, maxSizes[i - 1]));
            }
        }
    }

    /**
     * Description by entity-code key, such as Natureza-10; kept for the life of the instance and
     * never cleared. Failed lookups are not cached.
     */
    private Map<String, String> cacheDescription = new HashMap<String, String>();

    /**
     * Returns one InfoTabela per level for a code. The entity's GRAU gives its own level, and
     * parents come from MGEUtils.getNivelAnterior with the mask, down to level 1. Levels above
     * GRAU up to the mask length get the level-zero description when chkMostrarTodosNiveis is set,
     * else empty text. Example: a 3-level mask and a code at GRAU 2 give levels 2, 1, then 3. If a
     * step throws, levels after the current grau are labelled Saldo, which covers all levels when
     * the first lookup fails.
     */
    private Collection<InfoTabela> montaDescricaoHierquiaEntidade(BigDecimal codigo, int[] mascara, String entity,
            String descriptionField, Parametros parametros) {
        DynamicVO entidadeVO;
        int grau;
        Collection<InfoTabela> niveis = new ArrayList<InfoTabela>();
        BigDecimal codAnt;

        grau = 0;
        try {
            entidadeVO = ((DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(entity, codigo));

            grau = entidadeVO.asInt("GRAU");
            niveis.add(new InfoTabela(getDescricaoEntidade(codigo, entity, descriptionField, parametros), grau));

            codAnt = codigo;
            for (int i = grau - 1; i > 0; i--) {
                BigDecimal codigoPai = MGEUtils.getNivelAnterior(mascara, codAnt);

                codAnt = codigoPai;
                niveis.add(new InfoTabela(getDescricaoEntidade(codigoPai, entity, descriptionField, parametros), i));
            }

            while (grau < mascara.length) {
                if (parametros.chkMostrarTodosNiveis) {
                    niveis.add(new InfoTabela(getDescricaoEntidade(BigDecimal.ZERO, entity, descriptionField, parametros), ++grau));
                } else {
                    niveis.add(new InfoTabela("", ++grau));
                }
            }
        } catch (Exception e) {

            while (grau < mascara.length) {
                niveis.add(new InfoTabela("Saldo", ++grau));
            }
        }
        return niveis;
    }

    class InfoTabela {
        String data;

        int grau;

        public InfoTabela(String data, int grau) {
            this.data = data;
            this.grau = grau;
        }
    }

    /**
     * With chkMostrarTodosNiveis only a null code gives empty text, so code 0 is looked up for
     * padding; otherwise BigDecimalUtil.isEmpty decides. A lookup that throws returns Saldo and
     * leaves the cache unchanged.
     */
    private String getDescricaoEntidade(BigDecimal codigo, String entity, String descriptionField, Parametros parametros) throws Exception {
        if (parametros.chkMostrarTodosNiveis) {
            if (codigo == null) {
                return "";
            }
        } else if (BigDecimalUtil.isEmpty(codigo)) {
            return "";
        }

        String description = cacheDescription.get(entity + "-" + codigo);

        if (description == null) {
            try {
                DynamicVO naturezaVO = ((DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(entity, codigo));

                description = naturezaVO.asString(descriptionField);
                cacheDescription.put(entity + "-" + codigo, description);
            } catch (Exception e) {
                return "Saldo";
            }
        }

        return description;
    }

    /**
     * Dialect 0 answers false without a query; otherwise the resource query queTemAD_VALOR.sql
     * decides, true when it returns any row. The statement is closed in finally on both outcomes.
     */
    private boolean verificaPorCampoAD_VALOR(JdbcWrapper jdbcWrapper) throws Exception {
        if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
            return false;
        } else {

            String query = null;
            PreparedStatement pstm = null;

            try {

                query = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queTemAD_VALOR.sql").toString();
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
     * Fills a 2 by 14 table with the INTEIRO value of each special natureza system parameter for
     * user 0, keyed by type prefix plus key suffix; any lookup that throws leaves 0, which later
     * means that slot has no natureza configured.
     */
    private void iniciarNaturezasEspeciais(Parametros params) throws Exception {
        params.valoresNaturezasEspeciais = new int[2][14];

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 14; j++) {
                params.valoresNaturezasEspeciais[i][j] = 0;
                try {
                    DynamicVO parametrosVO = ((DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {
                            ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i] + ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[j], BigDecimal.ZERO }));
                    params.valoresNaturezasEspeciais[i][j] = parametrosVO.asInt("INTEIRO");
                } catch (Exception e) {
                    params.valoresNaturezasEspeciais[i][j] = 0;
                }
            }

        }

    }

    /**
     * Finalises one template into a NativeSql. Dialect 0 gets the (+) outer join in place of *=.
     * With chkConsiderarBxFutARecPag, baixas after today count as not yet done. If both pendentes
     * and baixados are set, DHBAIXA later than today becomes null. Pendentes also admits
     * non-provision titles settled in the future, and baixados keeps only DHBAIXA up to today. All
     * parameters are copied into both the statement and queResNamedParameters.
     */
    private NativeSql buildSql(Query queRes, Parametros parametros, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper);

        if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
            replaceInQuery("*= MBC.NUBCO", "= MBC.NUBCO (+)", queRes);
        }

        if (parametros.chkConsiderarBxFutARecPag) {
            if (parametros.chkPendentes && parametros.chkBaixados) {
                replaceInQuery("FIN.DHBAIXA /*BAIXAFUTURA*/", "CASE WHEN FIN.DHBAIXA > :DATAHOJE THEN NULL ELSE FIN.DHBAIXA END", queRes);
            }

            if (parametros.chkPendentes) {
                replaceInQuery("/* MUDAR BAIXA FUTURA PENDENTE */", "OR (FIN.DHBAIXA > :DATAHOJE AND FIN.PROVISAO = 'N')", queRes);
            }

            if (parametros.chkBaixados) {
                replaceInQuery("/* MUDAR BAIXA FUTURA BAIXADO */", "AND FIN.DHBAIXA <= :DATAHOJE", queRes);
            }

            // DATAHOJE, the end of the current day, is bound only when one of the substitutions
            // above put it into the text.
            if (queRes.select.indexOf(":DATAHOJE") >= 0) {
                queRes.namedParameters.put("DATAHOJE", new Timestamp(TimeUtils.getDayEnd(TimeUtils.getNow().getTime())));
            }
        }

        sql.appendSql(queRes.select.toString());

        Iterator<Map.Entry<String, Object>> it = queRes.namedParameters.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry<String, Object> entry = it.next();
            sql.setNamedParameter(entry.getKey(), entry.getValue());
            this.queResNamedParameters.put(entry.getKey(), entry.getValue());
        }

        return sql;
    }

    /**
     * Collects the statements whose union fills the cube. Without a consolidation table it uses
     * the three detail templates and, when chkConsiderarNaturezasEspeciais is set, their special
     * natureza variants with literal codes. With a consolidation table it uses that template once;
     * when special naturezas are not considered, codes 101 and 205 would add AND CON.CODNAT <> 101
     * AND CON.CODNAT <> 205. Each statement then gets the rewrites below.
     */
    private Collection<NativeSql> buildQuerys(JdbcWrapper jdbcWrapper, Parametros parametros) throws Exception {
        Collection<NativeSql> sqls = new ArrayList<NativeSql>();
        Query queRes = new Query();

        queRes.select = new StringBuffer();
        queRes.personalizedFilter = new StringBuffer();
        
        if (parametros.tabelaConsolidacao == null) {
			// "1234" turns on all four date ranges in adicionaFiltros.
			Query queRes1 = preparaSQL(QUERY_FLUXO_MATRICIAL_RES1, "1234", parametros.chkCarencia, parametros);
			Query queRes2 = preparaSQL(QUERY_FLUXO_MATRICIAL_RES2, "1234", parametros.chkCarencia, parametros);
			Query queRes3 = preparaSQL(QUERY_FLUXO_MATRICIAL_RES3, "1234", parametros.chkCarencia, parametros);
			
			sqls.add(buildSql(queRes1, parametros, jdbcWrapper));
			sqls.add(buildSql(queRes2, parametros, jdbcWrapper));
			sqls.add(buildSql(queRes3, parametros, jdbcWrapper));
			
			if (parametros.chkConsiderarNaturezasEspeciais) {
				// Iterates over a copy so variants can be appended to sqls; the variants are bound
				// with queRes1's parameters.
				Collection<NativeSql> sqlsAux = new ArrayList<NativeSql>();
				sqlsAux.addAll(sqls);
				for (NativeSql nativeSql : sqlsAux) {
					sqls.addAll(arrumarNaturezaEspecial(nativeSql, queRes1, parametros, jdbcWrapper, true, false));
				}	
			}	
		} else {
			Query queTabConsolidacao = preparaSQL(QUERY_FLUXO_MATRICIAL_CONS, "1234", parametros.chkCarencia, parametros);
			StringUtils.replaceString("/*TAB_CONSOLIDADO*/", parametros.tabelaConsolidacao, queTabConsolidacao.select);
			NativeSql sqlConsolidado = buildSql(queTabConsolidacao, parametros, jdbcWrapper);
			if (!parametros.chkConsiderarNaturezasEspeciais) {
				StringBuffer naturezasEpeciaisBuff = new StringBuffer();
				for (int i = 0; i < 2; i++) {
		        	for (int j = 0; j < 14; j++) {
		        		if (parametros.valoresNaturezasEspeciais[i][j] != 0) {
		        			naturezasEpeciaisBuff.append(" AND CON.CODNAT").append(" <> ").append(parametros.valoresNaturezasEspeciais[i][j]);
		        		}
		        	}
				}
				if (naturezasEpeciaisBuff.length() > 0) {
					StringUtils.replaceString("/*NATUREZA ESPECIAL*/", naturezasEpeciaisBuff.toString(), sqlConsolidado.getSqlBuf());
				}
			}
			sqls.add(sqlConsolidado);
		}

        for (NativeSql sql : sqls) {
            if (parametros.chkFiltrarMBCPelasContas) {
                String contasInClause = "";

                if ((parametros.listaContas != null) && (parametros.listaContas.size() > 0)) {
                    contasInClause = "\tAND (" + SQLUtils.buildINClauseByValues("MBC.CODCTABCOINT", parametros.listaContas) + ")";
                }

                StringUtils.replaceString("AND FIN.NUBCO *= MBC.NUBCO", "AND FIN.NUBCO *= MBC.NUBCO" + contasInClause, sql.getSqlBuf(), true);
                StringUtils.replaceString("AND FIN.NUBCO = MBC.NUBCO (+)", "AND FIN.NUBCO = MBC.NUBCO (+)" + contasInClause, sql.getSqlBuf(), true);
                
                StringUtils.replaceString("/*FILTRO CONTAS*/", contasInClause, sql.getSqlBuf(), true);
            }

            // The TGFTIT join is removed unless the filter mentions TipoTitulo or carência is on,
            // since the carência expression reads TIT.CARENCIA.
            if (((parametros.expressaoFiltro == null)
                    || (StringUtils.getNullAsEmpty(parametros.expressaoFiltro).indexOf("TipoTitulo") <= -1))
                    && (!parametros.chkCarencia)) {
                StringUtils.replaceString(", TGFTIT TIT", "", sql.getSqlBuf(), true);
                StringUtils.replaceString("AND FIN.CODTIPTIT = TIT.CODTIPTIT", "", sql.getSqlBuf(), true);
            }

            // Gross values read TGFFIN instead of VGFFIN and VLRDESDOB instead of VLRLIQUIDO,
            // matching the column chosen in montaTabelaCuboTemporaria.
            if (!parametros.chkImprimeValorLiquido) {
                StringUtils.replaceString("VGFFIN FIN", "TGFFIN FIN", sql.getSqlBuf(), true);
                StringUtils.replaceString("FIN.VLRLIQUIDO", "FIN.VLRDESDOB", sql.getSqlBuf(), true);
            }

            // Dialect 1 gets (nolock) hints on TGFPAR and TGFTIT.
            if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
                StringUtils.replaceString("TGFPAR PAR", "TGFPAR PAR (nolock)", sql.getSqlBuf(), true);
                StringUtils.replaceString("TGFTIT TIT", "TGFTIT TIT (nolock)", sql.getSqlBuf(), true);
            }

            // Carência: the due-date column becomes due date plus TIT.CARENCIA for RECDESP 1,
            // built by trabalhaMontaCarencia and trimmed by StringUtils.copy;
            // consideraDiasUteisFloat then swaps in the business-day form where the expression
            // text matches.
            if (parametros.chkCarencia) {
                String strAux = trabalhaMontaCarencia("FIN.DTVENC ");
                strAux = StringUtils.copy(strAux, 1, strAux.length() - 1);

                StringUtils.replaceString("FIN.DTVENC AS DTVENC", strAux + " AS DTVENC", sql.getSqlBuf(), true);

                boolean isOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;
                consideraDiasUteisFloat(sql, isOracle);

            } else if (parametros.chkUsarAntecHabitual) {

                // When VGFFIN exposes VLRHABITUAL, DTHABITUAL and VLRHABITUAL replace due date and
                // gross value. Otherwise due date moves back by PAR.DIASVARPAGTO for open RECDESP
                // 1 titles when that value is negative or the shifted date is still after now. A
                // value of 5 with a due date twenty days ahead gives the due date minus 5.
                if (temVlrHabitual(jdbcWrapper)) {
                    StringUtils.replaceString("FIN.DTVENC", "DTHABITUAL", sql.getSqlBuf(), true);
                    StringUtils.replaceString("FIN.VLRDESDOB", "FIN.VLRHABITUAL", sql.getSqlBuf(), true);
                } else {
                    if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
                        StringUtils.replaceString("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL AND (PAR.DIASVARPAGTO < 0 OR DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC) > GETDATE()) THEN DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC) ELSE FIN.DTVENC END", sql.getSqlBuf(), true);
                    } else {
                        StringUtils.replaceString("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL AND (PAR.DIASVARPAGTO < 0 OR (FIN.DTVENC-PAR.DIASVARPAGTO) > SYSDATE) THEN FIN.DTVENC - PAR.DIASVARPAGTO ELSE FIN.DTVENC END", sql.getSqlBuf(), true);
                    }
                }
            }

            // Runs last, so the certification text is not touched by the rewrites above.
            addCertificacao(sql);
        }

        return sqls;
    }

    private Query preparaSQL(String queryName, String preparaPeriodos, boolean consideraCarencia, Parametros parametros) throws Exception {
        Query query = querysPorNome.get(queryName);

        Collection<String> filtros = new ArrayList<String>();
        if (!(parametros.chkPendentes && parametros.chkBaixados)) {
            if (parametros.chkPendentes) {// Pendente
                // The comment markers inside these filters are targets for the future-baixa
                // rewrites in buildSql.
                filtros.add("( FIN.DHBAIXA IS NULL /* MUDAR BAIXA FUTURA PENDENTE */)");
            }
            if (parametros.chkBaixados) {// Baixado
                filtros.add("( FIN.DHBAIXA IS NOT NULL /* MUDAR BAIXA FUTURA BAIXADO */)");
            }
        }

        if (!(parametros.chkReceitas && parametros.chkDespesas)) {
            if (parametros.chkReceitas) {// Receita
                filtros.add("( FIN.RECDESP = 1 )");
            }

            if (parametros.chkDespesas) {// Despesa
                filtros.add("( FIN.RECDESP = -1 )");
            }
        }

        if (!(parametros.chkReal && parametros.chkProvisao)) {
            if (parametros.chkReal) {
                filtros.add("( FIN.PROVISAO = 'N' )");
            }

            if (parametros.chkProvisao) {
                filtros.add("( FIN.PROVISAO = 'S' )");
            }
        }

        // Settled provisions and RECDESP 0 rows are excluded in every case.
        filtros.add(" NOT( FIN.PROVISAO = 'S' AND FIN.DHBAIXA IS NOT NULL) ");
        filtros.add("FIN.RECDESP <> 0");

        if (parametros.tabelasAdicionaisPorAliasFiltro != null) {
            StringBuffer addFrom = new StringBuffer();
            Iterator<?> ite = parametros.tabelasAdicionaisPorAliasFiltro.entrySet().iterator();

            while (ite.hasNext()) {
            	Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
                addFrom.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
            }

            addFrom.append(" \n");
            replaceInQuery("/*FROM.TABLES*/", addFrom.toString(), query);
        }

        adicionaFiltros(query, preparaPeriodos, consideraCarencia, filtros, parametros);

        return query;
    }

    /**
     * Appends the date ranges picked by the digits of preparaPeriodos (1 DTNEG, 2 DHMOV, 3 DTVENC,
     * 4 DHBAIXA), then the fixed filters, the compiled user filter and personalizedFilter. When
     * the template refers to RAT.COD, the three code columns are read from RAT instead of FIN.
     */
    private void adicionaFiltros(Query query, String preparaPeriodos, boolean consideraCarencia,
            Collection<String> filtros, Parametros parametros) throws Exception {
        if (preparaPeriodos.indexOf('1') >= 0) {
            preparaIntervalos(query, parametros.dtNegIni, parametros.dtNegFim, true, "FIN", "DTNEG", false, false, null, null, parametros);
        }

        if (preparaPeriodos.indexOf('2') >= 0) {
            preparaIntervalos(query, parametros.dhMovIni, parametros.dhMovFim, true, "FIN", "DHMOV", false, false, null, null, parametros);
        }

        // With both due-date and baixa starts set, the two ranges form one group. The first call's
        // text opens one more parenthesis than it closes, and the second closes one more than it
        // opens, so together they read AND ((due range AND open) OR (baixa range)); keep the calls
        // together and in this order.
        if (preparaPeriodos.indexOf("34") >= 0 && parametros.dtVencIni != null && parametros.dhBaixaIni != null) {
            preparaIntervalos(query, parametros.dtVencIni, parametros.dtVencFim, true, "FIN", "DTVENC", consideraCarencia, true, "((", "AND (FIN.DHBAIXA IS NULL /* MUDAR BAIXA FUTURA PENDENTE */) )", parametros);
            preparaIntervalos(query, parametros.dhBaixaIni, parametros.dhBaixaFim, false, "FIN", "DHBAIXA", false, true, "(", "/* MUDAR BAIXA FUTURA BAIXADO */ ) )", parametros);
        } else {
            if (preparaPeriodos.indexOf('3') >= 0) {
                preparaIntervalos(query, parametros.dtVencIni, parametros.dtVencFim, true, "FIN", "DTVENC", consideraCarencia, false, null, null, parametros);
            }

            if (preparaPeriodos.indexOf('4') >= 0) {
                preparaIntervalos(query, parametros.dhBaixaIni, parametros.dhBaixaFim, true, "FIN", "DHBAIXA", false, false, null, null, parametros);
            }
        }

        Iterator<String> ite = filtros.iterator();

        while (ite.hasNext()) {
            query.select.append(" AND ").append(" (").append(ite.next()).append(") ");
        }

        adicionaFiltroQuery(parametros, query);

        query.select.append(" ").append(query.personalizedFilter.toString());

        if (query.select.indexOf("RAT.COD") >= 0) {
            replaceInQuery("FIN.CODNAT", "RAT.CODNAT", query);
            replaceInQuery("FIN.CODPROJ", "RAT.CODPROJ", query);
            replaceInQuery("FIN.CODCENCUS", "RAT.CODCENCUS", query);
        }

    }

    /**
     * Adds one range condition, with AND or OR, only when a start or end is set. parDuplo wraps
     * non-empty text in the given prefix and suffix; consideraCarencia with chkCarencia rewrites
     * the comparisons through montaCarencia.
     */
    private void preparaIntervalos(Query query, Timestamp dtIni, Timestamp dtFim, boolean useWhereAnd, String apelidoTabela,
            String nomeCampoTabela, boolean consideraCarencia, boolean parDuplo, String parInicial, String parFinal,
            Parametros parametros) throws Exception {
        String strAux;
        if ((dtIni != null) || (dtFim != null)) {
            strAux = montaCondicaoData(query, dtIni, dtFim, apelidoTabela, nomeCampoTabela);

            if ((StringUtils.getEmptyAsNull(strAux) != null) && parDuplo) {
                strAux = parInicial + " " + strAux + " " + parFinal;
            }

            if (consideraCarencia) {
                if (parametros.chkCarencia) {
                    String strAux2 = strAux;
                    strAux = montaCarencia(strAux2);
                }
            }

            if (useWhereAnd) {
                query.select.append(" AND ").append("(").append(strAux).append(")");
            } else {
                query.select.append(" OR ").append("(").append(strAux).append(")");
            }
        }
    }

    /**
     * Appends the compiled where text and renames each '?' to the next _P name, storing the value
     * in the template's own parameters; two values after countParams 4 become :_P5 and :_P6.
     */
    private void adicionaFiltroQuery(Parametros parametros, Query query) {
        if (parametros.whereFiltro != null) {
            query.personalizedFilter.append(" AND ").append(" (").append(parametros.whereFiltro).append(")");

            if (parametros.parametrosFiltro != null) {
                for (Object param : parametros.parametrosFiltro) {
                    String paramName = "_P" + ++countParams;
                    query.namedParameters.put(paramName, param);
                    StringUtils.replaceString("?", ":" + paramName, query.personalizedFilter, false);
                }
            }
        }
    }

    /**
     * Sums the opening balance of the chosen accounts at data. Each account contributes its latest
     * TGFSBC snapshot with REFERENCIA up to data, plus its signed TGFMBC movements from that
     * reference up to the end of the day from TimeUtils.add(…, -1, 5). Example: 1000 plus 150 in
     * movements is 1150; at rate 2 that is 2300 (2 places), and with target rate 4 it is 575 (4
     * places). Accounts with no snapshot add nothing.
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

        double currentMoeda = 0;

        NativeSql queSaldoDiasReal = new NativeSql(jdbc);
        queSaldoDiasReal.appendSql("SELECT SUM(T7.VLRLANC * T7.RECDESP) AS VALOR ");
        queSaldoDiasReal.appendSql("FROM TGFMBC T7 ");
        queSaldoDiasReal.appendSql("WHERE T7.CODCTABCOINT =  :CODCTABCOINT ");
        queSaldoDiasReal.appendSql("AND T7.DTLANC     >= :REFERENCIA ");
        queSaldoDiasReal.appendSql("AND T7.DTLANC     < :DTREF ");
        
        queSaldoDiasReal.setReuseStatements(true);
        
        while (rset.next()) {
            queSaldoDiasReal.setNamedParameter("CODCTABCOINT", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODCTABCOINT")));
            queSaldoDiasReal.setNamedParameter("REFERENCIA", rset.getTimestamp("REFERENCIA"));
            queSaldoDiasReal.setNamedParameter("DTREF", new Timestamp(TimeUtils.getDayEnd(new Timestamp(TimeUtils.add(data.getTime(), -1, 5)).getTime())));
            ResultSet rsetSaldoDiasReal = queSaldoDiasReal.executeQuery();

            double saldoDiaReal = 0;
            if (rsetSaldoDiasReal.next()) {
                saldoDiaReal = rsetSaldoDiasReal.getDouble("VALOR");
            }
            rsetSaldoDiasReal.close();

            currentSaldoReal = new BigDecimal(
                    BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALDOREAL")).doubleValue() + saldoDiaReal);

            if (currentSaldoReal.signum() != 0) {
                if ((BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODMOEDA")).intValue()) != params.codMoedaAux) {
                    Timestamp datAuxMoeda = null;

                    // A fixed-date run uses dtConvMoeda, which must then be set; other runs use
                    // the snapshot date.
                    if (params.convMoeda == 3) {
                        datAuxMoeda = new Timestamp(TimeUtils.clearTime(params.dtConvMoeda.getTime()));
                    } else {
                        datAuxMoeda = new Timestamp(TimeUtils.clearTime(rset.getTimestamp("REFERENCIA").getTime()));
                    }

                    if ((BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODMOEDA")).intValue()) != 0) {
                        currentMoeda = utils.precoMoeda2(
                                BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODMOEDA")).intValue(), datAuxMoeda,
                                params.fProcMoeda, params.fProcMoedaInexistente);

                        if (currentMoeda != 0) {
                            currentSaldoReal = BigDecimalUtil.getRounded(
                                    currentSaldoReal.multiply(BigDecimal.valueOf(currentMoeda)),
                                    2);
                        }
                    }

                    if (params.codMoedaAux != 0) {
                        currentMoeda = utils.precoMoeda2(params.codMoedaAux, datAuxMoeda, params.fProcMoeda,
                                params.fProcMoedaInexistente);

                        RelatoriosGerenciaisUtil.verificaValorMoeda(currentMoeda, params.codMoedaAux, datAuxMoeda);

                        currentSaldoReal = BigDecimalUtil.getRounded(currentSaldoReal.doubleValue() / currentMoeda,
                                4);
                    }
                }
            }

            saldoBco = saldoBco.add(currentSaldoReal);
        }

        NativeSql.releaseResources(queSaldoDiasReal);
        NativeSql.releaseResources(sql);

        return saldoBco;
    }

    /**
     * Derives one statement per configured special natureza slot from nativeSql. The natureza code
     * is replaced by the slot's literal code or by a TSIPAR subquery such as nullValue((SELECT
     * INTEIRO FROM TSIPAR WHERE CHAVE = 'K' AND CODUSU = 0), 0); the value column becomes the
     * slot's field. Keys within JURO-MULTA-DESPCART-VARCAMB-VENDOR keep the title's sign, others
     * are negated. A variant is kept only for NATREC with receitas or NATDESP with despesas,
     * either relaxed by consolidacao.
     */
    private Collection<NativeSql> arrumarNaturezaEspecial(NativeSql nativeSql, Query queRes, Parametros params, JdbcWrapper jdbcWrapper, boolean usarValores, boolean consolidacao) throws Exception {
        Query queryNaturezaEspecial = new Query();
        queryNaturezaEspecial.select = new StringBuffer(nativeSql.getSqlBuf().toString());
        queryNaturezaEspecial.orderBy = new StringBuffer();
        queryNaturezaEspecial.personalizedFilter = new StringBuffer();

        Collection<NativeSql> sqls = new ArrayList<NativeSql>();

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 14; j++) {
                // With literal codes, a slot whose code is 0 is skipped.
                if (!usarValores || params.valoresNaturezasEspeciais[i][j] != 0) {
                    String expressaoSubstituicao = null;

                    if (usarValores) {
                        expressaoSubstituicao = Integer.toString(params.valoresNaturezasEspeciais[i][j]);
                    } else {
                        expressaoSubstituicao  = String.format("nullValue((SELECT INTEIRO FROM TSIPAR WHERE CHAVE = '%s' AND CODUSU = 0), 0)", params.parametrosNaturezasEspeciais[i][j]);
                    }

                    NativeSql sql = new NativeSql(jdbcWrapper);

                    // Each slot restarts from the unmodified source text, so substitutions for one
                    // slot do not carry into the next.
                    queryNaturezaEspecial.select = new StringBuffer(nativeSql.getSqlBuf().toString());

                    replaceInQuery("FIN.CODNAT", expressaoSubstituicao, queryNaturezaEspecial);
                    replaceInQuery("RAT.CODNAT", expressaoSubstituicao, queryNaturezaEspecial);

                    if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
                        replaceInQuery("NVL(RAT.CODNAT, FIN.CODNAT)", expressaoSubstituicao, queryNaturezaEspecial);
                    } else {
                        replaceInQuery("ISNULL(RAT.CODNAT, FIN.CODNAT)", expressaoSubstituicao, queryNaturezaEspecial);
                    }

                    String campoNaturezaEspecial = ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS_REL_MATRICIAL[j];

                    // indexOf matches the key anywhere inside the list string.
                    if ("JURO-MULTA-DESPCART-VARCAMB-VENDOR"
                            .indexOf(ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[j]) >= 0) {
                        replaceInQuery("FIN.VLRDESDOB", campoNaturezaEspecial, queryNaturezaEspecial);
                        replaceInQuery("FIN.VLRLIQUIDO", campoNaturezaEspecial, queryNaturezaEspecial);
                    } else {

                        replaceInQuery("FIN.RECDESP * 1", "FIN.RECDESP * -1", queryNaturezaEspecial);
                        replaceInQuery("FIN.VLRDESDOB", campoNaturezaEspecial + " * -1", queryNaturezaEspecial);
                        replaceInQuery("FIN.VLRLIQUIDO", campoNaturezaEspecial + " * -1", queryNaturezaEspecial);
                    }

                    String strAux = null;

                    if (ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i].equals("NATREC")
                            && (params.chkReceitas || consolidacao)) {
                        strAux = "1";
                    } else if (ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i].equals("NATDESP")
                            && (params.chkDespesas || consolidacao)) {
                        strAux = "-1";
                    }

                    if (strAux != null) {

                        // Keeps only titles where the special field is non-zero and RECDESP
                        // matches the type, plus any extra condition configured for the slot.
                        strAux = "AND " + campoNaturezaEspecial + " <> 0 AND FIN.RECDESP = " + strAux;

                        if (!ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS_AND[j].equals("")) {
                            strAux = strAux + " AND  " + ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS_AND[j];
                        }

                        replaceInQuery("/*NATUREZA ESPECIAL*/", strAux, queryNaturezaEspecial);

                        // Adds TGFIMF as IMF to the FROM list when the substituted field refers to
                        // IMF; matching GFFIN FIN covers both TGFFIN FIN and VGFFIN FIN.
                        if (queryNaturezaEspecial.select.indexOf("IMF.") >= 0) {
                            replaceInQuery("GFFIN FIN", "GFFIN FIN, TGFIMF IMF", queryNaturezaEspecial);
                        }

                        sql.appendSql(queryNaturezaEspecial.select.toString());

                        // queRes is null for the consolidation text, which is not executed here.
                        if (queRes != null) {
	                        Iterator<Map.Entry<String, Object>> it = queRes.namedParameters.entrySet().iterator();
	                        while (it.hasNext()) {
	                        	Map.Entry<String, Object> entry = it.next();
	                            sql.setNamedParameter(entry.getKey(), entry.getValue());
	                        }
                        }

                        sqls.add(sql);
                    }
                }
            }
        }

        return sqls;
    }

    /**
     * Moves all text from each ORDER BY or GROUP BY to the end of its line out of the buffer and
     * returns it, one match per line, since . does not match line breaks. The matcher is rebuilt
     * after each removal because the buffer changed. A template ending in GROUP BY X and ORDER BY
     * 1 lines loses both, so later filters are appended where the WHERE clause ends.
     */
    private StringBuffer extrairOrdem(StringBuffer query) {
        Pattern pattern = Pattern.compile("(ORDER BY.*|GROUP BY.*)");
        Matcher groupMatcher = pattern.matcher(query);
        StringBuffer groupBuffer = new StringBuffer();

        while (groupMatcher.find()) {
            String group = groupMatcher.group();
            groupBuffer.append(group).append("\n");

            StringUtils.replaceString(group, "", query, false);

            groupMatcher = pattern.matcher(query);
        }

        return groupBuffer;
    }

    /**
     * Shared by all date parsing of the instance, created on first use.
     */
    private SimpleDateFormat getDateFormatDT() {
        if (this.sdfDT == null) {
            this.sdfDT = new SimpleDateFormat("dd/MM/yyyy");
        }
        return this.sdfDT;
    }

    /**
     * Reads a template relative to this class's package in 1024-byte chunks decoded as ISO-8859-1,
     * a single-byte charset, so chunk boundaries never split a character. A missing resource
     * raises FIN_E00202. GROUP BY and ORDER BY lines are split off into orderBy so filters can be
     * appended to select.
     */
    private Query loadQuery(String resourcePath) throws Exception {
        InputStream inStream = getClass().getResourceAsStream(resourcePath);
        if ((inStream == null)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00202", new IllegalArgumentException(
                    "Arquivo de SQL não encontrado: " + getClass().getName() + " -> " + resourcePath));
        }

        int readen;
        byte[] buf = new byte[1024];
        StringBuffer sqlBuf = new StringBuffer();
        try {
            while ((readen = inStream.read(buf)) > 0) {
                sqlBuf.append(new String(buf, 0, readen, "ISO-8859-1"));
            }
        } finally {
            inStream.close();
        }

        Query query = new Query();
        query.select = sqlBuf;
        query.orderBy = extrairOrdem(query.select);
        query.personalizedFilter = new StringBuffer();

        return query;
    }

	/**
	 * Wraps each date comparison of a range condition with the carência expression. It finds the
	 * '(' before each FIN.D column and the ')' after it, then passes the text between to
	 * trabalhaMontaCarencia, whose trailing ')' restores the one dropped. For dialect 0,
	 * (FIN.DTVENC >= :DTVENCINI ) becomes ( DECODE(FIN.RECDESP,1,NVL(TIT.CARENCIA,0),0) +
	 * FIN.DTVENC >= :DTVENCINI ). The loop runs while the remaining text holds FIN.D and a ':'.
	 */
	private String montaCarencia(String condicaoEnviada) throws Exception {
        String montagem = "";
        int posParE;
        int posParD;

        while ((condicaoEnviada.indexOf("FIN.D") >= 0) && (condicaoEnviada.indexOf(':') >= 0)) {
            posParE = 0;
            for (int i = condicaoEnviada.indexOf("FIN.D"); condicaoEnviada.charAt(i) != '('; i--) {
                posParE = i;
            }

            posParD = posParE;

            int j;
            for (j = posParE; condicaoEnviada.charAt(j) != ')'; j++) {
                posParD = j;
            }

            montagem = montagem + condicaoEnviada.substring(0, posParE)
                    + trabalhaMontaCarencia(condicaoEnviada.substring(posParE, posParD + 1));

            if ((j + 1) < condicaoEnviada.length()) {
                condicaoEnviada = condicaoEnviada.substring(j + 1, condicaoEnviada.length());
            }
        }

        return montagem + condicaoEnviada;
    }

    /**
     * For table FIN and field DTNEG, builds (FIN.DTNEG >= :DTNEGINI )  AND (FIN.DTNEG <= :DTNEGFIM
     * ) and registers both values in the query. Parameter names come from the field, so each range
     * has its own. A start alone would leave text ending in AND, but validaData rejects one-sided
     * ranges before this runs.
     */
    private String montaCondicaoData(Query query, Timestamp dtIni, Timestamp dtFim, String tabela, String campo) {
        String strCampo;

        if (StringUtils.getEmptyAsNull(tabela) != null) {
            strCampo = "(" + tabela + "." + campo + " ";
        } else {
            strCampo = "(" + campo + " ";
        }

        String strConeccao = "";

        if (dtIni != null) {
            String paramName = campo + "INI";
            strConeccao = strCampo + ">= :" + paramName + " ) ";
            strConeccao = strConeccao + " AND ";

            if (query != null) {
                query.namedParameters.put(paramName, dtIni);
            }
        }

        if (dtFim != null) {
            String paramName = campo + "FIM";
            strConeccao += strCampo + "<= :" + paramName + " ) ";

            if (query != null) {
                query.namedParameters.put(paramName, dtFim);
            }
        }
        return strConeccao;
    }

    /**
     * Applies the substitution to select, orderBy and personalizedFilter, so all three must be
     * non-null; loadQuery sets them.
     */
    private void replaceInQuery(String search, String replace, Query query) {
        StringUtils.replaceString(search, replace, query.select, true);
        StringUtils.replaceString(search, replace, query.orderBy, true);
        StringUtils.replaceString(search, replace, query.personalizedFilter, true);
    }

    /**
     * Probes for the VLRHABITUAL column by selecting it with NUFIN = 0; any exception counts as
     * not available and returns false.
     */
    private boolean temVlrHabitual(JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql queTemVlrHabitual = null;

        try {
            queTemVlrHabitual = new NativeSql(jdbcWrapper);
            queTemVlrHabitual.appendSql("SELECT VLRHABITUAL FROM VGFFIN WHERE NUFIN = 0");
            queTemVlrHabitual.executeQuery();

            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            NativeSql.releaseResources(queTemVlrHabitual);
        }
    }

    /**
     * Returns the comparison with the carência added to its date, ending with an extra ')' that
     * closes the parenthesis montaCarencia dropped. Dialect 0 puts DECODE(...) + in front. Dialect
     * 1 wraps the text in DATEADD. When it holds = onlydate(:, the code walks back to the space
     * before the operator, so FIN.DTVENC >= onlydate(:X) gives DATEADD(day,…,FIN.DTVENC)>=
     * onlydate(:X)).
     */
    private String trabalhaMontaCarencia(String enviada) throws Exception {
        if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
            return " DECODE(FIN.RECDESP,1,NVL(TIT.CARENCIA,0),0) + " + enviada + ")";
        } else {
            int posBuraco;
            posBuraco = enviada.indexOf("= onlydate(:");

            if (posBuraco < 0) {
                return " DATEADD(day,CASE WHEN FIN.RECDESP = 1 THEN isnull(TIT.CARENCIA,0) ELSE 0 END," + enviada + "))";
            } else {
                while ((posBuraco >= 0) && (enviada.charAt(posBuraco) != ' ')) {
                    posBuraco--;
                }

                return " DATEADD(day,CASE WHEN FIN.RECDESP = 1 THEN isnull(TIT.CARENCIA,0) ELSE 0 END,"
                        + enviada.substring(0, posBuraco) + ")"
                        + enviada.substring(posBuraco + 1, enviada.length()) + ")";
            }
        }
    }

    /**
     * Accepts a range with both ends or none; one end alone raises FIN_E00203, a start after the
     * end raises FIN_E00204, and equal ends are valid.
     */
    private void validaData(Timestamp dataIni, Timestamp dataFim, String nomeData) throws Exception {
        if ((dataIni != null) || (dataFim != null)) {
            if ((dataIni == null) || (dataFim == null)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00203",
                        new Exception("O período completo " + nomeData + " deve ser informado."));
            }

            if (dataIni.getTime() > dataFim.getTime()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00204",
                        new Exception("A data inicial " + nomeData + " deve menor ou igual à data final."));
            }
        }
    }

    /**
     * Compiles expressaoFiltro against the Financeiro DAO, in parentheses and with
     * parametrosFiltro when present. The finder's extra tables go to
     * tabelasAdicionaisPorAliasFiltro for preparaSQL. Its where text, with table names replaced by
     * aliases, goes to whereFiltro (null when empty), and its values replace parametrosFiltro.
     * With chkPendentes the where text is also checked by utils.validaCamposNaView.
     */
    @SuppressWarnings("unchecked")
	private void processaFiltros(Parametros parametros) throws Exception {
        if (parametros.expressaoFiltro != null) {
            Criteria criteria = new Criteria();
            Collection<Object> filterExpParams = new ArrayList<Object>();
            if ((parametros.parametrosFiltro != null) && (parametros.parametrosFiltro.length > 0)) {
                for (Object param : parametros.parametrosFiltro) {
                    filterExpParams.add(param);
                }

                if (parametros.expressaoFiltro != null) {
                    criteria.addTokenAnd(new StringBuffer().append('(').append(parametros.expressaoFiltro).append(')')
                            .toString(), filterExpParams);
                }
            } else {
                if (parametros.expressaoFiltro != null) {
                    criteria.addTokenAnd(
                            new StringBuffer().append('(').append(parametros.expressaoFiltro).append(')').toString());
                }
            }

            EntityDAO finDAO = null;

            finDAO = dwfEntityFacade.getDAOInstance("Financeiro");
            CriteriaCompiler criteriaCompiler = new CriteriaCompiler(finDAO, criteria.toString());
            criteriaCompiler.compile();

            FinderWrapper japeFinder = criteriaCompiler.buildFinder(criteria.getParams().toArray(), null);
            parametros.tabelasAdicionaisPorAliasFiltro = japeFinder.getAdditionalTables();

            if (parametros.chkPendentes) {
                utils.validaCamposNaView(japeFinder.getWhere());
            }

            if (StringUtils.getEmptyAsNull(japeFinder.getWhere()) == null) {
                parametros.whereFiltro = null;
            } else {
                StringBuffer filtroBuf = new StringBuffer(japeFinder.getWhere());
                RelatoriosGerenciaisUtil.substituiTabelasPorApelidos(filtroBuf);
                parametros.whereFiltro = filtroBuf.toString();
            }

            parametros.parametrosFiltro = japeFinder.getValues();
        }
    }

    /**
     * Called in buildCubeParameters and again in montaCuboFluxoMatricial; the option-pair checks
     * come before the four range checks.
     */
    private void validaDatas(Parametros parametros) throws Exception {
        if (!parametros.chkReceitas && !parametros.chkDespesas) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00205",
                    new Exception("Receitas ou Despesas deve estar selecionado !"));
        }

        if (!parametros.chkReal && !parametros.chkProvisao) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00206",
                    new Exception("Real ou Provisão deve estar selecionado !"));
        }

        validaData(parametros.dhBaixaIni, parametros.dhBaixaFim, "da baixa");
        validaData(parametros.dhMovIni, parametros.dhMovFim, "da movimentação");
        validaData(parametros.dtNegIni, parametros.dtNegFim, "da negociação");
        validaData(parametros.dtVencIni, parametros.dtVencFim, "do vencimento");
    }

    /**
     * Template being edited: select holds the SQL without its GROUP BY and ORDER BY lines, which
     * sit in orderBy; personalizedFilter collects the user filter before it is appended to select;
     * namedParameters maps names used in the text to values.
     */
    private static final class Query {
        private Map<String, Object> namedParameters;
        private StringBuffer orderBy;
        private StringBuffer personalizedFilter;
        private StringBuffer select;

        public Query() {
            this.namedParameters = new HashMap<String, Object>();
        }

        /**
         * Appends a line to select, creating the buffer when null and adding a line break only
         * between lines.
         */
        @SuppressWarnings("unused")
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

    /**
     * Options of one run, filled by buildCubeParameters and completed during
     * montaCuboFluxoMatricial with natureza values and dataGroupType.
     */
    public static final class Parametros {
        public List<String> pksDsvFin;
        private List<BigDecimal> listaContas;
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
        private boolean chkAntecipacao;
        private boolean chkUsarAntecHabitual;
        private boolean chkConsiderarNaturezasEspeciais;
        private boolean chkGerarMovtoBco;
        private boolean chkFiltrarMBCPelasContas;
        private boolean chkMostrarTodosNiveis;
        /**
         * 0 means no target currency; any other value is the currency whose rate utils.precoMoeda2
         * looks up for conversion.
         */
        private int codMoedaAux;
        /**
         * Rate date choice: 1 due, 2 baixa, 3 fixed dtConvMoeda, others negotiation; bank
         * movements use the fixed date for 3 and the movement date otherwise.
         */
        private int convMoeda;
        private int fProcMoeda;
        private int fProcMoedaInexistente;
        private int periodo;
        /**
         * Codes by [type][key], 0 when unset; filled by iniciarNaturezasEspeciais.
         */
        private int[][] valoresNaturezasEspeciais;
        private String dataGroupType;
        private String tabelaConsolidacao;
        /**
         * TSIPAR keys by [type][key], set only by gerarQueryConsolidacao.
         */
        private String[][] parametrosNaturezasEspeciais;

        public Parametros() {
        }
    }
    
    /**
     * Replaces the carência expression left by the earlier rewrite with a CASE. For title types
     * with CONSDIASUTEIS 'S' and RECDESP 1 it calls ${user.name}.SOMA_DIA_UTIL(FIN.DTVENC,
     * carência, FIN.CODEMP); in every other case it uses due date plus carência. The search text
     * must match the trabalhaMontaCarencia output for FIN.DTVENC exactly for the swap to happen.
     */
    private void consideraDiasUteisFloat(NativeSql query, boolean isOracle) {
		if (isOracle) {
			String replace = "(CASE NVL(TIT.CONSDIASUTEIS, 'N') WHEN 'S' THEN (CASE FIN.RECDESP WHEN 1 THEN ${user.name}.SOMA_DIA_UTIL(FIN.DTVENC, NVL(TIT.CARENCIA, 0), FIN.CODEMP) ELSE (FIN.DTVENC + NVL(TIT.CARENCIA,0)) END) ELSE (FIN.DTVENC + NVL(TIT.CARENCIA,0)) END)";
			String search  = "DECODE(FIN.RECDESP,1,NVL(TIT.CARENCIA,0),0) + FIN.DTVENC";
			StringUtils.replaceString(search, replace, query.getSqlBuf(), true);
		} else {	
			String replace = "(CASE isnull(TIT.CONSDIASUTEIS, 'N') WHEN 'S' THEN (CASE FIN.RECDESP WHEN 1 THEN ${user.name}.SOMA_DIA_UTIL(FIN.DTVENC, isnull(TIT.CARENCIA, 0), FIN.CODEMP) ELSE (FIN.DTVENC + isnull(TIT.CARENCIA,0)) END) ELSE (FIN.DTVENC + isnull(TIT.CARENCIA,0)) END)";
			String search  = "DATEADD(day,CASE WHEN FIN.RECDESP = 1 THEN isnull(TIT.CARENCIA,0) ELSE 0 END,FIN.DTVENC))";
			StringUtils.replaceString(search, replace, query.getSqlBuf(), true);
		}
	}
}
