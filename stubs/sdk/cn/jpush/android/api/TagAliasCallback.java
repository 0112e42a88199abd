// Stand-in for the JPush SDK (cn.jpush.android.api): the answer to setAliasAndTags. Here the
// stand-in always answers code 0 (success) on the main looper.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
