/*
 * Supplies a model's name in the language passed in.
 */
package com.lansanix.mypso.models;

public interface IBmpModelLocalization {
	public String getName(String language);
}
