package dk.alririo.platforms.bmp.db;

import android.content.Context;

import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;

public class GeneralDbAdapter extends AbstractDbAdapter {

	public GeneralDbAdapter(Context c) {
		super(c);
	}
	
	/**
	 * Empties the listed content and relation tables but keeps their schema. Tables not named here
	 * keep their rows. It throws before any delete when the database is closed.
	 */
	public void deleteDatabaseData() throws DatabaseNotOpenedException {
		if(this.db == null || !this.db.isOpen()) {
			throw new DatabaseNotOpenedException("database not opened");
		}
		
		// Deleting all rows from categories table
		this.db.delete("categories", null, null);
		
		// Deleting all rows from exercises table
		this.db.delete("exercises", null, null);
		// Delete products from table
		this.db.delete("products", null, null);
		
		// Deleting all rows from media table
		this.db.delete("media", null, null);
		
		// Deleting all rows from relations tables
		this.db.delete("categories_to_media", null, null);
		this.db.delete("products_to_categories", null, null);
		this.db.delete("products_to_media", null, null);
		
		this.db.delete("news", null, null);
		this.db.delete("feeds", null, null);
		this.db.delete("user_groups", null, null);
	    
	}

}
