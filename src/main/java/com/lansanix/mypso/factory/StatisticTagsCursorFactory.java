package com.lansanix.mypso.factory;

import android.database.Cursor;

import com.lansanix.mypso.models.StatisticTagModel;

import dk.alririo.platforms.bmp.factory.TagsCursorFactory;
import dk.alririo.platforms.bmp.providers.models.TagModel;

/**
 * Turns tag rows into StatisticTagModel objects. Use FACTORY, the shared instance.
 */
public class StatisticTagsCursorFactory extends TagsCursorFactory {
	
	/** the single instance of the StatisticTagsCursorFactory */
	public final static StatisticTagsCursorFactory FACTORY = new StatisticTagsCursorFactory();

	@Override
	public StatisticTagModel createFromCursor(Cursor c) {
		// make sure we have a cursor data object
		if (c == null) {
			return null;
		}
		
		// fill out properties from the cursor
		StatisticTagModel.StatisticTagsBuilder tagsBuilder = StatisticTagModel.StatisticTagsBuilder.getInstance();
		fillFromCursor(c, tagsBuilder);
		
		//build the new tag object
		StatisticTagModel categoryTag = tagsBuilder.build();
		// Parsed only after build, so the JSON-derived fields are present. A null cursor yields
		// null rather than an empty model.
		categoryTag.parseJsonData();
		return categoryTag;
	}

	@Override
	public void fillFromCursor(Cursor c, TagModel.TagsBuilder tagsBuilder) {
		super.fillFromCursor(c, tagsBuilder);
	}
	
	@Override
	public StatisticTagModel createEmptyModel () {
		return new StatisticTagModel();
	}
}
