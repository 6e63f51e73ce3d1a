/* Stand-in for Fast Android Networking (not served here): see stubs/java/com/androidnetworking/AndroidNetworking.java. */
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
