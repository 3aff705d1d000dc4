/*
 * Runs the whole picture upload against a local ShopServer. The page's bridge asks for images, and
 * SampleCameraActivity is built from the intent it started. The picked file Uris are handed to
 * that activity, and its result is passed back to the page. A successful upload must reach the
 * page as a getmoreimg call and store the files. A refused file type must return no data and store
 * nothing.
 */
package com.cyveno.webapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.cyveno.gxsxm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SampleCameraActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MockWebServer server;
    private File served;

    @Before
    public void startShopServer() throws Exception {
        // Each test serves from a fresh temporary folder, so files uploaded in one test never show
        // up in another.
        served = tmp.newFolder("served");
        server = ShopServer.start(served, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Pointing the default HTTP proxy at the local server lets the page's remote address be
        // answered locally.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopShopServer() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /**
     * Returns a file Uri for a new temporary file holding the given text as UTF-8.
     */
    private Uri picture(String name, String content) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return Uri.fromFile(file);
    }

    /** Runs upLoadImages on the page, picks the pictures and hands the upload's result back. */
    private SampleCameraActivity upload(Message_Url_Load page, Uri... pictures) throws Exception {
        WebView web = page.findViewById(R.id.webview);
        ((Message_Url_Load.JavaScriptInterface) shadowOf(web).getJavascriptInterface("obj"))
                .upLoadImages("sid-1", "emp01", "C009", "张三");
        // upLoadImages starts SampleCameraActivity for a result, and the recorded intent carries
        // the form values and server address as extras.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        SampleCameraActivity camera = Robolectric.buildActivity(SampleCameraActivity.class, started.intent).setup().get();

        // The first Uri creates the ClipData and the rest are added, the shape a multi-select
        // picker returns.
        ClipData clip = ClipData.newRawUri("images", pictures[0]);
        for (int i = 1; i < pictures.length; i++) {
            clip.addItem(new ClipData.Item(pictures[i]));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Answering the picker that the activity started with the clip starts the upload thread.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_OK, picked);
        // Sleeps 20 ms and idles the main looper so the posted result can run, until the activity
        // finishes or 10 seconds pass.
        for (long end = System.currentTimeMillis() + 10000; !camera.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(camera.isFinishing());
        // The activity's result code and intent are delivered to the page as if the system had
        // returned them.
        shadowOf(page).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return camera;
    }

    @Test
    public void uploadedPicturesReachThePage() throws Exception {
        Message_Url_Load page = Robolectric.buildActivity(Message_Url_Load.class,
                new Intent().putExtra("messageurl", "http://203.0.113.10:8088")).setup().get();
        // Two pictures, so the comma join shows: addresses and codes come back in upload order.
        upload(page, picture("a.jpg", "first picture"), picture("b.png", "second picture"));

        // The page receives both addresses and both codes, each list comma-joined in the same
        // order.
        assertEquals("javascript:getmoreimg('http://203.0.113.10:8088/upload/P1.jpg,"
                        + "http://203.0.113.10:8088/upload/P2.png','P1,P2')",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // The second file's bytes are stored on the server unchanged.
        assertEquals("second picture", new String(Files.readAllBytes(new File(served, "upload/P2.png").toPath()), "UTF-8"));
        for (int i = 0; i < 2; i++) {
            // One request per picture; each goes to the upload address under the page's host and
            // carries all four form values.
            RecordedRequest request = server.takeRequest();
            String body = request.getBody().readUtf8();
            assertTrue(request.getRequestLine(), request.getRequestLine().startsWith(
                    "POST http://203.0.113.10:8088/upload/upload.asp?clienttype=nokiss&model_no=goods_pic&filter=.png|.jpg"));
            for (String value : new String[]{"sid-1", "emp01", "C009", "张三"}) {
                assertTrue(body, body.contains(value));
            }
        }
    }

    @Test
    public void refusedFileShowsTheErrorAndReturnsNoData() throws Exception {
        Message_Url_Load page = Robolectric.buildActivity(Message_Url_Load.class,
                new Intent().putExtra("messageurl", "http://203.0.113.10:8088")).setup().get();
        // The server turns down a .txt file, so the activity shows its errorDesc and cancels.
        SampleCameraActivity camera = upload(page, picture("notes.txt", "not a picture"));

        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertNull(shadowOf(camera).getResultIntent());
        assertEquals("不允许上传的文件类型: notes.txt", ShadowToast.getTextOfLatestToast());
        // list() returns null when the upload folder was never created; in either case no file may
        // be stored.
        assertEquals(0, new File(served, "upload").list() == null ? 0 : new File(served, "upload").list().length);
    }
}
