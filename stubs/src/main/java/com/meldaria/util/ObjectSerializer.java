package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Stands in for the platform's object serializer: an object turned into text, its Java
 * serialization in Base64.
 */
public final class ObjectSerializer {

	private ObjectSerializer() {
	}

	public static String serializeObject(Object objeto) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(objeto);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}
}
