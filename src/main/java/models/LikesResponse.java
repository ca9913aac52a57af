/*
 * Holds a reply whose value is a list of User objects. As with the other list replies, a missing
 * list comes back as null.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class LikesResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private ArrayList<User> value;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<User> getValue() {
        return value;
    }
}
