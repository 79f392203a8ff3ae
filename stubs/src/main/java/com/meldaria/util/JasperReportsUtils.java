package com.meldaria.util;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Stands in for the platform's JasperReports utilities: a layout compiled by the served library.
 */
public final class JasperReportsUtils {

	private JasperReportsUtils() {
	}

	public static JasperReport compileReport(JasperDesign design) throws Exception {
		return JasperCompileManager.compileReport(design);
	}
}
