/*
 * Read-only English and French strings; no code here assigns them.
 */
package com.lansanix.mypso.models;

public class LocalesModel {
	private String en;
	private String fr;
	
	public String getEn() {
		return en;
	}
	public String getFr() {
		return fr;
	}
	
}
