/*
 * Dialog base class whose sizeDialog lets subclasses set the window width to 80 percent of the
 * default display width.
 */
package com.belveno.dev.common.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

public abstract class BaseDialog extends Dialog {
    private static final float WIDTH_PERCENTAGE = 0.8f;

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int theme) { super(context, theme); }

    /**
     * Writes the width into the window's attributes object; for example, a 1080-pixel-wide display
     * gives (int) (0.8 * 1080) = 864.
     */
    protected void sizeDialog() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        WindowManager wManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        params.width = (int) (WIDTH_PERCENTAGE * wManager.getDefaultDisplay().getWidth());
    }
}
