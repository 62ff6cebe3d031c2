package fr.NortaLia.learn.france;

/**
 * Broadcasts each status change of the service's cache and hands it on to the listener that a
 * client set on the service.
 */
class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String sFrom, DownloadStatus status) {
        service.broadcastStatusChange(sFrom, status);
        if (service.listener != null) {
            service.listener.onStatusChange(sFrom, status);
        }
    }
}
