/*
 * Holds a reply whose value is one Photo, next to status and message. Gson fills it and the
 * getters only read it.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhotoResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private Photo value;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Photo getValue() {
        return value;
    }
}
