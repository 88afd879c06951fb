/*
 * A Parcelable link between an element and a parent with a sort position, carried inside
 * ProductModel and TrainingModel. writeToParcel and the Parcel constructor handle id, elementId,
 * parentId and sortOrder in the same order.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class StandardRelationModel implements Parcelable {

    public long id;
    public long elementId = 0;
    public long parentId = 0;
    public int sortOrder = 0;

    public StandardRelationModel() {
    }

    public StandardRelationModel(Parcel in) {
        this.id = in.readLong();
        this.elementId = in.readLong();
        this.parentId = in.readLong();
        this.sortOrder = in.readInt();
    }

    public static final Creator<StandardRelationModel> CREATOR = new Creator<StandardRelationModel>() {
        @Override
        public StandardRelationModel createFromParcel(Parcel source) {
            return new StandardRelationModel(source);
        }

        @Override
        public StandardRelationModel[] newArray(int size) {
            return new StandardRelationModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the reads in the Parcel constructor, or values land in
        // the wrong fields.
        dest.writeLong(this.id);
        dest.writeLong(this.elementId);
        dest.writeLong(this.parentId);
        dest.writeInt(this.sortOrder);
    }
}
