/*
 * Holds one notification as Gson reads it: an int id, a string type, a title, a date string from
 * the key persianDate, a User, and lists of new users and photos. Any of the object and list
 * fields is null when its key is absent, so readers must check before iterating.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Notification implements Serializable {

    @SerializedName("id")
    private int id;

    @SerializedName("type")
    private String type;

    @SerializedName("title")
    private String title;

    @SerializedName("persianDate")
    private String persianDate;

    @SerializedName("user")
    private User user;

    @SerializedName("newUsers")
    private ArrayList<User> newUsers;

    @SerializedName("photos")
    private ArrayList<Photo> photos;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPersianDate() {
        return persianDate;
    }

    public User getUser() {
        return user;
    }

    public ArrayList<User> getNewUsers() {
        return newUsers;
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }
}
