/*
 * IntentService runs onHandleIntent for each start intent on one worker thread, in the order
 * received, while onStartCommand sees every intent first on the main thread. The two volatile
 * fields are the only state shared by those threads: the worker publishes the URI it is copying,
 * and a matching CANCEL on the main thread raises the flag that the copy loop polls. After the
 * copy, the caught error and that flag together pick the single closing broadcast. A cancel or an
 * I/O error also deletes TO_PATH.
 */
package fr.NortaLia.learn.france;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one download after another off the main thread, and answers
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. An existing TO_PATH is replaced. A CANCEL for the
 * running download stops it and removes the partial file.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {
    /**
     * Holds FROM_URI only while its download runs and is null otherwise, so a CANCEL for a URI
     * still waiting in the queue matches nothing and has no effect.
     */
    private volatile String runningUri;
    /**
     * Written on the main thread and read by the worker before each chunk.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    // A CANCEL is applied here on the main thread, not after the running download. It is still
    // queued behind it, so that the service stops only when all its work is done.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("fr.NortaLia.learn.france.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("fr.NortaLia.learn.france.extra.FROM_URI");
            // When no download is running, runningUri is null and equals answers false, so the
            // CANCEL is ignored.
            if ((uri != null) && uri.equals(runningUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Its effect was already applied in onStartCommand.
        if ("fr.NortaLia.learn.france.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String sFrom = intent.getStringExtra("fr.NortaLia.learn.france.extra.FROM_URI");
        String sTo = intent.getStringExtra("fr.NortaLia.learn.france.extra.TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("fr.NortaLia.learn.france.extra.UNACCEPTABLE_MIME_TYPES");
        // The flag is reset before the URI is published. In the other order, a CANCEL landing
        // between the two writes would raise the flag and then see it cleared.
        cancelled = false;
        runningUri = sFrom;
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(sFrom).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("fr.NortaLia.learn.france.extra.ACCEPT_HEADER"));
            String type = connection.getContentType();
            // Keeps only the lower-cased media type, e.g. "text/html; charset=utf-8" becomes
            // "text/html". A missing header gives "", which is refused only if the list holds "".
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                broadcastError(sFrom, "Unacceptable MIME type " + mimeType);
                // The finally block still clears runningUri and disconnects. No DOWNLOADING is
                // sent and the output file is never opened.
                return;
            }
            // Sent before the body is opened, so an HTTP error status raised by getInputStream
            // still follows a DOWNLOADING with an ERROR.
            sendBroadcast(new Intent("fr.NortaLia.learn.france.FileDownloader.broadcast.DOWNLOADING")
                    .putExtra("fr.NortaLia.learn.france.extra.FROM_URI", sFrom)
                    .putExtra("fr.NortaLia.learn.france.extra.TO_PATH", sTo));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(sTo)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before every read, so at most one more 8192-byte chunk is
                // written after a cancel. The loop then ends normally, and the code below tells
                // cancel from completion.
                while (!cancelled && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            // Cleared here, so a CANCEL arriving after this download matches nothing.
            runningUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
        if ((error == null) && !cancelled) {
            sendBroadcast(new Intent("fr.NortaLia.learn.france.FileDownloader.broadcast.DOWNLOADED")
                    .putExtra("fr.NortaLia.learn.france.extra.FROM_URI", sFrom)
                    .putExtra("fr.NortaLia.learn.france.extra.TO_PATH", sTo)
                    .putExtra("fr.NortaLia.learn.france.extra.AUTOPLAY",
                            intent.getBooleanExtra("fr.NortaLia.learn.france.extra.AUTOPLAY", false)));
        } else {
            // Runs for both a cancel and an error, whether or not the output was opened. Its
            // result is ignored.
            new File(sTo).delete();
            if (cancelled) {
                sendBroadcast(new Intent("fr.NortaLia.learn.france.FileDownloader.broadcast.CANCELLED")
                        .putExtra("fr.NortaLia.learn.france.extra.FROM_URI", sFrom));
            } else {
                broadcastError(sFrom, error);
            }
        }
    }

    /**
     * Serves both the MIME refusal and I/O failures, which differ only in the message text.
     */
    private void broadcastError(String sFrom, String message) {
        sendBroadcast(new Intent("fr.NortaLia.learn.france.FileDownloader.broadcast.ERROR")
                .putExtra("fr.NortaLia.learn.france.extra.FROM_URI", sFrom)
                .putExtra("fr.NortaLia.learn.france.extra.ERROR_MESSAGE", message));
    }
}
