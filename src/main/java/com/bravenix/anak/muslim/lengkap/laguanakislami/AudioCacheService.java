/*
 * Runs as an Android service that owns the active audio cache map, starts downloads of audio URIs
 * into it, and keeps it stored through separate loader, saver and updater services. Each of those
 * services is started with an intent and answers through local broadcasts, which four inner
 * receivers registered in onCreate turn into state changes on currentCache, pending-download
 * bookkeeping and this service's own AudioCache broadcasts. Maps are handed between these flows by
 * name through the static cacheMaps registry. loadingFileName and savingFileName keep one load and
 * one save per name in flight. A download count keeps the service in the foreground until the last
 * download ends, when the map is saved if it changed since the last acknowledged save.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheInfo {
    /**
     * Registry shared by every instance of the service, keyed by cache file name; it is how a map
     * is handed to the saver, and where switchCache and mergeAndDelete look up the map for a name
     * once LOADED arrives. It is created lazily by putCache, so getCache returns null before the
     * first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache that currentCache belongs to; empty until selectCache picks one. Downloads
     * are tagged with it, which is how the downloader receiver tells whether a reply belongs to
     * the current map.
     */
    private String currentFileName = "";
    /**
     * loadingFileName and savingFileName hold the name of the load or save in flight, so a second
     * start for the same name is dropped; both are reset to empty in onCreate and onDestroy.
     * queuedFileName names a cache to load when the running save ends, and is cleared once that
     * load starts.
     */
    private String loadingFileName, queuedFileName = "", savingFileName;
    /**
     * The map all item operations act on; swapped by switchCache and mergeAndDelete and set to
     * null in onDestroy.
     */
    private AudioCacheMap currentCache;
    private CacheInfo.Listener externalListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download this service started, or whose DOWNLOADING broadcast it saw for the
     * current map. The set is null instead of empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads started through showForegroundNotification and not yet ended through
     * onDownloadFinished; the foreground notification is removed when it returns to zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock stamps compared by hasUnsavedChanges: lastModified moves on each status change
     * and each completed load, lastPersisted when the saver reports SAVED for the name in flight.
     */
    private long lastModified, lastPersisted;
    /**
     * Given to each map this service uses, so deletions the map carries out itself are reported as
     * DELETED, or as an ERROR carrying the path when the file could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(fromUri, path);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Status listener installed on the current map. Each change stamps lastModified, so it counts
     * as unsaved, then goes out as a STATUS_CHANGE broadcast with the state's enum name, and last
     * to externalListener when one is set.
     */
    private CacheInfo.Listener broadcastListener = new CacheInfo.Listener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            updateLastModified();
            Intent broadcast = new Intent();
            broadcast.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            String status = state.name();
            broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.STATUS", status);
            broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(broadcast);
            if (externalListener != null)
                externalListener.onStatusChanged(fromUri, state);
        }
    };

    /**
     * Obtained in onCreate; every broadcast helper and receiver registration uses it, so they work
     * only after onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Runs before the service has a Context, so it only builds a blank map; its status listener is
     * attached in onCreate.
     */
    public AudioCacheService() {
        currentFileName = "";
        queuedFileName = "";
        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Returns the part after the last forward slash, or after the last backslash when no forward
     * slash exists; a name with neither comes back unchanged and null gives an empty string. For
     * example dir\sub\y.mp3 gives y.mp3, while dir\a/b.mp3 gives b.mp3 because the forward slash
     * is looked for first.
     */
    static String getFileName(String path) {
        if (path == null)
            return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0)
            pos = path.lastIndexOf('\\');
        if (pos >= 0)
            path = path.substring(pos + 1);
        return path;
    }

    /**
     * Counts one more active download and puts the service in the foreground. Reusing one
     * notification id means each call replaces the shown notification instead of adding another,
     * while the count pairs each call with one onDownloadFinished.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

    }

    private void updateLastModified() {
        lastModified = System.currentTimeMillis();
    }

    /**
     * Asks the updater service to mark key as downloaded at path inside the cache stored under
     * fileName; used when a finished download belonged to a cache other than the current one. Any
     * null or empty argument makes it a no-op.
     */
    private void enqueueSetDownloaded(String fileName, String key, String path, Intent download) {
        if (fileName == null || fileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
            return;
        Intent setDownloaded = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        // The original download's extras, such as its autoplay flag and intent, are copied first;
        // the three extras set below then overwrite any entries with the same keys.
        if (download != null) {
            Bundle extras = download.getExtras();
            setDownloaded.putExtras(extras);
        }
        setDownloaded.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUDIO_CACHE_FILENAME", fileName);
        setDownloaded.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.KEY", key);
        setDownloaded.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PATH", path);
        ContextCompat.startForegroundService(this, setDownloaded);
    }

    /**
     * Created once and reused. The builder keeps whatever content text and progress were last set
     * on it, so each later build starts from those values. Its channel id matches the channel
     * onCreate creates on Android O and newer.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * With a status change stamped at 1000 ms and SAVED at 1200 ms this is false; a further change
     * at 1300 ms makes it true again.
     */
    private boolean hasUnsavedChanges() {
        return lastModified > lastPersisted;
    }

    private void updateLastPersisted() {
        lastPersisted = System.currentTimeMillis();
    }

    /**
     * Registers cache under fileName, replacing any earlier map for that name, or removes the
     * entry when cache is null. A null or empty name does nothing.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0)
            return;

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null)
            return;
        if (cache != null) {
            cacheMaps.put(fileName, cache);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Null for an empty name, before the registry exists, or when nothing is registered under the
     * name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName == null || fileName.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(fileName);
    }

    /**
     * Stores a flag in the service's private preferences that loadAndMerge checks, so a name that
     * was already merged, or was reported missing during a merge, is not loaded for merging again.
     * apply writes the change in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null)
            return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Reads the same notfound_ key; a key that was never written, or an empty name, counts as not
     * marked.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean marked = false;
        if (fileName == null || fileName.length() <= 0)
            return false;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp != null) {
            marked = sp.getBoolean("notfound_" + fileName, false);
        }
        return marked;
    }

    /**
     * The broadcast helpers below send this service's AudioCache events through the local
     * broadcast manager, each with the default category and the affected URI, path or file name as
     * extras.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message; used for saver and loader failures and
     * for download errors that carry no message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used by selectCache before switching away, so the map being left is written under the name
     * it belonged to.
     */
    private void saveCurrentCache() {
        putCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Starts a save only when a change has been stamped after the last acknowledged save; called
     * when the last download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * At most one save per name runs at a time: while savingFileName equals fileName a new request
     * is dropped, not queued, until the saver's SAVED, CANCELLED or ERROR reply clears it. The
     * saver intent carries only the name, so the map is registered in cacheMaps under that name
     * first.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cache == null)
            return;
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent saver = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, cache);
        saver.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Starts the loader for fileName unless that name is already loading. The loader runs as an
     * ordinary started service, and its replies arrive through AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (fileName.equals(loadingFileName))
            return;
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loader);
        // A queued request for this name is satisfied by this load.
        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Always writes currentCache whatever name is given, so SAVE_CACHE with another name stores
     * the current map under that name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * If no map is registered for fileName, a placeholder becomes current (with force the active
     * map itself, else an empty one) and a load starts. When LOADED arrives for the same name,
     * this runs again with force. If another map is registered by then, the items gathered in the
     * placeholder are merged into it. Listeners are rewired each time so status changes from the
     * new map are broadcast.
     */
    private void switchCache(String fileName, boolean force) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            if (!force || currentCache == null) currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = broadcastListener;
            putCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = broadcastListener;
            // mergeFrom runs on the registered map with the placeholder as source; when the
            // placeholder itself is still the registered map, the identity check skips merging a
            // map into itself.
            if (force && currentCache != null && cache != currentCache)
                cache.mergeFrom(currentCache);
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Drops the set once it is empty, keeping the null-means-none rule that isPendingDownload and
     * addPendingDownload rely on.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Ends one counted download. The count is clamped at zero, so an extra end for a download
     * leaves it at 0 instead of -1. Only when no download remains is the map saved, if changed,
     * and the foreground notification removed.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Switching names first writes the map being left, then registers a placeholder for the new
     * name and starts its load. For example with current a and a call for b: a is saved, an empty
     * map is registered under b, b starts loading and currentFileName becomes b; when LOADED for b
     * arrives, switchCache runs again with force.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() <= 0)
            return;
        if (currentCache != null) {
            if (fileName.equals(currentFileName))
                return;
            if (currentFileName != null && currentFileName.length() > 0) {
                saveCurrentCache();
            } else {
                // No name chosen yet: with force the existing map becomes the placeholder, so
                // items recorded before the first selection are merged into the loaded cache.
                switchCache(fileName, true);
                return;
            }
        }
        switchCache(fileName, false);
    }

    /**
     * The item accessors here read currentCache and return false, an empty string or
     * CacheItem.empty() while it is null, as after onDestroy.
     */
    public final boolean isItemDownloaded(String fromUri) {
        return currentCache != null && currentCache.isDownloaded(fromUri);
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final String getItemPath(String fromUri) {
        return currentCache != null ? currentCache.getPath(fromUri) : "";
    }

    public final String getItemTempPath(String fromUri) {
        return currentCache != null ? currentCache.getTempPath(fromUri) : "";
    }

    /**
     * Joins fileName onto the current cache directory; no file is checked or created.
     */
    public final String getCachedFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public final CacheItem getItem(String fromUri) {
        return currentCache != null
                ? currentCache.getItem(fromUri)
                : CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        return currentCache != null && currentCache.contains(fromUri);
    }

    /**
     * Shorthand for downloadItem with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true when the item is already pending, already on disk, or a download was started;
     * false for a missing URI, no current map or no network. A pending URI returns before anything
     * is counted again, so each download is counted once.
     */
    public final boolean downloadItem(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        if (isPendingDownload(fromUri))
            return true;
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // The cached-file shortcut needs both the downloaded flag and the file on disk; a flagged
        // item whose file has gone is downloaded again.
        if (!overwrite && currentCache.isDownloaded(fromUri)) {
            String toPath = currentCache.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // Checked after the cache shortcut, so items already on disk are answered without a
        // connection.
        if (!NetworkState.isConnected())
            return false;
        currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
        File cacheDir = new File(currentCache.getDirectory());
        cacheDir.mkdirs();
        // The new path is stored in the map before the intent is built, and TO_PATH is read back
        // from the map.
        String tempPath = currentCache.createPath(fromUri);
        currentCache.setPath(fromUri, tempPath);
        Intent downloadFile = new Intent(this, FileDownloader.class);
        downloadFile.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", fromUri);
        downloadFile.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TO_PATH", currentCache.getPath(fromUri));
        downloadFile.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.ACCEPT_HEADER", "audio/*");
        downloadFile.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", autoplay);
        downloadFile.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadFile.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TIMESTAMP", System.currentTimeMillis());
        if (intent != null) {
            downloadFile.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY_INTENT", intent);
        }
        // The downloader always gets OVERWRITE false; the overwrite argument only decides whether
        // the shortcut above is skipped.
        downloadFile.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadFile.putStringArrayListExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Each started download adds one to activeDownloads and shows the notification with empty
        // text; PROGRESS broadcasts later fill in the file name and the bar.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(downloadFile);
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled. The request goes to the downloader
     * as a CANCEL action; state and counts change only when its CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
            return;
        CacheItem.CacheState state = currentCache.getState(fromUri);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent cancelDownload = new Intent("com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
        cancelDownload.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI", fromUri);
        cancelDownload.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TIMESTAMP", System.currentTimeMillis());
        cancelDownload.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(cancelDownload);
    }

    /**
     * Returns true once a delete is accepted for an item flagged as downloaded, not when the file
     * is actually gone; it returns false with no current map, no network or no downloaded flag.
     * The outcome arrives later as DELETED or as an ERROR naming the path.
     */
    public final boolean deleteItem(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if (!NetworkState.isConnected())
            return false;
        if (!currentCache.isDownloaded(fromUri))
            return false;
        final String path = currentCache.getPath(fromUri);
        // An empty path returns true without changing anything.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                // The callback updates whichever map is current when the task completes, since it
                // reads the field at that time.
                deleteTask.execute(path);
            } else {
                // A file that is already missing has its flags reset at once, and no DELETED
                // broadcast is sent.
                currentCache.setDownloaded(fromUri, false);
                currentCache.setState(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * The setters below forward to currentCache and do nothing while it is null.
     */
    public final void setItemProgress(String fromUri, int progressPercentage) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progressPercentage);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setState(fromUri, state);
    }

    public final void setItemProgressWithStatus(String fromUri, int progressPercentage, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setProgressAndState(fromUri, progressPercentage, state);
    }

    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (currentCache != null)
            currentCache.setDownloaded(fromUri, downloaded);
    }

    /**
     * Starts a load whose LOADED reply is handled by mergeAndDelete instead of switchCache. It
     * does not touch loadingFileName, so it neither blocks nor is blocked by a normal load of the
     * same name. Names flagged by markNotFound and the current name are skipped.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() <= 0)
            return;
        if (isMarkedNotFound(this, fileName))
            return;
        if (fileName.equals(currentFileName))
            return;
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME", fileName);
        loader.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.MERGE_AND_DELETE", true);
        startService(loader);
    }

    /**
     * Folds the current map into the map registered under fileName, makes that map current under
     * the current name, then deletes the file fileName from the app's private files directory,
     * flags the name and drops it from the registry. For example with current new and old loaded:
     * old's map receives new's items and is stored as new, and old's file is deleted. Returns
     * false, changing nothing, for the current name or a name with no registered map.
     */
    final boolean mergeAndDelete(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return false;
        if (fileName.equals(currentFileName))
            return false;
        AudioCacheMap cache = getCache(fileName);
        if (cache == null)
            return false;
        if (cache != null) {
            cache.deleteListener = deleteListener;
            cache.statusListener = broadcastListener;
            if (cache != currentCache && currentCache != null)
                cache.mergeFrom(currentCache);
            currentCache = cache;
            putCache(currentFileName, currentCache);
        }
        File file = getFileStreamPath(fileName);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new DeleteCallback(this, path));
            deleteTask.execute(path);
        }
        markNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(fileName);
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, the map's status listener and the four local receivers;
     * the null checks keep each receiver registered once. The loading and saving names are reset
     * to empty, so no earlier name blocks a new start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Low importance, a hidden lock screen entry and no badge, lights or vibration keep the
        // download notifications quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The map is recreated if onDestroy cleared it or it is the shared EMPTY map, so the
        // listener below is not put on EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = broadcastListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered before the final save below, so the saver's reply to that save is
     * not handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may still be held in cacheMaps, so its listeners are detached to stop it calling
        // back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * START and SET_ITEM do no work beyond getting the service created. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless new start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.START")) {
            // nothing
        } else if (action.equals("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME");
            // A missing FILENAME falls back to the current name; with ONLY_IF_CHANGED the save
            // runs only if a change is newer than the last acknowledged save.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // The reply takes effect only when the name is currentFileName; the LOADED handler
            // ignores other names.
            startLoader(fileName);
        } else if (action.equals("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.SET_ITEM")) {
            // nothing
        } else if (action.equals("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Turns FileDownloader broadcasts into state changes on currentCache. A reply is handled when
     * it is tagged with the current cache name or its URI is in the current map; the count and
     * pending entry are released only when the download was current or pending here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUDIO_CACHE_FILENAME");
            // Downloads are tagged with the cache name that was current when they started; after a
            // switch, replies for them arrive with isCurrent false.
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Re-adding is harmless and covers downloads this instance did not start
                    // through downloadItem.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }

            }
            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TO_PATH");
                    // A URI present in currentCache is marked downloaded here even when the
                    // download was tagged for another cache. In that case the lines below also
                    // forward it to the updater, whose SAVED starts the autoplay.
                    boolean setDownloaded = (isCurrent || currentCache.contains(fromUri));
                    if (setDownloaded) {
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", false);

                        if (autoplay && isCurrent) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) { }
                            }
                        }
                        // Read before the URI leaves the pending set; swapping these two lines
                        // would skip onDownloadFinished for pending downloads of another cache and
                        // leave the service in the foreground.
                        boolean wasPending = isCurrent || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            onDownloadFinished();
                        }
                    }
                    // Downloads of another cache go to the updater; a URI the current map lacks
                    // keeps its pending entry, which the updater's SAVED reply releases.
                    if (!isCurrent) {
                        toPath = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TO_PATH");
                        enqueueSetDownloaded(fileName, fromUri, toPath, intent);
                    }
                }

            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || currentCache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.TO_PATH");
                    final String fileLabel = (toPath != null ? getFileName(toPath) : "");
                    // The notification shows the downloaded file's name and a bar scaled by the
                    // two byte counts narrowed to int; 500000 of 2000000 bytes draws a bar a
                    // quarter full.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileLabel)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || currentCache.contains(fromUri))) {
                    currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // Released only when the download was current or pending, the same rule
                    // DOWNLOADED uses.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }

            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || currentCache.contains(fromUri))) {
                    currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.ERROR_MESSAGE");
                    // A reported message goes out with the URI; otherwise a generic ERROR with an
                    // empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else
                        broadcastError();
                    if (isCurrent || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }

            }
        }
    }

    /**
     * Handles the saver's replies for the name in savingFileName and ignores other names. Each
     * matching reply clears savingFileName and starts any queued load, so a load requested during
     * a save waits for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                // Only SAVED moves lastPersisted; after CANCELLED or ERROR the changes still count
                // as unsaved, and the next saveIfChanged tries again.
                updateLastPersisted();
                broadcastSaved(fileName);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

        private void broadcastSaved(String fileName) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCache.broadcast.SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Handles the loader's replies; with MERGE_AND_DELETE set a reply belongs to loadAndMerge,
     * otherwise to a load started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A successful merge stamps lastModified, so the merged map counts as unsaved
                    // and is written by the next saveIfChanged.
                    if (mergeAndDelete(fileName)) {
                        updateLastModified();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // A load finishing for a name that is no longer current changes nothing here.
                    if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";
                        updateLastModified();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is flagged so loadAndMerge skips the name from now
                // on; for a normal load the placeholder from switchCache simply stays current and
                // an ERROR is sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped without flagging the name, so a later loadAndMerge
                // tries again.
                if (mergeAndDelete)
                    return;
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads that belonged to another cache, keyed by the
     * downloaded URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) { }
                        }
                    }
                    // A URI still pending here is one the current map lacked, so the DOWNLOADED
                    // handler left its count open and this releases it; otherwise only the
                    // DOWNLOADED broadcast is sent.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies only release a download that is still pending; no
                // broadcast is sent.
                String fromUri = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            } else if ("com.bravenix.anak.muslim.lengkap.laguanakislami.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravenix.anak.muslim.lengkap.laguanakislami.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }
}
