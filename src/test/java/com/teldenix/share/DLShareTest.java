/*
 * Drives the DLShare module through ShareHost against a local HttpServer that serves generated
 * JPEGs and text from an in-memory map. Each test calls a @ReactMethod with bridge-shaped
 * JavaOnlyMap arguments, waits on the main looper for the callback or a started activity, and then
 * checks either the WeChat request rebuilt from the started Intent or the files behind a chooser's
 * content URIs. Image checks go by decoded width, because the module rescales thumbnails. A fresh
 * server and ShareHost per test keep the request counts and the started activities separate.
 */
package com.teldenix.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.sun.net.httpserver.HttpServer;
import com.teldenix.MainApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DLShareTest {

    /**
     * Maps a request path to its body; a path that is not present gets a 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Counts every request the server receives; the nine-download test reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private ShareHost host;
    private DLShare share;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        host = new ShareHost();
        share = (DLShare) host.module;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves a JPEG of random pixels at path and gives its URL. */
    private String serveImage(String path, int width, int height) {
        int[] pixels = new int[width * height];
        // Seeding with the path makes an image reproducible. Noise compresses poorly, so a large
        // image stays large, as aLargeThumbnailIsCompressedToAtMost128KB needs. OR with 0xff000000
        // makes every pixel opaque.
        Random random = new Random(path.hashCode());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        served.put(path, out.toByteArray());
        return url(path);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Waits for the first callback and returns its first argument, the true or false outcome.
     */
    private Object result() throws InterruptedException {
        host.await(() -> !host.results.isEmpty());
        return host.results.get(0)[0];
    }

    private List<byte[]> sharedFiles(JavaOnlyArray urls) throws Exception {
        share.shareImageURLs(JavaOnlyMap.of("urls", urls), host.callback);
        // The chooser is started before the callback, so the wait is on the activity; the callback
        // is read afterwards through result().
        host.await(() -> host.peekStarted() != null);
        Intent chooser = host.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<byte[]> files = new ArrayList<>();
        for (Uri uri : ShareHost.chooserUris(chooser)) {
            assertEquals("com.teldenix.fileprovider", uri.getAuthority());
            files.add(host.read(uri));
        }
        return files;
    }

    private static int width(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length).getWidth();
    }

    /** The widths of the images that the chooser offers, smallest first. */
    private List<Integer> sharedWidths(JavaOnlyArray urls) throws Exception {
        List<Integer> widths = new ArrayList<>();
        for (byte[] file : sharedFiles(urls)) {
            widths.add(width(file));
        }
        // Sorted, so that the assertions do not depend on the order in which the downloads finish.
        widths.sort(null);
        return widths;
    }

    @Test
    public void theAppRegistersTheModuleAndCreatesTheWeChatApi() {
        assertTrue(host.app instanceof MainApplication);
        assertNotNull(MainApplication.wxApi);
        assertEquals("DLShare", share.getName());
    }

    @Test
    public void isInstallTellsWhetherWeChatIsInstalled() {
        // The first call runs before WeChat is installed and the second after, so results 0 and 1
        // are false and true.
        share.isInstall(host.callback);
        host.installWeChat();
        share.isInstall(host.callback);
        assertEquals(false, host.results.get(0)[0]);
        assertEquals(true, host.results.get(1)[0]);
    }

    @Test
    public void shareTextSendsTheTextToTheGivenScene() throws Exception {
        host.installWeChat();
        // Numbers arrive from the bridge as doubles; scene 1.0 selects the timeline.
        share.shareText(JavaOnlyMap.of("text", "hello", "scene", 1.0), host.callback);
        assertEquals(true, result());
        SendMessageToWX.Req req = host.sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
    }

    @Test
    public void shareLinkSendsThePageWithItsThumbnailToAChat() throws Exception {
        host.installWeChat();
        share.shareLink(JavaOnlyMap.of("link", "https://example.org/a", "title", "T", "description", "D",
                "thumbUrl", serveImage("/thumb.jpg", 480, 360)), host.callback);
        assertEquals(true, result());
        SendMessageToWX.Req req = host.sentToWeChat();
        // With no scene given, the link goes to a chat.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://example.org/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("T", req.message.title);
        assertEquals("D", req.message.description);
        // The 480x360 image must arrive 120 pixels wide, so the module scales the thumbnail down.
        assertEquals(120, width(req.message.thumbData));
    }

    @Test
    public void shareMiniProgramSendsToAChatForPlatformOneAndElseToTheTimeline() throws Exception {
        host.installWeChat();
        String thumb = serveImage("/mini.jpg", 240, 240);
        for (double platformType : new double[] {1, 0}) {
            // Cleared each round so that result() reads this round's callback, not the last one's.
            host.results.clear();
            share.shareMiniProgram(JavaOnlyMap.of("webpageUrl", "https://example.org/m", "userName", "gh_1",
                    "path", "pages/index", "miniProgramType", 0.0, "title", "M", "desc", "D",
                    "thumImageUrl", thumb, "platformType", platformType), host.callback);
            assertEquals(true, result());
            SendMessageToWX.Req req = host.sentToWeChat();
            assertEquals(platformType == 1 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
            assertEquals("https://example.org/m", ((WXMiniProgramObject) req.message.mediaObject).webpageUrl);
            assertEquals(120, width(req.message.thumbData));
        }
    }

    @Test
    public void shareImageURLsOffersEachDownloadedImageInTheChooser() throws Exception {
        JavaOnlyArray urls = JavaOnlyArray.of(serveImage("/1.jpg", 10, 10), serveImage("/2.jpg", 20, 20),
                serveImage("/3.jpg", 30, 30));
        assertEquals(List.of(10, 20, 30), sharedWidths(urls));
        // The module's dialog has already been dismissed by the time the chooser opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(true, result());
    }

    @Test
    public void shareImageURLsDownloadsNineAtMostAndLeavesOutWhatIsNoImage() throws Exception {
        JavaOnlyArray urls = new JavaOnlyArray();
        // The first URL serves text under a .jpg name, followed by eleven images sized 1 to 11.
        served.put("/text.jpg", "no image".getBytes());
        urls.pushString(url("/text.jpg"));
        for (int i = 1; i < 12; i++) {
            urls.pushString(serveImage("/" + i + ".jpg", i, i));
        }
        // Only the first nine URLs are fetched, which is the text plus images 1 to 8; the text is
        // dropped, leaving widths 1 to 8 and nine requests.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8), sharedWidths(urls));
        assertEquals(9, requests.get());
    }

    @Test
    public void aFailedDownloadIsLeftOutAndABatchWithNothingDownloadedCallsBackFalse() throws Exception {
        // The missing path gets a 404, so two of the three files reach the chooser and the
        // callback is still true.
        assertEquals(2, sharedFiles(JavaOnlyArray.of(serveImage("/1.jpg", 8, 8), url("/missing.jpg"),
                serveImage("/2.jpg", 8, 8))).size());
        assertEquals(true, result());
        host.results.clear();
        share.shareImageURLs(JavaOnlyMap.of("urls", JavaOnlyArray.of(url("/missing.jpg"))), host.callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows while the download runs, and the false callback comes only after it is
        // closed.
        assertTrue(dialog.isShowing());
        assertEquals(false, result());
        assertFalse(dialog.isShowing());
        assertNull(host.started());
        // A later batch still shares normally after the failed one.
        assertEquals(1, sharedFiles(JavaOnlyArray.of(serveImage("/3.jpg", 8, 8))).size());
    }

    @Test
    public void aLinkWhoseThumbnailFailsGoesOutWithTheAppIcon() throws Exception {
        host.installWeChat();
        share.shareLink(JavaOnlyMap.of("link", "https://example.org/a", "thumbUrl", url("/missing.jpg")), host.callback);
        assertEquals(true, result());
        // A thumbnail download that fails is replaced by a 48-pixel-wide image.
        assertEquals(48, width(host.sentToWeChat().message.thumbData));
    }

    @Test
    public void aMiniProgramCallsBackFalseAndSendsNothingWithoutWeChatOrAThumbnail() throws Exception {
        // mini has no thumImageUrl. Three calls follow: one with a thumbnail but no WeChat, one
        // with WeChat but no thumbnail, and one whose thumbnail gets a 404. Each must call back
        // false and start nothing.
        JavaOnlyMap mini = JavaOnlyMap.of("webpageUrl", "https://example.org/m", "userName", "gh_1", "path", "p",
                "miniProgramType", 0.0, "title", "M", "desc", "D", "platformType", 1.0);
        // A deep clone, so that the puts below leave mini without a thumbnail.
        JavaOnlyMap withThumb = JavaOnlyMap.deepClone(mini);
        withThumb.putString("thumImageUrl", serveImage("/mini.jpg", 60, 60));
        share.shareMiniProgram(withThumb, host.callback);
        host.installWeChat();
        share.shareMiniProgram(mini, host.callback);
        withThumb.putString("thumImageUrl", url("/missing.jpg"));
        share.shareMiniProgram(withThumb, host.callback);
        host.await(() -> host.results.size() == 3);
        for (Object[] result : host.results) {
            assertArrayEquals(new Object[] {false}, result);
        }
        assertNull(host.started());
    }

    @Test
    public void aLargeThumbnailIsCompressedToAtMost128KB() throws Exception {
        host.installWeChat();
        share.shareLink(JavaOnlyMap.of("link", "https://example.org/a", "thumbUrl", serveImage("/big.jpg", 1200, 1200)),
                host.callback);
        assertEquals(true, result());
        byte[] thumb = host.sentToWeChat().message.thumbData;
        // The limit is 128 * 1024 = 131072 bytes, well below the size of a 1200x1200 noise JPEG at
        // quality 100.
        assertTrue(thumb.length <= 128 * 1024);
    }
}
