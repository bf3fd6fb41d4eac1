package com.teldenix.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does React Native's part for the module under Robolectric: the app is MainApplication as
 * Robolectric starts it from the manifest, a resumed Activity is the current activity of a
 * ReactApplicationContext, and the module is the "DLShare" that the app's DLSharePackage creates.
 */
class ShareHost {

    final Application app = RuntimeEnvironment.getApplication();
    /** Held here: the React context keeps its current activity only weakly. */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<Object[]> results = new ArrayList<>();
    final Callback callback = results::add;
    final NativeModule module;

    ShareHost() throws Exception {
        // FileProvider keeps each authority's roots in a static map, and every test has other dirs.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // As on a device, an Intent that no installed activity takes fails; the system has a chooser.
        shadowOf(app).checkActivities(true);
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, choose);
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.onHostResume(activity);
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        NativeModule found = null;
        for (Object reactPackage : (List<?>) getPackages.invoke(((ReactApplication) app).getReactNativeHost())) {
            if (reactPackage instanceof DLSharePackage) {
                for (NativeModule candidate : ((ReactPackage) reactPackage).createNativeModules(context)) {
                    if (candidate.getName().equals("DLShare")) {
                        found = candidate;
                    }
                }
            }
        }
        module = found;
    }

    /**
     * WeChat's stand-in: the app that receives a share, as a package com.tencent.mm on the device
     * with the activity that the WeChat SDK starts.
     */
    void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        ActivityInfo entry = new ActivityInfo();
        entry.packageName = weChat.packageName;
        entry.name = "com.tencent.mm.plugin.base.stub.WXEntryActivity";
        entry.exported = true;
        weChat.activities = new ActivityInfo[] {entry};
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** Runs the main looper, where downloads report, until done holds or ten seconds pass. */
    void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    Intent peekStarted() {
        return shadowOf(app).peekNextStartedActivity();
    }

    /** The request that the WeChat SDK handed to WeChat, or null when nothing reached it. */
    SendMessageToWX.Req sentToWeChat() {
        Intent intent = started();
        return intent == null ? null : new SendMessageToWX.Req(intent.getExtras());
    }

    /** The bytes of the file behind a content URI. */
    byte[] read(Uri uri) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** The content URIs that the chooser offers. */
    static List<Uri> chooserUris(Intent chooser) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
