package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

import host.Database;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Stands in for the platform's formatted reports: a report by its number (TSIRFE.NURFE), whose
 * layout (ARQUIVO) is a .jrxml resource on the class path, or else a file; loaded and compiled by
 * the reports library.
 */
public final class ReportManager {

	private static final ReportManager INSTANCE = new ReportManager();

	private ReportManager() {
	}

	public static ReportManager getInstance() {
		return INSTANCE;
	}

	public Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade) throws ReportException {
		String arquivo;
		try (PreparedStatement st = Database.connection().prepareStatement("SELECT ARQUIVO FROM TSIRFE WHERE NURFE = ?")) {
			st.setBigDecimal(1, nuRfe);
			try (ResultSet rs = st.executeQuery()) {
				arquivo = rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception e) {
			throw new ReportException(e.getMessage(), e);
		}
		if (arquivo == null) {
			throw new ReportException("Relatório formatado " + nuRfe + " não cadastrado.", null);
		}
		try (InputStream in = abrir(arquivo)) {
			JasperDesign design = JRXmlLoader.load(in);
			return new Report(design, JasperCompileManager.compileReport(design));
		} catch (Exception e) {
			throw new ReportException("Relatório formatado " + nuRfe + " (" + arquivo + "): " + e.getMessage(), e);
		}
	}

	private static InputStream abrir(String arquivo) throws Exception {
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(arquivo);
		return in != null ? in : new FileInputStream(arquivo);
	}
}
