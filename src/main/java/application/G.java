/*
 * Sets up process-wide state in the Application subclass's onCreate and exposes it through static
 * fields and helpers used across the app. onCreate binds the layout inflater, location manager and
 * shared preferences, creates the app folders on external storage with a .nomedia marker in the
 * temps folder, then initialises the Metrix SDK. The helpers that start activities or add
 * fragments read currentActivity, so an activity must have stored itself there first; the
 * selectFragment methods also cast it to FragmentActivity. Other statics (current folder, photo
 * list, photo position) carry photo-sending state between screens.
 */
package application;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ir.metrix.sdk.Metrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import libraries.ConnectionDetector;

import me.axbox.app.R;

import models.Folder;
import models.Photo;
import models.User;

public class G extends MultiDexApplication {

    // used dimensions
    public static int screenWidth = 320;
    public static int screenHeight = 480;
    public static String screenOrientation = null;
    /**
     * Bound to the looper of the thread that loads this class, so posted work runs on that thread.
     */
    public final static Handler HANDLER = new Handler();
    public static LayoutInflater inflater = null;
    public static DisplayMetrics displaymetrics = null;
    public Context context;
    public static User user = null;
    /**
     * Resolved once at class load from the external storage root; the directory constants below
     * build on it.
     */
    public static final String DIR_SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String DIR_DATA = DIR_SDCARD + "/Android/data/com.axbox";
    public static final String DIR_APP = DIR_SDCARD + "/AxBox";
    /**
     * Same path as DIR_APP, so images are stored in the app folder itself.
     */
    public static final String DIR_IMAGES = DIR_APP;
    public static final String DIR_TEMPS = DIR_APP + "/temps";
    public static final String LOG_TAG = "Log Tag";
    public static Activity currentActivity = null;
    public static String currentClassName = null;
    public static String currentFragmentTag = "";
    public static int action = 0;
    public static int maxSelectImageSize = 99;
    public final static int SDK_VERSION = Build.VERSION.SDK_INT;

    //Keys
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String PUSH_NOTIFICATION = "pushNotification";
    public static final String SHARED_PREF = "axbox_firebase";
    public static final String TOPIC_GLOBAL = "global";
    public static final int NOTIFICATION_ID = 200;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 201;

    //SharedPreferences
    public static SharedPreferences preferences = null;

    //Location Manager
    public static LocationManager locationManager;

    public static boolean isInit = false;

    // ----------------------------- For Send Photo -----------------
    public static Folder currentFolder;
    public static ArrayList<Photo> photos = new ArrayList<>();
    public static boolean isFolderChanged;
    /**
     * -1 means no photo is selected.
     */
    public static int currentPhotoPosition = -1;
    public static String guid = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept because it outlives any single activity.
        context = getApplicationContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Preferences are bound here, before any AppConfig preference accessor runs, because those
        // accessors read G.preferences directly.
        getSharedPreferences(context);
        //create app directories
        File dataFolder = new File(G.DIR_APP);
        if (!dataFolder.exists()) {
            // mkdirs also creates missing parent folders; the exists check skips work on later
            // launches.
            dataFolder.mkdirs();
        }
        File imagesFolder = new File(G.DIR_IMAGES);
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        File tempsFolder = new File(G.DIR_TEMPS);
        if (!tempsFolder.exists()) {
            tempsFolder.mkdirs();
        }
        try {
            // A .nomedia file makes the media scanner skip the temps folder. createNewFile does
            // nothing if the file already exists, and opening it with append false truncates it to
            // empty.
            File f = new File(G.DIR_TEMPS + "/.nomedia");
            f.createNewFile();
            new FileOutputStream(f, false).close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // ------------------ For Metrix -------------
        Metrix.initialize(this, "YOUR_METRIX_APP_ID");
    }
    // Init methods
    public static void getSharedPreferences(Context context) {
        // Uses the same file name and private mode as clearSharedPreferences, so both refer to one
        // store.
        preferences = context.getSharedPreferences("com.axbox", Context.MODE_PRIVATE);
    }

    public static void clearSharedPreferences(Context context) {
        preferences = context.getSharedPreferences("com.axbox", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the store is already empty on disk when the caller
        // continues.
        preferences.edit().clear().commit();
    }

    /**
     * Adds the fragment on top of R.id.layHolder rather than replacing what is there, and records
     * a back-stack entry named by tag so Back removes it.
     */
    public static void selectFragment(final Fragment ui, final String tag) {

        ((FragmentActivity) currentActivity).getSupportFragmentManager().beginTransaction()
                .add(R.id.layHolder, ui, tag)
                .addToBackStack(tag)
                .commit();
    }

    public static void selectFragment(int id, final Fragment fragment, final String tag, boolean isBack) {
        FragmentActivity activity = (FragmentActivity) currentActivity;
        // With isBack true this matches the two-argument overload, except that the caller chooses
        // the container id.
        if (isBack) {
            activity.getSupportFragmentManager().beginTransaction().add(id, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        } else {
            // Otherwise the top back-stack entry is popped first so the new fragment takes the
            // place of the last one, and the new entry is left unnamed.
            activity.getSupportFragmentManager().popBackStack();
            activity.getSupportFragmentManager().beginTransaction().add(id, fragment, tag)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Walks the view tree recursively and sets the bundled iran_sans font on every TextView,
     * including subclasses such as Button and EditText. Each recursive call has its own try, so an
     * exception on one view is swallowed there and its siblings are still processed.
     */
    public static void overrideFonts(final Context context, final View v, final String strCustomTypeface) {

        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;

                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child, strCustomTypeface);
                }
            } else if (v instanceof TextView) {
                Typeface customTypeface = ResourcesCompat.getFont(context, R.font.iran_sans);
                ((TextView) v).setTypeface(customTypeface);
            }
        } catch (Exception e) {
        }
    }

    public static void clearCookies(Context mContext) {

        int currentapiVersion = Build.VERSION.SDK_INT;
        // API 22 and above use removeAllCookies, then flush to persist the removal. Older releases
        // route the removal through CookieSyncManager so it reaches storage.
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("IGAuthActivity", "Using ClearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d("IGAuthActivity", "Using ClearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(mContext);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    public static void urlIntent(Context context, String url) {
        // Opens url only when ConnectionDetector reports a connection and otherwise shows a long
        // toast. The activity is started through currentActivity, not the passed context.
        boolean isConnection = ConnectionDetector.isConnectingToInternet(context);
        if (isConnection) {
            final Intent currentAction = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            currentActivity.startActivity(currentAction);
        } else {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    public static void setEditTextMaxLength(EditText editText, int length) {
        // Replaces any filters already on the field with a single length limit.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        editText.setFilters(FilterArray);
    }

    public static void intentMessage(Context context, String appPackage, String title, String message, String errorMsg) {
        boolean isInstalled = isAppAvailable(context, appPackage);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // An empty package leaves the chooser open to all share targets. A named app that is not
        // installed shows errorMsg and still falls back to the unrestricted chooser.
        if (!appPackage.equals("")) {
            if (isInstalled) {
                shareIntent.setPackage(appPackage);
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        currentActivity.startActivity(Intent.createChooser(shareIntent, title));
    }

    public static boolean isAppAvailable(Context context, String appName) {
        PackageManager pm = context.getPackageManager();
        try {
            // An installed package is one that getPackageInfo finds; NameNotFoundException maps to
            // false.
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isTextPersian(String text) {
        // Matches only when every char is in the U+0600–U+06FF block or is a space, and there is
        // at least one char. Empty text, digits or Latin letters anywhere in the text give false.
        Pattern pattern = Pattern.compile("^[\\u0600-\\u06FF ]+$");
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    public static int pixelsToDp(float px, Context context) {
        // densityDpi / 160 is the scale factor. At 480 dpi it is 3, so 300 px gives 100 dp and 7
        // px gives 2 after the int cast truncates 2.33.
        return (int) (px / (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static int dpToPixel(float dp, Context context) {
        // The inverse of pixelsToDp: at 480 dpi, 10 dp becomes 30 px, with any fraction truncated.
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static boolean doesDeviceHaveSecuritySetup(Context context) {
        // From API 23 a single keyguard query covers PIN, pattern and password. Older versions
        // combine the lock-pattern setting with keyguard security, and either one being true is
        // enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isDeviceSecure(context);
        } else {
            return isLockPatternEnabled(context) || hasKeyguardSecurity(context);
        }
    }

    private static boolean isLockPatternEnabled(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        try {
            int lockPatternEnable =
                    Settings.Secure.getInt(contentResolver, Settings.Secure.LOCK_PATTERN_ENABLED);

            // A missing setting is logged and counts as not enabled; only the value 1 means
            // enabled.
            return lockPatternEnable == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
    }

    private static boolean hasKeyguardSecurity(Context context) {
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);

        return keyguardManager.isKeyguardSecure();
    }

    /**
     * isDeviceSecure exists only from API 23, and doesDeviceHaveSecuritySetup calls this method
     * only on that level or higher.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean isDeviceSecure(Context context) {
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);

        return keyguardManager.isDeviceSecure();
    }

}
