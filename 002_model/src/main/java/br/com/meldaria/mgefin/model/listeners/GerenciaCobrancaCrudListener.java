/*
 * Computes late-payment figures for each financial title a query returns and exposes them as
 * calculated columns. The constructor loads the default interest type, daily rate, fine and grace
 * days from session properties. afterResult then reads the base date from the session for each row
 * and decides whether the title is overdue past the grace period. It writes the fine, interest,
 * delay and total, using the partner's own rates when the partner has them. interceptMetadata
 * makes the three calculated columns visible, so the client shows the values afterResult fills in.
 */
package br.com.meldaria.mgefin.model.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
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

public class GerenciaCobrancaCrudListener extends CRUDServiceListenerAdapter {
    /**
     * In the monthly branch this is an index into ParametrosJurosMensais.TipoJuro.values(); in the
     * daily branch it is passed as is to CalculoJuros. Like the other three defaults, it stays 0
     * when its session property is absent.
     */
    private int tipoJuro;
    private double juroDia;
    private double multa;
    private int diasCarencia;
    private Timestamp dataBase;

    /**
     * Each default is parsed only when its session property exists; a non-numeric string makes the
     * constructor throw NumberFormatException.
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

        if (JapeSession.getProperty("GerenciaCobranca.diasCarencia") != null) {
            this.diasCarencia = Integer.parseInt((String)JapeSession.getProperty("GerenciaCobranca.diasCarencia"));
        }

    }

    public void afterResult(Collection result) throws Exception {
        boolean usouJurosMultaParceiro = false;
        Iterator iter = result.iterator();

        while(iter.hasNext()) {
            // Reloads dataBase from the session on each row, and it must run before
            // getDataBaseJuros, which reads that field. It throws IllegalArgumentException when
            // the session holds no base date.
            this.getDataBase();
            DynamicVO vo = (DynamicVO)iter.next();
            vo.setProperty("CONTABILIZADOPDD", FinanceiroUtils.isFinPddContabilizado(vo.asBigDecimalOrZero("NUFIN")) ? "S" : "N");
            double vlrJuros = 0.0D;
            double vlrMulta = 0.0D;
            Timestamp dataBaseJuros = this.getDataBaseJuros();
            Timestamp dataVencimento = vo.asTimestamp("DTVENC");
            if (dataVencimento == null) {
                dataVencimento = vo.asTimestamp("DTNEG");
            }

            // Titles due on or after the base date minus the grace days carry no charges, and
            // their total equals VLRDESDOB. With 3 grace days, a title due 2 days before the base
            // date falls here; one due 4 days before goes on to be charged.
            if (dataVencimento.compareTo(dataBaseJuros) >= 0) {
                vo.setProperty("VLRMULTACALC", BigDecimalUtil.ZERO_VALUE);
                vo.setProperty("VLRJUROCALC", BigDecimalUtil.ZERO_VALUE);
                vo.setProperty("ATRASO", BigDecimalUtil.ZERO_VALUE);
                vo.setProperty("VLRTOTALCALC", vo.asBigDecimalOrZero("VLRDESDOB"));
            } else {
                // The delay counts from the due date to the base date itself, not to the grace
                // cut-off, so once a title is past the grace period every day is charged. A result
                // below 1 again means no charges.
                int atraso = TimeUtils.getDifference(dataVencimento, this.dataBase);
                if (atraso < 1) {
                    vo.setProperty("VLRMULTACALC", BigDecimalUtil.ZERO_VALUE);
                    vo.setProperty("VLRJUROCALC", BigDecimalUtil.ZERO_VALUE);
                    vo.setProperty("ATRASO", BigDecimalUtil.ZERO_VALUE);
                    vo.setProperty("VLRTOTALCALC", vo.asBigDecimalOrZero("VLRDESDOB"));
                } else {
                    vo.setProperty("ATRASO", new BigDecimal(atraso));
                    double vlrDesdob = vo.asDouble("VLRDESDOB");
                    boolean consVarCamb = (Boolean)MGECoreParameter.getParameter("fin.considera.var.camb.juros.multas");
                    boolean usaMeldariaCivil = (Boolean)MGECoreParameter.getParameter("fin.utiliza.meldariacivil");
                    // Exchange variation joins the charge base only when both parameters are on.
                    if (consVarCamb && usaMeldariaCivil) {
                        vlrDesdob += vo.asDouble("VLRVARCAMBIAL");
                    }

                    DynamicVO parceiroVO = vo.asDymamicVO("Parceiro");
                    double percJuro = this.juroDia;
                    double percMulta = this.multa;
                    int tipoJuro = this.tipoJuro;
                    // A non-null PERCJURO on the partner switches the rate, fine and interest type
                    // to the partner's values for this row only. TIPJURO "S" maps to index 0 and
                    // anything else maps to 1, and the flag triggers the client event after the
                    // loop.
                    if (parceiroVO.asBigDecimal("PERCJURO") != null) {
                        percJuro = parceiroVO.asDouble("PERCJURO");
                        percMulta = parceiroVO.asDouble("PERCMULTA");
                        tipoJuro = "S".equals(parceiroVO.asString("TIPJURO")) ? 0 : 1;
                        usouJurosMultaParceiro = true;
                    }

                    // Titles in currency code 0, or whose currency has TIPMOEDA "V", use the daily
                    // formula. The fine is a flat percentage: VLRDESDOB 1000 with percMulta 2
                    // gives 1000 * 0.02 = 20.
                    if (vo.asInt("CODMOEDA") == 0 || "V".equals(vo.asDymamicVO("Moeda").asString("TIPMOEDA"))) {
                        vlrJuros += CalculoJuros.calculaJuros(vlrDesdob, atraso, percJuro, tipoJuro);
                        vlrMulta += vlrDesdob * (percMulta / 100.0D);
                    } else {
                        // Other currencies use CalculoJurosMensais with no discount and with the
                        // grace days. Its methods are called in this order before the fine and
                        // interest are read back, and those results replace the running values
                        // instead of adding to them.
                        ParametrosJurosMensais paramsJuros = new ParametrosJurosMensais();
                        paramsJuros.setPercDesc(0.0D);
                        paramsJuros.setPercJuro(percJuro);
                        paramsJuros.setTipoJuro(ParametrosJurosMensais.TipoJuro.values()[tipoJuro]);
                        paramsJuros.setPercMulta(percMulta);
                        paramsJuros.setDiasCarencia(this.diasCarencia);
                        CalculoJurosMensais jurosMensais = new CalculoJurosMensais(paramsJuros);
                        jurosMensais.eliminarNaoCtbz(vo.asBigDecimal("NUFIN"), this.dataBase);
                        jurosMensais.checarDataPosterior(vo.asBigDecimal("NUFIN"), this.dataBase);
                        jurosMensais.setVlr(vlrDesdob);
                        jurosMensais.calcularMensal(vo, this.dataBase);
                        vlrMulta = jurosMensais.getVlrMulta();
                        vlrJuros = jurosMensais.getVlrJuro();
                    }

                    // The total sums the unrounded parts and is rounded to two places on its own,
                    // so it can differ by a cent from the rounded fine plus the rounded interest.
                    double totalLiq = vlrDesdob + vlrJuros + vlrMulta;
                    vo.setProperty("VLRMULTACALC", BigDecimalUtil.getRounded(vlrMulta, 2));
                    vo.setProperty("VLRJUROCALC", BigDecimalUtil.getRounded(vlrJuros, 2));
                    vo.setProperty("VLRTOTALCALC", BigDecimalUtil.getRounded(totalLiq, 2));
                }
            }
        }

        // The event is sent once per call, however many rows used partner rates.
        if (usouJurosMultaParceiro) {
            ServiceContext.getCurrent().addClientEvent("GerenciaCobranca.usouJurosMultaParceiro", new Element("usouJurosMultaParceiro"));
        }

    }

    public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
        Collection<String> listaCampos = new ArrayList();
        listaCampos.add("VLRTOTALCALC");
        listaCampos.add("VLRJUROCALC");
        listaCampos.add("VLRMULTACALC");
        // Looks up the data-dictionary entries of the three calculated TGFFIN fields by name; the
        // inCollection[0] placeholder takes the list.
        Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nome inCollection[0] and this.nomeTabela = ?", new Object[]{listaCampos, "TGFFIN"}));

        Iterator iterator = campos.iterator();
        while(iterator.hasNext()) {
            CampoVO campoVO = (CampoVO)iterator.next();
            // Attributes are keyed by field number. Fields with no metadata, or with no "visivel"
            // attribute, are left untouched.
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

    private void getDataBase() {
        Object strDataBase = JapeSession.getProperty("GerenciaCobranca.dataBase");
        if (strDataBase != null) {
            try {
                // A base date not in dd/MM/yyyy form becomes today; a missing one is an error.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                this.dataBase = new Timestamp(df.parse((String)strDataBase).getTime());
            } catch (ParseException e) {
                this.dataBase = new Timestamp(TimeUtils.getToday());
            }

        } else {
            throw new IllegalArgumentException("A data base deve ser informada!");
        }
    }

    private Timestamp getDataBaseJuros() {
        Calendar calDataBaseJuros = new GregorianCalendar();
        calDataBaseJuros.setTime(this.dataBase);
        // Field 5 is Calendar.DATE, so this subtracts the grace days from the base date; with zero
        // grace days the cut-off is the base date itself.
        calDataBaseJuros.add(5, -this.diasCarencia);
        return new Timestamp(calDataBaseJuros.getTimeInMillis());
    }
}
