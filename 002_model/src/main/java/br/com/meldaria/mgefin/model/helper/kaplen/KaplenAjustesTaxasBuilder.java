/*
 * Turns the semicolon-split fields 1 to 9 of an adjustment line into a KaplenAjustesTaxas. Field 0
 * is checked afterwards by KaplenBuilder.validate.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import java.math.BigDecimal;

public class KaplenAjustesTaxasBuilder extends KaplenBuilder<KaplenAjustesTaxas> {

	@Override
	protected KaplenAjustesTaxas buildRecord(String... record) {
		KaplenAjustesTaxas kaplenAjustesTaxas = new KaplenAjustesTaxas();
		kaplenAjustesTaxas.setDataDoAjusteDebito(parteDate(record[1]));
		// new BigDecimal throws NumberFormatException on a blank or non-numeric amount. buildFile
		// reports that as an invalid file.
		kaplenAjustesTaxas.setValorDoAjuste(new BigDecimal(record[2]));
		kaplenAjustesTaxas.setTipoDeAjuste(KaplenAjustesTaxas.TipoDeAjuste.lookupByCod(record[3]));
		kaplenAjustesTaxas.setDescricaoDoAjusteTarifa(record[4].trim());
		kaplenAjustesTaxas.setBanco(record[5]);
		kaplenAjustesTaxas.setAgencia(record[6]);
		kaplenAjustesTaxas.setContaCorrente(record[7]);
		// The operator code is parsed as an int before lookup, so text such as "A1" fails here.
		kaplenAjustesTaxas.setOperadora(KaplenRecord.Operadora.lookupByCod(Integer.parseInt(record[8])));
		kaplenAjustesTaxas.setCodigoDaLoja(record[9]);
		return kaplenAjustesTaxas;
	}

}
