/*
 * Renders a card credit-authorisation printout from a text template and stores it as a
 * session-held file. imprimirAutorizacaoCredito finds modautcartao.txt in the directory named by a
 * parameter, fills the environment field through buildEnvironment from the XML element's
 * attributes, and runs the template with that environment. The UTF-8 bytes go into the parent HTTP
 * session under a generated key, and that key and the file name are added to the response body in
 * an impressao element.
 */
package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;

import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class ImpressaoAutorizacaoCreditoHelper {

	/**
	 * Set by buildEnvironment and read by the template run, so it must be built before run is
	 * called.
	 */
	private EnvironmentProcessor environment;


	private static String NOME_MODELO = "modautcartao.txt";

	public void imprimirAutorizacaoCredito(Element autorizacao, ServiceContext ctx) throws Exception {

		String path = (String) MGECoreParameter.getParameter("os.diretorio.modelos");

		// A missing or empty directory parameter stops printing before any file is opened.
		if (StringUtils.getEmptyAsNull(path) == null) {
			throw new Exception("Não foi configurado um diretório válido no parâmetro: SERVDIRMOD.");
		}

		File modeloImpressao = new File(path + "/" + NOME_MODELO);

		if (!modeloImpressao.exists()) {
			throw new Exception(String.format("Não foi encontrado o arquivo '%s' no diretório '%s'.", NOME_MODELO, path));
		}

		InputStream in = null;
		try {
			buildEnvironment(autorizacao); 

			in = new FileInputStream(modeloImpressao);

			TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);

			TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(environment);

			String texto = txtResult.getDocument();
			byte[] conteudo = texto.getBytes("UTF-8");

			// Each print is stored under a fresh UID key in the parent session, so repeated prints
			// do not overwrite one another.
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			String chave = UIDGenerator.getNextID();
			session.setAttribute(chave, SessionFile.createSessionFile(NOME_MODELO, "text/plain", conteudo));

			Element impressao = new Element("impressao");
			XMLUtils.addAttributeElement(impressao, "chave", chave);
			XMLUtils.addAttributeElement(impressao, "nomeArquivo", NOME_MODELO);

			ctx.getBodyElement().addContent(impressao);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Reads eight attributes from autorizacao and exposes them to the template as v-prefixed
	 * variables, passing the card number through formataCartao first. Also registers the static
	 * methods of StringUtils and PrintModelFunctions for use inside the template.
	 */
	private void buildEnvironment(Element autorizacao) throws Exception {

		BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(autorizacao, "codParc");
		String nomeCartao = XMLUtils.getAttributeAsString(autorizacao, "nomeCartao");
		String nroCartao = XMLUtils.getAttributeAsString(autorizacao, "nroCartao");
		String dtAutorizacao = XMLUtils.getAttributeAsString(autorizacao, "dtAutorizacao");
		BigDecimal numAutorizacao = XMLUtils.getAttributeAsBigDecimal(autorizacao, "numeroAutorizacao");
		BigDecimal vlrTotal = XMLUtils.getAttributeAsBigDecimal(autorizacao, "vlrTotal");
		BigDecimal parcelas = XMLUtils.getAttributeAsBigDecimal(autorizacao, "parcelas");
		BigDecimal vlrParcelas = XMLUtils.getAttributeAsBigDecimal(autorizacao, "vlrParcelas");
		
		this.environment = new EnvironmentProcessor();

		this.environment.putVariable("vCODPARC", codParc);
		this.environment.putVariable("vNOMENOCARTAO", nomeCartao);
		this.environment.putVariable("vNROCARTAO", StringUtils.formataCartao(nroCartao));
		this.environment.putVariable("vDTAUTORIZACAO", dtAutorizacao);
		this.environment.putVariable("vNUMAUTORIZACAO", numAutorizacao);
		this.environment.putVariable("vVLRTOTAL", vlrTotal);
		this.environment.putVariable("vPARCELAS", parcelas);
		this.environment.putVariable("vVLRPARCELAS", vlrParcelas);

		this.environment.addStaticFunctions(StringUtils.class);
		this.environment.addStaticFunctions(PrintModelFunctions.class);

	}

}
