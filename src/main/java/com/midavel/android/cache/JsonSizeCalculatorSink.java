/*
 * Appendable that discards its input and keeps only a running size of two bytes per UTF-16 char
 * appended.
 */
package com.midavel.android.cache;

import java.io.IOException;

/*package*/ class JsonSizeCalculatorSink implements Appendable {

	private int size = 0;
	private static final int CHAR_SIZE_IN_BYTES = 2;//utf16

	@Override
	public Appendable append(CharSequence csq) throws IOException {
		return append(csq, 0, csq.length());
	}

	@Override
	public Appendable append(CharSequence csq, int start, int end) throws IOException {
		// A reversed or empty range adds nothing. For example, append("abc", 1, 3) adds 4.
		size += Math.max(0, end - start) * CHAR_SIZE_IN_BYTES;
		return this;
	}

	@Override
	public Appendable append(char c) throws IOException {
		size += CHAR_SIZE_IN_BYTES;
		return this;
	}

	public int size() {
		return size;
	}
}
