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
	private String contentType;
	private byte[] data;

	/** A file kept in the session for the user to download: its name, type and bytes. */
	public static SessionFile createSessionFile(String fileName, String contentType, byte[] data) {
		SessionFile file = new SessionFile();
		file.fileName = fileName;
		file.contentType = contentType;
		file.data = data;
		return file;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getData() {
		return data;
	}
}
