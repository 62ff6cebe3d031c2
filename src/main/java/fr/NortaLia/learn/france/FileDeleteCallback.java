package fr.NortaLia.learn.france;

/**
 * Applies the outcome of a FileDeleteTask to the service: a deleted file leaves its entry not
 * downloaded and is broadcast as DELETED; a file that could not be deleted is broadcast as ERROR.
 */
class FileDeleteCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    FileDeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onFileDeleted(boolean deleted) {
        if (deleted) {
            service.setAutoplay(uri, false);
            service.setStatus(uri, DownloadStatus.NONE);
            service.broadcastDeleted(uri, path);
        } else {
            service.broadcastErrorMessage(path, "Could not delete " + path);
        }
    }
}
