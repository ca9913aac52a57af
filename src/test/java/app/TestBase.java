/*
 * Gives every Robolectric test a fresh Backend HTTP server and a reset app state. Before each test
 * the server starts on a free port, its address goes into the axbox.server system property, and
 * the static fields of G go back to their defaults; after the test all of this is undone.
 * Server-side data such as accounts, folders and photos is made directly through the app's
 * NewWebServiceApi client and a raw multipart POST, so tests need not click through sign-up. Other
 * helpers pump the main looper until a condition holds, and next builds on that to open whatever
 * activity the app started. serverError swaps the property to a server that always fails, and
 * scrollToEndThroughAServerError then swaps it back.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;

import apis.ClientApi;
import apis.NewWebServiceApi;

import application.AppConfig;
import application.G;

import backend.Backend;

import controllers.CustomTextInputLayout;

import handlers.UrlsHandler;

import me.axbox.app.R;

import models.Folder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the backend replacement for each test and points the app at it through the URL setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    /**
     * A new Backend for each test, so accounts, folders and auth ids never carry over from one
     * test to the next.
     */
    protected Backend backend;
    /**
     * Set only by serverError, and null in tests that never call it, which is why stopBackend
     * checks it before stopping.
     */
    private HttpServer failing;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend().start();
        // serverError and scrollToEndThroughAServerError change this property in the middle of a
        // test and expect later requests to follow it. They rely on the app reading the address
        // from here for each request.
        System.setProperty("axbox.server", backend.url());
        // Each test starts as a new process would: the app's static state at its defaults.
        G.user = null;
        G.currentFolder = null;
        G.photos.clear();
        G.isFolderChanged = false;
        G.currentPhotoPosition = -1;
        G.guid = "";
        G.maxSelectImageSize = 99;
    }

    @After
    public void stopBackend() {
        backend.stop();
        if (failing != null)
            failing.stop(0);
        // Cleared so that a later test never points at this test's port, which is closed by now.
        System.clearProperty("axbox.server");
    }

    /** Signs in a new account as a finished sign-in leaves it: its auth id saved, intro seen. */
    protected String signedIn(String name, String mobile) throws IOException {
        String authId = backend.addAccount(name, "Tester", name.toLowerCase() + "@example.com", mobile, "secret1");
        AppConfig.setAuthId(authId);
        AppConfig.setShowIntro(false);
        // fields() takes AUTHID from AppConfig, so setAuthId must come before this call. The user
        // is then read back with the id just saved.
        G.user = api().getUser(fields()).execute().body().getValue();
        return authId;
    }

    /** Points the app at a server that answers every request with 500, half a second later. */
    protected void serverError() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            try {
                // Each reply comes at least half a second late. settle() pumps for one second,
                // which leaves time for the 500 to arrive and be handled.
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            // A length of -1 sends no body, so the reply is a bare 500.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // Requests go to this failing server until the property is set back to the backend, or
        // stopBackend clears it.
        System.setProperty("axbox.server", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
    }

    /** Scrolls to the end while the server fails, then, with the backend back, scrolls there again. */
    protected void scrollToEndThroughAServerError(NestedScrollView scroll) throws Exception {
        serverError();
        // Going to the top first makes the jump to 100000 a real change of position even when the
        // view is already at the end. 100000 is past any content height, and NestedScrollView
        // clamps it to the bottom.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        // Waits for the failed request to come back and be handled before switching servers, so
        // the retry below is a separate load.
        settle();
        System.setProperty("axbox.server", backend.url());
        scroll.scrollTo(0, 0);
        // No settle here: the caller waits for the page loaded from the backend itself.
        scroll.scrollTo(0, 100000);
    }

    /** The start and count of the range last inserted into the list's adapter, from now on. */
    protected static int[] lastInsert(RecyclerView list) {
        // An array because the anonymous observer can only change a final reference's contents. It
        // stays {0, 0} until an insert is seen.
        int[] inserted = new int[2];
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Overwritten on each insert, so only the latest range is kept; for example, ten
                // items appended after ten gives {10, 10}.
                inserted[0] = positionStart;
                inserted[1] = itemCount;
            }
        });
        return inserted;
    }

    protected static NewWebServiceApi api() {
        return ClientApi.createService(NewWebServiceApi.class);
    }

    /** Fields of a call: the saved auth id, then key and value pairs. */
    protected static Map<String, String> fields(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // AUTHID is put before the pairs, so a pair named AUTHID replaces it. fields("guid", "g1")
        // gives AUTHID plus guid=g1. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last key.
        map.put("AUTHID", AppConfig.getAuthId());
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    protected static Folder createFolder(String name) throws IOException {
        // The folder belongs to whoever holds the saved auth id, so signedIn must run first.
        return api().createAlbum(fields("name", name, "description", "")).execute().body().getValue();
    }

    /** Uploads count small photos to the folder, as the app's upload does. */
    protected static void upload(String guid, int count) throws IOException {
        // AUTHID and guid go as plain parts and each photo as a file part. Backend's multipart
        // parser tells the two kinds apart by the presence of a filename.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("AUTHID", AppConfig.getAuthId()).addFormDataPart("guid", guid);
        for (int i = 0; i < count; i++)
            body.addFormDataPart("image_" + i, "photo" + System.nanoTime() + ".jpg",
                    RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{(byte) i, 1, 2, 3}));
        // The response is closed unread: the result is not checked here, so a refused upload goes
        // unnoticed by this helper.
        new OkHttpClient().newCall(new Request.Builder().url(UrlsHandler.getUrl(UrlsHandler.UPLOAD_URL))
                .post(body.build()).build()).execute().close();
    }

    /** Puts picture files on the device and lists them in the media store, newest first. */
    protected static void devicePictures(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "picture" + i + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The resolver of the Robolectric application, so the pictures are visible to any
            // activity of the app in this test.
            ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            // insert returns the new item's URI, and openOutputStream writes the file behind it.
            // try-with-resources closes the stream on each pass.
            try (OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))) {
                out.write(new byte[]{(byte) i, 9, 9, 9, 9});
            }
        }
    }

    protected static void type(Activity activity, int inputId, String text) {
        ((CustomTextInputLayout) activity.findViewById(inputId)).setText(text);
    }

    /** Clicks the button inside a CustomLoadingButton. */
    protected static void press(Activity activity, int loadingButtonId) {
        // The id names the outer CustomLoadingButton; the click goes to the view with id btn found
        // inside it.
        activity.findViewById(loadingButtonId).findViewById(R.id.btn).performClick();
    }

    /** Clicks a button of the dialog shown last. */
    protected static void clickInDialog(int buttonId) {
        // Throws NullPointerException if no dialog has been shown yet, so wait for one first, as
        // StartTest does.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15-second limit is wall-clock time, while each pass moves Robolectric's clock ahead
        // by 100 ms. Delayed posts on the main looper therefore run far sooner than they would in
        // real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives other threads, such as those carrying HTTP calls, time to
            // deliver the work they post to the main looper.
            Thread.sleep(10);
        }
    }

    /** Lets the replies in flight arrive and their handlers run. */
    protected void settle() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        // Uses waitFor as a loop that pumps the looper for one real second. The condition depends
        // only on time, so it never reaches the 15-second timeout.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Opens the activity that the app itself started next, as the system would. */
    protected <T extends Activity> T next(Class<T> type) throws Exception {
        // A one-element array lets the lambda hand back the intent it read.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call to next consumes one
        // start. A start left unread earlier would be returned before the expected one.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Fails if the app started a different activity than the one asked for.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // Builds the activity from the intent the app sent, so its extras reach onCreate. setup()
        // runs it through to the resumed state.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
