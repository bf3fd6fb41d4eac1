package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;

import okhttp3.Request;

/** Stand-in for OkGo's GET request (see OkGo): runs asynchronously on okhttp3's dispatcher. */
public class GetRequest {

    private final String url;

    public GetRequest(String url) {
        this.url = url;
    }

    public void execute(FileCallback callback) {
        OkGo.client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
