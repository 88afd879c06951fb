/*
 * Carries three strings, a required version, a recommended version and an update link, through a
 * Parcel; the Parcel constructor and writeToParcel handle them in the same fixed order, and plain
 * getters and setters expose them.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for client information to receive
 */
public class ClientInfoToReceiveModel implements Parcelable {
    private String requiredVersion;
    private String recommendedVersion;
    private String updateLink;

    /**
     * Constructor
     * @param in parcel
     */
    public ClientInfoToReceiveModel(Parcel in) {
        // Must read in the order writeToParcel writes: required, recommended, then link; swapping
        // two lines would silently exchange values because all three are strings.
        this.requiredVersion = in.readString();
        this.recommendedVersion = in.readString();
        this.updateLink = in.readString();
    }

    /**
     * All three fields start null until set.
     */
    public ClientInfoToReceiveModel() {
    }

    /**
     * Creator required by android to use parcelable
     */
    public static final Parcelable.Creator<ClientInfoToReceiveModel> CREATOR = new Parcelable.Creator<ClientInfoToReceiveModel>() {
        @Override
        public ClientInfoToReceiveModel createFromParcel(Parcel source) {
            return new ClientInfoToReceiveModel(source);
        }

        @Override
        public ClientInfoToReceiveModel[] newArray(int size) {
            return new ClientInfoToReceiveModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so an unset field is written as null and read back as null.
        dest.writeString(this.requiredVersion);
        dest.writeString(this.recommendedVersion);
        dest.writeString(this.updateLink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setRecommendedVersion(String recommendedVersion) {
        this.recommendedVersion = recommendedVersion;
    }

    public void setRequiredVersion(String requiredVersion) {
        this.requiredVersion = requiredVersion;
    }

    public void setUpdateLink(String updateLink) {
        this.updateLink = updateLink;
    }

    public String getRecommendedVersion() {
        return recommendedVersion;
    }

    public String getRequiredVersion() {
        return requiredVersion;
    }

    public String getUpdateLink() {
        return updateLink;
    }
}
