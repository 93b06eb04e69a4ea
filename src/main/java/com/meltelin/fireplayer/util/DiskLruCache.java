package com.meltelin.fireplayer.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A size-bounded cache of files in one directory, one file a key; the least recently used
 * entries are removed once the total size passes maxSize.
 *
 * The directory keeps a journal of operations, one a line, after a three-line header:
 * "DIRTY key" (an edit started), "CLEAN key len" (an edit was committed, with the file's
 * length), "REMOVE key" (removed, or a new entry's edit was aborted) and "READ key" (accessed,
 * to keep the LRU order across runs). Opening the cache replays the journal; a DIRTY line with no
 * later CLEAN or REMOVE is an edit that never finished, and its files are deleted.
 *
 * Only one edit per key may be open at a time; reads see the last committed value.
 */
public final class DiskLruCache {
    static final String JOURNAL_FILE = "journal";
    static final String JOURNAL_FILE_TMP = "journal.tmp";
    static final String MAGIC = "fireplayer.DiskLruCache";
    static final String VERSION = "1";
    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** Rewrite the journal once this many lines are redundant (and they outnumber the entries). */
    private static final int REDUNDANT_OP_COMPACT_THRESHOLD = 2000;

    private final File mDirectory;
    private final File mJournalFile;
    private final File mJournalFileTmp;
    private final long mMaxSize;
    private long mSize = 0;
    private Writer mJournalWriter;
    private int mRedundantOpCount;
    private final LinkedHashMap<String, Entry> mLruEntries = new LinkedHashMap<String, Entry>(0, 0.75f, true);

    /**
     * A file for uniqueName inside the app's cache directory. Neither is created here: callers
     * use the path as a cache folder (open() makes it) or write a single file there.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    private DiskLruCache(File directory, long maxSize) {
        mDirectory = directory;
        mJournalFile = new File(directory, JOURNAL_FILE);
        mJournalFileTmp = new File(directory, JOURNAL_FILE_TMP);
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it when needed. A journal that cannot be read
     * empties the directory.
     */
    public static DiskLruCache open(File directory, long maxSize) throws IOException {
        DiskLruCache cache = new DiskLruCache(directory, maxSize);
        if (cache.mJournalFile.exists()) {
            try {
                cache.readJournal();
                cache.processJournal();
                cache.mJournalWriter = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(cache.mJournalFile, true), UTF_8));
                return cache;
            } catch (IOException journalIsCorrupt) {
                cache.delete();
            }
        }
        directory.mkdirs();
        cache = new DiskLruCache(directory, maxSize);
        cache.rebuildJournal();
        return cache;
    }

    private void readJournal() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mJournalFile), UTF_8));
        try {
            String magic = reader.readLine();
            String version = reader.readLine();
            String blank = reader.readLine();
            if (!MAGIC.equals(magic) || !VERSION.equals(version) || !"".equals(blank)) {
                throw new IOException("unexpected journal header");
            }
            int lineCount = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                readJournalLine(line);
                lineCount++;
            }
            mRedundantOpCount = lineCount - mLruEntries.size();
        } finally {
            reader.close();
        }
    }

    private void readJournalLine(String line) throws IOException {
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("unexpected journal line: " + line);
        }
        String key = parts[1];
        if (parts[0].equals(REMOVE) && parts.length == 2) {
            mLruEntries.remove(key);
            return;
        }
        Entry entry = mLruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            mLruEntries.put(key, entry);
        }
        if (parts[0].equals(CLEAN) && parts.length == 3) {
            entry.mReadable = true;
            entry.mCurrentEditor = null;
            try {
                entry.mLength = Long.parseLong(parts[2]);
            } catch (NumberFormatException e) {
                throw new IOException("unexpected journal line: " + line);
            }
        } else if (parts[0].equals(DIRTY) && parts.length == 2) {
            entry.mCurrentEditor = new Editor(entry);
        } else if (!(parts[0].equals(READ) && parts.length == 2)) {
            throw new IOException("unexpected journal line: " + line);
        }
    }

    /** Adds up the clean sizes and drops the entries whose edit never finished. */
    private void processJournal() throws IOException {
        deleteIfExists(mJournalFileTmp);
        for (Iterator<Entry> i = mLruEntries.values().iterator(); i.hasNext(); ) {
            Entry entry = i.next();
            if (entry.mCurrentEditor == null) {
                mSize += entry.mLength;
            } else {
                entry.mCurrentEditor = null;
                deleteIfExists(entry.getCleanFile());
                deleteIfExists(entry.getDirtyFile());
                i.remove();
            }
        }
    }

    /** Writes a journal without redundant lines, replacing the current one. */
    private synchronized void rebuildJournal() throws IOException {
        if (mJournalWriter != null) {
            mJournalWriter.close();
        }
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mJournalFileTmp), UTF_8));
        try {
            writer.write(MAGIC + "\n" + VERSION + "\n\n");
            for (Entry entry : mLruEntries.values()) {
                if (entry.mCurrentEditor != null) {
                    writer.write(DIRTY + ' ' + entry.mKey + '\n');
                } else {
                    writer.write(CLEAN + ' ' + entry.mKey + ' ' + entry.mLength + '\n');
                }
            }
        } finally {
            writer.close();
        }
        if (!mJournalFileTmp.renameTo(mJournalFile)) {
            throw new IOException("cannot replace " + mJournalFile);
        }
        mJournalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mJournalFile, true), UTF_8));
        mRedundantOpCount = 0;
    }

    private static void deleteIfExists(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    /** The committed value of key, or null when it has none. The caller closes the snapshot. */
    public synchronized Snapshot get(String key) throws IOException {
        Entry entry = mLruEntries.get(key);
        if (entry == null || !entry.mReadable) {
            return null;
        }
        InputStream in;
        try {
            in = new FileInputStream(entry.getCleanFile());
        } catch (FileNotFoundException e) {
            // The file was removed behind our back: treat the entry as missing.
            return null;
        }
        mRedundantOpCount++;
        mJournalWriter.append(READ + ' ' + key + '\n');
        compactIfNeeded();
        return new Snapshot(in);
    }

    /** An editor for key, or null while another edit of key is open. */
    public synchronized Editor edit(String key) throws IOException {
        Entry entry = mLruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            mLruEntries.put(key, entry);
        } else if (entry.mCurrentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.mCurrentEditor = editor;
        mJournalWriter.write(DIRTY + ' ' + key + '\n');
        mJournalWriter.flush();
        return editor;
    }

    /** Publishes or drops the edit's file. */
    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.mEntry;
        File dirty = entry.getDirtyFile();
        if (success) {
            File clean = entry.getCleanFile();
            deleteIfExists(clean);
            dirty.renameTo(clean);
            long oldLength = entry.mLength;
            entry.mLength = clean.length();
            mSize = mSize - oldLength + entry.mLength;
        } else {
            deleteIfExists(dirty);
        }
        mRedundantOpCount++;
        entry.mCurrentEditor = null;
        if (entry.mReadable || success) {
            entry.mReadable = true;
            mJournalWriter.write(CLEAN + ' ' + entry.mKey + ' ' + entry.mLength + '\n');
        } else {
            mLruEntries.remove(entry.mKey);
            mJournalWriter.write(REMOVE + ' ' + entry.mKey + '\n');
        }
        mJournalWriter.flush();
        trimToSize();
        compactIfNeeded();
    }

    /** Removes the least recently used entries not being edited until the size fits. */
    private void trimToSize() throws IOException {
        while (mSize > mMaxSize) {
            Entry eldest = null;
            for (Entry e : mLruEntries.values()) {
                if (e.mCurrentEditor == null) {
                    eldest = e;
                    break;
                }
            }
            if (eldest == null) {
                return;
            }
            deleteIfExists(eldest.getCleanFile());
            mSize -= eldest.mLength;
            mRedundantOpCount++;
            mJournalWriter.append(REMOVE + ' ' + eldest.mKey + '\n');
            mLruEntries.remove(eldest.mKey);
            compactIfNeeded();
        }
    }

    private void compactIfNeeded() throws IOException {
        if (mRedundantOpCount >= REDUNDANT_OP_COMPACT_THRESHOLD && mRedundantOpCount >= mLruEntries.size()) {
            rebuildJournal();
        }
    }

    /** Deletes every file in the directory. */
    private void delete() throws IOException {
        File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteIfExists(file);
            }
        }
    }

    /** The value of an entry as it was when get() was called. */
    public final class Snapshot {
        private final InputStream mIn;

        private Snapshot(InputStream in) {
            mIn = in;
        }

        public InputStream getInputStream() {
            return mIn;
        }

        public void close() {
            try {
                mIn.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Writes the value of an entry; nothing is visible to get() before commit(). */
    public final class Editor {
        private final Entry mEntry;

        private Editor(Entry entry) {
            mEntry = entry;
        }

        /** A stream that replaces the value; close it before commit(). */
        public OutputStream newOutputStream() throws IOException {
            return new FileOutputStream(mEntry.getDirtyFile());
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    private final class Entry {
        private final String mKey;
        private long mLength;
        private boolean mReadable;
        private Editor mCurrentEditor;

        private Entry(String key) {
            mKey = key;
        }

        private File getCleanFile() {
            return new File(mDirectory, mKey);
        }

        private File getDirtyFile() {
            return new File(mDirectory, mKey + ".tmp");
        }
    }
}
