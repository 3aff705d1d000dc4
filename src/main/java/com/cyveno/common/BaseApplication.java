/*
 * Sets up process-wide state when the app starts. The application keeps itself as a static
 * instance, loads key-value settings from the bundled config.properties asset, and creates the
 * push and share handles that other screens read through the static fields. SetRingAndShock copies
 * the saved sound and vibration switches onto the push agent. onCreate calls it once, and it can
 * be called again after the switches change; a switch that was never saved counts as on.
 */
package com.cyveno.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cyveno.webapp.ui.InformActivity;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 文件描述: 应用入口, 读取配置并启动推送与分享服务
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    public static PushAgent mPushAgent;

    public static UMShareAPI umShareAPI;

    private final Properties properties = new Properties();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A missing or unreadable asset only prints the error. The properties then stay empty, and
        // getproperties returns null for every key.
        try (InputStream in = getAssets().open("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mPushAgent = PushAgent.getInstance(this);
        umShareAPI = UMShareAPI.get(this);
        SetRingAndShock(this);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * 读取assets中config.properties的配置项, 没有时返回null
     */
    public String getproperties(String key) {
        return properties.getProperty(key);
    }

    /**
     * 按通知设置界面保存的开关设置推送的声音与振动
     */
    public static void SetRingAndShock(Context context) {
        SharedPreferences sp = context.getSharedPreferences("com.cyveno.gxs_pro", Context.MODE_PRIVATE);
        PushAgent agent = PushAgent.getInstance(context);
        agent.setNotificationPlaySound(sp.getBoolean(InformActivity.KEY_SOUND, true));
        agent.setNotificationPlayVibrate(sp.getBoolean(InformActivity.KEY_VIBRATE, true));
    }
}
