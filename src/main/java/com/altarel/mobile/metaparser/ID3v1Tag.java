package com.altarel.mobile.metaparser;

/**
 * The fields of an ID3v1 / ID3v1.1 tag (the 128-byte "TAG" trailer), filled by MP3File.
 */
public final class ID3v1Tag
{
	private String m_title = "";
	private String m_artist = "";
	private String m_album = "";
	private String m_year = "";
	private String m_comment = "";
	private int m_track = -1;
	private byte m_genre = (byte) 0xff;

	public void setTitle(final String title) {
		m_title = title;
	}

	public String getTitle() {
		return m_title;
	}

	public void setArtist(final String artist) {
		m_artist = artist;
	}

	public String getArtist() {
		return m_artist;
	}

	public void setAlbum(final String album) {
		m_album = album;
	}

	public String getAlbum() {
		return m_album;
	}

	public void setYear(final String year) {
		m_year = year;
	}

	public String getYear() {
		return m_year;
	}

	public void setComment(final String comment) {
		m_comment = comment;
	}

	/**
	 * @param track the track number (ID3v1.1), or -1 if the tag has none
	 */
	public void setTrack(final int track) {
		m_track = track;
	}

	public int getTrack() {
		return m_track;
	}

	public void setGenre(final byte genre) {
		m_genre = genre;
	}

	/**
	 * @return the name of the genre number, "" for 255 (no genre) or an unknown number
	 */
	public String getGenre() {
		return GenreList.getGenre(m_genre & 0xff);
	}
}
