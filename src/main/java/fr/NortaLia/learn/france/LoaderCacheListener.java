package fr.NortaLia.learn.france;

/**
 * The ServiceCacheListener of a cache that AudioCacheLoaderReceiver has just loaded.
 */
class LoaderCacheListener extends ServiceCacheListener {
    LoaderCacheListener(AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
