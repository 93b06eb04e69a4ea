/*
 * Exercises the local media scanner, folder listing, bookmarks and delete on a fresh directory,
 * running the scanner and data provider services inline on the test thread. Each test gets a newly
 * named root under /mnt that is deleted afterwards, and the process singletons are cleared so they
 * bind to this test's application. The first test takes one file set through scan, listing,
 * bookmarking, a rescan after a delete, the recent list and delete. The second sends a network
 * bookmark through DataProviderService and reads it back.
 */
package com.meltelin.fireplayer.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import com.meltelin.fireplayer.provider.LocalMediaInfo;
import com.meltelin.fireplayer.provider.LocalMediaInfoAdapter;
import com.meltelin.fireplayer.provider.LocalMediaProviderContract;
import com.meltelin.fireplayer.remotemedia.provider.DataProviderService;
import com.meltelin.fireplayer.ui.AppConfig;
import com.meltelin.fireplayer.videoplayerui.BookmarkManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The media scan, delete and bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * A random name keeps files left by an earlier run from showing up in this one.
     */
    private final File root = new File("/mnt/fireplayer-test-" + UUID.randomUUID());
    private LocalMediaInfoAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Process singletons: give them this test's application.
        for (Class<?> c : new Class<?>[] {LocalMediaInfoAdapter.class, AppConfig.class}) {
            // Clearing the static field makes the next getInstance build a new object with this
            // test's application instead of returning one bound to an earlier test.
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        adapter = LocalMediaInfoAdapter.getInstance(app);
    }

    @After
    public void tearDown() {
        delete(root);
    }

    /**
     * Children are removed first because File.delete fails on a directory that is not empty;
     * listFiles is null for a plain file or a missing path.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private File touch(String relative) throws Exception {
        File file = new File(root, relative);
        file.getParentFile().mkdirs();
        // Fails the test if the file already exists, so each fixture is known to be new.
        assertTrue(file.createNewFile());
        return file;
    }

    private void scan() {
        Intent it = new Intent(app, LocalMediaScannerService.class)
                .setAction("com.meltelin.fireplayer.ACTION_MEDIASCAN").putExtra("extra_dev_path", root.getPath() + "/");
        // Calling onHandleIntent directly runs the whole scan on the test thread, so results and
        // broadcasts are there when scan() returns. The path is passed with a trailing slash.
        Robolectric.buildService(LocalMediaScannerService.class, it).create().get().onHandleIntent(it);
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        // Reads the list the adapter holds from its last loadFolderMedias call, in the adapter's
        // order.
        for (int i = 0; i < adapter.getSize(); i++) {
            names.add(((LocalMediaInfo) adapter.getItem(i)).mName);
        }
        return names;
    }

    @Test
    public void scanFindsVideosMarksGoneOnesAndKeepsBookmarks() throws Exception {
        File one = touch("a/one.mp4");
        File two = touch("a/b/Two.MKV");
        // The text file must be skipped as not a video, the file under the hidden directory must
        // be skipped, and the upper-case MKV extension must still count.
        touch("a/notes.txt");
        touch(".hidden/three.mp4");
        scan();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.meltelin.fireplayer.BROADCAST.mediascan_start", sent.get(0).getAction());
        assertEquals("com.meltelin.fireplayer.BROADCAST.mediascan_finish", sent.get(sent.size() - 1).getAction());

        // With the last argument true both videos under the root are listed (one.mp4 and
        // b/Two.MKV); for a alone with false only one.mp4, which sits directly in it, counts.
        assertEquals(2, adapter.loadFolderMedias(1, root.getPath(), true));
        assertEquals(List.of("one.mp4", "Two.MKV"), names());
        assertEquals(1, adapter.loadFolderMedias(1, root.getPath() + "/a", false));

        BookmarkManage bm = new BookmarkManage(app);
        BookmarkManage.Bookmark mark = new BookmarkManage.Bookmark();
        mark.mId = one.getPath();
        mark.mCurrentTime = 61000;
        bm.setBookmark(mark);
        // The newest broadcast is the bookmark sync, and it carries the saved time.
        Intent sync = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(61000, sync.getIntExtra("com.meltelin.fireplayer.BROADCAST.bookmarkduration", 0));

        // After the file is gone a rescan keeps its row, sets activevideo to 0 and keeps its dir,
        // while one.mp4's bookmark is untouched.
        assertTrue(two.delete());
        scan();
        assertEquals(61000, bm.getBookmark(one.getPath()).mCurrentTime);
        Cursor c = cr.query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI,
                new String[] {"activevideo", "dir"}, "path=?", new String[] {two.getPath()}, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        assertEquals(root.getPath() + "/a/b", c.getString(1));
        c.close();
        // Inactive rows are left out of the listing.
        adapter.loadFolderMedias(1, root.getPath(), true);
        assertEquals(List.of("one.mp4"), names());

        // Recent: the bookmark counted as a play.
        assertEquals(1, adapter.loadFolderMedias(1, "RecentPlayed", false));
        // Reloads the entry by its key, then deleting it must report one row and remove the file
        // on disk.
        LocalMediaInfo info = adapter.loadDetailMediaInfo(((LocalMediaInfo) adapter.getItem(0)).mKey);
        assertEquals(one.getPath(), info.mPath);
        assertEquals(1, adapter.deleteMedia(info));
        assertFalse(one.exists());
    }

    /** A network bookmark goes through DataProviderService into the play history and reads back. */
    @Test
    public void networkBookmarkRoundTrip() throws Exception {
        BookmarkManage bm = new BookmarkManage(app);
        // In network mode setBookmark starts DataProviderService instead of writing the bookmark
        // itself, so the test takes the started intent and runs the service by hand.
        bm.setBookmarkType(BookmarkManage.BOOKMARK_TYPE_NETWORK_VIDEO);
        BookmarkManage.Bookmark mark = new BookmarkManage.Bookmark();
        mark.mUrl = "http://203.0.113.10/detail?id=42";
        mark.mName = "剧";
        mark.mCurrentTime = 42000;
        mark.mDuration = 90000;
        mark.mCatalog = 2;
        mark.mSeriesIndex = "第12集";
        mark.mSourceName = "qq";
        bm.setBookmark(mark);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DataProviderService.class.getName(), started.getComponent().getClassName());
        DataProviderService service = Robolectric.buildService(DataProviderService.class, started).create().get();
        // onHandleIntent is not public here, so it is reached by reflection.
        Method handle = DataProviderService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);

        BookmarkManage.Bookmark read = bm.getBookmark(mark.mUrl);
        assertEquals(42000, read.mCurrentTime);
        // The stored series index keeps only the digits of "第12集".
        assertEquals("12", read.mSeriesIndex);
        assertEquals("qq", read.mSourceName);
    }
}
