package br.com.meldaria.mgefin.model.utils;

import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class RelatorioGerencialFinanceiroHelper {

    // Atributos
    private RelatoriosGerenciaisUtil utils;

    // Statements
    private PreparedStatement pstmQueImf;

    /**
     * Rewrites the current row of principal with values split by the rateio row, then appends one
     * copied row for each special nature (taxes, interest, fines) that has a nonzero value. The
     * cursor is put back on the original row after each copy, so later keys still read the
     * original's fields.
     */
    private void inserirNoDataSetVirtual(DataSetVirtual principal, ResultSet rsetRateio, boolean temRateio, boolean temNatEsp, Parametros parametros) throws Exception {
        // VLRDESDOB, VLRLIQUIDO, CODPARC, NUMCONTRATO, CODCENCUS and RECDESP must be non-null
        // here; only CODPROJ falls back to 0. Values become doubles, so split amounts carry double
        // rounding.
        double vlrDesdob = ((BigDecimal) principal.get("VLRDESDOB")).doubleValue();
        double vlrLiquido = ((BigDecimal) principal.get("VLRLIQUIDO")).doubleValue();
        BigDecimal codNat = (BigDecimal) principal.get("CODNAT");
        BigDecimal codProj = (BigDecimal) (BigDecimal) (principal.get("CODPROJ") == null ? BigDecimalUtil.valueOf("0") : principal.get("CODPROJ"));
        int codParc = ((BigDecimal) principal.get("CODPARC")).intValue();
        int numContrato = ((BigDecimal) principal.get("NUMCONTRATO")).intValue();
        long codCencus = ((BigDecimal) principal.get("CODCENCUS")).longValue();
        int recDesp = ((BigDecimal) principal.get("RECDESP")).intValue();
        // With no rateio row the percentage stays 100, so the scaling below leaves the values
        // unchanged.
        double percRateio = 100.0D;
        if (rsetRateio != null) {
            percRateio = rsetRateio.getDouble("PERCRATEIO");
        }

        if (rsetRateio != null && temRateio) {
            long codCencusRat = rsetRateio.getBigDecimal("CODCENCUS") == null ? 0L : rsetRateio.getBigDecimal("CODCENCUS").longValue();
            BigDecimal codNatRat = rsetRateio.getBigDecimal("CODNAT");
            BigDecimal codProjRat = rsetRateio.getBigDecimal("CODPROJ");
            int codParcRat = rsetRateio.getInt("CODPARC");
            int numContratoRat = rsetRateio.getInt("NUMCONTRATO");
            // A zero title value with AD_VALOR present takes the rateio row's own amount instead
            // of a share. Otherwise it is a percentage, e.g. 200 at PERCRATEIO 25 gives 50.
            if (vlrDesdob == 0.0D && parametros.temCampoAD_VALOR) {
                vlrDesdob = rsetRateio.getDouble("AD_VALOR");
            } else {
                vlrDesdob = vlrDesdob * percRateio / 100.0D;
            }

            if (vlrLiquido == 0.0D && parametros.temCampoAD_VALOR) {
                vlrLiquido = rsetRateio.getDouble("AD_VALOR");
            } else {
                vlrLiquido = vlrLiquido * percRateio / 100.0D;
            }

            // Cost center, nature and project always come from the rateio row, even when null
            // there (cost center then becomes 0). Partner and contract change only when nonzero,
            // and getInt reads SQL NULL as 0.
            codCencus = codCencusRat;
            codNat = codNatRat;
            codProj = codProjRat;
            if (codParcRat != 0) {
                codParc = codParcRat;
            }

            if (numContratoRat != 0) {
                numContrato = numContratoRat;
            }
        }

        principal.abrirParaAtualizar();
        principal.set("VLRDESDOB", BigDecimalUtil.valueOf(vlrDesdob));
        principal.set("VLRLIQUIDO", BigDecimalUtil.valueOf(vlrLiquido));
        principal.set("CODCENCUS", BigDecimalUtil.valueOf(codCencus));
        principal.set("CODNAT", codNat);
        principal.set("CODPROJ", codProj);
        principal.set("CODPARC", BigDecimalUtil.valueOf(codParc));
        principal.set("NUMCONTRATO", BigDecimalUtil.valueOf(numContrato));
        // GRAU is null when the nature is not in grauPorCodNat.
        principal.set("GRAU", parametros.grauPorCodNat.get(codNat));
        principal.set("DESCRICAO", getDescricaoNatCCus(codNat, parametros));
        // Verifica se o valor é de receita ou despesa
        atualizaReceitaDespesa(recDesp, BigDecimalUtil.valueOf(vlrLiquido), BigDecimalUtil.valueOf(vlrDesdob), parametros.chkImprimeValorLiquido, principal);
        atualizaPrincipalSecundario(principal, parametros);
        atualizaMascaras(principal, parametros);
        principal.atualizar();

        // Cria linhas adicionais para as naturezas especiais
        if (temNatEsp) {
            // NUFIN is bound once and the same statement is run again for every OUTIMP key.
            pstmQueImf.setObject(1, principal.get("NUFIN"));

            for (int i = 0; i < ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS.length; i++) {
                // Outros impostos
                if (ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("OUTIMP")) {
                    ResultSet rset = pstmQueImf.executeQuery();
                    while (rset.next()) {
                        BigDecimal valor = rset.getBigDecimal(1);
                        if (valor != null) {
                            // Every non-null value returned gives its own row, all using the
                            // NATDESP nature for this index.
                            BigDecimal codNatEsp = BigDecimalUtil.valueOf(getCodNaturezaEspecial("NATDESP", i, parametros));
                            // The cursor is saved and restored so the next value copies the
                            // original row, not the previous copy.
                            int indexLinhaOriginal = principal.getIndexLinhaAtual();
                            principal.duplicaLinhaAtual();
                            principal.abrirParaAtualizar();
                            int recDespNovo = recDesp;
                            if (!ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("OUTIMP") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("JURO") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("MULTA")
                                    && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VARCAMB") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VENDOR")
                                    && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("DESPCART")) {
                                if (recDesp == 1) {
                                    recDespNovo = -1;
                                } else if (recDesp == -1) {
                                    if (valor.signum() < 0) {
                                        valor = valor.multiply(new BigDecimal(-1));
                                    }

                                    System.out.println(valor);

                                    recDespNovo = 1;
                                }
                            }

                            principal.set("CODNAT", codNatEsp);
                            principal.set("VLRLIQUIDO", valor);
                            principal.set("VLRDESDOB", valor);
                            principal.set("GRAU", parametros.grauPorCodNat.get(codNatEsp));
                            principal.set("DESCRICAO", getDescricaoNatCCus(codNatEsp, parametros));
                            atualizaReceitaDespesa(recDespNovo, valor, valor, parametros.chkImprimeValorLiquido, principal);
                            atualizaPrincipalSecundario(principal, parametros);
                            atualizaMascaras(principal, parametros);
                            principal.atualizar();
                            principal.irParaLinha(indexLinhaOriginal);
                        }
                    }

                    rset.close();
                } else {
                    if (validaNatEspecial(principal, ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i])) {
                        BigDecimal valor = null;
                        if ("VLRJURO".equals(ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i])) {
                            // Interest is VLRJURO + VLRJURONEGOC - VLRJUROLIB, with nulls as zero,
                            // e.g. 10 + 5 - 3 = 12. The fine below follows the same rule.
                            valor = BigDecimalUtil.getValueOrZero((BigDecimal) principal.get("VLRJURO")).add(BigDecimalUtil.getValueOrZero((BigDecimal) principal.get("VLRJURONEGOC")))
                                    .subtract(BigDecimalUtil.getValueOrZero((BigDecimal) principal.get("VLRJUROLIB")));
                        } else if ("VLRMULTA".equals(ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i])) {
                            valor = BigDecimalUtil.getValueOrZero((BigDecimal) principal.get("VLRMULTA")).add(BigDecimalUtil.getValueOrZero((BigDecimal) principal.get("VLRMULTANEGOC")))
                                    .subtract(BigDecimalUtil.getValueOrZero((BigDecimal) principal.get("VLRMULTALIB")));
                        } else {
                            valor = (BigDecimal) principal.get(ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i]);
                        }

                        // When the split applies, the value is scaled by percRateio/100, e.g. 40
                        // at 25 gives 10. AD_VALOR replaces it only when the value is exactly
                        // zero, the temRateio argument is false and parametros.temRateio is true.
                        if (valor != null && temRateio) {
                            valor = valor.multiply(BigDecimalUtil.valueOf(percRateio)).multiply(BigDecimalUtil.valueOf(0.01D));
                        } else if (rsetRateio != null && parametros.temCampoAD_VALOR && parametros.temRateio && valor != null && valor.doubleValue() == 0.0D) {
                            valor = rsetRateio.getBigDecimal("AD_VALOR");
                        }

                        if (recDesp == 1) {
                            // Values that arredondaParaZero reduces to zero produce no row.
                            if (valor != null && !BigDecimal.ZERO.equals(arredondaParaZero(valor))) {
                                BigDecimal codNatEsp = BigDecimalUtil.valueOf(getCodNaturezaEspecial("NATREC", i, parametros));
                                // An empty filter accepts every nature. Otherwise the special
                                // nature must be in it.
                                if (parametros.naturezasFiltradas.isEmpty() || parametros.naturezasFiltradas.contains(codNatEsp)) {
                                    int indexLinhaOriginal = principal.getIndexLinhaAtual();
                                    principal.duplicaLinhaAtual();
                                    principal.abrirParaAtualizar();
                                    if (codNatEsp.equals(BigDecimal.ZERO)) {
                                        principal.set("DESCRICAO", "<SEM NATUREZA>");
                                    }

                                    int recDespNovo = recDesp;
                                    // For tax keys the copied row goes the other way, so a revenue
                                    // title's tax is shown as an expense (-1). JURO, MULTA,
                                    // VARCAMB, VENDOR and DESPCART keep the title's direction.
                                    if (!ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("JURO") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("MULTA") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VARCAMB")
                                            && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VENDOR") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("DESPCART")) {
                                        recDespNovo = -1;
                                    }

                                    principal.set("CODNAT", codNatEsp);
                                    principal.set("VLRLIQUIDO", valor);
                                    principal.set("VLRDESDOB", valor);
                                    principal.set("GRAU", parametros.grauPorCodNat.get(codNatEsp));
                                    principal.set("DESCRICAO", getDescricaoNatCCus(codNatEsp, parametros));
                                    atualizaReceitaDespesa(recDespNovo, valor, valor, parametros.chkImprimeValorLiquido, principal);
                                    atualizaPrincipalSecundario(principal, parametros);
                                    atualizaMascaras(principal, parametros);
                                    principal.atualizar();
                                    principal.irParaLinha(indexLinhaOriginal);
                                }
                            }
                        } else if (recDesp == -1 && valor != null && !BigDecimalUtil.valueOf(0L).equals(arredondaParaZero(valor))) {
                            BigDecimal codNatEsp = BigDecimalUtil.valueOf(getCodNaturezaEspecial("NATDESP", i, parametros));
                            if (parametros.naturezasFiltradas.isEmpty() || parametros.naturezasFiltradas.contains(codNatEsp)) {
                                int indexLinhaOriginal = principal.getIndexLinhaAtual();
                                principal.duplicaLinhaAtual();
                                principal.abrirParaAtualizar();
                                if (codNatEsp.equals(BigDecimalUtil.valueOf(0L))) {
                                    principal.set("DESCRICAO", "<SEM NATUREZA>");
                                }

                                // Mirror of the revenue case: an expense title's tax row is shown
                                // as revenue (1), except for the same five keys.
                                int recDespNovo = recDesp;
                                if (!ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("JURO") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("MULTA") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VARCAMB")
                                        && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VENDOR") && !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("DESPCART")) {
                                    recDespNovo = 1;
                                }

                                principal.set("CODNAT", codNatEsp);
                                principal.set("VLRLIQUIDO", valor);
                                principal.set("VLRDESDOB", valor);
                                principal.set("GRAU", parametros.grauPorCodNat.get(codNatEsp));
                                principal.set("DESCRICAO", getDescricaoNatCCus(codNatEsp, parametros));
                                atualizaReceitaDespesa(recDespNovo, valor, valor, parametros.chkImprimeValorLiquido, principal);
                                atualizaPrincipalSecundario(principal, parametros);
                                atualizaMascaras(principal, parametros);
                                principal.atualizar();
                                principal.irParaLinha(indexLinhaOriginal);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns false only when the flag field for the key does not match, and a null flag never
     * matches. JURO and MULTA need TIPJURO or TIPMULTA equal to "1". INSS, IRRF and ISS need the
     * retained flag "N", and their RET variants need "S". Any other key is always accepted.
     */
    private boolean validaNatEspecial(DataSetVirtual principal, String chave) {
        if ("JURO".equals(chave)) {
            if (!"1".equals(principal.get("TIPJURO"))) {
                return false;
            }
        } else if ("MULTA".equals(chave)) {
            if (!"1".equals(principal.get("TIPMULTA"))) {
                return false;
            }
        } else if ("INSS".equals(chave)) {
            if (!"N".equals(principal.get("INSSRETIDO"))) {
                return false;
            }
        } else if ("INSSRET".equals(chave)) {
            if (!"S".equals(principal.get("INSSRETIDO"))) {
                return false;
            }
        } else if ("IRRF".equals(chave)) {
            if (!"N".equals(principal.get("IRFRETIDO"))) {
                return false;
            }
        } else if ("IRRFRET".equals(chave)) {
            if (!"S".equals(principal.get("IRFRETIDO"))) {
                return false;
            }
        } else if ("ISS".equals(chave)) {
            if (!"N".equals(principal.get("ISSRETIDO"))) {
                return false;
            }
        } else if ("ISSRET".equals(chave)) {
            if (!"S".equals(principal.get("ISSRETIDO"))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Converte os valores de desdobramento e líquido da linha atual conforme a moeda do título.
     *
     * @see RelatoriosGerenciaisUtil#atualizarValoresEmMoeda
     */
    private void tratarMoeda(DataSetVirtual dataSet, Parametros parametros) throws Exception {
        // When net values are printed, VLRDESDOB takes VLRLIQUIDO before conversion, so both
        // results start from the net amount.
        if (parametros.chkImprimeValorLiquido) {
            dataSet.set("VLRDESDOB", dataSet.get("VLRLIQUIDO"));
        }

        Timestamp datAuxMoeda;
        // Date for the rate: 1 uses the due date, and 2 uses the settlement date, falling back to
        // the due date while unsettled. 3 uses the fixed date in the parameters, and any other
        // value uses the negotiation date.
        switch (parametros.convMoeda) {
            case 1:
                datAuxMoeda = (Timestamp) dataSet.get("DTVENC");
                break;
            case 2:
                if (dataSet.get("DHBAIXA") == null) {
                    datAuxMoeda = (Timestamp) dataSet.get("DTVENC");
                } else {
                    datAuxMoeda = (Timestamp) dataSet.get("DHBAIXA");
                }
                break;
            case 3:
                datAuxMoeda = parametros.dtConvMoeda;
                break;
            default:
                datAuxMoeda = (Timestamp) dataSet.get("DTNEG");
                break;
        }

        int valorZero = 0;

        double vlrMoedaBaixa = 0;
        // Settled titles use VLRMOEDABAIXA and open ones VLRMOEDA; a null rate counts as 0.
        if (dataSet.get("DHBAIXA") != null) {
            vlrMoedaBaixa = dataSet.get("VLRMOEDABAIXA") == null ? 0 : ((BigDecimal) dataSet.get("VLRMOEDABAIXA")).doubleValue();
        } else {
            vlrMoedaBaixa = dataSet.get("VLRMOEDA") == null ? 0 : ((BigDecimal) dataSet.get("VLRMOEDA")).doubleValue();
        }

        double vlrMoeda;
        if (parametros.chkImprimeValorLiquido && vlrMoedaBaixa != 0) {
            vlrMoeda = vlrMoedaBaixa;
        } else {
            vlrMoeda = vlrMoedaBaixa;
        }

        double vlrDesbob = BigDecimalUtil.getValueOrZero((BigDecimal) dataSet.get("VLRDESDOB")).doubleValue();
        // The net value starts at 0 unless net values are printed, in which case it equals the
        // split value.
        RelatoriosGerenciaisUtil.Valores valores = new RelatoriosGerenciaisUtil.Valores(vlrDesbob, parametros.chkImprimeValorLiquido ? vlrDesbob : valorZero);
        // CODMOEDA must be non-null. The negotiation date is passed even when datAuxMoeda holds
        // another date.
        utils.atualizarValoresEmMoeda(vlrMoeda, ((BigDecimal) dataSet.get("CODMOEDA")).intValue(), parametros.codMoedaAux, (Timestamp) dataSet.get("DTNEG"), datAuxMoeda, parametros.fProcMoeda, parametros.fProcMoedaInexistente, valores);

        // Results are written back from doubles, so their precision is that of double.
        dataSet.set("VLRDESDOB", BigDecimal.valueOf(valores.getVlrDesdob()));
        dataSet.set("VLRLIQUIDO", BigDecimal.valueOf(valores.getVlrLiquido()));
    }

}
