/* SKELETON: to be finished under its issue. */
package com.alnedex.falconvpn.helpers;

import android.content.Context;

public class TotalTraffic {
    public static void saveTotal(Context context) {
    }
}
