/*
 * Holds one folder as Gson reads it: a string id, name and description, cover and invite links,
 * image and member counts, a notification count, an admin flag and five further booleans. Every
 * field except id and admin has a setter, so code holding a parsed Folder can change it in place
 * instead of parsing a fresh reply. Nothing here checks the values it is given.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Folder implements Serializable {

    /**
     * The id is a string here, unlike the int ids of User, Comment and Notification.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("coverUrl")
    private String coverUrl;

    /**
     * The counts are plain ints, so an absent key reads as 0 and a negative number is kept as it
     * arrives.
     */
    @SerializedName("imagesCount")
    private int imagesCount;

    @SerializedName("membersCount")
    private int membersCount;

    @SerializedName("inviteUrl")
    private String inviteUrl;

    /**
     * Read from the key newNotifCounts. The setter lets code change the count locally, for example
     * to setNewNotifCounts(0), without a new reply.
     */
    @SerializedName("newNotifCounts")
    private int newNotifCounts;

    /**
     * There is no setter, so admin always keeps the value it was parsed with.
     */
    @SerializedName("admin")
    private boolean admin;

    /**
     * This flag and the four booleans below it read false when their key is absent, so a reply
     * that leaves out allowUpload looks the same as one that sends false.
     */
    @SerializedName("allowUpload")
    private boolean allowUpload;

    @SerializedName("allowComment")
    private boolean allowComment;

    @SerializedName("allowEditAlbum")
    private boolean allowEditAlbum;

    @SerializedName("allowAddMember")
    private boolean allowAddMember;

    /**
     * Read from the key notificationStatus. Like the allow flags, it can be changed locally
     * through its setter.
     */
    @SerializedName("notificationStatus")
    private boolean notificationStatus;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public int getImagesCount() {
        return imagesCount;
    }

    public void setImagesCount(int imagesCount) {
        this.imagesCount = imagesCount;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    public void setInviteUrl(String inviteUrl) {
        this.inviteUrl = inviteUrl;
    }

    public int getNewNotifCounts() {
        return newNotifCounts;
    }

    public void setNewNotifCounts(int newNotifCounts) {
        this.newNotifCounts = newNotifCounts;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isAllowUpload() {
        return allowUpload;
    }

    public void setAllowUpload(boolean allowUpload) {
        this.allowUpload = allowUpload;
    }

    public boolean isAllowComment() {
        return allowComment;
    }

    public void setAllowComment(boolean allowComment) {
        this.allowComment = allowComment;
    }

    public boolean isAllowEditAlbum() {
        return allowEditAlbum;
    }

    public void setAllowEditAlbum(boolean allowEditAlbum) {
        this.allowEditAlbum = allowEditAlbum;
    }

    public boolean isAllowAddMember() {
        return allowAddMember;
    }

    public void setAllowAddMember(boolean allowAddMember) {
        this.allowAddMember = allowAddMember;
    }

    public boolean isNotificationStatus() {
        return notificationStatus;
    }

    public void setNotificationStatus(boolean notificationStatus) {
        this.notificationStatus = notificationStatus;
    }
}
