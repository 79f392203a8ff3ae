/*
 * Hooks for the financial movement screen. beforeFind narrows the query through the revenue and
 * expense access helper. afterResult fills the note number, the series and any missing currency
 * quote into each row. beforeInsert and beforeUpdate compute INSS and IRRF withholding.
 * beforeUpdate also marks the session and rejects changes to stock-origin titles when parameter
 * mge.altera.financeiro is on.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgefin.model.utils.AcessoReceitaDespesaHelper;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.crudlisteners.ParallelableDataSetLoader;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class MovimentacaoFinanceiraCrudListener extends CRUDServiceListenerAdapter
  implements ParallelableDataSetLoader
{
  public void beforeFind(FinderWrapper finder)
    throws Exception
  {
    AcessoReceitaDespesaHelper.inibirAcessosRecDespCadastroUsuario(finder);
  }

  public void afterResult(Collection result) throws Exception {
    JdbcWrapper jdbc = null;
    try
    {
      // The JDBC session is taken here and closed in the finally block, whatever happens in the
      // loop.
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();

      Iterator ite = result.iterator();
      while (ite.hasNext()) {
        DynamicVO finVO = (DynamicVO)ite.next();
        String nfEntSeqFix = StringUtils.getEmptyAsNull(finVO.asString("NFENTSEQFIX"));

        if (nfEntSeqFix != null)
        {
          String strNuNota = null;

          // The note key is the part of NFENTSEQFIX before the last slash: "1234/2" yields "1234",
          // and a value with no slash is used whole.
          if (nfEntSeqFix.lastIndexOf("/") != -1)
            strNuNota = nfEntSeqFix.substring(0, nfEntSeqFix.lastIndexOf("/"));
          else {
            strNuNota = nfEntSeqFix;
          }

          // The note header found by that key supplies the number (zero when null) and the series
          // copied onto the row.
          DynamicVO cabecalhoNotaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { strNuNota });

          finVO.setProperty("NUMENTSAFFIX", cabecalhoNotaVO.asBigDecimalOrZero("NUMNOTA"));
          finVO.setProperty("SERIEENTSAFFIX", cabecalhoNotaVO.asString("SERIENOTA"));
        }

        // Only rows in a currency whose VLRMOEDA is still zero get a quote, taken for the
        // negotiation date; rows with CODMOEDA 0 or with a quote already set are skipped.
        if ((finVO.asLong("CODMOEDA") == 0L) || (finVO.asDouble("VLRMOEDA") != 0.0D))
          continue;
        finVO.setProperty("VLRMOEDA", FinanceiroUtils.getCotacaoMoeda(finVO.asBigDecimal("CODMOEDA"), finVO.asTimestamp("DTNEG")));
      }
    }
    finally {
      JdbcWrapper.closeSession(jdbc);
    }
  }

  public Collection loadCustomData(FinderWrapper finder) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("global.usar.paginacao.de.registros")) {
      return new ParallelDatasetLoader().loadData(finder);
    }

    return null;
  }

  @Override
  public void beforeInsert(DynamicVO vo)
    throws Exception
  {
    // Values the user typed are kept; only empty ones are filled from the calculation, rounded to
    // 4 decimals, with null becoming zero.
    boolean temInssDigitado = vo.asBigDecimal("VLRINSS") != null;
    boolean temIrfDigitado = vo.asBigDecimal("VLRIRF") != null;

    CalculoInssIrpf calculoImposto = new CalculoInssIrpf();
    BigDecimal valorINSS = calculoImposto.calculaINSS(vo);
    // When the INSS calculation returns null the row is left untouched, so IRRF is not computed
    // and IRFRETIDO is not defaulted either.
    if (valorINSS != null) {
      if (!temInssDigitado) {
        vo.setProperty("VLRINSS", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valorINSS), 4));
      }

      if (!temIrfDigitado) {
        BigDecimal valorIRPF = calculoImposto.calculaIRPF(vo);
        vo.setProperty("VLRIRF", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valorIRPF), 4));
      }

      // IRFRETIDO defaults to "S" only when it is blank.
      if (StringUtils.isEmpty(vo.asString("IRFRETIDO")))
        vo.setProperty("IRFRETIDO", "S");
    }
  }

  public void beforeUpdate(DynamicVO vo)
    throws Exception
  {
    // Unlike insert, an update with this session flag overwrites both taxes even when they are
    // already filled.
    boolean calculaInssIrpfParceiroPf = JapeSession.getPropertyAsBoolean("calcula.inss.irpf.parceiro.pf", Boolean.FALSE).booleanValue();
    CalculoInssIrpf calculoImposto = new CalculoInssIrpf();

    if (calculaInssIrpfParceiroPf) {
      BigDecimal valorINSS = calculoImposto.calculaINSS(vo);
      vo.setProperty("VLRINSS", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valorINSS), 4));

      BigDecimal valorIRPF = calculoImposto.calculaIRPF(vo);
      vo.setProperty("VLRIRF", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(valorIRPF), 4));
    }

    // This is set before the origin check, so it stays set even when the update is then rejected.
    JapeSession.putProperty("br.com.mgefin.oriundo.da.mov.financeira", Boolean.TRUE);
    if ("E".equals(vo.asString("ORIGEM"))) {
      boolean bloqueiaAltFinanEstoque = ((Boolean)MGECoreParameter.getParameter("mge.altera.financeiro")).booleanValue();
      boolean ehAtualizacaoNumNFSe = ((Boolean)JapeSession.getProperty("centralNotas.atualiza.numNFSe.fin", Boolean.FALSE)).booleanValue();

      // A stock-origin ("E") title cannot change while mge.altera.financeiro is true, except
      // during the NFSe number update flagged in the session; the rejection is registered as
      // FIN_E00530.
      if ((bloqueiaAltFinanEstoque) && (!ehAtualizacaoNumNFSe))
        throw ((PersistenceException)SKError.registry(TSLevel.ERROR, "FIN_E00530", new PersistenceException("Titulo com origem no estoque, e conforme o par\u00e2metro 'ALTERAFIN' n\u00e3o pode ser alterado!")));
    }
  }
}
