/*
 * Receives Downloader events: start, percentage progress, finished file path and error message.
 */
package com.alletia.updatepoc;

public interface IDownloaderListener {
    void onDownloadStarted();

    void onProgressChanged(int progress);

    void onDownloadFinished(String fileFullDirection);

    void onDownloadError(String message);
}
