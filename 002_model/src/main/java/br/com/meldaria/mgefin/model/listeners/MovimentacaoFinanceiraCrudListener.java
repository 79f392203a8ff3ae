/*
 * Adjusts financial movement records across the CRUD cycle. Finds are restricted by the user's
 * revenue/expense access, and results gain the number and series of a linked note plus a currency
 * quotation. Loading goes through a parallel loader when record paging is enabled. Inserts and
 * updates recompute the INSS and IRPF values.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.EntityFacade;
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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class MovimentacaoFinanceiraCrudListener extends CRUDServiceListenerAdapter implements
                                                                                  ParallelableDataSetLoader {



   @Override
   public void beforeFind(final FinderWrapper finder) throws Exception {
      /*
       * Restringe o acesso a receitas e despesas conforme o cadastro do usuário.
       */
      AcessoReceitaDespesaHelper.inibirAcessosRecDespCadastroUsuario(finder);
   }

   @Override
   public void afterResult(final Collection result) throws Exception {
      JdbcWrapper jdbc = null;

      try {
         final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

         jdbc = dwfEntityFacade.getJdbcWrapper();

         for (final Iterator ite = result.iterator(); ite.hasNext();) {
            final DynamicVO finVO = (DynamicVO) ite.next();

            // An empty NFENTSEQFIX is treated as null and skips the note lookup.
            final String nfEntSeqFix = StringUtils.getEmptyAsNull(finVO.asString("NFENTSEQFIX"));
            if (nfEntSeqFix != null) {
               String strNuNota = null;

               // The note key is the text before the last slash: "1234/2" gives "1234". Text
               // without a slash is used whole, and the key is passed as a String.
               if (nfEntSeqFix.lastIndexOf("/") != -1) {
                  strNuNota = nfEntSeqFix.substring(0, nfEntSeqFix.lastIndexOf("/"));
               } else {
                  strNuNota = nfEntSeqFix;
               }

               final DynamicVO cabecalhoNotaVO = (DynamicVO) dwfEntityFacade
                        .findEntityByPrimaryKeyAsVO("CabecalhoNota",
                                 new Object[] { strNuNota });

               finVO.setProperty("NUMENTSAFFIX", cabecalhoNotaVO.asBigDecimalOrZero("NUMNOTA"));
               finVO.setProperty("SERIEENTSAFFIX", cabecalhoNotaVO.asString("SERIENOTA"));
            }

            // Only foreign-currency rows with no stored quotation get one, taken for the
            // negotiation date; a non-zero VLRMOEDA is kept.
            if ((finVO.asLong("CODMOEDA") != 0) && (finVO.asDouble("VLRMOEDA") == 0)) {
               finVO.setProperty("VLRMOEDA", FinanceiroUtils.getCotacaoMoeda(finVO.asBigDecimal("CODMOEDA"), finVO.asTimestamp("DTNEG")));
            }
         }
      } finally {
         // The connection is closed even when a lookup throws.
         JdbcWrapper.closeSession(jdbc);
      }
   }

   public Collection loadCustomData(final FinderWrapper finder) throws Exception {
      // With paging off this returns null, and the parallel loader is not used.
      if (MGECoreParameter.getParameterAsBoolean("global.usar.paginacao.de.registros")) {
         return new ParallelDatasetLoader().loadData(finder);
      }
      return null;

   }

   @Override
   public void beforeInsert(final DynamicVO vo) throws Exception {
      final CalculoInssIrpf calculoImposto = new CalculoInssIrpf();

      final BigDecimal valorINSS = calculoImposto.calculaINSS(vo);

      // On insert, the withholding values are written only when INSS is non-null; a null IRPF
      // result is then stored as zero.
      if (valorINSS != null) {
         vo.setProperty("VLRINSS", BigDecimalUtil.getValueOrZero(valorINSS));

         final BigDecimal valorIRPF = calculoImposto.calculaIRPF(vo);
         vo.setProperty("VLRIRF", BigDecimalUtil.getValueOrZero(valorIRPF));
      }
   }

   @Override
   public void beforeUpdate(final DynamicVO vo) throws Exception {
      final boolean calculaInssIrpfParceiroPf = JapeSession.getPropertyAsBoolean("calcula.inss.irpf.parceiro.pf", Boolean.FALSE);

      final CalculoInssIrpf calculoImposto = new CalculoInssIrpf();

      // Unlike insert, update recomputes only when the session flag is set. It then writes zero
      // for a null INSS instead of skipping.
      if (calculaInssIrpfParceiroPf) {
         final BigDecimal valorINSS = calculoImposto.calculaINSS(vo);

         vo.setProperty("VLRINSS", BigDecimalUtil.getValueOrZero(valorINSS));

         final BigDecimal valorIRPF = calculoImposto.calculaIRPF(vo);
         vo.setProperty("VLRIRF", BigDecimalUtil.getValueOrZero(valorIRPF));
      }
   }
}
