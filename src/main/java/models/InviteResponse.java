/*
 * Holds a reply whose value is an Invite, next to status and message.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InviteResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private Invite value;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns null when the reply had no value object.
     */
    public Invite getValue() {
        return value;
    }

    /**
     * The invite link and the text shared with it.
     */
    public static class Invite implements Serializable {

        /**
         * Gson fills both fields from the keys inviteUrlAxbox and shareMessageAxbox, spelled
         * exactly as here. The nested class is static, so Gson can build it without an enclosing
         * InviteResponse.
         */
        @SerializedName("inviteUrlAxbox")
        private String inviteUrlAxbox;

        @SerializedName("shareMessageAxbox")
        private String shareMessageAxbox;

        public String getInviteUrlAxbox() {
            return inviteUrlAxbox;
        }

        public String getShareMessageAxbox() {
            return shareMessageAxbox;
        }
    }
}
