package com.androidnetworking.interfaces;

/**
 * Stand-in for Fast Android Networking's upload progress listener, which no registry serves.
 */
public interface UploadProgressListener {

    void onProgress(long bytesUploaded, long totalBytes);
}
