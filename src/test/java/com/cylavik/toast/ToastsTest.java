/*
 * Robolectric tests checking that Toasts puts its text in the toast_body TextView of a custom
 * toast view. An OK message is checked for the short duration and an error string resource for the
 * long one.
 */
package com.cylavik.toast;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import android.widget.Toast;

import mx.litedriver.android.driver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastsTest {

    private static String shownText() {
        // Reads the latest toast's custom view, so this fails with a NullPointerException if no
        // toast was shown or its view has no toast_body.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_body)).getText().toString();
    }

    @Test
    public void okToastShowsItsMessageBriefly() {
        Toasts.showOk("Location sent");
        assertEquals("Location sent", shownText());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void errorToastShowsTheStringResourceLong() {
        Toasts.showError(android.R.string.cancel);
        // android.R.string.cancel resolves to "Cancel" under Robolectric's default English
        // resources.
        assertEquals("Cancel", shownText());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
