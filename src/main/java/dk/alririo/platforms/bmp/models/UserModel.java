/*
 * Holds a platform user as a Parcelable so it can be passed between Android components.
 * writeToParcel flattens the ten fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. The getters and setters only read and write
 * fields, and username is the one field with a non-null default.
 */
package dk.alririo.platforms.bmp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The platform user. Gson writes the field names as JSON keys: the login call posts this model,
 * and BmpApplication stores it and reads "userId", "id", "name", "username", "email", "password",
 * "phone" and "keyvalues" back by name. roles holds the solutions the login reply lists.
 */
public class UserModel implements UserModelInterface {
    private long userId;
    private long id;
    private String name;
    /**
     * Starts as "" so that a model built with the no-argument constructor returns "" from
     * getUsername until a username is set; the Parcel constructor overwrites it with whatever was
     * written.
     */
    private String username = "";
    private String email;
    private String password;
    private String phone;
    private String address;
    private String keyvalues;
    private String[] roles;

    public UserModel() {
    }

    /**
     * Must mirror writeToParcel.
     */
    public UserModel(Parcel in) {
        // Each read takes the next value from the parcel, so the types and fields here must follow
        // writeToParcel exactly: two longs, seven strings, then one string array.
        this.userId = in.readLong();
        this.id = in.readLong();
        this.name = in.readString();
        this.username = in.readString();
        this.email = in.readString();
        this.password = in.readString();
        this.phone = in.readString();
        this.address = in.readString();
        this.keyvalues = in.readString();
        this.roles = in.createStringArray();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.userId);
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.username);
        dest.writeString(this.email);
        dest.writeString(this.password);
        dest.writeString(this.phone);
        dest.writeString(this.address);
        dest.writeString(this.keyvalues);
        dest.writeStringArray(this.roles);
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setKeyvalues(String keyvalues) {
        this.keyvalues = keyvalues;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public String[] getRoles() {
        return roles;
    }

    /**
     * Android finds this public static field by name when it rebuilds a UserModel from a parcel,
     * so its name, type and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel source) {
            return new UserModel(source);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };
}
