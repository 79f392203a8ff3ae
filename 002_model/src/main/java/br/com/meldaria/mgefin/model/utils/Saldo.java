/*
 * Pairs a bank balance with a real balance as two BigDecimals. Both are set by the constructor,
 * which accepts null, and either can be replaced later.
 */
package br.com.meldaria.mgefin.model.utils;

import java.io.Serializable;
import java.math.BigDecimal;

public class Saldo implements Serializable {

	private BigDecimal saldoBancario;
	private BigDecimal saldoReal;
	
	public Saldo(BigDecimal saldoBancario, BigDecimal saldoReal){
		this.saldoBancario = saldoBancario;
		this.saldoReal = saldoReal;
	}
	
	public void setSaldoBancario(BigDecimal saldoBancario) {
		this.saldoBancario = saldoBancario;
	}
	public BigDecimal getSaldoBancario() {
		return saldoBancario;
	}
	public void setSaldoReal(BigDecimal saldoReal) {
		this.saldoReal = saldoReal;
	}
	public BigDecimal getSaldoReal() {
		return saldoReal;
	}
	
}
