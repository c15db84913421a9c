/*
 * Declares only the nested listener that AudioCacheService's clients implement to hear about state
 * changes of cached URIs.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

/** What AudioCacheService offers about the cache; screens only keep a field of this type. */
public interface CacheInfo {

    /** Told each time the state of a cached URI really changes. */
    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
