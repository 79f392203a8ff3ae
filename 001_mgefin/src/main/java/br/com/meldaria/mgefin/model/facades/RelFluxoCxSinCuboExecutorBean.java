/*
 * Session bean that runs a cash-flow cube query and flattens the result into parallel column
 * arrays plus a list of row arrays. executeQuery opens a Jape session and then a JDBC session and
 * has RelatorioFluxoCxaHelper build the cube parameters and data. It maps each column's numeric
 * type to a Java class name and copies row values in column order. The sessions are closed in
 * reverse order on every exit. Two private helpers build a marker-wrapped key and save an XML
 * element as a per-user resource configuration. The lifecycle callbacks do nothing except store
 * the session context.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgefin.model.utils.ConstantesRelGerFin;
import br.com.meldaria.mgefin.model.utils.RelatorioFluxoCaixaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class RelFluxoCxSinCuboExecutorBean implements SessionBean {

	private SessionContext context;
	
	@Override
	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbCreate() throws CreateException {

	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {

	}

	/**
	 * The result is keyed by column name, so callers read labels, types, sizes and values by index
	 * from matching positions.
	 */
	public Map<String, Object> executeQuery(Map<String, Object> params, BigDecimal codUsu) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			RelatorioFluxoCaixaHelper helper = new RelatorioFluxoCaixaHelper();
			RelatorioFluxoCaixaHelper.Parametros parametros = helper.buildCubeParameters(params);
			Map<String, Object> cuboData = helper.montaDadosCubo(parametros, jdbc);
			// These casts are unchecked. If the helper stores other types under "rows" or
			// "columns", a ClassCastException appears at first use and the catch below wraps it.
			Collection<Map<String, Object>> rows = (Collection<Map<String, Object>>)cuboData.get("rows");
			List< ConstantesRelGerFin.FieldMD > columns = (List< ConstantesRelGerFin.FieldMD >)cuboData.get("columns");
			
			Map<String, Object> result = new HashMap<String, Object>();
			String[] colLabelRet = null;
			int[] colSizeRet = null;
			String[] colTypesRet = null;
			Collection<Object[]> colValuesRet = new ArrayList<Object[]>();
			Map<Integer, String> stringCacheByHash = new HashMap<Integer, String>();
			Map<Integer, Object> cacheByColIndex = new HashMap<Integer, Object>();
	        
			int colCount = columns.size();
			colLabelRet = new String[colCount];
			colTypesRet = new String[colCount];
			colSizeRet = new int[colCount];

			String doubleClassName = Double.class.getName();
			String longClassName = Long.class.getName();
			String timeStampClassName = Timestamp.class.getName();
			String stringClassName = String.class.getName();
			
			// Field types: 0 = string, 1 = double, 2 = timestamp, 3 = integer
			for (int j=0; j<colCount; j++) {
				ConstantesRelGerFin.FieldMD field = columns.get(j);
				colLabelRet[j] = field.getFieldName();
				// A type outside 0 to 3 matches no case. That column's type entry stays null and
				// its size stays 0, the array defaults. Each known type gets width 10.
				switch(field.getType()) {
					case 0:
						colTypesRet[j] = stringClassName;
						colSizeRet[j] = 10;
						break;
					case 1:
						colTypesRet[j] = doubleClassName;
						colSizeRet[j] = 10;
						break;
					case 2:
						colTypesRet[j] = timeStampClassName;
						colSizeRet[j] = 10;
						break;
					case 3:
						colTypesRet[j] = longClassName;
						colSizeRet[j] = 10;
						break;
				}
			}
			
			// Values are looked up by field name, in column order. With columns DATA and VALOR, a
			// row map holding only VALOR=5 becomes {null, 5}.
			for (Map<String, Object> row: rows) {
				Object[] values = new Object[colCount];
			    for (int i=0; i<colCount; i++) {
			    	values[i] = row.get(colLabelRet[i]);
			    }
					colValuesRet.add(values);
			}
			
			// The four arrays and the row collection share column positions. Index 1 of colLabels,
			// colTypes and colSize describes element 1 of every colValues array.
			result.put("colLabels", colLabelRet);
			result.put("colTypes", colTypesRet);
			result.put("colValues", colValuesRet);
			result.put("colSize", colSizeRet);
			result.put("cache", stringCacheByHash);
			result.put("refIndexCache", cacheByColIndex);
			
			return result;
		} catch (Exception e) {
			// Every failure, including an MGEModelException from the helper, is rewrapped under
			// error code FIN_E00141 with the original kept as its cause.
			MGEModelException modelException = (MGEModelException)SKError.registry(TSLevel.ERROR, "FIN_E00141", new MGEModelException(e.getMessage()));
			modelException.initCause(e);
			throw modelException;
		} finally {
			// This runs on success and on failure. It closes the JDBC session before the Jape
			// session, the reverse of the order they were opened.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
	      }
	}
	
	@Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
	
	// Wraps the reference number between the markers \u00a5 and \u00a7
	@SuppressWarnings("unused")
	private String buildKeyRef(int refKeyCount) {
	  char c1 = 165; 
	  char c2 = 167; 
	  // The String operand makes + concatenate. Without it, c1 + refKeyCount would add the char
	  // code to the int, so 3 would give 168 rather than marker, 3, marker.
	  return c1 + "" + refKeyCount + c2;
	}
	
	/**
	 * It does nothing when config is null. Otherwise the record is keyed by the element's
	 * resourceID attribute, type "T" and the user code.
	 */
	@SuppressWarnings("unused")
	private void saveConfig(EntityFacade entityFacade, Element config, BigDecimal codUsu) throws Exception {
		if (config != null) {
			
			String resourceID = config.getAttribute("resourceID");
			PersistentLocalEntity entity;
			DynamicVO vo = null;
			
			try {
				entity = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[]{ resourceID, "T", codUsu });
			} catch (FinderException fe) {
				// A missing record is created on the spot from default values with the same three
				// key fields, so the update below always has an entity.
				vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
				vo.setProperty("CHAVE", resourceID);
				vo.setProperty("TIPO", "T");
				vo.setProperty("CODUSU", codUsu);
				entity = entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) vo);
			}
			
			vo = (DynamicVO) entity.getValueObject();
			DOMSource source = new DOMSource(config);
			ByteArrayOutputStream outputStream = null;
			Transformer transForm = TransformerFactory.newInstance().newTransformer(); 
			String strConfig = "";
			
			try {
				outputStream = new ByteArrayOutputStream();
				StreamResult myOutput = new StreamResult(outputStream);
				transForm.transform(source, myOutput);
				// The bytes are decoded as UTF-8, which matches the default output encoding of the
				// XML transformer.
				strConfig = new String(outputStream.toByteArray(), "UTF-8");
			} finally {
				if (outputStream != null) {
					outputStream.close();
				}
			}
			
			// The serialized XML goes into CONFIG as a char array. Writing the value object back
			// is what persists the change.
			vo.setProperty("CONFIG", strConfig.toCharArray());
			entity.setValueObject((EntityVO) vo);
		}
	}
	
}
