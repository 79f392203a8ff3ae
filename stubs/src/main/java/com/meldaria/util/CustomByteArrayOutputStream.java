package com.meldaria.util;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the platform's byte array output stream that hands out its buffer: the bytes written.
 */
public class CustomByteArrayOutputStream extends ByteArrayOutputStream {

	/** The bytes written so far. */
	public byte[] getInternalBuffer() {
		return toByteArray();
	}
}
