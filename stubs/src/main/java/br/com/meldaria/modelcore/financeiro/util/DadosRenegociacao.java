package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the business core's DadosRenegociacao holder: a renegotiation as the screen sends
 * it (RenegociacaoHelper.montaDadosRenegociacao): the origin titles by NUFIN, the new titles
 * (installments) with their fields, whether a total different from the origins' is accepted, and,
 * once made, its number.
 */
public class DadosRenegociacao {

	final Map<BigDecimal, DynamicVO> titOriginais = new LinkedHashMap<BigDecimal, DynamicVO>();
	final List<DynamicVO> parcelas = new ArrayList<DynamicVO>();
	boolean renegociarComDiferenca;
	BigDecimal nureneg;

	/** The origin titles, by NUFIN. */
	public Map<BigDecimal, DynamicVO> getTitOriginais() {
		return titOriginais;
	}

	/** The number of the renegotiation made; null before. */
	public BigDecimal getNureneg() {
		return nureneg;
	}

	/** The new titles (installments); each gets its NUFIN once the renegotiation is made. */
	public List<DynamicVO> getTitParcelados() {
		return parcelas;
	}
}
