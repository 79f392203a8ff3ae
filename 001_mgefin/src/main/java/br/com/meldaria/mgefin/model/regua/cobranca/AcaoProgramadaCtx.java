/*
 * Supplies the scheduled-action context for collection-rule actions: custom classes are searched
 * by the AcaoReguaCobranca interface, the procedure name comes from the XML element, and the
 * procedure stub is built from a SQL template chosen by database dialect.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.extensions.reguacobranca.AcaoReguaCobranca;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.helper.acaoprogramada.ContextoAcaoProgramada;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.Map;

import org.jdom.Element;

public class AcaoProgramadaCtx implements ContextoAcaoProgramada {
    @Override
    public Class<?> getInterfaceToSearch() {
        return AcaoReguaCobranca.class;
    }

    @Override
    public Map<String, String> getLinguagensToScript() {
        return null;
    }

    @Override
    public String getProcedureStub(EntityFacade dwfFacade, String procName, Element element) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            // dialeto 0 corresponde ao Oracle
            boolean isOracle = jdbc.getDialect() == 0;
            // The template is loaded as a resource beside this class, either the Oracle file or
            // the SQL Server file.
            StringBuffer buf = NativeSql.getStringBufferSQLFromResource(AcaoProgramadaCtx.class,
                    isOracle ? "PROCEDURE_BODY_ORCL.sql" : "PROCEDURE_BODY_MSSQL.sql");

            // Both placeholders are replaced inside the buffer itself before it is turned into the
            // returned string.
            StringUtils.replaceString("${DB.USERNAME}", jdbc.getDsDescriptor().getDatabaseUserName(), buf);
            StringUtils.replaceString("${NOMEPROC}", procName, buf);
            return buf.toString();
        } finally {
            // Closed even when loading or substitution throws.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    @Override
    public String getProcName(Element element, EntityFacade dwfFacade) throws Exception {
        // The procName attribute is required and upper-cased, so "acao_x" yields "ACAO_X".
        return XMLUtils.getRequiredAttributeAsString(element, "procName").toUpperCase();
    }
}
