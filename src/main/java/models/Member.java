/*
 * Holds one member entry as Gson reads it: the User, an int image count and an admin flag, all
 * read-only after parsing.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Member implements Serializable {

    @SerializedName("user")
    private User user;

    @SerializedName("imagesCount")
    private int imagesCount;

    @SerializedName("admin")
    private boolean admin;

    public User getUser() {
        return user;
    }

    public int getImagesCount() {
        return imagesCount;
    }

    public boolean isAdmin() {
        return admin;
    }
}
