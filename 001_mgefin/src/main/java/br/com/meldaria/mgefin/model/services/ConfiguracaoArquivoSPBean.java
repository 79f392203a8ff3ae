package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.processamento.arquivo.ProcessadorArquivosTXT;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class ConfiguracaoArquivoSPBean implements SessionBean {
	/**
	 * criarLeiautePorTemplate accepts only these two names, comparing against the same literals,
	 * and each name also selects the resource file <name>.xml.
	 */
	private static final String TEMPLATE_AUTTAR = "auttar";
	private static final String INVENTARIO_BEM = "inventarioBem";
	/**
	 * The container context from setSessionContext is used only to mark rollback. Inside the
	 * service methods it is shadowed by the ServiceContext parameter of the same name.
	 */
	private SessionContext ctx;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Marks the container transaction rollback-only before rethrowing, so records already created
	 * during the same call are not committed. MGEModelException.throwMe does the rethrow.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Runs an export through the layout numbered nuarc in the JSON body. The body is mapped onto
	 * ArquivoTxt, its param entries become a name-to-value map for
	 * ProcessadorArquivosTXT.exportData, and the output file is offered for download. Failures
	 * propagate as thrown, without the rollback marking used by the layout-creating methods.
	 */
	public void downloadArquivo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			ArquivoTxt arquivoTxt = new Gson().fromJson(ctx.getJsonRequestBody(), ArquivoTxt.class);

			Map<String, Object> params = new HashMap<String, Object>();
			// With this guard, a request whose param list is null exports with an empty parameter
			// map.
			if (arquivoTxt.param != null) {
				for (ParamTxt paramTxt : arquivoTxt.param) {
					Object value = paramTxt.getTypedValue();
					if (value == null) {
						// A missing value is still passed, as a NullParameter carrying the code
						// from getSqlType; for example, type "N" gives 2.
						value = new NullParameter(paramTxt.getSqlType());
					}
					// Parameters are keyed by name, so a repeated name keeps the last entry's
					// value.
					params.put(paramTxt.name, value);
				}
			}

			// Every call writes to the same name, "arquivo", in the temp viewer directory, and
			// FileOutputStream truncates whatever was there before.
			File file = new File(SessionFile.getTempViewerFileDir(), "arquivo");
			FileOutputStream fout = new FileOutputStream(file);
			try {
				ProcessadorArquivosTXT.exportData(fout, jdbc, arquivoTxt.nuarc, params);
			} finally {
				fout.close();
			}

			// A zero-length file means exportData wrote nothing. This is reported as FIN_E00115
			// instead of offering an empty download.
			if (file.length() == 0L) {
				throw ((BusinessException) SKError.registry(TSLevel.ERROR, "FIN_E00115",
						new BusinessException("Não foram geradas linhas no arquivo, verifique a consulta")));
			}
			// The key is the file URL. It is stored on the session returned by
			// MGESession.getSessaoPai with value "<nomearc>.txt:text/plain"; for example, nomearc
			// "retorno" gives "retorno.txt:text/plain".
			String chave = "file://" + file.getAbsolutePath();
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			session.setAttribute(chave, arquivoTxt.nomearc + ".txt:text/plain");

			JsonObject jsonParam = new JsonObject();
			jsonParam.addProperty("chave", chave);
			ctx.setJsonResponse(jsonParam);
		} finally {
			// The JDBC session closes before the JapeSession it was opened inside, the reverse of
			// the opening order.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates a layout from the bundled template named by nomeTemplate in the JSON body. An
	 * unknown name, like any other exception, marks rollback and surfaces as MGEModelException.
	 */
	public void incluirLayoutPadrao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String nomeTemplate = JsonUtils.getString(requestBody, "nomeTemplate");

			criarLeiautePorTemplate(nomeTemplate);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void importarXML(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Unlike downloadArquivo, this reads from a nested "params" object, whose chaveArquivo
			// is the session key holding the uploaded FileItem.
			JsonObject params = JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "params");
			String chaveArquivo = JsonUtils.getString(params, "chaveArquivo");

			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			FileItem file = (FileItem) session.getAttribute(chaveArquivo);
			// A key with nothing stored under it fails as FIN_E00116.
			if (file == null) {
				throw ((Exception) SKError.registry(TSLevel.ERROR, "FIN_E00116",
						new Exception("Arquivo não encontrado")));
			}
			if (!(file instanceof FileItem)) {
				throw ((Exception) SKError.registry(TSLevel.ERROR, "FIN_E00117",
						new Exception("Erro interno: Arquivo na sessão não é um FileItem.")));
			}

			Element layoutElem = null;
			try {
				SAXBuilder builder = new SAXBuilder();
				// the uploaded file must not resolve external entities
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				// The reader decodes the upload as ISO-8859-1, the same encoding exportarXML
				// writes with.
				Reader reader = new InputStreamReader(file.getInputStream(), "ISO-8859-1");
				try {
					InputSource is = new InputSource(reader);
					is.setEncoding("ISO-8859-1");
					Document document = builder.build(is);
					layoutElem = document.getRootElement();
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				throw ((Exception) SKError
						.registry(TSLevel.ERROR, "FIN_E00118",
								new Exception("O arquivo importado não é um XML válido.")));
			}
			// The parsed root goes to the same record builder as the templates, so an uploaded
			// file needs DESCRICAO, REGISTROS and the other layout elements directly under its
			// root.
			criarArquivoRetornoCartao(dwfEntityFacade, AuthenticationInfo.getCurrent().getUserID(), layoutElem);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes the stored layout numbered by params.nuArq as a pretty-printed XML file and returns
	 * its download key. As in downloadArquivo, failures propagate without rollback marking.
	 */
	public void exportarXML(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject params = JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "params");
			BigDecimal nuArc = JsonUtils.getBigDecimal(params, "nuArq");

			Element layoutElem = ProcessadorArquivosTXT.getLayoutInformation(jdbc, nuArc);

			// A null result from getLayoutInformation is reported as FIN_E00119, with the
			// requested number in the message.
			if (layoutElem == null) {
				throw ((Exception) SKError.registry(TSLevel.ERROR, "FIN_E00119",
						new Exception("Erro interno: Não foi possível obter as informações do leiaute " + nuArc)));
			}
			// Both names follow the number: nuArq 42 gives leiaute_42.xml and the session value
			// "leiaute_42.xml:text/xml".
			File file = new File(SessionFile.getTempViewerFileDir(), "leiaute_" + nuArc + ".xml");

			XMLUtils.elementToString(layoutElem);

			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(file);
				XMLOutputter xout = new XMLOutputter();
				Format format = Format.getPrettyFormat();
				// ISO-8859-1 output matches the encoding importarXML reads with.
				format.setEncoding("ISO-8859-1");
				
				xout.setFormat(format);
				xout.output(layoutElem, fout);
			} finally {
				// fout stays null if the constructor throws, so flush and close run only on a
				// stream that was opened.
				if (fout != null) {
					fout.flush();
					fout.close();
				}
			}
			String chave = "file://" + file.getAbsolutePath();
			HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			session.setAttribute(chave, "leiaute_" + nuArc + ".xml:text/xml");

			JsonObject jsonParam = new JsonObject();
			jsonParam.addProperty("chave", chave);
			ctx.setJsonResponse(jsonParam);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Only the two names in the class constants pass. Anything else, null included, fails as
	 * FIN_E00120 before any resource is read.
	 */
	private void criarLeiautePorTemplate(String nomeTemplate) throws Exception {
		if ((!"auttar".equals(nomeTemplate)) && (!"inventarioBem".equals(nomeTemplate))) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "FIN_E00120",
					new Exception("Template " + nomeTemplate + " não encontrado.")));
		}
		Element template = carregarTemplate(nomeTemplate);

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		criarArquivoRetornoCartao(dwfFacade, authInfo.getUserID(), template);
	}

	/**
	 * Builds a three-level layout from source: one ArquivoRetornoCartao header from the root's
	 * children, a RegistroRetornoCartao for each REGISTRO under REGISTROS, and a
	 * CampoRetornoCartao for each CAMPO under that record's CAMPOS. Parents must be created first,
	 * because each child copies keys from its parent's value object as read back after creation.
	 */
	private void criarArquivoRetornoCartao(EntityFacade dwfFacade, BigDecimal userID, Element source)
			throws Exception {
		DynamicVO retornoCartaoVO = (DynamicVO) dwfFacade
				.getDefaultValueObjectInstance("ArquivoRetornoCartao");

		retornoCartaoVO.setProperty("DESCRICAO",
				XMLUtils.getContentChildAsString(source, "DESCRICAO"));
		retornoCartaoVO.setProperty("TIPARQ",
				XMLUtils.getContentChildAsString(source, "TIPARQ"));
		retornoCartaoVO.setProperty("CARACTERESEP",
				XMLUtils.getContentChildAsString(source, "CARACTERESEP"));
		retornoCartaoVO.setProperty("TIPOTERMREG",
				XMLUtils.getContentChildAsString(source, "TIPOTERMREG"));
		retornoCartaoVO.setProperty("CHRTERMREG",
				XMLUtils.getContentChildAsString(source, "CHRTERMREG"));
		// Query and parameter texts are stored as char arrays through getChar, which gives null
		// when StringUtils.getEmptyAsNull does.
		retornoCartaoVO.setProperty("QUERYEXPORTACAO",
				getChar(XMLUtils.getContentChildAsString(source, "QUERYEXPORTACAO")));
		retornoCartaoVO.setProperty("SQLPARAMS",
				getChar(XMLUtils.getContentChildAsString(source, "SQLPARAMS")));
		retornoCartaoVO.setProperty("DATASOURCE",
				XMLUtils.getContentChildAsString(source, "DATASOURCE"));

		retornoCartaoVO.setProperty("DHALTER", TimeUtils.getNow());
		retornoCartaoVO.setProperty("CODUSU", userID);

		PersistentLocalEntity retornoEntity = dwfFacade.createEntity("ArquivoRetornoCartao",
				(EntityVO) retornoCartaoVO);
		// NUARC is never set before creation, so the value object is re-read from the created
		// entity to supply it to the records below.
		retornoCartaoVO = (DynamicVO) retornoEntity.getValueObject();

		Element regsElem = XMLUtils.getChild(source, "REGISTROS");
		// A layout without REGISTROS yields only the header, and a REGISTRO without CAMPOS yields
		// a record with no fields.
		if (regsElem != null) {
			// getChildren answers an untyped List, so the loop casts it.
			for (Element registro : (List<Element>) regsElem.getChildren("REGISTRO")) {
				DynamicVO registroCartaoVO = (DynamicVO) dwfFacade
						.getDefaultValueObjectInstance("RegistroRetornoCartao");

				registroCartaoVO.setProperty("NUARC", retornoCartaoVO.getProperty("NUARC"));
				registroCartaoVO.setProperty("TIPO",
						XMLUtils.getContentChildAsString(registro, "TIPO"));
				registroCartaoVO.setProperty("LARGTOTAL",
						XMLUtils.getContentChildAsBigDecimal(registro, "LARGTOTAL"));
				registroCartaoVO.setProperty("OBRIGATORIO",
						XMLUtils.getContentChildAsString(registro, "OBRIGATORIO"));
				registroCartaoVO.setProperty("QUERYEXPORTACAO",
						getChar(XMLUtils.getContentChildAsString(registro, "QUERYEXPORTACAO")));
				registroCartaoVO.setProperty("SQLPARAMS",
						getChar(XMLUtils.getContentChildAsString(registro, "SQLPARAMS")));

				PersistentLocalEntity registroEntity = dwfFacade.createEntity("RegistroRetornoCartao",
						(EntityVO) registroCartaoVO);
				// Re-read for the same reason as the header: the fields need this record's SEQREG
				// as well as its NUARC.
				registroCartaoVO = (DynamicVO) registroEntity.getValueObject();

				Element camposElem = XMLUtils.getChild(registro, "CAMPOS");
				if (camposElem != null) {
					for (Element campoElem : (List<Element>) camposElem.getChildren("CAMPO")) {
						DynamicVO campoVO = (DynamicVO) dwfFacade
								.getDefaultValueObjectInstance("CampoRetornoCartao");

						campoVO.setProperty("NUARC", registroCartaoVO.getProperty("NUARC"));
						campoVO.setProperty("SEQREG", registroCartaoVO.getProperty("SEQREG"));
						// CAMPO takes the element's own text, while TIPO, INICIO, LARGURA, MASCARA
						// and VALORIDENT come from attributes of the same names.
						campoVO.setProperty("CAMPO", XMLUtils.getContentAsString(campoElem));
						campoVO.setProperty("TIPO", XMLUtils.getAttributeAsString(campoElem, "TIPO"));
						campoVO.setProperty("INICIO",
								XMLUtils.getAttributeAsBigDecimal(campoElem, "INICIO"));
						campoVO.setProperty("LARGURA",
								XMLUtils.getAttributeAsBigDecimal(campoElem, "LARGURA"));
						campoVO.setProperty("MASCARA",
								XMLUtils.getAttributeAsString(campoElem, "MASCARA"));
						campoVO.setProperty("VALORIDENT",
								XMLUtils.getAttributeAsString(campoElem, "VALORIDENT"));

						dwfFacade.createEntity("CampoRetornoCartao", (EntityVO) campoVO);
					}
				}
			}
		}
	}

	/**
	 * Copies the text into a new char array of equal length, so "SELECT 1" gives 8 chars. Returns
	 * null when StringUtils.getEmptyAsNull yields null for the input.
	 */
	private char[] getChar(String queryExportacao) {
		char[] query = null;
		if (StringUtils.getEmptyAsNull(queryExportacao) != null) {
			query = new char[queryExportacao.length()];
			queryExportacao.getChars(0, queryExportacao.length(), query, 0);
		}
		return query;
	}

	/**
	 * Loads <nomeTemplate>.xml through StringUtils.loadStringFromResource, with this class as
	 * anchor, and returns the root element for criarArquivoRetornoCartao.
	 */
	private Element carregarTemplate(String nomeTemplate) throws Exception {
		String source = StringUtils
				.loadStringFromResource(ConfiguracaoArquivoSPBean.class, nomeTemplate + ".xml");
		Document doc = XMLUtils.buildDocumentFromString(source);
		return doc.getRootElement();
	}

	/**
	 * One export parameter as sent in the JSON body. value arrives untyped, and type decides how
	 * getTypedValue converts it.
	 */
	private class ParamTxt {
		String name;
		Object value;
		String type;

		private ParamTxt() {
		}

		/**
		 * "N" maps to 2, "D" to 91, and any other or missing type to 12. downloadArquivo uses this
		 * only to type a NullParameter.
		 */
		public int getSqlType() {
			if ("N".equals(type)) {
				return 2;
			}
			if ("D".equals(type)) {
				return 91;
			}
			return 12;
		}

		/**
		 * Converts through the value's text. "N" parses a BigDecimal (the string "12.50" becomes
		 * 12.50), "D" parses dd/MM/yyyy into a java.sql.Date, and anything else passes through
		 * unchanged. Unparsable input throws, which ends the whole download.
		 */
		public Object getTypedValue() throws Exception {
			if (value == null) {
				return null;
			}
			if ("N".equals(type)) {
				return new BigDecimal(value.toString());
			}
			if ("D".equals(type)) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				return (Date) new Date(sdf.parse(value.toString()).getTime());
			}
			return value;
		}
	}

	/**
	 * Shape of the downloadArquivo body: nuarc selects the layout, nomearc names the download
	 * before ".txt" is added, and param lists the query parameters.
	 */
	private class ArquivoTxt {
		BigDecimal nuarc;
		String nomearc;
		List<ParamTxt> param = new ArrayList<>();

		private ArquivoTxt() {
		}
	}
}
