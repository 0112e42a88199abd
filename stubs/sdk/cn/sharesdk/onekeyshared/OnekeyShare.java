// Stand-in for ShareSDK's one-key share (cn.sharesdk.onekeyshared): the share menu. Here show()
// hands the title, the text with the title URL, and the image file (as EXTRA_STREAM, image/*;
// text/plain without an image) to Android's ACTION_SEND chooser, with FLAG_ACTIVITY_NEW_TASK when
// the context is not an Activity. Theme, dialog mode, SSO, silent, comment and site are kept only.
package cn.sharesdk.onekeyshared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.sharesdk.framework.PlatformActionListener;

import java.io.File;

public class OnekeyShare {
    private static final int ACTION_SHARE = 9;

    private String imagePath, title, titleUrl, text, comment, site;
    private OnekeyShareTheme theme = OnekeyShareTheme.CLASSIC;
    private boolean dialogMode, ssoDisabled, silent;
    private PlatformActionListener callback;

    public void setImagePath(String imagePath) { this.imagePath = imagePath; }

    public void setTitle(String title) { this.title = title; }

    public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }

    public void setText(String text) { this.text = text; }

    public void setComment(String comment) { this.comment = comment; }

    public void setSite(String site) { this.site = site; }

    public void setTheme(OnekeyShareTheme theme) { this.theme = theme; }

    public void setDialogMode() { dialogMode = true; }

    public void disableSSOWhenAuthorize() { ssoDisabled = true; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public void setCallback(PlatformActionListener callback) { this.callback = callback; }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        StringBuilder body = new StringBuilder(text == null ? "" : text);
        if (titleUrl != null && !titleUrl.isEmpty() && body.indexOf(titleUrl) < 0) {
            body.append(body.length() > 0 ? "\n" : "").append(titleUrl);
        }
        if (title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        send.putExtra(Intent.EXTRA_TEXT, body.toString());
        File image = imagePath == null ? null : new File(imagePath);
        if (image != null && image.isFile()) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
            send.setType("image/*");
        } else {
            send.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(send, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (RuntimeException e) {
            if (callback != null) {
                callback.onError(ACTION_SHARE, e);
            }
            return;
        }
        if (callback != null) {
            callback.onComplete(ACTION_SHARE);
        }
    }
}
