/*
 * Exercises AudioCacheService under Robolectric against a real HTTP server on the loopback
 * address. Each test gets a fresh server, a Host that records the cache's broadcasts and a created
 * service, drives the service through commands and direct calls, and waits on broadcasts or item
 * states. Some tests take the services the cache starts from the shadow application's queue and
 * run them with host.start to fix the order of steps. Slow paths pause halfway until slowRelease
 * counts down, which holds a download in DOWNLOADING while the test acts.
 */
package com.talrivel.rhoma_irama_mp3;

import static com.talrivel.rhoma_irama_mp3.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String FROM_URI = "com.talrivel.rhoma_irama_mp3.extra.FROM_URI";
    static final String TO_PATH = "com.talrivel.rhoma_irama_mp3.extra.TO_PATH";

    /**
     * Filled by serve so byte i holds i cast to a byte, for example 44 at index 300; downloads are
     * compared against it.
     */
    final byte[] track = new byte[200_000];
    /**
     * Counts every request; tests use it to show that a cached or cancelled url is not fetched
     * again.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * One count releases every slow response; tearDown counts it down so no handler is left
     * waiting.
     */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    HttpServer server;
    Host host;
    AudioCacheService service;

    /** Serves audio, a page, a 404 and a slow track that waits for slowRelease halfway. */
    static HttpServer serve(byte[] track, AtomicInteger requests, CountDownLatch slowRelease) throws IOException {
        for (int i = 0; i < track.length; i++) track[i] = (byte) i;
        // Port 0 takes a free port; url reads back the one chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool lets a paused slow response run beside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", (HttpExchange exchange) -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Only paths ending in .html are served as a text/html page, the type the refusal case
            // expects in its error.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A 404 with length -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The declared length, 200000, becomes the total the progress notification is
                // expected to show.
                exchange.sendResponseHeaders(200, track.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(track, 0, 100_000);
                    out.flush();
                    // A wait that times out after 10 seconds still lets the second half be
                    // written.
                    if (path.startsWith("/slow")) slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(track, 100_000, track.length - 100_000);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws IOException {
        server = serve(track, requests, slowRelease);
        // Host records these seven actions; any other needs host.listen.
        host = new Host(ACTION_STATUS_CHANGE, ACTION_DOWNLOADED, ACTION_ALREADY_IN_CACHE, ACTION_ERROR,
                ACTION_DELETED, ACTION_SAVED, ACTION_LOADED);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Released before stopping so slow handlers end at once instead of waiting.
        slowRelease.countDown();
        server.stop(0);
    }

    String url(String path) {
        return url(server, path);
    }

    void command(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * The statuses of one url, in the order they were broadcast.
     */
    List<String> statesOf(String url) {
        List<String> states = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (ACTION_STATUS_CHANGE.equals(intent.getAction()) && url.equals(intent.getStringExtra(EXTRA_FILE))) {
                states.add(intent.getStringExtra(EXTRA_STATUS));
            }
        }
        return states;
    }

    File undeletable() throws IOException {
        // File.delete fails on a directory that still has a child, so the service can never delete
        // this path.
        File dir = Files.createTempDirectory("undeletable").toFile();
        assertTrue(new File(dir, "child").createNewFile());
        return dir;
    }

    @Test
    public void downloadPutsTrackInCacheOnceAndStartsAutoplay() throws Exception {
        // The slow path keeps the download open until the progress notification has been checked.
        String url = url("/slow.mp3");
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 0,
                new Intent(host.app, Audioplayer_1586707519_165a44d71c.class), PendingIntent.FLAG_IMMUTABLE);
        command(new Intent(ACTION_DOWNLOAD).putExtra(FROM_URI, url)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
        // The command only queues the download, so right after it the state is QUEUED.
        assertEquals(CacheItem.State.QUEUED, service.getItem(url).state);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification's progress maximum equals the 200000-byte total, showing
        // the content length reached the service.
        host.waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras
                        .getInt(Notification.EXTRA_PROGRESS_MAX) == track.length);
        slowRelease.countDown();

        String path = host.waitForBroadcast(ACTION_DOWNLOADED).getStringExtra(TO_PATH);
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        // Exactly these three states, once each and in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statesOf(url));
        assertTrue(service.isInCache(url));
        assertEquals(path, service.getFilePath(url));
        assertEquals(new File(service.getCacheDirectory(), service.getFileName(url)).getPath(), path);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(host.app).getNextStartedActivity());

        // A second request for a cached url is answered from the cache, with no service start and
        // still one request to the server.
        assertTrue(service.downloadFile(url));
        assertEquals(path, host.waitForBroadcast(ACTION_ALREADY_IN_CACHE).getStringExtra(TO_PATH));
        assertEquals(CacheItem.State.READY, service.getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(1, requests.get());
    }

    @Test
    public void withoutNetworkNoDownloadStarts() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the service count as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String url = url("/track.mp3");
        assertFalse(service.startDownload(url, false, false, null));
        assertFalse(service.isDownloaded(url));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedAndFailedDownloadsEndInError() {
        // Each case pairs a url with text its error must contain: a page refused for its MIME
        // type, a 404, and a loopback port where nothing listens.
        String[][] cases = {{url("/page.html"), "text/html"}, {url("/missing.mp3"), "404"},
                {"http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":1/closed.mp3", "refused"}};
        for (String[] failure : cases) {
            // Cleared so an earlier case's ERROR is not taken for this one.
            host.broadcasts.clear();
            assertTrue(service.downloadFile(failure[0]));
            String message = host.waitForBroadcast(ACTION_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.contains(failure[1]));
            assertEquals(CacheItem.State.ERROR, service.getItem(failure[0]).state);
            // A failed download leaves no file at the target path.
            assertFalse(new File(service.getFilePath(failure[0])).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningAndDropsQueuedDownloads() {
        String running = url("/slow-cancelled.mp3");
        String queued = url("/queued.mp3");
        assertTrue(service.downloadFile(running));
        host.waitFor(() -> service.getItem(running).state == CacheItem.State.DOWNLOADING);
        assertTrue(service.downloadFile(queued));
        // Runs by hand the next service the cache started, while the slow download is still
        // paused.
        host.start(shadowOf(host.app).getNextStartedService());
        service.cancelDownload(queued);
        service.cancelDownload(running);
        // Two more started services are run after both cancels; the release then lets the paused
        // download read again.
        host.start(shadowOf(host.app).getNextStartedService());
        host.start(shadowOf(host.app).getNextStartedService());
        slowRelease.countDown();

        host.waitFor(() -> service.getItem(running).state == CacheItem.State.CANCELLED
                && service.getItem(queued).state == CacheItem.State.CANCELLED);
        // Only the running download ever reached the server.
        assertEquals(1, requests.get());
        assertFalse(service.isInCache(running));
        assertFalse(new File(service.getFilePath(running)).exists());
        // Neither the finished file nor its .part remains.
        assertFalse(new File(service.getFilePath(running) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFileOrReportsIt() throws IOException {
        String url = url("/track.mp3");
        service.downloadFile(url);
        String path = host.waitForBroadcast(ACTION_DOWNLOADED).getStringExtra(TO_PATH);
        // deleting a cached file needs no network
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The network was switched off just before, so the delete works offline.
        command(new Intent(ACTION_DELETE).putExtra(FROM_URI, url));
        assertEquals(path, host.waitForBroadcast(ACTION_DELETED).getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
        // A deleted item stays known in state READY but is no longer in the cache.
        assertEquals(CacheItem.State.READY, service.getItem(url).state);

        String stuck = url("/stuck.mp3");
        File dir = undeletable();
        // The item is marked cached and pointed at the undeletable directory, so the delete fails
        // with an exact message and the item stays in the cache.
        service.setFlag(stuck, true);
        service.getItem(stuck).path = dir.getPath();
        command(new Intent(ACTION_DELETE).putExtra(FROM_URI, stuck));
        assertEquals("Unable to delete " + dir.getPath(),
                host.waitForBroadcast(ACTION_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(service.isInCache(stuck));
    }

    @Test
    public void saveRunsOnlyOnChangesAndHoldsBackLoad() throws InterruptedException {
        String url = url("/saved.mp3");
        // A downloaded, flagged item is a change for an only-if-changed save to write.
        service.setProgressWithState(url, 100, CacheItem.State.DOWNLOADED);
        service.setFlag(url, true);
        command(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "save-test").putExtra(EXTRA_ONLY_IF_CHANGED, true));
        command(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "save-test"));
        // Only the saver is queued; the load waits behind it.
        Intent saver = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(host.app).peekNextStartedService());
        Thread.sleep(5);
        // A change made after the save was queued but before it runs.
        service.setState(url("/changed-while-saving.mp3"), CacheItem.State.QUEUED);
        host.start(saver);
        assertEquals("save-test", host.waitForBroadcast(ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
        // The held-back loader starts once the save has broadcast SAVED.
        assertEquals(AudioCacheLoader.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());

        // the change made while that save ran is still to be saved
        command(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "save-test").putExtra(EXTRA_ONLY_IF_CHANGED, true));
        // The change made during the first save still counts, so this save runs.
        host.start(shadowOf(host.app).getNextStartedService());
        host.broadcasts.clear();
        host.waitForBroadcast(ACTION_SAVED);
        command(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "save-test").putExtra(EXTRA_ONLY_IF_CHANGED, true));
        // Nothing changed since, so an only-if-changed save starts nothing.
        assertNull(shadowOf(host.app).peekNextStartedService());
        // Without the flag a save starts even with no change.
        command(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "save-test"));
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.broadcasts.clear();
        host.waitForBroadcast(ACTION_SAVED);

        // another service, as after a restart, finds the saved items in the file
        AudioCacheService.putCacheMap("save-test", null);
        // The shared map for the file was cleared just before, so this service has to read the
        // items from the file.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.switchTo("save-test");
        assertEquals("save-test", host.waitForBroadcast(ACTION_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(restarted.isInCache(url));
        assertEquals(CacheItem.State.DOWNLOADED, restarted.getItem(url).state);

        host.broadcasts.clear();
        restarted.switchTo("never-saved");
        // A file that was never saved answers with ERROR.
        host.waitForBroadcast(ACTION_ERROR);
    }

    @Test
    public void loadAndMergeKeepsBothAndDeletesTheMergedFile() {
        String saved = url("/merged.mp3");
        service.switchTo("merge-from");
        service.setFlag(saved, true);
        service.setState(saved, CacheItem.State.DOWNLOADED);
        // Switching away from merge-from writes it to a file; the wait lasts until that file
        // exists and no started service is pending.
        service.switchTo("merge-into");
        host.waitFor(() -> host.app.getFileStreamPath("merge-from").exists()
                && shadowOf(host.app).peekNextStartedService() == null);
        String current = url("/current.mp3");
        service.setFlag(current, true);

        service.loadAndMerge("merge-from");
        // The merge adds the saved item, keeps the current one and deletes the merged file.
        host.waitFor(() -> service.isInCache(saved) && !host.app.getFileStreamPath("merge-from").exists());
        assertTrue(service.isInCache(current));
        service.loadAndMerge("merge-from");
        // Merging the deleted file again starts no service.
        assertNull(shadowOf(host.app).peekNextStartedService());
        // FILE_NOT_FOUND is not among the actions Host records, so it is added.
        host.listen("com.talrivel.rhoma_irama_mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        service.loadAndMerge("merge-missing");
        host.waitForBroadcast("com.talrivel.rhoma_irama_mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        service.loadAndMerge("merge-missing");
        // After a not-found answer the same name starts nothing either.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String url = url("/slow-other.mp3");
        service.switchTo("other-cache");
        assertTrue(service.downloadFile(url));
        host.waitFor(() -> service.getItem(url).state == CacheItem.State.DOWNLOADING);
        // The download began while other-cache was current; switching while it is paused tests
        // where its result goes.
        service.switchTo("newer-cache");
        slowRelease.countDown();

        String path = host.waitForBroadcast(ACTION_DOWNLOADED).getStringExtra(TO_PATH);
        assertFalse(service.isInCache(url));
        // The result lands in other-cache's map and its saved file, not in the current cache.
        assertTrue(AudioCacheService.getCacheMap("other-cache").isCached(url));
        assertEquals(path, AudioCacheMap.load(host.app, "other-cache").getPath(url));
        // The foreground stop comes after the broadcast, so it is waited for.
        host.waitFor(() -> shadowOf(service).isForegroundStopped());
    }

    @Test
    public void leastRecentlyUsedEntriesAreEvictedWithTheirFiles() throws IOException {
        File file = File.createTempFile("evicted", ".mp3");
        File dir = undeletable();
        service.setFlag("first", true);
        service.getItem("first").path = file.getPath();
        service.setFlag("second", true);
        service.getItem("second").path = dir.getPath();
        // Adding as many new entries as the default size pushes first and second out: first's file
        // is deleted, second's delete fails with ERROR, and neither counts as downloaded while
        // url0 still does.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) service.setState("url" + i, CacheItem.State.QUEUED);

        assertEquals("first", host.waitForBroadcast(ACTION_DELETED).getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertEquals("Unable to delete " + dir.getPath(), host.waitForBroadcast(ACTION_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertFalse(service.isDownloaded("first") || service.isDownloaded("second"));
        assertTrue(service.isDownloaded("url0"));
    }
}
