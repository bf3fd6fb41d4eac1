/*
 * Downloads a URL into dir/fileName through OkGo's GET request and forwards the FileCallback's
 * success, error and progress events unchanged to the given FileDownCallBackInterface. The class
 * keeps no state, so concurrent downloads do not interfere with one another.
 */
package com.teldenix.share;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

/**
 * describe: 文件下载
 */
public class FileDownUpLoad {

    /**
     * Downloads url into dir/fileName with OkGo and reports on the main thread.
     */
    public static void downLoadFile(String tag, String url, String dir, String fileName,
                                    final FileDownCallBackInterface callBack) {
        // callBack is only used when an event arrives, so a null callBack fails inside the
        // callback rather than at this call.
        OkGo.get(url).execute(new FileCallback(dir, fileName) {
            @Override
            public void onSuccess(File file, Call call, Response response) {
                callBack.onSuccess(file);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                callBack.onFail(e);
            }

            @Override
            public void downloadProgress(float progress) {
                callBack.onProgress(progress);
            }
        });
    }
}
