/*
 * Prints a card credit authorization as plain text from the template modautcartao.txt, found in
 * the directory given by the parameter os.diretorio.modelos. Attributes of the request element
 * become template variables, and TextPlainProcessor fills the template. The UTF-8 result is stored
 * in the parent HTTP session under a new key, which is returned in an "impressao" element.
 * buildEnvironment must run before the template is processed, because run reads the environment
 * field it sets.
 */
package br.com.meldaria.mgefin.model.helper;

import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
     * Replaced on every imprimirAutorizacaoCredito call by buildEnvironment.
     */
    private EnvironmentProcessor environment;
    /**
     * Used both to locate the template and as the file name of the session file returned to the
     * client.
     */
    private static String NOME_MODELO = "modautcartao.txt";
    
    public void imprimirAutorizacaoCredito(Element autorizacao, ServiceContext ctx) throws Exception {
        // A missing or empty directory parameter raises FIN_E00189 before any file access.
        String path = (String) MGECoreParameter.getParameter("os.diretorio.modelos");
        if (StringUtils.getEmptyAsNull(path) == null)
            throw SKError.registry(TSLevel.ERROR, "FIN_E00189", new Exception("Não foi configurado um diretório válido no parâmetro: SERVDIRMOD."));

        // The template must already exist in that directory; otherwise FIN_E00190 names both the
        // file and the directory.
        File modeloImpressao = new File(path + "/" + NOME_MODELO);
        if (!modeloImpressao.exists()) {
            throw SKError.registry(TSLevel.ERROR, "FIN_E00190", 
                new Exception(String.format("Não foi encontrado o arquivo '%s' no diretório '%s'.", NOME_MODELO, path)));
        }
        
        InputStream in = null;
        try {
            // Runs before the stream is opened; if it throws, in is still null and the finally
            // block skips close.
            this.buildEnvironment(autorizacao);
            
            in = new FileInputStream(modeloImpressao);
            TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
            TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(environment);
            
            String texto = txtResult.getDocument();
            byte[] conteudo = texto.getBytes("UTF-8");
            
            // The file goes into the parent session returned by MGESession.getSessaoPai. The
            // generated chave is the only handle to it, and it is returned with the file name.
            HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
            String chave = UIDGenerator.getNextID();
            session.setAttribute(chave, SessionFile.createSessionFile(NOME_MODELO, "text/plain", conteudo));
            
            Element impressao = new Element("impressao");
            XMLUtils.addAttributeElement(impressao, "chave", chave);
            XMLUtils.addAttributeElement(impressao, "nomeArquivo", NOME_MODELO);
            ctx.getBodyElement().addContent(impressao);
        } finally {
            if (in != null)
                in.close();
        }
    }
    
    private void buildEnvironment(Element autorizacao) throws Exception {
        // Attributes are read as they come, except the card number, which passes through
        // StringUtils.formataCartao before becoming a variable.
        BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(autorizacao, "codParc");
        String nomeCartao = XMLUtils.getAttributeAsString(autorizacao, "nomeCartao");
        String nroCartao = XMLUtils.getAttributeAsString(autorizacao, "nroCartao");
        String dtAutorizacao = XMLUtils.getAttributeAsString(autorizacao, "dtAutorizacao");
        BigDecimal numAutorizacao = XMLUtils.getAttributeAsBigDecimal(autorizacao, "numeroAutorizacao");
        BigDecimal vlrTotal = XMLUtils.getAttributeAsBigDecimal(autorizacao, "vlrTotal");
        BigDecimal parcelas = XMLUtils.getAttributeAsBigDecimal(autorizacao, "parcelas");
        BigDecimal vlrParcelas = XMLUtils.getAttributeAsBigDecimal(autorizacao, "vlrParcelas");
        
        environment = new EnvironmentProcessor();
        environment.putVariable("vCODPARC", codParc);
        environment.putVariable("vNOMENOCARTAO", nomeCartao);
		environment.putVariable("vNROCARTAO", StringUtils.formataCartao(nroCartao));
        environment.putVariable("vDTAUTORIZACAO", dtAutorizacao);
        environment.putVariable("vNUMAUTORIZACAO", numAutorizacao);
        environment.putVariable("vVLRTOTAL", vlrTotal);
        environment.putVariable("vPARCELAS", parcelas);
        environment.putVariable("vVLRPARCELAS", vlrParcelas);
        
        // Makes the static methods of StringUtils and PrintModelFunctions callable from the
        // template.
        environment.addStaticFunctions(StringUtils.class);
        environment.addStaticFunctions(PrintModelFunctions.class);
    }
}
