/*
 * Answers native-side queries about the device: it creates the app's data, temp and cache
 * directories, reports multitouch support, builds a platform description string, and forwards
 * text-input and system-font work to helper classes. Every method is static and catches
 * exceptions, so a failure reaches the caller as a null, empty or error-code result rather than a
 * throw. The KD_ constants are the error codes returned, as textInputDoModalACR does with
 * KD_ENOMEM.
 */
package com.norratro.androidndk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class KDJNI {

    /**
     * Fills paths[0..2] with the data, temp and cache directory paths, so the array needs at least
     * three slots. The result of mkdir is ignored, so an existing directory is reused as it is.
     * Returns a one-element array whose only flag is multitouch support.
     */
    public static boolean[] systemFeatures(String[] paths) {
        String path = GgeeJNI.getContext().getFilesDir().getAbsolutePath() + "/ggee_data";
        new File(path).mkdir();
        paths[0] = path;

        path = GgeeJNI.getContext().getCacheDir().getAbsolutePath() + "/ggee_tmp";
        new File(path).mkdir();
        paths[1] = path;

        path = GgeeJNI.getContext().getCacheDir().getAbsolutePath() + "/ggee_cache";
        new File(path).mkdir();
        paths[2] = path;

        boolean[] caps = new boolean[1];
        Context context = GgeeJNI.getContext();
        caps[0] = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);

        return caps;
    }

    public static int textInputDoModalACR(String[] texts, int[] extras) {
        // Stays KD_ENOMEM if building the input helper or doModal throws; otherwise doModal's own
        // result is returned.
        int result = KD_ENOMEM;
        try {
            GgeeJNITextInput textInput = new GgeeJNITextInput();
            result = textInput.doModal(GgeeJNI.getActivity(), texts, extras);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Results come back through params, and exceptions are swallowed, so params may be left
     * unfilled.
     */
    public static void systemFontGetTextSize(String text, int[] params) {
        try {
            GgeeJNISystemFont.getTextSize(text, params);
        } catch (Exception e) {
        }
    }

    public static Bitmap systemFontRenderText(String text, int[] params) {
        // Stays null when rendering throws.
        Bitmap bitmap = null;
        try {
            bitmap = GgeeJNISystemFont.renderText(text, params);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Returns the trimmed value after the colon on the first /proc/cpuinfo line whose trimmed key
     * is Features, so "Features : neon vfp " gives "neon vfp". Returns "" when no such line exists
     * or reading fails.
     */
    private static String getCPUFeatures() {
        try {
            InputStream is = new FileInputStream(new File("/proc/cpuinfo"));
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                int pos = line.indexOf(':');
                if (pos >= 0) {
                    if (line.substring(0, pos).trim().equals("Features")) {
                        return line.substring(pos + 1).trim();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Joins eight fields with semicolons: manufacturer, model, an always empty third field,
     * Android, release, os.arch, CPU ABI and CPU features, so the result has the form
     * maker;model;;Android;release;arch;abi;features. Returns null only if building the string
     * throws.
     */
    public static String queryAttribcv_platform() {
        String platform = null;
        try {
            platform = Build.MANUFACTURER + ";" + Build.MODEL + ";" + ""
                + ";" + "Android" + ";" + Build.VERSION.RELEASE + ";" + System.getProperty("os.arch")
                + ";" + Build.CPU_ABI + ";" + getCPUFeatures();
        } catch (Exception e) {
        }
        return platform;
    }

    /**
     * Error codes returned by this layer; within this class only KD_ENOMEM is used.
     */
    public static final int KD_EACCES = 1;
    public static final int KD_EADDRINUSE = 2;
    public static final int KD_EADDRNOTAVAIL = 3;
    public static final int KD_EAFNOSUPPORT = 4;
    public static final int KD_EAGAIN = 5;
    public static final int KD_EALREADY = 6;
    public static final int KD_EBADF = 7;
    public static final int KD_EBUSY = 8;
    public static final int KD_ECONNREFUSED = 9;
    public static final int KD_ECONNRESET = 10;
    public static final int KD_EDEADLK = 11;
    public static final int KD_EDESTADDRREQ = 12;
    public static final int KD_EEXIST = 13;
    public static final int KD_EFBIG = 14;
    public static final int KD_EHOSTUNREACH = 15;
    public static final int KD_EHOST_NOT_FOUND = 16;
    public static final int KD_EINVAL = 17;
    public static final int KD_EIO = 18;
    public static final int KD_EILSEQ = 19;
    public static final int KD_EISCONN = 20;
    public static final int KD_EISDIR = 21;
    public static final int KD_EMFILE = 22;
    public static final int KD_ENAMETOOLONG = 23;
    public static final int KD_ENOENT = 24;
    public static final int KD_ENOMEM = 25;
    public static final int KD_ENOSPC = 26;
    public static final int KD_ENOSYS = 27;
    public static final int KD_ENOTCONN = 28;
    public static final int KD_ENO_DATA = 29;
    public static final int KD_ENO_RECOVERY = 30;
    public static final int KD_EOPNOTSUPP = 31;
    public static final int KD_EOVERFLOW = 32;
    public static final int KD_EPERM = 33;
    public static final int KD_ERANGE = 35;
    public static final int KD_ETIMEDOUT = 36;
    public static final int KD_ETRY_AGAIN = 37;

}
