package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the sign-in service's client (sign-in services are not rebuilt here). It answers
 * for the WeChat account signed in on this stand-in, which only signIn sets: a test's or the
 * start's own call. With none signed in, as when WeChat is missing, the calls fail.
 */
public class UMShareAPI {

    public static final int ACTION_DELETE = 1;
    public static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;

    private final Context app;
    private String uid;
    private String accessToken;
    private Integer lastResultCode;

    private UMShareAPI(Context app) {
        this.app = app;
    }

    public static synchronized UMShareAPI get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new UMShareAPI(app);
        }
        return instance;
    }

    public void signIn(String uid, String accessToken) {
        this.uid = uid;
        this.accessToken = accessToken;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        if (uid == null) {
            listener.onError(platform, ACTION_GET_PROFILE, new IllegalStateException("no WeChat account signed in"));
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("uid", uid);
        data.put("access_token", accessToken);
        listener.onComplete(platform, ACTION_GET_PROFILE, data);
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        if (uid == null) {
            listener.onError(platform, ACTION_DELETE, new IllegalStateException("nothing authorised"));
            return;
        }
        signIn(null, null);
        listener.onComplete(platform, ACTION_DELETE, new HashMap<String, String>());
    }

    /** Keeps the result handed back to the sign-in; null when none came since the last release. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        lastResultCode = resultCode;
    }

    public Integer getLastResultCode() {
        return lastResultCode;
    }

    public void release() {
        lastResultCode = null;
    }
}
