/*
 * Blocks or flags partners in TGFPAR for a collection rule. Titles are grouped per partner, and an
 * alert text is rendered from textoAlerta with that partner's titles. Each partner row then gets
 * BLOQUEAR set and MOTBLOQ replaced or appended. Each update runs in its own transaction, so a
 * failing partner is logged against its titles while the rest continue.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class EventoAlertaBloqueio extends EventoCobranca {

    /**
     * Written to BLOQUEAR as S or N; false still writes N.
     */
    private boolean bloquearLancamento;
    /**
     * When true, the new text is appended to the existing MOTBLOQ after a line break instead of
     * replacing it.
     */
    private boolean concatenaMensagemMotivo;
    private String textoAlerta;

    public EventoAlertaBloqueio() {
        super();
    }

    public boolean isBloquearLancamento() {
        return bloquearLancamento;
    }

    public void setBloquearLancamento(boolean bloquearLancamento) {
        this.bloquearLancamento = bloquearLancamento;
    }

    public void setConcatenaMensagemMotivo(boolean concatenaMensagemMotivo) {
        this.concatenaMensagemMotivo = concatenaMensagemMotivo;
    }

    public boolean isConcatenaMensagemMotivo() {
        return concatenaMensagemMotivo;
    }

    public String getTextoAlertaBloquio() {
        return textoAlerta;
    }

    public void setTextoAlertaBloquio(String textoAlerta) {
        this.textoAlerta = textoAlerta;
    }

    @Override
    public String getChaveAgrupamento(FinanceiroCobranca fin) {
        // Embeds the partner code, e.g. CODPARC 123 gives CODEMP:0_CODPARC:123, so there is one
        // package per partner.
        return "CODEMP:0_CODPARC:" + fin.asBigDecimal("CODPARC").toString();
    }

    @Override
    public void executaTarefaRegua(final ResumoExecReguaCobranca resumo, final EntityFacade dwfFacade) throws Exception {
        // Compiled once and reused for every partner; only the environment changes per package.
        final Map<String, String> camposLista = compileListaTitulos(textoAlerta);
        final String bloquear = bloquearLancamento ? "S" : "N";
        Map<String, Collection<FinanceiroCobranca>> finanParceiros = getPkgTitulos();
        for (String chaveGrupo : finanParceiros.keySet()) {
            BigDecimal codParc = getCodParcFromKey(chaveGrupo);
            final Collection<FinanceiroCobranca> titulos = finanParceiros.get(chaveGrupo);
            // Rendered before the try, so a rendering error here is not logged per title and ends
            // the loop over the remaining partners.
            final String mensagem = textPlainProcessor(camposLista.get("__PROCESSEDMSG"), buildEnvironmentProcessor(resumo, camposLista, titulos));
            try {
                JapeSession.getCurrentSession().getTopMostHandle().execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        NativeSql queryParceiro = null;
                        JdbcWrapper conn = null;
                        try {
                            // A new wrapper for each update, released together with the statement
                            // in finally.
                            conn = dwfFacade.getJdbcWrapper();
                            queryParceiro = new NativeSql(conn);
                            queryParceiro.appendSql(" UPDATE ");
                            queryParceiro.appendSql("    TGFPAR ");
                            queryParceiro.appendSql(" SET ");
                            queryParceiro.appendSql("    BLOQUEAR = :BLOQUEAR, ");
                            if (concatenaMensagemMotivo) {
                                // The result is the existing MOTBLOQ as varchar, then a line
                                // break, then the new message.
                                queryParceiro.appendSql("    MOTBLOQ = concatstr(concatstr(convertToVarchar(MOTBLOQ), quebraLinha()), :MOTBLOQ) ");
                            } else {
                                queryParceiro.appendSql("    MOTBLOQ = :MOTBLOQ ");
                            }
                            queryParceiro.appendSql(" WHERE ");
                            queryParceiro.appendSql("    CODPARC = :CODPARC");
                            queryParceiro.setNamedParameter("BLOQUEAR", bloquear);
                            queryParceiro.setNamedParameter("MOTBLOQ", mensagem);
                            queryParceiro.setNamedParameter("CODPARC", codParc);
                            queryParceiro.executeUpdate();

                        } finally {
                            NativeSql.releaseResources(queryParceiro);
                            JdbcWrapper.closeSession(conn);
                        }
                    }
                });
                StringBuffer buffer = new StringBuffer();

                if (bloquearLancamento) {
                    // The notice names the partner from the first title; the grouping key gives
                    // every title in the package the same partner.
                    FinanceiroCobranca fin = titulos.iterator().next();
                    buffer.append(i18n("textoBloqueado", fin.asBigDecimal("CODPARC"), fin.asString("Parceiro.NOMEPARC"))).append("\n");
                }
                buffer.append(mensagem);
                // Every title of the partner gets the same text: the blocked notice when blocking,
                // then the rendered message.
                resumo.addSucessoAll(titulos, buffer.toString());

            } catch (Exception e) {
                e.printStackTrace();
                // Failure is recorded for all of this partner's titles, and the loop moves on to
                // the next partner.
                resumo.addFalhaAll(titulos, ResumoExecReguaCobranca.formataMensagem(e, i18n("erroprocessartitulo")));
            }
        }
    }
}
