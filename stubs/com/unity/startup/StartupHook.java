/*
 * Stand-in for the Unity engine's startup hook, which the game brings on a phone. It lets the
 * launcher run without the engine and does nothing.
 */
package com.unity.startup;

import android.app.Activity;

public final class StartupHook {

    public static void install(Activity activity) {
    }
}
