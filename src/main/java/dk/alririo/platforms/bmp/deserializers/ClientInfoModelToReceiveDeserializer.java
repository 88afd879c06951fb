/*
 * Turns a JSON object holding client version information into a ClientInfoToReceiveModel for Gson,
 * copying only the keys that are present, so an absent key leaves that model property at whatever
 * the model's constructor set.
 */
package dk.alririo.platforms.bmp.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dk.alririo.platforms.bmp.models.ClientInfoToReceiveModel;

import java.lang.reflect.Type;

public class ClientInfoModelToReceiveDeserializer implements JsonDeserializer<ClientInfoToReceiveModel>
{
	@Override
	public ClientInfoToReceiveModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
	{
		ClientInfoToReceiveModel clientInfoModel=new ClientInfoToReceiveModel();
		JsonObject obj=json.getAsJsonObject();
		
		// Each value is read as a string, so a numeric version such as 2 comes back as the text
		// "2".
		if(obj.has("recommended"))
			clientInfoModel.setRecommendedVersion(obj.getAsJsonPrimitive("recommended").getAsString());
		if(obj.has("required"))
			clientInfoModel.setRequiredVersion(obj.getAsJsonPrimitive("required").getAsString());
		if(obj.has("updatelink"))
			clientInfoModel.setUpdateLink(obj.getAsJsonPrimitive("updatelink").getAsString());
		
		return clientInfoModel;
	}

}
