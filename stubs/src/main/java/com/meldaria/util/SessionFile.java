package com.meldaria.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stands in for the platform's files handed to the user: the directory where a service writes a
 * file before the session offers it for download (one temporary directory per run).
 */
public final class SessionFile {

	private static File tempViewerFileDir;

	private SessionFile() {
	}

	public static synchronized File getTempViewerFileDir() throws IOException {
		if (tempViewerFileDir == null) {
			tempViewerFileDir = Files.createTempDirectory("mgefin-arquivos").toFile();
			tempViewerFileDir.deleteOnExit();
		}
		return tempViewerFileDir;
	}

	private String fileName;
	private java.io.ByteArrayOutputStream data;

	/** A file handed to the user through the session: its name and its bytes (none yet: written through getOutputStream). */
	public static SessionFile createSessionFile(String fileName, String contentType, byte[] data) throws IOException {
		SessionFile file = new SessionFile();
		file.fileName = fileName;
		file.data = new java.io.ByteArrayOutputStream();
		if (data != null) {
			file.data.write(data);
		}
		return file;
	}

	public java.io.OutputStream getOutputStream() {
		return data;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data.toByteArray();
	}
}
