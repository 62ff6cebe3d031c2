/*
 * Keeps the mapping from source URIs to cached audio files and hands persistence and downloading
 * to separate started services, following their progress through broadcasts. onCreate registers
 * three receivers that write back into this service's package-private fields and call its
 * broadcast methods. onDestroy unregisters them and starts a final save. Saving and loading are
 * asynchronous: saveCache and startLoad record the in-flight file name before starting
 * AudioCacheSaver or AudioCacheLoader, and the receivers clear it when a matching result arrives.
 * Clients use either start-command actions or the AudioCacheStore methods, which all tolerate the
 * null cache left by onDestroy.
 */
package fr.NortaLia.learn.france;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler handler = new Handler();
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    // saving and savingFileName describe the single save in flight. The saver receiver matches
    // results against savingFileName and resets it to "".
    boolean saving;
    // loading and loadingFileName describe the single load in flight, matched and reset the same
    // way by the loader receiver.
    boolean loading;
    String savingFileName;
    String loadingFileName;
    // File the current cache came from; it stays "" until a load completes, when the loader
    // receiver sets it. loadCache and onDestroy use it as the save target.
    String cacheFileName = "";
    // Cache file queued by loadCache, to be loaded once the current save ends; "" means nothing is
    // queued.
    String pendingFileName = "";
    // Declared as AudioCacheStore but cast to AudioCacheMap when parcelled for saving. The loader
    // receiver replaces it, and onDestroy sets it to null, which is why every delegating method
    // checks it.
    AudioCacheStore cache = new AudioCacheMap();
    // Filled only by setListener. The cache itself gets a ServiceCacheListener in onCreate, not
    // this listener.
    CacheListener listener;

    @Override
    public void onCreate() {
        // Ensures a listener is never attached to null or to AudioCacheMap.EMPTY.
        if ((cache==null) || (cache==AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheListener(this));
        // Each receiver is built and registered only while its field is null, so the service never
        // registers the same receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.NortaLia.learn.france.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("fr.NortaLia.learn.france.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("fr.NortaLia.learn.france.FileDownloader.broadcast.CANCELLED");
            filter.addAction("fr.NortaLia.learn.france.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {registerAppReceiver(downloaderReceiver, filter);}
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.NortaLia.learn.france.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("fr.NortaLia.learn.france.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("fr.NortaLia.learn.france.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The in-flight state starts cleared, so the first save or load of any non-empty
                // name passes the duplicate-name checks.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.NortaLia.learn.france.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("fr.NortaLia.learn.france.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("fr.NortaLia.learn.france.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 the receiver is registered as not exported, so only broadcasts from this
        // app reach it; earlier versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        saveCache(cacheFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM take no action here. Starting with START only brings up the service
        // so that onCreate registers the receivers.
        if (action.equals("fr.NortaLia.learn.france.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("fr.NortaLia.learn.france.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("fr.NortaLia.learn.france.extra.FILENAME");
            // A missing or empty file name falls back to the default cache file.
            if ((name == null) || (name.length() == 0)) {
                name = "fr.NortaLia.learn.france_cache.dat";
            }
            // Saves the in-memory cache under the given name without changing cacheFileName.
            saveCache(name);
        } else if (action.equals("fr.NortaLia.learn.france.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("fr.NortaLia.learn.france.extra.FILENAME");
            if ((name == null) || (name.length() == 0)) {
                name = "fr.NortaLia.learn.france_cache.dat";
            }
            // Loads directly through startLoad, without loadCache's save-first step, so unsaved
            // entries in the current cache are replaced when the load arrives.
            startLoad(name);
        } else if (action.equals("fr.NortaLia.learn.france.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("fr.NortaLia.learn.france.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("fr.NortaLia.learn.france.extra.FROM_URI");
            // Both flags default to false when the extra is absent.
            boolean overwrite = intent.getBooleanExtra("fr.NortaLia.learn.france.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("fr.NortaLia.learn.france.extra.AUTOPLAY", false);
            requestDownload(fromUri, overwrite, autoplay);
        } else if (action.equals("fr.NortaLia.learn.france.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("fr.NortaLia.learn.france.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // If the process is killed, the system does not recreate the service to redeliver these
        // commands.
        return START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public final void setProgress(String sFrom, int progress) {
        if (cache != null) {
            cache.setProgress(sFrom, progress);
        }
    }

    @Override
    public final void setProgressWithStatus(String sFrom, int progress, DownloadStatus status) {
        if (cache != null) {
            cache.setProgressWithStatus(sFrom, progress, status);
        }
    }

    @Override
    public final void setStatus(String sFrom, DownloadStatus status) {
        if (cache != null) {
            cache.setStatus(sFrom, status);
        }
    }

    @Override
    public final void setTargetPath(String sFrom, String sTo) {
        if (cache != null) {
            cache.setTargetPath(sFrom, sTo);
        }
    }

    @Override
    public final void setAutoplay(String sFrom, boolean toggled) {
        if (cache != null) {
            cache.setAutoplay(sFrom, toggled);
        }
    }

    @Override
    public final boolean isDownloaded(String sFrom) {
        return (cache != null) && cache.isDownloaded(sFrom);
    }

    @Override
    public final boolean isInCache(String sFrom) {
        return (cache != null) && cache.isInCache(sFrom);
    }

    @Override
    public final DownloadStatus getStatus(String sFrom) {
        return (cache != null) ? cache.getStatus(sFrom) : DownloadStatus.NONE;
    }

    @Override
    public final String getFilePath(String sFrom) {
        return (cache != null) ? cache.getFilePath(sFrom) : "";
    }

    @Override
    public final String getSourceName(String sFilePath) {
        return (cache != null) ? cache.getSourceName(sFilePath) : "";
    }

    @Override
    public final String generateFilePath(String sFrom) {
        return (cache != null) ? cache.generateFilePath(sFrom) : "";
    }

    final void startLoad(String name) {
        // A load needs a non-empty name and a live cache, and a repeat request for the name
        // already loading is ignored. Example: while loadingFileName is "a.dat",
        // startLoad("a.dat") does nothing, but startLoad("b.dat") switches loadingFileName to
        // "b.dat", so a later LOADED result for a.dat is dropped by the receiver.
        if ((name != null) && (name.length() > 0) && (cache != null) && (!name.equals(loadingFileName))) {
            Intent loaderService = new Intent(this, AudioCacheLoader.class);
            loaderService.putExtra("fr.NortaLia.learn.france.extra.FILENAME", name);
            // The in-flight name is recorded before the loader starts, so its result broadcast can
            // be matched.
            loading = true;
            loadingFileName = name;
            startService(loaderService);
            if (name.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    // Three cases: with no current file it loads at once; with a different current file it queues
    // the name and saves first; with the same file it only clears any queued name. Example:
    // cacheFileName "a.dat", loadCache("b.dat") sets pendingFileName to "b.dat" and saves a.dat,
    // then AudioCacheSaverReceiver starts loading b.dat.
    public final void loadCache(String name) {
        if ((name != null) && (name.length() > 0)) {
            if ((cacheFileName == null) || (cacheFileName.length() == 0)) {
                startLoad(name);
            } else if (!name.equals(cacheFileName)) {
                // save the current cache first, the pending one is loaded once saving ends
                pendingFileName = name;
                saveCache(cacheFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    private void saveCache(String name) {
        if ((name != null) && (name.length() > 0)) {
            // A save of the name already being saved is skipped, but saves under different names
            // may overlap; savingFileName then tracks only the latest, and results for earlier
            // ones are ignored.
            if ((cache != null) && (!name.equals(savingFileName))) {
                Intent saverService = new Intent(this, AudioCacheSaver.class);
                // The cache is parcelled into the intent, so it must be an AudioCacheMap at this
                // point.
                saverService.putExtra("fr.NortaLia.learn.france.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saverService.putExtra("fr.NortaLia.learn.france.extra.FILENAME", name);
                saving = true;
                savingFileName = name;
                startService(saverService);
            }
        }
    }

    // Returns true when the file is already cached (after broadcasting ALREADY_IN_CACHE) or a
    // download was started. It returns false for a null cache, a null or empty uri, or no network.
    // An entry marked downloaded whose file is missing falls through to a fresh download.
    public final boolean requestDownload(String uri, boolean overwrite, boolean autoplay) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            if (!overwrite && cache.isDownloaded(uri)) {
                String path = cache.getFilePath(uri);
                if (new java.io.File(path).exists()) { /* already in cache */
                    cache.setStatus(uri, DownloadStatus.READY);
                    Intent alreadyCachedIntent = new Intent();
                    alreadyCachedIntent.setAction(BROADCAST_ALREADY_IN_CACHE_ACTION);
                    alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyCachedIntent.putExtra("fr.NortaLia.learn.france.extra.FROM_URI", uri);
                    alreadyCachedIntent.putExtra("fr.NortaLia.learn.france.extra.TO_PATH", path);
                    alreadyCachedIntent.putExtra("fr.NortaLia.learn.france.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(alreadyCachedIntent);
                    return true;
                }
            }
            if (NetworkUtils.isConnected()) {
                // The target path is generated and stored before the intent is built, so
                // getFilePath below returns the path just set. The caller's overwrite flag only
                // controls the shortcut above; the downloader always receives OVERWRITE as false.
                cache.setStatus(uri, DownloadStatus.QUEUED);
                // Creates the cache directory and any missing parents; the result is not checked.
                new java.io.File(cache.getCacheDirectory()).mkdirs(); /* possibly create hierarchy */
                String targetPath = cache.generateFilePath(uri);
                cache.setTargetPath(uri, targetPath);
                Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
                downloader.putExtra("fr.NortaLia.learn.france.extra.FROM_URI", uri);
                downloader.putExtra("fr.NortaLia.learn.france.extra.TO_PATH", cache.getFilePath(uri));
                downloader.putExtra("fr.NortaLia.learn.france.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("fr.NortaLia.learn.france.extra.AUTOPLAY", autoplay);
                downloader.putExtra("fr.NortaLia.learn.france.extra.OVERWRITE", false);
                ArrayList<String> unwantedMimeTypes = new ArrayList<String>();
                unwantedMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("fr.NortaLia.learn.france.extra.UNACCEPTABLE_MIME_TYPES", unwantedMimeTypes);
                AudioCacheService.this.startService(downloader);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            DownloadStatus status = cache.getStatus(uri);
            // Only a DOWNLOADING entry sends a cancel to FileDownloader; QUEUED and every other
            // status are left alone. The status itself is not changed here; FileDownloaderReceiver
            // sets CANCELLED when the downloader reports back.
            if (status != DownloadStatus.QUEUED) {
                if (status == DownloadStatus.DOWNLOADING) {
                    Intent cancellor = new Intent("fr.NortaLia.learn.france.FileDownloader.action.CANCEL");
                    cancellor.setClass(AudioCacheService.this, FileDownloader.class);
                    cancellor.putExtra("fr.NortaLia.learn.france.extra.FROM_URI", uri);
                    AudioCacheService.this.startService(cancellor);
                }
            }
        }
    }

    public final boolean deleteCached(String uri) {
        // Deletion is refused without network. Any entry reported as downloaded returns true, even
        // when its path is empty and nothing is done.
        if ((cache != null) && (uri != null) && (uri.length() > 0) && NetworkUtils.isConnected()) {
            if (cache.isDownloaded(uri)) {
                String sFilePath = cache.getFilePath(uri);
                if ((sFilePath != null) && (sFilePath.length() > 0)) {
                    if (new java.io.File(sFilePath).exists()) {
                        // An existing file is deleted asynchronously; FileDeleteCallback receives
                        // the uri and path to finish the update.
                        new FileDeleteTask(new FileDeleteCallback(this, uri, sFilePath)).execute(sFilePath);
                    } else {
                        // The file is already gone, so the entry is reset at once: autoplay off,
                        // status READY.
                        cache.setAutoplay(uri, false);
                        cache.setStatus(uri, DownloadStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    final void broadcastSaved(String filename) {
        // Each broadcast helper sends a new implicit intent with CATEGORY_DEFAULT. Receivers tell
        // results apart by the FILENAME, FROM_URI or FILE extras.
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVEDCACHE_ACTION);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("fr.NortaLia.learn.france.extra.FILENAME", filename);
        AudioCacheService.this.sendBroadcast(savedIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADEDCACHE_ACTION);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("fr.NortaLia.learn.france.extra.FILENAME", filename);
        AudioCacheService.this.sendBroadcast(loadedIntent);
    }

    final void broadcastDownloading(String sFrom, String sTo) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING_ACTION);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("fr.NortaLia.learn.france.extra.FROM_URI", sFrom);
        downloadingIntent.putExtra("fr.NortaLia.learn.france.extra.TO_PATH", sTo);
        AudioCacheService.this.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(String sFrom, String sTo, boolean autoplay) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED_ACTION);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("fr.NortaLia.learn.france.extra.FROM_URI", sFrom);
        downloadedIntent.putExtra("fr.NortaLia.learn.france.extra.TO_PATH", sTo);
        downloadedIntent.putExtra("fr.NortaLia.learn.france.extra.AUTOPLAY", autoplay);
        AudioCacheService.this.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String sFrom, String sTo) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(AudioCacheService.BROADCAST_DELETED_ACTION);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("fr.NortaLia.learn.france.extra.FROM_URI", sFrom);
        deletedIntent.putExtra("fr.NortaLia.learn.france.extra.TO_PATH", sTo);
        AudioCacheService.this.sendBroadcast(deletedIntent);
    }

    final void broadcastCancelled(String filename) {
        // Used by both the loader and saver receivers, so the filename is the only clue as to
        // which operation was cancelled.
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(AudioCacheService.BROADCAST_CANCELLED_ACTION);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("fr.NortaLia.learn.france.extra.FILENAME", filename);
        AudioCacheService.this.sendBroadcast(cancelledIntent);
    }

    final void broadcastError() {
        // Sends an empty FILE extra. broadcastFileError sends a path in FILE, and
        // broadcastErrorMessage also adds ERROR_MESSAGE, all under the same action.
        Intent errorIntent = new Intent();
        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("fr.NortaLia.learn.france.extra.FILE", "");
        AudioCacheService.this.sendBroadcast(errorIntent);
    }

    final void broadcastStatusChange(String sFrom, DownloadStatus status) {
        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction(AudioCacheService.BROADCAST_STATUSCHANGE_ACTION);
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string.
        statusChangeIntent.putExtra("fr.NortaLia.learn.france.extra.STATUS", status.name());
        statusChangeIntent.putExtra("fr.NortaLia.learn.france.extra.FILE", sFrom);
        AudioCacheService.this.sendBroadcast(statusChangeIntent);
    }

    final void broadcastFileError(String sTo) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("fr.NortaLia.learn.france.extra.FILE", sTo);
        AudioCacheService.this.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String sTo, String sError) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("fr.NortaLia.learn.france.extra.ERROR_MESSAGE", sError);
        errorIntent.putExtra("fr.NortaLia.learn.france.extra.FILE", sTo);
        AudioCacheService.this.sendBroadcast(errorIntent);
    }

    // Actions this service broadcasts to clients, separate from the FileDownloader,
    // AudioCacheLoader and AudioCacheSaver actions its receivers listen for.
    public static final String BROADCAST_SAVEDCACHE_ACTION =
            "fr.NortaLia.learn.france.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADEDCACHE_ACTION =
            "fr.NortaLia.learn.france.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE_ACTION =
            "fr.NortaLia.learn.france.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING_ACTION =
            "fr.NortaLia.learn.france.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED_ACTION =
            "fr.NortaLia.learn.france.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED_ACTION =
            "fr.NortaLia.learn.france.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED_ACTION =
            "fr.NortaLia.learn.france.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUSCHANGE_ACTION =
            "fr.NortaLia.learn.france.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR_ACTION =
            "fr.NortaLia.learn.france.AudioCache.broadcast.ERROR";
}
