package dk.alririo.platforms.bmp.models;

import android.os.Parcelable;

/**
 * Implementations must also meet Parcelable, including describeContents and writeToParcel.
 */
public interface UserModelInterface extends Parcelable {
    public void setUsername(String username);

    public void setPassword(String password);

    public String getUsername();

    public String getPassword();
}
