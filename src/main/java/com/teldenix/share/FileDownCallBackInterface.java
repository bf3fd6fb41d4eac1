/*
 * Callbacks for one file download: finished file, failure, or progress.
 */
package com.teldenix.share;

import java.io.File;

/**
 * describe: 下载文件回调
 */
public interface FileDownCallBackInterface {
    void onSuccess(File downloadedFile);
    void onFail(Exception e);
    void onProgress(float v);
}
