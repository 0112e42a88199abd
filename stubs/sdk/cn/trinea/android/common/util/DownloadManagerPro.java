// Stand-in for trinea android-common (cn.trinea.android.common.util): a helper over Android's
// DownloadManager. Here getStatusById asks the real DownloadManager for the download's status.
package cn.trinea.android.common.util;

import android.app.DownloadManager;
import android.database.Cursor;

public class DownloadManagerPro {
    private final DownloadManager downloadManager;

    public DownloadManagerPro(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    /** The download's DownloadManager.STATUS_* value, or -1 when there is no such download. */
    public int getStatusById(long downloadId) {
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : -1;
        } finally {
            c.close();
        }
    }
}
