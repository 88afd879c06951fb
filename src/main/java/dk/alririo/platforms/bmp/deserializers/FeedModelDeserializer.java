/*
 * Builds a FeedModel from a JSON feed object for Gson, reading id, name, url and iconurl with no
 * presence check, so all four must be present.
 */
package dk.alririo.platforms.bmp.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dk.alririo.platforms.bmp.models.FeedModel;

import java.lang.reflect.Type;

public class FeedModelDeserializer implements JsonDeserializer<FeedModel> 
{
	@Override
	public FeedModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		FeedModel feedModel = new FeedModel();
		JsonObject jObj = json.getAsJsonObject();
		feedModel.setServerId(jObj.getAsJsonPrimitive("id").getAsLong());
		feedModel.setName(jObj.getAsJsonPrimitive("name").getAsString());
		feedModel.setUrl(jObj.getAsJsonPrimitive("url").getAsString());
		// The icon URL is kept in the model's extra1 slot rather than a dedicated property.
		feedModel.setExtra1(jObj.getAsJsonPrimitive("iconurl").getAsString());
		return feedModel;
	}
}
