/*
 * Holds a user as Gson reads it: an int id, name and family, email, mobile number, gender, a
 * picture URL string with its int id, and two flags. Setters cover name, family, email, mobile
 * number, picture and originalUploadQuality, so code holding a parsed User can take in an edit
 * without parsing a new reply. The id, gender, pictureId and hasPassword always keep the values
 * they were parsed with.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("family")
    private String family;

    @SerializedName("email")
    private String email;

    @SerializedName("mobileNumber")
    private String mobileNumber;

    @SerializedName("gender")
    private String gender;

    @SerializedName("picture")
    private String picture;

    /**
     * An int, so an absent key reads as 0.
     */
    @SerializedName("pictureId")
    private int pictureId;

    /**
     * This flag and hasPassword read false when their key is absent.
     */
    @SerializedName("originalUploadQuality")
    private boolean originalUploadQuality;

    @SerializedName("hasPassword")
    private boolean hasPassword;

    /**
     * getUserId returns this same field.
     */
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getGender() {
        return gender;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getPictureId() {
        return pictureId;
    }

    public boolean isOriginalUploadQuality() {
        return originalUploadQuality;
    }

    public void setOriginalUploadQuality(boolean originalUploadQuality) {
        this.originalUploadQuality = originalUploadQuality;
    }

    /**
     * hasPassword is read through this method rather than an is-getter, and it has no setter.
     */
    public boolean userHasPassword() {
        return hasPassword;
    }
    /**
     * The sign-in replies name the user's id so.
     */
    public int getUserId() {
        return id;
    }
}
