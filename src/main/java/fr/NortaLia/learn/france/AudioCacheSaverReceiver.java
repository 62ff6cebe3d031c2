/*
 * Applies the outcome of a background cache save to the owning AudioCacheService. The saved,
 * cancelled and error branches each act only when the file name equals savingFileName. Each
 * reports the outcome, clears the saving state, then starts any load queued in pendingFileName.
 * This completes the save-then-load sequence that loadCache sets up when switching cache files, so
 * the queued load runs whether the save succeeded or not.
 */
package fr.NortaLia.learn.france;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("fr.NortaLia.learn.france.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String name = intent.getStringExtra("fr.NortaLia.learn.france.extra.FILENAME");
            if ((name != null) && (name.equals(service.savingFileName))) {
                service.broadcastSaved(name);
                service.saving = false;
                service.savingFileName = "";
                // The saving state is cleared before startLoad runs. pendingFileName is emptied
                // afterwards even if startLoad refused the name, for example because the cache is
                // null or that name is already loading, so a refused queued load is dropped, not
                // retried.
                if ((service.pendingFileName != null) && (service.pendingFileName.length() > 0)) {
                    service.startLoad(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("fr.NortaLia.learn.france.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String name = intent.getStringExtra("fr.NortaLia.learn.france.extra.FILENAME");
            if ((name != null) && (name.equals(service.savingFileName))) {
                service.broadcastCancelled(name);
                service.saving = false;
                service.savingFileName = "";
                if ((service.pendingFileName != null) && (service.pendingFileName.length() > 0)) {
                    service.startLoad(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("fr.NortaLia.learn.france.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String name = intent.getStringExtra("fr.NortaLia.learn.france.extra.FILENAME");
            if ((name != null) && (name.equals(service.savingFileName))) {
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if ((service.pendingFileName != null) && (service.pendingFileName.length() > 0)) {
                    service.startLoad(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
