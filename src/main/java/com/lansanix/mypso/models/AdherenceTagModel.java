/*
 * Adherence tag that adds to TagModel a localized name table, a percentage and an icon chosen from
 * its key. When it is built from a Parcel, it reads the JSON from getJsonData and keeps the object
 * under localizedName. getName(language) checks that object before falling back to the plain name.
 * getCopy makes a new instance with the same key, server id, icon id, name and localized table.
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

public class AdherenceTagModel extends TagModel implements IBmpModelLocalization,ITopTagModel{
	private JsonObject localizedNameJson;
	/**
	 * Starts at 0 and changes only through setPercentage.
	 */
	private Number percentage=0;
	
	public static final String ADHERENCE_TAKES_TOO_LONG= "ADHERENCE_TAKES_TOO_LONG";
	public static final String ADHERENCE_NOT_HELPING = "ADHERENCE_NOT_HELPING";
	public static final String ADHERENCE_TOO_MESSY= "ADHERENCE_TOO_MESSY";
	public static final String ADHERENCE_I_FORGOT = "ADHERENCE_I_FORGOT";
	public static final String ADHERENCE_SIDE_EFFECTS = "ADHERENCE_SIDE_EFFECTS";
	public static final String ADHERENCE_OTHER = "ADHERENCE_OTHER";
	
	public AdherenceTagModel(){
		
	}
	
	public AdherenceTagModel(Parcel source){
		super(source);
		parseJsonData();
	}
	
	public static final class QuestionAdherenceTagsBuilder extends TagModel.TagsBuilder{
		/**
		 * One shared builder, created on the first getInstance call and returned on every later
		 * call.
		 */
		private static QuestionAdherenceTagsBuilder instance;
		
		public static QuestionAdherenceTagsBuilder getInstance(){
			if(instance==null){
				instance = new QuestionAdherenceTagsBuilder();
			}
			return instance; 
		}
		
		@Override
		public AdherenceTagModel build() {
			return new AdherenceTagModel(this);
		}
	}
	
	/**
	 * Unlike the Parcel constructor, this path does not call parseJsonData, so localizedNameJson
	 * stays null until that method is called.
	 */
	public AdherenceTagModel(QuestionAdherenceTagsBuilder builder){
		super(builder);
	}
	
	/**
	 * Null or empty JSON leaves the table unchanged, and a syntax error is printed and also leaves
	 * it unchanged; for example {"localizedName":{"fr":"X"}} stores {"fr":"X"}.
	 */
	public void parseJsonData(){
		String jsonStream = getJsonData();
		if(jsonStream != null && !TextUtils.isEmpty(jsonStream)){
			JsonParser parser = new JsonParser();
			try{
				JsonObject obj = parser.parse(jsonStream).getAsJsonObject();
				if(obj.has(mLocalizedNameKey)){
					localizedNameJson = obj.getAsJsonObject(mLocalizedNameKey);
				}
			}catch(JsonSyntaxException jse){
				jse.printStackTrace();
			}
		}
	}
	
	@Override
	public String getName(String language) {
		String localizedName= getName();
		// Example: with the table {"fr":"X"}, language fr gives X, while de gives the plain
		// getName() result.
		if((localizedNameJson != null) && localizedNameJson.has(language)){
			try{
				localizedName= localizedNameJson.getAsJsonPrimitive(language).getAsString();
			}catch(JsonSyntaxException jse){
				jse.printStackTrace();
			}
		}
		return localizedName;
	}
	
	private static final String mLocalizedNameKey = "localizedName";
	
	@Override
	public void setPercentage(Number percentage) {
		this.percentage = percentage;
	}

	@Override
	public Number getPercentage() {
		return percentage;
	}

	@Override
	public int getIconDrawable() {
		int selectedRes = R.drawable.icon_adherence_other;
		// Keys are tested with contains in this order, and the first match wins; a key holding
		// ADHERENCE_OTHER, or none of these constants, keeps the other icon.
		String triggerType = getElementKey();
		if(triggerType.contains(ADHERENCE_TAKES_TOO_LONG)){
			selectedRes = R.drawable.icon_adherence_takes_toolong;
		} else if(triggerType.contains(ADHERENCE_NOT_HELPING)){
			selectedRes = R.drawable.icon_adherence_nothelping;
		} else if(triggerType.contains(ADHERENCE_TOO_MESSY)){
			selectedRes = R.drawable.icon_adherence_toomessy;
		} else if(triggerType.contains(ADHERENCE_I_FORGOT)){
			selectedRes = R.drawable.icon_adherence_iforgot;
		} else if(triggerType.contains(ADHERENCE_SIDE_EFFECTS)){
			selectedRes = R.drawable.icon_adherence_sideeffects;
		}
		return selectedRes;
	}
	
	public AdherenceTagModel getCopy() {
		AdherenceTagModel copy = new AdherenceTagModel();
		
		// The JSON object is shared, not duplicated; percentage is not copied, so the copy starts
		// at 0.
		copy.localizedNameJson = localizedNameJson;
		
		copy.setElementKey(getElementKey());
		copy.setServerId(getServerId());
		copy.setIconResourceId(getIconResourceId());
		copy.setName(getName());
		
		return copy;
	}

	
	public static final Parcelable.Creator<AdherenceTagModel> CREATOR = new Parcelable.Creator<AdherenceTagModel>() {
		@Override
		public AdherenceTagModel[] newArray(int size) {
			return new AdherenceTagModel[size];
		}

		@Override
		public AdherenceTagModel createFromParcel(Parcel source) {
			return new AdherenceTagModel(source);
		}
	};
}
