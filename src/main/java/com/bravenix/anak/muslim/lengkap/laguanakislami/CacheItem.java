/*
 * Plain value of one cache entry: whether its file is downloaded, the file's name and the entry's
 * state. The fields are public and can be changed, so receivers must not alter the shared empty()
 * instance.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

/** A snapshot of one cache entry, handed out by AudioCacheService.getItem. */
public class CacheItem {

    /**
     * The six states AudioCacheService sets (their names travel in STATUS_CHANGE) plus NONE for an
     * unknown item and the playback states the screens' sync tasks write.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem(false, "", CacheState.NONE);

    /** The file has been downloaded. */
    public boolean cached;
    /** Bare name of the cached file. */
    public String fileName;
    public CacheState status;

    /**
     * Package-private, so only code in this package creates entries.
     */
    CacheItem(boolean cached, String fileName, CacheState status) {
        this.cached = cached;
        this.fileName = fileName;
        this.status = status;
    }

    /** Shared item for a URI the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
