/*
 * Resolves the shareCache folder used for downloaded share images, choosing the external app cache
 * when external storage is mounted and the internal one otherwise; each call overwrites the static
 * path field with its result.
 */
package com.teldenix.share;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Utils {


    /**
     * 获取应用在手机中的存储目录下的 shareCache 路径
     *
     * 有SD卡时
     * 1. /storage/emulated/0/Android/data/应用包名/cache
     *
     * 没有SD卡时
     * 1. /data/data/应用包名/cache
     */
    public static String path;
    public static String getAppCachePath(Context context) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            path = context.getApplicationContext().getExternalCacheDir().getAbsolutePath() + File.separator + "shareCache";
        } else {
            path = context.getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + "shareCache";
        }
        return path;
    }



}
