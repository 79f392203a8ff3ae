/*
 * Pays payable (expense) titles with received cheques, reverses such payments, and lists the
 * cheques still waiting to be transferred. processarBaixa reads a "transferencia" request and
 * validates the expense titles. It splits at most one title when a difference is reported, creates
 * a single bank movement for the cheque total, and marks every expense title as paid against it.
 * It then records one pending 'P' transfer row per cheque and hands the cheques to
 * BaixaTitulosDespesasChequeHelper. processaEstorno walks back from a payment movement: it removes
 * the 'T' transfer rows and restores bank accounts, deletes the cheque movements, calls the
 * helper's estorno and drops the leftover 'P' rows. The instance map valoresCampos is filled per
 * title in processarBaixa and read by duplicaGeraNovaDespesa, so it must be filled for the current
 * title before a split.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Baixas de Títulos a PAGAR
 * através de CHEQUE
 */
public class BaixaTitulosDespesasChequeSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;
    /**
     * Container-supplied context, kept so SPBeanUtils.throwExceptionRollingBack can mark the
     * transaction for rollback when a service method fails.
     */
    private SessionContext context;
    /**
     * Division in proporcionalizarDescJuroMultaImpostos uses this 64-digit HALF_UP context. A
     * ratio such as 10/3 would otherwise make BigDecimal.divide throw for a non-terminating
     * expansion.
     */
    private static MathContext MATHCTX = new MathContext(64, RoundingMode.HALF_UP);
    /**
     * Value fields of a Financeiro title that are scaled when only part of a title is paid and its
     * remainder moves to a new title. The list is filled once by the static block and shared by
     * all instances.
     */
    private static Collection<String> cCampos = new ArrayList<String>();
    /**
     * Snapshot of the current title's cCampos values, taken before any scaling. Each title in
     * processarBaixa overwrites it, and proporciona subtracts from it to give the split-off title
     * the remainder.
     */
    private Map<String, BigDecimal> valoresCampos;

    static {
        // VLRDESDOB is scaled together with the charges and taxes, so the paid title's
        // desdobramento value follows the paid share.
        cCampos.add("VLRDESC");
        cCampos.add("VLRMULTA");
        cCampos.add("VLRJURO");
        cCampos.add("VLRMULTALIB");
        cCampos.add("VLRJUROLIB");
        cCampos.add("DESPCART");
        cCampos.add("VLRVENDOR");
        cCampos.add("VLRIRF");
        cCampos.add("VLRINSS");
        cCampos.add("VLRISS");
        cCampos.add("CARTAODESC");
        cCampos.add("VLRJUROEMBUT");
        cCampos.add("VLRMULTAEMBUT");
        cCampos.add("VLRJURONEGOC");
        cCampos.add("VLRMULTANEGOC");
        cCampos.add("BASEICMS");
        cCampos.add("VLRDESDOB");
    }

    /**
     * Reverses a cheque payment in a fixed order: drop the transfer rows, restore bank accounts,
     * delete the cheque movements, call the helper's estorno, then remove the pending rows. A
     * request with CONFIRMAESTORNO true only sends a confirmation event to the client and cancels.
     * The reversal itself runs only when that flag is false.
     */
    public void processaEstorno(ServiceContext serviceContext) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {

            // The JapeSession is opened before the facade is used and closed in finally, together
            // with the JDBC session, whichever way the method exits.
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The JDBC session is opened here so the helper created below works on the same
            // wrapper.
            jdbc.openSession();

            Element baixaXml = XMLUtils.getRequiredChild(serviceContext.getRequestBody(), "devolucao");

            boolean confirmaEstorno = XMLUtils.getContentChildAsBoolean(baixaXml, "CONFIRMAESTORNO");

            if (confirmaEstorno == true) {
                // FIN_E00142=Confirma o estorno?
                // Solicita confirmação ao usuário se o estorno deve prosseguir
                String messageError = "Confirma o estorno?";
                Element eventElement = new Element("event");
                eventElement.setAttribute("messageError", messageError);
                ServiceContext.getCurrent().addClientEvent("br.com.meldaria." + "mgefin.valida.confirmaEstorno", eventElement);
                // The cancellation is caught by the generic catch below and passed to
                // throwExceptionRollingBack. The client therefore sees it as a cancelled call with
                // nothing kept.
                throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "FIN_E00142", new ServiceCanceledException());
            }

            BigDecimal nuBcoDespesa = XMLUtils.getContentChildAsBigDecimal(baixaXml, "NUBCO");
            BigDecimal nuFinDespesa = XMLUtils.getContentChildAsBigDecimal(baixaXml, "NUFINDESP");

            // NUBCO identifies the payment movement created by processarBaixa. Its VLRLANC (the
            // cheque total) is the value later handed to estorno.
            DynamicVO movimentoBancarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MovimentoBancario", nuBcoDespesa);
            BigDecimal vlrBaixa = movimentoBancarioVO.asBigDecimal("VLRLANC");

            // Identifica os Registros de Transferência
            // vinculados a Despesa
            Collection<DynamicVO> despesasTransferidas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TransferenciaCheque", " this.NUBCOORIG IS NOT NULL AND this.TIPOTRANSF = 'T' AND this.NUBCODEST = ?", new Object[]{nuBcoDespesa}));

            // Source movements of the cheques, kept without duplicates. Several transfer rows can
            // share one NUBCOORIG, and the contains check keeps each movement from being queued
            // twice.
            Collection<BigDecimal> listaCheques = new LinkedList<BigDecimal>();

            // Ensures the titles attached to the payment movement are updated only once, using the
            // first transfer row.
            boolean alteraCodCtaBcoTitDesp = false;
            // Itera sobre os registros de Transferência, estornando e
            // atualizando os Títulos de Despesas
            for (DynamicVO despesas : despesasTransferidas) {
                BigDecimal nuFin = despesas.asBigDecimal("NUFIN");
                BigDecimal transf = despesas.asBigDecimal("NUMTRANSF");
                // The transfer row is deleted by its key pair (NUFIN, NUMTRANSF) before either
                // title is touched.
                dwfFacade.removeByCriteria(new FinderWrapper("TransferenciaCheque", "NUFIN = ? AND NUMTRANSF = ?", new Object[]{nuFin, transf}));

                if (!listaCheques.contains(despesas.asBigDecimal("NUBCOORIG"))) {
                    listaCheques.add(despesas.asBigDecimal("NUBCOORIG"));
                }

                // Permite a exclusão / alteração no banco
                // Mantendo o vínculo anterior para não gerar conflito com as validações padrão do sistema.
                JapeSession.putProperty("mov.financeiro.estornando", true);

                // Runs for the first transfer row only. Every title whose NUBCO is the payment
                // movement gets that row's CODCTABCOINTORIG. With rows from accounts 5 and 7, all
                // those titles receive 5.
                if (!alteraCodCtaBcoTitDesp) {
                    // Utilizando para atualizar o titulo desdobrado
                    Collection<DynamicVO> despesasVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", " this.NUBCO = ?", new Object[]{nuBcoDespesa}));

                    for (DynamicVO despesasAlteradasVO : despesasVO) {
                        PersistentLocalEntity despesasEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", despesasAlteradasVO.asBigDecimal("NUFIN"));
                        DynamicVO despesasBaixadaVO = (DynamicVO) despesasEntity.getValueObject();
                        despesasBaixadaVO.setProperty("CODCTABCOINT", despesas.asBigDecimal("CODCTABCOINTORIG"));
                        despesasEntity.setValueObject((EntityVO) despesasBaixadaVO);
                    }
                    alteraCodCtaBcoTitDesp = true;
                }
                // Each cheque receivable title gets back the bank account it had before the
                // transfer, read from its own transfer row.
                PersistentLocalEntity financeiroEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", nuFin);

                DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
                financeiroVO.setProperty("CODCTABCOINT", despesas.asBigDecimal("CODCTABCOINTORIG"));
                financeiroEntity.setValueObject((EntityVO) financeiroVO);
            }

            // Deleta os Cheques referentes a Baixa
            for (BigDecimal nubco : listaCheques) {
                // Runs only after the loop above has deleted every transfer row that points at
                // these source movements.
                dwfFacade.removeByCriteria(new FinderWrapper("MovimentoBancario", " NUBCO = ? ", new Object[]{nubco}));
            }

            BaixaTitulosDespesasChequeHelper baixaTitDespChequeHelper = new BaixaTitulosDespesasChequeHelper(dwfFacade, jdbc);
            baixaTitDespChequeHelper.estorno(nuFinDespesa, nuBcoDespesa, BigDecimal.ZERO, vlrBaixa, false, baixaXml);

            // Deleta as Transferências pendentes da despesa
            dwfFacade.removeByCriteria(new FinderWrapper("TransferenciaCheque", "NUBCOORIG = ? AND NUBCODEST IS NULL AND TIPOTRANSF = 'P' ", new Object[]{nuBcoDespesa}));
        } catch (Exception e) {
            // Any failure, including the confirmation cancellation, is rethrown with the
            // transaction rolled back through the stored context.
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            // Fecha o jdbc
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * Serviço responsável por baixar multi-títulos de despesas através de cheque.
     *
     * @param serviceContext
     * @throws MGEModelException
     */
    public void processarBaixa(ServiceContext serviceContext) throws MGEModelException {
        // Pays each expense title and registers it in an acerto (TGFFRE) row. The one compensation
        // movement is created on the first title and shared by all titles and all cheque transfer
        // rows. The cheque part (pending rows, helper transfer, traceability) runs after every
        // title has been written.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // The logged user is written as CODUSUBAIXA and is also used to look up an open cash
            // register for each title.
            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

            // Both flags are set before any entity is written, so they are present on the session
            // for every create and update that follows.
            JapeSession.putProperty("movimento.bancario.ignora.validacao.transferencia", true);
            JapeSession.putProperty("br.com.meldaria.mgefin.model.services.baixa.despesa.com.cheque", true);

            // Recupera os Atributos Dinâmicos
            Element baixaXml = XMLUtils.getRequiredChild(serviceContext.getRequestBody(), "transferencia");

            BaixaTitulosDespesasChequeHelper.ParamsBaixa params = new BaixaTitulosDespesasChequeHelper.ParamsBaixa();
            params.codTopTransf = XMLUtils.getContentChildAsBigDecimal(baixaXml, "TOPTRANSF");
            params.codLancOrig = XMLUtils.getContentChildAsBigDecimal(baixaXml, "LANCORIG");
            params.codLancDest = XMLUtils.getContentChildAsBigDecimal(baixaXml, "LANCDEST");

            params.codTopBaixaDesp = XMLUtils.getContentChildAsBigDecimal(baixaXml, "TOPBAIXA");
            params.codLancBaixaDesp = XMLUtils.getContentChildAsBigDecimal(baixaXml, "LANCBAIXADESP");
            params.codContaBaixaDesp = XMLUtils.getContentChildAsBigDecimal(baixaXml, "CONTABAIXADESP");
            params.dhBaixa = XMLUtils.getContentChildAsTimeStamp(baixaXml, "DTBAIXADESP");
            // The paid value handed to the helper is the cheque total, not the sum of the titles.
            params.vlrBaixa = XMLUtils.getContentChildAsBigDecimal(baixaXml, "totalCheques");

            BigDecimal totalCheques = XMLUtils.getContentChildAsBigDecimal(baixaXml, "totalCheques");
            // The amount not covered by the cheques is taken from one title only: the first whose
            // value exceeds it. Example: titles of 1000 and 500 with diferenca 200. The first pays
            // 800 and a new title takes the remaining 200. diferenca is then zeroed, so the second
            // title pays its full 500.
            BigDecimal diferencaBaixa = XMLUtils.getContentChildAsBigDecimal(baixaXml, "diferenca");

            Element despesas = baixaXml.getChild("titulosDespesas");
            Element receitas = baixaXml.getChild("tituloreceita");

            Collection<BigDecimal> financeirosDespesas = XMLUtils.getChildrenContentAsBigDecimalCollection(despesas, "NUFIN");
            // The cheque receivable titles come from the CHEQUES children of "tituloreceita".
            Collection<BigDecimal> financeirosReceitas = XMLUtils.getChildrenContentAsBigDecimalCollection(receitas, "CHEQUES");
            // Validation runs before anything is written. One failing title aborts the whole
            // payment with FIN_E00143.
            validarTitulos(dwfFacade, financeirosDespesas);

            boolean isPriVez = true;
            DynamicVO movimentoCompensacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MovimentoBancario");
            // One transfer number for the whole operation, stamped on the compensation movement
            // and on every cheque transfer row.
            BigDecimal numTransf = ComercialUtils.pegaCodigoTGFNUM("NUMTRANSF", "MovimentoBancario", "TGFMBC", "TGFMBC_TRF", BigDecimal.ONE);

            valoresCampos = new HashMap<String, BigDecimal>();
            for (BigDecimal finDespesa : financeirosDespesas) {
                // A fresh acerto number per title. A title and the title split off from it share
                // the same number.
                BigDecimal numAcerto = ComercialUtils.pegaCodigoTGFNUM("NUACERTO", "AcertoFrete", "TGFFRE", "SEQUENCIA", BigDecimal.ONE);
                // Seleciona o Título atual
                PersistentLocalEntity financeiroDespesaOrigemEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", finDespesa);

                // Atualiza campos monitorados pela b_financeiro
                DynamicVO financeiroDespesaOrigemVO = (DynamicVO) financeiroDespesaOrigemEntity.getValueObject();

                // Salva os valores originais dos campos monitorados do financeiro que precisam
                // ser reduzidos para baixar um valor menor que o liquido
                for (String campo : cCampos) {
                    // Saved with OrZero, so an empty field counts as 0. It must be saved before
                    // the split, because the split-off title's values are computed as these
                    // originals minus the scaled share.
                    valoresCampos.put(campo, financeiroDespesaOrigemVO.asBigDecimalOrZero(campo));
                }

                // Title value signed by RECDESP. vlrBaixaTotal keeps the full value as the divisor
                // for scaling, while vlrBaixa may be reduced below.
                BigDecimal vlrBaixaTotal = financeiroDespesaOrigemVO.asBigDecimal("VLRLIQUIDO").multiply(financeiroDespesaOrigemVO.asBigDecimal("RECDESP"));
                BigDecimal vlrBaixa = financeiroDespesaOrigemVO.asBigDecimal("VLRLIQUIDO").multiply(financeiroDespesaOrigemVO.asBigDecimal("RECDESP"));
                // compareTo on BigDecimal returns 1 for greater. The split happens only when
                // diferenca is positive and strictly below the title value, so a title equal to
                // the difference is paid in full.
                if (diferencaBaixa.compareTo(BigDecimal.ZERO) == 1 && vlrBaixa.compareTo(diferencaBaixa) == 1) {

                    vlrBaixa = vlrBaixa.subtract(diferencaBaixa);

                    // The new title receives the unpaid share of every cCampos field. With VLRJURO
                    // 30, total 1000 and 800 paid, it keeps 30 - 24 = 6.
                    BigDecimal novoFinDespesaGerado = duplicaGeraNovaDespesa(financeiroDespesaOrigemVO, dwfFacade, vlrBaixaTotal, vlrBaixa);

                    // Seleciona o Título original para reduzir os valores para nao ficar divergente
                    proporcionalizarDescJuroMultaImpostos(vlrBaixaTotal, vlrBaixa, financeiroDespesaOrigemVO, dwfFacade);

                    // Zeroed so that no later title is split.
                    diferencaBaixa = BigDecimal.ZERO;

                    insereTGFFRE(novoFinDespesaGerado, dwfFacade, numAcerto);

                }
                insereTGFFRE(finDespesa, dwfFacade, numAcerto);

                // The movement is built only for the first title. Its VLRLANC is the cheque total,
                // and NUBCO and DHTIPOPER are nulled so they are assigned on create.
                if (isPriVez == true) {
                    movimentoCompensacaoVO.setProperty("NUBCO", null);
                    movimentoCompensacaoVO.setProperty("DHTIPOPER", null);
                    movimentoCompensacaoVO.setProperty("NUMTRANSF", numTransf);
                    movimentoCompensacaoVO.setProperty("RECDESP", BigDecimal.ONE.negate());
                    movimentoCompensacaoVO.setProperty("CODCTABCOINT", params.codContaBaixaDesp);
                    movimentoCompensacaoVO.setProperty("CODLANC", params.codLancBaixaDesp);
                    movimentoCompensacaoVO.setProperty("CODTIPOPER", params.codTopBaixaDesp);
                    movimentoCompensacaoVO.setProperty("HISTORICO", "Baixa T\u00edtulos Despesas com Cheques (Baixa)");
                    movimentoCompensacaoVO.setProperty("DTLANC", params.dhBaixa);
                    movimentoCompensacaoVO.setProperty("ORIGMOV", "F");
                    movimentoCompensacaoVO.setProperty("CONCILIADO", "N");
                    movimentoCompensacaoVO.setProperty("VLRLANC", totalCheques);
                    movimentoCompensacaoVO.setProperty("SALDO", BigDecimal.ZERO);
                    // Tentando preencher o NumDoc com nosso numero caso tenha
                    movimentoCompensacaoVO.setProperty("NUMDOC", getNossoNumeroOrNull(financeiroDespesaOrigemVO));
                    dwfFacade.createEntity("MovimentoBancario", (EntityVO) movimentoCompensacaoVO);
                    isPriVez = false;
                }

                // VLRBAIXA is this title's own (possibly reduced) value. VLRCHEQUE repeats the
                // full cheque total on every title.
                financeiroDespesaOrigemVO.setProperty("CODTIPOPERBAIXA", params.codTopBaixaDesp);
                financeiroDespesaOrigemVO.setProperty("CODCTABCOINT", params.codContaBaixaDesp);
                financeiroDespesaOrigemVO.setProperty("DHBAIXA", params.dhBaixa);
                financeiroDespesaOrigemVO.setProperty("VLRBAIXA", vlrBaixa);
                financeiroDespesaOrigemVO.setProperty("NUBCO", movimentoCompensacaoVO.asBigDecimal("NUBCO"));
                financeiroDespesaOrigemVO.setProperty("VLRCHEQUE", totalCheques);
                financeiroDespesaOrigemVO.setProperty("CODEMPBAIXA", financeiroDespesaOrigemVO.asBigDecimal("CODEMP"));
                financeiroDespesaOrigemVO.setProperty("CODUSUBAIXA", codUsuLogado);

                // The text is appended with no separator and capped at 255 characters. An existing
                // 230-character history plus the 40-character text gives 270, which is cut to 255.
                if (financeiroDespesaOrigemVO.asString("HISTORICO") != null) {
                    String historico = financeiroDespesaOrigemVO.getProperty("HISTORICO").toString() + "Baixa de T\u00edtulos de Despesas com Cheques";
                    if (historico.length() > 255) {
                        financeiroDespesaOrigemVO.setProperty("HISTORICO", historico.substring(0, 255));
                    } else {
                        financeiroDespesaOrigemVO.setProperty("HISTORICO", financeiroDespesaOrigemVO.getProperty("HISTORICO") + "Baixa de T\u00edtulos de Despesas com Cheques");
                    }
                } else {
                    financeiroDespesaOrigemVO.setProperty("HISTORICO", "Baixa de T\u00edtulos de Despesas com Cheques");
                }
                // The VO already holds every change above, including the scaling from a split, and
                // is written through a freshly fetched entity.
                PersistentLocalEntity despesaOrigem = dwfFacade.findEntityByPrimaryKey("Financeiro", finDespesa);
                despesaOrigem.setValueObject((EntityVO) financeiroDespesaOrigemVO);

                DynamicVO caixaAbertoVO = CaixaHelper.getVOCaixaAberto(codUsuLogado);

                // Cash is recorded only when the user has an open register with a non-zero
                // account. RECDESP is passed negated.
                if (caixaAbertoVO != null && caixaAbertoVO.asInt("CODCTABCOINT") != 0) {

                    CaixaHelper.gravarMovimentoCaixa(financeiroDespesaOrigemVO.asBigDecimal("NUFIN"), financeiroDespesaOrigemVO.asBigDecimal("RECDESP").negate(), movimentoCompensacaoVO.asBigDecimal("NUBCO"), "F", financeiroDespesaOrigemVO.asBigDecimal("VLRBAIXA"), codUsuLogado);
                }
            }

            // Set once any cheque title has NUCHQ above zero, and never reset, so one tracked
            // cheque is enough to trigger traceability.
            boolean temChequeRastreado = false;
            for (BigDecimal finanChequeReceita : financeirosReceitas) {

                DynamicVO financeiroReceitaOrigemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", finanChequeReceita);

                if (!temChequeRastreado) {
                    temChequeRastreado = financeiroReceitaOrigemVO.asBigDecimalOrZero("NUCHQ").compareTo(BigDecimal.ZERO) > 0;
                }

                // One pending row per cheque: origin is the compensation movement, and there is no
                // destination yet. buscaTitulosCheque lists these rows and processaEstorno deletes
                // them.
                DynamicVO transferenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TransferenciaCheque");

                transferenciaVO.setProperty("NUFIN", finanChequeReceita);
                transferenciaVO.setProperty("NUMTRANSF", numTransf);
                transferenciaVO.setProperty("NUBCOORIG", movimentoCompensacaoVO.asBigDecimal("NUBCO"));
                transferenciaVO.setProperty("TIPOTRANSF", "P");
                transferenciaVO.setProperty("CODUSU", BigDecimal.ZERO);
                transferenciaVO.setProperty("CODEMPBAIXAORIG", financeiroReceitaOrigemVO.asBigDecimal("CODEMP"));
                transferenciaVO.setProperty("CODTIPTITORIG", financeiroReceitaOrigemVO.asBigDecimal("CODTIPTIT"));
                transferenciaVO.setProperty("CODCTABCOINTORIG", financeiroReceitaOrigemVO.asBigDecimal("CODCTABCOINT"));
                transferenciaVO.setProperty("DTALTER", TimeUtils.getNow());
                dwfFacade.createEntity("TransferenciaCheque", (EntityVO) transferenciaVO);

            }

            BaixaTitulosDespesasChequeHelper baixaTitDespChequeHelper = new BaixaTitulosDespesasChequeHelper(dwfFacade, jdbc);
            // The helper receives the same facade, JDBC session and params, including the transfer
            // TOP and lancamento codes read from the request.
            baixaTitDespChequeHelper.transferirCheques(financeirosReceitas, movimentoCompensacaoVO.asBigDecimal("NUBCO"), params);

            // Payment traceability is recorded only when a tracked cheque was seen and the feature
            // is enabled.
            if (temChequeRastreado && (RastreabilidadeChequeUtil.usaRastreabilidadeCheque())) {
                BigDecimal nuBco = movimentoCompensacaoVO != null ? movimentoCompensacaoVO.asBigDecimal("NUBCO") : null;
                RastreabilidadeChequeUtil.registrarPagamentoDespesas(numTransf, nuBco, financeirosReceitas, financeirosDespesas);
            }


        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            // Fecha o jdbc
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }


    /**
     * Returns NOSSONUM as a number for NUMDOC, or null. A parse failure leaves null. A value whose
     * integer part has more than 10 digits, or that has any scale, is also dropped. Examples:
     * "12345" gives 12345, "12345678901" gives null, "12.5" gives null, and "1.0" gives null
     * because its scale is 1.
     */
    private BigDecimal getNossoNumeroOrNull(DynamicVO financeiroDespesaOrigemVO) {
        BigDecimal nossoNumero = null;
        try {
            nossoNumero = BigDecimalUtil.valueOf(financeiroDespesaOrigemVO.asString("NOSSONUM"));
        } catch (Exception e) {
            // Deixar null por enquanto
        }
        if (nossoNumero != null && (nossoNumero.toBigInteger().toString().length() > 10
                || nossoNumero.scale() > 0)) {
            // Nao atribuir caso tenha mais de 10 digitos ou nao seja inteiro
            nossoNumero = null;
        }
        return nossoNumero;
    }

    /**
     * On entry the VO holds the paid share of each field. Each field is replaced by the saved
     * original minus that share, so the origin and the new title add up to the original. An
     * original of 30 with a share of 24 leaves 6.
     */
    private DynamicVO proporciona(Map<String, BigDecimal> valoresCampos, DynamicVO financeiroDespesaNovoVO) {
        for (String campo : cCampos) {
            // Reduz os valores que foram proporcionalizados no financeiro duplicado do VLRLIQUIDO
            BigDecimal valorCampoFin = valoresCampos.get(campo);
            BigDecimal valorCampoProporcionalizado = financeiroDespesaNovoVO.asBigDecimal(campo);
            financeiroDespesaNovoVO.setProperty(campo, valorCampoFin.subtract(valorCampoProporcionalizado));

        }
        return financeiroDespesaNovoVO;
    }

    private void insereTGFFRE(BigDecimal finDespesa, EntityFacade dwfFacade, BigDecimal numAcerto) throws Exception {
        // Registra o título no acerto (TGFFRE)
        DynamicVO acerteFreteNovaDespesaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcertoFrete");
        acerteFreteNovaDespesaVO.setProperty("NUACERTO", numAcerto);
        acerteFreteNovaDespesaVO.setProperty("NUFIN", finDespesa);
        acerteFreteNovaDespesaVO.setProperty("TIPACERTO", "P");
        acerteFreteNovaDespesaVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
        acerteFreteNovaDespesaVO.setProperty("DHALTER", TimeUtils.getNow());
        dwfFacade.createEntity("AcertoFrete", (EntityVO) acerteFreteNovaDespesaVO);
    }

    /**
     * Sets each cCampos field to round(field / total × part, 2) and writes the VO to the entity
     * looked up by NUFIN. With 1000 total and 800 paid, 30 becomes 0.03 × 800 = 24.00. The total
     * is never zero here, because it is only called when the title value exceeds a positive
     * difference.
     */
    private DynamicVO proporcionalizarDescJuroMultaImpostos(BigDecimal vlrTotalBaixa, BigDecimal vlrABaixar, DynamicVO financeiroVO, EntityFacade dwfFacade) throws Exception {
        PersistentLocalEntity fincaneiroParamVO = dwfFacade.findEntityByPrimaryKey("Financeiro", financeiroVO.asBigDecimal("NUFIN"));

        BigDecimal curVlrLiq = BigDecimal.ZERO;
        for (String campo : cCampos) {
            // Proporcionaliza, para baixar o menor, VLR a baixar
            // Pelo valor do VLRLIQUIDO
            // divide o campo atual pelo valor TOTAL
            // depois multiplica o campo atual pelo valor QUE TA BAIXANDO
            // desdobrar pelo valor que esta baixando
            financeiroVO.setProperty(campo, BigDecimalUtil.getRounded(financeiroVO.asBigDecimalOrZero(campo).divide(vlrTotalBaixa, MATHCTX).multiply(vlrABaixar), 2));
        }

        // Seta os valores Liquidos e Valores Desdobrados
        fincaneiroParamVO.setValueObject((EntityVO) financeiroVO);
        // vlr a baixar - valor liquido * recdesp
        curVlrLiq = vlrABaixar.subtract(financeiroVO.asBigDecimal("VLRLIQUIDO").multiply(financeiroVO.asBigDecimal("RECDESP")));

        if (curVlrLiq.doubleValue() != 0) {
            // This adjustment is made on the VO only, after the entity write above. It reaches the
            // database when the caller writes the VO again.
            financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimal("VLRDESDOB").add(curVlrLiq));
        }

        return financeiroVO;
    }


    /**
     * Clones the origin title with references cleared and NUFIN nulled, so creation assigns a new
     * key. Rateio lines are attached only when the clone of the apportionment is non-empty. After
     * creation the VO is first scaled to the paid share, then inverted to the remainder by
     * proporciona. That order is required because proporciona subtracts the scaled values from
     * valoresCampos.
     */
    private BigDecimal duplicaGeraNovaDespesa(DynamicVO financeiroDespesaOrigem, EntityFacade dwfFacade, BigDecimal vlrBaixaTotal, BigDecimal vlrBaixa) throws Exception {
        DynamicVO pendenciaVO = (DynamicVO) financeiroDespesaOrigem.buildClone();
        pendenciaVO.clearReferences();
        pendenciaVO.setProperty("NUFIN", null);
        Collection<DynamicVO> rateios = FinanceiroUtils.cloneRateio(financeiroDespesaOrigem);

        if (CollectionUtils.isNotEmpty(rateios)) {
            pendenciaVO.setProperty("RateioRecDesp", rateios);
        }

        PersistentLocalEntity financeiroDespesaNova = dwfFacade.createEntity("Financeiro", (EntityVO) pendenciaVO);

        pendenciaVO = (DynamicVO) financeiroDespesaNova.getValueObject();

        pendenciaVO = proporcionalizarDescJuroMultaImpostos(vlrBaixaTotal, vlrBaixa, pendenciaVO, dwfFacade);

        pendenciaVO = proporciona(valoresCampos, pendenciaVO);

        // The split-off title is stored with AUTORIZADO 'N'.
        pendenciaVO.setProperty("AUTORIZADO", "N");

        financeiroDespesaNova.setValueObject((EntityVO) pendenciaVO);
        // The NUFIN is read back from the entity because the key only exists after createEntity.
        return ((DynamicVO) financeiroDespesaNova.getValueObject()).asBigDecimal("NUFIN");
    }

    /**
     * Método responsável por verificar se o valor da baixa a ser realizada está dentro dos limites do titulo
     *
     * @param financeirosDespesas
     * @throws MGEModelException
     */
    public void validarTitulos(EntityFacade dwfFacade, Collection<BigDecimal> financeirosDespesas) throws MGEModelException {
        // Each validator runs with a zero value and its exception is counted rather than rethrown,
        // so every title and check runs before a single FIN_E00143 is raised. An empty collection
        // passes. The FIN_E00143 exception is itself caught below and rethrown through throwMe.
        int intCont = 0;
        try {


            for (BigDecimal despesasOrigem : financeirosDespesas) {
                DynamicVO financeiroDespesaOrigemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", despesasOrigem);

                // Valida se a quantidade de possiveis liberados de excedentes nao diminui das subtrações
                try {
                    FinanceiroUtils.validarDesconto(financeiroDespesaOrigemVO, BigDecimal.ZERO);
                } catch (Exception e) {
                    intCont++;
                }
                try {
                    FinanceiroUtils.validarPerdaoMulta(financeiroDespesaOrigemVO, BigDecimal.ZERO);
                } catch (Exception e) {
                    intCont++;
                }
                try {
                    FinanceiroUtils.validarPerdaoJuro(financeiroDespesaOrigemVO, BigDecimal.ZERO);
                } catch (Exception e) {
                    intCont++;
                }
            }
            if (intCont > 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "FIN_E00143", new MGEModelException("Aguardando libera\u00e7\u00e3o de limites."));
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Método responsável por buscar títulos.
     */
    public void buscaTitulosCheque(ServiceContext serviceContext) throws MGEModelException {
        // Lists pending cheque transfers ('P' with no destination). Each row is joined to the
        // cheque title (FIN), the cheque's movement (MBC) and the expense titles paid from the
        // origin movement (DESP). DISTINCT collapses the repeats produced when several expense
        // titles share that movement.
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            Element params = XMLUtils.getRequiredChild(serviceContext.getRequestBody(), "params");
            BigDecimal numeroCheque = XMLUtils.getContentChildAsBigDecimal(params, "NUMCHEQUE");
            BigDecimal numeroDuplicata = XMLUtils.getContentChildAsBigDecimal(params, "NUMDUPL");
            BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(params, "CODEMP");
            BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal(params, "CODPARC");

            sql.appendSql("SELECT DISTINCT");
            //Entidade tem esse nome TGFTRC
            sql.appendSql(" TRC.NUMTRANSF AS NUMTRANSF");
            sql.appendSql(", TRC.NUFIN ");
            sql.appendSql(", TRC.NUBCOORIG ");
            sql.appendSql(", TRC.NUBCODEST ");
            sql.appendSql(", TRC.CODEMPBAIXAORIG ");
            sql.appendSql(", TRC.CODTIPTITORIG ");
            sql.appendSql(", TRC.CODCTABCOINTORIG ");
            sql.appendSql(", TRC.CODCTABCOINTDEST ");
            sql.appendSql(" , MBC.NUMDOC AS NUMDOC");
            sql.appendSql(", FIN.NUMDUPL ");
            sql.appendSql("FROM TGFTRC TRC ");
            sql.appendSql(", TGFFIN FIN ");
            sql.appendSql(", TGFFIN DESP ");
            sql.appendSql(", TGFMBC MBC ");
            sql.appendSql("WHERE TRC.NUBCODEST IS NULL ");
            sql.appendSql("AND TRC.TIPOTRANSF = 'P' ");
            sql.appendSql("AND TRC.NUFIN = FIN.NUFIN ");
            sql.appendSql("AND MBC.NUBCO = FIN.NUBCO ");
            // Each filter is disabled by the value 0. CODEMP and CODPARC match either the cheque
            // title or the expense title.
            sql.appendSql("AND (:NUMDOC = 0 OR MBC.NUMDOC = :NUMDOC) ");
            sql.appendSql("AND (:NUMDUPL = 0 OR FIN.NUMDUPL = :NUMDUPL) ");
            sql.appendSql("AND (:CODEMP = 0 OR FIN.CODEMP = :CODEMP OR DESP.CODEMP = :CODEMP) ");
            sql.appendSql("AND TRC.NUBCOORIG = DESP.NUBCO ");
            sql.appendSql("AND (:CODPARC = 0 OR FIN.CODPARC = :CODPARC OR DESP.CODPARC = :CODPARC) ");
            // Newest transfer number first, then cheque NUFIN within each transfer.
            sql.appendSql("ORDER BY 1 DESC, 2");

            // Filtros não informados viram 0
            sql.setNamedParameter("NUMDOC", numeroCheque == null ? 0 : numeroCheque);
            sql.setNamedParameter("NUMDUPL", numeroDuplicata == null ? 0 : numeroDuplicata);
            sql.setNamedParameter("CODEMP", codEmp == null ? 0 : codEmp);
            sql.setNamedParameter("CODPARC", codParc == null ? 0 : codParc);

            ResultSet result = sql.executeQuery();

            // The rows are returned under an "entities" element with one "entity" child per row.
            serviceContext.getBodyElement().addContent(XMLUtils.buildXMLFromResultSet("entities", "entity", result));
            result.close();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }




    /**
     * Stores the context used for rollback in processaEstorno and processarBaixa.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }

    /**
     * The remaining EJB lifecycle callbacks do nothing, since the bean keeps no resources between
     * calls.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

}
