/*
 * Holds a sign-up reply whose value is SignupDetails. That is an empty subclass of SigninDetails,
 * so Gson reads the same authId, sessionId and user keys as for a sign-in.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SignupResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private SignupDetails value;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns null when the reply had no value object.
     */
    public SignupDetails getValue() {
        return value;
    }

    /**
     * The new account's session and its user, as a sign-in gives them.
     */
    public static class SignupDetails extends SigninResponse.SigninDetails {
    }
}
