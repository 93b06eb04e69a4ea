package com.meltelin.fireplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.Scanner;

/** The thumbnail disk cache: LRU eviction, persistence across opens, unfinished edits dropped. */
@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheTest {

    private static void put(DiskLruCache cache, String key, String value, boolean commit) throws Exception {
        DiskLruCache.Editor editor = cache.edit(key);
        OutputStream out = editor.newOutputStream();
        out.write(value.getBytes("UTF-8"));
        out.close();
        if (commit) {
            editor.commit();
        }
    }

    private static String get(DiskLruCache cache, String key) throws Exception {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        if (snapshot == null) {
            return null;
        }
        String value = new Scanner(snapshot.getInputStream(), "UTF-8").next();
        snapshot.close();
        return value;
    }

    @Test
    public void evictsLeastRecentlyUsedAndSurvivesReopen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = Utils.getCacheParameter(context, 5).diskCacheDir;
        assertEquals(context.getCacheDir(), dir.getParentFile());
        assertFalse(DiskLruCache.getDiskCacheDir(context, "declare").exists());

        DiskLruCache cache = DiskLruCache.open(dir, 10);
        put(cache, "a", "aaaa", true);
        put(cache, "b", "bbbb", true);
        assertEquals("aaaa", get(cache, "a"));
        put(cache, "c", "cccc", true);
        assertNull(get(cache, "b"));
        put(cache, "d", "dddd", false);

        // Opened again without closing, as after a crash: the unfinished edit of d is dropped.
        DiskLruCache reopened = DiskLruCache.open(dir, 10);
        assertEquals("aaaa", get(reopened, "a"));
        assertEquals("cccc", get(reopened, "c"));
        assertNull(get(reopened, "d"));
        assertFalse(new File(dir, "d.tmp").exists());
        // The size is read back too: one more value evicts the least recently used, a.
        put(reopened, "e", "eeee", true);
        assertNull(get(reopened, "a"));
    }
}
