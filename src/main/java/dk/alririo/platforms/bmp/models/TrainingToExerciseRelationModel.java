/*
 * A Parcelable link from a training to an exercise, holding the sort position, a float duration
 * and the exercise name. It is listed in TrainingModel.exercisesData and rebuilt there through
 * CREATOR. writeToParcel and the Parcel constructor handle the six fields in the same order.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TrainingToExerciseRelationModel implements Parcelable {
    public long id;
    public long elementId = 0;
    public long parentId = 0;
    public int sortOrder = 0;

    public float duration = 0;
    public String exerciseName = "";

    public TrainingToExerciseRelationModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the order of the reads in the Parcel constructor, including the float
        // duration before the name, or later values are read into the wrong fields.
        dest.writeLong(this.id);
        dest.writeLong(this.elementId);
        dest.writeLong(this.parentId);
        dest.writeInt(this.sortOrder);
        dest.writeFloat(this.duration);
        dest.writeString(this.exerciseName);
    }

    public TrainingToExerciseRelationModel(Parcel in) {
        this.id = in.readLong();
        this.elementId = in.readLong();
        this.parentId = in.readLong();
        this.sortOrder = in.readInt();
        this.duration = in.readFloat();
        this.exerciseName = in.readString();
    }

    /**
     * newArray and createFromParcel are listed in reverse of the other models; that order has no
     * effect.
     */
    public static final Parcelable.Creator<TrainingToExerciseRelationModel> CREATOR = new Parcelable.Creator<TrainingToExerciseRelationModel>() {
        @Override
        public TrainingToExerciseRelationModel[] newArray(int size) {
            return new TrainingToExerciseRelationModel[size];
        }

        @Override
        public TrainingToExerciseRelationModel createFromParcel(Parcel source) {
            return new TrainingToExerciseRelationModel(source);
        }
    };
}
