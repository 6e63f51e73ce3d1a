/* Stand-in for Fast Android Networking (not served here): see stubs/java/com/androidnetworking/AndroidNetworking.java. */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError error);
}
