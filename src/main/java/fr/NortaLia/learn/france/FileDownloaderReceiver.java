/*
 * Mirrors FileDownloader progress into the owning service's cache and rebroadcasts it under the
 * service's own actions. Each branch acts only for a non-empty source URI the cache already holds,
 * and sets that item's status to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. The cancelled branch
 * updates the status without sending any broadcast. It reads service.cache directly, so it relies
 * on onDestroy unregistering it before the cache is set to null.
 */
package fr.NortaLia.learn.france;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This check is a separate if rather than part of the else-if chain below; an intent
        // carries one action, so at most one branch runs either way.
        if ("fr.NortaLia.learn.france.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String sFrom = intent.getStringExtra("fr.NortaLia.learn.france.extra.FROM_URI");
            if ((sFrom != null) && (sFrom.length() > 0) && service.cache.isInCache(sFrom)) {
                String sTo = intent.getStringExtra("fr.NortaLia.learn.france.extra.TO_PATH");
                service.cache.setStatus(sFrom, DownloadStatus.DOWNLOADING);
                service.broadcastDownloading(sFrom, sTo);
            }
        }
        if ("fr.NortaLia.learn.france.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String sFrom = intent.getStringExtra("fr.NortaLia.learn.france.extra.FROM_URI");
            if ((sFrom != null) && (sFrom.length() > 0) && service.cache.isInCache(sFrom)) {
                String sTo = intent.getStringExtra("fr.NortaLia.learn.france.extra.TO_PATH");
                // A finished download always marks the item for autoplay in the cache. The
                // broadcast carries the downloader's own AUTOPLAY flag, false when absent.
                service.cache.setAutoplay(sFrom, true);
                service.cache.setStatus(sFrom, DownloadStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("fr.NortaLia.learn.france.extra.AUTOPLAY", false);
                service.broadcastDownloaded(sFrom, sTo, autoplay);
            }
        } else if ("fr.NortaLia.learn.france.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String sFrom = intent.getStringExtra("fr.NortaLia.learn.france.extra.FROM_URI");
            if ((sFrom != null) && (sFrom.length() > 0) && service.cache.isInCache(sFrom)) {
                service.cache.setStatus(sFrom, DownloadStatus.CANCELLED);
            }
        } else if ("fr.NortaLia.learn.france.FileDownloader.broadcast.ERROR".equals(action)) {
            String sFrom = intent.getStringExtra("fr.NortaLia.learn.france.extra.FROM_URI");
            if ((sFrom != null) && (sFrom.length() > 0) && service.cache.isInCache(sFrom)) {
                service.cache.setStatus(sFrom, DownloadStatus.ERROR);
                String sError = intent.getStringExtra("fr.NortaLia.learn.france.extra.ERROR_MESSAGE");
                // A non-empty message goes out through broadcastFileError, which puts it in the
                // FILE extra. Without a message, broadcastError sends an empty FILE.
                if ((sError != null) && (sError.length() > 0)) {
                    service.broadcastFileError(sError);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
