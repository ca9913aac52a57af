/*
 * Shares one OkHttpClient and tracks tag and call pairs from started to ended so cancel can stop a
 * tag's calls; initialize does nothing here, unlike the library, which sets up its request queue.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Stand-in for Fast Android Networking, which no registry serves: downloads and multipart uploads
 * run on OkHttp, and their listeners are called on the main thread.
 */
public class AndroidNetworking {

    static OkHttpClient client = new OkHttpClient();
    private static final List<Object[]> running = new ArrayList<>();

    public static void initialize(Context context) {
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * Cancels every running request of that tag; each then reports an error with code 0.
     */
    public static void cancel(Object tag) {
        synchronized (running) {
            for (Iterator<Object[]> it = running.iterator(); it.hasNext(); ) {
                Object[] entry = it.next();
                if (entry[0] != null && entry[0].equals(tag)) {
                    ((Call) entry[1]).cancel();
                    it.remove();
                }
            }
        }
    }

    public static void started(Object tag, Call call) {
        synchronized (running) {
            running.add(new Object[]{tag, call});
        }
    }

    public static void ended(Call call) {
        synchronized (running) {
            for (Iterator<Object[]> it = running.iterator(); it.hasNext(); ) {
                if (it.next()[1] == call)
                    it.remove();
            }
        }
    }
}
