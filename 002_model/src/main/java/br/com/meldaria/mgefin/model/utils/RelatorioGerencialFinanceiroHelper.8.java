/*
 * Fills derived columns of the current row of a DataSetVirtual for a financial report whose main
 * dimension is natureza, centro de resultado or projeto. The columns are revenue or expense by
 * sign, masked main and secondary codes, ancestor-level prefixes of the masked code, and
 * descriptions. Each writer brackets its sets between abrirParaAtualizar and atualizar on the same
 * row. Descriptions come from maps cached on Parametros, filled once from the three prepared
 * statements. The report kind comes from isRelatorioNatureza and isRelatorioCentroResultado, and
 * parametros.interno picks the secondary dimension.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.modelcore.util.MGEUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.StringTokenizer;

public class RelatorioGerencialFinanceiroHelper {

	/**
	 * Each statement returns CODIGO and DESCRICAO columns. All three must be set before the first
	 * description lookup, since executeQuery on a null field throws NullPointerException.
	 */
	private PreparedStatement pstmQueNat;
	private PreparedStatement pstmQueCCus;
	private PreparedStatement pstmQueProj;

	/**
	 * Fills exactly one of RECEITA or DESPESA and zeroes the other. Only recDesp == -1 counts as
	 * expense; any other value, including 0, is written as revenue.
	 */
	private void atualizaReceitaDespesa(int recDesp, BigDecimal vlrLiquido, BigDecimal vlrDesdob, boolean imprimeValorLiquido, DataSetVirtual dsv) {
		dsv.abrirParaAtualizar();
		if (imprimeValorLiquido) {
			if (recDesp == -1) {
				dsv.set("DESPESA", vlrLiquido); // -
				dsv.set("RECEITA", BigDecimal.ZERO);
			} else {
				dsv.set("RECEITA", vlrLiquido); // +
				dsv.set("DESPESA", BigDecimal.ZERO);
			}
		} else {
			if (recDesp == -1) {
				dsv.set("DESPESA", vlrDesdob); // -
				dsv.set("RECEITA", BigDecimal.ZERO);
			} else {
				dsv.set("RECEITA", vlrDesdob); // +
				dsv.set("DESPESA", BigDecimal.ZERO);
			}
		}
		dsv.atualizar();
	}

	/**
	 * PRINCIPAL is the masked code of the report's own dimension. For SECUNDARIO, interno 2
	 * selects project on natureza and centro reports and centro on project reports; otherwise it
	 * selects centro on natureza reports and natureza on the other two.
	 */
	private void atualizaPrincipalSecundario(DataSetVirtual dsv, Parametros parametros) {
		dsv.abrirParaAtualizar();
		if (isRelatorioNatureza(parametros)) {
			dsv.set("PRINCIPAL", MGEUtils.applyMask(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT")));
			if (parametros.interno != 2) { // diferente de projeto
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS")));
			} else {
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ")));
			}
		} else if (isRelatorioCentroResultado(parametros)) {
			dsv.set("PRINCIPAL", MGEUtils.applyMask(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS")));
			if (parametros.interno != 2) { // diferente de projeto
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT")));
			} else {
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ")));
			}
		} else { // (projeto)
			dsv.set("PRINCIPAL", MGEUtils.applyMask(parametros.maskPROJ, (BigDecimal)dsv.get("CODPROJ")));
			if (parametros.interno != 2) { // diferente de projeto
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskNAT, (BigDecimal)dsv.get("CODNAT")));
			} else {				
				dsv.set("SECUNDARIO", MGEUtils.applyMask(parametros.maskCCUS, (BigDecimal)dsv.get("CODCENCUS")));
			}
		}
		dsv.atualizar();
	}

	/**
	 * Loads every code of the report's main dimension on the first call and caches the map on
	 * parametros. Later calls, including those for other rows, are plain map lookups.
	 */
	private String getDescricaoNatCCus(BigDecimal cod, Parametros parametros) throws Exception {
		if (parametros.descricaoNatCCusPorCodigo == null) {
			parametros.descricaoNatCCusPorCodigo = new HashMap<BigDecimal, String>();
			PreparedStatement pstm;
			if (isRelatorioNatureza(parametros)) {
				pstm = pstmQueNat;
			} else if (isRelatorioCentroResultado(parametros)) {
				pstm = pstmQueCCus;
			} else {
				pstm = pstmQueProj;
			}
			ResultSet rset = pstm.executeQuery();
			while (rset.next()) {
				// Null or empty descriptions are stored as "", so the map never holds null values.
				parametros.descricaoNatCCusPorCodigo.put(rset.getBigDecimal("CODIGO"), StringUtils.getEmptyAsNull(rset.getString("DESCRICAO")) == null ? "" : rset.getString("DESCRICAO"));
			}
			rset.close();
		}
		// A null or unknown code yields "", so callers can pass absent ancestor codes directly.
		return parametros.descricaoNatCCusPorCodigo.get(cod) == null ? "" : parametros.descricaoNatCCusPorCodigo.get(cod);
	}

	/**
	 * Uses its own cache, chosen by interno and the report kind. Other values of interno fall into
	 * the project branch.
	 */
	private String getDescricaoSecundatioNatCCus(BigDecimal cod, Parametros parametros) throws Exception {
		if (parametros.descricaoSecundarioNatCCusProjPorCodigo == null) {
			parametros.descricaoSecundarioNatCCusProjPorCodigo = new HashMap<BigDecimal, String>();
			PreparedStatement pstm;
			if (parametros.interno == 0) { // NATUREZA
				if (isRelatorioNatureza(parametros)) {
					// Natureza over natureza resolves to the main dimension. The secondary map is
					// reset to null, so every call takes this branch again and delegates.
					parametros.descricaoSecundarioNatCCusProjPorCodigo = null;
					return getDescricaoNatCCus(cod, parametros);
				} else if (isRelatorioCentroResultado(parametros)) {
					pstm = pstmQueCCus;
				} else {
					pstm = pstmQueProj;
				}
			} else if (parametros.interno == 1) { // CENTRO DE RESULTADO
				if (isRelatorioNatureza(parametros)) {
					pstm = pstmQueCCus;
				} else {
					pstm = pstmQueNat;
				}
			} else { // PROJETO
				if (isRelatorioNatureza(parametros) || isRelatorioCentroResultado(parametros)) {
					pstm = pstmQueProj;
				} else {
					pstm = pstmQueCCus;
				}
			}
			ResultSet rset = pstm.executeQuery();
			while (rset.next()) {
				parametros.descricaoSecundarioNatCCusProjPorCodigo.put(rset.getBigDecimal("CODIGO"), StringUtils.getEmptyAsNull(rset.getString("DESCRICAO")) == null ? "" : rset.getString("DESCRICAO"));
			}
			rset.close();
		}
		return parametros.descricaoSecundarioNatCCusProjPorCodigo.get(cod) == null ? "" : parametros.descricaoSecundarioNatCCusProjPorCodigo.get(cod);
	}

	private String limpaZerosMask(String mask) {
		String newMask = mask.trim();
		String part = "";

		for (int i = (newMask.length() - 1); i >= 0; i--) {
			if (newMask.charAt(i) == '.') {
				// part holds the group's characters reversed, which still tests correctly for all
				// zeros. An empty or non-numeric group makes Integer.valueOf throw
				// NumberFormatException.
				if (Integer.valueOf(part) != 0) {
					return newMask;
				} else {
					newMask = newMask.substring(0, i);
					part = "";
				}
			} else {
				part = part + newMask.charAt(i);
			}

		}
		return newMask;

	}

	private void atualizaMascaras(DataSetVirtual dsv, Parametros parametros) throws Exception {
		String mask = limpaZerosMask(getMask(dsv, parametros));
		if (mask != null) {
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

			// The deepest level present decides which codNivel slot holds the row's own code. Each
			// higher slot is then filled by applying MGEUtils.getNivelAnterior to the previous
			// one. With two groups, codNivel3 is CODNAT and codNivel4 its parent. Natureza and
			// project never fill codNivel1.
			if (isRelatorioNatureza(parametros)) {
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
				// Centro de resultado also handles five or more groups; there all four slots come
				// from successive getNivelAnterior calls starting at the row's code.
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

			// Null slots produce "" through getDescricaoNatCCus. These lookups use the
			// main-dimension cache, which the DESCRICAO lookup above has already loaded.
			dsv.set("NOME_PAINIVEL1", getDescricaoNatCCus(codNivel1, parametros));
			dsv.set("NOME_PAINIVEL2", getDescricaoNatCCus(codNivel2, parametros));
			dsv.set("NOME_PAINIVEL3", getDescricaoNatCCus(codNivel3, parametros));
			dsv.set("NOME_PAINIVEL4", getDescricaoNatCCus(codNivel4, parametros));

			dsv.atualizar();
		}
	}

	/**
	 * Masks the current row's code of the report's main dimension. atualizaMascaras derives the
	 * level prefixes from this value.
	 */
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

	/**
	 * Same choice of mask as the row-based overload, but for an explicit code such as an ancestor.
	 */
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
	 * Selects the mask by 0 natureza, 1 centro and 2 projeto, matching the interno codes. Any
	 * other value returns null.
	 */
	private String getMask(BigDecimal cod, int codNatCCusProj, Parametros parametros) {
		String mask = null;
		switch (codNatCCusProj) {
			case 0:
				mask = MGEUtils.applyMask(parametros.maskNAT, cod);
				break;
			case 1:
				mask = MGEUtils.applyMask(parametros.maskCCUS, cod);
				break;
			case 2:
				mask = MGEUtils.applyMask(parametros.maskPROJ, cod);
				break;
		}
		return mask;
	}

	/**
	 * Returns the first grau dot-separated groups rejoined with dots, or null when fewer exist.
	 * For example, "01.02.03" gives "01.02" for grau 2 and null for grau 4. grau 0 returns "".
	 */
	private String sinteticaGrau(String mascaraCompleta, int grau) {
		StringBuffer mascara = new StringBuffer();
		// StringTokenizer skips empty tokens, so in "01..02" only two groups are counted.
		StringTokenizer graus = new StringTokenizer(mascaraCompleta, ".");
		for (int i = 0; i < grau; i++) {
			if (graus.hasMoreTokens()) {
				mascara.append(graus.nextToken());
				if (i < (grau - 1))
					mascara.append(".");
			} else {
				return null;
			}
		}
		return mascara.toString();
	}
}
