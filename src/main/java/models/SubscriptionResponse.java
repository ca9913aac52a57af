/*
 * Holds a reply whose value is one Subscription, next to status and message. A reply without a
 * value gives null.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubscriptionResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private Subscription value;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Subscription getValue() {
        return value;
    }
}
