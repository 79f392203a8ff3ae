package com.meldaria.util;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Stands in for the platform's report utilities: a layout compiled by the reports library.
 */
public final class JasperReportsUtils {

	private JasperReportsUtils() {
	}

	public static JasperReport compileReport(JasperDesign design) throws JRException {
		return JasperCompileManager.compileReport(design);
	}
}
