package com.renvodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The start, outside the default test run: runs MainActivity from the manifest in Robolectric with
 * the assets of the folder that -Dassets names, plays the phone's part and prints what came of it.
 * mvn -q test -Dtest=LauncherStart -Dassets=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    /**
     * Starts the launcher, grants what it asks for as a user who taps Allow, hands the answer to
     * it and runs the main looper until the hand-over.
     */
    static MainActivity startAndAllow() throws InterruptedException {
        // setup() runs onCreate, where the launcher requests its permissions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // In Robolectric the permission request is recorded as the next started activity, whose
        // extras name the permissions.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Grants first, so a later permission check sees the granted state and not only the
        // result.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // PERMISSION_GRANTED is 0, so a zero-filled array answers "granted" for every permission
        // asked.
        answer(activity, request, new int[asked.length]);
        awaitHandOver();
        return activity;
    }

    /**
     * Hands the answer to a permission request to the activity, as the phone's permission screen does.
     */
    static void answer(MainActivity activity, Intent request, int[] results) {
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Runs the main looper until the progress dialog has been shown and dismissed.
     */
    static void awaitHandOver() throws InterruptedException {
        // Waits for shown and not showing, because a dialog not yet shown also reports isShowing()
        // false. The wait is at most 1000 rounds of 10 ms, about 10 s, and then returns without
        // failing, so the caller's checks report a missing hand-over.
        for (int i = 0; i < 1000 && !(ShadowDialog.getShownDialogs().contains(MainActivity.progressDialog) && !MainActivity.progressDialog.isShowing()); i++) {
            Thread.sleep(10);
            // idle() runs what has been posted to the main looper, and the sleep gives background
            // work time to post.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = startAndAllow();
        ProgressDialog dialog = MainActivity.progressDialog;
        System.out.println("progress dialog \"" + shadowOf(dialog).getTitle() + "\": shown " + ShadowDialog.getShownDialogs().contains(dialog) + ", dismissed " + !dialog.isShowing());
        // The parent of getFilesDir() is the app's data folder.
        printFiles("app data folder", new File(activity.getFilesDir().getParent()));
        printFiles("external storage", Environment.getExternalStorageDirectory());
        printFiles("app's external folder", activity.getExternalFilesDir(null).getParentFile());
        // getNextStartedActivity() gives null when the launcher started nothing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + (started == null ? "nothing" : started.getComponent().flattenToShortString()) + "; launcher finished: " + activity.isFinishing());
    }

    private static void printFiles(String title, File root) throws Exception {
        System.out.println(title + " " + root + ":");
        // Files.walk holds directories open until the stream is closed, and throws if root does
        // not exist.
        try (Stream<Path> files = Files.walk(root.toPath())) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> System.out.println("  " + root.toPath().relativize(file)));
        }
    }
}
