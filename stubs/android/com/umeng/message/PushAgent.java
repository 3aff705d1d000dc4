package com.umeng.message;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push service's client (its server can't be had here). One agent for the app:
 * it keeps the alias of each alias type and the notification sound and vibrate switches.
 */
public class PushAgent {

    private static PushAgent instance;

    private final Context app;
    private final Map<String, String> aliases = new HashMap<String, String>();
    private boolean playSound = true;
    private boolean playVibrate = true;

    private PushAgent(Context app) {
        this.app = app;
    }

    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new PushAgent(app);
        }
        return instance;
    }

    /** The real client reports the start to its server; there is none here. */
    public void onAppStart() {
    }

    public synchronized void setAlias(String alias, String type, UTrack.ICallBack callBack) {
        aliases.put(type, alias);
        callBack.onMessage(true, "alias " + alias + " set for " + type);
    }

    public synchronized void deleteAlias(String alias, String type, UTrack.ICallBack callBack) {
        boolean held = alias.equals(aliases.get(type));
        if (held) {
            aliases.remove(type);
        }
        callBack.onMessage(held, held ? "alias " + alias + " deleted" : "alias " + alias + " not set for " + type);
    }

    public synchronized String getAlias(String type) {
        return aliases.get(type);
    }

    public void setNotificationPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

    public void setNotificationPlayVibrate(boolean playVibrate) {
        this.playVibrate = playVibrate;
    }

    public boolean isNotificationPlaySound() {
        return playSound;
    }

    public boolean isNotificationPlayVibrate() {
        return playVibrate;
    }
}
