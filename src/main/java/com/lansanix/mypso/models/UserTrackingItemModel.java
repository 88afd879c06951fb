/*
 * Keeps an integer rating inside the item's JSON data string rather than in a separate parcel
 * field. The Parcel constructor restores the base state and then reads the rating back out of that
 * JSON. setRatingValue writes the rating into the JSON, so the field and the stored text hold the
 * same value. Instances built through the shared builder start at rating 0 until a caller parses
 * or sets the rating.
 */
package com.lansanix.mypso.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import dk.alririo.platforms.bmp.providers.models.ItemModel;

public class UserTrackingItemModel extends ItemModel {

    /**
     * Unparceling goes through the Parcel constructor, so the rating is recovered from the
     * restored JSON.
     */
    public static final Parcelable.Creator<UserTrackingItemModel> CREATOR = new Parcelable.Creator<UserTrackingItemModel>() {

        @Override
        public UserTrackingItemModel[] newArray(int size) {
            return new UserTrackingItemModel[size];
        }


        @Override
        public UserTrackingItemModel createFromParcel(Parcel source) {
            return new UserTrackingItemModel(source);
        }
    };

    public static final String ratingValueKey = "ratingValue";

    /**
     * Stays 0 until parseJsonData or setRatingValue sets it.
     */
    private int ratingValue = 0;

    public UserTrackingItemModel() {

    }

    public UserTrackingItemModel(Parcel in) {
        super(in);

        // This must come after super(in) so that getJsonData returns the restored text.
        parseJsonData();
    }

    public UserTrackingItemModel(UserTrackingItemsBuilder builder) {
        // This path never calls parseJsonData, so the rating stays 0 here even if the JSON already
        // holds one.
        super(builder);
    }

    public static class UserTrackingItemsBuilder extends ItemModel.ItemsBuilder {

        /**
         * Every caller of getInstance gets this same builder object.
         */
        private static UserTrackingItemsBuilder instance;

        public static UserTrackingItemsBuilder getInstance() {
            if(instance == null) instance = new UserTrackingItemsBuilder();
            return instance;
        }

        @Override
        public UserTrackingItemModel build() {
            return new UserTrackingItemModel(this);
        }

    }

    /**
     * For example, {"ratingValue":3} sets the rating to 3. JSON without the key leaves the current
     * value. Null or empty text does nothing. Malformed text is logged and ignored.
     */
    public void parseJsonData() {
        String jsonData = getJsonData();
        if (jsonData != null && !TextUtils.isEmpty(jsonData)) {
            JsonParser parser = new JsonParser();
            JsonElement element = null;
            try {
                element = parser.parse(jsonData);

                JsonObject jsonObject = element.getAsJsonObject();

                if (jsonObject.has(ratingValueKey)) {
                    ratingValue = jsonObject.getAsJsonPrimitive(ratingValueKey).getAsInt();
                }

            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The field is set first. The key is then merged into the existing JSON object, keeping its
     * other keys; for example, {"note":"x"} with 4 becomes {"note":"x","ratingValue":4}. With no
     * JSON, a new object holding only the rating is built.
     */
    public void setRatingValue(int ratingValue) {
        this.ratingValue = ratingValue;
        String jsonData = getJsonData();

        if(jsonData != null && !TextUtils.isEmpty(jsonData)){
            JsonParser parser = new JsonParser();
            JsonElement element = null;
            try {
                element = parser.parse(jsonData);
                JsonObject jsonObject = element.getAsJsonObject();
                jsonObject.addProperty(ratingValueKey, ratingValue);

                jsonData = jsonObject.toString();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }else{
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(ratingValueKey, ratingValue);

            jsonData = jsonObject.toString();
        }

        // The merged text is written back so that a later parseJsonData reads the same rating.
        setJsonData(jsonData);
    }

    public int getRatingValue() {
        return ratingValue;
    }


}
