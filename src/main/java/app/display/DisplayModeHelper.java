/*
 * Writes the given preferred display mode ID into the passed window layout params, changing only
 * that one field of the object.
 */
package app.display;

import android.view.WindowManager;

/**
 * 显示模式适配工具类
 */
public final class DisplayModeHelper {

    /**
     * 设置窗口的首选显示模式ID
     */
    public static void setPreferredDisplayMode(WindowManager.LayoutParams params, int preferredDisplayModeId) {
        params.preferredDisplayModeId = preferredDisplayModeId;
    }
}
