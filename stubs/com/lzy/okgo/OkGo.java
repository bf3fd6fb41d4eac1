package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.request.GetRequest;

import okhttp3.OkHttpClient;

/**
 * Stand-in for the OkGo HTTP library (com.lzy.net:okgo), which no registry here serves: only the
 * members this project calls, on top of one shared okhttp3 client.
 */
public class OkGo {

    public static final OkHttpClient client = new OkHttpClient();

    /** OkGo keeps the application for its cookie and cache features, which this stand-in lacks. */
    public static void init(Application app) {
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }
}
