/*
 * Unpacks bundled data when the app starts, then hands off to another activity in the same
 * package. onCreate builds the progress dialog and enters requestStoragePermission. On Android 11
 * and later that method first prepares the app's storage folders; on every release it then asks
 * for runtime storage permissions before calling startExtraction, with results returning through
 * onRequestPermissionsResult and onActivityResult. startExtraction copies on a worker thread and
 * reports through handler, which drives the shared static dialog on the main looper and either
 * launches the activity named by the enter_name meta-data or exits the process. Archive unpacking
 * repeats on each start until it has succeeded once, as recorded in a preference; the asset tree
 * copy runs on every start but skips files that already exist.
 */
package com.renvodex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.renvodex.v4_minify.ActivitySetup;
import com.unity.startup.StartupHook;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {
    public static ProgressDialog progressDialog;
    public static String logTag = "by_Maker";
    /**
     * Document tree URI used by ensureDocumentTreeAccess when apiLevel is not 1: a subfolder named
     * after this package is looked up in it, and it is offered as the picker's initial location.
     */
    public static String documentTreeUri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata";
    public static ActivityInfo activityInfo;
    /**
     * Chosen once per process by requestStoragePermission and read again by
     * onRequestPermissionsResult; null means no set has been chosen yet.
     */
    public static String[] permissions;
    public static int targetSdkVersion;
    public static String packageName;
    public static String enterName;

    /**
     * api is the level to act as, not necessarily the device's. onCreate passes the real SDK
     * level, and the storage branches re-enter with Q so that only the runtime permission branch
     * runs next.
     */
    public void requestStoragePermission(int api) {
        if (permissions == null) {
            MainActivity.targetSdkVersion = getApplicationInfo().targetSdkVersion;
            // Media permissions are used only when both the device and the target SDK are Android
            // 13 or newer; otherwise the legacy read/write pair is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && MainActivity.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                 MainActivity.permissions = new String[]{"android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
            } else {
                 MainActivity.permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            }
        }

        // With apiLevel 1, ensureDocumentTreeAccess returns true at once, so on Android 11 and
        // later this always falls through to the Q pass within the same call.
        if (api >= Build.VERSION_CODES.R) {
            if (ensureDocumentTreeAccess(this, 1024, 1)) {
                requestStoragePermission(Build.VERSION_CODES.Q);
            }
        } else {
            if (api >= Build.VERSION_CODES.M && MainActivity.targetSdkVersion >= Build.VERSION_CODES.M) {
                // checkPermission returns 0 when a permission is granted and -1 when it is denied.
                // The sum is therefore 0 only if every permission is held; with one of three
                // denied it is -1 and the request goes out.
                int i = 0;
                for (String permission : permissions) {
                    i += checkPermission(permission, Process.myPid(), Process.myUid());
                }
                if (i != 0) {
                    // Extraction is deferred here; onRequestPermissionsResult with code 512
                    // resumes it.
                    requestPermissions(permissions, 512);
                    return;
                }
            }
            // Below Android 6, or with a target below 6, permissions are granted at install time,
            // so extraction starts directly.
            startExtraction();
        }
    }
    /**
     * Returns true when storage is ready and the flow can go on. Returns false when a folder
     * picker was launched, in which case the flow resumes in onActivityResult with requestCode.
     */
    public boolean ensureDocumentTreeAccess(Activity activity, int requestCode, int apiLevel) {
        if (apiLevel == 1) { // 只初始化 OBB 与外部文件目录
            // Fetching these directories makes the platform create the app's OBB and external
            // files folders if they are missing.
            activity.getObbDir();
            activity.getExternalFilesDir(null);
            return true;
        }
        else {
            DocumentFile documentFile = DocumentFile.fromTreeUri(activity, Uri.parse(documentTreeUri));
            // The tree counts as usable once it already contains a folder named after this
            // package.
            if (documentFile.findFile(activity.getPackageName()) != null) {
                return true;
            } else {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // Read, write, persistable and prefix grants are requested so that
                // onActivityResult can persist access to the chosen tree and everything under it.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // INITIAL_URI is only supported from Android 8 onward, so it is added only
                    // there.
                    intent.putExtra("android.provider.extra.INITIAL_URI", documentFile.getUri());
                }
                activity.startActivityForResult(intent, requestCode);
                Toast.makeText(activity, "安卓11及以上系统需授权使用这个文件夹", Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }
    public void startExtraction() {
        try {
            packageName = getPackageName();
            activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // enter_name from this activity's meta-data names the class launched at the end. Any
            // failure here is only logged, and extraction still starts.
            enterName = activityInfo.metaData.getString("enter_name");
        } catch (Exception e) {
             Log.e(MainActivity.logTag, e.toString());
        }

        new Thread(new Runnable() {
             @Override
              public void run() {
                  // Message 0 shows the dialog and message 1 dismisses it and launches; message 2
                  // dismisses it and exits. All are sent from the worker thread and handled on the
                  // main looper.
                  handler.sendEmptyMessage(0); // Start Progress

                  Context context = getApplicationContext();
                  // Archives are unpacked first. Because the later asset copies never overwrite,
                  // an archive file wins over an asset file at the same path.
                  boolean copied = copyInitialArchives(context);

                  // assets/sdcard -> 外部存储
                  copied &= copyAssetTree(context, "sdcard", Environment.getExternalStorageDirectory().getAbsolutePath(), false, false);

                  // assets/data_data_package -> 应用数据目录
                  copied &= copyAssetTree(context, "data_data_package", getFilesDir().getParent(), false, false);

                  // end extraction; message 2 reports a failure instead of launching
                  handler.sendEmptyMessage(copied ? 1 : 2);
              }
         } ).start();
    }
    /**
     * Built on the main thread while the activity is constructed. With the no-argument constructor
     * it therefore handles messages on the main looper, where dialog and startActivity calls must
     * run.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
             switch (msg.what) {
                 case 0: // 显示进度对话框
                      progressDialog.show();
                     break;
                 case 1: // 结束等待，启动入口 Activity
                      progressDialog.dismiss();
                      launchTargetActivity(packageName, enterName);
                     break;
                 case 2: // 解压失败，不启动入口 Activity
                      progressDialog.dismiss();
                      Toast.makeText(MainActivity.this, "解压数据包失败", Toast.LENGTH_LONG).show();
                      // Ends the whole process, not just this activity.
                      System.exit(0);
                     break;
             }
        }
    };
    /**
     * Runs until a launch has unpacked every archive. The flag is committed only after that, so a
     * failed or interrupted extraction is retried on a later start. Returns false after a failure.
     */
    public static boolean copyInitialArchives(Context context) {
         SharedPreferences prefs = context.getSharedPreferences("savegame", Context.MODE_PRIVATE);
         boolean isNotFirst = prefs.getBoolean("notfirst", false);
         if (!isNotFirst) {
             String filesDirParent = context.getFilesDir().getParent();
             // Each archive is tried even after a failure, and a missing asset counts as success,
             // so only a real read or write error keeps the flag unset.
             boolean unpacked = extractAssetZip(context, "ty.save", filesDirParent, true);
             unpacked &= extractAssetZip(context, "data.save", filesDirParent, true);
             unpacked &= extractAssetZip(context, "data.zip", filesDirParent, true);

             // The parent of the external files dir is this package's own folder on shared
             // storage; the two ext archives unpack there.
             String externalFilesDirParent = context.getExternalFilesDir(null).getParent();
             unpacked &= extractAssetZip(context, "extdata.save", externalFilesDirParent, true);
             unpacked &= extractAssetZip(context, "extdata.zip", externalFilesDirParent, true);
             if (unpacked) {
                 // commit writes synchronously, so the flag is stored before the worker reports
                 // success.
                 context.getSharedPreferences("savegame", Context.MODE_PRIVATE).edit().putBoolean("notfirst", true).commit();
             }
             return unpacked;
         }
         return true;
    }
    /**
     * Closes each non-null stream in order and swallows IOException, so one failing close does not
     * stop the rest.
     */
    private static void closeQuietly(Closeable... streams) {
         for (Closeable stream : streams) {
              try {
                  if (stream != null) stream.close();
              } catch (IOException ignored) {
              }
         }
    }
    /**
     * Unpacks one asset zip into outputDir and overwrites files when overwrite is true. If the
     * asset cannot be found by any route it silently returns true. Any other error is printed, the
     * streams are closed and false is returned.
     */
    public static boolean extractAssetZip(Context context, String zipFileName, String outputDir, boolean overwrite) {
         if (!outputDir.endsWith(File.separator)) {
             outputDir = outputDir + File.separator;
         }
         new File(outputDir).mkdirs(); // 确保目录存在

         InputStream is = null;
         ZipFile zipFile = null;
         ZipInputStream zipIn = null;
         FileOutputStream fos = null;
         try {
             try {
                 // 先尝试通过 AssetManager 直接打开
                 is = context.getAssets().open(zipFileName);
             } catch (IOException e) {// 2. 如果 AssetManager 失败，尝试通过 ClassLoader 从资源目录获取
                 is = context.getClassLoader().getResourceAsStream("assets/" + zipFileName);
                 // Each route runs only when the previous one yielded nothing. The whole APK is
                 // opened as a last resort and stays open until the end.
                 if (is == null) {// 3. 如果上述方法都失败，尝试通过 ZipFile 从当前 APK 中读取
                     zipFile = new ZipFile(context.getPackageCodePath());
                     ZipEntry entry = zipFile.getEntry("assets/" + zipFileName);
                     if (entry != null) {
                         is = zipFile.getInputStream(entry);
                     }
                     if (is == null) {
                         zipFile.close();
                         // A missing asset is not an error here, which lets the caller treat
                         // optional archives as done.
                         return true;
                     }
                 }
             }

             zipIn = new ZipInputStream(is);
             // The buffered wrapper reads through zipIn, which signals end of stream at the end of
             // each entry, so one read loop per entry copies exactly that entry's bytes.
             BufferedInputStream bis = new BufferedInputStream(zipIn);
             byte[] buffer = new byte[1024 * 1024];              // 1MB 缓冲区

             // 逐条解压 ZIP 中的条目
             for (ZipEntry entry; (entry = zipIn.getNextEntry()) != null; ) {
                  if (entry.isDirectory()) {
                      // mkdir creates only the last level; file entries below create their own
                      // parents anyway.
                      new File(outputDir + entry.getName()).mkdir();
                      continue;
                  }
                  File targetFile = new File(outputDir + entry.getName());
                  // 不覆盖时，已存在的文件跳过
                  if (targetFile.exists() && !overwrite) {
                      continue;
                  }

                  new File(targetFile.getParent()).mkdirs();               // 创建父目录

                  // fos is kept in the outer variable so the catch block can close it if a write
                  // fails partway through an entry.
                  fos = new FileOutputStream(targetFile); // 写入文件
                  BufferedOutputStream bos = new BufferedOutputStream(fos);
                  int bytesRead;
                  while ((bytesRead = bis.read(buffer)) > 0) {
                        bos.write(buffer, 0, bytesRead); // 写入数据到缓冲区
                  }
                  bos.flush();
                  bos.close();
                  fos.close();

                  // 设置文件修改时间
                  long time = entry.getTime();
                  // getTime returns -1 when the entry has no time, and setLastModified rejects
                  // negative values, so such files get time 0.
                  if (time < 0L) time = 0L;
                  targetFile.setLastModified(time);
             }

             bis.close();
             zipIn.close();
             is.close();
             if (zipFile != null) {
                 zipFile.close();
             }
         } catch (Exception e) {
             e.printStackTrace();
             closeQuietly(fos, zipIn, is, zipFile);
             return false;
         }
         return true;
    }
    /**
     * Recursively copies an asset path. A non-empty listing is treated as a directory and an empty
     * one as a file, so an empty asset folder is taken for a file. When isBundle is false, the
     * first path segment is dropped, so "sdcard/a/b" is written to outDir/a/b. Returns false after
     * an error, which is printed; a file left half written is deleted.
     */
    public static boolean copyAssetTree(Context context, String prefix, String outDir, boolean isBundle, boolean overwrite) {
         String targetPath;
         File targetFile = null;
         InputStream is = null;
         ZipFile zipFile = null;
         FileOutputStream fos = null;
         try {
             if (isBundle) {
                 // Bundle mode keeps the full prefix: outDir /x with prefix sdcard/a gives
                 // /x/sdcard/a.
                 targetPath = outDir + (outDir.endsWith(File.separator) ? "" : File.separator) + prefix;
             } else {
                  // Without bundle mode, the top-level prefix maps to outDir itself and deeper
                  // paths drop their first segment: outDir /x with data_data_package/files/f gives
                  // /x/files/f.
                  if (!prefix.contains("/")) {
                      targetPath = outDir;
                  }
                  else {
                     targetPath = outDir + (outDir.endsWith(File.separator) ? "" : File.separator) + prefix.substring(prefix.indexOf("/") + 1);                 }
             }

             // 列出 Assets 里的条目
             String[] assetList = context.getAssets().list(prefix);
             if (assetList.length > 0) {                // 有子文件/目录，创建目录并递归处理
                 new File(targetPath).mkdirs();
                  boolean copied = true;
                  for (String child : assetList) {
                       // Only prefix grows on each level while outDir stays fixed; targetPath is
                       // derived again from both at every level.
                       copied &= copyAssetTree(context, prefix + "/" + child, outDir, isBundle, overwrite);
                   }
                  return copied;
             } else {
                 targetFile = new File(targetPath);
                 if (!overwrite && targetFile.exists()) {// 不覆盖已存在文件
                     return true;
                 }

                 (isBundle ? new File(outDir) : new File(new File(outDir).getParent())).mkdirs(); // 确保创建目标目录

                 try {
                     // 1. 首先尝试直接打开
                     is = context.getAssets().open(prefix);
                 } catch (IOException e) {
                     // 2. 如果 AssetManager 失败，尝试通过 ClassLoader 从资源目录获取
                     is = context.getClassLoader().getResourceAsStream("assets/" + prefix);

                     if (is == null) {
                         // 3. 如果上述方法都失败，尝试通过 ZipFile 从当前 APK 中读取
                         zipFile = new ZipFile(context.getPackageCodePath());
                         ZipEntry entry = zipFile.getEntry("assets/" + prefix);
                         if (entry != null) {
                             is = zipFile.getInputStream(entry);
                         }

                         if (is == null) {
                             zipFile.close();
                             return true; // 所有方法都失败，放弃该文件
                         }
                     }
                 }

                 BufferedInputStream bis = new BufferedInputStream(is);
                 // The output is opened only after a source stream exists, so a missing asset
                 // never creates an empty file.
                 fos = new FileOutputStream(targetFile);
                 BufferedOutputStream bos = new BufferedOutputStream(fos);
                 byte[] buffer = new byte[1024 * 1024];              // 1MB 缓冲
                 int len = 0;                 // 写入目标文件
                 while ((len = bis.read(buffer)) > 0) {
                     bos.write(buffer, 0, len);
                 }

                 bos.flush();
                 bos.close();
                 fos.close();
                 bis.close();
                 is.close();

                 // 关闭可能打开的 ZipFile 资源
                 if (zipFile != null) {
                     zipFile.close();
                 }

                 // 设置 Data 目录下文件可读写执行权限
                 if (outDir.startsWith("/data/")) {
                     targetFile.setReadable(true, false);
                     targetFile.setWritable(true, false);
                     targetFile.setExecutable(true, false);
                 }
             }
         } catch (Exception e) {
             e.printStackTrace();
             closeQuietly(fos, is, zipFile);
             // A half-written file would be taken as already copied on the next start.
             if (fos != null) targetFile.delete();
             return false;
         }
         return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        switch (requestCode) {
            case 1024:
                try {
                    // A null data intent throws here and ends in the catch below, which exits the
                    // process.
                    Uri treeUri = data.getData();
                    if (treeUri != null) {
                        // & binds tighter than |, so this reads (flags & READ) | (flags & WRITE):
                        // only the read and write bits the picker granted are persisted.
                        getContentResolver().takePersistableUriPermission(treeUri, data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION | data.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
                        // Creates the package folder that ensureDocumentTreeAccess looks for with
                        // findFile.
                        documentFile.createDirectory(getPackageName());
                        // Resumes the normal flow at the runtime permission stage.
                        requestStoragePermission(Build.VERSION_CODES.Q);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "没有获得data权限(11.0+)", Toast.LENGTH_LONG).show();
                    System.exit(0);
                }
                break;
            case 512:
                // Code 512 arrives here as an activity result, a separate callback from the
                // permission result with the same code. Without all-files access the process
                // exits.
                if (Environment.isExternalStorageManager()) {
                    if (ensureDocumentTreeAccess(this, 1024, 1)) {
                        requestStoragePermission(Build.VERSION_CODES.Q);
                    }
                } else {
                    Toast.makeText(this, "没有获得所有文件的管理权限(11.0+)", Toast.LENGTH_LONG).show();
                    System.exit(0);
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onCreate(Bundle bundle) {
         StartupHook.install(this);
         super.onCreate(bundle);
         ActivitySetup.configure(this, false, true, true, true, false);
         // The dialog must exist before requestStoragePermission, which may start the worker at
         // once and have message 0 show it.
         createProgressDialog();
         requestStoragePermission(Build.VERSION.SDK_INT);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         if (requestCode == 512) {
             int i = 0;

              // Rechecks the current state of the static permission set instead of reading
              // grantResults, which are empty when the request was interrupted.
              for (String permission : MainActivity.permissions) {
                  i += checkPermission(permission, Process.myPid(), Process.myUid());
              }

              // Any permission still missing ends the process after a toast.
              if (i == 0) {
                  startExtraction();
              } else {
                  Toast.makeText(this, "缺少所需权限", Toast.LENGTH_LONG).show();
                  System.exit(0);
              }
         }

    }
    public void createProgressDialog() {
         // Stored in the static field that handler uses. It is not cancelable, so the user cannot
         // dismiss it while copying runs.
         progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
         progressDialog.setTitle("解压数据包中，请耐心等待...");
         progressDialog.setMessage("1、高速解压算法，每秒几百MB解压速度\n2、智能检查新版数据包是否被手机管家或玩家误删除\n3、直装版形式，一步到位，无需安装器再次安装，我的百倍用心，愿您10分满意");
         progressDialog.setCancelable(false);
         progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
    public void launchTargetActivity(String packageName, String className) {
        // The literal android.app.Activity name means no entry point: nothing is started and this
        // activity stays open.
        if (className.equals("android.app.Activity")){
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(intent);
         // finish removes this activity, so Back from the launched activity does not return here.
         finish();
    }
}
