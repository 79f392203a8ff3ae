/*
 * Prepares the rows and the base SQL for a managerial financial report. The row method rescales
 * the current row of a DataSetVirtual by an apportionment percentage and rewrites its codes,
 * values and derived columns. Special natures such as interest, fines and taxes become extra rows
 * copied from it. validaNatEspecial decides which special keys apply to a row, and tratarMoeda
 * converts the row's value into the auxiliary currency through the utils field.
 * montaQueryBaseFinanceiro fills placeholders in a query buffer and returns its positional
 * parameters; pstmQueImf is used with NUFIN bound to its first parameter, so it has to be prepared
 * before special-nature rows are inserted.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

public class RelatorioGerencialFinanceiroHelper {

	/**
	 * Query run once per row for the OUTIMP special key; each non-null value in the first column
	 * of its result becomes its own duplicated row.
	 */
	private PreparedStatement pstmQueImf;

	/**
	 * Currency helper used by tratarMoeda to recompute VLRDESDOB in the auxiliary currency.
	 */
	private RelatoriosGerenciaisUtil utils;

	/**
	 * Works on the dataset's current row, which must hold non-null BigDecimals in VLRDESDOB,
	 * VLRLIQUIDO, CODNAT, CODPARC, NUMCONTRATO, CODCENCUS and RECDESP, or the unboxing fails; only
	 * CODPROJ may be null and is read as 0. When rst is given it must already be positioned on an
	 * apportionment row.
	 */
	private void inserirNoDataSetVirtual(DataSetVirtual dataSetParaPreenchimento, ResultSet rst, boolean possuiRateio,
			boolean isNatEspecial, Parametros parametros) throws Exception {
		double vlrDesdob = ((BigDecimal) dataSetParaPreenchimento.get("VLRDESDOB")).doubleValue();
		double vlrLiquido = ((BigDecimal) dataSetParaPreenchimento.get("VLRLIQUIDO")).doubleValue();
		int codNat = ((BigDecimal) dataSetParaPreenchimento.get("CODNAT")).intValue();
		int codProj = ((BigDecimal) (dataSetParaPreenchimento.get("CODPROJ") == null ? BigDecimalUtil.valueOf("0")
				: dataSetParaPreenchimento.get("CODPROJ"))).intValue();
		int codParc = ((BigDecimal) dataSetParaPreenchimento.get("CODPARC")).intValue();
		int numContrato = ((BigDecimal) dataSetParaPreenchimento.get("NUMCONTRATO")).intValue();
		long codCencus = ((BigDecimal) dataSetParaPreenchimento.get("CODCENCUS")).longValue();
		int recDesp = ((BigDecimal) dataSetParaPreenchimento.get("RECDESP")).intValue();
		// Defaults to 100 so that with no apportionment row the values pass through unscaled.
		double percRateio = 100;
		if (rst != null) {
			percRateio = rst.getDouble("PERCRATEIO");
		}
		if (rst != null && possuiRateio) {
			long codCencusRat = rst.getLong("CODCENCUS");
			int codNatRat = rst.getInt("CODNAT");
			int codProjRat = rst.getInt("CODPROJ");
			int codParcRat = rst.getInt("CODPARC");
			int numContratoRat = rst.getInt("NUMCONTRATO");
			// A zero amount with an AD_VALOR column takes the apportionment row's absolute value;
			// otherwise it is scaled, e.g. 200 at PERCRATEIO 25 gives 200 * 25 / 100 = 50.
			if ((vlrDesdob == 0) && (parametros.temCampoAD_VALOR)) {
				vlrDesdob = rst.getDouble("AD_VALOR");
			} else {
				vlrDesdob = (vlrDesdob * percRateio) / 100;
			}

			if ((vlrLiquido == 0) && (parametros.temCampoAD_VALOR)) {
				vlrLiquido = rst.getDouble("AD_VALOR");
			} else {
				vlrLiquido = (vlrLiquido * percRateio) / 100;
			}

			// Cost center, nature and project always come from the apportionment row, even when
			// zero; partner and contract keep the title's value when the row gives 0, which is
			// also what getInt returns for SQL NULL.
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
		// All edits to the row sit between abrirParaAtualizar and atualizar; GRAU and DESCRICAO
		// are looked up with the nature after it has been replaced by the apportionment row.
		dataSetParaPreenchimento.abrirParaAtualizar();
		dataSetParaPreenchimento.set("VLRDESDOB", BigDecimalUtil.valueOf(vlrDesdob));
		dataSetParaPreenchimento.set("VLRLIQUIDO", BigDecimalUtil.valueOf(vlrLiquido));
		dataSetParaPreenchimento.set("CODCENCUS", BigDecimalUtil.valueOf(codCencus));
		dataSetParaPreenchimento.set("CODNAT", BigDecimalUtil.valueOf(codNat));
		dataSetParaPreenchimento.set("CODPROJ", BigDecimalUtil.valueOf(codProj));
		dataSetParaPreenchimento.set("CODPARC", BigDecimalUtil.valueOf(codParc));
		dataSetParaPreenchimento.set("NUMCONTRATO", BigDecimalUtil.valueOf(numContrato));

		dataSetParaPreenchimento.set("GRAU", parametros.grauPorCodNat.get(BigDecimalUtil.valueOf(codNat)));
		dataSetParaPreenchimento.set("DESCRICAO", getDescricaoNatCCus(BigDecimalUtil.valueOf(codNat), parametros));

		atualizaReceitaDespesa(recDesp, BigDecimalUtil.valueOf(vlrLiquido), BigDecimalUtil.valueOf(vlrDesdob),
				parametros.chkImprimeValorLiquido, dataSetParaPreenchimento);

		atualizaPrincipalSecundario(dataSetParaPreenchimento, parametros);

		atualizaMascaras(dataSetParaPreenchimento, parametros);

		dataSetParaPreenchimento.atualizar();

		// CAMPOS and CHAVES are parallel arrays: index i pairs a column name with a special-nature
		// key.
		if (isNatEspecial) {
			pstmQueImf.setObject(1, dataSetParaPreenchimento.get("NUFIN"));

			for (int i = 0; i < ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS.length; i++) {
				// OUTIMP ignores validaNatEspecial and the income/expense branches: every non-null
				// value returned for this title's NUFIN becomes a row under the NATDESP nature
				// mapped for that field.
				if (ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("OUTIMP")) {
					ResultSet rset = pstmQueImf.executeQuery();

					while (rset.next()) {
						BigDecimal valor = rset.getBigDecimal(1);
						if (valor != null) {
							BigDecimal codNatEsp = BigDecimalUtil.valueOf(getCodNaturezaEspecial("NATDESP",
									ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i], parametros));

							// The original row's index is saved so the cursor returns to it after
							// each copy is edited, and the next special field is then read from
							// the original values.
							int indexLinhaOriginal = dataSetParaPreenchimento.getIndexLinhaAtual();
							dataSetParaPreenchimento.duplicaLinhaAtual();

							dataSetParaPreenchimento.abrirParaAtualizar();

							int recDespNovo = recDesp;
							// Keys other than these five move the copy to the opposite side: an
							// income title's extra line becomes an expense; for an expense title a
							// negative value is made positive and the line becomes income, e.g.
							// -30 turns into 30.
							if (!ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("JURO")
									&& !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("MULTA")
									&& !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VARCAMB")
									&& !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VENDOR")
									&& !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("DESPCART")) {

								if (recDesp == 1) {
									recDespNovo = -1;
								} else if (recDesp == -1) {
									if (valor.intValue() < 0) {
										valor = valor.multiply(new BigDecimal(-1));
									}

									System.out.println(valor);
									recDespNovo = 1;
								}
							}

							dataSetParaPreenchimento.set("CODNAT", codNatEsp);
							dataSetParaPreenchimento.set("VLRLIQUIDO", valor);
							dataSetParaPreenchimento.set("VLRDESDOB", valor);
							dataSetParaPreenchimento.set("GRAU", parametros.grauPorCodNat.get(codNatEsp));
							dataSetParaPreenchimento.set("DESCRICAO", getDescricaoNatCCus(codNatEsp, parametros));

							atualizaReceitaDespesa(recDespNovo, valor, valor, parametros.chkImprimeValorLiquido,
									dataSetParaPreenchimento);

							atualizaPrincipalSecundario(dataSetParaPreenchimento, parametros);

							atualizaMascaras(dataSetParaPreenchimento, parametros);
							dataSetParaPreenchimento.atualizar();

							dataSetParaPreenchimento.irParaLinha(indexLinhaOriginal);

						}
					}

					rset.close();

				} else if (validaNatEspecial(dataSetParaPreenchimento,
						ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i])) {
					BigDecimal valor = null;
					// Interest is base plus negotiated minus released, with nulls as zero, e.g. 10
					// + 5 - 3 = 12; fines below use the same formula.
					if ("VLRJURO"
							.equals(ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i])) {
						valor = BigDecimalUtil
								.getValueOrZero((BigDecimal) dataSetParaPreenchimento.get("VLRJURO"))
								.add(BigDecimalUtil.getValueOrZero(
										(BigDecimal) dataSetParaPreenchimento.get("VLRJURONEGOC")))
								.subtract(BigDecimalUtil.getValueOrZero(
										(BigDecimal) dataSetParaPreenchimento.get("VLRJUROLIB")));

					} else if ("VLRMULTA"
							.equals(ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i])) {
						valor = BigDecimalUtil
								.getValueOrZero((BigDecimal) dataSetParaPreenchimento.get("VLRMULTA"))
								.add(BigDecimalUtil.getValueOrZero(
										(BigDecimal) dataSetParaPreenchimento.get("VLRMULTANEGOC")))
								.subtract(BigDecimalUtil.getValueOrZero(
										(BigDecimal) dataSetParaPreenchimento.get("VLRMULTALIB")));

					} else {
						// Other keys read the column named in CAMPOS directly, so the value may be
						// null and is then skipped.
						valor = (BigDecimal) dataSetParaPreenchimento
								.get(ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i]);
					}

					// With apportionment the special value is scaled like the main one, e.g. 80 *
					// 25 * 0.01 = 20; without it, a zero value takes AD_VALOR from the
					// apportionment row when that column and apportionment are both in use.
					if (valor != null && possuiRateio) {
						valor = valor.multiply(BigDecimalUtil.valueOf(percRateio))
								.multiply(BigDecimalUtil.valueOf(0.01));
					} else if (rst != null && (parametros.temCampoAD_VALOR && parametros.temRateio) && valor != null && valor.doubleValue() == 0) {
						valor = rst.getBigDecimal("AD_VALOR");
					}

					// Income titles map the special field through NATREC and expense titles
					// through NATDESP; a RECDESP other than 1 or -1 produces no special rows.
					if (recDesp == 1) {

						// Values that arredondaParaZero turns into zero produce no extra row.
						if (valor != null && !BigDecimal.ZERO.equals(arredondaParaZero(valor))) {
							BigDecimal codNatEsp = BigDecimalUtil.valueOf(
									getCodNaturezaEspecial("NATREC", ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i], parametros));

							// An empty nature filter lets every special nature through; otherwise
							// only filtered natures get a row, matching the FIN.CODNAT filter on
							// the base query.
							if(parametros.naturezasFiltradas.isEmpty() || parametros.naturezasFiltradas.contains(codNatEsp)) {
							int indexLinhaOriginal = dataSetParaPreenchimento.getIndexLinhaAtual();
							dataSetParaPreenchimento.duplicaLinhaAtual();

							dataSetParaPreenchimento.abrirParaAtualizar();

							if (codNatEsp.equals(BigDecimal.ZERO)) {
								dataSetParaPreenchimento.set("DESCRICAO", "<SEM NATUREZA>");
							}

							// The five listed keys keep the title's side; every other special
							// value is reported as an expense against an income title.
							int recDespNovo = recDesp;
							if (!ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("JURO")
									&& !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("MULTA")
									&& !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VARCAMB")
									&& !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VENDOR")
									&& !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("DESPCART")) {
								recDespNovo = -1;
							}

							dataSetParaPreenchimento.set("CODNAT", codNatEsp);
							dataSetParaPreenchimento.set("VLRLIQUIDO", valor);
							dataSetParaPreenchimento.set("VLRDESDOB", valor);
							dataSetParaPreenchimento.set("GRAU", parametros.grauPorCodNat.get(codNatEsp));
							dataSetParaPreenchimento.set("DESCRICAO", getDescricaoNatCCus(codNatEsp, parametros));

							atualizaReceitaDespesa(recDespNovo, valor, valor, parametros.chkImprimeValorLiquido,
									dataSetParaPreenchimento);

							atualizaPrincipalSecundario(dataSetParaPreenchimento, parametros);

							atualizaMascaras(dataSetParaPreenchimento, parametros);
							dataSetParaPreenchimento.atualizar();

							dataSetParaPreenchimento.irParaLinha(indexLinhaOriginal);
							}
						}

					} else if (recDesp == -1) {

						// Mirror of the income branch: the NATDESP mapping is used and non-listed
						// keys flip the copy to income.
						if (valor != null && !BigDecimalUtil.valueOf(0L).equals(arredondaParaZero(valor))) {
							BigDecimal codNatEsp = BigDecimalUtil.valueOf(getCodNaturezaEspecial("NATDESP",
									ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i], parametros));
							if(parametros.naturezasFiltradas.isEmpty() || parametros.naturezasFiltradas.contains(codNatEsp)) {

							int indexLinhaOriginal = dataSetParaPreenchimento.getIndexLinhaAtual();
							dataSetParaPreenchimento.duplicaLinhaAtual();

							dataSetParaPreenchimento.abrirParaAtualizar();

							if (codNatEsp.equals(BigDecimalUtil.valueOf(0L))) {
								dataSetParaPreenchimento.set("DESCRICAO", "<SEM NATUREZA>");
							}

							int recDespNovo = recDesp;
							if (!ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("JURO")
									&& !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("MULTA")
									&& !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VARCAMB")
									&& !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("VENDOR")
									&& !ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[i].equals("DESPCART")) {
								recDespNovo = 1;
							}

							dataSetParaPreenchimento.set("CODNAT", codNatEsp);
							dataSetParaPreenchimento.set("VLRLIQUIDO", valor);
							dataSetParaPreenchimento.set("VLRDESDOB", valor);
							dataSetParaPreenchimento.set("GRAU", parametros.grauPorCodNat.get(codNatEsp));
							dataSetParaPreenchimento.set("DESCRICAO", getDescricaoNatCCus(codNatEsp, parametros));

							atualizaReceitaDespesa(recDespNovo, valor, valor, parametros.chkImprimeValorLiquido,
									dataSetParaPreenchimento);

							atualizaPrincipalSecundario(dataSetParaPreenchimento, parametros);

							atualizaMascaras(dataSetParaPreenchimento, parametros);
							dataSetParaPreenchimento.atualizar();

							dataSetParaPreenchimento.irParaLinha(indexLinhaOriginal);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false only when a known key's flag does not match; unknown keys, OUTIMP included,
	 * are always accepted. Each tax is split by its retained flag, so a row yields either the
	 * plain key ("N") or the RET key ("S"), never both; interest and fines need a type of "1".
	 */
	private boolean validaNatEspecial(DataSetVirtual dataSetParaPreenchimento, String chave) {
		if ("JURO".equals(chave)) {
			if (!"1".equals(dataSetParaPreenchimento.get("TIPJURO")))
				return false;
		} else if ("MULTA".equals(chave)) {
			if (!"1".equals(dataSetParaPreenchimento.get("TIPMULTA")))
				return false;
		} else if ("INSS".equals(chave)) {
			if (!"N".equals(dataSetParaPreenchimento.get("INSSRETIDO")))
				return false;
		} else if ("INSSRET".equals(chave)) {
			if (!"S".equals(dataSetParaPreenchimento.get("INSSRETIDO")))
				return false;
		} else if ("IRRF".equals(chave)) {
			if (!"N".equals(dataSetParaPreenchimento.get("IRFRETIDO")))
				return false;
		} else if ("IRRFRET".equals(chave)) {
			if (!"S".equals(dataSetParaPreenchimento.get("IRFRETIDO")))
				return false;
		} else if ("ISS".equals(chave)) {
			if (!"N".equals(dataSetParaPreenchimento.get("ISSRETIDO")))
				return false;
		} else if ("ISSRET".equals(chave)) {
			if (!"S".equals(dataSetParaPreenchimento.get("ISSRETIDO")))
				return false;
		}
		return true;
	}

	/**
	 * Net printing first copies VLRLIQUIDO into VLRDESDOB, so the conversion below works on the
	 * net value. CODMOEDA must be non-null, and rows already in the auxiliary currency are left
	 * unconverted.
	 */
	private void tratarMoeda(DataSetVirtual dataSet, Parametros parametros) throws Exception {
		if (parametros.chkImprimeValorLiquido) {
			dataSet.set("VLRDESDOB", dataSet.get("VLRLIQUIDO"));
		}
		if (((BigDecimal) dataSet.get("CODMOEDA")).intValue() != parametros.codMoedaAux) {
			Timestamp datAuxMoeda;
			// 1: vencimento, 2: liquidação (ou vencimento), 3: data do parâmetro, demais: negociação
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
			}
			int valor0 = 0;
			double vlrMoedaBaixa = dataSet.get("VLRMOEDABAIXA") == null ? 0.0
					: ((BigDecimal) dataSet.get("VLRMOEDABAIXA")).doubleValue();
			double vlrMoeda = 0;
			if (parametros.chkImprimeValorLiquido && vlrMoedaBaixa != 0) {
				vlrMoeda = vlrMoedaBaixa;
			} else {
				vlrMoeda = vlrMoedaBaixa;
			}
			// Valores carries the current VLRDESDOB (null read as 0) and is updated by
			// atualizarValoresEmMoeda; only its VLRDESDOB is written back to the row.
			RelatoriosGerenciaisUtil.Valores valores = new RelatoriosGerenciaisUtil.Valores(
					BigDecimalUtil.getValueOrZero((BigDecimal) dataSet.get("VLRDESDOB")).doubleValue(), valor0);

			utils.atualizarValoresEmMoeda(vlrMoeda, ((BigDecimal) dataSet.get("CODMOEDA")).intValue(),
					parametros.codMoedaAux, (Timestamp) dataSet.get("DTNEG"), datAuxMoeda, parametros.fProcMoeda,
					parametros.fProcMoedaInexistente, valores);

			dataSet.set("VLRDESDOB", BigDecimal.valueOf(valores.getVlrDesdob()));
		}
	}

	/**
	 * The buffer is expected to contain the placeholders replaced here; the returned map is keyed
	 * by 1-based positional index, with date parameters from montaWhereDatas first, then those
	 * added by the certification filters, then parametrosFiltro.
	 */
	private Map montaQueryBaseFinanceiro(final StringBuffer bufQueBaseFin, Parametros parametros)
			throws Exception {

		// Company codes are appended as literal text: both set gives an IN list, only one gives an
		// equality, neither adds no company filter.
		if (parametros.empresa1 != null && parametros.empresa2 != null) {
			bufQueBaseFin
					.append("AND FIN.CODEMP IN (");
			bufQueBaseFin.append(parametros.empresa1);
			bufQueBaseFin.append(",");
			bufQueBaseFin.append(parametros.empresa2);
			bufQueBaseFin.append(")");
		} else if (parametros.empresa1 != null) {
			bufQueBaseFin
					.append("AND FIN.CODEMP = ");
			bufQueBaseFin.append(parametros.empresa1);
		} else if (parametros.empresa2 != null) {
			bufQueBaseFin
					.append("AND FIN.CODEMP = ");
			bufQueBaseFin.append(parametros.empresa2);

		}

		String strRecDesp;
		String strRecDesp2;
		String strRenegociacao;

		// When renegotiations are considered RECDESP is used as stored and zero rows are dropped.
		// Otherwise the sign is derived: a RECDESP 0 row with NURENEG 7 counts as 1, with NURENEG
		// -7 as -1, and a nonzero RECDESP with a NURENEG counts as 0.
		if (parametros.chkConsiderarRenegociacoes) {
			strRecDesp = "FIN.RECDESP";
			strRecDesp2 = "";
			strRenegociacao = "AND FIN.RECDESP <> 0";
		} else {
			// sem considerar renegociações, o RECDESP é calculado pelo NURENEG
			strRecDesp = "CASE WHEN (FIN.NURENEG IS NULL OR FIN.NURENEG = 0) THEN FIN.RECDESP WHEN  FIN.RECDESP <> 0 THEN 0 WHEN  FIN.NURENEG < 0 THEN -1 ELSE 1 END";
			strRecDesp2 = "";
			// elimina os movimentos gerados por renegociação, mantendo os de origem
			strRenegociacao = "AND ( ((FIN.NURENEG IS NULL OR FIN.NURENEG = 0) AND FIN.RECDESP <> 0) OR (FIN.NURENEG IS NOT NULL AND FIN.RECDESP = 0) )"
					+ "AND (NOT EXISTS (SELECT 1 FROM TGFREN R1 WHERE R1.NUFIN = FIN.NUFIN) OR EXISTS (SELECT 1 FROM TGFREN R2 WHERE R2.NUFIN = FIN.NUFIN "
					+ " AND (R2.NURENEGORIG IS NULL OR R2.NURENEGORIG = 0)))";
		}

		// inverte o sinal dos movimentos cuja operação (T.TIPMOV) é uma devolução (D)
		// ou um estorno (E)
		if (parametros.chkInverterDev) {
			// The sign expression is multiplied by -1 for returns and reversals, e.g. an income of
			// 1 on a 'D' operation becomes -1. The FIN alias is rewritten to join TGFTOP so
			// T.TIPMOV exists, and {tipMov} becomes either that column or an empty literal so the
			// select list keeps the same shape.
			strRecDesp = strRecDesp
					+ " * CASE WHEN FIN.NUNOTA IS NOT NULL AND T.TIPMOV IN ('D','E') THEN -1 ELSE 1 END";
			strRecDesp2 = strRecDesp2
					+ " * CASE WHEN FIN.NUNOTA IS NOT NULL AND T.TIPMOV IN ('D','E') THEN -1 ELSE 1 END";
			StringUtils.replaceString("GFFIN FIN",
					"GFFIN  FIN LEFT JOIN TGFTOP T on T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER",
					bufQueBaseFin, false);

			// Verifica a existência de possível histórico (Renegociações) e elimina os
			// movimentos de reneg.
			bufQueBaseFin.append("\n AND (NOT EXISTS (SELECT 1 FROM TGFREN R1 WHERE R1.NUFIN = FIN.NUFIN) OR EXISTS (SELECT 1 FROM TGFREN R2 WHERE R2.NUFIN = FIN.NUFIN "
					+ " AND (R2.NURENEGORIG IS NULL OR R2.NURENEGORIG = 0)))");
			StringUtils.replaceString("{tipMov}","T.TIPMOV,", bufQueBaseFin, true);
		} else {
			StringUtils.replaceString("{tipMov}","'' AS TIPMOV,", bufQueBaseFin, true);
		}

		String strRecDespWhere = "";
		// Only when exactly one of income and expense is checked is the derived sign filtered;
		// both or neither add no condition.
		if (!parametros.chkReceitas || !parametros.chkDespesas) {
			if (parametros.chkReceitas) {
				strRecDespWhere = "AND (" + strRecDesp + ") = 1";
			} else if (parametros.chkDespesas) {
				strRecDespWhere = "AND (" + strRecDesp + ") =-1";
			}
		}

		// The parameter is unboxed as a Boolean, so it must be set; when true, every FIN.DHMOV
		// reference in the buffer is switched to FIN.DTENTSAI.
		boolean usaDataEntradaSaida = (Boolean) MGECoreParameter.getParameter("usa.dtentsai.relatorio.gerencial");
		if (usaDataEntradaSaida) {
			StringUtils.replaceString("FIN.DHMOV", "FIN.DTENTSAI", bufQueBaseFin, true);
		}

		StringUtils.replaceString("{strRecDespWhere}",strRecDespWhere, bufQueBaseFin, true);
		StringUtils.replaceString("{strRecDesp}",strRecDesp, bufQueBaseFin, true);
		StringUtils.replaceString("{strRecDesp2}",strRecDesp2, bufQueBaseFin, true);
		StringUtils.replaceString("{strRenegociacao}",strRenegociacao, bufQueBaseFin, true);

		// Both real and provision checked removes the placeholder without a condition; only one of
		// them filters on FIN.PROVISAO.
		if (parametros.chkReal && parametros.chkProvisao) {
			StringUtils.replaceString("{strRealProvisao}","", bufQueBaseFin, false);
		} else if (parametros.chkReal) {
			StringUtils.replaceString("{strRealProvisao}"," AND ( FIN.PROVISAO = 'N' ) ", bufQueBaseFin, false);
		} else if (parametros.chkProvisao) {
			StringUtils.replaceString("{strRealProvisao}"," AND ( FIN.PROVISAO = 'S' ) ", bufQueBaseFin, false);
		}

		// The special-nature value columns are selected only when that option is on; otherwise the
		// placeholder is removed and those columns are not in the result.
		if (parametros.chkConsiderarNaturezasEspeciais) {
			String camposNatEsp = "FIN.VLRJURO, FIN.VLRMULTA, FIN.VLRDESC, FIN.DESPCART, FIN.VLRVARCAMBIAL, FIN.VLRINSS, FIN.VLRIRF, FIN.VLRISS,"
					+ " FIN.VLRVENDOR, FIN.CARTAODESC, FIN.VLRJURONEGOC, FIN.VLRJUROLIB, FIN.VLRMULTANEGOC, FIN.VLRMULTALIB,";

			if(parametros.temCampoAD_VALOR) {
				camposNatEsp += " FIN.DESPCART,";
			}

			StringUtils.replaceString("{camposNatEsp}",camposNatEsp, bufQueBaseFin, false);
		} else {
			StringUtils.replaceString("{camposNatEsp}","", bufQueBaseFin, false);
		}
		Map parametrosWhere = montaWhereDatas(bufQueBaseFin, true, parametros);

		adicionaFiltrosCentralCertificacao(bufQueBaseFin, parametrosWhere);

		// Filter parameters continue the numbering of the date map, e.g. three date entries put
		// the first filter value at index 4.
		int paramAtual = parametrosWhere.size() + 1;

		if (parametros.parametrosFiltro != null) {
			for (int i = 0; i < parametros.parametrosFiltro.length; i++) {
				parametrosWhere.put(Integer.valueOf(paramAtual++), parametros.parametrosFiltro[i]);
			}
		}

		adicionaFiltroNaQueryBase(bufQueBaseFin, false, parametros);

		// Table names are swapped for aliases before the static filters, which reference the FIN
		// alias, are appended for nature, cost center and project.
		RelatoriosGerenciaisUtil.substituiTabelasPorApelidos(bufQueBaseFin);

		adicionaFiltroEstatico(bufQueBaseFin, parametros.naturezasFiltradas, "FIN.CODNAT", true, false);
		adicionaFiltroEstatico(bufQueBaseFin, parametros.centrosCustoFiltrados, "FIN.CODCENCUS", true, false);
		adicionaFiltroEstatico(bufQueBaseFin, parametros.projetosFiltrados, "FIN.CODPROJ", true, false);

		return parametrosWhere;
	}

}
