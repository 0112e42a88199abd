// Stand-in for the JPush SDK (cn.jpush.android.api): the answer to setAliasAndTags. Here the
// stand-in answers on the main looper, code 0 (success) unless a test asks for another.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
