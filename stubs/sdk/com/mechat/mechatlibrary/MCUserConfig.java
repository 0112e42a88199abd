// Stand-in for the Mechat chat SDK (com.mechat.mechatlibrary): the user's profile for the chat
// service. Here nothing is sent anywhere: setUserInfo keeps the maps in the app's
// SharedPreferences file "mechat_standin" (info keys as given, extra keys as "extra.<key>"),
// replacing what was kept before.
package com.mechat.mechatlibrary;

import android.content.Context;
import android.content.SharedPreferences;

import com.mechat.mechatlibrary.callback.UpdateUserInfoCallback;

import java.util.Map;

public class MCUserConfig {
    public void setUserInfo(Context context, Map<String, String> info, Map<String, String> extra,
            UpdateUserInfoCallback callback) {
        if (context == null || info == null) {
            if (callback != null) {
                callback.onFailure("no context or user info");
            }
            return;
        }
        SharedPreferences.Editor editor =
                context.getSharedPreferences("mechat_standin", Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, String> e : info.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                editor.putString("extra." + e.getKey(), e.getValue());
            }
        }
        editor.commit();
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
