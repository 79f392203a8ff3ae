/*
 * Records a call entry for each package of titles: per package it stores one pending
 * Relacionamento row and links every title of the package to it through a RelacionamentoCobranca
 * row. executaTarefaRegua walks the packages from getPkgTitulos, renders the observation template
 * for each one and calls incluirRelacionamento inside a transaction block, and
 * incluirRelacionamento takes its call time from getDhChamada. The observacoes field is shared
 * state: between packages it holds the template, and while a package is stored it holds that
 * package's rendered, possibly truncated text. dhChamadaPorParceiro has to be cleared at the start
 * of every run.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.dwfdata.vo.RelacionamentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.RelacionamentoCobrancaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EventoRegistroCobranca extends EventoCobranca {
    private BigDecimal ocorrencia;
    private String observacoes;
    /**
     * User code written as CODUSU on each Relacionamento, also used to look up NOMEUSU in TSIUSU
     * for the success message.
     */
    private BigDecimal executante;
    /**
     * Working days added to the run time by TimeUtils.addWorkingDays to get DHPROXCHAM; one value
     * serves every package of a run.
     */
    private int dias;
    /**
     * Last call timestamp handed out per partner code during the current run, read and advanced by
     * getDhChamada.
     */
    private Map<BigDecimal, Timestamp> dhChamadaPorParceiro = new HashMap<BigDecimal, Timestamp>();

    public BigDecimal getOcorrencia() {
        return this.ocorrencia;
    }

    public void setOcorrencia(BigDecimal ocorrencia) {
        this.ocorrencia = ocorrencia;
    }

    public String getObservacoes() {
        return this.observacoes;
    }

    public void setObservacoes(String observacoes) {
        this.observacoes = observacoes;
    }

    public BigDecimal getExecutante() {
        return this.executante;
    }

    public void setExecutante(BigDecimal executante) {
        this.executante = executante;
    }

    public int getDias() {
        return this.dias;
    }

    public void setDias(int dias) {
        this.dias = dias;
    }

    @Override
    public void executaTarefaRegua(final ResumoExecReguaCobranca resumo, final EntityFacade dwfFacade) throws Exception {
        // Default values are fetched once and cloned for each title, so every link row starts from
        // the same defaults.
        DynamicVO baseVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RelacionamentoCobranca", RelacionamentoCobrancaVO.class);

        // Both timestamps are computed once per run, so every package shares the same call base
        // and the same next-call date.
        final Timestamp dhChamada = TimeUtils.getNow();
        final Timestamp dhProximaChamada = new Timestamp(TimeUtils.addWorkingDays(System.currentTimeMillis(), this.dias));

        // The template is kept because the loop overwrites observacoes per package, and clearing
        // the map restarts the per-partner second offsets for this run.
        String templateObs = this.observacoes;
        this.dhChamadaPorParceiro.clear();

        Map<String, Collection<FinanceiroCobranca>> pacotes = getPkgTitulos();
        // The executante's name is looked up once and reused in every success message.
        String nome = NativeSql.getString("NOMEUSU", "TSIUSU", "CODUSU = ?", new Object[]{this.executante});
        for (String chaveGrupo : pacotes.keySet()) {
            final BigDecimal codParc = getCodParcFromKey(chaveGrupo);
            final Collection<FinanceiroCobranca> titulos = pacotes.get(chaveGrupo);
            Map<String, String> camposLista = compileListaTitulos(templateObs);
            EnvironmentProcessor enviroment = buildEnvironmentProcessor(resumo, camposLista, titulos);

            // The rendered text goes into the field because incluirRelacionamento reads
            // this.observacoes, not a parameter.
            this.observacoes = textPlainProcessor(camposLista.get("__PROCESSEDMSG"), enviroment);
            try {
                // Each package is written in its own TXBlock, and any Throwable from it is caught
                // below, so a failing package is reported and the loop moves on to the next one.
                JapeSession.getCurrentSession().getTopMostHandle().execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        JdbcWrapper jdbcWrapper = null;
                        try {
                            jdbcWrapper = dwfFacade.getJdbcWrapper();
                            BigDecimal contato = null;
                            // Only the first contact returned is used; a null or empty collection
                            // leaves CODCONTATO null.
                            Collection<ContatoParceiro> contatoParceiros = EventoCobranca.getContatoParceiro(jdbcWrapper, codParc);
                            if (contatoParceiros != null) {
                                Iterator<ContatoParceiro> contatoIt = contatoParceiros.iterator();
                                if (contatoIt.hasNext()) {
                                    contato = contatoIt.next().codContato;
                                }
                            }
                            RelacionamentoVO relVO = incluirRelacionamento(contato, codParc, dwfFacade, dhChamada, dhProximaChamada);

                            for (FinanceiroCobranca fin : titulos) {
                                // A fresh clone per title, so setting NUFIN for one title cannot
                                // leak into another.
                                RelacionamentoCobrancaVO relCobVO = (RelacionamentoCobrancaVO) baseVO.buildClone();
                                relCobVO.setNUFIN(fin.asBigDecimal("NUFIN"));
                                relCobVO.setNUREL(relVO.getNUREL());

                                dwfFacade.createEntity("RelacionamentoCobranca", relCobVO);
                            }
                        } finally {
                            JdbcWrapper.closeSession(jdbcWrapper);
                        }
                    }
                });
                // The success text pairs "executante - name" with today's date for every title of
                // the package.
                resumo.addSucessoAll(titulos, i18n("sucessoregistrocobranca", new Object[]{this.executante + " - " + nome, TimeUtils.getNow("dd/MM/yyyy")}));

            } catch (Throwable t) {
                t.printStackTrace();
                resumo.addFalhaAll(titulos, ResumoExecReguaCobranca.formataMensagem(t, i18n("erroprocessartitulo")));
            }
            // Runs after failures too, since the catch takes every Throwable, so the next package
            // renders from the template again.
            this.observacoes = templateObs;
        }
    }

    /**
     * Fills a default Relacionamento with TIPCHAM "A", PENDENTE "S" and attendant zero, then
     * returns the VO wrapped from the created entity, so the NUREL the caller reads comes from the
     * stored row.
     */
    private RelacionamentoVO incluirRelacionamento(BigDecimal contato, BigDecimal codParc, EntityFacade dwfFacade, Timestamp dhChamadaBase, Timestamp dhProximaChamada) throws Exception {
        RelacionamentoVO relVO = (RelacionamentoVO) dwfFacade.getDefaultValueObjectInstance("Relacionamento", RelacionamentoVO.class);

        relVO.setCODPARC(codParc);
        relVO.setCODCONTATO(contato);
        relVO.setCODATENDENTE(BigDecimal.ZERO);
        relVO.setCODUSU(this.executante);
        relVO.setDHCHAMADA(getDhChamada(codParc, dhChamadaBase));
        relVO.setCODHIST(this.ocorrencia);
        relVO.setTIPCHAM("A");
        relVO.setPENDENTE("S");
        relVO.setDHPROXCHAM(dhProximaChamada);
        // Non-empty text is cut to the COMENTARIOS size from the data dictionary; this changes the
        // field, which the caller restores after the package, and null or empty text passes
        // through unchanged.
        if (StringUtils.getEmptyAsNull(this.observacoes) != null) {
            int tamanhoMaximo = DataDictionaryUtils.getFieldMetadata("Relacionamento", "COMENTARIOS").getSize();
            if (this.observacoes.length() > tamanhoMaximo) {
                this.observacoes = this.observacoes.substring(0, tamanhoMaximo);
            }
        }
        relVO.setCOMENTARIOS(this.observacoes);

        PersistentLocalEntity rel = dwfFacade.createEntity("Relacionamento", relVO);

        return (RelacionamentoVO) ((DynamicVO) rel.getValueObject()).wrapInterface(RelacionamentoVO.class);
    }

    // Each further call for the same partner is placed one second after the previous one.
    private Timestamp getDhChamada(BigDecimal codParc, Timestamp dhChamadaBase) {
        // Example: for partner 10 with a base of 10:00:00, the first call gets 10:00:00, the
        // second 10:00:01 and the third 10:00:02.
        Timestamp dhChamada = this.dhChamadaPorParceiro.get(codParc);
        if (dhChamada == null) {
            dhChamada = new Timestamp(dhChamadaBase.getTime());
            this.dhChamadaPorParceiro.put(codParc, dhChamada);

        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dhChamada.getTime());
            // Field 13 is Calendar.SECOND.
            cal.add(13, 1);
            dhChamada = new Timestamp(cal.getTimeInMillis());
            this.dhChamadaPorParceiro.put(codParc, dhChamada);
        }
        return dhChamada;
    }
}
