/*
 * Checks that a PublicDialog given only content text hides its title row, cancel button and
 * divider. It also checks that pressing sure without a listener still closes the dialog and shows
 * a toast asking for setOnSureClick.
 */
package com.cyveno.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublicDialogTest {

    @Test
    public void plainDialogHidesTitleAndCancelAndSureWithoutListenerStillCloses() {
        PublicDialog dialog = new PublicDialog(Robolectric.setupActivity(Activity.class));
        dialog.setContentTx("内容");
        dialog.show();
        assertEquals(View.GONE, dialog.title_ll.getVisibility());
        assertEquals(View.GONE, dialog.cancel.getVisibility());
        assertEquals(View.GONE, dialog.line.getVisibility());

        // setOnSureClick was never called, so this click takes the default path with no listener.
        dialog.sure.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("请为sure设置监听(setOnSureClick)!", ShadowToast.getTextOfLatestToast());
    }
}
