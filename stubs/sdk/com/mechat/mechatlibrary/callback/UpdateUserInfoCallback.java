// Stand-in for the Mechat chat SDK (com.mechat.mechatlibrary): told whether MCUserConfig kept the
// user info. The app passes null; the stand-in calls it when one is given.
package com.mechat.mechatlibrary.callback;

public interface UpdateUserInfoCallback {
    void onSuccess();

    void onFailure(String message);
}
