/*
 * Carries trigger tracking changes through a Parcel: a map of added trigger tags to their tracking
 * items, and a list of deleted tracking items. writeToParcel writes the map and then the list, and
 * the Parcel constructor reads them back in that same order, so both sides must always change
 * together.
 */
package com.lansanix.mypso.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackTriggersChangeModel implements Parcelable
{
    public HashMap<TriggerTagTopTagModel,UserTrackingItemModel> addedItems;
    /**
     * Public and not final, so callers may replace either collection after construction.
     */
    public ArrayList<UserTrackingItemModel> deletedItems;

    public TrackTriggersChangeModel(HashMap<TriggerTagTopTagModel,UserTrackingItemModel> mapItems, ArrayList<UserTrackingItemModel> deletedItems){
        addedItems = mapItems;
        this.deletedItems = deletedItems;
    }

    public TrackTriggersChangeModel(Parcel source)
    {
        // Reads the map before the list to mirror writeToParcel; changing the order on only one
        // side would misread the parcel.
        addedItems = (HashMap<TriggerTagTopTagModel, UserTrackingItemModel>) source.readHashMap(TriggerTagTopTagModel.class.getClassLoader());
        deletedItems = (ArrayList<UserTrackingItemModel>) source.readArrayList(UserTrackingItemModel.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeMap(addedItems);
        // The keys and values of both collections are written as Parcelables.
        dest.writeList(deletedItems);
    }

    public static final Creator<TrackTriggersChangeModel> CREATOR = new Creator<TrackTriggersChangeModel>()
    {
        @Override
        public TrackTriggersChangeModel createFromParcel(Parcel source)
        {
            return new TrackTriggersChangeModel(source);
        }

        @Override
        public TrackTriggersChangeModel[] newArray(int size)
        {
            return new TrackTriggersChangeModel[size];
        }
    };

}
