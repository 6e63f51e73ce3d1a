/* Stand-in for Fast Android Networking (not served here): see stubs/java/com/androidnetworking/AndroidNetworking.java. */
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(Throwable cause) {
        super(cause);
    }
}
