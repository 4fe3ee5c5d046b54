/*
 * Reads a text frame whose first body byte selects the encoding and decodes the rest to a String
 * on request. It returns an empty string for empty, unsupported or undecodable content.
 */
package com.altarel.mobile.metaparser;

import com.altarel.mobile.debug.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ID3v2TextFrame extends ID3v2Frame
{
	/**
	 * Values of the ID3v2 text encoding byte, also checked by the image frame.
	 */
	static final int ENCODING_ISO8859_1 = 0;
	static final int ENCODING_UTF16_BOM = 1;
	static final int ENCODING_UTF16_BE = 2;
	static final int ENCODING_UTF8 = 3;

	private byte m_encoding;

	public ID3v2TextFrame(final RandomAccessFile mp3, final long startpos, final long maxPos,
			final byte[] ident, final byte major) throws IOException {
		super(mp3, startpos, maxPos, ident, major);
	}
	
	protected final void readContent(final int size) throws   IOException {
		// The size includes the encoding byte, so 6 leaves 5 text bytes. At 0 nothing is read, the
		// superclass gets -1 and stores an empty array, and m_encoding stays 0 (Latin-1).
		if (size > 0) {
			byte[] temp = new byte[1];
			m_mp3.read(temp);
			m_encoding = temp[0];
		}
		super.readContent(size - 1);
	}

	public final String getContentAsString() {
		byte[] content = getContent();
		int count = 0;
		// Single-byte encodings stop at the first zero, so bytes 41 62 00 78 give count 2; UTF-16
		// content is passed on whole.
		if (m_encoding == ENCODING_ISO8859_1 || m_encoding == ENCODING_UTF8) {
			for (int i = 0; i < content.length && content[i] != 0; i++) {
				count++;
			}
		} else {
			count = content.length;
		}
		if (count > 0) {
			try {
				switch (m_encoding) {
				case ENCODING_UTF16_BE:
				case ENCODING_UTF16_BOM:
					return Util.utf16DecodeUpToZero(content, 0, count, true);
				case ENCODING_ISO8859_1:
					return Util.latin1Decode(content, 0, count);
				case ENCODING_UTF8:
					return Util.utf8Decode(content, 0, count);
				default:
					Log.e(0, "Encoding " + m_encoding + " not supported in ID3v2 text frame");
				}
			}
			catch (Exception e)
			{
				Log.ex(0, "ID3v2TextFrame.getContentAsString()", e);
			}
		}
		return "";
	}
}
