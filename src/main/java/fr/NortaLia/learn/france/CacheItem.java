package fr.NortaLia.learn.france;

/**
 * One cache entry: the local file of an audio URI and where its download stands.
 */
public class CacheItem {
    public String filePath = "";
    public DownloadStatus status = DownloadStatus.NONE;
    public int progress;
    public boolean autoplay;

    // An entry for a URI that the cache does not hold.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
