/*
 * Renders cheques as plain text for printing. The text template is parsed once. Each cheque then
 * gets a fresh environment built from its attribute map, configured for the printer type and run
 * through the template. The outputs are concatenated in the collection's iteration order.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.mgefin.model.utils.ChequeDataSource.Cheque;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ChequeTxtAmbienteImpressao {

	private static EnvironmentProcessor build(Cheque cheque) throws Exception {
		EnvironmentProcessor env = new EnvironmentProcessor();
		HashMap<String, Object> attr = cheque.getAttributes();
		// Registers the static methods of these three classes with the environment, alongside the
		// variables below.
		env.addStaticFunctions(StringUtils.class);
		env.addStaticFunctions(TimeUtils.class);
		env.addStaticFunctions(PrintModelFunctions.class);
		env.putVariable("VALOR_TOTAL", attr.get("VALOR_TOTAL"));
		// Cheque itself never sets EXTENSOL1, EXTENSOL2 or the MOV_, EMP_ and other prefixed keys
		// below. They come from whatever callers put into getAttributes(), and a missing key is
		// passed on as null.
		env.putVariable("EXTENSOL1", attr.get("EXTENSOL1"));
		env.putVariable("EXTENSOL2", attr.get("EXTENSOL2"));
		env.putVariable("NOMINAL", attr.get("NOMINAL"));
		env.putVariable("DATA_EXTENSO", attr.get("DATA_EXTENSO"));
		env.putVariable("DATA_DIA", attr.get("DATA_DIA"));
		env.putVariable("DATA_MES", attr.get("DATA_MES"));
		env.putVariable("DATA_ANO", attr.get("DATA_ANO"));
		env.putVariable("NUMERO_CHEQUE", attr.get("NUMERO_CHEQUE"));
		env.putVariable("MOV_NUMTRANSF", attr.get("MOV_NUMTRANSF"));
		env.putVariable("MOV_HISTORICO", attr.get("MOV_HISTORICO"));
		env.putVariable("MOV_CODCTAORG", attr.get("MOV_CODCTAORG"));
		env.putVariable("MOV_DESCRCTAORG", attr.get("MOV_DESCRCTAORG"));
		env.putVariable("MOV_CODCTADEST", attr.get("MOV_CODCTADEST"));
		env.putVariable("MOV_DESCRCTADEST", attr.get("MOV_DESCRCTADEST"));

		env.putVariable("EMP_COD_EMPRESA", attr.get("EMP_COD_EMPRESA"));
		env.putVariable("END_CODENDERECO", attr.get("END_CODENDERECO"));
		env.putVariable("PAR_COD_PARCEIRO", attr.get("PAR_COD_PARCEIRO"));
		env.putVariable("CUS_CENTRO_DE_RESULTADO", attr.get("CUS_CENTRO_DE_RESULTADO"));
		env.putVariable("VEN_CODIGO", attr.get("VEN_CODIGO"));
		env.putVariable("TOP_DATA_E_HORA_ALTERACAO", attr.get("TOP_DATA_E_HORA_ALTERACAO"));
		env.putVariable("CTA_CODIGO_DA_CONTA_BANCARIA", attr.get("CTA_CODIGO_DA_CONTA_BANCARIA"));
		env.putVariable("NAT_NATUREZA", attr.get("NAT_NATUREZA"));
		env.putVariable("TOP_COD_TIPO_DE_OPERACAO", attr.get("TOP_COD_TIPO_DE_OPERACAO"));
		env.putVariable("CTT_PARCEIRO", attr.get("CTT_PARCEIRO"));
		env.putVariable("BCO_COD_BANCO", attr.get("BCO_COD_BANCO"));
		env.putVariable("CTT_CONTATO", attr.get("CTT_CONTATO"));

		env.putVariable("FIN_NUFIN", attr.get("FIN_NUFIN"));		
		
		return env;
	}
	
	public static String buildPrint(Collection<Cheque> cheques, InputStream modeloTxt, String tipoImpressora) throws Exception {
		EnvironmentProcessor environment;
		// Checked before parsing, so a missing template fails with this message rather than inside
		// TextPlainProcessor.
		if (modeloTxt == null) throw new IllegalStateException("Modelo de impress\u00e3o inv\u00e1lido!");
		TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(modeloTxt);

		Iterator<Cheque> chequeIte;
		StringBuffer chequesTextPlain = new StringBuffer();

		// An empty collection yields an empty string, and a null one throws NullPointerException
		// here.
		chequeIte = cheques.iterator();
		while (chequeIte.hasNext()) {
			environment = build(chequeIte.next());
			// Printer settings are applied to every cheque's environment, because each iteration
			// builds a new one.
			PrintConfigurator.configure(environment, ImpressaoUtils.inicializaTipoImpressora(tipoImpressora));
			// No separator is inserted between cheques, so any spacing must come from the
			// template.
			chequesTextPlain.append(txtProcessor.run(environment).getDocument());
		}
		
		return chequesTextPlain.toString();
	}

}
