package br.com.meldaria.mgefin.model.gnre.webservice;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.resources.GnreFiles;
import br.com.meldaria.modelcore.reinf.webservice.WebServiceMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;

import org.jdom.Element;

/**
 * O objetivo dessa classe é abstrair todas as partes que sejam comuns a um WebService GNRE, de modo a facilitar na implementação das classes concretas.
 *
 */
public abstract class GNREWebService {
	private static final String AMBIENTE_HOMOLOGACAO="2";
	private static final String AMBIENTE_PRODUCAO="1";
    public static final String STATUS_LOTE_RECEBIDO="R";                     
    public static final String STATUS_LOTE_EM_PROCESSAMENTO="P";             
    public static final String STATUS_LOTE_PROCESSADO_COM_SUCESSO="A";       
    public static final String STATUS_LOTE_PROCESSADO_COM_PENDENCIA="E";   
    public static final String STATUS_LOTE_ERRO_NO_PROCESSAMENTO="V";       
    public static final String STATUS_LOTE_COM_ERRO_VALIDACAO="L";         
    
    //Informações do schema (xsd) (associados aos tipos de serviços de Webservice - por  ex: recepção). 
    private static final String SCHEMAS_EXTENSION = ".xsd";
    private static final String SCHEMAS_FOLDER_NAME = "gnre";
    
    GNREWebServiceInfo info; 
    GNREXMLValidator validator;

	public GNREWebService(String schemaName, DynamicVO empVO, DynamicVO loteGnreVO) throws Exception {
		info = fillWebServiceInfo(empVO,loteGnreVO);
        validator = getSchemaValidator(schemaName, info.versao);
	}
	
	// Serviço de Webservice que vai ser utilizado (Recepção ou Consulta).
    protected abstract ServiceTypes getServiceType();
    
    // Monta o WebServiceMetadata, com informações do tipo de serviço que vai ser utilizado, operação, template, etc.
    protected abstract WebServiceMetadata buildWsMetadata();
    
    // Trata o xml de resposta do Webservice.
    protected abstract void processReturn(Element retorno) throws Exception;
    
    // Processa o erro de validação, gerado nas validações de xsd.
    protected abstract void processValidationError(Exception ex) throws Exception;

    // Metodo que extrai do DOMResult do soap, o resultado que importa para o sistema.
    protected abstract Element extractXmlResult(Element root) throws Exception;

    // Método que executa o webservice de acordo com o tipo de serviço usado.
    public void execute(String xml) throws Exception {
        WebServiceMetadata wsMetadata = buildWsMetadata();
        GNREWebServiceInvoker wsi = new GNREWebServiceInvoker(wsMetadata, info.cnpj);
    
        Element retorno = null;
        try {
            Element [] _retorno = new Element[1];
    
            _retorno[0] = wsi.call(info.wsUrl, xml, true);
    
            retorno = extractXmlResult(_retorno[0]);
    		
            // Processa o resultado que corresponde ao já tratado retornado pelo método extractXmlResult().
            processReturn(retorno);
        }
        catch(Exception e) {throw e;}
    }

    /**
     * Busca o xsd correto utilizando a versao; se não existir, tenta a versão anterior.
	 *
	 */
    public URL findXsd(String dirName, String schemaName, String versao) throws URISyntaxException {
        String fileName = schemaName.concat("_v").concat(versao).concat(SCHEMAS_EXTENSION);
        URL urlXSD = GnreFiles.class.getResource(dirName.concat("/").concat(fileName));
        BigDecimal versaoNumber = new BigDecimal(versao);
        
        if (urlXSD == null && versaoNumber.compareTo(BigDecimal.ZERO) > 0) {
            String exceptionMsg = String.format("Arquivo xsd %s não encontrado. ", fileName);
            
            String prevVersion = versaoNumber.subtract(BigDecimal.ONE).toString();
            fileName = schemaName.concat("_v").concat(prevVersion).concat(SCHEMAS_EXTENSION);

            urlXSD = GnreFiles.class.getResource(dirName.concat("/").concat(fileName));

            if (urlXSD == null) {
                exceptionMsg += String.format("Arquivo xsd %s não encontrado. ", fileName);
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00523", new IllegalArgumentException(exceptionMsg));
            }
        } else if (urlXSD == null) {
	        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00552", new IllegalArgumentException(String.format("Arquivo xsd %s não encontrado.", fileName)));
        }

        return urlXSD;
    }

    /**
     * Valida o xml com o xsd
     */
    public boolean validateXML(byte[] bytesXml) throws Exception {
        try {
	          this.validator.validar(bytesXml, null);
	          return true;
		      } catch(Exception e) {
	        	  processValidationError(e);
		        return false;
            }
    }

    /**
     * Pesquisa a url do webservice de acordo com o ambiente e serviço para devida utilização.
     */
    public String findWsUrl(String tipoAmb) throws Exception {
	      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	      Collection<DynamicVO> urlVOCollection = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("UrlServicos", "this.CODUF = 0 AND this.TIPSERVICO = ? AND this.SERVICO = 'G' ", new Object[]{getServiceType().getValue()}));
        if(urlVOCollection.isEmpty()) {
	        throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00553",new Exception("URL geral para Webservice da GNRE não configurada para o tipo de serviço '" + getServiceType().getDescription() + "'! Acesse a tela 'URLs para Serviços' e faça o cadastro utilizando a opção '0 - TODOS' na unidade federativa."));
	      } else {
	        DynamicVO urlVO = urlVOCollection.iterator().next();
	        if(GNREWebService.AMBIENTE_PRODUCAO.equals(tipoAmb)) {
	        	  return urlVO.asString("URLPRODUCAO");
	          } else {
	        	  return urlVO.asString("URLHOMOLOGACAO");
	          }
        }
    }
    
    private GNREWebServiceInfo fillWebServiceInfo(DynamicVO empVO,DynamicVO loteGnreVO) throws Exception{
        String cnpj = empVO.asString("CGC");    

    	if(StringUtils.isEmpty(cnpj)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00554",new IllegalArgumentException("É preciso definir a 'Versão GNRE', nas preferências da empresa aba Propriedades! Emnpresa: "+empVO.asBigDecimalOrZero("CODEMP")));
        }

        String versaoGNRE = empVO.asString("EmpresaFinanceiro.VERSAOGNRE");
        if (StringUtils.isEmpty(versaoGNRE)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00554",new IllegalArgumentException("É preciso definir a 'Versão GNRE', nas preferências da empresa aba Propriedades! Emnpresa: "+empVO.asBigDecimalOrZero("CODEMP")));
        }

        String versao = GNREWebServiceUtils.formatVersionNumber(versaoGNRE);
        String tipoAmb = empVO.asString("EmpresaFinanceiro.AMBIENTEGNRE");
        if(StringUtils.isEmpty(tipoAmb)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00555",new IllegalArgumentException("É preciso definir o ambiente GNRE nas preferências da empresa!\nCódigo da Empresa: " + empVO.asBigDecimal("CODEMP")));
        }
        
        String urlWs = findWsUrl(tipoAmb);
        if(StringUtils.isEmpty(urlWs)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00557",new IllegalArgumentException("É preciso definir a URL de emissão de GNRE na tela \"URLs para Serviços\"!"));
        } else if (!urlWs.startsWith("https://")) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00556",new IllegalArgumentException("É preciso definir a URL de emissão de GNRE na tela \"URLs para Serviços\" sendo que o início da url deve ser: 'https://'"));
        } 
    
        GNREWebServiceInfo wsInfo = new GNREWebServiceInfo(urlWs, versao, tipoAmb, cnpj, loteGnreVO.asBigDecimal("NROLOTEGNRE"), loteGnreVO.asString("NROPROTLOTE"));

    return wsInfo;
    }
    
    //Monta o validador passando o xsd que vai ser utilizado
    private GNREXMLValidator getSchemaValidator(String schemaName, String versao) throws Exception {
	  	URL urlXSD = findXsd(GNREWebService.SCHEMAS_FOLDER_NAME, schemaName, versao);
        GNREXMLValidator xmlValidator = null;      
        try {               
     	    xmlValidator = new GNREXMLValidator(urlXSD);
		    } catch (Exception e) {              
			    System.out.println("Erro ao criar o XMLValidator");
			    e.printStackTrace();
				throw e;      
        }

        return xmlValidator;  
    }

    // tipos de serviços de web service existentes
    enum ServiceTypes {
	        RECEPCAO("R", "Recepção"),
    	    CONSULTA("C", "Consulta");
    	    
    	    private String value;
    	    private String description;
    	    
    	    public String getValue() {
    	        return value;
    	    }
    	    
    	    public String getDescription() {
    	        return description;
    	    }
    	    
    	    ServiceTypes(String value, String description){
    	        this.value = value;
    	        this.description = description;
    	    }
    }
}
