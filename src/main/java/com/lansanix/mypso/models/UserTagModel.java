/*
 * User profile tag that keeps a weekly report reminder time and a goal, both stored in its
 * inherited JSON string, plus a profile image kept only in memory. parseJsonData loads the two
 * stored values from the JSON, and the Parcel constructor runs it after the superclass restores
 * that string. Each of the two setters updates its field and then writes the same value into the
 * JSON, so a later parse returns what was set.
 */
package com.lansanix.mypso.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.providers.models.TagModel;

public class UserTagModel extends TagModel {

    private MediaItemTagModel userProfileImage;
    /**
     * 72,000,000 ms is 20 × 3,600,000 ms. The value stays at this default until parseJsonData
     * finds the reminder key or the setter runs.
     */
    private long reminderInMilliSeconds = 72000000L; //72000000 == 8 p.m.
    private String goal;

    private static final String mGoal = "userProfileGoal";
    private static final String mReminderInMilliSeconds = "userProfileTimeForWeeklyReportReminderInMilliSeconds";

    public UserTagModel() {
        super();
    }

    public UserTagModel(Parcel in) {
        super(in);
        parseJsonData();
    }

    public UserTagModel(UserTagsBuilder builder) {
        super(builder);
    }

    public static final Parcelable.Creator<UserTagModel> CREATOR = new Parcelable.Creator<UserTagModel>() {
        public UserTagModel[] newArray(int size) {
            return new UserTagModel[size];
        }

        public UserTagModel createFromParcel(Parcel source) {
            return new UserTagModel(source);
        }
    };

    /**
     * Reads the reminder as an int and then widens it to long. Keys that are absent leave the
     * current values, so the reminder keeps its default and goal stays null.
     */
    public void parseJsonData() {
        String jsonData = getJsonData();
        if (jsonData != null && !TextUtils.isEmpty(jsonData)) {
            JsonParser parser = new JsonParser();
            try {
                JsonObject obj = parser.parse(jsonData).getAsJsonObject();
                if(obj.has(mReminderInMilliSeconds)){
                    reminderInMilliSeconds = (long) obj.getAsJsonPrimitive(mReminderInMilliSeconds).getAsInt();
                }

                if(obj.has(mGoal)){
                    goal = obj.getAsJsonPrimitive(mGoal).getAsString();
                }
            }  catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the field first, then adds or replaces the key in the JSON; with no JSON the result for
     * the default is {"userProfileTimeForWeeklyReportReminderInMilliSeconds":72000000}. If the
     * stored JSON fails to parse, the field still changes but the JSON is written back as it was.
     */
    public void setReminderInMilliSeconds(long reminderInMilliSeconds) {
        this.reminderInMilliSeconds = reminderInMilliSeconds;
        String jsonData = getJsonData();
        if (jsonData != null && !TextUtils.isEmpty(jsonData)) {
            JsonParser parser = new JsonParser();
            try {
                JsonObject obj = parser.parse(jsonData).getAsJsonObject();
                obj.addProperty(mReminderInMilliSeconds, reminderInMilliSeconds);
                jsonData = obj.toString();
            }  catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        } else {
            JsonObject obj = new JsonObject();
            obj.addProperty(mReminderInMilliSeconds, reminderInMilliSeconds);
            jsonData = obj.toString();
        }
        setJsonData(jsonData);
    }

    public long getReminderInMilliSeconds() {
        return reminderInMilliSeconds;
    }

    public MediaItemTagModel getUserProfileImage() {
        return userProfileImage;
    }

    /**
     * Only the field changes: the image is not written to the JSON and is not restored by the
     * Parcel constructor.
     */
    public void setUserProfileImage(MediaItemTagModel userProfileImage) {
        this.userProfileImage = userProfileImage;
    }

    /**
     * Same steps as setReminderInMilliSeconds, storing the goal as a JSON string under the
     * userProfileGoal key.
     */
    public void setGoal(String goal) {
        this.goal = goal;
        String jsonData = getJsonData();
        if (jsonData != null && !TextUtils.isEmpty(jsonData)) {
            JsonParser parser = new JsonParser();
            try {
                JsonObject obj = parser.parse(jsonData).getAsJsonObject();
                obj.addProperty(mGoal, goal);
                jsonData = obj.toString();
            }  catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        } else {
            JsonObject obj = new JsonObject();
            obj.addProperty(mGoal, goal);
            jsonData = obj.toString();
        }
        setJsonData(jsonData);
    }

    public String getGoal() {
        return goal;
    }

    public static final class UserTagsBuilder extends TagsBuilder {
        private static UserTagsBuilder instance;

        /**
         * Creates the builder on the first call, then returns that same object to every caller.
         */
        public static UserTagsBuilder getInstance() {
            if(instance == null){
                instance = new UserTagsBuilder();
            }
            return instance;
        }

        @Override
        public UserTagModel build() {
            return new UserTagModel(this);
        }
    }
}
