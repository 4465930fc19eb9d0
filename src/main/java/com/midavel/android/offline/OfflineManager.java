/*
 * Manages a per-portal store of offline web files under the app's files directory and picks
 * between online and local start URLs. createFolders gives each portal offline/<host>_<path>/temp
 * and production folders and must run before any method that touches them. When the server's
 * change mark differs from the stored one, new files are downloaded one at a time into temp.
 * handleNewFiles later moves them into production after emptying it, and handleCleanTemp discards
 * temp contents left by a failed download. Per-portal appmap, settings and change marks live in
 * preference files keyed by portal name; run flags live in the activity's own preferences.
 */
package com.midavel.android.offline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.app_config.Dictionary;
import com.midavel.android.context.SliderContext;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.io.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.EventListener;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class OfflineManager {
  public static final String OFFLINE_PROTOCOL = "bxlocal://";
  public static final String OFFLINE_VIRTUAL_FOLDER = "__bxoffline__";
  /**
   * Keys in the activity's own preferences; the three FILENAME names below are separate preference
   * files keyed by portal name.
   */
  private static final String VERSION_CODE = "app_version_code";
  private static final String FIRST_TIME_FLAG_NAME = "app_starts_first_time";
  private static final String CLEAN_TEMP_BEFORE_START = "clean_temp_before_start";
  private static final String APPMAPS_FILENAME = "OfflineAppmap";
  private static final String SETTINGS_FILENAME = "OfflineSettings";
  private static final String MARKS_FILENAME = "OfflineMarks";
  private static final String DEF_MARK_VALUE = "default_bitrix";
  private static final String OFFLINE_DIR = "offline";
  private static final String TEMP_DIR = "temp";
  private static final String PRODUCTION_DIR = "production";
  private File offlineDir;
  private File tempDir;
  private File productionDir;
  private PreparationListener preparationListener;
  /**
   * Shared cursor over the current download list; calling downloadFiles again during a download
   * replaces it.
   */
  private Iterator<String> fileNames;
  private LaunchMode appLaunchMode;
  @Nullable
  private ErrorDownloadingListener downloadingListener;
  private static volatile OfflineManager uniqueInstance;

  private OfflineManager(Context context, PreparationListener preparationListener) {
    this.preparationListener = preparationListener;
    offlineDir = new File(context.getFilesDir(), OFFLINE_DIR);
    offlineDir.mkdirs();
  }

  /**
   * Double-checked creation on the volatile field. Only the first call's context and listener are
   * used, and later arguments are ignored until destroy clears the instance.
   */
  public static OfflineManager getInstance(Context context, PreparationListener preparationListener) {
    if (uniqueInstance == null) {
      synchronized (OfflineManager.class) {
        if (uniqueInstance == null)
          uniqueInstance = new OfflineManager(context, preparationListener);
      }
    }
    return uniqueInstance;
  }

  public void destroy() {
    removePreparationListener();
    removeDownloadingListener();
    // References already handed out keep working; the next getInstance builds a fresh manager from
    // its own arguments.
    uniqueInstance = null;
  }

  public void removePreparationListener() {
    preparationListener = null;
  }

  public void setDownloadingListener(ErrorDownloadingListener listener) {
    this.downloadingListener = listener;
  }

  public void removeDownloadingListener() {
    this.downloadingListener = null;
  }

  public File getProductionDir() {
    return productionDir;
  }

  public LaunchMode getLaunchMode() {
    return appLaunchMode;
  }

  public void setLaunchMode(String sParamLaunchMode) {
    if (sParamLaunchMode == null)
      sParamLaunchMode = "";

    // Anything other than the three known strings, including null, falls back to ONLINE.
    switch (sParamLaunchMode) {
      case "offline_only":
        appLaunchMode = LaunchMode.OFFLINE;
        break;
      case "mixed":
        appLaunchMode = LaunchMode.MIXED;
        break;
      case "online_only":
        appLaunchMode = LaunchMode.ONLINE;
        break;
      default:
        appLaunchMode = LaunchMode.ONLINE;
        break;
    }
  }

  /**
   * Start copying initial files using SharedPreference's flag app_starts_first_time
   */
  public void handleAssets(@NonNull Activity activity) {
    // The first-time flag is cleared only after every asset was copied, so a failed copy is
    // retried on the next start.
    if (isAppStartsFirstTime(activity))
      if (copyInitialFiles(activity))
        resetFirstTimeFlag(activity);
  }

  /**
   * Clean temp folder, using SharedPreference's flag clean_temp_before_start
   */
  public void handleCleanTemp(@NonNull Activity activity) {
    // Run this before handleNewFiles so a failed download's leftovers are deleted instead of moved
    // into production.
    if (needCleanTemp(activity)) {
      deleteTempFiles();
      saveFlagToCleanTempNextStart(activity, false);
    }
  }

  /**
   * Files from temp folder is moved to production folder (happens after offline file successfully downloaded)
   */
  public void handleNewFiles() {
    // Production is emptied before the move, so files dropped from the new list do not linger.
    if (tempFilesExist()) {
      deleteProductionFiles();
      copyNewFiles();
      deleteTempFiles();
    }
  }

  /**
   * Download new files and set new changeMark, if it is new
   */
  public void handleChangeMark(@NonNull Activity activity, URL url, AppConfig.Offline offline) {
    String oldMark = getChangeMark(activity, url);
    // The new mark is saved before downloading. If any file fails, onFailure overwrites it with
    // the default mark, so the next start sees a mismatch and downloads again unless the server
    // reports that same default. Only the unchanged branch calls onPreparationDone here.
    if (!oldMark.equals(offline.changeMark)) {
      saveChangeMark(activity, url, offline.changeMark);
      downloadFiles(activity, url, offline.fileList);
    } else {
      if (preparationListener != null) preparationListener.onPreparationDone();
    }
  }

  /**
   * Check flag, that indicates application launch state (first time or not)
   *
   * @return boolean value from SharedPreference
   */
  public boolean isAppStartsFirstTime(@NonNull Activity activity) {
    return activity.getPreferences(Activity.MODE_PRIVATE).getBoolean(FIRST_TIME_FLAG_NAME, true);
  }

  public void createFolders(URL url) {
    // Generate folders for storing temporary and production files
    String portalName = createFullPortalName(url);
    tempDir = createDir(File.separator + portalName + File.separator + TEMP_DIR);
    productionDir = createDir(File.separator + portalName + File.separator + PRODUCTION_DIR);
    tempDir.mkdirs();
    productionDir.mkdirs();
  }

  /**
   * Copy initial asset files to production folder
   */
  public boolean copyInitialFiles(@NonNull Activity activity) {
    try {
      AssetManager assets = activity.getAssets();
      // Copies each asset under offline into productionDir, so createFolders must have run first.
      // The first failed copy or IOException stops the loop and returns false, leaving earlier
      // files in place.
      for (String initFile : assets.list(OFFLINE_DIR)) {
        InputStream in = assets.open(OFFLINE_DIR + File.separator + initFile);
        File out = new File(productionDir + File.separator + initFile);
        if (!IoUtils.copyStream(in, new FileOutputStream(out)))
          return false;
      }
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Use SharedPreference's flag to indicate, that app already has started
   */
  public void resetFirstTimeFlag(@NonNull Activity activity) {
    SharedPreferences.Editor editor = activity.getPreferences(Activity.MODE_PRIVATE).edit();
    editor.putBoolean(FIRST_TIME_FLAG_NAME, false);
    editor.apply();
  }

  public void reEnableFirstTimeFlag(@NonNull Activity activity) {
    SharedPreferences.Editor editor = activity.getPreferences(Activity.MODE_PRIVATE).edit();
    editor.putBoolean(FIRST_TIME_FLAG_NAME, true);
    editor.apply();
  }

  /**
   * Set current versionCode in SharedPreferences
   */
  public void setCurrentVersionCode(@NonNull Activity activity, int vc) {
    SharedPreferences.Editor editor = activity.getPreferences(Activity.MODE_PRIVATE).edit();
    editor.putInt(VERSION_CODE, vc);
    editor.apply();
  }

  /**
   * Get versionCode, that was used last time
   */
  public int getOldVersionCode(@NonNull Activity activity) {
    // Returns 0 when no version code has been stored yet.
    return activity.getPreferences(Activity.MODE_PRIVATE).getInt(VERSION_CODE, 0);
  }

  /**
   * Checks for files in "temp" folder
   *
   * @return true, if folder has files inside, false otherwise
   */
  public boolean tempFilesExist() {
    // listFiles returns null if the folder is missing, so this relies on createFolders having run.
    return tempDir.listFiles().length > 0;
  }

  /**
   * Delete all files from "production" folder
   */
  public void deleteProductionFiles() {
    cleanDir(productionDir);
  }

  /**
   * Move all files from "temp" folder to "production"
   */
  public void copyNewFiles() {
    for (File fileToCopy : tempDir.listFiles()) {
      // Moves each file by renaming it rather than copying its bytes.
      fileToCopy.renameTo(new File(productionDir + File.separator + fileToCopy.getName()));
    }
  }

  /**
   * Delete all files from "temp" folder
   */
  public void deleteTempFiles() {
    cleanDir(tempDir);
  }

  /**
   * Get offline appmap from SharedPreferences
   *
   * @return stored appmap, or empty string
   */
  public String getAppmap(@NonNull Activity activity, URL url) {
    return activity.getSharedPreferences(APPMAPS_FILENAME, Activity.MODE_PRIVATE).getString(createFullPortalName(url), "");
  }

  /**
   * Save offline appmap in SharedPreferences
   */
  public void saveAppmap(@NonNull Activity activity, URL url, String appmap) {
    SharedPreferences.Editor editor = activity.getSharedPreferences(APPMAPS_FILENAME, Activity.MODE_PRIVATE).edit();
    editor.putString(createFullPortalName(url), appmap);
    editor.apply();
  }

  /**
   * Get offline settings from SharedPreferences
   *
   * @return stored settings, or null
   */
  public String getSettings(@NonNull Activity activity, URL url) {
    return activity.getSharedPreferences(SETTINGS_FILENAME, Activity.MODE_PRIVATE).getString(createFullPortalName(url), null);
  }

  /**
   * Save offline settings in SharedPreferences
   */
  public void saveSettings(@NonNull Activity activity, URL url, String settings) {
    SharedPreferences.Editor editor = activity.getSharedPreferences(SETTINGS_FILENAME, Activity.MODE_PRIVATE).edit();
    editor.putString(createFullPortalName(url), settings);
    editor.apply();
  }

  /**
   * Get offline change mark from SharedPreferences
   *
   * @return stored mark, or empty string
   */
  public String getChangeMark(@NonNull Activity activity, URL url) {
    return activity.getSharedPreferences(MARKS_FILENAME, Activity.MODE_PRIVATE).getString(createFullPortalName(url), "");
  }

  /**
   * Save offline change mark in SharedPreferences
   */
  public void saveChangeMark(@NonNull Activity activity, URL url, String mark) {
    SharedPreferences.Editor editor = activity.getSharedPreferences(MARKS_FILENAME, Activity.MODE_PRIVATE).edit();
    editor.putString(createFullPortalName(url), mark);
    editor.apply();
  }

  /**
   * Runs downloading files queue, saving them into temp folder
   */
  public void downloadFiles(@NonNull Activity activity, URL url, Dictionary fileList) {
    // An empty list finishes preparation at once. Otherwise the first file starts with counter 1,
    // and each later file is started from the previous one's onResponse, so downloads never
    // overlap.
    fileNames = fileList.keySet().iterator();
    if (fileNames.hasNext())
      download(activity, url, fileNames.next(), fileList, 1);
    else if (preparationListener != null)
      preparationListener.onPreparationDone();
  }

  private void download(@NonNull Activity activity, URL url, String fileName, Dictionary fileList, int counter) {
    (((SliderContext) activity).mSplashController).setPopupLoaderText("Скачивание оффлайн файлов:\n" + counter + " / " + fileList.size());
    final String link = UrlRecognizer.getFinalURL(fileList.get(fileName).toString());
    // Ignore cache
    NetUtils.getOkHttpClientBuilder().eventListener(new EventListener() {
      @Override
      public void responseHeadersEnd(Call call, Response response) {
        if (!response.isSuccessful()) {
          call.cancel();
        }
      }
    }).cache(null).build().newCall(new Request.Builder().url(link).build()).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // Any failure resets the change mark and requests a temp cleanup on the next start, so a
        // partly filled temp is discarded rather than promoted. The chain stops here, and apart
        // from the optional error listener no further callback fires.
        saveChangeMark(activity, url, DEF_MARK_VALUE);
        OfflineManager.this.saveFlagToCleanTempNextStart(activity, true);
        // The error listener is told only when the showOfflineErrorLog resource is true, and it
        // receives the last path segment of the link.
        if (activity.getResources().getBoolean(R.bool.showOfflineErrorLog) && OfflineManager.this.downloadingListener != null)
          OfflineManager.this.downloadingListener.onError(Uri.parse(link).getLastPathSegment());
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
          File target = new File(tempDir + File.separator + fileName);
          // Rejects names that resolve outside temp, such as ../production/a, before anything is
          // written.
          if (!isInsideDir(tempDir, target)) {
            response.close();
            onFailure(call, new IOException("Invalid file name: " + fileName));
            return;
          }
          try {
            BufferedSink sink = Okio.buffer(Okio.sink(target));
            try {
              sink.writeAll(response.body().source());
            } finally {
              sink.close();
            }
          } catch (IOException e) {
            response.close();
            onFailure(call, e);
            return;
          }

          // After the last file only onEndDownloadingList fires; the files stay in temp until
          // handleNewFiles moves them.
          if (fileNames.hasNext())
            download(activity, url, fileNames.next(), fileList, counter + 1);
          else if (preparationListener != null)
            preparationListener.onEndDownloadingList();
        } else {
          onFailure(call, new IOException("Response isn't successful"));
        }
      }
    });
  }

  public boolean needCleanTemp(@NonNull Activity activity) {
    return activity.getPreferences(Activity.MODE_PRIVATE).getBoolean(CLEAN_TEMP_BEFORE_START, false);
  }

  public void saveFlagToCleanTempNextStart(@NonNull Activity activity, boolean clean) {
    SharedPreferences.Editor pEditor = activity.getPreferences(Activity.MODE_PRIVATE).edit();
    pEditor.putBoolean(CLEAN_TEMP_BEFORE_START, clean);
    pEditor.apply();
  }

  /**
   * Generate Online or local file URL, depending on app mode, internet status and settings
   * @param urlOnline online URL
   * @param urlOffline local offline URL
   * @return Appropriate URL
   */
  public String makeStartsUrl(Context context, String urlOnline, String urlOffline) {
    // ONLINE, or MIXED with a network, picks the online URL. OFFLINE, MIXED without a network, and
    // a mode never set all take the local path. A null or empty chosen URL yields an empty string.
    if (appLaunchMode == LaunchMode.ONLINE || (appLaunchMode == LaunchMode.MIXED && NetUtils.isNetworkAvailable(context))) {
      return (null == urlOnline || urlOnline.isEmpty()) ? "" : UrlRecognizer.getFinalURL(urlOnline);
    } else { // Offline startpoint
      return (null == urlOffline || urlOffline.isEmpty()) ? "" : getLocalFilePath(urlOffline);
    }
  }

  /**
   * Get local offline URL for startpoint page
   * @param resourcePath - url to resource
   * @return local url
   */
  public static String getLocalFilePath(String resourcePath) {
    if (null == resourcePath || resourcePath.isEmpty())
      return "";
    try {
      resourcePath = UrlRecognizer.getFinalURL(resourcePath);
      URL url = new URL(resourcePath);

      return UrlRecognizer.getFinalURL(OFFLINE_VIRTUAL_FOLDER + url.getPath());
    } catch (MalformedURLException e) {
      e.printStackTrace();

      return "";
    }
  }

  private String createFullPortalName(URL url) {
    // Slashes are removed, not replaced: host example.com with path /mobile/app/ gives
    // example.com_mobileapp, so paths that differ only in slashes share one key and folder.
    return url.getHost() + "_" + url.getPath().replace("/", "");
  }

  public File createDir(String strDir) {
    return new File(offlineDir + strDir);
  }

  private void cleanDir(File dir) {
    // Deletes only direct children; File.delete cannot remove a subfolder that still has contents.
    for (File f : dir.listFiles())
      f.delete();
  }

  private static boolean isInsideDir(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    // Appending the separator stops a sibling such as temp2 from passing as inside temp; canonical
    // paths resolve .. segments first.
    return file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }

  public enum LaunchMode {ONLINE, OFFLINE, MIXED}

  public interface PreparationListener {
    void onEndDownloadingList();

    void onPreparationDone();
  }

  public interface ErrorDownloadingListener {
    void onError(String filename);
  }
}
