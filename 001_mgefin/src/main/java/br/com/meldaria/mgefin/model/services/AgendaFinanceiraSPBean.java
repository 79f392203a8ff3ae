/*
 * Answers service requests for a financial agenda. It reads and saves per-user display
 * preferences, and it runs six title queries (to pay, to receive, paid, received and two provision
 * sets) whose results go into the response body as XML. Each consultar method opens a JapeSession,
 * builds Parameters and an optional compiled filter through getCriterios, loads a SQL resource and
 * fills its placeholders from those flags. It then calls executeQueryToContext, which appends
 * filter, access-rule and ORDER BY clauses, runs the query and lets buildElement turn the rows
 * into row elements, totals and per-date series; appendMasks then adds the mask formats. The
 * preference flags that shape the SQL come from the same two user-config keys that
 * requisitarPreferencias and salvarPreferencias read and write.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.mgefin.model.utils.DelphiConst;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.construtor.expressoes.MGEUserConfigUtil;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Attribute;
import org.jdom.Element;

public class AgendaFinanceiraSPBean implements SessionBean {
    /**
     * Each dataset name is both the root element name of a query result and the switch that picks
     * how buildElement totals that result's rows.
     */
    private static final String DATASET_A_PAGAR = "aPagar";

    private static final String DATASET_A_RECEBER = "aReceber";

    private static final String DATASET_PAGOS = "pagos";

    private static final String DATASET_RECEBIDOS = "recebidos";

    private static final String DATASET_PROVISAO_DESPESAS = "provisaoDespesas";

    private static final String DATASET_PROVISAO_RECEITAS = "provisaoReceitas";

    /**
     * Classpath folder from which every consultar method loads its .sql file.
     */
    private static final String RESOURCE_PATH = "/br/com/meldaria/mgefin/model/resources/";

    private static final int MAX_ROWS_TO_RESPONSE = 50;

    /**
     * Set by the container through setSessionContext; only throwsMGEExceptionRollingBack reads it,
     * so it must be set before salvarPreferencias can fail.
     */
    private SessionContext context;

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Opens a session around requisitarPreferencias and rewraps any failure under error code
     * FIN_E00403, keeping the original as cause, including the MGEModelException that method
     * already throws.
     */
    public void getPreferencias(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            requisitarPreferencias(ctx);
        } catch (Exception e) {
            MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00403", new MGEModelException(e.getMessage()));
            modelException.initCause(e);
            throw modelException;
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void requisitarPreferencias(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            // Both config keys are read for the authenticated user, so the response reflects only
            // the caller's saved settings.
            BigDecimal user = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

            Map pref = MGEUserConfigUtil.read("FRMAGENFINPR", user);

            Element preferences = new Element("preferencias");

            // An empty FRMAGENFINPR map is signalled with useDefault="true" instead of attributes;
            // the opcoes element gets no such flag and is simply left without attributes.
            if (pref.isEmpty()) {
                preferences.setAttribute("useDefault", "true");
            } else {
                Iterator iter = pref.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();

                    // Each stored key becomes an attribute name, and its value is passed through
                    // DelphiConst.decode, the reverse of the encode done in salvarPreferencias.
                    preferences.setAttribute((String) entry.getKey(), DelphiConst.decode((String) entry.getValue()));
                }
            }

            ctx.getBodyElement().addContent(preferences);

            Map opt = MGEUserConfigUtil.read("FRMAGENDAFIN", user);

            Element options = new Element("opcoes");
            Iterator iter = opt.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                options.setAttribute((String) entry.getKey(), DelphiConst.decode((String) entry.getValue()));
            }

            ctx.getBodyElement().addContent(options);
        } catch (Exception e) {
            // Failures are registered under FIN_E00404; when called through getPreferencias they
            // are wrapped once more under that method's code.
            MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00404", new MGEModelException(e.getMessage()));
            modelException.initCause(e);
            throw modelException;
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void salvarPreferencias(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            // configs is required, while preferencias and opcoes are each optional; a missing
            // child leaves that stored config unchanged.
            Element configs = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configs");

            Element preferences = configs.getChild("preferencias");
            Element options = configs.getChild("opcoes");

            BigDecimal user = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

            if (preferences != null) {
                java.util.List atributtes = preferences.getAttributes();
                // LinkedHashMap writes the attributes in the order they appear in the request.
                Map prefs = new LinkedHashMap();

                Iterator iterator = atributtes.iterator();
                while (iterator.hasNext()) {
                    Attribute prop = (Attribute) iterator.next();
                    // Values are stored encoded with DelphiConst.encode, matching the decode done
                    // when requisitarPreferencias reads them back.
                    prefs.put(prop.getName(), DelphiConst.encode(prop.getValue()));
                }

                MGEUserConfigUtil.write("FRMAGENFINPR", user, prefs);
            }

            if (options != null) {
                java.util.List atributtes = options.getAttributes();
                Map opts = new LinkedHashMap();
                Iterator iterator = atributtes.iterator();
                while (iterator.hasNext()) {
                    Attribute prop = (Attribute) iterator.next();
                    opts.put(prop.getName(), DelphiConst.encode(prop.getValue()));
                }

                MGEUserConfigUtil.write("FRMAGENDAFIN", user, opts);
            }
        } catch (Exception e) {
            // Unlike the query methods, this one marks the container transaction rollback-only
            // before rethrowing, so whatever this call wrote is rolled back with the transaction.
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    /**
     * Maps the field names the client may sort by to the aliased columns used in ORDER BY;
     * executeQueryToContext appends the mapped column rather than the raw name from the request.
     */
    private static Map<String, String> camposQueryAgenda = new HashMap<String, String>();

    static {
        camposQueryAgenda.put("DTNEG", "VGFFIN.DTNEG");
        camposQueryAgenda.put("DTVENC", "VGFFIN.DTVENC");
        camposQueryAgenda.put("VLRDESDOB", "VGFFIN.VLRDESDOB");
        camposQueryAgenda.put("VLRLIQUIDO", "VGFFIN.VLRLIQUIDO");
        camposQueryAgenda.put("VLRBAIXA", "VGFFIN.VLRBAIXA");
        camposQueryAgenda.put("DHBAIXA", "VGFFIN.DHBAIXA");
        camposQueryAgenda.put("CODEMP", "VGFFIN.CODEMP");
        camposQueryAgenda.put("NOMEPARC", "PAR.NOMEPARC");
        camposQueryAgenda.put("RAZAOSOCIAL", "PAR.RAZAOSOCIAL");
        camposQueryAgenda.put("PROVISAO", "VGFFIN.PROVISAO");
        camposQueryAgenda.put("CODTIPOPER", "VGFFIN.CODTIPOPER");
        camposQueryAgenda.put("NUMNOTA", "VGFFIN.NUMNOTA");
        camposQueryAgenda.put("NUFIN", "VGFFIN.NUFIN");
        camposQueryAgenda.put("CODTIPTIT", "VGFFIN.CODTIPTIT");
        camposQueryAgenda.put("CODNAT", "VGFFIN.CODNAT");
        camposQueryAgenda.put("CODCENCUS", "VGFFIN.CODCENCUS");
        camposQueryAgenda.put("DESCRNAT", "NAT.DESCRNAT");
        camposQueryAgenda.put("DESCRTIPTIT", "TIT.DESCRTIPTIT");
        camposQueryAgenda.put("DESCRCENCUS", "CUS.DESCRCENCUS");
        camposQueryAgenda.put("CODBCO", "VGFFIN.CODBCO");
        camposQueryAgenda.put("NOMEBCO", "BCO.NOMEBCO");
        camposQueryAgenda.put("NOMEFANTASIA", "EMP.NOMEFANTASIA");
        camposQueryAgenda.put("CODPARC", "VGFFIN.CODPARC");
        camposQueryAgenda.put("HISTORICO", "VGFFIN.HISTORICO");
        camposQueryAgenda.put("CARENCIA", "TIT.CARENCIA");
    }

    /**
	 * Consulta os titulos a pagar.
	 *
	 * @param ctx
	 *            Contexto do Servico
	 */
    public void consultarApagar(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.setQueryTimeout(0);
            jdbc.setMaxRows(0);


            // getCriterios returns the screen flags under PARAM. It stores a compiled filter under
            // COMPILED_CRITERIA only when the request has a filtro element; otherwise that lookup
            // yields null.
            Map<String, Object> criterios = getCriterios(ctx);

            Parameters param = (Parameters) criterios.get("PARAM");
            EntityDAO.CompiledCriteria compiledCriteria = (EntityDAO.CompiledCriteria) criterios.get("COMPILED_CRITERIA");

            NativeSql nativeSql = new NativeSql(jdbc);

            nativeSql.loadSql(this.getClass(), RESOURCE_PATH + "queAPagar.sql");

            // Fills the CAMPOS_ADICIONAIS slot with the extra TGFFIN columns before any
            // placeholder below is replaced.
            addCamposAdicionais(nativeSql);

            // The buffer is edited in place: each replaceString below changes the SQL that
            // executeQueryToContext later reads again, extends and runs.
            StringBuffer sql = nativeSql.getSqlBuf();

            // With the rateio preference, the view aliased VGFFIN becomes VGFFINRAT while the
            // alias itself stays, so every VGFFIN.column reference in the SQL keeps working.
            if (param.rateio) {
                StringUtils.replaceString("VGFFIN VGFFIN", "VGFFINRAT VGFFIN", sql, false);
            }

            // When antecipacao is on, titles referenced through NUFINTITOBR by a TGFANB row with
            // STATUSANT A or B are excluded. Otherwise the placeholder comment becomes a single
            // blank.
            String whereAntecipacao = " NOT EXISTS(SELECT 1 FROM TGFANB ANB " + "WHERE ANB.STATUSANT IN('A', 'B') " + "AND ANB.NUFINTITOBR = VGFFIN.NUFIN) AND ";
            StringUtils.replaceString("/*${ANTECIPACAO}*/", (param.antecipacao) ? whereAntecipacao : " ", sql, true);

            // ${SIM} becomes 'N' when real titles are requested and 'S' otherwise. ${NAO} becomes
            // 'S' only when provisions are requested and are not shown separately. Example:
            // real=true, provisao=true and provisaoSeparado=true give 'N' and 'N'.
            StringUtils.replaceString("${SIM}", (param.real) ? "'N'" : "'S'", sql, false);
            StringUtils.replaceString("${NAO}", (param.provisao && !param.provisaoSeparado) ? "'S'" : "'N'", sql, false);

            // With baixaFutura, the OR also matches titles whose DHBAIXA is after the end of today
            // and whose PROVISAO is 'N'; without it the placeholder is removed.
            StringUtils.replaceString("${BAIXA FUTURA}", (param.baixaFutura) ? "OR (VGFFIN.DHBAIXA > :DHBAIXA AND VGFFIN.PROVISAO = 'N')" : "", sql, false);

            // In this method the three bounds are bound as java.sql.Date. now is the end of the
            // current day, computed in getCriterios.
            nativeSql.setNamedParameter("DHBAIXA", new java.sql.Date(param.now.getTime()));
            nativeSql.setNamedParameter("DTVENCINICIAL", new java.sql.Date(param.dtInicial.getTime()));
            nativeSql.setNamedParameter("DTVENCFINAL", new java.sql.Date(param.dtFinal.getTime()));

            // Every placeholder must already be replaced at this point, because this call appends
            // further clauses and then runs the query.
            executeQueryToContext(nativeSql, ctx, DATASET_A_PAGAR, param, compiledCriteria);

            appendMasks(ctx);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            // Both the session and the JDBC wrapper are closed in finally, whether the query
            // succeeds or fails.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Puts the TGFFIN extra columns from DataDictionaryUtils into the CAMPOS_ADICIONAIS comment
     * slot, each one prefixed with the FIN alias. Example: [A, B] gives " , FIN.A , FIN.B". An
     * empty list removes the slot instead.
     */
    private void addCamposAdicionais(NativeSql nativeSql) throws Exception {
        List<String> camposAdicionaisList = DataDictionaryUtils.buscaCamposAdicionais("TGFFIN");
        if (!camposAdicionaisList.isEmpty()) {
            String camposAdicionais = " , FIN." + org.apache.commons.lang.StringUtils.join(camposAdicionaisList, " , FIN.");
            nativeSql.replaceSQLComment("CAMPOS_ADICIONAIS", camposAdicionais);
        } else {
            nativeSql.removeSQLComment("CAMPOS_ADICIONAIS");
        }
    }

    /**
	 * Consulta os titulos a receber.
	 *
	 * @param ctx
	 *            Contexto do Servico
	 */
    public void consultarAreceber(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.setQueryTimeout(0);
            jdbc.setMaxRows(0);

            Map<String, Object> criterios = getCriterios(ctx);

            Parameters param = (Parameters) criterios.get("PARAM");
            EntityDAO.CompiledCriteria compiledCriteria = (EntityDAO.CompiledCriteria) criterios.get("COMPILED_CRITERIA");

            // This system parameter, together with the rateio preference, decides which SQL file
            // is loaded and whether the VGFFIN alias is re-pointed later.
            boolean usaVGFFINRAT = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.agenda.fin.usa.vgffinrat");

            NativeSql nativeSql = new NativeSql(jdbc);

            // rateio without the parameter loads the FINRAT variant. rateio with the parameter
            // loads the normal file and swaps the view under the alias further down. Without
            // rateio, the normal file is loaded.
            if (param.rateio && !usaVGFFINRAT) { // Sem parametro nao busca dados do VGFFINRAT
                nativeSql.loadSql(this.getClass(), RESOURCE_PATH + "queAReceberFINRAT.sql");
            } else {
                nativeSql.loadSql(this.getClass(), RESOURCE_PATH + "queAReceber.sql");
            }

            addCamposAdicionais(nativeSql);

            StringBuffer sql = nativeSql.getSqlBuf();

            // Carência shifts the due date only for rows with FIN.RECDESP 1. It adds plain days by
            // date arithmetic or, when the title type has CONSDIASUTEIS 'S', calls SOMA_DIA_UTIL
            // and falls back to DTVENC if that returns null.
            String carencia =
                " (CASE FIN.RECDESP WHEN 1 THEN (VGFFIN.DTVENC + ${CARENCIA}) ELSE VGFFIN.DTVENC END) ";

            String carenciaFloat =
                " (CASE FIN.RECDESP WHEN 1 THEN nullValue(${user.name}.SOMA_DIA_UTIL(VGFFIN.DTVENC, ${CARENCIA}, FIN.CODEMP), VGFFIN.DTVENC) ELSE VGFFIN.DTVENC END) ";

            String replaceDtVencIni = "${CARENCIA} VGFFIN.DTVENC >= onlydate(:DTVENCINICIAL)";
            String replaceDtVencFim = "${CARENCIA} VGFFIN.DTVENC <= onlydate(:DTVENCFINAL)";

            String caseConsDiasUteis =
                " CASE nullValue(TIT.CONSDIASUTEIS, 'N') WHEN 'S' THEN " + carenciaFloat + " ELSE " + carencia +
                " END ";

            // These two replacements must come before the ${CARENCIA} substitution: their search
            // text starts with ${CARENCIA}, and the CASE they insert contains ${CARENCIA}, which
            // that later step fills in. Example: carencia on, RECDESP 1, CONSDIASUTEIS 'N', DTVENC
            // 10/03 and TIT.CARENCIA 3 make 13/03 the date compared with the period.
            StringUtils.replaceString(replaceDtVencIni, caseConsDiasUteis + " >= onlydate(:DTVENCINICIAL) ", sql,
                true);

            StringUtils.replaceString(replaceDtVencFim, caseConsDiasUteis + " <= onlydate(:DTVENCFINAL) ", sql, true);

            // Only the parameter-enabled rateio path swaps the view here; the other rateio path
            // has already loaded its own file.
            if (param.rateio && usaVGFFINRAT) {
                StringUtils.replaceString("VGFFIN VGFFIN", "VGFFINRAT VGFFIN", sql, false);
            }

            // The receivable side matches the anticipation through NUFINTITORI, whereas the
            // payable queries use NUFINTITOBR.
            String whereAntecipacao =
                " NOT EXISTS(SELECT 1 FROM TGFANB ANB " + "WHERE ANB.STATUSANT IN('A', 'B') " +
                "AND ANB.NUFINTITORI = VGFFIN.NUFIN) AND ";

            StringUtils.replaceString("/*${ANTECIPACAO}*/", (param.antecipacao) ? whereAntecipacao : " ", sql, true);

            // Substitui carencia
            StringUtils.replaceString("${CARENCIA}", (param.carencia) ? " nullValue(TIT.CARENCIA, 0) " : "0", sql,
                true);

            // The ${SIM}, ${NAO} and baixa-futura rules are the same as in consultarApagar.
            StringUtils.replaceString("${SIM}", (param.real) ? "'N'" : "'S'", sql, false);
            StringUtils.replaceString("${NAO}", (param.provisao && !param.provisaoSeparado) ? "'S'" : "'N'", sql,
                false);

            StringUtils.replaceString("${BAIXA FUTURA}",
                (param.baixaFutura) ? "OR (VGFFIN.DHBAIXA > :DHBAIXA AND VGFFIN.PROVISAO = 'N')" : "", sql, false);

            nativeSql.setNamedParameter("DHBAIXA", new java.sql.Date(param.now.getTime()));
            nativeSql.setNamedParameter("DTVENCINICIAL", new java.sql.Date(param.dtInicial.getTime()));
            nativeSql.setNamedParameter("DTVENCFINAL", new java.sql.Date(param.dtFinal.getTime()));

            executeQueryToContext(nativeSql, ctx, DATASET_A_RECEBER, param, compiledCriteria);

            appendMasks(ctx);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
	 * Consulta os titulos pagos.
	 *
	 * @param ctx
	 *            Contexto do Servico
	 */
    public void consultarPagos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.setQueryTimeout(0);
            jdbc.setMaxRows(0);

            Map<String, Object> criterios = getCriterios(ctx);

            Parameters param = (Parameters) criterios.get("PARAM");
            EntityDAO.CompiledCriteria compiledCriteria =
                (EntityDAO.CompiledCriteria) criterios.get("COMPILED_CRITERIA");

            NativeSql nativeSql = new NativeSql(jdbc);

            // Settled payable titles use quePagos.sql, which gets no carência rewrite.
            nativeSql.loadSql(this.getClass(), RESOURCE_PATH + "quePagos.sql");

            addCamposAdicionais(nativeSql);

            StringBuffer sql = nativeSql.getSqlBuf();

            if (param.rateio) {
                StringUtils.replaceString("VGFFIN VGFFIN", "VGFFINRAT VGFFIN", sql, false);
            }

            String whereAntecipacao =
                " NOT EXISTS(SELECT 1 FROM TGFANB ANB " + "WHERE ANB.STATUSANT IN('A', 'B') " +
                "AND ANB.NUFINTITOBR = VGFFIN.NUFIN) AND ";

            StringUtils.replaceString("/*${ANTECIPACAO}*/", (param.antecipacao) ? whereAntecipacao : " ", sql, true);

            StringUtils.replaceString("${SIM}", (param.real) ? "'N'" : "'S'", sql, false);
            StringUtils.replaceString("${NAO}", (param.provisao && !param.provisaoSeparado) ? "'S'" : "'N'", sql,
                false);

            // Here baixaFutura narrows the result instead of widening it: only settlements up to
            // the end of today are kept.
            StringUtils.replaceString("${BAIXA FUTURA}", (param.baixaFutura) ? "AND VGFFIN.DHBAIXA <= :DHBAIXA" : "",
                sql, false);

            // The bounds are bound here as Timestamp, not as java.sql.Date as in consultarApagar
            // and consultarAreceber.
            nativeSql.setNamedParameter("DHBAIXA", param.now);
            nativeSql.setNamedParameter("DTVENCINICIAL", param.dtInicial);
            nativeSql.setNamedParameter("DTVENCFINAL", param.dtFinal);

            executeQueryToContext(nativeSql, ctx, DATASET_PAGOS, param, compiledCriteria);

            appendMasks(ctx);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
	 * Consulta a provisao de despesas.
	 *
	 * @param ctx
	 *            Contexto do Servico
	 */
    public void consultarProvisaoDespesas(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.setQueryTimeout(0);
            jdbc.setMaxRows(0);

            Map<String, Object> criterios = getCriterios(ctx);

            Parameters param = (Parameters) criterios.get("PARAM");
            EntityDAO.CompiledCriteria compiledCriteria =
                (EntityDAO.CompiledCriteria) criterios.get("COMPILED_CRITERIA");

            NativeSql nativeSql = new NativeSql(jdbc);

            // Expense provisions get no placeholder substitution beyond the extra columns; only
            // the three bounds are bound.
            nativeSql.loadSql(this.getClass(), RESOURCE_PATH + "queProvDesp.sql");

            addCamposAdicionais(nativeSql);

            nativeSql.getSqlBuf();

            nativeSql.setNamedParameter("DHBAIXA", param.now);
            nativeSql.setNamedParameter("DTVENCINICIAL", param.dtInicial);
            nativeSql.setNamedParameter("DTVENCFINAL", param.dtFinal);

            executeQueryToContext(nativeSql, ctx, DATASET_PROVISAO_DESPESAS, param, compiledCriteria);

            appendMasks(ctx);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
	 * Consulta a provisao de receitas.
	 *
	 * @param ctx
	 *            Contexto do Servico
	 */
    public void consultarProvisaoReceitas(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.setQueryTimeout(0);
            jdbc.setMaxRows(0);

            Map<String, Object> criterios = getCriterios(ctx);

            Parameters param = (Parameters) criterios.get("PARAM");
            EntityDAO.CompiledCriteria compiledCriteria =
                (EntityDAO.CompiledCriteria) criterios.get("COMPILED_CRITERIA");

            NativeSql nativeSql = new NativeSql(jdbc);

            nativeSql.loadSql(this.getClass(), RESOURCE_PATH + "queProvRec.sql");

            addCamposAdicionais(nativeSql);

            StringBuffer sql = nativeSql.getSqlBuf();

            // This is the same carência rewrite as in consultarAreceber, applied to
            // queProvRec.sql, but with no rateio, antecipacao, ${SIM}/${NAO} or baixa-futura
            // handling.
            String carencia =
                " (CASE FIN.RECDESP WHEN 1 THEN (VGFFIN.DTVENC + ${CARENCIA}) ELSE VGFFIN.DTVENC END) ";

            String carenciaFloat =
                " (CASE FIN.RECDESP WHEN 1 THEN nullValue(${user.name}.SOMA_DIA_UTIL(VGFFIN.DTVENC, ${CARENCIA}, FIN.CODEMP), VGFFIN.DTVENC) ELSE VGFFIN.DTVENC END) ";

            String replaceDtVencIni = "${CARENCIA} VGFFIN.DTVENC >= onlydate(:DTVENCINICIAL)";
            String replaceDtVencFim = "${CARENCIA} VGFFIN.DTVENC <= onlydate(:DTVENCFINAL)";

            String caseConsDiasUteis =
                " CASE nullValue(TIT.CONSDIASUTEIS, 'N') WHEN 'S' THEN " + carenciaFloat + " ELSE " + carencia +
                " END ";

            // As in consultarAreceber, these must run before the ${CARENCIA} replacement that
            // follows.
            StringUtils.replaceString(replaceDtVencIni, caseConsDiasUteis + " >= onlydate(:DTVENCINICIAL) ", sql,
                true);

            StringUtils.replaceString(replaceDtVencFim, caseConsDiasUteis + " <= onlydate(:DTVENCFINAL) ", sql, true);

            // Substitui carencia
            StringUtils.replaceString("${CARENCIA}", (param.carencia) ? " nullValue(TIT.CARENCIA, 0) " : "0", sql,
                true);

            nativeSql.setNamedParameter("DTVENCINICIAL", param.dtInicial);
            nativeSql.setNamedParameter("DTVENCFINAL", param.dtFinal);
            nativeSql.setNamedParameter("DHBAIXA", param.now);

            executeQueryToContext(nativeSql, ctx, DATASET_PROVISAO_RECEITAS, param, compiledCriteria);

            appendMasks(ctx);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
	 * Consulta os titulos recebidos.
	 *
	 * @param ctx
	 *            Contexto do Servico
	 */
    public void consultarRecebidos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            jdbc.setQueryTimeout(0);
            jdbc.setMaxRows(0);

            Map<String, Object> criterios = getCriterios(ctx);

            Parameters param = (Parameters) criterios.get("PARAM");
            EntityDAO.CompiledCriteria compiledCriteria =
                (EntityDAO.CompiledCriteria) criterios.get("COMPILED_CRITERIA");

            boolean usaVGFFINRAT =
                MGECoreParameter.getParameterAsBoolean("br.com.meldaria.agenda.fin.usa.vgffinrat");

            NativeSql nativeSql = new NativeSql(jdbc);

            // The file is chosen as in consultarAreceber, from the rateio preference and the
            // VGFFINRAT parameter.
            if (param.rateio && !usaVGFFINRAT) { // Sem parametro nao busca dados do VGFFINRAT
                nativeSql.loadSql(this.getClass(), RESOURCE_PATH + "queRecebidosFINRAT.sql");
            } else {
                nativeSql.loadSql(this.getClass(), RESOURCE_PATH + "queRecebidos.sql");
            }

            addCamposAdicionais(nativeSql);

            StringBuffer sql = nativeSql.getSqlBuf();

            // DHBAIXA is bound only when the clause that uses it is injected into the SQL.
            if (param.baixaFutura) {
                StringUtils.replaceString("${BAIXA FUTURA}", "AND VGFFIN.DHBAIXA <= :DHBAIXA", sql, false);
                nativeSql.setNamedParameter("DHBAIXA", param.now);
            } else {
                StringUtils.replaceString("${BAIXA FUTURA}", "", sql, false);
            }

            nativeSql.setNamedParameter("DTVENCINICIAL", param.dtInicial);
            nativeSql.setNamedParameter("DTVENCFINAL", param.dtFinal);

            // For received titles the carência CASE wraps DHBAIXA instead of DTVENC, so the period
            // tests the shifted settlement date. Example: carencia on, RECDESP 1, CONSDIASUTEIS
            // 'N', DHBAIXA 10/03 and TIT.CARENCIA 2 are tested as 12/03.
            String carencia =
                " (CASE FIN.RECDESP WHEN 1 THEN (VGFFIN.DHBAIXA + ${CARENCIA}) ELSE VGFFIN.DHBAIXA END) ";

            String carenciaFloat =
                " (CASE FIN.RECDESP WHEN 1 THEN nullValue(${user.name}.SOMA_DIA_UTIL(VGFFIN.DHBAIXA, ${CARENCIA}, FIN.CODEMP), VGFFIN.DHBAIXA) ELSE VGFFIN.DHBAIXA END) ";

            String replaceDtVencIni = "${CARENCIA} VGFFIN.DHBAIXA >= onlydate(:DTVENCINICIAL)";
            String replaceDtVencFim = "${CARENCIA} VGFFIN.DHBAIXA <= onlydate(:DTVENCFINAL)";

            String caseConsDiasUteis =
                " CASE nullValue(TIT.CONSDIASUTEIS, 'N') WHEN 'S' THEN " + carenciaFloat + " ELSE " + carencia +
                " END ";

            // As in consultarAreceber, these must precede the ${CARENCIA} replacement below.
            StringUtils.replaceString(replaceDtVencIni, caseConsDiasUteis + " >= onlydate(:DTVENCINICIAL) ", sql,
                true);

            StringUtils.replaceString(replaceDtVencFim, caseConsDiasUteis + " <= onlydate(:DTVENCFINAL) ", sql, true);

            if (param.rateio && usaVGFFINRAT) {
                StringUtils.replaceString("VGFFIN VGFFIN", "VGFFINRAT VGFFIN", sql, false);
            }

            String whereAntecipacao =
                " NOT EXISTS(SELECT 1 FROM TGFANB ANB " + "WHERE ANB.STATUSANT IN('A', 'B') " +
                "AND ANB.NUFINTITORI = VGFFIN.NUFIN) AND ";

            StringUtils.replaceString("/*${ANTECIPACAO}*/", (param.antecipacao) ? whereAntecipacao : " ", sql, true);

            // Substitui carencia
            StringUtils.replaceString("${CARENCIA}", (param.carencia) ? " nullValue(TIT.CARENCIA, 0) " : "0", sql,
                true);

            StringUtils.replaceString("${SIM}", (param.real) ? "'N'" : "'S'", sql, false);
            StringUtils.replaceString("${NAO}", (param.provisao && !param.provisaoSeparado) ? "'S'" : "'N'", sql,
                false);

            executeQueryToContext(nativeSql, ctx, DATASET_RECEBIDOS, param, compiledCriteria);

            appendMasks(ctx);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }


    /**
     * Builds one access-rule filter per dimension for the given user, seven in all, each bound to
     * a VGFFIN column. A filter with a null where adds nothing. Every other filter is appended as
     * " AND (...)" with its parameters added right after, so each clause and its parameters stay
     * in the same order.
     */
    private static void acrescentaRegrasCentralCertificacao(BigDecimal codUsu, NativeSql nativeSql)
			throws Exception {
		Collection<CentralCertificacaoUtils.FiltroCentral> filtrosCentral = new ArrayList<CentralCertificacaoUtils.FiltroCentral>();
		filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu,
				"EMPRESA", "VGFFIN", "CODEMP"));
		filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu,
				"CENTRO DE RESULTADO", "VGFFIN", "CODCENCUS"));
		filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu,
				"NATUREZA", "VGFFIN", "CODNAT"));
		filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu,
				"PROJETO", "VGFFIN", "CODPROJ"));
		filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu,
				"CONTA BANCÁRIA", "VGFFIN", "CODCTABCOINT"));
		filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu,
				"PARCEIRO", "VGFFIN", "CODPARC"));
		filtrosCentral.add(CentralCertificacaoUtils.buildRegraCentral(codUsu,
				"TOP", "VGFFIN", "CODTIPOPER"));

		for (CentralCertificacaoUtils.FiltroCentral filtroCentral : filtrosCentral) {
			if (filtroCentral.getWhere() != null) {
				nativeSql.getSqlBuf().append(" AND (")
						.append(filtroCentral.getWhere()).append(')');
				nativeSql.addParameter(filtroCentral.getParametros());
			}
		}
	}
    /**
	 * Adiciona no contexto as mascaras de centro de resultado e natureza.
	 */
    @SuppressWarnings("unchecked")
	private void appendMasks(ServiceContext ctx) {
        // Each mask array from MGEUtils is written in dotted form by formatMask. Any Exception
        // here is printed and dropped, so a failed mask lookup does not fail a response that
        // already holds the dataset.
        try {
            Element mask = new Element("mascaras");

            Element cr = new Element("centroResultado");
            int[] maskArray = MGEUtils.getMascaraPorParametro("mge.mascara.centroresultado");
            cr.addContent(formatMask(maskArray));

            mask.addContent(cr);

            Element nat = new Element("natureza");
            maskArray = MGEUtils.getMascaraPorParametro("mge.mascara.natureza");
            nat.addContent(formatMask(maskArray));

            mask.addContent(nat);

            ctx.getBodyElement().addContent(mask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the rows into one element named rootName: each non-null column becomes a child of a
     * row element, and rootName picks which values feed total, totalLiq, the late and early
     * settlement sums and the per-date series. The four total elements are added first and filled
     * at the end. valuesPerDate and its running sum follow the rows unless somenteTotais is set.
     */
    @SuppressWarnings("unchecked")
    private Element buildElement(RowSet rowSet, String rootName, Parameters params) throws Exception {
        // TreeMap keeps the dates ascending, so the running sum below accumulates in date order.
        // Keys compare by full timestamp, so two settlements on the same day at different times
        // make two entries printed with the same date.
        Map<Timestamp, BigDecimal> valuesPerDate = new TreeMap<Timestamp, BigDecimal>();

        Map<Timestamp, BigDecimal> accumulateValuesPerDate = new HashMap<Timestamp, BigDecimal>();

        BigDecimal total = BigDecimalUtil.valueOf(0L);
        BigDecimal totalLiq = BigDecimalUtil.valueOf(0L);
        BigDecimal baixasAtrasadas = BigDecimalUtil.valueOf(0L);
        BigDecimal baixasAntecipadas = BigDecimalUtil.valueOf(0L);

        Element result = new Element(rootName);

        Element totalElement = new Element("total");
        Element totalLiqElement = new Element("totalLiq");
        Element baixasAtrasadasElement = new Element("baixasAtrasadas");
        Element baixasAntecipadasElement = new Element("baixasAntecipadas");

        result.addContent(totalElement);
        result.addContent(totalLiqElement);
        result.addContent(baixasAtrasadasElement);
        result.addContent(baixasAntecipadasElement);

        // One pattern serves every Timestamp column and series date, so any time of day is dropped
        // from the output.
        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

        Collection colMd = rowSet.getColumnsMetadata();

        int rowsCount = 0;

        Iterator<RowSet.Row> ite = rowSet.iterator();

        while (ite.hasNext()) {
            RowSet.Row row = ite.next();

            // Zero defaults let a row that lacks one of these columns still add to the sums
            // without failing.
            BigDecimal vlrDesdob = BigDecimal.ZERO;
            BigDecimal vlrLiquido = BigDecimal.ZERO;
            BigDecimal vlrBaixa = BigDecimal.ZERO;

            Timestamp dtVenc = null;
            Timestamp dhBaixa = null;

            Element line = new Element("row");

            Iterator<RowSet.ColumnMetadata> iteCol = colMd.iterator();

            while (iteCol.hasNext()) {
                RowSet.ColumnMetadata cm = iteCol.next();

                int columnIndex = cm.getIndex();

                String columnName = cm.getName();

                Object value = row.getObject(columnIndex);

                if (value != null) {
                    if (value instanceof Timestamp) {
                        XMLUtils.addContentElement(line, columnName, dtFormat.format(value));
                    } else {
                        if ("HISTORICO".equals(columnName)) {
                            // Strips characters in the Unicode \p{C} category (control, format and
                            // similar) from the HISTORICO text before it goes into the XML.
                            value = value.toString().replaceAll("\\p{C}", "");
                        }
                        if ("VLRDESDOB".equals(columnName) || "VLRLIQUIDO".equals(columnName)
                            || "VLRBAIXA".equals(columnName)) {
                            // Money columns are normalised to BigDecimal through double, so the
                            // casts below hold whatever Number type the driver returns. Example:
                            // 1250.5 becomes BigDecimal 1250.5.
                            value = BigDecimal.valueOf(((Number)value).doubleValue());
                        }
                        XMLUtils.addContentElement(line, columnName, value);
                    }

                    // Keeps the values that drive the totals; these casts rely on the conversion
                    // above and on date columns arriving as Timestamp.
                    if ("VLRDESDOB".equals(columnName)) {
                        vlrDesdob = (BigDecimal) value;
                    } else if ("VLRLIQUIDO".equals(columnName)) {
                        vlrLiquido = (BigDecimal) value;
                    }
                    // Verifica Data de Vencimento
                    else if ("DTVENC".equals(columnName)) {
                        dtVenc = (Timestamp) value;
                    }
                    // Verifica Data da Baixa
                    else if ("DHBAIXA".equals(columnName)) {
                        dhBaixa = (Timestamp) value;
                    } else if ("VLRBAIXA".equals(columnName)) {
                        vlrBaixa = (BigDecimal) value;
                    }
                }
            }

            // A row without a due date is neither output, counted nor totalled.
            if (dtVenc == null) {
                continue;
            }

            if (!params.somenteTotais) {
                if (params.todosTitulos) {
                    result.addContent(line);
                } else if (rowsCount < MAX_ROWS_TO_RESPONSE) {
                    result.addContent(line);
                }
            }

            // Open payables and receivables add VLRDESDOB to total and VLRLIQUIDO to totalLiq.
            // Their series groups by DTVENC, using the net or gross value as aPagarLiq or
            // aReceberLiq says. With somenteTotais, continue skips both the series and the row
            // count.
            if (DATASET_A_PAGAR.equals(rootName)) {
                total = total.add(vlrDesdob);
                totalLiq = totalLiq.add(vlrLiquido);
                if (params.somenteTotais) {
                    continue;
                }

                if (params.aPagarLiq) {
                    valuesPerDate.put(dtVenc, (valuesPerDate.get(dtVenc) == null) ? vlrLiquido
                                          : ((BigDecimal) valuesPerDate.get(dtVenc)).add(vlrLiquido));
                } else {
                    valuesPerDate.put(dtVenc, (valuesPerDate.get(dtVenc) == null) ? vlrDesdob
                                          : ((BigDecimal) valuesPerDate.get(dtVenc)).add(vlrDesdob));
                }
            } else if (DATASET_A_RECEBER.equals(rootName)) {

                total = total.add(vlrDesdob);
                totalLiq = totalLiq.add(vlrLiquido);
                if (params.somenteTotais) {
                    continue;
                }

                if (params.aReceberLiq) {
                    valuesPerDate.put(dtVenc, (valuesPerDate.get(dtVenc) == null) ? vlrLiquido
                                          : ((BigDecimal) valuesPerDate.get(dtVenc)).add(vlrLiquido));
                } else {
                    valuesPerDate.put(dtVenc, (valuesPerDate.get(dtVenc) == null) ? vlrDesdob
                                          : ((BigDecimal) valuesPerDate.get(dtVenc)).add(vlrDesdob));
                }
            } else if (DATASET_RECEBIDOS.equals(rootName)) {

                // In the settled datasets a row with no DHBAIXA contributes nothing further and is
                // not counted.
                if (dhBaixa == null) {
                    continue;
                }

                total = total.add(vlrBaixa);

                // Only the dates are compared: a due date before the settlement counts as late, a
                // due date after it as early, and the same day as neither. Example: DTVENC 10/03
                // with DHBAIXA 12/03 adds VLRBAIXA to baixasAtrasadas.
                if (TimeUtils.compareOnlyDates(dtVenc, dhBaixa) < 0) {
                    baixasAtrasadas = baixasAtrasadas.add(vlrBaixa);
                } else if (TimeUtils.compareOnlyDates(dtVenc, dhBaixa) > 0) {
                    baixasAntecipadas = baixasAntecipadas.add(vlrBaixa);
                }

                if (params.somenteTotais) {
                    continue;
                }

                // The settled series groups by DHBAIXA, not by the due date.
                valuesPerDate.put(dhBaixa,
                    (valuesPerDate.get(dhBaixa) == null) ? vlrBaixa : valuesPerDate.get(dhBaixa).add(vlrBaixa));
            } else if (DATASET_PAGOS.equals(rootName)) {
                if (dhBaixa == null) {
                    continue;
                }

                total = total.add(vlrBaixa);

                if (TimeUtils.compareOnlyDates(dtVenc, dhBaixa) < 0) {
                    baixasAtrasadas = baixasAtrasadas.add(vlrBaixa);
                } else if (TimeUtils.compareOnlyDates(dtVenc, dhBaixa) > 0) {
                    baixasAntecipadas = baixasAntecipadas.add(vlrBaixa);
                }

                if (params.somenteTotais) {
                    continue;
                }

                valuesPerDate.put(dhBaixa,
                    (valuesPerDate.get(dhBaixa) == null) ? vlrBaixa : valuesPerDate.get(dhBaixa).add(vlrBaixa));
            } else if (DATASET_PROVISAO_DESPESAS.equals(rootName) || DATASET_PROVISAO_RECEITAS.equals(rootName)) {
                // Provisions only add VLRDESDOB to total and feed no series, so valuesPerDate
                // stays empty for them.
                total = total.add(vlrDesdob);
            }

            // Counts the rows that reach this point; the count drives both the 50-row cap above
            // and the temMaisTitulos flag.
            rowsCount++;
        }

        if (!params.somenteTotais) {
            // The flag is set once the count reaches 50. Example: 120 qualifying rows give 50 row
            // elements and temMaisTitulos="true".
            if ((!(params.todosTitulos)) && rowsCount >= MAX_ROWS_TO_RESPONSE) {
                result.setAttribute("temMaisTitulos", "true");
            }
        }

        totalElement.setText(total.toString());

        totalLiqElement.setText(totalLiq.toString());
        baixasAntecipadasElement.setText(baixasAntecipadas.toString());
        baixasAtrasadasElement.setText(baixasAtrasadas.toString());

        if (!params.somenteTotais) {
            Element valuesPerDateElement = new Element("valuesPerDate");
            Element accumulateValuesPerDateElement = new Element("accumulateValuesPerDate");

            result.addContent(valuesPerDateElement);
            result.addContent(accumulateValuesPerDateElement);

            // Running sum over ascending dates. Example: 05/03 → 300 and 07/03 → 50 give values
            // 300 and 50, with accumulated values 300 and 350.
            BigDecimal accumulated = BigDecimalUtil.ZERO_VALUE;

            Iterator ite1 = valuesPerDate.entrySet().iterator();
            while (ite1.hasNext()) {
                Map.Entry entry = (Map.Entry) ite1.next();

                Timestamp date = (Timestamp) entry.getKey();
                BigDecimal value = (BigDecimal) entry.getValue();

                accumulated = accumulated.add(value);

                accumulateValuesPerDate.put(date, accumulated);

                Element valuesPerDateRow = new Element("row");

                valuesPerDateRow.addContent(new Element("date").addContent(dtFormat.format(date)));
                // Values are rounded to two decimals only for display; accumulated keeps adding
                // the unrounded values.
                valuesPerDateRow.addContent(new Element("value").addContent(BigDecimalUtil.getRounded(value, 2)
                                                                                              .toString()));

                valuesPerDateElement.addContent(valuesPerDateRow);

                Element accumulateValuesPerDateRow = new Element("row");
                accumulateValuesPerDateRow.addContent(new Element("date").addContent(dtFormat.format(date)));
                accumulateValuesPerDateRow.addContent(new Element("value").addContent(BigDecimalUtil.getRounded(
                                                                                                               accumulated,
                                                                                                               2).toString()));
                accumulateValuesPerDateElement.addContent(accumulateValuesPerDateRow);
            }
        }

        return result;
    }


    /**
     * Completes the SQL and runs it. It splices the compiled filter's FROM part in before the
     * first WHERE, appends its condition and parameters, then the access rules, and appends ORDER
     * BY last so that no AND lands after it. The rows go through buildElement, and the result is
     * added to the response body.
     */
    private void executeQueryToContext(NativeSql nativeSql, ServiceContext ctx, String tagName, Parameters param, EntityDAO.CompiledCriteria compiledCriteria)
        throws Exception {
        StringBuffer sql = nativeSql.getSqlBuf();
        if (compiledCriteria != null) {
            String fromExp = StringUtils.getEmptyAsNull(compiledCriteria.getFrom());
            if (fromExp != null) {
                // The SQL must contain WHERE: otherwise indexOf returns -1 and insert throws. The
                // FROM text is placed just before the first occurrence.
                sql.insert(sql.indexOf("WHERE"), fromExp + " ");
            }
            String criteriaExp = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
            if (criteriaExp != null) {
                sql.append(" AND (").append(criteriaExp).append(')');
                // Renames any ViewTGFFIN. prefix in the whole SQL to VGFFIN., the alias the loaded
                // queries use.
                StringUtils.replaceString("ViewTGFFIN.", "VGFFIN.", sql, true);
            }
            // Parameters are added in the order of their clauses: the filter's first, then the
            // access rules'.
            for (Iterator ite = compiledCriteria.getParams().iterator(); ite.hasNext();) {
                nativeSql.addParameter(ite.next());
            }
        }
        
        BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
        acrescentaRegrasCentralCertificacao(codUsu, nativeSql);

        
        // Ordenacao
        if (param.campoOrderBy != null) {
            // Direcao aceita somente ASC ou DESC
            String direcao = "DESC".equalsIgnoreCase(param.tipoOrdenacao == null ? null : param.tipoOrdenacao.trim()) ? "DESC" : "ASC";
            // The direction is DESC only for a "DESC" that matches after trimming and ignoring
            // case; anything else, null included, gives ASC. Example: " desc " yields DESC.
            sql.append(" ORDER BY " + camposQueryAgenda.get(param.campoOrderBy) + " " + direcao);
        }


        RowSet rowSet = RowSet.buildFromResultSet(nativeSql.executeQuery(), true);


        Element element = buildElement(rowSet, tagName, param);

        ctx.getBodyElement().addContent(element);
    }

    /**
     * Joins the mask numbers with dots. Example: {2, 3, 4} gives "2.3.4"; a one-element array
     * gives just that number, and an empty one gives an empty string.
     */
    private String formatMask(int[] mask) {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < mask.length; i++) {
            buff.append(mask[i]);
            if (i < mask.length - 1) {
                buff.append(".");
            }
        }
        return buff.toString();
    }

    /**
	 * Retorna os parametros da tela
	 *
	 * @param ctx
	 *            Contexto do Servico
	 */
    @SuppressWarnings("unchecked")
	private Map<String, Object> getCriterios(ServiceContext ctx) throws Exception {
        Map<String, Object> criterios = new HashMap<String, Object>();

        Parameters param = new Parameters();
        criterios.put("PARAM", param);

        Element root = ctx.getRequestBody().getChild("parametros");

        param.somenteTotais = "true".equalsIgnoreCase(root.getAttributeValue("somenteTotais"));
        param.aPagarLiq = "true".equalsIgnoreCase(root.getAttributeValue("aPagarLiq"));
        param.aReceberLiq = "true".equalsIgnoreCase(root.getAttributeValue("aReceberLiq"));


        Element periodo = root.getChild("periodo");

        // The period bounds come straight from the request. now is the end of the current day and
        // is the value bound to DHBAIXA.
        param.dtInicial = TimeUtils.toTimestamp(periodo.getAttributeValue("dtinicial"));
        param.dtFinal = TimeUtils.toTimestamp(periodo.getAttributeValue("dtfinal"));
        param.now = new Timestamp(TimeUtils.getDayEnd(System.currentTimeMillis()));

        // Tipos de titulos
        Element criteriosElem = root.getChild("criterios");
        param.todosTitulos = ("true".equalsIgnoreCase(criteriosElem.getAttributeValue("todosTitulos")));
        param.receitas = criteriosElem.getAttributeValue("receitas").equalsIgnoreCase("true");
        param.despesas = criteriosElem.getAttributeValue("despesas").equalsIgnoreCase("true");
        param.real = criteriosElem.getAttributeValue("real").equalsIgnoreCase("true");
        param.provisao = criteriosElem.getAttributeValue("provisao").equalsIgnoreCase("true");
        param.pendentes = criteriosElem.getAttributeValue("pendentes").equalsIgnoreCase("true");
        param.baixados = criteriosElem.getAttributeValue("baixados").equalsIgnoreCase("true");


        param.campoOrderBy = XMLUtils.getAttributeAsString(criteriosElem, "campoOrderBy");
        param.tipoOrdenacao = XMLUtils.getAttributeAsString(criteriosElem, "tipoOrdernacao");

        // A preference flag is true only for the value "S". When a key exists in both configs, the
        // FRMAGENDAFIN value wins; see readPreferences.
        Map pref = readPreferences(ctx);
        param.provisaoSeparado = "S".equals(pref.get("chkExibeProvisao"));

        param.carencia = "S".equals(pref.get("chkCarencia"));
        param.baixaFutura = "S".equals(pref.get("BxaFutAberta"));
        param.rateio = "S".equals(pref.get("Rateio"));
        param.antecipacao = "S".equals(pref.get("Antecipacao"));
        // Filtro
        Element filterElement = root.getChild("filtro");
        // Without a filtro element no COMPILED_CRITERIA entry is stored, and executeQueryToContext
        // skips all filter handling.
        if (filterElement != null) {
            Element expressionElement = filterElement.getChild("expression");

            EntityDAO.CompiledCriteria compiledCriteria;
            Criteria criteria = new Criteria();

            Collection filterExpParams = ParameterUtils.processParameters(filterElement.getChild("parameters"));

            if (expressionElement != null) {
                String filterExp = expressionElement.getText();
                // Wraps the client expression in parentheses so that it joins the criteria as a
                // single AND term.
                criteria.addTokenAnd(new StringBuffer().append('(').append(filterExp).append(')').toString(),
                    filterExpParams);
            }
            // These aliases let the compiled filter name joined tables by the same short aliases
            // the ORDER BY map uses (PAR, NAT, TIT, CUS, EMP, BCO).
            Map<String, String> manualAlias = new HashMap<String, String>();
            manualAlias.put("Parceiro", "PAR");
            manualAlias.put("Natureza", "NAT");
            manualAlias.put("TipoTitulo", "TIT");
            manualAlias.put("CentroResultado", "CUS");
            manualAlias.put("Empresa", "EMP");
            manualAlias.put("Banco", "BCO");

            // Compiled against the ViewFinanceiro DAO; the same parameter collection passed to
            // addTokenAnd is given here as an array.
            compiledCriteria = EntityFacadeFactory.getDWFFacade().getDAOInstance("ViewFinanceiro").buildCompiledCriteria(criteria.toString(), manualAlias, filterExpParams.toArray());

            criterios.put("COMPILED_CRITERIA", compiledCriteria);
        }
        return criterios;
    }


    /**
	 * Parametros da tela.
	 */
    private class Parameters {
        public boolean antecipacao;

        /**
         * Period bounds parsed from periodo, bound as DTVENCINICIAL and DTVENCFINAL in every
         * query.
         */
        public Timestamp dtFinal;

        public Timestamp dtInicial;

        /**
         * End of the current day, bound as DHBAIXA.
         */
        public Timestamp now;

        // Ordenacao
        public String campoOrderBy;

        /**
         * Sort direction for campoOrderBy; anything other than DESC sorts ascending.
         */
        public String tipoOrdenacao;

        public boolean baixaFutura;

        public boolean baixados;

        public boolean carencia;

        public boolean despesas;

        public boolean pendentes;

        public boolean provisao;

        /**
         * When set, ${NAO} becomes 'N' even when provisao is true.
         */
        public boolean provisaoSeparado;

        public boolean rateio;

        public boolean real;

        public boolean receitas;

        // Somente exibir os totais dos titulos (sem datasets)
        public boolean somenteTotais;

        /**
         * Lifts the 50-row cap in buildElement.
         */
        public boolean todosTitulos;

        /**
         * Makes the aPagar series use VLRLIQUIDO instead of VLRDESDOB; aReceberLiq does the same
         * for aReceber.
         */
        public boolean aPagarLiq;

        public boolean aReceberLiq;
    }

    /**
	 * Retorna as configuracoes salvas das configuracoes de exibicao.
	 *
	 * @param ctx
	 *            Contexto do Servico
	 */
    @SuppressWarnings("unchecked")
	private Map readPreferences(ServiceContext ctx) throws Exception {
        // Merges the two per-user configs into the FRMAGENFINPR map; putAll lets FRMAGENDAFIN
        // values replace those with equal keys.
        BigDecimal user = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
        Map pref = MGEUserConfigUtil.read("FRMAGENFINPR", user);
        Map opt = MGEUserConfigUtil.read("FRMAGENDAFIN", user);

        pref.putAll(opt);

        return pref;
    }

    /**
     * Marks the container transaction rollback-only through the stored SessionContext, then
     * rethrows e through MGEModelException.throwMe.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

}
