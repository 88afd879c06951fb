/*
 * Assembles a VoxPopModel from JSON for Gson: the id and two display modes are read as ints, while
 * the nested question and each element of the answers array are handed to a separate Gson instance
 * held in parser. Keys that are absent leave the matching property untouched, and any
 * JsonParseException raised on the way reaches the caller unchanged.
 */
package dk.alririo.platforms.bmp.deserializers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dk.alririo.platforms.bmp.models.VoxPopAnswerModel;
import dk.alririo.platforms.bmp.models.VoxPopModel;
import dk.alririo.platforms.bmp.models.VoxPopQuestionModel;

import java.lang.reflect.Type;

public class VoxPopModelDeserializer  implements JsonDeserializer<VoxPopModel>
{
	/**
	 * Gson used for the nested question and answers instead of the deserialization context, so
	 * only adapters registered on this instance apply to them; the no-argument constructor gives a
	 * plain Gson.
	 */
	final Gson parser;
	/** Constructor providing a Gson parser as argument. */
	public VoxPopModelDeserializer (Gson g) {super();parser = g;}

	/** Constructor using a default Gson parser. */
	public VoxPopModelDeserializer () {parser = new Gson();}

	@Override
	public VoxPopModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		JsonObject jObj = json.getAsJsonObject();
		VoxPopModel voxpop = new VoxPopModel();

		if(jObj != null)
			try{
				if (jObj.has("voxpopId"))
	try{
					voxpop.setVoxPopId(jObj.getAsJsonPrimitive("voxpopId").getAsInt()); 

				}
	catch(JsonParseException e){throw e;}
				if (jObj.has("displayQuestionsMode"))
	try{
		voxpop.setDisplayQuestionMode(jObj.getAsJsonPrimitive("displayQuestionsMode").getAsInt());
				}
	catch(JsonParseException e){throw e;}
				if (jObj.has("displayResultsMode"))	
	try{
		voxpop.setDisplayResultsMode(jObj.getAsJsonPrimitive("displayResultsMode").getAsInt());
				}
	catch(JsonParseException e){throw e;}	

				if (jObj.has("question"))
	try{
		// using gson to deserialize
		voxpop.setQuestion(parser.fromJson(jObj.get("question"), VoxPopQuestionModel.class));
				}        	
	catch(JsonParseException e){throw e;}
				if (jObj.has("answers"))
	try{
		JsonArray qArray = jObj.getAsJsonArray("answers");
		// Answers are added one per array element, in array order.
		for(JsonElement jEl : qArray){
			// using gson to deserialize
			voxpop.addAnswer(parser.fromJson(jEl, VoxPopAnswerModel.class));
		}
				}
	catch(JsonParseException e){throw e;}
			}
	catch(JsonParseException e){throw e;}

		return voxpop;
	}

}
