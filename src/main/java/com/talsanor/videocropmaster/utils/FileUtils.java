package com.talsanor.videocropmaster.utils;

import android.content.res.Resources;

import java.io.File;
import java.util.Locale;

public class FileUtils {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Deletes the file at path if it is there; false when nothing was deleted.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /**
     * Size for people to read: steps of 1000 (kB, MB, ...) when si, else of 1024 (KiB, MiB, ...).
     * For example 1,500,000 bytes give "1.5 MB" with si and "1.4 MiB" without.
     */
    public static String formatSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        if (size < unit) {
            return size + " B";
        }
        int exp = (int) (Math.log(size) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(unit, exp), prefix);
    }
}
