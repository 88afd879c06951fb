package com.lansanix.mypso.factory;

import android.database.Cursor;

import com.lansanix.mypso.models.UserTrackingItemModel;

import dk.alririo.platforms.bmp.factory.ItemsCursorFactory;
import dk.alririo.platforms.bmp.providers.models.ItemModel;

/**
 * Turns item rows, not tag rows, into UserTrackingItemModel objects. Use FACTORY, the shared
 * instance.
 */
public class UserTrackingItemsCursorFactory extends ItemsCursorFactory {

	/** the single instance of the cursor data factory */
	public final static UserTrackingItemsCursorFactory FACTORY = new UserTrackingItemsCursorFactory();
	
	@Override
	public UserTrackingItemModel createFromCursor(Cursor c) {
		// make sure we have a cursor object
		if (c == null) {
			return null;
		}
		
		// fill out properties from the cursor
		UserTrackingItemModel.UserTrackingItemsBuilder userTrackingItemsBuilder = UserTrackingItemModel.UserTrackingItemsBuilder.getInstance();
		fillFromCursor(c, userTrackingItemsBuilder);
		
		// build a model
		UserTrackingItemModel itemModel = userTrackingItemsBuilder.build();
		// JSON data is parsed after build so the returned item carries its derived fields. A null
		// cursor yields null.
		itemModel.parseJsonData();
		return itemModel;
	}	
	
	@Override
	public void fillFromCursor(Cursor c, ItemModel.ItemsBuilder itemsBuilder) {
		super.fillFromCursor(c, itemsBuilder);
	}
	
	@Override
	public UserTrackingItemModel createEmptyModel () {
		return new UserTrackingItemModel();
	}
}
