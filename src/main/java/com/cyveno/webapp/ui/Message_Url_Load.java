package com.cyveno.webapp.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cyveno.common.BaseApplication;
import com.cyveno.common.Constants;
import com.cyveno.common.ImageInfo;
import com.cyveno.gxsxm.R;
import com.cyveno.utils.ShareUtil;
import com.cyveno.common.PublicDialog;
import com.umeng.message.UTrack;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Title: Message_Url_Load.java
 * <p>
 * Description: 如果打开url不以http://或https://开头,直接执行else--finish并执行showToast
 */
public class Message_Url_Load extends FragmentActivity {

    private WebView mWebview;

    private String messageurl;

    public final static int FILECHOOSER_RESULTCODE = 1;
    public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
    /**
     * Pending chooser callbacks for the two WebView file input paths; each one is answered once in
     * onActivityResult and then set to null.
     */
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;

    /**
     * Alias type used both when registering and when deleting push aliases; it is set in onCreate
     * from the environment index.
     */
    private String pushAlia = "";

    private String url = "";
    private final int REQUESTCODE = 66;
    private PublicDialog callDialog;
    /**
     * Parallel to pushAlias: the same index chooses both the base URL and the alias type.
     */
    private String[] urls = new String[]{"http://203.0.113.10:8088",
            "http://203.0.113.11:8080", "http://203.0.113.12:8080", "https://portal.example"};
    private String[] pushAlias = new String[]{"gxs_test", "gxs_tz_test",
            "gxs_tz_zsc", "gxs_sc"};
    private Context context;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            // SERVICE_NOW_ENVIRONMENT is parsed as an array index. For example "2" chooses the
            // third URL and the third alias type. A non-numeric value, or one outside 0 to 3,
            // throws and falls back to index 0.
            pushAlia = pushAlias[Integer.parseInt(Constants.SERVICE_NOW_ENVIRONMENT)];
            url = urls[Integer.parseInt(Constants.SERVICE_NOW_ENVIRONMENT)];
        } catch (Exception e) {
            pushAlia = pushAlias[0];
            url = urls[0];
        }
        setContentView(R.layout.message_load);
        mWebview = (WebView) findViewById(R.id.webview);
        initState();
        messageurl = getIntent().getStringExtra("messageurl");
        CookieManager cookieManager = CookieManager.getInstance();
        // From Lollipop on, third-party cookies must be enabled separately for each WebView; older
        // versions only have the global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebview, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setDefaultTextEncodingName("utf-8");
        mWebview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebview.getSettings().setLoadWithOverviewMode(true);

        mWebview.getSettings().setDomStorageEnabled(true);
        // Stops the WebView from saving passwords or form entries typed into the page.
        mWebview.getSettings().setSavePassword(false);
        mWebview.getSettings().setSaveFormData(false);

        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (messageurl.startsWith("http://") || messageurl.startsWith("https://")) {
            loadWeb();
        } else {
            Toast.makeText(this, "url错误", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initState() {
        // Makes the status bar translucent on KitKat and later, so the layout draws beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    class JavaScriptInterface {
        @JavascriptInterface
        public void GoodsDetailShare(String goodDetailImageUrl, String goodName, String goodPrice,
                                     String url) {
            ShareUtil.initshare(goodDetailImageUrl, goodName, goodPrice, url, Message_Url_Load.this);
        }
        @JavascriptInterface
        public void successExit(String key, int user_no) {
            // Removes the alias "YH" plus the user number, for example user_no 42 becomes "YH42",
            // under the current alias type.
            BaseApplication.mPushAgent.deleteAlias("YH" + user_no, pushAlia,
                    new UTrack.ICallBack() {

                        @Override
                        public void onMessage(boolean arg0, String arg1) {

                        }
                    });
        }

        @JavascriptInterface
        public void upLoadImages(String sid, String empacct, String custNo, String empname) {

            // Passes the environment base URL field along with the page's values. The result comes
            // back under REQUESTCODE and is handed to the page's getmoreimg.
            Intent intent = new Intent(context, SampleCameraActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("sid", sid);
            bundle.putString("empacct", empacct);
            bundle.putString("cust_no", custNo);
            bundle.putString("empname", empname);
            bundle.putString("url",url);
            intent.putExtras(bundle);
            startActivityForResult(intent,REQUESTCODE);
        }
        @JavascriptInterface
        public	void goToInform() {
            Intent intent = new Intent(Message_Url_Load.this,
                    InformActivity.class);
            startActivity(intent);

        }

        @JavascriptInterface
        public void setUmengAlias(String alias, String type) {
            // Registers "YH" plus type as the push alias, for example type "7" becomes "YH7".
            initAlias(alias, "YH" + type);

        }

        /**
         * Holds the page's state value until authListener sends it back. A second WeChatLogin call
         * made before the callback arrives overwrites it.
         */
        private String state;

        /**
         * 微信授权登入
         *
         * @param state
         */
        @JavascriptInterface
        public void WeChatLogin(String state) {

            this.state = state;
            // authListener receives the platform data and returns it to the page through
            // weChatLoginSuccess.
            BaseApplication.umShareAPI.getPlatformInfo(Message_Url_Load.this, SHARE_MEDIA.WEIXIN,
                    authListener);
        }
        @JavascriptInterface
        public void relieveAuth(){
            BaseApplication.umShareAPI.deleteOauth(Message_Url_Load.this,SHARE_MEDIA.WEIXIN,new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                    // Tells the page the unbind result: '1' on success, '0' on error. A cancel
                    // sends nothing.
                    mWebview.loadUrl("javascript:unbindWxApp('"
                            + "1" + "')");
                }

                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                    mWebview.loadUrl("javascript:unbindWxApp('"
                            + "0" + "')");
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {

                }
            });
        }


        /**
         * 微信授权登入回调
         */
        UMAuthListener authListener = new UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action,
                                   Map<String, String> data) {

                String wxuid = data.get("uid");
                String access_token = data.get("access_token");

                // Each value is placed between a leading and a trailing space inside its quotes.
                // For example, state "abc" reaches the page as ' abc ', and the last argument is
                // 'app '.
                mWebview.loadUrl("javascript:weChatLoginSuccess(' "
                        + state + " ',' "
                        + access_token + " ',' "
                        + wxuid + " ',' "
                        + "app "
                        + "')");

            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                Toast.makeText(Message_Url_Load.this, "微信授权失败", Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Toast.makeText(Message_Url_Load.this, "授权取消", Toast.LENGTH_LONG)
                        .show();
            }
        };

    }

    /**
     * The alias argument is not passed on; setAlias gets type as the alias and pushAlia as its
     * type.
     */
    private void initAlias(final String alias, final String type) {
        BaseApplication.mPushAgent.setAlias(type, pushAlia,
                new UTrack.ICallBack() {
                    @Override
                    public void onMessage(boolean b, String s) {

                    }
                });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void loadWeb() {

        // The setter is looked up by reflection and called with false from Jelly Bean on. If the
        // lookup or call fails, the stack trace is printed and loading continues.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Method m = mWebview.getSettings().getClass()
                        .getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.invoke(mWebview.getSettings(), false);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView arg0, SslErrorHandler handler,
                                           SslError arg2) {
                // Any certificate error cancels the load, so such a page is never shown.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // A tel: link is not loaded. A confirmation dialog shows the text after "tel:"
                // (for example "tel:123" shows "123"), and only a confirm starts ACTION_CALL with
                // the full link.
                if (url.startsWith("tel:")) {
                    callDialog = new PublicDialog(Message_Url_Load.this);
                    try {
                        callDialog.setContentTx(url.substring(4));
                    } catch (Exception e) {
                    }
                    callDialog.show();
                    callDialog.setOnSureClick(new PublicDialog.OnSureClick() {

                        @Override
                        public void sureClick() {
                            Uri data = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_CALL, data);
                            startActivity(intent);
                        }
                    });
                    // Returning true tells the WebView the link has been handled, so it does not
                    // try to navigate to it.
                    return true;
                }
                // All other links fall back to the default handling, which lets the WebView load
                // them itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

        });

        mWebview.loadUrl(messageurl);

        mWebview.addJavascriptInterface(new JavaScriptInterface(), "obj");
        // The openFileChooser overloads are not part of the public WebChromeClient API. Older
        // WebViews find and call them by name, which is why they have no @Override.
        mWebview.setWebChromeClient(new WebChromeClient() {

            //For Android < 3.0
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                openFileChooserImpl(valueCallback);
            }

            //For Android  >= 3.0
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                openFileChooserImpl(valueCallback);
            }

            //For Android  >= 4.1
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                openFileChooserImpl(valueCallback);
            }

            //For Android >= 5.0
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // 取消上一次未完成的选择
                if (mUploadMessageForAndroid5 != null) {
                    // Answers a chooser that is still open with null before taking the new one, so
                    // the earlier file input is not left waiting.
                    mUploadMessageForAndroid5.onReceiveValue(null);
                    mUploadMessageForAndroid5 = null;
                }
                mUploadMessageForAndroid5 = filePathCallback;
                // The chooser intent is built from the page's file input settings.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the intent, the callback is cleared and false is
                    // returned, so the WebView treats the chooser as not shown.
                    mUploadMessageForAndroid5 = null;
                    return false;
                }
            }
        });

    }

    /**
     * Stores the callback and opens a chooser limited to images; the chosen item comes back under
     * FILECHOOSER_RESULTCODE.
     */
    private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        mUploadMessageForAndroid5 = uploadMsg;
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择图片");

        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            // A cancel, or a result with no intent, sends null so the file input resets.
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (null == mUploadMessageForAndroid5) return;
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
            // Only the single Uri from getData is passed on. A cancel sends an empty array instead
            // of null.
            if (result != null) {
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
            } else {
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
            }
            mUploadMessageForAndroid5 = null;
        } else if (requestCode == REQUESTCODE && resultCode == RESULT_OK) {
            ImageInfo imageInfo = (ImageInfo) intent.getSerializableExtra("data");
            // The image URLs and the code from the returned ImageInfo are passed to the page's
            // getmoreimg as two quoted strings.
            mWebview.loadUrl("javascript:getmoreimg('" + imageInfo.getUrls() + "','" + imageInfo.getCode() + "')");
        } else {
            // Saves the result code in IndexActivity's static field before handing the result to
            // the share API.
            IndexActivity.resultcode = resultCode;
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause already runs on the UI thread, so runOnUiThread closes the share loading dialog
        // right away.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ShareUtil.loadDialog.dismiss();


            }
        });

    }
}
