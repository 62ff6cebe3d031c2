package fr.NortaLia.learn.france;

/**
 * Where a cache entry's file stands.
 */
public enum DownloadStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
