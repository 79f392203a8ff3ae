/*
 * Runs commission closing and the financial adjustment of pending commission residues as XML
 * service operations. fecharComissao reads closing preferences and commission values from the
 * request, validates them, loads them into a FechamentoComissaoHelper and writes back the number
 * of entries generated. consultarResiduoComPendente and gerarAjusteFinanceiro read a payment-date
 * range and a seller code into adjustment preferences: the first returns the pending residues, and
 * the second generates adjustments from the commissions listed in the request. Each operation
 * opens a JapeSession and a JDBC session and closes both in finally. fecharComissao and
 * gerarAjusteFinanceiro mark the transaction for rollback on failure through the SessionContext
 * stored by setSessionContext.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.helper.FechamentoComissaoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class FechamentoComissaoSPBean implements SessionBean {

    /**
     * Stored by setSessionContext. fecharComissao passes it to SPBeanUtils and
     * gerarAjusteFinanceiro calls setRollbackOnly on it, so both need it set before any request
     * arrives.
     */
    private SessionContext context;


    /**
     * Expects a params element holding one preferences child and one or more valorComissao
     * children. Steps run in a fixed order: preferences are built and validated, the helper is
     * created with them, the reference date is set, the values are added, and fecharComissoes runs
     * last. Its count goes back as the text of a lancamentos element. Every exception, including
     * the validation IllegalArgumentExceptions, is handed to
     * SPBeanUtils.throwExceptionRollingBack.
     */
    public void fecharComissao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // JDOM getChild returns null when params is absent, so a request without it fails on
            // the next line with a NullPointerException, which the catch block handles like any
            // other failure.
            Element params = ctx.getRequestBody().getChild("params");
            // Validation happens here, before the helper is built, so invalid preferences stop the
            // request before any value is added.
            FechamentoComissaoHelper.PreferenciasFechamento preferencias = buildPreferencesFromXml(params.getChild("preferences"));

            AuthenticationInfo info = (AuthenticationInfo) ctx.getAutentication();
            FechamentoComissaoHelper helper = new FechamentoComissaoHelper(info.getUserID().intValue(), preferencias,
                    dwfFacade);


            // buildPreferencesFromXml has already rejected a missing dtVencimento, so this date is
            // never null here.
            helper.setReferencia(preferencias.dataVencRef);
            addValoresComissoes(params.getChildren("valorComissao"), helper);
            int lancamentosGerados = helper.fecharComissoes();

            Element lancamentos = new Element("lancamentos");
            lancamentos.setText(String.valueOf(lancamentosGerados));
            ctx.getBodyElement().addContent(lancamentos);
        } catch (Exception e) {
            // Any failure passes through here, so nothing the helper wrote in this transaction is
            // kept.
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            // A handle stays null if the failure came before it was opened, so these calls can
            // receive null. The JDBC session is closed before the Jape session, the reverse of the
            // order they were opened.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Rejects an empty list with FIN_E00254. Otherwise each valorComissao element becomes one
     * ValorComissao, added in document order. Attributes are copied as they are, and no attribute
     * is checked for presence here.
     */
    private void addValoresComissoes(List<Element> valores, FechamentoComissaoHelper helper) {
        if (valores.isEmpty()) {
            // The pattern used throughout this class: SKError.registry records the exception under
            // the error code and returns it, the cast restores its type so it can be thrown, and
            // the message is looked up by key from the localized bundle.
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00254",
                    new IllegalArgumentException(
                            I18nServerSideBundle.getString("nroLinhasSelectedTemSerMaiorZero", FechamentoComissaoSPBean.class)));
        }

        for (Element valorComissaoEl : valores) {
            FechamentoComissaoHelper.ValorComissao valorComissao = new FechamentoComissaoHelper.ValorComissao();

            valorComissao.codigoVendedor = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "codigoVendedor");
            valorComissao.codigoFormula = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "codigoFormula");
            // Some attribute names differ from the field names: tipoComissao fills tipo,
            // codigoParcVend fills codigoParceiroVendedor, and valorTxCartao fills
            // valorTaxaCartao.
            valorComissao.tipo = XMLUtils.getAttributeAsString(valorComissaoEl, "tipoComissao");
            valorComissao.tipoIntegracao = XMLUtils.getAttributeAsString(valorComissaoEl, "tipoIntegracao");
            valorComissao.codigoParceiroVendedor = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "codigoParcVend");
            valorComissao.numeroNotaOrigem = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "numeroNotaOrigem");
            valorComissao.comissaoParcela = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "comissaoParcela");
            valorComissao.comissaoParcelaLiquida = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "comissaoParcelaLiquida");
            valorComissao.valorComissao = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "valorComissao");
            valorComissao.numeroFinanceiro = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "numeroFinanceiro");
            valorComissao.numeroFinanceiroOrigem = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "numeroFinanceiroOrigem");
            valorComissao.numeroOsOrigem = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "numeroOsOrigem");
            valorComissao.numeroItemOrigem = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "numeroItemOrigem");
            valorComissao.codigoEvento = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "codigoEvento");
            valorComissao.valorDesconto = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "valorDesconto");
            valorComissao.valorTaxaCartao = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "valorTxCartao");
            valorComissao.comissao = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "comissao");
            valorComissao.percentComissao = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "percentComissao");
            valorComissao.codigoTipoNegociacao = XMLUtils.getAttributeAsBigDecimal(valorComissaoEl, "codigoTipoNegociacao");
            valorComissao.dataNegociacao = XMLUtils.getAttributeAsTimestamp(valorComissaoEl, "dataNegociacao");
            valorComissao.dataBaixa = XMLUtils.getAttributeAsTimestamp(valorComissaoEl, "dataBaixa");
            valorComissao.tipMov = XMLUtils.getAttributeAsString(valorComissaoEl, "tipMov");

            helper.addValorComissao(valorComissao);
        }
    }

    /**
     * Checks run in a fixed order and the first failure throws, so each call reports at most one
     * error code. An integracao of "F" or "A" requires the financial fields conta, banco,
     * tipoTitulo, tipoOperacao and natureza, plus centroCusto and projeto outside the JivaW
     * profile. "P" or "A" requires evento. empresa and dtVencimento are always required. For
     * example, integracao "P" with no conta passes, but it fails with FIN_E00260 if evento is
     * missing. Any other value, including an absent one, requires only empresa and dtVencimento.
     */
    private FechamentoComissaoHelper.PreferenciasFechamento buildPreferencesFromXml(Element preferences) throws Exception {
        // The facade is used only to look up Natureza, CentroResultado and Projeto, to check that
        // they are analytic.
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        if (preferences == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00255",
                    new IllegalArgumentException(
                            I18nServerSideBundle.getString("tagPreferecesNaoEncontr", FechamentoComissaoSPBean.class)));
        }

        FechamentoComissaoHelper.PreferenciasFechamento prefFechamento = new FechamentoComissaoHelper.PreferenciasFechamento();
        prefFechamento.tipoIntegracaoUsuario = XMLUtils.getContentChildAsString(preferences, "integracao");
        prefFechamento.codigoConta = XMLUtils.getContentChildAsBigDecimal(preferences, "conta");

        // "A" sets both flags, so it needs the financial fields and evento together.
        Boolean validaIntegraFinanceiro = "F".equals(prefFechamento.tipoIntegracaoUsuario) || "A".equals(prefFechamento.tipoIntegracaoUsuario);
        Boolean validaIntegraFolha = "P".equals(prefFechamento.tipoIntegracaoUsuario) || "A".equals(prefFechamento.tipoIntegracaoUsuario);
        if (prefFechamento.codigoConta == null && validaIntegraFinanceiro)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00256",
                    new IllegalArgumentException(
                            I18nServerSideBundle.getString("contaBancariaObrigat", FechamentoComissaoSPBean.class)));

        prefFechamento.codigoBanco = XMLUtils.getContentChildAsBigDecimal(preferences, "banco");
        if (prefFechamento.codigoBanco == null && validaIntegraFinanceiro)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00257",
                    new IllegalArgumentException(
                            I18nServerSideBundle.getString("bancoObrigatorio", FechamentoComissaoSPBean.class)));

        prefFechamento.codigoTipoTitulo = XMLUtils.getContentChildAsBigDecimal(preferences, "tipoTitulo");
        if (prefFechamento.codigoTipoTitulo == null && validaIntegraFinanceiro)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00258",
                    new IllegalArgumentException(
                            I18nServerSideBundle.getString("tipotituloObrigatorio", FechamentoComissaoSPBean.class)));

        prefFechamento.codigoTipoOperacao = XMLUtils.getContentChildAsBigDecimal(preferences, "tipoOperacao");
        if (prefFechamento.codigoTipoOperacao == null && validaIntegraFinanceiro)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00259",
                    new IllegalArgumentException(
                            I18nServerSideBundle.getString("tipoOperacaoObrigatorio", FechamentoComissaoSPBean.class)));

        prefFechamento.codigoEvento = XMLUtils.getContentChildAsBigDecimal(preferences, "evento");
        if (prefFechamento.codigoEvento == null && validaIntegraFolha)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00260",
                    new IllegalArgumentException(
                            I18nServerSideBundle.getString("eventoObrigatorio", FechamentoComissaoSPBean.class)));

        prefFechamento.codigoNatureza = XMLUtils.getContentChildAsBigDecimal(preferences, "natureza");
        if (prefFechamento.codigoNatureza == null && validaIntegraFinanceiro)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00261",
                    new IllegalArgumentException(
                            I18nServerSideBundle.getString("naturezaobrigatorio", FechamentoComissaoSPBean.class)));
        // A natureza that is given is checked even when it is not required. Its ANALITICA column
        // must be "S", otherwise the request fails with FIN_E00262.
        if (prefFechamento.codigoNatureza != null) {
            DynamicVO naturezaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Natureza", prefFechamento.codigoNatureza);
            if (!"S".equals(naturezaVO.asString("ANALITICA")))
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00262",
                        new IllegalArgumentException(
                                I18nServerSideBundle.getString("deveSelecionarNaturezaAnat", FechamentoComissaoSPBean.class)));
        }

        prefFechamento.codigoCentroResultado = XMLUtils.getContentChildAsBigDecimal(preferences, "centroCusto");
        prefFechamento.codigoProjeto = XMLUtils.getContentChildAsBigDecimal(preferences, "projeto");
        // Under the JivaW profile, centroCusto and projeto are still read into the preferences,
        // but they are neither required nor checked for the analytic flag.
        if(!ApplicationProfileManager.getInstance().isJivaW()){
            if (prefFechamento.codigoCentroResultado == null && validaIntegraFinanceiro)
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00263",
                        new IllegalArgumentException(
                                I18nServerSideBundle.getString("centroResultobrigatorio", FechamentoComissaoSPBean.class)));
            if (prefFechamento.codigoCentroResultado != null) {
                DynamicVO centroResultadoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CentroResultado",
                        prefFechamento.codigoCentroResultado);
                // This entity is checked through the ANALITICO column, while natureza uses
                // ANALITICA.
                if (!"S".equals(centroResultadoVO.asString("ANALITICO")))
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00264",
                            new IllegalArgumentException(
                                    I18nServerSideBundle.getString("deveSelecionarCentrResultAnat", FechamentoComissaoSPBean.class)));
            }
            if (prefFechamento.codigoProjeto == null && validaIntegraFinanceiro)
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00265",
                        new IllegalArgumentException(
                                I18nServerSideBundle.getString("projetoObrigatorio", FechamentoComissaoSPBean.class)));
            if (prefFechamento.codigoProjeto != null) {
                DynamicVO projetoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Projeto", prefFechamento.codigoProjeto);
                if (!"S".equals(projetoVO.asString("ANALITICO")))
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00266",
                            new IllegalArgumentException(
                                    I18nServerSideBundle.getString("deveSelecionarProjetoAnat", FechamentoComissaoSPBean.class)));
            }
        }

        prefFechamento.codigoEmpresa = XMLUtils.getContentChildAsBigDecimal(preferences, "empresa");
        if (prefFechamento.codigoEmpresa == null)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00267",
                    new IllegalArgumentException(
                            I18nServerSideBundle.getString("lblempresaObrig", FechamentoComissaoSPBean.class)));

        // Read from the dtVencimento child. fecharComissao later passes it to the helper as the
        // reference date.
        prefFechamento.dataVencRef = XMLUtils.getContentAsTimeStamp(preferences.getChild("dtVencimento"));
        if (prefFechamento.dataVencRef == null)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00268",
                    new IllegalArgumentException(
                            I18nServerSideBundle.getString("dataVencimentoObrigaorio", FechamentoComissaoSPBean.class)));

        prefFechamento.dataNegociacao = XMLUtils.getContentAsTimeStamp(preferences.getChild("dtNegociacao"));
        prefFechamento.historico = XMLUtils.getContentChildAsString(preferences, "historico");
        prefFechamento.considerarDesconto = XMLUtils.getContentChildAsBoolean(preferences, "considerarDesconto");
        prefFechamento.considerarTaxaCartao = XMLUtils.getContentChildAsBoolean(preferences, "considerarTaxaCartao");
        prefFechamento.tratarDescTxDevolucao = XMLUtils.getContentChildAsBoolean(preferences, "tratarDescTxDevolucao");
        // The flag survives only if considerarDesconto or considerarTaxaCartao is also set. For
        // example, tratarDescTxDevolucao true with both others false ends as false.
        prefFechamento.tratarDescTxDevolucao &= prefFechamento.considerarDesconto || prefFechamento.considerarTaxaCartao;
        prefFechamento.lancarRescisaoComp = XMLUtils.getContentChildAsBoolean(preferences, "lancarRescisaoComp");

        return prefFechamento;
    }


    /**
     * Both dataIniBx and dataFimBx are required attributes of params, and codVendedor is read with
     * getAttributeAsBigDecimalOrZero. Failures go to MGEModelException.throwMe without marking
     * rollback, unlike the other two operations.
     */
    public void consultarResiduoComPendente(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            FechamentoComissaoHelper.PreferenciasAjuste preferencias = new FechamentoComissaoHelper.PreferenciasAjuste();

            preferencias.dataIniBx = XMLUtils.getRequiredAttributeAsTimestamp(params, "dataIniBx");
            preferencias.dataFimBx = XMLUtils.getRequiredAttributeAsTimestamp(params, "dataFimBx");
            preferencias.codVendedor = XMLUtils.getAttributeAsBigDecimalOrZero(params, "codVendedor");

            // Closing preferences are null here. Only the adjustment preferences set on the next
            // line are given to the helper.
            FechamentoComissaoHelper helper = new FechamentoComissaoHelper(authInfo.getUserID().intValue(), null, dwfFacade);
            helper.setPreferenciasAjuste(preferencias);
            helper.consultarResiduoComPendente(jdbc);
            Element financeirosEl = helper.buildComElementFromCollection();
            // When nothing is found, the financeiros element is left out, so the response body
            // stays without it.
            if (financeirosEl.getChildren().size() > 0) {
                ctx.getBodyElement().addContent(financeirosEl);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }


    /**
     * Reads the same date range and seller as consultarResiduoComPendente, plus the commissions to
     * adjust. A missing comissoes element fails with FIN_E00269, whose message is a fixed
     * Portuguese text rather than a bundle key. An empty comissoes element passes an empty
     * collection to the helper. The response carries qtdeFinGerados, read from the helper after
     * gerarAjuste.
     */
    public void gerarAjusteFinanceiro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            FechamentoComissaoHelper.PreferenciasAjuste preferencias = new FechamentoComissaoHelper.PreferenciasAjuste();

            preferencias.dataIniBx = XMLUtils.getRequiredAttributeAsTimestamp(params, "dataIniBx");
            preferencias.dataFimBx = XMLUtils.getRequiredAttributeAsTimestamp(params, "dataFimBx");
            preferencias.codVendedor = XMLUtils.getAttributeAsBigDecimalOrZero(params, "codVendedor");

            Element comissoesEl = params.getChild("comissoes");
            // The collection is filled completely before it is assigned to the preferences, so the
            // helper sees every listed commission at once.
            Collection<FechamentoComissaoHelper.ComissaoPendente> comissoesPendentes = new ArrayList<FechamentoComissaoHelper.ComissaoPendente>();
            if (comissoesEl == null){
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00269", new IllegalArgumentException("É necessário informar o atributo 'comissoes'"));
            }
            else{
                // Only children named "comissao" are read; any other child is ignored.
                // getChildren answers an untyped List, so the loop casts it.
                for (Element comissaoEl: (List<Element>) comissoesEl.getChildren("comissao")){
                    FechamentoComissaoHelper.ComissaoPendente comissaoPendente = new FechamentoComissaoHelper.ComissaoPendente();
                    // These attributes use upper-case names such as CODVEND and NUFINORIG, unlike
                    // the camel-case attributes read by addValoresComissoes.
                    comissaoPendente.codvend = XMLUtils.getAttributeAsBigDecimal(comissaoEl, "CODVEND");
                    comissaoPendente.nufinorig = XMLUtils.getAttributeAsBigDecimal(comissaoEl, "NUFINORIG");
                    comissaoPendente.nunotaorig = XMLUtils.getAttributeAsBigDecimal(comissaoEl, "NUNOTAORIG");
                    comissaoPendente.nufin = XMLUtils.getAttributeAsBigDecimal(comissaoEl, "NUFIN");
                    comissaoPendente.numosorig = XMLUtils.getAttributeAsBigDecimal(comissaoEl, "NUMOSORIG");
                    comissaoPendente.numitemorig = XMLUtils.getAttributeAsBigDecimal(comissaoEl, "NUMITEMORIG");
                    comissaoPendente.tipo = XMLUtils.getAttributeAsString(comissaoEl, "TIPO");
                    comissaoPendente.codform = XMLUtils.getAttributeAsBigDecimal(comissaoEl, "CODFORM");
                    comissaoPendente.vlrdesdobnew = XMLUtils.getAttributeAsBigDecimal(comissaoEl, "VLRDESDOBNEW");

                    comissoesPendentes.add(comissaoPendente);
                }
            }
            preferencias.comissoesPendentes = comissoesPendentes;
            FechamentoComissaoHelper helper = new FechamentoComissaoHelper(authInfo.getUserID().intValue(), null, dwfFacade);
            helper.setPreferenciasAjuste(preferencias);
            helper.gerarAjuste(jdbc);
            ctx.getBodyElement().addContent(new Element("qtdeFinGerados").setText(String.valueOf(helper.getQtdeFinGerados())));
        } catch (Exception e) {
            // Rollback is marked before the rethrow, so any adjustment records written before the
            // failure are undone with the transaction.
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * The lifecycle callbacks do nothing, because the bean keeps no state between calls except the
     * session context.
     */
    @Override
    public void ejbActivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * This is the only lifecycle callback with an effect. It keeps the context that the two
     * rollback paths depend on.
     */
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
