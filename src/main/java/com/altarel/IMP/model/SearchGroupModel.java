/*
 * Holds one group row of a search result list: its title, count, album, image and video links,
 * status text, a set of source and kind flags, a pair of database cursors, and the
 * SearchChildrenModel entries listed beneath it. All state is plain fields read and written
 * through getters and setters. The class does no validation, loading or cursor handling of its
 * own, so callers decide which flags and type codes belong together.
 */
package com.altarel.IMP.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class SearchGroupModel {
	
	//loading flag
	public static int NONE_LOADING = 0;
	public static int LOADING = 1;
	public static int END_LOADING = 2;
	
	//model type
	public static int TYPE_SONG = 1;
	public static int TYPE_ARTIST = 2;
	public static int TYPE_ALBUM = 3;
	public static int TYPE_VIDEO = 4;
	public static int TYPE_STATION = 5;
	
	private int id;
	private int count;
	/**
	 * Set freely by callers; no check here limits it to the TYPE_ codes above.
	 */
	private int childType;
	private String title;
	private String album;
	private String separator;
	private String imageUrl;
	private String videoUrl;
	private String status;
	private boolean isArtist;
	private boolean isVideo;
	private boolean isMusic;
	private boolean isYoutube;
	private boolean isMobiTv;
	private boolean isSlacker;
	private boolean isAmazon;
	private boolean isBlockbuster;
	private boolean isMore;
	/**
	 * Kept apart from the separator text; setSeparator is overloaded, so a boolean argument sets
	 * this flag and a String argument sets the text.
	 */
	private boolean isSeparator;
	private boolean isLoading;
	private boolean isSlackerArtist;

	private boolean isSlackerSongs;
	
	public boolean isSlackerSongs() {
		return isSlackerSongs;
	}

	public void setSlackerSongs(boolean isSlackerSongs) {
		this.isSlackerSongs = isSlackerSongs;
	}

	public int getChildType() {
		return childType;
	}

	public void setChildType(int childType) {
		this.childType = childType;
	}

	public Cursor getGroupCursor() {
		return groupCursor;
	}

	public void setGroupCursor(Cursor groupCursor) {
		this.groupCursor = groupCursor;
	}

	public Cursor getChildCursor() {
		return childCursor;
	}

	public void setChildCursor(Cursor childCursor) {
		this.childCursor = childCursor;
	}

	/**
	 * Held only as references: this class never moves, reads or closes either cursor, so whoever
	 * sets one stays responsible for closing it.
	 */
	private Cursor groupCursor;
	private Cursor childCursor;
	
	/**
	 * Starts as an empty list, so getChildren returns null only after setChildren(null); callers
	 * adding to the returned list change this group directly.
	 */
	private List<SearchChildrenModel> children = new ArrayList<SearchChildrenModel>(); 
	
	public boolean isSlackerArtist() {
		return isSlackerArtist;
	}

	public void setSlackerArtist(boolean isSlackerArtist) {
		this.isSlackerArtist = isSlackerArtist;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isSeparator() {
		return isSeparator;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public boolean isArtist() {
		return isArtist;
	}

	public void setArtist(boolean isArtist) {
		this.isArtist = isArtist;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public void setSeparator(boolean isSeparator) {
		this.isSeparator = isSeparator;
	}

	public boolean isMobiTv() {
		return isMobiTv;
	}

	public void setMobiTv(boolean isMobiTv) {
		this.isMobiTv = isMobiTv;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	public boolean isMusic() {
		return isMusic;
	}

	public void setMusic(boolean isMusic) {
		this.isMusic = isMusic;
	}

	public boolean isYoutube() {
		return isYoutube;
	}

	public void setYoutube(boolean isYoutube) {
		this.isYoutube = isYoutube;
	}
	
	public boolean isSlacker() {
		return isSlacker;
	}

	public void setSlacker(boolean isSlacker) {
		this.isSlacker = isSlacker;
	}
	
	public boolean isAmazon() {
		return isAmazon;
	}

	public void setAmazon(boolean isAmazon) {
		this.isAmazon = isAmazon;
	}

	public boolean isBlockbuster() {
		return isBlockbuster;
	}

	public void setBlockbuster(boolean isBlockbuster) {
		this.isBlockbuster = isBlockbuster;
	}

	public boolean isMore() {
		return isMore;
	}

	public void setMore(boolean isMore) {
		this.isMore = isMore;
	}

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getAlbum() {
		return album;
	}
	
	/**
	 * The only setter for album; its getter is getAlbum.
	 */
	public void setAblum(String album) {
		this.album = album;
	}
	
	public List<SearchChildrenModel> getChildren() {
		return children;
	}

	/**
	 * Replaces the reference rather than copying entries, so later changes to the passed list show
	 * up in this group.
	 */
	public void setChildren(List<SearchChildrenModel> children) {
		this.children = children;
	}

	public String getTitle() {
		return title;
	}
    
	public void setTitle(String title) {
		this.title = title;
	}

	public int getCount() {
		return count;
	}
	
	public void setCount(int count) {
		this.count = count;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	
}
