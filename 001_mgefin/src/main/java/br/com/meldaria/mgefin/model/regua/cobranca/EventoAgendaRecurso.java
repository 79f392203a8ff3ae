/*
 * Creates one resource-agenda event per partner package for a collection rule. executaTarefaRegua
 * parses the HHMM start and interval once. processaPacote then builds an evento XML element with
 * start and end times, a title and a description rendered from templates over the package's
 * titles, and saves it through AgendaRecursosHelper in a transaction. A single calendar is shared,
 * so each event starts one minute after the previous one ends. A failure in one package is logged
 * against its titles and the loop goes on.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.helper.AgendaRecursosHelper;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Map;

import org.jdom.Element;

public class EventoAgendaRecurso extends EventoCobranca {

    /**
     * Description template, compiled with the title list.
     */
    private String motivo;
    /**
     * Start time as HHMM digits, e.g. "0830"; empty keeps the current time.
     */
    private String inicio;
    /**
     * Duration as HHMM digits, e.g. "130" is 1 h 30 min.
     */
    private String intervalo;
    /**
     * User code written as codUsu on every event.
     */
    private BigDecimal executante;
    /**
     * Sent as diaTodo S or N.
     */
    private boolean diaTodo;
    private String titulo;

    public EventoAgendaRecurso() {
        super();
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public String getInicio() {
        return inicio;
    }

    public void setInicio(String inicio) {
        this.inicio = inicio;
    }

    public String getIntervalo() {
        return intervalo;
    }

    public void setIntervalo(String intervalo) {
        this.intervalo = intervalo;
    }

    public BigDecimal getExecutante() {
        return executante;
    }

    public void setExecutante(BigDecimal executante) {
        this.executante = executante;
    }

    public boolean isDiaTodo() {
        return diaTodo;
    }

    public void setDiaTodo(boolean diaTodo) {
        this.diaTodo = diaTodo;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    @Override
    public void executaTarefaRegua(final ResumoExecReguaCobranca resumo, final EntityFacade dwfFacade) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            jdbc = dwfFacade.getJdbcWrapper();
            JapeSession.putProperty("usuario_logado", BigDecimal.ZERO);
            final AgendaRecursosHelper recursosHelper = new AgendaRecursosHelper();
            int intervaloHor = 0;
            int intervaloMin = 0;
            // intervalo e inicio no formato HHMM: os dois ultimos digitos sao os minutos
            if (StringUtils.isNotEmpty(intervalo)) {
                // For "130", the hours come from all but the last two digits (1) and the minutes
                // from the last two (30); "45" gives 0 h 45 min.
                intervaloHor = (intervalo.length() > 2) ? Integer.parseInt(intervalo.substring(0, intervalo.length() - 2)) : 0;
                intervaloMin = Integer.parseInt((intervalo.length() > 2) ? intervalo.substring(intervalo.length() - 2) : intervalo);
            }
            // Starts from now; with an empty inicio the first event begins at the current time,
            // seconds included.
            GregorianCalendar cal = new GregorianCalendar();
            if (StringUtils.isNotEmpty(inicio)) {
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, Integer.parseInt((inicio.length() > 2) ? inicio.substring(inicio.length() - 2) : inicio));
                // Only the time fields change, so the date stays today; "0830" becomes
                // 08:30:00.000.
                cal.set(Calendar.HOUR_OF_DAY, ((inicio.length() > 2) ? Integer.parseInt(inicio.substring(0, inicio.length() - 2)) : 0));
            }
            final SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Map<String, Collection<FinanceiroCobranca>> pacotes = getPkgTitulos();
            for (String chaveAgrupamento : pacotes.keySet()) {
                BigDecimal codParc = getCodParcFromKey(chaveAgrupamento);
                // cal is advanced inside the call: with start 08:30 and interval "30", events run
                // 08:30-09:00, then 09:01-09:31.
                processaPacote(resumo, jdbc, dwfFacade, recursosHelper, intervaloHor, intervaloMin, cal, dtFormat, codParc, pacotes.get(chaveAgrupamento));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Any exception is reported as a failure for all titles of this package, so the caller's loop
     * continues; cal may already have moved past this event's end by then.
     */
    private void processaPacote(ResumoExecReguaCobranca resumo, JdbcWrapper jdbc, final EntityFacade dwfFacade, final AgendaRecursosHelper recursosHelper, int intervaloHor, int intervaloMin, GregorianCalendar cal, SimpleDateFormat dtFormat, BigDecimal codParc, Collection<FinanceiroCobranca> titulos) {
        try {
            Element eventoElem = new Element("evento");
            XMLUtils.setAttibuteValue(eventoElem, "diaTodo", (diaTodo) ? "S" : "N");
            XMLUtils.setAttibuteValue(eventoElem, "codUsu", executante);
            XMLUtils.setAttibuteValue(eventoElem, "codParc", codParc);
            // Formatted before the interval is added, so start and end come from the same calendar
            // at two moments.
            XMLUtils.setAttibuteValue(eventoElem, "start", dtFormat.format(cal.getTime()));
            cal.add(Calendar.HOUR, intervaloHor);
            cal.add(Calendar.MINUTE, intervaloMin);
            XMLUtils.setAttibuteValue(eventoElem, "end", dtFormat.format(cal.getTime()));
            cal.add(Calendar.MINUTE, 1); // forca avancar pro proximo minuto (inteiro)
            Map<String, String> camposLista = compileListaTitulos(motivo);
            EnvironmentProcessor enviroment = buildEnvironmentProcessor(resumo, camposLista, titulos);
            XMLUtils.addCDATAContentElement(eventoElem, "descrAbrev", textPlainProcessor(titulo, enviroment));
            // __PROCESSEDMSG holds the motivo text as compiled by compileListaTitulos; it and
            // titulo are both expanded against this package's environment.
            XMLUtils.addCDATAContentElement(eventoElem, "descricao", textPlainProcessor(camposLista.get("__PROCESSEDMSG"), enviroment));

            // Only the event creation runs in the transaction; the summary is updated after
            // execWithTX returns.
            JapeSession.getCurrentSession().getTopMostHandle().execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    recursosHelper.criarAlterarEvento(dwfFacade, eventoElem, BigDecimal.ZERO);
                }
            });

            // The success text carries the current time, not the scheduled start.
            resumo.addSucessoAll(titulos, i18n("sucessoagendarecurso", TimeUtils.getNow("dd/MM/yyyy HH:mm:ss")));
        } catch (Exception t) {
            t.printStackTrace();
            resumo.addFalhaAll(titulos, ResumoExecReguaCobranca.formataMensagem(t, i18n("erroagendarecurso")));
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
