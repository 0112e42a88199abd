// Stand-in for trinea android-common (cn.trinea.android.common.util): SharedPreferences helpers.
// Here values go to the app's SharedPreferences file "trinea_common".
package cn.trinea.android.common.util;

import android.content.Context;

public final class PreferencesUtils {
    private static final String NAME = "trinea_common";

    private PreferencesUtils() {
    }

    public static boolean putLong(Context context, String key, long value) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }
}
