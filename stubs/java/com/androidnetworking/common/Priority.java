/* Stand-in for Fast Android Networking (not served here): see stubs/java/com/androidnetworking/AndroidNetworking.java. */
package com.androidnetworking.common;

public enum Priority {
    MEDIUM
}
