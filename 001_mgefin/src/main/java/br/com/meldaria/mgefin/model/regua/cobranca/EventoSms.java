/*
 * Sends one SMS per package of titles and records each title's outcome. executaTarefaRegua hands
 * each package from getPkgTitulos to processaPacote, which takes recipients from getDestinatarios
 * for the package's first title and renders the message template with the package's titles. Inside
 * a transaction block it then queues the SMS through FilaMsgUtil before marking the titles as
 * successful. An exception in one package is caught there and reported as a failure for all of
 * that package's titles, so later packages still run.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.email.FilaMsgUtil;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class EventoSms extends EventoCobranca {
    private BigDecimal codContaSMS;
    private boolean enviarParceiro;
    private boolean enviarContatoParceiro;
    private boolean colocarVendedorCopia;
    private String mensagem;
    /**
     * Fixed numbers added to the recipients of every package.
     */
    private Collection<String> numeros = new ArrayList<String>();

    public BigDecimal getCodContaSMS() {
        return this.codContaSMS;
    }

    public void setCodContaSMS(BigDecimal codContaSMS) {
        this.codContaSMS = codContaSMS;
    }

    public boolean isEnviarParceiro() {
        return this.enviarParceiro;
    }

    public void setEnviarParceiro(boolean enviarParceiro) {
        this.enviarParceiro = enviarParceiro;
    }

    public boolean isEnviarContatoParceiro() {
        return this.enviarContatoParceiro;
    }

    public void setEnviarContatoParceiro(boolean enviarContatoParceiro) {
        this.enviarContatoParceiro = enviarContatoParceiro;
    }

    public boolean isColocarVendedorCopia() {
        return this.colocarVendedorCopia;
    }

    public void setColocarVendedorCopia(boolean colocarVendedorCopia) {
        this.colocarVendedorCopia = colocarVendedorCopia;
    }

    public String getMensagem() {
        return this.mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public Collection<String> getNumeros() {
        return this.numeros;
    }

    public void setNumeros(Collection<String> numeros) {
        this.numeros = numeros;
    }

    /**
     * The HashSet collapses duplicates, so a partner FAX that also appears in numeros is sent
     * once; insertion order is not kept. Partner and vendor numbers are both read from a FAX
     * field.
     */
    private Collection<String> getDestinatarios(JdbcWrapper jdbc, FinanceiroCobranca finCobranca) throws Exception {
        HashSet<String> destPacote = new HashSet<String>();

        if (this.enviarParceiro) {
            destPacote.add(finCobranca.asString("Parceiro.FAX"));
        }
        // The vendor copy needs both the Vendedor object and its Parceiro; if either is missing,
        // it is skipped with no error.
        if (this.colocarVendedorCopia) {
            DynamicVO vendedorVO = (DynamicVO) finCobranca.getCampo("Vendedor");
            if (vendedorVO != null) {
                DynamicVO parceiroVendedorVO = vendedorVO.asDymamicVO("Parceiro");
                if (parceiroVendedorVO != null) {
                    destPacote.add(parceiroVendedorVO.asString("FAX"));
                }
            }
        }
        destPacote.addAll(this.numeros);
        // Every contact's celular is added, not only the first contact's.
        if (this.enviarContatoParceiro) {
            Collection<ContatoParceiro> contatos = getContatoParceiro(jdbc, finCobranca.asBigDecimal("CODPARC"));
            if (contatos != null) {
                for (ContatoParceiro contatoParceiro : contatos) {
                    destPacote.add(contatoParceiro.celular);
                }
            }
        }
        return destPacote;
    }

    @Override
    public void executaTarefaRegua(ResumoExecReguaCobranca resumo, final EntityFacade dwfFacade) throws Exception {
        Map<String, Collection<FinanceiroCobranca>> pacotes = getPkgTitulos();
        for (String chave : pacotes.keySet()) {
            BigDecimal codParc = getCodParcFromKey(chave);
            processaPacote(dwfFacade, resumo, codParc, pacotes.get(chave));
        }
    }

    private void processaPacote(final EntityFacade dwfFacade, final ResumoExecReguaCobranca resumo, BigDecimal codParc, final Collection<FinanceiroCobranca> titulos) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            final FilaMsgUtil.EnvioSMS sms = new FilaMsgUtil.EnvioSMS();
            // Recipients come only from the first title, so partner and vendor numbers on the
            // other titles are not read; an empty package makes next() throw, and the catch below
            // reports it.
            Collection<String> destPacote = getDestinatarios(jdbc, (FinanceiroCobranca) titulos.iterator().next());

            sms.setDestinatarios(StringUtils.joinArray(destPacote.toArray(), ",", true));
            sms.setMensagemUnica(true);
            sms.setContaSMS(this.codContaSMS);
            Map<String, String> camposLista = compileListaTitulos(this.mensagem);
            // The message template is rendered against all titles of the package, so a single SMS
            // can list them all.
            sms.setMensagem(textPlainProcessor(camposLista.get("__PROCESSEDMSG"), buildEnvironmentProcessor(resumo, camposLista, titulos)));

            JapeSession.getCurrentSession().getTopMostHandle().execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    // Queueing and the success records share one block; if enviaSMS throws, no
                    // title of the package is marked successful.
                    FilaMsgUtil.enviaSMS(dwfFacade, sms);
                    for (FinanceiroCobranca titulo : titulos) {
                        BigDecimal nuFin = titulo.asBigDecimal("NUFIN");
                        // For a grouped title, each other NUFIN in the group is credited with a
                        // note naming the representative NUFIN; the representative itself is
                        // skipped here and gets the queue message below.
                        if (titulo.isAgrupado()) {
                            for (BigDecimal n : titulo.getTitulosAgrupados()) {
                                if (n.compareTo(nuFin) != 0) {
                                    resumo.addSucesso(n, i18n("tituloagrupadounico", nuFin));
                                }
                            }
                        }
                        // getCodFila is read after enviaSMS, so the message carries the code of
                        // the queued entry.
                        resumo.addSucesso(nuFin, i18n("smsEncaminhadoFila") + ":" + sms.getCodFila());
                    }
                    resumo.registraFilaEnvio();
                }
            });

        } catch (Exception t) {
            t.printStackTrace();
            resumo.addFalhaAll(titulos, ResumoExecReguaCobranca.formataMensagem(t, "Erro ao enviar SMS. "));
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
