/*
 * Drives AudioCacheService through start intents and direct calls, with Robolectric in place of
 * the device. Robolectric records started services without running them, so runStartedServices
 * drains that record, builds one controller per class on its first start and delivers each intent
 * with a rising start ID. until repeats that and idles the main looper until a condition holds,
 * which is how broadcasts reach the receiver that fills heard. A loopback HttpServer serves the
 * downloads and counts its fetches, so a test can tell a cache hit from a new download.
 */
package fr.NortaLia.learn.france;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The service's jobs, each from an intent or a call as an app makes it. The test plays Android's
 * part: it starts each service that the code starts, one instance per class, and delivers the
 * broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "fr.NortaLia.learn.france.extra.";
    private static final String BROADCAST = "fr.NortaLia.learn.france.AudioCache.broadcast.";
    /**
     * The saver's own broadcast, awaited after the service is destroyed.
     */
    private static final String SAVER_SAVED = "fr.NortaLia.learn.france.AudioCacheSaver.broadcast.SAVED";

    /**
     * Keyed by class name, so a second start of the same class reaches the instance already
     * created, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Every matching broadcast in arrival order. await removes the one it returns.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Incremented for each delivered start, as the system gives each start a new ID.
     */
    private int startId;
    private Application app;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SAVER_SAVED);
        for (String name : new String[] {"SAVED", "LOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "STATUS_CHANGE", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // A filter must list every category an intent carries, so this lets broadcasts that carry
        // CATEGORY_DEFAULT match. Broadcasts without categories match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Port 0 takes any free port; url reads the one given back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // The START intent is queued here, and runStartedServices creates the service and runs its
        // onStartCommand.
        app.startService(intent("START"));
        runStartedServices();
        service = (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Audio whose body is its own path; .html pages; /slow/ audio that comes in small pieces for
    // up to 30 seconds; /missing/ answers 404.
    private void serve(HttpExchange exchange) throws IOException {
        fetches.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.getBytes(StandardCharsets.UTF_8);
        boolean slow = path.startsWith("/slow/");
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        // A length of 0 makes HttpServer send a chunked body of open length, which the slow path
        // needs. The 404 answer still carries the path as its body.
        exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, slow ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // A slow path such as "/slow/one.mp3" is 13 bytes, so its full body is 1500 × 13 =
            // 19500 bytes sent 20 ms apart.
            for (int piece = 0; piece < (slow ? 1500 : 1); piece++) {
                out.write(body);
                out.flush();
                if (slow) {
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException clientGone) {
            // the download was cancelled
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action) {
        return new Intent(app, AudioCacheService.class).setAction("fr.NortaLia.learn.france.AudioCache.action." + action);
    }

    private Intent download(String uri) {
        return intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    private void runStartedServices() {
        // Each call removes the next intent, so starts that a service makes during this pass are
        // delivered in the same loop.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            ServiceController<? extends Service> controller = running.get(next.getComponent().getClassName());
            if (controller == null) {
                try {
                    // create() runs only on the first start of a class.
                    controller = Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(next.getComponent().getClassName(), controller);
            }
            controller.withIntent(next).startCommand(0, ++startId);
        }
    }

    private void until(String what, BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 seconds and polls every 10 ms.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Pending starts run first, so work they post is handled by the looper idle that
            // follows.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The first broadcast of that action not awaited before.
    private Intent await(String action) throws InterruptedException {
        until(action, () -> heard.stream().anyMatch(intent -> action.equals(intent.getAction())));
        // Because await removes what it returns, a second await of the same action finds the next
        // broadcast, as the two DOWNLOADED in the download test need.
        Intent intent = heard.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
        heard.remove(intent);
        return intent;
    }

    private void send(Intent intent, String answer) throws InterruptedException {
        app.startService(intent);
        await(answer);
    }

    @Test
    public void startRegistersTheReceiversAndBindingGivesTheService() {
        List<Class<?>> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receivers.add(wrapper.getBroadcastReceiver().getClass());
        }
        assertTrue(receivers.contains(FileDownloaderReceiver.class));
        assertTrue(receivers.contains(AudioCacheSaverReceiver.class));
        assertTrue(receivers.contains(AudioCacheLoaderReceiver.class));
        Intent bind = new Intent(app, AudioCacheService.class);
        assertSame(service, ((ServiceBinder) service.onBind(bind)).getService());
        // onUnbind answers true.
        assertTrue(service.onUnbind(bind));
    }

    @Test
    public void statusChangesAreBroadcastAndReachTheClientListener() throws InterruptedException {
        AudioCacheService bound = ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        List<String> changes = new ArrayList<>();
        // The listener is called synchronously: changes is checked before the broadcast is
        // awaited.
        bound.setListener((sFrom, status) -> changes.add(sFrom + " " + status));
        bound.setTargetPath("a.mp3", "/tmp/a");
        bound.setProgressWithStatus("a.mp3", 40, DownloadStatus.QUEUED);
        assertEquals("/tmp/a", bound.getFilePath("a.mp3"));
        assertEquals(40, bound.getItem("a.mp3").progress);
        // Only the status step notifies, so the path and progress setters add nothing here.
        assertEquals(List.of("a.mp3 QUEUED"), changes);
        Intent change = await(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("a.mp3", change.getStringExtra(EXTRA + "FILE"));
    }

    private DownloadStatus savedStatus(String fileName, String uri) throws IOException {
        try (DataInputStream in = new DataInputStream(app.openFileInput(fileName))) {
            return AudioCacheMap.readFrom(in).getStatus(uri);
        }
    }

    @Test
    public void saveCacheWritesTheNamedOrDefaultFileAndAnUnwritableNameGivesError() throws Exception {
        service.setStatus("a.mp3", DownloadStatus.DOWNLOADED);
        app.startService(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "mine.dat"));
        assertEquals("mine.dat", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The file is read back through AudioCacheMap.readFrom, the same format the saver writes.
        assertEquals(DownloadStatus.DOWNLOADED, savedStatus("mine.dat", "a.mp3"));
        app.startService(intent("SAVE_CACHE"));
        // The name used when SAVE_CACHE carries no FILENAME.
        String defaultName = "fr.NortaLia.learn.france_cache.dat";
        assertEquals(defaultName, await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(DownloadStatus.DOWNLOADED, savedStatus(defaultName, "a.mp3"));
        // openFileOutput throws IllegalArgumentException for a name holding a path separator, and
        // the saver turns it into ERROR.
        send(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "no/folder.dat"), BROADCAST + "ERROR");
    }

    @Test
    public void loadCacheReadsTheEntriesBackAndAnUnreadableFileGivesError() throws Exception {
        service.setTargetPath("a.mp3", "/tmp/a");
        service.setStatus("a.mp3", DownloadStatus.DOWNLOADED);
        send(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.dat"), BROADCAST + "SAVED");
        // Changed after the save, so only a real reload brings DOWNLOADED back.
        service.setStatus("a.mp3", DownloadStatus.ERROR);
        send(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "a.dat"), BROADCAST + "LOADED");
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus("a.mp3"));
        assertEquals("/tmp/a", service.getFilePath("a.mp3"));
        // Its first four bytes read as a huge entry count, and the first readUTF then asks for
        // more bytes than remain, so readFrom throws IOException and the load answers ERROR.
        Files.write(app.getFileStreamPath("bad.dat").toPath(), "not a cache file".getBytes(StandardCharsets.UTF_8));
        send(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "bad.dat"), BROADCAST + "ERROR");
    }

    @Test
    public void loadCacheSavesTheCurrentFileThenLoadsTheOther() throws InterruptedException {
        // No file of that name exists yet, so it loads as an empty map.
        service.loadCache("a.dat");
        await(BROADCAST + "LOADED");
        service.setStatus("a.mp3", DownloadStatus.DOWNLOADED);
        service.loadCache("b.dat");
        // Switching files saves the current one first, so SAVED for a.dat arrives before LOADED
        // for b.dat.
        assertEquals("a.dat", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("b.dat", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // b.dat does not exist, so the cache is empty after the switch.
        assertFalse(service.isInCache("a.mp3"));
        service.loadCache("a.dat");
        await(BROADCAST + "LOADED");
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus("a.mp3"));
    }

    @Test
    public void destroySavesTheLoadedFile() throws Exception {
        service.loadCache("a.dat");
        await(BROADCAST + "LOADED");
        service.setStatus("a.mp3", DownloadStatus.DOWNLOADED);
        // Destroying through the controller runs onDestroy.
        running.get(AudioCacheService.class.getName()).destroy();
        await(SAVER_SAVED);
        assertEquals(DownloadStatus.DOWNLOADED, savedStatus("a.dat", "a.mp3"));
    }

    @Test
    public void downloadWritesEachFileAndBroadcastsItsProgress() throws Exception {
        String first = url("/one.mp3");
        String second = url("/two.mp3");
        app.startService(download(first).putExtra(EXTRA + "AUTOPLAY", true));
        // Both downloads are queued before either runs. FileDownloader handles them in order, so
        // the first DOWNLOADING and the first DOWNLOADED are for the first URI.
        app.startService(download(second));
        assertEquals(first, await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = await(BROADCAST + "DOWNLOADED");
        assertEquals(first, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // A default of true proves the second broadcast carries AUTOPLAY false.
        assertFalse(await(BROADCAST + "DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", true));
        assertNotEquals(service.getFilePath(first), service.getFilePath(second));
        for (String uri : new String[] {first, second}) {
            assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(uri));
            String path = service.getFilePath(uri);
            // The server's body is the request path, e.g. "/one.mp3", which is the part of the URI
            // from its last slash.
            assertEquals(uri.substring(uri.lastIndexOf('/')), new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            assertEquals(uri, service.getSourceName(path));
        }
    }

    @Test
    public void aFileInPlaceIsAlreadyInCacheUnlessOverwritten() throws InterruptedException {
        String uri = url("/one.mp3");
        send(download(uri), BROADCAST + "DOWNLOADED");
        // Without OVERWRITE, the file already in place answers ALREADY_IN_CACHE and READY, and the
        // fetch count stays at 1.
        send(download(uri), BROADCAST + "ALREADY_IN_CACHE");
        assertEquals(DownloadStatus.READY, service.getStatus(uri));
        assertEquals(1, fetches.get());
        // OVERWRITE fetches again even though the file is in place.
        send(download(uri).putExtra(EXTRA + "OVERWRITE", true), BROADCAST + "DOWNLOADED");
        assertEquals(2, fetches.get());
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(uri));
    }

    @Test
    public void refusedAndFailedDownloadsLeaveNoFile() throws InterruptedException {
        // The .html answer is refused by its type, and the /missing/ one fails with 404. Both end
        // in ERROR with no file at the entry's path.
        for (String uri : new String[] {url("/page.html"), url("/missing/one.mp3")}) {
            send(download(uri), BROADCAST + "ERROR");
            assertEquals(DownloadStatus.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // An empty URI is refused.
        assertFalse(service.requestDownload("", false, false));
        // With no active network, NetworkUtils.isConnected answers false, so the request is
        // refused before an entry is made.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(url("/one.mp3"), false, false));
        assertFalse(service.isInCache(url("/one.mp3")));
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        String uri = url("/slow/one.mp3");
        // The slow path keeps the copy running long enough for the cancel to reach it.
        send(download(uri), BROADCAST + "DOWNLOADING");
        service.cancelDownload(uri);
        // CANCELLED is not in the receiver's filter, so the status is polled instead.
        until("CANCELLED", () -> service.getStatus(uri) == DownloadStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesADownloadedFileOrSaysWhyNot() throws Exception {
        String uri = url("/one.mp3");
        send(download(uri), BROADCAST + "DOWNLOADED");
        String path = service.getFilePath(uri);
        app.startService(intent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(path, await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
        // An unknown URI has nothing to delete, and the call does not create an entry.
        assertFalse(service.deleteCached(url("/never.mp3")));
        assertFalse(service.isInCache(url("/never.mp3")));
        // a folder that holds a file can't be deleted
        File folder = new File(app.getFilesDir(), "full");
        assertTrue(new File(folder, "inside").mkdirs());
        service.setTargetPath("b.mp3", folder.getPath());
        service.setStatus("b.mp3", DownloadStatus.DOWNLOADED);
        app.startService(intent("DELETE").putExtra(EXTRA + "FROM_URI", "b.mp3"));
        // The delete fails, and the ERROR names the folder's path in its FILE extra.
        assertEquals(folder.getPath(), await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        // Only a successful delete resets the entry, so it still counts as downloaded.
        assertTrue(service.isDownloaded("b.mp3"));
    }
}
