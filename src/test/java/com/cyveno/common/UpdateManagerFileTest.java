/*
 * Drives UpdateManager_File against a local ShopServer started on the folder above the update
 * resources, with the default HTTP proxy pointed at that server. setUp gives the installed package
 * the certificate stored under the alias app in keys.p12. The download helper registers the served
 * archive's signers for the saved file, accepts the notice dialog and waits for the progress
 * dialog to close. The tests check that an archive signed like the app is installed and that one
 * signed otherwise is deleted. They also check that failures leave no file, that cancel appears
 * only for optional updates, and that the version name is read.
 */
package com.cyveno.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyveno.gxsxm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerFileTest {

    private MockWebServer server;
    private File update;
    private Activity activity;
    private File saved;

    @Before
    public void setUp() throws Exception {
        // The update folder is located through keys.p12, which sits in it.
        update = new File(getClass().getResource("/update/keys.p12").toURI()).getParentFile();
        server = ShopServer.start(update.getParentFile(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy port is read from the running server rather than fixed.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

        // The installed app is signed with the key "app".
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(update, "keys.p12"))) {
            keys.load(in, "android".toCharArray());
        }
        activity = Robolectric.setupActivity(Activity.class);
        // Robolectric lets the test overwrite the installed package's signatures, so the app now
        // appears signed with the app certificate; the two signature tests rely on this.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(keys.getCertificate("app").getEncoded())};
        // The location the tests expect the downloaded apk at, under external storage.
        saved = new File(Environment.getExternalStorageDirectory(), "download/gxspro.apk");
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the proxy properties keeps them from reaching later tests in the same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /**
     * Reads the text of the view with this id in the dialog; the view must be a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Accepts the notice dialog and waits until the download's progress dialog closes. Robolectric's
     * package manager can't read an archive's signatures, so the signers that the JDK's JAR verifier
     * finds in the served file are handed to it for the saved file.
     */
    private Dialog download(String name) throws Exception {
        Set<Signature> signers = new HashSet<Signature>();
        // Opening the archive with verify set to true makes JarFile check signatures as entries
        // are read.
        try (JarFile jar = new JarFile(new File(update, name), true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                // META-INF holds the signature files themselves, which carry no code signers of
                // their own.
                if (entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    // An entry's signers are only known after its stream has been read to the end,
                    // so the bytes are read and dropped.
                    while (in.read(new byte[4096]) > 0) {
                    }
                }
                // The first certificate in a signer's path is the signer's own. The set keeps one
                // Signature per distinct certificate, because Signature compares its bytes.
                for (CodeSigner signer : entry.getCodeSigners()) {
                    signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
            }
        }
        // The archive info carries the app's package name, so only the signatures can differ from
        // the installed package.
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = signers.toArray(new Signature[0]);
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(saved.getAbsolutePath(), archive);

        String path = "/update/" + name;
        // The flag 0 makes the update optional. Pressing sure in the notice dialog starts the
        // download.
        new UpdateManager_File(activity, "0", "修复已知问题").showNoticeDialog(path);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        // After sure, the newest dialog is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Sleeps 20 ms and idles the main looper so that posted UI updates run, until the progress
        // dialog closes or 10 seconds pass.
        for (long end = System.currentTimeMillis() + 10000; progress.isShowing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        return progress;
    }

    @Test
    public void apkSignedLikeTheAppDownloadsAndInstalls() throws Exception {
        Dialog progress = download("gxspro.apk");
        // The size label is the saved file's length in megabytes, rounded by DoubleDigits to two
        // places; for example, 1572864 bytes is 1.5 before rounding.
        assertEquals(UpdateManager_File.DoubleDigits(saved.length() / 1024.0 / 1024.0, 2) + "M", text(progress, R.id.object_size));
        assertEquals("100%", text(progress, R.id.current_progress));

        // A good download starts a view intent for the saved file with the apk MIME type. It also
        // sets FIRST in the shared preferences and finishes the activity.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(saved.getAbsolutePath(), install.getData().getPath());
        assertTrue(activity.getSharedPreferences("com.cyveno.gxs_pro", Context.MODE_PRIVATE).getBoolean("FIRST", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void apkSignedByAnotherKeyIsDeleted() throws Exception {
        // An archive signed by a different key is removed, no installer is started, and the
        // activity keeps running.
        download("foreign.apk");
        assertFalse(saved.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedDownloadClosesTheDialogAndLeavesNoFile() throws Exception {
        // The connection breaks off in the middle of the apk.
        MockWebServer broken = new MockWebServer();
        // The server sends part of 200000 zero bytes and then cuts the connection mid-body.
        broken.enqueue(new MockResponse().setBody(new Buffer().write(new byte[200000]))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        broken.start();
        // Only the port changes; proxyHost still names the local machine, so the download now goes
        // to the broken server.
        System.setProperty("http.proxyPort", String.valueOf(broken.getPort()));
        download("gxspro.apk");
        // Exactly one toast, the failure message, appears, and no partial file is left behind.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());

        // Nothing answers at all.
        broken.shutdown();
        // With the server shut down nothing listens on that port, so a second toast appears and no
        // installer starts.
        download("gxspro.apk");
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelOnlyWhenUpdateIsOptional() {
        // With the flag 1 the notice offers no way out, so the cancel button is hidden.
        new UpdateManager_File(activity, "1", "必须更新").showNoticeDialog("/update/gxspro.apk");
        Dialog must = ShadowDialog.getLatestDialog();
        assertEquals("更新提示", text(must, R.id.dialog_title));
        assertEquals("立即更新", text(must, R.id.dialog_sure));
        assertEquals(View.GONE, must.findViewById(R.id.dialog_cancel).getVisibility());

        // A one-element array lets the anonymous callback record that it ran, since captured
        // locals must be final.
        final boolean[] called = new boolean[1];
        UpdateManager_File optional = new UpdateManager_File(activity, "0", "可选更新");
        // The callback given to setDismissDialog must run when cancel is pressed.
        optional.setDismissDialog(new UpdateManager_File.returndialog() {
            @Override
            public void returndialogcallback() {
                called[0] = true;
            }
        });
        optional.showNoticeDialog("/update/gxspro.apk");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("取消", text(dialog, R.id.dialog_cancel));
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertTrue(called[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void versionIsTheInstalledVersionName() {
        // Reads the version name of the installed package as the test environment reports it.
        assertEquals("1.0", UpdateManager_File.getVersionName(activity));
    }
}
