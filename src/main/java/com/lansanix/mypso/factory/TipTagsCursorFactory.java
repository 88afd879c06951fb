package com.lansanix.mypso.factory;

import android.database.Cursor;

import com.lansanix.mypso.models.TipTagModel;

import dk.alririo.platforms.bmp.factory.TagsCursorFactory;
import dk.alririo.platforms.bmp.providers.models.TagModel;

/**
 * Turns tag rows into TipTagModel objects. Use FACTORY, the shared instance.
 */
public class TipTagsCursorFactory extends TagsCursorFactory {
	
	/** the single instance of the TipTagsCursorFactory */
	public final static TipTagsCursorFactory FACTORY = new TipTagsCursorFactory();

	@Override
	public TipTagModel createFromCursor(Cursor c) {
		// make sure we have a cursor data object
		if (c == null) {
			return null;
		}
		
		// fill out properties from the cursor
		TipTagModel.TipTagsBuilder tagsBuilder = TipTagModel.TipTagsBuilder.getInstance();
		fillFromCursor(c, tagsBuilder);
		
		//build the new tag object
		TipTagModel categoryTag = tagsBuilder.build();
		// Parsed after build so the JSON-derived fields are filled. A null cursor returns null
		// instead of an empty model.
		categoryTag.parseJsonData();
		return categoryTag;
	}

	@Override
	public void fillFromCursor(Cursor c, TagModel.TagsBuilder tagsBuilder) {
		super.fillFromCursor(c, tagsBuilder);
	}
	
	@Override
	public TipTagModel createEmptyModel () {
		return new TipTagModel();
	}
}
