/*
 * Holds a reply whose value is a list of Photo objects. UploadResponse extends it unchanged. A
 * missing list reads as null.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotosResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private ArrayList<Photo> value;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<Photo> getValue() {
        return value;
    }
}
