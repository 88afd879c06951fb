package com.lansanix.mypso.factory;

import android.database.Cursor;

import com.lansanix.mypso.models.AdherenceTagModel;

import dk.alririo.platforms.bmp.factory.TagsCursorFactory;
import dk.alririo.platforms.bmp.providers.models.TagModel;

/**
 * Turns tag rows into AdherenceTagModel objects. Use FACTORY, the shared instance.
 */
public class QuestionAdherenceTagsCursorFactory extends TagsCursorFactory {
	/** the single instance of the QuestionAdherenceTagsCursorFactory */
	public final static QuestionAdherenceTagsCursorFactory FACTORY = new QuestionAdherenceTagsCursorFactory();
	
	@Override
	public AdherenceTagModel createFromCursor(Cursor c) {
		// make sure we have a cursor data object
		if (c == null) {
			return null;
		}
		
		// fill out properties from the cursor
		AdherenceTagModel.QuestionAdherenceTagsBuilder tagsBuilder = AdherenceTagModel.QuestionAdherenceTagsBuilder.getInstance();
		fillFromCursor(c, tagsBuilder);
		
		//build the new tag object
		AdherenceTagModel categoryTag = tagsBuilder.build();
		// Parsed only after build, so the JSON-derived fields exist on the returned model. A null
		// cursor yields null, not an empty model.
		categoryTag.parseJsonData();
		return categoryTag;
	}

	@Override
	public void fillFromCursor(Cursor c, TagModel.TagsBuilder tagsBuilder) {
		super.fillFromCursor(c, tagsBuilder);
	}
	
	@Override
	public AdherenceTagModel createEmptyModel () {
		return new AdherenceTagModel();
	}
}
