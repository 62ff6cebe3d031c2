package fr.NortaLia.learn.france;

/**
 * Hears each status change of a cache entry.
 */
public interface CacheListener {
    void onStatusChange(String sFrom, DownloadStatus status);
}
