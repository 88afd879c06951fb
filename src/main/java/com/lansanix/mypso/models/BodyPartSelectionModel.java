/*
 * Describes one selectable body part: its name, a center point on the male figure and one on the
 * female figure, the element key of its photo album tag and the tag itself once set, and the
 * screen and event names used for tracking.
 */
package com.lansanix.mypso.models;

import dk.alririo.platforms.bmp.providers.models.TagModel;

public class BodyPartSelectionModel {
	private String name;
	private TagModel photoAlbumTag;
	private String photoAlbumTagElementKey;
	
	private String trackingScreenName;
	private String trackingEventLabel;
	
	/**
	 * Both centers are final and come only from the constructor; the constructor does not set the
	 * photo album tag, so it stays null until setPhotoAlbumTag.
	 */
	private final Point centerMale;
	private final Point centerFemale;
	
	
	public BodyPartSelectionModel(String name, Point centerMale, Point centerFemale, String photoAlbumTagElementKey, String trackingScreenName, String trackingEventLabel) {
		this.name = name;
		
		this.centerMale = centerMale;
		this.centerFemale = centerFemale;
		
		this.photoAlbumTagElementKey = photoAlbumTagElementKey;
		
		this.trackingScreenName = trackingScreenName;
		this.trackingEventLabel = trackingEventLabel;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public Point getCenterMale() {
		return centerMale;
	}

	public Point getCenterFemale() {
		return centerFemale;
	}
	
	public String getPhotoAlbumTagElementKey() {
		return photoAlbumTagElementKey;
	}

	public void setPhotoAlbumTagElementKey(String photoAlbumTagElementKey) {
		this.photoAlbumTagElementKey = photoAlbumTagElementKey;
	}
	
	public TagModel getPhotoAlbumTag() {
		return photoAlbumTag;
	}

	public void setPhotoAlbumTag(TagModel photoAlbumTag) {
		this.photoAlbumTag = photoAlbumTag;
	}

	public String getTrackingScreenName() {
		return trackingScreenName;
	}

	public String getTrackingEventLabel() {
		return trackingEventLabel;
	}
}
