/*
 * Callbacks for the download of a Content item: starting, cancelling, and ending in success or
 * failure.
 */
package com.teldelor.demo.interfaces;

import com.teldelor.demo.models.contents.Content;

public interface ChangeDownloadStateListener {
    void startDownload(Content content);
    void cancelDownload(Content content);
    void afterSuccessDownload(Content context);
    void afterFailDownload(Content content);
}
