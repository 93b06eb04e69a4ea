package com.meltelin.fireplayer.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A size-bounded cache of files in one directory. Each key holds valueCount values, each one
 * file; the least recently used entries are removed once the total size passes maxSize.
 *
 * The directory keeps a journal of operations, one a line, after a five-line header:
 * "DIRTY key" (an edit started), "CLEAN key len..." (an edit was committed, with the value
 * lengths), "REMOVE key" (removed, or a new entry's edit was aborted) and "READ key" (accessed,
 * to keep the LRU order across runs). Opening the cache replays the journal; a DIRTY line with no
 * later CLEAN or REMOVE is an edit that never finished, and its files are deleted.
 *
 * Keys must match [a-z0-9_-]{1,120}. Only one edit per key may be open at a time; reads see the
 * last committed values.
 */
public final class DiskLruCache implements Closeable {
    static final String JOURNAL_FILE = "journal";
    static final String JOURNAL_FILE_TMP = "journal.tmp";
    static final String MAGIC = "fireplayer.DiskLruCache";
    static final String VERSION = "1";
    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";
    private static final Pattern KEY_PATTERN = Pattern.compile("[a-z0-9_-]{1,120}");
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** Rewrite the journal once this many lines are redundant (and they outnumber the entries). */
    private static final int REDUNDANT_OP_COMPACT_THRESHOLD = 2000;

    private final File mDirectory;
    private final File mJournalFile;
    private final File mJournalFileTmp;
    private final int mAppVersion;
    private final int mValueCount;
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

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        mDirectory = directory;
        mAppVersion = appVersion;
        mJournalFile = new File(directory, JOURNAL_FILE);
        mJournalFileTmp = new File(directory, JOURNAL_FILE_TMP);
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it when needed. A journal written for another
     * appVersion or valueCount, or one that cannot be read, empties the directory.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be > 0");
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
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
        cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        cache.rebuildJournal();
        return cache;
    }

    private void readJournal() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mJournalFile), UTF_8));
        try {
            String magic = reader.readLine();
            String version = reader.readLine();
            String appVersion = reader.readLine();
            String valueCount = reader.readLine();
            String blank = reader.readLine();
            if (!MAGIC.equals(magic) || !VERSION.equals(version)
                    || !Integer.toString(mAppVersion).equals(appVersion)
                    || !Integer.toString(mValueCount).equals(valueCount) || !"".equals(blank)) {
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
        if (parts[0].equals(CLEAN) && parts.length == 2 + mValueCount) {
            entry.mReadable = true;
            entry.mCurrentEditor = null;
            for (int i = 0; i < mValueCount; i++) {
                try {
                    entry.mLengths[i] = Long.parseLong(parts[2 + i]);
                } catch (NumberFormatException e) {
                    throw new IOException("unexpected journal line: " + line);
                }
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
                for (int t = 0; t < mValueCount; t++) {
                    mSize += entry.mLengths[t];
                }
            } else {
                entry.mCurrentEditor = null;
                for (int t = 0; t < mValueCount; t++) {
                    deleteIfExists(entry.getCleanFile(t));
                    deleteIfExists(entry.getDirtyFile(t));
                }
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
            writer.write(MAGIC + "\n" + VERSION + "\n" + mAppVersion + "\n" + mValueCount + "\n\n");
            for (Entry entry : mLruEntries.values()) {
                if (entry.mCurrentEditor != null) {
                    writer.write(DIRTY + ' ' + entry.mKey + '\n');
                } else {
                    writer.write(CLEAN + ' ' + entry.mKey + entry.getLengths() + '\n');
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

    /** The committed values of key, or null when it has none. The caller closes the snapshot. */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = mLruEntries.get(key);
        if (entry == null || !entry.mReadable) {
            return null;
        }
        InputStream[] ins = new InputStream[mValueCount];
        try {
            for (int i = 0; i < mValueCount; i++) {
                ins[i] = new FileInputStream(entry.getCleanFile(i));
            }
        } catch (FileNotFoundException e) {
            // A file was removed behind our back: treat the entry as missing.
            for (InputStream in : ins) {
                closeQuietly(in);
            }
            return null;
        }
        mRedundantOpCount++;
        mJournalWriter.append(READ + ' ' + key + '\n');
        compactIfNeeded();
        return new Snapshot(ins, entry.mLengths.clone());
    }

    /** An editor for key, or null while another edit of key is open. */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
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

    /** Publishes or drops the edit's files; false when a commit lacked a value of a new entry. */
    private synchronized boolean completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.mEntry;
        if (entry.mCurrentEditor != editor) {
            throw new IllegalStateException("edit already completed");
        }
        // A first edit must write every value; otherwise there is nothing to read later.
        if (success && !entry.mReadable) {
            for (int i = 0; i < mValueCount; i++) {
                if (!entry.getDirtyFile(i).exists()) {
                    success = false;
                    break;
                }
            }
        }
        for (int i = 0; i < mValueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (success) {
                if (dirty.exists()) {
                    File clean = entry.getCleanFile(i);
                    deleteIfExists(clean);
                    dirty.renameTo(clean);
                    long oldLength = entry.mLengths[i];
                    entry.mLengths[i] = clean.length();
                    mSize = mSize - oldLength + entry.mLengths[i];
                }
            } else {
                deleteIfExists(dirty);
            }
        }
        mRedundantOpCount++;
        entry.mCurrentEditor = null;
        if (entry.mReadable || success) {
            entry.mReadable = true;
            mJournalWriter.write(CLEAN + ' ' + entry.mKey + entry.getLengths() + '\n');
        } else {
            mLruEntries.remove(entry.mKey);
            mJournalWriter.write(REMOVE + ' ' + entry.mKey + '\n');
        }
        mJournalWriter.flush();
        trimToSize();
        compactIfNeeded();
        return success;
    }

    /** Removes key's values; false when it has none or is being edited. */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = mLruEntries.get(key);
        if (entry == null || entry.mCurrentEditor != null) {
            return false;
        }
        for (int i = 0; i < mValueCount; i++) {
            deleteIfExists(entry.getCleanFile(i));
            mSize -= entry.mLengths[i];
            entry.mLengths[i] = 0;
        }
        mRedundantOpCount++;
        mJournalWriter.append(REMOVE + ' ' + key + '\n');
        mLruEntries.remove(key);
        compactIfNeeded();
        return true;
    }

    private void trimToSize() throws IOException {
        while (mSize > mMaxSize) {
            String eldest = null;
            for (Map.Entry<String, Entry> e : mLruEntries.entrySet()) {
                if (e.getValue().mCurrentEditor == null) {
                    eldest = e.getKey();
                    break;
                }
            }
            if (eldest == null) {
                return;
            }
            remove(eldest);
        }
    }

    private void compactIfNeeded() throws IOException {
        if (mRedundantOpCount >= REDUNDANT_OP_COMPACT_THRESHOLD && mRedundantOpCount >= mLruEntries.size()) {
            rebuildJournal();
        }
    }

    public File getDirectory() {
        return mDirectory;
    }

    public long getMaxSize() {
        return mMaxSize;
    }

    /** The bytes held by committed values. */
    public synchronized long size() {
        return mSize;
    }

    public synchronized boolean isClosed() {
        return mJournalWriter == null;
    }

    private void checkNotClosed() {
        if (mJournalWriter == null) {
            throw new IllegalStateException("cache is closed");
        }
    }

    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
        mJournalWriter.flush();
    }

    /** Closes the cache; open edits are aborted. */
    public synchronized void close() throws IOException {
        if (mJournalWriter == null) {
            return;
        }
        for (Entry entry : new ArrayList<Entry>(mLruEntries.values())) {
            if (entry.mCurrentEditor != null) {
                entry.mCurrentEditor.abort();
            }
        }
        trimToSize();
        mJournalWriter.close();
        mJournalWriter = null;
    }

    /** Closes the cache and deletes every file in its directory. */
    public void delete() throws IOException {
        close();
        File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteIfExists(file);
            }
        }
    }

    private static void validateKey(String key) {
        if (!KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("keys must match [a-z0-9_-]{1,120}: \"" + key + "\"");
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The values of an entry as they were when get() was called. */
    public final class Snapshot implements Closeable {
        private final InputStream[] mIns;
        private final long[] mLengths;

        private Snapshot(InputStream[] ins, long[] lengths) {
            mIns = ins;
            mLengths = lengths;
        }

        public InputStream getInputStream(int index) {
            return mIns[index];
        }

        public long getLength(int index) {
            return mLengths[index];
        }

        public void close() {
            for (InputStream in : mIns) {
                closeQuietly(in);
            }
        }
    }

    /** Writes the values of an entry; nothing is visible to get() before commit(). */
    public final class Editor {
        private final Entry mEntry;

        private Editor(Entry entry) {
            mEntry = entry;
        }

        /** A stream that replaces value index; close it before commit(). */
        public OutputStream newOutputStream(int index) throws IOException {
            synchronized (DiskLruCache.this) {
                if (mEntry.mCurrentEditor != this) {
                    throw new IllegalStateException("edit already completed");
                }
                return new FileOutputStream(mEntry.getDirtyFile(index));
            }
        }

        public void commit() throws IOException {
            if (!completeEdit(this, true)) {
                throw new IOException("edit of " + mEntry.mKey + " did not write every value");
            }
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    private final class Entry {
        private final String mKey;
        private final long[] mLengths;
        private boolean mReadable;
        private Editor mCurrentEditor;

        private Entry(String key) {
            mKey = key;
            mLengths = new long[mValueCount];
        }

        private String getLengths() {
            StringBuilder sb = new StringBuilder();
            for (long length : mLengths) {
                sb.append(' ').append(length);
            }
            return sb.toString();
        }

        private File getCleanFile(int i) {
            return new File(mDirectory, mKey + "." + i);
        }

        private File getDirtyFile(int i) {
            return new File(mDirectory, mKey + "." + i + ".tmp");
        }
    }
}
