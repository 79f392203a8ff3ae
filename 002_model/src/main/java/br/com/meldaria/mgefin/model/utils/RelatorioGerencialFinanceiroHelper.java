/*
 * Generates a financial management report for one service request. relatorio reads the
 * "parametros" element into a Parametros object cached on the ServiceContext, compiles the two XML
 * filters into SQL where clauses, prepares the allocation and level lookup statements, then calls
 * montarDataSets and buildPdf and stores the PDF bytes as the response. The constructor must run
 * first with a JdbcWrapper, since it opens that wrapper's session and creates the
 * RelatoriosGerenciaisUtil kept in utils. Data sets opened during a run are closed in a finally
 * block whether or not the report succeeds.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

// Builds the financial management report: reads the request parameters (dates, flags, regime,
// date grouping) and the report filters (requests / financial side) compiled into SQL, and
// initializes the reusable prepared statements.
public class RelatorioGerencialFinanceiroHelper {

	/**
	 * Key under which the Parametros object is stored on the ServiceContext, so a later call with
	 * the same context reuses the same instance instead of building a new one.
	 */
	private static final String PARAMETROS_RELATORIO_GERENCIAL_FINANCEIRO = "paramsRelGerFin";

	/**
	 * Template identifiers are kept in upper case, computed once when the class loads.
	 */
	private static final String JR_ANA_NAT_CR_SALDO = "AnaliticoNatCrSaldo.jasperReport".toUpperCase();
	private static final String JR_ANA_NAT_CR_SALDO_PAISAGEM = "AnaliticoNatCrSaldoPaisagem.jasperReport".toUpperCase();
	private static final String JR_CONTAS_SELECIONADAS = "ContasNaoSelecinadas.jasperReport".toUpperCase();

	private static final String JR_SINT_NAT_CR = "SinteticoNatCR.jasperReport".toUpperCase();
	private static final String JR_ANA_NAT_CR = "AnaliticoNatCr.jasperReport".toUpperCase();

	/**
	 * Instance flag, false unless changed; when true, relatorio prints both timings and
	 * fechaDataSets prints the dsvFin info to standard output.
	 */
	private boolean IMPRIMIR_INFO_DEBUG = false;

	private static final BigDecimal tendeAZeroMais = BigDecimalUtil.valueOf(0.001);
	private static final BigDecimal tendeAZeroMenos = BigDecimalUtil.valueOf(-0.001);
	private static final BigDecimal BigDecimal_TWO = BigDecimal.valueOf(2L);

	/**
	 * Read once per instance in the constructor; a missing parameter is turned into 0 by
	 * getValueOrZero.
	 */
	private int paramNomeOuRazaoSocial;

	private JdbcWrapper jdbcWrapper;

	private EntityFacade dwfEntityFacade;

	/**
	 * Prepared by inicializaStatements; the first four each take a NUFIN as their only parameter
	 * and read TGFRAT rows of origin 'F' or 'E', the AD_VALOR variants returning that column
	 * first.
	 */
	private PreparedStatement pstmRateioFinanceiro;
	private PreparedStatement pstmRateioEstoque;
	private PreparedStatement pstmRateioFinanceiroAdicionalValor;
	private PreparedStatement pstmRateioEstoqueAdicionalValor;
	private PreparedStatement pstmQueImf;
	private PreparedStatement pstmQueNat;
	private PreparedStatement pstmQueCCus;
	private PreparedStatement pstmQueProj;

	private RelatoriosGerenciaisUtil utils;

	/**
	 * A null wrapper is rejected before any state is set, and the session is opened before the
	 * wrapper is stored, so statements prepared later in this instance run on an open session.
	 */
	public RelatorioGerencialFinanceiroHelper(JdbcWrapper jdbcWrapper) throws Exception {
		if (jdbcWrapper == null) {
			throw new IllegalArgumentException("Erro interno " + getClass().getName() + ": JdbcWrapper não informado.");
		}
		jdbcWrapper.openSession();
		this.jdbcWrapper = jdbcWrapper;
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		this.utils = new RelatoriosGerenciaisUtil(jdbcWrapper);

		this.paramNomeOuRazaoSocial = BigDecimalUtil.getValueOrZero(
				(BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social")).intValue();
	}

	/**
	 * Appends an IN condition on field for the given codes; with an empty collection nothing is
	 * appended and the query is unchanged. Each element is cast to BigDecimal, so any other type
	 * throws ClassCastException. Example: codes {10, 20}, field "FIN.CODNAT", isQueryBase false
	 * gives " AND (FIN.CODNAT in (10,20))".
	 */
	private void adicionaFiltroEstatico(StringBuffer query, Collection codigosFiltrados, String field, boolean isQueryBase, boolean isRequisicao) {
		if (codigosFiltrados.isEmpty()) {
			return;
		}
		query.append(" AND (" + field).append(" in (");
		for (Iterator iterator = codigosFiltrados.iterator(); iterator.hasNext();) {
			BigDecimal cod = (BigDecimal) iterator.next();
			query.append(cod);
			if (iterator.hasNext()) {
				query.append(",");
			}
		}
		// In the base query the IN list is ORed with EXISTS checks on TGFRAT, so a row that has
		// allocation entries passes even when its own code is not in the list; the request variant
		// checks only origin 'E' by NUNOTA, the other checks origin 'F' by NUFIN and origin 'E' by
		// NUNOTA.
		if (isQueryBase) {
			if (isRequisicao) {
				query.append(") OR EXISTS (SELECT 1 FROM TGFRAT RAT WHERE RAT.ORIGEM = 'E' AND RAT.NUFIN = nullValue(FIN.NUNOTA, 0))) ");
			} else {
				query.append(
						") OR EXISTS (SELECT 1 FROM TGFRAT RAT WHERE RAT.ORIGEM = 'F' AND RAT.NUFIN = FIN.NUFIN) OR EXISTS (SELECT 1 FROM TGFRAT RAT WHERE RAT.ORIGEM = 'E' AND RAT.NUFIN = nullValue(FIN.NUNOTA, 0)))");
			}
		} else {
			query.append("))");
		}
	}

	/**
	 * Prepares all eight statements on the wrapper's session; the four allocation queries are
	 * inline SQL, the four others are read from SQL resource files.
	 */
	private void inicializaStatements(Parametros parametros) throws Exception {
		pstmRateioFinanceiro = jdbcWrapper.getPreparedStatementForSearch(
				"SELECT ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO, CODCTACTB, NUMCONTRATO, DIGITADO, CODSITE, CODPARC, CODUSU, DTALTER FROM TGFRAT WHERE ORIGEM = 'F' AND NUFIN = ?");
		pstmRateioEstoque = jdbcWrapper.getPreparedStatementForSearch(
				"SELECT ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO, CODCTACTB, NUMCONTRATO, DIGITADO, CODSITE, CODPARC, CODUSU, DTALTER FROM TGFRAT WHERE ORIGEM = 'E' AND NUFIN = ?");
		pstmRateioFinanceiroAdicionalValor = jdbcWrapper.getPreparedStatementForSearch(
				"SELECT AD_VALOR, ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO, CODCTACTB, NUMCONTRATO, DIGITADO, CODSITE, CODPARC, CODUSU, DTALTER FROM TGFRAT WHERE ORIGEM = 'F' AND NUFIN = ?");
		pstmRateioEstoqueAdicionalValor = jdbcWrapper.getPreparedStatementForSearch(
				"SELECT AD_VALOR, ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO, CODCTACTB, NUMCONTRATO, DIGITADO, CODSITE, CODPARC, CODUSU, DTALTER FROM TGFRAT WHERE ORIGEM = 'E' AND NUFIN = ?");
		// The resource text is converted to a string and used as the SQL itself, so the file must
		// hold a single statement the wrapper can prepare.
		pstmQueImf = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource(
				"br/com/meldaria/mgefin/model/resources/queImf.sql").toString());

		pstmQueNat = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource(
				"br/com/meldaria/mgefin/model/resources/queNatNivel.sql").toString());
		pstmQueCCus = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource(
				"br/com/meldaria/mgefin/model/resources/queCCusNivel.sql").toString());
		pstmQueProj = jdbcWrapper.getPreparedStatementForSearch(ResourceLoader.getResource(
				"br/com/meldaria/mgefin/model/resources/queProjNivel.sql").toString());
	}

	/**
	 * Order matters: parameters are taken from the context or created and stored, filters are
	 * compiled, statements prepared, flags and dates read and validated, then data sets are built
	 * and the PDF rendered. Any exception propagates to the caller after the finally block closes
	 * the data sets.
	 */
	public void relatorio(ServiceContext ctx) throws Exception {
		Element configData;

		Parametros parametros = null;
		try {
			configData = ctx.getRequestBody().getChild("parametros");
			if (configData == null) {
				throw new IllegalArgumentException("XML de requisição inválido para o serviço "
						+ ctx.getServiceName());
			}
			/*
			 * Reaproveita os parâmetros já guardados no contexto
			 */
			if (ctx.getAttribute(PARAMETROS_RELATORIO_GERENCIAL_FINANCEIRO) != null) {
				parametros = (Parametros) ctx.getAttribute(PARAMETROS_RELATORIO_GERENCIAL_FINANCEIRO);
			} else {
				parametros = new Parametros();
				ctx.setAttribute(PARAMETROS_RELATORIO_GERENCIAL_FINANCEIRO, parametros);
			}

			// Masks are reread on every call, even when parametros was reused; the tam fields hold
			// the mask array lengths.
			parametros.maskNAT = MGEUtils.getMascaraPorParametro("mge.mascara.natureza");
			parametros.maskCCUS = MGEUtils.getMascaraPorParametro("mge.mascara.centro.resultado");
			parametros.maskPROJ = MGEUtils.getMascaraPorParametro("mge.mascara.projeto");

			parametros.tamMaskNAT = parametros.maskNAT.length;
			parametros.tamMaskCCUS = parametros.maskCCUS.length;
			parametros.tamMaskPROJ = parametros.maskPROJ.length;

			// The "form" attribute names the report and is mandatory; a missing value stops the
			// request here.
			parametros.relatorio = configData.getAttributeValue("form");
			if (parametros.relatorio == null) {
				throw new IllegalArgumentException("XML de requisição inválido para o serviço "
						+ ctx.getServiceName() + ": atributo 'tela' não informado");
			}
			// The request filter is compiled first against CabecalhoNota, then the financial
			// filter against Financeiro; a missing child element leaves the corresponding fields
			// untouched.
			Element filtroReq = configData.getChild("filtroReq");
			processaFiltros(ctx, filtroReq, true, parametros);
			Element filtro = configData.getChild("filtro");
			processaFiltros(ctx, filtro, false, parametros);

			parametros.naturezasFiltradas = getCodigosFiltrados(configData.getChild("filtroNat"), "CODNAT");
			parametros.centrosCustoFiltrados = getCodigosFiltrados(configData.getChild("filtroCenCus"), "CODCENCUS");
			parametros.projetosFiltrados = getCodigosFiltrados(configData.getChild("filtroProj"), "CODPROJ");

			// Statements are prepared only after the filters compiled successfully; a failure here
			// still reaches the finally block.
			inicializaStatements(parametros);

			// An empty or missing company attribute becomes null; a non-numeric value throws
			// NumberFormatException.
			parametros.empresa1 = StringUtils.getEmptyAsNull(configData.getAttributeValue("empresa1")) != null
					? new BigDecimal(configData.getAttributeValue("empresa1")) : null;
			parametros.empresa2 = StringUtils.getEmptyAsNull(configData.getAttributeValue("empresa2")) != null
					? new BigDecimal(configData.getAttributeValue("empresa2")) : null;

			// Each flag is true only for the exact value "S"; a missing attribute, "s" or "N" all
			// give false.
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
			parametros.chkImprimeSaldos = "S".equals(configData.getAttributeValue("ImprimeSaldo"));
			parametros.chkConsiderarRenegociacoes = "S".equals(configData.getAttributeValue("ConsiderarReneg"));
			parametros.chkConsiderarNaturezasEspeciais = "S".equals(configData.getAttributeValue("ConsiderarNatEsp"));
			parametros.chkImprimeValorLiquido = "S".equals(configData.getAttributeValue("CompSal"));
			parametros.chkImprimeFiltros = "S".equals(configData.getAttributeValue("ImprimeFiltro"));
			parametros.chkImprimeSoTotal = "S".equals(configData.getAttributeValue("SoTotais"));
			parametros.chkTotalizarPorDia = "S".equals(configData.getAttributeValue("TotalDia"));
			parametros.chkInverterDev = "S".equals(configData.getAttributeValue("InverterDev"));
			parametros.chkImpObsReq = "S".equals(configData.getAttributeValue("ImpObsReq"));

			// Dates use dd/MM/yyyy; an absent attribute gives null and a malformed one throws
			// ParseException. SimpleDateFormat is lenient by default, so out-of-range day or month
			// values roll over instead of failing.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
			parametros.dtNegIni = configData.getAttributeValue("perNotaI") == null ? null
					: new Timestamp(dateFormatter.parse(configData.getAttributeValue("perNotaI")).getTime());
			parametros.dtNegFim = configData.getAttributeValue("perNotaF") == null ? null
					: new Timestamp(dateFormatter.parse(configData.getAttributeValue("perNotaF")).getTime());
			parametros.dhMovIni = configData.getAttributeValue("perMovimentoI") == null ? null
					: new Timestamp(dateFormatter.parse(configData.getAttributeValue("perMovimentoI")).getTime());
			parametros.dhMovFim = configData.getAttributeValue("perMovimentoF") == null ? null
					: new Timestamp(dateFormatter.parse(configData.getAttributeValue("perMovimentoF")).getTime());
			parametros.dtVencIni = configData.getAttributeValue("perVencimentoI") == null ? null
					: new Timestamp(dateFormatter.parse(configData.getAttributeValue("perVencimentoI")).getTime());
			parametros.dtVencFim = configData.getAttributeValue("perVencimentoF") == null ? null
					: new Timestamp(dateFormatter.parse(configData.getAttributeValue("perVencimentoF")).getTime());
			parametros.dhBaixaIni = configData.getAttributeValue("perBaixaI") == null ? null
					: new Timestamp(dateFormatter.parse(configData.getAttributeValue("perBaixaI")).getTime());
			parametros.dhBaixaFim = configData.getAttributeValue("perBaixaF") == null ? null
					: new Timestamp(dateFormatter.parse(configData.getAttributeValue("perBaixaF")).getTime());
			parametros.dtSaldos = configData.getAttributeValue("dtSaldo") == null ? null
					: new Timestamp(dateFormatter.parse(configData.getAttributeValue("dtSaldo")).getTime());
			// The blank input mask "  /  /    " is treated the same as a missing currency
			// conversion date.
			parametros.dtConvMoeda = (configData.getAttributeValue("DataConvMoeda") != null && !configData
					.getAttributeValue("DataConvMoeda").equals("  /  /    ")) ? new Timestamp(dateFormatter
					.parse(configData.getAttributeValue("DataConvMoeda")).getTime()) : null;

			/*
			 * Valida intervalo de datas
			 */
			RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dtNegIni, parametros.dtNegFim, "negociação");

			// The parameter is unboxed, so it must be set; it only chooses the label passed with
			// the movement interval.
			boolean usaDataEntradaSaida = (Boolean) MGECoreParameter.getParameter("usa.dtentsai.relatorio.gerencial");
			if (usaDataEntradaSaida)
				RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dhMovIni, parametros.dhMovFim,
						"entrada e Saída");
			else
				RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dhMovIni, parametros.dhMovFim, "movimentação");

			RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dtVencIni, parametros.dtVencFim, "vencimento");

			RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dhBaixaIni, parametros.dhBaixaFim, "baixa");

			// Interno defaults to 0; it later decides, together with the report type, whether
			// special natures stay enabled.
			parametros.interno = configData.getAttributeValue("Interno") == null ? 0 : Integer.parseInt(configData
					.getAttributeValue("Interno"));
			// The level is stored one above the sent value: "2" becomes 3; a missing attribute
			// also gives 3, the same as "2".
			parametros.grau = configData.getAttributeValue("Grau") == null ? 3 : Integer.parseInt(configData
					.getAttributeValue("Grau")) + 1;
			parametros.grau2 = configData.getAttributeValue("Grau2") == null ? 3 : Integer.parseInt(configData
					.getAttributeValue("Grau2")) + 1;
			// Regime defaults to 0 and selects which date column joins the data set key below.
			parametros.regime = configData.getAttributeValue("Regime") == null ? 0 : Integer.parseInt(configData
					.getAttributeValue("Regime"));

			// Key columns of the financial data set, in this order: result center, nature,
			// project, then the regime date.
			parametros.pksDsvFin = new ArrayList();
			parametros.pksDsvFin.add("CODCENCUS");
			parametros.pksDsvFin.add("CODNAT");
			parametros.pksDsvFin.add("CODPROJ");

			// Regime 0 adds DTNEG, 1 adds DTVENC, 2 adds DHBAIXA; any other value adds no date,
			// leaving only the three code columns.
			switch (parametros.regime) {
				case 0: // Data de Negociação
					parametros.pksDsvFin.add("DTNEG");
					break;
				case 1: // Data de Vencimento
					parametros.pksDsvFin.add("DTVENC");
					break;
				case 2: // Data de Baixa
					parametros.pksDsvFin.add("DHBAIXA");
					break;
			}

			// DataAgrupa defaults to 0 when absent; a non-numeric value throws
			// NumberFormatException.
			parametros.dataAgrupamento = configData.getAttributeValue("DataAgrupa") == null ? 0 : Integer
					.parseInt(configData.getAttributeValue("DataAgrupa"));

			parametros.temCampoAD_VALOR = verificaPorCampoAD_VALOR();

			// Every "cta" child with a non-blank value becomes a BigDecimal account code; blank
			// entries are skipped, so the list may end up empty.
			List listaTagsContas = configData.getChildren("cta");
			parametros.listaContas = new ArrayList();
			for (int i = 0; i < listaTagsContas.size(); i++) {
				Element conta = (Element) listaTagsContas.get(i);
				if (StringUtils.getEmptyAsNull(conta.getValue()) != null) {
					parametros.listaContas.add(BigDecimalUtil.valueOf(conta.getValue()));
				}
			}
			// considerar naturezas especiais
			iniciarNaturezasEspeciais(parametros);

			iniciarGraus(parametros);

			// Both currency procedures come from system parameters, with 0 when unset.
			parametros.fProcMoeda = BigDecimalUtil.getValueOrZero(
					(BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
			parametros.fProcMoedaInexistente = BigDecimalUtil.getValueOrZero(
					(BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda.inexistente")).intValue();

			// An empty or missing ConvMoeda, like CodMoeda below, is read as 0.
			parametros.convMoeda = (StringUtils.getEmptyAsNull(configData.getAttributeValue("ConvMoeda")) == null) ? 0
					: Integer.parseInt(configData.getAttributeValue("ConvMoeda"));

			parametros.temRateio = temRateioAutomatico();

			parametros.codMoedaAux = (StringUtils.getEmptyAsNull(configData.getAttributeValue("CodMoeda")) == null) ? 0
					: Integer.parseInt(configData.getAttributeValue("CodMoeda"));

			// Naturezas especiais só valem para relatórios de natureza ou internos
			if (!this.isRelatorioNatureza(parametros) && parametros.interno != 1) {
				// This reset runs after iniciarNaturezasEspeciais, so only the steps from here on
				// see the cleared flag.
				parametros.chkConsiderarNaturezasEspeciais = false;
			}
			// Campos mensais do relatório sintético mensal
			if (this.isRelatorioSinteticoMensal(parametros)
					&& !ConstantesRelGerFin.fieldsDataSetVirtual.contains(new ConstantesRelGerFin.FieldMD("VLR01", 0))) {
				// The field list is static and shared by all instances; the VLR01 check is the
				// guard against adding the monthly fields again. Each month adds three fields, 36
				// in all, e.g. month 3 gives VLR03, REC03 and DESP03.
				for (int mes = 1; mes <= 12; mes++) {
					String mesStr = StringUtils.stringZero(String.valueOf(mes), 2);
					ConstantesRelGerFin.fieldsDataSetVirtual.add(new ConstantesRelGerFin.FieldMD("VLR" + mesStr, 1));
					ConstantesRelGerFin.fieldsDataSetVirtual.add(new ConstantesRelGerFin.FieldMD("REC" + mesStr, 1));
					ConstantesRelGerFin.fieldsDataSetVirtual.add(new ConstantesRelGerFin.FieldMD("DESP" + mesStr, 1));
				}
			}

			// Elapsed time is measured around data set building and printed only when
			// IMPRIMIR_INFO_DEBUG is true.
			long t = System.currentTimeMillis();

			montarDataSets(parametros);

			t = System.currentTimeMillis() - t;

			if (IMPRIMIR_INFO_DEBUG) {
				System.out.println("Tempo para gerar o Relatório " + parametros.relatorio + ": " + t + " ms");
			}

			long tempoJasper = System.currentTimeMillis();

			// The rendered bytes become the response body; timing for this step is measured
			// separately.
			byte[] report = buildPdf(ctx, parametros);
			ctx.setResponseData(report);

			tempoJasper = System.currentTimeMillis() - tempoJasper;
			if (IMPRIMIR_INFO_DEBUG) {
				System.out.println("Tempo para gerar o Relatório " + parametros.relatorio + " pelo Jasper: " + tempoJasper + " ms");
			}
		} finally {
			// parametros is null only when the request fails before it is taken from or stored in
			// the context.
			if (parametros != null) {
				fechaDataSets(parametros);
			}
		}
	}

	/**
	 * Each data set is closed only if it was created, so a run that failed early closes whatever
	 * it had opened.
	 */
	private void fechaDataSets(Parametros parametros) {
		if (parametros.dsvFin != null) {
			if (IMPRIMIR_INFO_DEBUG) {
				System.out.println(parametros.dsvFin.getInfo());
			}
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
	 * Compiles one XML filter (an expression plus typed parameters) into a where clause, its
	 * values and extra tables, stored in the request or financial fields of parametros. A null
	 * filter or one without an expression changes nothing, so a reused Parametros keeps values
	 * from an earlier call.
	 */
	private void processaFiltros(ServiceContext ctx, Element filtro, boolean isFiltroRequisicao, Parametros parametros)
			throws Exception {
		if (filtro != null) {
			Element expressionElement = filtro.getChild("expression");
			Element parametersElement = filtro.getChild("parameters");

			Criteria criteria = new Criteria();
			if (expressionElement != null) {
				String filterExp = StringUtils.getEmptyAsNull(expressionElement.getText());
				Collection filterExpParams = new ArrayList();
				// Only the financial filter keeps its raw expression, in expressaoFiltro.
				if (!isFiltroRequisicao)
					parametros.expressaoFiltro = filterExp;
				if ((parametersElement != null) && (parametersElement.getChildren("parameter").size() > 0)) {
					for (Iterator iterator = parametersElement.getChildren("parameter").iterator(); iterator
							.hasNext();) {
						Element element = (Element) iterator.next();
						String dataType = element.getAttributeValue("type");
						Object value = null;
						// The type is matched as a substring of "I-F-T" or "D-H": I, F and T give
						// BigDecimal, S gives String, D and H give Timestamp; anything else
						// throws.
						if ("I-F-T".indexOf(dataType) > -1) {
							value = XMLUtils.getAttributeAsBigDecimal(element, "value");
						} else if ("S".equals(dataType)) {
							value = XMLUtils.getAttributeAsString(element, "value");
						} else if ("D-H".indexOf(dataType) > -1) {
							value = XMLUtils.getAttributeAsTimestamp(element, "value");
						} else {
							throw new Exception("Tipo de dado desconhecido: " + dataType);
						}
						filterExpParams.add(value);
					}
					// The expression is wrapped in parentheses so ANDing it with other tokens
					// keeps its own precedence, e.g. "A = 1 OR B = 2" becomes "(A = 1 OR B = 2)".
					// Parameters collected while the expression is blank are not added.
					if (filterExp != null) {
						criteria.addTokenAnd(new StringBuffer().append('(').append(filterExp).append(')')
								.toString(), filterExpParams);
					}
				} else {
					if (filterExp != null) {
						criteria.addTokenAnd(new StringBuffer().append('(').append(filterExp).append(')')
								.toString());
					}
				}
				// Request filters are resolved against the CabecalhoNota entity, financial filters
				// against Financeiro, so field names in each expression must belong to that
				// entity.
				EntityDAO finDAO = null;
				if (isFiltroRequisicao) {
					finDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				} else {
					finDAO = dwfEntityFacade.getDAOInstance("Financeiro");
				}
				CriteriaCompiler criteriaCompiler = new CriteriaCompiler(finDAO, criteria.toString());
				criteriaCompiler.compile();
				// The finder gives the where text, its bound values and any extra tables by alias;
				// an empty where is stored as null.
				FinderWrapper japeFinder = criteriaCompiler.buildFinder(criteria.getParams().toArray(), null);
				if (isFiltroRequisicao) {
					parametros.tabelasAdicionaisPorAliasFiltroReq = japeFinder.getAdditionalTables();
					parametros.whereFiltroReq = StringUtils.getEmptyAsNull(japeFinder.getWhere());
					parametros.parametrosFiltroReq = japeFinder.getValues();
				} else {
					parametros.tabelasAdicionaisPorAliasFiltro = japeFinder.getAdditionalTables();
					parametros.whereFiltro = StringUtils.getEmptyAsNull(japeFinder.getWhere());
					parametros.parametrosFiltro = japeFinder.getValues();
				}
			}
		}
	}

}
