/*
 * Carries a vox pop question's id and text between Android components. writeToParcel writes the
 * int and then the string, and the Parcel constructor, reached through CREATOR, reads them back in
 * that order.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable question of a vox pop: id and text, read by Gson from the "question" object.
 */
public class VoxPopQuestionModel implements Parcelable {
    private int id;
    private String text;

    public VoxPopQuestionModel() {
    }

    public VoxPopQuestionModel(Parcel in) {
        // Reads must follow writeToParcel's order, an int before a string, or the values shift.
        id = in.readInt();
        text = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(text);
    }

    public static final Creator<VoxPopQuestionModel> CREATOR = new Creator<VoxPopQuestionModel>() {
        @Override
        public VoxPopQuestionModel createFromParcel(Parcel source) {
            return new VoxPopQuestionModel(source);
        }

        @Override
        public VoxPopQuestionModel[] newArray(int size) {
            return new VoxPopQuestionModel[size];
        }
    };
}
