package fr.NortaLia.learn.france;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache itself: entries keyed by source URI. A setter creates the entry that it names
 * when it is missing; a getter answers an empty entry, NONE or "" for an unknown URI. It travels
 * in intents as a Parcelable, without its listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    // A shared empty map. AudioCacheService.onCreate replaces it with a map of its own.
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    // The app's own folder for audio files. requestDownload creates it.
    @Override
    public String getCacheDirectory() {
        return new File(LearnFranceApplication.getContext().getFilesDir(), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public void setProgress(String sFrom, int progress) {
        entry(sFrom).progress = progress;
    }

    @Override
    public void setProgressWithStatus(String sFrom, int progress, DownloadStatus status) {
        setProgress(sFrom, progress);
        setStatus(sFrom, status);
    }

    @Override
    public void setStatus(String sFrom, DownloadStatus status) {
        entry(sFrom).status = status;
        if (listener != null) {
            listener.onStatusChange(sFrom, status);
        }
    }

    @Override
    public void setTargetPath(String sFrom, String sTo) {
        entry(sFrom).filePath = sTo;
    }

    @Override
    public void setAutoplay(String sFrom, boolean toggled) {
        entry(sFrom).autoplay = toggled;
    }

    // READY is a downloaded file that requestDownload found in place.
    @Override
    public boolean isDownloaded(String sFrom) {
        DownloadStatus status = getStatus(sFrom);
        return (status == DownloadStatus.DOWNLOADED) || (status == DownloadStatus.READY);
    }

    @Override
    public boolean isInCache(String sFrom) {
        return items.containsKey(sFrom);
    }

    @Override
    public DownloadStatus getStatus(String sFrom) {
        return getItem(sFrom).status;
    }

    @Override
    public String getFilePath(String sFrom) {
        return getItem(sFrom).filePath;
    }

    @Override
    public String getSourceName(String sFilePath) {
        for (Map.Entry<String, CacheItem> item : items.entrySet()) {
            if (item.getValue().filePath.equals(sFilePath)) {
                return item.getKey();
            }
        }
        return "";
    }

    // The file is named by the SHA-256 of the URI, so distinct URIs get distinct files.
    @Override
    public String generateFilePath(String sFrom) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sFrom.getBytes(StandardCharsets.UTF_8));
            return new File(getCacheDirectory(), String.format("%064x", new BigInteger(1, digest))).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // The format of cache files, which parcels carry too: the entry count, then each entry's URI,
    // path, status name, progress and autoplay.
    void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> item : items.entrySet()) {
            out.writeUTF(item.getKey());
            out.writeUTF(item.getValue().filePath);
            out.writeUTF(item.getValue().status.name());
            out.writeInt(item.getValue().progress);
            out.writeBoolean(item.getValue().autoplay);
        }
        out.flush();
    }

    // Throws IOException, or IllegalArgumentException for an unknown status, on a file of another
    // format.
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            item.filePath = in.readUTF();
            item.status = DownloadStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.autoplay = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
