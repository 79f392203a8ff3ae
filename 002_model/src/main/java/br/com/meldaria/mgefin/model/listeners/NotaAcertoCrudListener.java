/*
 * Filters a list of note headers and enriches each one with the settlement data (returned flag,
 * history code, history description, remark) of its open load-settlement row. It also adjusts the
 * screen metadata so those added fields are shown. afterResult opens its own JDBC session, runs
 * one query per header, and releases the statement and the session in its finally block, even when
 * a query fails.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class NotaAcertoCrudListener extends CRUDServiceListenerAdapter {

	public static final String NAO_CONFERIDAS_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.NotasNaoConferidas";

	@Override
	public void afterResult(Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queTGFACF = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			boolean mostrarNAOConferidas = "S".equalsIgnoreCase(JapeSession.getPropertyAsString(NAO_CONFERIDAS_PROPERTY_ID));

			queTGFACF = new NativeSql(jdbc);
			// The same statement is executed once per header with new parameter values, so reusing
			// it avoids preparing it again on every iteration.
			queTGFACF.setReuseStatements(true);
			queTGFACF.appendSql(" SELECT");
			queTGFACF.appendSql("	ACF.RETORNADO,");
			queTGFACF.appendSql(" 	ACF.CODHIST,");
			queTGFACF.appendSql(" 	ACH.DESCRHIST,");
			queTGFACF.appendSql(" 	ACF.OBSERVACAO");
			queTGFACF.appendSql(" FROM");
			queTGFACF.appendSql(" 	TGFACF ACF,");
			queTGFACF.appendSql(" 	TGFACH ACH");
			queTGFACF.appendSql(" WHERE");
			queTGFACF.appendSql(" 	ACF.NUNOTA = :NUNOTA AND");
			queTGFACF.appendSql(" 	ACF.ORDEMCARGA = :ORDEMCARGA AND");
			queTGFACF.appendSql(" 	ACF.NUFIN IS NULL AND");
			queTGFACF.appendSql(" 	ACF.CODHIST = ACH.CODHIST");

			Iterator ite = ((Collection) result).iterator();
			while (ite.hasNext()) {
				// Each element must be a DynamicVO carrying NUNOTA and ORDEMCARGA. Removal goes
				// through the iterator so the collection can be changed while it is being walked.
				DynamicVO cabVO = (DynamicVO) ite.next();

				queTGFACF.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				queTGFACF.setNamedParameter("ORDEMCARGA", cabVO.asBigDecimal("ORDEMCARGA"));

				ResultSet rsQueTGFACF = queTGFACF.executeQuery();
				// Only the first matching row is read. Any further rows for the same note and load
				// order are ignored.
				if (rsQueTGFACF.next()) {
					if (mostrarNAOConferidas && !"N".equals(rsQueTGFACF.getString("RETORNADO")))
						ite.remove();
					cabVO.setProperty("RETORNADOAC", rsQueTGFACF.getString("RETORNADO"));
					cabVO.setProperty("CODHISTAC", rsQueTGFACF.getBigDecimal("CODHIST"));
					cabVO.setProperty("DESCRHISTAC", rsQueTGFACF.getString("DESCRHIST"));
					cabVO.setProperty("OBSERVACAOAC", rsQueTGFACF.getString("OBSERVACAO"));
				} else {
					ite.remove();
				}
				rsQueTGFACF.close();
			}
		} finally {
			NativeSql.releaseResources(queTGFACF);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome in (?,?,?,?)", new Object[] { "TGFCAB", "DESCRHISTAC", "RETORNADOAC", "CODHISTAC", "OBSERVACAOAC" }));
		Iterator ite = campos.iterator();
		while (ite.hasNext()) {
			CampoVO campoVO = (CampoVO) ite.next();

			Map attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("CabecalhoNota")).getAttributesByField();
			Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());
			if (referenciaAttributes != null) {
				AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
				if (ac != null) {
					ac.setValor("S");
				}
				// Only RETORNADOAC is made mandatory, by putting a new "requerido" attribute that
				// replaces any existing one.
				if ("RETORNADOAC".equals(campoVO.getNome())) {
					AtributoCampo requerido = new AtributoCampo();
					requerido.setNome("requerido");
					requerido.setValor("S");
					referenciaAttributes.put("requerido", requerido);
				}
			}
		}

		return dataSetMetadata;
	}

}
