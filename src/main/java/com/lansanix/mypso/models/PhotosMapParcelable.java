/*
 * Wraps a map from Integer keys to PhotoModel so that the whole map can travel in a Parcel.
 */
package com.lansanix.mypso.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class PhotosMapParcelable implements Parcelable {

	/**
	 * The whole map is written and read back as one map value, its photos as Parcelables.
	 */
	public HashMap<Integer,PhotoModel> mapItems;
	
	public PhotosMapParcelable(Parcel source){
		// PhotoModel's class loader lets the Parcelable values be rebuilt as PhotoModel; the cast
		// to the typed map is unchecked.
		mapItems = (HashMap<Integer,PhotoModel>) source.readHashMap(PhotoModel.class.getClassLoader());
	}
	
	public PhotosMapParcelable(HashMap<Integer,PhotoModel> mapItems){
		// Keeps the given map itself, so later changes to it show in this wrapper.
		this.mapItems =mapItems;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(mapItems);
	}

	public static final Parcelable.Creator<PhotosMapParcelable> CREATOR = new Parcelable.Creator<PhotosMapParcelable>() {
		public PhotosMapParcelable createFromParcel(Parcel source) {
			return new PhotosMapParcelable(source);
		}

		public PhotosMapParcelable[] newArray(int size) {
			return new PhotosMapParcelable[size];
		}
	};

	
}
