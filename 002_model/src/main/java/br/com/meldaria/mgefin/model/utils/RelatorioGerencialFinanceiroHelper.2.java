/*
 * Builds PDF financial management reports with JasperReports and prepares the data and parameters
 * they need from the database. buildPdf is the central path: it reads compiled report templates
 * cached as serialized files in the context's temp folder, compiles any missing template from a
 * classpath jrxml and saves it back to that cache, then fills the chosen main report with the rows
 * and parameters of parametros.dsvFin. Three helper methods reshape band heights and element
 * positions of a loaded design before it is compiled. The remaining methods run queries through
 * the shared jdbcWrapper to fill Parametros fields, convert and total bank movements, and add
 * credit and debit totals to a DataSetVirtual.
 */
package br.com.meldaria.mgefin.model.utils;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.JRUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRJdtCompiler;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class RelatorioGerencialFinanceiroHelper {

	/**
	 * Names are upper-cased because buildPdf keys its cache map by the upper-cased file name, so
	 * lookups must use the same case.
	 */
	private static final String JR_ANA_NAT_CR_SALDO = "AnaliticoNatCrSaldo.jasperReport".toUpperCase();
	private static final String JR_ANA_NAT_CR_SALDO_PAISAGEM = "AnaliticoNatCrSaldoPaisagem.jasperReport".toUpperCase();
	private static final String JR_CONTAS_SELECIONADAS = "ContasNaoSelecinadas.jasperReport".toUpperCase();
	private static final String JR_SINT_NAT_CR = "SinteticoNatCR.jasperReport".toUpperCase();
	private static final String JR_ANA_NAT_CR = "AnaliticoNatCr.jasperReport".toUpperCase();

	/**
	 * Source of every prepared statement in this class; it must be set before any query method
	 * runs.
	 */
	private JdbcWrapper jdbcWrapper;
	/**
	 * Used only for currency prices in totalizarMovBancario.
	 */
	private RelatoriosGerenciaisUtil utils;


    /**
     * Returns the PDF bytes; needs parametros.dsvFin with rows and parameters, plus
     * INTERVALO_MESES among them for the monthly synthetic variant.
     */
    private byte[] buildPdf(ServiceContext ctx, Parametros parametros) throws Exception {
        File tempDir = ctx.getTempFolder();
        // The filter matches the extension in any case, so cache files written under upper-case
        // names are found again.
        File[] jaspers = tempDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toUpperCase().endsWith(".JASPERREPORT");
            }
        });

        // Cache of already compiled reports, keyed by upper-cased file name and read back through
        // Java deserialization.
        Map<String, JasperReport> reports = new HashMap<String, JasperReport>();
        for (int i=0; i<jaspers.length; i++) {
            File f = jaspers[i];
            FileInputStream fis = new FileInputStream(f);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                JasperReport r = (JasperReport) ois.readObject();
                reports.put(f.getName().toUpperCase(), r);
            } finally {
                fis.close();
            }
        }

        JRCompiler compJRC = new JRJdtCompiler();
        Map parametrosRelatorio = new HashMap();

        // The landscape balance subreport goes with the monthly synthetic report and the portrait
        // one with every other kind; both are stored under their own cache names so each is
        // compiled once.
        JasperReport subRelSaldos = reports.get(isRelatorioSinteticoMensal(parametros) ? JR_ANA_NAT_CR_SALDO_PAISAGEM : JR_ANA_NAT_CR_SALDO);
        if (subRelSaldos == null) {
        	subRelSaldos = compJRC.compileReport(JRXmlLoader.load(getClass().getClassLoader().getResourceAsStream(isRelatorioSinteticoMensal(parametros) ? "WEB-INF/resources/reports/AnaliticoNatCrSaldoPaisagem.jrxml" : "WEB-INF/resources/reports/AnaliticoNatCrSaldo.jrxml")));
        	RelatoriosGerenciaisUtil.saveJasperReportToFile(tempDir, isRelatorioSinteticoMensal(parametros) ? JR_ANA_NAT_CR_SALDO_PAISAGEM : JR_ANA_NAT_CR_SALDO, subRelSaldos);
        }
        parametrosRelatorio.put("SUB_REPORT", subRelSaldos);
        // Only the FILRESFECHDIA report also gets the balance subreport under SUB_REPORT_FIM.
        if (parametros.relatorio.equals("FILRESFECHDIA")) {
            parametrosRelatorio.put("SUB_REPORT_FIM", subRelSaldos);
        }


        JasperReport subRelContas = reports.get(JR_CONTAS_SELECIONADAS);
        if (subRelContas == null) {
        	subRelContas = compJRC.compileReport(JRXmlLoader.load(getClass().getClassLoader().getResourceAsStream("WEB-INF/resources/reports/ContasNaoSelecinadas.jrxml")));
        	RelatoriosGerenciaisUtil.saveJasperReportToFile(tempDir, JR_CONTAS_SELECIONADAS, subRelContas);
        }
        parametrosRelatorio.put("SUB_REPORT_CONTAS", subRelContas);

        JasperReport report = null;
        if (isRelatorioSintetico(parametros)) {
            report = reports.get(JR_SINT_NAT_CR);
            if (report == null) {
            	report = compJRC.compileReport(JRXmlLoader.load(getClass().getClassLoader().getResourceAsStream("WEB-INF/resources/reports/SinteticoNatCR.jrxml")));
            	RelatoriosGerenciaisUtil.saveJasperReportToFile(tempDir, JR_SINT_NAT_CR, report);
            }
        } else if (isRelatorioSinteticoMensal(parametros)) {
        	// The monthly design is loaded and compiled on every call and never cached, because
        	// its layout is changed according to how many months the interval holds.
        	Map intervaloMeses = (Map)parametros.dsvFin.getParametros().get("INTERVALO_MESES");
        	JasperDesign jasperDesign = JRXmlLoader.load(getClass().getClassLoader().getResourceAsStream("WEB-INF/resources/reports/SinteticoNatCRMensal.jrxml"));
        	// With six months or fewer, detail and group footer bands are halved, the page header
        	// loses 20 pixels and the summary is scaled to 70 percent.
        	if (intervaloMeses.size() <= 6) {
        		// com até seis meses, reduz a altura das bandas
        		meiaAlturaBanda(JRUtils.getDetailBand(jasperDesign));
        		for (JRGroup group : jasperDesign.getGroups()) {
        			meiaAlturaBanda(JRUtils.getGroupFooterBand(group));
        		}
        		diminuiPixelsAlturaBanda((JRDesignBand) jasperDesign.getPageHeader(), 20);
        		redimensionaPosicaoYBanda((JRDesignBand) jasperDesign.getSummary(), 0.7);
        	}
        	report = compJRC.compileReport(jasperDesign);
        } else {
            report = reports.get(JR_ANA_NAT_CR);
            if (report == null) {
            	JasperDesign design = JRXmlLoader.load(getClass().getClassLoader().getResourceAsStream("WEB-INF/resources/reports/AnaliticoNatCr.jrxml"));
	            report = compJRC.compileReport(design);
            	RelatoriosGerenciaisUtil.saveJasperReportToFile(tempDir, JR_ANA_NAT_CR, report);
            }
        }

        JRMapCollectionDataSource jrDs = new JRMapCollectionDataSource(parametros.dsvFin.getRows());
        // Added after the subreport entries, so a data set parameter with the same key replaces a
        // subreport.
        parametrosRelatorio.putAll(parametros.dsvFin.getParametros());
        JasperPrint jasperPrint = JasperFillManager.fillReport(report, parametrosRelatorio, jrDs);
        return JasperExportManager.exportReportToPdf(jasperPrint);
    }

    /**
     * Lowers the band height by the given pixels and moves up any element whose bottom would reach
     * past the new height, so it ends flush with the band. Example: height 60 minus 20 gives 40;
     * an element at y=30 with height 15 (bottom 45) moves to y=25.
     */
    private void diminuiPixelsAlturaBanda(JRDesignBand banda, int pixels) {
    	banda.setHeight(banda.getHeight() - pixels);
    	for (JRElement element : banda.getElements()) {
			JRDesignElement designElement = (JRDesignElement)element;
			if (designElement.getY() + designElement.getHeight() >= banda.getHeight()) {
				designElement.setY(designElement.getY() - (designElement.getY() + designElement.getHeight() - banda.getHeight()));
			}
		}
	}

    /**
     * Scales the band height and each element's y by the factor, rounding, then moves up any
     * element whose bottom reaches the new height. Example: factor 0.7, height 100 becomes 70; an
     * element at y=80, height 20 goes to y=56, bottom 76, then to y=50.
     */
    private void redimensionaPosicaoYBanda(JRDesignBand banda, double fator) {
    	int bandHeight = (int)Math.round(banda.getHeight() * fator);
    	banda.setHeight(bandHeight);
    	for (JRElement element : banda.getElements()) {
			JRDesignElement designElement = (JRDesignElement)element;
			designElement.setY( (int)Math.round( designElement.getY() * fator ));
			if (designElement.getY() + designElement.getHeight() >= bandHeight) {
				designElement.setY(designElement.getY() - (designElement.getY() + designElement.getHeight() - bandHeight));
			}
		}
	}

	/**
	 * Halves the band height with integer division. Elements starting at or below the new height
	 * move to y=0; those that start above it but cross it are cut to end at it. Example: 40
	 * becomes 20; y=25 moves to 0; y=10 with height 15 becomes height 10.
	 */
	private void meiaAlturaBanda(JRDesignBand banda) {
		int bandHeight = banda.getHeight() / 2;
		banda.setHeight(bandHeight);
		for (JRElement element : banda.getElements()) {
			JRDesignElement designElement = (JRDesignElement)element;

			if (designElement.getY() >= bandHeight) {
				designElement.setY(0);
			} else if (designElement.getY() < bandHeight
					&& (designElement.getY() + designElement.getHeight()) >= bandHeight ) {
				designElement.setHeight(bandHeight - designElement.getY());
			}
		}
	}

	/**
	 * True only when the query returns a row whose first column is greater than zero; no row gives
	 * false.
	 */
	private boolean temRateioAutomatico() throws Exception {
		PreparedStatement pstm = null;
        try {
            String query = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queCriterioAutomatico.sql").toString();
        	pstm = jdbcWrapper.getPreparedStatementForSearch(query);
            ResultSet rset = pstm.executeQuery();
            if (!rset.next()) {
            	return false;
            } else {
                return (rset.getInt(1) > 0);
            }
        } finally {
            closeStatement(pstm);
        }
	}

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

	/**
	 * Any returned row counts as true, and as a side effect adds AD_VALOR to the static
	 * fieldsDSVRateio list shared by every caller.
	 */
	private boolean verificaPorCampoAD_VALOR() throws Exception {
    	PreparedStatement pstm = null;
    	try {
    		String query = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queTemAD_VALOR.sql").toString();
        	pstm = jdbcWrapper.getPreparedStatementForSearch(query);
    		ResultSet rset = pstm.executeQuery();
    		if (!rset.next()) {
    			return false;
    		} else {
    			// Inclui o campo AD_VALOR no grupo de campos de rateio
    			if (!ConstantesRelGerFin.fieldsDSVRateio.contains(new ConstantesRelGerFin.FieldMD("AD_VALOR", 1))) {
    				ConstantesRelGerFin.fieldsDSVRateio.add(new ConstantesRelGerFin.FieldMD("AD_VALOR", 1));
    			}

    			return true;
    		}
    	} finally {
    		closeStatement(pstm);
    	}
	}

	/**
	 * Serializes dsvFin and dsvSaldo to fixed file paths, each independently; a null data set is
	 * skipped with a message, and write errors are printed rather than thrown.
	 */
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
				System.err.println("N\u00e3o foi poss\u00edvel criar dsvFin.dat");
			} catch (IOException e) {
				System.err.println("Ocorreu um ero ao gravar dsvFin.dat");
			} finally {
				// Closes the stream again if the write failed before the explicit close.
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			System.out.println("N\u00e3o ser\u00e1 criado o arquivo dsvFin.dat porque o dsvFin est\u00e1 vazio.");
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
				System.err.println("N\u00e3o foi poss\u00edvel criar dsvSaldo.dat");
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
			System.out.println("N\u00e3o ser\u00e1 criado o arquivo dsvSaldo.dat porque o dsvSaldo est\u00e1 vazio.");
		}

	}

	/**
	 * Fills a 2 by 14 table indexed by special nature type and key; every cell stays 0 unless its
	 * lookup finds a row.
	 */
	private void iniciarNaturezasEspeciais(Parametros params) throws Exception {
		PreparedStatement pstm = null;
        try {
            // [tipo de natureza especial][chave]
            params.valoresNaturezasEspeciais = new int[2][14];
            StringBuffer sqlBuf = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queTSIPAR.sql" );
            // One prepared statement is reused for all 28 lookups, with only its single parameter
            // changed.
            pstm = jdbcWrapper.getPreparedStatementForSearch(sqlBuf.toString());
            for (int i=0; i<2; i++) {
                for (int j=0; j<14; j++) {
                    params.valoresNaturezasEspeciais[i][j] = 0;
                    // The lookup key is the type prefix concatenated with the key suffix.
                    pstm.setString(1, ConstantesRelGerFin.NATUREZAS_ESPECIAIS_TIPOS[i]+ConstantesRelGerFin.NATUREZAS_ESPECIAIS_CHAVES[j]);
                    ResultSet rset = pstm.executeQuery();
                    if (rset.next()) {
                        params.valoresNaturezasEspeciais[i][j] = rset.getInt("Inteiro");
                    } else {
                        params.valoresNaturezasEspeciais[i][j] = 0;
                    }
                    // Each result set is closed before the next execution of the same statement.
                    closeResultSet(rset);
                }
            }
        } finally {
            closeStatement(pstm);
        }
    }


	/**
	 * Maps every CODNAT to its GRAU; if a code appeared twice, the last row would win.
	 */
	private void iniciarGraus(Parametros parametros)
			throws Exception {

		parametros.grauPorCodNat = new HashMap<BigDecimal, BigDecimal>();
		PreparedStatement pstm = jdbcWrapper
				.getPreparedStatementForSearch("SELECT CODNAT, GRAU FROM TGFNAT");
		ResultSet rset = pstm.executeQuery();
		while (rset.next()) {
			parametros.grauPorCodNat.put(rset.getBigDecimal(1), rset.getBigDecimal(2));
		}
		pstm.close();
	}

	/**
	 * Sums the VALOR column over all rows, converting each non-zero value from the row currency to
	 * parametros.codMoedaAux. Rows already in that currency are added unchanged. Example: VALOR
	 * 100, row currency price 5, target price 2 gives 100 × 5 × (1/2) = 250.
	 */
	private BigDecimal totalizarMovBancario(ResultSet rset, Parametros parametros) throws Exception {
		BigDecimal vlrTotal = null;
		BigDecimal result = BigDecimalUtil.ZERO_VALUE;
		while (rset.next()) {
			// Valor do movimento.
			vlrTotal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"));
			// Converte de acordo com o tipo de moeda.
			if (!BigDecimalUtil.ZERO_VALUE.equals(vlrTotal)) {
				if (parametros.codMoedaAux != rset.getInt("CODMOEDA")) {
					Timestamp dtAuxMoeda;
					boolean dtLanc = false;
					// convMoeda 3 prices at the fixed dtConvMoeda; any other value uses the row's
					// DTLANC date and allows the row's own VLRMOEDA.
					switch (parametros.convMoeda) {
					case 3:
						dtAuxMoeda = parametros.dtConvMoeda;
						break;
					default:
						dtAuxMoeda = rset.getTimestamp("DTLANC");
						dtLanc = true;
					}

					if (rset.getInt("CODMOEDA") != 0) {
						double moeda;
						// The stored VLRMOEDA is used only when it is positive and the row date
						// applies; otherwise the price comes from utils.precoMoeda2.
						if ((rset.getDouble("VLRMOEDA") > 0) && (dtLanc)) {
							moeda = rset.getDouble("VLRMOEDA");
						} else {
							moeda = utils.precoMoeda2(rset.getInt("CODMOEDA"), dtAuxMoeda, parametros.fProcMoeda, parametros.fProcMoedaInexistente);
						}

						// A price of zero leaves the value in the row currency.
						if (moeda != 0) {
							vlrTotal = vlrTotal.multiply(BigDecimalUtil.valueOf(moeda));
						}
					}

					if (parametros.codMoedaAux != 0) {
						double moeda = utils.precoMoeda2(parametros.codMoedaAux, dtAuxMoeda, parametros.fProcMoeda, parametros.fProcMoedaInexistente);
						// The target price is checked before it becomes a divisor.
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
	 * Adds TOTALCREDITO and TOTALDEBITO parameters to dsv; with an empty account list both are
	 * zero and no query runs.
	 */
	private void criaParametrosCreditoDebito(DataSetVirtual dsv, Parametros parametros) throws Exception {
		//adiciona aos parametros o total a credito e debito
		StringBuffer bufQueMovBanc = ResourceLoader.getResource("br/com/meldaria/mgefin/model/resources/queMovBanc.sql" );
		StringBuffer andContas = new StringBuffer();
		// The appended filter and GROUP BY assume the loaded SQL ends where an AND condition can
		// follow.
		if (parametros.listaContas.size() != 0) {
			andContas.append(" AND ( CTA.CODCTABCOINT in ( ");
			int contaContas = 0;
			for (int i=0; i<parametros.listaContas.size(); i++) {
				contaContas++;
				// Splits the accounts into several IN lists joined by OR. With 1,000 accounts the
				// first list holds 990 and the second 10; no comma goes before a closing group.
				if (contaContas > 990) {
					andContas.append(") OR CTA.CODCTABCOINT in (");
					contaContas = 0;
				}

				andContas.append(parametros.listaContas.get(i));

				if ((i < parametros.listaContas.size()-1) && (contaContas < 990)) {
					andContas.append(", ");
				}
			}

			andContas.append(")) ");
			bufQueMovBanc.append(andContas);
			bufQueMovBanc.append(" GROUP BY T1.DTLANC, CTA.CODMOEDA, T1.VLRMOEDA");

			// The same SQL runs twice, differing only in the third parameter: 1 for credits, then
			// -1 for debits.
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(bufQueMovBanc.toString());
			BigDecimal totalCredito;
			try {
	        pstm.setTimestamp(1, parametros.dhBaixaIni);
	        // A null end date is passed as SQL NULL; otherwise atualizaDtFim adjusts it first.
	        pstm.setTimestamp(2, parametros.dhBaixaFim == null ? null : atualizaDtFim(parametros.dhBaixaFim));
	        pstm.setInt(3, 1);
	        ResultSet rset = pstm.executeQuery();
	        totalCredito = totalizarMovBancario(rset, parametros);
			} finally {
	        pstm.close();
			}
	        dsv.addParametro("TOTALCREDITO", totalCredito);


	        // A new statement is prepared because the first one was closed in its finally block.
	        pstm = jdbcWrapper.getPreparedStatementForSearch(bufQueMovBanc.toString());
			BigDecimal totalDebito;
			try {
	        pstm.setTimestamp(1, parametros.dhBaixaIni);
	        pstm.setTimestamp(2, parametros.dhBaixaFim == null ? null : atualizaDtFim(parametros.dhBaixaFim));
	        pstm.setInt(3, -1);
	        ResultSet rset = pstm.executeQuery();
	        totalDebito = totalizarMovBancario(rset, parametros);
			} finally {
	        pstm.close();
			}
	        dsv.addParametro("TOTALDEBITO", totalDebito);
	        return;
		}
		dsv.addParametro("TOTALCREDITO", BigDecimalUtil.ZERO_VALUE);
		dsv.addParametro("TOTALDEBITO", BigDecimalUtil.ZERO_VALUE);
	}
}
