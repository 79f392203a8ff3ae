package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JExcelApiExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporter;

import org.jdom.Element;

public class RelatorioGerencialFinanceiroHelper {

	private boolean IMPRIMIR_INFO_DEBUG = false;	
	private EntityFacade dwfEntityFacade;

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
		processaFiltros(ctx, filtroReq, true, parametros);

		Element filtro = configData.getChild("filtro");
		processaFiltros(ctx, filtro, false, parametros);

		parametros.naturezasFiltradas = new HashSet();
		parametros.centrosCustoFiltrados = new HashSet();
		parametros.projetosFiltrados = new HashSet();

		if (existeIntervaloFiltro(parametros)) {			
			if (parametros.whereFiltro.contains("NATUREZA"))
				parametros.naturezasFiltradas = getCodigoIntervaloFiltro("CODNAT", parametros.whereFiltro);
			else if (parametros.whereFiltro.contains("CR"))
				parametros.centrosCustoFiltrados = getCodigoIntervaloFiltro("CODCENCUS", parametros.whereFiltro);
			else if (parametros.whereFiltro.contains("PROJETO"))
				parametros.projetosFiltrados = getCodigoIntervaloFiltro("CODPROJ", parametros.whereFiltro);
		}
		parametros.naturezasFiltradas.addAll(getCodigosFiltrados(configData.getChild("filtroNat"), "CODNAT"));
		parametros.centrosCustoFiltrados.addAll(getCodigosFiltrados(configData.getChild("filtroCenCus"), "CODCENCUS"));
		parametros.projetosFiltrados.addAll(getCodigosFiltrados(configData.getChild("filtroProj"), "CODPROJ"));

		// inicializa statements dos datasets virtuais
		inicializaStatements(parametros);

		// Outros atributos
		parametros.empresa1 = StringUtils.getEmptyAsNull(configData.getAttributeValue("empresa1")) != null ? new BigDecimal(
		 configData.getAttributeValue("empresa1")) : null;
		parametros.empresa2 = StringUtils.getEmptyAsNull(configData.getAttributeValue("empresa2")) != null ? new BigDecimal(
		 configData.getAttributeValue("empresa2")) : null;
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
		parametros.dtConvMoeda = configData.getAttributeValue("DataConvMoeda") != null && !configData.getAttributeValue("DataConvMoeda").equals("  /  /    ") ? new Timestamp(dateFormatter.parse(
		 configData.getAttributeValue("DataConvMoeda")).getTime()) : null;

		RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dtNegIni,  parametros.dtNegFim,  "negociação");
		
		boolean usaDataEntradaSaida = (Boolean) MGECoreParameter.getParameter("usa.dtentsai.relatorio.gerencial");
		
		if(usaDataEntradaSaida)
			RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dhMovIni, parametros.dhMovFim, "entrada e Saída");
		else
			RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dhMovIni, parametros.dhMovFim, "movimentação");
		
		RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dtVencIni, parametros.dtVencFim, "vencimento");
		RelatoriosGerenciaisUtil.validaIntervaloDatas(parametros.dhBaixaIni, parametros.dhBaixaFim, "baixa");
		
		parametros.interno = configData.getAttributeValue("Interno") == null ? 0 : Integer.parseInt(configData.getAttributeValue("Interno"));
		parametros.grau = configData.getAttributeValue("Grau") == null ? 3 : Integer.parseInt(configData.getAttributeValue("Grau")) + 1;
		parametros.grau2 = configData.getAttributeValue("Grau2") == null ? 3 : Integer.parseInt(configData.getAttributeValue("Grau2")) + 1;
		parametros.regime = configData.getAttributeValue("Regime") == null ? 0 : Integer.parseInt(configData.getAttributeValue("Regime"));
		/* Campos PKs do DataSetImp */
		parametros.pksDsvFin = new ArrayList();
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
		
		parametros.dataAgrupamento = configData.getAttributeValue("DataAgrupa") == null ? 0 : Integer.parseInt(configData.getAttributeValue("DataAgrupa"));
		
		parametros.temCampoAD_VALOR = verificaPorCampoAD_VALOR();

		/* Contas Bancárias */
		List listaTagsContas = configData.getChildren("cta");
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
		parametros.fProcMoeda = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
		parametros.fProcMoedaInexistente = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda.inexistente")).intValue();
		parametros.convMoeda = StringUtils.getEmptyAsNull(configData.getAttributeValue("ConvMoeda")) == null ? 0 : Integer.parseInt(configData.getAttributeValue("ConvMoeda"));
		parametros.temRateio = temRateioAutomatico();
		parametros.codMoedaAux = StringUtils.getEmptyAsNull(configData.getAttributeValue("CodMoeda")) == null ? 0 : Integer.parseInt(configData.getAttributeValue("CodMoeda"));

		if (!isRelatorioNatureza(parametros) && parametros.interno != 1)
			parametros.chkConsiderarNaturezasEspeciais = false;

		if (isRelatorioSinteticoMensal(parametros)) {
			// Neste caso o relatorio apresenta campos VLR[01-12], REC[01-12] e DESP[01-12]
			if (!ConstantesRelGerFin.fieldsDataSetVirtual.contains(new ConstantesRelGerFin.FieldMD("VLR01", 0))) {

				for (int i = 1; i <= 12; i++) {
					String iStr = StringUtils.stringZero(String.valueOf(i), 2);
					ConstantesRelGerFin.fieldsDataSetVirtual.add(new ConstantesRelGerFin.FieldMD("VLR" + iStr, 1));
					ConstantesRelGerFin.fieldsDataSetVirtual.add(new ConstantesRelGerFin.FieldMD("REC" + iStr, 1));
					ConstantesRelGerFin.fieldsDataSetVirtual.add(new ConstantesRelGerFin.FieldMD("DESP" + iStr, 1));
				}
			}
		}

		parametros.tipoImpressao = configData.getAttributeValue("tipoImpressao") == null ? 1 : Integer.parseInt(configData.getAttributeValue("tipoImpressao"));

		return parametros;
	}
	
	private SessionFile criarSessionFIle(byte[] report, String nome, String contentType, String extencao) throws IOException {
		StringBuffer nomeArquivo = new StringBuffer();
		nomeArquivo.append(nome.concat(" "));
		nomeArquivo.append(TimeUtils.getNow("dd/MM/yyyy"));
		nomeArquivo.append(".".concat(extencao));

		return SessionFile.createSessionFile(nomeArquivo.toString().trim(), contentType, report);
	}	
	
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

	private void processaFiltros(ServiceContext ctx, Element filtro, boolean isFiltroRequisicao, Parametros parametros) throws Exception {

		if (filtro != null) {
			Element expressionElement = filtro.getChild("expression");
			Element parametersElement = filtro.getChild("parameters");
			Criteria criteria = new Criteria();
			if (expressionElement != null) {
				String filterExp = StringUtils.getEmptyAsNull(expressionElement.getText());
				Collection filterExpParams = new ArrayList();
				boolean isFiltroVariavel = parametersElement != null && parametersElement.getChildren("parameter").size() > 0;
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

}
