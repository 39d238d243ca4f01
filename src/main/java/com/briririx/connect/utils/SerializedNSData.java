/*
 * Wraps an NSData so it can be serialized, by writing its raw bytes into the object stream and
 * rebuilding the NSData from them on read.
 */
package com.briririx.connect.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import net.wotonomy.foundation.NSData;

public class SerializedNSData implements Serializable {
	private static final long serialVersionUID = 1L;

	private NSData mData;

	public SerializedNSData(NSData pData) {
		mData = pData;
	}

	private void readObject(ObjectInputStream pInObject) throws IOException, ClassNotFoundException {

		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int nextByte;
		// read() returns -1 at the end of this object's custom data, so every byte written by
		// writeObject is collected.
		while ((nextByte = pInObject.read()) != -1) {
			byteBuffer.write(nextByte);
		}

		byte[] array = byteBuffer.toByteArray();
		mData = new NSData(array);

	}

	private void writeObject(ObjectOutputStream pOutObject) throws IOException {
		pOutObject.write(mData.bytes(), 0, mData.length());
	}

	public NSData getData() {
		return mData;
	}
}
