/*
 * Checks Android runtime permissions for an activity and reports the outcome through the
 * OnPermissionResponse callback. Below API 23 permissions are granted at install, so both
 * checkPermission overloads report granted at once. On newer versions they report granted if every
 * permission is already held; otherwise they store the requested permissions, register a broadcast
 * receiver and ask the system for them with request code 1. When a PERMISSION_RESPONSE broadcast
 * arrives, the receiver rereads the stored permissions' current state and passes it to
 * onRequestPermissionsResult, which reports granted or denied. Each check overwrites the listener
 * and activity fields, so one handler serves one request at a time.
 */
package handlers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class PermissionHandler {

    private OnPermissionResponse responseListener;
    private Activity activity;
    private BroadcastReceiver resultReceiver;
    /**
     * Remembered so the receiver can recheck the same permissions later; set only when a request
     * is made.
     */
    private String[] requestedPermissions;


    public void checkPermission(Activity activity, String[] permissions,OnPermissionResponse onPermissionResponse) {
        this.responseListener = onPermissionResponse;
        this.activity = activity;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The granted callback fires only at the last index, so every permission must pass
            // first. For {A, B} with A held and B not: i=0 passes without a callback, i=1 fails,
            // the request goes out for both A and B, and setting i to the length ends the loop so
            // no second request is sent.
            for (int i = 0 ; i < permissions.length ; i++){
                if (this.activity.checkSelfPermission(permissions[i])
                        == PackageManager.PERMISSION_GRANTED) {
                    //resume tasks needing this permission
                    if (i == permissions.length-1){
                        responseListener.onPermissionGranted();
                        Log.v("TAG","Permission is granted");
                    }
                } else {
                    //Request permission
                    i = permissions.length;
                    requestedPermissions = permissions;
                    registerResultReceiver();
                    ActivityCompat.requestPermissions(this.activity, permissions, 1);
                    Log.v("TAG","Request permission");

                }
            }

        } else {
            //permission is automatically granted on sdk<23
            Log.v("TAG","Permission is granted");
            responseListener.onPermissionGranted();
        }
    }

    public void checkPermission(Activity activity,String permission,OnPermissionResponse onPermissionResponse) {
        this.responseListener = onPermissionResponse;
        this.activity = activity;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.activity.checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED) {
                //resume tasks needing this permission
                responseListener.onPermissionGranted();
            } else {
                //Request permission
                requestedPermissions = new String[]{permission};
                registerResultReceiver();
                ActivityCompat.requestPermissions(this.activity, new String[]{permission}, 1);
            }

        } else {
            //permission is automatically granted on sdk<23
            Log.v("TAG","Permission is granted");
            responseListener.onPermissionGranted();
        }
    }

    /**
     * Granted only when every requested permission was granted.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // an interrupted request delivers no results; treat it as denied
        boolean allGranted = grantResults != null && grantResults.length > 0;
        // Stops at the first non-granted entry: {GRANTED, DENIED} ends with allGranted false and
        // reports denied.
        for (int i = 0; allGranted && i < grantResults.length; i++)
            allGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        if (allGranted){
            responseListener.onPermissionGranted();
        } else {
            responseListener.onPermissionDenied();
        }
    }


    private void registerResultReceiver() {
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without extras are ignored, and the receiver stays registered for the
                // next one.
                Bundle data = intent.getExtras();
                if (data != null) {
                    int requestCode = data.getInt("requestCode");
                    String[] permissions = requestedPermissions;
                    // The results come from rereading each permission now, not from the system's
                    // result arrays, giving PERMISSION_GRANTED or PERMISSION_DENIED per entry in
                    // the same order as requestedPermissions.
                    int[] grantResults = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        grantResults[i] = ActivityCompat.checkSelfPermission(activity, permissions[i]);
                    }
                    onRequestPermissionsResult(requestCode, permissions, grantResults);
                    // Unregisters after handling one response, so each request gets at most one
                    // result from this receiver.
                    activity.unregisterReceiver(this);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("PERMISSION_RESPONSE");
        activity.registerReceiver(resultReceiver, filter);
    }


    /**
     * Implemented by the caller to resume or abandon the work that needs the permissions.
     */
    public interface OnPermissionResponse {
        void onPermissionGranted();
        void onPermissionDenied();
    }
}
