/*
 * onHandleIntent trims trailing slashes from the requested folder and brackets the scan with the
 * start and finish broadcasts. scan collects every video path with walk, writes each through
 * upsert and then passes the same set to deactivateMissing; that set is the only state linking the
 * steps. IntentService handles one intent at a time on its worker thread, so two scans never
 * overlap.
 */
package com.meltelin.fireplayer.mediamanager;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.meltelin.fireplayer.provider.LocalMediaProviderContract;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Scans a folder tree for video files into the local media table. Found files get a row (or
 * their row refreshed, keeping its bookmark and play time) with activevideo 1; rows under the
 * folder whose file is gone get activevideo 0. Broadcasts mediascan_start and mediascan_finish.
 */
public class LocalMediaScannerService extends IntentService {
    private static final String TAG = "LocalMediaScannerService";

    public static final String ACTION_MEDIASCAN = "com.meltelin.fireplayer.ACTION_MEDIASCAN";
    public static final String EXTRA_DEV_PATH = "extra_dev_path";
    public static final String BROADCAST_MEDIASCAN_START = "com.meltelin.fireplayer.BROADCAST.mediascan_start";
    public static final String BROADCAST_MEDIASCAN_FINISH = "com.meltelin.fireplayer.BROADCAST.mediascan_finish";

    /**
     * Extensions are lower case and without the dot; isVideo lower-cases the name's extension
     * before the lookup.
     */
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>();
    static {
        for (String ext : new String[] { "3g2", "3gp", "asf", "avi", "f4v", "flv", "m2ts", "m4v", "mkv", "mov",
                "mp4", "mpeg", "mpg", "mts", "rm", "rmvb", "ts", "vob", "webm", "wmv" }) {
            VIDEO_EXTENSIONS.add(ext);
        }
    }

    public LocalMediaScannerService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_MEDIASCAN.equals(intent.getAction())) {
            return;
        }
        String root = intent.getStringExtra(EXTRA_DEV_PATH);
        if (root == null) {
            return;
        }
        // Trailing slashes are removed so the prefix built in deactivateMissing matches, e.g.
        // "/sdcard/Movies//" becomes "/sdcard/Movies"; "/" alone is kept.
        while (root.length() > 1 && root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        sendScanBroadcast(BROADCAST_MEDIASCAN_START);
        // finally makes the finish broadcast follow the start broadcast even if scan throws.
        try {
            scan(root);
        } finally {
            sendScanBroadcast(BROADCAST_MEDIASCAN_FINISH);
        }
    }

    private void sendScanBroadcast(String action) {
        Intent it = new Intent(action);
        // Receivers match this broadcast only if their filter also lists CATEGORY_DEFAULT.
        it.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(it);
    }

    private void scan(String root) {
        Set<String> found = new HashSet<String>();
        // visited holds canonical paths, so a folder reached again through a link is entered only
        // once. The root goes in first so that a link back to it is skipped too. If the root's
        // canonical path cannot be read, nothing is scanned and nothing is deactivated.
        Set<String> visited = new HashSet<String>();
        File rootDir = new File(root);
        try {
            visited.add(rootDir.getCanonicalPath());
        } catch (IOException e) {
            Log.e(TAG, "cannot scan " + root + ": " + e);
            return;
        }
        walk(rootDir, found, visited);
        Log.v(TAG, "scan " + root + ": " + found.size() + " videos");
        for (String path : found) {
            upsert(new File(path));
        }
        deactivateMissing(root, found);
    }

    /** Collects the video files under dir, entering each real folder once (links can loop). */
    private void walk(File dir, Set<String> found, Set<String> visited) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Hidden files and folders are skipped, along with everything inside a hidden folder.
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                try {
                    // add returns false for a folder already entered under its canonical path,
                    // which stops loops such as a/b linking back to a.
                    if (visited.add(f.getCanonicalPath())) {
                        walk(f, found, visited);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "skip " + f + ": " + e);
                }
            } else if (isVideo(f.getName())) {
                // The path is stored as built from root, not as the canonical path, so the same
                // file keeps the same PATH on every scan of that root.
                found.add(f.getPath());
            }
        }
    }

    private static boolean isVideo(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 rejects names with no dot or only a leading dot. E.g. "clip.MKV" gives mkv and
        // counts as a video.
        return dot > 0 && VIDEO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    private void upsert(File file) {
        ContentResolver cr = getContentResolver();
        String path = file.getPath();
        String[] args = { path };
        ContentValues cv = new ContentValues();
        cv.put(LocalMediaProviderContract.DIR, file.getParent());
        cv.put(LocalMediaProviderContract.NAME, file.getName());
        cv.put(LocalMediaProviderContract.SIZE, file.length());
        cv.put(LocalMediaProviderContract.ACTIVE_VIDEO, 1);

        // Looks up an existing row by exact PATH and reads only its SIZE, to decide whether the
        // file has changed.
        Cursor cursor = cr.query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI,
                new String[] { LocalMediaProviderContract.SIZE }, LocalMediaProviderContract.PATH + "=?", args, null);
        // -1 marks a new file; it never equals a real length, so a new file always has its details
        // read.
        long oldSize = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                oldSize = cursor.getLong(0);
            }
            cursor.close();
        }
        // The details are read again only for a new or changed file.
        if (oldSize != file.length()) {
            readDetails(path, cv);
        }
        // An update writes only the columns in cv, so the row's other columns keep their values.
        if (oldSize >= 0) {
            cr.update(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, cv,
                    LocalMediaProviderContract.PATH + "=?", args);
        } else {
            // PATH is added only for an insert; an update finds the row by it instead.
            cv.put(LocalMediaProviderContract.PATH, path);
            cr.insert(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, cv);
        }
    }

    /** Puts duration, width and height into cv; a file the retriever cannot read keeps 0s. */
    private static void readDetails(String path, ContentValues cv) {
        // Values are put one by one, so a failure partway leaves cv with only the values read
        // before it.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            cv.put(LocalMediaProviderContract.DURATION,
                    parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            cv.put(LocalMediaProviderContract.WIDTH,
                    parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            cv.put(LocalMediaProviderContract.HEIGHT,
                    parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        } catch (RuntimeException e) {
            Log.w(TAG, "no details for " + path + ": " + e);
        } finally {
            // release runs in finally, so the retriever is freed on every path; a failure in
            // release is only logged.
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "release: " + e);
            }
        }
    }

    private static int parseInt(String value) {
        try {
            // Null or non-numeric metadata becomes 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Marks inactive the active rows under root whose file the scan did not find. */
    private void deactivateMissing(String root, Set<String> found) {
        ContentResolver cr = getContentResolver();
        // For root "/" the prefix stays "/" and does not become "//". For other roots the slash
        // keeps /sdcard/Movies2 out of a scan of /sdcard/Movies.
        String prefix = root.equals("/") ? root : root + "/";
        // All active rows are read, and the prefix is checked in Java rather than in the query.
        Cursor cursor = cr.query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI,
                new String[] { LocalMediaProviderContract.PATH }, LocalMediaProviderContract.ACTIVE_VIDEO + "=1",
                null, null);
        if (cursor == null) {
            return;
        }
        // Paths are gathered first and updated only after the cursor is closed, so no update runs
        // while the cursor is open.
        Set<String> gone = new HashSet<String>();
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            // Rows in subfolders count too. Rows for hidden files or folders under the root always
            // end up inactive, because walk never finds them.
            if (path.startsWith(prefix) && !found.contains(path)) {
                gone.add(path);
            }
        }
        cursor.close();
        ContentValues cv = new ContentValues();
        cv.put(LocalMediaProviderContract.ACTIVE_VIDEO, 0);
        // One update per path; cv sets only activevideo to 0, so the row and its other columns
        // remain.
        for (String path : gone) {
            cr.update(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, cv,
                    LocalMediaProviderContract.PATH + "=?", new String[] { path });
        }
    }
}
