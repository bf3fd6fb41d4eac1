/*
 * Writes an okhttp3 response body to destFileDir/destFileName, creating the folder, and posts
 * progress, success and error to the main looper; a non-2xx status is reported through onError.
 */
package com.lzy.okgo.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for OkGo's FileCallback (see OkGo): writes the response body to destFileDir/destFileName,
 * creating the folder, and reports on the main looper. An HTTP error status is an error.
 */
public abstract class FileCallback implements Callback {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public abstract void onSuccess(File file, Call call, Response response);

    public void onError(Call call, Response response, Exception e) {
    }

    /** The fraction of the body written so far, when its length is known. */
    public void downloadProgress(float progress) {
    }

    @Override
    public void onFailure(Call call, IOException e) {
        main.post(() -> onError(call, null, e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + call.request().url());
            }
            File dir = new File(destFileDir);
            dir.mkdirs();
            File file = new File(dir, destFileName);
            long total = body.contentLength();
            long done = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        float progress = (float) done / total;
                        main.post(() -> downloadProgress(progress));
                    }
                }
            }
            main.post(() -> onSuccess(file, call, response));
        } catch (Exception e) {
            main.post(() -> onError(call, response, e));
        }
    }
}
