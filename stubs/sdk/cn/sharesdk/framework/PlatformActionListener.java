// Stand-in for ShareSDK (cn.sharesdk.framework): told how a share went. Here OnekeyShare calls
// onComplete once the share was handed to Android's chooser, onError if that failed.
package cn.sharesdk.framework;

public interface PlatformActionListener {
    void onComplete(int action);

    void onError(int action, Throwable error);
}
