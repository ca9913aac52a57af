/*
 * Static helpers grouped by concern: device and screen details, a fixed app version, input
 * validation, soft keyboard control, fragment removal, sign-out, connectivity checks, opening an
 * app or a web page, and Bitmap/Base64 conversion. The preference accessors read and write through
 * G.preferences, which stays null until G.onCreate or G.getSharedPreferences has run, so those
 * accessors need that to happen first. Sign-out ties several helpers together: it wipes the
 * preference store, sets the intro flag again, deletes the cache and restarts at the sign-in
 * screen.
 */
package application;

import activities.SignInActivity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.List;

import utils.FileUtils;

@SuppressWarnings("All")
public class AppConfig {
    //------------------------------ Device Info -----------------------------------
    public static int getOsName() {
        return 1;
    }
    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }
    /**
     * Classifies the device by the physical screen diagonal. Pixels divided by dots per inch give
     * inches per axis; a diagonal of 6.5 inches or more returns 2, anything smaller returns 1. For
     * example, 1080x1920 px at 420 dpi gives about 2.57 by 4.57 inches, a diagonal near 5.25, so
     * the result is 1.
     */
    public static int getDeviceType(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // An int pixel count divided by a float dpi is float division, so fractional inches are
        // kept.
        float screenHeight = (dm.heightPixels / dm.ydpi);
        float screenWidth = (dm.widthPixels / dm.xdpi);
        double screenInches = Math.sqrt((screenWidth * screenWidth) + (screenHeight * screenHeight));
        if (screenInches >= 6.5) {
            return 2;
        } else {
            return 1;
        }
    }
    /**
     * Joins brand, model and product with semicolons into one string.
     */
    public static String getDeviceMode() {
        return Build.BRAND + ";" + Build.MODEL + ";" + Build.PRODUCT;
    }
    /**
     * Returns physical width and height in inches as "width;height", each the axis pixel count
     * divided by that axis's dpi, printed at full float precision.
     */
    public static String getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenWidth = (dm.widthPixels / dm.xdpi);
        float screenHeight = (dm.heightPixels / dm.ydpi);
        return screenWidth+";"+screenHeight;
    }
    //------------------------------ App Version Info ------------------------------
    public static int getVersionCode() {
        return 107;
    }
    public static String getVersionName() {
        return "1.0.7";
    }
    //------------------------------ Validation ------------------------------------
    public static boolean validateEmail(String Email) {
        // Null or empty input returns false before the platform email pattern is tried, so the
        // matcher never receives null.
        return !TextUtils.isEmpty(Email) && Patterns.EMAIL_ADDRESS.matcher(Email).matches();
    }
    /**
     * Only the length is checked: six or more chars pass, so "abc123" is valid and "abc12" is not.
     * The argument must be non-null.
     */
    public static boolean validatePassword(String password) {
        return password.length() >= 6;
    }
    //------------------------------ Keyboard --------------------------------------
    public static void showKeyboard(Context context, EditText editText) {
        ((InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // Focus is requested after the keyboard is forced open, so typed input goes into this
        // field.
        editText.requestFocus();
    }
    /**
     * Closes the keyboard for the window holding editText, identified by that view's window token.
     */
    public static void hideKeyboard(Context context, EditText editText) {
        ((InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    //------------------------------ User Properties -------------------------------
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Many model strings already begin with the maker's name, so the maker is prefixed only
        // when it is missing. For example, manufacturer "Google" and model "Pixel 4" give "Google
        // Pixel 4". The startsWith check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }
    /**
     * Upper-cases only the first char and leaves the rest untouched, so "samsung" becomes
     * "Samsung"; null or empty input gives an empty string.
     */
    private static String capitalizeFirst(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }
    //------------------------------ SharedPreferences -----------------------------
    public static void setAuthId(String auth_id) {
        // apply() writes to disk asynchronously, but the in-memory value is visible to getAuthId
        // at once.
        G.preferences.edit().putString("authorization_id", auth_id).apply();
    }
    public static String getAuthId() {
        // Empty string when nothing was stored or after sign-out cleared the store.
        return G.preferences.getString("authorization_id", "");
    }
    public static void setSessionId(String session_id) {
        G.preferences.edit().putString("session_id", session_id).apply();
    }
    public static String getSessionId() {
        return G.preferences.getString("session_id", "");
    }
    public static void setEmail(String email) {
        G.preferences.edit().putString("email", email).apply();
    }
    public static String getEmail(String param) {
        // Returns the saved email, or an empty string if none was stored.
        return G.preferences.getString("email", "");
    }
    public static boolean getKeyguardStatus() {
        // Defaults to false until setKeyguardStatus stores a value.
        return G.preferences.getBoolean("keyguard_status", false);
    }
    public static void setKeyguardStatus(boolean keyguardStatus) {
        G.preferences.edit().putBoolean("keyguard_status", keyguardStatus).apply();
    }
    public static boolean isShowIntro() {
        // Defaults to true, so the intro shows on first launch and after the store is cleared
        // unless setShowIntro(false) has run.
        return G.preferences.getBoolean("show_intro", true);
    }
    public static void setShowIntro(boolean showIntro) {
        G.preferences.edit().putBoolean("show_intro", showIntro).apply();
    }
    //------------------------------ Remove Fragments ---------------------------------------
    public static void removeFragments(FragmentManager fragmentManager) {
        Log.i("LOG", "Start Removing Fragments");
        // getFragments can hold null slots, which are skipped. Each remaining fragment is removed
        // in one transaction, which is committed only when the list is non-empty.
        List<Fragment> existingFragments = fragmentManager.getFragments();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (existingFragments.size() > 0) {
            for (int i = 0; i < existingFragments.size(); i++) {
                Fragment fragment = existingFragments.get(i);
                if (fragment != null)
                    fragmentTransaction.remove(fragment);
            }
            fragmentTransaction.commit();
        }
    }
    //-----------------------------------  Sign Out --------------------------------------------
    public static void SignOut(Activity activity) {
        // Clears every key with a synchronous commit and binds G.preferences again, so the
        // removals that follow run on an already emptied store.
        G.clearSharedPreferences(activity);
        G.preferences.edit().remove("authorization_id").apply();
        G.preferences.edit().remove("session_id").apply();
        G.preferences.edit().remove("app_id").apply();
        G.preferences.edit().remove("phone_number").apply();

        // Clearing removed show_intro, whose default is true; setting it to false stops the intro
        // from appearing again after sign-out.
        AppConfig.setShowIntro(false);
        FileUtils.deleteCache(activity);
        Intent intent = new Intent(activity, SignInActivity.class);
        // CLEAR_TOP finishes activities above an existing SignInActivity in the task, and finish()
        // closes the current screen so Back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
    //------------------------------- Network Connection -----------------------------------------
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null otherwise check if we are connected
        if (ni != null && ni.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }
    //------------------------------ Open App Or Site -------------------------------------------
    public static void openIntentOrSite(Context context, Uri uri, String packageName, String url) {
        Intent faqIntent = new Intent(Intent.ACTION_VIEW, uri);
        // The URI is first tried in the given app. If that package has no matching activity, the
        // ActivityNotFoundException leads to a plain view of url instead; that fallback start has
        // no catch of its own.
        faqIntent.setPackage(packageName);
        try {
            context.startActivity(faqIntent);
        } catch (ActivityNotFoundException ex) {
            faqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(faqIntent);
        }
    }
    //----------------------------- String to Image Base64 & Image Base64 to String -------------
    public static String bitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // DEFAULT flags insert line breaks into the Base64 text; stringToBitMap decodes with the
        // same flags.
        String temp = Base64.encodeToString(b, Base64.DEFAULT);
        return temp;
    }
    public static Bitmap stringToBitMap(String encodedString) {
        try {
            // Invalid Base64 throws here and the method returns null; BitmapFactory also returns
            // null when the bytes are not a decodable image.
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitmap;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }
}
