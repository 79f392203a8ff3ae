/*
 * Maps fields 1 to 6 of a header line onto a KaplenHeader. The three dates go through parteDate,
 * and the sequence number through Integer.parseInt.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

public class KaplenHeaderBuilder extends KaplenBuilder<KaplenHeader>{

	@Override
	protected KaplenHeader buildRecord(String... record) {
		KaplenHeader kapenHeader = new KaplenHeader();
		kapenHeader.setEmpresa(record[1]);
		kapenHeader.setDataDeProcessamento(parteDate(record[2]));
		kapenHeader.setPeriodoInicial(parteDate(record[3]));
		kapenHeader.setPeriodoFinal(parteDate(record[4]));
		kapenHeader.setSequencial(Integer.parseInt(record[5]));
		kapenHeader.setVersao(record[6]);
		return kapenHeader;
	}

}
