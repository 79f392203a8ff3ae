// Stands in for the platform's FTP upload: the served commons-net client sends the file to the
// server named by the destination's configuration, an address user:password@host:port/folder (the
// ruler shows it as ftp://ADDRESS; written with that prefix it is taken alike).
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public final class FtpUtil {
	private FtpUtil() {
	}

	public static void sendFile(String config, File file) throws Exception {
		URI uri = new URI(config.trim().contains("://") ? config.trim() : "ftp://" + config.trim());
		if (!"ftp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
			throw new IllegalArgumentException("Destino FTP inválido: " + config);
		}
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(uri.getHost(), uri.getPort() < 0 ? FTPClient.DEFAULT_PORT : uri.getPort());
			String user = "anonymous";
			String pass = "";
			if (uri.getRawUserInfo() != null) {
				String[] ui = uri.getRawUserInfo().split(":", 2);
				user = URLDecoder.decode(ui[0], StandardCharsets.UTF_8);
				pass = ui.length > 1 ? URLDecoder.decode(ui[1], StandardCharsets.UTF_8) : "";
			}
			if (!ftp.login(user, pass)) {
				throw new IllegalStateException("FTP: login recusado: " + ftp.getReplyString());
			}
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			String dir = uri.getPath();
			if (dir != null && dir.length() > 1 && !ftp.changeWorkingDirectory(dir)) {
				throw new IllegalStateException("FTP: pasta inexistente " + dir + ": " + ftp.getReplyString());
			}
			try (InputStream in = new FileInputStream(file)) {
				if (!ftp.storeFile(file.getName(), in)) {
					throw new IllegalStateException("FTP: envio recusado: " + ftp.getReplyString());
				}
			}
			ftp.logout();
		} finally {
			if (ftp.isConnected()) {
				ftp.disconnect();
			}
		}
	}
}
