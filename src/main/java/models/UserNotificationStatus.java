/*
 * Holds eight notification switches as Gson reads them: one email flag and one mobile flag for
 * each of four events, namely posted photos, added members, comments and likes. All of them are
 * read-only here and read false when their key is missing. The account test expects
 * notifMobileLike to start on, and expects that turning it off leaves notifMobileComment on.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserNotificationStatus implements Serializable {

    /**
     * Each key pairs a channel, Email or Mobile, with an event, and one field is kept for every
     * pair.
     */
    @SerializedName("notifEmailPostPhoto")
    private boolean notifEmailPostPhoto;

    @SerializedName("notifMobilePostPhoto")
    private boolean notifMobilePostPhoto;

    @SerializedName("notifEmailAddMember")
    private boolean notifEmailAddMember;

    @SerializedName("notifMobileAddMember")
    private boolean notifMobileAddMember;

    @SerializedName("notifEmailComment")
    private boolean notifEmailComment;

    @SerializedName("notifMobileComment")
    private boolean notifMobileComment;

    @SerializedName("notifEmailLike")
    private boolean notifEmailLike;

    @SerializedName("notifMobileLike")
    private boolean notifMobileLike;

    public boolean isNotifEmailPostPhoto() {
        return notifEmailPostPhoto;
    }

    public boolean isNotifMobilePostPhoto() {
        return notifMobilePostPhoto;
    }

    public boolean isNotifEmailAddMember() {
        return notifEmailAddMember;
    }

    public boolean isNotifMobileAddMember() {
        return notifMobileAddMember;
    }

    public boolean isNotifEmailComment() {
        return notifEmailComment;
    }

    public boolean isNotifMobileComment() {
        return notifMobileComment;
    }

    public boolean isNotifEmailLike() {
        return notifEmailLike;
    }

    public boolean isNotifMobileLike() {
        return notifMobileLike;
    }
}
