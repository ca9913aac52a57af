/*
 * Holds a reply whose value is a list of Member objects. A missing or null value key gives null
 * from the getter, not an empty list.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MembersResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private ArrayList<Member> value;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<Member> getValue() {
        return value;
    }
}
