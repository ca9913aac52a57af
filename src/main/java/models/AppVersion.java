/*
 * Gson fills the four fields from the JSON keys named in @SerializedName, so renaming a field does
 * not break parsing. Serializable lets an instance go into an Intent or Bundle. When the
 * androidForceUpdate key is missing, the field reads as false.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppVersion implements Serializable {

    @SerializedName("androidVersion")
    private String androidVersion;

    @SerializedName("androidUpdateDescription")
    private String androidUpdateDescription;

    @SerializedName("androidUrl")
    private String androidUrl;

    @SerializedName("androidForceUpdate")
    private boolean androidForceUpdate;

    public String getAndroidVersion() {
        return androidVersion;
    }

    public String getAndroidUpdateDescription() {
        return androidUpdateDescription;
    }

    public String getAndroidUrl() {
        return androidUrl;
    }

    public boolean isAndroidForceUpdate() {
        return androidForceUpdate;
    }
}
