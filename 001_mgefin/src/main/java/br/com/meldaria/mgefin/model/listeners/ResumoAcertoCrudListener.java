/*
 * Builds the per-title-type summary of a cargo settlement (AcertoCarga). interceptMetadata shows
 * or hides the VALOR column according to a system parameter. afterResult first rebuilds the
 * settlement's invoice and financial working rows through three SQL scripts. It then makes sure
 * the result holds exactly one row for each title type that is configured for the user, has an
 * expected value or was settled in the cashier session. Finally it fills in ESPERADO, BAIXADO,
 * TROCO and TRANSF. It needs the cargo order and company session properties; the cashier number is
 * optional.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.helper.AcertoOrdemCargaHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class ResumoAcertoCrudListener extends CRUDServiceListenerAdapter
{

    /**
     * ORDEMCARGA and CODEMP are read with getRequiredProperty in afterResult, while NUCAIXA may be
     * absent or zero, which skips the cashier totals.
     */
    public final static String ORDEM_CARGA_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.OrdemCarga";
    public final static String CODEMP_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.CodEmp";
    public final static String NUCAIXA_PROPERTY_ID = "br.com.meldaria.com.mov.acertocarga.NuCaixa";

    /**
     * Opens its own session for the parameter lookup and closes it in finally, including when it
     * returns early.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception
    {

        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();

            // The parameter is cast and unboxed directly, so it must resolve to a non-null
            // Boolean.
            boolean booOCULVLRRETACER = (Boolean) MGECoreParameter.getParameter("fin.diversas.geral.ocultar.vlr.retornado.acerto");

            Object[] params =
                    {"TGFACR", "VALOR"};

            Collection campos = EntityFacadeFactory.getCoreFacade()
                    .findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));


            // If several dictionary entries match, only the first is used.
            if (!campos.isEmpty())
            {
                CampoVO campoVO = (CampoVO) campos.iterator().next();

                Map attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("AcertoCarga")).getAttributesByField();

                Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());

                if (referenciaAttributes != null)
                {
                    AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
                    // A true parameter hides the column ("N"), and false shows it ("S").
                    if (ac != null) ac.setValor(booOCULVLRRETACER ? "N" : "S");

                }
            }

            return dataSetMetadata;
        }

        finally
        {
            JapeSession.close(hnd);
        }

    }

    /**
     * Changes the result collection in place by decorating existing rows and appending new ones,
     * and returns nothing.
     */
    @Override
    public void afterResult(Collection result) throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try
        {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();


            boolean booOCULVLRRETACER = (Boolean) MGECoreParameter.getParameter("fin.diversas.geral.ocultar.vlr.retornado.acerto");
            BigDecimal intTIPTITDINHEIRO = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("fin.diversas.geral.tipo.titulo.dinheiro"));
            BigDecimal ordemCarga = JapeSession.getRequiredPropertyAsBigDecimal(ORDEM_CARGA_PROPERTY_ID);
            BigDecimal codEmp = JapeSession.getRequiredPropertyAsBigDecimal(CODEMP_PROPERTY_ID);
            BigDecimal nuCaixa = JapeSession.getPropertyAsBigDecimal(NUCAIXA_PROPERTY_ID);

            NativeSql delNotas = new NativeSql(jdbc);
            // Each script is loaded from a resource named after it, located next to this class,
            // and is filtered by the same CODEMP and ORDEMCARGA. All three run on this connection
            // before any of the queries below.
            delNotas.loadSql(this.getClass(), "delNotas.sql");
            delNotas.setNamedParameter("CODEMP", codEmp);
            delNotas.setNamedParameter("ORDEMCARGA", ordemCarga);
            delNotas.executeUpdate();

            NativeSql insNotas = new NativeSql(jdbc);
            insNotas.loadSql(this.getClass(), "insNotas.sql");
            insNotas.setNamedParameter("CODEMP", codEmp);
            insNotas.setNamedParameter("ORDEMCARGA", ordemCarga);
            insNotas.executeUpdate();

            NativeSql insFins = new NativeSql(jdbc);
            insFins.loadSql(this.getClass(), "insFins.sql");
            insFins.setNamedParameter("CODEMP", codEmp);
            insFins.setNamedParameter("ORDEMCARGA", ordemCarga);
            insFins.executeUpdate();

            // Indexes the rows by CODTIPTIT. Each later step adds a new row to both the result and
            // this map, so a type never appears twice and later lookups find the row.
            Map<BigDecimal, DynamicVO> tiposTitulosBase = new HashMap<>();
            Iterator ite = result.iterator();
            while (ite.hasNext())
            {
                DynamicVO acertoVO = (DynamicVO) ite.next();
                // Copies values from the joined TipoTitulo into flat properties so that rows read
                // from the database and rows built here expose the same fields.
                acertoVO.setProperty("DESCRTIPTIT", acertoVO.asString("TipoTitulo.DESCRTIPTIT"));
                acertoVO.setProperty("TRANSFDIF", acertoVO.asString("TipoTitulo.TRANSFDIF"));

                tiposTitulosBase.put(acertoVO.asBigDecimal("CODTIPTIT"), acertoVO);
            }


            BigDecimal codUsuLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
            Collection<AcertoOrdemCargaHelper.TipoTitulo> tiposTitulos =
                    AcertoOrdemCargaHelper.getConfigTiposTitulos(codUsuLogado);

            // Configured title types that have no stored row get an empty row with TRANSFDIF "N".
            for (AcertoOrdemCargaHelper.TipoTitulo tipoTitulo : tiposTitulos)
            {
                if (!tiposTitulosBase.containsKey(tipoTitulo.getCodTipTit()))
                {
                    DynamicVO acertoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoCarga");
                    acertoVO.setProperty("CODEMP", codEmp);
                    acertoVO.setProperty("ORDEMCARGA", ordemCarga);
                    acertoVO.setProperty("CODTIPTIT", tipoTitulo.getCodTipTit());
                    acertoVO.setProperty("DESCRTIPTIT", tipoTitulo.getDescricao());
                    acertoVO.setProperty("TRANSFDIF", "N");

                    result.add(acertoVO);

                    tiposTitulosBase.put(tipoTitulo.getCodTipTit(), acertoVO);

                }
            }


            NativeSql queVlrEsperado = new NativeSql(jdbc);
            queVlrEsperado.loadSql(this.getClass(), "queVlrEsperado.sql");
            queVlrEsperado.setNamedParameter("CODEMP", codEmp);
            queVlrEsperado.setNamedParameter("ORDEMCARGA", ordemCarga);

            ResultSet rsQueVlrEsperado = queVlrEsperado.executeQuery();
            while (rsQueVlrEsperado.next())
            {
                BigDecimal codTipTit = rsQueVlrEsperado.getBigDecimal("CODTIPTIT");

                // A type with an expected value but no row yet takes its description and TRANSFDIF
                // from the query row.
                if (!tiposTitulosBase.containsKey(codTipTit))
                {
                    DynamicVO acertoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoCarga");
                    acertoVO.setProperty("CODEMP", codEmp);
                    acertoVO.setProperty("ORDEMCARGA", ordemCarga);
                    acertoVO.setProperty("CODTIPTIT", codTipTit);
                    acertoVO.setProperty("DESCRTIPTIT", rsQueVlrEsperado.getString("DESCRTIPTIT"));
                    acertoVO.setProperty("TRANSFDIF", rsQueVlrEsperado.getString("TRANSFDIF"));

                    result.add(acertoVO);

                    tiposTitulosBase.put(codTipTit, acertoVO);

                }

                BigDecimal valor = BigDecimalUtil.getValueOrZero(rsQueVlrEsperado.getBigDecimal("VALOR"));
                BigDecimal vlrDesc = BigDecimalUtil.getValueOrZero(rsQueVlrEsperado.getBigDecimal("VLRDESC"));

                DynamicVO acertoVO = tiposTitulosBase.get(codTipTit);
                // Nulls count as zero. For example, VALOR 500 and VLRDESC 20 give ESPERADO 480. A
                // later query row for the same type overwrites the value rather than adding to it.
                acertoVO.setProperty("ESPERADO", valor.subtract(vlrDesc));
            }
            rsQueVlrEsperado.close();

            // Settled, change and transferred values are computed only when a non-zero cashier
            // number is in the session.
            if (nuCaixa != null && nuCaixa.intValue() != 0)
            {

                BigDecimal totalTroco = BigDecimal.ZERO;
                NativeSql queBaixados = new NativeSql(jdbc);
                // Reused because the same query is executed twice, once for each pass.
                queBaixados.setReuseStatements(true);
                queBaixados.loadSql(this.getClass(), "queBaixados.sql");
                queBaixados.setNamedParameter("NUCAIXA", nuCaixa);

                // First pass: register missing title types and sum the change (troco) from cheques
                ResultSet rsQueBaixados = queBaixados.executeQuery();
                while (rsQueBaixados.next())
                {
                    BigDecimal codTipTit = rsQueBaixados.getBigDecimal("CODTIPTIT");

                    if (!tiposTitulosBase.containsKey(codTipTit))
                    {
                        DynamicVO acertoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoCarga");
                        acertoVO.setProperty("CODEMP", codEmp);
                        acertoVO.setProperty("ORDEMCARGA", ordemCarga);
                        acertoVO.setProperty("CODTIPTIT", codTipTit);
                        acertoVO.setProperty("DESCRTIPTIT", rsQueBaixados.getString("DESCRTIPTIT"));
                        acertoVO.setProperty("TRANSFDIF", rsQueBaixados.getString("TRANSFDIF"));

                        result.add(acertoVO);

                        tiposTitulosBase.put(codTipTit, acertoVO);

                    }

                    // Change is summed only when a cash title type is configured (non-zero). It
                    // covers all rows, whatever their type. For example, cheque 150 and value 120
                    // add 30, while a cheque not larger than the value adds nothing.
                    if (intTIPTITDINHEIRO.intValue() != 0)
                    {
                        BigDecimal vlrCheque = BigDecimalUtil.getValueOrZero(rsQueBaixados.getBigDecimal("VALORCHEQUE"));
                        BigDecimal valor = BigDecimalUtil.getValueOrZero(rsQueBaixados.getBigDecimal("VALOR"));

                        if (vlrCheque.doubleValue() > valor.doubleValue())
                        {
                            totalTroco = totalTroco.add(vlrCheque.subtract(valor));
                        }
                    }
                }

                rsQueBaixados.close();
                // Second pass: fill the settled, change and transferred values per title type
                rsQueBaixados = queBaixados.executeQuery();
                while (rsQueBaixados.next())
                {
                    BigDecimal codTipTit = rsQueBaixados.getBigDecimal("CODTIPTIT");

                    // The first pass has already added every CODTIPTIT returned by this query, so
                    // the lookup finds a row. BAIXADO is overwritten on each row, so the last row
                    // for a type wins.
                    DynamicVO acertoVO = tiposTitulosBase.get(codTipTit);

                    acertoVO.setProperty("BAIXADO", rsQueBaixados.getBigDecimal("VALOR"));

                    // The whole change total goes only to the row of the cash title type.
                    if (intTIPTITDINHEIRO.intValue() != 0 && intTIPTITDINHEIRO.intValue() == codTipTit.intValue())
                    {
                        acertoVO.setProperty("TROCO", totalTroco);
                    }

                    // When the VALOR column is hidden, VALOR is replaced with the settled amount,
                    // so TRANSF below equals BAIXADO in either branch.
                    if (booOCULVLRRETACER)
                        acertoVO.setProperty("VALOR", rsQueBaixados.getBigDecimal("VALOR"));


                    double transf = 0;
                    if ("S".equals(acertoVO.getProperty("TRANSFDIF")))
                    {
                        // BAIXADO + (VALOR − BAIXADO) reduces to VALOR. For example, BAIXADO 80
                        // and VALOR 100 give TRANSF 100, while without TRANSFDIF "S" TRANSF would
                        // be 80.
                        transf = acertoVO.asDouble("BAIXADO") + (acertoVO.asDouble("VALOR") - acertoVO.asDouble("BAIXADO"));
                    }
                    else
                    {
                        transf = acertoVO.asDouble("BAIXADO");
                    }

                    acertoVO.setProperty("TRANSF", BigDecimal.valueOf(transf));

                }
                rsQueBaixados.close();
            }
        }
        finally
        {
            // The JDBC session is closed before the JapeSession that was opened first.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }


}
