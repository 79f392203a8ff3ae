package com.meldaria.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * Stands in for the platform's files kept in the session: the directory where a service writes a
 * file before the session offers it for download (one temporary directory per run); and a file with
 * its name, content type and bytes (a file item, as the upload parser gives them): one a service
 * hands to the user (createSessionFile; its bytes given there or written later through
 * getOutputStream; the launcher writes it out), or one the user sent (the launcher's uploads).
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

	/**
	 * A file the service hands to the user, with its name, content type and bytes (none yet when
	 * null: written through getOutputStream, which stays open for them).
	 */
	public static SessionFile createSessionFile(String fileName, String contentType, byte[] data) throws IOException {
		SessionFile file = new SessionFile(null, contentType, fileName);
		java.io.OutputStream out = file.getOutputStream();
		if (data != null) {
			out.write(data);
		}
		file.entregue = true;
		return file;
	}

	/** True for a file the service hands to the user (not one the user sent). */
	public boolean isEntregue() {
		return entregue;
	}

	/** Whether the user may send the file on by e-mail. */
	public void setCanSendViaEmail(boolean canSendViaEmail) {
		this.canSendViaEmail = canSendViaEmail;
	}

	/** The file's name (the same as getName). */
	public String getFileName() {
		return getName();
	}

	/** The file's bytes (the same as get). */
	public byte[] getData() {
		return get();
	}
}
