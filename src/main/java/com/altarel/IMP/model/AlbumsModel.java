package com.altarel.IMP.model;

/**
 * An album row as AudioStore.queryAlbum reads it from the MediaStore albums table.
 */
public class AlbumsModel {
	private int id;
	private String album 		= null;
	private String albumArt 	= null;
	private String albumArtist 	= null;

	public void setId(int id) {
		this.id = id;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setAlbumArt(String albumArt) {
		this.albumArt = albumArt;
	}

	public void setAlbumArtist(String albumArtist) {
		this.albumArtist = albumArtist;
	}
}
