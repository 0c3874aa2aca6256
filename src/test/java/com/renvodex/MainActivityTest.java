/*
 * Tests of MainActivity under Robolectric. Most tests start the launcher through the LauncherStart
 * helpers, which play the phone's permission screen and run the looper until the progress dialog
 * has come and gone; they then check the unpacked and copied files, the toast text, the hand-over
 * intent and the window settings. Code that ends the process is run inside assertExits, whose
 * security manager turns the exit into an exception. The static MainActivity.permissions is
 * cleared before each test because it outlives any one activity.
 */
package com.renvodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void forgetCachedPermissions() {
        // A value left here by an earlier test would otherwise carry into the next start in the
        // same JVM.
        MainActivity.permissions = null;
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8, so a file holding one letter and a newline compares equal
        // to "t\n".
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs code that is to end the process, and catches the exit instead.
     */
    private static void assertExits(Code code) throws Exception {
        // A local exception type means the catch below takes only the exit thrown by this manager,
        // not any other SecurityException.
        class Exit extends SecurityException {
        }
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission lets the rest of the test run, including the reset in the
            // finally block.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here unwinds System.exit into the catch below instead of ending the
                // JVM.
                throw new Exit();
            }
        });
        try {
            code.run();
            // Reached only if the code returned normally, which means the exit never happened.
            fail("no exit");
        } catch (Exit expected) {
        } finally {
            // Always runs, so later tests are not left with the throwing manager.
            System.setSecurityManager(null);
        }
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so a reference such as
     * LauncherStart::startAndAllow, which throws InterruptedException, fits.
     */
    interface Code {
        void run() throws Exception;
    }

    @Test
    public void firstStartAsksForMediaPermissionsUnpacksCopiesAndHandsOver() throws Exception {
        MainActivity activity = LauncherStart.startAndAllow();

        assertArrayEquals(new String[]{"android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The same request code 512 comes back through onActivityResult in the all-files test
        // below.
        assertEquals(512, shadowOf(activity).getLastRequestedPermission().requestCode);
        File data = new File(activity.getFilesDir().getParent());
        // The parent of the app's external files folder, which is the app's own folder on external
        // storage.
        File external = activity.getExternalFilesDir(null).getParentFile();
        File storage = Environment.getExternalStorageDirectory();
        // The assets hold ty.save, data.zip and extdata.save, and lack data.save and extdata.zip.
        assertEquals("t\n", read(new File(data, "ty/t.txt")));
        assertEquals("d\n", read(new File(data, "data/nested/d.txt")));
        assertEquals("e\n", read(new File(external, "ext/e.txt")));
        assertEquals("a\n", read(new File(storage, "Game/a.txt")));
        assertEquals("b\n", read(new File(storage, "Game/sub/b.txt")));
        assertEquals("c\n", read(new File(data, "files/c.txt")));
        assertTrue(ShadowDialog.getShownDialogs().contains(MainActivity.progressDialog));
        assertFalse(MainActivity.progressDialog.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.renvodex", "com.unity3d.player.UnityPlayerActivity"), started.getComponent());
        // Masking keeps only the new-task bit, so any other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondStartUnpacksNoArchiveAndKeepsExistingFiles() throws Exception {
        MainActivity first = LauncherStart.startAndAllow();
        File unpacked = new File(first.getFilesDir().getParent(), "ty/t.txt");
        File copied = new File(Environment.getExternalStorageDirectory(), "Game/a.txt");
        assertTrue(unpacked.delete());
        // The second start must neither unpack ty.save again nor overwrite a file that already
        // exists.
        Files.write(copied.toPath(), "kept".getBytes(StandardCharsets.UTF_8));

        // The permissions are granted now: the second start goes straight to the extraction.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No permission screen is expected, so only the looper is run until the dialog is
        // dismissed.
        LauncherStart.awaitHandOver();

        assertFalse(unpacked.exists());
        assertEquals("kept", read(copied));
        assertTrue(second.isFinishing());
    }

    @Test
    public void failedUnpackingExitsWithoutHandOverAndIsRedoneOnNextStart() throws Exception {
        // The application's folder is used because no activity exists yet.
        File unpacked = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "ty/t.txt");
        File inTheWay = unpacked.getParentFile();
        // A plain file at the folder's path makes unpacking ty.save fail.
        assertTrue(inTheWay.createNewFile()); // a file where ty.save needs its folder
        // startAndAllow is expected to end the process before any hand-over.
        assertExits(LauncherStart::startAndAllow);
        assertEquals("解压数据包失败", ShadowToast.getTextOfLatestToast());

        assertTrue(inTheWay.delete());
        // After the obstacle is removed, the next start unpacks again, so the failed attempt did
        // not count as done.
        Robolectric.buildActivity(MainActivity.class).setup();
        LauncherStart.awaitHandOver();
        assertEquals("t\n", read(unpacked));
    }

    @Test
    public void targetBelow33AsksForStoragePairAndOneRefusalExits() throws Exception {
        // With a target below 33, the request switches from the three media permissions to the
        // read/write storage pair.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 32;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, asked);

        shadowOf(activity.getApplication()).grantPermissions(asked[0]);
        // Only the first of the two is granted, and one refusal is enough to end the process.
        assertExits(() -> LauncherStart.answer(activity, request, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertEquals("缺少所需权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void plainActivityAsEnterNameStartsNothing() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = packageManager.getActivityInfo(new ComponentName("com.renvodex", MainActivity.class.getName()), PackageManager.GET_META_DATA);
        // enter_name in the launcher's metadata names the activity to hand over to; naming plain
        // Activity makes the launcher start nothing.
        info.metaData.putString("enter_name", "android.app.Activity");
        shadowOf(packageManager).addOrUpdateActivity(info);

        // If the dialog is never shown, awaitHandOver stops after 1000 rounds of 10 ms, about ten
        // seconds.
        MainActivity activity = LauncherStart.startAndAllow();

        assertFalse(MainActivity.progressDialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void windowKeepsScreenOnHidesNavigationAndPrefersFasterModeOfSameSize() {
        Display.Mode current = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay().getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // Mode 9 is the fastest, at 144, but it is one pixel wider than the current mode, so
        // ActivitySetup skips it. Mode 8 at 120 beats mode 7 at 60 and is expected as the
        // preferred mode.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(7, width, height, 60f), new Display.Mode(8, width, height, 120f), new Display.Mode(9, width + 1, height, 144f));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Full screen and cutout layout are expected to be left off, so the launcher passes false
        // for those two.
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, ui & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        assertEquals(8, params.preferredDisplayModeId);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, params.layoutInDisplayCutoutMode);
    }

    @Test
    public void dataFolderAccessIsAskedThroughPickerAndGrantedByItsResult() throws Exception {
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create("com.android.externalstorage.documents");
        File androidData = new File(Environment.getExternalStorageDirectory(), "Android/data");
        assertTrue(androidData.mkdirs());
        MainActivity activity = LauncherStart.startAndAllow();
        // Takes the hand-over intent off the queue so that the next started activity is the
        // picker.
        shadowOf(activity).getNextStartedActivity(); // the hand-over of the start
        ShadowActivity.PermissionsRequest startRequest = shadowOf(activity).getLastRequestedPermission();
        // With the permissions denied, a later request shows up as a new PermissionsRequest
        // (checked with assertNotSame).
        shadowOf(activity.getApplication()).denyPermissions(MainActivity.permissions);

        // Without a persisted grant for the tree, the method returns false and opens the picker
        // with request code 1024.
        assertFalse(activity.ensureDocumentTreeAccess(activity, 1024, 0));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", picker.getAction());
        // The flags are compared as one whole value.
        assertEquals(0xC3, picker.getFlags());
        Uri treeDocument = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(MainActivity.documentTreeUri), "primary:Android/data");
        // The picker opens at primary:Android/data inside the tree that
        // MainActivity.documentTreeUri names.
        assertEquals(treeDocument, picker.getParcelableExtra("android.provider.extra.INITIAL_URI"));
        assertEquals("安卓11及以上系统需授权使用这个文件夹", ShadowToast.getTextOfLatestToast());

        Uri treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Android/data");
        Intent result = new Intent().setData(treeUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Plays the picker's answer with the same request code, 1024.
        activity.onActivityResult(1024, Activity.RESULT_OK, result);

        assertEquals(treeUri, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(new File(androidData, "com.renvodex").isDirectory());
        assertNotSame(startRequest, shadowOf(activity).getLastRequestedPermission());
        // Once the grant is persisted, the same check passes without opening the picker.
        assertTrue(activity.ensureDocumentTreeAccess(activity, 1024, 0));
    }

    @Test
    public void dataFolderResultWithoutDataExits() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A cancelled result with no data ends the process.
        assertExits(() -> activity.onActivityResult(1024, Activity.RESULT_CANCELED, null));
        assertEquals("没有获得data权限(11.0+)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allFilesAccessResultGoesOnWhenGrantedAndExitsWhenRefused() throws Exception {
        MainActivity activity = LauncherStart.startAndAllow();
        ShadowActivity.PermissionsRequest startRequest = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).denyPermissions(MainActivity.permissions);

        ShadowEnvironment.addExternalDir("storage");
        // The user turns all-files access on in the settings, or leaves it off.
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        int uid = activity.getApplicationInfo().uid;
        // Access is allowed: handling result 512 goes on and asks for the runtime permissions
        // again.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, "com.renvodex", AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(512, Activity.RESULT_OK, null);
        assertNotSame(startRequest, shadowOf(activity).getLastRequestedPermission());

        // Access is now refused, so the same result ends the process.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, "com.renvodex", AppOpsManager.MODE_ERRORED);
        assertExits(() -> activity.onActivityResult(512, Activity.RESULT_OK, null));
        assertEquals("没有获得所有文件的管理权限(11.0+)", ShadowToast.getTextOfLatestToast());
    }
}
