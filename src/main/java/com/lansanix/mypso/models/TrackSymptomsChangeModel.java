/*
 * Wraps a map from symptom tags to tracking items so that it can travel in a Parcel, written and
 * read back as a single map value.
 */
package com.lansanix.mypso.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Carries the symptom-to-tracking-item map as one map value in the parcel.
 */
public class TrackSymptomsChangeModel implements Parcelable
{
    /**
     * Holds the caller's map object itself rather than a copy, so later changes to that map show
     * up here.
     */
    public final HashMap<SymptomTagModel,UserTrackingItemModel> mapItems;

    public TrackSymptomsChangeModel(HashMap<SymptomTagModel,UserTrackingItemModel> items)
    {
        mapItems = items;
    }

    public TrackSymptomsChangeModel(Parcel in)
    {
        // The keys are rebuilt through SymptomTagModel's CREATOR, which parses their JSON again.
        // One class loader is used to find the classes of both keys and values, and the cast is
        // unchecked.
        mapItems = (HashMap<SymptomTagModel, UserTrackingItemModel>) in.readHashMap(SymptomTagModel.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Keys and values are written as Parcelables.
        dest.writeMap(mapItems);
    }

    public static final Creator<TrackSymptomsChangeModel> CREATOR = new Creator<TrackSymptomsChangeModel>()
    {
        @Override
        public TrackSymptomsChangeModel createFromParcel(Parcel source)
        {
            return new TrackSymptomsChangeModel(source);
        }

        @Override
        public TrackSymptomsChangeModel[] newArray(int size)
        {
            return new TrackSymptomsChangeModel[size];
        }
    };
}
