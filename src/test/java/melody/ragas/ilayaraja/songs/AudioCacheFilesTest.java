/*
 * Tests how the audio cache service keeps its cache map in a file named by the current key:
 * saving, loading, recording a download under the key it was asked for, saving only when something
 * changed, and merging another file in. Each test sends Intents built by request and lets the host
 * run the work. It then checks the broadcasts, as "ACTION FILENAME" strings from received, and the
 * files in the app's private storage. savesAndLoadsTheCache builds a second host that waits for
 * LOADED and ERROR alone.
 */
package melody.ragas.ilayaraja.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest
{
	/**
	 * Every extra name is this prefix plus a name such as FILENAME or FROM_URI.
	 */
	static final String EXTRA = "melody.ragas.ilayaraja.songs.extra.";
	/**
	 * Not final, because savesAndLoadsTheCache replaces both the host and the service halfway
	 * through.
	 */
	Host host = new Host("melody.ragas.ilayaraja.songs.AudioCache.broadcast.", "SAVED", "LOADED", "ERROR", "DOWNLOADED");
	AudioCacheService service = host.service(AudioCacheService.class);

	@After
	public void close()
	{
		host.close();
	}

	/**
	 * An explicit Intent to AudioCacheService; for example, request("SAVE_CACHE") carries the
	 * action "...AudioCache.action.SAVE_CACHE".
	 */
	Intent request(final String action)
	{
		return new Intent("melody.ragas.ilayaraja.songs.AudioCache.action." + action, null, host.app, AudioCacheService.class);
	}

	List<String> received()
	{
		// Keeps the part of each action after its last dot. A SAVED broadcast with FILENAME
		// "songs" becomes "SAVED songs", and one without FILENAME prints "null".
		return host.broadcasts.stream().map(in -> in.getAction().substring(in.getAction().lastIndexOf('.') + 1) + " " + in.getStringExtra(EXTRA + "FILENAME")).collect(Collectors.toList());
	}

	@Test
	public void savesAndLoadsTheCache()
	{
		// The key names the file that is saved and loaded, and setting it is what yields the first
		// ERROR broadcast asserted below.
		service.setCurrentKey("songs", false);
		for (final String song : List.of("one", "two"))
		{
			service.setItemCached(song, true);
			// Each song gets both the cached flag and a path, so the reload can be checked for
			// both.
			service.cache.setPath(song, "/music/" + song + ".mp3");
		}
		host.deliver(request("SAVE_CACHE"));
		host.run();
		assertEquals(List.of("ERROR null", "SAVED songs"), received()); // no file to load at first
		// getFileStreamPath resolves the key inside the app's private files directory.
		assertTrue(host.app.getFileStreamPath("songs").exists());

		host.close();
		// Clears the map held in memory for the key, so the new service has to read it back from
		// the file.
		AudioCacheService.putCacheMap("songs", null);
		host = new Host("melody.ragas.ilayaraja.songs.AudioCache.broadcast.", "LOADED", "ERROR");
		service = host.service(AudioCacheService.class);
		service.setCurrentKey("songs", false);
		host.run();
		host.deliver(request("LOAD_CACHE"));
		host.run();
		// Two LOADED broadcasts: one from setting the key, one from the LOAD_CACHE request.
		assertEquals(List.of("LOADED songs", "LOADED songs"), received());
		for (final String song : List.of("one", "two"))
			assertTrue(service.isItemCached(song) && service.getItemPath(song).equals("/music/" + song + ".mp3"));
		// A key with no file behind it gives ERROR null, the third broadcast.
		service.setCurrentKey("nothing", false);
		host.run();
		assertEquals("ERROR null", received().get(2));
	}

	@Test
	public void recordsADownloadInTheFileItWasAskedFor() throws Exception
	{
		final String uri;
		try (Web web = new Web())
		{
			uri = web.serve("/late.mp3", "audio/mpeg", Web.body(10, 1));
			// The download is asked for under fileA, and the key moves to fileB before the host
			// runs it. The item must still land in fileA's file.
			service.setCurrentKey("fileA", false);
			host.deliver(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
			service.setCurrentKey("fileB", false);
			host.run();
		}
		// Reads fileA's map straight from its file, not from the service.
		final AudioCacheMap fileA = AudioCacheLoader.load(host.app, "fileA");
		assertTrue(fileA.isCached(uri));
		// Exactly one DOWNLOADED broadcast, and its TO_PATH is the path that fileA recorded.
		assertEquals(List.of(fileA.getPath(uri)), host.broadcasts.stream().filter(in -> in.getAction().endsWith("DOWNLOADED")).map(in -> in.getStringExtra(EXTRA + "TO_PATH")).collect(Collectors.toList()));
		assertFalse(service.hasItem(uri));
	}

	@Test
	public void savesOnlyIfChangedWhenAskedTo() throws Exception
	{
		service.setCurrentKey("quiet", false);
		host.run();
		host.deliver(request("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.run();
		// Nothing changed since the load, so an ONLY_IF_CHANGED save writes no file.
		assertFalse(host.app.getFileStreamPath("quiet").exists());
		service.setItemState("song", CacheItem.CacheState.QUEUED);
		host.deliver(request("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		// The sleep lets the save start, so that the change on the next line lands while it runs.
		Thread.sleep(5);
		service.setItemState("song", CacheItem.CacheState.READY); // while the save runs
		host.run();
		assertTrue(host.app.getFileStreamPath("quiet").exists());
		host.deliver(request("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		// The change made during the last save still counts, so this request starts
		// AudioCacheSaver again.
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void mergesAnotherFileIntoTheCurrentOneAndDeletesIt() throws Exception
	{
		final AudioCacheMap old = new AudioCacheMap(10, null);
		old.setCached("x", true);
		old.setPath("x", "/music/x.mp3");
		// Writes the "old" file directly, without the service.
		AudioCacheSaver.save(host.app, "old", old);
		service.setCurrentKey("current", false);
		host.run();
		// An item of the current map's own, which the merge has to keep.
		service.setItemState("y", CacheItem.CacheState.QUEUED);
		host.deliver(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		host.run();
		// The file is deleted on the main looper, so the test polls until it is gone.
		AudioCacheServiceTest.until(() -> !host.app.getFileStreamPath("old").exists());
		// Index 1, because index 0 comes from setting the key to "current".
		assertEquals("LOADED old", received().get(1));
		assertTrue(service.isItemCached("x") && service.hasItem("y"));
		assertEquals("/music/x.mp3", service.getItemPath("x"));
		assertEquals(service.cache, AudioCacheService.getCacheMap("current"));
		assertNull(AudioCacheService.getCacheMap("old"));
	}
}
