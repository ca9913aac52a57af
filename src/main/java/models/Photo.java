/*
 * Holds one photo as Gson reads it: a string id and name, two image URLs, a creation date string,
 * a double scale, the owner, the like state and counts, and a list of comments. Only likeStatus
 * and likesCount have setters, so code can update those two on a parsed Photo in place. Nothing
 * here ties them together, so whoever changes one has to change the other.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Photo implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("prevUrl")
    private String prevUrl;

    @SerializedName("thumbUrl")
    private String thumbUrl;

    @SerializedName("creationDate")
    private String creationDate;

    /**
     * A double, so an absent key reads as 0.0.
     */
    @SerializedName("scale")
    private double scale;

    @SerializedName("owner")
    private User owner;

    @SerializedName("likeStatus")
    private boolean likeStatus;

    @SerializedName("likesCount")
    private int likesCount;

    /**
     * Parsed separately from comments, so nothing makes it equal to comments.size(), and comments
     * itself can be null.
     */
    @SerializedName("commentsCount")
    private int commentsCount;

    @SerializedName("comments")
    private ArrayList<Comment> comments;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrevUrl() {
        return prevUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public double getScale() {
        return scale;
    }

    public User getOwner() {
        return owner;
    }

    public boolean getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(boolean likeStatus) {
        this.likeStatus = likeStatus;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }
}
