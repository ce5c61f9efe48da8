/*
 * Clears on-disk app data and web cookies. clearApplicationData walks the app data directory,
 * which is the parent of the cache directory, and hands each entry to the recursive deleteFile.
 * clearCookie picks the cookie API by platform level.
 */
package ru.lorvator.coreapp.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;

import ru.lorvator.coreapp.core.AppApplication;

public class CacheUtils {

    public static void clearApplicationData() {
        File cache = AppApplication.getInstance().getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            for (String s : appDir.list()) {
                if (!s.equals("lib")) {
                    deleteFile(new File(appDir, s));
                }
            }
        }
    }

    /**
     * Returns true for null input, for an empty directory, or when every file deletion under the
     * given path succeeded.
     */
    public static boolean deleteFile(File file) {
        boolean deletedAll = true;
        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    // The recursive call comes before the && so the remaining children are still
                    // tried after one fails. A directory is only emptied of files and is never
                    // deleted itself.
                    deletedAll = deleteFile(new File(file, children[i])) && deletedAll;
                }
            } else {
                deletedAll = file.delete();
            }
        }

        return deletedAll;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void clearCookie(Context context) {
        // Before Lollipop, CookieSyncManager has to be created before CookieManager is used. Later
        // versions remove cookies asynchronously, with no callback passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        } else {
            CookieManager.getInstance().removeAllCookies(null);
        }
    }
}
