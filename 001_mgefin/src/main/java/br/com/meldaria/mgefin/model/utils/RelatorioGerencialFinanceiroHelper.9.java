package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.modelcore.util.MGEUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Builds the rows of the financial management report in a DataSetVirtual, keyed by nature, cost
 * centre or project, with a parent label and description for each mask level.
 */
public class RelatorioGerencialFinanceiroHelper {
	/**
	 * When true, consertaCampoGrau prints its elapsed time to standard output.
	 */
	private boolean IMPRIMIR_INFO_DEBUG = false;

	/**
	 * Kept open and re-executed. Each description lookup below reads the whole result set once per
	 * Parametros.
	 */
	private PreparedStatement pstmQueNat;
	private PreparedStatement pstmQueCCus;
	private PreparedStatement pstmQueProj;

	/**
	 * Summary reports are sorted, then merged by PRINCIPAL. Other reports only get GRAU
	 * recomputed.
	 */
	private void agrupaRelatoriosSinteticos(Parametros parametros) throws Exception {
		if (isRelatorioSintetico(parametros) || isRelatorioSinteticoMensal(parametros)) {
			if (isRelatorioSintetico(parametros)) {
				geraRelatorioSintetico(parametros);
	        	// A nonzero interno means a secondary dimension is in use, so rows are sorted for
	        	// grouping instead of plain report order.
	        	if (parametros.interno > 0)
	        		ordenaParaAgrupar(parametros);
	        	else
	        		ordenaRelatorio(parametros);
				consertaCampoGrau(parametros);
			} else if (isRelatorioSinteticoMensal(parametros)) {
				geraRelatorioSinteticoMensal(parametros);
	        	if (parametros.interno > 0)
	        		ordenaParaAgrupar(parametros);
	        	else
	        		ordenaRelatorio(parametros);
				consertaCampoGrau(parametros);
				// PREENCHE COM ZERO OS CAMPOS DO INTERVALO DE MESES QUE ESTIVEREM NULOS (campos VLRxyyyy, RECxyyyy, DESPxyyyy).
				parametros.dsvFin.inicio();
				while (parametros.dsvFin.proximo()) {
					// Each key becomes the suffix of three columns, so one key yields VLR, REC and
					// DESP fields.
					Map intervaloMeses = (Map)parametros.dsvFin.getParametros().get("INTERVALO_MESES");
					for (Iterator ite = intervaloMeses.entrySet().iterator(); ite.hasNext();) {
						Map.Entry entry = (Map.Entry)ite.next();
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
				// EXCLUI LINHAS COM PRINCIPAL REPETIDO E SOMA OS VALORES NA LINHA ANTERIOR
				parametros.dsvFin.inicio();
				// Starts empty so the first row is taken as the reference.
				String principal = "";
				int indexAtual = -1;
				Map intervaloMeses = (Map)parametros.dsvFin.getParametros().get("INTERVALO_MESES");
				while (parametros.dsvFin.proximo()) {
					indexAtual = parametros.dsvFin.getIndexLinhaAtual();
					if (principal.equals(parametros.dsvFin.get("PRINCIPAL"))) {
						// Sums go into the previous row, which is the first row of the run. The
						// current row is then removed.
						parametros.dsvFin.abrirParaAtualizar(indexAtual - 1);
						
						parametros.dsvFin.set("RECEITA", ((BigDecimal)parametros.dsvFin.get("RECEITA")).add((BigDecimal)parametros.dsvFin.get("RECEITA", indexAtual - 1)), indexAtual - 1);
						parametros.dsvFin.set("DESPESA", ((BigDecimal)parametros.dsvFin.get("DESPESA")).add((BigDecimal)parametros.dsvFin.get("DESPESA", indexAtual - 1)), indexAtual - 1);
						parametros.dsvFin.set("VLRLIQUIDO", ((BigDecimal)parametros.dsvFin.get("VLRLIQUIDO")).add((BigDecimal)parametros.dsvFin.get("VLRLIQUIDO", indexAtual - 1)), indexAtual - 1);
						parametros.dsvFin.set("VLRDESDOB", ((BigDecimal)parametros.dsvFin.get("VLRDESDOB")).add((BigDecimal)parametros.dsvFin.get("VLRDESDOB", indexAtual - 1)), indexAtual - 1);
						for (Iterator ite = intervaloMeses.entrySet().iterator(); ite.hasNext();) {
							Map.Entry entry = (Map.Entry)ite.next();
							String campoVlr = "VLR" + entry.getKey();
							String campoRec = "REC" + entry.getKey();
							String campoDesp = "DESP" + entry.getKey();
							parametros.dsvFin.set(campoVlr, ((BigDecimal)parametros.dsvFin.get(campoVlr)).add((BigDecimal)parametros.dsvFin.get(campoVlr, indexAtual - 1)), indexAtual - 1);
							parametros.dsvFin.set(campoRec, ((BigDecimal)parametros.dsvFin.get(campoRec)).add((BigDecimal)parametros.dsvFin.get(campoRec, indexAtual - 1)), indexAtual - 1);
							parametros.dsvFin.set(campoDesp, ((BigDecimal)parametros.dsvFin.get(campoDesp)).add((BigDecimal)parametros.dsvFin.get(campoDesp, indexAtual - 1)), indexAtual - 1);
						}
						parametros.dsvFin.atualizar(indexAtual - 1);
						
						parametros.dsvFin.removeLinhaAtual();
					} else
						principal = (String)parametros.dsvFin.get("PRINCIPAL");
				}
			}
		} else {
			consertaCampoGrau(parametros);
		}
	}
	
	/**
	 * GRAU is derived from PRINCIPAL, so this must run after PRINCIPAL is final and after sorting.
	 */
	private void consertaCampoGrau(Parametros parametros) {
		long t = System.currentTimeMillis();
		parametros.dsvFin.inicio();
		while (parametros.dsvFin.proximo()) {
			parametros.dsvFin.set("GRAU", getGrau((String)parametros.dsvFin.get("PRINCIPAL")));
		}
		t = System.currentTimeMillis() - t;
		if (IMPRIMIR_INFO_DEBUG)
			System.out.println("TEMPO P/ CONSERTAR CAMPO 'GRAU': " + t + " ms.");
	}

	private void atualizaReceitaDespesa(int recDesp, BigDecimal vlrLiquido, BigDecimal vlrDesdob, boolean imprimeValorLiquido, DataSetVirtual dsv) {
		dsv.abrirParaAtualizar();
		if (imprimeValorLiquido) {
			// Only -1 counts as expense. Any other value, zero included, is revenue. The unused
			// column is zeroed so a row never carries both.
			if (recDesp == -1) {
				dsv.set("DESPESA", vlrLiquido);
				dsv.set("RECEITA", BigDecimal.ZERO);
			} else {
				dsv.set("RECEITA", vlrLiquido);
				dsv.set("DESPESA", BigDecimal.ZERO);
			}
		} else {
			if (recDesp == -1) {
				dsv.set("DESPESA", vlrDesdob);
				dsv.set("RECEITA", BigDecimal.ZERO);
			} else {
				dsv.set("RECEITA", vlrDesdob);
				dsv.set("DESPESA", BigDecimal.ZERO);
			}
		}
		dsv.atualizar();
	}
	
	/**
	 * The interno value picks the secondary dimension. With 2 it is project, or cost centre when
	 * project is principal. Otherwise nature and cost centre pair with each other, and project
	 * pairs with nature.
	 */
	private void atualizaPrincipalSecundario(DataSetVirtual dsv, Parametros parametros) {
		dsv.abrirParaAtualizar();
		if (isRelatorioNatureza(parametros)) {
			dsv.set("PRINCIPAL", MGEUtils.applyMask(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT")));
			if (parametros.interno != 2) {
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS")));
			} else
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ")));
		} else if (isRelatorioCentroResultado(parametros)) {
			dsv.set("PRINCIPAL", MGEUtils.applyMask(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS")));
			if (parametros.interno != 2) {
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT")));
			} else
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ")));
		} else {
			dsv.set("PRINCIPAL", MGEUtils.applyMask(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ")));
			if (parametros.interno != 2) {
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT")));
			} else
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS")));
		}
		dsv.atualizar();
	}
	
	private String getDescricaoNatCCus(BigDecimal cod, Parametros parametros) throws Exception {
		// The cache is filled on first use from the statement chosen by the report type at that
		// moment. Later calls reuse it whatever the type.
		if (parametros.descricaoNatCCusPorCodigo == null) {
			parametros.descricaoNatCCusPorCodigo = new HashMap<>();
			PreparedStatement pstm;
			
			if (isRelatorioNatureza(parametros))
				pstm = pstmQueNat;
			else if (isRelatorioCentroResultado(parametros))
				pstm = pstmQueCCus;
			else
				pstm = pstmQueProj;
			
			ResultSet rset = pstm.executeQuery();
			while (rset.next()) {
				// Descriptions that getEmptyAsNull treats as empty are stored as "".
				parametros.descricaoNatCCusPorCodigo.put(rset.getBigDecimal("CODIGO"), StringUtils.getEmptyAsNull(rset.getString("DESCRICAO")) == null ? "" : rset.getString("DESCRICAO"));
			}
			rset.close();
		}
		// Unknown codes give "", never null.
		return (String)(parametros.descricaoNatCCusPorCodigo.get(cod) == null ? "" : parametros.descricaoNatCCusPorCodigo.get(cod));
	}
	
	private String getDescricaoSecundatioNatCCus(BigDecimal cod, Parametros parametros) throws Exception {
		if (parametros.descricaoSecundarioNatCCusProjPorCodigo == null) {
			parametros.descricaoSecundarioNatCCusProjPorCodigo = new HashMap<>();
			PreparedStatement pstm;

			// Secondary source by interno. With 0 it is the same dimension as principal, and
			// nature reuses the principal cache. With 1 it is cost centre for nature, otherwise
			// nature. With 2 it is project, or cost centre when project is principal.
			if (parametros.interno == 0) {
				if (isRelatorioNatureza(parametros)) {
					// o cache secundario nao e usado neste caso
					parametros.descricaoSecundarioNatCCusProjPorCodigo = null;
					return getDescricaoNatCCus(cod, parametros);
				} else if (isRelatorioCentroResultado(parametros)) {
					pstm = pstmQueCCus;
				} else
					pstm = pstmQueProj;
			} else if (parametros.interno == 1) {
				if (isRelatorioNatureza(parametros))
					pstm = pstmQueCCus;
				else
					pstm = pstmQueNat;
			} else  {
				if (isRelatorioNatureza(parametros) || isRelatorioCentroResultado(parametros))
					pstm = pstmQueProj;
				else
					pstm = pstmQueCCus;
			}
			
			ResultSet rset = pstm.executeQuery();
			while (rset.next()) {
				parametros.descricaoSecundarioNatCCusProjPorCodigo.put(rset.getBigDecimal("CODIGO"), StringUtils.getEmptyAsNull(rset.getString("DESCRICAO")) == null ? "" : rset.getString("DESCRICAO"));
			}
			rset.close();
		}
		return (String)(parametros.descricaoSecundarioNatCCusProjPorCodigo.get(cod) == null ? "" : parametros.descricaoSecundarioNatCCusProjPorCodigo.get(cod));
	}
	
	// remove do fim da mascara os grupos compostos apenas por zeros
	private String limpaZerosMask(String mask) {
		String newMask = mask.trim();
		String part = "";
		for (int i = mask.length()-1; i >= 0; --i) {
			if (newMask.charAt(i) == '.') {
				if (Integer.valueOf(part) == 0)
					newMask = newMask.substring(0, i);
				else
					return newMask;
				part = "";
			} else
				part = part + newMask.charAt(i);
		}
		return newMask;
	}
	
	private void atualizaMascaras(DataSetVirtual dsv, Parametros parametros) throws Exception {
		// The code is masked first and trailing zero groups are trimmed, so the group count gives
		// the real level of the code.
		String mask = limpaZerosMask(getMask(dsv, parametros));
		if (mask != null) {
			// PAINIVEL1 is the deepest prefix (4 groups) and PAINIVEL4 the shallowest (1 group). A
			// level is null when the mask has fewer groups.
			String paiNivel1 = sinteticaGrau(mask, 4);
			String paiNivel2 = sinteticaGrau(mask, 3);
			String paiNivel3 = sinteticaGrau(mask, 2);
			String paiNivel4 = sinteticaGrau(mask, 1);
			dsv.abrirParaAtualizar();
			dsv.set("PAINIVEL1", paiNivel1);
			dsv.set("PAINIVEL2", paiNivel2);
			dsv.set("PAINIVEL3", paiNivel3);
			dsv.set("PAINIVEL4", paiNivel4);
			
			BigDecimal codNivel1, codNivel2, codNivel3, codNivel4;
			
			if (isRelatorioNatureza(parametros)) {
				// With 4 or more groups the code's parent fills level 2. Level 1 stays null for
				// nature and project, because only cost centre checks a fifth group.
				if (sinteticaGrau(mask, 4) != null) {
					codNivel1 = null;
					codNivel2 = MGEUtils.getNivelAnterior(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT"));
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskNAT, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskNAT, codNivel3);
				} else if (sinteticaGrau(mask, 3) != null) {
					codNivel1 = null;
					codNivel2 = (BigDecimal)dsv.get("CODNAT");
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskNAT, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskNAT, codNivel3);
				} else if (sinteticaGrau(mask, 2) != null) {
					codNivel1 = null;
					codNivel2 = null;
					codNivel3 = (BigDecimal)dsv.get("CODNAT");
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskNAT, codNivel3);
				} else {
					codNivel1 = null;
					codNivel2 = null;
					codNivel3 = null;
					codNivel4 = (BigDecimal)dsv.get("CODNAT");
				}
				dsv.set("DESCRICAO", getDescricaoNatCCus((BigDecimal)dsv.get("CODNAT"), parametros));
			} else if (isRelatorioCentroResultado(parametros)) {
				// Cost centre is the only dimension that fills level 1, and that happens when the
				// mask has 5 or more groups.
				if (sinteticaGrau(mask, 5) != null) {
					codNivel1 = MGEUtils.getNivelAnterior(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS"));
					codNivel2 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel1);
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel3);
				} else if (sinteticaGrau(mask, 4) != null) {
					codNivel1 = null;
					codNivel2 = MGEUtils.getNivelAnterior(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS"));
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel3);
				} else if (sinteticaGrau(mask, 3) != null) {
					codNivel1 = null;
					codNivel2 = (BigDecimal)dsv.get("CODCENCUS");
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel3);
				} else if (sinteticaGrau(mask, 2) != null) {
					codNivel1 = null;
					codNivel2 = null;
					codNivel3 = (BigDecimal)dsv.get("CODCENCUS");
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskCCUS, codNivel3);
				} else {
					codNivel1 = null;
					codNivel2 = null;
					codNivel3 = null;
					codNivel4 = (BigDecimal)dsv.get("CODCENCUS");
				}
				dsv.set("DESCRICAO", getDescricaoNatCCus((BigDecimal)dsv.get("CODCENCUS"), parametros));
			} else {
				if (sinteticaGrau(mask, 4) != null) {
					codNivel1 = null;
					codNivel2 = MGEUtils.getNivelAnterior(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ"));
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNivel3);
				} else if (sinteticaGrau(mask, 3) != null) {
					codNivel1 = null;
					codNivel2 = (BigDecimal)dsv.get("CODPROJ");
					codNivel3 = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNivel2);
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNivel3);
				} else if (sinteticaGrau(mask, 2) != null) {
					codNivel1 = null;
					codNivel2 = null;
					codNivel3 = (BigDecimal)dsv.get("CODPROJ");
					codNivel4 = MGEUtils.getNivelAnterior(parametros.maskPROJ, codNivel3);
				} else {
					codNivel1 = null;
					codNivel2 = null;
					codNivel3 = null;
					codNivel4 = (BigDecimal)dsv.get("CODPROJ");
				}
				dsv.set("DESCRICAO", getDescricaoNatCCus((BigDecimal)dsv.get("CODPROJ"), parametros));
			}
			// Null level codes are looked up too. They give "" unless the cache holds a null key.
			dsv.set("NOME_PAINIVEL1", getDescricaoNatCCus(codNivel1, parametros));
			dsv.set("NOME_PAINIVEL2", getDescricaoNatCCus(codNivel2, parametros));
			dsv.set("NOME_PAINIVEL3", getDescricaoNatCCus(codNivel3, parametros));
			dsv.set("NOME_PAINIVEL4", getDescricaoNatCCus(codNivel4, parametros));
			dsv.atualizar();
		}
	}
	
    private String getMask(DataSetVirtual dsv, Parametros parametros) {
    	String mask = null;
		if (isRelatorioNatureza(parametros)) {
			mask = MGEUtils.applyMask(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT"));
		} else if (isRelatorioCentroResultado(parametros)) {
			mask = MGEUtils.applyMask(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS"));
		} else {
			mask = MGEUtils.applyMask(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ"));
		}
		return mask;
    }
    
    private String getMask(BigDecimal cod, Parametros parametros) {
    	String mask = null;
		if (isRelatorioNatureza(parametros)) {
			mask = MGEUtils.applyMask(parametros.maskNAT, cod);
		} else if (isRelatorioCentroResultado(parametros)) {
			mask = MGEUtils.applyMask(parametros.maskCCUS, cod);
		} else {
			mask = MGEUtils.applyMask(parametros.maskPROJ, cod);
		}
		return mask;
    }
    
    /**
     * The value 0 is nature, 1 is cost centre and 2 is project. Any other value returns null.
     */
    private String getMask(BigDecimal cod, int codNatCCusProj, Parametros parametros) {
    	String mask = null;
    	switch (codNatCCusProj) {
    	case 0: // natureza
    		mask = MGEUtils.applyMask(parametros.maskNAT, cod);
    		break;
    	case 1: // centro de resultado
    		mask = MGEUtils.applyMask(parametros.maskCCUS, cod);
    		break;
    	case 2: // projeto
    		mask = MGEUtils.applyMask(parametros.maskPROJ, cod);
    		break;
    	}
    	return mask;
    }
    
    /**
     * Returns the first grau groups joined by '.', or null when the mask has fewer groups.
     * Example: "1.02.003" with grau 2 gives "1.02", and with grau 4 gives null.
     */
    private String sinteticaGrau(String mascaraCompleta, int grau) {
		StringBuffer mascara = new StringBuffer();
		StringTokenizer graus = new StringTokenizer(mascaraCompleta, ".");
		for (int i = 0; i < grau; ++i) {
			if (graus.hasMoreTokens()) {
				mascara.append(graus.nextToken());
				if (i<grau-1)
					mascara.append(".");
			} else
				return null;
		}
		return mascara.toString();
	}
}
