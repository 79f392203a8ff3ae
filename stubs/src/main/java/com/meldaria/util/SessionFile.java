package com.meldaria.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * Stands in for the platform's files handed to the user: the directory where a service writes a
 * file before the session offers it for download (one temporary directory per run); and a file kept
 * in the session, with its name, content type and bytes: one a service hands to the user
 * (createSessionFile, written out by the launcher), or one the user sent (the launcher's uploads,
 * a file item as the upload parser gives them).
 */
public final class SessionFile extends DiskFileItem {

	private static File tempViewerFileDir;

	/** A file the user sent, under the form field's name; its bytes are written to its output stream. */
	public SessionFile(String campo, String contentType, String nome) {
		super(campo, contentType, false, nome, Integer.MAX_VALUE, null);
	}

	public static synchronized File getTempViewerFileDir() throws IOException {
		if (tempViewerFileDir == null) {
			tempViewerFileDir = Files.createTempDirectory("mgefin-arquivos").toFile();
			tempViewerFileDir.deleteOnExit();
		}
		return tempViewerFileDir;
	}

	private boolean entregue;
	private boolean canSendViaEmail;

	/** A file the service hands to the user, with its name, content type and bytes. */
	public static SessionFile createSessionFile(String nome, String contentType, byte[] conteudo) throws IOException {
		SessionFile arquivo = new SessionFile(null, contentType, nome);
		try (java.io.OutputStream out = arquivo.getOutputStream()) {
			out.write(conteudo);
		}
		arquivo.entregue = true;
		return arquivo;
	}

	/** True for a file the service hands to the user (not one the user sent). */
	public boolean isEntregue() {
		return entregue;
	}

	/** Whether the user may send the file on by e-mail. */
	public void setCanSendViaEmail(boolean canSendViaEmail) {
		this.canSendViaEmail = canSendViaEmail;
	}
}
