package br.com.meldaria.mgefin.model.utils;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class RelatorioGerencialFinanceiroHelper {

	/**
	 * Only turns on the printing of the sort time.
	 */
	private boolean IMPRIMIR_INFO_DEBUG = false;

	/**
	 * Orders by the code of the report type, then by the date of the regime: 0 is DTNEG, 1 is
	 * DTVENC and 2 is DHBAIXA. Any other regime leaves the order unchanged.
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
		ordenaParaAgrupar(parametros);
		dsv.inicio();

		// Variáveis auxiliares
		BigDecimal principal = BigDecimal.valueOf(-999L);
		BigDecimal secundario = BigDecimal.valueOf(-999L);

		// Codigos das colunas a serem analisadas de acordo com o parâmetro
		// interno.
		String principalLabel = "";
		String secundarioLabel = "";

		// With interno 0 both labels are the same column, so rows merge on the principal code
		// alone. Values other than 0, 1 or 2 leave both labels empty.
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

		// Each row whose principal and secondary codes equal those of the row before is added into
		// that previous row and then removed, so only one row per pair is left. This only merges
		// neighbours, so it relies on the sort done by ordenaParaAgrupar above.
		int indexAtual = -1;
		while (dsv.proximo()) {
			indexAtual = dsv.getIndexLinhaAtual();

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
		// The set drops duplicate codes. A null filter gives an empty set.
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
	 * Counts months forward from dataInicial until the month of the year matches, ignoring the
	 * year, so the result is always 1 to 12. For example, a November start and a February date
	 * give 4, and a March start and a January date give 11. A null date gives 1.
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
	 * Caps the range at twelve months, because the report only has the REC, DESP and VLR columns
	 * 01 to 12. For example, an interval of 14 moves the end back 3 months, to the end of that
	 * month.
	 */
	private Timestamp ajustaDataFinalAgrupamentoMensal(Timestamp dtIni, Timestamp dtFim) {
		int intervalo = (int) TimeUtils.getDifferenceInMonths(dtIni, dtFim);
		if (intervalo >= 12) {
			return new Timestamp(TimeUtils.getMonthEnd(TimeUtils.add(dtFim.getTime(), (12 - intervalo) - 1, Calendar.MONTH)));
		}
		return dtFim;
	}

	/**
	 * Merges consecutive rows with the same PRINCIPAL into the first row of the run. RECEITA and
	 * DESPESA are also split into the monthly RECmm and DESPmm columns, using the month of the
	 * date column chosen by dataAgrupamento.
	 */
	private void agrupaValoresPorPrincipalMensal(DataSetVirtual dsv, Parametros parametros) {
		Timestamp dtAgrupamentoIni = null, dtAgrupamentoFim = null;
		String data = null;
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
		// Any dataAgrupamento other than 0, 1 or 2 groups by DHBAIXA.
		default:
			// Caixa
			dtAgrupamentoIni = parametros.dhBaixaIni;
			dtAgrupamentoFim = ajustaDataFinalAgrupamentoMensal(parametros.dhBaixaIni, parametros.dhBaixaFim);
			data = "DHBAIXA";
			break;
		}

		Map mesesAgrupa = getIntervalosMeses(dtAgrupamentoIni, dtAgrupamentoFim);

		/**
		 * Se a agrupamento mensal, então este parâmetro deve conter o intervalo de meses
		 */
		if ((dtAgrupamentoIni != null) && (dtAgrupamentoFim != null)) {
			dsv.addParametro("INTERVALO_MESES", mesesAgrupa);
		} else {
			dsv.addParametro("INTERVALO_MESES", new HashMap());
		}

		Collection params = new HashSet();

		dsv.inicio();

		String principal = "";

		int indexAtual = -1;

		Collection meses = new HashSet();

		while (dsv.proximo()) {
			indexAtual = dsv.getIndexLinhaAtual();

			// A row whose date falls outside the grouping range is dropped before it is merged. A
			// row with a null date is still merged.
			if (principal.equals(dsv.get("PRINCIPAL"))) {
				Timestamp tData = (Timestamp) dsv.get(data);
				if ((tData != null) && (tData.before(dtAgrupamentoIni) || tData.after(dtAgrupamentoFim))) {
					dsv.removeLinhaAtual();
					continue;
				}
				dsv.abrirParaAtualizar(indexAtual - 1);
				dsv.set("RECEITA", ((BigDecimal) dsv.get("RECEITA")).add((BigDecimal) dsv.get("RECEITA", indexAtual - 1)), indexAtual - 1);
				dsv.set("DESPESA", ((BigDecimal) dsv.get("DESPESA")).add((BigDecimal) dsv.get("DESPESA", indexAtual - 1)), indexAtual - 1);
				dsv.set("VLRLIQUIDO", ((BigDecimal) dsv.get("VLRLIQUIDO")).add((BigDecimal) dsv.get("VLRLIQUIDO", indexAtual - 1)),
						indexAtual - 1);
				dsv.set("VLRDESDOB", ((BigDecimal) dsv.get("VLRDESDOB")).add((BigDecimal) dsv.get("VLRDESDOB", indexAtual - 1)), indexAtual - 1);

				// The month index here must use the same start date as getIntervalosMeses, so that
				// mesStr matches the keys of mesesAgrupa.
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

				// If the group row has no value yet for this month, it takes the current row's
				// value. Otherwise the two are added. RECEITA is used when the current row has no
				// monthly value.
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
				int mes = getIndexMes((Timestamp) dsv.get(data), dtAgrupamentoIni);
				String mesStr = StringUtils.stringZero(String.valueOf(mes), 2);

				meses.add(new Integer(mes));

				String recStr = "REC" + mesStr;
				String despStr = "DESP" + mesStr;

				// The first row of a run seeds its own monthly columns, so the rows merged into it
				// later have a value to add to.
				dsv.abrirParaAtualizar();
				dsv.set(recStr, dsv.get("RECEITA"));
				dsv.set(despStr, dsv.get("DESPESA"));
				dsv.atualizar();

				principal = (String) dsv.get("PRINCIPAL");
			}
		}

		// VLRmm is computed for every month seen, with a missing REC or DESP counted as zero. For
		// example, REC 100 and DESP 30 give VLR 70.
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

		dsv.inicio();
		while (dsv.proximo()) {
			// Runs over all twelve columns, not only the months seen, so that columns outside the
			// requested range are cleared even when they come from the database.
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
	 * Climbs grauAtual - grauRelatorio levels up the mask of the report type. For example, grade 4
	 * on a grade-2 report goes up two levels. The grade must be above the report grade, or an
	 * IllegalArgumentException is registered and thrown.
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
	 * Same climb as getCod, but the mask is the one for the secondary column picked by interno,
	 * matching the labels used in agrupaValoresPorPrincipal.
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

}
