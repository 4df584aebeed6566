package com.talrivel.rhoma_irama_mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every broadcast carries back the
 * request's extras. Action CANCEL stops the running download of that url or drops a queued one.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.talrivel.rhoma_irama_mp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.talrivel.rhoma_irama_mp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.talrivel.rhoma_irama_mp3.extra.";
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    /** Urls whose cancel has arrived and not yet been answered. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Sends reply to the app's local receivers with all extras of the request added.
     */
    static void reply(Context context, Intent reply, Intent request) {
        reply.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the download that the worker is busy with.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        // A cancel that no download of this url took answers for itself.
        if (ACTION_CANCEL.equals(intent.getAction()) || cancelled.contains(url)) {
            if (cancelled.remove(url)) reply(this, new Intent(BROADCAST + "CANCELLED"), intent);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(file.getPath() + ".part");
        try {
            if (download(url, part, intent)) {
                if (!part.renameTo(file)) throw new IOException("Unable to write " + file);
                // a cancel that came too late to stop the download has nothing left to stop
                cancelled.remove(url);
                reply(this, new Intent(BROADCAST + "DOWNLOADED"), intent);
            } else {
                part.delete();
                reply(this, new Intent(BROADCAST + "CANCELLED"), intent);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            reply(this, new Intent(BROADCAST + "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message), intent);
        }
    }

    /**
     * Writes the url's content to file; false when a cancel stopped it.
     */
    private boolean download(String url, File file, Intent request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type " + type + ": " + url);
            }
            long total = connection.getContentLength();
            reply(this, new Intent(BROADCAST + "DOWNLOADING"), request);
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (cancelled.remove(url)) return false;
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= PROGRESS_STEP_BYTES || done == total) {
                        reported = done;
                        reply(this, new Intent(BROADCAST + "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), request);
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
