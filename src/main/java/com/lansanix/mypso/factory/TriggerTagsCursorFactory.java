package com.lansanix.mypso.factory;

import android.database.Cursor;

import com.lansanix.mypso.models.TriggerTagTopTagModel;

import dk.alririo.platforms.bmp.factory.TagsCursorFactory;
import dk.alririo.platforms.bmp.providers.models.TagModel;

/**
 * Turns tag rows into TriggerTagTopTagModel objects. Use FACTORY, the shared instance.
 */
public class TriggerTagsCursorFactory extends TagsCursorFactory {
    /**
     * The single instance of the TriggerTagsCursorFactory
     */
    public final static TriggerTagsCursorFactory FACTORY = new TriggerTagsCursorFactory();

    @Override
    public TriggerTagTopTagModel createFromCursor(final Cursor c) {
        // make sure we have a cursor data object
        if (c == null) {
            return null;
        }

        // fill out properties from the cursor
        TriggerTagTopTagModel.TriggerTagsBuilder tagsBuilder = TriggerTagTopTagModel.TriggerTagsBuilder.getInstance();
        fillFromCursor(c, tagsBuilder);

        //build the new tag object
        TriggerTagTopTagModel categoryTag = tagsBuilder.build();
        // Parsed only once the builder has produced the model, so its JSON-derived fields are set.
        // A null cursor returns null, not an empty model.
        categoryTag.parseJsonData();
        return categoryTag;
    }

    @Override
    public void fillFromCursor(final Cursor c, final TagModel.TagsBuilder tagsBuilder) {
        super.fillFromCursor(c, tagsBuilder);
    }

    @Override
    public TriggerTagTopTagModel createEmptyModel() {
        return new TriggerTagTopTagModel();
    }
}
