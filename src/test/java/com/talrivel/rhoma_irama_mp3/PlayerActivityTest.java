/*
 * Drives each of the three player activities through Robolectric and checks what a user sees: the
 * track grid and its column count, the playlist file written on the first open and read back on
 * the next, the info dialog a tap brings up and the cache fetch a long press starts. A fresh Host
 * runs the services each activity starts, and its waitFor spins the main looper, so every wait on
 * the grid, a dialog, a toast or a field goes through it. Tests swap track paths in the live
 * playlist after opening, so each tap or long press hits a chosen file or URL.
 */
package com.talrivel.rhoma_irama_mp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of the three player screens, started as Android starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The runner calls the test's constructor once for each row, so every test below runs once for
     * each player class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(new Object[] {Audioplayer_1586707519_165a44d71c.class},
                new Object[] {Audioplayer_1586709902_742ad05288.class},
                new Object[] {Audioplayer_1599419015_efea604727.class});
    }

    final Class<? extends PlayerActivity> type;
    /**
     * Made anew before each test, so services, recorded broadcasts and the LocalBroadcastManager
     * don't carry over from the previous run.
     */
    Host host;

    public PlayerActivityTest(Class<? extends PlayerActivity> type) {
        this.type = type;
    }

    @Before
    public void setUp() {
        host = new Host();
    }

    /** Launches the player with no playlist in memory and waits until its tracks show. */
    PlayerActivity open() {
        ActivityController<? extends PlayerActivity> controller = Robolectric.buildActivity(type);
        // Cleared before setup so the activity can't reuse a playlist held by an earlier open and
        // has to get one through its services.
        controller.get().setPlaylist(null);
        PlayerActivity player = controller.setup().get();
        // Three children means all three tracks of the resource arrays are laid out; waitFor
        // starts the services the activity asked for while it spins.
        host.waitFor(() -> grid(player).getChildCount() == 3);
        return player;
    }

    static RecyclerView grid(PlayerActivity player) {
        return player.findViewById(R.id.grid);
    }

    /**
     * Reads the text of each laid-out child in grid order; this assumes each child of the grid is
     * a TextView.
     */
    static List<String> titles(PlayerActivity player) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(player).getChildCount(); i++) {
            titles.add(((TextView) grid(player).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns the path unchanged so a call can sit inside an assignment to a track's path; the
     * year and album are fixed, and only the artist varies per call.
     */
    static String tag(String path, String artist) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        return path;
    }

    /** Taps the track and waits for the info dialog that follows the progress dialog. */
    AlertDialog tapForInfo(PlayerActivity player, int position) {
        grid(player).getChildAt(position).performClick();
        // The tap must first show a progress dialog; keeping it lets the wait below spot the
        // moment a different dialog takes its place.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(player).getDialogById(3));
        // Dialog 2 is the track info dialog the caller gets back; the cast below fails if the
        // newest dialog is anything else.
        assertEquals(2, (int) shadowOf(player).getLastShownDialogId());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithExpandedPlaylistThenWithTheSavedOne() {
        PlayerActivity player = open();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), titles(player));
        // Portrait gives two columns; the landscape test checks that the same column width fits
        // three.
        assertTrue(grid(player).getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(2, ((GridLayoutManager) grid(player).getLayoutManager()).getSpanCount());
        // The second open below can only read a saved playlist once this file exists.
        host.waitFor(() -> host.app.getFileStreamPath(player.getPlaylistFilename()).exists());

        Playlist first = player.getPlaylist();
        PlayerActivity again = open();
        // A new Playlist object with the same tracks and an id equal to the activity's simple
        // class name shows it was read back from the file.
        assertNotSame(first, again.getPlaylist());
        assertEquals(PlaylistManagerTest.describe(first), PlaylistManagerTest.describe(again.getPlaylist()));
        assertEquals(type.getSimpleName(), again.getPlaylist().id);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridKeepsThePortraitColumnWidth() {
        RecyclerView grid = grid(open());
        // The layout is landscape, so the width that held two columns in portrait now holds three.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // attached again, it still counts from the two columns it was given
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapShowsTrackInfoOrTellsItFailed() throws IOException {
        PlayerActivity player = open();
        List<AudioItem> tracks = player.getPlaylist().tracks;
        // tag registers artist, album and year for this new empty file, so the dialog message
        // shows all three lines above the path.
        tracks.get(0).path = tag(File.createTempFile("tagged", ".mp3").getPath(), "Artist");
        AlertDialog info = tapForInfo(player, 0);
        assertEquals("Artist\nAlbum\n1977\n" + tracks.get(0).path, shadowOf(info).getMessage().toString());
        assertEquals("Track 1", shadowOf(info).getTitle().toString());

        // With no metadata registered for this file, the message is the path alone; a URL track,
        // as on the next lines, gives the same.
        tracks.get(0).path = File.createTempFile("untagged", ".mp3").getPath();
        assertEquals(tracks.get(0).path, shadowOf(tapForInfo(player, 0)).getMessage().toString());
        String url = tracks.get(1).path;
        assertEquals(url, shadowOf(tapForInfo(player, 1)).getMessage().toString());

        tracks.get(2).path = File.createTempFile("broken", ".mp3").getPath();
        // Makes the retriever throw for this file, so the tap ends in a toast and leaves no info
        // dialog behind.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(tracks.get(2).path), new IllegalArgumentException());
        grid(player).getChildAt(2).performClick();
        host.waitFor(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(player).getDialogById(3));
    }

    @Test
    public void longPressFetchesTrackIntoTheCache() throws IOException {
        // Serves 50,000 zero bytes on a local HttpServer; it is stopped in the finally block so
        // its port doesn't outlive the test.
        HttpServer server = AudioCacheServiceTest.serve(new byte[50_000], new AtomicInteger(), new CountDownLatch(0));
        try {
            AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
            // The activity's bind then reaches this instance, and Host.waitFor won't start it a
            // second time from the started-services queue.
            host.bindTo(cache);
            PlayerActivity player = open();
            List<AudioItem> tracks = player.getPlaylist().tracks;
            String url = tracks.get(0).path = AudioCacheServiceTest.url(server, "/track.mp3");
            grid(player).getChildAt(0).performLongClick();
            // The path turns from the URL into the cached file's path once the fetch completes.
            host.waitFor(() -> !tracks.get(0).path.equals(url));
            assertEquals(cache.getFilePath(url), tracks.get(0).path);
            assertTrue(new File(tracks.get(0).path).isFile());
            // The fetched file gets metadata only now, so the artist in the next tap's message
            // proves the info came from the cached file.
            tag(tracks.get(0).path, "Fetched");
            assertTrue(shadowOf(tapForInfo(player, 0)).getMessage().toString().startsWith("Fetched\n"));

            // One of the three players keeps its last fetch error in a field of another name; the
            // rest of the test reads it by reflection.
            String errorField = type == Audioplayer_1586709902_742ad05288.class ? "errorMessage" : "fetchErrorMessage";
            tracks.get(1).path = AudioCacheServiceTest.url(server, "/missing.mp3");
            grid(player).getChildAt(1).performLongClick();
            host.waitFor(() -> ReflectionHelpers.getField(player, errorField) != null);
            // The server answers this path with a 404, and the activity keeps that code in its
            // error text.
            assertTrue(ReflectionHelpers.<String>getField(player, errorField).contains("404"));

            ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network the download can't start, so the error is set while the path
            // keeps pointing at the URL.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            tracks.get(2).path = AudioCacheServiceTest.url(server, "/offline.mp3");
            grid(player).getChildAt(2).performLongClick();
            host.waitFor(() -> "Unable to start the download".equals(ReflectionHelpers.getField(player, errorField)));
            assertTrue(tracks.get(2).path.endsWith("/offline.mp3"));
        } finally {
            server.stop(0);
        }
    }
}
