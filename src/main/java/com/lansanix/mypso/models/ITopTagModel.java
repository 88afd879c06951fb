/*
 * Tag contract exposing a percentage, a drawable icon id and names.
 */
package com.lansanix.mypso.models;

public interface ITopTagModel {
	public void setPercentage(Number percentage);

	public Number getPercentage();

	public int getIconDrawable();

	public String getName(String language);
	
	public String getName();
}
