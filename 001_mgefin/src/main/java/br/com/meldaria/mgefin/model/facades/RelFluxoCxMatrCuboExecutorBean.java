/*
 * Builds the matrix cash-flow cube through RelatorioFluxoCaixaMatricialHelper and reshapes it into
 * column arrays: labels, type class names, display sizes, one Object[] per row and a cache of
 * string values. The work runs inside a JapeSession and a JDBC session. Parameters are built from
 * the request map and user code, the cube is produced, and its "rows" and "columns" entries are
 * converted. Any failure is registered as FIN_E00041 with the original exception as its cause.
 */
package br.com.meldaria.mgefin.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgefin.model.utils.ConstantesRelGerFin;
import br.com.meldaria.mgefin.model.utils.RelatorioFluxoCaixaMatricialHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RelFluxoCxMatrCuboExecutorBean implements SessionBean {

	private SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public RelFluxoCxMatrCuboExecutorBean() {
		super();
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	/**
	 * The result keys are colLabels, colTypes, colValues, colSize, cache, refIndexCache and
	 * groupDataType. Each row array follows the order of the columns list.
	 */
	public Map<String, Object> executeQuery(final Map<String, Object> params, BigDecimal codUsu)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			RelatorioFluxoCaixaMatricialHelper helper = new RelatorioFluxoCaixaMatricialHelper();
			RelatorioFluxoCaixaMatricialHelper.Parametros parametros = helper.buildCubeParameters(params, codUsu, jdbc);

			Map<String, Object> cuboData = helper.montaCuboFluxoMatricial(parametros, jdbc, hnd);

			Collection<Map<String, Object>> rows = (Collection<Map<String, Object>>) cuboData.get("rows");

			List<ConstantesRelGerFin.FieldMD> columns = (List<ConstantesRelGerFin.FieldMD>) cuboData.get("columns");

			Map<String, Object> result = new HashMap<String, Object>();

			String[] colLabelRet = null;
			int[] colSizeRet = null;
			String[] colTypesRet = null;
			Collection<Object[]> colValuesRet = new ArrayList<>();
			Map<Integer, String> stringCacheByHash = new HashMap<Integer, String>();
			Map<Integer, Object> cacheByColIndex = new HashMap<Integer, Object>();

			int colCount = columns.size();
			colLabelRet = new String[colCount];
			colTypesRet = new String[colCount];
			colSizeRet = new int[colCount];

			String doubleClassName = Double.class.getName();
			String timeStampClassName = Timestamp.class.getName();
			String stringClassName = String.class.getName();

			for (int j = 0; j < colCount; j++) {

				ConstantesRelGerFin.FieldMD field = columns.get(j);

				colLabelRet[j] = field.getFieldName();
				// Columns with a display size of 5 or more are marked by key only; the null value
				// carries no meaning.
				if (field.getFieldDisplayableSize() >= 5) {
					cacheByColIndex.put(j, null);
				}

				// Types 0, 1 and 2 map to String, Double and Timestamp. Any other type leaves that
				// column's type null and its size 0.
				switch (field.getType()) {
					case 0 : // String
						colTypesRet[j] = stringClassName;
						colSizeRet[j] = field.getFieldDisplayableSize();
						break;
					case 1 : // Double
						colTypesRet[j] = doubleClassName;
						colSizeRet[j] = field.getFieldDisplayableSize();
						break;
					case 2 : // Timestamp
						colTypesRet[j] = timeStampClassName;
						colSizeRet[j] = field.getFieldDisplayableSize();
						break;
				}
			}

			// Monta as linhas
			for (Map<String, Object> row : rows) {
				Object[] values = new Object[colCount];
				for (int i = 0; i < colCount; i++) {
					// For marked columns, the string form of each distinct value is stored once
					// under its hashCode. For example, "ABC" appearing in three rows adds one
					// cache entry.
					int hash = row.get(colLabelRet[i]).hashCode();
					if (cacheByColIndex.containsKey(i)) {
						if (!stringCacheByHash.containsKey(hash)) {
							stringCacheByHash.put(hash, row.get(colLabelRet[i]).toString());
						}
					}
					// Values are taken from the row map by column label, so a row without that key
					// gives null.
					values[i] = row.get(colLabelRet[i]);
				}
				colValuesRet.add(values);
			}

			result.put("colLabels", colLabelRet);
			result.put("colTypes", colTypesRet);
			result.put("colValues", colValuesRet);
			result.put("colSize", colSizeRet);
			result.put("cache", stringCacheByHash);
			result.put("refIndexCache", cacheByColIndex);
			// The cube's dataGroupType is passed through unchanged.
			result.put("groupDataType", (String) cuboData.get("dataGroupType"));

			return result;
		} catch (Exception e) {
			MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00041",
					new MGEModelException(e.getMessage()));
			modelException.initCause(e);
			throw modelException;
		} finally {
			// The JDBC session is closed before the JapeSession, the reverse of the order they
			// were opened in.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

}
