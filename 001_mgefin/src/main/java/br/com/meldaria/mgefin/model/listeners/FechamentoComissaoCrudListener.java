/*
 * Adjusts how commission-closing rows are fetched and post-processes the fetched rows. beforeFind
 * applies the certification rule on CODCENCUSPAD and passes -1 to setMaxResults. When the
 * renegotiation session flag is set, it also requires both period dates and has
 * FechamentoComissaoHelper build a temporary renegotiation table for that period. afterResult
 * reads session flags and parameters once, then writes a net commission COMLIQC for each row. That
 * value comes from gross VLRCOM, net COMLIQ and an optional discount and card-fee proportion of
 * VLRDESDOB. When closing by vendor is enabled, it also records which vendor closing types
 * occurred and sends them to the client in one event.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.helper.FechamentoComissaoHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class FechamentoComissaoCrudListener extends CRUDServiceListenerAdapter {

    /**
     * TIPMOV value that marks a return row; these rows follow their own net-commission rules
     * below.
     */
    private static final String DEVOLUCAO = "D";
    /**
     * Session property keys; each value is parsed with Boolean.valueOf, so a missing property or
     * anything other than "true" (in any case) counts as false.
     */
    private static final String CONSIDERAR_DESCONTO = "br.com.meldaria.fin.fechamentoComissao.considerarDesconto";
    private static final String CONSIDERAR_TAXA_CARTAO = "br.com.meldaria.fin.fechamentoComissao.considerarTaxaCartao";
    private static final String TRATAR_DESC_TX_DEVOLUCAO = "br.com.meldaria.fin.fechamentoComissao.tratarDescTxDevolucao";
    private static final String TRATAR_RENEGOCIACAO = "br.com.meldaria.fin.fechamentoComissao.tratarRenegociacao";
    private static final String DATA_INICIAL = "br.com.meldaria.fin.fechamentoComissao.dataInicial";
    private static final String DATA_FINAL = "br.com.meldaria.fin.fechamentoComissao.dataFinal";
    /**
     * A bounded precision is needed because the proportion divisions can give non-terminating
     * quotients, such as 1/3, which divide would otherwise reject.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);


    @Override
    public void beforeFind(FinderWrapper finder) throws Exception {
        CentralCertificacaoUtils.regraCertificacaoComissao(finder, "Centro de Resultado", null, "CODCENCUSPAD", false);
        finder.setMaxResults(-1);

        boolean tratarRenegociacao = Boolean.valueOf((String) JapeSession.getProperty(TRATAR_RENEGOCIACAO));

        if (!tratarRenegociacao) {
            return;
        }

        Timestamp dataInicial = TimeUtils.buildTimestamp((String) JapeSession.getProperty(DATA_INICIAL));
        Timestamp dataFinal = TimeUtils.buildTimestamp((String) JapeSession.getProperty(DATA_FINAL));

        // Both period dates are mandatory for the renegotiation table; the error is registered
        // under FIN_E00239 and thrown as IllegalArgumentException.
        if (dataInicial == null || dataFinal == null) {
            throw (IllegalArgumentException) SKError
                    .registry(TSLevel.ERROR, "FIN_E00239", new IllegalArgumentException("Período deve ser informado!"));
        }

        // Here the helper is only used to build the temporary table for the requested period.
        FechamentoComissaoHelper helper = new FechamentoComissaoHelper(BigDecimal.ZERO.intValue(), null, null);
        helper.buildTabelaTempRenegociacao(dataInicial, dataFinal);
    }

    public void afterResult(Collection result) throws Exception {
        BigDecimal vlrComissao;
        BigDecimal vlrComissaoLiq;
        BigDecimal vlrDesconto;
        BigDecimal vlrTaxa;
        BigDecimal vlrDesdob;
        BigDecimal vlrBaixa;
        // Every branch below assigns this before COMLIQC is written, so no value carries over from
        // the previous row.
        BigDecimal vlrComLiqCalculada = BigDecimal.ZERO;

        boolean considerarDesconto = Boolean.valueOf((String) JapeSession.getProperty(CONSIDERAR_DESCONTO));
        boolean considerarTaxaCartao = Boolean.valueOf((String) JapeSession.getProperty(CONSIDERAR_TAXA_CARTAO));
        boolean tratarDescTxDevolucao = Boolean.valueOf((String) JapeSession.getProperty(TRATAR_DESC_TX_DEVOLUCAO));
        DynamicVO comissaoVO;
        // Seeds closing types F, P and N with "N"; a key flips to "S" once any vendor with that
        // type appears, and types outside these keys are ignored.
        Map mIntegracaoVend = new HashMap();
        mIntegracaoVend.put("F", "N");
        mIntegracaoVend.put("P", "N");
        mIntegracaoVend.put("N", "N");

        boolean paramFechComVend = (Boolean) MGECoreParameter.getParameter("mgefin.usar.fechamento.comissao.conforme.vendedor");
        boolean paramPermiteComissaoNegativa = MGECoreParameter.getParameterAsBoolean("mgefin.usa.comissao.negativa.fechamento.comissao");
        boolean paramValorBaixaNegativaDevolucaoVenda = MGECoreParameter.getParameterAsBoolean("mgefin.fechamento.comissao.devolucao.vlrbaixa.negativo");

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Iterator iter = result.iterator();

        while (iter.hasNext()) {
            comissaoVO = (DynamicVO) iter.next();
            vlrComissao = comissaoVO.asBigDecimalOrZero("VLRCOM");
            vlrComissaoLiq = comissaoVO.asBigDecimalOrZero("COMLIQ");
            vlrDesconto = comissaoVO.asBigDecimalOrZero("VLRDESC");
            vlrTaxa = comissaoVO.asBigDecimalOrZero("TAXA");
            vlrDesdob = comissaoVO.asBigDecimalOrZero("VLRDESDOB");
            vlrBaixa = comissaoVO.asBigDecimalOrZero("VLRBAIXA");

            // The negated value goes only into the row's VLRBAIXA; the local vlrBaixa keeps the
            // original sign.
            if (DEVOLUCAO.equals(comissaoVO.asString("TIPMOV")) && paramValorBaixaNegativaDevolucaoVenda) {
                comissaoVO.setProperty("VLRBAIXA", vlrBaixa.negate());
            }

            // Faz desconto em devolução, mas não permitindo comissão líquida superior á comissão bruta
            if (tratarDescTxDevolucao && (considerarDesconto || considerarTaxaCartao) && DEVOLUCAO.equals(comissaoVO.asString("TIPMOV"))) {
                // For returns, the net value is kept only when the gross is not positive and the
                // net magnitude does not exceed it. Otherwise the gross is used: gross -10 with
                // net -8 gives -8, and with net -12 gives -10.
                if (!(vlrComissao.doubleValue() > 0) && vlrComissaoLiq.abs().compareTo(vlrComissao.abs()) <= 0) {
                    vlrComLiqCalculada = vlrComissaoLiq;
                } else {
                    vlrComLiqCalculada = vlrComissao;
                }

                // For returns the proportional reduction applies only to negative values. Example:
                // -8 with discount 5 and fee 5 on VLRDESDOB 100 gives a ratio of 0.1, a reduction
                // of -0.8 and a result of -7.2. A zero VLRDESDOB makes divide throw
                // ArithmeticException.
                if (vlrComLiqCalculada.doubleValue() < 0) {
                    BigDecimal totalAcrescimo = BigDecimal.ZERO;
                    if (considerarDesconto) {
                        totalAcrescimo = totalAcrescimo.add(vlrDesconto);
                    }
                    if (considerarTaxaCartao) {
                        totalAcrescimo = totalAcrescimo.add(vlrTaxa);
                    }

                    if (totalAcrescimo.doubleValue() > 0) {
                        BigDecimal percentDesconto = totalAcrescimo.divide(vlrDesdob, MATH_CTX);
                        BigDecimal descontLiquido = vlrComLiqCalculada.multiply(percentDesconto, MATH_CTX);

                        vlrComLiqCalculada = vlrComLiqCalculada.subtract(descontLiquido);
                    }
                }
            } else if (DEVOLUCAO.equals(comissaoVO.asString("TIPMOV"))) {
                // Returns without the discount/fee treatment keep the stored net value unchanged.
                vlrComLiqCalculada = vlrComissaoLiq;
            } else {
                // Se Comissao Bruta/Liquida forem menores que zero, será usado a campo de comissao. Este filtro
                // não será usado para o Devolucao.
                // Se vlrComissaoLiq > vlrComissao, será usado vlrComissao para fazer o calculo, pois vlrComissaoLiq
                // não ira condizer com a regra e estará com valor superior.
                if ((vlrComissao.doubleValue() < 0 && !paramPermiteComissaoNegativa) || vlrComissaoLiq.abs().compareTo(vlrComissao.abs()) > 0) {
                    // Example: gross 100 with net 120 uses 100, because the net exceeds the gross
                    // in magnitude.
                    vlrComLiqCalculada = vlrComissao;
                } else {
                    vlrComLiqCalculada = vlrComissaoLiq;
                }

                // Caso a comissão seja menor que zero e o parametro de permitir comissão negativa esteja sinalizado como
                // N vai cair realizar um calculo em cima de um valor negativo, sendo assim toda vez que a comissão for
                // menor que zero devemos pular o calculo. Desta forma continuaremos suportando o caso de uma comissão negativa
                // decorrente de uma baixa negativa.
                if ((vlrComLiqCalculada.doubleValue()) > 0 || (paramPermiteComissaoNegativa && vlrComLiqCalculada.doubleValue() < 0)) {
                    BigDecimal totalDesconto = BigDecimal.ZERO;

                    if (considerarDesconto) {
                        totalDesconto = totalDesconto.add(vlrDesconto);
                    }
                    if (considerarTaxaCartao) {
                        totalDesconto = totalDesconto.add(vlrTaxa);
                    }

                    if (totalDesconto.doubleValue() > 0) {
                        BigDecimal percentDesconto = totalDesconto.divide(vlrDesdob, MATH_CTX);
                        BigDecimal descontLiquido = vlrComLiqCalculada.multiply(percentDesconto, MATH_CTX);

                        vlrComLiqCalculada = vlrComLiqCalculada.subtract(descontLiquido);
                    }
                }
            }

            // Written for every row, whichever branch produced the value.
            comissaoVO.setProperty("COMLIQC", vlrComLiqCalculada);

            if (paramFechComVend) {
                // One vendor lookup per row by CODVEND; only its TIPFECHCOM is used, to mark which
                // closing types occurred.
                DynamicVO vendVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[]{comissaoVO.asBigDecimal("CODVEND")});
                if (StringUtils.getEmptyAsNull(vendVO.asString("TIPFECHCOM")) != null) {
                    String vlrFechCom = (String) mIntegracaoVend.get(vendVO.asString("TIPFECHCOM"));
                    if (vlrFechCom != null) {
                        mIntegracaoVend.put(vendVO.asString("TIPFECHCOM"), "S");
                    }
                }
            }
        }

        // Enviar mensagem para o Client sobre os tipos de integração usados pelos vendedores que tiveram
        // comissão para ser fechada
        if (paramFechComVend) {
            // The context carries values under the names financiero, pessoal and nenhum, with N
            // and any other key mapped to nenhum, each holding "S" or "N".
            Element clientCtx = new Element("ctx");

            for (Iterator iter1 = mIntegracaoVend.entrySet().iterator(); iter1.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter1.next();
                String tipFechCom = (String) entry.getKey();
                String vlrFechCom = (String) entry.getValue();

                if ("F".equals(tipFechCom)) {
                    XMLUtils.addAttributeElement(clientCtx, "financeiro", vlrFechCom);
                } else if ("P".equals(tipFechCom)) {
                    XMLUtils.addAttributeElement(clientCtx, "pessoal", vlrFechCom);
                } else {
                    XMLUtils.addAttributeElement(clientCtx, "nenhum", vlrFechCom);
                }
            }

            // Sent once after all rows are processed, and only when closing by vendor is enabled.
            ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.tipfechcom.event", clientCtx);
        }
    }

}
