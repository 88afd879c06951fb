/*
 * Tip tag that reads a connected tag key, localized names and per-locale tip objects from its
 * inherited JSON string. parseJsonData fills the three fields, and the Parcel constructor calls it
 * after the superclass has restored the JSON. getName(locale) and getLocalizedTip(locale) then
 * answer from those fields. Each locale entry under localizedTip is itself an object with optional
 * tipText and tipURL members, which comes back wrapped in a LocalizedTip.
 */
package com.lansanix.mypso.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import dk.alririo.platforms.bmp.providers.models.TagModel;

public class TipTagModel extends TagModel implements IBmpModelLocalization
{
    private static final String mTipConnectedTagElementKey = "tipConnectedTagElementKey";
    private static final String mLocalizedNameKey = "localizedName";
    /**
     * Key of an object that maps locale codes to objects holding tipText and tipURL.
     */
    private static final String mLocalizedTip = "localizedTip";
    private static final String mTipURL = "tipURL";
    private static final String mTipText = "tipText";

    private String tipConnectedTagElementKey;
    private JsonObject localizedNameJson;
    private JsonObject localizedTip;

    public TipTagModel()
    {
        super();
    }

    public TipTagModel(TipTagsBuilder builder)
    {
        super(builder);
    }

    public TipTagModel(Parcel in) {
        super(in);
        parseJsonData();
    }

    public static final Parcelable.Creator<TipTagModel> CREATOR = new Parcelable.Creator<TipTagModel>()
    {
        public TipTagModel[] newArray(int size)
        {
            return new TipTagModel[size];
        }

        public TipTagModel createFromParcel(Parcel source)
        {
            return new TipTagModel(source);
        }
    };

    /**
     * Each field is set only when its key is present, so calling this again after the JSON has
     * lost a key keeps the old value.
     */
    public void parseJsonData()
    {
        String jsonData = getJsonData();
        if (jsonData != null && !TextUtils.isEmpty(jsonData)) {
            JsonParser parser = new JsonParser();
            try {
                JsonObject obj = parser.parse(jsonData).getAsJsonObject();
                if(obj.has(mLocalizedNameKey)){
                    localizedNameJson = obj.getAsJsonObject(mLocalizedNameKey);
                }

                if(obj.has(mTipConnectedTagElementKey)){
                    tipConnectedTagElementKey = obj.getAsJsonPrimitive(mTipConnectedTagElementKey).getAsString();
                }

                if(obj.has(mLocalizedTip)){
                    localizedTip = obj.getAsJsonObject(mLocalizedTip);
                }


            }  catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    public String getTipConnectedTagElementKey(){
        return tipConnectedTagElementKey;
    }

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

    /**
     * Returns null when there is no localizedTip, when neither form of the locale is a key, or
     * when a JsonSyntaxException is caught. locale must be non-null because replace is called on
     * it.
     */
    public LocalizedTip getLocalizedTip(String locale) {
        String tipText = null;
        String tipURL = null;
        LocalizedTip returnValue = null;

        // Lets an underscore locale match a hyphenated key, so "en_GB" also tries "en-GB". The
        // exact form is checked first and wins when both keys exist.
        String hyphenatedLocale = locale.replace("_", "-");

        if(localizedTip != null && (localizedTip.has(locale) || localizedTip.has(hyphenatedLocale))) {
            if(!localizedTip.has(locale))
            {
                locale = hyphenatedLocale;
            }
            try {
                JsonObject localizedTipJson = localizedTip.getAsJsonObject(locale);
                // Either member may be absent, so the returned LocalizedTip can hold a null text
                // or a null URL.
                if (localizedTipJson.has(mTipURL)) {
                    tipURL = localizedTipJson.getAsJsonPrimitive(mTipURL).getAsString();
                }
                if (localizedTipJson.has(mTipText)) {
                    tipText = localizedTipJson.getAsJsonPrimitive(mTipText).getAsString();
                }

                returnValue = new LocalizedTip(tipText,tipURL);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        } else {
            returnValue = null;
        }

        return returnValue;
    }

    public static final class TipTagsBuilder extends TagsBuilder
    {
        private static TipTagsBuilder instance;

        /**
         * Creates the builder on the first call, then returns that same object to every caller.
         */
        public static TipTagsBuilder getInstance()
        {
            if(instance == null){
                instance = new TipTagsBuilder();
            }
            return instance;
        }

        @Override
        public TipTagModel build()
        {
            return new TipTagModel(this);
        }
    }


    /**
     * A non-static inner class, so every LocalizedTip keeps a reference to the TipTagModel that
     * created it.
     */
    public class LocalizedTip{
        private String tipURL;
        private String tipText;


        public LocalizedTip(String tipText, String tipURL) {
            this.tipText = tipText;
            this.tipURL = tipURL;
        }

        public String getTipText() {
            return tipText;
        }

        public String getTipURL() {
            return tipURL;
        }
    }
}
