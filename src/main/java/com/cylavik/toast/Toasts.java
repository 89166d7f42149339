/*
 * Shows toasts built from custom layouts, using the application-wide context. The string-resource
 * overloads look up their text and pass it to the matching string overloads. Those pass a fixed
 * duration and layout to showToast: long with the error layout, short with the ok layout.
 */
package com.cylavik.toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsavia.android.driver.core.WebnetApplication;

import logging.DebugLog;
import mx.litedriver.android.driver.R;

public final class Toasts {

    // Inflates the given toast layout and shows the message in its toast_body view.
    public static void showToast(String message, int duration, int id) {
        Context context = WebnetApplication.getInstance();
        View view = LayoutInflater.from(context).inflate(id, null);

        TextView text = view.findViewById(R.id.toast_body);
        // When the layout has no toast_body view, only an error is logged, and the toast is still
        // shown without the message.
        if (text != null) {
            text.setText(message);
        } else {
            DebugLog.error("[TOAST TOOLS] Failed to find toast_body!");
        }

        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(view);
        toast.show();
    }

    public static void showError(int stringId) {
        Context context = WebnetApplication.getInstance();
        // getString throws Resources.NotFoundException if stringId is not a valid string resource.
        String message = context.getResources().getString(stringId);
        showError(message);
    }

    public static void showError(String message) {
        showToast(message, Toast.LENGTH_LONG, R.layout.toast_error);
    }

    public static void showOk(int stringId) {
        Context context = WebnetApplication.getInstance();
        String message = context.getResources().getString(stringId);
        showOk(message);
    }

    public static void showOk(String message) {
        showToast(message, Toast.LENGTH_SHORT, R.layout.toast_ok);
    }
}
