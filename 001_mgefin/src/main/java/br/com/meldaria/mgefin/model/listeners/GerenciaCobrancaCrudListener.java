/*
 * Computes the late-payment fine, interest and total for each financial title in the listed rows,
 * and makes those computed columns visible in the screen metadata. The constructor reads the
 * screen's rate settings from session properties once. afterResult re-reads the base date from the
 * session for each row, derives the charge cutoff from it, and writes VLRMULTACALC, VLRJUROCALC,
 * VLRTOTALCALC and ATRASO into the row. Partner percentages override the screen settings row by
 * row, and one client event after the loop reports whether any row used them.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.crudlisteners.ParallelableDataSetLoader;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.financeiro.util.CalculoJurosMensais;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.ParametrosJurosMensais;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class GerenciaCobrancaCrudListener extends CRUDServiceListenerAdapter
  implements ParallelableDataSetLoader
{
  /**
   * These rate settings come from session properties at construction; a property that is absent
   * leaves its field at Java's default of 0, so a missing juroDia means no daily interest unless
   * the partner supplies a rate.
   */
  private int tipoJuro;
  private double juroDia;
  private double multa;
  private int diasCarencia;
  /**
   * getDataBase sets this for each row of afterResult, and both getDataBaseJuros and the delay
   * calculation read it, so getDataBase must run first.
   */
  private Timestamp dataBase;

  /**
   * When the global paging parameter is on, rows are loaded through ParallelDatasetLoader;
   * otherwise this returns null.
   */
  public Collection loadCustomData(FinderWrapper finder)
    throws Exception
  {
    if (MGECoreParameter.getParameterAsBoolean("global.usar.paginacao.de.registros")) {
      return new ParallelDatasetLoader().loadData(finder);
    }
    return null;
  }

  /**
   * Each property is parsed only when present; a present but non-numeric value makes parseInt or
   * parseDouble throw NumberFormatException out of the constructor.
   */
  public GerenciaCobrancaCrudListener() {
    if (JapeSession.getProperty("GerenciaCobranca.tipoJuro") != null) {
      this.tipoJuro = Integer.parseInt((String)JapeSession.getProperty("GerenciaCobranca.tipoJuro"));
    }
    if (JapeSession.getProperty("GerenciaCobranca.juroDia") != null) {
      this.juroDia = Double.parseDouble((String)JapeSession.getProperty("GerenciaCobranca.juroDia"));
    }
    if (JapeSession.getProperty("GerenciaCobranca.multa") != null) {
      this.multa = Double.parseDouble((String)JapeSession.getProperty("GerenciaCobranca.multa"));
    }
    if (JapeSession.getProperty("GerenciaCobranca.diasCarencia") != null)
      this.diasCarencia = Integer.parseInt((String)JapeSession.getProperty("GerenciaCobranca.diasCarencia"));
  }

  public void afterResult(Collection result)
    throws Exception
  {
    // This flag spans all rows, not one row, so the client event below is sent at most once per
    // result.
    boolean usouJurosMultaParceiro = false;
    Iterator iter = result.iterator();
    while (iter.hasNext()) {
      // This runs before any row value is read, so an absent base date throws before the first row
      // is changed.
      getDataBase();
      DynamicVO vo = (DynamicVO)iter.next();
      // CONTABILIZADOPDD is set to S or N from the PDD check on the title number, with a missing
      // NUFIN passed as zero.
      vo.setProperty("CONTABILIZADOPDD", FinanceiroUtils.isFinPddContabilizado(vo.asBigDecimalOrZero("NUFIN")) ? "S" : "N");

      Timestamp dataBaseJuros = getDataBaseJuros();
      Timestamp dataVencimento = vo.asTimestamp("DTVENC");
      // A title without a due date falls back to its negotiation date.
      if (dataVencimento == null) {
        dataVencimento = vo.asTimestamp("DTNEG");
      }

      // A title that is not charged shows its base value as the total.
      String campoBase = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.gerencia.cobranca.considera.vlrliquido.calculo.juro.multa") ? "VLRLIQUIDO" : "VLRDESDOB";

      // Titles due on or after the cutoff (the base date minus the grace days) are not charged:
      // with a base date of the 10th and 3 grace days the cutoff is the 7th, so a title due on the
      // 8th gets zero fine and interest and its base value as the total.
      if (dataVencimento.compareTo(dataBaseJuros) >= 0) {
        vo.setProperty("VLRMULTACALC", BigDecimalUtil.ZERO_VALUE);
        vo.setProperty("VLRJUROCALC", BigDecimalUtil.ZERO_VALUE);
        vo.setProperty("ATRASO", BigDecimalUtil.ZERO_VALUE);
        vo.setProperty("VLRTOTALCALC", vo.asBigDecimalOrZero(campoBase));
      } else
      {
        // The delay is measured from the due date to the base date itself, not to the cutoff.
        int atraso = TimeUtils.getDifference(dataVencimento, this.dataBase);

        // A delay below 1 is handled like the uncharged case above.
        if (atraso < 1) {
          vo.setProperty("VLRMULTACALC", BigDecimalUtil.ZERO_VALUE);
          vo.setProperty("VLRJUROCALC", BigDecimalUtil.ZERO_VALUE);
          vo.setProperty("ATRASO", BigDecimalUtil.ZERO_VALUE);
          vo.setProperty("VLRTOTALCALC", vo.asBigDecimalOrZero(campoBase));
        }
        else {
          vo.setProperty("ATRASO", new BigDecimal(atraso));
          double vlrJuros = 0.0D;
          double vlrMulta = 0.0D;

          double baseCalcJuros = 0.0D;
          // This is the same parameter that chose campoBase: when it is on, only VLRLIQUIDO is the
          // base; otherwise the base is VLRDESDOB plus the optional additions below.
          if (MGECoreParameter.getParameterAsBoolean("br.com.meldaria.gerencia.cobranca.considera.vlrliquido.calculo.juro.multa"))
          {
            baseCalcJuros = vo.asDouble("VLRLIQUIDO");
          } else {
            baseCalcJuros = vo.asDouble("VLRDESDOB");

            if (MGECoreParameter.getParameterAsBoolean("br.com.considera.juro.multa.neg.calculo.juro.mora"))
            {
              baseCalcJuros += vo.asDouble("VLRJURONEGOC") + vo.asDouble("VLRMULTANEGOC");
            }

            // Exchange variation is added only when both parameters are true.
            boolean consVarCamb = ((Boolean)MGECoreParameter.getParameter("fin.considera.var.camb.juros.multas")).booleanValue();
            boolean usaMeldariaCivil = ((Boolean)MGECoreParameter.getParameter("fin.utiliza.meldariacivil")).booleanValue();
            if ((consVarCamb) && (usaMeldariaCivil)) {
              baseCalcJuros += vo.asDouble("VLRVARCAMBIAL");
            }

          }

          DynamicVO parceiroVO = vo.asDymamicVO("Parceiro");
          double percJuro = this.juroDia;
          double percMulta = this.multa;
          int tipoJuro = this.tipoJuro;

          // Percentuais do parceiro, quando informados, substituem os da tela
          if (parceiroVO.asBigDecimal("PERCJURO") != null) {
            percJuro = parceiroVO.asDouble("PERCJURO");
            percMulta = parceiroVO.asDouble("PERCMULTA");
            // Partner TIPJURO "S" maps to 0 and any other value maps to 1; that number is then
            // used as an ordinal of ParametrosJurosMensais.TipoJuro or passed to CalculoJuros.
            tipoJuro = "S".equals(parceiroVO.asString("TIPJURO")) ? 0 : 1;
            usouJurosMultaParceiro = true;
          }

          // A title in a currency (CODMOEDA not 0) whose currency type is not "V" goes through the
          // monthly calculator; every other title uses the daily formula in the else branch.
          if ((vo.asInt("CODMOEDA") != 0) && (!"V".equals(vo.asDymamicVO("Moeda").asString("TIPMOEDA")))) {
            ParametrosJurosMensais paramsJuros = new ParametrosJurosMensais();
            paramsJuros.setPercDesc(0.0D);
            paramsJuros.setPercJuro(percJuro);
            paramsJuros.setTipoJuro(ParametrosJurosMensais.TipoJuro.values()[tipoJuro]);
            paramsJuros.setPercMulta(percMulta);
            paramsJuros.setDiasCarencia(this.diasCarencia);

            CalculoJurosMensais jurosMensais = new CalculoJurosMensais(paramsJuros);
            // The calculator is set up with no discount and with the grace days, and these calls
            // run in this order before the fine and interest are read back.
            jurosMensais.eliminarNaoCtbz(vo.asBigDecimal("NUFIN"), this.dataBase);
            jurosMensais.checarDataPosterior(vo.asBigDecimal("NUFIN"), this.dataBase);
            jurosMensais.setVlr(baseCalcJuros);
            jurosMensais.calcularMensal(vo, this.dataBase);
            vlrMulta = jurosMensais.getVlrMulta();
            vlrJuros = jurosMensais.getVlrJuro(); } else {
            vlrJuros += CalculoJuros.calculaJuros(baseCalcJuros, atraso, percJuro, tipoJuro);
            // The fine is a flat percentage of the base and does not depend on the delay: a base
            // of 1000 with percMulta 2 gives 1000 * 0.02 = 20.
            vlrMulta += baseCalcJuros * (percMulta / 100.0D);
          }
          // The total adds the unrounded values, and each figure is rounded to 2 decimals
          // separately, so the shown total can differ from the sum of the shown parts by a cent.
          double totalLiq = baseCalcJuros + vlrJuros + vlrMulta;

          vo.setProperty("VLRMULTACALC", BigDecimalUtil.getRounded(vlrMulta, 2));
          vo.setProperty("VLRJUROCALC", BigDecimalUtil.getRounded(vlrJuros, 2));
          vo.setProperty("VLRTOTALCALC", BigDecimalUtil.getRounded(totalLiq, 2));
        }
      }
    }
    if (usouJurosMultaParceiro)
      ServiceContext.getCurrent().addClientEvent("GerenciaCobranca.usouJurosMultaParceiro", new Element("usouJurosMultaParceiro"));
  }

  /**
   * Looks up the dictionary entries for the three computed TGFFIN fields and sets their "visivel"
   * attribute to "S" in the Financeiro entity; a field with no attribute map or no visivel
   * attribute is left unchanged.
   */
  public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception
  {
    Collection listaCampos = new ArrayList();
    listaCampos.add("VLRTOTALCALC");
    listaCampos.add("VLRJUROCALC");
    listaCampos.add("VLRMULTACALC");

    Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nome inCollection[0] and this.nomeTabela = ?", new Object[] { listaCampos, "TGFFIN" }));

    Iterator iterator = campos.iterator();
    while (iterator.hasNext()) {
      CampoVO campoVO = (CampoVO)iterator.next();
      Map attributesByField = ((DataSetEntity)dataSetMetadata.getEntities().get("Financeiro")).getAttributesByField();

      Map referenciaAttributes = (Map)attributesByField.get(campoVO.getNumero());

      if (referenciaAttributes != null) {
        AtributoCampo ac = (AtributoCampo)referenciaAttributes.get("visivel");
        if (ac != null) {
          ac.setValor("S");
        }
      }
    }

    return dataSetMetadata;
  }

  // Carrega a data base informada na sessao para o campo dataBase
  private void getDataBase()
  {
    // The session value is parsed as dd/MM/yyyy; a value that cannot be parsed falls back to
    // today, while an absent value raises the registered error FIN_E00008.
    Object strDataBase = JapeSession.getProperty("GerenciaCobranca.dataBase");

    if (strDataBase != null) {
      try {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        this.dataBase = new Timestamp(df.parse((String)strDataBase).getTime());
      } catch (ParseException e) {
        this.dataBase = new Timestamp(TimeUtils.getToday());
      }
    } else {
      throw ((IllegalArgumentException)SKError.registry(TSLevel.ERROR, "FIN_E00008", new IllegalArgumentException("A data base deve ser informada!")));
    }
  }

  /**
   * Returns the base date moved back by diasCarencia days, which is the cutoff used in
   * afterResult; with 0 grace days it equals the base date.
   */
  private Timestamp getDataBaseJuros() {
    Calendar calDataBaseJuros = new GregorianCalendar();
    calDataBaseJuros.setTime(this.dataBase);
    // Campo 5 = Calendar.DATE: desconta os dias de carencia
    calDataBaseJuros.add(5, -this.diasCarencia);

    return new Timestamp(calDataBaseJuros.getTimeInMillis());
  }
}
