package br.com.meldaria.modelcore.util;

import java.sql.Connection;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Stands in for the platform's formatted report: a layout (its design, and the report compiled from
 * it by the reports library) filled with a data source.
 */
public class Report {

	private final RootNode rootNode;
	private final JasperReport relatorio;

	Report(JasperDesign design, JasperReport relatorio) {
		this.rootNode = new RootNode(design);
		this.relatorio = relatorio;
	}

	/** The report's main node, which holds its design. */
	public RootNode getRootNode() {
		return rootNode;
	}

	/** The report filled with the parameters and the data source; the connection is the report's own (REPORT_CONNECTION). */
	public JasperPrint buildJasperPrint(Map parametros, JRDataSource dados, Connection conexao) throws ReportException, JRException {
		parametros.put(JRParameter.REPORT_CONNECTION, conexao);
		return JasperFillManager.fillReport(relatorio, parametros, dados);
	}

	/** The main node of a report: its layout's design. */
	public static final class RootNode {

		private final JasperDesign design;

		RootNode(JasperDesign design) {
			this.design = design;
		}

		public JasperDesign getDesign() {
			return design;
		}
	}

	/** The report filled with the parameters, its query run on the connection. */
	public JasperPrint buildJasperPrint(Map parametros, Connection conexao) throws ReportException, JRException {
		return JasperFillManager.fillReport(relatorio, parametros, conexao);
	}
}
