/*
 * Bridges JavaScript share requests to Android: a batch of image URLs is downloaded into a cache
 * folder and handed to the system share chooser, while text, web links and mini-program cards go
 * through the WeChat API in MainApplication.wxApi. The image batch keeps its progress in the
 * shared fields mFiles, mFinishedCount and mWaitingDialog, which the download callbacks update. A
 * storage prompt parks the request in savedArr and savedCallback until its listener replays it.
 * Thumbnails are fetched with OkGo, shrunk by compressImage and attached as thumbData; link shares
 * fall back to the launcher icon, mini-program shares fail without one.
 */
package com.teldenix.share;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.teldenix.MainApplication;
import com.teldenix.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.SendReqCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class DLShare extends ReactContextBaseJavaModule {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private IWXAPI api;
    /**
     * Files that finished downloading in the current batch, in completion order; sharePics reads
     * them and clears the list once the chooser is launched.
     */
    private List<File> mFiles = new ArrayList<>();
    /**
     * A request with more URLs is cut to the first nine; the rest are never fetched.
     */
    private static final int WX_MAX_SHARE_IMAGE_NUMBER = 9;// 最多分享几张图片
    /**
     * Counts finished downloads, failed ones included, in the current batch and is reset to 0 when
     * the batch ends.
     */
    private int mFinishedCount = 0;
    /**
     * Replaced by every showProgress call; cancelDialog dereferences it, so it must only run after
     * showProgress has set it.
     */
    private ProgressDialog mWaitingDialog;
    private ReactContext mReactContext;
    /**
     * The permission listener matches this code and returns false for results carrying any other
     * code.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 100;
    /**
     * Request parked while the storage prompt is open; the listener wraps savedArr back into a map
     * under urls and passes savedCallback on, so the replayed call answers the original JavaScript
     * caller.
     */
    private ReadableArray savedArr;
    private Callback savedCallback;

    public DLShare(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
    }


    /**
     * Downloads up to WX_MAX_SHARE_IMAGE_NUMBER images into the share cache and opens the chooser
     * once the last one has finished, then calls back true, or false when none downloaded. The
     * permission check runs before the empty-list check, so even an empty request can trigger the
     * prompt and be saved for replay.
     */
    @ReactMethod
    public void shareImageURLs(ReadableMap data,final Callback successCallback){

        // Stays null without a urls key; after the permission check this leads to the return
        // below, and no callback is invoked.
        ReadableArray urlArr = null;
        if (data.hasKey("urls"))
            urlArr = data.getArray("urls");
        final Activity activity = getCurrentActivity();
        // 检查存储权限
        if (!hasStoragePermission(activity)) {
            // 保存分享数据，等待权限授予后再执行
            savedArr = urlArr;
            savedCallback = successCallback;
            requestStoragePermission();
            return;
        }
        if (urlArr == null || urlArr.size() == 0){
            return;
        }
        // Batch size, e.g. 12 URLs give 9 and 4 URLs give 4; every callback below compares against
        // this same value.
        int size = urlArr.size() > WX_MAX_SHARE_IMAGE_NUMBER ? WX_MAX_SHARE_IMAGE_NUMBER : urlArr.size();
        showProgress();
        OkGo.init((Application)mReactContext.getApplicationContext());
        // File names join the current millisecond with the loop index, so files started in the
        // same millisecond still differ, e.g. suffixes _0.jpg and _1.jpg.
        for (int i = 0;i < size;i++){
            // Each callback captures the batch size, not its index. The last download to finish is
            // the one that finds mFinishedCount at size - 1, e.g. with size 3 the first two see 0
            // and 1 and increment, and the third sees 2 and shares.
            FileDownUpLoad.downLoadFile("share", urlArr.getString(i), Utils.getAppCachePath(activity),
                    System.currentTimeMillis()+"_"+i+".jpg",new FileDownCallBackInterface(){
                        @Override
                        public void onSuccess(File downloadedFile) {
                            // Stored before the count check, so the callback that completes the
                            // batch includes its own file in the share.
                            mFiles.add(downloadedFile);
                            // cancelDialog closes the dialog before the chooser opens; sharePics
                            // then resets the count and file list for the next batch.
                            if (mFinishedCount == size - 1){
                                cancelDialog();
                                sharePics();
                                // True means the chooser was launched, not that the user picked a
                                // target.
                                successCallback.invoke(true);
                            }else{
                                mFinishedCount++;
                            }
                        }

                        @Override
                        public void onFail(Exception e) {
                            // A failed download still counts toward the batch and is left out of
                            // the share; a batch with nothing downloaded closes the dialog, restarts
                            // the count and calls back false.
                            if (mFinishedCount < size - 1){
                                mFinishedCount++;
                            }else if (mFiles.isEmpty()){
                                cancelDialog();
                                mFinishedCount = 0;
                                successCallback.invoke(false);
                            }else{
                                // Some earlier download succeeded, so the final failure still
                                // shares the files that arrived; sharePics resets the count.
                                sharePics();
                                successCallback.invoke(true);
                            }
                        }

                        @Override
                        public void onProgress(float progress) {

                        }
                    });
        }
    }


    /**
     * Filters mFiles down to files whose headers decode as images, turns each into a content URI
     * through the app's FileProvider and opens a multi-image chooser, then resets the batch state
     * that shareImageURLs built up.
     */
    public void sharePics() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Header-only decoding fills outWidth and outHeight without allocating pixels; a file that
        // can't be decoded leaves them at -1, which the check below rejects.
        options.inJustDecodeBounds = true;
        List<File> validFiles = new ArrayList<>();
        Activity activity = getCurrentActivity();
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (File file : mFiles) {
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1){
                validFiles.add(file);
            }
        }
        for (int i = 0; i < validFiles.size(); i++) {
            // The authority is the package name plus .fileprovider; getUriForFile throws unless a
            // provider with that authority is declared and its paths cover the file's folder.
            String authority = mReactContext.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(mReactContext, authority, validFiles.get(i));
            uriList.add(uri);
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享到"));

        // Clears batch state after the chooser is launched so the next shareImageURLs call counts
        // from zero with an empty list.
        mFinishedCount = 0;
        cancelDialog();
        mFiles.clear();
    }

    public void showProgress() {
        Activity activity = getCurrentActivity();
        mWaitingDialog = new ProgressDialog(activity);
        mWaitingDialog.setTitle("下载中");
        mWaitingDialog.setMessage("正在下载图片...");
        mWaitingDialog.setIndeterminate(true);
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.show();
    }

    public void cancelDialog() {
        mWaitingDialog.dismiss();
    }

    /**
     * 检查存储权限
     */
    private boolean hasStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true; // Android 13+ 不需要存储权限
        }
        boolean result = true;
        // Denied is -1 and granted is 0, so OR-ing the two results gives 0 only when both read and
        // write are granted, e.g. 0 | -1 is -1.
        int granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) |
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            result = false;
        }
        return result;
    }

    /**
     * 请求存储权限
     */
    private void requestStoragePermission() {
        Activity activity = getCurrentActivity();
        // Only a PermissionAwareActivity can take a listener; with any other activity no prompt
        // appears and savedCallback is not invoked for this request.
        if (activity instanceof PermissionAwareActivity) {
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
                        // grantResults follows the order of the requested array, so index 0 is
                        // read and index 1 is write; both must be granted.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            // 权限被授予，重新执行分享逻辑
                            WritableNativeMap map = new WritableNativeMap();
                            map.putArray("urls", savedArr);
                            // The replay checks permission again and, now granted, goes on to
                            // download.
                            shareImageURLs(map, savedCallback);
                        } else {
                            // 权限被拒绝，调用回调通知失败
                            savedCallback.invoke("Permissions denied");
                        }
                        // Returning true tells React Native this listener can be removed; false
                        // keeps it for results with other request codes.
                        return true;
                    }
                    return false;
                }
            };
            ((PermissionAwareActivity) activity).requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_REQUEST_CODE,
                    permissionListener
            );
        }
    }





















    @ReactMethod
    public void isInstall(final Callback successCallback) {
        boolean result = MainApplication.wxApi.isWXAppInstalled();
        successCallback.invoke(result);
    }

    @ReactMethod
    public void shareText(ReadableMap data, final Callback successCallback) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = data.getString("text");

        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = textObject;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = mediaMessage;
        // The caller picks the scene as a raw SDK integer, unlike shareLink, which always targets
        // a chat session.
        req.scene = data.getInt("scene");

        MainApplication.wxApi.sendReq(req, new SendReqCallback() {
            @Override
            public void onSendFinish(boolean isSuccess) {
                successCallback.invoke(isSuccess);
            }
        });
    }

    /**
     * Delivers a thumbnail fetch result; onSuccess can carry null when compressImage fails, so
     * both users check for it.
     */
    private interface ThumbDataCallback {
        void onSuccess(byte[] thumbData);
        void onError(Exception e);
    }

    /**
     * Builds a web page message; any missing link, title or description key leaves that field
     * null. The callback gets sendReq's immediate boolean, or false if building or sending throws.
     */
    private void startShareLink(ReadableMap data, final Callback successCallback, byte[] thumbData) {
        try {
            String link = data.hasKey("link") ? data.getString("link") : null;
            String title = data.hasKey("title") ? data.getString("title") : null;
            String description = data.hasKey("description") ? data.getString("description") : null;

            WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = link;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = webPage;
            msg.title = title;
            msg.description = description;
            msg.thumbData = thumbData;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;

            successCallback.invoke(MainApplication.wxApi.sendReq(req));
        } catch (Exception e) {
            e.printStackTrace();
            successCallback.invoke(false);
        }
    }

    private byte[] getIconData() throws IOException {
        // The cast requires the launcher icon to resolve to a BitmapDrawable; any exception here
        // is caught by the callers, which report false.
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(mReactContext, R.mipmap.ic_launcher)).getBitmap();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value of 80.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, output);
        byte[] thumbData = output.toByteArray();
        output.close();
        return thumbData;
    }

    @ReactMethod
    public void shareLink(ReadableMap data, final Callback successCallback) {
        // Thumbnail source order: the downloaded thumbUrl image, then the launcher icon when the
        // key is missing or empty, the download fails or compression yields null.
        String thumbUrl = data.hasKey("thumbUrl") ? data.getString("thumbUrl") : null;
        if (thumbUrl == null || thumbUrl.length() == 0) {
            try {
                startShareLink(data, successCallback, getIconData());
            } catch (Exception e) {
                e.printStackTrace();
                successCallback.invoke(false);
            }
            return;
        }

        Log.d("DLShare", "Downloading thumb from: " + thumbUrl);
        downloadThumbData(thumbUrl, new ThumbDataCallback() {
            @Override
            public void onSuccess(byte[] thumbData) {
                try {
                    // A null array means compressImage failed; the launcher icon takes its place.
                    if (thumbData != null) {
                        Log.d("DLShare", "Thumb size: " + thumbData.length + " bytes");
                        startShareLink(data, successCallback, thumbData);
                        return;
                    }
                    startShareLink(data, successCallback, getIconData());
                    Log.e("DLShare", "Thumb data is null");
                } catch (Exception e) {
                    e.printStackTrace();
                    successCallback.invoke(false);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e("DLShare", "Thumb download failed", e);
                try {
                    startShareLink(data, successCallback, getIconData());
                    Log.e("DLShare", "Thumb data is null");
                } catch (Exception ex) {
                    e.printStackTrace();
                    successCallback.invoke(false);
                }
            }
        });
    }

    private void sendMiniProgramReq(WXMediaMessage msg, ReadableMap data, final Callback successCallback) {
        try {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("miniProgram");
            req.message = msg;
            req.scene = data.getInt("platformType") == 1 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            MainApplication.wxApi.sendReq(req, new SendReqCallback() {
                @Override
                public void onSendFinish(boolean isSuccess) {
                    successCallback.invoke(isSuccess);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            successCallback.invoke(false);
        }
    }

    /**
     * platformType 1 selects a chat session and any other value, e.g. 2, the timeline. sendReq's
     * immediate boolean goes to the callback, or false if building or sending throws.
     */
    private void sendMiniProgramReqWithScene(WXMediaMessage msg, ReadableMap data, final Callback successCallback) {
        try {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("miniProgram");
            req.message = msg;
            req.scene = data.getInt("platformType") == 1 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            Log.d("DLShare", "Sending request with scene: " + req.scene);
            boolean result = MainApplication.wxApi.sendReq(req);
            if (!result) {
                Log.e("DLShare", "sendReq failed, scene: " + req.scene);
            }
            successCallback.invoke(result);
        } catch (Exception e) {
            Log.e("DLShare", "Send request error", e);
            successCallback.invoke(false);
        }
    }

    /**
     * Downloads url into a time-stamped file in the internal cache dir, compresses it to JPEG
     * bytes and deletes the raw file before reporting. Download errors reach callback.onError with
     * only the original message kept.
     */
    private void downloadThumbData(String url, final ThumbDataCallback callback) {
        final File thumbFile = new File(mReactContext.getCacheDir(), "thumb_" + System.currentTimeMillis() + ".jpg");
        OkGo.get(url)
                .execute(new FileCallback(thumbFile.getParent(), thumbFile.getName()) {
                    @Override
                    public void onSuccess(File file, Call call, Response response) {
                        try {
                            // May return null when decoding or compressing fails; that null is
                            // passed on through onSuccess, not onError.
                            byte[] compressed = compressImage(file);
                            file.delete();
                            callback.onSuccess(compressed);
                        } catch (Exception e) {
                            Log.e("DLShare", "Compress thumb failed", e);
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        Log.e("DLShare", "Download thumb failed", e);
                        callback.onError(new Exception("Download thumb failed: " + e.getMessage()));
                    }
                });
    }

    /**
     * Sends a mini-program card only when the WeChat app is installed and thumImageUrl is present;
     * every early exit answers false, and the real send waits for the thumbnail download.
     */
    @ReactMethod
    public void shareMiniProgram(ReadableMap data, final Callback successCallback) {
        try {
            if (!MainApplication.wxApi.isWXAppInstalled()) {
                Log.e("DLShare", "WeChat not installed");
                successCallback.invoke(false);
                return;
            }

            final WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = data.getString("webpageUrl");
            miniProgramObj.userName = data.getString("userName");
            miniProgramObj.path = data.getString("path");
            miniProgramObj.miniprogramType = data.getInt("miniProgramType");

            final WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
            msg.title = data.getString("title");
            msg.description = data.getString("desc");

            // Unlike shareLink, there is no icon fallback: a missing key, failed download or null
            // thumbnail all end in false.
            if (data.hasKey("thumImageUrl")) {
                String thumImageUrl = data.getString("thumImageUrl");
                Log.d("DLShare", "Downloading thumb from: " + thumImageUrl);
                downloadThumbData(thumImageUrl, new ThumbDataCallback() {
                    @Override
                    public void onSuccess(byte[] thumbData) {
                        if (thumbData != null) {
                            msg.thumbData = thumbData;
                            Log.d("DLShare", "Thumb size: " + thumbData.length + " bytes");
                            sendMiniProgramReqWithScene(msg, data, successCallback);
                        } else {
                            Log.e("DLShare", "Thumb data is null");
                            successCallback.invoke(false);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("DLShare", "Thumb download failed", e);
                        successCallback.invoke(false);
                    }
                });
            } else {
                Log.e("DLShare", "No thumb image provided");
                successCallback.invoke(false);
            }
        } catch (Exception e) {
            Log.e("DLShare", "Share mini program error", e);
            successCallback.invoke(false);
        }
    }

    private byte[] compressImage(File file) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // An undecodable file reports -1 sizes, which integer division turns into 0 and the
            // clamp into 1; the full decode then returns null and compress throws, so the method
            // returns null.
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // 计算合适的采样率
            int sampleSize = Math.max(options.outWidth / 120, options.outHeight / 120);
            // sampleSize is max(width/120, height/120) raised to at least 1; e.g. 960x1280 gives
            // max(8, 10) = 10, which the decoder rounds down to the power of two 8, producing
            // 120x160, while 100x100 gives 0 and becomes 1.
            sampleSize = sampleSize < 1 ? 1 : sampleSize;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

            //大于 128KB 时逐步降低 quality
            while (baos.toByteArray().length > 128 * 1024 && quality > 10) {
                // Reset so the stream holds only the newest encoding. Quality steps 100, 90, ...
                // 10, so there are at most nine re-encodes and the result can still exceed 131072
                // bytes at quality 10.
                baos.reset();
                quality -= 10;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * E.g. buildTransaction("miniProgram") yields miniProgram followed by the current epoch
     * millis; two calls in the same millisecond give equal strings.
     */
    private String buildTransaction(String str) {
        return str + System.currentTimeMillis();
    }

    @Override
    public String getName() {
        return "DLShare";
    }
}
