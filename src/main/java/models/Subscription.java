/*
 * Holds a subscription as Gson reads it: a plan name string and two Progress bars, one under
 * spaceProgress and one under dayProgress. Either bar is null when its key is absent.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Subscription implements Serializable {

    @SerializedName("subscriptionPlan")
    private String subscriptionPlan;

    @SerializedName("spaceProgress")
    private Progress spaceProgress;

    @SerializedName("dayProgress")
    private Progress dayProgress;

    public String getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public Progress getSpaceProgress() {
        return spaceProgress;
    }

    public Progress getDayProgress() {
        return dayProgress;
    }

    /**
     * One bar of the plan: where it starts and ends, what remains, and the labels of each.
     */
    public static class Progress implements Serializable {
        /**
         * Gson matches the keys remaindValue, startLable, endLable and remaindLable as spelled
         * here, so renaming a key to its usual spelling would leave that field at 0 or null. The
         * three values are ints, and nothing checks that remaindValue lies between startValue and
         * endValue. The labels are strings kept as given, not formatted from the numbers.
         */
        @SerializedName("startValue")
        private int startValue;

        @SerializedName("endValue")
        private int endValue;

        @SerializedName("remaindValue")
        private int remaindValue;

        @SerializedName("startLable")
        private String startLable;

        @SerializedName("endLable")
        private String endLable;

        @SerializedName("remaindLable")
        private String remaindLable;

        public int getStartValue() {
            return startValue;
        }

        public int getEndValue() {
            return endValue;
        }

        public int getRemaindValue() {
            return remaindValue;
        }

        public String getStartLable() {
            return startLable;
        }

        public String getEndLable() {
            return endLable;
        }

        public String getRemaindLable() {
            return remaindLable;
        }
    }
}
