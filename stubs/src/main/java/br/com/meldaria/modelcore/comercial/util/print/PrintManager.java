package br.com.meldaria.modelcore.comercial.util.print;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.sps.enumeration.DocTaste;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * Stands in for the print server (SPS) client, a plain stand-in: instead of sending a job to a
 * printer, it writes the printable document where files go (the directory of the setting
 * mge.files.dir, by default the working directory), named by the document's type and key: a text
 * as it is (.txt), a filled report exported to PDF (.pdf); the job is logged on standard error.
 * A job with an empty document is not printed (false).
 */
public final class PrintManager {

	private static final PrintManager INSTANCE = new PrintManager();

	private PrintManager() {
	}

	public static PrintManager getInstance() {
		return INSTANCE;
	}

	public boolean print(PrintInfo info) throws Exception {
		byte[] documento = info.getDocumento();
		if (documento == null || documento.length == 0) {
			return false;
		}
		String extensao = "txt";
		if (info.getDocTaste() == DocTaste.JASPER) {
			JasperPrint relatorio = (JasperPrint) JRLoader.loadObject(new ByteArrayInputStream(documento));
			documento = JasperExportManager.exportReportToPdf(relatorio);
			extensao = "pdf";
		}
		File dir = new File(System.getProperty("mge.files.dir", "."));
		dir.mkdirs();
		String nome = info.getDocType().name().toLowerCase() + "-" + info.getChaveDocumento().replaceAll("[^A-Za-z0-9-]", "");
		File arquivo = new File(dir, nome + "." + extensao);
		Files.write(arquivo.toPath(), documento);
		System.err.println("SPS: " + info + " -> " + arquivo.getAbsolutePath());
		return true;
	}
}
