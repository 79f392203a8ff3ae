/*
 * Builds a cash-flow report over financial titles in two forms: a flat cube of dated totals
 * (buildCubeParameters, then montaDadosCubo) and a summary PDF (relatorioFluxoCaixaSintetico). SQL
 * comes from resource files or is assembled line by line into Query holders. It is then rewritten
 * by string replacement for grace periods, habitual advance, future settlements and database
 * dialect, and bound through NativeSql with named and positional filter values. The PDF path
 * parses XML attributes into Parametros, collects the distinct due and settlement dates, and runs
 * per-date queries for amounts to receive, to pay, received and paid. It applies the default
 * percentages, fills a DataSetVirtual and renders it with JasperReports templates cached in the
 * temp folder. The fields querysPorNome, utils and diasInad carry state from one step of a run to
 * the next.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.design.JRJdtCompiler;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.jdom.Element;

public class RelatorioFluxoCaixaHelper {
	/**
	 * Sixty-four significant digits with HALF_UP rounding; only getValorSemInadiplencia uses it,
	 * when it divides by 100.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Uppercased so these keys match buildPdf's cache map, which stores every loaded report under
	 * its file name in upper case.
	 */
	private static final String JR_FLUXO_CAIXA_SINTETICO = "FluxoCaixaSintetico.jasperReport".toUpperCase();
	private static final String JR_ANA_NAT_CR_SALDO_PAISAGEM = "AnaliticoNatCrSaldoPaisagem.jasperReport".toUpperCase();
	/**
	 * Keys into querysPorNome. The last three letters matter: adicionaFiltros compares the final
	 * three characters, ignoring case, with "ANT" and "PER" to choose how the due-date range is
	 * built for that query.
	 */
	private static final String QUERY_A_RECEBER_PERIODO = "queAReceberPer";
	private static final String QUERY_A_RECEBER_ANTERIOR_A = "queAReceberAnt";
	private static final String QUERY_A_PAGAR_ANTERIOR_A = "queAPagarAnt";
	private static final String QUERY_DTVENC_A_PAGAR = "queDtVencAPagar";
	private static final String QUERY_DTVENC_A_RECEBER = "queDtVencAReceber";
	private static final String QUERY_A_PAGAR = "queAPagar";
	private static final String QUERY_A_RECEBER = "queAReceber";
	private static final String QUERY_BAIXADO = "queBaixado";
	private static final String QUERY_DHBAIXA = "queDHBaixa";

	private final boolean IMPRIMIR_INFO_DEBUG = false;

	/**
	 * Used for the dialect checks (0 takes the Oracle-style SQL branch, anything else the other
	 * branch) and for the DAO lookups that compile filter expressions.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Filled again on each montaQueryBase call by inicializaQueries. preparaSQL,
	 * considerarCarencia and usarAntecHabitual then edit the buffers in place, and buildQuery and
	 * setQueryParameters read the edited text back by name.
	 */
	private Map<String, Query> querysPorNome = new HashMap<String, Query>();
	/**
	 * Created in relatorioFluxoCaixaSintetico with the run's JdbcWrapper and used for balances,
	 * currency conversion and view-field validation; the cube path never creates it.
	 */
	private RelatoriosGerenciaisUtil utils;

	/**
	 * Created lazily by the getters; relatorioFluxoCaixaSintetico sets both back to null so each
	 * run gets new instances.
	 */
	private SimpleDateFormat sdfDH = null;
	private SimpleDateFormat sdfDT = null;
	
	/**
	 * Day count set in relatorioFluxoCaixaSintetico from dtVencIni to calSaldo. preparaPer and
	 * preparaAnterior shift due-date ranges by it, and montaQueryBase sets it to 0 before
	 * preparing the payable queries.
	 */
	private int diasInad;
	/**
	 * Percentages read once in the constructor; intValue drops any fraction, so a configured 2.5
	 * becomes 2. If any of the three is above zero, the pending amounts are reduced by them, both
	 * in the cube SQL and in INADIMP1.
	 */
	private int paramInadAnt;
	private int paramInadAtu;
	private int paramInadPos;
	
	/**
	 * Loads the three percentages at construction time, so a failure to read them surfaces here
	 * rather than during a report run.
	 */
	public RelatorioFluxoCaixaHelper() throws Exception {
		this.sdfDH = null;
		inicializaParametros();
	}

	/**
	 * Parses a flat string map into Parametros for the cube. A flag is true only when its value is
	 * exactly "S"; a missing key or any other value gives false. Dates use dd/MM/yyyy and parse to
	 * midnight. The date ranges are validated, and an optional filter expression is compiled
	 * against the "Financeiro" DAO into a where fragment with its positional values.
	 */
	public Parametros buildCubeParameters(Map<String, Object> params) throws Exception {
		Parametros parametros = new Parametros();

		// FILTROS
		parametros.chkPendentes = "S".equals(params.get("chkPendentes"));
		parametros.chkCarencia = "S".equals(params.get("chkCarencia"));
		parametros.chkBaixados = "S".equals(params.get("chkBaixados"));
		parametros.chkReceitas = "S".equals(params.get("chkReceitas"));
		parametros.chkDespesas = "S".equals(params.get("chkDespesas"));
		parametros.chkReal = "S".equals(params.get("chkReal"));
		parametros.chkProvisao = "S".equals(params.get("chkProvisao"));
		parametros.chkSARec = "S".equals(params.get("chkSARec"));
		parametros.chkSAPag = "S".equals(params.get("chkSAPag"));
		parametros.chkUsarAntecHabitual = "S".equals(params.get("chkUsarAntecHabitual"));
		parametros.chkConsiderarBxFutARecPag = "S".equals(params.get("chkConsiderarBxFutARecPag"));
		parametros.chkImprimeValorLiquido = "S".equals(params.get("chkImprimeValorLiquido"));

		// MOEDA
		parametros.dtConvMoeda = params.get("dataConvMoeda") == null || "  /  /    ".equals(params.get("dataConvMoeda")) ? null : new Timestamp(getDateFormatDT().parse((String) params.get("dataConvMoeda")).getTime());
		// A missing key gives 0; a value that is not an integer throws NumberFormatException.
		parametros.convMoeda = params.get("convMoeda") == null ? 0 : Integer.parseInt((String) params.get("convMoeda"));
		// Null or empty gives 0. montaDadosCubo rejects any other value, so currency conversion
		// never runs on the cube path.
		parametros.codMoedaAux = StringUtils.getEmptyAsNull((String) params.get("codMoeda")) == null ? 0 : Integer.parseInt((String) params.get("codMoeda"));

		// PERIOD
		parametros.periodo = params.get("tipoPeriodo") == null ? 0 : Integer.parseInt((String) params.get("tipoPeriodo"));

		// DATES
		parametros.dhBaixaIni = params.get("perBaixaI") == null ? null : new Timestamp(getDateFormatDT().parse((String) params.get("perBaixaI")).getTime());
		// Like every period bound here, the end date parses to midnight; montaDadosCubo later
		// moves the settlement and due end dates to the end of their day.
		parametros.dhBaixaFim = params.get("perBaixaF") == null ? null : new Timestamp(getDateFormatDT().parse((String) params.get("perBaixaF")).getTime());
		parametros.dtNegIni = params.get("perNotaI") == null ? null : new Timestamp(getDateFormatDT().parse((String) params.get("perNotaI")).getTime());
		parametros.dtNegFim = params.get("perNotaF") == null ? null : new Timestamp(getDateFormatDT().parse((String) params.get("perNotaF")).getTime());
		parametros.dhMovIni = params.get("perMovimentoI") == null ? null : new Timestamp(getDateFormatDT().parse((String) params.get("perMovimentoI")).getTime());
		parametros.dhMovFim = params.get("perMovimentoF") == null ? null : new Timestamp(getDateFormatDT().parse((String) params.get("perMovimentoF")).getTime());
		parametros.dtVencIni = params.get("perVencimentoI") == null ? null : new Timestamp(getDateFormatDT().parse((String) params.get("perVencimentoI")).getTime());
		parametros.dtVencFim = params.get("perVencimentoF") == null ? null : new Timestamp(getDateFormatDT().parse((String) params.get("perVencimentoF")).getTime());

		// Enforces both ends or neither for each range, start not after end, and a whole-month due
		// range when periodo is 1. This is also what keeps montaCondicaoData from seeing a
		// one-sided range on this path.
		validaDatas(parametros);

		// FILTER
		parametros.expressaoFiltro = params.get("expressaoFiltro") == null ? null : (String) params.get("expressaoFiltro");
		// Expected form is "type,value;type,value". For example, "I,10;S,abc" gives a BigDecimal
		// 10 followed by the String "abc". Values must not contain ',' or ';', because both are
		// used as separators.
		if (params.containsKey("parametrosFiltro")) {
			String[] paramsStr = ((String) params.get("parametrosFiltro")).split(";");
			parametros.parametrosFiltro = new Object[paramsStr.length];
			int paramIndex = 0;

			for (String paramTuple : paramsStr) {
				// A tuple without a comma makes paramStr[1] throw ArrayIndexOutOfBoundsException.
				String[] paramStr = paramTuple.split(",");
				String type = paramStr[0];
				String valueStr = paramStr[1];
				Object value = null;
				// The type is found by indexOf inside the literal, so I, F and T read as numbers,
				// S as text, and D and H as timestamps through TimeUtils; any other type aborts
				// the whole parse.
				if ("I-F-T".indexOf(type) > -1) {
					value = new BigDecimal(valueStr);
				} else if ("S".equals(type)) {
					value = valueStr;
				} else if ("D-H".indexOf(type) > -1) {
					value = TimeUtils.buildTimestamp(valueStr);
				} else {
					throw new Exception("Tipo de dado desconhecido: " + type);
				}
				// Values keep their list order, which must match the order of the placeholders in
				// expressaoFiltro.
				parametros.parametrosFiltro[paramIndex] = value;
				paramIndex++;
			}
		}

		// The expression and its parameters become the where filter that the queries read.
		if (StringUtils.getEmptyAsNull(parametros.expressaoFiltro) != null) {
			// The expression is wrapped in parentheses so that an OR inside it cannot escape the
			// AND this filter is joined with.
			Criteria criteria = new Criteria();
			criteria.addTokenAnd("(" + parametros.expressaoFiltro + ")", parametros.parametrosFiltro == null ? new Object[0] : parametros.parametrosFiltro);
			// Compiling against the Financeiro DAO turns field references into table columns and
			// collects any extra tables those fields need.
			CriteriaCompiler criteriaCompiler = new CriteriaCompiler(EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro"), criteria.toString());
			criteriaCompiler.compile();
			FinderWrapper japeFinder = criteriaCompiler.buildFinder(criteria.getParams().toArray(), null);
			// Alias-to-table map; preparaSQL splices it into the FROM clause of the resource
			// queries.
			parametros.tabelasAdicionaisPorAliasFiltro = japeFinder.getAdditionalTables();
			StringBuffer filtroBuf = new StringBuffer(japeFinder.getWhere());
			// Table names are replaced by their aliases so the fragment fits queries that refer to
			// the main table as FIN.
			RelatoriosGerenciaisUtil.substituiTabelasPorApelidos(filtroBuf);
			parametros.whereFiltro = filtroBuf.toString();
			// The finder's values replace the parsed ones, so parametrosFiltro now follows the
			// compiled placeholder order.
			parametros.parametrosFiltro = japeFinder.getValues();
		}

		return parametros;
	}

	/**
	 * Builds up to two grouped queries, one for settled titles and one for pending ones. Each
	 * result row becomes a map keyed by cube column names, rows are ordered by date, and the
	 * method returns a map holding "rows" and "columns". Settled amounts come from VLRBAIXA and
	 * pending ones from VLRDESDOB (or VLRLIQUIDO); both are multiplied by RECDESP, so receipts are
	 * positive and payments negative.
	 */
	public Map<String, Object> montaDadosCubo(Parametros parametros, JdbcWrapper jdbcWrapper) throws Exception {
		// Any nonzero currency code stops the cube build.
		if (parametros.codMoedaAux != 0) {
			throw new Exception("Não está preparado p/conversão de moedas.");
		}

		String strRecDesp;
		// If neither flag is set, the final branch still applies, so only payables are selected.
		if (parametros.chkReceitas && parametros.chkDespesas) {
			// Se marcou Receitas e Despesas, não precisa filtrar nada
			strRecDesp = "";
		} else if (parametros.chkReceitas) {
			// Se marcou somente Receitas
			strRecDesp = "AND FIN.RECDESP = 1";
		} else {
			// Se marcou somente Despesas
			strRecDesp = "AND FIN.RECDESP = -1";
		}

		String strTipo;
		// Dialect 0 labels the row type with DECODE; any other dialect uses a CASE expression with
		// the same result.
		if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) { // Oracle
			strTipo = "DECODE( FIN.RECDESP, 1, 'Receita', 'Despesa')";
		} else { // MSSQL
			strTipo = "CASE WHEN FIN.RECDESP = 1 THEN 'Receita' ELSE 'Despesa' END";
		}

		// Queries are run in insertion order, settled before pending, which decides the order of
		// rows that share a date.
		Collection<Query> querysCubo = new ArrayList<Query>();

		/**
		 * BAIXADOS
		 * -----------------------------------------------------------------------------------------------------------------------------------------------------------
		 */

		// TGFFIN
		Query queCuboFin = null;
		// The settled Query exists only when chkBaixados is set; otherwise it stays null, and
		// montaCondicaoData then registers no parameters on it.
		if (parametros.chkBaixados) {
			queCuboFin = new Query();
			queCuboFin.orderBy = new StringBuffer();
			queCuboFin.personalizedFilter = new StringBuffer();
			querysCubo.add(queCuboFin);
		}

		String strDtNeg;
		// The negotiation bounds are kept in a separate map so they can be copied into each query
		// later, because montaCondicaoData cannot register them on a null settled query.
		Map<String, Timestamp> dtNegParams = new HashMap<String, Timestamp>();
		if (parametros.dtNegIni == null && parametros.dtNegFim == null) {
			strDtNeg = "";
		} else {
			// For a full negotiation range the fragment is "AND (FIN.DTNEG >= :DTNEGINI )  AND
			// (FIN.DTNEG <= :DTNEGFIM ) ". Its parameter names are the field name plus INI or FIM,
			// which are the keys used in dtNegParams.
			strDtNeg = "AND " + montaCondicaoData(queCuboFin, parametros.dtNegIni, parametros.dtNegFim, "FIN", "DTNEG");
			dtNegParams.put("DTNEGINI", parametros.dtNegIni);
			dtNegParams.put("DTNEGFIM", parametros.dtNegFim);
		}

		String strDtMov;
		Map<String, Timestamp> dhMovParams = new HashMap<String, Timestamp>();
		if (parametros.dhMovIni == null && parametros.dhMovFim == null) {
			strDtMov = "";
		} else {
			// Same pattern as the negotiation range, giving the :DHMOVINI and :DHMOVFIM
			// placeholders filled from dhMovParams.
			strDtMov = "AND " + montaCondicaoData(queCuboFin, parametros.dhMovIni, parametros.dhMovFim, "FIN", "DHMOV");
			dhMovParams.put("DHMOVINI", parametros.dhMovIni);
			dhMovParams.put("DHMOVFIM", parametros.dhMovFim);
		}

		// Settled rows sum VLRBAIXA times RECDESP per settlement timestamp and type, with
		// provisions excluded.
		if (parametros.chkBaixados) { // TGFFIN
			queCuboFin.addLine("SELECT");
			queCuboFin.addLine("  FIN.DHBAIXA AS DATA,");
			queCuboFin.addLine(strTipo + " AS TIPO,");
			queCuboFin.addLine("  'Baixado' AS SITUACAO,");
			queCuboFin.addLine("  SUM(FIN.VLRBAIXA * FIN.RECDESP) AS VALOR");
			queCuboFin.addLine("FROM TGFFIN FIN");
			queCuboFin.addLine("WHERE PROVISAO = 'N'");
			// The raw bounds bound on the next lines are overwritten near the end of the method,
			// where the end bound moves to the end of its day.
			queCuboFin.addLine("AND FIN.DHBAIXA BETWEEN :DTBAIXAINI AND :DTBAIXAFIM");
			queCuboFin.namedParameters.put("DTBAIXAINI", parametros.dhBaixaIni);
			queCuboFin.namedParameters.put("DTBAIXAFIM", parametros.dhBaixaFim);

			// With the future-settlement option, settlements dated after the end of today are left
			// out of Baixado; montaDadosCubo's pending query then picks them up instead.
			if (parametros.chkConsiderarBxFutARecPag) {
				queCuboFin.addLine("AND FIN.DHBAIXA <= :DATAHOJE");
				queCuboFin.namedParameters.put("DATAHOJE", new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday())));
			}

			// An empty fragment still goes through addLine and adds only a newline, so unused date
			// filters leave the SQL valid.
			queCuboFin.addLine(strDtNeg);
			queCuboFin.addLine(strDtMov);
			queCuboFin.namedParameters.putAll(dtNegParams);
			queCuboFin.namedParameters.putAll(dhMovParams);
			queCuboFin.addLine(strRecDesp);

			// The compiled filter goes into personalizedFilter, which buildQuery places after the
			// select text and before the GROUP BY held in orderBy.
			adicionaFiltroQuery(parametros, queCuboFin, " AND ");

			// orderBy holds the GROUP BY clause for these built queries. Its columns must match
			// the DATA and TIPO expressions in the select.
			queCuboFin.orderBy.append("GROUP BY");
			queCuboFin.orderBy.append("  FIN.DHBAIXA,");
			queCuboFin.orderBy.append(strTipo);
		}

		/**
		 * PENDENTES
		 * -----------------------------------------------------------------------------------------------------------------------------------------------------------
		 */

		// VGFFIN
		Query queCuboFinPendentes = new Query();
		// The pending Query is always created, because the net-value replacement below touches it
		// even when Pendentes is off; it is added to the run list only when chkPendentes is set.
		queCuboFinPendentes.orderBy = new StringBuffer();
		queCuboFinPendentes.personalizedFilter = new StringBuffer();

		// The percentages and today's end are bound only when some percentage is positive,
		// matching the only branch whose SQL uses them.
		if (paramInadAtu > 0 || paramInadAnt > 0 || paramInadPos > 0) {
			queCuboFinPendentes.namedParameters.put("INADATU", paramInadAtu);
			queCuboFinPendentes.namedParameters.put("INADANT", paramInadAnt);
			queCuboFinPendentes.namedParameters.put("INADPOS", paramInadPos);
			queCuboFinPendentes.namedParameters.put("DATHOJE", new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday())));
		}

		if (parametros.chkPendentes) {
			querysCubo.add(queCuboFinPendentes);

			queCuboFinPendentes.addLine("SELECT");
			queCuboFinPendentes.addLine("  FIN.DTVENC AS DATA,");
			queCuboFinPendentes.addLine(strTipo + " AS TIPO,");
			queCuboFinPendentes.addLine("  'Pendente' AS SITUACAO,");

			// Receivables lose a share of their value by due-date band: due on or after the end of
			// today uses INADATU, due within 60 days before that uses INADANT, and older titles
			// use INADPOS. Payables (RECDESP -1) lose nothing. For example, 1000 due next week
			// with INADATU 5 gives (1000 - 50) * 1 = 950.
			if (paramInadAtu > 0 || paramInadAnt > 0 || paramInadPos > 0) {
				queCuboFinPendentes.addLine("  SUM((FIN.VLRDESDOB - CASE WHEN FIN.RECDESP = -1 THEN 0 WHEN FIN.DTVENC >= ");
				queCuboFinPendentes.addLine("       :DATHOJE THEN FIN.VLRDESDOB * :INADATU / 100 WHEN FIN.DTVENC >= ");
				queCuboFinPendentes.addLine("       :DATHOJE - 60 THEN FIN.VLRDESDOB * :INADANT / 100 ELSE FIN.VLRDESDOB * ");
				queCuboFinPendentes.addLine("       :INADPOS / 100 END) * FIN.RECDESP) AS VALOR");
			} else {
				queCuboFinPendentes.addLine("  SUM(FIN.VLRDESDOB * FIN.RECDESP) AS VALOR");
			}

			// From here the query reads VGFFIN, which the cube treats as the source for pending
			// amounts.
			queCuboFinPendentes.addLine("FROM VGFFIN FIN");

			// The partner table is needed only by the habitual-advance date rewrite; the join
			// condition is added further down.
			if (parametros.chkUsarAntecHabitual) {
				queCuboFinPendentes.addLine(", TGFPAR PAR");
			}

			// The replacement runs before the WHERE line is added, so it rewrites only the DATA
			// column already present. The WHERE then uses trabalhaMontaCarencia, whose trailing
			// ')' closes the '(' written just after WHERE.
			if (parametros.chkCarencia) {
				replaceInQuery("FIN.DTVENC", "FIN.DTVENC + CASE WHEN FIN.RECDESP = -1 OR TIT.CARENCIA IS NULL THEN 0 ELSE TIT.CARENCIA END", queCuboFinPendentes);
				queCuboFinPendentes.addLine(", TGFTIT TIT");
				// For dialect 0 this reads "WHERE ( DECODE(FIN.RECDESP,1,NVL(TIT.CARENCIA,0),0) +
				// FIN.DTVENC) BETWEEN :DTVCTINI AND :DTVCTFIM". Only receivables get the grace
				// days added.
				queCuboFinPendentes.addLine("WHERE (" + trabalhaMontaCarencia("FIN.DTVENC") + " BETWEEN :DTVCTINI AND :DTVCTFIM");
				queCuboFinPendentes.addLine("AND FIN.CODTIPTIT = TIT.CODTIPTIT");
			} else {
				queCuboFinPendentes.addLine("WHERE FIN.DTVENC BETWEEN :DTVCTINI AND :DTVCTFIM");
			}

			// Raw due bounds are bound here; the end bound is moved to the end of its day further
			// down.
			queCuboFinPendentes.namedParameters.put("DTVCTINI", parametros.dtVencIni);
			queCuboFinPendentes.namedParameters.put("DTVCTFIM", parametros.dtVencFim);

			// With the option on, titles settled after today still count as pending, which mirrors
			// the cutoff applied to the settled query.
			if (parametros.chkConsiderarBxFutARecPag) {
				queCuboFinPendentes.addLine("AND (FIN.DHBAIXA IS NULL OR FIN.DHBAIXA > :DATAHOJE)");
				queCuboFinPendentes.namedParameters.put("DATAHOJE", new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday())));
			} else {
				queCuboFinPendentes.addLine("AND FIN.DHBAIXA IS NULL");
			}

			queCuboFinPendentes.addLine(strDtNeg);
			queCuboFinPendentes.addLine(strDtMov);
			queCuboFinPendentes.namedParameters.putAll(dtNegParams);
			queCuboFinPendentes.namedParameters.putAll(dhMovParams);

			queCuboFinPendentes.addLine(strRecDesp);

			// If neither Real nor Provisão is set, no provision filter is added, just as when both
			// are set.
			if (parametros.chkReal && parametros.chkProvisao) {
				// Se marcou Real e Provisão, não precisa filtrar nada
			} else if (parametros.chkReal) {
				// Se marcou somente Real
				queCuboFinPendentes.addLine("AND FIN.PROVISAO = 'N'"); // Não é provisão
			} else if (parametros.chkProvisao) {
				// Se marcou somente Provisão
				queCuboFinPendentes.addLine("AND FIN.PROVISAO = 'S'"); // É provisão
			}
			// A provision that already has a settlement date is never counted as pending.
			queCuboFinPendentes.addLine("AND NOT(FIN.PROVISAO = 'S' AND FIN.DHBAIXA IS NOT NULL)");

			if (parametros.chkUsarAntecHabitual) {
				queCuboFinPendentes.addLine("AND FIN.CODPARC = PAR.CODPARC");
			}

			adicionaFiltroQuery(parametros, queCuboFinPendentes, " AND ");

			// The grouped date expression must repeat whatever the DATA column became, including
			// the grace offset.
			queCuboFinPendentes.orderBy.append("GROUP BY");

			if (parametros.chkCarencia) {
				queCuboFinPendentes.orderBy.append("  FIN.DTVENC + CASE WHEN FIN.RECDESP = -1 OR TIT.CARENCIA IS NULL THEN 0 ELSE TIT.CARENCIA END,");
			} else {
				queCuboFinPendentes.orderBy.append("  FIN.DTVENC,");
			}

			// Habitual advance rewrites every FIN.DTVENC already in select, orderBy and the
			// filter, including the WHERE and the GROUP BY. The dates therefore move consistently
			// across the query.
			if (parametros.chkUsarAntecHabitual) {
				// If VGFFIN exposes VLRHABITUAL, its precomputed date and value columns are used.
				// Otherwise the due date of an unsettled receivable moves earlier by
				// PAR.DIASVARPAGTO when that shift is negative or still lands after the current
				// date. For example, a receivable due on the 20th with 5 days and a current date
				// of the 10th is placed on the 15th.
				if (temVlrHabitual(jdbcWrapper)) {
					replaceInQuery("FIN.DTVENC", "DTHABITUAL", queCuboFinPendentes);
					replaceInQuery("FIN.VLRDESDOB", "FIN.VLRHABITUAL", queCuboFinPendentes);
				} else if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) {
					// MS.SQL
					replaceInQuery("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL AND (PAR.DIASVARPAGTO < 0 OR DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC) > GETDATE()) THEN DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC) ELSE FIN.DTVENC END", queCuboFinPendentes);
				} else {
					// Oracle
					replaceInQuery("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL AND (PAR.DIASVARPAGTO < 0 OR (FIN.DTVENC-PAR.DIASVARPAGTO) > SYSDATE) THEN FIN.DTVENC - PAR.DIASVARPAGTO ELSE FIN.DTVENC END", queCuboFinPendentes);
				}
			}

			// The type expression completes the GROUP BY after the date column.
			queCuboFinPendentes.orderBy.append(strTipo);
		}

		// Net-value mode swaps VLRDESDOB for VLRLIQUIDO in the pending query only; settled rows
		// keep VLRBAIXA.
		if (parametros.chkImprimeValorLiquido) {
			replaceInQuery("VLRDESDOB", "VLRLIQUIDO", queCuboFinPendentes);
			if (parametros.chkPendentes) {
				replaceInQuery("VLRDESDOB", "VLRLIQUIDO", queCuboFinPendentes);
			}
		}

		/**
		 * Parâmetros
		 * -----------------------------------------------------------------------------------------------------------------------------------------------------------
		 */

		if (parametros.chkConsiderarBxFutARecPag) {
			// Rebinds today's end on the pending query; a map put with the same key simply
			// replaces the earlier value.
			queCuboFinPendentes.namedParameters.put("DATAHOJE", new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday())));
		}
		if (parametros.chkBaixados) {
			queCuboFin.namedParameters.put("DTBAIXAINI", parametros.dhBaixaIni);
			// The settlement end becomes the end of its day, so a title settled on the last day at
			// any hour is included. For example, a 31st at 00:00 becomes that day's final instant.
			queCuboFin.namedParameters.put("DTBAIXAFIM", parametros.dhBaixaFim == null ? null : new Timestamp(TimeUtils.getDayEnd(parametros.dhBaixaFim.getTime())));
		}
		if (parametros.chkPendentes) {
			queCuboFinPendentes.namedParameters.put("DTVCTINI", parametros.dtVencIni);
			// Same end-of-day move for the due range, so titles due on the last day still fall
			// within BETWEEN.
			queCuboFinPendentes.namedParameters.put("DTVCTFIM", parametros.dtVencFim == null ? null : new Timestamp(TimeUtils.getDayEnd(parametros.dtVencFim.getTime())));
		}

		/**
		 * RESULTADOS
		 * -----------------------------------------------------------------------------------------------------------------------------------------------------------
		 */

		Map<Timestamp, Collection<Map<String, Object>>> rowsByData = new TreeMap<Timestamp, Collection<Map<String, Object>>>();

		// Each query runs in its own NativeSql, and the finally block releases it even if reading
		// fails.
		for (Query queCubo : querysCubo) {
			// A null date means buildQuery binds no per-date range. buildQuery also appends the
			// filter values and marks them as sent, so setQueryParameters then only rebinds the
			// named parameters.
			NativeSql sql = buildQuery(queCubo, null, parametros, jdbcWrapper);
			setQueryParameters(sql, queCubo);

			try {
			ResultSet rset = sql.executeQuery();

			while (rset.next()) {
				Map<String, Object> row = new HashMap<String, Object>();

				// A null sum becomes zero, so the sign tests below never see null.
				BigDecimal valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"));
				String situacao = rset.getString("SITUACAO");
				// DATA cannot be null here, because the grouped date columns are restricted by
				// BETWEEN ranges that a null date never satisfies.
				Timestamp data = rset.getTimestamp("DATA");
				// Month and year buckets come from the time-cleared date; for example, day 17 of a
				// month gives day 1 of that month.
				Timestamp dataMes = new Timestamp(TimeUtils.getMonthStart(TimeUtils.clearTime(data.getTime())));
				Timestamp dataAno = new Timestamp(TimeUtils.clear(dataMes.getTime(), Calendar.MONTH));

				row.put("Data", data);
				row.put("Mês", dataMes);
				row.put("Ano", dataAno);
				row.put("Tipo", rset.getString("TIPO"));
				row.put("Situação", situacao);
				row.put("Valor", valor);

				// A constant dimension, so the cube can show a grand total over all rows.
				row.put("Total", "Total");
				// The sign decides the side. A positive value fills A Receber or Recebido and
				// zeroes the other of the pair; a zero or negative value fills A Pagar or Pago.
				// The pair for the opposite sign is left out of the map, not set to zero.
				if (valor.doubleValue() > 0) {
					if ("Pendente".equals(situacao)) {
						row.put("A Receber", valor);
						row.put("Recebido", BigDecimal.ZERO);
					} else {
						row.put("Recebido", valor);
						row.put("A Receber", BigDecimal.ZERO);
					}
				} else {
					if ("Pendente".equals(situacao)) {
						row.put("A Pagar", valor);
						row.put("Pago", BigDecimal.ZERO);
					} else {
						row.put("A Pagar", BigDecimal.ZERO);
						row.put("Pago", valor);
					}
				}
				// Pendente and Baixado split the same value by situation, whatever its sign.
				if ("Pendente".equals(situacao)) {
					row.put("Pendente", valor);
					row.put("Baixado", BigDecimal.ZERO);
				} else {
					row.put("Baixado", valor);
					row.put("Pendente", BigDecimal.ZERO);
				}

				// The TreeMap keeps date order, and rows sharing a date keep the order the queries
				// produced them in.
				if (!rowsByData.containsKey(data)) {
					rowsByData.put(data, new ArrayList<Map<String, Object>>());
				}
				rowsByData.get(data).add(row);
			}
			} finally {
				NativeSql.releaseResources(sql);
			}
		}

		// Flattening the buckets in key order gives one list sorted by date.
		Collection<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map.Entry<Timestamp, Collection<Map<String, Object>>> entry : rowsByData.entrySet()) {
			rows.addAll(entry.getValue());
		}

		Map<String, Object> cuboData = new HashMap<String, Object>();
		cuboData.put("rows", rows);

		// The second argument is 2 for the three date columns, 1 for the numeric ones and 0 for
		// the text ones.
		List<ConstantesRelGerFin.FieldMD> columns = new ArrayList<ConstantesRelGerFin.FieldMD>();
		columns.add(new ConstantesRelGerFin.FieldMD("Data", 2));
		columns.add(new ConstantesRelGerFin.FieldMD("Mês", 2));
		columns.add(new ConstantesRelGerFin.FieldMD("Ano", 2));
		columns.add(new ConstantesRelGerFin.FieldMD("Tipo", 0));
		columns.add(new ConstantesRelGerFin.FieldMD("Situação", 0));
		columns.add(new ConstantesRelGerFin.FieldMD("Valor", 1));
		columns.add(new ConstantesRelGerFin.FieldMD("A Receber", 1));
		columns.add(new ConstantesRelGerFin.FieldMD("Recebido", 1));
		columns.add(new ConstantesRelGerFin.FieldMD("A Pagar", 1));
		columns.add(new ConstantesRelGerFin.FieldMD("Pago", 1));
		columns.add(new ConstantesRelGerFin.FieldMD("Pendente", 1));
		columns.add(new ConstantesRelGerFin.FieldMD("Baixado", 1));
		columns.add(new ConstantesRelGerFin.FieldMD("Total", 0));

		cuboData.put("columns", columns);

		return cuboData;
	}

	/**
	 * Entry point for the summary PDF. It opens the wrapper's session, reads the "parametros"
	 * element of the request into Parametros, validates dates, compiles the optional filter, fills
	 * dsvFin through montarDataSets and sets the rendered PDF bytes as the response.
	 */
	public void relatorioFluxoCaixaSintetico(ServiceContext ctx, JdbcWrapper jdbcWrapper) throws Exception {
		Parametros parametros = null;

		// The formats are reset so this run builds its own parser.
		sdfDT = null;
		sdfDH = null;

		// A null wrapper is rejected before a session is opened.
		if (jdbcWrapper == null) {
			throw new IllegalArgumentException("Erro interno " + getClass().getName() + ": JdbcWrapper não informado.");
		}
		jdbcWrapper.openSession();

		/** ------------------------------------------------------
		 *
		 *  PROCESSAR PARÂMETROS INFORMADOS
		 *
		 */

		utils = new RelatoriosGerenciaisUtil(jdbcWrapper);
		// utils must exist before processaFiltros and adicionaParametrosDSVFin, since both use it.
		try {
			// The "parametros" child is mandatory; a flag attribute counts as set only when it is
			// exactly "S".
			Element configData = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

			parametros = new Parametros();

			Element filtro = configData.getChild("filtro");
			parametros.chkPendentes = "S".equals(configData.getAttributeValue("Pendentes"));
			parametros.chkCarencia = "S".equals(configData.getAttributeValue("Carencia"));
			parametros.chkBaixados = "S".equals(configData.getAttributeValue("Baixados"));
			parametros.chkReceitas = "S".equals(configData.getAttributeValue("Receitas"));
			parametros.chkDespesas = "S".equals(configData.getAttributeValue("Despesas"));
			parametros.chkReal = "S".equals(configData.getAttributeValue("Real"));
			parametros.chkProvisao = "S".equals(configData.getAttributeValue("Provisao"));
			parametros.chkApenasContasAtivas = "S".equals(configData.getAttributeValue("ContaAtiva"));
			parametros.chkImprimeSaldos = "S".equals(configData.getAttributeValue("ImprimeSaldo"));
			parametros.chkImprimeValorLiquido = "S".equals(configData.getAttributeValue("CompSal"));
			parametros.chkImprimeFiltros = "S".equals(configData.getAttributeValue("ImprimeFiltro"));
			parametros.chkInverterDev = "S".equals(configData.getAttributeValue("InverterDev"));
			parametros.chkSARec = "S".equals(configData.getAttributeValue("SARec"));
			parametros.chkSAPag = "S".equals(configData.getAttributeValue("SAPag"));
			parametros.chkUsarAntecHabitual = "S".equals(configData.getAttributeValue("UsarAntec"));
			parametros.chkConsiderarBxFutARecPag = "S".equals(configData.getAttributeValue("BxaFutura"));
			parametros.chkImprimeSoTotal = "S".equals(configData.getAttributeValue("SoTotais"));
			parametros.chkSaldoAcum = "S".equals(configData.getAttributeValue("SaldoAcum"));

			// All period attributes use dd/MM/yyyy; a missing attribute leaves the bound null.
			parametros.dtNegIni = configData.getAttributeValue("perNotaI") == null ? null : new Timestamp(getDateFormatDT().parse(configData.getAttributeValue("perNotaI")).getTime());
			parametros.dtNegFim = configData.getAttributeValue("perNotaF") == null ? null : new Timestamp(getDateFormatDT().parse(configData.getAttributeValue("perNotaF")).getTime());
			parametros.dhMovIni = configData.getAttributeValue("perMovimentoI") == null ? null : new Timestamp(getDateFormatDT().parse(configData.getAttributeValue("perMovimentoI")).getTime());
			parametros.dhMovFim = configData.getAttributeValue("perMovimentoF") == null ? null : new Timestamp(getDateFormatDT().parse(configData.getAttributeValue("perMovimentoF")).getTime());
			parametros.dtVencIni = configData.getAttributeValue("perVencimentoI") == null ? null : new Timestamp(getDateFormatDT().parse(configData.getAttributeValue("perVencimentoI")).getTime());
			parametros.dtVencFim = configData.getAttributeValue("perVencimentoF") == null ? null : new Timestamp(getDateFormatDT().parse(configData.getAttributeValue("perVencimentoF")).getTime());
			parametros.dhBaixaIni = configData.getAttributeValue("perBaixaI") == null ? null : new Timestamp(getDateFormatDT().parse(configData.getAttributeValue("perBaixaI")).getTime());
			parametros.dhBaixaFim = configData.getAttributeValue("perBaixaF") == null ? null : new Timestamp(getDateFormatDT().parse(configData.getAttributeValue("perBaixaF")).getTime());
			
			// dtRefSaldo dates the account balance, and calSaldo is the date used to compute
			// diasInad.
			parametros.dtRefSaldo = configData.getAttributeValue("dtSaldo") == null ? null : new Timestamp(getDateFormatDT().parse(configData.getAttributeValue("dtSaldo")).getTime());
			parametros.calSaldo = configData.getAttributeValue("calSaldo") == null ? null : new Timestamp(getDateFormatDT().parse(configData.getAttributeValue("calSaldo")).getTime());

			// Data de conversão de moeda
			parametros.dtConvMoeda = configData.getAttributeValue("DataConvMoeda") == null || configData.getAttributeValue("DataConvMoeda").equals("  /  /    ") ? null : new Timestamp(getDateFormatDT().parse(configData.getAttributeValue("DataConvMoeda")).getTime());
			
			// 0 is daily, and any other value is treated as monthly by montaQueryBase and
			// buildQuery.
			parametros.periodo = configData.getAttributeValue("TipoPeriodo") == null ? 0 : Integer.parseInt(configData.getAttributeValue("TipoPeriodo"));
			
			// This must come after chkPendentes is read, because the filter fields are checked
			// against the view only when pending titles are requested.
			processaFiltros(ctx, filtro, false, parametros);

			// Each range is checked with the shared helper; validaDataVencPorPeriodo then requires
			// whole months for the due range in monthly mode.
			RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dtNegIni, parametros.dtNegFim, "negociação");
			RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dhMovIni, parametros.dhMovFim, "movimentação");
			RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dtVencIni, parametros.dtVencFim, "vencimento");
			RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dhBaixaIni, parametros.dhBaixaFim, "baixa");
			
			validaDataVencPorPeriodo(parametros);

			// Lista de contas
			List listaTagsContas = configData.getChildren("cta");

			// Only "cta" children with non-blank text become account codes for the balance
			// section.
			parametros.listaContas = new ArrayList<BigDecimal>();
			for (int i = 0; i < listaTagsContas.size(); i++) {
				Element conta = (Element) listaTagsContas.get(i);
				if (StringUtils.getEmptyAsNull(conta.getValue()) != null) {
					parametros.listaContas.add(BigDecimalUtil.valueOf(conta.getValue()));
				}
			}

			// A missing parameter counts as 0 in both currency settings.
			parametros.fProcMoeda = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
			parametros.fProcMoedaInexistente = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda.inexistente")).intValue();
			parametros.convMoeda = StringUtils.getEmptyAsNull(configData.getAttributeValue("ConvMoeda")) == null ? 0 : Integer.parseInt(configData.getAttributeValue("ConvMoeda"));
			parametros.codMoedaAux = StringUtils.getEmptyAsNull(configData.getAttributeValue("CodMoeda")) == null ? 0 : Integer.parseInt(configData.getAttributeValue("CodMoeda"));

			// recDesp is 0 for both kinds, 1 for receivables only and 2 otherwise, which includes
			// the case where neither is set. montarDataSets uses it to decide how the differences
			// are computed.
			if (parametros.chkReceitas && parametros.chkDespesas) {
				parametros.recDesp = 0;
			} else if (parametros.chkReceitas) {
				parametros.recDesp = 1;
			} else {
				parametros.recDesp = 2;
			}

			if ((parametros.calSaldo != null) && (parametros.dtVencIni != null)) {
				// The difference is taken as TimeUtils computes it from dtVencIni to calSaldo.
				// With a value of 10, the receivable "period" query covers the 10 days before
				// dtVencIni, and the "before" query ends 11 days before it.
				diasInad = TimeUtils.getDifference(parametros.dtVencIni, parametros.calSaldo, false);
			} else {
				diasInad = 0;
			}

			long t = System.currentTimeMillis();
			// Builds all rows and report parameters in parametros.dsvFin; buildPdf reads only what
			// this step leaves there.
			montarDataSets(parametros, jdbcWrapper);
			t = System.currentTimeMillis() - t;

			long tempoJasper = System.currentTimeMillis();
			byte[] report = buildPdf(ctx, parametros);
			ctx.setResponseData(report);
			tempoJasper = System.currentTimeMillis() - tempoJasper;
		}

		finally {
		}
	}

	/**
	 * Appends " AND (where)" or the given connector to personalizedFilter and adds the filter
	 * values to filterParams in order. Each call appends again, so it must run once per Query for
	 * the placeholders and values to stay matched.
	 */
	private void adicionaFiltroQuery(Parametros parametros, Query query, String whereAnd) {
		if (parametros.whereFiltro != null) {
			query.personalizedFilter.append(whereAnd).append(" (").append(parametros.whereFiltro).append(")");
			if (parametros.parametrosFiltro != null) {
				for (Object param : parametros.parametrosFiltro) {
					query.filterParams.add(param);
				}
			}
		}
	}

	/**
	 * Appends the period conditions chosen by the digits in preparaPeriodos (1 negotiation, 2
	 * movement, 3 due, 4 settlement) to the select, followed by the fixed filters and then the
	 * compiled filter. loadQuery has already moved ORDER BY and GROUP BY out of select, so
	 * appending here keeps every condition before the grouping.
	 */
	private void adicionaFiltros(Query query, String queryName, String preparaPeriodos, String whereAnd, boolean consideraCarencia, Collection<String> filtros, Parametros parametros) throws Exception {
		// The connector buffer is shared with preparaIntervalos. Once any condition is written it
		// becomes " AND ", so the first condition gets the caller's keyword and every later one
		// gets AND.
		StringBuffer whereAndBuff = new StringBuffer(whereAnd);
		if (preparaPeriodos.indexOf('1') >= 0) {
			preparaIntervalos(query, parametros.dtNegIni, parametros.dtNegFim, whereAndBuff, "Negociação", "FIN", "DTNEG", false, parametros);
		}
		if (preparaPeriodos.indexOf('2') >= 0) {
			preparaIntervalos(query, parametros.dhMovIni, parametros.dhMovFim, whereAndBuff, "Movimento", "FIN", "DHMOV", false, parametros);
		}
		if (preparaPeriodos.indexOf('3') >= 0) {
			// Queries whose names end in ANT get an open-ended range ending before the period,
			// those ending in PER get the window just before dtVencIni, and all others get the
			// plain due range.
			if ("ANT".equalsIgnoreCase(StringUtils.right(queryName, 3))) {
				preparaAnterior(query, parametros.dtVencIni, parametros.dtVencFim, whereAndBuff, "Vencimento", "FIN", "DTVENC", consideraCarencia, parametros);
			} else if ("PER".equalsIgnoreCase(StringUtils.right(queryName, 3))) {
				preparaPer(query, parametros.dtVencIni, parametros.dtVencFim, whereAndBuff, "Vencimento", "FIN", "DTVENC", consideraCarencia, parametros);
			} else {
				preparaIntervalos(query, parametros.dtVencIni, parametros.dtVencFim, whereAndBuff, "Vencimento", "FIN", "DTVENC", consideraCarencia, parametros);
			}
		}
		if (preparaPeriodos.indexOf('4') >= 0) {
			preparaIntervalos(query, parametros.dhBaixaIni, parametros.dhBaixaFim, whereAndBuff, "Baixa", "FIN", "DHBAIXA", false, parametros);
		}

		// Fixed filters follow the same rule: the first one uses whatever connector is current,
		// and after it the connector is forced to " AND ".
		boolean mudouWhere = false;
		for (String filtro : filtros) {
			query.select.append(whereAndBuff).append(" ").append(filtro).append(" ");
			if (!mudouWhere) {
				whereAndBuff.delete(0, whereAndBuff.length());
				whereAndBuff.append(" AND ");
				mudouWhere = true;
			}
		}

		// The compiled filter reuses the current connector, which is " AND " whenever anything was
		// appended before it.
		adicionaFiltroQuery(parametros, query, whereAndBuff.toString());
	}

	/**
	 * Sets the report parameters that do not depend on a row: print flags, readable range labels,
	 * balance data, currency label, percentages, section flags and the text listing the active
	 * options.
	 */
	private void adicionaParametrosDSVFin(Parametros parametros, JdbcWrapper jdbcWrapper) throws Exception {
		parametros.dsvFin.addParametro("IMP_FILTRO", parametros.chkImprimeFiltros);
		parametros.dsvFin.addParametro("IMP_DETALHES_SALDO", !parametros.chkImprimeSoTotal); // Imprime os detalhes das contas no saldo

		// A range label reads "<start> a <end>", with "-Infinito" or "+Infinito" standing in for a
		// missing bound.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		if (parametros.chkPendentes && (parametros.dtVencFim != null || parametros.dtVencIni != null)) {
			StringBuffer pendentes = new StringBuffer();
			pendentes.append(parametros.dtVencIni == null ? "-Infinito" : sdf.format(parametros.dtVencIni));
			pendentes.append(" a ").append(parametros.dtVencFim == null ? "+Infinito" : sdf.format(parametros.dtVencFim));
			parametros.filPendentes = pendentes.toString();
		}

		if (parametros.chkBaixados && (parametros.dhBaixaIni != null || parametros.dhBaixaFim != null)) {
			StringBuffer baixados = new StringBuffer();
			baixados.append(parametros.dhBaixaIni == null ? "-Infinito" : sdf.format(parametros.dhBaixaIni));
			baixados.append(" a ").append(parametros.dhBaixaFim == null ? "+Infinito" : sdf.format(parametros.dhBaixaFim));
			parametros.filBaixados = baixados.toString();
		}

		if (parametros.dtNegIni != null || parametros.dtNegFim != null) {
			StringBuffer negociados = new StringBuffer();
			negociados.append(parametros.dtNegIni == null ? "-Infinito" : sdf.format(parametros.dtNegIni));
			negociados.append(" a ").append(parametros.dtNegFim == null ? "+Infinito" : sdf.format(parametros.dtNegFim));
			parametros.filEmitidos = negociados.toString();
		}

		if (parametros.dhMovIni != null || parametros.dhMovFim != null) {
			StringBuffer movimentados = new StringBuffer();
			movimentados.append(parametros.dhMovIni == null ? "-Infinito" : sdf.format(parametros.dhMovIni));
			movimentados.append(" a ").append(parametros.dhMovFim == null ? "+Infinito" : sdf.format(parametros.dhMovFim));
			parametros.filMovimentados = movimentados.toString();
		}

		parametros.dsvFin.addParametro("FIL_PENDENTES", parametros.filPendentes);
		parametros.dsvFin.addParametro("FIL_BAIXADOS", parametros.filBaixados);
		parametros.dsvFin.addParametro("FIL_EMITIDOS", parametros.filEmitidos);
		parametros.dsvFin.addParametro("FIL_MOVIMENTADOS", parametros.filMovimentados);

		// The balance data set is built by utils from the selected accounts and dtRefSaldo; only
		// its QUE_SALDO and TOTAL_SALDO entries reach the report.
		if (parametros.chkImprimeSaldos) {
			Map queSaldo = utils.montarDataSetSaldos(parametros.listaContas, parametros.dtRefSaldo, parametros.dsvSaldo, parametros.codMoedaAux, parametros.fProcMoeda, parametros.fProcMoedaInexistente);
			parametros.dsvFin.addParametro("QUE_SALDO", queSaldo.get("QUE_SALDO"));
			parametros.dsvFin.addParametro("TOTAL_SALDO", queSaldo.get("TOTAL_SALDO"));
			if (parametros.chkSaldoAcum) {
				parametros.dsvFin.addParametro("ACUMULAR_SALDO", Boolean.TRUE);
			}
		}
		parametros.dsvFin.addParametro("DT_REFERENCIA", parametros.dtRefSaldo);
		parametros.dsvFin.addParametro("IMP_BAIXADOS", parametros.chkBaixados);
		parametros.dsvFin.addParametro("VISUALIZAR_SALDO", parametros.chkImprimeSaldos);

		// Set to blank first, so the label stays empty when the currency lookup returns no row.
		parametros.dsvFin.addParametro("NOME_MOEDA", "");
		StringBuffer queMoeda2 = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queMoeda2.sql");
		// The resource SQL takes the currency code as its single positional parameter, and only
		// the first row is read.
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(queMoeda2.toString());
		pstm.setInt(1, parametros.codMoedaAux);
		ResultSet rset = pstm.executeQuery();

		if (rset.next()) {
			StringBuffer nomeMoeda = new StringBuffer();
			// Moeda
			nomeMoeda.append("Moeda: ").append(StringUtils.getEmptyAsNull(rset.getString(1)) == null ? "" : rset.getString(1)).append(" na data ");
			// The label ends with the conversion basis: 0 negotiation, 1 due date, 2 settlement, 3
			// a specific date or "<não informada>". Any other code leaves the text ending in "na
			// data ".
			switch (parametros.convMoeda) {
			case 0: // Data da Negociação
				nomeMoeda.append("da negociação");
				break;
			case 1: // Data do Vencimento
				nomeMoeda.append("do vencimento");
				break;
			case 2: // Data da Baixa
				nomeMoeda.append("da baixa");
				break;
			case 3: // Data Específica
				SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
				if (parametros.dtConvMoeda != null) {
					Date data = new Date(parametros.dtConvMoeda.getTime());
					nomeMoeda.append(dateFormatter.format(data));
				} else {
					nomeMoeda.append("<não informada>");
				}
				break;
			}
			parametros.dsvFin.addParametro("NOME_MOEDA", nomeMoeda.toString());
		}
		// Closing the statement also closes its result set under JDBC rules.
		pstm.close();

		// Whole percentages become fractions for the report; for example, 5 becomes 0.05.
		parametros.dsvFin.addParametro("INAD_ATUAL", BigDecimal.valueOf((double) paramInadAtu / 100D));
		parametros.dsvFin.addParametro("INAD_ANTERIOR", BigDecimal.valueOf((double) paramInadAnt / 100D));
		parametros.dsvFin.addParametro("INAD_POSTERIOR", BigDecimal.valueOf((double) paramInadPos / 100D));

		// Each section prints only when both its kind (receivable or payable) and its status
		// (pending or settled) are selected; the difference sections need both kinds.
		parametros.dsvFin.addParametro("IMP_ARECEBER", Boolean.valueOf(parametros.chkReceitas && parametros.chkPendentes));
		parametros.dsvFin.addParametro("IMP_APAGAR", Boolean.valueOf(parametros.chkDespesas && parametros.chkPendentes));
		parametros.dsvFin.addParametro("IMP_DIFERENCA", Boolean.valueOf(parametros.chkReceitas && parametros.chkDespesas && parametros.chkPendentes));
		parametros.dsvFin.addParametro("IMP_ACUMULADO", Boolean.valueOf(parametros.chkPendentes));
		parametros.dsvFin.addParametro("IMP_RECEBIDOS", Boolean.valueOf(parametros.chkReceitas && parametros.chkBaixados));
		parametros.dsvFin.addParametro("IMP_PAGOS", Boolean.valueOf(parametros.chkDespesas && parametros.chkBaixados));
		parametros.dsvFin.addParametro("IMP_DIFERENCA_ATUAL", Boolean.valueOf(parametros.chkReceitas && parametros.chkDespesas && parametros.chkBaixados));
		parametros.dsvFin.addParametro("IMP_ACUMULADO_ATUAL", Boolean.valueOf(parametros.chkBaixados));

		// Option lines are joined with a newline only when another line follows. For example, a
		// filter expression plus SARec gives "expr\nImprime o saldo anterior de receitas
		// pendentes".
		StringBuffer filtros = new StringBuffer();
		if (StringUtils.getEmptyAsNull(parametros.expressaoFiltro) != null) {
			filtros.append(parametros.expressaoFiltro);
			if (parametros.chkImprimeValorLiquido || parametros.chkSARec || parametros.chkSAPag || parametros.chkSaldoAcum) {
				filtros.append("\n");
			}
		}

		if (parametros.chkImprimeValorLiquido) {
			filtros.append("Imprime valor líquido pendente");
			if (parametros.chkSARec || parametros.chkSAPag || parametros.chkSaldoAcum) {
				filtros.append("\n");
			}
		}

		if (parametros.chkSARec) {
			filtros.append("Imprime o saldo anterior de receitas pendentes");
			if (parametros.chkSAPag || parametros.chkSaldoAcum) {
				filtros.append("\n");
			}
		}

		if (parametros.chkSAPag) {
			filtros.append("Imprime o saldo anterior de despesas pendentes");
			if (parametros.chkSaldoAcum) {
				filtros.append("\n");
			}
		}

		if (parametros.chkSaldoAcum) {
			filtros.append("Considera o saldo das contas no acumulado dos pendentes");
		}

		parametros.dsvFin.addParametro("FILTROS", filtros.toString());
	}

	/**
	 * Renders dsvFin to PDF bytes. Compiled reports are looked up first among serialized files in
	 * the context's temp folder; a missing one is compiled from its jrxml resource and saved back,
	 * so later runs can deserialize it. The balance subreport travels as the SUB_REPORT parameter.
	 */
	private byte[] buildPdf(ServiceContext ctx, Parametros parametros) throws Exception {
		File tempDir = ctx.getTempFolder();
		// The file-name match ignores case, matching the uppercased cache keys.
		File[] jaspers = tempDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toUpperCase().endsWith(".JASPERREPORT");
			}
		});
		Map<String, JasperReport> reports = new HashMap<String, JasperReport>();
		for (int i = 0; i < jaspers.length; i++) {
			File jasper = jaspers[i];
			// The file stream is closed in finally, even when deserializing fails.
			FileInputStream fis = new FileInputStream(jasper);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				JasperReport report = (JasperReport) ois.readObject();
				reports.put(jasper.getName().toUpperCase(), report);
			} finally {
				fis.close();
			}
		}

		JRCompiler compJRC = new JRJdtCompiler();

		Map parametrosRelatorio = new HashMap();

		// A cache miss compiles the jrxml from the class loader path and writes it to the temp
		// folder under the same uppercased key.
		JasperReport subRelSaldos = reports.get(JR_ANA_NAT_CR_SALDO_PAISAGEM);
		if (subRelSaldos == null) {
			subRelSaldos = compJRC.compileReport(JRXmlLoader.load(getClass().getClassLoader().getResourceAsStream("WEB-INF/resources/reports/" + "AnaliticoNatCrSaldoPaisagem.jrxml")));
			RelatoriosGerenciaisUtil.saveJasperReportToFile(tempDir, JR_ANA_NAT_CR_SALDO_PAISAGEM, subRelSaldos);
		}
		parametrosRelatorio.put("SUB_REPORT", subRelSaldos);

		JasperReport report = reports.get(JR_FLUXO_CAIXA_SINTETICO);
		if (report == null) {
			report = compJRC.compileReport(JRXmlLoader.load(getClass().getClassLoader().getResourceAsStream("WEB-INF/resources/reports/" + "FluxoCaixaSintetico.jrxml")));
			RelatoriosGerenciaisUtil.saveJasperReportToFile(tempDir, JR_FLUXO_CAIXA_SINTETICO, report);
		}

		// Each row map in dsvFin becomes one report record; dsvFin's parameters are merged over
		// SUB_REPORT into the same map.
		JRMapCollectionDataSource jrDs = new JRMapCollectionDataSource(parametros.dsvFin.getRows());
		parametrosRelatorio.putAll(parametros.dsvFin.getParametros());

		JasperPrint jasperPrint = JasperFillManager.fillReport(report, parametrosRelatorio, jrDs);

		return JasperExportManager.exportReportToPdf(jasperPrint);
	}

	/**
	 * The name must be present in querysPorNome, since the overload below dereferences the Query.
	 */
	private NativeSql buildQuery(String queryName, Timestamp data, Parametros parametros, JdbcWrapper jdbcWrapper) throws Exception {
		Query query = querysPorNome.get(queryName);
		return buildQuery(query, data, parametros, jdbcWrapper);
	}

	/**
	 * Builds a fresh NativeSql in a fixed order: select text, optional per-date due bounds,
	 * future-settlement marker, named parameters, then filter and grouping text, then the filter
	 * values. Marking the Query afterwards stops setQueryParameters from adding the same values
	 * again.
	 */
	private NativeSql buildQuery(Query query, Timestamp data, Parametros parametros, JdbcWrapper jdbcWrapper) throws Exception {
		final NativeSql sql = new NativeSql(jdbcWrapper);

		sql.appendSql(query.select.toString());

		// With a date, DTVENCINICIO is that date. DTVENCFINAL is the same date for daily reports
		// or the month's end for monthly ones; for example, a first-of-month date spans the whole
		// month.
		if (data != null) {
			sql.setNamedParameter("DTVENCINICIO", data);
			if (parametros.periodo == 0) {
				sql.setNamedParameter("DTVENCFINAL", data);
			} else {
				sql.setNamedParameter("DTVENCFINAL", new Timestamp(TimeUtils.getMonthEnd(data.getTime())));
			}
		}

		// The marker exists only in text produced by preparaSQL for pending queries. Replacing it
		// turns "FIN.DHBAIXA IS NULL" into a test that also accepts settlements after today's end.
		if (parametros.chkConsiderarBxFutARecPag) {
			StringUtils.replaceString("/* MUDAR BAIXA FUTURA */", "OR FIN.DHBAIXA > :DATAHOJE", sql.getSqlBuf(), true);

			sql.setNamedParameter("DATAHOJE", new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday())));
		}

		for (Map.Entry<String, Object> entry : query.namedParameters.entrySet()) {
			sql.setNamedParameter(entry.getKey(), entry.getValue());
		}

		// The filter and grouping come after the select, so filter placeholders follow any already
		// in the select and line up with filterParams added last.
		sql.appendSql(" ").appendSql(query.personalizedFilter.toString());
		sql.appendSql(" ").appendSql(query.orderBy.toString());

		sql.addParameter(query.filterParams); // Parâmetros do whereFiltro
		query.recebeuParametrosFiltro = true;

		return sql;
	}

	/**
	 * Replaces the payable query with its grace-period version, inserting carenciaSQL at
	 * {carenciaSQL}, then copies its select and grouping into the receivable query with "= -1"
	 * turned into "= 1". Every "= -1" in the copied text flips. The receivable query's parameters
	 * and filter are untouched, and this must run after inicializaQueries and before preparaSQL.
	 */
	private void considerarCarencia(String carenciaSQL) throws Exception {
		querysPorNome.put(QUERY_A_PAGAR, loadQuery("queAPagarCarencia.sql"));

		StringUtils.replaceString("{carenciaSQL}", carenciaSQL, querysPorNome.get(QUERY_A_PAGAR).select, true);

		if (AuthenticationInfo.getCurrent().getUserID().intValue() != 0) {
		}

		// The receivable query is emptied and refilled rather than replaced, so its Query object
		// and named parameters stay the same.
		querysPorNome.get(QUERY_A_RECEBER).select.delete(0, querysPorNome.get(QUERY_A_RECEBER).select.length());
		querysPorNome.get(QUERY_A_RECEBER).select.append(querysPorNome.get(QUERY_A_PAGAR).select);

		querysPorNome.get(QUERY_A_RECEBER).orderBy.delete(0, querysPorNome.get(QUERY_A_RECEBER).orderBy.length());
		querysPorNome.get(QUERY_A_RECEBER).orderBy.append(querysPorNome.get(QUERY_A_PAGAR).orderBy);
		StringUtils.replaceString("= -1", "= 1", querysPorNome.get(QUERY_A_RECEBER).select, true);
	}

	/**
	 * Cuts every ORDER BY or GROUP BY clause, up to the end of its line, out of the buffer and
	 * returns them joined by newlines. For example, "SELECT ...\nWHERE X\nGROUP BY A" leaves
	 * "SELECT ...\nWHERE X\n" and returns "GROUP BY A\n".
	 */
	private StringBuffer extrairOrdem(StringBuffer query) {
		Pattern pattern = Pattern.compile("(ORDER BY.*|GROUP BY.*)");
		Matcher groupMatcher = pattern.matcher(query);
		StringBuffer groupBuffer = new StringBuffer();
		// A new matcher is made after each removal because the buffer it scanned has changed.
		for (; groupMatcher.find(); groupMatcher = pattern.matcher(query)) {
			String group = groupMatcher.group();
			groupBuffer.append(group).append("\n");
			StringUtils.replaceString(group, "", query, false);
		}
		return groupBuffer;
	}

	private SimpleDateFormat getDateFormatDH() {
		if (this.sdfDH == null) {
			this.sdfDH = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		}
		return this.sdfDH;
	}

	/**
	 * Built on first use and kept until relatorioFluxoCaixaSintetico clears it.
	 */
	private SimpleDateFormat getDateFormatDT() {
		if (this.sdfDT == null) {
			this.sdfDT = new SimpleDateFormat("dd/MM/yyyy");
		}
		return this.sdfDT;
	}

	/**
	 * Joins select, filter and grouping with newlines for the date-listing queries. Parameters are
	 * not included; the caller binds them with setQueryParameters.
	 */
	private String getQuerySql(String queryName) {
		Query query = querysPorNome.get(queryName);
		StringBuffer buf = new StringBuffer();
		buf.append(query.select).append("\n");
		buf.append(query.personalizedFilter).append("\n");
		buf.append(query.orderBy);
		return buf.toString();
	}

	/**
	 * Returns VLRREC unchanged when the row's currency matches codMoedaAux. Otherwise it chooses
	 * the conversion date by convMoeda (0 negotiation, 1 due, 2 settlement, any other value
	 * dtConvMoeda, which is then required) with the time cleared, and lets utils convert the
	 * settled value.
	 */
	private double getValorBaixaConvertidoPorMoeda(ResultSet rsetQueryBaixado, Parametros parametros) throws Exception {
		if (rsetQueryBaixado.getInt("CODMOEDA") != parametros.codMoedaAux) {
			Timestamp dtConv = null;
			Timestamp dtNeg = new Timestamp(TimeUtils.clearTime(rsetQueryBaixado.getTimestamp("DTNEG").getTime()));
			Timestamp dtBaixa = new Timestamp(TimeUtils.clearTime(rsetQueryBaixado.getTimestamp("DHBAIXA").getTime()));
			switch (parametros.convMoeda) {
			case 0: // Data da negociação
				dtConv = dtNeg;
				break;

			case 1: // Data do vencimento
				dtConv = new Timestamp(TimeUtils.clearTime(rsetQueryBaixado.getTimestamp("DTVENC").getTime()));
				break;

			case 2: // Data da baixa
				dtConv = dtBaixa;
				break;

			default: // Data específica
				if (parametros.dtConvMoeda == null) {
					throw new Exception("Data para conversão da moeda não informada.");
				}
				dtConv = new Timestamp(TimeUtils.clearTime(parametros.dtConvMoeda.getTime()));
			}
			return utils.atualizarValorEmMoedaBaixado(rsetQueryBaixado.getDouble("VLRMOEDA"), rsetQueryBaixado.getDouble("VLRMOEDABAIXA"), rsetQueryBaixado.getInt("CODMOEDA"), parametros.codMoedaAux, dtNeg, dtBaixa, dtConv, parametros.fProcMoeda, parametros.fProcMoedaInexistente, rsetQueryBaixado.getDouble("VLRREC"));
		} else {
			return rsetQueryBaixado.getDouble("VLRREC");
		}
	}
	
	/**
	 * Returns the current row's VALORARECEBER less inad percent of it; for example, 1000 with 5
	 * gives 1000 - 50 = 950. It must run after VALORARECEBER is set on the row, and a missing
	 * value counts as zero.
	 */
	private BigDecimal getValorSemInadiplencia(BigDecimal inad, Parametros parametros) {
		BigDecimal vlrReceber = BigDecimalUtil.getValueOrZero((BigDecimal) parametros.dsvFin.get("VALORARECEBER"));
		
		return vlrReceber.subtract(vlrReceber.multiply(inad).divide(BigDecimal.valueOf(100), mathCtx));
	}
	
	/**
	 * Returns gross and net values for a pending row. When the row's currency differs from
	 * codMoedaAux, the conversion date is chosen by convMoeda: 0 negotiation, 1 or 2 due date,
	 * anything else dtConvMoeda, which is then required. The Valores object is passed to
	 * utils.atualizarValoresEmMoeda and then returned.
	 */
	private RelatoriosGerenciaisUtil.Valores getValoresConvertidosPorMoeda(ResultSet rsetQueryValor, Parametros parametros) throws Exception {
		if (rsetQueryValor.getInt("CODMOEDA") != parametros.codMoedaAux) {
			Timestamp dtConv = null;

			switch (parametros.convMoeda) {
			case 0: // Data da negociação
				dtConv = new Timestamp(TimeUtils.clearTime(rsetQueryValor.getTimestamp("DTNEG").getTime()));
				break;

			case 1: // Data do vencimento
			case 2: // Data da baixa
				dtConv = new Timestamp(TimeUtils.clearTime(rsetQueryValor.getTimestamp("DTVENC").getTime()));
				break;

			default: // Data específica
				if (parametros.dtConvMoeda == null) {
					throw new Exception("Data para conversão da moeda não informada.");
				}
				dtConv = new Timestamp(TimeUtils.clearTime(parametros.dtConvMoeda.getTime()));
			}

			double vlrMoeda = rsetQueryValor.getDouble("VLRMOEDA");

			RelatoriosGerenciaisUtil.Valores valores = new RelatoriosGerenciaisUtil.Valores(rsetQueryValor.getDouble("VLRDESDOB"), rsetQueryValor.getDouble("VLRLIQUIDO"));

			utils.atualizarValoresEmMoeda(vlrMoeda, rsetQueryValor.getInt("CODMOEDA"), parametros.codMoedaAux, 
					new Timestamp(TimeUtils.clearTime(rsetQueryValor.getTimestamp("DTNEG").getTime())), dtConv, parametros.fProcMoeda, parametros.fProcMoedaInexistente, valores

			);

			return valores;
		} else {
			return new RelatoriosGerenciaisUtil.Valores(rsetQueryValor.getDouble("VLRDESDOB"), rsetQueryValor.getDouble("VLRLIQUIDO"));
		}
	}

	/**
	 * Each parameter is cast to BigDecimal and truncated to a whole percentage.
	 */
	private void inicializaParametros() throws Exception {
		paramInadAtu = ((BigDecimal) MGECoreParameter.getParameter("fin.perc.inad.mes.atual")).intValue();
		paramInadAnt = ((BigDecimal) MGECoreParameter.getParameter("fin.perc.inad.anterior")).intValue();
		paramInadPos = ((BigDecimal) MGECoreParameter.getParameter("fin.perc.inad.posterior")).intValue();
	}
	
	/**
	 * Every call reloads all nine resource queries into new Query objects, so the in-place edits
	 * of the previous run never carry over.
	 */
	private void inicializaQueries() throws Exception {
		querysPorNome.put(QUERY_A_PAGAR, loadQuery("queAPagarFluxoCaixa.sql"));
		querysPorNome.put(QUERY_A_PAGAR_ANTERIOR_A, loadQuery("queAPagarAnt.sql"));
		querysPorNome.put(QUERY_A_RECEBER, loadQuery("queAReceberFluxoCaixa.sql"));
		querysPorNome.put(QUERY_A_RECEBER_PERIODO, loadQuery("queAReceberPer.sql"));
		querysPorNome.put(QUERY_A_RECEBER_ANTERIOR_A, loadQuery("queAReceberAnt.sql"));
		querysPorNome.put(QUERY_DTVENC_A_RECEBER, loadQuery("queDtVencAReceber.sql"));
		querysPorNome.put(QUERY_DTVENC_A_PAGAR, loadQuery("queDtVencAPagar.sql"));
		querysPorNome.put(QUERY_BAIXADO, loadQuery("queBaixado.sql"));
		querysPorNome.put(QUERY_DHBAIXA, loadQuery("queDHBaixa.sql"));
	}
	
	/**
	 * Reads a SQL resource relative to this class, 1024 bytes at a time. ISO-8859-1 maps each byte
	 * to one character, so chunk boundaries cannot split a character. ORDER BY and GROUP BY lines
	 * are then moved into orderBy so conditions can be appended to the select.
	 */
	private Query loadQuery(String resourcePath) throws Exception {
		InputStream inStream = getClass().getResourceAsStream(resourcePath);
		if (inStream == null) {
			throw new IllegalArgumentException("Arquivo de SQL não encontrado: " + getClass().getName() + " -> " + resourcePath);
		}
		byte[] buf = new byte[1024];
		StringBuffer sqlBuf = new StringBuffer();
		int readen;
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
	 * Rewrites each condition of the form "(FIN.D... op :PARAM )" with trabalhaMontaCarencia so
	 * the grace days shift the date. For "(FIN.DTVENC >= :DTVENCINI ) ", dialect 0 gives "(
	 * DECODE(FIN.RECDESP,1,NVL(TIT.CARENCIA,0),0) + FIN.DTVENC >= :DTVENCINI )". A '(' must come
	 * before each FIN.D field and a ')' after it, or charAt runs past the string.
	 */
	private String montaCarencia(String condicaoEnviada) throws Exception {
		// Altera o where para que situe a carência
		String montagem = "";

		while ((condicaoEnviada.indexOf("FIN.D") >= 0) && (condicaoEnviada.indexOf(':') >= 0)) {
			// Início do conteúdo logo após o '(' que precede o campo
			int posParE = 0;
			// Walks back from the field to the nearest '(' and keeps the index just after it as
			// the start of the condition.
			for (int i = condicaoEnviada.indexOf("FIN.D"); condicaoEnviada.charAt(i) != '('; i--) {
				posParE = i;
			}

			// Fim do conteúdo logo antes do ')' seguinte
			int posParD = posParE;
			int j;
			// Walks forward to the next ')', so the content ends just before it; that parenthesis
			// is dropped and trabalhaMontaCarencia supplies its own.
			for (j = posParE; condicaoEnviada.charAt(j) != ')'; j++) {
				posParD = j;
			}

			montagem += condicaoEnviada.substring(0, posParE) + trabalhaMontaCarencia(condicaoEnviada.substring(posParE, posParD + 1));

			// The text after the consumed ')' is kept for the next pass, and whatever remains is
			// appended after the loop.
			if ((j + 1) < condicaoEnviada.length()) {
				condicaoEnviada = condicaoEnviada.substring(j + 1, condicaoEnviada.length());
			}
		}

		montagem += condicaoEnviada;
		return montagem;
	}

	/**
	 * Returns "(T.C >= :CINI ) " and/or "(T.C <= :CFIM ) " joined by " AND ", with names built
	 * from the field. It registers the bounds on the query when one is given; for example, DHBAIXA
	 * with only an end bound gives "(FIN.DHBAIXA <= :DHBAIXAFIM ) ".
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
			strConeccao += " AND ";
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
	 * Prepares every resource query for the run and returns the date-listing queries, one per
	 * section. It needs Pendentes or Baixados; applies grace, period truncation and habitual
	 * advance; then computes the totals for the before-period sections. montarDataSets runs the
	 * returned queries and reuses the prepared texts in querysPorNome.
	 */
	private Collection<NativeSql> montaQueryBase(Parametros parametros, JdbcWrapper jdbcWrapper) throws Exception {
		if (!parametros.chkPendentes && !parametros.chkBaixados) {
			throw new Exception("Pelo menos um período (Pendentes ou Baixados) deve ser selecionado.");
		}

		boolean uniao = false;
		boolean carencia = parametros.chkCarencia;

		// Inicializar as Strings que armazenam as SQL's
		inicializaQueries();

		String strAux = null;
		String strTrocaData = null;

		Collection<NativeSql> sqls = new ArrayList<NativeSql>();
		NativeSql queFSint = new NativeSql(jdbcWrapper);
		sqls.add(queFSint);

		// Grace is baked into the payable and receivable texts here, before preparaSQL appends any
		// conditions.
		if (carencia) {
			// Consulta a carência
			strAux = trabalhaMontaCarencia("FIN.DTVENC ");
			// The leading space and the trailing ')' are stripped. For dialect 0, " DECODE(...) +
			// FIN.DTVENC )" becomes "DECODE(FIN.RECDESP,1,NVL(TIT.CARENCIA,0),0) + FIN.DTVENC ", a
			// bare expression that is later put in place of MUDADATA.
			strAux = strAux.substring(1, strAux.length() - 1);

			considerarCarencia(strAux);
		} else {
			strAux = "";
		}

		// Define o agrupamento das datas
		if (parametros.periodo == 0) { // Diário
			// MUDADATA is a placeholder filled in later. Daily mode truncates to the day; monthly
			// mode subtracts the day of the month and adds one, so day 17 gives 17 - 17 + 1 = day
			// 1 of that month.
			if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) { // Oracle
				strTrocaData = "TRUNC(MUDADATA)";
			} else { // MSSQL
				strTrocaData ="CONVERT(DATETIME, CONVERT(CHAR(12), MUDADATA, 107))";
			}
		} else { // Mensal
			if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) { // Oracle
				strTrocaData = "TRUNC(MUDADATA) - CAST(TO_CHAR(MUDADATA, 'dd') AS INT) + 1";
			} else { // MSSQL
				strTrocaData = "CONVERT(DATETIME, CONVERT(CHAR(12), MUDADATA, 107)) - DAY(MUDADATA) + 1";
			}
		}

		boolean impReceberAnt = false;
		boolean impAReceber = false;
		boolean impAPagarAnt = false;
		// The receivable "period" total runs only when calSaldo and dtVencIni are both set and
		// differ; its label date is the day before dtVencIni.
		if (parametros.chkPendentes) {
			if (parametros.chkReceitas) { // A Receber
				if ((parametros.calSaldo != null) && (parametros.dtVencIni != null) && (parametros.calSaldo.getTime() != parametros.dtVencIni.getTime())) {
					// Receber no período
					impAReceber = true;

					preparaSQL(QUERY_A_RECEBER_PERIODO, "123", parametros.chkCarencia, "AND", 1, parametros);
					parametros.dsvFin.addParametro("DATA_RECEBER_ATE", new Timestamp(TimeUtils.add(parametros.dtVencIni.getTime(), -1, Calendar.DATE)));
				}

				// Needs dtVencIni, which is dereferenced for the label; the label date is
				// dtVencIni moved back by diasInad days.
				if (parametros.chkSARec) {
					// Receber anterior ao período
					impReceberAnt = true;

					preparaSQL(QUERY_A_RECEBER_ANTERIOR_A, "123", parametros.chkCarencia, "AND", 1, parametros);
					parametros.dsvFin.addParametro("DATA_RECEBER_ANTERIOR_A", new Timestamp(TimeUtils.add(parametros.dtVencIni.getTime(), -diasInad, Calendar.DATE)));
				}

				// Receber
				preparaSQL(QUERY_A_RECEBER, "123", parametros.chkCarencia, "AND", 1, parametros);
				// The main receivable query and its date-listing twin get identical conditions, so
				// the listed dates line up with the per-date totals.
				preparaSQL(QUERY_DTVENC_A_RECEBER, "123", parametros.chkCarencia, "AND", 1, parametros);

				// Habitual advance runs after the conditions are appended, so its replacements
				// also reach the due-date conditions.
				usarAntecHabitual(parametros, jdbcWrapper);
				queFSint.appendSql(getQuerySql(QUERY_DTVENC_A_RECEBER));
				setQueryParameters(queFSint, QUERY_DTVENC_A_RECEBER);
				uniao = true;
			}

			// diasInad is zeroed here and stays zero for the rest of the run, so the payable
			// "before" range ends at dtVencIni - 1. Receivable ranges already built keep the
			// bounds they were given.
			if (parametros.chkDespesas) { // A Pagar
				// A PAGAR
				diasInad = 0;
				if (parametros.chkSAPag) {
					// Pagar anterior ao período
					impAPagarAnt = true;

					preparaSQL(QUERY_A_PAGAR_ANTERIOR_A, "123", parametros.chkCarencia, "AND", 1, parametros);
					parametros.dsvFin.addParametro("DATA_A_PAGAR_ANTERIOR_A", new Timestamp(TimeUtils.add(parametros.dtVencIni.getTime(), -1, Calendar.DATE)));
				}

				// Pagar
				diasInad = 0;

				preparaSQL(QUERY_A_PAGAR, "123", parametros.chkCarencia, "AND", 1, parametros);
				preparaSQL(QUERY_DTVENC_A_PAGAR, "123", parametros.chkCarencia, "AND", 1, parametros);

				// Each section after the first gets its own NativeSql; montarDataSets later merges
				// their dates through a set.
				if (uniao) {
					queFSint = new NativeSql(jdbcWrapper);
					sqls.add(queFSint);
				}

				queFSint.appendSql(getQuerySql(QUERY_DTVENC_A_PAGAR));
				setQueryParameters(queFSint, QUERY_DTVENC_A_PAGAR);

				uniao = true;
			}
		}

		Timestamp dtHoje = new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday()));

		// Settled queries use digits 1, 2 and 4 and type 2, so they filter on settlement dates
		// rather than due dates.
		if (parametros.chkBaixados) { // Baixado Geral
			preparaSQL(QUERY_BAIXADO, "124", parametros.chkCarencia, "AND", 2, parametros);

			preparaSQL(QUERY_DHBAIXA, "124", parametros.chkCarencia, "AND", 2, parametros);
			if (uniao) {
				queFSint = new NativeSql(jdbcWrapper);
				sqls.add(queFSint);
			}

			queFSint.appendSql(getQuerySql(QUERY_DHBAIXA));
			setQueryParameters(queFSint, QUERY_DHBAIXA);

			// The cutoff is appended as a positional '?', bound after the filter values that
			// setQueryParameters has just added.
			if (parametros.chkConsiderarBxFutARecPag) {
				queFSint.appendSql(" AND FIN.DHBAIXA <= ? ");
				queFSint.addParameter(dtHoje);
			}

			// The settled date list is written for receivables. With both kinds selected, the
			// RECDESP condition is removed; with payables only, it is flipped to -1.
			if (parametros.chkReceitas && parametros.chkDespesas) {
				StringUtils.replaceString("AND FIN.RECDESP = 1", "", queFSint.getSqlBuf(), true);
			} else if (!parametros.chkReceitas && parametros.chkDespesas) {
				StringUtils.replaceString("RECDESP = 1", "RECDESP = -1", queFSint.getSqlBuf(), true);
			}
		}

		// Acerto das datas
		String strTrocaDataDtVenc = strTrocaData;
		// Due-date listing groups by the grace-shifted date when grace is on; for example, daily
		// dialect 0 becomes "TRUNC(DECODE(...) + FIN.DTVENC )".
		if (parametros.chkCarencia) {
			strTrocaDataDtVenc = StringUtils.replaceString(strTrocaDataDtVenc, "MUDADATA", strAux);
		} else {
			strTrocaDataDtVenc = StringUtils.replaceString(strTrocaDataDtVenc, "MUDADATA", "FIN.DTVENC");
		}

		String strTrocaDataDhBaixa = strTrocaData;
		strTrocaDataDhBaixa = StringUtils.replaceString(strTrocaDataDhBaixa, "MUDADATA", "FIN.DHBAIXA");

		// To search data per days.
		for (NativeSql sql : sqls) {
			// Turns the distinct date columns into day or month starts, so each listed date
			// matches one daily or monthly row of the report.
			StringUtils.replaceString("DISTINCT FIN.DTVENC", "DISTINCT " + strTrocaDataDtVenc, sql.getSqlBuf(), true);
			StringUtils.replaceString("DISTINCT FIN.DHBAIXA", "DISTINCT " + strTrocaDataDhBaixa, sql.getSqlBuf(), true);
			if (parametros.chkConsiderarBxFutARecPag) {
				// Same future-settlement marker replacement as in buildQuery, applied to the date
				// lists, with DATAHOJE bound to the end of today.
				StringUtils.replaceString("/* MUDAR BAIXA FUTURA */", " OR FIN.DHBAIXA > :DATAHOJE ", sql.getSqlBuf(), false);
				sql.setNamedParameter("DATAHOJE", dtHoje);
			}
		}

		// The totals for the before-period sections run only after every query text is final.
		if (impAPagarAnt) {
			preparaValorAPagar(parametros, jdbcWrapper);
		}

		if (impAReceber) {
			preparaValorAReceberPeriodo(parametros, jdbcWrapper);
		}

		if (impReceberAnt) {
			preparaValorAReceberAnterior(parametros, jdbcWrapper);
		}

		return sqls;
	}

	/**
	 * Creates dsvFin, fills its fixed parameters, prepares the queries, then writes one row per
	 * distinct date. Each row holds pending receivable and payable sums, received and paid sums,
	 * the percentage-adjusted value and two differences.
	 */
	private void montarDataSets(Parametros parametros, JdbcWrapper jdbcWrapper) throws Exception {
		parametros.dsvFin = new DataSetVirtual(ConstantesRelGerFin.fieldsDSVFluxoCaixa, null, false);

		adicionaParametrosDSVFin(parametros, jdbcWrapper);

		Collection<NativeSql> sqls = montaQueryBase(parametros, jdbcWrapper);

		// A set merges dates that both the pending and settled lists return.
		Collection<Timestamp> fSintDatasDistinct = new HashSet<Timestamp>(); // Agrupar

		// Junta as datas de baixado com as de pendentes
		for (NativeSql queFSint : sqls) {
			ResultSet rset = queFSint.executeQuery();
			while (rset.next()) {
				fSintDatasDistinct.add(rset.getTimestamp("DATA"));
			}
		}

		List<Timestamp> fSintDatas = new ArrayList<Timestamp>();
		for (Timestamp data : fSintDatasDistinct) {
			fSintDatas.add(data);
		}
		// Organiza as datas
		Collections.sort(fSintDatas);

		// Dates are walked in ascending order, so rows reach the report already sorted.
		for (Timestamp data : fSintDatas) {
			parametros.dsvFin.novaLinha();
			parametros.dsvFin.set("DATA", data);

			if (parametros.chkReceitas && parametros.chkPendentes) { // Contas a Receber
				// Binds this date's due range and appends the filter values itself;
				// setQueryParameters then finds them already sent and only rebinds the named
				// parameters.
				NativeSql query = buildQuery(QUERY_A_RECEBER, data, parametros, jdbcWrapper);
				setQueryParameters(query, QUERY_A_RECEBER);

				ResultSet rset = query.executeQuery();
				double vlrDesdob = 0;
				double vlrLiquido = 0;
				while (rset.next()) {
					// Values are summed as doubles per row after currency conversion, then wrapped
					// as BigDecimal.
					RelatoriosGerenciaisUtil.Valores valores = getValoresConvertidosPorMoeda(rset, parametros);
					vlrDesdob += valores.getVlrDesdob();
					vlrLiquido += valores.getVlrLiquido();
				}
				NativeSql.releaseResources(query);

				// Net value replaces gross when chkImprimeValorLiquido is set; payables follow the
				// same rule below.
				if (parametros.chkImprimeValorLiquido) {
					parametros.dsvFin.set("VALORARECEBER", BigDecimal.valueOf(vlrLiquido));
				} else {
					parametros.dsvFin.set("VALORARECEBER", BigDecimal.valueOf(vlrDesdob));
				}
			} else {
				parametros.dsvFin.set("VALORARECEBER", BigDecimal.ZERO);
			}

			if (parametros.chkDespesas && parametros.chkPendentes) { // Contas a Pagar
				NativeSql query = buildQuery(QUERY_A_PAGAR, data, parametros, jdbcWrapper);
				setQueryParameters(query, QUERY_A_PAGAR);

				ResultSet rset = query.executeQuery();
				double vlrDesdob = 0;
				double vlrLiquido = 0;
				while (rset.next()) {
					RelatoriosGerenciaisUtil.Valores valores = getValoresConvertidosPorMoeda(rset, parametros);
					vlrDesdob += valores.getVlrDesdob();
					vlrLiquido += valores.getVlrLiquido();
				}
				NativeSql.releaseResources(query);

				if (parametros.chkImprimeValorLiquido) {
					parametros.dsvFin.set("VALORAPAGAR", BigDecimal.valueOf(vlrLiquido));
				} else {
					parametros.dsvFin.set("VALORAPAGAR", BigDecimal.valueOf(vlrDesdob));
				}
			} else {
				parametros.dsvFin.set("VALORAPAGAR", BigDecimal.ZERO);
			}

			// Settled totals share one NativeSql, run twice with RECDESP bound to 1 and then -1.
			if ((parametros.chkReceitas && parametros.chkBaixados) || (parametros.chkDespesas && parametros.chkBaixados)) { // Recebido e pago
				NativeSql queBaixado = new NativeSql(jdbcWrapper);

				Query query = querysPorNome.get(QUERY_BAIXADO);
				// The flag is reset so setQueryParameters adds the filter values to this new
				// NativeSql; that call sets the flag again, so the later check adds nothing more.
				query.recebeuParametrosFiltro = false;

				queBaixado.appendSql(query.select.toString());

				setQueryParameters(queBaixado, QUERY_BAIXADO);

				// The window starts at the date's midnight and ends at that day's end, or at the
				// end of the month's last day in monthly mode.
				queBaixado.setNamedParameter("DHBAIXAINI", new Timestamp(TimeUtils.clearTime(data.getTime())));
				if (parametros.periodo == 0) {
					queBaixado.setNamedParameter("DHBAIXAFIM", new Timestamp(TimeUtils.getDayEnd(data.getTime())));
				} else {
					queBaixado.setNamedParameter("DHBAIXAFIM", new Timestamp(TimeUtils.getDayEnd(TimeUtils.getMonthEnd(data.getTime()))));
				}

				// With the option on, the marker becomes a cutoff that keeps settlements dated
				// after today out of Recebido and Pago.
				if (parametros.chkConsiderarBxFutARecPag) {
					StringUtils.replaceString("/* MUDAR BAIXA FUTURA */", "AND FIN.DHBAIXA <= :DATAHOJE", queBaixado.getSqlBuf(), true);
					queBaixado.setNamedParameter("DATAHOJE", new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday())));
				}

				// Filter and grouping are appended after the marker replacement, so their text is
				// not affected by it.
				queBaixado.appendSql(query.personalizedFilter.toString());
				queBaixado.appendSql(query.orderBy.toString());

				if (!query.recebeuParametrosFiltro) {
					queBaixado.addParameter(query.filterParams); // Parâmetros do whereFiltro
					query.recebeuParametrosFiltro = true;
				}

				if ((parametros.chkReceitas && parametros.chkBaixados)) { // Recebido
					queBaixado.setNamedParameter("RECDESP", BigDecimal.ONE);
					ResultSet rset = queBaixado.executeQuery();

					double vlr = 0;
					while (rset.next()) {
						vlr += getValorBaixaConvertidoPorMoeda(rset, parametros);
					}

					parametros.dsvFin.set("VALORRECEBIDO", BigDecimal.valueOf(vlr));
				} else {
					parametros.dsvFin.set("VALORRECEBIDO", BigDecimal.ZERO);
				}

				if (parametros.chkDespesas && parametros.chkBaixados) { // Pago
					queBaixado.setNamedParameter("RECDESP", BigDecimal.valueOf(-1));
					ResultSet rset = queBaixado.executeQuery();

					double vlr = 0;
					while (rset.next()) {
						vlr += getValorBaixaConvertidoPorMoeda(rset, parametros);
					}

					parametros.dsvFin.set("VALORPAGO", BigDecimal.valueOf(vlr));
				} else {
					parametros.dsvFin.set("VALORPAGO", BigDecimal.ZERO);
				}
				NativeSql.releaseResources(queBaixado);
			} else {
				parametros.dsvFin.set("VALORRECEBIDO", BigDecimal.ZERO);
				parametros.dsvFin.set("VALORPAGO", BigDecimal.ZERO);
			}

			// With no positive percentage, INADIMP1 is the receivable and INADIMP2 the received
			// value. Otherwise INADIMP1 is the receivable reduced by a percentage chosen by date,
			// and INADIMP2 is zero.
			if ((paramInadAtu <= 0) && (paramInadAnt <= 0) && (paramInadPos <= 0)) {
				parametros.dsvFin.set("INADIMP1", parametros.dsvFin.get("VALORARECEBER"));
				parametros.dsvFin.set("INADIMP2", parametros.dsvFin.get("VALORRECEBIDO"));
			} else {
				long now = System.currentTimeMillis();
				// Row dates are at midnight, so today's row is already before now and takes the
				// "anterior" band. For example, 1000 due 30 days ago with INADANT 3 gives 970.
				if (data.getTime() >= now) {
					parametros.dsvFin.set("INADIMP1", getValorSemInadiplencia(BigDecimal.valueOf(paramInadAtu), parametros));
				} else if ((data.getTime() >= TimeUtils.add(now, -60, Calendar.DATE)) && (data.getTime() < now)) {
					parametros.dsvFin.set("INADIMP1", getValorSemInadiplencia(BigDecimal.valueOf(paramInadAnt), parametros));
				} else {
					parametros.dsvFin.set("INADIMP1", getValorSemInadiplencia(BigDecimal.valueOf(paramInadPos), parametros));
				}
				parametros.dsvFin.set("INADIMP2", BigDecimal.ZERO);
			}

			// With both kinds or payables only (recDesp 0 or 2), the differences are INADIMP1
			// minus VALORAPAGAR and received minus paid. For example, 950 against 400 gives 550.
			// With receivables only, the receivable figures are copied unchanged.
			if ((parametros.recDesp == 0) || (parametros.recDesp == 2)) {
				parametros.dsvFin.set("VALORDIFERENCA1", ((BigDecimal) parametros.dsvFin.get("INADIMP1")).subtract((BigDecimal) parametros.dsvFin.get("VALORAPAGAR")));
				parametros.dsvFin.set("VALORDIFERENCA2", ((BigDecimal) parametros.dsvFin.get("VALORRECEBIDO")).subtract((BigDecimal) parametros.dsvFin.get("VALORPAGO")));
			} else {
			    parametros.dsvFin.set("VALORDIFERENCA1", parametros.dsvFin.get("INADIMP1"));
			    parametros.dsvFin.set("VALORDIFERENCA2", parametros.dsvFin.get("VALORRECEBIDO"));
			}
			
			// Commits the row to dsvFin; the next novaLinha starts a fresh one.
			parametros.dsvFin.salvar();

		}

	}

	/**
	 * Builds an open-ended range ending diasInad + 1 days before dtIni; with diasInad 0 it ends on
	 * the day before. dtIni must not be null.
	 */
	private void preparaAnterior(Query query, Timestamp dtIni, Timestamp dtFim, StringBuffer whereAnd, String nomeIntervalo, String apelidoTabela, String nomeCampoTabela, boolean consideraCarencia, Parametros parametros) throws Exception {
		Timestamp dtIniAnt = dtIni;
		dtIni = null;
		dtFim = new Timestamp(TimeUtils.add(dtIniAnt.getTime(), -diasInad - 1, Calendar.DATE));
		preparaIntervalos(query, dtIni, dtFim, whereAnd, nomeIntervalo, apelidoTabela, nomeCampoTabela, consideraCarencia, parametros);
	}

	/**
	 * Does nothing when both bounds are null. Otherwise it writes connector plus condition into
	 * the select, with grace applied only when this query takes grace and chkCarencia is set, and
	 * switches the shared connector to " AND ".
	 */
	private void preparaIntervalos(Query query, Timestamp dtIni, Timestamp dtFim, StringBuffer whereAnd, String nomeIntervalo, String apelidoTabela, String nomeCampoTabela, boolean consideraCarencia, Parametros parametros) throws Exception {
		// Intervalos
		if (dtIni != null || dtFim != null) {
			// Intervalo está preenchido

			String strAux = montaCondicaoData(query, dtIni, dtFim, apelidoTabela, nomeCampoTabela);
			if (StringUtils.getEmptyAsNull(strAux) != null) {
				if (consideraCarencia && parametros.chkCarencia) {
					String strAux2 = strAux;
					strAux = montaCarencia(strAux2);
				}
				query.select.append(whereAnd).append(" ").append(strAux);
				whereAnd.delete(0, whereAnd.length()).append(" AND ");

			}
		}

	}

	/**
	 * Builds the range from dtIni - diasInad to dtIni - 1; for example, with diasInad 10 it covers
	 * the ten days before dtIni.
	 */
	private void preparaPer(Query query, Timestamp dtIni, Timestamp dtFim, StringBuffer whereAnd, String nomeIntervalo, String apelidoTabela, String nomeCampoTabela, boolean consideraCarencia, Parametros parametros) throws Exception {
		Timestamp dtIniAnt = dtIni;
		dtIni = new Timestamp(TimeUtils.add(dtIni.getTime(), -diasInad, Calendar.DATE));
		dtFim = new Timestamp(TimeUtils.add(dtIniAnt.getTime(), -1, Calendar.DATE));
		preparaIntervalos(query, dtIni, dtFim, whereAnd, nomeIntervalo, apelidoTabela, nomeCampoTabela, consideraCarencia, parametros);
	}

	/**
	 * Assembles the fixed conditions for one resource query: pending (type 1) or settled (type 2),
	 * Real/Provisão, and no settled provisions. It splices the filter's extra tables into FROM,
	 * then lets adicionaFiltros append everything. The text must contain "WHERE", since the tables
	 * are inserted before its first occurrence.
	 */
	private void preparaSQL(String queryName, String preparaPeriodos, boolean consideraCarencia, String whereAnd, int tipo, Parametros parametros) throws Exception {
		Query query = querysPorNome.get(queryName);

		Collection<String> filtros = new ArrayList<String>();
		// The marker after "IS NULL" is where buildQuery and montaQueryBase later add "OR
		// FIN.DHBAIXA > :DATAHOJE".
		if (parametros.chkPendentes && (tipo == 1)) {
			if (parametros.chkConsiderarBxFutARecPag) {
				filtros.add(" ( FIN.DHBAIXA IS NULL /* MUDAR BAIXA FUTURA */) ");
			} else {
				filtros.add(" ( FIN.DHBAIXA IS NULL ) ");
			}
		}

		if (parametros.chkBaixados && (tipo == 2)) {
			filtros.add(" ( FIN.DHBAIXA IS NOT NULL ) ");
		}

		// If neither Real nor Provisão is set, neither provision filter is added, the same as when
		// both are set.
		if (parametros.chkReal && parametros.chkProvisao) {
			// Se marcou Real e Provisão, não precisa filtrar nada
		} else {
			if (parametros.chkReal) {
				// Se marcou somente Real
				filtros.add(" ( FIN.PROVISAO = 'N' ) "); // Não é provisão
			}
			if (parametros.chkProvisao) {
				// Se marcou somente Provisão
				filtros.add(" ( FIN.PROVISAO = 'S' ) "); // É provisão
			}
		}

		// Se é Provisão não pode ter DHBAIXA
		filtros.add(" NOT( FIN.PROVISAO = 'S' AND FIN.DHBAIXA IS NOT NULL) ");

		if (parametros.tabelasAdicionaisPorAliasFiltro != null) {
			StringBuffer addFrom = new StringBuffer();
			Iterator<?> ite = parametros.tabelasAdicionaisPorAliasFiltro.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) ite.next();
				addFrom.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
			}
			addFrom.append(" \n");
			// Extra tables become ", table alias" entries just before the first WHERE, which must
			// therefore belong to the outer FROM.
			query.select.insert(query.select.indexOf("WHERE"), addFrom);
		}

		adicionaFiltros(query, queryName, preparaPeriodos, whereAnd, consideraCarencia, filtros, parametros);
	}

	/**
	 * Sums the payable titles due before the period, using only the bounds registered during
	 * preparation (no per-date range). It stores A_PAGAR_ANT and prints that section only when the
	 * total is nonzero.
	 */
	private void preparaValorAPagar(Parametros parametros, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queAPagarAnt = buildQuery(QUERY_A_PAGAR_ANTERIOR_A, null, parametros, jdbcWrapper);
		setQueryParameters(queAPagarAnt, QUERY_A_PAGAR_ANTERIOR_A);

		ResultSet rset = queAPagarAnt.executeQuery();
		double vlrDesdob = 0;
		double vlrLiquido = 0;
		while (rset.next()) {
			RelatoriosGerenciaisUtil.Valores valores = getValoresConvertidosPorMoeda(rset, parametros);
			vlrDesdob += valores.getVlrDesdob();
			vlrLiquido += valores.getVlrLiquido();
		}

		BigDecimal aPagarAnt;
		if (parametros.chkImprimeValorLiquido) {
			aPagarAnt = BigDecimal.valueOf(vlrLiquido);
		} else {
			aPagarAnt = BigDecimal.valueOf(vlrDesdob);
		}
		parametros.dsvFin.addParametro("A_PAGAR_ANT", aPagarAnt);

		if (aPagarAnt.compareTo(BigDecimal.ZERO) == 0) {
			parametros.dsvFin.addParametro("IMP_A_PAGAR", Boolean.FALSE);
		} else {
			parametros.dsvFin.addParametro("IMP_A_PAGAR", Boolean.TRUE);
		}
	}

	/**
	 * Same pattern for receivables before the period, giving A_RECEBER_ANT and IMP_A_RECEBER_ANT.
	 */
	private void preparaValorAReceberAnterior(Parametros parametros, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queAReceberAnt = buildQuery(QUERY_A_RECEBER_ANTERIOR_A, null, parametros, jdbcWrapper);
		setQueryParameters(queAReceberAnt, QUERY_A_RECEBER_ANTERIOR_A);

		ResultSet rset = queAReceberAnt.executeQuery();
		double vlrDesdob = 0;
		double vlrLiquido = 0;
		while (rset.next()) {
			RelatoriosGerenciaisUtil.Valores valores = getValoresConvertidosPorMoeda(rset, parametros);
			vlrDesdob += valores.getVlrDesdob();
			vlrLiquido += valores.getVlrLiquido();
		}

		BigDecimal aReceberAnterior;
		if (parametros.chkImprimeValorLiquido) {
			aReceberAnterior = BigDecimal.valueOf(vlrLiquido);
		} else {
			aReceberAnterior = BigDecimal.valueOf(vlrDesdob);
		}
		parametros.dsvFin.addParametro("A_RECEBER_ANT", aReceberAnterior);

		if (aReceberAnterior.compareTo(BigDecimal.ZERO) == 0) {
			parametros.dsvFin.addParametro("IMP_A_RECEBER_ANT", Boolean.FALSE);
		} else {
			parametros.dsvFin.addParametro("IMP_A_RECEBER_ANT", Boolean.TRUE);
		}
	}

	/**
	 * Same pattern for the receivable window just before dtVencIni, giving A_RECEBER_PER and
	 * IMP_A_RECEBER_PER.
	 */
	private void preparaValorAReceberPeriodo(Parametros parametros, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queAReceberPer = buildQuery(QUERY_A_RECEBER_PERIODO, null, parametros, jdbcWrapper);
		setQueryParameters(queAReceberPer, QUERY_A_RECEBER_PERIODO);

		ResultSet rset = queAReceberPer.executeQuery();
		double vlrDesdob = 0;
		double vlrLiquido = 0;
		while (rset.next()) {
			RelatoriosGerenciaisUtil.Valores valores = getValoresConvertidosPorMoeda(rset, parametros);
			vlrDesdob += valores.getVlrDesdob();
			vlrLiquido += valores.getVlrLiquido();
		}

		BigDecimal aReceberPeriodo;
		if (parametros.chkImprimeValorLiquido) {
			aReceberPeriodo = BigDecimal.valueOf(vlrLiquido);
		} else {
			aReceberPeriodo = BigDecimal.valueOf(vlrDesdob);
		}
		parametros.dsvFin.addParametro("A_RECEBER_PER", aReceberPeriodo);

		if (aReceberPeriodo.compareTo(BigDecimal.ZERO) == 0) {
			parametros.dsvFin.addParametro("IMP_A_RECEBER_PER", Boolean.FALSE);
		} else {
			parametros.dsvFin.addParametro("IMP_A_RECEBER_PER", Boolean.TRUE);
		}
	}

	private void processaFiltros(ServiceContext ctx, Element filtro, boolean isFiltroRequisicao, Parametros parametros) throws Exception {
		if (filtro != null) {
			Element expressionElement = filtro.getChild("expression");
			Element parametersElement = filtro.getChild("parameters");

			Criteria criteria = new Criteria();

			if (expressionElement != null) {

				// A blank expression becomes null, and no token is then added to the criteria.
				String filterExp = StringUtils.getEmptyAsNull(expressionElement.getText());
				Collection<Object> filterExpParams = new ArrayList<Object>();

				if (!isFiltroRequisicao) {
					parametros.expressaoFiltro = filterExp;
				}

				if ((parametersElement != null) && (parametersElement.getChildren("parameter").size() > 0)) {

					Iterator<?> iterator = parametersElement.getChildren("parameter").iterator();

					while (iterator.hasNext()) {

						Element element = (Element) iterator.next();
						String dataType = element.getAttributeValue("type");

						Object value = null;

						// Tipos Numéricos
						if ("I-F-T".indexOf(dataType) > -1) {
							// Types I, F and T read the value as BigDecimal, S as String, and D
							// and H as Timestamp; any other type aborts with an exception.
							value = XMLUtils.getAttributeAsBigDecimal(element, "value");
						} else if ("S".equals(dataType)) { // Tipo String
							value = XMLUtils.getAttributeAsString(element, "value");
						} else if ("D-H".indexOf(dataType) > -1) {
							value = XMLUtils.getAttributeAsTimestamp(element, "value");
						} else {
							throw new Exception("Tipo de dado desconhecido: " + dataType);
						}

						filterExpParams.add(value);
					}

					if (filterExp != null) {
						// The parameters are attached only when an expression exists to carry
						// their placeholders.
						criteria.addTokenAnd(new StringBuffer().append('(').append(filterExp).append(')').toString(), filterExpParams);
					}

				} else {
					if (filterExp != null) {
						criteria.addTokenAnd(new StringBuffer().append('(').append(filterExp).append(')').toString());
					}
				}

				EntityDAO finDAO = null;

				if (isFiltroRequisicao) {
					finDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				} else {
					finDAO = dwfEntityFacade.getDAOInstance("Financeiro");
				}

				CriteriaCompiler criteriaCompiler = new CriteriaCompiler(finDAO, criteria.toString());

				criteriaCompiler.compile();

				FinderWrapper japeFinder = criteriaCompiler.buildFinder(criteria.getParams().toArray(), null);

				parametros.tabelasAdicionaisPorAliasFiltro = japeFinder.getAdditionalTables();

				// Pending titles come from a view, so the compiled columns are checked against it
				// first.
				if (parametros.chkPendentes) {
					utils.validaCamposNaView(japeFinder.getWhere());
				}

				// An empty compiled where leaves whereFiltro null, so adicionaFiltroQuery adds
				// nothing.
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
	}

	/**
	 * Replaces the text in select, grouping and filter alike, so all parts of the query keep
	 * matching expressions; all three buffers must be non-null.
	 */
	private void replaceInQuery(String search, String replace, Query query) {
		StringUtils.replaceString(search, replace, query.select, true);
		StringUtils.replaceString(search, replace, query.orderBy, true);
		StringUtils.replaceString(search, replace, query.personalizedFilter, true);
	}

	private void setQueryParameters(NativeSql sql, String queryName) {
		Query query = querysPorNome.get(queryName);
		setQueryParameters(sql, query);
	}

	/**
	 * Named parameters are copied on every call. Filter values go only to the first NativeSql
	 * built from a Query, so any caller that builds a new NativeSql must reset
	 * recebeuParametrosFiltro or go through buildQuery.
	 */
	private void setQueryParameters(NativeSql sql, Query query) {
		for (Map.Entry<String, Object> parameter : query.namedParameters.entrySet()) {
			sql.setNamedParameter(parameter.getKey(), parameter.getValue());
		}
		if (!query.recebeuParametrosFiltro) {
			sql.addParameter(query.filterParams); // Parâmetros do whereFiltro
			query.recebeuParametrosFiltro = true;
		}
	}
	
	/**
	 * Reports whether VGFFIN has a VLRHABITUAL column by running a probe and treating SQLException
	 * as absence; no rows are read. It is queried again on each call.
	 */
	private boolean temVlrHabitual(JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queTemVlrHabitual = null;
		
		try {
			queTemVlrHabitual = new NativeSql(jdbcWrapper);
			queTemVlrHabitual.appendSql("SELECT VLRHABITUAL FROM VGFFIN WHERE NUFIN = 0");
			
			queTemVlrHabitual.executeQuery();
			
			return true;
		} catch (SQLException e) {
			return false;
		} finally {
			NativeSql.releaseResources(queTemVlrHabitual);
		}
	}
	
	/**
	 * Returns a date expression with the receivable grace days added and a trailing ')' that
	 * closes a '(' the caller writes. With a "= :" comparison on the second dialect, only the date
	 * part is wrapped.
	 */
	private String trabalhaMontaCarencia(String enviada) throws Exception {
		// Dialect 0 adds grace days only when RECDESP is 1, with a missing TIT.CARENCIA counting
		// as zero.
		if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) { // Oracle
			return " DECODE(FIN.RECDESP,1,NVL(TIT.CARENCIA,0),0) + " + enviada + ")";
		} else { // MS.SQL
			int posBuraco = enviada.indexOf("= :");
			if (posBuraco < 0) {
				return " DATEADD(day,CASE WHEN FIN.RECDESP = 1 THEN isnull(TIT.CARENCIA,0) ELSE 0 END," + enviada + "))";
			}
			// Ajusta o :DTVENCFIM
			while ((posBuraco >= 0) && (enviada.charAt(posBuraco) != ' ')) {
				// Walks back from '=' to the space before the operator. For "FIN.DTVENC >=
				// :DTVENCINI " the result is " DATEADD(day,CASE ... END,FIN.DTVENC)>= :DTVENCINI
				// )".
				posBuraco--;
			}

			return " DATEADD(day,CASE WHEN FIN.RECDESP = 1 THEN isnull(TIT.CARENCIA,0) ELSE 0 END," + enviada.substring(0, posBuraco) + ")" + enviada.substring(posBuraco + 1, enviada.length()) + ")";
		}
	}
	
	/**
	 * Moves the dates of unsettled receivables earlier by the partner's PAR.DIASVARPAGTO, in the
	 * receivable query and its date list only. It uses the habitual columns when they exist;
	 * otherwise a dialect-specific expression that also truncates to the month in monthly mode.
	 */
	private void usarAntecHabitual(Parametros parametros, JdbcWrapper jdbcWrapper) throws Exception {
		if (parametros.chkUsarAntecHabitual) {
			// The value column is swapped only in the receivable query; the date list needs dates
			// only.
			if (temVlrHabitual(jdbcWrapper)) {
				StringUtils.replaceString("FIN.DTVENC", "FIN.DTHABITUAL", querysPorNome.get(QUERY_A_RECEBER).select, true);
				StringUtils.replaceString("FIN.DTVENC", "FIN.DTHABITUAL", querysPorNome.get(QUERY_A_RECEBER).orderBy, true);
				StringUtils.replaceString("FIN.DTVENC", "FIN.DTHABITUAL", querysPorNome.get(QUERY_DTVENC_A_RECEBER).select, true);
				StringUtils.replaceString("FIN.DTVENC", "FIN.DTHABITUAL", querysPorNome.get(QUERY_DTVENC_A_RECEBER).orderBy, true);
				
				StringUtils.replaceString("FIN.VLRDESDOB", "FIN.VLRHABITUAL", querysPorNome.get(QUERY_A_RECEBER).select, true);
				StringUtils.replaceString("FIN.VLRDESDOB", "FIN.VLRHABITUAL", querysPorNome.get(QUERY_A_RECEBER).orderBy, true);							
			} else {
				if (dwfEntityFacade.getDSDescriptor().getDialect() == 1) { // MS.SQL
					// Habitual por dia
					if (parametros.periodo == 0) {
						// Daily mode on the second dialect uses DATEADD with the negated day
						// count; settled titles and payables keep FIN.DTVENC.
						StringUtils.replaceString("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL THEN DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC) ELSE FIN.DTVENC END", querysPorNome.get(QUERY_A_RECEBER).select, true);
						StringUtils.replaceString("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL THEN DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC) ELSE FIN.DTVENC END", querysPorNome.get(QUERY_A_RECEBER).orderBy, true);

						StringUtils.replaceString("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL THEN DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC) ELSE FIN.DTVENC END", querysPorNome.get(QUERY_DTVENC_A_RECEBER).select, true);
						StringUtils.replaceString("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL THEN DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC) ELSE FIN.DTVENC END", querysPorNome.get(QUERY_DTVENC_A_RECEBER).orderBy, true);
					} else {
						// Habitual por mês
						StringUtils.replaceString("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP=1 AND PAR.DIASVARPAGTO IS NOT NULL THEN D*1 - DAY(D*1) ELSE FIN.DTVENC - DAY(FIN.DTVENC) END + 1", querysPorNome.get(QUERY_A_RECEBER).select, true);
						// Writes a D*1 placeholder into the month expression, and the next pair of
						// calls expands it to the shifted date. The expression subtracts the
						// shifted day of month and adds one; for example, a shifted day 12 gives
						// 12 - 12 + 1 = day 1.
						StringUtils.replaceString("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP=1 AND PAR.DIASVARPAGTO IS NOT NULL THEN D*1 - DAY(D*1) ELSE FIN.DTVENC - DAY(FIN.DTVENC) END + 1", querysPorNome.get(QUERY_A_RECEBER).orderBy, true);

						StringUtils.replaceString("D*1", "DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC)", querysPorNome.get(QUERY_A_RECEBER).select, true);
						StringUtils.replaceString("D*1", "DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC)", querysPorNome.get(QUERY_A_RECEBER).orderBy, true);

						StringUtils.replaceString("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP=1 AND PAR.DIASVARPAGTO IS NOT NULL THEN DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC) - DAY(DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC)) + 1 ELSE FIN.DTVENC - DAY(FIN.DTVENC) + 1 END", querysPorNome.get(QUERY_DTVENC_A_RECEBER).select, true);
						StringUtils.replaceString("FIN.DTVENC", "CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP=1 AND PAR.DIASVARPAGTO IS NOT NULL THEN DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC) - DAY(DATEADD(D,-PAR.DIASVARPAGTO,FIN.DTVENC)) + 1 ELSE FIN.DTVENC - DAY(FIN.DTVENC) + 1 END", querysPorNome.get(QUERY_DTVENC_A_RECEBER).orderBy, true);
					}
				} else if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) { // Oracle
					// Dialect 0 subtracts the day count directly from the date; monthly mode wraps
					// the result in TRUNC to the month.
					if (parametros.periodo == 0) {
						StringUtils.replaceString("FIN.DTVENC", "FIN.DTVENC - CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL THEN PAR.DIASVARPAGTO ELSE 0 END", querysPorNome.get(QUERY_A_RECEBER).select, true);
						StringUtils.replaceString("FIN.DTVENC", "FIN.DTVENC - CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL THEN PAR.DIASVARPAGTO ELSE 0 END", querysPorNome.get(QUERY_A_RECEBER).orderBy, true);
						
						StringUtils.replaceString("FIN.DTVENC", "FIN.DTVENC - CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL THEN PAR.DIASVARPAGTO ELSE 0 END", querysPorNome.get(QUERY_DTVENC_A_RECEBER).select, true);
						StringUtils.replaceString("FIN.DTVENC", "FIN.DTVENC - CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL THEN PAR.DIASVARPAGTO ELSE 0 END", querysPorNome.get(QUERY_DTVENC_A_RECEBER).orderBy, true);
					} else {
						StringUtils.replaceString("FIN.DTVENC", "TRUNC(FIN.DTVENC - CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL THEN PAR.DIASVARPAGTO ELSE 0 END, 'MONTH')", querysPorNome.get(QUERY_A_RECEBER).select, true);
						StringUtils.replaceString("FIN.DTVENC", "TRUNC(FIN.DTVENC - CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL THEN PAR.DIASVARPAGTO ELSE 0 END, 'MONTH')", querysPorNome.get(QUERY_A_RECEBER).orderBy, true);
						
						StringUtils.replaceString("FIN.DTVENC", "TRUNC(FIN.DTVENC - CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL THEN PAR.DIASVARPAGTO ELSE 0 END, 'MONTH')", querysPorNome.get(QUERY_DTVENC_A_RECEBER).select, true);
						StringUtils.replaceString("FIN.DTVENC", "TRUNC(FIN.DTVENC - CASE WHEN FIN.DHBAIXA IS NULL AND FIN.RECDESP = 1 AND PAR.DIASVARPAGTO IS NOT NULL THEN PAR.DIASVARPAGTO ELSE 0 END, 'MONTH')", querysPorNome.get(QUERY_DTVENC_A_RECEBER).orderBy, true);
					}
				}
				
				StringUtils.replaceString("/**", "", querysPorNome.get(QUERY_A_RECEBER).select, true);
				StringUtils.replaceString("/**", "", querysPorNome.get(QUERY_DTVENC_A_RECEBER).select, true);
				StringUtils.replaceString("**/", "", querysPorNome.get(QUERY_A_RECEBER).select, true);
				StringUtils.replaceString("**/", "", querysPorNome.get(QUERY_DTVENC_A_RECEBER).select, true);
			}
		}
	}
	
	/**
	 * A range must have both bounds or neither, and the start must not be after the end; for
	 * example, a start on the 10th with an end on the 5th throws.
	 */
	private void validaData(Timestamp dataIni, Timestamp dataFim, String nomeData) throws Exception {
		if (dataIni != null || dataFim != null) {
			if (dataIni == null || dataFim == null) {
				throw new Exception("O período completo "+nomeData+" deve ser informado.");
			} else if (dataIni.getTime() > dataFim.getTime()) {
				throw new Exception("A data inicial "+nomeData+" deve menor ou igual à data final.");
			}
		}
	}
	
	private void validaDataVencPorPeriodo(Parametros parametros) throws Exception {
		if (parametros.periodo == 1) {
			// Monthly mode compares exact millisecond values: the start must equal
			// TimeUtils.getMonthStart of itself and the end must equal TimeUtils.getMonthEnd of
			// itself.
			if ((parametros.dtVencIni == null) || (parametros.dtVencIni.getTime() != TimeUtils.getMonthStart(parametros.dtVencIni.getTime()))) {
				throw new Exception("Para usar período mensal o \"Vencendo no período\" deve iniciar com o primeiro dia do mês.");
			} else if ((parametros.dtVencFim == null) || (parametros.dtVencFim.getTime() != TimeUtils.getMonthEnd(parametros.dtVencFim.getTime()))) {
				throw new Exception("Para usar período mensal o \"Vencendo no período\" deve terminar com o último dia do mês.");
			}
		}
	}

	/**
	 * Used by the cube path, which applies the same due-date month rule as the PDF path.
	 */
	private void validaDatas(Parametros parametros) throws Exception {
		validaData(parametros.dhBaixaIni, parametros.dhBaixaFim, "da baixa");
		validaData(parametros.dhMovIni, parametros.dhMovFim, "da movimentação");
		validaData(parametros.dtNegIni, parametros.dtNegFim, "da negociação");
		validaData(parametros.dtVencIni, parametros.dtVencFim, "do vencimento");
		
		validaDataVencPorPeriodo(parametros);
	}
	
	/**
	 * Holds one request's options, dates, compiled filter and output data sets, and carries them
	 * between the parsing, query and rendering steps. The outer class reads and writes its private
	 * fields directly.
	 */
	public final static class Parametros {
		// FILTROS
		private boolean chkPendentes;
		private boolean chkCarencia;
		private boolean chkBaixados;
		private boolean chkReceitas;
		private boolean chkDespesas;
		private boolean chkReal;
		private boolean chkProvisao;
		private boolean chkApenasContasAtivas;
		private boolean chkImprimeSaldos;
		private boolean chkImprimeValorLiquido;
		private boolean chkImprimeFiltros;
		private boolean chkInverterDev;
		private boolean chkSARec;
		private boolean chkSAPag;
		private boolean chkSaldoAcum;
		private boolean chkUsarAntecHabitual;
		private boolean chkConsiderarBxFutARecPag;
		private boolean chkImprimeSoTotal;

		// DATES
		private Timestamp dhBaixaFim;
		private Timestamp dhBaixaIni;
		private Timestamp dhMovFim;
		private Timestamp dhMovIni;
		private Timestamp dtNegFim;
		private Timestamp dtNegIni;
		private Timestamp dtVencFim;
		private Timestamp dtVencIni;
		private Timestamp dtConvMoeda;
		private Timestamp dtRefSaldo;
		private Timestamp calSaldo; // Calculo de inadimplência
		
		// MISCELLANEOUS
		private int recDesp;
		/**
		 * Conversion-date basis: 0 negotiation, 1 due date, 2 settlement, 3 or higher a specific
		 * date.
		 */
		private int convMoeda;
		private int codMoedaAux;
		private int fProcMoeda;
		private int fProcMoedaInexistente;
		/**
		 * 0 is daily; validaDataVencPorPeriodo applies the month rule only to 1, while other code
		 * treats any nonzero value as monthly.
		 */
		private int periodo;
		private String expressaoFiltro;
		private String filPendentes;
		private String filBaixados;
		private String filEmitidos;
		private String filMovimentados;

		private Collection naturezasFiltradas;
		private Collection projetosFiltrados;
		private Collection centrosCustoFiltrados;

		public List<String> pksDsvFin;
		/**
		 * Positional values for whereFiltro, in placeholder order once processaFiltros or
		 * buildCubeParameters has compiled the filter.
		 */
		private Object[] parametrosFiltro;
		private String whereFiltro;
		/**
		 * Alias-to-table entries produced by the compiled filter; preparaSQL writes them into
		 * FROM.
		 */
		private Map tabelasAdicionaisPorAliasFiltro;

		private Map valorImfPorNufin;
		private Map descricaoNatCCusPorCodigo;
		private Map descricaoSecundarioNatCCusProjPorCodigo;

		private Map grauPorCodNat;

		/**
		 * Row and parameter store that montarDataSets fills and buildPdf turns into the report's
		 * data source and parameters.
		 */
		private DataSetVirtual dsvFin;
		private DataSetVirtual dsvSaldo;

		/**
		 * Account codes from the "cta" elements, passed to the balance computation.
		 */
		private List<BigDecimal> listaContas;
	}

	/**
	 * SQL text in three buffers that buildQuery concatenates in the order select,
	 * personalizedFilter, orderBy. Named parameters are bound by name, and filterParams are
	 * appended positionally at most once per NativeSql through the flag.
	 */
	private static final class Query {
		private Map<String, Object> namedParameters = new HashMap<String, Object>();
		private StringBuffer orderBy;
		private StringBuffer personalizedFilter;
		private StringBuffer select;
		private Collection<Object> filterParams;
		/**
		 * True once filterParams have been added to a NativeSql; setQueryParameters skips them
		 * while it stays set.
		 */
		private boolean recebeuParametrosFiltro;

		public Query() {
			this.filterParams = new ArrayList<Object>();
			this.recebeuParametrosFiltro = false;
		}

		/**
		 * Starts the buffer on first use and puts a newline before every line except the first, so
		 * empty lines add only a newline.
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
