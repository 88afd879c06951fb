/*
 * Subclasses the platform ItemsAdapter without adding behaviour, passing both arguments to its
 * constructor.
 */
package com.lansanix.mypso.accesslayer;

import android.content.Context;

import dk.alririo.platforms.bmp.db.GeneralDbAdapter;

public class ItemsAdapter extends dk.alririo.platforms.bmp.accesslayer.ItemsAdapter
{
	public ItemsAdapter (Context activity, GeneralDbAdapter adapter)
	{
		super (activity, adapter);
	}
}
