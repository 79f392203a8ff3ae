package br.com.meldaria.mgefin.model.utils;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelatorioGerencialFinanceiroHelper {

    private static final BigDecimal tendeAZeroMais = BigDecimalUtil.valueOf(0.001);
    private static final BigDecimal tendeAZeroMenos = BigDecimalUtil.valueOf(-0.001);

    private static final BigDecimal BigDecimal_TWO = BigDecimal.valueOf(2);

    /**
     * Only gates the timing prints to standard output.
     */
    private boolean IMPRIMIR_INFO_DEBUG = false;

    /**
     * Sets PILOTO to a mask per row. getMask's second argument picks natureza (0), centro de
     * resultado (1) or projeto (2), following the report type. Any interno other than 0, 1 or 2
     * leaves PILOTO as "".
     */
    private void adicionaCampoPilotoRelSintético(final DataSetVirtual dsv, Parametros parametros) {
        dsv.inicio();
        while (dsv.proximo()) {
            String mask = "";
            switch (parametros.interno) {
                case 0:
                    if (isRelatorioNatureza(parametros)) {
                        // With interno 0 the piloto is the previous level of the code. If that
                        // level is zero and CODPROJ is not zero, CODPROJ is used instead.
                        BigDecimal codPiloto = MGEUtils.getNivelAnterior(parametros.maskNAT,
                                (BigDecimal) dsv.get("CODNAT"));
                        if (codPiloto.compareTo(BigDecimal.ZERO) == 0 && codPiloto.compareTo((BigDecimal) dsv.get("CODPROJ")) != 0) {
                            codPiloto = (BigDecimal) dsv.get("CODPROJ");
                        }
                        mask = getMask(codPiloto, 0, parametros);
                    } else if (isRelatorioCentroResultado(parametros)) {
                        BigDecimal codPiloto = MGEUtils.getNivelAnterior(parametros.maskCCUS,
                                (BigDecimal) dsv.get("CODCENCUS"));
                        if (codPiloto.compareTo(BigDecimal.ZERO) == 0 && codPiloto.compareTo((BigDecimal) dsv.get("CODPROJ")) != 0) {
                            codPiloto = (BigDecimal) dsv.get("CODPROJ");
                        }
                        mask = getMask(codPiloto, 1, parametros);
                    } else {
                        BigDecimal codPiloto = MGEUtils.getNivelAnterior(parametros.maskPROJ,
                                (BigDecimal) dsv.get("CODPROJ"));
                        if (codPiloto.compareTo(BigDecimal.ZERO) == 0 && codPiloto.compareTo((BigDecimal) dsv.get("CODPROJ")) != 0) {
                            codPiloto = (BigDecimal) dsv.get("CODPROJ");
                        }
                        mask = getMask(codPiloto, 2, parametros);
                    }
                    break;
                // Interno 1 and 2 both use the row's own code, not its previous level.
                case 1:
                    if (isRelatorioNatureza(parametros)) {
                        mask = getMask((BigDecimal) dsv.get("CODNAT"), 0, parametros);
                    } else if (isRelatorioCentroResultado(parametros)) {
                        mask = getMask((BigDecimal) dsv.get("CODCENCUS"), 1, parametros);
                    } else {
                        mask = getMask((BigDecimal) dsv.get("CODPROJ"),
                                2, parametros);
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

    // Valores entre -0.001 e 0.001 (exclusive) são tratados como zero
    private BigDecimal arredondaParaZero(BigDecimal numeroTendendoAZero) {
        // The bounds themselves are kept, so exactly 0.001 or -0.001 is not turned into zero.
        if (tendeAZeroMais.compareTo(numeroTendendoAZero) == 1 && tendeAZeroMenos.compareTo(numeroTendendoAZero) == -1) {
            numeroTendendoAZero = BigDecimalUtil.ZERO_VALUE;
        }
        return numeroTendendoAZero;
    }

    /**
     * Applies getPai grau minus 1 times: grau 1 returns the mask itself, grau 2 the parent, grau 3
     * the grandparent.
     */
    private String getPaiPorGrau(String mask, int grau) {
        String pai = mask;
        for (int i = 1; i < grau; i++) {
            pai = getPai(pai);
        }
        return pai;
    }

    /**
     * Finds the deepest level (4 down) that sinteticaGrau yields, discounts trailing all-zero
     * segments, and takes the level above. At level 1 or below the level-1 value is returned.
     * Trailing '0' and '.' characters of the result are cut, e.g. "01.02.00" becomes "01.02".
     */
    private String getPai(String mask) {
        int grau = 4;

        while (sinteticaGrau(mask, grau) == null) {
            grau--;
        }

        grau = grau - qtdGrausInvalidos(mask);

        if (grau <= 1) {
            return sinteticaGrau(mask, 1);
        }
        String grauPai = sinteticaGrau(mask, grau - 1);
        char current;
        int len = grauPai.length();
        // Remove zeros e pontos finais da máscara do pai
        for (int i = grauPai.length() - 1; i >= 0; i--) {
            current = grauPai.charAt(i);
            if (current == '0' || current == '.') {
                len--;
            } else {
                break;
            }
        }
        grauPai = grauPai.substring(0, len);

        return grauPai;
    }

    private int qtdGrausInvalidos(String mask) {
        String[] listaMask = mask.split("\\.");
        int grausInvalidos = 0;

        for (int i = listaMask.length - 1; i >= 0; i--) {
            int valorGrau = Integer.parseInt(listaMask[i]);

            if (valorGrau != 0) {
                break;
            }

            grausInvalidos++;
        }

        return grausInvalidos;
    }


    /**
     * Computes the net (RECEITA minus DESPESA) per PILOTO and per parent of PILOTO, then writes
     * each row's percentage shares. Must run after PILOTO is filled. Every row needs non-null
     * RECEITA, DESPESA and PILOTO, and every PILOTO must satisfy qtdGrausInvalidos.
     */
    private void calculaCamposPercentuais(DataSetVirtual dsv, Parametros parametros) {
        BigDecimal totalRec = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totalDesp = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totalNat = BigDecimalUtil.ZERO_VALUE;
        BigDecimal totalNatPai = BigDecimalUtil.ZERO_VALUE;
        Map somaPorPiloto = new HashMap();
        Map somaPaiPorPiloto = new HashMap();

        dsv.inicio();
        String piloto = "";
        String pilotoPai = "";
        while (dsv.proximo()) {
            totalRec = totalRec.add((BigDecimal) dsv.get("RECEITA"));
            totalDesp = totalDesp.add((BigDecimal) dsv.get("DESPESA"));
            if (piloto.equals(dsv.get("PILOTO"))) {
                BigDecimal recDesp = ((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA"));

                totalNat = totalNat.add(recDesp);
            } else {
                // A change of PILOTO flushes the running total into the map. Adding to any stored
                // value keeps the sums right when the same PILOTO shows up again later, not next
                // to its earlier rows.
                if (!piloto.equals("")) {
                    BigDecimal temp = (BigDecimal) somaPorPiloto.get(piloto);
                    if (temp != null) {
                        totalNat = totalNat.add(temp);
                    }
                    somaPorPiloto.put(piloto, totalNat);
                }
                piloto = (String) dsv.get("PILOTO");
                totalNat = (((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA")));
            }

            if (pilotoPai.equals(getPai((String) dsv.get("PILOTO")))) {
                BigDecimal recDesp = (((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA")));

                totalNatPai = totalNatPai.add(recDesp);
            } else {
                if (!pilotoPai.equals("")) {
                    BigDecimal temp = (BigDecimal) somaPaiPorPiloto.get(pilotoPai);
                    if (temp != null) {
                        totalNatPai = totalNatPai.add(temp);
                    }
                    somaPaiPorPiloto.put(pilotoPai, totalNatPai);
                }
                pilotoPai = getPai((String) dsv.get("PILOTO"));
                totalNatPai = (((BigDecimal) dsv.get("RECEITA")).subtract((BigDecimal) dsv.get("DESPESA")));
            }
        }
        // The last group is never followed by a change, so it is flushed here. On an empty data
        // set both keys stay "" and nothing is stored.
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

        totalRec = arredondaParaZero(totalRec);
        totalDesp = arredondaParaZero(totalDesp);
        BigDecimal totalRecDesp = arredondaParaZero(totalRec.subtract(totalDesp));

        // After this, each key's value also includes what was pushed up from its descendants, and
        // every parent reached by getPai is a key. The TOTALNIVEL lookups below rely on that.
        somar(somaPorPiloto, Arrays.asList(somaPorPiloto.keySet().toArray()), null);

        dsv.inicio();
        while (dsv.proximo()) {
            String pai = getPai((String) dsv.get("PILOTO"));
            // Here DESPESA enters as its absolute value, unlike the sums in the first pass.
            BigDecimal recDesp = ((BigDecimal) dsv.get("RECEITA")).subtract(((BigDecimal) dsv.get("DESPESA")).abs());

            // Every row gets both divisors from this and the next test. At grau 1, or when the
            // parent is "0", both are the overall net. Otherwise the partial total is the sum of
            // rows sharing this row's parent.
            if ((parametros.grau != 1 && !"0".equals(pai))) {
                totalNatPai = (BigDecimal) somaPaiPorPiloto.get(getPai((String) dsv.get("PILOTO")));
            } else {
                totalNat = totalNatPai = totalRecDesp;
            }

            if (parametros.grau != 1 && (parametros.interno != 0 || !"0".equals(pai))) {
                totalNat = (BigDecimal) somaPorPiloto.get(dsv.get("PILOTO"));
                totalNat = arredondaParaZero(totalNat);
            }

            dsv.abrirParaAtualizar();

            dsv.set("RECDESP_VALOR", recDesp);
            // Each percentage divides at scale 5, HALF_UP, then multiplies by 100, so 25 over 200
            // gives 0.12500 × 100 = 12.50000. A zero divisor gives zero instead of an
            // ArithmeticException.
            dsv.set("PERNATUREZA",
                    totalNat.doubleValue() == 0.0 ? BigDecimalUtil.ZERO_VALUE : recDesp.divide(totalNat, 5, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            dsv.set("PERNATPARCIAL",
                    totalNatPai.doubleValue() == 0.0 ? BigDecimalUtil.ZERO_VALUE : recDesp.divide(totalNatPai, 5, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            dsv.set("PERRECEITA",
                    totalRec.doubleValue() == 0.0 ? BigDecimalUtil.ZERO_VALUE : recDesp.divide(totalRec, 5, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            dsv.set("PERDESPESA",
                    totalDesp.doubleValue() == 0.0 ? BigDecimalUtil.ZERO_VALUE : recDesp.divide(totalDesp, 5, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            // TOTALNIVELn is the share of the ancestor at grau n in the ancestor at grau n+1. When
            // a code has no more levels, getPai repeats it, which makes the share 100.
            if (((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 2))).compareTo(BigDecimal.ZERO) == 0) {
                dsv.set("TOTALNIVEL1", BigDecimal.ZERO);
            } else {
                dsv.set("TOTALNIVEL1",
                        ((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 1))).divide((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 2)), 5,
                                BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            }
            if (((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 3))).compareTo(BigDecimal.ZERO) == 0) {
                dsv.set("TOTALNIVEL2", BigDecimal.ZERO);
            } else {
                dsv.set("TOTALNIVEL2",
                        ((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 2))).divide((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 3)), 5,
                                BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            }
            if (((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 4))).compareTo(BigDecimal.ZERO) == 0) {
                dsv.set("TOTALNIVEL3", BigDecimal.ZERO);
            } else {
                dsv.set("TOTALNIVEL3",
                        ((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 3))).divide((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 4)), 5,
                                BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            }
            if (((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 5))).compareTo(BigDecimal.ZERO) == 0) {
                dsv.set("TOTALNIVEL4", BigDecimal.ZERO);
            } else {
                dsv.set("TOTALNIVEL4",
                        ((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 4))).divide((BigDecimal) somaPorPiloto.get(getPaiPorGrau((String) dsv.get("PILOTO"), 5)), 5,
                                BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100)));
            }
            dsv.atualizar();
        }
    }

    // Acumula a soma de cada piloto no seu pai, repetindo para os pais recém-incluídos no mapa
    private void somar(Map somaPorPiloto, List<Object> pilotosToSum, List<Object> jaCalculados) {
        if (jaCalculados == null) {
            jaCalculados = new ArrayList();
        }
        List pilotos = Arrays.asList(pilotosToSum.toArray());
        for (Object piloto : pilotos) {
            String paiDoPiloto = getPai(piloto.toString());

            if (!paiDoPiloto.equals(piloto)) {
                if (somaPorPiloto.get(paiDoPiloto) == null) {
                    somaPorPiloto.put(paiDoPiloto, somaPorPiloto.get(piloto));
                } else {
                    somaPorPiloto.put(paiDoPiloto,
                            ((BigDecimal) somaPorPiloto.get(piloto)).add((BigDecimal) somaPorPiloto.get(paiDoPiloto)));
                }
            }

            jaCalculados.add(piloto);
        }

        ArrayList<Object> newPilotos = new ArrayList();

        newPilotos.addAll(Arrays.asList(somaPorPiloto.keySet().toArray()));

        newPilotos.removeAll(jaCalculados);

        if (newPilotos.size() > 0) {
            somar(somaPorPiloto, newPilotos, jaCalculados);
        }
    }

    /**
     * Fills DETALHE_CODIGO and DETALHE_DESCRICAO on every row, each one opened and committed with
     * abrirParaAtualizar/atualizar. Interno 1 shows the other axis of natureza versus centro de
     * resultado. Interno 2 shows projeto, or centro de resultado for a projeto report, matching
     * SUB_TITULO.
     */
    private void adicionaCamposDetalhes(Parametros parametros) throws Exception {
        parametros.dsvFin.inicio();
        while (parametros.dsvFin.proximo()) {
            parametros.dsvFin.abrirParaAtualizar();
            if (parametros.interno == 0) {
                if (isRelatorioNatureza(parametros)) {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODNAT"), 0,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoNatCCus((BigDecimal) parametros.dsvFin.get("CODNAT"), parametros));
                } else if (isRelatorioCentroResultado(parametros)) {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODCENCUS"), 1,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoNatCCus((BigDecimal) parametros.dsvFin.get("CODCENCUS"), parametros));
                } else {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODPROJ"), 2,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoNatCCus((BigDecimal) parametros.dsvFin.get("CODPROJ"), parametros));
                }
            } else if (parametros.interno == 1) {
                if (isRelatorioNatureza(parametros)) {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODCENCUS"), 1,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoSecundatioNatCCus((BigDecimal) parametros.dsvFin.get("CODCENCUS"), parametros));
                } else {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODNAT"), 0,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoSecundatioNatCCus((BigDecimal) parametros.dsvFin.get("CODNAT"), parametros));
                }
            } else {
                if (!isRelatorioNatureza(parametros) && !isRelatorioCentroResultado(parametros)) {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODCENCUS"), 1,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoSecundatioNatCCus((BigDecimal) parametros.dsvFin.get("CODCENCUS"), parametros));
                } else {
                    parametros.dsvFin.set("DETALHE_CODIGO",
                            getMask((BigDecimal) parametros.dsvFin.get("CODPROJ"), 2,
                                    parametros));
                    parametros.dsvFin.set("DETALHE_DESCRICAO",
                            getDescricaoSecundatioNatCCus((BigDecimal) parametros.dsvFin.get("CODPROJ"), parametros));
                }
            }

            parametros.dsvFin.atualizar();
        }
    }

    /**
     * Order matters: PILOTO is set only after grouping up to the maximum level, the data set is
     * grouped again with PILOTO present, and the percentages read PILOTO. Details are filled only
     * for interno 1 and 2.
     */
    private void geraRelatorioSintetico(Parametros parametros) throws Exception {
        BigDecimal grau = BigDecimalUtil.valueOf(parametros.grau);
        BigDecimal grau2 = BigDecimalUtil.valueOf(parametros.grau2);
        DataSetVirtual dsvFin = parametros.dsvFin;
        long t = System.currentTimeMillis();
        agrupaValoresPorPrincipal(dsvFin, parametros); // Agrupa o DSV levando em consideração os agrupadores
        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO PARA AGRUPAR VALORES POR PRINCIPAL: " + t + " ms.");
        }
        t = System.currentTimeMillis();
        agrupaValoresPorGrauMaximo(dsvFin, grau, grau2, parametros); // Agrupa o DSV de acordo com o parâmetro grau
        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO PARA AGRUPAR VALORES POR GRAU MÁXIMO: " + t + " ms.");
        }
        t = System.currentTimeMillis();
        adicionaCampoPilotoRelSintético(dsvFin, parametros);
        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO PARA ADICIONAR O CAMPO PILOTO: " + t + " ms.");
        }
        t = System.currentTimeMillis();
        agrupaValoresPorPrincipal(dsvFin, parametros);
        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO PARA AGRUPAR VALORES POR PRINCIPAL: " + t + " ms.");
        }
        t = System.currentTimeMillis();
        calculaCamposPercentuais(dsvFin, parametros);
        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO PARA CALCULAR OS CAMPOS PERCENTUAIS: " + t + " ms.");
        }

        // RESULTADO_POR carries interno as 0, 1 or 2.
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
                adicionaCamposDetalhes(parametros);
                t = System.currentTimeMillis() - t;
                if (IMPRIMIR_INFO_DEBUG) {
                    System.out.println("TEMPO PARA ADICIONAR O CAMPO DETALHES: " + t + " ms.");
                }
                break;
        }
    }

    /**
     * The monthly version passes no second level and skips PILOTO, percentages and details. The
     * time it prints covers both groupings.
     */
    private void geraRelatorioSinteticoMensal(Parametros parametros) throws Exception {
        BigDecimal grau = BigDecimalUtil.valueOf(parametros.grau);
        DataSetVirtual dsvFin = parametros.dsvFin;
        long t = System.currentTimeMillis();

        agrupaValoresPorPrincipalMensal(dsvFin, parametros);
        agrupaValoresPorGrauMaximo(dsvFin, grau, null, parametros);

        t = System.currentTimeMillis() - t;
        if (IMPRIMIR_INFO_DEBUG) {
            System.out.println("TEMPO PARA AGRUPAR: " + t + " ms.");
        }
    }

}
