/*
 * Dialog that shows a supplied layout centered in its window, with an option to ignore the back
 * button.
 */
package com.velmebex.express.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class CenterDialog extends Dialog {

    private static int width = 160;
    private static int height = 120;
    /**
     * When true, onBackPressed skips the default handling, so back no longer closes the dialog; it
     * is false by default.
     */
    private boolean backPressed = false;

    public CenterDialog(Context context, View layout, int dialogStyle) {
        this(context, width, height, layout, dialogStyle);
    }

    @Override
    public void onBackPressed() {
        if (!backPressed) {
            super.onBackPressed();
        }
    }

    public void setBackPressed(boolean backPressed) {
        this.backPressed = backPressed;
    }

    public CenterDialog(Context context, int width, int height, View layout, int style) {
        super(context, style);
        setContentView(layout);
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Only gravity is changed on the window attributes, which are then written back with
        // setAttributes so the change takes effect.
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }
}
