/*
 * Keeps one in-memory audio cache map tied to a cache filename, starts downloads of keys into it
 * through FileDownloader, and republishes everything that happens as local broadcasts. Four inner
 * receivers listen for replies from FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater and update the map, the pending-download set and the active-download count.
 * Every status change stamps lastChangeTime, and the map is saved through AudioCacheSaver when
 * that stamp is newer than lastSaveTime, mainly when the active count falls to zero and in
 * onDestroy. Maps pass to the saver and loader services through a static registry keyed by
 * filename. onCreate must run before any broadcast, because it obtains localBroadcaster and
 * attaches the status listener.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheApi {

    /**
     * Obtained in onCreate; used to repost the download notification with progress under the same
     * id as the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so every progress update edits the
     * same builder and notification instead of making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver field is set in onCreate only while it is null, which stops a second
     * registration, and is unregistered and nulled again in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys whose downloads are in flight. It is null rather than empty when nothing is pending, so
     * every reader checks for null first. Being a set, adding a key twice has no effect.
     */
    private Set<String> pendingDownloads;
    /**
     * Filename of the save now in flight, or "" when none is. startSaver refuses another save of
     * this same name until the saver receiver clears it.
     */
    private String savingFilename;
    /**
     * Filename of the load now in flight, or "" when none is. startLoader refuses a repeat request
     * for it until a loader reply clears it.
     */
    private String loadingFilename;
    /**
     * Millisecond stamps compared by isDirty. lastSaveTime is set when a save is confirmed, and
     * lastChangeTime is set on each status change and after a load.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Number of downloads this service started that have not yet finished, been cancelled or
     * failed. It is clamped at zero whenever it is lowered.
     */
    private int activeDownloads;

    /**
     * Filename that currentCache belongs to. It stays "" until switchCache sets it, and it is
     * compared with the cache filename carried by each download broadcast.
     */
    String currentFilename = "";
    /**
     * A load deferred until a save finishes. When it is non-empty, each saver reply starts the
     * loader for it and then clears it.
     */
    private String pendingFilename = "";
    /**
     * Static, so it outlives a single service instance and can be read by other classes through
     * getCacheMap. It is created on first use as a ConcurrentHashMap, which lets other threads
     * read and write it without extra locking.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() { return 1024; }

    AudioCacheMap currentCache;
    /**
     * Optional second listener. When it is non-null, it is called after the local STATUS_CHANGE
     * broadcast for every status change.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Obtained in onCreate. Every broadcast helper and the status listener send through it, so
     * none of them can be used before onCreate runs.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcaster;

    /**
     * Creates a map up front so currentCache is not null before onCreate. The status broadcaster
     * is attached only in onCreate, because localBroadcaster does not exist yet at this point.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    /**
     * Stamps lastChangeTime before anything else so isDirty turns true and the next save check
     * persists the change. It then broadcasts STATUS_CHANGE with the status name in the STATUS
     * extra and the key in the FILE extra.
     */
    private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.STATUS", status.name());
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILE", key);
            localBroadcaster.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    private void startForegroundNotification(Notification notification) {
        // Raised once per download started that is not already pending. Each finished, cancelled
        // or failed pending download lowers it. At zero the cache is saved and the notification
        // removed.
        ++activeDownloads;
        // startForeground is called again with the same notification id for each new download, so
        // one shared notification stays up rather than one per download.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty keys are ignored. A null map removes the entry for the key, and the registry
     * is created even when the first call is such a removal.
     */
    public static void putCacheMap(final String key, final AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheRegistry.put(key, cacheMap);
            } else {
                cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Records a boolean "notfound_" + filename set to true in the private preferences named
     * "AudioCacheService". apply writes asynchronously, and a null or empty filename writes
     * nothing.
     */
    private static void markNotFound(Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences notFoundPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (notFoundPreferences != null) {
                SharedPreferences.Editor preferencesEditor = notFoundPreferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean("notfound_" + filename, true);
                    preferencesEditor.apply();
                }
            }
        }
    }


    /**
     * Does nothing for an empty name, a null map, or a name whose save is already in flight.
     * Otherwise the map is registered under the filename so it can be found by getCacheMap,
     * savingFilename is set, and AudioCacheSaver is started as a foreground service.
     */
    private void startSaver(final String filename, final AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 && audioCache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, audioCache);
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME", filename);
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty key, when the registry has never been created, or when
     * nothing is stored under the key.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        AudioCacheMap audioCacheMap = null;
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            audioCacheMap = cacheRegistry.get(key);
        }
        return audioCacheMap;
    }

    /**
     * Saves currentCache under currentFilename only when a change is newer than the last confirmed
     * save. startSaver still drops the request when currentFilename is empty or a save of it is
     * already in flight.
     */
    private void saveCacheIfChanged() {
        if (isDirty()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Tells listeners that a requested key already has a file at path, so no download was started
     * for it.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FROM_URI", key);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Example: a change at 5000 ms after a save confirmed at 4000 ms gives 5000 > 4000, which is
     * dirty. Equal stamps count as clean.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate on Android O and
     * later. setOnlyAlertOnce keeps frequent progress updates from alerting again, and setOngoing
     * keeps the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on the first add, because it is reset to null whenever it empties.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Handles FileDownloader broadcasts. An event is applied to currentCache when it names the
     * current cache file, or when its key is already loaded in currentCache even though it names
     * another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentAudioCacheFilename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast carries no cache filename, so such events are applied only
            // if the key is loaded in currentCache.
            boolean current = (intentAudioCacheFilename != null && intentAudioCacheFilename.equals(currentFilename));
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || currentCache.isLoaded(key))) {
                    String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // A DOWNLOADING event marks the key pending but does not raise
                    // activeDownloads. Only startDownload raises the count.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || currentCache.isLoaded(key))) {
                    String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.TO_PATH");
                    // The flag is set before the status, so listeners woken by the DOWNLOADED
                    // status change already see the flag.
                    currentCache.setFlag(key, true);
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // Fires the caller's autoplay PendingIntent only when AUTOPLAY was set. If
                    // that intent has already been cancelled, nothing is done.
                    if (intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException err) {
                                // do nothing...
                            }
                        }
                    }
                    // Computed before the key is removed from the set, because isPending would
                    // return false afterwards.
                    boolean pending = (current || isPending(key));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // When the last counted download ends, the count is clamped to zero, a changed
                    // cache is saved, and stopForeground(true) removes the notification. The same
                    // steps recur in the cancel and error branches and in the updater receiver.
                    if (pending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // The downloaded file belongs to a different cache file. Its result is handed to
                // AudioCacheUpdater with the original extras plus the cache filename, key and
                // path, and this only happens when all three are non-empty. This runs even when
                // the block above also ran because the key was loaded.
                if (!current) {
                    String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.TO_PATH");
                    if (intentAudioCacheFilename != null && intentAudioCacheFilename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                        String audioCacheUpdateAction = "com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheUpdater.action.SET_DOWNLOADED";
                        Intent audioCacheUpdateIntent = new Intent(audioCacheUpdateAction, null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            audioCacheUpdateIntent.putExtras(intent.getExtras());
                        }
                        audioCacheUpdateIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.AUDIO_CACHE_FILENAME", intentAudioCacheFilename);
                        audioCacheUpdateIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.KEY", key);
                        audioCacheUpdateIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.PATH", path);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, audioCacheUpdateIntent);
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || currentCache.isLoaded(key))) {
                    // Both byte counts default to 0 when absent, which gives setProgress a maximum
                    // and progress of 0.
                    long progressBytes = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.TO_PATH");
                    String fileOnly = "";
                    if (path != null) {
                        // Keeps only the last path segment for the notification text. It splits on
                        // '/' first and falls back to '\\'. Example: "/data/cache/lark.mp3" gives
                        // "lark.mp3", a path with no separator is used whole, and a null path
                        // gives "".
                        int idx = path.lastIndexOf('/');
                        if (idx < 0) {
                            idx = path.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            fileOnly = path.substring(idx + 1);
                        } else {
                            fileOnly = path;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileOnly)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Reuses the foreground notification id, so this updates the shown
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || currentCache.isLoaded(key))) {
                    // Sets CANCELLED on every accepted event, but lowers the count only for a
                    // download that was pending or that names the current cache file.
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (current || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || currentCache.isLoaded(key))) {
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (current || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, and only those for the file named in savingFilename. Every
     * outcome clears savingFilename so a new save of that name can start, then runs any deferred
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the reply arrives, so every change stamped before this moment
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes. With MERGE_AND_DELETE, a loaded secondary
     * file is folded into the current map and then deleted. Without it, a LOADED reply for
     * currentFilename switches to the map the loader placed in the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;
                        // A merge of the current file into itself is skipped, as is a file the
                        // registry holds no map for.
                        if (filename.length() > 0 && filename.equals(currentFilename) == false) {
                            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
                            if (audioCacheMap != null) {
                                // The loaded map gets this service's listeners before merge runs,
                                // so any status changes made during the merge are broadcast.
                                audioCacheMap.deleteListener = deleteListener;
                                audioCacheMap.statusListener = statusBroadcaster;
                                // Calls merge on the loaded map with the old current map as the
                                // argument, and the loaded map then becomes currentCache.
                                if (audioCacheMap != currentCache && currentCache != null) {
                                    audioCacheMap.merge(currentCache);
                                }
                                currentCache = audioCacheMap;
                                // Re-registers the merged map under the active filename, so a
                                // later save of currentFilename uses it.
                                putCacheMap(currentFilename, currentCache);
                                // The merged file lives in the app's private files directory. It
                                // is deleted on FileDeleteTask, and the callback ignores the
                                // result.
                                File file = getFileStreamPath(filename);
                                String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean status) {
                                        }
                                    };
                                    FileDeleteTask deleter = new FileDeleteTask(callback);
                                    deleter.execute(new String[]{absolutePath});
                                }
                                // Records the merged file as not found and drops its registry
                                // entry, so it is not merged again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Stamping a change makes the merged content dirty, so the next save
                            // check writes it under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merge true, entries of the map in use before the load are merged
                        // into the loaded map before it becomes current.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME");
                // Only a cancel for the file being loaded is reported. A cancel for any other file
                // is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME");
                // In merge mode a missing file is only recorded as not found and no error is
                // broadcast. In the normal mode an error is broadcast only when it matches the
                // load in flight.
                if (intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME");
                // Errors during a merge-mode load are ignored. Only a normal load that matches
                // loadingFilename reports an error and clears it.
                if (!intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which stores downloads that belonged to another
     * cache file. Pending and count bookkeeping matches the FileDownloader receiver, but it is
     * keyed only on whether the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.PATH");
                    if (intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException err) {
                                // do nothing...
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a pending key also leaves the
                    // set and lowers the active count.
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves currentCache under whatever filename is given, with no dirty check. An empty name, or
     * one already being saved, is dropped by startSaver.
     */
    final void saveCache(final String filename) {
        startSaver(filename, currentCache);
    }

    final void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * These setters forward to currentCache and do nothing once onDestroy has set it to null.
     */
    public final void setItemProgress(final String key, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(final String key, final int progress, final CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(key, progress, status);
        }
    }

    public final void setItemFlag(final String key, final boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * When the registry has no map for the filename, a fresh map is created, registered and filled
     * by starting the loader, whose LOADED reply arrives later. Otherwise the registered map gets
     * this service's listeners, is optionally merged with the old current map, and becomes
     * current. currentFilename is updated in both paths.
     */
    final void switchCache(final String filename, final boolean merge) {
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        if (audioCacheMap == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusBroadcaster;
            AudioCacheService.putCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = statusBroadcaster;
            if (merge && currentCache != null && audioCacheMap != currentCache) {
                audioCacheMap.merge(currentCache);
            }
            currentCache = audioCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Reports each deletion made by the map: a DELETED broadcast on success, or an ERROR broadcast
     * carrying the key and a formatted message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(final String key, final String path, final boolean status) {
            if (status) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Returns true if the key is already pending, without a second notification or count. The
     * foreground notification and count are raised only when FileDownloader is started. The
     * method returns true early when an existing cached file can be reused. It returns false when
     * there is no network or the key is empty.
     */
    public final boolean startDownload(final String key, final boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        // Checked before the argument checks, so a repeat request for a pending key returns true
        // without a second notification or count.
        if (isPending(key)) {
            return true;
        }
        if (currentCache == null || key == null || key.length() <= 0) {
            return false;
        } else if (overwrite == false && currentCache.isCached(key)) {
            String path = currentCache.getPath(key);
            File filePath = new File(path);
            if (filePath.exists()) {
                currentCache.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }
        if (NetworkUtils.isNetworkAvailable()) {
            // The directory is created first, then a path is made for the key and stored. The
            // TO_PATH extra reads it back from the map.
            currentCache.setStatus(key, CacheItem.Status.QUEUED);
            (new File(currentCache.getDirectory())).mkdirs();
            String path = currentCache.createPath(key);
            currentCache.setPath(key, path);
            Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
            String accept = "audio/*";
            fileDownloadIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FROM_URI", key);
            fileDownloadIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.TO_PATH", currentCache.getPath(key));
            fileDownloadIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.ACCEPT_HEADER", accept);
            fileDownloadIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.AUTOPLAY", autoplay);
            // The receiver compares this filename with currentFilename. If the active cache file
            // changes before the download ends, the result goes to AudioCacheUpdater instead of
            // currentCache.
            fileDownloadIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.AUDIO_CACHE_FILENAME", currentFilename);
            fileDownloadIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                fileDownloadIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            fileDownloadIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.OVERWRITE", overwrite);
            // Responses of type text/html are listed as unacceptable for FileDownloader.
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            fileDownloadIntent.putStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            // The count and the foreground notification are raised before the downloader service
            // starts, and the key is marked pending right after it starts.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(fileDownloadIntent);
            addPendingDownload(key);
            return true;
        }
        return false;
    }

    /**
     * Returns true for any cached key, even when the path is empty or the asynchronous delete
     * later fails. An existing file is deleted on FileDeleteTask. A missing file resets the flag
     * and status to READY at once, without a DELETED broadcast.
     */
    public final boolean deleteItem(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (currentCache.isCached(key)) {
                final String path = currentCache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean status) {
                                if (status) {
                                    currentCache.setFlag(key, false);
                                    currentCache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(deleteCallback);
                        fileDeleteTask.execute(new String[]{path});
                    } else {
                        currentCache.setFlag(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" once onDestroy has cleared currentCache.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Ignores empty names and names already being loaded. loadingFilename is set before the
     * service starts and is cleared only by the loader receiver.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A deferred load that has just been started directly is dropped, so a later save
            // reply does not start it a second time.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Sent after a normal load for currentFilename or after a merge-mode load, with the loaded
     * filename in the FILENAME extra.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so listeners get the same CANCELLED action for a
     * cancelled save or load.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Used both by the delete callback in deleteItem and by deleteListener.
     */
    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FROM_URI", key);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent only from FileDownloader DOWNLOADING events that were accepted for currentCache.
     */
    final void broadcastDownloading(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FROM_URI", key);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads stored in currentCache and for those stored by AudioCacheUpdater
     * into another cache file.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FROM_URI", key);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries no message. Listeners see the same ERROR action as the message variants, with an
     * empty FILE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILE", ""); // force a string
        localBroadcaster.sendBroadcast(intent);
    }

    // the message is sent in the file extra
    final void broadcastErrorMessage(final String errorMessage) {
        // Used for FileDownloader errors that came with a message.
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILE", errorMessage);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String file, final String errorMessage) {
        // Puts the message in ERROR_MESSAGE and the key or file in FILE, unlike the one-argument
        // variant.
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILE", file);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * These getters return false, "" or CacheItem.empty() once currentCache is null instead of
     * throwing.
     */
    public final boolean isItemLoaded(final String key) {
        if (currentCache != null) {
            return currentCache.isLoaded(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(final String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        } else {
            return false;
        }
    }

    public final String getItemPath(final String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        } else {
            return "";
        }
    }

    public final String getItemName(final String key) {
        if (currentCache != null) {
            return currentCache.getName(key);
        } else {
            return "";
        }
    }

    public final CacheItem getItem(final String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(final String key) {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }

    /**
     * Plain download with no overwrite and no autoplay. The boolean result is the one from
     * startDownload.
     */
    public final boolean download(final String key) {
        return startDownload(key, false, false, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built with this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. The low importance, secret
        // lockscreen visibility and no badge, lights or vibration keep download notices quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one, so the status listener
        // is never attached to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusBroadcaster;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, intentFilter);
            // Registering the saver receiver resets the in-flight save name, so a stale name
            // cannot block the first save.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no reply arrives while the state is torn down. The
     * final save is started after savingFilename has been cleared, so the in-flight guard cannot
     * block it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        // Listeners are detached before the map is dropped, so the registry copy no longer calls
        // into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM match but do nothing here.
        String action = intent.getAction();
        if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.action.START")) {
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename when that is set.
            // Otherwise the empty name reaches the saver or loader, which drops it.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save runs only when isDirty holds. Without it, the
            // save always runs.
            boolean conditional = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.ONLY_IF_CHANGED", false);
            if (!conditional || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds.extra.FROM_URI");
            deleteItem(key);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it while
        // no start requests remain.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
