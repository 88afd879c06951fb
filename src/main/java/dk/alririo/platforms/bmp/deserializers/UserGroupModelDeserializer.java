/*
 * Converts a JSON user group into a UserGroupModel for Gson, filling only the properties whose
 * keys are present.
 */
package dk.alririo.platforms.bmp.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dk.alririo.platforms.bmp.models.UserGroupModel;

import java.lang.reflect.Type;

public class UserGroupModelDeserializer implements JsonDeserializer<UserGroupModel>
{
	@Override
	public UserGroupModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
	{
		UserGroupModel userGroup = new UserGroupModel();
		// A null element yields an empty model rather than null.
		if(json != null)
		{
			JsonObject obj = json.getAsJsonObject();
			
			if(obj.has("id"))
				userGroup.setServerId(obj.getAsJsonPrimitive("id").getAsLong());
			if(obj.has("name"))
				userGroup.setName(obj.getAsJsonPrimitive("name").getAsString());
			// elementKey and ownerUserId go into extra1 and extra3, which UserGroupsTableDbAdapter
			// stores in the element_key and owner_user_id columns.
			if(obj.has("elementKey"))
				userGroup.setExtra1(obj.getAsJsonPrimitive("elementKey").getAsString());
			if(obj.has("ownerUserId"))
				userGroup.setExtra3(obj.getAsJsonPrimitive("ownerUserId").getAsLong());
		}
		return userGroup;
	}
}
