/*
 * Renders cheques as plain text from a text template for printing. buildPrint parses the template
 * stream once. For each cheque it builds an environment whose variables copy selected keys from
 * the cheque's attribute map, configures it for the printer type, runs the template and appends
 * the output. Two parameters control post-processing of each cheque's text: re-encoding through a
 * printer charset and stripping of non-ASCII characters after NFKD decomposition. Outputs are
 * concatenated in iteration order with no separator.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.mgefin.model.utils.ChequeDataSource.Cheque;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ChequeTxtAmbienteImpressao {

	/**
	 * Each variable takes the attribute of the same key, and keys the map lacks are passed as
	 * null. EXTENSO itself is not exposed, only EXTENSOL1 and EXTENSOL2.
	 */
	private static EnvironmentProcessor build(Cheque cheque) throws Exception {
		EnvironmentProcessor env = new EnvironmentProcessor();
		HashMap<String, Object> attr = cheque.getAttributes();
		// Exposes the static methods of these classes as functions the template can call.
		env.addStaticFunctions(StringUtils.class);
		env.addStaticFunctions(TimeUtils.class);
		env.addStaticFunctions(PrintModelFunctions.class);
		env.putVariable("VALOR_TOTAL", attr.get("VALOR_TOTAL"));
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
		env.putVariable("CUS_CENTRO_DE_RESULTADO",
				attr.get("CUS_CENTRO_DE_RESULTADO"));
		env.putVariable("VEN_CODIGO", attr.get("VEN_CODIGO"));
		env.putVariable("TOP_DATA_E_HORA_ALTERACAO",
				attr.get("TOP_DATA_E_HORA_ALTERACAO"));
		env.putVariable("CTA_CODIGO_DA_CONTA_BANCARIA",
				attr.get("CTA_CODIGO_DA_CONTA_BANCARIA"));
		env.putVariable("NAT_NATUREZA", attr.get("NAT_NATUREZA"));
		env.putVariable("TOP_COD_TIPO_DE_OPERACAO",
				attr.get("TOP_COD_TIPO_DE_OPERACAO"));
		env.putVariable("CTT_PARCEIRO", attr.get("CTT_PARCEIRO"));
		env.putVariable("BCO_COD_BANCO", attr.get("BCO_COD_BANCO"));
		env.putVariable("CTT_CONTATO", attr.get("CTT_CONTATO"));
		env.putVariable("FIN_NUFIN", attr.get("FIN_NUFIN"));
		return env;
	}

	public static String buildPrint(Collection<Cheque> cheques,
			InputStream modeloTxt, String tipoImpressora) throws Exception {
		// A null template fails before any cheque is read. An empty collection yields "".
		if (modeloTxt == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"FIN_E00245", new IllegalStateException(
							"Modelo de impressão inválido!"));
		}
		// The template is parsed once and reused for every cheque.
		TextPlainProcessor txtProcessor = TextPlainProcessor
				.newInstance(modeloTxt);
		EnvironmentProcessor environment;
		StringBuffer chequesTextPlain = new StringBuffer();

		// configuração do charset da impressora
		String charsetImpressora = MGECoreParameter
				.getParameterAsString("fin.processamento.impressao.cheque.charset");
		final boolean suprimirCaracterEspeciais = MGECoreParameter
				.getParameterAsBoolean("fin.suprimir.caracter.especiais.cheque");

		if (StringUtils.isNotEmpty(charsetImpressora)) {
			charsetImpressora = StringUtils.trim(charsetImpressora);
		}

		// conversão para uma representação "UTF-8" e depois conversão para o
		// charset de destino
		String cheque;

		for (Iterator<Cheque> chequeIte = cheques.iterator(); chequeIte
				.hasNext();) {
			environment = build(chequeIte.next());
			// Configuration is applied per cheque because each cheque gets a fresh environment.
			PrintConfigurator.configure(environment,
					ImpressaoUtils.inicializaTipoImpressora(tipoImpressora));
			cheque = txtProcessor.run(environment).getDocument();

			if (StringUtils.isNotEmpty(charsetImpressora)) {
				// The inner UTF-8 round trip returns the same text. Encoding to the printer
				// charset and decoding back replaces characters that charset cannot map; with
				// "US-ASCII", "ção" becomes "??o". An unknown charset name throws
				// UnsupportedEncodingException.
				cheque = new String(new String(cheque.getBytes("UTF-8"),
						"UTF-8").getBytes(charsetImpressora), charsetImpressora);
			}

			if (suprimirCaracterEspeciais) {
				// NFKD splits accented letters into a base letter and a combining mark, and the
				// next line drops the marks, so "Ação" becomes "Acao". Characters with no ASCII
				// base are removed entirely. Any '?' produced by the charset step stays.
				cheque = Normalizer.normalize(cheque, Normalizer.Form.NFKD);
				cheque = cheque.replaceAll("[^\\p{ASCII}]", "");
			}

			chequesTextPlain.append(cheque);
		}
		return chequesTextPlain.toString();
	}

}
