/*
 * Runs each job of four playlist manager services the same way: expanding a base playlist from
 * resource arrays and saving it, loading a saved file, reporting stale, missing and unnamed files,
 * failing with no playlist and ending cancelled. Each manager's differences sit in a Manager row:
 * its action and extra prefixes, its static current playlist, its status and busy checks, and the
 * playlist fields its expansion copies. Commands go through Host.start, as Android delivers them,
 * and outcomes are read from the local broadcasts the Host records, the managers' statics and the
 * AudioService playlists. setUp clears the static current playlist, because it outlives each test.
 */
package com.talrivel.rhoma_irama_mp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each job of the four playlist managers, run the same way for each. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** How the test reaches one manager: its intents, its statics and the fields it copies. */
    static final class Manager {
        /**
         * The service class; action() puts it in each intent as the component, and Host.start
         * creates it from that.
         */
        final Class<? extends Service> type;
        /**
         * Action and broadcast names are this prefix plus "action." or "broadcast." and the name,
         * such as "LOAD" or "PLAYLIST_SAVED".
         */
        final String prefix;
        /**
         * Every extra key is this prefix plus the key name, such as "FILENAME" or "STATUS".
         */
        final String extra;
        final BiFunction<Context, String, Intent> createLoadIntent;
        /**
         * current and setCurrent read and write the manager's static current playlist, which the
         * expand and save jobs work on and the load job replaces.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Checks that must all be false once a load completes; one manager answers them with
         * isLoading and isSaving instead of the combined checks.
         */
        final List<Predicate<ContextWrapper>> busy;
        /**
         * Names of the Playlist fields that expanding must carry over from the base playlist as
         * the very same objects.
         */
        final String[] copiedFields;

        Manager(Class<? extends Service> type, String prefix, String extra, BiFunction<Context, String, Intent> createLoadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                List<Predicate<ContextWrapper>> busy, String... copiedFields) {
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
            this.createLoadIntent = createLoadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.busy = busy;
            this.copiedFields = copiedFields;
        }

        @Override
        public String toString() {
            // The simple class name is the {0} in each test's name, so a failure shows which
            // manager it came from.
            return type.getSimpleName();
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The first and third rows read their status through other methods (getPrefix,
        // readStatus); the rest line up.
        return Arrays.asList(new Object[] {new Manager(Audioplayer_1586659279_c4e6791383_PlaylistManager.class,
                Audioplayer_1586659279_c4e6791383_PlaylistManager.getPrefix(), "com.exampledev.rhoma_irama_mp3.PlaylistManager.extra.",
                Audioplayer_1586659279_c4e6791383_PlaylistManager::createLoadIntent,
                Audioplayer_1586659279_c4e6791383_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1586659279_c4e6791383_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1586659279_c4e6791383_PlaylistManager::getStatus,
                Arrays.asList(Audioplayer_1586659279_c4e6791383_PlaylistManager::isExpanding,
                        Audioplayer_1586659279_c4e6791383_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1586659279_c4e6791383_PlaylistManager::isSavingOrExpanding),
                "description", "genre", "author", "image")},
                new Object[] {new Manager(Audioplayer_1586707519_165a44d71c_PlaylistManager.class,
                Audioplayer_1586707519_165a44d71c_PlaylistManager.getActionPrefix(), "com.talrivel.rhoma_irama_mp3.PlaylistManager.extra.",
                Audioplayer_1586707519_165a44d71c_PlaylistManager::createLoadIntent,
                Audioplayer_1586707519_165a44d71c_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1586707519_165a44d71c_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1586707519_165a44d71c_PlaylistManager::getStatus,
                Arrays.asList(Audioplayer_1586707519_165a44d71c_PlaylistManager::isExpanding,
                        Audioplayer_1586707519_165a44d71c_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1586707519_165a44d71c_PlaylistManager::isSavingOrExpanding),
                "artist", "image", "album", "genre")},
                new Object[] {new Manager(Audioplayer_1586709902_742ad05288_PlaylistManager.class,
                Audioplayer_1586709902_742ad05288_PlaylistManager.getActionPrefix(), "com.appmaker.rhoma_irama_mp3.PlaylistManager.extra.",
                Audioplayer_1586709902_742ad05288_PlaylistManager::createLoadIntent,
                Audioplayer_1586709902_742ad05288_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1586709902_742ad05288_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1586709902_742ad05288_PlaylistManager::readStatus,
                Arrays.asList(Audioplayer_1586709902_742ad05288_PlaylistManager::isExpanding,
                        Audioplayer_1586709902_742ad05288_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1586709902_742ad05288_PlaylistManager::isSavingOrExpanding),
                "synonyms", "excludedTracks", "excludedIndexes", "mayReflectTrackTypes")},
                new Object[] {new Manager(Audioplayer_1599419015_efea604727_PlaylistManager.class,
                Audioplayer_1599419015_efea604727_PlaylistManager.getActionPrefix(), "com.example.rhoma_irama_mp3.PlaylistManager.extra.",
                Audioplayer_1599419015_efea604727_PlaylistManager::createLoadIntent,
                Audioplayer_1599419015_efea604727_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1599419015_efea604727_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1599419015_efea604727_PlaylistManager::getStatus,
                Arrays.asList(Audioplayer_1599419015_efea604727_PlaylistManager::isExpanding,
                        Audioplayer_1599419015_efea604727_PlaylistManager::isLoading,
                        Audioplayer_1599419015_efea604727_PlaylistManager::isSaving),
                "author", "image", "language", "description")});
    }

    final Manager m;
    Host host;

    public PlaylistManagerTest(Manager manager) {
        m = manager;
    }

    @Before
    public void setUp() {
        host = new Host();
        // Registers one receiver with the filters of all five broadcasts; they share the manager's
        // prefix.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            host.listen(m.prefix + "broadcast." + broadcast);
        }
        // Each test starts with no current playlist, so savingOrExpandingNothingFails sees nothing
        // to save or expand.
        m.setCurrent.accept(null);
    }

    Intent action(String action) {
        return new Intent(m.prefix + "action." + action, null, host.app, m.type);
    }

    /**
     * Expanding reads the four resource arrays of one player, the same for all four managers, and
     * saves the result under filename afterwards.
     */
    Intent expand(String filename) {
        return action("EXPAND")
                .putExtra(m.extra + "FILES_RES_ID", R.array.audioplayer_1586707519_files)
                .putExtra(m.extra + "TITLES_RES_ID", R.array.audioplayer_1586707519_titles)
                .putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1586707519_descriptions)
                .putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.audioplayer_1586707519_track_types)
                .putExtra(m.extra + "FILENAME", filename)
                .putExtra(m.extra + "SAVE_AFTER_EXPANDING", true);
    }

    Intent result(String broadcast) {
        // Waits until a broadcast with this action has arrived and returns the latest one; a
        // matching broadcast left over from an earlier step ends the wait at once, which is why
        // tests clear the list between steps.
        return host.waitForBroadcast(m.prefix + "broadcast." + broadcast);
    }

    String status(Intent broadcast) {
        return broadcast.getStringExtra(m.extra + "STATUS");
    }

    /**
     * Every field gets its own value, so the per-field assertSame below tells which fields the
     * expansion copied.
     */
    static Playlist base() {
        Playlist playlist = new Playlist("base-id", "Base");
        playlist.description = "description";
        playlist.genre = "genre";
        playlist.author = "author";
        playlist.artist = "artist";
        playlist.album = "album";
        playlist.language = "language";
        playlist.image = "image";
        playlist.synonyms = new String[] {"synonym"};
        playlist.excludedTracks = new String[] {"excluded"};
        playlist.excludedIndexes = new int[] {7};
        playlist.mayReflectTrackTypes = true;
        return playlist;
    }

    /**
     * One line per track of title, path, description and track type, so two playlists can be
     * compared by content instead of by identity.
     */
    static List<String> describe(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            tracks.add(item.title + " " + item.path + " " + item.description + " " + item.trackType);
        }
        return tracks;
    }

    @Test
    public void expandSavesAndLoadsTheSameTracksBack() {
        Playlist base = base();
        m.setCurrent.accept(base);
        host.start(expand("expanded"));
        assertEquals("base-id", result("PLAYLIST_EXPANDED").getStringExtra(m.extra + "PLAYLIST_ID"));
        // The save runs after expanding because expand() sets SAVE_AFTER_EXPANDING.
        assertEquals("expanded", result("PLAYLIST_SAVED").getStringExtra(m.extra + "FILENAME"));
        Playlist expanded = m.current.get();
        assertEquals("Base", expanded.title);
        assertEquals(Arrays.asList("Track 1 https://example.com/audio/player1/track1.mp3 Player 1, track 1 mp3",
                "Track 2 https://example.com/audio/player1/track2.mp3 Player 1, track 2 mp3",
                "Track 3 https://example.com/audio/player1/track3.mp3 Player 1, track 3 mp3"), describe(expanded));
        for (String field : m.copiedFields) {
            assertSame(field, ReflectionHelpers.getField(base, field), ReflectionHelpers.getField(expanded, field));
        }
        // The expanded playlist is the very object AudioService holds, so the player picks it up
        // without a copy.
        assertSame(expanded, AudioService.expandedPlaylist);

        m.setCurrent.accept(null);
        // The current playlist is cleared first, so the one found after loading can only have come
        // from the "expanded" file.
        host.start(m.createLoadIntent.apply(host.app, "expanded"));
        assertEquals("base-id", result("PLAYLIST_LOADED").getStringExtra(m.extra + "PLAYLIST_ID"));
        assertEquals(describe(expanded), describe(m.current.get()));
        assertSame(m.current.get(), AudioService.loadedPlaylist);
        assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
        for (Predicate<ContextWrapper> busy : m.busy) assertFalse(busy.test(host.app));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws InterruptedException {
        m.setCurrent.accept(base());
        host.start(action("SAVE").putExtra(m.extra + "FILENAME", "stale"));
        result("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
        // The 20 ms sleep makes the saved file older than the 10 ms MAX_AGE_MILLISECS given below,
        // so the load reports STALE.
        Thread.sleep(20);
        host.start(action("LOAD").putExtra(m.extra + "FILENAME", "stale").putExtra(m.extra + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", status(result("PLAYLIST_NOT_LOADED")));

        // Cleared so result() waits for the next PLAYLIST_NOT_LOADED instead of returning the
        // STALE one at once.
        host.broadcasts.clear();
        host.start(m.createLoadIntent.apply(host.app, "absent"));
        assertEquals("NOT_FOUND", status(result("PLAYLIST_NOT_LOADED")));
        // An empty filename doesn't count as a missing file: the load fails with an ERROR
        // broadcast and the manager's status becomes ERROR_LOADING.
        host.start(m.createLoadIntent.apply(host.app, ""));
        assertEquals("ERROR_LOADING", status(result("ERROR")));
        assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(host.app));
    }

    @Test
    public void savingOrExpandingNothingFails() {
        host.start(action("SAVE").putExtra(m.extra + "FILENAME", "nothing"));
        assertEquals("ERROR_SAVING", status(result("ERROR")));
        host.broadcasts.clear();
        host.start(expand("nothing"));
        assertEquals("ERROR_EXPANDING", status(result("ERROR")));
        // A failed expand must not leave a saved file behind, even though SAVE_AFTER_EXPANDING is
        // set.
        assertFalse(host.app.getFileStreamPath("nothing").exists());
    }

    @Test
    public void cancelEndsLoadAndExpandAsCancelled() {
        // Built directly instead of through Host so the test holds the controller and can queue
        // commands on its worker looper.
        ServiceController<? extends Service> controller = Robolectric.buildService(m.type).create();
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // With the worker paused, both start commands are delivered before the load is handled, so
        // the cancel is already in place when the load runs.
        shadowOf(worker).pause();
        controller.withIntent(m.createLoadIntent.apply(host.app, "any")).startCommand(0, 1);
        controller.withIntent(action("CANCEL")).startCommand(0, 2);
        shadowOf(worker).unPause();
        assertEquals("CANCELLED_LOADING", status(result("ERROR")));

        host.broadcasts.clear();
        m.setCurrent.accept(base());
        // The expand is sent after the cancel is done with; the assertions below require it too to
        // end as CANCELLED_EXPANDING.
        controller.withIntent(expand("cancelled")).startCommand(0, 3);
        result("ERROR");
        // result() only waits for an ERROR; reading the first recorded broadcast also checks that
        // nothing came before it.
        assertEquals("CANCELLED_EXPANDING", status(host.broadcasts.get(0)));
        assertEquals("base-id", m.current.get().id);
        // A cancelled expand leaves a current playlist with the base id and no tracks.
        assertTrue(m.current.get().tracks.isEmpty());
    }
}
