/*
 * Finds the monthly rate, in percent, at which the instalment formula for vlrSaque over qtParcelas
 * reaches vlrParcela, then returns it compounded over 12 months as an annual percent rounded to 8
 * places.
 */
package br.com.meldaria.mgefin.model.utils;

import com.meldaria.util.BigDecimalUtil;

public class FDICUtils {

	public static double getTaxaEvolucao(double vlrSaque, double qtParcelas, double vlrParcela) {
	    double taxaEfetiva = 0.00001;
	    double tentativaParcela = vlrSaque * ((taxaEfetiva / 100) * Math.pow((1 + taxaEfetiva / 100), qtParcelas) / (Math.pow((1 + taxaEfetiva / 100), qtParcelas) - 1));	

	    taxaEfetiva = 0.00001;
	    // The rate grows 0.00001 per pass, so a rate near 1% takes about 100000 passes.
	    while (vlrParcela > tentativaParcela) {
	        tentativaParcela = vlrSaque * ((taxaEfetiva / 100) * Math.pow((1 + taxaEfetiva / 100), qtParcelas) / (Math.pow((1 + taxaEfetiva / 100), qtParcelas) - 1));
	        taxaEfetiva += 0.00001;
	    }
	    taxaEfetiva = BigDecimalUtil.getRoundedDouble(taxaEfetiva, 8);
	    
	    // A monthly 1% becomes (1.01^12 - 1) * 100 = 12.68250301.
	    double taxaEvolucao = (Math.pow((1 + taxaEfetiva / 100), 12) - 1) * 100;
	    return BigDecimalUtil.getRoundedDouble(taxaEvolucao, 8);
	}
	
}
