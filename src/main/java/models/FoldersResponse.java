/*
 * Holds a reply whose value is a list of Folder objects. A missing or null value key leaves the
 * getter returning null, not an empty list.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class FoldersResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private ArrayList<Folder> value;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<Folder> getValue() {
        return value;
    }
}
