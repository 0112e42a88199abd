// Stand-in for ShareSDK's sample page (cn.sharesdk.demos) where a user could override share
// fields. Here it is a plain map that nothing fills, so every lookup gives the default.
package cn.sharesdk.demos;

import java.util.HashMap;
import java.util.Map;

public final class CustomShareFieldsPage {
    private static final Map<String, String> FIELDS = new HashMap<String, String>();

    private CustomShareFieldsPage() {
    }

    public static String getString(String key, String defaultValue) {
        synchronized (FIELDS) {
            String value = FIELDS.get(key);
            return value != null ? value : defaultValue;
        }
    }
}
