/*
 * Plain data holder for one video item: an int ID, a string link ID, a display name, extra text, a
 * play duration kept as text, an optional file path and image URL, and a reference to its owning
 * VideoGroupModel. Setters store values as given, with no checks.
 */
package com.altarel.IMP.model;

public class VideoChildrenModel {
	private int childID;
	private String childLinkID;
	private String childName;
	private String childExtText;
	private String childPlayDuration;
	
	/**
	 * Path and image URL stay null until set, so readers must treat null as not yet known.
	 */
	private String childPath = null;
	private String childImageUrl = null;
	private VideoGroupModel groupModel;

	public int getChildID() {
		return childID;
	}

	public void setChildID(int childID) {
		this.childID = childID;
	}

	public String getChildPath() {
		return childPath;
	}

	public void setChildPath(String path) {
		this.childPath = path;
	}
	
	public String getChildImageUrl() {
		return childImageUrl;
	}

	public void setChildImageUrl(String imageUrl) {
		this.childImageUrl = imageUrl;
	}

	public String getChildName() {
		return childName;
	}

	public void setChildName(String childName) {
		this.childName = childName;
	}
	
	public String getChildExtText() {
		return childExtText;
	}

	public void setChildExtText(String extname) {
		this.childExtText = extname;
	}

	public String getChildPlayDuration() {
		return childPlayDuration;
	}

	public void setChildPlayDuration(String duration) {
		this.childPlayDuration = duration;
	}
	
	public VideoGroupModel getGroupModel() {
		return groupModel;
	}

	public void setGroupModel(VideoGroupModel groupModel) {
		this.groupModel = groupModel;
	}
	
	public String getChildLinkID() {
		return childLinkID;
	}

	public void setChildLinkID(String childLinkID) {
		this.childLinkID = childLinkID;
	}
}
