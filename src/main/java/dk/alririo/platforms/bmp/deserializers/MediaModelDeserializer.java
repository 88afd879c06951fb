/*
 * Maps a JSON media object onto a MediaModel for Gson, setting only the properties whose keys
 * appear, so a partial object yields a partly filled model rather than an error.
 */
package dk.alririo.platforms.bmp.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dk.alririo.platforms.bmp.models.MediaModel;

import java.lang.reflect.Type;

public class MediaModelDeserializer implements JsonDeserializer<MediaModel>
{

	/**
	 * JSON member names looked up by deserialize; changing one changes which incoming key fills
	 * the matching model property.
	 */
	private final String MEDIA_ID_KEY="id";
	private final String MEDIA_NAME_KEY="name";
	private final String MEDIA_DESC_KEY="description";
	private final String MEDIA_BINARY_KEY="binarychecksum";
	private final String MEDIA_SIZE_KEY="size";
	
	@Override
	public MediaModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		// A JsonParseException raised while reading is passed on unchanged; an element that is not
		// an object fails in getAsJsonObject with an IllegalStateException that is not caught
		// here.
		try
		{
			MediaModel mModel=new MediaModel();
			JsonObject obj=json.getAsJsonObject();
			
			if(obj.has(MEDIA_ID_KEY))
				mModel.setServerId(obj.getAsJsonPrimitive(MEDIA_ID_KEY).getAsLong());
			if(obj.has(MEDIA_NAME_KEY))
				mModel.setName(obj.getAsJsonPrimitive(MEDIA_NAME_KEY).getAsString());
			if(obj.has(MEDIA_DESC_KEY))
				mModel.setDescription(obj.getAsJsonPrimitive(MEDIA_DESC_KEY).getAsString());
			if(obj.has(MEDIA_BINARY_KEY))
				mModel.setBinarychecksum(obj.getAsJsonPrimitive(MEDIA_BINARY_KEY).getAsString());
			if(obj.has(MEDIA_SIZE_KEY))
				mModel.setSize(obj.getAsJsonPrimitive(MEDIA_SIZE_KEY).getAsLong());
			
			return mModel;
		}
		catch (JsonParseException e) 
		{
			throw e;
		}
	}
}
