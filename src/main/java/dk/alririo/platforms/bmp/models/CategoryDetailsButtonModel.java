package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model representing the header button in the category details list
 */
public class CategoryDetailsButtonModel implements Parcelable {

    /**
     * Constructor
     * @param in parcel
     */
    public CategoryDetailsButtonModel(Parcel in) {
    }

    /**
     * Holds no state: the parcel constructor reads nothing and writeToParcel writes nothing.
     */
    public CategoryDetailsButtonModel() {
    }

    /**
     * Creator required by android to use parcelable
     */
    public static final Parcelable.Creator<CategoryDetailsButtonModel> CREATOR = new Parcelable.Creator<CategoryDetailsButtonModel>() {
        @Override
        public CategoryDetailsButtonModel createFromParcel(Parcel source) {
            return new CategoryDetailsButtonModel(source);
        }

        @Override
        public CategoryDetailsButtonModel[] newArray(int size) {
            return new CategoryDetailsButtonModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added must be written here and read in the parcel constructor in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
