package ir.metrix.sdk;

import android.app.Application;

/**
 * Stand-in for the Metrix analytics SDK, which no registry serves: it records nothing.
 */
public class Metrix {

    public static void initialize(Application application, String appId) {
    }
}
