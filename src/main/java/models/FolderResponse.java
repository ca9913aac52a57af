/*
 * Holds a reply whose value is one Folder, next to status and message. Gson fills it and the
 * getters only read it.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FolderResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private Folder value;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Folder getValue() {
        return value;
    }
}
