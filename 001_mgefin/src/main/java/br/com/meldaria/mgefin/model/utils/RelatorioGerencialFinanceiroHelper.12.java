package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelatorioGerencialFinanceiroHelper {
	
	/**
	 * Holds one report run's filters, options and working caches, passed to each step instead of
	 * being kept in fields of the helper.
	 */
	private static final class Parametros {
		private List listaContas;
		private String relatorio;
		private BigDecimal empresa1;
		private BigDecimal empresa2;
		private boolean temCampoAD_VALOR;
		private boolean chkPendentes;
		private boolean chkCarencia;
		private boolean chkBaixados;
		private boolean chkReceitas;
		private boolean chkDespesas;
		private boolean chkReal;
		private boolean chkProvisao;
		private boolean chkImprimeFaixaDetalhes;
		private boolean chkRequisicoes;
		private boolean chkProducao;
		private boolean chkApenasContasAtivas;
		private boolean chkOcultarResumoNaoSelecionadas;
		private boolean chkImprimeSaldos;
		private boolean chkConsiderarRenegociacoes;
		private boolean chkConsiderarNaturezasEspeciais;
		private boolean chkImprimeValorLiquido;
		private boolean chkImprimeFiltros;
		private boolean chkImprimeSoTotal;
		private boolean chkTotalizarPorDia;
		private boolean chkInverterDev;
		private boolean chkFreteExtraNota;
		private boolean chkImpObsReq;
		private boolean chkImprimirHistoricoCompleto;
		private boolean temRateio;
		private Timestamp dtNegIni;
		private Timestamp dtNegFim;
		private Timestamp dhMovIni;
		private Timestamp dhMovFim;
		private Timestamp dtVencIni;
		private Timestamp dtVencFim;
		private Timestamp dhBaixaIni;
		private Timestamp dhBaixaFim;
		private Timestamp dtSaldos;
		private Timestamp dtConvMoeda;
		private int[] maskNAT;
		private int[] maskCCUS;
		private int[] maskPROJ;
		private int tamMaskNAT;
		private int tamMaskCCUS;
		private int tamMaskPROJ;
		private int[][] valoresNaturezasEspeciais;
		private DataSetVirtual dsvFin;
		private DataSetVirtual dsvCab;
		private DataSetVirtual dsvSaldo;
		private int codMoedaAux;
		private int convMoeda;
		private int fProcMoeda;
		private int fProcMoedaInexistente;
		private int regime;
		private int interno;
		private int dataAgrupamento;
		private int grau;
		private int grau2;
		private int tipoImpressao;
		private String filPendentes;
		private String filBaixados;
		private String filEmitidos;
		private String filMovimentados;
		private Map tabelasAdicionaisPorAliasFiltro;
		private Map tabelasAdicionaisPorAliasFiltroReq;
		private Object[] parametrosFiltro;
		private Object[] parametrosFiltroReq;
		private String whereFiltro;
		private String whereFiltroReq;
		private String expressaoFiltro;
		private Map descricaoNatCCusPorCodigo;
		private Map descricaoSecundarioNatCCusProjPorCodigo;
		private Map valorImfPorNufin;
		private Map grauPorCodNat;
		private Map cacheMoedas;
		private Collection naturezasFiltradas;
		private Collection centrosCustoFiltrados;
		private Collection projetosFiltrados;
		public List pksDsvFin;
	}
	/**
	 * Fills the date markers of bufQue and returns the bound values keyed by 1-based position.
	 * Numbering runs in block order DTNEG, DHMOV, DTVENC, DHBAIXA, so the keys match the '?' order
	 * only if bufQue carries the markers in that order.
	 */
	private Map montaWhereDatas(StringBuffer bufQue, boolean tgffin, Parametros parametros) throws Exception {
		Map params = new HashMap();
		int paramAtual = 0;
		if (parametros.dtNegFim != null) {
			// atualizaDtFim is applied once to each end date. The result is written back to
			// parametros, so later readers see the adjusted value.
			parametros.dtNegFim = atualizaDtFim(parametros.dtNegFim);
		}
		if (parametros.dtVencFim != null) {
			parametros.dtVencFim = atualizaDtFim(parametros.dtVencFim);
		}
		if (parametros.dhBaixaFim != null) {
			parametros.dhBaixaFim = atualizaDtFim(parametros.dhBaixaFim);
		}
		if (parametros.dhMovFim != null) {
			parametros.dhMovFim = atualizaDtFim(parametros.dhMovFim);
		}
		StringBuffer whereBuf = new StringBuffer();
		// Bloco DTNEG.
		if ((parametros.dtNegIni != null) && (parametros.dtNegFim != null)) {
			whereBuf.append(" AND (FIN.DTNEG >= ?) AND (FIN.DTNEG <= ?)");
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dtNegIni);
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dtNegFim);
		} else if (parametros.dtNegIni != null) {
			whereBuf.append(" AND (FIN.DTNEG >= ?)");
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dtNegIni);
		} else if (parametros.dtNegFim != null) {
			whereBuf.append(" AND (FIN.DTNEG <= ?)");
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dtNegFim);
		}
		if (whereBuf.length() > 0) {
			// Outside TGFFIN every date filter is mapped onto DTNEG, and DHMOV onto DTMOV.
			if (!tgffin) {
				StringUtils.replaceString("DHBAIXA", "DTNEG", whereBuf, true);
				StringUtils.replaceString("DTVENC", "DTNEG", whereBuf, true);
				StringUtils.replaceString("DHMOV", "DTMOV", whereBuf, true);
			}
			StringUtils.replaceString("{strDtNeg}", whereBuf.toString(), bufQue, false);
		} else
			StringUtils.replaceString("{strDtNeg}", "", bufQue, false);

		// Bloco DHMOV
		whereBuf = new StringBuffer();
		if ((parametros.dhMovIni != null) && (parametros.dhMovFim != null)) {
			whereBuf.append(" AND (FIN.DHMOV >= ?) AND (FIN.DHMOV <= ?)");
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dhMovIni);
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dhMovFim);
		} else if (parametros.dhMovIni != null) {
			whereBuf.append(" AND (FIN.DHMOV >= ?)");
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dhMovIni);
		} else if (parametros.dhMovFim != null) {
			whereBuf.append(" AND (FIN.DHMOV <= ?)");
			paramAtual++;
			params.put(new Integer(paramAtual), parametros.dhMovFim);
		}
		if (whereBuf.length() > 0) {
			if (!tgffin) {
				StringUtils.replaceString("DHBAIXA", "DTNEG", whereBuf, true);
				StringUtils.replaceString("DTVENC", "DTNEG", whereBuf, true);
				StringUtils.replaceString("DHMOV", "DTMOV", whereBuf, true);
			}
			StringUtils.replaceString("{strDhMov}", whereBuf.toString(), bufQue, false);
		} else
			StringUtils.replaceString("{strDhMov}", "", bufQue, false);

		boolean pendentes = false;
		boolean baixados = false;
		// A status filter is active only when its checkbox is set and at least one of its dates is
		// given.
		if (parametros.chkPendentes)
			if ((parametros.dtVencIni != null) || (parametros.dtVencFim != null))
				pendentes = true;
		if (parametros.chkBaixados)
			if ((parametros.dhBaixaIni != null) || (parametros.dhBaixaFim != null))
				baixados = true;

		// Bloco DTVENC.
		whereBuf = new StringBuffer();

		if (pendentes && !baixados) {
			if ((parametros.dtVencIni != null) && (parametros.dtVencFim != null)) {
				whereBuf.append(" AND (FIN.DTVENC >= ?) AND (FIN.DTVENC <= ?) AND (FIN.DHBAIXA IS NULL)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencIni);
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencFim);
			} else if (parametros.dtVencIni != null) {
				whereBuf.append(" AND (FIN.DTVENC >= ?) AND (FIN.DHBAIXA IS NULL)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencIni);
			} else if (parametros.dtVencFim != null) {
				whereBuf.append(" AND (FIN.DTVENC <= ?) AND (FIN.DHBAIXA IS NULL)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencFim);
			}
			if (whereBuf.length() > 0) {
				if (!tgffin) {
					// The IS NULL clause is removed before DHBAIXA is renamed; in the other order
					// it would survive as "FIN.DTNEG IS NULL".
					StringUtils.replaceString("AND (FIN.DHBAIXA IS NULL)", "", whereBuf, true);
					StringUtils.replaceString("DHBAIXA", "DTNEG", whereBuf, true);
					StringUtils.replaceString("DTVENC", "DTNEG", whereBuf, true);
					StringUtils.replaceString("DHMOV", "DTMOV", whereBuf, true);
				}
				StringUtils.replaceString("{strDtVenc}", whereBuf.toString(), bufQue, false);
				StringUtils.replaceString("{strDhBaixa}", "", bufQue, false);
			} else {
				StringUtils.replaceString("{strDtVenc}", "", bufQue, false);
				StringUtils.replaceString("{strDhBaixa}", "", bufQue, false);
			}
		}
		// Bloco DHBAIXA.
		whereBuf = new StringBuffer();

		if (baixados && !pendentes) {
			if ((parametros.dhBaixaIni != null) && (parametros.dhBaixaFim != null)) {
				whereBuf.append(" AND (FIN.DHBAIXA >= ?) AND (FIN.DHBAIXA <= ?)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaIni);
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaFim);
			} else if (parametros.dhBaixaIni != null) {
				whereBuf.append(" AND (FIN.DHBAIXA >= ?)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaIni);
			} else if (parametros.dhBaixaFim != null) {
				whereBuf.append(" AND (FIN.DHBAIXA <= ?)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaFim);
			}
			if (whereBuf.length() > 0) {
				if (!tgffin) {
					StringUtils.replaceString("DHBAIXA", "DTNEG", whereBuf, true);
					StringUtils.replaceString("DTVENC", "DTNEG", whereBuf, true);
					StringUtils.replaceString("DHMOV", "DTMOV", whereBuf, true);
				}
				StringUtils.replaceString("{strDhBaixa}", whereBuf.toString(), bufQue, false);
			} else
				StringUtils.replaceString("{strDhBaixa}", "", bufQue, false);
		}
		// Bloco OU DTVENC E DHBAIXA
		whereBuf = new StringBuffer();

		if (baixados && pendentes) {
			// Open titles due in range OR titles settled in range: " AND ((venc AND (FIN.DHBAIXA
			// IS NULL)) OR (baixa)))". The closing parentheses are appended with the DHBAIXA
			// bounds, so the nesting depends on both halves.
			whereBuf.append(" AND ((");
			if ((parametros.dtVencIni != null) && (parametros.dtVencFim != null)) {
				whereBuf.append("(FIN.DTVENC >= ?) AND (FIN.DTVENC <= ?)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencIni);
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencFim);
			} else if (parametros.dtVencIni != null) {
				whereBuf.append("(FIN.DTVENC >= ?)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencIni);
			} else if (parametros.dtVencFim != null) {
				whereBuf.append("(FIN.DTVENC <= ?)");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dtVencFim);
			}
			whereBuf.append(" AND (FIN.DHBAIXA IS NULL)) OR (");
			if ((parametros.dhBaixaIni != null) && (parametros.dhBaixaFim != null)) {
				whereBuf.append("(FIN.DHBAIXA >= ?) AND (FIN.DHBAIXA <= ?)))");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaIni);
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaFim);
			} else if (parametros.dhBaixaIni != null) {
				whereBuf.append("(FIN.DHBAIXA >= ?)))");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaIni);
			} else if (parametros.dhBaixaFim != null) {
				whereBuf.append("(FIN.DHBAIXA <= ?)))");
				paramAtual++;
				params.put(new Integer(paramAtual), parametros.dhBaixaFim);
			}
			if (whereBuf.length() > 0) {
				if (!tgffin) {
					StringUtils.replaceString("DHBAIXA", "DTNEG", whereBuf, true);
					StringUtils.replaceString("DTVENC", "DTNEG", whereBuf, true);
					StringUtils.replaceString("DHMOV", "DTMOV", whereBuf, true);
				}
				StringUtils.replaceString("{strDtVenc}", whereBuf.toString(), bufQue, false);
				StringUtils.replaceString("{strDhBaixa}", "", bufQue, false);
			} else {
				StringUtils.replaceString("{strDtVenc}", "", bufQue, false);
				StringUtils.replaceString("{strDhBaixa}", "", bufQue, false);
			}
		}
		if (parametros.chkCarencia)
			montaCarencia(bufQue);
		if (tgffin) {
			// This must stay after montaCarencia: once FIN.DHBAIXA becomes nullvalue(MBC.DTLANC,
			// FIN.DHBAIXA), the carência patterns no longer match the DHBAIXA bounds.
			StringUtils.replaceString("FIN.DHBAIXA >=", "nullvalue(MBC.DTLANC, FIN.DHBAIXA) >=", bufQue);
			StringUtils.replaceString("FIN.DHBAIXA <=", "nullvalue(MBC.DTLANC, FIN.DHBAIXA) <=", bufQue);
		}

		// The cast unboxes the parameter, so a missing parameter throws here. The replacement
		// covers every FIN.DHMOV in bufQue, not only the movement filter.
		boolean usaDataEntradaSaida = (Boolean) MGECoreParameter.getParameter("usa.dtentsai.relatorio.gerencial");
		if (usaDataEntradaSaida)
			StringUtils.replaceString("FIN.DHMOV", "FIN.DTENTSAI", bufQue, true);

		// Clears any marker no block filled, for example DTVENC and DHBAIXA when neither status
		// filter is active.
		StringUtils.replaceString("{strDtVenc}", "", bufQue, true);
		StringUtils.replaceString("{strDhBaixa}", "", bufQue, true);
		StringUtils.replaceString("{strDhMov}", "", bufQue, true);
		StringUtils.replaceString("{strDtNeg}", "", bufQue, true);
		return params;
	}
	private void montaCarencia(StringBuffer sql) {
		String carencia = " (CASE WHEN FIN.RECDESP = 1 THEN nullValue(TIT.CARENCIA,0) ELSE 0 END) + ";
		Pattern pattern1 = Pattern.compile(
				"FIN\\.DTVENC[ \\t\\n\\r\\f\\v]*?>=[ \\t\\n\\r\\f\\v]*?\\?",
				Pattern.CASE_INSENSITIVE);
		Pattern pattern2 = Pattern.compile(
				"FIN\\.DTVENC[ \\t\\n\\r\\f\\v]*?<=[ \\t\\n\\r\\f\\v]*?\\?",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher1 = pattern1.matcher(sql);
		Matcher matcher2 = pattern2.matcher(sql);
		// Both bounds must be found; with only one bound nothing is inserted. Only the first
		// occurrence of each bound is changed.
		if (matcher1.find() && matcher2.find()) {
			// "FIN.DTVENC >= ?" becomes "carência + FIN.DTVENC >= ?", so a revenue title with
			// CARENCIA 5 is compared as if it fell due 5 units later. Expenses add 0.
			sql.insert(matcher1.start(), carencia);
			// A inserção desloca as posições; refaz a busca do segundo padrão
			matcher2 = pattern2.matcher(sql);
			matcher2.find();
			sql.insert(matcher2.start(), carencia);
			// The selected due date carries the carência too, under the alias DTVENC.
			StringUtils.replaceString("FIN.DTVENC,", carencia + "FIN.DTVENC AS DTVENC,", sql);
		} else {
			// DHBAIXA bounds get carência only when the DTVENC pair was not found.
			pattern1 = Pattern.compile(
					"FIN\\.DHBAIXA[ \\t\\n\\r\\f\\v]*?>=[ \\t\\n\\r\\f\\v]*?\\?",
					Pattern.CASE_INSENSITIVE);
			pattern2 = Pattern.compile(
					"FIN\\.DHBAIXA[ \\t\\n\\r\\f\\v]*?<=[ \\t\\n\\r\\f\\v]*?\\?",
					Pattern.CASE_INSENSITIVE);
			matcher1 = pattern1.matcher(sql);
			matcher2 = pattern2.matcher(sql);
			if (matcher1.find() && matcher2.find()) {
				sql.insert(matcher1.start(), carencia);
				matcher2 = pattern2.matcher(sql);
				matcher2.find();
				sql.insert(matcher2.start(), carencia);
			}
		}
	}
	
	/**
	 * The row index follows the position of tipo in NATUREZAS_ESPECIAIS_TIPOS. An unknown or null
	 * tipo leaves indexTipo at -1, and the array access throws.
	 */
	private int getCodNaturezaEspecial(String tipo, int indexValor, Parametros parametros) {
		int indexTipo = -1;
		for (int i = 0; i < ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS.length; i++) {
			if (ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i].equals(tipo)) {
				indexTipo = i;
				break;
			}
		}
		return parametros.valoresNaturezasEspeciais[indexTipo][indexValor];
	}
	
	private Pair getTotalReceitasDespesas(DataSetVirtual dataSet) {
		// With no data set both totals are zero.
		if (dataSet == null) {
			return new Pair(BigDecimal.ZERO, BigDecimal.ZERO);
		}
		BigDecimal receita = BigDecimal.ZERO;
		BigDecimal despesa = BigDecimal.ZERO;
		// Rewinds before and after the sum, so the caller gets the cursor back at the start. A
		// null RECEITA or DESPESA throws in add.
		dataSet.inicio();
		while (dataSet.proximo()) {
			receita = receita.add((BigDecimal) dataSet.get("RECEITA"));
			despesa = despesa.add((BigDecimal) dataSet.get("DESPESA"));
		}
		dataSet.inicio();
		// Returns (receita, despesa) at two decimals, half-up: 10.005 becomes 10.01 and 10.004
		// becomes 10.00.
		return new Pair(receita.setScale(2, BigDecimal.ROUND_HALF_UP), despesa.setScale(2, BigDecimal.ROUND_HALF_UP));
	}

}
