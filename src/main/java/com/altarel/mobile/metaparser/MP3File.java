/*
 * Opens an MP3 file read-only, and parse looks for tags in a fixed order: an ID3v2 header at
 * offset 0, an ID3v2 footer just before a 128-byte ID3v1 block, an ID3v1 tag, then a footer in the
 * last ten bytes. parse leaves at most one of m_id3v1Tag and m_id3v2Tag set. The tag getters read
 * from whichever one exists and otherwise fall back to an empty string, -1 or null, as they also
 * do before parse.
 */
package com.altarel.mobile.metaparser;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class MP3File extends RandomAccessFile implements MetaDataProvider {
	private final static int V1_TAG_LENGTH = 128;
	private final static int V1_TAG_MARKER_LENGTH = 3;
	/**
	 * The offsets here are relative to the 125 bytes that follow the TAG marker.
	 */
	private final static int TITLE_INDEX = 0;
	private final static int TITLE_LENGTH = 30;

	private final static int ARTIST_INDEX = TITLE_INDEX + TITLE_LENGTH;
	private final static int ARTIST_LENGTH = 30;
	private final static int ALBUM_INDEX = ARTIST_INDEX + ARTIST_LENGTH;
	private final static int ALBUM_LENGTH = 30;
	private final static int YEAR_INDEX = ALBUM_INDEX + ALBUM_LENGTH;
	private final static int YEAR_LENGTH = 4;

	private final static int COMMENT_INDEX = YEAR_INDEX + YEAR_LENGTH;

	private final static int COMMENT_LENGTH = 28;

	/**
	 * 123 = 94 + 28 + 1 skips byte 122, which is zero in ID3v1.1 tags; genre follows at 124, the
	 * last data byte.
	 */
	private final static int TRACKNO_INDEX = COMMENT_INDEX + COMMENT_LENGTH
			+ 1;
	private static final int GENRE_INDEX = TRACKNO_INDEX + 1;
	private static final int ID3V2_HEADER_LENGTH = 10;

	private ID3v1Tag m_id3v1Tag = null;
	private ID3v2Tag m_id3v2Tag = null;

	private byte[] m_idv2header = null;
	private boolean m_imageOnly;

	public MP3File(final String file, boolean imageOnly) throws IOException {
		super(file, "r");
		m_imageOnly = imageOnly;
	}

	private void parseFileForTags() throws IOException {
		m_idv2header = null;
		// Too short to hold one ten-byte block; the IOException makes parse close the file.
		if (this.length() < ID3V2_HEADER_LENGTH) {
			throw new IOException("file too short");
		}

		m_idv2header = new byte[ID3V2_HEADER_LENGTH];
		seek(0);

		// is there a header
		if (readID3v2Header(false)) {
			readID3v2Tag(ID3V2_HEADER_LENGTH);
		}
		else {
			boolean foundV2Footer = false;
			// 138 bytes is the smallest file that fits a footer in front of an ID3v1 block.
			if ((this.length() >= V1_TAG_LENGTH
					+ ID3V2_HEADER_LENGTH)) {
				seek(length() - V1_TAG_LENGTH
						- ID3V2_HEADER_LENGTH);
				if (readID3v2Header(true)) { // check for footer
					foundV2Footer = true;
				}
			}

			if (foundV2Footer) {
				// The footer follows the tag body, so length 10000 and size 500 put the body at
				// 10000 - 10 - 128 - 500 = 9362.
				long tagStartIndexWithoutHeader = length()
						- ID3V2_HEADER_LENGTH - V1_TAG_LENGTH
						- SynchsafeInteger.decode(m_idv2header, 6, 4, 7);
				readID3v2Tag(tagStartIndexWithoutHeader);
			}
			else if (!findID3v1Tag()) {
				// Reached only when no ID3v1 tag was read. In image-only mode, findID3v1Tag
				// answers true without reading for any file of 128 bytes or more, so this check is
				// skipped.
				seek(length() - ID3V2_HEADER_LENGTH); // last ten bytes
				if (readID3v2Header(true)) {
					long tagStartIndexWithoutHeader = length()
							- ID3V2_HEADER_LENGTH
							- SynchsafeInteger.decode(m_idv2header, 6, 4, 7);
					readID3v2Tag(tagStartIndexWithoutHeader);
				}
			}
		}
	}

	private boolean readID3v2Header(boolean footer) throws IOException {
		// Each call reads ten bytes from the current position and overwrites m_idv2header, so
		// readID3v2Tag gets the bytes of the last block checked.
		this.read(m_idv2header);
		// dir flips the marker check: a header must read ID3 and a footer 3DI. The version must be
		// 0 to 4, and each size byte must be below 0x80, as synchsafe bytes are.
		int dir = footer ? -1 : 1;
		if (m_idv2header[1 - dir] == 'I' && m_idv2header[1] == 'D'
				&& m_idv2header[dir + 1] == '3' && m_idv2header[3] >= 0
				&& m_idv2header[3] <= 4 && m_idv2header[4] != (byte) 0xff
				&& m_idv2header[6] >= 0 && m_idv2header[7] >= 0
				&& m_idv2header[8] >= 0 && m_idv2header[9] >= 0) {
			return true;
		}
		return false;
	}

	/***
	 * Tries to process a file that ends with ID3v1 tag
	 * 
	 * @return true on success, false otherwise
	 * @throws IOException
	 */
	protected boolean findID3v1Tag() throws IOException {
		if (length() < V1_TAG_LENGTH) {
			return false;
		}
		else if (m_imageOnly) { return true; }
		// seek to the start of the ID3v1 tag
		seek(this.length() - V1_TAG_LENGTH);
		byte[] buffer = new byte[V1_TAG_MARKER_LENGTH];
		read(buffer);

		// Without the TAG marker no v1 tag is stored, and returning false lets the caller try a
		// trailing footer.
		if (buffer[0] == 'T' && buffer[1] == 'A' && buffer[2] == 'G') {
			byte[] data = new byte[V1_TAG_LENGTH - V1_TAG_MARKER_LENGTH];
			read(data);
			String artist = null;
			String title = null;
			String year = null;
			String comment = null;
			String album = null;
			byte genre = 0;
			int track = -1;

			ID3v1Tag id3tag = new ID3v1Tag();

			title = readString(data, TITLE_INDEX, TITLE_LENGTH);

			artist = readString(data, ARTIST_INDEX, ARTIST_LENGTH);
			album = readString(data, ALBUM_INDEX, ALBUM_LENGTH);
			year = readString(data, YEAR_INDEX, YEAR_LENGTH);

			comment = readString(data, COMMENT_INDEX, COMMENT_LENGTH);

			// for version 1.1 the 29th byte of the comment field is zero
			// and the 30th byte contains the track number
			if (data[COMMENT_INDEX + COMMENT_LENGTH] == 0) {
				// Byte 123 is taken as the track only when byte 122 is zero; track 0 means none
				// and becomes -1.
				track = data[TRACKNO_INDEX];
				if (track == 0) {
					track = -1;
				}
			}
			genre = data[GENRE_INDEX];

			id3tag.setTitle(title);
			id3tag.setArtist(artist);
			id3tag.setAlbum(album);
			id3tag.setYear(year);
			id3tag.setComment(comment);
			id3tag.setTrack(track);
			id3tag.setGenre(genre);
			m_id3v1Tag = id3tag;
			return true;
		}
		return false;
	}

	/**
	 * Copies bytes up to the first zero or the field end, each as its Latin-1 character, so 0xE9
	 * becomes é; padding spaces are kept.
	 */
	public String readString(byte[] data, int index, int length) {
		byte value = 0;
		StringBuffer sb = new StringBuffer(length);
		for (int i = index; i < index + length; i++) {
			value = data[i];
			if (value == 0) {
				break;
			}
			sb.append((char) (value & 0xff));
		}
		return sb.toString();
	}

	private void readID3v2Tag(final long tagStartIndexWithoutHeader)
			throws IOException {
		// Only the first call builds the tag, so a later call keeps the first result.
		if (m_id3v2Tag == null) {
			Header header = new Header();
			header.setHeaderBytes(m_idv2header);

			m_id3v2Tag = new ID3v2Tag(this, tagStartIndexWithoutHeader, header,m_imageOnly);
		}
	}

	public String getVersionInfo() {
		// Reports ID3V2 whenever no v1 tag was read, including when no tag was found at all.
		return hasId3V1Tag() ? "ID3V1" : "ID3V2";
	}

	public boolean hasId3V1Tag() {
		return (m_id3v1Tag != null);
	}

	public boolean hasId3V2Tag() {
		return (m_id3v2Tag != null);
	}

	private boolean checkId3V2Text() {
		return (m_id3v2Tag != null);
	}

	// -------------------------------------------------------------------------
	// / IMetaDataProvider Implementations
	// -------------------------------------------------------------------------

	public String getAlbum() {
		return (checkId3V2Text()) ? m_id3v2Tag.getAlbum() : ((m_id3v1Tag != null) ? m_id3v1Tag
				.getAlbum()
				: "");
	}

	public String getTitle() {
		return (checkId3V2Text()) ? m_id3v2Tag.getTitle() : ((m_id3v1Tag != null) ? m_id3v1Tag
				.getTitle()
				: "");
	}

	public String getArtist() {
		return (checkId3V2Text()) ? m_id3v2Tag.getArtist() : ((m_id3v1Tag != null) ? m_id3v1Tag
				.getArtist()
				: "");
	}

	public String getYear() {
		return (checkId3V2Text()) ? m_id3v2Tag.getYear() : ((m_id3v1Tag != null) ? m_id3v1Tag
				.getYear()
				: "");
	}

	public byte[] getImageData() {
		return m_id3v2Tag != null ? m_id3v2Tag.getImageData() : null;
	}

	public String getGenre() {
		return (checkId3V2Text()) ? m_id3v2Tag.getGenre() : ((m_id3v1Tag != null) ? m_id3v1Tag
				.getGenre()
				: "");
	}

	public int getTrackNumber() {
		// A v2 track string that is not a plain integer, such as 7/12, gives -1; the v1 track is
		// already an int.
		String trackNumber = "-1";
		if (checkId3V2Text()) {
			trackNumber = m_id3v2Tag.getTrackNumber();
		}
		else if (m_id3v1Tag != null) { return (m_id3v1Tag.getTrack()); }
		int number = -1;
		try {
			number = Integer.parseInt(trackNumber);
		}
		catch (NumberFormatException e) {
		}
		return number;
	}

	public long getSize() {
		long len = -1;

		try {
			// Returns the file length, or -1 if the length cannot be read.
			len = this.length();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return len;
	}

	// Not Available
	public int getAlbumId() {
		return -1;
	}

	// Not Available
	public int getArtistId() {
		return -1;
	}

	public int getDuration() {
		// Duration comes only from an ID3v2 tag.
		return checkId3V2Text() ? m_id3v2Tag.getDuration() : -1;
	}

	// Not Available
	public int getTrackId() {
		return -1;
	}

	// Not Available
	public int getType() {
		return 0;
	}

	// end -------------------------------------------------------------------
	// / IMetaDataProvider Implementations

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.altarel.mobile.metaparser.MetaDataProvider#parse()
	 */
	@Override
	public void parse() throws IOException {
		// On an IOException the file is closed before the exception is rethrown, so the object
		// cannot be read from afterwards.
		try {
			parseFileForTags();
		}
		catch (IOException ex) {
			close();
			throw (ex);
		}
	}
}
