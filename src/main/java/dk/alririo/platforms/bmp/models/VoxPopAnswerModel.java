/*
 * Holds one answer option of a vox pop (id, sort position, hit count and text) and carries it
 * between Android components in a Parcel. The Parcel constructor and writeToParcel must handle the
 * fields in the same order, and the platform rebuilds instances through CREATOR.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class VoxPopAnswerModel implements Parcelable {
    private int id;
    private int sortOrder;
    private int hits;
    private String text;


    public void setId(int id) {
        this.id = id;
    }
    public void setHits(int hits) {
        this.hits = hits;
    }
    public void setSortOrder(int sortOrder) {this.sortOrder = sortOrder; }
    public void setText(String text) {
        this.text = text;
    }

    public int getHits() {
        return hits;
    }
    public int getId() {
        return id;
    }
    public int getSortOrder() { return sortOrder; }
    public String getText() {
        return text;
    }

    public VoxPopAnswerModel() {
    }

    /**
     * Reads id, sortOrder, hits, then text in exactly the order writeToParcel writes them, so a
     * new field must go in at the same position in both methods.
     */
    public VoxPopAnswerModel(Parcel in) {
        id = in.readInt();
        sortOrder = in.readInt();
        hits = in.readInt();
        text = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(sortOrder);
        dest.writeInt(hits);
        dest.writeString(text);
    }

    public static final Creator<VoxPopAnswerModel> CREATOR = new Creator<VoxPopAnswerModel>() {
        @Override
        public VoxPopAnswerModel createFromParcel(Parcel source) {
            return new VoxPopAnswerModel(source);
        }

        @Override
        public VoxPopAnswerModel[] newArray(int size) {
            return new VoxPopAnswerModel[size];
        }
    };
}
