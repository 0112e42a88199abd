// Stand-in for ShareSDK (cn.sharesdk.framework): the share service's lifecycle. Here there is no
// network service; it keeps whether it is started and the timeouts set (per process).
package cn.sharesdk.framework;

import android.content.Context;

public final class ShareSDK {
    private static volatile boolean started;
    private static volatile int connTimeout;
    private static volatile int readTimeout;

    private ShareSDK() {
    }

    public static void initSDK(Context context) {
        started = true;
    }

    public static void setConnTimeout(int millis) {
        connTimeout = millis;
    }

    public static void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    public static void stopSDK(Context context) {
        started = false;
    }
}
