package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class RelatorioGerencialFinanceiroHelper {

	/**
	 * Moves the timestamp to 23:59:59 of the same day in the default time zone, so a date-only end
	 * bound covers the whole day. Milliseconds are kept, e.g. 10:15:00.250 becomes 23:59:59.250.
	 */
	private Timestamp atualizaDtFim(Timestamp dtFimPad) {
		Timestamp dtFim = dtFimPad;

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtFim.getTime());
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		return new Timestamp(cal.getTimeInMillis());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map montaQueryBaseFinanceiro(StringBuffer bufQueBaseFin, Parametros parametros) throws Exception {

		if (parametros.empresa1 != null && parametros.empresa2 != null) {
			bufQueBaseFin.append("AND ").append("FIN.CODEMP").append(" IN (").append(parametros.empresa1).append(',').append(parametros.empresa2).append(')');
		} else if (parametros.empresa1 != null) {
			bufQueBaseFin.append("AND ").append("FIN.CODEMP").append(" = ").append(parametros.empresa1);
		} else if (parametros.empresa2 != null) {
			bufQueBaseFin.append("AND ").append("FIN.CODEMP").append(" = ").append(parametros.empresa2);
		}

		String strRecDesp;
		String strRecDesp2 = "";
		String strRenegociacao;
		String strRecDespWhere;
		
		if (parametros.chkFreteExtraNota) {
			bufQueBaseFin.append("AND (FIN.DESDOBDUPL IS NULL OR FIN.DESDOBDUPL <> 'F')");
		}

		if (parametros.chkConsiderarRenegociacoes) {
			strRecDesp = "FIN.RECDESP"; //Receita ou despesa
			strRenegociacao = "AND FIN.RECDESP <> 0";

		} else {
			// Titles that were never renegotiated keep RECDESP. A renegotiated original (NURENEG
			// set, RECDESP not 0) counts as 0. A derived title (RECDESP = 0) takes its sign from
			// NURENEG.
			strRecDesp = "CASE WHEN (FIN.NURENEG IS NULL OR FIN.NURENEG = 0) THEN FIN.RECDESP WHEN "
					+ " FIN.RECDESP <> 0 THEN 0 WHEN "
					+ " FIN.NURENEG < 0 THEN -1 ELSE 1 END"; //Se for o origem da renegociação, então pega o recdesp, e se o recdesp for diferente de 0 então não tem renegociação, zerando esse valor, se for uma derivada então será negativo ou positivo e dependendo do caso considero somente um dos lados.

			strRenegociacao  = "AND ( ((FIN.NURENEG IS NULL OR FIN.NURENEG = 0) AND FIN.RECDESP <> 0) " // Pega todos que numren é nulo ou zero e sejam diferentes de 0 tanto pra despesa quanto pra receita
			 + "OR (FIN.NURENEG IS NOT NULL AND FIN.RECDESP = 0) )"                                      // Se o numren não for nulo mas o recdesp for 0
			 + "AND (NOT EXISTS (SELECT 1 FROM TGFREN R1 WHERE R1.NUFIN = FIN.NUFIN) OR EXISTS (SELECT 1 FROM TGFREN R2 WHERE R2.NUFIN = FIN.NUFIN " // E o título não for derivado de outro
			 + " AND (R2.NURENEGORIG IS NULL OR R2.NURENEGORIG = 0)))";
		}

		if (parametros.chkInverterDev) {
			strRecDesp = strRecDesp + " * CASE WHEN FIN.NUNOTA IS NOT NULL" + " AND T.TIPMOV IN ('D','E') THEN -1 ELSE 1 END";

			strRecDesp2 = strRecDesp2 + " * CASE WHEN FIN.NUNOTA IS NOT NULL" + " AND T.TIPMOV IN ('D','E') THEN -1 ELSE 1 END";

			// The T alias (TGFTOP) is needed by the CASE expressions built above and by the
			// T.TIPMOV column put in place of {tipMov}. It is joined by CODTIPOPER plus DHALTER,
			// so it matches the TOP version the title was recorded with.
			StringUtils.replaceString("GFFIN FIN", "GFFIN  FIN LEFT JOIN TGFTOP T on T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER", bufQueBaseFin, false);
			bufQueBaseFin.append("\n AND (NOT EXISTS (SELECT 1 FROM TGFREN R1 WHERE R1.NUFIN = FIN.NUFIN) OR EXISTS (SELECT 1 FROM TGFREN R2 WHERE R2.NUFIN = FIN.NUFIN "
					+ " AND (R2.NURENEGORIG IS NULL OR R2.NURENEGORIG = 0)))");

			StringUtils.replaceString("{tipMov}", "T.TIPMOV,", bufQueBaseFin, true);
		} else {
			StringUtils.replaceString("{tipMov}", "'' AS TIPMOV,", bufQueBaseFin, true);
		} 

		strRecDespWhere = "";
		
		// A filter is only added when exactly one side is chosen. For example, receitas only gives
		// "AND (FIN.RECDESP) = 1". When both or neither are chosen, nothing is filtered.
		if (!parametros.chkReceitas || !parametros.chkDespesas) {
			if (parametros.chkReceitas) {
				strRecDespWhere = "AND (" + strRecDesp + ") = 1";
			} else if (parametros.chkDespesas) {
				strRecDespWhere = "AND (" + strRecDesp + ") =-1";
			}
		}
		
		// Unboxing throws NullPointerException if the parameter returns null.
		boolean usaDataEntradaSaida = (Boolean) MGECoreParameter.getParameter("usa.dtentsai.relatorio.gerencial");

		if (usaDataEntradaSaida) {
			// Only text already in the buffer is rewritten. Date clauses appended later by
			// montaWhereDatas are not affected.
			StringUtils.replaceString("FIN.DHMOV", "FIN.DTENTSAI", bufQueBaseFin, true);
		}
		
		StringUtils.replaceString("{strRecDespWhere}", strRecDespWhere, bufQueBaseFin, true);
		StringUtils.replaceString("{strRecDesp}", strRecDesp, bufQueBaseFin, true);
		StringUtils.replaceString("{strRecDesp2}", strRecDesp2, bufQueBaseFin, true);
		StringUtils.replaceString("{strRenegociacao}", strRenegociacao, bufQueBaseFin, true);

		// When both real and provisao are checked, the placeholder is removed and no PROVISAO
		// restriction applies.
		if (parametros.chkReal && parametros.chkProvisao) {
			StringUtils.replaceString("{strRealProvisao}", "", bufQueBaseFin, false);
		} else if (parametros.chkReal) {
			StringUtils.replaceString("{strRealProvisao}", " AND ( FIN.PROVISAO = 'N' ) ", bufQueBaseFin, false);
		} else if (parametros.chkProvisao) {
			StringUtils.replaceString("{strRealProvisao}", " AND ( FIN.PROVISAO = 'S' ) ", bufQueBaseFin, false);
		}

		if (parametros.chkConsiderarNaturezasEspeciais) {

			String camposNatEsp = "FIN.VLRJURO, FIN.VLRMULTA, FIN.VLRDESC, FIN.DESPCART, FIN.VLRVARCAMBIAL, "
					+ "FIN.VLRINSS, FIN.VLRIRF, FIN.VLRISS, FIN.VLRVENDOR, FIN.CARTAODESC, FIN.VLRJURONEGOC, FIN.VLRJUROLIB, FIN.VLRMULTANEGOC, FIN.VLRMULTALIB,";
			if (parametros.temCampoAD_VALOR) {
				camposNatEsp = camposNatEsp + " FIN.DESPCART,";
			}

			StringUtils.replaceString("{camposNatEsp}", camposNatEsp, bufQueBaseFin, false);
		} else {
			StringUtils.replaceString("{camposNatEsp}" , "" , bufQueBaseFin , false);
		}
		// Filtros querybase

		Map parametrosWhere = montaWhereDatas(bufQueBaseFin, true, parametros);
		
		// Adiciona filtro da Central de Certificações para os campos da tabela base FIN
		adicionaFiltrosCentralCertificacao(bufQueBaseFin, parametrosWhere);

		// Parameters are keyed by position starting at 1. New ones continue from the current map
		// size, so the map order must match the order of the '?' marks appended to the SQL.
		int paramAtual = parametrosWhere.size() + 1;
		if (parametros.parametrosFiltro != null) {
			for (int i = 0; i < parametros.parametrosFiltro.length; i++) {
				parametrosWhere.put(new Integer(paramAtual++), parametros.parametrosFiltro[i]);
			}

		}
		// The free filter is only appended when no interval filter exists. Its parameters are
		// registered either way.
		if (!existeIntervaloFiltro(parametros)) {
			adicionaFiltroNaQueryBase(bufQueBaseFin, false, parametros);
		}
		RelatoriosGerenciaisUtil.substituiTabelasPorApelidos(bufQueBaseFin);

		adicionaFiltroEstatico(bufQueBaseFin, parametros.naturezasFiltradas, "FIN.CODNAT", true, false);
		adicionaFiltroEstatico(bufQueBaseFin, parametros.centrosCustoFiltrados, "FIN.CODCENCUS", true, false);
		adicionaFiltroEstatico(bufQueBaseFin, parametros.projetosFiltrados, "FIN.CODPROJ", true, false);
		return parametrosWhere;
	}

	/**
	 * Adiciona filtros da regra de negócio "Central de Certificações" para os campos da query final.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void adicionaFiltrosCentralCertificacao(StringBuffer bufQueBaseFin, Map parametrosWhere) throws Exception {
		// A LinkedHashMap keeps insertion order, so each entity's WHERE fragment and its
		// parameters are added in the same sequence.
		Map<String, String> entidadePk = new LinkedHashMap<String, String>();
		entidadePk.put("EMPRESA", "CODEMP");
		entidadePk.put("CENTRO DE RESULTADO", "CODCENCUS");
		entidadePk.put("NATUREZA", "CODNAT");
		entidadePk.put("PROJETO", "CODPROJ");
		entidadePk.put("CONTA BANC\u00c1RIA", "CODCTABCOINT");
		entidadePk.put("PARCEIRO", "CODPARC");
		entidadePk.put("TOP", "CODTIPOPER");

		final BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		// With no logged user in the session, no certification filter is added.
		if (codUsuarioLogado != null) {
			StringBuilder where = new StringBuilder();
			Collection<Object> paramCentral = new ArrayList<Object>();
			for (Iterator<Map.Entry<String, String>> iterator = entidadePk.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = iterator.next();
				final CentralCertificacaoUtils.FiltroCentral filtroCentral =
					CentralCertificacaoUtils.buildRegraCentral(codUsuarioLogado, entry.getKey(), "FIN", entry.getValue());
				// Entities whose rule returns null parameters contribute no clause.
				if (filtroCentral.getParametros() != null) {
					if (where.length() != 0) {
						where.append(" AND ");
					}
					where.append(filtroCentral.getWhere());
					paramCentral.addAll(filtroCentral.getParametros());
				}
			}
			if (where.length() > 0) {
				// Central parameters are numbered after the date parameters, matching where this
				// clause lands in the SQL.
				int paramAtual = parametrosWhere.size() + 1;
				for (Object p : paramCentral) {
					parametrosWhere.put(new Integer(paramAtual++), p);
				}

				bufQueBaseFin.append(" AND (").append(where).append(')');
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map montaQueryRequisicaoProducao(StringBuffer bufQueReq, Parametros parametros) throws Exception {

		if (parametros.chkImpObsReq) {
			StringUtils.replaceString("'REQUISI\u00c7\u00c3O' AS HISTORICO,", "CAST(FIN.OBSERVACAO AS VARCHAR(255)) AS HISTORICO,", bufQueReq, false);
		}

		// Requisitions and production are only included when despesas is checked and at least one
		// of the two options is chosen.
		if (!(parametros.chkRequisicoes || parametros.chkProducao) || (!parametros.chkDespesas)) {
			StringUtils.replaceString("{strReqProducao}", "", bufQueReq, false);
		} else {
			String strReqProd = "";
			if (parametros.chkRequisicoes) {
				// With both options the result is " AND FIN.TIPMOV IN ('Q','L','F')".
				strReqProd = "'Q'" + "," + "'L'";
			}

			if (parametros.chkProducao) {
				if (StringUtils.getEmptyAsNull(strReqProd) == null) {
					strReqProd = "'F'";
				} else {
					strReqProd = strReqProd + "," + "'F'";
				}
			}
			strReqProd = " AND FIN.TIPMOV IN (" + strReqProd + ")";

			StringUtils.replaceString("{strReqProducao}", strReqProd, bufQueReq, false);
		}

		// Filtros querybase
		
		Map parametrosWhere = montaWhereDatas(bufQueReq, false, parametros);

		int paramAtual = parametrosWhere.size() + 1;
		if (parametros.parametrosFiltroReq != null) {
			for (int i = 0; i < parametros.parametrosFiltroReq.length; i++) {
				parametrosWhere.put(new Integer(paramAtual++), parametros.parametrosFiltroReq[i]);
			}
		}

		// Leaves out notes that already have a row in TGFFIN.
		bufQueReq.append(" AND not EXISTS (SELECT 1 FROM TGFFIN FQ WHERE FQ.NUNOTA = FIN.NUNOTA) ");

		adicionaFiltroNaQueryBase(bufQueReq, true, parametros);

		RelatoriosGerenciaisUtil.substituiTabelasPorApelidos(bufQueReq);
		// Static filters run after aliasing, so the FIN.* column names are final.
		adicionaFiltroEstatico(bufQueReq, parametros.naturezasFiltradas, "FIN.CODNAT", true, true);
		adicionaFiltroEstatico(bufQueReq, parametros.centrosCustoFiltrados, "FIN.CODCENCUS", true, true);
		adicionaFiltroEstatico(bufQueReq, parametros.projetosFiltrados, "FIN.CODPROJ", true, true);
		return parametrosWhere;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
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
			Iterator ite = addTables.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				// Each entry adds ",<table> <alias>" to the FROM list. The map key is the alias.
				addFrom.append(',').append(entry.getValue()).append(' ').append(entry.getKey());
			}
			addFrom.append(" \n");
			// Inserted before the first "WHERE" in the buffer. The SQL must contain one, or
			// indexOf returns -1 and insert throws.
			sql.insert(sql.indexOf("WHERE"), addFrom);
		}

		if (criteriaExp != null) {
			sql.append("\n AND (").append(criteriaExp).append(')');
		}
	}
}
