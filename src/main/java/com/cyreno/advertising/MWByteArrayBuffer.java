/*
 * Collects bytes one at a time into a backing array that grows on demand; toByteArray returns a
 * copy of only the filled prefix.
 */
package com.cyreno.advertising;

public class MWByteArrayBuffer {

	byte[] buffer;
	int length;

	public MWByteArrayBuffer(int size) {
		buffer = new byte[size];
		length = 0;
	}

	/**
	 * Uses the given array itself, counting every element as already filled.
	 */
	public MWByteArrayBuffer(byte[] buff) {
		buffer = buff;
		length = buffer.length;
	}

	public void append(byte value) {
		// Grows when only one free slot remains, so length 3 in a 4-byte array moves into a
		// 515-byte array before the write.
		if (length + 1 >= buffer.length) {
			byte[] newBuf = new byte[length + 512];
			System.arraycopy(buffer, 0, newBuf, 0, length);
			buffer = newBuf;
		}
		buffer[length] = value;
		length++;
	}

	public byte[] toByteArray() {
		byte[] newBuf = new byte[length];
		if (length > 0)
			System.arraycopy(buffer, 0, newBuf, 0, length);
		return newBuf;
	}

}
