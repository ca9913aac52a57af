/*
 * Holds a profile as Gson reads it: the User, a lastVisit string kept as given, and photo, like
 * and comment counts that read 0 when their key is missing. Nothing changes after parsing.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Profile implements Serializable {

    @SerializedName("user")
    private User user;

    @SerializedName("lastVisit")
    private String lastVisit;

    @SerializedName("photosCount")
    private int photosCount;

    @SerializedName("likesCount")
    private int likesCount;

    @SerializedName("commentsCount")
    private int commentsCount;

    public User getUser() {
        return user;
    }

    public String getLastVisit() {
        return lastVisit;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }
}
