/*
 * Helper routines for a financial management report, built around a DataSetVirtual of rows and a
 * Parametros object holding the filters, masks and chosen options. They sort rows by the principal
 * code (nature, results centre or project) and a regime date, then merge rows that share the same
 * codes. The monthly variant also spreads revenue and expense into per-month REC/DESP/VLR columns
 * within a window of at most twelve months. Other routines collect filter codes from XML and climb
 * hierarchical codes up to the report's grouping level. Merging compares each row only with the
 * row before it, so rows must be ordered first.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.modelcore.util.MGEUtils;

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
	 * When true, the sort routine prints its elapsed time to standard output; nothing else in the
	 * class reads it.
	 */
	private boolean IMPRIMIR_INFO_DEBUG = false;

	/**
	 * Ordena a consulta principal de acordo com os filtros passados.
	 * 
	 * @param parametros
	 */
	private void ordenaRelatorio(Parametros parametros) {
		// Holds the start time first and is then overwritten with the elapsed milliseconds.
		long orderTime = System.currentTimeMillis();
		if (isRelatorioNatureza(parametros)) {
			// Regime 0 orders by negotiation date, 1 by due date and 2 by settlement date; any
			// other regime value leaves the order untouched.
			if (parametros.regime == 0)
				parametros.dsvFin.orderBy("CODNAT", "DTNEG");
			else if (parametros.regime == 1)
				parametros.dsvFin.orderBy("CODNAT", "DTVENC");
			else if (parametros.regime == 2)
				parametros.dsvFin.orderBy("CODNAT", "DHBAIXA");
		} else if (isRelatorioCentroResultado(parametros)) {
			if (parametros.regime == 0)
				parametros.dsvFin.orderBy("CODCENCUS", "DTNEG");
			else if (parametros.regime == 1)
				parametros.dsvFin.orderBy("CODCENCUS", "DTVENC");
			else if (parametros.regime == 2)
				parametros.dsvFin.orderBy("CODCENCUS", "DHBAIXA");
		} else {
			if (parametros.regime == 0)
				parametros.dsvFin.orderBy("CODPROJ", "DTNEG");
			else if (parametros.regime == 1)
				parametros.dsvFin.orderBy("CODPROJ", "DTVENC");
			else if (parametros.regime == 2)
				parametros.dsvFin.orderBy("CODPROJ", "DHBAIXA");
		}
		orderTime = System.currentTimeMillis() - orderTime;
		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("TEMPO PARA A ORDENAÇÃO: " + orderTime + " ms.");
		}
	}

	/**
	 * @param dsv
	 */
	private void agrupaValoresPorPrincipal(DataSetVirtual dsv, Parametros parametros) {
		// Merging only looks at the row just before the current one, so rows with equal keys must
		// already be adjacent.
		ordenaParaAgrupar(parametros);
		dsv.inicio();
		// Starting keys of -999 make the first row take the else branch and become the first
		// group, unless its codes equal -999.
		BigDecimal principal = BigDecimal.valueOf(-999L);
		BigDecimal secundario = BigDecimal.valueOf(-999L);
		String principalLabel = "";
		String secundarioLabel = "";
		// With interno 0, both labels name the principal column, so rows merge by that code alone.
		// With 1 or 2, a second code column is added to the key. Any other value leaves both
		// labels empty.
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
		default:
			break;
		}

		int indexAtual = -1;
		while (dsv.proximo()) {
			indexAtual = dsv.getIndexLinhaAtual();
			// Each comparison checks both keys, so a change in either the principal or the
			// secondary code starts a new group.
			if (principal.equals(dsv.get(principalLabel)) && secundario.equals(dsv.get(secundarioLabel))) {
				// The four amounts of the current row are added into the row before it. The
				// current row is then removed, so a run of equal keys ends up as one row carrying
				// the totals.
				dsv.abrirParaAtualizar(indexAtual - 1);
				dsv.set("RECEITA", (((BigDecimal) dsv.get("RECEITA")).add(((BigDecimal) dsv.get("RECEITA", indexAtual - 1)))), indexAtual - 1);
				dsv.set("DESPESA", (((BigDecimal) dsv.get("DESPESA")).add(((BigDecimal) dsv.get("DESPESA", indexAtual - 1)))), indexAtual - 1);
				dsv.set("VLRLIQUIDO", (((BigDecimal) dsv.get("VLRLIQUIDO")).add(((BigDecimal) dsv.get("VLRLIQUIDO", indexAtual - 1)))), indexAtual - 1);
				dsv.set("VLRDESDOB", (((BigDecimal) dsv.get("VLRDESDOB")).add(((BigDecimal) dsv.get("VLRDESDOB", indexAtual - 1)))), indexAtual - 1);
				dsv.atualizar(indexAtual - 1);
				dsv.removeLinhaAtual();
			} else {
				principal = (BigDecimal) dsv.get(principalLabel);
				secundario = (BigDecimal) dsv.get(secundarioLabel);
			}
		}
	}

	/**
	 * @param filterElement
	 * @param fieldName
	 */
	private Collection getCodigosFiltrados(final Element filterElement, final String fieldName) {
		// A set is used, so a code repeated in the XML is kept once. A null element gives an empty
		// set.
		final Collection codsFiltrados = new HashSet();
		if (filterElement == null)
			return codsFiltrados;
		// Every child with the given name must carry a numeric content; XMLUtils' required-content
		// read decides what happens when one does not.
		final List cods = filterElement.getChildren(fieldName);
		final Iterator iterator = cods.iterator();
		while (iterator.hasNext()) {
			final Element cod = (Element) iterator.next();
			codsFiltrados.add(XMLUtils.getRequiredContentAsBigDecimal(cod));
		}
		return codsFiltrados;
	}

	/**
	 * @param dataAtual
	 * @param dataInicial
	 * @return
	 */
	private int getIndexMes(final Timestamp dataAtual, final Timestamp dataInicial) {
		// A missing date counts as month 1.
		if (dataAtual == null || dataInicial == null) {
			return 1;
		}
		final Calendar dtIni = new GregorianCalendar();
		dtIni.setTimeInMillis(dataInicial.getTime());
		final Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dataAtual.getTime());
		int mesIndex = 1;
		// Only the month field is compared, so the year is ignored. For example, a start of 15/11
		// and a row dated 03/01 give 1 → Dec 2 → Jan 3.
		while (dtIni.get(Calendar.MONTH) != cal.get(Calendar.MONTH)) {
			dtIni.add(Calendar.MONTH, 1);
			mesIndex++;
		}
		return mesIndex;
	}

	/**
	 * @param dhInicial
	 * @param dhFinal
	 * @return
	 */
	private Map getIntervalosMeses(final Timestamp dhInicial, final Timestamp dhFinal) {
		final Map result = new LinkedHashMap();
		final Calendar calIni = Calendar.getInstance();
		calIni.setTimeInMillis(dhInicial.getTime());
		// Both ends are moved to day 1 of their month, so the loop counts whole months
		// inclusively.
		calIni.set(Calendar.DAY_OF_MONTH, calIni.getActualMinimum(Calendar.DAY_OF_MONTH));
		final Calendar calFim = Calendar.getInstance();
		calFim.setTimeInMillis(dhFinal.getTime());
		// The minimum day is taken from calIni, which is 1 for any month.
		calFim.set(Calendar.DAY_OF_MONTH, calIni.getActualMinimum(Calendar.DAY_OF_MONTH));
		final SimpleDateFormat dtFormat = new SimpleDateFormat("MM/yyyy");
		int indexMes = 1;
		while (!calIni.after(calFim)) {
			final String mes = dtFormat.format(calIni.getTime());
			// Keys are two-digit positions ("01", "02", ...) and values are "MM/yyyy" labels, kept
			// in insertion order. For example, 20/10 to 05/12 gives 01→10/…, 02→11/…, 03→12/….
			result.put(StringUtils.stringZero(String.valueOf(indexMes), 2), mes);
			calIni.add(Calendar.MONTH, 1);
			indexMes++;
		}
		return result;
	}

	/**
	 * Limita o período do agrupamento mensal a no máximo 12 meses.
	 * 
	 * @param dtIni
	 * @param dtFim
	 * @return
	 */
	private Timestamp ajustaDataFinalAgrupamentoMensal(final Timestamp dtIni, final Timestamp dtFim) {
		if (dtIni == null || dtFim == null) {
			return dtFim;
		}
		// The month difference comes from TimeUtils. The result is only shortened when it reaches
		// 12 or more.
		final int intervalo = (int) TimeUtils.getDifferenceInMonths(dtIni, dtFim);
		if (intervalo >= 12) {
			// The end date is moved back by (12 − intervalo) − 1 months and set to the end of that
			// month. For example, intervalo 14 moves it back 3 months.
			return new Timestamp(TimeUtils.getMonthEnd(TimeUtils.add(dtFim.getTime(), (12 - intervalo) - 1, Calendar.MONTH)));
		} else
			return dtFim;
	}

	/**
	 * Agrupa os valores do DSV, colocando os valores dos meses de acordo com a
	 * data, criando todos os campos passados.
	 * 
	 * @param dsv
	 */
	private void agrupaValoresPorPrincipalMensal(DataSetVirtual dsv, Parametros parametros) {
		Timestamp dtAgrupamentoIni = null;
		Timestamp dtAgrupamentoFim = null;
		String data = null;

		// dataAgrupamento picks the date column and its filter range: 0 negotiation, 1 movement, 2
		// due date, and any other value settlement.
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
			dtAgrupamentoIni = parametros.dhBaixaIni;
			dtAgrupamentoFim = ajustaDataFinalAgrupamentoMensal(parametros.dhBaixaIni, parametros.dhBaixaFim);
			data = "DHBAIXA";
			break;
		}

		// Without both window ends, the month map is empty. Every REC/DESP/VLR column 01–12 is
		// then cleared in the last pass.
		final Map mesesAgrupa = (dtAgrupamentoIni != null && dtAgrupamentoFim != null) ? getIntervalosMeses(dtAgrupamentoIni, dtAgrupamentoFim) : new HashMap();
		if (dtAgrupamentoIni != null && dtAgrupamentoFim != null)
			dsv.addParametro("INTERVALO_MESES", mesesAgrupa);
		else
			dsv.addParametro("INTERVALO_MESES", new HashMap());

		// Collects the names of monthly columns that must end up as zero instead of null. Only
		// months inside the window are added, and only when a row is merged into a previous one.
		final Collection params = new HashSet();
		dsv.inicio();
		String principal = "";
		int indexAtual = -1;
		// Holds every month index seen, even outside the window map. The VLR pass computes values
		// for exactly these months.
		final Collection meses = new HashSet();
		while (dsv.proximo()) {
			indexAtual = dsv.getIndexLinhaAtual();
			// Every row is checked against the window. Rows outside it are dropped before any of
			// their amounts are added; a row with no date is kept.
			if (principal.equals(dsv.get("PRINCIPAL"))) {
				final Timestamp tData = (Timestamp) dsv.get(data);
				if (tData != null && ((dtAgrupamentoIni != null && tData.before(dtAgrupamentoIni)) || (dtAgrupamentoFim != null && tData.after(dtAgrupamentoFim)))) {
					dsv.removeLinhaAtual();
					continue;
				}
				dsv.abrirParaAtualizar(indexAtual - 1);
				dsv.set("RECEITA", (((BigDecimal) dsv.get("RECEITA")).add(((BigDecimal) dsv.get("RECEITA", indexAtual - 1)))), indexAtual - 1);
				dsv.set("DESPESA", (((BigDecimal) dsv.get("DESPESA")).add(((BigDecimal) dsv.get("DESPESA", indexAtual - 1)))), indexAtual - 1);
				dsv.set("VLRLIQUIDO", (((BigDecimal) dsv.get("VLRLIQUIDO")).add(((BigDecimal) dsv.get("VLRLIQUIDO", indexAtual - 1)))), indexAtual - 1);
				dsv.set("VLRDESDOB", (((BigDecimal) dsv.get("VLRDESDOB")).add(((BigDecimal) dsv.get("VLRDESDOB", indexAtual - 1)))), indexAtual - 1);
				// Rows are compared on the PRINCIPAL text, so the sort order must keep equal
				// PRINCIPAL values together.
				final int mes = getIndexMes(tData, dtAgrupamentoIni);

				meses.add(new Integer(mes));
				final String mesStr = StringUtils.stringZero(String.valueOf(mes), 2);
				final String vlrStr = "VLR" + mesStr;
				final String recStr = "REC" + mesStr;
				final String despStr = "DESP" + mesStr;

				// Only month keys present in the window map are queued for zero-filling.
				if (mesesAgrupa.containsKey(mesStr)) {
					params.add(vlrStr);
					params.add(recStr);
					params.add(despStr);
				}
				// If the previous row has no value for this month yet, it takes the current row's
				// RECnn, or its RECEITA when that is null. Otherwise the two are added. For
				// example, REC03 = 100 on the kept row and RECEITA = 30 here gives REC03 = 130.
				// DESPnn below follows the same rule.
				if (dsv.get(recStr, indexAtual - 1) == null)
					dsv.set(recStr, (dsv.get(recStr) == null ? dsv.get("RECEITA") : dsv.get(recStr)), indexAtual - 1);
				else
					dsv.set(recStr,
							(dsv.get(recStr) == null ? (((BigDecimal) dsv.get("RECEITA")).add(((BigDecimal) dsv.get(recStr, indexAtual - 1))))
									: (((BigDecimal) dsv.get(recStr)).add(((BigDecimal) dsv.get(recStr, indexAtual - 1))))),
							indexAtual - 1);
				if (dsv.get(despStr, indexAtual - 1) == null)
					dsv.set(despStr, (dsv.get(despStr) == null ? dsv.get("DESPESA") : dsv.get(despStr)), indexAtual - 1);
				else
					dsv.set(despStr,
							(dsv.get(despStr) == null ? (((BigDecimal) dsv.get("DESPESA")).add(((BigDecimal) dsv.get(despStr, indexAtual - 1))))
									: (((BigDecimal) dsv.get(despStr)).add(((BigDecimal) dsv.get(despStr, indexAtual - 1))))),
							indexAtual - 1);
				// The merged amounts are saved on the previous row before the current row is
				// deleted. The next loop step then compares against that merged row.
				dsv.atualizar(indexAtual - 1);
				dsv.removeLinhaAtual();
			} else {
				final Timestamp tData = (Timestamp) dsv.get(data);
				if (tData != null && ((dtAgrupamentoIni != null && tData.before(dtAgrupamentoIni)) || (dtAgrupamentoFim != null && tData.after(dtAgrupamentoFim)))) {
					dsv.removeLinhaAtual();
					continue;
				}
				// The first row of a group seeds its own month columns from RECEITA and DESPESA,
				// so later merges can add into them.
				final int mes = getIndexMes(tData, dtAgrupamentoIni);
				final String mesStr = StringUtils.stringZero(String.valueOf(mes), 2);
				meses.add(new Integer(mes));
				final String recStr = "REC" + mesStr;
				final String despStr = "DESP" + mesStr;

				dsv.abrirParaAtualizar();
				dsv.set(recStr, dsv.get("RECEITA"));
				dsv.set(despStr, dsv.get("DESPESA"));
				dsv.atualizar();

				// This row becomes the group leader that following rows with the same PRINCIPAL
				// are merged into.
				principal = (String) dsv.get("PRINCIPAL");
			}
		}

		dsv.inicio();

		// VLRnn is computed as RECnn − DESPnn, with a null side counted as zero. For example,
		// REC02 = 500 and DESP02 null give VLR02 = 500.
		while (dsv.proximo()) {
			final Iterator ite = meses.iterator();
			while (ite.hasNext()) {
				final int i = ((Integer) ite.next()).intValue();
				final String iStr = StringUtils.stringZero(String.valueOf(i), 2);
				final String recStr = "REC" + iStr;
				final String despStr = "DESP" + iStr;
				final String vlrStr = "VLR" + iStr;
				final BigDecimal receita = dsv.get(recStr) == null ? BigDecimal.valueOf(0L) : ((BigDecimal) dsv.get(recStr));
				final BigDecimal despesa = dsv.get(despStr) == null ? BigDecimal.valueOf(0L) : ((BigDecimal) dsv.get(despStr));
				dsv.set(vlrStr, (receita.subtract(despesa)));
			}
			dsv.atualizar();
		}

		// Months 01–12 not in the window map are cleared to null. The queued column names are then
		// filled with zero where still empty. The queued names come only from window months, so
		// these two steps never touch the same column.
		dsv.inicio();
		while (dsv.proximo()) {
			for (int i = 1; i <= 12; i++) {
				final String iStr = StringUtils.stringZero(String.valueOf(i), 2);
				final String recStr = "REC" + iStr;
				final String despStr = "DESP" + iStr;
				final String vlrStr = "VLR" + iStr;
				if (!mesesAgrupa.containsKey(iStr)) {
					dsv.set(recStr, null);
					dsv.set(despStr, null);
					dsv.set(vlrStr, null);
				}
			}

			final Iterator iterator = params.iterator();
			while (iterator.hasNext()) {
				final String param = (String) iterator.next();
				if (dsv.get(param) == null) {
					dsv.set(param, BigDecimalUtil.valueOf(0L));
				}
			}
			dsv.atualizar();
		}
	}

	/**
	 * Método responsável por pegar o código principal de acordo com o grau,
	 * determinado em codNatAtual, até chegar ao grau de agrupamento do
	 * relatório passado em grauRelatorio.
	 * 
	 * @param codNatAtual
	 * @param grauAtual
	 * @param grauRelatorio
	 * @return BigDecimal - código no grau de agrupamento do relatório
	 * @throws IllegalArgumentException
	 *             - Caso o grau atual seja menor ou igual ao grau do relatório
	 */
	private BigDecimal getCod(BigDecimal codNatAtual, final int grauAtual, final int grauRelatorio, Parametros parametros) {
		// A grade equal to or above the current one is refused, because there would be no level to
		// climb.
		if (grauAtual <= grauRelatorio)
			throw new IllegalArgumentException("O grau a ser substituído deve ser maior que o grau de agrupamento do relatório");
		BigDecimal cod = null;
		BigDecimal codNatAntigo = codNatAtual;
		// Takes one step per grade difference, feeding each result into the next call. For
		// example, grade 4 down to grade 2 calls getNivelAnterior twice.
		int voltar = grauAtual - grauRelatorio;
		while (voltar > 0) {
			if (isRelatorioNatureza(parametros)) {
				// The mask matches the report type: nature, results centre or project. A
				// difference of zero cannot happen here because of the check above, so the result
				// is never the initial null.
				cod = MGEUtils.getNivelAnterior(parametros.maskNAT, codNatAntigo);
				codNatAntigo = cod;
			} else if (isRelatorioCentroResultado(parametros)) {
				cod = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNatAntigo);
				codNatAntigo = cod;
			} else {
				cod = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNatAntigo);
				codNatAntigo = cod;
			}
			voltar--;
		}
		return cod;
	}

	/**
	 * @param codNatAtual
	 * @param grauAtual
	 * @param grauRelatorio
	 * @param parametros
	 * @return
	 * @throws IllegalArgumentException
	 */
	private BigDecimal getCodComInterno(BigDecimal codNatAtual, final int grauAtual, final int grauRelatorio, Parametros parametros) {
		if (grauAtual <= grauRelatorio)
			throw new IllegalArgumentException("O grau a ser substituído deve ser maior que o grau de agrupamento do relatório");
		BigDecimal cod = null;
		BigDecimal codNatAntigo = codNatAtual;
		int voltar = grauAtual - grauRelatorio;
		// The mask follows the same column choice as the grouping keys. With interno 0 it is the
		// report's own code. With 1 or 2 it is the secondary column paired with that report type
		// (for nature: 1 results centre, 2 project).
		while (voltar > 0) {
			if (isRelatorioNatureza(parametros)) {
				// Any interno value other than 0 or 1 falls into the last branch for each report
				// type.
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
			voltar--;
		}
		return cod;
	}

}
