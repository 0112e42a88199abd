// Stand-in for the JPush SDK (cn.jpush.android.api): the push service entry points. Here no
// push connection exists: the stopped/resumed state and the alias/tags are kept in the app's
// SharedPreferences file "jpush_standin" (keys "stopped", "alias", "tags"), and setAliasAndTags
// answers on the main looper with the code the system property "stub.jpush.aliasCode" gives
// (default 0, success; e.g. 6002, a timeout, keeps nothing). init/onResume/onPause only note that
// they ran.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class JPushInterface {
    private static final String PREFS = "jpush_standin";
    private static final String TAG = "JPushStandIn";
    private static boolean debug;

    private JPushInterface() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean enable) {
        debug = enable;
    }

    public static void init(Context context) {
        if (debug) {
            Log.d(TAG, "init, stopped=" + isPushStopped(context));
        }
    }

    public static void onResume(Context context) {
        if (debug) {
            Log.d(TAG, "onResume " + context.getClass().getSimpleName());
        }
    }

    public static void onPause(Context context) {
        if (debug) {
            Log.d(TAG, "onPause " + context.getClass().getSimpleName());
        }
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).commit();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).commit();
    }

    /** A null alias or null tags leave the kept value unchanged, as the real call does. */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
            final TagAliasCallback callback) {
        final int code = Integer.getInteger("stub.jpush.aliasCode", 0);
        if (code != 0) {
            answer(callback, code, alias, tags);
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        if (alias != null) {
            editor.putString("alias", alias);
        }
        if (tags != null) {
            editor.putStringSet("tags", new HashSet<String>(tags));
        }
        editor.commit();
        answer(callback, 0, alias, tags);
    }

    private static void answer(final TagAliasCallback callback, final int code, final String alias,
            final Set<String> tags) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(code, alias, tags);
                }
            });
        }
    }
}
