/*
 * Parses a picture frame body while counting every byte it consumes: an encoding byte, then a
 * zero-terminated MIME type (2.3 and later) or a three-byte format (2.2), a picture type byte and
 * a description. The rest of the frame is the image. A size of zero or less leaves m_image null.
 */
package com.altarel.mobile.metaparser;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ID3v2ImageFrame extends ID3v2Frame {
	private byte[] m_image;

	public ID3v2ImageFrame(final RandomAccessFile mp3, final long startpos,
			final long maxPos, final byte[] ident, final byte major)
			throws IOException {
		super(mp3, startpos, maxPos, ident, major);
	}

	protected final void readContent(final int size) throws IOException {
		int count = 0;

		if (size > 0) {
			byte[] temp = new byte[1];
			count += readCount(temp);
			byte encoding = temp[0];
			boolean mimend = false;
			if (m_major > 2) {
				while (!mimend && count < size) {
					int n = m_mp3.read(temp);
					if (n < 0) {
						break;
					}
					count += n;
					if (temp[0] == 0) {
						mimend = true;
					}
				}
			}
			// ID3v2.2 image format unused
			else if (m_major == 2) {
				byte[] imageformat = new byte[3];
				count += readCount(imageformat);
			}

			count += readCount(temp);
			mimend = false;
			// UTF-16 encodings end the description with two zero bytes, so it is scanned in
			// two-byte units; other encodings stop at one zero byte.
			if (encoding == ID3v2TextFrame.ENCODING_UTF16_BOM || encoding == ID3v2TextFrame.ENCODING_UTF16_BE) {
				temp = new byte[2];
			}

			while (!mimend && count < size) {
				for (int i = 0; i < temp.length; i++) {
					int n = m_mp3.read(temp);
					if (n < 0) {
						mimend = true;
						break;
					}
					count += n;
					if (temp[0] == 0 && temp[temp.length - 1] == 0) {
						mimend = true;
						break;
					}
				}
			}

			// For example, size 100 after 1 encoding, 10 MIME, 1 type and 1 terminator byte leaves
			// 87 image bytes; max stops the length going negative.
			m_image = new byte[Math.max(size - count, 0)];
			m_mp3.read(m_image);
		}
	}

	/**
	 * End of file counts as zero bytes, so count never drops.
	 */
	private int readCount(final byte[] buffer) throws IOException {
		int n = m_mp3.read(buffer);
		return (n < 0) ? 0 : n;
	}

	public final byte[] getData() {
		return m_image;
	}
}
