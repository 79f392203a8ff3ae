/*
 * Rolls up the rows of a DataSetVirtual so that every row deeper than a requested level is folded
 * into an aggregate row at that level, summing its RECEITA, DESPESA, VLRLIQUIDO and VLRDESDOB and,
 * for the monthly synthetic report, its monthly columns. agrupaValoresPorGrauMaximo makes two
 * passes over the same dataset. The first groups by the principal mask using the GRAU column. The
 * second, run only when grau2 is given and parametros.interno is not 0, groups by the secondary
 * mask using a level counted by getGrau. Both passes share the dataset's cursor: each inner search
 * rewinds it, and irParaLinha restores it to the folded row before that row is summed and removed.
 */
package br.com.meldaria.mgefin.model.utils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.StringTokenizer;

public class RelatorioGerencialFinanceiroHelper {

    /**
     * Compared against grau to choose the PAINIVEL3 column in the first pass.
     */
    private static final BigDecimal BigDecimal_TWO = BigDecimal.valueOf(2);

    /**
     * Folds rows in place: each row whose level exceeds grau (first pass) or grau2 (second pass)
     * is added into a matching aggregator row, found or created, and then deleted. The dataset
     * therefore ends with fewer rows, and the aggregator rows carry the totals.
     */
    private void agrupaValoresPorGrauMaximo(DataSetVirtual dsvAgrupadoPorPrincipal,
            BigDecimal grau, BigDecimal grau2, Parametros parametros) throws Exception {
        consertaCampoGrau(parametros);

        String principal = "";
        String secundario = "";
        // Rows are matched on these two column names; secundarioLabel decides whether the
        // secondary column takes part in the match.
        String principalLabel = "PRINCIPAL";
        String secundarioLabel = "";

        // With interno 0 both labels name PRINCIPAL, so matching uses the principal value alone,
        // and the second pass below is skipped.
        if (parametros.interno == 0) {
            secundarioLabel = "PRINCIPAL";
        } else {
            secundarioLabel = "SECUNDARIO";
        }

        int grauDoSubstituido;
        int grauCompletoDoSubstituido;
        int grauNovo;
        int indexPrincipal;
        int indexAtual;

        // Verificação dos níveis mais a esquerda da máscara para agrupar os dados
        dsvAgrupadoPorPrincipal.inicio();

        while (dsvAgrupadoPorPrincipal.proximo()) {
            // BigDecimal.compareTo returns -1, 0 or 1, so only rows strictly deeper than grau are
            // folded. Aggregator rows are written with GRAU equal to grau, so when the loop
            // reaches them they are never folded again.
            if (((BigDecimal) dsvAgrupadoPorPrincipal.get("GRAU")).compareTo(grau) == 1) {
                // The ancestor code comes from the PAINIVEL column chosen by the target level: 1
                // reads PAINIVEL4, 2 reads PAINIVEL3, 3 reads PAINIVEL2, and any other value reads
                // PAINIVEL1. BigDecimal.equals also compares scale, so grau must have scale zero
                // for the first three branches to match.
                if (BigDecimal.ONE.equals(grau)) {
                    principal = (String) dsvAgrupadoPorPrincipal.get("PAINIVEL4");
                } else if (BigDecimal_TWO.equals(grau)) {
                    principal = (String) dsvAgrupadoPorPrincipal.get("PAINIVEL3");
                } else if (BigDecimal.valueOf(3).equals(grau)) {
                    principal = (String) dsvAgrupadoPorPrincipal.get("PAINIVEL2");
                } else {
                    principal = (String) dsvAgrupadoPorPrincipal.get("PAINIVEL1");
                }

                // With interno 0 the secondary key is the principal itself; otherwise it is the
                // row's SECUNDARIO value as a string.
                if (principalLabel.equals(secundarioLabel)) {
                    secundario = principal;
                } else {
                    secundario = dsvAgrupadoPorPrincipal.get(secundarioLabel).toString();
                }

                // Busca pelo substituto da linha atual, com base nos labels informados.
                indexAtual = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                dsvAgrupadoPorPrincipal.inicio();
                indexPrincipal = -1;
                while (dsvAgrupadoPorPrincipal.proximo()) {
                    // The search stops at the first row whose keys match. indexPrincipal stays -1
                    // when no row matches, and that value triggers creation of a new aggregator.
                    if (isRelatorioSinteticoMensal(parametros)) {
                        // Caso o relatório seja sintetico mensal, o substituto é encontrado
                        // verificando-se apenas o PRINCIPAL.
                        if (dsvAgrupadoPorPrincipal.get(principalLabel).equals(principal)) {
                            indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                            break;
                        }
                    } else {
                        // Do contrário, é necessário verificar se tanto o PRINCIPAL quanto o
                        // SECUNDARIO são compatíveis com os valores obtidos.
                        if (dsvAgrupadoPorPrincipal.get(principalLabel).equals(principal)
                                && dsvAgrupadoPorPrincipal.get(secundarioLabel).equals(
                                        secundario)) {
                            indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                            break;
                        }
                    }
                }

                // Caso não encontre substituto, cria uma nova linha na memória e
                // utiliza dela para efetuar o "sub-agrupamento".
                if (indexPrincipal == -1) {
                    // The new aggregator starts with the ancestor as PRINCIPAL and the target
                    // level as GRAU. It is saved first, then reopened to fill in the columns
                    // derived from the folded row.
                    dsvAgrupadoPorPrincipal.novaLinha();

                    dsvAgrupadoPorPrincipal.set("PRINCIPAL", principal);
                    dsvAgrupadoPorPrincipal.set("GRAU", grau);

                    dsvAgrupadoPorPrincipal.salvar();
                    BigDecimal codAtual = null;
                    BigDecimal codNovo = null;

                    // getCod receives the folded row's code together with its own level and the
                    // target level, and its result becomes the aggregator's code.
                    grauNovo = grau.intValue();
                    grauDoSubstituido = ((BigDecimal) dsvAgrupadoPorPrincipal.get("GRAU", indexAtual)).intValue();
                    // Reopens the just-saved row, which is the current row, so the set calls below
                    // without an index write to the aggregator and not to the folded row.
                    dsvAgrupadoPorPrincipal.abrirParaAtualizar();
                    // The report type decides which code is rebuilt at the new level: CODNAT for
                    // natureza, CODCENCUS for centro de resultado, and CODPROJ otherwise. The
                    // other two codes and SECUNDARIO are copied from the folded row.
                    if (isRelatorioNatureza(parametros)) {
                        codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODNAT",
                                indexAtual);
                        codNovo = getCod(codAtual, grauDoSubstituido, grauNovo, parametros);
                        dsvAgrupadoPorPrincipal.set("CODNAT", codNovo);
                        dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                        dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                        dsvAgrupadoPorPrincipal.set("SECUNDARIO", dsvAgrupadoPorPrincipal.get("SECUNDARIO", indexAtual));
                        // getMask is called last in each branch, after the aggregator's code
                        // columns are filled, so it receives the dataset with the new row's codes
                        // already in place.
                        dsvAgrupadoPorPrincipal.set("PRINCIPAL", getMask(dsvAgrupadoPorPrincipal, parametros));

                    } else if (isRelatorioCentroResultado(parametros)) {
                        codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual);
                        codNovo = getCod(codAtual, grauDoSubstituido, grauNovo, parametros);
                        dsvAgrupadoPorPrincipal.set("CODCENCUS", codNovo);
                        dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                        dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                        dsvAgrupadoPorPrincipal.set("SECUNDARIO", dsvAgrupadoPorPrincipal.get("SECUNDARIO", indexAtual));
                        dsvAgrupadoPorPrincipal.set("PRINCIPAL", getMask(dsvAgrupadoPorPrincipal, parametros));

                    } else {
                        codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual);
                        codNovo = getCod(codAtual, grauDoSubstituido, grauNovo, parametros);
                        dsvAgrupadoPorPrincipal.set("CODPROJ", codNovo);
                        dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                        dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                        dsvAgrupadoPorPrincipal.set("SECUNDARIO", dsvAgrupadoPorPrincipal.get("SECUNDARIO", indexAtual));
                        dsvAgrupadoPorPrincipal.set("PRINCIPAL", getMask(dsvAgrupadoPorPrincipal, parametros));
                    }

                    // The description is looked up from the rebuilt code, not copied from the
                    // folded row.
                    dsvAgrupadoPorPrincipal.set("DESCRICAO", getDescricaoNatCCus(codNovo, parametros));

                    // The aggregator's fields are committed before atualizaMascaras runs on the
                    // dataset.
                    dsvAgrupadoPorPrincipal.atualizar();
                    atualizaMascaras(dsvAgrupadoPorPrincipal, parametros);

                    // The current index at this point is taken as the aggregator's position for
                    // the sums below.
                    indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                }
                // The cursor goes back to the folded row: the unindexed get calls below read it,
                // and removeLinhaAtual later deletes it.
                dsvAgrupadoPorPrincipal.irParaLinha(indexAtual);
                // Each total becomes folded value plus aggregator value, with a null aggregator
                // value counted as zero. For example, a new aggregator receives RECEITA 150 from
                // its first child, and a second child with 50 brings it to 200.
                dsvAgrupadoPorPrincipal.abrirParaAtualizar(indexPrincipal);

                // Soma os valores da linha atual na linha agrupadora
                dsvAgrupadoPorPrincipal.set("RECEITA", ((BigDecimal) dsvAgrupadoPorPrincipal.get("RECEITA")).add(
                        (dsvAgrupadoPorPrincipal.get("RECEITA", indexPrincipal) == null) ? BigDecimalUtil.ZERO_VALUE
                                : (BigDecimal) dsvAgrupadoPorPrincipal.get("RECEITA", indexPrincipal)), indexPrincipal);
                dsvAgrupadoPorPrincipal.set("DESPESA", ((BigDecimal) dsvAgrupadoPorPrincipal.get("DESPESA")).add(
                        (dsvAgrupadoPorPrincipal.get("DESPESA", indexPrincipal) == null) ? BigDecimalUtil.ZERO_VALUE
                                : (BigDecimal) dsvAgrupadoPorPrincipal.get("DESPESA", indexPrincipal)), indexPrincipal);
                dsvAgrupadoPorPrincipal.set("VLRLIQUIDO", ((BigDecimal) dsvAgrupadoPorPrincipal.get("VLRLIQUIDO")).add(
                        (dsvAgrupadoPorPrincipal.get("VLRLIQUIDO", indexPrincipal) == null) ? BigDecimalUtil.ZERO_VALUE
                                : (BigDecimal) dsvAgrupadoPorPrincipal.get("VLRLIQUIDO", indexPrincipal)), indexPrincipal);

                dsvAgrupadoPorPrincipal.set("VLRDESDOB", ((BigDecimal) dsvAgrupadoPorPrincipal.get("VLRDESDOB")).add(
                        (dsvAgrupadoPorPrincipal.get("VLRDESDOB", indexPrincipal) == null) ? BigDecimalUtil.ZERO_VALUE
                                : (BigDecimal) dsvAgrupadoPorPrincipal.get("VLRDESDOB", indexPrincipal)), indexPrincipal);

                // Only the monthly synthetic report carries per-month columns. Each month uses the
                // suffix built by StringUtils.stringZero from i and 2, for i from 1 to 12.
                if (isRelatorioSinteticoMensal(parametros)) {
                    for (int i = 1; i <= 12; i++) {
                        // The VLR, REC and DESP columns for a month are each added only when the
                        // folded row has a value in that column, so months absent from the child
                        // leave the aggregator unchanged.
                        String mes = StringUtils.stringZero(String.valueOf(i), 2);

                        String vlr = "VLR" + mes;
                        String rec = "REC" + mes;
                        String desp = "DESP" + mes;

                        if (dsvAgrupadoPorPrincipal.get(vlr) != null) {
                            dsvAgrupadoPorPrincipal.set(vlr, ((BigDecimal) dsvAgrupadoPorPrincipal.get(vlr)).add(
                                    (dsvAgrupadoPorPrincipal.get(vlr, indexPrincipal) == null) ? BigDecimalUtil.ZERO_VALUE
                                            : (BigDecimal) dsvAgrupadoPorPrincipal.get(vlr, indexPrincipal)),
                                    indexPrincipal);
                        }

                        if (dsvAgrupadoPorPrincipal.get(rec) != null) {
                            dsvAgrupadoPorPrincipal.set(rec, ((BigDecimal) dsvAgrupadoPorPrincipal.get(rec)).add(
                                    (dsvAgrupadoPorPrincipal.get(rec, indexPrincipal) == null) ? BigDecimalUtil.ZERO_VALUE
                                            : (BigDecimal) dsvAgrupadoPorPrincipal.get(rec, indexPrincipal)),
                                    indexPrincipal);
                        }

                        if (dsvAgrupadoPorPrincipal.get(desp) != null) {
                            dsvAgrupadoPorPrincipal.set(desp, ((BigDecimal) dsvAgrupadoPorPrincipal.get(desp)).add(
                                    (dsvAgrupadoPorPrincipal.get(desp, indexPrincipal) == null) ? BigDecimalUtil.ZERO_VALUE
                                            : (BigDecimal) dsvAgrupadoPorPrincipal.get(desp, indexPrincipal)),
                                    indexPrincipal);
                        }
                    }
                }

                // The aggregator is committed before the folded row is removed, so each detail row
                // ends up counted only once, inside its aggregator.
                dsvAgrupadoPorPrincipal.atualizar(indexPrincipal);
                dsvAgrupadoPorPrincipal.removeLinhaAtual();
            }
        }

        // Agrupamento pelo grau do campo secundário
        if ((grau2 != null) && (parametros.interno != 0)) {
            // The second pass starts over from the first row, now including the aggregators
            // created above, and groups by the secondary mask.
            dsvAgrupadoPorPrincipal.inicio();
            while (dsvAgrupadoPorPrincipal.proximo()) {
                // The secondary level is the number of dot-separated parts of the secondary mask,
                // as computed by getGrau.
                BigDecimal grau2Rel = getGrau((String) dsvAgrupadoPorPrincipal.get(secundarioLabel));
                // Stored on the row because, when a new aggregator is created, its code rebuild
                // reads this GRAU2 back by index from the folded row.
                dsvAgrupadoPorPrincipal.set("GRAU2", grau2Rel);
                // Only rows whose secondary level is strictly above grau2 are folded. Their
                // principal is kept as is, and their secondary is cut down to grau2 by
                // sinteticaGrau.
                if (grau2Rel.compareTo(grau2) == 1) {
                    principal = (String) dsvAgrupadoPorPrincipal.get(principalLabel);
                    secundario = sinteticaGrau((String) dsvAgrupadoPorPrincipal.get(secundarioLabel), grau2.intValue());
                    indexAtual = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();

                    dsvAgrupadoPorPrincipal.inicio();
                    indexPrincipal = -1;
                    while (dsvAgrupadoPorPrincipal.proximo()) {
                        if (dsvAgrupadoPorPrincipal.get(principalLabel).equals(principal)
                                && dsvAgrupadoPorPrincipal.get(secundarioLabel).equals(secundario)) {
                            indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                            break;
                        }
                    }
                    // A new secondary aggregator gets GRAU set to the principal target grau, not
                    // grau2, along with the unchanged principal.
                    if (indexPrincipal == -1) {
                        dsvAgrupadoPorPrincipal.novaLinha();
                        dsvAgrupadoPorPrincipal.set("PRINCIPAL", principal);
                        dsvAgrupadoPorPrincipal.set("GRAU", grau);
                        dsvAgrupadoPorPrincipal.salvar();
                        BigDecimal codAtual = null;
                        BigDecimal codNovo = null;

                        // Here the levels passed to getCodComInterno are the folded row's GRAU2
                        // and grau2, not the principal levels.
                        grauNovo = grau2.intValue();
                        grauCompletoDoSubstituido = ((BigDecimal) dsvAgrupadoPorPrincipal.get("GRAU2", indexAtual)).intValue();
                        dsvAgrupadoPorPrincipal.abrirParaAtualizar();
                        // Because this pass groups by the secondary dimension, the rebuilt code
                        // swaps roles: CODCENCUS for natureza, and CODNAT for centro de resultado
                        // and for the remaining report type. The truncated secondary is written,
                        // and PRINCIPAL comes from getMask.
                        if (isRelatorioNatureza(parametros)) {
                            codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual);
                            codNovo = getCodComInterno(codAtual, grauCompletoDoSubstituido, grauNovo, parametros);

                            dsvAgrupadoPorPrincipal.set("CODCENCUS", codNovo);
                            dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                            dsvAgrupadoPorPrincipal.set(secundarioLabel, secundario);
                            dsvAgrupadoPorPrincipal.set(principalLabel, getMask(dsvAgrupadoPorPrincipal, parametros));
                            dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));

                        } else if (isRelatorioCentroResultado(parametros)) {
                            codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual);
                            codNovo = getCodComInterno(codAtual, grauCompletoDoSubstituido, grauNovo, parametros);

                            dsvAgrupadoPorPrincipal.set("CODNAT", codNovo);
                            dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                            dsvAgrupadoPorPrincipal.set(secundarioLabel, secundario);
                            dsvAgrupadoPorPrincipal.set(principalLabel, getMask(dsvAgrupadoPorPrincipal, parametros));
                            dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));

                        } else {
                            codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual);
                            codNovo = getCodComInterno(codAtual, grauCompletoDoSubstituido, grauNovo, parametros);

                            dsvAgrupadoPorPrincipal.set("CODNAT", codNovo);
                            dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                            dsvAgrupadoPorPrincipal.set(secundarioLabel, secundario);
                            dsvAgrupadoPorPrincipal.set(principalLabel, getMask(dsvAgrupadoPorPrincipal, parametros));
                            dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                        }

                        // When interno is 2, a third code is rebuilt with the same levels:
                        // CODCENCUS for reports that are neither natureza nor centro de resultado,
                        // CODPROJ otherwise. The other two code columns are copied again from the
                        // folded row, replacing the values set above.
                        if (parametros.interno == 2) {
                            if ((!isRelatorioNatureza(parametros)) && (!isRelatorioCentroResultado(parametros))) {
                                codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual);
                                codNovo = getCodComInterno(codAtual, grauCompletoDoSubstituido, grauNovo, parametros);

                                dsvAgrupadoPorPrincipal.set("CODCENCUS", codNovo);
                                dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                                dsvAgrupadoPorPrincipal.set("CODPROJ", dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual));
                            } else {
                                codAtual = (BigDecimal) dsvAgrupadoPorPrincipal.get("CODPROJ", indexAtual);
                                codNovo = getCodComInterno(codAtual, grauCompletoDoSubstituido, grauNovo, parametros);

                                dsvAgrupadoPorPrincipal.set("CODPROJ", codNovo);
                                dsvAgrupadoPorPrincipal.set("CODNAT", dsvAgrupadoPorPrincipal.get("CODNAT", indexAtual));
                                dsvAgrupadoPorPrincipal.set("CODCENCUS", dsvAgrupadoPorPrincipal.get("CODCENCUS", indexAtual));
                            }
                        }

                        // Unlike the first pass, the description is copied from the folded row,
                        // with null stored as an empty string.
                        String descricao = (String) dsvAgrupadoPorPrincipal.get("DESCRICAO", indexAtual);
                        dsvAgrupadoPorPrincipal.set("DESCRICAO", descricao == null ? "" : descricao);

                        // No atualizaMascaras call follows in this pass, so the aggregator's index
                        // is taken right after the commit.
                        dsvAgrupadoPorPrincipal.atualizar();
                        indexPrincipal = dsvAgrupadoPorPrincipal.getIndexLinhaAtual();
                    }
                    dsvAgrupadoPorPrincipal.irParaLinha(indexAtual);
                    dsvAgrupadoPorPrincipal.abrirParaAtualizar(indexPrincipal);

                    dsvAgrupadoPorPrincipal.set("RECEITA", ((BigDecimal) dsvAgrupadoPorPrincipal.get("RECEITA")).add(
                            (dsvAgrupadoPorPrincipal.get("RECEITA", indexPrincipal) == null) ? BigDecimalUtil.ZERO_VALUE :
                                    (BigDecimal) dsvAgrupadoPorPrincipal.get("RECEITA", indexPrincipal)), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("DESPESA", ((BigDecimal) dsvAgrupadoPorPrincipal.get("DESPESA")).add(
                            (dsvAgrupadoPorPrincipal.get("DESPESA", indexPrincipal) == null) ? BigDecimalUtil.ZERO_VALUE :
                                    (BigDecimal) dsvAgrupadoPorPrincipal.get("DESPESA", indexPrincipal)), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("VLRLIQUIDO", ((BigDecimal) dsvAgrupadoPorPrincipal.get("VLRLIQUIDO")).add(
                            (dsvAgrupadoPorPrincipal.get("VLRLIQUIDO", indexPrincipal) == null) ? BigDecimalUtil.ZERO_VALUE :
                                    (BigDecimal) dsvAgrupadoPorPrincipal.get("VLRLIQUIDO", indexPrincipal)), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("VLRDESDOB", ((BigDecimal) dsvAgrupadoPorPrincipal.get("VLRDESDOB")).add(
                            (dsvAgrupadoPorPrincipal.get("VLRDESDOB", indexPrincipal) == null) ? BigDecimalUtil.ZERO_VALUE :
                                    (BigDecimal) dsvAgrupadoPorPrincipal.get("VLRDESDOB", indexPrincipal)), indexPrincipal);

                    // The ancestor codes PAINIVEL1 to PAINIVEL4 are copied from each folded row,
                    // so the aggregator keeps those of the last row folded into it.
                    dsvAgrupadoPorPrincipal.set("PAINIVEL4", dsvAgrupadoPorPrincipal.get("PAINIVEL4", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("PAINIVEL3", dsvAgrupadoPorPrincipal.get("PAINIVEL3", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("PAINIVEL2", dsvAgrupadoPorPrincipal.get("PAINIVEL2", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("PAINIVEL1", dsvAgrupadoPorPrincipal.get("PAINIVEL1", indexAtual), indexPrincipal);

                    // The ancestor names are handled the same way: the last folded row's values
                    // overwrite earlier ones.
                    dsvAgrupadoPorPrincipal.set("NOME_PAINIVEL4", dsvAgrupadoPorPrincipal.get("NOME_PAINIVEL4", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("NOME_PAINIVEL3", dsvAgrupadoPorPrincipal.get("NOME_PAINIVEL3", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("NOME_PAINIVEL2", dsvAgrupadoPorPrincipal.get("NOME_PAINIVEL2", indexAtual), indexPrincipal);
                    dsvAgrupadoPorPrincipal.set("NOME_PAINIVEL1", dsvAgrupadoPorPrincipal.get("NOME_PAINIVEL1", indexAtual), indexPrincipal);

                    // The second pass sums only the four totals, not the monthly columns. The
                    // aggregator is committed, then the folded row is removed.
                    dsvAgrupadoPorPrincipal.atualizar(indexPrincipal);
                    dsvAgrupadoPorPrincipal.removeLinhaAtual();

                }
            }
        }
    }

    /**
     * Returns the level of a mask as the number of dot-separated parts left after limpaZerosMask.
     * StringTokenizer skips empty tokens, so leading, trailing or doubled dots add nothing. A
     * cleaned mask such as 1.02.003 gives 3, and an empty string gives 0.
     */
    private BigDecimal getGrau(String mask) {
        // Limpa a máscara de todos os zeros que não devem ser considerados para
        // o cálculo do grau atual
        StringTokenizer tokenizer = new StringTokenizer(limpaZerosMask(mask), ".");
        return BigDecimal.valueOf(tokenizer.countTokens());
    }

}
