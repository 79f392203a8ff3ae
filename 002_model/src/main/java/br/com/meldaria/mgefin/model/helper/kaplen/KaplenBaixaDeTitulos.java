/*
 * Collects the records of one settlement file: at most one header and one footer, plus lists of
 * sales credits and adjustments. Each line passes through addLine, which resolves the record type
 * from the raw line and hands the line to that type's builder. The getters return unmodifiable
 * views, so addLine is the only way entries are added.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KaplenBaixaDeTitulos {

	private KaplenHeader header;
	private List<KaplenCreditosDeVendas> creditosDeVendas = new ArrayList<>();
	private List<KaplenAjustesTaxas> ajustesTaxas = new ArrayList<>();
	private KaplenFooter footer;
	
	
	public KaplenHeader getHeader() {
		return header;
	}
	
	/**
	 * Read-only view. Callers cannot add or remove credits through it.
	 */
	public List<KaplenCreditosDeVendas> getCreditosDeVendas() {
		return Collections.unmodifiableList(creditosDeVendas);
	}
	
	public List<KaplenAjustesTaxas> getAjustesTaxas() {
		return Collections.unmodifiableList(ajustesTaxas);
	}
	
	public KaplenFooter getFooter() {
		return footer;
	}
	
	/**
	 * A second header or footer line replaces the earlier one rather than being rejected. If the
	 * type resolves to null, the switch throws NullPointerException.
	 */
	public void addLine(String record) {
		KaplenRecord.Tipo tipo = KaplenRecord.Tipo.lookupByCod(record);
		switch (tipo) {
		case Header:
			KaplenHeaderBuilder headerBuilder = (KaplenHeaderBuilder) tipo.getbuilder();
			header = headerBuilder.buildRecord(record);
			break;
		case CreditosDeVendas:
			KaplenCreditosDeVendasBuilder creditosDeVendasBuilder = (KaplenCreditosDeVendasBuilder) tipo.getbuilder();
			creditosDeVendas.add(creditosDeVendasBuilder.buildRecord(record));
			break;
		case AjustesTaxas:
			KaplenAjustesTaxasBuilder ajustesTaxasBuilder = (KaplenAjustesTaxasBuilder) tipo.getbuilder();
			ajustesTaxas.add(ajustesTaxasBuilder.buildRecord(record));
			break;
		case Footer:
			KaplenFooterBuilder footerBuilder = (KaplenFooterBuilder) tipo.getbuilder();
			footer = footerBuilder.buildRecord(record);
			break;
		// Reached by any type without a case here, for example MovimentoDeVendas.
		default:
			throw new IllegalArgumentException(String.format("Tipo não faz parte do baixa de titulos: %1$s", tipo));
		}
	}
	

}
