/*
 * Exercises Message_Url_Load through Robolectric. Each test builds the screen with a messageurl
 * extra and reaches the JavaScript bridge registered on its web view under the name obj. The tests
 * cover which addresses load, tel links, and the file chooser. They also cover opening
 * notification settings, push aliases, sign-in and unbinding, forwarding of activity results, and
 * goods sharing with its loading dialog.
 */
package com.cyveno.webapp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyveno.common.BaseApplication;
import com.cyveno.gxsxm.R;
import com.umeng.socialize.UMShareAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageUrlLoadTest {

    private ActivityController<Message_Url_Load> controller;
    private Message_Url_Load page;
    private WebView web;

    /**
     * setup runs the screen through create, start and resume. The controller, page and web fields
     * are replaced on every call, so the other helpers always refer to the latest screen.
     */
    private Message_Url_Load.JavaScriptInterface open(String url) {
        controller = Robolectric.buildActivity(Message_Url_Load.class,
                new Intent().putExtra("messageurl", url)).setup();
        page = controller.get();
        web = page.findViewById(R.id.webview);
        return (Message_Url_Load.JavaScriptInterface) shadowOf(web).getJavascriptInterface("obj");
    }

    /**
     * The last address the shadow recorded for loadUrl, including javascript: calls the screen
     * makes into the page.
     */
    private String lastUrl() {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void loadsHttpAddressAndRejectsOthers() {
        // An http address loads as given and the screen stays open; file access across origins
        // stays off.
        open("http://203.0.113.10:8088/goods.html");
        assertEquals("http://203.0.113.10:8088/goods.html", lastUrl());
        assertFalse(page.isFinishing());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

        // A relative address fails the check, so a toast appears and the screen finishes.
        open("goods.html");
        assertEquals("url错误", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());

        // A file address is refused even when its path contains http, and nothing is loaded.
        open("file:///sdcard/Download/http.html");
        assertNull(lastUrl());
        assertTrue(page.isFinishing());
    }

    @Test
    public void telLinkAsksThenCalls() {
        open("http://203.0.113.10:8088");
        // Returning true means the screen handled the tel link itself rather than letting the web
        // view load it. It first asks in a dialog that shows the number.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:4008001234"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("4008001234", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());

        // Confirming closes the dialog and starts ACTION_CALL with the same tel Uri.
        dialog.findViewById(R.id.dialog_sure).performClick();
        assertFalse(dialog.isShowing());
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals(Uri.parse("tel:4008001234"), call.getData());
    }

    @Test
    public void fileInputGetsThePickedFileOrNone() {
        open("http://203.0.113.10:8088");
        // A one-slot array lets the anonymous callback store what it receives.
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                got[0] = value;
            }
        };
        // FileChooserParams is abstract, so each of its methods is given a fixed answer for this
        // test.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri picked = Uri.parse("content://media/external/images/1");

        // true tells the web view that the screen took over the chooser. The picked Uri comes back
        // through the callback as a one-element array.
        assertTrue(chrome.onShowFileChooser(web, callback, params));
        Intent picker = shadowOf(page).getNextStartedActivity();
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);

        // A cancelled pick still answers the callback, here with an empty array.
        chrome.onShowFileChooser(web, callback, params);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(0, got[0].length);
    }

    @Test
    public void goToInformOpensNotificationSettings() {
        // goToInform is called directly on the bridge, as the page's script would call it.
        open("http://203.0.113.10:8088").goToInform();
        assertEquals(InformActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushAliasIsSetAndDeleted() {
        Message_Url_Load.JavaScriptInterface obj = open("http://203.0.113.10:8088");
        // The first argument does not affect the alias. The second gets the prefix YH, giving
        // YH1024 under the alias type gxs_test.
        obj.setUmengAlias("ignored", "1024");
        assertEquals("YH1024", BaseApplication.mPushAgent.getAlias("gxs_test"));

        // successExit removes the alias again.
        obj.successExit("key", 1024);
        assertNull(BaseApplication.mPushAgent.getAlias("gxs_test"));
    }

    @Test
    public void weChatLoginHandsStateTokenAndUidToThePage() {
        Message_Url_Load.JavaScriptInterface obj = open("http://203.0.113.10:8088");
        // Without a signed-in account, the bridge shows a failure toast.
        obj.WeChatLogin("s1");
        assertEquals("微信授权失败", ShadowToast.getTextOfLatestToast());

        // After signIn on the share service, the same call passes state, token and uid to the
        // page's weChatLoginSuccess. Each value is wrapped in spaces, and app is the last
        // argument.
        UMShareAPI.get(page).signIn("wx-uid-7", "token-7");
        obj.WeChatLogin("s1");
        assertEquals("javascript:weChatLoginSuccess(' s1 ',' token-7 ',' wx-uid-7 ',' app ')", lastUrl());
    }

    @Test
    public void relieveAuthTellsThePageWhetherItWasRemoved() {
        Message_Url_Load.JavaScriptInterface obj = open("http://203.0.113.10:8088");
        UMShareAPI.get(page).signIn("wx-uid-7", "token-7");
        // The first unbind removes the sign-in and reports 1; the second finds nothing to remove
        // and reports 0.
        obj.relieveAuth();
        assertEquals("javascript:unbindWxApp('1')", lastUrl());

        obj.relieveAuth();
        assertEquals("javascript:unbindWxApp('0')", lastUrl());
    }

    @Test
    public void otherResultsReachTheSignInService() {
        open("http://203.0.113.10:8088");
        // For a request code the screen does not handle itself, the result code 7 is stored in
        // IndexActivity.resultcode and passed on to the share service.
        page.onActivityResult(10103, 7, new Intent());
        assertEquals(7, IndexActivity.resultcode);
        assertEquals(Integer.valueOf(7), BaseApplication.umShareAPI.getLastResultCode());
    }

    @Test
    public void goodsShareOpensShareSheetAndPauseClosesItsLoadingDialog() {
        open("http://203.0.113.10:8088");
        // This pause happens before any share, when the loading dialog has nothing to close.
        controller.pause().resume();

        ((Message_Url_Load.JavaScriptInterface) shadowOf(web).getJavascriptInterface("obj"))
                .GoodsDetailShare("http://203.0.113.10:8088/img/1.jpg", "Tea", "19.90", "http://203.0.113.10:8088/g/1");
        // The ACTION_SEND intent arrives wrapped in a chooser, so it is read from EXTRA_INTENT.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tea", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("19.90") && text.contains("http://203.0.113.10:8088/g/1")
                && text.contains("http://203.0.113.10:8088/img/1.jpg"));
        // The latest dialog is ShareUtil's loading dialog, still showing while the chooser is
        // open.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // Pausing, as happens when the share sheet covers the screen, closes the loading dialog.
        controller.pause();
        assertFalse(loading.isShowing());
    }
}
