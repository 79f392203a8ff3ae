package br.com.meldaria.mgefin.model.utils;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RelatorioGerencialFinanceiroHelper {

	private boolean IMPRIMIR_INFO_DEBUG = false;
	private JdbcWrapper jdbcWrapper;

    /**
     * Each apportionment query takes one positional parameter: NUFIN for the financial ones and
     * NUNOTA for the stock ones. The AdicionalValor variants are used when temCampoAD_VALOR is
     * set.
     */
    private PreparedStatement pstmRateioFinanceiro;

    private PreparedStatement pstmRateioEstoque;

    private PreparedStatement pstmRateioFinanceiroAdicionalValor;

    private PreparedStatement pstmRateioEstoqueAdicionalValor;

	/**
	 * Adiciona o rateio automático se houver
	 * 
	 * @return true se incluiu linhas pelo rateio.
	 */
	private boolean adicionaRateioAutomaticoDSVirtual(Map<String, Collection<Map<String, Object>>> cacheRateioAutomatico, boolean temRateio, boolean temNatEsp, Parametros parametros) throws Exception {
		boolean incluiuPeloRateio = false;
		String chaveRateio = montaChaveRateio((BigDecimal)parametros.dsvFin.get("CODNAT"), (BigDecimal)parametros.dsvFin.get("CODCENCUS"), (BigDecimal)parametros.dsvFin.get("CODPROJ"));

		// The caller checks containsKey first. With an absent key rateios is null and the loop
		// fails.
		Collection<Map<String, Object>> rateios = cacheRateioAutomatico.get(chaveRateio);
		int indexLinhaOriginal = -2;
		for (Iterator<Map<String, Object>> iterator = rateios.iterator(); iterator.hasNext();) {
			Map<String, Object> rateio = iterator.next();
			// The first apportionment line records where the original row sits. Later lines jump
			// back to it, so every copy starts from the original values and not from the previous
			// apportionment.
			if (!incluiuPeloRateio) {
				indexLinhaOriginal = parametros.dsvFin.getIndexLinhaAtual();
				parametros.dsvFin.duplicaLinhaAtual();
			} else {
				parametros.dsvFin.irParaLinha(indexLinhaOriginal);
				parametros.dsvFin.duplicaLinhaAtual();
			}
			incluiuPeloRateio = true;
			// Each cached line is wrapped as a result set, so the same insertion used for queried
			// apportionments fills the copy.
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
		boolean incluiuPeloRateio = false;

		if (paramsQuerys != null) {
			for (int i = 0; i < paramsQuerys.length; i++) {
				// Parameters are bound by position, in the order of paramsQuerys, with values
				// taken from the current row of the data set.
				pstm.setObject(i + 1, parametros.dsvFin.get(paramsQuerys[i]));
			}
		}

		ResultSet rsetRat = pstm.executeQuery();
		int indexLinhaOriginal = -2;
		while (rsetRat.next()) {
			if ((!parametros.naturezasFiltradas.isEmpty() && !parametros.naturezasFiltradas.contains(rsetRat.getBigDecimal("CODNAT"))) || (!parametros.centrosCustoFiltrados.isEmpty() && !parametros.centrosCustoFiltrados.contains(rsetRat.getBigDecimal("CODCENCUS")))
					|| (!parametros.projetosFiltrados.isEmpty() && !parametros.projetosFiltrados.contains(rsetRat.getBigDecimal("CODPROJ")))) {
				// -2 means the index of the original row was not recorded yet. A filtered row
				// records it so the removal below still drops the original.
				if (indexLinhaOriginal == -2) {
					indexLinhaOriginal = parametros.dsvFin.getIndexLinhaAtual();
				}
			} else {
				// The same duplication as in the automatic apportionment: every copy is made from
				// the original row.
				if (!incluiuPeloRateio) {
					indexLinhaOriginal = parametros.dsvFin.getIndexLinhaAtual();
					parametros.dsvFin.duplicaLinhaAtual();
				} else {
					parametros.dsvFin.irParaLinha(indexLinhaOriginal);
					parametros.dsvFin.duplicaLinhaAtual();
				}
				inserirNoDataSetVirtual(parametros.dsvFin, rsetRat, temRateio, temNatEsp, parametros);
			}
			// This is set even when the row was filtered out, so the caller never inserts the
			// original row without apportionment. The original row is still removed below.
			incluiuPeloRateio = true;
		}
		rsetRat.close();
		// remove a linha original, substituída pelas linhas do rateio
		parametros.dsvFin.removeLinha(indexLinhaOriginal);

		return incluiuPeloRateio;
	}

	private boolean utilizarDiskList(Parametros parametros) {
		Timestamp menorData = parametros.dtVencIni;
		// && binds tighter than ||, so the candidate replaces the current date when the current
		// one is null or the candidate is earlier. A null candidate never replaces a date that is
		// already set.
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

		// Compares the latest end with the earliest start across the four ranges. A difference of
		// 19 days, above 15, returns true; 15 days or fewer returns false.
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

		StringBuffer bufQueBaseFin = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queBaseFin.sql");
		Map paramsQueBaseFin = montaQueryBaseFinanceiro(bufQueBaseFin, parametros);

		parametros.descricaoNatCCusPorCodigo = null;

		// Both parameters are unboxed directly, so they must be set.
		boolean usarDisco = (Boolean) MGECoreParameter.getParameter("fin.usa.cache.disco.relger");
		boolean incluiRateioAutom = (Boolean) MGECoreParameter.getParameter("fin.inclui.rateio.automatico.rel.gerenc");

		// Tamanho da coluna HISTORICO para o cache em disco ao imprimir histórico completo.
		Map fieldsSize = null;
		// An existing data set is reused and receives the new rows. Only a new one gets the
		// HISTORICO size.
		if (parametros.dsvFin == null) {
			if (parametros.chkImprimirHistoricoCompleto && usarDisco) {
				DatabaseMetaData dbMetadata = this.jdbcWrapper.getConnection().getMetaData();
				ResultSet dbMetadataResultSet = dbMetadata.getColumns(null, dbMetadata.getUserName(), "TGFFIN", "HISTORICO");
				// If the column is not found in the metadata, fieldsSize stays null.
				if (dbMetadataResultSet.next()) {
					fieldsSize = new HashMap();
					fieldsSize.put("HISTORICO", dbMetadataResultSet.getInt("COLUMN_SIZE"));
				}
			}
			parametros.dsvFin = new DataSetVirtual(ConstantesRelGerFin.fieldsDataSetVirtual, parametros.pksDsvFin, usarDisco, fieldsSize);
		}
		adicionaParametrosDSVFin(parametros);

		// Criteria are loaded once, before the main query, so each row looks up its automatic
		// apportionment in memory.
		Map<String, Collection<Map<String, Object>>> criteriosRateio = montaCacheRateioAutomatico(parametros);

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(bufQueBaseFin.toString());

		for (Iterator iterator = paramsQueBaseFin.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry param = (Map.Entry) iterator.next();
			// The keys are 1-based parameter positions returned by montaQueryBaseFinanceiro.
			pstm.setObject(((Integer) param.getKey()).intValue(), param.getValue());
		}

		ResultSet rset = pstm.executeQuery();
		String[] paramsFinanceiro = { "NUFIN" };
		String[] paramsEstoque = { "NUNOTA" };

		int contaLinhas = 0;
		Map columnsTypesByName = RelatoriosGerenciaisUtil.getColumnsTypesByName(rset);
		while (rset.next()) {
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
				if (parametros.temCampoAD_VALOR) {
					incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioEstoqueAdicionalValor, paramsEstoque, true, parametros.chkConsiderarNaturezasEspeciais, ConstantesRelGerFin.fieldsDSVRateio, parametros);
				} else {
					incluiuPeloRateio = adicionaRateioDSVirtual(pstmRateioEstoque, paramsEstoque, true, parametros.chkConsiderarNaturezasEspeciais, ConstantesRelGerFin.fieldsDSVRateio, parametros);
				}
			}
			if (!incluiuPeloRateio && incluiRateioAutom) {
				String chaveRateio = montaChaveRateio((BigDecimal)parametros.dsvFin.get("CODNAT"), (BigDecimal)parametros.dsvFin.get("CODCENCUS"), (BigDecimal)parametros.dsvFin.get("CODPROJ"));
				if (criteriosRateio.containsKey(chaveRateio)) {
					incluiuPeloRateio = adicionaRateioAutomaticoDSVirtual(criteriosRateio, true, parametros.chkConsiderarNaturezasEspeciais, parametros);
				}
			}

			// Se na inclusão pelo rateio incluiuPeloRateio for falso
			// insere no data set sem rateio, e nesse caso devemos tratar o filtro por natureza aqui
			if (!incluiuPeloRateio) {
				BigDecimal codNat = BigDecimalUtil.getValueOrZero((BigDecimal)parametros.dsvFin.get("CODNAT"));
				BigDecimal codCenCus = BigDecimalUtil.getValueOrZero((BigDecimal)parametros.dsvFin.get("CODCENCUS"));
				BigDecimal codProj = BigDecimalUtil.getValueOrZero((BigDecimal)parametros.dsvFin.get("CODPROJ"));
				// Null codes count as zero here, so with a nature filter a row without a nature is
				// kept only if 0 is in the filter.
				if ((!parametros.naturezasFiltradas.isEmpty() && !parametros.naturezasFiltradas.contains(codNat)) || (!parametros.centrosCustoFiltrados.isEmpty() && !parametros.centrosCustoFiltrados.contains(codCenCus))
						|| (!parametros.projetosFiltrados.isEmpty() && !parametros.projetosFiltrados.contains(codProj))) {
					parametros.dsvFin.removeLinhaAtual();
				} else {
					inserirNoDataSetVirtual(parametros.dsvFin, null, false, parametros.chkConsiderarNaturezasEspeciais, parametros);

				}
			}
			contaLinhas++;
		}

		pstm.close();

		// Requisitions and production orders are read only when expenses are included and at least
		// one of the two is checked. Special natures are not considered for these rows.
		if ((parametros.chkRequisicoes || parametros.chkProducao) && parametros.chkDespesas) {
			// Requisições de consumo e ordens de produção para o Data Set
			// Virtual cabeçalho.
			StringBuffer bufQueReq = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queReq.sql");
			Map paramsQueReq = montaQueryRequisicaoProducao(bufQueReq, parametros);

			// Obtém dados das requisições de consumo e ordens de produção.
			boolean incluiuPeloRateio = false;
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
				if (!incluiuPeloRateio) {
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

		// Revenues minus the absolute value of expenses, so the sign of the second total does not
		// matter: 1000 and -300, or 1000 and 300, both give 700.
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
	 * Null codes become zero, so nature 101 with no cost center and project 5 gives "101:0:5". The
	 * key is text, so values with a different scale, such as 101 and 101.0, give different keys.
	 */
	private String montaChaveRateio(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj) {
		return BigDecimalUtil.getValueOrZero(codNat) + ":" + BigDecimalUtil.getValueOrZero(codCenCus) + ":" + BigDecimalUtil.getValueOrZero(codProj);
	}

	private Map<String, Collection<Map<String, Object>>>  montaCacheRateioAutomatico(Parametros parametros) throws Exception {
		// chave será a combinação do conjunto "codigo da natureza, codigo do centro de resultado e codigo do projeto"
		Map<String, Collection<Map<String, Object>>>  cache = new HashMap<>();
		
		StringBuffer bufQueCriRatFin = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queCriterioRateioFin.sql");
		
		PreparedStatement rateiosPstm = jdbcWrapper.getPreparedStatementForSearch(bufQueCriRatFin.toString());
		ResultSet rateioRset = rateiosPstm.executeQuery();
		
		int codCriterio = -1;
		// eOF is shared by both loops: the inner loop advances the cursor, and the outer loop ends
		// when the cursor reaches the end.
		boolean eOF = !rateioRset.next();
		while(!eOF) { // for each criterio
			codCriterio = rateioRset.getInt("CODCRITERIO");
			BigDecimal codNat = rateioRset.getBigDecimal("CRINAT");
			BigDecimal codCCus = rateioRset.getBigDecimal("CRICCUS");
			BigDecimal codProj = rateioRset.getBigDecimal("CRIPROJ");
			String chave = montaChaveRateio(codNat, codCCus, codProj);
			Collection<Map<String, Object>> linhas = new ArrayList<>();
			// Lines of one criterion must come one after another from the query, because a new
			// criterion starts as soon as CODCRITERIO changes. The row already fetched then
			// becomes the header of the next criterion.
			while(codCriterio == rateioRset.getInt("CODCRITERIO")) { // for each linha
				BigDecimal natRat = rateioRset.getBigDecimal("CODNAT");
				BigDecimal ccusRat = rateioRset.getBigDecimal("CODCENCUS");
				BigDecimal projRat = rateioRset.getBigDecimal("CODPROJ");
				// A criterion whose lines are all filtered out still gets its key with an empty
				// list, so containsKey stays true for it.
				if ((parametros.naturezasFiltradas.isEmpty() || parametros.naturezasFiltradas.contains(natRat)) && 
						(parametros.centrosCustoFiltrados.isEmpty() || parametros.centrosCustoFiltrados.contains(ccusRat)) && 
						(parametros.projetosFiltrados.isEmpty() || parametros.projetosFiltrados.contains(projRat))) {
					
					Map<String, Object> linha = new HashMap<>();
					linha.put("PERCRATEIO", rateioRset.getBigDecimal("PERCRATEIO"));
					linha.put("CODCENCUS", ccusRat);
					linha.put("CODNAT", natRat);
					linha.put("CODPROJ", projRat);
					linha.put("NUMCONTRATO", rateioRset.getBigDecimal("NUMCONTRATO"));
					if (parametros.temCampoAD_VALOR) {
						// AD_VALOR is read only when temCampoAD_VALOR is set, so lines otherwise
						// carry no such key.
						linha.put("AD_VALOR", rateioRset.getBigDecimal("AD_VALOR"));
					}
					linhas.add(linha);
				}
				
				eOF = !rateioRset.next();
				if (eOF) { // não tem mais linhas nesse resultset
					break;
				}
			}
			
			// Two criteria with the same nature, cost center and project merge their lines into
			// one list, so the percentages of both apply. The user is warned through the status
			// message.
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

	private boolean isRelatorioNatureza(Parametros parametros) {
		// FILRESFECHDIA counts both as a nature report and as a synthetic one.
		if (!"FILRESFECHDIA".equals(parametros.relatorio) && !"FILRESANANAT".equals(parametros.relatorio)
				&& !"FILRESSINNAT".equals(parametros.relatorio) && !"FILRESSINNATMENSAL".equals(parametros.relatorio)) {
			return false;
		}
		return true;
	}

	private boolean isRelatorioCentroResultado(Parametros parametros) {
		if (!"FILRESANACCUS".equals(parametros.relatorio) && !"FILRESSINCCUS".equals(parametros.relatorio)
				&& !"FILRESSINCCUSMENSAL".equals(parametros.relatorio)) {
			return false;
		}
		return true;
	}

	private boolean isRelatorioSintetico(Parametros parametros) {
		if (!"FILRESFECHDIA".equals(parametros.relatorio) && !"FILRESSINNAT".equals(parametros.relatorio)
				&& !"FILRESSINCCUS".equals(parametros.relatorio) && !"FILRESSINPRJ".equals(parametros.relatorio)) {
			return false;
		}
		return true;
	}

	private boolean isRelatorioSinteticoMensal(Parametros parametros) {
		if (!"FILRESSINNATMENSAL".equals(parametros.relatorio) && !"FILRESSINCCUSMENSAL".equals(parametros.relatorio)
				&& !"FILRESSINPRJMENSAL".equals(parametros.relatorio)) {
			return false;
		}
		return true;
	}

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
		// Modes 0 and 1 sort the same way, and mode 2 uses the project as the secondary key. Any
		// other value leaves both keys empty.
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
				// Any report that is neither a nature nor a cost center report falls back to the
				// project.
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
}
