package br.com.meldaria.mgefin.model.utils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.StringTokenizer;

/**
 * Grouping helpers for the financial management report, working on the rows of a DataSetVirtual.
 */
public class RelatorioGerencialFinanceiroHelper {
    private static final BigDecimal BigDecimal_TWO = BigDecimal.valueOf(2L);

    /**
     * Folds every row deeper than grau into its ancestor row at grau, summing the amounts and
     * removing the deeper row. When grau2 is given and interno is not 0, it then does the same on
     * the depth of the secondary mask.
     */
    private void agrupaValoresPorGrauMaximo(DataSetVirtual dsvAgrupadoPorPrincipal, BigDecimal grau, BigDecimal grau2, Parametros parametros) throws Exception {
        // The loop below casts and compares GRAU on every row, so this runs before the first scan.
        consertaCampoGrau(parametros); //conserta o campo "GRAU"

        String principal = "";
        String secundario = "";

        String principalLabel = "PRINCIPAL";
        String secundarioLabel = "";

        // With interno 0 both labels are PRINCIPAL, so the pair match below reduces to a match on
        // PRINCIPAL alone and secundario mirrors principal.
        if (0 == parametros.interno) {
            secundarioLabel = "PRINCIPAL";
        } else {
            secundarioLabel = "SECUNDARIO";
        }

        int indexPrincipal;

        dsvAgrupadoPorPrincipal.inicio();

        while (dsvAgrupadoPorPrincipal.proximo()) {
            // compareTo returns exactly 1 only when GRAU is strictly deeper than grau. Rows at or
            // above grau stay as they are.
            if (((BigDecimal) dsvAgrupadoPorPrincipal.get("GRAU")).compareTo(grau) == 1) {

                // The ancestor column is chosen by target depth: grau 1 reads PAINIVEL4, 2 reads
                // PAINIVEL3, 3 reads PAINIVEL2, and any other value reads PAINIVEL1. For example,
                // with grau 2 a row of GRAU 4 is folded into the row whose PRINCIPAL equals its
                // PAINIVEL3.
                if (BigDecimal.ONE.equals(grau)) {
                    principal = (String) dsvAgrupadoPorPrincipal.get("PAINIVEL4");
                } else if (BigDecimal_TWO.equals(grau)) {
                    principal = (String) dsvAgrupadoPorPrincipal.get("PAINIVEL3");
                } else if (BigDecimal.valueOf(3L).equals(grau)) {
                    principal = (String) dsvAgrupadoPorPrincipal.get("PAINIVEL2");
                } else
                    principal = (String) dsvAgrupadoPorPrincipal.get("PAINIVEL1");

                if (principalLabel.equals(secundarioLabel))
                    secundario = principal;
                else
                    secundario = dsvAgrupadoPorPrincipal.get(secundarioLabel).toString();

                int indexAtual = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                dsvAgrupadoPorPrincipal.inicio();
                indexPrincipal = -1;
                while (dsvAgrupadoPorPrincipal.proximo()) {
                    // Monthly synthetic reports group only by PRINCIPAL and ignore the secondary
                    // value.
                    if (isRelatorioSinteticoMensal(parametros)) {
                        if (dsvAgrupadoPorPrincipal.get(principalLabel).equals(principal)) {
                            indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                            break;
                        }
                    } else if (dsvAgrupadoPorPrincipal.get(principalLabel).equals(principal) && dsvAgrupadoPorPrincipal.get(secundarioLabel).equals(secundario)) {
                        indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                        break;
                    }
                }

                // -1 means no row exists yet for this ancestor, or for this pair when grouping by
                // secondary, so one is created from the folded row.
                if (indexPrincipal == -1) {
                    dsvAgrupadoPorPrincipal.novaLinha();
                    dsvAgrupadoPorPrincipal.set("PRINCIPAL", principal);
                    // The new row takes GRAU equal to grau, so the outer loop never folds it again
                    // when it reaches it.
                    dsvAgrupadoPorPrincipal.set("GRAU", grau);
                    dsvAgrupadoPorPrincipal.salvar();

                    int grauInt = grau.intValue();
                    // The depth of the row being replaced is read before the new row's codes are
                    // derived. getCod receives both depths.
                    int grauDoSubstituido = ((BigDecimal) dsvAgrupadoPorPrincipal.get("GRAU", indexAtual)).intValue();
                    BigDecimal codAtual = null;
                    BigDecimal codNovo = null;

                    dsvAgrupadoPorPrincipal.abrirParaAtualizar();
                    if (isRelatorioNatureza(parametros)) {
                        codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual);
                        codNovo = getCod(codAtual, grauDoSubstituido, grauInt, parametros);

                        dsvAgrupadoPorPrincipal.set("CODNAT", codNovo);
                        dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                        dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                        dsvAgrupadoPorPrincipal.set("SECUNDARIO", dsvAgrupadoPorPrincipal.get("SECUNDARIO", indexAtual));
                        // getMask receives the data set, so PRINCIPAL is rebuilt only after the
                        // code columns of the new row are filled.
                        dsvAgrupadoPorPrincipal.set("PRINCIPAL", getMask(dsvAgrupadoPorPrincipal, parametros));
                    } else if (isRelatorioCentroResultado(parametros)) {
                        codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual);
                        codNovo = getCod(codAtual, grauDoSubstituido, grauInt, parametros);

                        dsvAgrupadoPorPrincipal.set("CODCENCUS", codNovo);
                        dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                        dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                        dsvAgrupadoPorPrincipal.set("SECUNDARIO", dsvAgrupadoPorPrincipal.get("SECUNDARIO", indexAtual));
                        dsvAgrupadoPorPrincipal.set("PRINCIPAL", getMask(dsvAgrupadoPorPrincipal, parametros));
                    } else {
                        codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual);
                        codNovo = getCod(codAtual, grauDoSubstituido, grauInt, parametros);

                        dsvAgrupadoPorPrincipal.set("CODPROJ", codNovo);
                        dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                        dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                        dsvAgrupadoPorPrincipal.set("SECUNDARIO", dsvAgrupadoPorPrincipal.get("SECUNDARIO", indexAtual));
                        dsvAgrupadoPorPrincipal.set("PRINCIPAL", getMask(dsvAgrupadoPorPrincipal, parametros));
                    }

                    // The description follows the derived code, not the description of the folded
                    // row.
                    dsvAgrupadoPorPrincipal.set("DESCRICAO", getDescricaoNatCCus(codNovo, parametros));
                    dsvAgrupadoPorPrincipal.atualizar();
                    atualizaMascaras(dsvAgrupadoPorPrincipal, parametros);
                    indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                }

                // The scan above and any new row move the cursor, so it goes back to the row being
                // folded. The unindexed get calls below and removeLinhaAtual must act on that row,
                // not on the target.
                dsvAgrupadoPorPrincipal.irParaLinha(indexAtual);
                dsvAgrupadoPorPrincipal.abrirParaAtualizar(indexPrincipal);

                // The target receives the current row's value plus its own, and a null target
                // counts as zero. For example, 150 folded into a null target gives 150, and into
                // 200 gives 350. The current row's value is cast and added directly, so it must
                // not be null.
                dsvAgrupadoPorPrincipal.set("RECEITA",
                        ((BigDecimal) dsvAgrupadoPorPrincipal.get("RECEITA")).add(dsvAgrupadoPorPrincipal.get("RECEITA", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("RECEITA", indexPrincipal)), indexPrincipal);
                dsvAgrupadoPorPrincipal.set("DESPESA",
                        ((BigDecimal) dsvAgrupadoPorPrincipal.get("DESPESA")).add(dsvAgrupadoPorPrincipal.get("DESPESA", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("DESPESA", indexPrincipal)), indexPrincipal);
                dsvAgrupadoPorPrincipal.set("VLRLIQUIDO",
                        ((BigDecimal) dsvAgrupadoPorPrincipal.get("VLRLIQUIDO")).add(dsvAgrupadoPorPrincipal.get("VLRLIQUIDO", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("VLRLIQUIDO", indexPrincipal)), indexPrincipal);
                dsvAgrupadoPorPrincipal.set("VLRDESDOB",
                        ((BigDecimal) dsvAgrupadoPorPrincipal.get("VLRDESDOB")).add(dsvAgrupadoPorPrincipal.get("VLRDESDOB", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("VLRDESDOB", indexPrincipal)), indexPrincipal);

                if (isRelatorioSinteticoMensal(parametros)) {
                    for (int i = 1; i <= 12; i++) {
                        String mes = StringUtils.stringZero(String.valueOf(i), 2);
                        String vlr = "VLR" + mes;
                        String rec = "REC" + mes;
                        String desp = "DESP" + mes;

                        // A month is added only when the folded row has a value for it. A null
                        // there leaves the target's month unchanged.
                        if (dsvAgrupadoPorPrincipal.get(vlr) != null)
                            dsvAgrupadoPorPrincipal.set(vlr,
                                    ((BigDecimal) dsvAgrupadoPorPrincipal.get(vlr)).add(dsvAgrupadoPorPrincipal.get(vlr, indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get(vlr, indexPrincipal)), indexPrincipal);

                        if (dsvAgrupadoPorPrincipal.get(rec) != null)
                            dsvAgrupadoPorPrincipal.set(rec,
                                    ((BigDecimal) dsvAgrupadoPorPrincipal.get(rec)).add(dsvAgrupadoPorPrincipal.get(rec, indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get(rec, indexPrincipal)), indexPrincipal);

                        if (dsvAgrupadoPorPrincipal.get(desp) != null)
                            dsvAgrupadoPorPrincipal.set(desp,
                                    ((BigDecimal) dsvAgrupadoPorPrincipal.get(desp)).add(dsvAgrupadoPorPrincipal.get(desp, indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get(desp, indexPrincipal)), indexPrincipal);
                    }
                }

                dsvAgrupadoPorPrincipal.atualizar(indexPrincipal);
                // The folded row is deleted after its totals are added to the target. Otherwise
                // the same amounts would be counted again at the shallower level.
                dsvAgrupadoPorPrincipal.removeLinhaAtual();
            }
        }

        // This step runs only after all principal folding has finished, so it regroups rows that
        // are already at depth grau.
        if (grau2 != null && parametros.interno != 0) { // só passa aqui se for por Interno/Secundário
            dsvAgrupadoPorPrincipal.inicio();
            while (dsvAgrupadoPorPrincipal.proximo()) {
                BigDecimal grau2Rel = getGrau((String) dsvAgrupadoPorPrincipal.get(secundarioLabel));

                // GRAU2 is stored on every row visited. It is read back from the folded row
                // further down.
                dsvAgrupadoPorPrincipal.set("GRAU2", grau2Rel);

                if (grau2Rel.compareTo(grau2) == 1) {
                    principal = (String) dsvAgrupadoPorPrincipal.get(principalLabel);
                    // The principal is kept as it is, and only the secondary mask is cut to grau2
                    // levels.
                    secundario = sinteticaGrau((String) dsvAgrupadoPorPrincipal.get(secundarioLabel), grau2.intValue());

                    int indexAtual = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                    dsvAgrupadoPorPrincipal.inicio();
                    indexPrincipal = -1;
                    while (dsvAgrupadoPorPrincipal.proximo()) {
                        if (dsvAgrupadoPorPrincipal.get(principalLabel).equals(principal) && dsvAgrupadoPorPrincipal.get(secundarioLabel).equals(secundario)) {
                            indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                            break;
                        }
                    }

                    if (indexPrincipal == -1) {
                        dsvAgrupadoPorPrincipal.novaLinha();
                        dsvAgrupadoPorPrincipal.set("PRINCIPAL", principal);
                        // The new row takes the principal depth grau, not grau2.
                        dsvAgrupadoPorPrincipal.set("GRAU", grau);
                        dsvAgrupadoPorPrincipal.salvar();

                        int grauNovo = grau2.intValue();
                        // The secondary depth comes from the GRAU2 written on the folded row
                        // earlier in this loop.
                        int grauAtual = ((BigDecimal) dsvAgrupadoPorPrincipal.get("GRAU2", indexAtual)).intValue();
                        BigDecimal codAtual = null;
                        BigDecimal codNovo = null;

                        dsvAgrupadoPorPrincipal.abrirParaAtualizar();
                        // In this step the secondary code column is CODCENCUS for nature reports
                        // and CODNAT for the other report kinds.
                        if (isRelatorioNatureza(parametros)) {
                            codAtual = (BigDecimal)dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual);
                            codNovo = getCodComInterno(codAtual, grauAtual, grauNovo, parametros);

                            dsvAgrupadoPorPrincipal.set("CODCENCUS", codNovo);
                            dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                            dsvAgrupadoPorPrincipal.set(secundarioLabel, secundario);
                            dsvAgrupadoPorPrincipal.set(principalLabel, getMask(dsvAgrupadoPorPrincipal, parametros));
                            dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                        } else if (isRelatorioCentroResultado(parametros)) {
                            codAtual = (BigDecimal)dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual);
                            codNovo = getCodComInterno(codAtual, grauAtual, grauNovo, parametros);

                            dsvAgrupadoPorPrincipal.set("CODNAT", codNovo);
                            dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                            dsvAgrupadoPorPrincipal.set(secundarioLabel, secundario);
                            dsvAgrupadoPorPrincipal.set(principalLabel, getMask(dsvAgrupadoPorPrincipal, parametros));
                            dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                        } else {
                            codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual);
                            codNovo = getCodComInterno(codAtual, grauAtual, grauNovo, parametros);

                            dsvAgrupadoPorPrincipal.set("CODNAT", codNovo);
                            dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                            dsvAgrupadoPorPrincipal.set(secundarioLabel, secundario);
                            dsvAgrupadoPorPrincipal.set(principalLabel, getMask(dsvAgrupadoPorPrincipal, parametros));
                            dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                        }

                        // With interno 2 a further code column is derived: CODPROJ for nature and
                        // result-centre reports, CODCENCUS otherwise.
                        if (parametros.interno == 2) {
                            if (isRelatorioNatureza(parametros)
                                    || isRelatorioCentroResultado(parametros)) {
                                codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual);
                                codNovo = getCodComInterno(codAtual, grauAtual, grauNovo, parametros);

                                dsvAgrupadoPorPrincipal.set("CODPROJ", codNovo);
                                dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                                dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                            } else {
                                codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual);
                                codNovo = getCodComInterno(codAtual, grauAtual, grauNovo, parametros);

                                dsvAgrupadoPorPrincipal.set("CODCENCUS", codNovo);
                                dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                                dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                            }
                        }

                        // A missing description is stored as an empty string.
                        String descricao = (String) dsvAgrupadoPorPrincipal.get("DESCRICAO", indexAtual);
                        dsvAgrupadoPorPrincipal.set("DESCRICAO", descricao == null ? "" : descricao);
                        dsvAgrupadoPorPrincipal.atualizar();
                        indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                    }

                    dsvAgrupadoPorPrincipal.irParaLinha(indexAtual);
                    dsvAgrupadoPorPrincipal.abrirParaAtualizar(indexPrincipal);

                    dsvAgrupadoPorPrincipal.set("RECEITA",
                            ((BigDecimal) dsvAgrupadoPorPrincipal.get("RECEITA")).add(dsvAgrupadoPorPrincipal.get("RECEITA", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("RECEITA", indexPrincipal)), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("DESPESA",
                            ((BigDecimal) dsvAgrupadoPorPrincipal.get("DESPESA")).add(dsvAgrupadoPorPrincipal.get("DESPESA", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("DESPESA", indexPrincipal)), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("VLRLIQUIDO",
                            ((BigDecimal) dsvAgrupadoPorPrincipal.get("VLRLIQUIDO")).add(dsvAgrupadoPorPrincipal.get("VLRLIQUIDO", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("VLRLIQUIDO", indexPrincipal)), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("VLRDESDOB",
                            ((BigDecimal) dsvAgrupadoPorPrincipal.get("VLRDESDOB")).add(dsvAgrupadoPorPrincipal.get("VLRDESDOB", indexPrincipal) == null ? BigDecimalUtil.ZERO_VALUE : (BigDecimal) dsvAgrupadoPorPrincipal.get("VLRDESDOB", indexPrincipal)), indexPrincipal);

                    // The hierarchy columns and names of the folded row are copied onto the
                    // target. When several rows fold into one target, the last one folded wins.
                    dsvAgrupadoPorPrincipal.set("PAINIVEL4", dsvAgrupadoPorPrincipal.get("PAINIVEL4", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("PAINIVEL3", dsvAgrupadoPorPrincipal.get("PAINIVEL3", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("PAINIVEL2", dsvAgrupadoPorPrincipal.get("PAINIVEL2", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("PAINIVEL1", dsvAgrupadoPorPrincipal.get("PAINIVEL1", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("NOME_PAINIVEL4", dsvAgrupadoPorPrincipal.get("NOME_PAINIVEL4", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("NOME_PAINIVEL3", dsvAgrupadoPorPrincipal.get("NOME_PAINIVEL3", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("NOME_PAINIVEL2", dsvAgrupadoPorPrincipal.get("NOME_PAINIVEL2", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("NOME_PAINIVEL1", dsvAgrupadoPorPrincipal.get("NOME_PAINIVEL1", indexAtual), indexPrincipal);

                    dsvAgrupadoPorPrincipal.atualizar(indexPrincipal);
                    dsvAgrupadoPorPrincipal.removeLinhaAtual();
                }
            }
        }
    }

    // grau = quantidade de níveis da máscara, sem os zeros
    private BigDecimal getGrau(String mask) {
        // StringTokenizer skips empty tokens, so repeated, leading or trailing dots add no level,
        // and an empty cleaned mask gives 0. For example, a cleaned mask "1.2.3" gives 3.
        StringTokenizer tokenizer = new StringTokenizer(limpaZerosMask(mask), ".");

        return BigDecimal.valueOf(tokenizer.countTokens());
    }
}
