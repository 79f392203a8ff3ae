/*
 * Maps the semicolon-split fields 1 to 22 of a sales-credit line onto a KaplenCreditosDeVendas
 * through its setters. Numbers and codes are parsed here, and setNsu and setAutorizacao apply
 * their own normalization. Any parse failure propagates, and buildFile reports it as an invalid
 * file.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import java.math.BigDecimal;
import java.math.BigInteger;

public class KaplenCreditosDeVendasBuilder extends KaplenBuilder<KaplenCreditosDeVendas> {

	@Override
	protected KaplenCreditosDeVendas buildRecord(String... record) {
		KaplenCreditosDeVendas creditosDeVendas = new KaplenCreditosDeVendas();
		// Both dates go through parteDate, so a malformed date raises IllegalArgumentException.
		creditosDeVendas.setDataDaVenda(parteDate(record[1]));
		creditosDeVendas.setDataDaPagamento(parteDate(record[2]));
		creditosDeVendas.setParcelamentoDaVenda(Integer.parseInt(record[3]));
		// charAt(0) throws StringIndexOutOfBoundsException when field 4 is empty.
		creditosDeVendas.setNaturezaDoProduto(KaplenRecord.NaturezaDoProduto.lookupByCod(record[4].charAt(0)));
		creditosDeVendas.setNsu(record[5]);
		// The raw text is passed on, and the setter decides between null and the padded value.
		creditosDeVendas.setAutorizacao(record[6]);
		// Fields 7 to 10 must be plain decimal numbers. A value such as "1.234,56" throws
		// NumberFormatException.
		creditosDeVendas.setValorBrutoDaParcela(new BigDecimal(record[7]));
		creditosDeVendas.setValorLiquidoDaParcela(new BigDecimal(record[8]));
		creditosDeVendas.setTaxaDeAdministracao(new BigDecimal(record[9]));
		creditosDeVendas.setValorBrutoDaVenda(new BigDecimal(record[10]));
		creditosDeVendas.setLote(new BigInteger(record[11]));
		creditosDeVendas.setBanco(record[12]);
		creditosDeVendas.setAgencia(record[13]);
		creditosDeVendas.setContaCorrente(record[14]);
		// Fields 15, 18 and 22 are parsed as ints before their enum lookups, so non-numeric codes
		// fail here.
		creditosDeVendas.setOperadora(KaplenRecord.Operadora.lookupByCod(Integer.parseInt(record[15])));
		creditosDeVendas.setCodigoDaLoja(record[16]);
		creditosDeVendas.setTaxaDeAntecipacao(Integer.parseInt(record[17]));
		creditosDeVendas.setProduto(KaplenRecord.Produto.lookupByCod(Integer.parseInt(record[18])));
		creditosDeVendas.setMaquineta(record[19]);
		creditosDeVendas.setQuantidadeTotalDeParcelas(Integer.parseInt(record[20]));
		creditosDeVendas.setNumeroDoCartao(record[21]);
		creditosDeVendas.setBandeira(KaplenRecord.Bandeira.lookupByCod(Integer.parseInt(record[22])));
		return creditosDeVendas;
	}

}
