package com.lansanix.mypso.factory;

import android.database.Cursor;

import com.lansanix.mypso.models.SymptomTagModel;

import dk.alririo.platforms.bmp.factory.TagsCursorFactory;
import dk.alririo.platforms.bmp.providers.models.TagModel;

/**
 * Turns tag rows into SymptomTagModel objects. Use FACTORY, the shared instance.
 */
public class SymptomTagsCursorFactory extends TagsCursorFactory {

	/** the single instance of the SymptomTagCursorFactory */
	public final static SymptomTagsCursorFactory FACTORY = new SymptomTagsCursorFactory();

	@Override
	public SymptomTagModel createFromCursor(Cursor c) {
		// make sure we have a cursor data object
		if (c == null) {
			return null;
		}

		// fill out properties from the cursor
		SymptomTagModel.SymptomTagsBuilder tagsBuilder = SymptomTagModel.SymptomTagsBuilder.getInstance();
		fillFromCursor(c, tagsBuilder);

		//build the new object
		SymptomTagModel tagModel = tagsBuilder.build();
		// The JSON payload is parsed after build. A null cursor yields null, whereas
		// createEmptyModel gives a blank model.
		tagModel.parseJsonData();
		return tagModel;
	}

	@Override
	public void fillFromCursor(Cursor c, TagModel.TagsBuilder tagsBuilder) {
		super.fillFromCursor(c, tagsBuilder);
	}

	@Override
	public SymptomTagModel createEmptyModel () {
		return new SymptomTagModel();
	}
}
