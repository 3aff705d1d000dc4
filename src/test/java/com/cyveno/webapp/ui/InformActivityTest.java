/*
 * Checks the notification settings screen against the com.cyveno.gxs_pro preferences. The three
 * check boxes must start from the saved values, defaulting to on, and each click must save the new
 * state. The sound and vibration switches must reach BaseApplication.mPushAgent, and the back text
 * must finish the screen.
 */
package com.cyveno.webapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyveno.common.BaseApplication;
import com.cyveno.gxsxm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InformActivityTest {

    @Test
    public void switchesStartFromSavedValuesSaveChangesAndReachPush() {
        SharedPreferences sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.cyveno.gxs_pro", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before the screen reads it.
        sp.edit().putBoolean(InformActivity.KEY_VIBRATE, false).commit();

        InformActivity inform = Robolectric.setupActivity(InformActivity.class);
        assertEquals("已开启", ((TextView) inform.findViewById(R.id.notification_status)).getText().toString());
        CheckBox detail = inform.findViewById(R.id.inform_detail_cb);
        CheckBox sound = inform.findViewById(R.id.inform_sound_cb);
        CheckBox vibrate = inform.findViewById(R.id.inform_vibrate_cb);
        // Detail and sound were never saved, so they show their default of on, while vibrate shows
        // the stored false.
        assertTrue(detail.isChecked());
        assertTrue(sound.isChecked());
        assertFalse(vibrate.isChecked());

        detail.performClick();
        sound.performClick();
        assertFalse(sp.getBoolean(InformActivity.KEY_DETAIL, true));
        assertFalse(sp.getBoolean(InformActivity.KEY_SOUND, true));
        // The change to sound must be visible on the static agent that BaseApplication keeps.
        assertFalse(BaseApplication.mPushAgent.isNotificationPlaySound());

        vibrate.performClick();
        // Clicking vibrate flips the stored false to true and turns vibration on in the push
        // agent.
        assertTrue(sp.getBoolean(InformActivity.KEY_VIBRATE, false));
        assertTrue(BaseApplication.mPushAgent.isNotificationPlayVibrate());

        inform.findViewById(R.id.back_text).performClick();
        assertTrue(inform.isFinishing());
    }
}
