/*
 * Applies the results of a background cache load to the owning AudioCacheService. On a loaded
 * broadcast it swaps in the parcelled cache map, attaches a listener to it, clears a matching
 * pending name and reports the load. Cancelled and error broadcasts only report the outcome and
 * reset the loading state. Each branch acts only when the broadcast's file name equals the
 * service's loadingFileName.
 */
package fr.NortaLia.learn.france;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("fr.NortaLia.learn.france.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String name = intent.getStringExtra("fr.NortaLia.learn.france.extra.FILENAME");
            // The name check drops results for a load the service no longer tracks. Resetting
            // loadingFileName to "" afterwards lets startLoad accept the same name again.
            if ((name != null) && (name.equals(service.loadingFileName))) {
                service.cacheFileName = name;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("fr.NortaLia.learn.france.extra.AUDIO_CACHE");
                if (name.equals(service.pendingFileName)) {
                    service.pendingFileName = "";
                }
                service.cache.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(name);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("fr.NortaLia.learn.france.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String name = intent.getStringExtra("fr.NortaLia.learn.france.extra.FILENAME");
            if ((name != null) && (name.equals(service.loadingFileName))) {
                service.broadcastCancelled(name);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("fr.NortaLia.learn.france.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String name = intent.getStringExtra("fr.NortaLia.learn.france.extra.FILENAME");
            if ((name != null) && (name.equals(service.loadingFileName))) {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
