/*
 * Builds the list of invoice headers (CabecalhoNota) shown in a cargo settlement grid, together
 * with each invoice's pending settlement history. loadCustomData turns the grid's finder into a
 * native TGFCAB query, then, for each invoice found, looks up its TGFACF row (joined with TGFACH
 * for the history description) and copies those values into transient properties ending in "AC". A
 * session property can narrow the output to invoices whose settlement row has RETORNADO = "N".
 * interceptMetadata makes those four transient fields visible in the grid and marks RETORNADOAC as
 * required.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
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

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class NotaAcertoCrudListener extends CRUDServiceListenerAdapter
{
    /**
     * Session property key; when its value is "S" (any case), loadCustomData keeps only invoices
     * whose settlement row has RETORNADO equal to "N".
     */
    public static final String NAO_CONFERIDAS_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.NotasNaoConferidas";

    /**
     * Only invoices with at least one TGFACF row for the same NUNOTA and ORDEMCARGA and a null
     * NUFIN are returned; an invoice without such a row is skipped even though the header query
     * matched it.
     */
    @Override
    public Collection loadCustomData(FinderWrapper finder) throws Exception
    {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        JdbcWrapper jdbc = null;
        NativeSql queryNotas = null;
        NativeSql queTGFACF = null;
        Collection<DynamicVO> records = new ArrayList<>();

        try
        {
            jdbc = dwfFacade.getJdbcWrapper();

            queTGFACF = new NativeSql(jdbc);
            // This statement runs once per invoice row with new parameter values, so statement
            // reuse avoids preparing it again on every pass.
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

            EntityDAO entityDao = dwfFacade.getDAOInstance("CabecalhoNota");
            // The criteria compiles the finder's entity-level filter into SQL; getFrom() may be
            // null, which is why it is passed through getNullAsEmpty before being appended.
            EntityDAO.CompiledCriteria criteria = entityDao.buildCompiledCriteria(finder.getWhere(), finder.getValues());

            queryNotas = new NativeSql(jdbc);
            queryNotas.appendSql(" SELECT ");
            queryNotas.appendSql("     NUNOTA,NUMNOTA,CODPARC,CODTIPOPER,DHTIPOPER,CODTIPVENDA,DHTIPVENDA,ORDEMCARGA");
            queryNotas.appendSql(" FROM TGFCAB ");
            queryNotas.appendSql(StringUtils.getNullAsEmpty(criteria.getFrom()));
            queryNotas.appendSql(" WHERE ");
            queryNotas.appendSql(criteria.getWhere());
            // Values are bound in the finder's order, which must match the order of the
            // placeholders in criteria.getWhere().
            for (Object param : finder.getValues())
            {
                queryNotas.addParameter(param);
            }

            // Read once before the loop, so the filter is the same for every invoice in this call.
            boolean mostrarNAOConferidas = "S".equalsIgnoreCase(JapeSession.getPropertyAsString(NAO_CONFERIDAS_PROPERTY_ID));

            ResultSet rsNotas = queryNotas.executeQuery();
            while (rsNotas.next())
            {
                queTGFACF.setNamedParameter("NUNOTA", rsNotas.getBigDecimal("NUNOTA"));
                queTGFACF.setNamedParameter("ORDEMCARGA", rsNotas.getBigDecimal("ORDEMCARGA"));

                ResultSet rsQueTGFACF = queTGFACF.executeQuery();

                DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
                // Lets the value object hold the RETORNADOAC, CODHISTAC, DESCRHISTAC and
                // OBSERVACAOAC properties, which come from TGFACF/TGFACH rather than TGFCAB.
                cabVO.setAceptTransientProperties(true);
                // Only the first settlement row is read; any further rows for the same invoice and
                // cargo order are ignored.
                if (rsQueTGFACF.next())
                {
                    // Example: with the property unset, any row qualifies; with it set to "S", a
                    // row with RETORNADO "S" drops the invoice and one with "N" keeps it.
                    if (!mostrarNAOConferidas || "N".equals(rsQueTGFACF.getString("RETORNADO")))
                    {
                        cabVO.setProperty("RETORNADOAC", rsQueTGFACF.getString("RETORNADO"));
                        cabVO.setProperty("CODHISTAC", rsQueTGFACF.getBigDecimal("CODHIST"));
                        cabVO.setProperty("DESCRHISTAC", rsQueTGFACF.getString("DESCRHIST"));
                        cabVO.setProperty("OBSERVACAOAC", rsQueTGFACF.getString("OBSERVACAO"));
                        rsQueTGFACF.close();


                        cabVO.setProperty("NUNOTA", rsNotas.getBigDecimal("NUNOTA"));
                        cabVO.setProperty("NUMNOTA", rsNotas.getBigDecimal("NUMNOTA"));
                        cabVO.setProperty("CODPARC", rsNotas.getBigDecimal("CODPARC"));
                        cabVO.setProperty("CODTIPOPER", rsNotas.getBigDecimal("CODTIPOPER"));
                        cabVO.setProperty("DHTIPOPER", rsNotas.getTimestamp("DHTIPOPER"));
                        cabVO.setProperty("CODTIPVENDA", rsNotas.getBigDecimal("CODTIPVENDA"));
                        cabVO.setProperty("DHTIPVENDA", rsNotas.getTimestamp("DHTIPVENDA"));
                        cabVO.setProperty("ORDEMCARGA", rsNotas.getBigDecimal("ORDEMCARGA"));

                        // Runs after the key fields are copied in, so the DAO completes the
                        // detached object from this invoice's values.
                        entityDao.populateDeattachedValueObject(cabVO, null, true, false, false, false);

                        records.add(cabVO);
                    }
                }
            }
            rsNotas.close();
        }

        finally
        {
            // Runs even if a query throws, releasing the connection and both statements.
            JdbcWrapper.closeSession(jdbc);
            NativeSql.releaseResources(queryNotas);
            NativeSql.releaseResources(queTGFACF);
        }
        return records;
    }

    @Override
    public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception
    {

        // Table name first, then exactly four field names to fill the four "?" of the IN list;
        // adding a field means adding a placeholder too.
        Object[] params =
                {"TGFCAB", "DESCRHISTAC", "RETORNADOAC", "CODHISTAC", "OBSERVACAOAC"};

        Collection campos = EntityFacadeFactory.getCoreFacade()
                .findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome in (?,?,?,?)", params));


        Iterator ite = campos.iterator();
        while (ite.hasNext())
        {

            CampoVO campoVO = (CampoVO) ite.next();

            // Assumes the metadata contains a CabecalhoNota entity; its attributes are keyed by
            // the field number from the data dictionary.
            Map attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("CabecalhoNota")).getAttributesByField();

            Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());

            // A field missing from this grid's metadata is skipped without error.
            if (referenciaAttributes != null)
            {
                AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
                if (ac != null) ac.setValor("S");

                // Only RETORNADOAC gets a "requerido" attribute with value "S", and it replaces
                // any "requerido" attribute already there.
                if("RETORNADOAC".equals(campoVO.getNome()))
                {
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
