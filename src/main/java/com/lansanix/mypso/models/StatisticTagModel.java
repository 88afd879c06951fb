/*
 * Holds two figures for all users, an average and a percentage, which it reads out of the JSON
 * string that it gets and sets through the inherited getJsonData and setJsonData. This class calls
 * parseJsonData only from its Parcel constructor, after the superclass has restored that string;
 * objects made by the builder or the no-argument constructor get the figures only once a caller
 * runs parseJsonData. The two setJsonProperty overloads write a value back into the same JSON
 * string but leave the cached Float fields untouched until parseJsonData runs again.
 */
package com.lansanix.mypso.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import dk.alririo.platforms.bmp.providers.models.TagModel;

public class StatisticTagModel extends TagModel
{
    private static final String mStatisticsAverageAllUsersKey = "statisticsAverageAllUsers";
    private static final String mStatisticsPercentageAllUsersKey = "statisticsPercentageAllUsers";
    /**
     * Null until parseJsonData finds its key in the JSON; for example
     * {"statisticsPercentageAllUsers":42.5} makes the getter return 42.5.
     */
    private Float statisticsPercentageAllUsers;
    private Float statisticsAverageAllUsers;

    public StatisticTagModel()
    {
        super();
    }

    public StatisticTagModel(StatisticTagsBuilder builder)
    {
        super(builder);
    }

    public StatisticTagModel(Parcel in)
    {
        super(in);
        // Must follow super(in) so the JSON string is already in place; this class writes neither
        // Float to the parcel itself, so re-parsing is how they come back.
        parseJsonData();
    }

    public static final Parcelable.Creator<StatisticTagModel> CREATOR = new Parcelable.Creator<StatisticTagModel>()
    {
        public StatisticTagModel[] newArray(int size)
        {
            return new StatisticTagModel[size];
        }

        public StatisticTagModel createFromParcel(Parcel source)
        {
            return new StatisticTagModel(source);
        }
    };

    public void parseJsonData()
    {
        String jsonData = getJsonData();
        // Skips all work when there is no JSON, and a key that is absent leaves its field at its
        // current value. Only a JsonSyntaxException from parsing is caught and printed.
        if (jsonData != null && !TextUtils.isEmpty(jsonData)) {
            JsonParser parser = new JsonParser();
            try {
                JsonObject obj = parser.parse(jsonData).getAsJsonObject();
                if(obj.has(mStatisticsAverageAllUsersKey)){
                    statisticsAverageAllUsers = obj.getAsJsonPrimitive(mStatisticsAverageAllUsersKey).getAsFloat();
                }
                if(obj.has(mStatisticsPercentageAllUsersKey)){
                    statisticsPercentageAllUsers = obj.getAsJsonPrimitive(mStatisticsPercentageAllUsersKey).getAsFloat();
                }
            }  catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    public Float getStatisticsPercentageAllUsers()
    {
        return statisticsPercentageAllUsers;
    }

    public Float getStatisticsAverageAllUsers()
    {
        return statisticsAverageAllUsers;
    }

    /**
     * Parses the current JSON, adds or replaces the property and stores the result, so {"a":1}
     * with ("b", 2) becomes {"a":1,"b":2}. With no JSON it starts a new object, giving {"b":2}. If
     * parsing fails, the original string is written back unchanged.
     */
    protected void setJsonProperty(String property, int value) {
        String jsonData = getJsonData();
        if (jsonData != null && !TextUtils.isEmpty(jsonData)) {
            JsonParser parser = new JsonParser();
            try {
                JsonObject obj = parser.parse(jsonData).getAsJsonObject();
                obj.addProperty(property, value);
                jsonData = obj.toString();
            }  catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        } else {
            JsonObject obj = new JsonObject();
            obj.addProperty(property, value);
            jsonData = obj.toString();
        }
        setJsonData(jsonData);
    }

    /**
     * Same steps as the int overload, storing a JSON boolean instead of a number.
     */
    protected void setJsonProperty(String property, boolean value) {
        String jsonData = getJsonData();
        if (jsonData != null && !TextUtils.isEmpty(jsonData)) {
            JsonParser parser = new JsonParser();
            try {
                JsonObject obj = parser.parse(jsonData).getAsJsonObject();
                obj.addProperty(property, value);
                jsonData = obj.toString();
            }  catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        } else {
            JsonObject obj = new JsonObject();
            obj.addProperty(property, value);
            jsonData = obj.toString();
        }
        setJsonData(jsonData);
    }

    public static final class StatisticTagsBuilder extends TagsBuilder
    {
        private static StatisticTagsBuilder instance;

        /**
         * Creates the builder on the first call, then hands every caller that same object.
         */
        public static StatisticTagsBuilder getInstance()
        {
            if(instance == null){
                instance = new StatisticTagsBuilder();
            }
            return instance;
        }

        @Override
        public StatisticTagModel build()
        {
            return new StatisticTagModel(this);
        }
    }
}
