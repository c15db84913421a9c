/*
 * Every setter goes through touch, which creates the entry if needed, stamps its modified time,
 * moves it to the newest end and trims; getters read without changing the order. save and load use
 * the same field sequence behind a version int. setState calls statusListener after releasing the
 * lock, while trim calls deleteListener with the lock held.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URI: state, progress, downloaded flag and file path. Synchronized, since
 * the screens' sync tasks and the loader, saver and updater services use it off the main thread.
 * Entries are kept in order of their last change; past maxItems the oldest entry that is not
 * queued or downloading is dropped and its file deleted.
 */
public class AudioCacheMap {

    /** Told about a file the map deleted itself. */
    public interface DeleteListener {
        /**
         * deleted is the result of File.delete, so false means the file was found but could not be
         * removed.
         */
        void onFileDeleted(String fromUri, String path, boolean deleted);
    }

    /** Shared empty map; never given listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public CacheInfo.Listener statusListener;
    public DeleteListener deleteListener;

    private final int maxItems;
    /**
     * The insertion order, kept oldest-first by touch, is the order in which trim evicts.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    private static final class Entry {
        boolean downloaded;
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        int progress;
        String path = "";
        /** ms of the last change; the newer entry wins a merge. */
        long modified;

        /**
         * mergeFrom stores these copies, so the two maps never share an Entry.
         */
        Entry copy() {
            Entry e = new Entry();
            e.downloaded = downloaded;
            e.state = state;
            e.progress = progress;
            e.path = path;
            e.modified = modified;
            return e;
        }

        boolean isBusy() {
            return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        }
    }

    public AudioCacheMap(int maxItems, DeleteListener l) {
        this.maxItems = maxItems;
        this.deleteListener = l;
    }

    /** Copies the entries of other; on a clash the downloaded one, else the newer one, is kept. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its lock, and that lock is released before this
        // one is taken, so the method never holds both locks at once.
        Map<String, Entry> theirs = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                theirs.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, Entry> e : theirs.entrySet()) {
                Entry mine = entries.get(e.getKey());
                Entry their = e.getValue();
                // Example: if mine is not downloaded and theirs is, theirs wins whatever the
                // times; if mine is downloaded and theirs is not, mine stays; if both have the
                // same downloaded flag and equal modified times, mine stays.
                if (mine == null || (their.downloaded && !mine.downloaded)
                        || (their.downloaded == mine.downloaded && their.modified > mine.modified)) {
                    // Replacing an existing key keeps its place in the order, while a new key
                    // joins at the newest end; the copied modified time is kept.
                    entries.put(e.getKey(), their);
                }
            }
            trim(null);
        }
    }

    public synchronized boolean contains(String uri) {
        return entries.containsKey(uri);
    }

    /** A snapshot of the entry; CacheItem.empty() when absent. */
    public synchronized CacheItem getItem(String uri) {
        Entry e = entries.get(uri);
        if (e == null) {
            return CacheItem.empty();
        }
        // The result carries neither the progress nor the full path, only the file name that
        // AudioCacheService.getFileName derives from the path.
        return new CacheItem(e.downloaded, AudioCacheService.getFileName(e.path), e.state);
    }

    public synchronized boolean isDownloaded(String uri) {
        Entry e = entries.get(uri);
        return e != null && e.downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        touch(uri).downloaded = downloaded;
    }

    /** NONE when absent. */
    public synchronized CacheItem.CacheState getState(String uri) {
        Entry e = entries.get(uri);
        return e != null ? e.state : CacheItem.CacheState.NONE;
    }

    /** Creates the entry if needed; statusListener hears of a real change. */
    public void setState(String uri, CacheItem.CacheState s) {
        CacheInfo.Listener listener = null;
        synchronized (this) {
            // touch runs even when the state is unchanged, so the entry's age is refreshed without
            // a callback.
            Entry e = touch(uri);
            if (e.state != s) {
                e.state = s;
                listener = statusListener;
            }
        }
        if (listener != null) {
            listener.onStatusChanged(uri, s);
        }
    }

    public synchronized void setProgress(String uri, int percent) {
        touch(uri).progress = percent;
    }

    public void setProgressAndState(String uri, int percent, CacheItem.CacheState s) {
        setProgress(uri, percent);
        setState(uri, s);
    }

    /** The folder of cached audio, inside the app's cache dir. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "AudioCache").getPath();
    }

    /** A path in getDirectory() named after the uri's last segment, made unique by its hash. */
    public String createPath(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + "/" + String.format("%08x_", uri.hashCode()) + name;
    }

    public synchronized void setPath(String uri, String path) {
        touch(uri).path = path;
    }

    /** "" when unknown. */
    public synchronized String getPath(String uri) {
        Entry e = entries.get(uri);
        return e != null ? e.path : "";
    }

    /** The partial file FileDownloader writes; "" when the path is unknown. */
    public String getTempPath(String uri) {
        String path = getPath(uri);
        return path.length() > 0 ? path + ".part" : "";
    }

    /** Reads a map written by save from app-private storage. */
    public static AudioCacheMap load(Context c, String fileName, int maxItems) throws IOException {
        // try-with-resources closes the stream on every path; a missing file raises
        // FileNotFoundException from openFileInput, which AudioCacheLoader reports apart from
        // other errors.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(c.openFileInput(fileName)))) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version");
            }
            AudioCacheMap map = new AudioCacheMap(maxItems, null);
            // A count of zero or less gives an empty map; a file shorter than its count ends in an
            // IOException from the reads.
            for (int n = in.readInt(); n > 0; n--) {
                String uri = in.readUTF();
                Entry e = new Entry();
                e.downloaded = in.readBoolean();
                e.state = CacheItem.CacheState.valueOf(in.readUTF());
                e.progress = in.readInt();
                e.path = in.readUTF();
                e.modified = in.readLong();
                // Entries go straight into the map, bypassing touch, so the file's times are kept
                // and no trim runs; a file with more entries than maxItems loads whole and is
                // trimmed only at the next write.
                map.entries.put(uri, e);
            }
            return map;
        }
    }

    /** Writes the entries to app-private storage. */
    public synchronized void save(Context c, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(c.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, Entry> m : entries.entrySet()) {
                Entry e = m.getValue();
                out.writeUTF(m.getKey());
                out.writeBoolean(e.downloaded);
                out.writeUTF(e.state.name());
                out.writeInt(e.progress);
                out.writeUTF(e.path);
                out.writeLong(e.modified);
            }
        }
    }

    /** The entry of uri, created if needed and moved to the newest place. Call with the lock held. */
    private Entry touch(String uri) {
        // Removing the entry before putting it back is what moves an existing entry to the newest
        // end; a plain put would leave its place unchanged.
        Entry e = entries.remove(uri);
        if (e == null) {
            e = new Entry();
        }
        e.modified = System.currentTimeMillis();
        entries.put(uri, e);
        // Passing the entry as keep stops trim from evicting the entry that was just touched.
        trim(e);
        return e;
    }

    /** Drops the oldest idle entries past maxItems, but not keep, and deletes their files. */
    private void trim(Entry keep) {
        // Example with maxItems 2, where A is busy, B is idle and C was just touched: at size 3,
        // trim skips A, removes B and stops at 2. If B were busy too, the map would stay at 3.
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        while (entries.size() > maxItems && it.hasNext()) {
            Map.Entry<String, Entry> old = it.next();
            String path = old.getValue().path;
            if (old.getValue() != keep && !old.getValue().isBusy()) {
                it.remove();
                // The file is deleted, and the listener told, only when the path is non-empty and
                // the file exists.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(old.getKey(), path, deleted);
                    }
                }
            }
        }
    }
}
