package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Stand-in for Fast Android Networking's download listener, which no registry serves.
 */
public interface DownloadListener {

    void onDownloadComplete();

    void onError(ANError anError);
}
