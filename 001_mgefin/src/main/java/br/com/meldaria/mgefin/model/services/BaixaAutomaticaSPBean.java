/*
 * Settles a batch of financial titles in one service call, reading every option from the required
 * "dadosBaixa" element of the request. Title numbers (NUFIN) come either from a list of boleto
 * IDUNICO values looked up in TGFFIN or straight from "listaNuFins", and each gets its own
 * BaixaHelper kept in a map shared by all later passes. An optional grouped pre-pass sums a signed
 * net total; a first pass then checks permissions, picks the operation type and gathers pending
 * approvals. Only when no approval is pending does a second pass fill history, document number,
 * account and advance fields and settle the titles, one by one or all together at the last one.
 * Any exception marks the container transaction rollback-only before being rethrown, and the JDBC
 * and Jape sessions are always closed.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.BoletoRapidoHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosMensaisInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.helper.ImpressaoFinanceiroHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Stateless in practice: the only instance state is the session context, and baixar works only on
 * locals apart from the rollback call.
 */
public class BaixaAutomaticaSPBean implements SessionBean {

    /**
     * Set by the container through setSessionContext and used only by throwExceptionRollingBack to
     * call setRollbackOnly, so it must be set before baixar can fail.
     */
    private SessionContext context;
    /**
     * Value of "rbdConcatSobreporHistFin" meaning overwrite the financial history; any other
     * value, including an absent one read as zero, means append.
     */
    private static int SOBREPOR_HISTORICO_FINANCEIRO = 1;

    /**
     * Produces no return value: the result is written into the response body, either as an element
     * of print requests or as an element of pending approvals, and titles are settled only when no
     * approval is pending.
     */
    public void baixar(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            // The Jape session is opened before the JDBC session, and the finally block closes the
            // JDBC one first, in reverse order.
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosBaixa");
            boolean movPelaTelaAcertoOC = "S".equals(XMLUtils.getAttributeAsString(parameters, "movPelaTelaAcertoOC"));
            // The same flag also picks which screen resource the permission checks below are run
            // against.
            JapeSession.putProperty("ignorar.validacao.usuario.caixa", movPelaTelaAcertoOC);

            Collection<DadosBaixa> dadosBaixaItens = new ArrayList<DadosBaixa>();
            Map<BigDecimal, BaixaHelper> mapBaixaHelper = new HashMap<BigDecimal, BaixaHelper>();

            double vlrLanctoBanc = 0.0d;
            double vlrTotalTaxaAntecipacao = 0.0d;

            Collection<BigDecimal> nuFins = null;
            // An empty attribute turns into null, so a blank "listaIdUnico" falls through to the
            // required "listaNuFins".
            String idUnicoList = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(parameters, "listaIdUnico"));
            if (idUnicoList != null) {
                NativeSql queFin = null;
                try {
                    queFin = new NativeSql(jdbc);
                    queFin.appendSql("SELECT NUFIN FROM TGFFIN WHERE ");
                    // The IN clause is built from the numeric list that ListBuilder parses out of
                    // the attribute, so only NUFINs of the listed boletos are returned.
                    queFin.appendSql(SQLUtils.buildINClauseByValues("IDUNICO", ListBuilder.buildNumericListFromParameter(idUnicoList)));
                    ResultSet rs = queFin.executeQuery();
                    while (rs.next()) {
                        // The list is created lazily, so a query with no rows leaves nuFins null
                        // and the emptiness check below reports FIN_E00368.
                        if (nuFins == null) {
                            nuFins = new ArrayList<BigDecimal>();
                        }
                        nuFins.add(rs.getBigDecimal("NUFIN"));
                    }
                } finally {
                    // Released in finally so the statement is freed even when the query throws.
                    NativeSql.releaseResources(queFin);
                }
                if (CollectionUtils.isEmpty(nuFins)) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00368", new Exception("Nenhum financeiro foi encontrado para os boletos selecionados."));
                }
            } else {
                // Used only when "listaIdUnico" is missing or empty; here the NUFIN list comes
                // directly from the request.
                String listaNuFin = XMLUtils.getRequiredAttributeAsString(parameters, "listaNuFins");
                nuFins = ListBuilder.buildNumericListFromParameter(listaNuFin);
            }

            // Grouped settlement only when the attribute is exactly "N"; any other value,
            // including a missing one, settles each title separately.
            boolean ehBaixaAgrupada = "N".equals(XMLUtils.getAttributeAsString(parameters, "chkBaixaseparada"));
            BigDecimal codLancReceita = XMLUtils.getAttributeAsBigDecimal(parameters, "tiplancRec");
            BigDecimal codLancDespesa = XMLUtils.getAttributeAsBigDecimal(parameters, "tiplancDesp");
            boolean usarNossoNum = "S".equals(XMLUtils.getAttributeAsString(parameters, "chknossoNum"));
            String txtNumDoc = XMLUtils.getAttributeAsString(parameters, "txtNumDoc");
            String textoHistorico = XMLUtils.getAttributeAsString(parameters, "txtHistorico");
            BigDecimal trocarHistFin = XMLUtils.getAttributeAsBigDecimal(parameters, "rbdConcatSobreporHistFin");
            boolean usarHistFinan = "S".equals(XMLUtils.getAttributeAsString(parameters, "chkusarHist"));
            // The bank account is required; every settled title uses it, and exclusivity against
            // the company is checked per title later.
            BigDecimal codConta = XMLUtils.getRequiredAttributeAsBigDecimal(parameters, "contaBco");
            BigDecimal codEmpUnica = XMLUtils.getAttributeAsBigDecimal(parameters, "empresa");
            BigDecimal codTopBaixaRec = XMLUtils.getAttributeAsBigDecimal(parameters, "topBaixaRec");
            BigDecimal codTopBaixaDesp = XMLUtils.getAttributeAsBigDecimal(parameters, "topBaixaDesp");
            boolean manterJurosMulta = "S".equals(XMLUtils.getAttributeAsString(parameters, "chkManterJurosMulta"));
            boolean subNumeroDocumento = "S".equals(XMLUtils.getAttributeAsString(parameters, "chkSubInf"));
            boolean usarVencParaDtBaixa = "S".equals(XMLUtils.getAttributeAsString(parameters, "chkUsaVenc"));
            // This date can be replaced per title in the second pass when settlement is separate
            // and "chkUsaVenc" is "S".
            Timestamp dtBaixa = XMLUtils.getAttributeAsTimestamp(parameters, "dtBaixa");

            // Antecipacao baixa
            boolean temFiltroAntecipacaoBx = "S".equals(XMLUtils.getAttributeAsString(parameters, "temFiltroAntecipacaoBx"));
            BigDecimal nuAntecipa = XMLUtils.getAttributeAsBigDecimal(parameters, "nuAntecipa");
            BigDecimal codParcAntecipa = XMLUtils.getAttributeAsBigDecimal(parameters, "parcAntecipa");

            BigDecimal antBxTop = XMLUtils.getAttributeAsBigDecimal(parameters, "antBxTop");
            BigDecimal antBxTipTit = XMLUtils.getAttributeAsBigDecimal(parameters, "antBxTipTit");
            BigDecimal antBxNatureza = XMLUtils.getAttributeAsBigDecimal(parameters, "antBxNatureza");
            BigDecimal antBxCenCus = XMLUtils.getAttributeAsBigDecimal(parameters, "antBxCenCus");
            BigDecimal antBxContaBaixa = XMLUtils.getAttributeAsBigDecimal(parameters, "antBxContaBaixa");

            // Operacao Financeira da baixa
            BigDecimal antBxTopBaixa = XMLUtils.getAttributeAsBigDecimal(parameters, "antBxTopBaixa");
            BigDecimal antBxLancBaixa = XMLUtils.getAttributeAsBigDecimal(parameters, "antBxLancBaixa");
            String antBxHistBaixa = XMLUtils.getAttributeAsString(parameters, "antBxHistBaixa");
            String antBxImpressora = XMLUtils.getAttributeAsString(parameters, "antBxImpressora");
            // Antecipacao baixa automatica

            boolean paramImprimeBoleto = XMLUtils.getAttributeAsBoolean(parameters, "paramImprimeBoleto");
            // Read once and passed to every montaDadosBaixa call, so all titles follow the same
            // interest and fine rule.
            boolean paramCalculaJuroMultaBxAutomatica = (Boolean) (MGECoreParameter.getParameter("mgefin.calcula.juro.multa.baixa.automatica.titulos"));

            // Computed once for the whole NUFIN set at the settlement date and handed to every
            // helper, so the monthly summary covers the batch rather than a single title.
            Map<String, OutrosImpostosMensaisInfo> resumoOutrosImpostosBaixaAuto = OutrosImpostosHelpper.getResumoOutrosImpostosMensais(nuFins, dtBaixa);

            // Através dos NUFINs, busca as informações do Banco de Dados (consulta unificada)
            for (BigDecimal nuFin : nuFins) {
                // One helper per NUFIN; a repeated NUFIN keeps only the last helper put in the
                // map, and every later loop fetches that one helper each time the number appears.
                BaixaHelper baixaHelper = new BaixaHelper(nuFin, authInfo.getUserID(), dtBaixa, true);
                baixaHelper.setResumoOutrosImpostosBaixaAuto(resumoOutrosImpostosBaixaAuto);
                baixaHelper.setBaixandoPelaBaixaAutomatica(true);
                baixaHelper.setManterJurosMulta(manterJurosMulta);
                mapBaixaHelper.put(nuFin, baixaHelper); // Depois agiliza a busca
            }

            // Net total for grouped settlement: each title's total is multiplied by its RECDESP
            // (+1 receivable, -1 payable). Example: receivable 100 and payable 30 give 100*1 +
            // 30*(-1) = 70, which is positive, so the receivable operation and bank entry type are
            // used; a net of exactly 0 takes the payable branch.
            if (ehBaixaAgrupada) {
                for (BigDecimal nuFin : nuFins) {
                    //Somo os valores do grupo, com sinal conforme receita/despesa
                    DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin });
                    BaixaHelper baixaHelper = mapBaixaHelper.get(nuFin);
                    vlrLanctoBanc = vlrLanctoBanc + (baixaHelper.montaDadosBaixa(dtBaixa, true, paramCalculaJuroMultaBxAutomatica)).getValoresBaixa().getVlrTotal() * finVO.asInt("RECDESP");
                }
                // Adds up the VLRTAXA of every advance record for nuAntecipa; this total is only
                // used in the grouped path, where it is passed to baixaAgrupada.
                if (temFiltroAntecipacaoBx) {
                   FinderWrapper finderAdiantamento = new FinderWrapper("AdiantamentoBaixaFinanceiro",
                        "NUANTECIPA = ?", new Object[] { nuAntecipa });
                    finderAdiantamento.setMaxResults(-1);
                    Collection<?> adiantamentos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAdiantamento);
                    for (Iterator<?> iterator = adiantamentos.iterator(); iterator.hasNext();) {
                        DynamicVO adiantamentoVO = (DynamicVO) iterator.next();
                        vlrTotalTaxaAntecipacao += adiantamentoVO.asDouble("VLRTAXA");
                    }
                }
            }

            // Pending approvals from all titles are gathered here; a non-empty result at the end
            // of the first pass blocks all settlement.
            Collection liberacoes = new ArrayList();
            // First pass: nothing is settled here; it only validates permissions and approval
            // rules for every title before any change is written.
            for (final Iterator<BigDecimal> ite = nuFins.iterator(); ite.hasNext();) {
                final BigDecimal nuFin = ite.next();
                final BaixaHelper baixaHelper = mapBaixaHelper.get(nuFin);
                DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, true, paramCalculaJuroMultaBxAutomatica);
                DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
                DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();

                /* ***********************************************************************************
                 * Se a baixa for agrupada (nao separada) entao define a o tipo de operacao conforme
                 * o valor de vlrLanctoBanc -> valor do lancto bancario apos classificar todos os
                 * handles do array como +1 (receita) ou -1 (despesa)
                 * *********************************************************************************** */

                MGEAuthorizationManager authManager = new MGEAuthorizationManager();
                // "Baixa" grants both kinds, while "BaixaRec" and "BaixaDesp" grant one kind each;
                // the resource checked depends on whether the call comes from the OC settlement
                // screen.
                boolean temAcessoAmbos = false, temAcessoRec = false, temAcessoDesp = false;
                if (movPelaTelaAcertoOC) {
                    temAcessoAmbos = authManager.possuiAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "Baixa", authInfo.getUserID());
                    temAcessoRec = authManager.possuiAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "BaixaRec", authInfo.getUserID());
                    temAcessoDesp = authManager.possuiAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "BaixaDesp", authInfo.getUserID());
                } else {
                    temAcessoAmbos = authManager.possuiAcesso("br.com.meldaria.fin.cad.BaixaAutomatica", "Baixa", authInfo.getUserID());
                    temAcessoRec = authManager.possuiAcesso("br.com.meldaria.fin.cad.BaixaAutomatica", "BaixaRec", authInfo.getUserID());
                    temAcessoDesp = authManager.possuiAcesso("br.com.meldaria.fin.cad.BaixaAutomatica", "BaixaDesp", authInfo.getUserID());
                }

                // A payable title needs "BaixaDesp" or "Baixa"; a RECDESP other than 1 or -1
                // passes both checks.
                if (dadosBaixa.getRecdesp() == -1 && !temAcessoDesp && !temAcessoAmbos) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00370", new IllegalStateException("Usuário sem permissão para baixar títulos de despesa!"));
                }

                if (dadosBaixa.getRecdesp() == 1 && !temAcessoRec && !temAcessoAmbos) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00369", new IllegalStateException("Usuário sem permissão para baixar títulos de receita!"));
                }

                // The operation type is chosen before the approval validation so the rules see the
                // type that will be used for the settlement.
                if (ehBaixaAgrupada) {
                    // Se a receita for maior do que as despesas, significa que este recebe uma entrada de valor no banco.
                    if (vlrLanctoBanc > 0) {
                        dadosAdicionais.setCodTipoOperacao(codTopBaixaRec);
                        dadosBancarios.setCodLancamento(codLancReceita);
                    } else {
                        dadosAdicionais.setCodTipoOperacao(codTopBaixaDesp);
                        dadosBancarios.setCodLancamento(codLancDespesa);
                    }
                } else {
                    if (dadosBaixa.getRecdesp() == 1) {
                        dadosAdicionais.setCodTipoOperacao(codTopBaixaRec);
                        dadosBancarios.setCodLancamento(codLancReceita);
                    } else {
                        dadosAdicionais.setCodTipoOperacao(codTopBaixaDesp);
                        dadosBancarios.setCodLancamento(codLancDespesa);
                    }
                }

                FinanceiroVO tituloEmBaixaVO = (FinanceiroVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin, FinanceiroVO.class);
                // The chosen type is copied into the loaded title VO only so
                // validarLiberacaoBxAutomatica can evaluate it; the VO is not saved here.
                tituloEmBaixaVO.setCODTIPOPERBAIXA(dadosBaixa.getDadosAdicionais().getCodTipoOperacao());

                baixaHelper.validarLiberacaoBxAutomatica(dadosBaixa, tituloEmBaixaVO, ((AuthenticationInfo) ctx.getAutentication()).getUserID());

                // The loop does not stop at the first title with pending approvals, so the
                // response lists the approvals needed for the whole batch.
                if (baixaHelper.hasLiberacoesPendentes()) {
                    liberacoes.addAll(baixaHelper.getLiberacoesSolicitadas());
                }
            }

            // With any approval pending, the else branch at the bottom returns them as XML and no
            // title is settled.
            if (liberacoes.isEmpty()) {
                //segunda iteração apenas se todos os títulos não possuem liberacoes.
                for (final Iterator<BigDecimal> ite = nuFins.iterator(); ite.hasNext();) {
                    final BigDecimal nuFin = ite.next();
                    final BaixaHelper baixaHelper = mapBaixaHelper.get(nuFin);
                    // Only for separate settlement; dtBaixa is reassigned per title, so each title
                    // is settled on its own due date, and the value carries into the print and
                    // history steps that follow.
                    if ((!ehBaixaAgrupada) && usarVencParaDtBaixa) {
                        //Define a data de baixa conforme vencimento do titulo
                        dtBaixa = baixaHelper.getDataVencimento(codEmpUnica);
                    }

                    // Settlement data is built again with the possibly changed date, so the
                    // operation type and entry type are assigned again further down.
                    DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, true, paramCalculaJuroMultaBxAutomatica);
                    DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
                    DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();

                    // Busca o registro do financeiro do título.
                    DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nuFin });

                    /* ***********************************************************************************
                     * Ajustar histórico conforme as preferências solicitadas pelo usuário no formulário
                     * *********************************************************************************** */
                    String complementoHistorico = null;
                    // History complement: the title's own history when "chkusarHist" is set and it
                    // exists; otherwise the partner name for separate settlement, or for grouped
                    // settlement only if the parameter allows it; otherwise null.
                    if (usarHistFinan && dadosBaixa.getHistFin() != null) {
                        complementoHistorico = dadosBaixa.getHistFin();
                    } else {
                        if (!ehBaixaAgrupada || (Boolean) MGECoreParameter.getParameter("mge.usar.nome.qualquer.parceiro.baixa.junta")) {
                            // A non-zero parameter value selects the legal name; zero selects the
                            // partner name.
                            if (((BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social")).intValue() != 0) {
                                complementoHistorico = dadosBaixa.getRazaoSocial();
                            } else {
                                complementoHistorico = dadosBaixa.getNomeParc();
                            }
                        }
                    }

                    // The form text arrives Base64-encoded; the decoded text leads and the
                    // complement follows after " - ". Example: decoded "H" and complement "P" give
                    // "H - P"; with no complement the result is just "H".
                    if (textoHistorico != null) {
                        complementoHistorico = new String(Base64Impl.decode(textoHistorico)) + (complementoHistorico == null ? "" : (" - " + complementoHistorico));
                    }

                    // Trimmed to the configured history length before it becomes the bank entry
                    // history.
                    dadosBancarios.setHistorico(ajustarComplementoHistorico(complementoHistorico));

                    // Verificar como fica o NumDoc com a mudança do tamanho das colunas NumDoc e NossoNum.
                    int numDocSize = dwfEntityFacade.getDAOInstance("MovimentoBancario").getEntityPropertyDescriptorByPath("NUMDOC").getColumnMetadata().getColumnSize();

                    // Faz A Implementação Antecipadora Verificando se o Banco de Dados é Menor Que o Integer.
                    try {
                        // Any NumberFormatException raised in this block, including the one
                        // registered for oversized text, clears the document number instead of
                        // aborting the settlement.
                        if (txtNumDoc != null) { // Adiciona por padrão o valor do documento, caso esse não seja nulo
                            dadosBancarios.setNumDocumento(BigDecimalUtil.valueOf(txtNumDoc));
                            if (numDocSize <= 10 && jdbc.isSQLServer()) {
                                // On SQL Server with a column of ten or fewer digits, building an
                                // Integer rejects values outside the int range; the object itself
                                // is discarded. Example: "3000000000" overflows int, so the number
                                // is cleared.
                                new Integer(txtNumDoc); // Validar com o formato do SQL Server
                            }

                            // Text longer than the column is rejected. Example: 12 characters
                            // against a 10-character column clears the number.
                            if (txtNumDoc.length() > numDocSize) {
                                throw (NumberFormatException) SKError.registry(TSLevel.ERROR, "FIN_E00371", new NumberFormatException());
                            }
                        }
                    } catch (NumberFormatException ignore) {
                        dadosBancarios.setNumDocumento(null);
                    }

                    try {
                        // When "chknossoNum" is set and the title has a Nosso Número, it replaces
                        // the typed number after the same checks; a failure here clears the number
                        // even if the typed one was valid.
                        if (usarNossoNum && StringUtils.getEmptyAsNull(dadosBaixa.getNossoNum()) != null) {
                            if (numDocSize <= 10 && jdbc.isSQLServer()) {
                                new Integer(dadosBaixa.getNossoNum()); // Validar com o formato do SQL Server
                            }

                            if (dadosBaixa.getNossoNum().length() > numDocSize) {
                                throw (NumberFormatException) SKError.registry(TSLevel.ERROR, "FIN_E00371", new NumberFormatException());
                            }

                            dadosBancarios.setNumDocumento(new BigDecimal(dadosBaixa.getNossoNum()));
                        }
                    } catch (NumberFormatException ignore) {
                        dadosBancarios.setNumDocumento(null);
                    }

                    // Fallback when no usable number remains (null or zero): the duplicate number
                    // if non-zero, otherwise the title's NUMNOTA.
                    if (BigDecimalUtil.getValueOrZero(dadosBancarios.getNumDocumento()).intValue() == 0) {
                        if (BigDecimalUtil.getValueOrZero(dadosBaixa.getNumDuplicata()).intValue() != 0) {
                            dadosBancarios.setNumDocumento(dadosBaixa.getNumDuplicata());
                        } else {
                            dadosBancarios.setNumDocumento(finVO.asBigDecimal("NUMNOTA"));
                        }
                    }

                    // Grouped: the bank entry follows the sign of the net total, but each title's
                    // financial operation follows its own RECDESP, and cheques are marked with
                    // "D".
                    if (ehBaixaAgrupada) {
                        // Se o total da receita for maior que o total de despesas credita no banco (Configura o Tipo de Operação para Receita).
                        if (vlrLanctoBanc > 0) {
                            dadosAdicionais.setCodTipoOperacao(codTopBaixaRec);
                            dadosBancarios.setCodLancamento(codLancReceita);
                        } else { // Caso contrário, senão debita do banco (Configura o Tipo de Operação para a Despesa.
                            dadosAdicionais.setCodTipoOperacao(codTopBaixaDesp);
                            dadosBancarios.setCodLancamento(codLancDespesa);
                        }

                        if (dadosBaixa.getRecdesp() == 1) {
                            dadosAdicionais.setCodTipOpercaoFinanceiro(codTopBaixaRec);
                        } else {
                            dadosAdicionais.setCodTipOpercaoFinanceiro(codTopBaixaDesp);
                        }

                        dadosBaixa.setTipMarcacaoCheque("D");
                    } else {
                        if (dadosBaixa.getRecdesp() == 1) {
                            dadosAdicionais.setCodTipoOperacao(codTopBaixaRec);
                            dadosBancarios.setCodLancamento(codLancReceita);
                        } else {
                            dadosAdicionais.setCodTipoOperacao(codTopBaixaDesp);
                            dadosBancarios.setCodLancamento(codLancDespesa);
                        }
                    }

                    // The typed document number replaces the title's Nosso Número when "chkSubInf"
                    // is set or the title has none; unlike the NUMDOC check, an oversized value
                    // here aborts with FIN_E00372.
                    if ((subNumeroDocumento || StringUtils.getEmptyAsNull(dadosBaixa.getNossoNum()) == null) && txtNumDoc != null) {
                        //Substitui o campo Nosso-Numero do Titulo pelo valor do campo Documento Do Painel de Atualização.
                        int nossoNumeroSize = dwfEntityFacade.getDAOInstance("Financeiro").getEntityPropertyDescriptorByPath("NOSSONUM").getColumnMetadata().getColumnSize();
                        if (txtNumDoc.length() > nossoNumeroSize) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00372", new Exception(String.format("O conteúdo informado no campo 'Documento' tem mais dígitos (%d) do que o permitido (%d) para o campo Nosso Número.", txtNumDoc.length(), nossoNumeroSize)));
                        }

                        dadosBaixa.setNossoNum(txtNumDoc);
                    }

                    // Only when the parameter is enabled: value 1 overwrites the history;
                    // otherwise the complement is appended after a space unless it is already
                    // contained. Example: "NF 10" and "Pagto" give "NF 10 Pagto"; a null
                    // complement becomes "", which is always found, so nothing is appended.
                    if ((Boolean) MGEFinParameter.getParameter("subst.historico.financeiro.baixa")) { // opção habilitada
                        if (BigDecimalUtil.getValueOrZero(trocarHistFin).intValue() == SOBREPOR_HISTORICO_FINANCEIRO) {
                            dadosBaixa.setHistFin(complementoHistorico);
                        } else if (StringUtils.getNullAsEmpty(dadosBaixa.getHistFin()).indexOf(StringUtils.getNullAsEmpty(complementoHistorico)) < 0) {
                            dadosBaixa.setHistFin(StringUtils.getNullAsEmpty(dadosBaixa.getHistFin()).trim() + " " + StringUtils.getNullAsEmpty(complementoHistorico));
                        }
                    }

                    dadosAdicionais.setNufin(nuFin);
                    // A non-zero company from the form overrides the title's company for this
                    // settlement.
                    if (BigDecimalUtil.getValueOrZero(codEmpUnica).intValue() != 0) {
                        dadosAdicionais.setCodEmpresa(codEmpUnica);
                    }

                    DynamicVO contaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codConta);
                    // An exclusive account may only settle titles of its own company; otherwise
                    // FIN_E00373 is raised for this title.
                    if ("S".equals(contaVO.asString("EXCLUSIVA")) && dadosAdicionais.getCodEmpresa().intValue() != contaVO.asInt("CODEMP"))
                        throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00373", new Exception(String.format("A Conta é %d exclusiva da empresa %d e não da empresa %d", codConta.intValue(), contaVO.asInt("CODEMP"), dadosAdicionais.getCodEmpresa().intValue())));

                    dadosBancarios.setCodConta(codConta);

                    /* *********************************************************
                     * Alterações referentes ao projeto - Antecipação de baixa-
                     * ********************************************************* */
                    dadosBaixa.setTemFiltroAntecipacaoBx(temFiltroAntecipacaoBx);
                    // The advance settings are copied onto every title's settlement data so the
                    // helper can handle advance-linked settlement.
                    dadosBaixa.setNuAntecipa(nuAntecipa);
                    dadosBaixa.setCodParcAntecipa(codParcAntecipa);
                    dadosBaixa.setAntBxTop(antBxTop);
                    dadosBaixa.setAntBxTipTit(antBxTipTit);
                    dadosBaixa.setAntBxNatureza(antBxNatureza);
                    dadosBaixa.setAntBxCenCus(antBxCenCus);
                    dadosBaixa.setAntBxContaBaixa(antBxContaBaixa);

                    dadosBaixa.setAntBxTopBaixa(antBxTopBaixa);
                    dadosBaixa.setAntBxLancBaixa(antBxLancBaixa);
                    dadosBaixa.setAntBxHistBaixa(antBxHistBaixa);
                    dadosBaixa.setAntBxImpressora(antBxImpressora);
                    dadosBaixa.setImprimeRecibo(paramImprimeBoleto);
                    /* ********************************************************/

                    /* ***************************************************************************************************
                     * S E B A I X A A G R U P A D A , A D I C I O N E A S B X A S E M U M A L I S T A
                     * *************************************************************************************************** */
                    if (ehBaixaAgrupada) {
                        dadosBaixaItens.add(dadosBaixa);
                        // Se esse for o ultimo da interacao ele vai gravar a colecao somente uma vez
                        if (!ite.hasNext()) {
                            baixaHelper.baixaAgrupada(dadosBaixaItens, vlrLanctoBanc, vlrTotalTaxaAntecipacao);
                        }
                    } else {
                        // Separate: each title is settled immediately with its own data.
                        baixaHelper.baixar(dadosBaixa);
                    }

                    // Titles that came from a boleto have their boleto record updated after
                    // settlement.
                    if (finVO.asBigDecimal("IDUNICO") != null) {
                        BoletoRapidoHelper.atualizaBoletoBaixa(jdbc, finVO);
                    }
                }

                // Printing and advance cleanup run only when the advance settlement parameter is
                // enabled.
                boolean usaAntecipacaoBaixa = (Boolean) MGECoreParameter.getParameter("fin.usa.antecipacao.baixa");
                if (usaAntecipacaoBaixa) {
                    Collection<ImpressaoSolicitada> impressoesSolicitadasBxAutomatica = new ArrayList<ImpressaoSolicitada>();
                    if (paramImprimeBoleto) {
                        // A receipt print request needs a printer; without one the whole call
                        // fails and rolls back.
                        if (antBxImpressora == null) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "FIN_E00374", new Exception("A impressora para impressão do recibo não está preenchida!"));
                        }

                        ImpressaoFinanceiroHelper impFin = new ImpressaoFinanceiroHelper();
                        // The receipt type depends on whether the settlement came from an advance
                        // filter.
                        if (temFiltroAntecipacaoBx) {
                            impFin.imprimirReciboAntecipacaoBaixa(nuFins, antBxImpressora);
                            impressoesSolicitadasBxAutomatica = impFin.getImpressoesSolicitadas();
                        } else {
                            impFin.imprimirReciboBaixaAutomatica(nuFins, antBxImpressora);
                            impressoesSolicitadasBxAutomatica = impFin.getImpressoesSolicitadas();
                        }
                    }

                    if (temFiltroAntecipacaoBx) {
                        // After settlement, every advance record for nuAntecipa is removed.
                        EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("AdiantamentoBaixaFinanceiro", "this.NUANTECIPA = ?", new Object[] { nuAntecipa }));
                    }

                    // Print requests go back to the client in the response body, tagged with the
                    // user id.
                    if (!impressoesSolicitadasBxAutomatica.isEmpty()) {
                        Element impressoesElem = ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadasBxAutomatica);
                        XMLUtils.addAttributeElement(impressoesElem, "codUsu", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
                        ctx.getBodyElement().addContent(impressoesElem);
                    }
                }
            } else {
                // The pending approvals are returned to the client in place of any settlement.
                Element liberacoesElem = LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(liberacoes);
                ctx.getBodyElement().addContent(liberacoesElem);
            }

        } catch (Exception e) {
            // Every exception, including the registered business errors, ends here, which rolls
            // the transaction back before rethrowing.
            throwExceptionRollingBack(e);
        } finally {
            // Runs on success and failure alike.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }


    // ***************************************************************************
    // ************************ IMPLEMENTACAO DE SESSION *************************
    // ***************************************************************************

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }

    private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        // Rollback is marked first so the container discards all settlements of the batch before
        // throwMe rethrows the error as a model exception.
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    private void verificaAcesso(String resourceID, String sigla, String msg, AuthenticationInfo authInfo) throws Exception {
        // Raises FIN_E00375 with the given message when the user lacks the resource and sigla.
        if (!new MGEAuthorizationManager().possuiAcesso(resourceID, sigla, authInfo.getUserID())) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00375", new IllegalStateException(msg));
        }
    }

    /**
     * Cuts the history to FinanceiroUtils.getTamanhoHistorico characters; null passes through
     * unchanged. Example: with size 10, a 14-character text keeps its first 10 characters.
     */
    private String ajustarComplementoHistorico(String complementoHistorico) {
        int size = FinanceiroUtils.getTamanhoHistorico();
        if ((complementoHistorico != null) && (complementoHistorico.length() > size)) {
            return complementoHistorico.substring(0, size);
        } else {
            return complementoHistorico;
        }
    }

}
