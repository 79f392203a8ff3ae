/*
 * Supplies the Financeiro grid for the load settlement screen. The screen state comes from session
 * properties: note number, company, load order and the "other titles" and "not checked" flags.
 * loadCustomData chooses which titles to load. afterResult then enriches each title with its
 * TGFACF/TGFACH settlement data and may drop already-checked titles. beforeLoadRecord sends a
 * single record through the same enrichment. interceptMetadata makes the four added settlement
 * columns visible.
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class FinanceiroAcertoCrudListener extends CRUDServiceListenerAdapter{
	/**
	 * Public keys for the session properties read below; each value equals the literal key string
	 * used in the methods.
	 */
	public static final String NAO_CONFERIDOS_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.TitulosNaoConferidos";
	public static final String OUTROS_TITULOS_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.OutrosTitulos";
	public static final String CODEMP_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.CodEmp";
	public static final String ORDEM_CARGA_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.OrdemCarga";
	
	private static final String NUNOTA_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.NuNota";
	
	/**
	 * When the screen is not filtering other titles and note, company and load order are all set,
	 * the result joins two queries that share one finder; otherwise the caller's finder runs
	 * unchanged.
	 */
	public Collection loadCustomData(FinderWrapper finder) throws Exception {
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		
		BigDecimal nuNota = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.com.mov.acertocarga.NuNota");
		BigDecimal codEmp = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.com.mov.acertocarga.CodEmp");
		BigDecimal ordemCarga = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.com.mov.acertocarga.OrdemCarga");
		boolean outrosTitulos = "S".equalsIgnoreCase(JapeSession.getPropertyAsString("br.com.meldaria.com.mov.acertocarga.OutrosTitulos"));
		Collection<DynamicVO> result;
		//Mostra os titulos da carga na tela (independente se a tela já está no modo AOC ou n foi chamada no modo AOC), a menos que esteja filtrando por outros titulos
		boolean temInfoAOC = nuNota != null && codEmp != null && ordemCarga != null;
		// With any of the three properties missing, the settlement branch is skipped even if the
		// flag is off, because the TGFACF subquery needs all three values.
		if(!outrosTitulos && temInfoAOC) {
			//Pega os títulos da tela do financeiro da Nota
			finder.setWhere(" this.NUNOTA = ? AND this.NURENEG IS NULL ");
			// First query: the note's own titles that have no renegotiation (NURENEG null). This
			// overwrites any where clause already set on the finder.
			finder.setFinderArguments(new Object[]{nuNota});
			
			result = facade.findByDynamicFinderAsVO(finder);
			
			//Associa os títulos AOC que não estão na nota
			StringBuffer where = new StringBuffer();
			where.append(" NOT(this.NUNOTA = ? AND this.NURENEG IS NULL)");
			where.append(" AND NUFIN IN (SELECT ACF.NUFIN FROM TGFACF ACF ");
			where.append("               WHERE ACF.NUNOTA = ? ");
			where.append("\t\t\t         AND ACF.ORDEMCARGA = ? ");
			where.append("\t\t\t         AND ACF.CODEMP = ?) ");
			// The NOT(...) clause excludes exactly the rows the first query returned, so no title
			// appears twice in the combined result.
			finder.setWhere(where.toString());
			// Arguments follow placeholder order. nuNota fills both the NOT clause and ACF.NUNOTA,
			// so for note 100, load 5 and company 1 the array is {100, 100, 5, 1}.
			finder.setFinderArguments(new Object[]{nuNota, nuNota, ordemCarga, codEmp});
			
			result.addAll(facade.findByDynamicFinderAsVO(finder));
		}else{
			// Other-titles mode, or missing settlement info: use whatever filter the caller built.
			result = facade.findByDynamicFinderAsVO(finder);
		}
		
		return result;
	}
	/**
	 * The record is copied into an ArrayList because Arrays.asList is fixed-size and ite.remove in
	 * afterResult would throw UnsupportedOperationException. Removing the record from this copy
	 * does not stop it from loading.
	 */
	public void beforeLoadRecord(DynamicVO finVO) throws Exception {
		afterResult(new ArrayList<DynamicVO>(Arrays.asList(finVO)));
	}
	/**
	 * The collection is changed in place. Titles may be removed, and matched ones gain the
	 * transient RETORNADOAC, CODHISTAC, DESCRHISTAC and OBSERVACAOAC properties. The JDBC session
	 * is opened here and closed in finally.
	 */
	public void afterResult(Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			boolean outrosTitulos = "S".equalsIgnoreCase(JapeSession.getPropertyAsString("br.com.meldaria.com.mov.acertocarga.OutrosTitulos"));
			boolean mostrarNAOConferidos = "S".equalsIgnoreCase(JapeSession.getPropertyAsString("br.com.meldaria.com.mov.acertocarga.TitulosNaoConferidos"));
			NativeSql queTGFACF = new NativeSql(jdbc);
			// One statement is run per title with new parameters, so it is reused instead of
			// prepared again each time.
			queTGFACF.setReuseStatements(true);
			queTGFACF.appendSql(" SELECT");
			queTGFACF.appendSql("\tACF.RETORNADO,");
			queTGFACF.appendSql(" \tACF.CODHIST,");
			queTGFACF.appendSql(" \tACH.DESCRHIST,");
			queTGFACF.appendSql(" \tACF.OBSERVACAO");
			queTGFACF.appendSql(" FROM");
			queTGFACF.appendSql(" \tTGFACF ACF,");
			queTGFACF.appendSql(" \tTGFACH ACH");
			queTGFACF.appendSql(" WHERE");
			queTGFACF.appendSql(" \tACF.NUFIN = :NUFIN AND");
			queTGFACF.appendSql(" \tACF.ORDEMCARGA = :ORDEMCARGA AND");
			queTGFACF.appendSql(" \tACF.CODHIST = ACH.CODHIST");
			
			BigDecimal codEmp = null;
			BigDecimal ordemCarga = null;			
			
			if(outrosTitulos) {
				// Other-titles mode matches settlement rows by the screen's company and load
				// order, both taken once from the session.
				codEmp = JapeSession.getRequiredPropertyAsBigDecimal("br.com.meldaria.com.mov.acertocarga.CodEmp");
				ordemCarga = JapeSession.getRequiredPropertyAsBigDecimal("br.com.meldaria.com.mov.acertocarga.OrdemCarga");
				queTGFACF.appendSql(" AND ACF.CODEMP = :CODEMP");
			} else {
				// Otherwise a row matches when it belongs to the title's own note, or when its
				// TGFFIN title has a non-zero NURENEG and RECDESP.
				queTGFACF.appendSql(" AND (ACF.NUNOTA = :NUNOTA OR EXISTS(SELECT 1 FROM TGFFIN F WHERE F.NUFIN = ACF.NUFIN AND nullValue(F.NURENEG, 0) <> 0 AND F.RECDESP <> 0))");
			}

			for (Iterator ite = result.iterator(); ite.hasNext();) {
				DynamicVO finVO = (DynamicVO) ite.next();
				if(outrosTitulos) {
					queTGFACF.setNamedParameter("CODEMP", codEmp);
					queTGFACF.setNamedParameter("ORDEMCARGA", ordemCarga);
				} else {
					queTGFACF.setNamedParameter("NUNOTA", finVO.asBigDecimal("NUNOTA"));
					queTGFACF.setNamedParameter("ORDEMCARGA", finVO.asBigDecimal("ORDEMCARGA"));
				}
				
				// NUFIN is bound in both modes; ORDEMCARGA comes from the session or from the
				// title itself.
				queTGFACF.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
				
				ResultSet rsQueTGFACF = queTGFACF.executeQuery();
				// Only the first matching settlement row is used. A title with no row keeps its
				// place and gets no AC properties.
				if(rsQueTGFACF.next()) {
					//Remove títulos conferidos
					if(mostrarNAOConferidos && !"N".equals(rsQueTGFACF.getString("RETORNADO"))) {
						// With the not-checked filter on, any RETORNADO other than "N" counts as
						// checked, including null. The properties below are still set on the
						// removed VO.
						ite.remove();
					}
					
					finVO.setProperty("RETORNADOAC", rsQueTGFACF.getString("RETORNADO"));
					finVO.setProperty("CODHISTAC", rsQueTGFACF.getBigDecimal("CODHIST"));
					finVO.setProperty("DESCRHISTAC", rsQueTGFACF.getString("DESCRHIST"));
					finVO.setProperty("OBSERVACAOAC", rsQueTGFACF.getString("OBSERVACAO"));				
				}
			}			
		} finally {
			// Runs on success and on exception, so the session opened above is always closed.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	/**
	 * Looks up the dictionary entries of the four TGFFIN settlement fields. It marks each one
	 * visible in the Financeiro entity metadata and flags RETORNADOAC as required.
	 */
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		Object[] params = {"TGFFIN", "DESCRHISTAC","RETORNADOAC","CODHISTAC", "OBSERVACAOAC"};
		Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome in (?,?,?,?)", params));
		
		for (Iterator ite = campos.iterator(); ite.hasNext();) {
			CampoVO campoVO = (CampoVO) ite.next();
			Map attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("Financeiro")).getAttributesByField();
			// Fields are keyed by their dictionary number. A field missing from this screen's
			// metadata returns null and is skipped.
			Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());
			if (referenciaAttributes != null){
				AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
				if (ac != null){
					ac.setValor("S");
				}
				// Only RETORNADOAC gets the required attribute; an existing "requerido" entry is
				// replaced.
				if("RETORNADOAC".equals(campoVO.getNome())){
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
