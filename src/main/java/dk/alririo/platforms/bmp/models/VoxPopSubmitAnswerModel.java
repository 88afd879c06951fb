/*
 * Describes one vote submission: the vox pop id, the chosen answer ids, a uuid and a locale. It
 * can be parcelled between Android components. Equality and hashing look only at the vox pop id
 * and the uuid, so two submissions that differ only in answers or locale count as the same key in
 * a set or map.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class VoxPopSubmitAnswerModel implements Parcelable {
	private int voxpopId;
	private int[] answerId;
	private String uuid;
	private String locale;
	
	public void setAnswerId(int[] answerId) {
		this.answerId = answerId;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public void setVoxPopId(int voxPopId) {
		this.voxpopId = voxPopId;
	}	
	public int[] getAnswerId() {
		return answerId;
	}
	public String getLocale() {
		return locale;
	}
	public String getUuid() {
		return uuid;
	}
	
	public int getVoxPopId() {
		return voxpopId;
	}
	
	public VoxPopSubmitAnswerModel() {}

	public VoxPopSubmitAnswerModel(Parcel in) {
		this.voxpopId = in.readInt();
		// createIntArray matches writeIntArray and allocates a new array sized from the Parcel; a
		// null array that was written reads back as null.
		this.answerId = in.createIntArray();
		this.uuid = in.readString();
		this.locale = in.readString();
	}
	  
	public static final Parcelable.Creator<VoxPopSubmitAnswerModel> CREATOR = new Parcelable.Creator<VoxPopSubmitAnswerModel>() {
	    public VoxPopSubmitAnswerModel createFromParcel(Parcel in) {
	    	return new VoxPopSubmitAnswerModel(in);
	    }
	
	    public VoxPopSubmitAnswerModel[] newArray(int size) {
	    	return new VoxPopSubmitAnswerModel[size];
	    }
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeInt(this.voxpopId);	
	    dest.writeIntArray(this.answerId);	
	    dest.writeString(this.uuid);
	    dest.writeString(this.locale);
	}

    @Override
    public int hashCode() {
        // Joins the id and the uuid's hash as text, so id 12 and a uuid hash of 345 give "12345",
        // and returns that string's hash. It uses the same two fields as equals, which keeps the
        // two methods consistent.
        String key = "" + voxpopId + uuid.hashCode();
        return key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VoxPopSubmitAnswerModel)) return false;
        VoxPopSubmitAnswerModel other = (VoxPopSubmitAnswerModel) o;
        return voxpopId == other.voxpopId
                && (uuid == null ? other.uuid == null : uuid.equals(other.uuid));
    }
}
