package com.renvodex.v4_minify;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.display.DisplayModeHelper;

/**
 * Window set-up of an activity: each flag that is true applies one setting, a false one leaves
 * the window untouched.
 */
public final class ActivitySetup {

    /**
     * Each setting is applied to the window before the activity draws its content.
     */
    public static void configure(Activity activity, boolean fullScreen, boolean keepScreenOn, boolean hideNavigation, boolean highRefreshRate, boolean layoutInCutout) {
        Window window = activity.getWindow();
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (keepScreenOn) {
            // The screen stays on through a long extraction.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (hideNavigation) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // Display.Mode and getSupportedModes exist only from API 23, so older versions ignore
        // highRefreshRate.
        if (highRefreshRate && Build.VERSION.SDK_INT >= 23) {
            // Of the modes with the current mode's size, the one with the highest refresh rate.
            Display display = activity.getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            Display.Mode best = current;
            for (Display.Mode mode : display.getSupportedModes()) {
                // Only modes of the current physical size count, and the strict > keeps the
                // earlier mode on a tie. Example: 60 Hz and 120 Hz at the current size plus 144 Hz
                // one pixel wider gives the 120 Hz mode.
                if (mode.getPhysicalWidth() == current.getPhysicalWidth() && mode.getPhysicalHeight() == current.getPhysicalHeight() && mode.getRefreshRate() > best.getRefreshRate()) {
                    best = mode;
                }
            }
            // getAttributes is edited and then handed back through setAttributes, which applies
            // the change.
            WindowManager.LayoutParams params = window.getAttributes();
            DisplayModeHelper.setPreferredDisplayMode(params, best.getModeId());
            window.setAttributes(params);
        }
        // layoutInDisplayCutoutMode exists only from API 28.
        if (layoutInCutout && Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
    }
}
