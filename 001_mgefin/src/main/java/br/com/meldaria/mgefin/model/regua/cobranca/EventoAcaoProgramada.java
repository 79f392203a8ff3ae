/*
 * Runs a programmed collection-rule action over the event's titles, either through a custom Java
 * class loaded from a module or through a database procedure. executaTarefaRegua walks the
 * packages from getPkgTitulos, and executeInternal dispatches on tipoAcao. Results per title and a
 * general message go into the shared ResumoExecReguaCobranca. Unless transacaoManual is set, each
 * package runs inside execWithTX, which also saves every title after the action; with it set, this
 * class saves nothing.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.extensions.reguacobranca.AcaoReguaCobranca;
import br.com.meldaria.extensions.reguacobranca.ContextoRegua;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.modelcore.actionbutton.ServerSideAction;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EventoAcaoProgramada extends EventoCobranca {
    private TipoAcaoProgramada tipoAcao;
    private BigDecimal codModulo;
    private String className;
    private String procName;
    /**
     * True runs the action with no wrapping transaction and no save; false wraps each package and
     * saves each Registro afterwards.
     */
    private boolean transacaoManual;

    @Override
    public void executaTarefaRegua(final ResumoExecReguaCobranca resumo, final EntityFacade dwfFacade) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            // getChaveAgrupamento returns one constant key here, so all titles are expected in a
            // single package.
            Map<String, Collection<FinanceiroCobranca>> pacotes = getPkgTitulos();
            for (String codGrupo : pacotes.keySet()) {
                // The copy into a Registro collection compiles because FinanceiroCobranca is a
                // Registro; the action APIs take Registro.
                final Collection<Registro> titulos = new ArrayList<>();
                titulos.addAll(pacotes.get(codGrupo));
                if (transacaoManual) {
                    executeInternal(dwfFacade, titulos, resumo);
                } else {

                    // Saves run only after executeInternal returns without throwing, inside the
                    // same execWithTX block.
                    JapeSession.getCurrentSession().getTopMostHandle().execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            executeInternal(dwfFacade, titulos, resumo);
                            for (Registro r : titulos) {
                                r.save();
                            }
                        }
                    });
                }
            }
            // Reached only if every package finished without throwing.
            resumo.setSucessoPorPadrao(true);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Uses its own connection from the global DWF facade, not one from the dwfFacade argument, and
     * closes it in finally after the chosen action.
     */
    private void executeInternal(EntityFacade dwfFacade, Collection<Registro> titulos, final ResumoExecReguaCobranca resumo) throws Exception {
        JdbcWrapper jdbc = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                switch (tipoAcao) {
                    case JAVA: {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("CODREGUA", getCodRegua());
                        params.put("CODEVENTO", getCodEvento());
                        // The execution day is wrapped in a BigDecimal, so getParam("DIAEXECUCAO")
                        // returns a BigDecimal.
                        params.put("DIAEXECUCAO", new BigDecimal(getDiaExecucao()));
                        executeJava(dwfFacade, jdbc, titulos, params, resumo);

                        break;
                    }

                    case BANCODADOS: {
                        executeProc(jdbc, titulos, resumo);
                        break;
                    }
                    default:
                        // Reached for any enum constant without a case; the error is registered
                        // under FIN_E00491 before being thrown.
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00491", new IllegalStateException(i18n("erroacaonaoimplementada", tipoAcao.name()) + "."));
                }

            } catch (Exception e) {
                throw e;
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }

    }

    /**
     * Each title's NUFIN (type I) and VLRLIQUIDO (type F) is sent as an indexed execution
     * parameter 1..n. Then the execution id, rule, event, day and title count follow as positional
     * inputs. The callback reads the __RESUMO__ rows for this execution id and maps them back to
     * titles by position.
     */
    private void executeProc(final JdbcWrapper jdbc, Collection<Registro> titulos, final ResumoExecReguaCobranca resumo) throws Exception {

        jdbc.openSession();
        ProcedureCaller caller = new ProcedureCaller(procName);
        // Starts at 1 to match the SEQUENCIA values of title rows; 0 is reserved for the general
        // message.
        int i = 1;
        for (Registro t : titulos) {

            caller.addDBInputParameter("I", i, "NUFIN", (BigDecimal) t.getCampo("NUFIN"));
            caller.addDBInputParameter("F", i, "VLRLIQUIDO", (BigDecimal) t.getCampo("VLRLIQUIDO"));
            i++;
        }

        // The same id keys the input parameters and the EXECPARAMS lookup in the callback.
        final String executionId = caller.getExecutionID();

        caller.addInputParameter(executionId);
        caller.addInputParameter(getCodRegua());
        caller.addInputParameter(getCodEvento());
        caller.addInputParameter(getDiaExecucao());
        caller.addInputParameter(new BigDecimal(titulos.size()));
        // Snapshot in iteration order, so SEQUENCIA n maps back to the title that was given index
        // n.
        final Object[] titArray = titulos.toArray();
        caller.execute(jdbc.getConnection(), new Runnable() {
            @Override
            public void run() {
                PreparedStatement pstm = null;
                ResultSet rs = null;
                try {
                    pstm = jdbc.getConnection().prepareStatement("SELECT SEQUENCIA, TEXTO FROM EXECPARAMS WHERE NOME = '__RESUMO__' AND IDSESSAO = ?");
                    pstm.setString(1, executionId);
                    rs = pstm.executeQuery();

                    // sequencia 0 traz a mensagem geral; as demais, o resultado de cada titulo
                    while (rs.next()) {
                        int sequencia = rs.getInt("SEQUENCIA");
                        // Rows outside 0..title count are skipped; with 3 titles, SEQUENCIA 4 or
                        // -1 is ignored.
                        if ((sequencia >= 0) && (sequencia <= titArray.length)) {
                            // Empty text becomes null; a title row with null text records nothing
                            // for that title.
                            String strResumo = StringUtils.getEmptyAsNull(rs.getString("TEXTO"));
                            if (sequencia == 0) {
                                resumo.setMensagem(strResumo);
                            } else if (strResumo != null) {
                                JsonObject result = JsonUtils.convertStringToJsonObject(strResumo);
                                boolean sucesso = JsonUtils.getBoolean(result, "sucesso");
                                // The mensagem field is Base64 text, decoded to bytes and then
                                // read with the platform default charset.
                                String mensagem = new String(Base64Impl.decode(StringUtils.getNullAsEmpty(JsonUtils.getString(result, "mensagem"))));

                                // SEQUENCIA is 1-based, so row 1 maps to titArray[0].
                                Registro t = (Registro) titArray[(sequencia - 1)];
                                if (sucesso) {
                                    resumo.addSucesso((BigDecimal) t.getCampo("NUFIN"), mensagem);
                                } else {
                                    resumo.addFalha((BigDecimal) t.getCampo("NUFIN"), mensagem);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // run cannot throw checked exceptions, so any failure is wrapped in an
                    // IllegalStateException registered under FIN_E00401.
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00401", new IllegalStateException(e));
                } finally {
                    // Close errors are swallowed so they cannot replace a result or an earlier
                    // exception.
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (pstm != null) {
                            pstm.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Loads className from module codModulo, creates it with its no-arg constructor and casts it
     * to AcaoReguaCobranca; a class that does not implement it fails with ClassCastException. The
     * action reaches titles, params and the summary only through ImplementacaoContexto.
     */
    private void executeJava(EntityFacade dwfFacade, JdbcWrapper jdbc, Collection<Registro> titulos, Map<String, Object> params, ResumoExecReguaCobranca resumo) throws Exception {
        AcaoReguaCobranca evento = (AcaoReguaCobranca) CustomModuleLoader.getClass(dwfFacade, codModulo, className).newInstance();
        ContextoRegua ctx = new ImplementacaoContexto(jdbc, titulos, params, resumo);
        evento.execute(ctx);
    }

    public TipoAcaoProgramada getTipoAcao() {
        return tipoAcao;
    }

    public void setTipoAcao(TipoAcaoProgramada tipoAcao) {
        this.tipoAcao = tipoAcao;
    }

    /**
     * A constant key places every title in one package.
     */
    @Override
    public String getChaveAgrupamento(FinanceiroCobranca fin) {
        return "__GRUPO_UNICO__";
    }

    public void setModuloJava(BigDecimal codModulo) {
        this.codModulo = codModulo;
    }

    public void setClassName(String name) {
        className = name;
    }

    public void setProcName(String name) {
        procName = name;
    }

    public void setTransacaoManual(boolean transacaoManual) {
        this.transacaoManual = transacaoManual;
    }

    /**
     * Maps stored codes to action kinds: "0" is JAVA and "1" is BANCODADOS.
     */
    public static enum TipoAcaoProgramada {
        JAVA("0"),
        BANCODADOS("1");

        String tipo;

        private TipoAcaoProgramada(String t) {
            tipo = t;
        }

        public final String getTipo() {
            return tipo;
        }

        /**
         * Returns null for null or unmatched codes, e.g. "2".
         */
        public static TipoAcaoProgramada fromString(String s) {
            if (s != null) {
                for (TipoAcaoProgramada t : TipoAcaoProgramada.values()) {
                    if (t.tipo.equals(s)) {
                        return t;
                    }
                }
            }
            return null;
        }
    }

    /**
     * The context given to custom Java actions. It exposes the executeInternal connection for
     * queries, the event params and system parameters. It also offers a read-only view of the
     * titles and logging into the shared summary.
     */
    private static class ImplementacaoContexto implements ContextoRegua {
        private Collection<Registro> titulos;
        private JdbcWrapper jdbc;
        private Map<String, Object> params;
        private ResumoExecReguaCobranca resumo;

        public ImplementacaoContexto(JdbcWrapper jdbc, Collection<Registro> titulos, Map<String, Object> params, ResumoExecReguaCobranca resumo) {
            this.titulos = titulos;
            this.jdbc = jdbc;
            this.params = params;
            this.resumo = resumo;
        }

        @Override
        public QueryExecutor getQuery() {
            EasySQL query = new EasySQL(jdbc);
            query.setMaxRows(0);
            return new ServerSideAction.QueryExecutorImpl(query);
        }

        @Override
        public Object getParam(String nome) {
            return params.get(nome);
        }

        @Override
        public Object getParametroSistema(String nome) {
            Object value = null;
            try {
                value = MGECoreParameter.getParameter(nome);
            } catch (Exception e) {
                // Checked failures are wrapped and registered under FIN_E00402.
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00402", new IllegalStateException(e));
            }
            return value;
        }

        @Override
        public Collection<Registro> getTitulos() {
            // A read-only view: the action cannot add or remove titles, but it can still change
            // each Registro it gets.
            return Collections.unmodifiableCollection(titulos);
        }


        @Override
        public void logTitulo(BigDecimal nuFin, boolean sucesso, String msg) {
            if (sucesso) {
                resumo.addSucesso(nuFin, msg);
            } else {
                resumo.addFalha(nuFin, msg);
            }
        }

        @Override
        public void logExecucao(String msg) {
            // Uses the same setMensagem as the procedure path does for SEQUENCIA 0.
            resumo.setMensagem(msg);
        }
    }
}
