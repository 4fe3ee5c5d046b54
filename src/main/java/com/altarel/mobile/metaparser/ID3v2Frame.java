/*
 * Reads one ID3v2 frame from a shared RandomAccessFile: the constructor seeks to the frame's size
 * field, reads the size, skips the flags, caps the size at maxPos and calls readContent, which
 * subclasses override to parse the body. Overrides run before the subclass constructor body, so a
 * subclass field with an initializer would overwrite what readContent set.
 */
package com.altarel.mobile.metaparser;

import com.altarel.mobile.debug.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ID3v2Frame {
	protected final int m_major;
	private long m_startpos = 0;
	private long m_maxPos = 0;
	private long m_size = 0;
	private byte[] m_identifier = null;
	protected final RandomAccessFile m_mp3;
	protected byte[] m_content;

	public ID3v2Frame(final RandomAccessFile mp3, final long startpos,
			final long maxPos, final byte[] identifier, final byte major)
			throws IOException {
		m_major = major;
		m_mp3 = mp3;

		m_startpos = startpos;
		m_identifier = identifier;
		m_maxPos = maxPos;
		// A negative start position reads nothing and leaves m_content null.
		if (startpos > -1) {
			readRemainingHeader(major);
			readContent((int) m_size);
		}
	}

	/***
	 * Reads the ID3v2 frame header information
	 * 
	 * @throws IOException
	 */
	private void readRemainingHeader(final int major) throws IOException {
		int bits = 0;
		// Versions 2.2 and 2.3 use plain 8-bit size bytes and 2.4 uses synchsafe 7-bit ones, so 00
		// 00 01 00 means 256 under 2.3 but 128 under 2.4.
		if (major <= 3) {
			bits = 8;
		} else {
			bits = 7;
		}

		m_mp3.seek((int) m_startpos);
		int size = 3;
		if (major != 2) {
			size = 4;
		}

		byte[] tmp = new byte[size];
		m_mp3.read(tmp);
		m_size = SynchsafeInteger.decode(tmp, 0, tmp.length, bits);

		if (major > 2) {
			// discard the frame flags
			tmp = new byte[2];
			m_mp3.read(tmp);
		}
		// A size that runs past maxPos is cut to the bytes left, which keeps the content read
		// inside the tag.
		long realsize = this.m_maxPos - this.m_mp3.getFilePointer();

		if (realsize < m_size) {
			Log.d(0, "this should not happen  " + m_size + " " + realsize);
			m_size = realsize;
		}

	}

	protected void readContent(final int size) throws IOException {
		if (size <= 0) {
			m_content = new byte[0];
			Log.d(0, "with the tag is something wrong.");
		} else {
			m_content = new byte[size];
			m_mp3.read(m_content);
		}
	}

	public final byte[] getContent() {
		return m_content;
	}

	public final String getIdentifier() {
		return (m_identifier == null) ? "" : Util.latin1Decode(m_identifier);
	}
}
