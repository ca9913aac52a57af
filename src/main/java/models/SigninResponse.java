/*
 * Holds a sign-in reply: a status, a message and SigninDetails with an authId, a sessionId and the
 * User. SignupResponse reuses SigninDetails by extending it, so both read the same keys. The
 * details class is static so that Gson can create it alone.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SigninResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private SigninDetails value;

    /**
     * The account test expects 1 here after a sign-in with the right password.
     */
    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public SigninDetails getValue() {
        return value;
    }

    /**
     * The signed-in session and its user.
     */
    public static class SigninDetails implements Serializable {

        /**
         * The account test sends this value back to the API under AUTHID to act as that session.
         */
        @SerializedName("authId")
        private String authId;

        @SerializedName("sessionId")
        private String sessionId;

        @SerializedName("user")
        private User user;

        public String getAuthId() {
            return authId;
        }

        public String getSessionId() {
            return sessionId;
        }

        public User getUser() {
            return user;
        }
    }
}
