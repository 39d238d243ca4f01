/*
 * Replacement of wotonomy's net.wotonomy.foundation.NSData for this build: an immutable holder of
 * bytes, made from an array or read to the end of a stream.
 */
package net.wotonomy.foundation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NSData {

	private final byte[] bytes;

	public NSData(byte[] bytes) {
		this.bytes = (bytes != null) ? bytes.clone() : new byte[0];
	}

	/**
	 * Reads the stream to its end in chunks of chunkSize bytes. The stream is not closed.
	 */
	public NSData(InputStream stream, int chunkSize) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[Math.max(chunkSize, 1)];
		int count;
		while ((count = stream.read(chunk)) != -1) {
			buffer.write(chunk, 0, count);
		}
		this.bytes = buffer.toByteArray();
	}

	/**
	 * A copy of the bytes.
	 */
	public byte[] bytes() {
		return bytes.clone();
	}

	public int length() {
		return bytes.length;
	}
}
