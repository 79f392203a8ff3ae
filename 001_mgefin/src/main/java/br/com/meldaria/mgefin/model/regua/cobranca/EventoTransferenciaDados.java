/*
 * Exports the titles of each package to a text file built from a layout and delivers that file to
 * each configured destination: e-mail, FTP or a repository folder. executaTarefaRegua opens one
 * JDBC session for all packages, works out the file name, and calls processaPacote, which reads
 * this.nomeArquivo. The name comes either once from the layout description or, for each package,
 * from the nomeArquivo template. processaPacote writes the file into the temporary viewer
 * directory, records a result per title, tries every destination and deletes the file at the end.
 * Destinations must be registered with addDestinos before the run.
 */
package br.com.meldaria.mgefin.model.regua.cobranca;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.processamento.arquivo.ProcessadorArquivosTXT;
import br.com.meldaria.modelcore.util.FileUtil;
import br.com.meldaria.modelcore.util.FtpUtil;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.modelcore.util.email.FilaMsgUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EventoTransferenciaDados extends EventoCobranca {
    /**
     * Delivery targets, tried in insertion order for every package.
     */
    private Collection<Destino> destinos = new ArrayList<Destino>();

    /**
     * Either a template or ignored, depending on usarNomeLayout; during a run it is overwritten
     * with the resolved name of the current package.
     */
    private String nomeArquivo;
    private BigDecimal codlayout;
    private boolean usarNomeLayout;

    /**
     * Tipo 0 is e-mail with config as JSON for EventoEmail, 1 is FTP with config passed to
     * FtpUtil.sendFile, 2 is a repository folder; any other value fails only at delivery time.
     */
    public void addDestinos(int tipo, String config) {
        this.destinos.add(new Destino(tipo, config));
    }

    public String getNomeArquivo() {
        return this.nomeArquivo;
    }

    public void setNomeArquivo(String nomeArquivo) {
        this.nomeArquivo = nomeArquivo;
    }

    public BigDecimal getCodlayout() {
        return this.codlayout;
    }

    public void setCodlayout(BigDecimal codlayout) {
        this.codlayout = codlayout;
    }

    public boolean isUsarNomeLayout() {
        return this.usarNomeLayout;
    }

    public void setUsarNomeLayout(boolean usarNomeLayout) {
        this.usarNomeLayout = usarNomeLayout;
    }

    @Override
    public void executaTarefaRegua(ResumoExecReguaCobranca resumo, final EntityFacade dwfFacade) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // With usarNomeLayout, the name is the DESCRICAO of the TGFARC row for codlayout, made
            // a valid file name, with ".txt" appended, and is the same for every package.
            if (this.usarNomeLayout) {
                this.nomeArquivo = StringUtils.getValidFileName(NativeSql.getString("DESCRICAO", "TGFARC", "NUARC = ?", new Object[]{this.codlayout})) + ".txt";
            }
            // The template is captured before the loop because each package overwrites
            // this.nomeArquivo with its rendered name.
            String templateNome = this.nomeArquivo;
            Map<String, Collection<FinanceiroCobranca>> pacotes = getPkgTitulos();
            for (String chaveGrupo : pacotes.keySet()) {
                BigDecimal codParc = getCodParcFromKey(chaveGrupo);
                Collection<FinanceiroCobranca> titulos = pacotes.get(chaveGrupo);
                if (!this.usarNomeLayout) {
                    Map<String, String> camposLista = compileListaTitulos(templateNome);

                    this.nomeArquivo = StringUtils.getValidFileName(textPlainProcessor(camposLista.get("__PROCESSEDMSG"), buildEnvironmentProcessor(resumo, camposLista, titulos))) + ".txt";
                }
                // processaPacote relies on this.nomeArquivo having just been set for this package.
                processaPacote(jdbc, dwfFacade, resumo, codParc, titulos);
            }
        } finally {
            // The shared session is closed once, after all packages, also when an exception
            // escapes.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private void processaPacote(JdbcWrapper jdbc, EntityFacade dwfFacade, ResumoExecReguaCobranca resumo, BigDecimal codParc, Collection<FinanceiroCobranca> titulos) throws Exception {
        File sourceFile = new File(SessionFile.getTempViewerFileDir(), this.nomeArquivo);
        OutputStream outputStream = null;
        try {
            // The rule, event and day keys are fixed for the package, while NUFIN and VLRLIQUIDO
            // are replaced per title, so each export call sees exactly one title.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("CODREGUA", getCodRegua());
            params.put("CODEVENTO", getCodEvento());
            params.put("DIAEXECUCAO", getDiaExecucao());

            outputStream = new FileOutputStream(sourceFile);
            boolean continuar = false;
            try {
                for (FinanceiroCobranca fin : titulos) {
                    BigDecimal nuFin = fin.asBigDecimal("NUFIN");
                    params.put("NUFIN", nuFin);
                    params.put("VLRLIQUIDO", fin.getCampo("VLRLIQUIDO"));

                    try {
                        // Every call appends to the same stream, so the file holds the exported
                        // titles in package order.
                        ProcessadorArquivosTXT.exportData(outputStream, jdbc, this.codlayout, params);
                        resumo.addSucesso(nuFin, i18n("tituloAdicionadoArquivo"));
                        continuar = true;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        resumo.addFalha(nuFin, ResumoExecReguaCobranca.formataMensagem(e, i18n("erroaogerararquivo") + ":"));
                    }
                }
            } finally {
                // The stream is closed before the size check below, so the length reflects
                // everything written.
                outputStream.flush();
                outputStream.close();
            }
            // Example: two titles export without error but the layout writes no bytes, so both get
            // erroArquivoVazio and no destination is tried.
            if ((continuar) && (sourceFile.length() == 0L)) {
                resumo.addFalhaAll(titulos, i18n("erroArquivoVazio"));
                continuar = false;
            }
            if (continuar) {
                // continuar is reused from here on to mean that at least one destination received
                // the file.
                continuar = false;
                Collection<FilaMsgUtil.Anexo> anexos = null;
                InputStream sourceIS = null;
                try {
                    for (Destino d : this.destinos) {
                        try {
                            switch (d.tipo) {
                                case 0:
                                    // The attachment stream is opened on the first e-mail
                                    // destination and reused by later ones; FTP and repository
                                    // destinations read sourceFile directly.
                                    if (anexos == null) {
                                        sourceIS = new FileInputStream(sourceFile);
                                        anexos = new ArrayList<FilaMsgUtil.Anexo>();
                                        anexos.add(new FilaMsgUtil.Anexo(sourceIS, this.nomeArquivo, "text/plain"));
                                    }
                                    // The destination's JSON config becomes an EventoEmail, whose
                                    // e-mail model is loaded and used to send the file as
                                    // attachment.
                                    EventoEmail email = (EventoEmail) new Gson().fromJson(JsonUtils.convertStringToJsonObject(d.config), EventoEmail.class);
                                    DynamicVO modeloEmailVO = email.getModeloEmailVo(dwfFacade);
                                    email.enviaEmail(dwfFacade, resumo, codParc, titulos, modeloEmailVO, null, anexos);
                                    break;
                                case 1:
                                    FtpUtil.sendFile(StringUtils.getNullAsEmpty(d.config), sourceFile);
                                    break;
                                case 2:
                                    String path = StringUtils.getNullAsEmpty(d.config);
                                    if (path.toLowerCase().startsWith("repo://")) {
                                        path = path.substring("repo://".length());
                                    }
                                    File folder = new File(SWRepositoryUtils.getBaseFolder().getAbsolutePath(), path);
                                    folder.mkdirs();
                                    // Stored so that toString can show the full repository path in
                                    // the report.
                                    d.nomeArquivo = this.nomeArquivo;
                                    File repoFile = new File(folder.getAbsoluteFile(), d.nomeArquivo);
                                    FileUtil.copyFile(sourceFile, repoFile);
                                    break;
                                default:
                                    // An unknown tipo raises a registered error that the catch
                                    // below handles like any other delivery failure.
                                    throw ((IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00487", new IllegalArgumentException(i18n("erroDestinoNaoDeclarado", new Object[]{Integer.valueOf(d.tipo)}))));
                            }
                            // Each destination is reported on its own, and a failure does not stop
                            // the remaining ones.
                            resumo.appendMensagem(i18n("arquivoEnviado") + ":" + d.toString());
                            continuar = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            resumo.appendMensagem(i18n("erroDestinoNaoEnviado", new Object[]{d.toString(), e.getMessage()}));
                        }
                    }
                } finally {
                    // Closed only after all destinations, since e-mail destinations share this one
                    // stream.
                    if (sourceIS != null) {
                        sourceIS.close();
                    }
                }
                // When no destination succeeded, every title of the package is marked as failed.
                if (!continuar) {
                    resumo.addFalhaAll(titulos, i18n("erroNenhumDestinoEntregue"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resumo.addFalhaAll(titulos, ResumoExecReguaCobranca.formataMensagem(e, i18n("falhaprocessarevento")));
        } finally {
            // The temporary file is removed in every outcome.
            if (sourceFile.exists()) sourceFile.delete();
        }
    }

    private static class Destino {
        private static final int EMAIL = 0;
        private static final int FTP = 1;
        private static final int DIR = 2;

        /**
         * Set only for repository destinations, during delivery.
         */
        private String nomeArquivo;

        private int tipo;

        private String config;

        private Destino(int tipo, String config) {
            this.tipo = tipo;
            this.config = config;
        }

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            if (this.tipo == 0) {
                buf.append("Email:").append(this.config);
            } else if (this.tipo == 1) {
                buf.append("ftp://").append(this.config);
            } else if (this.tipo == 2) {
                buf.append("repo://").append(this.config).append("/").append(this.nomeArquivo);
            }
            return buf.toString();
        }
    }
}
