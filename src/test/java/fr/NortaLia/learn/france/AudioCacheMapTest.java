/*
 * Checks AudioCacheMap on its own, without a service: the defaults it answers for unknown URIs,
 * the rule that a setter creates an entry, the statuses that count as downloaded, and a Parcel
 * round trip. Robolectric supplies a working android.os.Parcel for that last test.
 */
package fr.NortaLia.learn.france;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void unknownUrisAnswerEmptyAndASetterCreatesTheEntry() {
        AudioCacheMap map = new AudioCacheMap();
        assertEquals(DownloadStatus.NONE, map.getStatus("a.mp3"));
        assertEquals("", map.getFilePath("a.mp3"));
        // Lookups on an unknown URI answer defaults without adding an entry, as the isInCache
        // check that follows confirms.
        assertEquals("", map.getSourceName("/tmp/a"));
        assertFalse(map.isInCache("a.mp3"));
        map.setAutoplay("a.mp3", true);
        assertTrue(map.isInCache("a.mp3"));
        assertTrue(map.getItem("a.mp3").autoplay);
    }

    @Test
    public void onlyDownloadedAndReadyCountAsDownloaded() {
        AudioCacheMap map = new AudioCacheMap();
        for (DownloadStatus status : DownloadStatus.values()) {
            map.setStatus("a.mp3", status);
            // The message is the status name, so a failure names the value. The loop covers every
            // DownloadStatus constant.
            assertEquals(status.name(), (status == DownloadStatus.DOWNLOADED) || (status == DownloadStatus.READY),
                    map.isDownloaded("a.mp3"));
        }
    }

    @Test
    public void aParcelCarriesTheEntriesWithoutTheListener() {
        AudioCacheMap map = new AudioCacheMap();
        map.setTargetPath("a.mp3", "/tmp/a");
        map.setProgressWithStatus("a.mp3", 40, DownloadStatus.READY);
        map.setAutoplay("a.mp3", true);
        // The listener throws, so the setStatus on the copy at the end would fail if the listener
        // had travelled in the parcel.
        map.setListener((sFrom, status) -> {
            throw new AssertionError("the listener came along");
        });
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before the read.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        CacheItem item = copy.getItem("a.mp3");
        assertEquals("/tmp/a", item.filePath);
        assertEquals(DownloadStatus.READY, item.status);
        assertEquals(40, item.progress);
        assertTrue(item.autoplay);
        copy.setStatus("a.mp3", DownloadStatus.NONE);
    }
}
