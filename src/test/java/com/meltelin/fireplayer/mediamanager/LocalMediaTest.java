package com.meltelin.fireplayer.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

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

/** J24-J28, J33: the media scan, the local list's rules and bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final File root = new File("/mnt/fireplayer-test-" + UUID.randomUUID());
    private LocalMediaInfoAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Process singletons: give them this test's application.
        for (Class<?> c : new Class<?>[] {LocalMediaInfoAdapter.class, AppConfig.class}) {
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
        assertTrue(file.createNewFile());
        return file;
    }

    private void scan() {
        Intent it = new Intent(app, LocalMediaScannerService.class)
                .setAction("com.meltelin.fireplayer.ACTION_MEDIASCAN").putExtra("extra_dev_path", root.getPath() + "/");
        Robolectric.buildService(LocalMediaScannerService.class, it).create().get().onHandleIntent(it);
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getSize(); i++) {
            names.add(((LocalMediaInfo) adapter.getItem(i)).mName);
        }
        return names;
    }

    @Test
    public void scanFindsVideosMarksGoneOnesAndKeepsBookmarks() throws Exception {
        File one = touch("a/one.mp4");
        File two = touch("a/b/Two.MKV");
        touch("a/notes.txt");
        touch(".hidden/three.mp4");
        scan();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.meltelin.fireplayer.BROADCAST.mediascan_start", sent.get(0).getAction());
        assertEquals("com.meltelin.fireplayer.BROADCAST.mediascan_finish", sent.get(sent.size() - 1).getAction());

        assertEquals(2, adapter.loadFolderMedias(1, root.getPath(), true));
        assertEquals(List.of("one.mp4", "Two.MKV"), names());
        assertEquals(1, adapter.loadFolderMedias(1, root.getPath() + "/a", false));

        BookmarkManage bm = new BookmarkManage(app);
        BookmarkManage.Bookmark mark = new BookmarkManage.Bookmark();
        mark.mId = one.getPath();
        mark.mCurrentTime = 61000;
        bm.setBookmark(mark);
        Intent sync = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(61000, sync.getIntExtra("com.meltelin.fireplayer.BROADCAST.bookmarkduration", 0));

        assertTrue(two.delete());
        scan();
        assertEquals(61000, bm.getBookmark(one.getPath()).mCurrentTime);
        Cursor c = cr.query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI,
                new String[] {"activevideo", "dir"}, "path=?", new String[] {two.getPath()}, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        assertEquals(root.getPath() + "/a/b", c.getString(1));
        c.close();
        adapter.loadFolderMedias(1, root.getPath(), true);
        assertEquals(List.of("one.mp4"), names());

        // Recent: the bookmark counted as a play.
        assertEquals(1, adapter.loadFolderMedias(1, "RecentPlayed", false));
        LocalMediaInfo info = adapter.loadDetailMediaInfo(((LocalMediaInfo) adapter.getItem(0)).mKey);
        assertEquals(one.getPath(), info.mPath);
        assertEquals(1, adapter.deleteMedia(info));
        assertFalse(one.exists());
    }

    private void row(String path, long size, int latest, int active) {
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        cv.put("dir", path.substring(0, path.lastIndexOf('/')));
        cv.put("name", path.substring(path.lastIndexOf('/') + 1));
        cv.put("size", size);
        cv.put("latestplaytime", latest);
        cv.put("activevideo", active);
        cr.insert(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, cv);
    }

    @Test
    public void folderRecentRecordSearchAndSortRules() {
        row("/mnt/s/Movies/b.mp4", 300, 0, 1);
        row("/mnt/s/Movies/A.mp4", 100, 5, 1);
        row("/mnt/s/Movies/sub/c.mkv", 200, 7, 1);
        row("/mnt/s/DCIM/Camera/rec.mp4", 50, 2, 1);
        row("/mnt/s/gone.mp4", 10, 9, 0);
        AppConfig.getInstance(app).setInt("recorded_playtime", 2);

        adapter.loadFolderMedias(1, "/mnt", false);
        assertEquals(List.of("A.mp4", "b.mp4", "c.mkv", "rec.mp4"), names());
        adapter.loadFolderMedias(1 | 0x80000000, "/mnt", false);
        assertEquals(List.of("rec.mp4", "c.mkv", "b.mp4", "A.mp4"), names());
        adapter.loadFolderMedias(2, "/mnt", false);
        assertEquals(List.of("rec.mp4", "A.mp4", "c.mkv", "b.mp4"), names());
        adapter.loadFolderMedias(2, "RecentPlayed", false);
        assertEquals(List.of("c.mkv", "A.mp4"), names());
        adapter.loadFolderMedias(1, "RecordVides", false);
        assertEquals(List.of("rec.mp4"), names());
        adapter.loadFolderMedias(1, "/mnt/s/Movies", false);
        assertEquals(List.of("A.mp4", "b.mp4"), names());
        adapter.loadFolderMedias(1, "/mnt/s/Movies", true);
        assertEquals(List.of("A.mp4", "b.mp4", "c.mkv"), names());
        adapter.updateTempMediaInfoBookmark("/mnt/s/Movies/sub/c.mkv", 777);
        assertEquals(777, ((LocalMediaInfo) adapter.getItem(2)).mBookmark);
        assertEquals(3, adapter.searchMedias(".MP", true));
        assertEquals(0, adapter.searchMedias("gone", true));

        List<String> folders = new ArrayList<String>();
        adapter.loadAllFolders(folders);
        assertEquals(List.of("/mnt/s/DCIM/Camera", "/mnt/s/Movies", "/mnt/s/Movies/sub"), folders);
    }

    /** J27: local searches are kept as recent suggestions until cleared. */
    @Test
    public void recentSearchSuggestionsAreSavedAndCleared() throws Exception {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(app,
                "com.meltelin.fireplayer.MySuggestionProvider", 3);
        suggestions.saveRecentQuery("海贼王", null);
        Uri uri = Uri.parse("content://com.meltelin.fireplayer.MySuggestionProvider/suggestions");
        int count = 0;
        for (int i = 0; i < 100 && count == 0; i++) {
            Thread.sleep(50);
            count = count(uri);
        }
        assertEquals(1, count);
        suggestions.clearHistory();
        assertEquals(0, count(uri));
    }

    private int count(Uri uri) {
        Cursor c = cr.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** A network bookmark goes through DataProviderService into the play history and reads back. */
    @Test
    public void networkBookmarkRoundTrip() throws Exception {
        BookmarkManage bm = new BookmarkManage(app);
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
        Method handle = DataProviderService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);

        BookmarkManage.Bookmark read = bm.getBookmark(mark.mUrl);
        assertEquals(42000, read.mCurrentTime);
        assertEquals("12", read.mSeriesIndex);
        assertEquals("qq", read.mSourceName);
    }
}
