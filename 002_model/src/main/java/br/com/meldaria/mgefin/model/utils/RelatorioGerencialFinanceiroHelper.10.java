/*
 * Builds the SQL pieces and positional parameters for a financial management report, working on
 * query templates held in StringBuffers that contain markers such as {strDtNeg}, {strDhMov},
 * {strDtVenc}, {strDhBaixa} and {strReqProducao}. montaQueryRequisicaoProducao drives the
 * requisition query: it fills the type marker, calls montaWhereDatas to fill the date markers,
 * numbers the extra filter values after the date values, then appends the extra tables, criteria
 * and static filters. Parameters travel as maps from 1-based Integer position to value, and each
 * later step numbers its values from the map's current size. The report state lives in Parametros,
 * and montaWhereDatas changes its end dates in place. getTotalReceitasDespesas separately sums the
 * income and expense columns of a data set.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelatorioGerencialFinanceiroHelper {

	/**
	 * Asks CentralCertificacaoUtils for one rule per entity on the FIN table, joins with AND the
	 * rules that carry parameters, wraps them in parentheses at the end of bufQueBaseFin, and
	 * numbers their values after the entries already in parametrosWhere. Nothing is added when the
	 * session has no logged user or no rule returns parameters.
	 */
	private void adicionaFiltrosCentralCertificacao(StringBuffer bufQueBaseFin, Map parametrosWhere) throws Exception {

		/**
		 * Poderiam ser considerados os seguintes eventos:
		 * 
		 * LANÇ. BORDERÔ MOVIMENTAÇÕES EMITIDO VENDAS EMITIDO COMPRAS EMITIDO TOP LANÇADORA TOP ORIGEM
		 * 
		 * Porém por ora vamos considerar apenas as entidades em que a FIN tem PK.
		 */
		Map<String, String> entidadePk = new LinkedHashMap<String, String>();
		// A LinkedHashMap keeps this insertion order, so the where fragments and their values are
		// produced in the same fixed sequence and each ? lines up with its numbered parameter.
		entidadePk.put("EMPRESA", "CODEMP");
		entidadePk.put("CENTRO DE RESULTADO", "CODCENCUS");
		entidadePk.put("NATUREZA", "CODNAT");
		entidadePk.put("PROJETO", "CODPROJ");
		entidadePk.put("CONTA BANCÁRIA", "CODCTABCOINT");
		entidadePk.put("PARCEIRO", "CODPARC");
		entidadePk.put("TOP", "CODTIPOPER");

		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		if (codUsuarioLogado != null) {
			int paramAtual;
			StringBuilder where = new StringBuilder();
			Collection paramCentral = new ArrayList();

			Iterator<Map.Entry<String, String>> iterator = entidadePk.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, String> e = iterator.next();
				CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral(codUsuarioLogado, e.getKey(), "FIN", e.getValue());
				// A rule whose parameter list is null is skipped whole, including its where text.
				if (filtroCentral.getParametros() != null) {
					if (where.length() != 0)
						where.append(" AND ");
					where.append(filtroCentral.getWhere());
					paramCentral.addAll(filtroCentral.getParametros());
				}
			}

			if (where.length() > 0) {
				// Numbering continues from the current size, so with 3 entries already present the
				// central values get keys 4, 5 and so on; this relies on the existing keys being
				// exactly 1..size.
				paramAtual = parametrosWhere.size() + 1;
				Iterator iteCentral = paramCentral.iterator();
				while (iteCentral.hasNext())
					parametrosWhere.put(new Integer(paramAtual++), iteCentral.next());
				// The clause goes at the very end of the buffer, so the caller must call this
				// while the buffer still ends inside its WHERE clause.
				bufQueBaseFin.append(" AND (");
				bufQueBaseFin.append(where);
				bufQueBaseFin.append(')');
			}
		}
	}

	/**
	 * Método que monta query dos movimentos de requisições por natureza.
	 * 
	 * @param bufQueReq
	 * @param parametros
	 * @return O conjunto de parâmetros (inicialmente) requerido pela query montada
	 */
	private Map montaQueryRequisicaoProducao(StringBuffer bufQueReq, Parametros parametros) throws Exception {
		// Swaps the fixed history literal for the entry's observation text cast to VARCHAR(255).
		if (parametros.chkImpObsReq)
			StringUtils.replaceString("'REQUISIÇÃO' AS HISTORICO,", "CAST(FIN.OBSERVACAO AS VARCHAR(255)) AS HISTORICO,", bufQueReq, false);
		// Verifica os tipos de lançamentos jamais pode ter requições, orderns de produção e nota
		if (!(parametros.chkRequisicoes || parametros.chkProducao) || !parametros.chkDespesas) { // limpa o parametro
			StringUtils.replaceString("{strReqProducao}", "", bufQueReq, false);
		} else { //Coloca o filtro
			String strReqProd = "";
			if (parametros.chkRequisicoes) // Requisicao
				strReqProd = "'Q','L'";

			if (parametros.chkProducao) { //Verifica
				// strReqProd is still empty here exactly when requisitions were not selected. With
				// both options on, the result is " AND FIN.TIPMOV IN ('Q','L','F')"; with only
				// production it is IN ('F').
				if (StringUtils.getEmptyAsNull(strReqProd) == null) { // Coloca
					strReqProd = "'F'";
				} else
					strReqProd += ",'F'"; // Concatena
			}

			strReqProd = " AND FIN.TIPMOV IN (" + strReqProd + ")";
			StringUtils.replaceString("{strReqProducao}", strReqProd, bufQueReq, false);

		}
		// With tgffin false, the date fragments read DTNEG and DTMOV columns. Date values take
		// keys from 1, and the requisition filter values follow, so a full negotiation range gives
		// keys 1 and 2 and the first filter value key 3.
		Map parametrosWhere = montaWhereDatas(bufQueReq, false, parametros);
		int paramAtual = parametrosWhere.size() + 1;
		if (parametros.parametrosFiltroReq != null) {
			for (int i = 0; i < parametros.parametrosFiltroReq.length; i++)
				parametrosWhere.put(new Integer(paramAtual++), parametros.parametrosFiltroReq[i]);
		}
		// Keeps only rows whose NUNOTA has no record in TGFFIN.
		bufQueReq.append(" AND not EXISTS (SELECT 1 FROM TGFFIN FQ " + "WHERE FQ.NUNOTA = FIN.NUNOTA) ");
		// Uses the requisition variants of the extra tables and criteria; this must run after the
		// WHERE text is present, because the tables are inserted before it.
		this.adicionaFiltroNaQueryBase(bufQueReq, true, parametros);
		RelatoriosGerenciaisUtil.substituiTabelasPorApelidos(bufQueReq);
		// These static filters are added after substituiTabelasPorApelidos has run, so their FIN
		// column references do not pass through that substitution.
		this.adicionaFiltroEstatico(bufQueReq, parametros.naturezasFiltradas, "FIN.CODNAT", true, true);
		this.adicionaFiltroEstatico(bufQueReq, parametros.centrosCustoFiltrados, "FIN.CODCENCUS", true, true);
		this.adicionaFiltroEstatico(bufQueReq, parametros.projetosFiltrados, "FIN.CODPROJ", true, true);
		return parametrosWhere;
	}

	/**
	 * Picks the extra tables and criteria for either the requisition or the main query, inserts
	 * the tables as comma-joined FROM entries just before the first "WHERE" in sql, and appends
	 * the criteria in parentheses at the end. When tables are given and sql has no "WHERE",
	 * indexOf returns -1 and insert throws StringIndexOutOfBoundsException.
	 */
	private void adicionaFiltroNaQueryBase(StringBuffer sql, boolean isFilterRequisicao, Parametros parametros) {
		Map addTables = null;
		String criteriaExp = null;

		if (isFilterRequisicao) {
			addTables = parametros.tabelasAdicionaisPorAliasFiltroReq;
			criteriaExp = parametros.whereFiltroReq;
		} else {
			addTables = parametros.tabelasAdicionaisPorAliasFiltro;
			criteriaExp = parametros.whereFiltro;
		}

		if (addTables != null) {
			StringBuffer addFrom = new StringBuffer();
			Map.Entry entry;
			Iterator ite = addTables.entrySet().iterator();
			while (ite.hasNext()) {
				entry = (Map.Entry) ite.next();
				// The map key is the alias and the value the table, so key "P" with value "T"
				// yields ",T P".
				addFrom.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
			}
			addFrom.append(" \n");
			sql.insert(sql.indexOf("WHERE"), addFrom);
		}

		if (criteriaExp != null)
			sql.append("\n AND (").append(criteriaExp).append(')');
	}

	private Timestamp atualizaDtFim(Timestamp dtFim) {
		// Moves the time to 23:59:59 of the same day in the default time zone so that a "<= ?"
		// bound covers the whole end day; milliseconds are kept from the input, not cleared.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtFim.getTime());
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Fills the four date markers in a fixed sequence (negotiation, movement, then due and
	 * settlement) and returns the values keyed 1, 2, 3… in that sequence. The ? markers therefore
	 * match only when the template places these markers in the same order. Carência and the
	 * entry/exit date option are applied afterwards, and any marker still present is removed.
	 */
	private Map montaWhereDatas(StringBuffer bufQue, boolean tgffin, Parametros parametros) throws Exception {
		Map params = new HashMap();
		int paramAtual = 0;

		// End dates are overwritten in the shared Parametros, so later users see the adjusted
		// values; applying it again leaves them unchanged.
		if (parametros.dtNegFim != null)
			parametros.dtNegFim = atualizaDtFim(parametros.dtNegFim);

		if (parametros.dtVencFim != null)
			parametros.dtVencFim = atualizaDtFim(parametros.dtVencFim);

		if (parametros.dhBaixaFim != null)
			parametros.dhBaixaFim = atualizaDtFim(parametros.dhBaixaFim);

		if (parametros.dhMovFim != null)
			parametros.dhMovFim = atualizaDtFim(parametros.dhMovFim);

		StringBuffer whereBuf = new StringBuffer();
		// Each range has three forms: both bounds, only the start, or only the end; with neither
		// bound the marker is replaced by nothing.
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
			// When the source is not TGFFIN, the fragment is rewritten so DHBAIXA and DTVENC
			// become DTNEG and DHMOV becomes DTMOV.
			if (!tgffin) {
				StringUtils.replaceString("DHBAIXA", "DTNEG", whereBuf, true);
				StringUtils.replaceString("DTVENC", "DTNEG", whereBuf, true);
				StringUtils.replaceString("DHMOV", "DTMOV", whereBuf, true);
			}
			StringUtils.replaceString("{strDtNeg}", whereBuf.toString(), bufQue, false);
		} else
			StringUtils.replaceString("{strDtNeg}", "", bufQue, false);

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

		// A due-date filter needs the pending option and at least one due bound; the settlement
		// filter likewise needs its option and a settlement bound. Together they pick one of three
		// branches below.
		boolean pendentes = false;
		boolean baixados = false;
		if ((parametros.chkPendentes) && ((parametros.dtVencIni != null) || (parametros.dtVencFim != null)))
			pendentes = true;

		if ((parametros.chkBaixados) && ((parametros.dhBaixaIni != null) || (parametros.dhBaixaFim != null)))
			baixados = true;

		whereBuf = new StringBuffer();
		// Pending only: the due range goes into {strDtVenc} with DHBAIXA IS NULL, and {strDhBaixa}
		// is emptied.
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
		whereBuf = new StringBuffer();
		// Settled only: the settlement range goes into {strDhBaixa}; the unused {strDtVenc} is
		// cleared at the end of the method.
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

		whereBuf = new StringBuffer();
		// Both: a single OR clause goes into {strDtVenc}. With all four bounds it reads " AND
		// (((FIN.DTVENC >= ?) AND (FIN.DTVENC <= ?) AND (FIN.DHBAIXA IS NULL)) OR ((FIN.DHBAIXA >=
		// ?) AND (FIN.DHBAIXA <= ?)))", and its values are due start, due end, settlement start
		// and settlement end in that order.
		if (baixados && pendentes) {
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

		// Must follow the marker filling, because montaCarencia looks for the inserted "FIN.DTVENC
		// >= ?" style comparisons.
		if (parametros.chkCarencia)
			this.montaCarencia(bufQue);

		// Caso a opção "Usar data de entrada/saída" estiver habilitado nas configurações de relatórios gerenciais,
		// irá substituir o campo DHMOV pelo DTENTSAI em todo o sql.
		boolean usaDataEntradaSaida = (Boolean) MGECoreParameter.getParameter("usa.dtentsai.relatorio.gerencial");
		if (usaDataEntradaSaida) {
			StringUtils.replaceString("FIN.DHMOV", "FIN.DTENTSAI", bufQue, true);
		}

		// Final cleanup of markers no branch filled, such as {strDtVenc} in the settled-only case
		// or both due and settlement markers when neither option applies.
		StringUtils.replaceString("{strDtVenc}", "", bufQue, true);
		StringUtils.replaceString("{strDhBaixa}", "", bufQue, true);
		StringUtils.replaceString("{strDhMov}", "", bufQue, true);
		StringUtils.replaceString("{strDtNeg}", "", bufQue, true);

		return params;
	}

	/**
	 * Adiciona a carência na query sql informada. Caso não encontre nenhum termo a ser alterado, uma exceção será lançada.
	 * 
	 * @param sql
	 */
	private void montaCarencia(StringBuffer sql) {
		// Acts only when the SQL contains FIN.RECDESP = 1, matched case-insensitively with any
		// whitespace around "=". It inserts " nullValue(TIT.CARENCIA,0) + " before the first ">=
		// ?" and first "<= ?" comparison on DTVENC, or failing that on DHBAIXA, so "FIN.DTVENC >=
		// ?" becomes "nullValue(TIT.CARENCIA,0) + FIN.DTVENC >= ?". If neither column has both
		// comparisons, it throws IllegalArgumentException.
		Matcher matcher = Pattern.compile("FIN\\.RECDESP[ \\t\\n\\r\\f\\v]*?=[ \\t\\n\\r\\f\\v]*?1", Pattern.CASE_INSENSITIVE).matcher(sql);
		if (matcher.find()) { //É uma receita
			Pattern pattern1 = Pattern.compile("FIN\\.DTVENC[ \\t\\n\\r\\f\\v]*?>=[ \\t\\n\\r\\f\\v]*?\\?", Pattern.CASE_INSENSITIVE);
			Pattern pattern2 = Pattern.compile("FIN\\.DTVENC[ \\t\\n\\r\\f\\v]*?<=[ \\t\\n\\r\\f\\v]*?\\?", Pattern.CASE_INSENSITIVE);
			Matcher matcher1 = pattern1.matcher(sql);
			Matcher matcher2 = pattern2.matcher(sql);

			if (matcher1.find() && matcher2.find()) {//Período por Vencimento
				sql.insert(matcher1.start(), " nullValue(TIT.CARENCIA,0) + ");
				// The first insert shifts later text by its length, so the earlier match position
				// for "<=" is stale and must be searched again.
				matcher2 = pattern2.matcher(sql);
				matcher2.find(); //É necessário atualizar o matcher quando se faz modificações
				sql.insert(matcher2.start(), " nullValue(TIT.CARENCIA,0) + ");
			} else { //Período por Baixa
				pattern1 = Pattern.compile("FIN\\.DHBAIXA[ \\t\\n\\r\\f\\v]*?>=[ \\t\\n\\r\\f\\v]*?\\?", Pattern.CASE_INSENSITIVE);
				pattern2 = Pattern.compile("FIN\\.DHBAIXA[ \\t\\n\\r\\f\\v]*?<=[ \\t\\n\\r\\f\\v]*?\\?", Pattern.CASE_INSENSITIVE);
				matcher1 = pattern1.matcher(sql);
				matcher2 = pattern2.matcher(sql);
				if (matcher1.find() && matcher2.find()) {
					sql.insert(matcher1.start(), " nullValue(TIT.CARENCIA,0) + ");
					matcher2 = pattern2.matcher(sql);
					matcher2.find(); //É necessário atualizar o matcher quando se faz modificações
					sql.insert(matcher2.start(), " nullValue(TIT.CARENCIA,0) + ");
				} else
					throw new IllegalArgumentException("Não foi posssível montar a carência na query!");
			}
		}
	}

	/**
	 * Obtém o código da natureza especial de acordo com o tipo e o campo passados.
	 * 
	 * @param tipo
	 * @param valor
	 * @param parametros
	 * @return
	 */
	private int getCodNaturezaEspecial(String tipo, String valor, Parametros parametros) {
		// Finds by linear search the position of tipo among the special-nature types and of valor
		// among the special-nature fields, then reads the code at [type position][field position].
		// If either is not found, the index stays -1 and the array access throws
		// ArrayIndexOutOfBoundsException.
		int indexTipo = -1;
		for (int i = 0; i < ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS.length; i++) {
			if (ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i].equals(tipo)) {
				indexTipo = i;
				break;
			}
		}
		int indexValor = -1;
		for (int i = 0; i < ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS.length; i++) {
			if (ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CAMPOS[i].equals(valor)) {
				indexValor = i;
				break;
			}
		}
		return parametros.valoresNaturezasEspeciais[indexTipo][indexValor];
	}

	/**
	 * Guarda todos os parâmetros do relatório.
	 *
	 */
	private final static class Parametros {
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
		private boolean chkImprimeSaldos;
		private boolean chkConsiderarRenegociacoes;
		private boolean chkConsiderarNaturezasEspeciais;
		private boolean chkImprimeValorLiquido;
		private boolean chkImprimeFiltros;
		private boolean chkImprimeSoTotal;
		private boolean chkTotalizarPorDia;
		private boolean chkInverterDev;
		private boolean chkImpObsReq;
		private boolean temRateio;
		private Timestamp dtNegIni;
		/**
		 * This and the other *Fim timestamps are set to 23:59:59 of their day by montaWhereDatas.
		 */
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
		/**
		 * Rows follow the order of NATUREZAS_ESPECIAIS_TIPOS and columns the order of
		 * NATUREZAS_ESPECIAIS_CAMPOS, as read by getCodNaturezaEspecial.
		 */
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
		private String filPendentes;
		private String filBaixados;
		private String filEmitidos;
		private String filMovimentados;
		/**
		 * Maps alias to table name; adicionaFiltroNaQueryBase adds these to the FROM list of the
		 * main query, while the Req variant serves the requisition query.
		 */
		private Map tabelasAdicionaisPorAliasFiltro;
		private Map tabelasAdicionaisPorAliasFiltroReq;
		private Object[] parametrosFiltro;
		/**
		 * Given keys right after the date values in montaQueryRequisicaoProducao, in array order.
		 */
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
	 * Retorna o total de receitas e de despesas do data set, arredondados para duas casas decimais.
	 * 
	 * @param dataSet
	 * @return
	 */
	private Pair getTotalReceitasDespesas(DataSetVirtual dataSet) {
		// A null data set gives a pair of zeros. Otherwise the cursor is rewound before and after
		// summing, so the caller finds it back at the start. The pair holds income first and
		// expenses second, each rounded HALF_UP to two places, so 10.005 becomes 10.01 and 10.004
		// becomes 10.00.
		if (dataSet == null)
			return new Pair(BigDecimal.ZERO, BigDecimal.ZERO);

		BigDecimal receita = BigDecimal.ZERO;
		BigDecimal despesa = BigDecimal.ZERO;
		dataSet.inicio();
		while (dataSet.proximo()) {
			receita = receita.add((BigDecimal) dataSet.get("RECEITA"));
			despesa = despesa.add((BigDecimal) dataSet.get("DESPESA"));
		}
		dataSet.inicio();
		return new Pair(receita.setScale(2, BigDecimal.ROUND_HALF_UP), despesa.setScale(2, BigDecimal.ROUND_HALF_UP));
	}
}
