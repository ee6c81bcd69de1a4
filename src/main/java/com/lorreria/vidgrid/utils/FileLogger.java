/*
 * Formats raw bytes as readable text for log output. toPrintable walks a buffer, keeps printable
 * ASCII and replaces other bytes through encodeChar. The constructor writes a dated banner through
 * write.
 */
package com.lorreria.vidgrid.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class FileLogger {

	private static final String FILENAME = "vidgrid.log";
	private static final boolean LOGGING_ENABLED = false;

	private static final String TAG = FileLogger.class.getSimpleName();

	public FileLogger() {

		write("=============================");
		write("Date:" + new Date().toGMTString());
		write("=============================");

	}

	public void write(String line) {
	}

	private String getTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("k:m:s", Locale.US);
		return sdf.format(new Date());
	}

	public boolean isAsciiPrintable(char ch) {
		// Printable means space (32) through tilde (126); control characters, DEL and anything
		// above 126 are escaped.
		return ch >= 32 && ch < 127;
	}


	public String toPrintable(byte[] buffer, int bytes) {
		int width = 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			char c = (char) buffer[i];
			if (isAsciiPrintable(c)) {
				sb.append(c);
				width++;
			}
			else {
				String s = encodeChar(c);
				sb.append(s);
				width += s.length();
			}
			// The break comes after the token that pushes width past 100, so a line can run over
			// 100 by the length of its last token.
			if (width > 100) {
				width = 0;
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	private String encodeChar(char c) {
		String s;
		if (c == '\n') {
			s = "\\n";
		}
		else if (c == '\r') {
			s = "\\r";
		}
		else {
			// Example: byte 7 gives hex "7", which is padded to "07", so the output is \0x07.
			String hex = Integer.toHexString(c);
			if (hex.length() == 1) {
				hex = "0" + hex;
			}
			s = "\\0x" + hex;
		}
		return s;
	}

}
