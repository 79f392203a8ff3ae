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

	/** The environment a main report is compiled for. */
	public static final class JasperReportProfile {
		public enum Environment {
			JIVA, MELDARIA
		}

		public Environment environment;
	}

	/** The layout compiled by the reports library; the profile changes nothing in the stand-in. */
	public static JasperReport compileReport(JasperDesign design, JasperReportProfile profile) throws JRException {
		return compileReport(design);
	}
}
