// Stand-in for ShareSDK's sample share callback (cn.sharesdk.demos). Here it logs how the
// hand-off to the chooser went; the app reads no share result.
package cn.sharesdk.demos;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.framework.PlatformActionListener;

public class OneKeyShareCallback implements PlatformActionListener {
    private static final String TAG = "OneKeyShareCallback";
    private final String from;

    public OneKeyShareCallback(Context context) {
        from = context == null ? "?" : context.getClass().getSimpleName();
    }

    @Override
    public void onComplete(int action) {
        Log.i(TAG, from + ": share handed to the chooser, action " + action);
    }

    @Override
    public void onError(int action, Throwable error) {
        Log.w(TAG, from + ": share failed, action " + action, error);
    }
}
