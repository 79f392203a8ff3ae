package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

/** PENDING: placeholder, replaced by its real stand-in in this issue. */
public class CalculoInssIrpf {
	public BigDecimal calculaINSS(DynamicVO vo) throws Exception {
		throw new UnsupportedOperationException();
	}

	public BigDecimal calculaIRPF(DynamicVO vo) throws Exception {
		throw new UnsupportedOperationException();
	}
}
