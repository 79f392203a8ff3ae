/*
 * Serves three operations on a set of financial records: a totals preview, forming duplicatas, and
 * reprinting boletos or duplicatas. Each operation reads the "financeiros" element of the request
 * body into AgrupamentoParams. Totals and formation also read PreferenciasDuplicata. The parsed
 * values go to a FormacaoDuplicataHelper, and its results are appended as XML to the response
 * body. Every operation opens a JapeSession and closes it in its finally block; formation also
 * opens a JDBC session. Formation and reprint failures go through
 * SPBeanUtils.throwExceptionRollingBack with the container's SessionContext, while totals failures
 * are only wrapped by MGEModelException.throwMe.
 */
package br.com.meldaria.mgefin.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.financeiro.util.FormacaoDuplicataHelper;
import br.com.meldaria.modelcore.financeiro.util.FormacaoDuplicataHelper.AgrupamentoParams;
import br.com.meldaria.modelcore.financeiro.util.FormacaoDuplicataHelper.AjusteVencimento;
import br.com.meldaria.modelcore.financeiro.util.FormacaoDuplicataHelper.PreferenciasDuplicata;
import br.com.meldaria.modelcore.financeiro.util.FormacaoDuplicataHelper.ResultDuplicata;
import br.com.meldaria.modelcore.financeiro.util.FormacaoDuplicataHelper.TotalizacaoDuplicatas;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * 
 * Implementação da rotina de formação de duplicatas para um conjunto de
 * financeiros.
 * 
 */
public class FormacaoDuplicataSPBean implements SessionBean {

    /**
     * Assigned only in setSessionContext and read only when formarDuplicatas or
     * reimprimirDuplicatas fails, to roll back through the container.
     */
    private SessionContext context;

    /**
     * 
     * Calcula o totalizador de duplicatas à partir dos parâmetros informados pelo usuário.
     * 
     */
    public void totalizarDuplicatas(ServiceContext ctx) throws MGEModelException {

        // Declared outside the try so the finally block can close it even when parsing or
        // calculation throws.
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            AgrupamentoParams agrupamentoParams = parseAgrupamentoParamsFromContext(ctx);
            // Passing true reads only calcularNossoNumero and its per-boleto quantity, so a totals
            // preview needs no bank, bank account, due-date rule or user data in the request.
            PreferenciasDuplicata preferenciasDuplicata = parsePreferenciasDuplicatasFromContext(ctx, true);

            FormacaoDuplicataHelper helper = FormacaoDuplicataHelper.getInstance(agrupamentoParams,
                    preferenciasDuplicata);

            TotalizacaoDuplicatas totalizacao = helper.calcularTotais();

            Element totais = buildTotaisElementFromTotalizacao(totalizacao);
            // The "totais" element with its three rows is appended directly to the response body.
            ctx.getBodyElement().addContent(totais);

        } catch (Exception e) {
            // Any failure, including the checked Exception thrown while building rows, is rethrown
            // as MGEModelException without a rollback through the session context.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * 
     * Parse do objeto com os parâmetros de agrupamento do service context.
     * 
     */
    private AgrupamentoParams parseAgrupamentoParamsFromContext(ServiceContext ctx) {

        Element financeirosXml = ctx.getRequestBody().getChild("financeiros");

        AgrupamentoParams params = new AgrupamentoParams();
        // Each NUFIN child of "financeiros" becomes one BigDecimal id in the collection handed to
        // the helper.
        params.financeiros = XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosXml, "NUFIN");

        // The orderBy attribute is a comma-separated list of break fields; for example
        // "CODPARC,DTVENC" becomes {"CODPARC", "DTVENC"}. split does not trim, so a space after a
        // comma stays part of the next name.
        String camposQuebra = XMLUtils.getAttributeAsString(financeirosXml, "orderBy");
        if (camposQuebra != null) {
            params.camposQuebra = camposQuebra.split(",");
        } else {
            // Without orderBy, the single break field NUFIN is used.
            params.camposQuebra = new String[] { "NUFIN" };
        }

        // When this flag is true, formarDuplicatas also replies with the helper's
        // retAgruparSeHouverMaisDeUmTitulo result.
        params.agruparApenasSeHouverMaisDeUmTitulo = XMLUtils.getAttributeAsBoolean(financeirosXml,
                "agruparApenasSeMaisDeUm");

        return params;
    }

    /**
     * 
     * Build do element com os totais de receitas, despesas e duplicatas.
     * 
     * @throws Exception
     */
    private Element buildTotaisElementFromTotalizacao(TotalizacaoDuplicatas totalizacao) throws Exception {

        // The revenue row carries RECDESP 1 and the expense row RECDESP -1. Totals are formatted
        // with BigDecimalUtil.toCurrency.
        Element receitasRow = new Element("row");
        XMLUtils.addContentElement(receitasRow, "tipo",
                I18nServerSideBundle.getString("lblReceita", FormacaoDuplicataSPBean.class));
        XMLUtils.addContentElement(receitasRow, "quantidade", totalizacao.quantidadeReceitas);
        XMLUtils.addContentElement(receitasRow, "total", BigDecimalUtil.toCurrency(totalizacao.valorReceitas));
        XMLUtils.addContentElement(receitasRow, "RECDESP", 1);

        Element despesasRow = new Element("row");
        XMLUtils.addContentElement(despesasRow, "tipo",
                I18nServerSideBundle.getString("lblDespesa", FormacaoDuplicataSPBean.class));
        XMLUtils.addContentElement(despesasRow, "quantidade", totalizacao.quantidadeDespesas);
        XMLUtils.addContentElement(despesasRow, "total", BigDecimalUtil.toCurrency(totalizacao.valorDespesas));
        XMLUtils.addContentElement(despesasRow, "RECDESP", -1);

        Element duplicatasRow = new Element("row");
        XMLUtils.addContentElement(duplicatasRow, "tipo",
                I18nServerSideBundle.getString("lblDuplicatas", FormacaoDuplicataSPBean.class));
        XMLUtils.addContentElement(duplicatasRow, "quantidade", totalizacao.quantidadeDuplicatas);
        // The net duplicata value can be negative, so the total shows its absolute value and the
        // sign moves to RECDESP. For example, -150.00 gives total 150.00 with RECDESP -1.
        XMLUtils.addContentElement(duplicatasRow, "total", BigDecimalUtil.toCurrency(totalizacao.valorDuplicatas.abs()));
        // compareTo(...) > -1 means zero or positive, so a net value of exactly zero is reported
        // with RECDESP 1.
        if (totalizacao.valorDuplicatas.compareTo(BigDecimal.ZERO) > -1) {
            XMLUtils.addContentElement(duplicatasRow, "RECDESP", 1);
        } else {
            XMLUtils.addContentElement(duplicatasRow, "RECDESP", -1);
        }

        Element totais = new Element("totais");
        totais.addContent(receitasRow);
        totais.addContent(despesasRow);
        totais.addContent(duplicatasRow);

        return totais;
    }

    /**
     * 
     * Executa o processo de formação de duplicatas de acordo com os parâmetros
     * recebidos do service context e devolve na resposta as duplicatas
     * formadas e as impressões solicitadas.
     * 
     * @throws MGEModelException
     */
    public void formarDuplicatas(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {

            hnd = JapeSession.open();
            // The Jape session is told to reuse its JDBC connection before the JdbcWrapper session
            // is opened on the next lines.
            hnd.setReuseJDBCConnection(true);

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            AgrupamentoParams agrupamentoParams = parseAgrupamentoParamsFromContext(ctx);
            // The full parse rejects a missing bank or bank account with IllegalArgumentException,
            // so nothing is formed when either is absent.
            PreferenciasDuplicata preferenciasDuplicata = parsePreferenciasDuplicatasFromContext(ctx);

            FormacaoDuplicataHelper helper = FormacaoDuplicataHelper.getInstance(agrupamentoParams,
                    preferenciasDuplicata);

            // The count returned here is written last to the response, after the duplicatas, the
            // print requests and the flags.
            int numeroDuplicatasFormadas = helper.formarDuplicatas();
            // When the helper has no results, addDuplicatasFormadas adds no element.
            addDuplicatasFormadas(ctx, helper.getResultDuplicata());
            Collection<ImpressaoSolicitada> impressoesSolicitadas = helper.getImpressoesSolicitadas();
            if (impressoesSolicitadas != null && !impressoesSolicitadas.isEmpty()) {
                addImpressoesSolicitadas(ctx, impressoesSolicitadas);
            }
            // Adiciona flag indicando se há despesa na impressão do boleto.
            if (preferenciasDuplicata.imprimirDuplicata && preferenciasDuplicata.calcularNossoNumero){
            	// The flag is sent only when the request asked both to print the duplicata and to
            	// calculate the nosso número. It is encoded as "S" or "N".
            	XMLUtils.addContentElement(ctx.getBodyElement(), "temImpressaoDespesa", (helper.getTemDespesaImpBoleto() ? "S" : "N") );
            }
            
            if (agrupamentoParams.agruparApenasSeHouverMaisDeUmTitulo) {
            	// The helper's grouping result is echoed as "S" or "N" only when the request
            	// enabled that grouping rule.
            	XMLUtils.addContentElement(ctx.getBodyElement(), "retAgruparSeHouverMaisDeUmTitulo", (helper.getRetAgruparSeHouverMaisDeUmTitulo() ? "S" : "N") );
            }

            XMLUtils.addContentElement(ctx.getBodyElement(), "duplicatasFormadas", numeroDuplicatasFormadas);
        } catch (Exception e) {
            // The exception is rethrown after the transaction is marked for rollback through the
            // stored SessionContext.
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            // Sessions close in reverse order of opening: the JDBC session first, then the Jape
            // session.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * 
     * Parse do seção de "financeiros" com as mensagens de preferencias para
     * geração
     * 
     * @throws Exception
     */
    private PreferenciasDuplicata parsePreferenciasDuplicatasFromContext(ServiceContext ctx) throws Exception {

        // Formation needs every preference, so this overload always requests the full parse.
        return parsePreferenciasDuplicatasFromContext(ctx, false);
    }

    /**
     * 
     * Parse do seção de "financeiros" com as mensagens de preferencias para
     * geração. Com apenasNossoNumero, lê somente os dados de cálculo do nosso
     * número.
     * 
     * @throws Exception
     */
    private PreferenciasDuplicata parsePreferenciasDuplicatasFromContext(ServiceContext ctx,
            boolean apenasNossoNumero) throws Exception {

        Element financeirosXml = ctx.getRequestBody().getChild("financeiros");

        PreferenciasDuplicata preferenciasDuplicata = new PreferenciasDuplicata();

        // The nosso-número-only branch returns early and leaves every other preference at the
        // default of a new PreferenciasDuplicata.
        if (apenasNossoNumero) {
            Element calcularNossoNumero = financeirosXml.getChild("calcularNossoNumero");
            preferenciasDuplicata.calcularNossoNumero = XMLUtils.getContentAsBoolean(calcularNossoNumero);

            if (preferenciasDuplicata.calcularNossoNumero) {
                // quantidadeTitulosPorBoleto is required only when calcularNossoNumero is true.
                // intValue drops any fraction, so "2.7" becomes 2.
                preferenciasDuplicata.quantidadeTitulosBoleto = XMLUtils
                        .getRequiredAttributeAsBigDecimal(calcularNossoNumero, "quantidadeTitulosPorBoleto").intValue();
            }

            return preferenciasDuplicata;
        }

        String ajusteVencimentosStr = XMLUtils.getContentChildAsString(financeirosXml, "ajusteVencimentos");
        // Enum.valueOf needs the exact constant name. Absent text causes a NullPointerException,
        // and an unknown name causes an IllegalArgumentException.
        preferenciasDuplicata.ajusteVencimentos = AjusteVencimento.valueOf(ajusteVencimentosStr);
        // A fixed due-date adjustment makes dataVencimento a required element.
        if (preferenciasDuplicata.ajusteVencimentos == AjusteVencimento.FIXO) {
            preferenciasDuplicata.dataVencimento = XMLUtils.getRequiredContentChildAsTimeStamp(financeirosXml,
                    "dataVencimento");
        }

        // The title type is optional here; unlike the bank and the bank account, a null value is
        // kept.
        preferenciasDuplicata.codigoTipoTitulo = XMLUtils.getContentChildAsBigDecimal(financeirosXml, "tipoTitulo");

        preferenciasDuplicata.codigoBanco = XMLUtils.getContentChildAsBigDecimal(financeirosXml, "banco");
        if (preferenciasDuplicata.codigoBanco == null) {
            // A missing bank is registered with SKError under FIN_E00171 and then thrown, which
            // ends the parse.
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00171",
                    new IllegalArgumentException("Banco não foi informado!"));
        }

        preferenciasDuplicata.codigoContaBancaria = XMLUtils.getContentChildAsBigDecimal(financeirosXml,
                "contaBancaria");
        if (preferenciasDuplicata.codigoContaBancaria == null) {
            // A missing bank account is registered under FIN_E00172 and thrown the same way.
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00172",
                    new IllegalArgumentException("Conta Bancária não foi informada!"));
        }

        preferenciasDuplicata.informarNumeroDuplicataDespesa = XMLUtils.getContentChildAsBoolean(financeirosXml,
                "informarNumeroDuplicataDespesa");
        // The starting number becomes required only when the user chose to supply duplicata
        // numbers for expenses. Its fractional part is dropped by intValue.
        if (preferenciasDuplicata.informarNumeroDuplicataDespesa) {
            preferenciasDuplicata.numeroInicialDuplicata = XMLUtils
                    .getRequiredContentChildAsBigDecimal(financeirosXml, "numeroInicialDuplicata").intValue();
        }

        preferenciasDuplicata.imprimirDuplicata = XMLUtils.getContentChildAsBoolean(financeirosXml,
                "imprimirDuplicata");
        preferenciasDuplicata.gerarRenegociacao = XMLUtils.getContentChildAsBoolean(financeirosXml,
                "gerarRenegociacao");
        preferenciasDuplicata.preservarDesdobramentoDuplicata = XMLUtils.getContentChildAsBoolean(financeirosXml,
                "preservarDesdobramentoDuplicata");

        // This repeats the nosso-número reading from the early-return branch so the full parse
        // carries the same two values.
        Element calcularNossoNumero = financeirosXml.getChild("calcularNossoNumero");
        preferenciasDuplicata.calcularNossoNumero = XMLUtils.getContentAsBoolean(calcularNossoNumero);

        if (preferenciasDuplicata.calcularNossoNumero) {
            preferenciasDuplicata.quantidadeTitulosBoleto = XMLUtils
                    .getRequiredAttributeAsBigDecimal(calcularNossoNumero, "quantidadeTitulosPorBoleto").intValue();
        }

        AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

        // The user recorded on the preferences is the one authenticated on this request, not a
        // value from the XML.
        preferenciasDuplicata.codigoUsuario = auth.getUserID();
        // Both behaviours come from system parameters rather than from the request, cast to
        // Boolean.
        preferenciasDuplicata.preservarDataNegociacao = (Boolean) MGECoreParameter
                .getParameter("fin.renegociacao.conservar.data");

        preferenciasDuplicata.duplicataSimplificada = (Boolean) MGECoreParameter
                .getParameter("fin.tela.formacao.duplicata.simplificada");

        // The barcode and the digitable line are read only when the simplified-screen parameter is
        // on. Otherwise they stay at the defaults of a new PreferenciasDuplicata.
        if (preferenciasDuplicata.duplicataSimplificada) {
            preferenciasDuplicata.codigoBarras = XMLUtils.getContentChildAsString(financeirosXml, "codigoBarras");
            preferenciasDuplicata.linhaDigitavel = XMLUtils.getContentChildAsString(financeirosXml, "linhaDigitavel");
        }

        return preferenciasDuplicata;
    }

    /**
     * 
     * Insere no Service Context o XML gerado para as impressões solicitadas.
     * 
     */
    private void addImpressoesSolicitadas(ServiceContext ctx, Collection<ImpressaoSolicitada> impressoesSolicitadas) {

        // With nothing to print, the response gets no print element at all.
        if (impressoesSolicitadas == null || impressoesSolicitadas.isEmpty())
            return;

        Element impressoes = ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);
        ctx.getBodyElement().addContent(impressoes);
    }

    /**
     * 
     * Adiciona no contexto de resposta do service o xml com os ids dos
     * financeiros e renegociações formadas na formação de duplicatas.
     * 
     */
    private void addDuplicatasFormadas(ServiceContext ctx, Collection<ResultDuplicata> duplicatasFormadas) {

        // With no duplicatas formed, no "duplicatas" element is written.
        if (duplicatasFormadas == null || duplicatasFormadas.isEmpty())
            return;

        Element duplicatasElem = new Element("duplicatas");
        // A raw Iterator is used, so each entry is cast back to ResultDuplicata.
        Iterator iterator = duplicatasFormadas.iterator();
        while (iterator.hasNext()) {
            ResultDuplicata resultDuplicata = (ResultDuplicata) iterator.next();
            Element dupElement = new Element("duplicata");
            // Each result becomes one "duplicata" element with three attributes. The nudupl
            // attribute takes its value from getNumdupl.
            XMLUtils.setAttibuteValue(dupElement, "nufin", resultDuplicata.getNufin());
            XMLUtils.setAttibuteValue(dupElement, "nudupl", resultDuplicata.getNumdupl());
            XMLUtils.setAttibuteValue(dupElement, "nureneg", resultDuplicata.getNureneg());

            duplicatasElem.addContent(dupElement);
        }

        ctx.getBodyElement().addContent(duplicatasElem);
    }

    /**
     * 
     * Solicita a reimpressão dos boleto e/ou duplicatas solicitados pelo
     * usuário.
     * 
     * @throws MGEModelException
     */
    public void reimprimirDuplicatas(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            AgrupamentoParams agrupamentoParams = parseAgrupamentoParamsFromContext(ctx);
            // This flag both selects boleto reprinting in the helper and decides whether
            // temImpressaoDespesa is reported.
            boolean reimprimirBoleto = XMLUtils
                    .getContentChildAsBoolean(ctx.getRequestBody().getChild("financeiros"), "imprimirBoleto");

            // The helper is built from grouping parameters only; reprinting reads no preferences.
            FormacaoDuplicataHelper helper = FormacaoDuplicataHelper.getInstance(agrupamentoParams);

            helper.solicitarReimpressoes(reimprimirBoleto);

            Collection<ImpressaoSolicitada> impressoesSolicitadas = helper.getImpressoesSolicitadas();
            if (impressoesSolicitadas != null && !impressoesSolicitadas.isEmpty()) {
                addImpressoesSolicitadas(ctx, impressoesSolicitadas);
            }

            // The invalid-duplicata text is added as "impressoesInvalidas" only when its string
            // form is not empty.
            if (!StringUtils.isEmpty(helper.getInfoDuplicatasInvalidas().toString())) {
                XMLUtils.addContentElement(ctx.getBodyElement(), "impressoesInvalidas",
                        helper.getInfoDuplicatasInvalidas().toString());
            }
            // Adiciona flag indicando se há despesa na impressão do boleto.
            if (reimprimirBoleto) {
                XMLUtils.addContentElement(ctx.getBodyElement(), "temImpressaoDespesa", (helper.getTemDespesaImpBoleto() ? "S" : "N") );
            }
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
        }

    }

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
        // Nada a fazer
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
        // Nada a fazer
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        // Nada a fazer
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        // Stored for the rollback performed in the catch blocks of formarDuplicatas and
        // reimprimirDuplicatas.
        this.context = ctx;
    }

}
