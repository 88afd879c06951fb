/*
 * Trigger tag used in top lists. It reads a statistics element key and localized names from its
 * inherited JSON, holds a percentage set from outside, and maps the statistics key to a drawable.
 * The Parcel constructor parses the JSON after the superclass restores it, and this class calls
 * parseJsonData nowhere else. getCopy builds a new instance from the current field values.
 */
package com.lansanix.mypso.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.lansanix.mypso.R;

import dk.alririo.platforms.bmp.providers.models.TagModel;

public class TriggerTagTopTagModel extends TagModel implements IBmpModelLocalization, ITopTagModel{
    /**
     * These strings are searched for as substrings of statisticsElementKey by getIconDrawable.
     */
    public static final String TRIGGER_ALCOHOL = "TRIGGER_ALCOHOL";
    public static final String TRIGGER_TOBACCO = "TRIGGER_TOBACCO";
    public static final String TRIGGER_COLDWEATHER = "TRIGGER_COLDWEATHER";
    public static final String TRIGGER_STRESS = "TRIGGER_STRESS";
    public static final String TRIGGER_FOOD = "TRIGGER_FOOD";
    public static final String TRIGGER_BEVERAGE = "TRIGGER_BEVERAGE";
    public static final String TRIGGER_SKININJURY = "TRIGGER_SKININJURY";
    public static final String TRIGGER_INFECTION = "TRIGGER_INFECTION";
    public static final String TRIGGER_NEWTHREATMENT = "TRIGGER_NEWTHREATMENT";
    public static final String TRIGGER_OTHER = "TRIGGER_OTHER";

    private static final String mStatisticsElementKey = "statisticsElementKey";
    private static final String mLocalizedNameKey = "localizedName";
    /**
     * Starts as the Integer 0 and lives only in memory; the Parcel constructor does not restore
     * it, so an object rebuilt from a parcel reports 0.
     */
    private Number percentage = 0;

    private String statisticsElementKey;
    private JsonObject localizedNameJson;

    public TriggerTagTopTagModel() {
        super();
    }

    public TriggerTagTopTagModel(Parcel in) {
        super(in);
        parseJsonData();
    }

    public TriggerTagTopTagModel(TriggerTagsBuilder builder)
    {
        super(builder);
    }

    public static final Parcelable.Creator<TriggerTagTopTagModel> CREATOR = new Parcelable.Creator<TriggerTagTopTagModel>()
    {
        public TriggerTagTopTagModel[] newArray(int size)
        {
            return new TriggerTagTopTagModel[size];
        }

        public TriggerTagTopTagModel createFromParcel(Parcel source)
        {
            return new TriggerTagTopTagModel(source);
        }
    };

    /**
     * Sets each field only when its key is present; only a JsonSyntaxException from parsing is
     * caught and printed.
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

    /**
     * Changes only the field, not the JSON, so a later parseJsonData call overwrites it whenever
     * the JSON has the key.
     */
    public void setStatisticsElementKey(String value){
        statisticsElementKey = value;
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

    @Override
    public void setPercentage(Number value) {
        percentage = value;
    }

    @Override
    public Number getPercentage(){
        return percentage;
    }

    @Override
    public int getIconDrawable() {
        int icon = R.drawable.icon_trigger_other;
        String value = statisticsElementKey;
        if(value != null) {
            if(value.contains(TRIGGER_ALCOHOL)){
                icon = R.drawable.icon_trigger_alcohol;
            } else if(value.contains(TRIGGER_TOBACCO)){
                icon = R.drawable.icon_trigger_tobacco;
            } else if(value.contains(TRIGGER_STRESS)){
                icon = R.drawable.icon_trigger_stress;
            } else if(value.contains(TRIGGER_COLDWEATHER)){
                icon = R.drawable.icon_trigger_coldweather;
            } else if(value.contains(TRIGGER_FOOD)){
                icon = R.drawable.icon_trigger_food;
            } else if(value.contains(TRIGGER_BEVERAGE)){
                icon = R.drawable.icon_trigger_beverage;
            } else if(value.contains(TRIGGER_SKININJURY)){
                icon = R.drawable.icon_trigger_skininjury;
            } else if(value.contains(TRIGGER_INFECTION)){
                icon = R.drawable.icon_trigger_infection;
            } else if(value.contains(TRIGGER_NEWTHREATMENT)){
                icon = R.drawable.icon_trigger_newtreatment;
            } else if(value.contains(TRIGGER_OTHER)){
                icon = R.drawable.icon_trigger_other;
            }
        }
        return icon;
    }

    /**
     * Copies the fields set below into a fresh instance. percentage is not copied, so the copy
     * reports 0, and localizedNameJson is shared by reference rather than cloned.
     */
    public TriggerTagTopTagModel getCopy(){
        TriggerTagTopTagModel ttttm = new TriggerTagTopTagModel();
        ttttm.localizedNameJson = localizedNameJson;
        ttttm.setElementKey(this.getElementKey());
        ttttm.setStatisticsElementKey(this.getStatisticsElementKey());
        ttttm.setServerId(this.getServerId());
        ttttm.setIconResourceId(this.getIconResourceId());
        ttttm.setName(this.getName());
        return ttttm;
    }

    public static final class TriggerTagsBuilder extends TagsBuilder
    {
        private static TriggerTagsBuilder instance;

        /**
         * Creates the builder on the first call, then returns that same object to every caller.
         */
        public static TriggerTagsBuilder getInstance()
        {
            if(instance == null){
                instance = new TriggerTagsBuilder();
            }
            return instance;
        }

        @Override
        public TriggerTagTopTagModel build()
        {
            return new TriggerTagTopTagModel(this);
        }
    }
}
