/*
 * Holds a reply whose value is one UserNotificationStatus, next to status and message. A missing
 * value reads as null.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserNotificationStatusResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private UserNotificationStatus value;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public UserNotificationStatus getValue() {
        return value;
    }
}
