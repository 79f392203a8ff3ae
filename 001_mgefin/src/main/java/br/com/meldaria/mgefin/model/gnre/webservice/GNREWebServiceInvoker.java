/*
 * Sends a SOAP request over HTTPS, authenticating with a PKCS12 client certificate, and returns
 * the response body parsed into an Element. doCall opens the connection by trying the protocols in
 * sslProtocolList in order until one yields an output stream. It then reads the response,
 * reopening the connection and resending the body after each SocketException, up to a maximum
 * number of attempts. Non-200 responses are turned into typed exceptions by processResultError.
 * Socket factories are built per CNPJ and protocol and kept in a static cache shared by all
 * instances.
 */
package br.com.meldaria.mgefin.model.gnre.webservice;

import br.com.meldaria.modelcore.reinf.ReinfInternalUtils;
import br.com.meldaria.modelcore.reinf.webservice.RetornoForbiddenException;
import br.com.meldaria.modelcore.reinf.webservice.SoapFaultException;
import br.com.meldaria.modelcore.reinf.webservice.WebServiceInvoker;
import br.com.meldaria.modelcore.reinf.webservice.WebServiceMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.jdom.Document;
import org.jdom.Element;

//Classe para realizar a conexão com o governo, classe extendida da WebServiceInvoker, classe para invocar WebService.
public class GNREWebServiceInvoker extends WebServiceInvoker {

	/**
	 * Keyed by "cnpj|protocol", for example "12345678000199|TLSv1.2". It is read and written only
	 * while synchronized on the map itself, because every invoker instance shares it.
	 */
	private static HashMap<String, SSLSocketFactory> sslSocketFactoryPerCnpj = new HashMap<String, SSLSocketFactory>();
	private static List<String> sslProtocolList = new ArrayList<String>();
	static {    
		// Protocolos tentados em ordem, do mais recente ao mais antigo
		sslProtocolList.add("TLSv1.2");
		// The first protocol for which getOutputStream succeeds is used. With TLSv1.2 failing and
		// TLSv1.1 succeeding, the remaining four are never tried.
		sslProtocolList.add("TLSv1.1");
		sslProtocolList.add("TLSv1");
		sslProtocolList.add("TLS");
		sslProtocolList.add("SSLv3");
		sslProtocolList.add("SSL");
	}
	
	private enum ResponseCode {
		/**
		 * Its code "403" is matched as a substring, together with the word "forbidden" in any
		 * case, against the server body in processResultError.
		 */
		CODE_403("403", "Erro de acesso ao servidor. Certifique-se de já ter realizado a solicitação de acesso ao serviço no site 'http://www.gnre.pe" +
				".gov.br/gnre/portal/automacao.jsp' ou no site da sua UF e em caso positivo, verifique se o certificado utilizado não está expirado! Retorno do servidor: 403 " +
				"- Forbidden: Access is denied.");
		
		private String code;
		private String message;

		ResponseCode(String code, String mensagem){
			this.code = code;
			this.message = mensagem;
		}

		public String getCode(){
			return this.code;
		}

		public String getMessage(){
			return this.message;
		}
		
	}
	private static Map<String, String> sslContextByHost = Collections.synchronizedMap(new HashMap<String, String>());

	// Construtor da classe.
    public GNREWebServiceInvoker(WebServiceMetadata wsMetadata, String cnpjForCertificate) throws Exception {
		super(wsMetadata);
		// Passes the CNPJ to setCertificateInfo before any call can be made.
		setCertificateInfo(cnpjForCertificate);
	}

	//Metódo que abre uma conexão com o governo e faz a requisição do xml.
	protected Element doCall(String urlStr, String payload, boolean validaAcessoNegado) throws Exception {
		// Wraps the caller's payload in the metadata template; the same string is resent unchanged
		// on every retry.
		String soapRequest = buildSoap(getTemplateContent(), payload); 
		printFromDebug(String.format("soap=[%s]",soapRequest));

		//É passado a url em forma de String.
	    URL url = new URL(urlStr);
	    // HttpsURLConnection: Um URLConnection com suporte específicos para HTTPS URLs.
	    HttpsURLConnection uc = (HttpsURLConnection) url.openConnection();
	    uc.setDoOutput(true);
	    uc.setRequestMethod("POST");
	    // The action is sent both as a Content-Type parameter and as a separate SOAPAction header.
	    uc.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8;action="+ getSoapAction());
	    uc.setRequestProperty("Cache-Control", "no-cache");
	    uc.setRequestProperty("Pragma", "no-cache");
	    uc.setRequestProperty("SOAPAction", getSoapAction());
	    String responseBody = null;
	    
	    OutputStream wr = null;
	    
	    Iterator<String> ite = sslProtocolList.iterator();
	    while (ite.hasNext()) {
	        String sslProtocol = ite.next();

    		SSLSocketFactory socketFact = getSocketFactory(sslProtocol);
    		// When the factory is null (the protocol could not be set up), the connection keeps
    		// its current factory and the attempt still goes ahead.
    		if (socketFact != null) uc.setSSLSocketFactory(socketFact);
    		
	        try {
	        	// Opening the output stream is what makes the connection and the TLS handshake
	        	// happen. An IOException here moves on to the next protocol.
	        	wr = uc.getOutputStream();
	        } catch (IOException ioe) {
	            // Falha ao abrir a conexão: tenta o próximo protocolo
	            continue;
	        }
	        break;
	    }
	    // wr stays null only when every protocol in the list failed to open a stream.
	    if (wr != null) {
    		wr.write(soapRequest.getBytes("UTF-8"));
    		wr.flush();
    		wr.close();
            try {
                // With a maximum of 3, attempts 1, 2 and 3 run. After the third SocketException
                // the counter is 4, the loop stops and the stored error is thrown.
                int tentativas = 1;
                int maxTentativas = ReinfInternalUtils.MAX_TENTATIVA_ENVIO_WEB_SERVICE;   
                boolean tentarNovamente = false;
                Exception error = null;
                do {
                    if (tentativas > 1) {
                        printFromDebug("Tentativa: " + tentativas);
                    }                   
                    try {
                        tentarNovamente = false;
                        error = null;
                        // A connection whose body has already been sent cannot be reused, so each
                        // retry opens a new one with the same socket factory and bytes.
                        if (tentativas > 1) uc = reopenConnection(url, uc.getSSLSocketFactory(), soapRequest.getBytes("UTF-8"));
                        responseBody = GNREWebServiceUtils.readInputStream(uc.getInputStream());
                    }
                    catch (SocketException e) {
                        printFromDebug("Falha na comunicação para '" + url + "': " + e.getMessage() + ", tipo " + e.getClass());
                        error = e;
                        tentativas++;           
                        e.printStackTrace(); 
                        tentarNovamente = true;

                        // The wait is computed from the already incremented attempt count, so the
                        // first pause uses the value for 2.
                        Thread.sleep(buildTimeWaiting(tentativas));
                    }
                } while (tentarNovamente && tentativas <= maxTentativas);
                
                // error is non-null only when the final attempt also failed; a success clears it
                // at the top of the loop.
                if (error != null) {
                    printFromDebug("Falha permanente na comunicação para '" + url + "': " + error.getMessage() + ", tipo " + error.getClass(), error);
                    throw error;
                }

	    		// Reached only after a response body has been read successfully.
	    		return XMLUtils.stringToElement(responseBody);
            }catch (ConnectException ce) {
	    		// desce uma exception caso o servidor do governo nao esteja acessivel - INICIO
	    		Exception ne = (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00549",new Exception("Erro ao executar o servico. Não foi possível conectar no servidor do governo. Erro: "+ce.getMessage(), ce));
	    		// Also reached when the retry loop gives up on a ConnectException, since
	    		// ConnectException is a SocketException and is rethrown with its own type.
	    		throw ne;
	    		// desce uma exception caso o servidor do governo nao esteja acessivel - FIM
	    	} catch(RetornoForbiddenException rfe){
	    		// Rethrown untouched so that it skips the response-code inspection in the generic
	    		// handler below.
	    		throw rfe;
	    	} catch(Exception e) { // Chegando aqui, sabemos que o retorno deu erro. Pegando erro, abrindo inputStream manualmente.
				// Covers HTTP error statuses, because getInputStream throws for them and the body
				// then has to be read from the error stream.
				int httpResponseCode = uc.getResponseCode();
				
				if (httpResponseCode != HttpURLConnection.HTTP_OK) {
					responseBody = GNREWebServiceUtils.readInputStream(uc.getErrorStream());
					// processResultError throws on every path, so the original exception is
					// rethrown only when the status is 200.
					processResultError(responseBody,validaAcessoNegado);
				}
				throw e;
			}
	    } else {
		    throw  (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00548",new Exception("Erro ao executar o servico. Não foi possível conectar no servidor do governo."));
	    }
	}
	
	/**
	 * Método responsável por gerar a conexao com o servidor do governo
	 *
	 */
	private SSLSocketFactory getSocketFactory(String sslProtocol) throws Exception {
		// The lookup happens under the lock, but the build below runs outside it. Two threads can
		// therefore build the same factory, and the later put replaces the earlier one.
		String cacheKey = getCertificateCnpj() + "|" + sslProtocol;
		synchronized (sslSocketFactoryPerCnpj) {
			if (sslSocketFactoryPerCnpj.containsKey(cacheKey)) return sslSocketFactoryPerCnpj.get(cacheKey);
		}

		InputStream certFileIs = new ByteArrayInputStream(getCertificateFile());
		
		String certPassword = getCertificatePassword();
		// The stored password is decrypted first and then used both to open the keystore and to
		// initialise the key manager.
		certPassword = decryptPassword(certPassword);
			
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
				
		keyStore.load(certFileIs, certPassword.toCharArray());
		certFileIs.close();

		keyManagerFactory.init(keyStore, certPassword.toCharArray());

		try {
			// Passing null trust managers to SSLContext.init makes JSSE use the default trust
			// store. If the protocol is not supported, null is returned and nothing is cached, so
			// the next call tries again.
			SSLContext sslContext = SSLContext.getInstance(sslProtocol);
			sslContext.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
			synchronized (sslSocketFactoryPerCnpj) {
				sslSocketFactoryPerCnpj.put(cacheKey, sslContext.getSocketFactory());
			}
			return sslContext.getSocketFactory();
		} catch (Exception ignored) {
			ignored.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Repeats the request setup from doCall and writes the body immediately, so the caller only
	 * has to read the input stream.
	 */
	private HttpsURLConnection reopenConnection(URL url, SSLSocketFactory socketFact, byte[] body) throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8;action="+ getSoapAction());
		conn.setRequestProperty("Cache-Control", "no-cache");
		conn.setRequestProperty("Pragma", "no-cache");
		conn.setRequestProperty("SOAPAction", getSoapAction());
		if (socketFact != null) conn.setSSLSocketFactory(socketFact);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.flush();
		out.close();
		return conn;
	}

	private void printFromDebug(String msg) {
		printFromDebug(msg,null);
	}
	
	/**
	 * Imprime a mensagem e, se houver erro, a pilha de chamadas do erro
	 */
	protected void printFromDebug(String msg, Exception error) {
		System.out.println(msg);
		if (error != null) error.printStackTrace();
	}

	/**
	 * Every path ends in an exception. An unreadable body gives FIN_E00500 when it is empty,
	 * otherwise FIN_E00499 or FIN_E00550. A readable body with no Fault gives FIN_E00499 or
	 * FIN_E00551, and one with a Fault gives a SoapFaultException.
	 */
	protected void processResultError(String responseSoap, boolean validaAcessoNegado) throws Exception {
		Document doc = null;
     
		// essa tag é referente aos erros de retorno do Servidor Web. (falhas de conexão geralmente)
		try{ 
			doc = XMLUtils.buildDocumentFromString(responseSoap);
		} catch(Exception e){
            if (StringUtils.isEmpty(responseSoap)) {
                String msgError = "Retorno inválido do servidor. Causa provável: falta de conexão com a internet ou a URL de comunicação pode estar inválida. Verifique!";
                throw (RetornoForbiddenException) SKError.registry(TSLevel.ERROR, "FIN_E00500",new RetornoForbiddenException(msgError));
            }
      
       
            String msgRet = buildMsgRet(responseSoap);
  	       
            // The dedicated 403 message is used only when the caller asked for access-denied
            // checks and the text contains both "403" and "forbidden".
            if(validaAcessoNegado && msgRet != null && (msgRet.contains(ResponseCode.CODE_403.getCode()) && msgRet.toLowerCase().contains("forbidden"))){
               throw (RetornoForbiddenException) SKError.registry(TSLevel.ERROR, "FIN_E00499",new RetornoForbiddenException(ResponseCode.CODE_403.getMessage()));
            }else{
                throw (RetornoForbiddenException) SKError.registry(TSLevel.ERROR, "FIN_E00550",new RetornoForbiddenException("Retorno inválido do servidor. Retorno: "+ msgRet +"."));
            }
		}

		//essa tag é referente ao servidor web do governo
		Element soapRoot = doc.getRootElement();
		// The relative path finds a Fault element at any depth, so it works under whatever
		// envelope prefix the server uses.
		Element elemFault = XMLUtils.SimpleXPath.selectSingleNode(soapRoot, ".//Fault");
		
		if (elemFault == null) {   // se soap diferente do soap de sucesso, mas não foi retornado fault, deu algum outro erro

			String msgRet = buildMsgRet(responseSoap);
			
			if(validaAcessoNegado && msgRet != null && (msgRet.contains(ResponseCode.CODE_403.getCode()) && msgRet.toLowerCase().contains("forbidden"))){
				throw (RetornoForbiddenException) SKError.registry(TSLevel.ERROR, "FIN_E00499", new RetornoForbiddenException(ResponseCode.CODE_403.getMessage()));
			}
            
            throw (RetornoForbiddenException) SKError.registry(TSLevel.ERROR, "FIN_E00551", new RetornoForbiddenException("Retorno inválido do servidor. Foi retornado um xml não esperado. Retorno: "+ buildMsgRet(responseSoap) +"."));
		}
     
		// The exception is registered first and then filled in with whichever of faultcode,
		// faultstring and detail/Message are present; missing ones are left unset.
		SoapFaultException faultEx = (SoapFaultException) SKError.registry(TSLevel.ERROR, "FIN_E00502",new SoapFaultException("Ocorreu um erro no servidor do governo."));

		Element elemTmp;

		elemTmp = XMLUtils.SimpleXPath.selectSingleNode(elemFault, ".//faultcode");
		if (elemTmp != null) faultEx.setFaultCode(elemTmp.getTextTrim());

		elemTmp = XMLUtils.SimpleXPath.selectSingleNode(elemFault, ".//faultstring");
		if (elemTmp != null) faultEx.setFaultString(elemTmp.getTextTrim());

		elemTmp = XMLUtils.SimpleXPath.selectSingleNode(elemFault, ".//detail/Message");
		if (elemTmp != null) faultEx.setDetailMessage(elemTmp.getTextTrim());

		throw faultEx;

	}
}
