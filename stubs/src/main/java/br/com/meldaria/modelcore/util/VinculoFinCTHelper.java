package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.List;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public class VinculoFinCTHelper {
	public VinculoFinCTHelper(List<BigDecimal> notas, BigDecimal nuFin, String criterioRateio, Boolean vinculo) {
	}

	public List<BigDecimal> ratearValorFrete() throws Exception {
		throw new UnsupportedOperationException();
	}

	public void desvincularFinCT() throws Exception {
		throw new UnsupportedOperationException();
	}
}
