/*
 * Starts the app the way the launcher would and prints what the first real screen shows. The
 * launch intent comes from the package manager, and IndexActivity runs with it. Message_Url_Load
 * is then built from the intent that IndexActivity started, and its web view must have loaded
 * Constants.SERVICE_URL_ECOM. The printed line also shows SERVICE_NOW_ENVIRONMENT as read from
 * config.properties.
 */
package com.cyveno.webapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cyveno.common.BaseApplication;
import com.cyveno.common.Constants;
import com.cyveno.gxsxm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the manifest's application, its launcher activity, then the
 * screen that opens; prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheShopPage() {
        // The cast holds because Robolectric creates the application class that the manifest
        // names.
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, launch).setup().get();
        // IndexActivity finishes inside onCreate, so it is already finishing when setup returns.
        assertTrue(index.isFinishing());

        // Robolectric records the started activity instead of launching it. Building the next
        // screen with that same intent gives it the messageurl extra.
        Intent opened = shadowOf(index).getNextStartedActivity();
        assertEquals(Message_Url_Load.class.getName(), opened.getComponent().getClassName());
        Message_Url_Load page = Robolectric.buildActivity(Message_Url_Load.class, opened).setup().get();
        WebView web = page.findViewById(R.id.webview);
        String shown = shadowOf(web).getLastLoadedUrl();
        assertEquals(Constants.SERVICE_URL_ECOM, shown);
        System.out.println(app.getString(R.string.app_name) + " started: " + page.getClass().getSimpleName()
                + " shows " + shown + " (environment " + app.getproperties("SERVICE_NOW_ENVIRONMENT") + ")");
    }
}
