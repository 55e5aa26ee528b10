/*
 * Hooks DownloadTask invokes on the UI thread around a download.
 */
package com.velmebex.core.download;

public interface DownloadCallback {
    void onDownloadPrepare();

    void onChangeProgress(int progress);

    void onCompleted(boolean success, String message);

    boolean onCancel();
}
