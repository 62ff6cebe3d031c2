/*
 * Declares the cache operations keyed by source URI, which AudioCacheMap implements: setters for
 * each entry field, lookups, a status listener and the derivation of a local file path.
 */
package fr.NortaLia.learn.france;

/**
 * The audio cache: a map from audio URIs to their local files.
 */
public interface AudioCacheStore {
    CacheItem getItem(String key);

    String getCacheDirectory();

    void setListener(CacheListener cacheListener);

    void setProgress(String sFrom, int progress);

    void setProgressWithStatus(String sFrom, int progress, DownloadStatus status);

    void setStatus(String sFrom, DownloadStatus status);

    void setTargetPath(String sFrom, String sTo);

    void setAutoplay(String sFrom, boolean toggled);

    boolean isDownloaded(String sFrom);

    boolean isInCache(String sFrom);

    DownloadStatus getStatus(String sFrom);

    String getFilePath(String sFrom);

    /**
     * Reverse lookup from a local file path to the URI whose entry holds it.
     */
    String getSourceName(String sFilePath);

    String generateFilePath(String sFrom);
}
