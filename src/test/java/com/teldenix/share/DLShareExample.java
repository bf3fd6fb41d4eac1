/*
 * Plays the JavaScript side of one DLShare call under Robolectric: ShareHost builds the app,
 * activity and module, system properties pick the method and its JSON arguments, and reflection
 * invokes it the way the bridge would. It then waits on the main looper until a callback or an
 * activity start appears. Finally it prints the callback arguments and the first started Intent: a
 * chooser's content URIs with their sizes, or another Intent's extras.
 */
package com.teldenix.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The start: plays the app's JavaScript and the React bridge for one call,
 * NativeModules.DLShare.<call>(args, callback), and prints what came back and what went out:
 * <pre>mvn -q test -Dtest=DLShareExample -Dcall=shareText -Dargs='{"text":"hello","scene":0}'</pre>
 * -Dwechat=none leaves WeChat's stand-in off the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DLShareExample {

    @Test
    public void call() throws Exception {
        ShareHost host = new ShareHost();
        // Any value other than "none", including no value at all, installs the WeChat package, so
        // isInstall and the SDK's sends can find it.
        if (!"none".equals(System.getProperty("wechat"))) {
            host.installWeChat();
        }
        String name = System.getProperty("call", "isInstall");
        System.out.println(host.app.getClass().getName() + " registered " + host.module.getName() + "; calling " + name);
        // Every public @ReactMethod with this name is invoked. If none matches, nothing runs,
        // await waits its full ten seconds, and the output is "no activity started".
        for (Method method : host.module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                // A method that takes only the callback, such as isInstall, gets no arguments. Any
                // other method gets the parsed args first; for example {"text":"hello","scene":0}
                // becomes a map of "hello" and 0.0.
                if (method.getParameterCount() == 1) {
                    method.invoke(host.module, host.callback);
                } else {
                    Object args = toBridge(new JSONTokener(System.getProperty("args", "{}")).nextValue());
                    method.invoke(host.module, args, host.callback);
                }
            }
        }
        // A share may report either way, so the wait ends on either one. peekStarted leaves the
        // Intent queued for started() below.
        host.await(() -> !host.results.isEmpty() || host.peekStarted() != null);
        for (Object[] result : host.results) {
            System.out.println("callback " + Arrays.toString(result));
        }
        Intent sent = host.started();
        if (sent == null) {
            System.out.println("no activity started");
        } else if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            System.out.println("chooser: " + sent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class));
            for (Uri uri : ShareHost.chooserUris(sent)) {
                System.out.println("  " + uri + " (" + host.read(uri).length + " bytes)");
            }
        } else {
            System.out.println("sent: " + sent);
            Bundle extras = sent.getExtras();
            // Keys are sorted so that the output order is stable. Byte arrays such as a thumbnail
            // print as a length, not as array identities.
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                System.out.println("  " + key + " = "
                        + (value instanceof byte[] ? ((byte[]) value).length + " bytes" : value));
            }
        }
    }

    /** JSON as the bridge hands it over: objects and arrays as JavaOnlyMap and JavaOnlyArray, numbers as doubles. */
    private static Object toBridge(Object json) throws JSONException {
        // For maps, items alternates key and value, which is the layout that JavaOnlyMap.of
        // expects.
        List<Object> items = new ArrayList<>();
        if (json instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                items.add(key);
                items.add(toBridge(((JSONObject) json).get(key)));
            }
            return JavaOnlyMap.of(items.toArray());
        }
        if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                items.add(toBridge(((JSONArray) json).get(i)));
            }
            return JavaOnlyArray.of(items.toArray());
        }
        if (json instanceof Number) {
            // JSONTokener yields Integer, Long or Double, but the bridge hands every JavaScript
            // number over as a double, so 1 becomes 1.0.
            return ((Number) json).doubleValue();
        }
        // JSONObject.NULL becomes null; strings and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
