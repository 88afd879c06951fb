/*
 * Photo entry holding a file source, creation time, formatted date, header name with a numeric
 * header id, element key, an updated flag and an attached media tag. Six of these fields are
 * written to a Parcel and read back in one fixed order. The updated flag and the media tag are not
 * written, so an instance read from a parcel has updated false and no media tag.
 */
package com.lansanix.mypso.models;

import android.os.Parcel;
import android.os.Parcelable;

import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;

public class PhotoModel implements Parcelable {
	private int headerId;
	private long createdTimeStamp;
	private String fileSource;
	private String formattedDate;
	private String headerName; 
	private String elementKey;
	private boolean updated = false;
	
	private MediaItemTagModel mediaItemTagModel;
	
	public PhotoModel() {
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes (an int, a long, then four strings);
	 * reordering either side swaps values.
	 */
	public PhotoModel(Parcel source){
		headerId = source.readInt();
		createdTimeStamp = source.readLong();
		fileSource = source.readString();
		formattedDate = source.readString();
		headerName = source.readString();
		elementKey = source.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(headerId);
		dest.writeLong(createdTimeStamp);
		dest.writeString(fileSource);
		dest.writeString(formattedDate);
		dest.writeString(headerName);
		dest.writeString(elementKey);
	}
	
	public static final Parcelable.Creator<PhotoModel> CREATOR = new Parcelable.Creator<PhotoModel>() {
		public PhotoModel createFromParcel(Parcel source) {
			return new PhotoModel(source);
		}
		
		public PhotoModel[] newArray(int size) {
			return new PhotoModel[size];
		}
	};	

	public void setCreatedTimeStamp(long createdTimeStamp) {
		this.createdTimeStamp = createdTimeStamp;
	}

	public void setFileSource(String fileSource) {
		this.fileSource = fileSource;
	}

	public void setFormattedDate(String formattedDate) {
		this.formattedDate = formattedDate;
	}

	/**
	 * The header id is the name's hashCode, so "a" gives 97 and equal names share an id; a null
	 * name throws NullPointerException.
	 */
	public void setHeaderName(String headerName) {
		this.headerName = headerName;
		this.headerId = headerName.hashCode();
	}
	
	public void setElementKey(String elementKey){
		this.elementKey = elementKey;
	}

	public int getHeaderId() {
		return headerId;
	}

	public long getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	public String getFileSource() {
		return fileSource;
	}

	public String getFormattedDate() {
		return formattedDate;
	}

	public String getHeaderName() {
		return headerName;
	}
	
	public String getElementKey(){
		return elementKey;
	}

	public MediaItemTagModel getMediaItemTagModel() {
		return mediaItemTagModel;
	}

	public void setMediaItemTagModel(MediaItemTagModel mediaItemTagModel) {
		this.mediaItemTagModel = mediaItemTagModel;
	}
	
	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}
}
