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
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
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

/**
 * Fills COMLIQC on each commission row after the query runs. When seller-based closing is enabled,
 * it also tells the client which closing types the listed sellers use.
 */
public class FechamentoComissaoCrudListener extends CRUDServiceListenerAdapter {

  /**
   * Status para movimentos de devoluçao (constante)
   */
  private static final String DEVOLUCAO = "D";

  private static final String CONSIDERAR_DESCONTO = "br.com.meldaria.fin.fechamentoComissao.considerarDesconto";
  private static final String CONSIDERAR_TAXA_CARTAO = "br.com.meldaria.fin.fechamentoComissao.considerarTaxaCartao";
  private static final String TRATAR_DESC_TX_DEVOLUCAO = "br.com.meldaria.fin.fechamentoComissao.tratarDescTxDevolucao";
  private static final String TRATAR_RENEGOCIACAO = "br.com.meldaria.fin.fechamentoComissao.tratarRenegociacao";
  private static final String DATA_INICIAL = "br.com.meldaria.fin.fechamentoComissao.dataInicial";
  private static final String DATA_FINAL = "br.com.meldaria.fin.fechamentoComissao.dataFinal";

  /**
   * Gives the divisions below a precision. Without a MathContext, BigDecimal.divide throws on a
   * non-terminating quotient, such as a rate over a total of 3.
   */
  private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

  public void beforeFind(FinderWrapper finder) throws Exception {
    CentralCertificacaoUtils.regraCertificacaoComissao(finder, "Centro de Resultado", null, "CODCENCUSPAD", false);
    finder.setMaxResults(-1);

    // Boolean.valueOf returns false for a missing or null property, so without the flag no period
    // is required and no temporary table is built.
    final boolean tratarRenegociacao = Boolean.valueOf((String) JapeSession.getProperty(TRATAR_RENEGOCIACAO));

    if (!tratarRenegociacao) {
      return;
    }

    final Timestamp dataInicial = TimeUtils.buildTimestamp((String) JapeSession.getProperty(DATA_INICIAL));
    final Timestamp dataFinal = TimeUtils.buildTimestamp((String) JapeSession.getProperty(DATA_FINAL));

    // Once renegotiation is requested, both period bounds are mandatory. A bound that is absent or
    // does not convert to a timestamp stops the find.
    if (dataInicial == null || dataFinal == null) {
      throw new IllegalArgumentException("Período deve ser informado!");
    }

    final FechamentoComissaoHelper helper = new FechamentoComissaoHelper(BigDecimal.ZERO.intValue(), null, null);
    helper.buildTabelaTempRenegociacao(dataInicial, dataFinal);
  }

  @Override
  public void afterResult(Collection result) throws Exception {
    // Every branch below reassigns this value, so nothing carries over from one row to the next.
    BigDecimal vlrComLiqCalculada = BigDecimal.ZERO;
    final boolean considerarDesconto = Boolean.valueOf((String) JapeSession.getProperty(CONSIDERAR_DESCONTO));
    final boolean considerarTaxaCartao = Boolean.valueOf((String) JapeSession.getProperty(CONSIDERAR_TAXA_CARTAO));
    final boolean tratarDescTxDevolucao = Boolean.valueOf((String) JapeSession.getProperty(TRATAR_DESC_TX_DEVOLUCAO));

    // Every closing type starts at "N" and becomes "S" once any returned seller uses it. A seller
    // type other than F, P or N has no key and is ignored.
    Map mIntegracaoVend = new HashMap<String, String>();
    mIntegracaoVend.put("F", "N");
    mIntegracaoVend.put("P", "N");
    mIntegracaoVend.put("N", "N");

    boolean paramFechComVend = (boolean) MGECoreParameter.getParameter("mgefin.usar.fechamento.comissao.conforme.vendedor");

    final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

    for (DynamicVO comissaoVO : (Collection<DynamicVO>) result) {
      final BigDecimal vlrComissao = comissaoVO.asBigDecimalOrZero("VLRCOM");
      final BigDecimal vlrComissaoLiq = comissaoVO.asBigDecimalOrZero("COMLIQ");
      final BigDecimal vlrDesconto = comissaoVO.asBigDecimalOrZero("VLRDESC");
      final BigDecimal vlrTaxa = comissaoVO.asBigDecimalOrZero("TAXA");
      final BigDecimal vlrDesdob = comissaoVO.asBigDecimalOrZero("VLRDESDOB");

      // On returns the commission is negative, so the same proportional deduction works in reverse
      // and shrinks its magnitude. Example: -10 with a discount of 5 on a VLRDESDOB of 100 gives a
      // rate of 0.05, a deduction of -0.5 and a result of -9.5.
      if (tratarDescTxDevolucao && (considerarDesconto || considerarTaxaCartao) && DEVOLUCAO.equals(comissaoVO.asString("TIPMOV"))) {
        /*
         * - Devoluçao - Comissao Liquida possui valor de Devolucao 
         */

        if (vlrComissao.doubleValue() > 0 || (vlrComissaoLiq.abs()).compareTo(vlrComissao.abs()) > 0) {
          //se a comissao for maior que zero ou a comissao liquida (em modulo) for maior que a comissao (em modulo), utilizo o valor da comissao 
          vlrComLiqCalculada = vlrComissao;
        } else {
          //Se nao, utilizo o valor da comissao liquida como base, que eh o ultimo calculado considerando eventuais descontos (como prazo e devolucao) antes.
          vlrComLiqCalculada = vlrComissaoLiq;
        }

        // Only a negative base is adjusted. Zero or positive values on a return pass through
        // unchanged.
        if (vlrComLiqCalculada.doubleValue() < 0) {
          BigDecimal totalAcrescimo = BigDecimal.ZERO;

          if (considerarDesconto) {
            totalAcrescimo = totalAcrescimo.add(vlrDesconto);
          }

          if (considerarTaxaCartao) {
            totalAcrescimo = totalAcrescimo.add(vlrTaxa);
          }
          //Validaçoes de calculo - Desdobramentos
          if (totalAcrescimo.doubleValue() > 0) {
            //Faço o calculo do percentual real de descontos sobre o valor original do titulo.
            BigDecimal percentDesconto = totalAcrescimo.divide(vlrDesdob, MATH_CTX);

            //Faço o o calculo do desconto na comissao liquida e atualizo.
            BigDecimal descontLiquido = vlrComLiqCalculada.multiply(percentDesconto, MATH_CTX);

            vlrComLiqCalculada = vlrComLiqCalculada.subtract(descontLiquido);
          }
        }

      } else if (DEVOLUCAO.equals(comissaoVO.asString("TIPMOV"))) {
        /*
         * Devoluçao - Comissao Liquida nao possui valor de Devolucao
         */
        vlrComLiqCalculada = vlrComissaoLiq;

      } else {
        // Uses VLRCOM when it is negative or when COMLIQ is larger in magnitude. Otherwise COMLIQ
        // is used.
        if (vlrComissao.doubleValue() < 0 || (vlrComissaoLiq.abs()).compareTo(vlrComissao.abs()) > 0) {
          //se a comissao for menor que zero ou a comissao liquida (em modulo) for maior que a comissao (em modulo), utilizo o valor da comissao 
          vlrComLiqCalculada = vlrComissao;
        } else {
          //Se nao, utilizo o valor da comissao liquida como base, que eh o ultimo calculado considerando eventuais descontos (como prazo e devolucao) antes.
          vlrComLiqCalculada = vlrComissaoLiq;
        }

        // Example: a base of 40 with a discount of 10 and a fee of 2 on a VLRDESDOB of 1000 gives
        // a rate of 0.012, a deduction of 0.48 and a result of 39.52. A VLRDESDOB of zero with a
        // positive total makes divide throw ArithmeticException.
        if (vlrComLiqCalculada.doubleValue() > 0) {
          BigDecimal totalDesconto = BigDecimal.ZERO;

          if (considerarDesconto) {
            totalDesconto = totalDesconto.add(vlrDesconto);
          }

          if (considerarTaxaCartao) {
            totalDesconto = totalDesconto.add(vlrTaxa);
          }
          //Validaçoes de calculo - Desdobramentos
          if (totalDesconto.doubleValue() > 0) {
            //Faço o calculo do percentual real de descontos sobre o valor original do titulo.
            BigDecimal percentDesconto = totalDesconto.divide(vlrDesdob, MATH_CTX);

            //Faço o o calculo do desconto na comissao liquida e atualizo.
            BigDecimal descontLiquido = vlrComLiqCalculada.multiply(percentDesconto, MATH_CTX);

            vlrComLiqCalculada = vlrComLiqCalculada.subtract(descontLiquido);
          }
        }
      }

      // Only the final value is rounded to 2 places, so the intermediate steps keep full
      // precision.
      comissaoVO.setProperty("COMLIQC", BigDecimalUtil.getRounded(vlrComLiqCalculada, 2));

      // Makes one seller lookup per row. This only updates the type flags.
      if (paramFechComVend) {
        DynamicVO vendVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Vendedor",
            new Object[] { comissaoVO.asBigDecimal("CODVEND") });

        if (StringUtils.getEmptyAsNull(vendVO.asString("TIPFECHCOM")) != null) {
          String vlrFechCom = (String) mIntegracaoVend.get(vendVO.asString("TIPFECHCOM"));
          if (vlrFechCom != null) {
            mIntegracaoVend.put(vendVO.asString("TIPFECHCOM"), "S");
          }
        }
      }
    }

    // The event always carries all three attributes, each "S" or "N". Every key other than F and P
    // maps to "nenhum".
    if (paramFechComVend) {

      Element clientCtx = new Element("ctx");
      Iterator iter = mIntegracaoVend.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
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

      // Sent once per result, after all rows have been scanned.
      ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgefin.tipfechcom.event", clientCtx);
    }
  }
}
