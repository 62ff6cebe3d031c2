package fr.NortaLia.learn.france;

import android.os.Binder;

/**
 * Hands the running AudioCacheService to the clients that bind to it.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
