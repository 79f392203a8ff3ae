/*
 * Adds settlement-control data to financial records as extra properties, and exposes those
 * properties as fields on the "Financeiro" entity. afterResult runs one query per record against
 * TGFACF joined with TGFACH and copies the first matching row into four properties ending in "AC".
 * beforeLoadRecord sends a single record through the same path. interceptMetadata makes those four
 * fields visible and makes RETORNADOAC required. Two session flags control the query: one swaps
 * the per-record filter for a company filter, and the other drops records already marked as
 * returned.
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

public class FinanceiroAcertoCrudListener extends CRUDServiceListenerAdapter {
  public static final String NAO_CONFERIDOS_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.TitulosNaoConferidos";
  public static final String OUTROS_TITULOS_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.OutrosTitulos";
  public static final String CODEMP_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.CodEmp";
  public static final String ORDEM_CARGA_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.OrdemCarga";

  @Override
  public void beforeLoadRecord(final DynamicVO finVO) throws Exception {
    // Copied into an ArrayList because afterResult may call Iterator.remove, and the list from
    // Arrays.asList does not support removal.
    afterResult(new ArrayList(Arrays.asList(finVO)));
  }

  @Override
  public void afterResult(final Collection result) throws Exception {
    JdbcWrapper jdbc = null;

    try {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      // Session properties hold "S" to switch an option on. Any other value, including an unset
      // one, leaves it off.
      final boolean outrosTitulos = "S".equalsIgnoreCase(JapeSession.getPropertyAsString(OUTROS_TITULOS_PROPERTY_ID));
      final boolean mostrarNAOConferidos =
          "S".equalsIgnoreCase(JapeSession.getPropertyAsString(NAO_CONFERIDOS_PROPERTY_ID));
      final NativeSql queTGFACF = new NativeSql(jdbc);

      // The SQL is built once before the loop, and only the named parameters change between
      // records, so the same statement can be reused on each iteration.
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
      // In "other titles" mode, the company and load order come from the session and are the same
      // for every record. In the other mode, both come from the record's own NUNOTA and
      // ORDEMCARGA.
      if (outrosTitulos) {
        codEmp = JapeSession.getRequiredPropertyAsBigDecimal(CODEMP_PROPERTY_ID);
        ordemCarga = JapeSession.getRequiredPropertyAsBigDecimal(ORDEM_CARGA_PROPERTY_ID);
        queTGFACF.appendSql(" AND ACF.CODEMP = :CODEMP");

      } else {
        queTGFACF.appendSql(" AND ACF.NUNOTA = :NUNOTA");
      }


      ResultSet rsQueTGFACF;
      Iterator ite = result.iterator();
      DynamicVO finVO;
      while (ite.hasNext()) {
        finVO = (DynamicVO) ite.next();
        if (outrosTitulos) {
          queTGFACF.setNamedParameter("CODEMP", codEmp);
          queTGFACF.setNamedParameter("ORDEMCARGA", ordemCarga);

        } else {
          queTGFACF.setNamedParameter("NUNOTA", finVO.asBigDecimal("NUNOTA"));
          queTGFACF.setNamedParameter("ORDEMCARGA", finVO.asBigDecimal("ORDEMCARGA"));
        }

        queTGFACF.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));

        rsQueTGFACF = queTGFACF.executeQuery();

        // Only the first matching row is read. A record with no row is kept unchanged, even when
        // only unconferred titles are to be shown.
        if (rsQueTGFACF.next()) {
          // A record is removed when a row exists and RETORNADO is anything other than "N",
          // including null. Its properties are still filled in below.
          if (mostrarNAOConferidos && !("N".equals(rsQueTGFACF.getString("RETORNADO")))) {
            ite.remove();
          }

          finVO.setProperty("RETORNADOAC", rsQueTGFACF.getString("RETORNADO"));
          finVO.setProperty("CODHISTAC", rsQueTGFACF.getBigDecimal("CODHIST"));
          finVO.setProperty("DESCRHISTAC", rsQueTGFACF.getString("DESCRHIST"));
          finVO.setProperty("OBSERVACAOAC", rsQueTGFACF.getString("OBSERVACAO"));
        }
      }
    } finally {
      // Runs even if a query fails, so the session opened above is always closed.
      JdbcWrapper.closeSession(jdbc);
    }
  }

  @Override
  public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
    Object[] params = {"TGFFIN", "DESCRHISTAC", "RETORNADOAC", "CODHISTAC", "OBSERVACAOAC"};

    // The query lists four names, so it can return at most the four "AC" fields defined for table
    // TGFFIN.
    Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo",
        "this.nomeTabela = ? AND this.nome in (?,?,?,?)", params));

    Iterator ite = campos.iterator();

    while (ite.hasNext()) {
      CampoVO campoVO = (CampoVO) ite.next();
      Map attributesByField;
      attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("Financeiro")).getAttributesByField();
      // Field attributes are keyed by the field number. A field with no attribute map in this
      // metadata is skipped.
      Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());

      if (referenciaAttributes != null) {
        // Visibility is switched on only when the field already has a "visivel" attribute. None is
        // created.
        AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
        if (ac != null) {
          ac.setValor("S");
        }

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
