/*
 * Decodes the ten-byte ID3v2 header or footer block: setHeaderBytes checks the length, keeps the
 * given array and derives the two version bytes, four flag bits from byte 5 and the tag size for
 * the getters, which return zero until it is called.
 */
package com.altarel.mobile.metaparser;

public final class Header {
	private final static int HEADER_SIZE = 10;
	private final static int OFFSET_MAJOR = 3;
	private final static int OFFSET_MINOR = 4;
	private final static int FLAG_UNSYNC = 0;
	private final static int FLAG_EXTHEAD = 1;
	private final static int FLAG_EXP = 2;
	private final static int FLAG_FOOTER = 3;

	private byte[] m_headerBytes = new byte[HEADER_SIZE];
	private byte m_major = 0;
	private byte m_minor = 0;
	private boolean[] m_flags = new boolean[4];
	private long m_size = 0;

	public void setHeaderBytes(final byte[] headerBytes) {
		// A wrong length throws before anything is stored, so the earlier values remain.
		if (headerBytes.length != HEADER_SIZE) {
			throw new InternalException(
					ErrorCodes.RN1_METAPARSER_ERROR);
		}
		m_headerBytes = headerBytes;
		evaluateHeaderBytes();
	}

	public byte getMajorVersion() {
		return m_major;
	}

	public byte getMinorVersion() {
		return m_minor;
	}

	public long getSize() {
		return m_size;
	}

	private void evaluateHeaderBytes() {
		m_major = m_headerBytes[OFFSET_MAJOR];
		m_minor = m_headerBytes[OFFSET_MINOR];

		byte flg = m_headerBytes[5];
		m_flags[FLAG_UNSYNC] = ((flg & 0x80) != 0);
		m_flags[FLAG_EXTHEAD] = ((flg & 0x40) != 0);
		m_flags[FLAG_EXP] = ((flg & 0x20) != 0);
		m_flags[FLAG_FOOTER] = ((flg & 0x10) != 0);

		// The size is bytes 6 to 9 at seven bits each, the ID3v2 synchsafe form, so 00 00 02 01
		// gives 2*128+1 = 257.
		m_size = SynchsafeInteger.decode(m_headerBytes, 6, 4, 7);
	}
}
