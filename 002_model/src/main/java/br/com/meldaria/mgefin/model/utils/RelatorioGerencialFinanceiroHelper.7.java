/*
 * Post-processes the rows of a financial report held in parametros.dsvFin: groups values, tags
 * each row with a pilot code built from its nature, cost center or project code, works out
 * percentage shares and fills detail columns. agrupaRelatoriosSinteticos picks the path by report
 * type, running generation, ordering and the GRAU fix in that order. The methods share the
 * dataset's cursor, so each pass rewinds with inicio() before looping over proximo(). Parametros
 * supplies interno (which detail the rows carry), grau, grau2 and the code masks that the passes
 * read.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.modelcore.util.MGEUtils;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds no report state besides the debug flag; every pass works on the DataSetVirtual and
 * Parametros it is handed.
 */
public class RelatorioGerencialFinanceiroHelper {

	/**
	 * When true, each stage prints its elapsed milliseconds to standard output; timings are
	 * measured either way.
	 */
	private boolean IMPRIMIR_INFO_DEBUG = false;

	/**
	 * Exclusive bounds of the band that arredondaParaZero turns into zero: 0.0005 falls inside,
	 * 0.0010 itself stays as is.
	 */
	private static final BigDecimal tendeAZeroMais = BigDecimalUtil.valueOf(0.0010);
	private static final BigDecimal tendeAZeroMenos = BigDecimalUtil.valueOf(-0.0010);

	/**
	 * RESULTADO_POR value used when interno is 2.
	 */
	private static final BigDecimal BigDecimal_TWO = BigDecimal.valueOf(2);

	/**
	 * For each row, writes PILOTO, the masked code that later passes group on. With interno 0 the
	 * pilot is the level above the row's code under the report's mask; with 1 or 2 it is the row's
	 * own code. The dimension follows the report type, and getMask gets 0, 1 or 2 to match nature,
	 * cost center or project. Any other interno leaves PILOTO as an empty string.
	 */
	private void adicionaCampoPilotoRelSintético(DataSetVirtual dsv, Parametros parametros) {
		String mask;
		dsv.inicio();
		while (dsv.proximo()) {
			mask = "";

			switch (parametros.interno) {
				case 0:

					if (isRelatorioNatureza(parametros)) {

						BigDecimal codPiloto = MGEUtils.getNivelAnterior(parametros.maskNAT, (BigDecimal) dsv.get("CODNAT"));
						// A zero parent with a nonzero code means the code is already top level,
						// so it becomes its own pilot instead of grouping under zero.
						if (codPiloto.compareTo(BigDecimal.ZERO) == 0 && codPiloto.compareTo(
							(BigDecimal) dsv.get("CODNAT")) != 0) {
							codPiloto = (BigDecimal) dsv.get("CODNAT");
						}
						mask = getMask(codPiloto, 0, parametros);

					} else if (isRelatorioCentroResultado(parametros)) {

						BigDecimal codPiloto = MGEUtils.getNivelAnterior(parametros.maskCCUS, (BigDecimal) dsv.get(
							"CODCENCUS"));
						// Same top-level rule as for natures.
						if (codPiloto.compareTo(BigDecimal.ZERO) == 0 && codPiloto.compareTo(
							(BigDecimal) dsv.get("CODCENCUS")) != 0) {
							codPiloto = (BigDecimal) dsv.get("CODCENCUS");
						}
						mask = getMask(codPiloto, 1, parametros);

					} else {

						BigDecimal codPiloto = MGEUtils.getNivelAnterior(parametros.maskPROJ, (BigDecimal) dsv.get("CODPROJ"));
						if (codPiloto.compareTo(BigDecimal.ZERO) == 0 && codPiloto.compareTo(
							(BigDecimal) dsv.get("CODPROJ")) != 0) {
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
						mask = getMask((BigDecimal) dsv.get("CODPROJ"), 2, parametros);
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

	/**
	 * Applied to totals before they serve as divisors, so a total of 0.0004 counts as zero and
	 * gives a zero percentage instead of an inflated one.
	 */
	private BigDecimal arredondaParaZero(BigDecimal numeroTendendoAZero) {
		if (tendeAZeroMais.compareTo(numeroTendendoAZero) == 1 && tendeAZeroMenos.compareTo(numeroTendendoAZero) == -1) {
			numeroTendendoAZero = BigDecimalUtil.ZERO_VALUE;
		}
		return numeroTendendoAZero;
	}

	/**
	 * Finds the deepest grau, counting down from 4, for which sinteticaGrau returns a value,
	 * discounts trailing zero groups and returns the level above. It needs sinteticaGrau to return
	 * non-null for some grau at or below 4.
	 */
	private String getPai(String mask) {
		int grau = 4;

		while (sinteticaGrau(mask, grau) == null) {
			grau--;
		}

		// Trailing zero groups are not a real level: a deepest grau of 3 with two zero groups at
		// the end leaves an effective grau of 1, and the top-level form is returned.
		grau = grau - qtdGrausInvalidos(mask);

		// There is no level above the first, so the first-level form stands as the parent.
		if (grau <= 1) {
			return sinteticaGrau(mask, 1);
		} else {
			String grauPai = sinteticaGrau(mask, grau - 1);
			int len = grauPai.length();

			// Trailing groups of zeros are stripped from the parent, so "1.00" becomes "1" and "10" stays.
			for (int i = grauPai.length() - 1; i >= 0; i--) {
				char current = grauPai.charAt(i);
				if (current == '.') {
					len = i;
				} else if (current != '0') {
					break;
				}
			}

			grauPai = grauPai.substring(0, len);

			return grauPai;
		}

	}

	/**
	 * Counts trailing dot-separated groups whose integer value is zero: "1.02.00" gives 1,
	 * "1.00.00" gives 2, "0.00" gives 2. Each group must parse as an int, or NumberFormatException
	 * is thrown.
	 */
	private int qtdGrausInvalidos(String mask) {
		String[] listaMask = mask.split("\\.");
		int grausInvalidos = 0;

		for (int i = listaMask.length - 1; i >= 0; i--) {
			int valorGrau = Integer.parseInt(listaMask[i]);
			if (valorGrau != 0) {
				break;
			} else {
				grausInvalidos++;
			}
		}
		return grausInvalidos;
	}

	/**
	 * Two passes: the first sums receipts and expenses and the net (RECEITA minus DESPESA) per
	 * pilot and per parent pilot; the second writes each row's net and its share of its pilot
	 * total, its parent total and the overall receipt and expense totals.
	 */
	private void calculaCamposPercentuais(DataSetVirtual dsv, Parametros parametros) {
		BigDecimal totalRec = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totalDesp = BigDecimalUtil.ZERO_VALUE;

		BigDecimal totalNat = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totalNatPai = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totalRecDesp;

		// Raw maps keyed by pilot mask string, holding BigDecimal nets.
		Map somaPorPiloto = new HashMap();
		Map somaPaiPorPiloto = new HashMap();

		dsv.inicio();

		String piloto = "";
		String pilotoPai = "";

		while (dsv.proximo()) {
			totalRec = totalRec.add((BigDecimal) dsv.get("RECEITA"));
			totalDesp = totalDesp.add((BigDecimal) dsv.get("DESPESA"));

			// Consecutive rows with one pilot build up in totalNat. When the pilot changes, the
			// run is stored plus any earlier run of that pilot, so scattered rows still sum: A 10,
			// A 5, B 3, A 2 leaves A at 17 and B at 3.
			if (piloto.equals(dsv.get("PILOTO"))) {
				BigDecimal recDesp = ((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA"));
				totalNat = totalNat.add(recDesp);
			} else {

				//adição da variavel total na inicialiazação do calculo
				if (!piloto.equals("")) {
					// An empty piloto means no run is open yet, which is only the state before the
					// first row.
					BigDecimal temp = (BigDecimal) somaPorPiloto.get(piloto);
					if (temp != null) {
						totalNat = totalNat.add(temp);
					}
					somaPorPiloto.put(piloto, totalNat);
				}

				piloto = (String) dsv.get("PILOTO");
				totalNat = ((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA"));

			}


			// Same run logic keyed by the parent from getPai, giving each parent group's net for
			// PERNATPARCIAL.
			if (pilotoPai.equals(getPai((String) dsv.get("PILOTO")))) {
				BigDecimal recDesp = ((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA"));
				totalNatPai = totalNatPai.add(recDesp);
			} else {


				//adição da variavel total na inicialiazação do calculo
				if (!pilotoPai.equals("")) {
					BigDecimal temp = (BigDecimal) somaPaiPorPiloto.get(pilotoPai);
					if (temp != null) {
						totalNatPai = totalNatPai.add(temp);
					}
					somaPaiPorPiloto.put(pilotoPai, totalNatPai);
				}

				pilotoPai = getPai((String) dsv.get("PILOTO"));
				totalNatPai = ((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA"));

			}


		} //caso a quebra não ocorra


		// Flushes the last open runs, which the loop never closes because no change of pilot
		// follows them.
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


		//arredonda totais
		totalRec = arredondaParaZero(totalRec);
		totalDesp = arredondaParaZero(totalDesp);

		// Overall net, the base for top-level rows and for grau 1 reports.
		totalRecDesp = arredondaParaZero(totalRec.subtract(totalDesp));

		dsv.inicio();
		while (dsv.proximo()) {
			String pai = getPai((String) dsv.get("PILOTO"));
			BigDecimal recDesp = ((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA"));

			// Rows whose parent is "0", and all rows at grau 1, measure both shares against the
			// overall net.
			if (parametros.grau == 1 || "0".equals(pai)) {
				totalNatPai = totalRecDesp;
				totalNat = totalNatPai;
			} else {
				totalNatPai = ((BigDecimal) somaPaiPorPiloto.get(getPai((String) dsv.get("PILOTO"))));
			}

			// With interno 0, a top-level row keeps the overall net as its PERNATUREZA base.
			// Otherwise the base is its own pilot's total, rounded toward zero, while the parent
			// total from the map is used unrounded.
			if (parametros.grau == 1 || (parametros.interno == 0 && "0".equals(pai))) {

			} else {
				totalNat = ((BigDecimal) somaPorPiloto.get(dsv.get("PILOTO")));
				totalNat = arredondaParaZero(totalNat);

			}

			dsv.abrirParaAtualizar();
			dsv.set("RECDESP_VALOR", recDesp);

			// Each share is recDesp divided by its base to 5 decimals, half up, times 100: 250
			// over 1000 gives 0.25000, stored as 25.00000. A zero base gives zero instead of
			// dividing.
			dsv.set("PERNATUREZA", (totalNat.doubleValue() == 0 ? BigDecimalUtil.ZERO_VALUE
				: recDesp.divide(totalNat, 5, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100))));
			dsv.set("PERNATPARCIAL", (totalNatPai.doubleValue() == 0 ? BigDecimalUtil.ZERO_VALUE
				: recDesp.divide(totalNatPai, 5, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100))));
			// PERRECEITA and PERDESPESA divide the row's net, not its receipt or expense, by the
			// overall receipt and expense totals.
			dsv.set("PERRECEITA", (totalRec.doubleValue() == 0 ? BigDecimalUtil.ZERO_VALUE : recDesp.divide(totalRec, 5, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100))));
			dsv.set("PERDESPESA", (totalDesp.doubleValue() == 0 ? BigDecimalUtil.ZERO_VALUE : recDesp.divide(totalDesp, 5, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100))));

			dsv.atualizar();

		}
	}

	/**
	 * Fills DETALHE_CODIGO with the masked code and DETALHE_DESCRICAO with its description for
	 * each row. The chosen dimension depends on interno and the report type, and the getMask type
	 * matches the code column read.
	 */
	private void adicionaCamposDetalhes(Parametros parametros) throws Exception {
		parametros.dsvFin.inicio();
		while (parametros.dsvFin.proximo()) {
			parametros.dsvFin.abrirParaAtualizar();

			if (parametros.interno == 0) {

				if (isRelatorioNatureza(parametros)) {
					parametros.dsvFin.set("DETALHE_CODIGO", getMask((BigDecimal) parametros.dsvFin.get("CODNAT"), 0, parametros));
					parametros.dsvFin.set("DETALHE_DESCRICAO", getDescricaoNatCCus((BigDecimal) parametros.dsvFin.get("CODNAT"), parametros));
				} else if (isRelatorioCentroResultado(parametros)) {
					parametros.dsvFin.set("DETALHE_CODIGO", getMask((BigDecimal) parametros.dsvFin.get("CODCENCUS"), 1, parametros));
					parametros.dsvFin.set("DETALHE_DESCRICAO", getDescricaoNatCCus((BigDecimal) parametros.dsvFin.get("CODCENCUS"), parametros));
				} else {
					parametros.dsvFin.set("DETALHE_CODIGO", getMask((BigDecimal) parametros.dsvFin.get("CODPROJ"), 2, parametros));
					parametros.dsvFin.set("DETALHE_DESCRICAO", getDescricaoNatCCus((BigDecimal) parametros.dsvFin.get("CODPROJ"), parametros));
				}

			} else if (parametros.interno == 1) {

				// interno 1 details by the other of nature and cost center: cost center for a
				// nature report, nature otherwise.
				if (isRelatorioNatureza(parametros)) {
					parametros.dsvFin.set("DETALHE_CODIGO", getMask((BigDecimal) parametros.dsvFin.get("CODCENCUS"), 1, parametros));
					parametros.dsvFin.set("DETALHE_DESCRICAO", getDescricaoSecundatioNatCCus((BigDecimal) parametros.dsvFin.get("CODCENCUS"), parametros));
				} else {
					parametros.dsvFin.set("DETALHE_CODIGO", getMask((BigDecimal) parametros.dsvFin.get("CODNAT"), 0, parametros));
					parametros.dsvFin.set("DETALHE_DESCRICAO", getDescricaoSecundatioNatCCus((BigDecimal) parametros.dsvFin.get("CODNAT"), parametros));
				}

			} else {

				// Any other interno details by project, except in a project report, where it uses
				// cost center; geraRelatorioSintetico calls this for interno 2.
				if (isRelatorioNatureza(parametros) || isRelatorioCentroResultado(parametros)) {
					parametros.dsvFin.set("DETALHE_CODIGO", getMask((BigDecimal) parametros.dsvFin.get("CODPROJ"), 2, parametros));
					parametros.dsvFin.set("DETALHE_DESCRICAO", getDescricaoSecundatioNatCCus((BigDecimal) parametros.dsvFin.get("CODPROJ"), parametros));
				} else {
					parametros.dsvFin.set("DETALHE_CODIGO", getMask((BigDecimal) parametros.dsvFin.get("CODCENCUS"), 1, parametros));
					parametros.dsvFin.set("DETALHE_DESCRICAO", getDescricaoSecundatioNatCCus((BigDecimal) parametros.dsvFin.get("CODCENCUS"), parametros));
				}

			}

			parametros.dsvFin.atualizar();
		}
	}

	/**
	 * Runs the synthetic stages in a fixed order: group, group by degree, add PILOTO, group again,
	 * compute percentages, then set the report parameters and detail columns for interno 1 and 2.
	 */
	private void geraRelatorioSintetico(Parametros parametros) throws Exception {
		BigDecimal grau = BigDecimalUtil.valueOf(parametros.grau);
		BigDecimal grau2 = BigDecimalUtil.valueOf(parametros.grau2);

		DataSetVirtual dsvFin = parametros.dsvFin;

		long t = System.currentTimeMillis();

		//agrupar
		agrupaValoresPorPrincipal(dsvFin, parametros);

		t = System.currentTimeMillis() - t;
		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("TEMPO PARA AGRUPAR VALORES POR PRINCIPAL: " + t + " ms.");
		}
		t = System.currentTimeMillis();

		// grau and grau2 come from parametros as BigDecimal; the monthly path passes null for
		// grau2.
		agrupaValoresPorGrauMaximo(dsvFin, grau, grau2, parametros);

		t = System.currentTimeMillis() - t;
		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("TEMPO PARA AGRUPAR VALORES POR GRAU MÁXIMO: " + t + " ms.");
		}
		t = System.currentTimeMillis();

		//adicionar dados
		adicionaCampoPilotoRelSintético(dsvFin, parametros);

		t = System.currentTimeMillis() - t;
		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("TEMPO PARA ADICIONAR O CAMPO PILOTO: " + t + " ms.");
		}
		t = System.currentTimeMillis();

		//agrupar 2
		agrupaValoresPorPrincipal(dsvFin, parametros);

		t = System.currentTimeMillis() - t;
		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("TEMPO PARA AGRUPAR VALORES POR PRINCIPAL: " + t + " ms.");
		}
		t = System.currentTimeMillis();

		//adicionando percentual
		calculaCamposPercentuais(dsvFin, parametros);

		t = System.currentTimeMillis() - t;
		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("TEMPO PARA CALCULAR OS CAMPOS PERCENTUAIS: " + t + " ms.");
		}

		// RESULTADO_POR tells the report which detail the rows carry. Only 1 and 2 also set
		// SUB_TITULO and the DETALHE_ columns, and an interno outside 0 to 2 sets none of these.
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

				//adicionando detalhes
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

				//adicionando detalhes
				adicionaCamposDetalhes(parametros);

				t = System.currentTimeMillis() - t;
				if (IMPRIMIR_INFO_DEBUG) {
					System.out.println("TEMPO PARA ADICIONAR O CAMPO DETALHES: " + t + " ms.");
				}

				break;
		}
	}

	/**
	 * Only groups the rows: the monthly report gets no PILOTO, percentages or detail columns.
	 */
	private void geraRelatorioSinteticoMensal(Parametros parametros) throws Exception {
		BigDecimal grau = BigDecimalUtil.valueOf(parametros.grau);

		DataSetVirtual dsvFin = parametros.dsvFin;

		long t = System.currentTimeMillis();

		//agrupar
		agrupaValoresPorPrincipalMensal(dsvFin, parametros);

		agrupaValoresPorGrauMaximo(dsvFin, grau, null, parametros);

		t = System.currentTimeMillis() - t;
		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("TEMPO PARA AGRUPAR: " + t + " ms.");
		}

	}

	/**
	 * Reports that are neither synthetic nor monthly synthetic only get GRAU recomputed. The other
	 * two are generated, ordered and then given GRAU, and the monthly one also merges rows with
	 * repeated PRINCIPAL.
	 */
	private void agrupaRelatoriosSinteticos(Parametros parametros) throws Exception {
		if (!(isRelatorioSintetico(parametros) || isRelatorioSinteticoMensal(parametros))) {
			consertaCampoGrau(parametros);
		} else if (isRelatorioSintetico(parametros)) {
			geraRelatorioSintetico(parametros);
			// interno above zero orders with ordenaParaAgrupar, otherwise ordenaRelatorio. GRAU is
			// then recomputed from the PRINCIPAL values left after ordering.
			if (parametros.interno > 0) {
				ordenaParaAgrupar(parametros);
			} else {
				ordenaRelatorio(parametros);
			}
			consertaCampoGrau(parametros);
		} else if (isRelatorioSinteticoMensal(parametros)) {

			geraRelatorioSinteticoMensal(parametros);
			if (parametros.interno > 0) {
				ordenaParaAgrupar(parametros);
			} else {
				ordenaRelatorio(parametros);
			}
			consertaCampoGrau(parametros);

			//Verificando se algum dos campos dos meses ficaram nulos a partir da soma, e se sim, setando para zero
			parametros.dsvFin.inicio();
			while (parametros.dsvFin.proximo()) {
				Map intervaloMeses = (Map) parametros.dsvFin.getParametros().get("INTERVALO_MESES");

				Iterator ite = intervaloMeses.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry entry = (Map.Entry) ite.next();
					// Each key K of INTERVALO_MESES names three columns: VLR, REC and DESP
					// followed by K.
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

			String principal = "";
			int indexAtual = -1;

			//Agrupando os valores relacionados aos principais repetidos
			parametros.dsvFin.inicio();

			Map intervaloMeses = (Map) parametros.dsvFin.getParametros().get("INTERVALO_MESES");

			// Folds each row into the row before it when both have the same PRINCIPAL, then
			// removes it, so only adjacent duplicates merge and the ordering above matters.
			// principal is not advanced on a merge, so a run of equal keys keeps folding.
			while (parametros.dsvFin.proximo()) {
				indexAtual = parametros.dsvFin.getIndexLinhaAtual();
				if (principal.equals(parametros.dsvFin.get("PRINCIPAL"))) {
					parametros.dsvFin.abrirParaAtualizar(indexAtual - 1);
					// Sums go into row indexAtual - 1, opened, set and saved by index while the
					// cursor stays on the current row.
					parametros.dsvFin.set("RECEITA", ((BigDecimal) parametros.dsvFin.get("RECEITA")).add(((BigDecimal) parametros.dsvFin.get("RECEITA", indexAtual - 1))), indexAtual - 1);
					parametros.dsvFin.set("DESPESA", ((BigDecimal) parametros.dsvFin.get("DESPESA")).add(((BigDecimal) parametros.dsvFin.get("DESPESA", indexAtual - 1))), indexAtual - 1);
					parametros.dsvFin.set("VLRLIQUIDO", ((BigDecimal) parametros.dsvFin.get("VLRLIQUIDO")).add(((BigDecimal) parametros.dsvFin.get("VLRLIQUIDO", indexAtual - 1))), indexAtual - 1);
					parametros.dsvFin.set("VLRDESDOB", ((BigDecimal) parametros.dsvFin.get("VLRDESDOB")).add(((BigDecimal) parametros.dsvFin.get("VLRDESDOB", indexAtual - 1))), indexAtual - 1);

					Iterator ite = intervaloMeses.entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry entry = (Map.Entry) ite.next();
						String campoVlr = "VLR" + entry.getKey();
						String campoRec = "REC" + entry.getKey();
						String campoDesp = "DESP" + entry.getKey();

						parametros.dsvFin.set(campoVlr, ((BigDecimal) parametros.dsvFin.get(campoVlr)).add(((BigDecimal) parametros.dsvFin.get(campoVlr, indexAtual - 1))), indexAtual - 1);
						parametros.dsvFin.set(campoRec, ((BigDecimal) parametros.dsvFin.get(campoRec)).add(((BigDecimal) parametros.dsvFin.get(campoRec, indexAtual - 1))), indexAtual - 1);
						parametros.dsvFin.set(campoDesp, ((BigDecimal) parametros.dsvFin.get(campoDesp)).add(((BigDecimal) parametros.dsvFin.get(campoDesp, indexAtual - 1))), indexAtual - 1);
					}

					parametros.dsvFin.atualizar(indexAtual - 1);

					parametros.dsvFin.removeLinhaAtual();
				} else {
					principal = (String) parametros.dsvFin.get("PRINCIPAL");
				}
			}

		}
	}

	/**
	 * Sets GRAU for each row to getGrau of its PRINCIPAL. Every path of agrupaRelatoriosSinteticos
	 * calls it, after ordering on the synthetic ones.
	 */
	private void consertaCampoGrau(Parametros parametros) {
		long t = System.currentTimeMillis();

		parametros.dsvFin.inicio();

		while (parametros.dsvFin.proximo()) {
			parametros.dsvFin.set("GRAU", getGrau((String) parametros.dsvFin.get("PRINCIPAL")));
		}

		t = System.currentTimeMillis() - t;
		if (IMPRIMIR_INFO_DEBUG) {
			System.out.println("TEMPO P/ CONSERTAR CAMPO 'GRAU': " + t + " ms.");
		}
	}
}
