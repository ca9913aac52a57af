/*
 * Holds a reply whose value is VerifyDetails: a mobileGuid string and a mobileVerified flag. The
 * nested class is static, so Gson can create it alone.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VerifyMobileNumberResponse implements Serializable {

    @SerializedName("status")
    private int status;

    @SerializedName("message")
    private String message;

    @SerializedName("value")
    private VerifyDetails value;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns null when the reply had no value object.
     */
    public VerifyDetails getValue() {
        return value;
    }

    /**
     * The verified number's guid, and whether it belongs to an account already.
     */
    public static class VerifyDetails implements Serializable {

        @SerializedName("mobileGuid")
        private String mobileGuid;

        /**
         * An absent key reads as false, which looks the same as a number with no account.
         */
        @SerializedName("mobileVerified")
        private boolean mobileVerified;

        public String getMobileGuid() {
            return mobileGuid;
        }

        public boolean isMobileVerified() {
            return mobileVerified;
        }
    }
}
