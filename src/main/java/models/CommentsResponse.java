/*
 * Holds a reply whose value is a list of Comment objects. When the value key is missing or null,
 * the getter returns null rather than an empty list.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CommentsResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private ArrayList<Comment> value;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<Comment> getValue() {
        return value;
    }
}
