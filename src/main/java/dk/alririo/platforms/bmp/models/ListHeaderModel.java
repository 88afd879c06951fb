/*
 * Wraps a single header label as a Parcelable so it can be passed along with other model objects,
 * writing and reading just that one string.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ListHeaderModel implements Parcelable {

    /**
     * Starts as an empty string, but a Parcel round trip returns whatever was written, so a null
     * label comes back as null.
     */
    public String headerName = "";

    public ListHeaderModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.headerName);
    }

    public ListHeaderModel(Parcel in) {
        this.headerName = in.readString();
    }

    @SuppressWarnings("MissingPermission")
    public static final Parcelable.Creator<ListHeaderModel> CREATOR = new Parcelable.Creator<ListHeaderModel>() {
        public ListHeaderModel createFromParcel(Parcel source) {
            return new ListHeaderModel(source);
        }

        public ListHeaderModel[] newArray(int size) {
            return new ListHeaderModel[size];
        }
    };
}
