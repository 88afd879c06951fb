/*
 * Symptom tag that reads a statistics element key and an object of localized names from its
 * inherited JSON string, then answers names per locale. The Parcel constructor runs parseJsonData
 * after the superclass has restored the JSON, and getName(locale) falls back to the plain name
 * whenever those localized names are missing. It also carries a history map and two points that
 * this class keeps only in memory.
 */
package com.lansanix.mypso.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import dk.alririo.platforms.bmp.providers.models.TagModel;

import java.util.HashMap;

public class SymptomTagModel extends TagModel implements IBmpModelLocalization
{
    private static final String mStatisticsElementKey = "statisticsElementKey";
    private static final String mLocalizedNameKey = "localizedName";

    private String statisticsElementKey;
    private JsonObject localizedNameJson;

    /**
     * Neither in the JSON nor read by the Parcel constructor, so an object rebuilt from a parcel
     * starts with an empty map.
     */
    public final HashMap<Integer,Float> historyItemsMap = new HashMap<Integer,Float>();

    /**
     * Both points start at (-1.0, -1.0), and like the map they are not restored from a parcel.
     */
    public final Point previousItem = new Point(-1.0,-1.0);
    public final Point nextItem = new Point(-1.0,-1.0);

    public SymptomTagModel() {
        super();
    }

    public SymptomTagModel(Parcel in) {
        super(in);
        parseJsonData();
    }

    public SymptomTagModel(SymptomTagsBuilder builder)
    {
        super(builder);
    }

    public static final Parcelable.Creator<SymptomTagModel> CREATOR = new Parcelable.Creator<SymptomTagModel>()
    {
        public SymptomTagModel[] newArray(int size)
        {
            return new SymptomTagModel[size];
        }

        public SymptomTagModel createFromParcel(Parcel source)
        {
            return new SymptomTagModel(source);
        }
    };

    /**
     * Sets a field only when its key is present, so without a localizedName key localizedNameJson
     * stays as it was and getName(locale) uses the plain name.
     */
    public void parseJsonData()
    {
        String jsonData = getJsonData();
        if (jsonData != null && !TextUtils.isEmpty(jsonData)) {
            JsonParser parser = new JsonParser();
            try {
                JsonObject obj = parser.parse(jsonData).getAsJsonObject();
                if(obj.has(mStatisticsElementKey)){
                    statisticsElementKey = obj.getAsJsonPrimitive(mStatisticsElementKey).getAsString();
                }
                if(obj.has(mLocalizedNameKey)){
                    localizedNameJson = obj.getAsJsonObject(mLocalizedNameKey);
                }
            }  catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    public String getStatisticsElementKey(){return statisticsElementKey;}

    @Override
    public String getName(String locale) {
        String localizedName = getName();
        if (localizedNameJson != null && localizedNameJson.has(locale)) {
            try {
                localizedName = localizedNameJson.getAsJsonPrimitive(locale).getAsString();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return localizedName;
    }

    public static final class SymptomTagsBuilder extends TagsBuilder
    {
        private static SymptomTagsBuilder instance;

        /**
         * Creates the builder on the first call, then returns that same object to every caller.
         */
        public static SymptomTagsBuilder getInstance()
        {
            if(instance == null){
                instance = new SymptomTagsBuilder();
            }
            return instance;
        }

        @Override
        public SymptomTagModel build()
        {
            return new SymptomTagModel(this);
        }
    }
}
