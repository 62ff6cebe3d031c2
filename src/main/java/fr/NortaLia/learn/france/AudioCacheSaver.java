package fr.NortaLia.learn.france;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap to the app's private file of the given name, off the main thread, and
 * answers SAVED or ERROR with the file name.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("fr.NortaLia.learn.france.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("fr.NortaLia.learn.france.extra.AUDIO_CACHE");
        String action = "fr.NortaLia.learn.france.AudioCacheSaver.broadcast.SAVED";
        try (DataOutputStream out = new DataOutputStream(openFileOutput(name, MODE_PRIVATE))) {
            map.writeTo(out);
        } catch (IOException | IllegalArgumentException e) {
            action = "fr.NortaLia.learn.france.AudioCacheSaver.broadcast.ERROR";
        }
        sendBroadcast(new Intent(action).putExtra("fr.NortaLia.learn.france.extra.FILENAME", name));
    }
}
