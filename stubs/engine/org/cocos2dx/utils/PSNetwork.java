/*
 * Stand-in for the cocos2d-x engine's network helper, which no registry serves and which is not
 * rebuilt. It answers for real from the device's ConnectivityManager; the start hands it the
 * application context once.
 */
package org.cocos2dx.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PSNetwork {

    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    /** True only while the device's Wi-Fi network is connected; false before a context is set. */
    public static boolean isLocalWiFiAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }
}
