package fr.NortaLia.learn.france;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private cache file of the given name into a new AudioCacheMap, off the main
 * thread, and answers LOADED with the file name and the map, or ERROR with the file name. A file
 * that does not exist yet loads as an empty map.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("fr.NortaLia.learn.france.extra.FILENAME");
        Intent answer = new Intent("fr.NortaLia.learn.france.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap map = new AudioCacheMap();
            if (getFileStreamPath(name).exists()) {
                try (DataInputStream in = new DataInputStream(openFileInput(name))) {
                    map = AudioCacheMap.readFrom(in);
                }
            }
            answer.putExtra("fr.NortaLia.learn.france.extra.AUDIO_CACHE", map);
        } catch (IOException | IllegalArgumentException e) {
            answer.setAction("fr.NortaLia.learn.france.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(answer.putExtra("fr.NortaLia.learn.france.extra.FILENAME", name));
    }
}
