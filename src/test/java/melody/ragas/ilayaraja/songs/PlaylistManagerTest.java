/*
 * Tests the playlist manager service's SAVE, LOAD, EXPAND and CANCEL requests. Each test sends
 * Intents naming a FILENAME, lets the host run them, and checks the broadcasts together with the
 * status the manager persists, read back through readStatus. received renders each broadcast as
 * its name after the prefix, plus its STATUS where one is given. The current playlist is static
 * and is also handed to AudioService, so close resets it after each test.
 */
package melody.ragas.ilayaraja.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts both begin with this prefix; extras use the shorter EXTRA.
	 */
	static final String PREFIX = "melody.ragas.ilayaraja.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.";
	static final String EXTRA = "melody.ragas.ilayaraja.songs.PlaylistManager.extra.";
	final Host host = new Host(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");

	@After
	public void close() {
		host.close();
		Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(null);
	}

	Intent request(final String action, final String fileName) {
		return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1593062371_cf158d89a3_PlaylistManager.class).putExtra(EXTRA + "FILENAME", fileName);
	}

	/** Each broadcast as its name, its status where it has one. */
	List<String> received() {
		// Adding 10 skips "broadcast.", which is ten characters, so PREFIX +
		// "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
		return host.broadcasts.stream().map(in -> in.getAction().substring(PREFIX.length() + 10) + (in.hasExtra(EXTRA + "STATUS") ? " " + in.getStringExtra(EXTRA + "STATUS") : "")).collect(Collectors.toList());
	}

	PlaylistStatus status() {
		return Audioplayer_1593062371_cf158d89a3_PlaylistManager.readStatus(host.app);
	}

	static Playlist twoTracks() {
		// The playlist id is "mine" and the track list starts empty.
		Playlist.Expander expander = new Playlist.Expander("mine", new ArrayList<>());
		expander.title = "Mine";
		// Parallel arrays of files, titles, descriptions and track types, with one element per
		// track.
		return expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build();
	}

	List<String> files(final Playlist playlist) {
		// Renders each track as "file title type", for example "a.mp3 A audio".
		return playlist.tracks.stream().map(track -> track.file + " " + track.title + " " + track.trackType).collect(Collectors.toList());
	}

	@Test
	public void savesTheCurrentPlaylist() {
		// With no current playlist set, the save ends in ERROR_SAVING.
		host.deliver(request("SAVE", "list"));
		host.run();
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(twoTracks());
		// An empty file name fails too, even though a playlist is set now.
		host.deliver(request("SAVE", ""));
		host.deliver(request("SAVE", "list"));
		host.run();
		assertEquals(List.of("ERROR ERROR_SAVING", "ERROR ERROR_SAVING", "PLAYLIST_SAVED"), received());
		assertEquals(PlaylistStatus.SAVED, status());
		// isSaving is false once the save has finished.
		assertFalse(Audioplayer_1593062371_cf158d89a3_PlaylistManager.isSaving(host.app));
	}

	@Test
	public void loadsASavedPlaylist() throws Exception {
		Playlist saved = twoTracks();
		Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(saved);
		host.deliver(request("SAVE", "list"));
		host.run();
		// The sleep makes the saved file older than the one-millisecond MAX_AGE_MILLISECS given
		// below, so that load is reported STALE.
		Thread.sleep(5);
		host.broadcasts.clear();
		host.deliver(request("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		host.run();
		assertEquals(PlaylistStatus.STALE, status());
		host.deliver(request("LOAD", "missing"));
		host.run();
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		// An empty file name fails with ERROR_LOADING, not NOT_FOUND.
		host.deliver(request("LOAD", ""));
		// createLoadIntent sets no maximum age, so the same file now loads and counts as FRESH.
		host.deliver(Audioplayer_1593062371_cf158d89a3_PlaylistManager.createLoadIntent(host.app, "list"));
		host.run();
		// The first entry comes from the STALE load, because the broadcasts from the save were
		// cleared.
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING", "PLAYLIST_LOADED"), received());
		assertEquals("mine", host.broadcasts.get(3).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Audioplayer_1593062371_cf158d89a3_PlaylistManager.getCurrentPlaylist();
		assertEquals(files(saved), files(loaded));
		assertEquals("Mine", loaded.title);
		// The loaded playlist is the very object AudioService now plays.
		assertSame(loaded, AudioService.playlist);
	}

	@Test
	public void expandsTheCurrentPlaylistFromTheArrays() {
		// The four array resources are read as the files, titles, descriptions and track types to
		// append. SAVE_AFTER_EXPANDING adds a save under the name "expanded".
		Intent expand = request("EXPAND", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1593062371_cf158d89a3_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1593062371_cf158d89a3_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593062371_cf158d89a3_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1593062371_cf158d89a3_track_types);
		// With no current playlist, expanding fails with ERROR_EXPANDING and saves nothing.
		host.deliver(expand);
		host.run();
		Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(twoTracks());
		host.deliver(expand);
		host.run();
		assertEquals(List.of("ERROR ERROR_EXPANDING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
		Playlist expanded = Audioplayer_1593062371_cf158d89a3_PlaylistManager.getCurrentPlaylist();
		// The tracks from the arrays come after the two that were already there.
		assertEquals(List.of("a.mp3 A audio", "b.mp3 B audio", "track_1.mp3 Track 1 audio", "track_2.mp3 Track 2 audio"), files(expanded));
		// Expanding keeps the current playlist's id.
		assertEquals("mine", expanded.id);
		assertSame(expanded, AudioService.playlist);
		assertEquals(PlaylistStatus.SAVED, status());
	}

	@Test
	public void cancelEndsTheLoadQueuedBehindIt() {
		// The CANCEL request is sent before the LOAD it is expected to end. It sends no broadcast
		// of its own; the only one is the load's CANCELLED_LOADING.
		host.deliver(request("CANCEL", null));
		host.deliver(Audioplayer_1593062371_cf158d89a3_PlaylistManager.createLoadIntent(host.app, "list"));
		host.run();
		assertEquals(List.of("ERROR CANCELLED_LOADING"), received());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
	}
}
