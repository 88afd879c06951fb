/*
 * A Parcelable holder for a training's rating, name and category name. writeToParcel and the
 * Parcel constructor handle them in the same order, and CREATOR rebuilds instances from a Parcel.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TrainingDetailsModel implements Parcelable {
    public int rating = 0;
    public String name = "";
    public String categoryName = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads rating, name and categoryName back in this same order.
        dest.writeInt(this.rating);
        dest.writeString(this.name);
        dest.writeString(this.categoryName);
    }

    public TrainingDetailsModel() {
    }

    public TrainingDetailsModel(Parcel in) {
        this.rating = in.readInt();
        this.name = in.readString();
        this.categoryName = in.readString();
    }

    public static final Creator<TrainingDetailsModel> CREATOR = new Creator<TrainingDetailsModel>() {
        @Override
        public TrainingDetailsModel createFromParcel(Parcel source) {
            return new TrainingDetailsModel(source);
        }

        @Override
        public TrainingDetailsModel[] newArray(int size) {
            return new TrainingDetailsModel[size];
        }
    };
}
