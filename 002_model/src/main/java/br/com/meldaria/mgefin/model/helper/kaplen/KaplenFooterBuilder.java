/*
 * Parses field 1 of a footer line as an int record count into a new KaplenFooter.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

public class KaplenFooterBuilder extends KaplenBuilder<KaplenFooter> {

	@Override
	protected KaplenFooter buildRecord(String... record) {
		KaplenFooter kaplenFooter = new KaplenFooter();
		kaplenFooter.setQuantidadeDeRegistros(Integer.parseInt(record[1]));
		return kaplenFooter;
	}

}
