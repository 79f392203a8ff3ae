package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.financeiro.util.CalculoJurosMensais;
import br.com.meldaria.modelcore.financeiro.util.DadosCompensacao;
import br.com.meldaria.modelcore.financeiro.util.ParametrosJurosMensais;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Holds only static methods and no fields. Every read and write goes through the DWF entity
 * facade, obtained per call or passed in, so state between steps lives in the database, the
 * session context and the caller's parameter objects.
 */
public class CompensacaoFinanceiraHelper {

   /**
    * Rewrites VLRMULTA, VLRJURO, VLRDESC, VLRVARCAMBIAL and VLRLIQUIDO of each title whose NUFIN
    * is in titulos, choosing the rule by where DTVENC falls relative to dtBaixa. A first block
    * handles the due-date case. Independently of it, an if/else chain then picks one of four
    * cases: overdue foreign-currency title, overdue past the grace days, overdue within the grace
    * days, or not yet due. Receivable and payable titles read separate settings from the same
    * ParametrosJurosMensais, and each title is written back at the end of its own pass.
    */
   public static void calcularJurosDescontos(Collection<BigDecimal> titulos, Timestamp dtBaixa, CalculoJurosMensais calculoJurosMensais, boolean usarDtVencBaixa) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUFIN inCollection[0]", titulos);
      Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(finder);
      ParametrosJurosMensais paramsJuros = calculoJurosMensais.getParametros();
      // The three parameters are read once before the loop and apply to every title in this call.
      boolean paramConsVarCambJurMult = (boolean) MGECoreParameter.getParameter("fin.considera.var.camb.juros.multas");
      boolean paramConsVarCambDesc = (boolean) MGECoreParameter.getParameter("fin.considera.var.camb.descontos");
      // This flag gates both exchange-variation options below. When it is off, currency titles can
      // be refused and VLRVARCAMBIAL is overwritten at the end of each pass.
      boolean usaMeldariaCivil = (boolean) MGECoreParameter.getParameter("fin.utiliza.meldariacivil");
      // Exchange variation enters the bases only when its own parameter and
      // fin.utiliza.meldariacivil are both on.
      boolean adicionarVarCambParaCalcJurMult = (paramConsVarCambJurMult && usaMeldariaCivil);
      boolean adicionarVarCambParaCalcDesc = (paramConsVarCambDesc && usaMeldariaCivil);
      boolean mostraValorMoeda = (boolean) MGECoreParameter.getParameter("fin.mostra.valor.moeda.financeiro");
      // These hold the grace days and percentages of the side being processed. They are reassigned
      // on every pass from the receivable or payable settings, so nothing carries over between
      // titles.
      int diasCarencia = 0;
      double percMulta = 0;
      double percJuro = 0;
      double percDesc = 0;
      boolean ehReceita = false;
      for (PersistentLocalEntity finLocalEntity : financeiros) {
         DynamicVO finVO = (DynamicVO) finLocalEntity.getValueObject();
         // A title with a non-zero CODMOEDA aborts the whole call when the gating flag is off and
         // fin.mostra.valor.moeda.financeiro is on. Titles earlier in the collection have already
         // been written back by then.
         if (!usaMeldariaCivil && mostraValorMoeda && !BigDecimal.ZERO.equals(finVO.asBigDecimal("CODMOEDA"))) {
            throw new Exception("Rotina de Compensação não está preparada para compensar títulos em moeda");
         }
         // Every branch below compares DTVENC with dtBaixa, so a title without a due date stops
         // the call, with its NUFIN in the message.
         if (finVO.asTimestamp("DTVENC") == null) {
            throw new Exception("Não é possível realizar o cálculo de juros/multas/descontos para o título " + finVO.asBigDecimal("NUFIN") + ", pois ele não possui data de vencimento.");
         }
         // Only RECDESP equal to 1 counts as a receivable, at any scale since compareTo ignores
         // scale. Every other value takes the payable settings.
         ehReceita = finVO.asBigDecimal("RECDESP").compareTo(BigDecimal.ONE) == 0;
         // desc stays zero unless a discount is computed below. Without meldariacivil it ends up in
         // VLRVARCAMBIAL.
         BigDecimal desc = BigDecimal.ZERO;
         if (ehReceita) {
            diasCarencia = paramsJuros.getDiasCarencia();
            percMulta = paramsJuros.getPercMulta();
            percJuro = paramsJuros.getPercJuro();
            percDesc = paramsJuros.getPercDesc();
         } else {
            diasCarencia = paramsJuros.getDiasCarenciaDesp();
            percMulta = paramsJuros.getPercMultaDesp();
            percJuro = paramsJuros.getPercJuroDesp();
            percDesc = paramsJuros.getPercDescDesp();
         }
         // Due-date case. It runs when the due date is the settlement day, or for every title when
         // usarDtVencBaixa asks to settle on the due date. It is not part of the chain below, so
         // its zeroing can still be overwritten by a later branch.
         if (usarDtVencBaixa || TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), dtBaixa) == 0) {
            if ((paramsJuros.isZerarMultaNoVenc() && ehReceita) || (paramsJuros.isZerarMultaNoVencDesp() && !ehReceita)) {
               finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
            }
            if ((paramsJuros.isZerarJurosNoVenc() && ehReceita) || (paramsJuros.isZerarJurosNoVencDesp() && !ehReceita)) {
               finVO.setProperty("VLRJURO", BigDecimal.ZERO);
            }
            if ((paramsJuros.isManterDescNoVenc() && ehReceita) || (paramsJuros.isManterDescNoVencDesp() && !ehReceita)) {
               // When the gating flag is off, VLRVARCAMBIAL holds the discount this method added
               // on an earlier pass, stored at the end of the loop. Subtracting it keeps only the
               // discount the title carried apart from that.
               finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(finVO.asBigDecimalOrZero("VLRVARCAMBIAL")));
            } else {
               finVO.setProperty("VLRDESC", BigDecimal.ZERO);
            }
         }
         // Overdue title in a currency whose TIPMOEDA is not V: fine and interest come from the
         // month-by-month calculation instead of the percentage rules below. Titles with no
         // currency (CODMOEDA zero) or in a V currency skip this branch.
         if (!BigDecimal.ZERO.equals(finVO.asBigDecimalOrZero("CODMOEDA"))
            && !"V".equals(finVO.asDymamicVO("Moeda").asString("TIPMOEDA"))
            && TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), dtBaixa) < 0) {
            //grava multas mensais para moeda
            double vlr = finVO.asDouble("VLRDESDOB") + finVO.asDouble("VLRVENDOR");
            if (adicionarVarCambParaCalcJurMult) {
               vlr += finVO.asDouble("VLRVARCAMBIAL");
            }
            // The base reaches the calculator through setVlr, not as an argument, so it is set
            // ahead of the three calls that take the title's NUFIN and dtBaixa. calcularMensal
            // then receives the title itself and its side.
            calculoJurosMensais.setVlr(vlr);
            calculoJurosMensais.eliminarNaoCtbz(finVO.asBigDecimal("NUFIN"), dtBaixa);
            calculoJurosMensais.checarDataPosterior(finVO.asBigDecimal("NUFIN"), dtBaixa);
            calculoJurosMensais.calcularMensal(finVO, dtBaixa, ehReceita);
            // All three totals are cleared first. With usarDtVencBaixa they stay zero; otherwise
            // fine and interest take the calculator's results, while VLRDESC stays zero either
            // way.
            finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
            finVO.setProperty("VLRJURO", BigDecimal.ZERO);
            finVO.setProperty("VLRDESC", BigDecimal.ZERO);
            if (!usarDtVencBaixa) {
               finVO.setProperty("VLRMULTA", BigDecimalUtil.valueOf(calculoJurosMensais.getVlrMulta()));
               finVO.setProperty("VLRJURO", BigDecimalUtil.valueOf(calculoJurosMensais.getVlrJuro()));
            }
         } else if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), new Timestamp(TimeUtils.add(dtBaixa.getTime(), -diasCarencia, Calendar.DAY_OF_MONTH))) <= 0) {
            int dias = TimeUtils.getDifference(dtBaixa, finVO.asTimestamp("DTVENC"));
            // No recalculation happens when the day count is zero or when settling on the due
            // date. The values from the title, or from the due-date block, are kept.
            if (dias != 0 && !usarDtVencBaixa) {
               // The base is the net amount from somarBaixa, computed before the new fine and
               // interest are stored. It therefore reflects the fine, interest and discount the
               // title carried on entry.
               double vlrPadrao = somarBaixa(finVO, adicionarVarCambParaCalcJurMult);
               if ((paramsJuros.isRecalcularMultaAposVenc() && ehReceita) || (paramsJuros.isRecalcularMultaAposVencDesp() && !ehReceita)) {
                  // Example: percMulta 2 on a base of 1000 gives a fine of 20.00.
                  BigDecimal vlrMulta = BigDecimalUtil.getRounded(percMulta / 100 * vlrPadrao, 2);
                  finVO.setProperty("VLRMULTA", vlrMulta);
               }
               if ((paramsJuros.isRecalcularJurosAposVenc() && ehReceita) || (paramsJuros.isRecalcularJurosAposVencDesp() && !ehReceita)) {
                  // Simple interest is chosen from the receivable or payable interest type. Any
                  // other type is passed to CalculoJuros as not simple.
                  boolean isJuroSimples = ((ParametrosJurosMensais.TipoJuro.SIMPLES == paramsJuros.getTipoJuro() && ehReceita) || (ParametrosJurosMensais.TipoJuro.SIMPLES == paramsJuros.getTipoJuroDesp() && !ehReceita));
                  finVO.setProperty("VLRJURO", BigDecimalUtil.getRounded(CalculoJuros.calculaJuros(vlrPadrao, dias, percJuro, isJuroSimples), 2));
               }
               // The discount is either dropped or stripped of VLRVARCAMBIAL, as in the due-date
               // block.
               if ((paramsJuros.isZerarDescAposXDiasVenc() && ehReceita) || (paramsJuros.isZerarDescAposXDiasVencDesp() && !ehReceita)) {
                  finVO.setProperty("VLRDESC", BigDecimal.ZERO);
               } else {
                  finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(finVO.asBigDecimalOrZero("VLRVARCAMBIAL")));
               }
            }
         } else if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), dtBaixa) < 0) {
            if (!usarDtVencBaixa) {
               if ((paramsJuros.isZerarMultaAteXDiasVenc() && ehReceita) || (paramsJuros.isZerarMultaAteXDiasVencDesp() && !ehReceita)) {
                  finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
               }
               if ((paramsJuros.isZerarJurosAteXDiasVenc() && ehReceita) || (paramsJuros.isZerarJurosAteXDiasVencDesp() && !ehReceita)) {
                  finVO.setProperty("VLRJURO", BigDecimal.ZERO);
               }
               if ((paramsJuros.isZerarDescAteXDiasVenc() && ehReceita) || (paramsJuros.isZerarDescAteXDiasVencDesp() && !ehReceita)) {
                  finVO.setProperty("VLRDESC", BigDecimal.ZERO);
               } else {
                  finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(finVO.asBigDecimalOrZero("VLRVARCAMBIAL")));
               }
            }
         } else if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), dtBaixa) > 0) {
            // dias is the day count between the two dates and scales the discount in both the
            // index and the simple case.
            int dias = TimeUtils.getDifference(finVO.asTimestamp("DTVENC"), dtBaixa, false);
            double vlrPadrao = finVO.asDouble("VLRDESDOB");
            if (adicionarVarCambParaCalcDesc) {
               vlrPadrao += finVO.asDouble("VLRVARCAMBIAL");
            }
            // This parameter is looked up for the logged-in user, so two users can get different
            // discount rules for the same title.
            boolean utilizaIndice = (boolean) MGECoreParameter.getParameter("fin.desconto.utiliza.indice", AuthenticationInfo.getCurrent().getUserID().intValue());
            DynamicVO moedaVO = finVO.asDymamicVO("Moeda");
            // Index path, taken only for a title in a V-type currency with a positive day count
            // and the per-user parameter on. Fine and interest are zeroed and VLRVARCAMBIAL is
            // taken out of VLRDESC. A new discount is added only if a suitable quote exists.
            if (utilizaIndice && dias > 0
               && !BigDecimal.ZERO.equals(finVO.asBigDecimalOrZero("CODMOEDA"))
               && moedaVO != null
               && "V".equals(moedaVO.asString("TIPMOEDA"))) {
               finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
               finVO.setProperty("VLRJURO", BigDecimal.ZERO);
               finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(finVO.asBigDecimalOrZero("VLRVARCAMBIAL")));
               // The criteria take the currency's latest quote date overall, then keep that quote
               // only if its date is on or before dtBaixa and its INDICEDESC is non-zero. When the
               // newest quote is later than dtBaixa or has a zero index, the query returns nothing
               // and no discount is added.
               StringBuffer criteria = new StringBuffer();
               criteria.append("this.CODMOEDA = ?");
               criteria.append(" AND this.DTMOV = (SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = ?)");
               criteria.append(" AND this.DTMOV <= ?");
               criteria.append(" AND this.INDICEDESC <> 0");
               FinderWrapper cotacaoFinder = new FinderWrapper("CotacaoMoeda", criteria.toString(), new Object[]{finVO.asBigDecimal("CODMOEDA"), finVO.asBigDecimal("CODMOEDA"), dtBaixa});
               //Aplica o indice quando moeda variável
               Collection<DynamicVO> cotacoes = dwfEntityFacade.findByDynamicFinderAsVO(cotacaoFinder);
               if (!cotacoes.isEmpty()) {
                  DynamicVO cotacaoVO = (DynamicVO) cotacoes.iterator().next();
                  // Example: INDICEDESC 0.1 on a base of 1000 over 10 days gives 0.1 / 100 * 1000
                  // * 10 = 10.00.
                  desc = BigDecimalUtil.getRounded(cotacaoVO.asDouble("INDICEDESC") / 100 * vlrPadrao * dias, 2);
                  finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").add(desc));
               }
            } else if (!usarDtVencBaixa) {
               if ((paramsJuros.isZerarMultaAntesVenc() && ehReceita) || (paramsJuros.isZerarMultaAntesVencDesp() && !ehReceita)) {
                  finVO.setProperty("VLRMULTA", BigDecimal.ZERO);
               }
               if ((paramsJuros.isZerarJurosAntesVenc() && ehReceita) || (paramsJuros.isZerarJurosAntesVencDesp() && !ehReceita)) {
                  finVO.setProperty("VLRJURO", BigDecimal.ZERO);
               }
               if ((paramsJuros.isManterDescAntesVenc() && ehReceita) || (paramsJuros.isManterDescAntesVencDesp() && !ehReceita)) {
                  finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").subtract(finVO.asBigDecimalOrZero("VLRVARCAMBIAL")));
               } else {
                  finVO.setProperty("VLRDESC", BigDecimal.ZERO);
               }
               // The discount follows the same simple or compound interest type as interest,
               // chosen per side.
               if ((ParametrosJurosMensais.TipoJuro.SIMPLES == paramsJuros.getTipoJuro() && ehReceita) || (ParametrosJurosMensais.TipoJuro.SIMPLES == paramsJuros.getTipoJuroDesp() && !ehReceita)) {
                  //desconto simples
                  desc = BigDecimalUtil.getRounded((percDesc / 100 * vlrPadrao * dias), 2);
                  finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").add(desc));
               } else {
                  //desconto composto
                  desc = BigDecimalUtil.getRounded(vlrPadrao - CalculoJuros.presentValue(percDesc, dias, vlrPadrao), 2);
                  finVO.setProperty("VLRDESC", finVO.asBigDecimalOrZero("VLRDESC").add(desc));
               }
            }
         }
         // Without meldariacivil, VLRVARCAMBIAL is overwritten with the discount computed in this
         // pass, or zero when none was computed.
         if (!usaMeldariaCivil) {
            finVO.setProperty("VLRVARCAMBIAL", desc);
         }
         // VLRLIQUIDO adds VLRVARCAMBIAL only when the juros/multas exchange option is on, and
         // that option needs the gating flag. So when VLRVARCAMBIAL has just been set to the
         // discount, it is not added again.
         finVO.setProperty("VLRLIQUIDO", somarBaixa(finVO, adicionarVarCambParaCalcJurMult));
         // Writing the value object back to the entity stores this title before the next one is
         // processed.
         finLocalEntity.setValueObject((EntityVO) finVO);
      }
   }

   /**
    * Reopens the titles of a compensation from a result set with a NUFIN column; the caller
    * positions the set before its first row and owns it. Rows with NUFIN zero, titles that no
    * longer exist, and titles settled under another compensation are skipped.
    */
   public static void estornarCompensacao(ResultSet rSet, EntityFacade dwfEntityFacade, BigDecimal nuAcerto) throws Exception {
      while (rSet.next()) {
         BigDecimal nuFin = rSet.getBigDecimal("NUFIN");
         if (nuFin.intValue() != 0) {
            DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
            // A title qualifies when its NUCOMPENS matches nuAcerto or it has no settlement date
            // yet.
            if (finVO != null && (nuAcerto.equals(finVO.asBigDecimal("NUCOMPENS")) || finVO.asTimestamp("DHBAIXA") == null)) {
               // A title with NUBCO set stops the reversal. Titles reversed earlier in the loop
               // have already been written.
               if (finVO.asBigDecimal("NUBCO") != null) {
                  throw new MGEModelException("Financeiro " + nuFin.intValue() + " já baixado, deve ser estornado primeiro.");
               }
               estornar(finVO);
            }
         }
      }
   }

   /**
    * Undoes the splits of a compensation from a result set that must carry NUFIN and NUFINORIG
    * columns. For each non-zero NUFIN that still exists, monthly interest is moved back to
    * NUFINORIG first. recomporOriginal then merges the amounts and removes the split title.
    */
   public static void recomporCompensacao(ResultSet rSet, EntityFacade dwfEntityFacade, BigDecimal nuAcerto) throws Exception {
      while (rSet.next()) {
         BigDecimal nuFin = rSet.getBigDecimal("NUFIN");
         if (nuFin.intValue() != 0) {
            DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
            if (finVO == null) continue;
            boolean recomporLiberacaoPgto = false;
            // The payment release is merged only when the title belongs to this compensation or is
            // still open, and only for a payable (RECDESP -1) whose settlement operation has a
            // positive VLRMINAP. That is the same test ratearBaixarFinanceiro uses to split the
            // release, plus the requirement that NUBCO is set.
            if (nuAcerto.equals(finVO.asBigDecimal("NUCOMPENS")) || finVO.asTimestamp("DHBAIXA") == null) {
               recomporLiberacaoPgto =
                  (finVO.asBigDecimal("NUBCO") != null &&
                     finVO.asBigDecimal("RECDESP").intValue() == -1 &&
                     finVO.asBigDecimalOrZero("TipoOperacaoBaixa.VLRMINAP").doubleValue() > 0);
            }
            // A missing NUFINORIG becomes zero, which makes recomporOriginal change nothing.
            BigDecimal nuFinOrig = BigDecimalUtil.getValueOrZero(rSet.getBigDecimal("NUFINORIG"));
            // recompor runs first, so the split title's monthly interest rows are already merged
            // and deleted when recomporOriginal removes the title itself.
            recompor(nuFinOrig, BigDecimalUtil.getValueOrZero(nuFin));
            recomporOriginal(BigDecimalUtil.getValueOrZero(nuFin), nuFinOrig, nuAcerto, finVO, "C", recomporLiberacaoPgto);
         }
      }
   }

   /**
    * Settles part of a title. A clone carrying the share vlrBaixa / vlrTotal of the amounts is
    * created and settled in full, while the original keeps the rest and stays open. An AcertoFrete
    * row links the clone to the original so recomporCompensacao can merge them back. On return,
    * params.getFinVO() holds the reduced original.
    */
   public static void ratearBaixarFinanceiro(FinanceiroParams params, CalculoJurosMensais calcJuroMensal) throws Exception {
      JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", true);
      // The rateando flag is cleared again at the end; acertar builds a fresh FinanceiroParams for
      // every title anyway.
      params.setRateando(true);
      DynamicVO finVO = params.getFinVO();
      // Titles with ImpostoFinanceiro rows are refused before anything is written.
      if (!finVO.asCollection("ImpostoFinanceiro").isEmpty()) {
         throw new MGEModelException("Financeiro [" + finVO.asBigDecimal("NUFIN") + "] com impostos não pode ser parcialmente compensado.");
      }
      // Makes sure the original has its own link row; criarAcerto adds nothing if one already
      // exists for this compensation.
      criarAcerto(params.getNuAcerto(), null, finVO.asBigDecimal("NUFIN"));
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      DynamicVO novoFinVO = finVO.buildClone();
      // Clearing NUFIN makes createEntity insert the clone as a new title. TIPMARCCHEQ is changed
      // on the clone only.
      novoFinVO.setProperty("NUFIN", null);
      novoFinVO.setProperty("TIPMARCCHEQ", "I");
      if ("ZZ".equals(novoFinVO.asString("DESDOBDUPL"))) {
         novoFinVO.setProperty("DESDOBDUPL", null);
      }
      // Example: settling 300 of a 1000 title gives indice 0.3, so the clone gets 30% of each
      // scaled field, each rounded to two places.
      double indice = params.getVlrBaixa() / params.getVlrTotal();
      aplicarIndice(novoFinVO, indice);
      PersistentLocalEntity novoFinEntity = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoFinVO);
      // The value object is taken back from the created entity to obtain the NUFIN it was given.
      novoFinVO = (DynamicVO) novoFinEntity.getValueObject();
      Collection<DynamicVO> rateios = finVO.asCollection("RateioRecDesp");
      // Apportionment rows are copied to the clone with the new NUFIN and their other values
      // unchanged; the original keeps its own rows.
      for (DynamicVO rateioVO : rateios) {
         DynamicVO novoRateioVO = rateioVO.buildClone();
         novoRateioVO.setProperty("NUFIN", novoFinVO.asBigDecimal("NUFIN"));
         dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) novoRateioVO);
      }
      // This link row records the original as NUFINORIG, which recomporCompensacao later reads to
      // know where to merge the clone back.
      criarAcerto(params.getNuAcerto(), finVO.asBigDecimal("NUFIN"), novoFinVO.asBigDecimal("NUFIN"));
      FinanceiroParams novoFinParams = new FinanceiroParams();
      novoFinParams.setNuAcerto(params.getNuAcerto());
      novoFinParams.setDtBaixa(params.getDtBaixa());
      novoFinParams.setUsarDtVencBaixa(params.isUsarDtVencBaixa());
      // The clone is settled for the absolute VLRLIQUIDO held by the created entity, not for
      // vlrBaixa directly.
      novoFinParams.setParamsBaixa(novoFinVO, params.getTopVO(), Math.abs(novoFinVO.asDouble("VLRLIQUIDO")));
      // The original is scaled by the remainder, so indice 0.3 leaves 0.7. When indice is exactly
      // 1 the factor becomes 1, and the original's amounts are left as they were instead of being
      // scaled to zero.
      aplicarIndice(finVO, 1 - (indice == 1 ? 0 : indice));
      // Both VLRDESDOB values are read after scaling, so the release split below follows the new
      // amounts.
      BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
      BigDecimal novoVlrDesdob = novoFinVO.asBigDecimalOrZero("VLRDESDOB");
      // Payment releases are split only for payables whose settlement operation has a positive
      // VLRMINAP.
      if (novoFinVO.asBigDecimal("RECDESP").intValue() == -1 &&
         params.getTopVO().asBigDecimalOrZero("VLRMINAP").doubleValue() > 0) {
         copiarLiberacaoPgto(finVO.asBigDecimal("NUFIN"), novoFinVO.asBigDecimal("NUFIN"), vlrDesdob, novoVlrDesdob);
      }
      // baixarFinanceiro may call criarAcerto for the clone, but the link row created above
      // already matches, so no second row is added.
      novoFinVO = baixarFinanceiro(novoFinParams);
      // The reduced original is written only after the clone is settled, then read back so the
      // sums below use stored values.
      PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
      finEntity.setValueObject((EntityVO) finVO);
      finVO = (DynamicVO) finEntity.getValueObject();
      // Rounding each field on its own can leave the two net values short of or over the total.
      // That gap, plus the other monthly taxes added to the clone's settlement, goes into the
      // original's VLRDESDOB. Example: a total of 100.00 with net values of 33.33 and 66.66 gives
      // a gap of 0.01.
      double valorDiferenca = params.getVlrTotal() - (Math.abs(novoFinVO.asDouble("VLRLIQUIDO")) + Math.abs(finVO.asDouble("VLRLIQUIDO")));
      valorDiferenca += novoFinParams.getVlrOutrosImpostos();
      if (valorDiferenca != 0) {
         double valorDesdobramento = finVO.asDouble("VLRDESDOB") + valorDiferenca;
         finVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(valorDesdobramento, 2));
         finEntity.setValueObject((EntityVO) finVO);
         finVO = (DynamicVO) finEntity.getValueObject();
      }
      // Acumula valor dos juros mensais
      double vlrJuro = finVO.asDouble("VLRJURO") + novoFinVO.asDouble("VLRJURO");
      // For a currency title whose TIPMOEDA is not V, monthly interest is divided only for
      // payables that already have JuroMensal rows. For titles with no currency or a V currency,
      // the division always runs. dividir receives both NUFINs, the combined interest, and the
      // original's own interest and fine.
      if (!BigDecimal.ZERO.equals(novoFinVO.asBigDecimalOrZero("CODMOEDA")) &&
         !"V".equals(novoFinVO.asDymamicVO("Moeda").asString("TIPMOEDA"))) {
         if (novoFinVO.asBigDecimalOrZero("RECDESP").intValue() == -1) {
            // Divide juros mensais de despesas em moeda, quando existirem
            FinderWrapper finderJurosMensais = new FinderWrapper("JuroMensal", "this.NUFIN = ?", finVO.asBigDecimal("NUFIN"));
            Collection<DynamicVO> juros = dwfEntityFacade.findByDynamicFinderAsVO(finderJurosMensais);
            if (!juros.isEmpty()) {
               calcJuroMensal.dividir(finVO.asBigDecimal("NUFIN"), novoFinVO.asBigDecimal("NUFIN"), vlrJuro, finVO.asDouble("VLRJURO"), finVO.asDouble("VLRMULTA"));
            }
         }
      } else {
         calcJuroMensal.dividir(finVO.asBigDecimal("NUFIN"), novoFinVO.asBigDecimal("NUFIN"), vlrJuro, finVO.asDouble("VLRJURO"), finVO.asDouble("VLRMULTA"));
      }
      // The caller's params now point at the reduced original, which acertar re-reads on its next
      // pass in any case.
      params.setFinVO(finVO);
      params.setRateando(false);
   }

   /**
    * Builds a BaixaHelper for the title and user, loads its settlement data for the given date,
    * and returns the other monthly taxes that helper includes in the wrapped title.
    * baixarFinanceiro adds this amount to VLRBAIXA.
    */
   private static double incorporarOutrosImpostosMensais(DynamicVO finVO, BigDecimal usuarioLogado, Timestamp dtBaixa) throws Exception {
      BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), usuarioLogado);
      baixaHelper.setDadosBaixa(baixaHelper.montaDadosBaixa(dtBaixa, false));
      return baixaHelper.incluirOutrosImpostosMensais((FinanceiroVO) finVO.wrapInterface(FinanceiroVO.class));
   }

   /**
    * Marks one title as settled under params.getNuAcerto(). It sets the settlement date, amount,
    * operation, company and user, writes the title, records a cash movement, and returns the value
    * object as read back from the entity. The caller must first load the title, operation and
    * amount into params.
    */
   public static DynamicVO baixarFinanceiro(FinanceiroParams params) throws Exception {
      BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
      DynamicVO finVO = params.getFinVO();
      BigDecimal nuFin = finVO.asBigDecimal("NUFIN");
      // During a split, ratearBaixarFinanceiro handles the link row, so it is not created here.
      if (!params.isRateando()) {
         criarAcerto(params.getNuAcerto(), null, nuFin);
      }
      // The settlement date is the due date when usarDtVencBaixa is set, today's value from
      // TimeUtils.getToday when dtBaixa falls on today, and otherwise dtBaixa as given.
      if (params.isUsarDtVencBaixa()) {
         finVO.setProperty("DHBAIXA", finVO.asTimestamp("DTVENC"));
      } else if (TimeUtils.compareOnlyDates(params.getDtBaixa(), new Timestamp(TimeUtils.getToday())) == 0) {
         finVO.setProperty("DHBAIXA", new Timestamp(TimeUtils.getToday()));
      } else {
         finVO.setProperty("DHBAIXA", params.getDtBaixa());
      }
      //Incorpora impostos mensais e recalcula vlrbaixa do financeiro
      double vlrOutrosImpMensais = incorporarOutrosImpostosMensais(params.getFinVO(), codUsuLogado, finVO.asTimestamp("DHBAIXA"));
      params.setVlrOutrosImpostos(vlrOutrosImpMensais);
      // Example: vlrBaixa 150.00 plus other monthly taxes of 2.35 stores a VLRBAIXA of 152.35.
      // ratearBaixarFinanceiro reads the same tax amount back from params.
      BigDecimal vlrBaixa = BigDecimalUtil.getRounded(BigDecimal.valueOf(params.getVlrBaixa()).add(BigDecimal.valueOf(vlrOutrosImpMensais)), 2);
      finVO.setProperty("VLRBAIXA", vlrBaixa);
      // Both the operation code and its DHALTER version are stored, matching the latest version
      // that findTOP returns.
      finVO.setProperty("CODTIPOPERBAIXA", params.getTopVO().asBigDecimal("CODTIPOPER"));
      finVO.setProperty("DHTIPOPERBAIXA", params.getTopVO().asTimestamp("DHALTER"));
      finVO.setProperty("CODEMPBAIXA", finVO.asBigDecimalOrZero("CODEMP"));
      finVO.setProperty("CODUSUBAIXA", codUsuLogado);
      // NUCOMPENS is the value estornarCompensacao and recomporCompensacao compare with nuAcerto.
      finVO.setProperty("NUCOMPENS", params.getNuAcerto());
      finVO.setProperty("DTALTER", new Timestamp(TimeUtils.getToday()));
      PersistentLocalEntity finEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
      finEntity.setValueObject((EntityVO) finVO);
      // The cash movement uses the rounded VLRBAIXA and the title's RECDESP; estornar records the
      // reverse with RECDESP negated.
      CaixaHelper.gravarMovimentoCaixa(nuFin, finVO.asBigDecimal("RECDESP"), null, "F", vlrBaixa, codUsuLogado);
      return (DynamicVO) finEntity.getValueObject();
   }

   /**
    * Adds an AcertoFrete row of type C linking nuFin to the compensation. With no origin (null or
    * zero), the row is added only if none exists yet for this compensation and title, so repeated
    * calls add nothing. With a non-zero origin, a row is always added and records NUFINORIG.
    */
   public static void criarAcerto(BigDecimal nuAcerto, BigDecimal nuFinOrig, BigDecimal nuFin) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      // A fresh default instance is used for the insert, so only the columns set below differ from
      // the defaults.
      DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
      FinderWrapper finder = new FinderWrapper("AcertoFrete", "NUACERTO = ? AND NUFIN = ? AND TIPACERTO = 'C'", new Object[]{nuAcerto, nuFin});
      Collection<DynamicVO> acertosVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
      if (acertosVO.isEmpty() || BigDecimalUtil.getValueOrZero(nuFinOrig).intValue() != 0) {
         if (BigDecimalUtil.getValueOrZero(nuFinOrig).intValue() != 0) {
            acertoFreteVO.setProperty("NUFINORIG", nuFinOrig);
         }
         acertoFreteVO.setProperty("NUACERTO", nuAcerto);
         acertoFreteVO.setProperty("NUFIN", nuFin);
         acertoFreteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
         acertoFreteVO.setProperty("DHALTER", new Timestamp(TimeUtils.getToday()));
         acertoFreteVO.setProperty("TIPACERTO", "C");
         dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);
      }
   }

   /**
    * Merges a split title back into its origin and deletes it. This happens only when nuFinOrig is
    * non-zero and the origin is still open, has no NURENEG, has a null NUDEV and has PROVISAO N.
    * When the origin does not qualify, nothing is changed and the split title remains.
    */
   public static void recomporOriginal(BigDecimal nuFin, BigDecimal nuFinOrig, BigDecimal nuAcerto, DynamicVO finVO, String tipo, boolean recomporLiberacaoPgto) throws Exception {
      if (!BigDecimal.ZERO.equals(nuFinOrig)) {
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         FinderWrapper finOrigFinder = new FinderWrapper(
            "Financeiro",
            "this.NUFIN = ? AND (this.NURENEG IS NULL OR this.NURENEG = 0) AND this.DHBAIXA IS NULL AND this.NUDEV IS NULL AND this.PROVISAO = 'N'",
            nuFinOrig
         );
         Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(finOrigFinder);
         if (!financeiros.isEmpty()) {
            PersistentLocalEntity finLocalEntity = financeiros.iterator().next();
            DynamicVO finOrigVO = (DynamicVO) finLocalEntity.getValueObject();
            // Each amount of the split title is added to the origin's and rounded to two places.
            // Example: an origin VLRDESDOB of 70.00 plus a split of 30.00 restores 100.00.
            sumNumericFields("VLRDESDOB", finOrigVO, finVO);
            sumNumericFields("VLRDESC", finOrigVO, finVO);
            sumNumericFields("VLRJURO", finOrigVO, finVO);
            sumNumericFields("VLRMULTA", finOrigVO, finVO);
            sumNumericFields("VLRDESCEMBUT", finOrigVO, finVO);
            sumNumericFields("VLRJUROEMBUT", finOrigVO, finVO);
            sumNumericFields("VLRMULTAEMBUT", finOrigVO, finVO);
            sumNumericFields("VLRVENDOR", finOrigVO, finVO);
            sumNumericFields("VLRIRF", finOrigVO, finVO);
            sumNumericFields("VLRISS", finOrigVO, finVO);
            sumNumericFields("VLRINSS", finOrigVO, finVO);
            sumNumericFields("VLRPROV", finOrigVO, finVO);
            sumNumericFields("BASEICMS", finOrigVO, finVO);
            sumNumericFields("DESPCART", finOrigVO, finVO);
            sumNumericFields("CARTAODESC", finOrigVO, finVO);
            sumNumericFields("VLRMULTANEGOC", finOrigVO, finVO);
            sumNumericFields("VLRJURONEGOC", finOrigVO, finVO);
            sumNumericFields("VLRVARCAMBIAL", finOrigVO, finVO);
            finLocalEntity.setValueObject((EntityVO) finOrigVO);
            FinderWrapper freteFinder = new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = ?", new Object[]{nuFin, tipo});
            // Only the split title's link rows of the given type are removed; the origin's own row
            // stays.
            dwfEntityFacade.removeByCriteria(freteFinder); //Remove o acerto frete do negociado
            // Releases are merged before the split title is deleted, because they are looked up by
            // its NUFIN.
            if (recomporLiberacaoPgto) {
               recomporLiberacaoPgto(dwfEntityFacade, finOrigVO, finVO);
            }
            dwfEntityFacade.removeEntity("Financeiro", new Object[]{nuFin});
            // After the delete, the TGFFIN_EXC rows for the removed NUFIN get the current user's
            // code. The statement's resources are released even if it fails.
            NativeSql sql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            try {
               sql.appendSql("UPDATE TGFFIN_EXC");
               sql.appendSql(" SET CODUSU = ?");
               sql.appendSql(" WHERE NUFIN = ?");
               sql.addParameter(Integer.valueOf(AuthenticationInfo.getCurrent().getUserID().intValue()));
               sql.addParameter(nuFin);
               sql.executeUpdate();
            } finally {
               NativeSql.releaseResources(sql);
            }
         }
      }
   }

   /**
    * Adds the split title's approved positive release into the origin's approved release, using
    * only the first row of each query. Nothing happens if either side has no matching row, and the
    * split title's release row is not removed here.
    */
   public static void recomporLiberacaoPgto(EntityFacade entityFacade, DynamicVO finOrigVO, DynamicVO finVO) throws Exception {
      Collection libEmDelete = entityFacade.findByDynamicFinder(new FinderWrapper("LiberacaoLimite",
         "this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = 24 AND this.REPROVADO = 'N' AND this.VLRLIBERADO > 0",
         new Object[]{finVO.asBigDecimal("NUFIN")}
      ));
      if (!libEmDelete.isEmpty()) {
         Collection libOrig = entityFacade.findByDynamicFinder(new FinderWrapper("LiberacaoLimite",
            "this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = 24 AND this.REPROVADO = 'N'",
            new Object[]{finOrigVO.asBigDecimal("NUFIN")}
         ));
         if (!libOrig.isEmpty()) {
            PersistentLocalEntity libOrigEntity = (PersistentLocalEntity) libOrig.iterator().next();
            DynamicVO libOrigVO = (DynamicVO) libOrigEntity.getValueObject();
            DynamicVO libEmDeleteVO = (DynamicVO) ((PersistentLocalEntity) libEmDelete.iterator().next()).getValueObject();
            sumNumericFields("VLRLIBERADO", libOrigVO, libEmDeleteVO);
            sumNumericFields("VLRTOTAL", libOrigVO, libEmDeleteVO);
            libOrigEntity.setValueObject((EntityVO) libOrigVO);
         }
      }
   }

   /**
    * Moves monthly interest from nuFinDest back to nuFinOrig. Origin rows are visited in
    * REFERENCIA order, and destination rows with the same REFERENCIA and SINAL 1 are added into
    * each. Matching accounting entries with ORIGEM J are combined the same way, then the
    * destination rows are deleted. Origin rows with no counterpart are saved unchanged.
    */
   public static void recompor(BigDecimal nuFinOrig, BigDecimal nuFinDest) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      FinderWrapper juroMensalOrigFinder = new FinderWrapper("JuroMensal", "this.NUFIN = ?", nuFinOrig);
      juroMensalOrigFinder.setOrderBy("this.REFERENCIA");
      Collection<PersistentLocalEntity> jurosMensaisOrigem = dwfEntityFacade.findByDynamicFinder(juroMensalOrigFinder);
      for (PersistentLocalEntity juroMensalEntity : jurosMensaisOrigem) {
         DynamicVO juroMensalOrigVO = (DynamicVO) juroMensalEntity.getValueObject();
         FinderWrapper juroMensalDestFinder = new FinderWrapper("JuroMensal", "this.NUFIN = ? AND this.REFERENCIA = ? AND SINAL = 1", new Object[]{nuFinDest, juroMensalOrigVO.asTimestamp("REFERENCIA")});
         Collection<DynamicVO> jurosMensaisDest = dwfEntityFacade.findByDynamicFinderAsVO(juroMensalDestFinder);
         for (DynamicVO juroMensalDestVO : jurosMensaisDest) {
            // Example: an origin VLRJURO of 12.40 plus a destination of 5.60 gives 18.00 on the
            // origin row.
            sumNumericFields("VLRJURO", juroMensalOrigVO, juroMensalDestVO);
            sumNumericFields("VLRJUROMES", juroMensalOrigVO, juroMensalDestVO);
            sumNumericFields("VLRJUROMES2", juroMensalOrigVO, juroMensalDestVO);
            sumNumericFields("VLRMULTA", juroMensalOrigVO, juroMensalDestVO);
            sumNumericFields("VLRMULTAMES", juroMensalOrigVO, juroMensalDestVO);
            FinderWrapper integrContabFinder = new FinderWrapper("IntegracaoContabFin",
               "this.ORIGEM = 'J' AND this.NUNICO = ? AND this.REFERENCIA = ?",
               new Object[]{nuFinOrig, juroMensalOrigVO.asTimestamp("REFERENCIA")}
            );
            Collection<PersistentLocalEntity> integrContab = dwfEntityFacade.findByDynamicFinder(integrContabFinder);
            for (PersistentLocalEntity integrContabEntity : integrContab) {
               DynamicVO integrContabVO = (DynamicVO) integrContabEntity.getValueObject();
               // A destination entry matches only if company, entry number, batch and entry type
               // are all equal, so each origin entry absorbs just its own counterpart.
               FinderWrapper integrContabRecFinder = new FinderWrapper("IntegracaoContabFin",
                  "this.ORIGEM = 'J' AND this.NUNICO = ? AND this.REFERENCIA = ? AND this.CODEMP = ? AND this.NUMLANC = ? AND this.NUMLOTE = ? AND this.TIPLANC = ?",
                  new Object[]{nuFinDest, integrContabVO.asTimestamp("REFERENCIA"), integrContabVO.asBigDecimal("CODEMP"), integrContabVO.asBigDecimal("NUMLANC"),
                     integrContabVO.asBigDecimal("NUMLOTE"), integrContabVO.getProperty("TIPLANC")});
               Collection<DynamicVO> integrContabRec = dwfEntityFacade.findByDynamicFinderAsVO(integrContabRecFinder);
               for (DynamicVO integrContabRecVO : integrContabRec) {
                  sumNumericFields("VLRLANC", integrContabVO, integrContabRecVO);
               }
               // Destination entries are deleted right after their amounts are added, so a later
               // pass for the same reference finds none to add again.
               dwfEntityFacade.removeByCriteria(integrContabRecFinder);
               integrContabEntity.setValueObject((EntityVO) integrContabVO);
            }
         }
         // The destination monthly rows for this reference are removed after their accounting
         // entries have been merged.
         dwfEntityFacade.removeByCriteria(juroMensalDestFinder);
         juroMensalEntity.setValueObject((EntityVO) juroMensalOrigVO);
      }
   }

   /**
    * Splits the original title's approved positive release between the original and its clone. The
    * clone gets up to novoVlrDesdob of the released amount, and the original keeps the rest.
    * Example: a release of 1000 with a clone VLRDESDOB of 300 leaves 700 on the original and puts
    * 300 on a new row; a release of 200 gives all 200 to the clone and 0 to the original.
    */
   public static void copiarLiberacaoPgto(BigDecimal nuFin, BigDecimal novoNuFin, BigDecimal vlrDesdob, BigDecimal novoVlrDesdob) throws Exception {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      Collection libs = entityFacade.findByDynamicFinder(new FinderWrapper("LiberacaoLimite",
         "this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND this.EVENTO = 24 AND this.REPROVADO = 'N' AND this.VLRLIBERADO > 0",
         new Object[]{nuFin}));
      if (!libs.isEmpty()) {
         PersistentLocalEntity libEntity = (PersistentLocalEntity) libs.iterator().next();
         LiberacaoLimiteVO libVO = (LiberacaoLimiteVO) ((DynamicVO) libEntity.getValueObject()).wrapInterface(LiberacaoLimiteVO.class);
         BigDecimal novoVlrLiberado = BigDecimal.ZERO;
         BigDecimal vlrLiberado = BigDecimalUtil.getValueOrZero(libVO.getVLRLIBERADO());
         if (vlrLiberado.doubleValue() >= novoVlrDesdob.doubleValue()) {
            novoVlrLiberado = novoVlrDesdob;
            vlrLiberado = new BigDecimal(BigDecimalUtil.subtractDouble(vlrLiberado.doubleValue(), novoVlrDesdob.doubleValue()));
         } else if (vlrLiberado.doubleValue() < novoVlrDesdob.doubleValue()) {
            novoVlrLiberado = vlrLiberado;
            vlrLiberado = BigDecimal.ZERO;
         }
         // The original's current and total values follow its scaled VLRDESDOB, and a fully used
         // release loses its DHLIB.
         libVO.setVLRATUAL(vlrDesdob);
         libVO.setVLRTOTAL(vlrDesdob);
         libVO.setVLRLIBERADO(vlrLiberado);
         if (vlrLiberado.doubleValue() == 0) {
            libVO.setDHLIB(null);
         }
         libEntity.setValueObject(libVO);
         //Copia Liberação
         if (novoVlrLiberado.doubleValue() != 0) {
            // No copy is made when nothing went to the clone. The copy gets a cleared primary key
            // and NUCHAVE set to the clone's NUFIN, so it is inserted as a new row.
            LiberacaoLimiteVO novaLib = (LiberacaoLimiteVO) ((DynamicVO) libVO).buildClone().wrapInterface(LiberacaoLimiteVO.class);
            ((DynamicVO) novaLib).setPrimaryKey(null);
            novaLib.setNUCHAVE(novoNuFin);
            novaLib.setVLRATUAL(novoVlrDesdob);
            novaLib.setVLRTOTAL(novoVlrDesdob);
            novaLib.setVLRLIBERADO(novoVlrLiberado);
            EntityFacadeFactory.getDWFFacade().createEntity("LiberacaoLimite", novaLib);
         }
      }
   }

   /**
    * Reads the fine, interest and discount settings from the XML stored in CONFIG of the
    * ConfiguracaoRecurso row keyed by chave, tipo and userID. Both interest types start as
    * SIMPLES. Any exception, such as a missing row or malformed XML, is swallowed: settings read
    * before it stay, and the rest keep the ParametrosJurosMensais defaults.
    */
   public static ParametrosJurosMensais buscarParametrosJurosMensais(String chave, String tipo, BigDecimal userID) throws Exception {
      ParametrosJurosMensais paramsJuros = new ParametrosJurosMensais();
      paramsJuros.setTipoJuro(ParametrosJurosMensais.TipoJuro.SIMPLES);
      paramsJuros.setTipoJuroDesp(ParametrosJurosMensais.TipoJuro.SIMPLES);
      try {
         DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{chave, tipo, userID});
         Document doc = XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
         Element rootElement = doc.detachRootElement();
         Element prefsElement = rootElement.getChild("prefs");
         boolean oldConfig = false;
         // A prefs element without diasCarenciaDesp is read as the older layout. The payable grace
         // days, percentages and interest type then reuse the receivable attributes, while the
         // boolean flags always read their own Desp attributes.
         if (prefsElement.getAttribute("diasCarenciaDesp") == null) {
            oldConfig = true;
         }
         // Missing numeric attributes read as zero, so an absent percMulta yields no fine in the
         // percentage rule.
         paramsJuros.setDiasCarencia(XMLUtils.getAttributeAsBigDecimalOrZero(prefsElement, "diasCarencia").intValue());
         paramsJuros.setDiasCarenciaDesp(XMLUtils.getAttributeAsBigDecimalOrZero(prefsElement, oldConfig ? "diasCarencia" : "diasCarenciaDesp").intValue());
         paramsJuros.setPercMulta(XMLUtils.getAttributeAsBigDecimalOrZero(prefsElement, "percMulta").doubleValue());
         paramsJuros.setPercMultaDesp(XMLUtils.getAttributeAsBigDecimalOrZero(prefsElement, oldConfig ? "percMulta" : "percMultaDesp").doubleValue());
         paramsJuros.setPercJuro(XMLUtils.getAttributeAsBigDecimalOrZero(prefsElement, "percJuro").doubleValue());
         paramsJuros.setPercJuroDesp(XMLUtils.getAttributeAsBigDecimalOrZero(prefsElement, oldConfig ? "percJuro" : "percJuroDesp").doubleValue());
         paramsJuros.setPercDesc(XMLUtils.getAttributeAsBigDecimalOrZero(prefsElement, "percDesc").doubleValue());
         paramsJuros.setPercDescDesp(XMLUtils.getAttributeAsBigDecimalOrZero(prefsElement, oldConfig ? "percDesc" : "percDescDesp").doubleValue());
         paramsJuros.setZerarJurosAntesVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarJuroAntesVenc"));
         paramsJuros.setZerarJurosAntesVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarJuroAntesVencDesp"));
         paramsJuros.setZerarMultaAntesVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarMultaAntesVenc"));
         paramsJuros.setZerarMultaAntesVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarMultaAntesVencDesp"));
         paramsJuros.setManterDescAntesVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "manterDescAntesVenc"));
         paramsJuros.setManterDescAntesVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "manterDescAntesVencDesp"));
         paramsJuros.setZerarJurosNoVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarJuroNoVenc"));
         paramsJuros.setZerarJurosNoVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarJuroNoVencDesp"));
         paramsJuros.setZerarMultaNoVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarMultaNoVenc"));
         paramsJuros.setZerarMultaNoVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarMultaNoVencDesp"));
         paramsJuros.setManterDescNoVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "manterDescNoVenc"));
         paramsJuros.setManterDescNoVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "manterDescNoVencDesp"));
         paramsJuros.setZerarJurosAteXDiasVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarJuroAteVenc"));
         paramsJuros.setZerarJurosAteXDiasVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarJuroAteVencDesp"));
         paramsJuros.setZerarMultaAteXDiasVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarMultaAteVenc"));
         paramsJuros.setZerarMultaAteXDiasVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarMultaAteVencDesp"));
         paramsJuros.setZerarDescAteXDiasVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarDescAteVenc"));
         paramsJuros.setZerarDescAteXDiasVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarDescAteVencDesp"));
         paramsJuros.setRecalcularJurosAposVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "recalcJuroAposVenc"));
         paramsJuros.setRecalcularJurosAposVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "recalcJuroAposVencDesp"));
         paramsJuros.setRecalcularMultaAposVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "recalcMultaAposVenc"));
         paramsJuros.setRecalcularMultaAposVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "recalcMultaAposVencDesp"));
         paramsJuros.setZerarDescAposXDiasVenc(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarDescAposVenc"));
         paramsJuros.setZerarDescAposXDiasVencDesp(XMLUtils.getAttributeAsBoolean(prefsElement, "zerarDescAposVencDesp"));
         // Only the value C selects compound. An empty attribute becomes null, and any other value
         // leaves SIMPLES.
         if ("C".equals(StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(prefsElement, "tipoJuro")))) {
            paramsJuros.setTipoJuro(ParametrosJurosMensais.TipoJuro.COMPOSTO);
         }
         if ("C".equals(StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(prefsElement, oldConfig ? "tipoJuro" : "tipoJuroDesp")))) {
            paramsJuros.setTipoJuroDesp(ParametrosJurosMensais.TipoJuro.COMPOSTO);
         }
      } catch (Exception e) {
         // sem configuração válida, mantém os parâmetros padrão
      }
      return paramsJuros;
   }

   /**
    * Reopens one settled title. It first records a reversing cash movement with RECDESP negated
    * and the stored VLRBAIXA, then clears the settlement fields and writes the title. The movement
    * must come first because it reads VLRBAIXA before that field is zeroed.
    */
   public static void estornar(DynamicVO finVO) throws Exception {
      CaixaHelper.gravarMovimentoCaixa(finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("RECDESP").negate(), BigDecimal.ZERO, "F", finVO.asBigDecimal("VLRBAIXA"), AuthenticationInfo.getCurrent().getUserID());
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimal("NUFIN"));
      finVO.setProperty("DHBAIXA", null);
      finVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
      finVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
      // The operation code is set to zero and its version to a fixed timestamp rather than null.
      finVO.setProperty("DHTIPOPERBAIXA", TimeUtils.buildTimestamp("01/01/1998"));
      finVO.setProperty("NUCOMPENS", null);
      // The session flag is set just before the write, so the reopened title is saved under the
      // same setting used when it was settled.
      JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", true);
      finEntity.setValueObject((EntityVO) finVO);
   }

   /**
    * Scales the amount fields of a title by indice, each rounded to two places on its own.
    * Example: indice 0.5 turns a VLRDESDOB of 33.33 into 16.665 rounded to two places. This
    * per-field rounding is why ratearBaixarFinanceiro corrects the total afterwards.
    */
   public static void aplicarIndice(DynamicVO finVO, double indice) {
      multiplyNumericField("VLRDESDOB", finVO, indice);
      multiplyNumericField("VLRDESC", finVO, indice);
      multiplyNumericField("VLRJURO", finVO, indice);
      multiplyNumericField("VLRMULTA", finVO, indice);
      multiplyNumericField("VLRVENDOR", finVO, indice);
      multiplyNumericField("VLRIRF", finVO, indice);
      multiplyNumericField("VLRISS", finVO, indice);
      multiplyNumericField("VLRINSS", finVO, indice);
      multiplyNumericField("VLRPROV", finVO, indice);
      multiplyNumericField("BASEICMS", finVO, indice);
      multiplyNumericField("DESPCART", finVO, indice);
      multiplyNumericField("CARTAODESC", finVO, indice);
      multiplyNumericField("VLRMULTANEGOC", finVO, indice);
      multiplyNumericField("VLRJURONEGOC", finVO, indice);
      multiplyNumericField("VLRVARCAMBIAL", finVO, indice);
   }

   /**
    * Replaces the field with its value times value, rounded to two places; the product is computed
    * in double.
    */
   public static void multiplyNumericField(String field, DynamicVO vo, double value) {
      vo.setProperty(field, BigDecimalUtil.getRounded(vo.asDouble(field) * value, 2));
   }

   /**
    * Returns the latest version (greatest DHALTER) of an operation type, and throws when the code
    * has no version.
    */
   public static DynamicVO findTOP(BigDecimal codTipOper) throws Exception {
      FinderWrapper topFinder = new FinderWrapper(
         "TipoOperacao",
         "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER)",
         codTipOper
      );
      Collection<DynamicVO> result = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(topFinder);
      if (result.isEmpty()) {
         throw new MGEModelException("TOP " + codTipOper + " não encontrada.");
      }
      DynamicVO topVO = (DynamicVO) result.iterator().next();
      return topVO;
   }

   /**
    * Net amount of a title: VLRDESDOB, plus VLRVARCAMBIAL when asked, the fine only when TIPMULTA
    * is 1, interest only when TIPJURO is 1, and VLRVENDOR. From that it subtracts the discount,
    * IRF, ISS only when ISSRETIDO is S, and INSS. Example: VLRDESDOB 1000, TIPMULTA 1 with a fine
    * of 20, another TIPJURO with interest of 5, a discount of 10 and no taxes give 1010.
    */
   public static double somarBaixa(DynamicVO finVO, boolean considerarVarCamb) throws Exception {
      double varCambial = 0;
      if (considerarVarCamb) {
         varCambial = finVO.asDouble("VLRVARCAMBIAL");
      }
      return finVO.asDouble("VLRDESDOB")
         + varCambial
         + (("1".equals(finVO.asString("TIPMULTA"))) ? finVO.asDouble("VLRMULTA") : 0)
         + (("1".equals(finVO.asString("TIPJURO"))) ? finVO.asDouble("VLRJURO") : 0)
         + finVO.asDouble("VLRVENDOR")
         - finVO.asDouble("VLRDESC")
         - finVO.asDouble("VLRIRF")
         - (("S".equals(finVO.asString("ISSRETIDO"))) ? finVO.asDouble("VLRISS") : 0)
         - finVO.asDouble("VLRINSS");
   }

   /**
    * Adds the field of vo2 into the same field of vo1 and rounds to two places; vo2 is left as it
    * was.
    */
   public static void sumNumericFields(String field, DynamicVO vo1, DynamicVO vo2) {
      vo1.setProperty(field, BigDecimalUtil.getRounded(vo1.asDouble(field) + vo2.asDouble(field), 2));
   }

   /**
    * Runs a whole compensation and returns its new settlement number. The steps run in a fixed
    * order: date window check, interest settings, recalculation of all payables then all
    * receivables with one shared calculator, inclusion of the monthly interest, a new number, link
    * rows for every payable, and finally the pairing loop.
    */
   public static BigDecimal acertar(DadosCompensacao dadosCompensacao) throws Exception {
      String chave = dadosCompensacao.getChave();
      String tipo = dadosCompensacao.getTipo();
      BigDecimal userID = dadosCompensacao.getUserID();
      BigDecimal codTipOperBaixaDesp = dadosCompensacao.getTopDesp();
      BigDecimal codTipOperBaixaRec = dadosCompensacao.getTopRec();
      Timestamp dtBaixa = dadosCompensacao.getDtBaixa();
      double saldo = dadosCompensacao.getVlrAcerto().doubleValue();
      boolean usarDtVencBaixa = dadosCompensacao.isUsarDtVencBaixa();
      Collection<BigDecimal> titulosDespesa = dadosCompensacao.getTitulosDesp();
      Collection<BigDecimal> titulosReceita = dadosCompensacao.getTitulosRec();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      // Both limits are per-user parameters. Example: 5 retroactive days and 2 future days allow a
      // settlement date from five days before today to two days after.
      BigDecimal diasRetro = (BigDecimal) MGECoreParameter.getParameter("fin.lancamento.movimentacao.bancaria.diasretroacao", AuthenticationInfo.getCurrent().getUserID().intValue());
      BigDecimal diasFuturos = (BigDecimal) MGECoreParameter.getParameter("fin.lancamento.movimentacao.bancaria.diaslancamentosfuturos", AuthenticationInfo.getCurrent().getUserID().intValue());
      Calendar baixaCalendar = new GregorianCalendar();
      baixaCalendar.setTimeInMillis(dtBaixa.getTime());
      Calendar retroCalendar = new GregorianCalendar();
      retroCalendar.setTimeInMillis(TimeUtils.getToday());
      retroCalendar.add(Calendar.DAY_OF_MONTH, -diasRetro.intValue());
      Calendar futurosCalendar = new GregorianCalendar();
      futurosCalendar.setTimeInMillis(TimeUtils.getToday());
      futurosCalendar.add(Calendar.DAY_OF_MONTH, diasFuturos.intValue());
      if (TimeUtils.compareDates(baixaCalendar, retroCalendar) < 0 || TimeUtils.compareDates(baixaCalendar, futurosCalendar) > 0) {
         throw new MGEModelException("A data da baixa deve obedecer os parâmetros de 'Dias para Retroação' e 'Dias para Lançamentos Futuros'.");
      }
      JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", true);
      ParametrosJurosMensais paramsJuros = buscarParametrosJurosMensais(chave, tipo, userID);
      CalculoJurosMensais calculoJurosMensais = new CalculoJurosMensais(paramsJuros);
      calcularJurosDescontos(titulosDespesa, dtBaixa, calculoJurosMensais, usarDtVencBaixa);
      calcularJurosDescontos(titulosReceita, dtBaixa, calculoJurosMensais, usarDtVencBaixa);
      // Called once, after both lists are recalculated, so it sees the monthly results of every
      // currency title in this compensation.
      calculoJurosMensais.incluirJurosMultasMensais();
      BigDecimal nuAcerto = BaixaHelper.getProximoNumeroAcertoFrete(dwfEntityFacade);
      // Every payable gets a link row up front, including those the loop never reaches because the
      // amount runs out.
      for (BigDecimal nuFin : titulosDespesa) {
         criarAcerto(nuAcerto, null, nuFin);
      }
      Iterator<BigDecimal> iteDesp = titulosDespesa.iterator();
      Iterator<BigDecimal> iteRec = titulosReceita.iterator();
      // Both operations are looked up once. A missing one stops the compensation before any title
      // is settled, although the recalculated values were already written.
      DynamicVO topDespVO = findTOP(codTipOperBaixaDesp);
      DynamicVO topRecVO = findTOP(codTipOperBaixaRec);
      BigDecimal nuFinDesp = iteDesp.hasNext() ? iteDesp.next() : null;
      BigDecimal nuFinRec = iteRec.hasNext() ? iteRec.next() : null;
      // Each pass pairs the current payable with the current receivable. The loop stops when the
      // amount is used up or either list runs out. A zero vlrAcerto skips it entirely, leaving the
      // titles recalculated and the payables linked but none settled.
      while (saldo > 0 && nuFinDesp != null && nuFinRec != null) {
         // Both titles are re-read on every pass, because a split in the previous pass wrote a
         // reduced original under the same NUFIN. That NUFIN stays current until the title is
         // fully settled.
         DynamicVO finDespVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinDesp);
         DynamicVO finRecVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFinRec);
         // Magnitudes rounded to two places are compared, so the sign of VLRLIQUIDO does not
         // affect which case is chosen.
         double vlrLiqDesp = Math.abs(BigDecimalUtil.getRoundedDouble(finDespVO.asDouble("VLRLIQUIDO"), 2));
         double vlrLiqRec = Math.abs(BigDecimalUtil.getRoundedDouble(finRecVO.asDouble("VLRLIQUIDO"), 2));
         //Instancia parametros
         FinanceiroParams paramsDesp = new FinanceiroParams();
         paramsDesp.setNuAcerto(nuAcerto);
         paramsDesp.setDtBaixa(dtBaixa);
         paramsDesp.setUsarDtVencBaixa(usarDtVencBaixa);
         FinanceiroParams paramsRec = new FinanceiroParams();
         paramsRec.setNuAcerto(nuAcerto);
         paramsRec.setDtBaixa(dtBaixa);
         paramsRec.setUsarDtVencBaixa(usarDtVencBaixa);
         //Efetua acerto
         if (vlrLiqRec > saldo) { //título 2 (rec) maior que o saldo
            // Receivable larger than the remaining amount: if the payable is also larger, both are
            // split by the amount and the loop ends. Otherwise the payable is settled in full and
            // the receivable is split by the payable's value.
            if (vlrLiqDesp > saldo) {//título 1 (desp) maior que o saldo
               //acerto despesa (rateio)
               paramsDesp.setParamsRateioBaixa(finDespVO, topDespVO, saldo, vlrLiqDesp);
               ratearBaixarFinanceiro(paramsDesp, calculoJurosMensais);
               //acerto receita (rateio)
               paramsRec.setParamsRateioBaixa(finRecVO, topRecVO, saldo, vlrLiqRec);
               ratearBaixarFinanceiro(paramsRec, calculoJurosMensais);
               saldo = 0.0;
            } else {//título 1 (desp) menor ou igual ao saldo
               //acerto despesa
               paramsDesp.setParamsBaixa(finDespVO, topDespVO, vlrLiqDesp);
               baixarFinanceiro(paramsDesp);
               //próxima despesa
               nuFinDesp = iteDesp.hasNext() ? iteDesp.next() : null;
               //acerto receita (rateio)
               paramsRec.setParamsRateioBaixa(finRecVO, topRecVO, vlrLiqDesp, vlrLiqRec);
               ratearBaixarFinanceiro(paramsRec, calculoJurosMensais);
               // Subtracting through BigDecimal.valueOf avoids double drift: 0.3 minus 0.1 in
               // double gives 0.19999999999999998, while here it gives 0.2.
               saldo = BigDecimal.valueOf(saldo).subtract(BigDecimal.valueOf(vlrLiqDesp)).doubleValue();
            }
         } else {//título 2 (rec) menor ou igual ao saldo
            // Receivable within the remaining amount: equal values settle both titles and advance
            // both lists. Otherwise the smaller title is settled in full, the larger one is split
            // by the smaller value, and only the settled side advances. Example: an amount of 500
            // with a payable of 200 and a receivable of 300 settles the payable, splits 200 off
            // the receivable and leaves 300.
            if (vlrLiqDesp == vlrLiqRec) {//título 1 é igual ao 2
               //acerto receita
               paramsRec.setParamsBaixa(finRecVO, topRecVO, vlrLiqRec);
               baixarFinanceiro(paramsRec);
               //próxima receita
               nuFinRec = iteRec.hasNext() ? iteRec.next() : null;
               saldo = BigDecimal.valueOf(saldo).subtract(BigDecimal.valueOf(vlrLiqRec)).doubleValue();
               //acerto despesa
               paramsDesp.setParamsBaixa(finDespVO, topDespVO, vlrLiqDesp);
               baixarFinanceiro(paramsDesp);
               //próxima despesa
               nuFinDesp = iteDesp.hasNext() ? iteDesp.next() : null;
            } else if (vlrLiqDesp > vlrLiqRec) {//título 1 maior que o 2
               //acerto receita
               paramsRec.setParamsBaixa(finRecVO, topRecVO, vlrLiqRec);
               baixarFinanceiro(paramsRec);
               //próxima receita
               nuFinRec = iteRec.hasNext() ? iteRec.next() : null;
               saldo = BigDecimal.valueOf(saldo).subtract(BigDecimal.valueOf(vlrLiqRec)).doubleValue();
               //acerto despesa (rateio)
               paramsDesp.setParamsRateioBaixa(finDespVO, topDespVO, vlrLiqRec, vlrLiqDesp);
               ratearBaixarFinanceiro(paramsDesp, calculoJurosMensais);
            } else if (vlrLiqDesp < vlrLiqRec) {//título 1 menor que o 2
               //acerto receita (rateio)
               paramsRec.setParamsRateioBaixa(finRecVO, topRecVO, vlrLiqDesp, vlrLiqRec);
               ratearBaixarFinanceiro(paramsRec, calculoJurosMensais);
               //acerto despesa
               paramsDesp.setParamsBaixa(finDespVO, topDespVO, vlrLiqDesp);
               baixarFinanceiro(paramsDesp);
               //próxima despesa
               nuFinDesp = iteDesp.hasNext() ? iteDesp.next() : null;
               saldo = BigDecimal.valueOf(saldo).subtract(BigDecimal.valueOf(vlrLiqDesp)).doubleValue();
            }
         }
      }
      return nuAcerto;
   }

   /**
    * Builds the compensation input from an XML element. chave, tipo, topDesp and topRec are read
    * with the required-attribute helpers; dtBaixa defaults to today, vlrAcerto defaults to zero,
    * and usarDtVencBaixa is always false. The title lists come from the nuFin children of despesas
    * and receitas and are set only when those elements exist.
    */
   public static DadosCompensacao montaDadosCompensacao(Element paramsElement) throws Exception {
      Element despesaElement = paramsElement.getChild("despesas");
      Element receitaElement = paramsElement.getChild("receitas");
      Timestamp dtBaixa = XMLUtils.getAttributeAsTimestamp(paramsElement, "dtBaixa");
      if (dtBaixa == null) {
         dtBaixa = new Timestamp(TimeUtils.getToday());
      }
      DadosCompensacao dadosCompensacao = new DadosCompensacao();
      dadosCompensacao.setChave(XMLUtils.getRequiredAttributeAsString(paramsElement, "chave"));
      dadosCompensacao.setTipo(XMLUtils.getRequiredAttributeAsString(paramsElement, "tipo"));
      dadosCompensacao.setDtBaixa(dtBaixa);
      dadosCompensacao.setVlrAcerto(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElement, "vlrAcerto"));
      dadosCompensacao.setTopDesp(XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "topDesp"));
      dadosCompensacao.setTopRec(XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "topRec"));
      dadosCompensacao.setUsarDtVencBaixa(false);
      if (despesaElement != null) {
         Collection<BigDecimal> titulosDesp = XMLUtils.getChildrenContentAsBigDecimalCollection(despesaElement, "nuFin");
         dadosCompensacao.setTitulosDesp(titulosDesp);
      }
      if (receitaElement != null) {
         Collection<BigDecimal> titulosRec = XMLUtils.getChildrenContentAsBigDecimalCollection(receitaElement, "nuFin");
         dadosCompensacao.setTitulosRec(titulosRec);
      }
      return dadosCompensacao;
   }

}
