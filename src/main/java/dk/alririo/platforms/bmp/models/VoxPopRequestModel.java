/*
 * Carries the vox pop id and locale for a request, with id 0 and locale "default" when neither is
 * set.
 */
package dk.alririo.platforms.bmp.models;

public class VoxPopRequestModel {
	private int voxpopId = 0;
	private String locale = "default";
	
	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getLocale() {
		return locale;
	}

	public void setVoxpopId(int voxpopId) {
		this.voxpopId = voxpopId;
	}

	public int getVoxpopId() {
		return voxpopId;
	}
}
