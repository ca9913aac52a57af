/*
 * Holds one comment as Gson reads it: an int id, the body text, the owning User, a relativeDate
 * string kept as given, and an isOwner flag.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Comment implements Serializable {

    @SerializedName("id")
    private int id;

    @SerializedName("body")
    private String body;

    @SerializedName("owner")
    private User owner;

    @SerializedName("relativeDate")
    private String relativeDate;

    /**
     * Read from the key isOwner. An absent key reads as false, and the getter of the same name
     * returns it.
     */
    @SerializedName("isOwner")
    private boolean isOwner;

    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public User getOwner() {
        return owner;
    }

    public String getRelativeDate() {
        return relativeDate;
    }

    public boolean isOwner() {
        return isOwner;
    }
}
