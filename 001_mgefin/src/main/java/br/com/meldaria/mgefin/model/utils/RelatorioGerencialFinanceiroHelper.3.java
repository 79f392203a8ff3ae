package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.SQLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Builds the financial management reports and the totals they use. jdbcWrapper and utils must be
 * set before any query or currency conversion runs.
 */
public class RelatorioGerencialFinanceiroHelper {


    private static final String JR_ANA_NAT_CR_SALDO = "AnaliticoNatCrSaldo.jasperReport".toUpperCase();
    private static final String JR_ANA_NAT_CR_SALDO_PAISAGEM = "AnaliticoNatCrSaldoPaisagem.jasperReport".toUpperCase();
    private static final String JR_ANA_NAT_CR_SALDO_PAISAGEM_XLS = "AnaliticoNatCrSaldoPaisagemXls.jasperReport".toUpperCase();

    private static final String JR_CONTAS_SELECIONADAS = "ContasNaoSelecinadas.jasperReport".toUpperCase();

    private static final String JR_SINT_NAT_CR = "SinteticoNatCR.jasperReport".toUpperCase();
    private static final String JR_ANA_NAT_CR = "AnaliticoNatCr.jasperReport".toUpperCase();
    private static final String JR_SINT_NAT_CR_XLS = "SinteticoNatCrXls.jasperReport".toUpperCase();
    private static final String JR_ANA_NAT_CR_XLS = "AnaliticoNatCrXls.jasperReport".toUpperCase();

    private static final String JR_FECH_CONTAS = "FechamentoContas.jasperReport".toUpperCase();

    private JdbcWrapper jdbcWrapper;
    private RelatoriosGerenciaisUtil utils;

    private JasperPrint buildRelatorio(ServiceContext ctx, Parametros parametros) throws Exception {
        File tempDir = ctx.getTempFolder();
        File[] jaspers = tempDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Compiled reports are cached in the temp folder. Names are compared in upper
                // case, so the map keys match the uppercase JR_ constants whatever the file's
                // case. tempDir must be an existing directory, since listFiles returns null
                // otherwise.
                return name.toUpperCase().endsWith(".JASPERREPORT");
            }
        });

        Map<String, JasperReport> reports = new HashMap<>();
        for (int i = 0; i < jaspers.length; i++) {
            File jasper = jaspers[i];
            FileInputStream fis = new FileInputStream(jasper);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Every file matching the suffix must hold a serialized JasperReport, or the cast or
            // the read aborts the whole report.
            JasperReport report = (JasperReport) ois.readObject();
            reports.put(jasper.getName().toUpperCase(), report);
        }

        JasperReport report = null;

        JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
        reportProfile.environment = ((ApplicationProfileManager.getInstance().isJivaW())
                ? JasperReportsUtils.JasperReportProfile.Environment.JIVA
                : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA);

        if (isRelatorioFechamentoContas(parametros)) {
            report = reports.get(JR_FECH_CONTAS);

            if (report == null) {
                // Main reports are compiled with the JIVA or MELDARIA profile. The subreports are
                // compiled without it.
                report = JasperReportsUtils.compileReport( //
                        JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/FechamentoContas.jrxml")), //
                        reportProfile //
                );

                RelatoriosGerenciaisUtil.saveJasperReportToFile(tempDir, JR_FECH_CONTAS, report);
            }

            Map paramsFechContas = new HashMap();

            Date dtConvMoeda = null;

            // The conversion date is passed only when a saldo date exists and saldo printing is
            // off. Otherwise DTCONVMOEDA is null.
            if (parametros.dtSaldos != null && !parametros.chkImprimeSaldos) {
                dtConvMoeda = new Date(parametros.dtSaldos.getTime());
            }

            paramsFechContas.put("CODMOEDA_SEL", parametros.codMoedaAux);
            paramsFechContas.put("DTCONVMOEDA", dtConvMoeda);
            paramsFechContas.put("DATA_INICIAL", new Date(parametros.dtNegIni.getTime()));
            paramsFechContas.put("DATA_FINAL", new Date(parametros.dtNegFim.getTime()));

            String parametroWhereContas = SQLUtils.buildINClauseByValues("T4.CODCTABCOINT", parametros.listaContas);

            paramsFechContas.put("CODCTABCOINT_SEL", parametroWhereContas);

            // Hiding the summary limits the non-selected accounts to code -1. Otherwise the
            // selected-account clause is turned into an exclusion. That only works if the built
            // clause contains " IN " with spaces around it.
            if (parametros.chkOcultarResumoNaoSelecionadas) {
                paramsFechContas.put("CODCTABCOINT_SEL_NOT_IN", SQLUtils.buildINClauseByValues("T4.CODCTABCOINT", "-1"));
            } else {
                paramsFechContas.put("CODCTABCOINT_SEL_NOT_IN", parametroWhereContas.replace(" IN ", " NOT IN "));
            }

            // The closing report queries the database directly. The other reports are filled from
            // the in-memory rows of dsvFin.
            return JasperFillManager.fillReport(report, paramsFechContas, jdbcWrapper.getConnection());

        }

        Map parametrosRelatorio = new HashMap();

        JasperReport subRelSaldos = reports.get((isRelatorioSinteticoMensal(parametros)) ? JR_ANA_NAT_CR_SALDO_PAISAGEM
                : JR_ANA_NAT_CR_SALDO);
        if (subRelSaldos == null) {
            subRelSaldos = JasperReportsUtils.compileReport( //
                    JRXmlLoader.load(ctx.getServletContext().getResourceAsStream(
                            (isRelatorioSinteticoMensal(parametros)) ? "WEB-INF/resources/reports/AnaliticoNatCrSaldoPaisagem.jrxml"
                                    : "WEB-INF/resources/reports/AnaliticoNatCrSaldo.jrxml")) //
            );

            RelatoriosGerenciaisUtil.saveJasperReportToFile( //
                    tempDir, //
                    (isRelatorioSinteticoMensal(parametros)) ? JR_ANA_NAT_CR_SALDO_PAISAGEM
                            : JR_ANA_NAT_CR_SALDO, //
                    subRelSaldos);
        }

        // For monthly synthetic XLS output, this replaces the landscape saldo subreport chosen
        // above. Both still get compiled and cached.
        if (isRelatorioSinteticoMensal(parametros) && (parametros.tipoImpressao == 2)) {
            subRelSaldos = reports.get(JR_ANA_NAT_CR_SALDO_PAISAGEM_XLS);
            if (subRelSaldos == null) {
                subRelSaldos = JasperReportsUtils.compileReport( //
                        JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/AnaliticoNatCrSaldoPaisagemXls.jrxml")) //
                );

                RelatoriosGerenciaisUtil.saveJasperReportToFile(tempDir, JR_ANA_NAT_CR_SALDO_PAISAGEM_XLS, subRelSaldos);
            }
        }

        parametrosRelatorio.put("SUB_REPORT", subRelSaldos);

        // relatorio must not be null. The closing-of-day variant shows the same saldo subreport a
        // second time under SUB_REPORT_FIM.
        if (parametros.relatorio.equals("FILRESFECHDIA")) {
            parametrosRelatorio.put("SUB_REPORT_FIM", subRelSaldos);

        }

        JasperReport subRelContas = reports.get(JR_CONTAS_SELECIONADAS);
        if (subRelContas == null) {
            subRelContas = JasperReportsUtils.compileReport( //
                    JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/ContasNaoSelecinadas.jrxml")) //
            );
            RelatoriosGerenciaisUtil.saveJasperReportToFile(tempDir, JR_CONTAS_SELECIONADAS, subRelContas);
        }

        parametrosRelatorio.put("SUB_REPORT_CONTAS", subRelContas);

        if (isRelatorioSintetico(parametros)) {

            report = (parametros.tipoImpressao == 2) ? reports.get(JR_SINT_NAT_CR_XLS) : reports.get(JR_SINT_NAT_CR);

            if (report == null) {
                if (parametros.tipoImpressao == 2) {
                    JasperDesign jasperDesign = JRXmlLoader.load(//
                            ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/SinteticoNatCrXls.jrxml")//
                    );
                    report = JasperReportsUtils.compileReport( //
                            jasperDesign, //
                            reportProfile //
                    );
                    RelatoriosGerenciaisUtil.saveJasperReportToFile( //
                            tempDir, //
                            JR_SINT_NAT_CR_XLS, //
                            report);

                } else {
                    JasperDesign jasperDesign = JRXmlLoader.load(//
                            ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/SinteticoNatCR.jrxml")//
                    );
                    report = JasperReportsUtils.compileReport( //
                            jasperDesign, //
                            reportProfile //
                    );
                    RelatoriosGerenciaisUtil.saveJasperReportToFile( //
                            tempDir, //
                            JR_SINT_NAT_CR, //
                            report);

                }
            }
        } else {
            // The monthly layouts are compiled on every call and never written to the cache.
            if (isRelatorioSinteticoMensal(parametros)) {
                if (parametros.tipoImpressao == 2) {
                    JasperDesign jasperDesign = JRXmlLoader.load(//
                            ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/SinteticoNatCRMensalXls.jrxml")//
                    );
                    report = JasperReportsUtils.compileReport( //
                            jasperDesign, //
                            reportProfile //
                    );

                } else {
                    JasperDesign jasperDesign = JRXmlLoader.load(//
                            ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/SinteticoNatCRMensal.jrxml")//
                    );
                    report = JasperReportsUtils.compileReport( //
                            jasperDesign, //
                            reportProfile //
                    );

                }

            } else {
                report = (parametros.tipoImpressao == 2) ? reports.get(JR_ANA_NAT_CR_XLS) : reports.get(JR_ANA_NAT_CR);

                if (report == null) {
                    if (parametros.tipoImpressao == 2) {
                        JasperDesign jasperDesign = JRXmlLoader.load(//
                                ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/AnaliticoNatCrXls.jrxml")//
                        );
                        report = JasperReportsUtils.compileReport( //
                                jasperDesign, //
                                reportProfile //
                        );
                        RelatoriosGerenciaisUtil.saveJasperReportToFile( //
                                tempDir, //
                                JR_ANA_NAT_CR_XLS, //
                                report);

                    } else {
                        JasperDesign jasperDesign = JRXmlLoader.load(//
                                ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/AnaliticoNatCr.jrxml")//
                        );
                        report = JasperReportsUtils.compileReport( //
                                jasperDesign, //
                                reportProfile //
                        );
                        RelatoriosGerenciaisUtil.saveJasperReportToFile( //
                                tempDir, //
                                JR_ANA_NAT_CR, //
                                report);
                    }
                }
            }
        }

        JRMapCollectionDataSource jrDs = new JRMapCollectionDataSource(parametros.dsvFin.getRows());
        // These are added last, so dataset parameters with the same keys replace SUB_REPORT,
        // SUB_REPORT_FIM and SUB_REPORT_CONTAS.
        parametrosRelatorio.putAll(parametros.dsvFin.getParametros());
        return JasperFillManager.fillReport(report, parametrosRelatorio, jrDs);
    }

    /**
     * Shrinks the band by the given pixels. Elements reaching the new bottom are moved up so that
     * their bottom lands on it, keeping their height. Example: band 100 minus 20 gives 80. An
     * element at y=70 with h=20 ends at 90, so it moves to y=60.
     */
    private void diminuiPixelsAlturaBanda(JRDesignBand banda, int pixels) {
        // Alterando a altura da banda:
        banda.setHeight(banda.getHeight() - pixels);
        // Alterando a posição Y dos elementos que estiverem no final da banda:
        for (JRElement element : banda.getElements()) {
            JRDesignElement designElement = (JRDesignElement) element;
            if (designElement.getY() + designElement.getHeight() >= banda.getHeight()) {
                // Se o element pega até o final da banda ou ultrapassa esse limite, tem que mudar a sua posição Y
                designElement.setY(designElement.getY() - (designElement.getY() + designElement.getHeight() - banda.getHeight()));
            }
        }
    }

    /**
     * Scales the band height and each element's Y by fator, rounding half up, but not element
     * heights. Any element that then reaches the bottom is pulled up to end at it. Example: fator
     * 0.5 turns band 100 into 50. An element at y=60 with h=30 goes to y=30, then up to y=20.
     */
    private void redimensionaPosicaoYBanda(JRDesignBand banda, double fator) {
        int bandHeight = (int) Math.round(banda.getHeight() * fator);
        banda.setHeight(bandHeight);
        for (JRElement element : banda.getElements()) {
            JRDesignElement designElement = (JRDesignElement) element;
            designElement.setY((int) Math.round(designElement.getY() * fator));
            if (designElement.getY() + designElement.getHeight() >= bandHeight) {
                // Se o element pega até o final da banda ou ultrapassa esse limite, tem que mudar a sua posição Y
                designElement.setY(designElement.getY() - (designElement.getY() + designElement.getHeight() - bandHeight));
            }
        }
    }

    /**
     * Halves the height with integer division, so 101 becomes 50. Elements starting at or below
     * the new bottom are moved to y=0. Elements crossing it are clipped: with band 100, y=40 and
     * h=20 becomes h=10.
     */
    private void meiaAlturaBanda(JRDesignBand banda) {
        int bandHeight = banda.getHeight() / 2;
        banda.setHeight(bandHeight);

        for (JRElement element : banda.getElements()) {
            JRDesignElement designElement = (JRDesignElement) element;
            if (designElement.getY() >= bandHeight) {
                designElement.setY(0);
            } else if (designElement.getY() < bandHeight && (designElement.getY() + designElement.getHeight() >= bandHeight)) {
                designElement.setHeight(bandHeight - designElement.getY());
            }
        }
    }

    /**
     * True only when the first column of the first row is positive. No row gives false.
     */
    private boolean temRateioAutomatico() throws Exception {
        PreparedStatement pstm = null;

        try {
            StringBuffer sqlBuf = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queCriterioAutomatico.sql");

            String query = sqlBuf.toString();

            pstm = jdbcWrapper.getPreparedStatementForSearch(query);

            ResultSet rset = pstm.executeQuery();

            if (!rset.next()) {
                return false;
            }

            return rset.getInt(1) > 0;
        } finally {
            closeStatement(pstm);
        }
    }

    /**
     * Null-tolerant so that finally blocks can call it even when preparing the statement failed.
     */
    private void closeStatement(Statement s) throws Exception {
        if (s != null) {
            s.close();
        }
    }

    private void closeResultSet(ResultSet r) throws Exception {
        if (r != null) {
            r.close();
        }
    }

    private boolean verificaPorCampoAD_VALOR() throws Exception {
        PreparedStatement pstm = null;
        try {
            StringBuffer sqlBuf = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queTemAD_VALOR.sql");
            String query = sqlBuf.toString();
            pstm = jdbcWrapper.getPreparedStatementForSearch(query);
            ResultSet rset = pstm.executeQuery();

            // Any returned row counts as the field existing, whatever its value.
            if (!rset.next()) {
                return false;
            }

            // Besides answering, this registers AD_VALOR in the shared field list once. The
            // contains check avoids appending a second equal entry on repeated calls.
            if (!ConstantesRelGerFin.fieldsDSVRateio.contains(new ConstantesRelGerFin.FieldMD("AD_VALOR", 1))) {
                ConstantesRelGerFin.fieldsDSVRateio.add(new ConstantesRelGerFin.FieldMD("AD_VALOR", 1));
            }

            return true;
        } finally {
            closeStatement(pstm);
        }
    }

    private void gravarDSVs(Parametros parametros) {
        if (parametros.dsvFin != null) {
            System.out.println("Gravando dsvFin como dsvFin.dat");
            ObjectOutputStream ois = null;
            try {
                ois = new ObjectOutputStream(new FileOutputStream("C:\\dsvFin.dat"));
                ois.writeObject(parametros.dsvFin);
                ois.close();
                System.out.println("Gravou dsvFin.dat");
            } catch (FileNotFoundException e) {
                System.err.println("Não foi possível criar dsvFin.dat");
            } catch (IOException e) {
                System.err.println("Ocorreu um ero ao gravar dsvFin.dat");
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            System.out.println("Não será criado o arquivo dsvFin.dat porque o dsvFin está vazio.");
        }

        if (parametros.dsvSaldo != null) {
            System.out.println("Gravando dsvSaldo como dsvSaldo.dat");
            ObjectOutputStream ois = null;
            try {
                ois = new ObjectOutputStream(new FileOutputStream("C:\\dsvSaldo.dat"));
                ois.writeObject(parametros.dsvSaldo);
                ois.close();
                System.out.println("Gravou dsvSaldo.dat");
            } catch (FileNotFoundException e) {
                System.err.println("Não foi possível criar dsvSaldo.dat");
            } catch (IOException e) {
                System.err.println("Ocorreu um ero ao gravar dsvSaldo.dat");
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            System.out.println("Não será criado o arquivo dsvSaldo.dat porque o dsvSaldo está vazio.");
        }
    }

    /**
     * Fills a 2 x 14 table, one entry per type prefix and key suffix. A parameter with no row
     * reads as 0. One statement is reused for all 28 lookups.
     */
    private void iniciarNaturezasEspeciais(Parametros params) throws Exception {
        PreparedStatement pstm = null;
        try {
            params.valoresNaturezasEspeciais = new int[2][14];

            StringBuffer sqlBuf = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queTSIPAR.sql");

            pstm = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());

            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 14; j++) {
                    params.valoresNaturezasEspeciais[i][j] = 0;

                    pstm.setString(1, ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i]
                            + ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[j]);

                    ResultSet rset = pstm.executeQuery();

                    if (rset.next()) {
                        params.valoresNaturezasEspeciais[i][j] = rset.getInt("Inteiro");
                    } else {
                        params.valoresNaturezasEspeciais[i][j] = 0;
                    }

                    closeResultSet(rset);
                }
            }
        } finally {
            closeStatement(pstm);
        }
    }

    /**
     * Replaces the map on every call. Keys are BigDecimal, whose equals depends on scale, so
     * lookups need the same scale the driver returns for CODNAT.
     */
    private void iniciarGraus(Parametros parametros) throws Exception {
        parametros.grauPorCodNat = new HashMap<>();
        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT CODNAT, GRAU FROM TGFNAT");

        ResultSet rset = pstm.executeQuery();
        while (rset.next()) {
            parametros.grauPorCodNat.put(rset.getBigDecimal(1), rset.getBigDecimal(2));
        }

        pstm.close();
    }

    /**
     * Sums VALOR over all rows into the currency codMoedaAux, where 0 is the base currency. A null
     * or zero VALOR adds nothing and is not converted. A row already in codMoedaAux is added as
     * is. Example: 100 in currency 5 with VLRMOEDA 4 and codMoedaAux 0 gives 400. With codMoedaAux
     * 2 priced at 2 on that date, it gives 200.
     */
    private BigDecimal totalizarMovBancario(ResultSet rset, Parametros parametros) throws Exception {
        BigDecimal result = BigDecimalUtil.ZERO_VALUE;
        while (rset.next()) {
            BigDecimal vlrTotal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"));
            if (!BigDecimalUtil.ZERO_VALUE.equals(vlrTotal)) {

                if (parametros.codMoedaAux != rset.getInt("CODMOEDA")) {
                    Timestamp dtAuxMoeda;
                    boolean dtLanc = false;

                    // With convMoeda 3, every row is priced on the fixed dtConvMoeda. Otherwise
                    // each row uses its own DTLANC, and the rate stored on the row may be used.
                    switch (parametros.convMoeda) {
                        case 3:
                            dtAuxMoeda = parametros.dtConvMoeda;
                            break;
                        default:
                            dtAuxMoeda = rset.getTimestamp("DTLANC");
                            dtLanc = true;
                    }

                    // A row currency of 0 is already the base currency, so only the division into
                    // the target currency below applies.
                    if (rset.getInt("CODMOEDA") != 0) {
                        double moeda;

                        // The stored VLRMOEDA is used only when it is positive and the launch-date
                        // mode is active. Otherwise the rate is looked up for dtAuxMoeda.
                        if ((rset.getDouble("VLRMOEDA") > 0) && dtLanc) {
                            moeda = rset.getDouble("VLRMOEDA");
                        } else {
                            moeda = utils.precoMoeda2( //
                                    rset.getInt("CODMOEDA"), //
                                    dtAuxMoeda, //
                                    parametros.fProcMoeda, //
                                    parametros.fProcMoedaInexistente //
                            );
                        }
                        // A rate of 0 leaves the value unconverted at this step.
                        if (moeda != 0) {
                            vlrTotal = vlrTotal.multiply(BigDecimalUtil.valueOf(moeda));
                        }
                    }
                    if (parametros.codMoedaAux != 0) {
                        double moeda = utils.precoMoeda2( //
                                parametros.codMoedaAux, //
                                dtAuxMoeda, //
                                parametros.fProcMoeda, //
                                parametros.fProcMoedaInexistente //
                        );
                        RelatoriosGerenciaisUtil.verificaValorMoeda(moeda, parametros.codMoedaAux, dtAuxMoeda);
                        vlrTotal = vlrTotal.multiply(BigDecimalUtil.valueOf(1 / moeda));
                    }
                }
            }
            result = result.add(vlrTotal);
        }

        return result;
    }

    /**
     * Adds TOTALCREDITO and TOTALDEBITO to dsv, both converted to codMoedaAux.
     */
    private void criaParametrosCreditoDebito(DataSetVirtual dsv, Parametros parametros) throws Exception {
        StringBuffer bufQueMovBanc = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queMovBanc.sql");

        StringBuilder andContas = new StringBuilder();
        if (parametros.listaContas.size() != 0) {
            andContas.append(" AND ( CTA.CODCTABCOINT in ( ");
            int contaContas = 0;
            for (int i = 0; i < parametros.listaContas.size(); i++) {
                contaContas++;
                // Quebra a lista em blocos de IN com no máximo 990 contas cada
                if (contaContas > 990) {
                    andContas.append(") OR CTA.CODCTABCOINT in (");
                    contaContas = 0;
                }
                andContas.append((Object) parametros.listaContas.get(i));
                if ((i < parametros.listaContas.size() - 1) && (contaContas < 990)) {
                    andContas.append(", ");
                }
            }
            andContas.append(")) ");

            bufQueMovBanc.append(andContas);

            // The resource SQL must end where an AND can be appended. The account filter and GROUP
            // BY are appended after it in this order.
            bufQueMovBanc.append(" GROUP BY T1.DTLANC, CTA.CODMOEDA, T1.VLRMOEDA");

            PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(bufQueMovBanc.toString());

            pstm.setTimestamp(1, parametros.dhBaixaIni);
            // Parameters 1 and 2 bound the write-off period. Parameter 3 is the sign filter: 1
            // gives the credit total here and -1 gives the debit total below. The same SQL text is
            // prepared twice.
            pstm.setTimestamp(2, atualizaDtFim(parametros.dhBaixaFim));
            pstm.setInt(3, 1);

            ResultSet rset = pstm.executeQuery();

            BigDecimal totalCredito = totalizarMovBancario(rset, parametros);
            pstm.close();
            dsv.addParametro("TOTALCREDITO", totalCredito);

            pstm = jdbcWrapper.getPreparedStatementForSearch(bufQueMovBanc.toString());

            pstm.setTimestamp(1, parametros.dhBaixaIni);
            pstm.setTimestamp(2, atualizaDtFim(parametros.dhBaixaFim));
            pstm.setInt(3, -1);

            rset = pstm.executeQuery();

            BigDecimal totalDebito = totalizarMovBancario(rset, parametros);
            pstm.close();
            dsv.addParametro("TOTALDEBITO", totalDebito);

        } else {
            // With no accounts selected, no query runs and both totals are zero.
            dsv.addParametro("TOTALCREDITO", BigDecimalUtil.ZERO_VALUE);
            dsv.addParametro("TOTALDEBITO", BigDecimalUtil.ZERO_VALUE);
        }
    }
}
