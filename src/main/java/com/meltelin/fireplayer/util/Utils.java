/*
 * Collects static helpers used across the player: URL query decoration, time formatting for the
 * controls, SDK and vendor checks, file: URI conversion, reflective calls, bitmap decoding and
 * saving, MD5 hex strings, and connectivity. It also derives thumbnail-cache parameters from the
 * heap limit. Every method is stateless and independent, and each reports failure by a null,
 * false, 0 or "" return rather than an exception, except writeFile, which lets IOException
 * through.
 */
package com.meltelin.fireplayer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {

    private static final String TAG = "Utils";

    /** Appends the client's common query parameters, whether the URL has a query, ends in '?' or has none. */
    public static String appendCustomUrl(String url) {
        String params = "client=android&ver=" + Build.VERSION.SDK_INT;
        if (url.endsWith("?") || url.endsWith("&")) {
            return url + params;
        }
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + params;
    }

    /** Formats milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String stringForTime(long timeMs) {
        // Integer division drops the milliseconds. 3725000 ms is 3725 s, which gives "1:02:05",
        // and 65000 ms gives "01:05", since minutes are zero-padded below one hour.
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /** The bytes received by the device so far; callers take the difference over time. */
    public static long getNetworkSpeed() {
        long bytes = TrafficStats.getTotalRxBytes();
        // On devices where the counter is unsupported it reads as 0, so a difference taken over
        // time stays at 0 instead of going negative.
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }

    /** The app's version name, "" when it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Level 17 is Android 4.2.
     */
    public static boolean isSdkJB42OrAbove() {
        return Build.VERSION.SDK_INT >= 17;
    }

    /**
     * Level 16 is Android 4.1.
     */
    public static boolean isSdkJB41OrAbove() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /** True only on the vendor's own firmware, which names itself in the build's manufacturer. */
    public static boolean isSdkMeltelin() {
        // Locale.US keeps the lowercasing stable under locales with special case rules, such as
        // Turkish dotted and dotless i.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.US).contains("meltelin");
    }

    /** Turns a file: URI into a plain path; other paths and URLs are given to the player as they are. */
    public static String convertMediaPath(String path) {
        if (path != null && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    /** Calls a method by name through reflection; a missing method or a failure is only logged. */
    public static Object invokeMethod(Object target, String methodName, Object[] args) {
        if (target == null) {
            return null;
        }
        // Methods are matched by name and argument count only, over public methods including
        // inherited ones. If the first overload's invoke throws, the loop goes on to the next one
        // with the same count. args must not be null, since its length is read.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (Exception e) {
                    Log.w(TAG, "invoke " + methodName + " failed: " + e);
                }
            }
        }
        Log.w(TAG, "no method " + methodName);
        return null;
    }

    public static Boolean saveBitmapToFile(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // JPEG at quality 90 is always written, whatever the path's extension. The result is
            // compress's own success flag, and the stream is closed in finally on every path.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "save bitmap failed: " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    public static String calculateMD5(String s) {
        try {
            // UTF-8 is used for the input bytes. Each of the 16 digest bytes becomes two lowercase
            // hex digits, masked with 0xff so negative bytes do not sign-extend, which gives 32
            // characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no service or no active network, the answer is false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Decodes an image scaled down to about the given size; null when it cannot be read. */
    public static Bitmap decodeAndScaleImage(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The first pass reads only the dimensions. A missing or non-image file leaves them at 0
        // or below, and returns null before any pixels are allocated.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample size while the halved size still covers the target. For a 1920x1080
        // image and a 256x144 target, 2 gives 960x540 and 4 gives 480x270, both of which pass,
        // while 8 would give 240x135, which is too small. So it decodes at 480x270 and then scales
        // exactly to 256x144 without keeping the aspect ratio.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Thumbnail cache settings: percent of the heap for memory. */
    public static ThumbsCache.ImageCacheParams getCacheParameter(Context context, int percent) {
        ThumbsCache.ImageCacheParams params = new ThumbsCache.ImageCacheParams();
        // Converts a heap percentage to kilobytes for ThumbsCache. For example, 25 percent of a
        // 256 MB maxMemory gives 65536 KB.
        params.memCacheSize = Math.round(percent / 100f * Runtime.getRuntime().maxMemory() / 1024);
        return params;
    }

    public static void writeFile(String path, String content) throws IOException {
        File file = new File(path);
        // A bare file name has no parent, so no directories are created and the file lands
        // relative to the process's working directory.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }
}
