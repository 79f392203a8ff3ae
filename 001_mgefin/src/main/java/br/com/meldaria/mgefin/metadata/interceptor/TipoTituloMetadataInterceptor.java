/*
 * Adds selectable options to field metadata according to the field's name. A field named FISCAL
 * gets a fixed list of options, each with the same text as its stored value and its label. A field
 * named OPERACAOCTF gets one extra option with value "-99", but only while
 * RecebimentoComCartaoHelper.isCertificacao() returns true. Fields with any other name pass
 * through unchanged.
 */
package br.com.meldaria.mgefin.metadata.interceptor;

import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.interceptor.FieldMetadataInterceptor;

public class TipoTituloMetadataInterceptor implements FieldMetadataInterceptor {

	@Override
	public void interceptMetadata(FieldMetadata field) throws Exception {
		// The literal is the receiver of equals, so a field with a null name matches neither
		// branch and is left unchanged.
		if ("FISCAL".equals(field.getName())) {
			field.addOption("AMEX", "AMEX");
			field.addOption("REDECARD", "REDECARD");
			field.addOption("REDECARD CHEQUE", "REDECARD CHEQUE");
			field.addOption("TECBAN", "TECBAN");
			field.addOption("TECBAN CHEQUE", "TECBAN CHEQUE");
			field.addOption("VISANET", "VISANET");

			field.addOption("CIELO", "CIELO");
			field.addOption("SOROCRED", "SOROCRED");
			field.addOption("DINERSCLUB", "DINERSCLUB");
			field.addOption("ELO", "ELO");
			field.addOption("HIPERCARD", "HIPERCARD");
			field.addOption("AURA", "AURA");
			field.addOption("CABAL", "CABAL");

			field.addOption("ALELO", "ALELO");
			field.addOption("BANESCARD", "BANESCARD");
			field.addOption("CALCARD", "CALCARD");
			field.addOption("CREDZ", "CREDZ");
			field.addOption("DISCOVER", "DISCOVER");
			field.addOption("GOODCARD", "GOODCARD");
			field.addOption("GREENCARD", "GREENCARD");
			field.addOption("HIPER", "HIPER");
			field.addOption("JCB", "JCB");
			field.addOption("MAIS", "MAIS");
			field.addOption("MAXVAN", "MAXVAN");
			field.addOption("POLICARD", "POLICARD");
			field.addOption("REDECOMPRAS", "REDECOMPRAS");
			field.addOption("SODEXO", "SODEXO");
			field.addOption("VALECARD", "VALECARD");
			field.addOption("VEROCHEQUE", "VEROCHEQUE");
			field.addOption("VR", "VR");
			field.addOption("TICKET", "TICKET");
			// Options are added in call order, so this list's order is the order in which they are
			// added to the field.
			field.addOption("OUTROS", "OUTROS");
		}
		// Em ambiente de certificação, adiciona a opção de operação administrativa
		else if ("OPERACAOCTF".equals(field.getName()) && RecebimentoComCartaoHelper.isCertificacao()) {
			field.addOption("-99", "Operação administrativa");
		}
	}
}
