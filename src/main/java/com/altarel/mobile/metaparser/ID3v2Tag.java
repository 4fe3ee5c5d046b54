package com.altarel.mobile.metaparser;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the frames of an ID3v2.2 / 2.3 / 2.4 tag that MP3File asks for: title, artist, album,
 * year, genre, track number, length and the first attached picture.
 */
public final class ID3v2Tag
{
	private static final int FLAG_EXTHEAD = 0x40;

	private String m_title = "";
	private String m_artist = "";
	private String m_album = "";
	private String m_year = "";
	private String m_genre = "";
	private String m_track = "";
	private int m_duration = -1;
	private byte[] m_image = null;

	/**
	 * Reads the tag.
	 * 
	 * @param mp3 the file
	 * @param start position of the first byte after the 10-byte tag header
	 * @param header the tag header
	 * @param imageOnly true if only the attached picture is wanted
	 * @throws IOException if the file can't be read
	 */
	public ID3v2Tag(final RandomAccessFile mp3, final long start, final Header header,
			final boolean imageOnly) throws IOException {
		final byte major = header.getMajorVersion();
		final int idLength = (major == 2) ? 3 : 4;
		final int frameHeaderLength = (major == 2) ? 6 : 10;
		final long maxPos = Math.min(start + header.getSize(), mp3.length());
		long pos = start + extendedHeaderLength(mp3, start, major);
		byte[] id = new byte[idLength];

		while (pos + frameHeaderLength <= maxPos) {
			mp3.seek(pos);
			mp3.readFully(id);
			if (!isFrameId(id)) {
				break; // padding
			}
			String name = Util.latin1Decode(id);
			if (name.equals("APIC") || name.equals("PIC")) {
				ID3v2ImageFrame frame = new ID3v2ImageFrame(mp3, pos + idLength, maxPos, id, major);
				if (m_image == null) {
					m_image = frame.getData();
				}
				if (imageOnly && m_image != null) {
					break;
				}
			}
			else if (!imageOnly && name.charAt(0) == 'T') {
				ID3v2TextFrame frame = new ID3v2TextFrame(mp3, pos + idLength, maxPos, id, major);
				setText(name, frame.getContentAsString());
			}
			else {
				new UnusedID3v2Frame(mp3, pos + idLength, maxPos, id, major);
			}
			long next = mp3.getFilePointer();
			if (next <= pos) {
				break;
			}
			pos = next;
		}
	}

	/**
	 * @return the number of bytes of the extended header at start, 0 if the tag has none
	 */
	private static long extendedHeaderLength(final RandomAccessFile mp3, final long start,
			final byte major) throws IOException {
		if (major < 3 || start < 5) {
			return 0;
		}
		// the flags byte of the 10-byte header in front of the frames
		mp3.seek(start - 5);
		if ((mp3.read() & FLAG_EXTHEAD) == 0) {
			return 0;
		}
		byte[] size = new byte[4];
		mp3.seek(start);
		mp3.readFully(size);
		// v2.3 counts the bytes after the size field, v2.4 (synchsafe) the whole header
		return (major == 3) ? 4 + SynchsafeInteger.decode(size, 0, 4, 8)
				: SynchsafeInteger.decode(size, 0, 4, 7);
	}

	private static boolean isFrameId(final byte[] id) {
		for (int i = 0; i < id.length; i++) {
			if (!((id[i] >= 'A' && id[i] <= 'Z') || (id[i] >= '0' && id[i] <= '9'))) {
				return false;
			}
		}
		return true;
	}

	private void setText(final String name, final String value) {
		if (name.equals("TIT2") || name.equals("TT2")) {
			m_title = value;
		}
		else if (name.equals("TPE1") || name.equals("TP1")) {
			m_artist = value;
		}
		else if (name.equals("TALB") || name.equals("TAL")) {
			m_album = value;
		}
		else if (name.equals("TYER") || name.equals("TYE")) {
			m_year = value;
		}
		else if (name.equals("TDRC")) {
			// a timestamp, yyyy-MM-dd...
			m_year = value.length() > 4 ? value.substring(0, 4) : value;
		}
		else if (name.equals("TCON") || name.equals("TCO")) {
			m_genre = genreName(value);
		}
		else if (name.equals("TRCK") || name.equals("TRK")) {
			// "3/12" is track 3 of 12
			int slash = value.indexOf('/');
			m_track = (slash >= 0 ? value.substring(0, slash) : value).trim();
		}
		else if (name.equals("TLEN") || name.equals("TLE")) {
			m_duration = Util.getAsInt(value.trim(), -1);
		}
	}

	/**
	 * Turns the numeric genres "(17)", "17" into their names; "(17)Rock" gives "Rock". Other text
	 * is kept.
	 */
	private static String genreName(final String genre) {
		String s = genre.trim();
		if (s.startsWith("(")) {
			int close = s.indexOf(')');
			if (close > 1 && close < s.length() - 1) {
				return s.substring(close + 1);
			}
			if (close > 1) {
				s = s.substring(1, close);
			}
		}
		try {
			return GenreList.getGenre(Integer.parseInt(s));
		}
		catch (NumberFormatException e) {
			return genre;
		}
	}

	public String getTitle() {
		return m_title;
	}

	public String getArtist() {
		return m_artist;
	}

	public String getAlbum() {
		return m_album;
	}

	public String getYear() {
		return m_year;
	}

	public String getGenre() {
		return m_genre;
	}

	/**
	 * @return the track number as written in the tag, without a "/count" part
	 */
	public String getTrackNumber() {
		return m_track;
	}

	/**
	 * @return the length in milliseconds from TLEN, or -1
	 */
	public int getDuration() {
		return m_duration;
	}

	/**
	 * @return the bytes of the first attached picture, or null
	 */
	public byte[] getImageData() {
		return m_image;
	}
}
