/*
 * Tests the audio cache service against a local Web server: downloads, deleting a cached song,
 * queries from a bound client, least-recently-used eviction, and merging maps. Requests are
 * Intents carrying FROM_URI. Results come from the broadcasts the host records, which received
 * filters by action suffix and reads one string extra from, and from the service's own item
 * queries. Work that finishes on the main looper, such as deleting a file, is awaited with until,
 * which AudioCacheFilesTest uses as well.
 */
package melody.ragas.ilayaraja.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	static final String EXTRA = "melody.ragas.ilayaraja.songs.extra.";
	final Host host = new Host("melody.ragas.ilayaraja.songs.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR");
	/**
	 * Started in the constructor and stopped in close after each test.
	 */
	final Web web;
	final AudioCacheService service = host.service(AudioCacheService.class);

	public AudioCacheServiceTest() throws Exception
	{
		web = new Web();
	}

	@After
	public void close()
	{
		host.close();
		web.close();
	}

	Intent request(final String action, final String uri)
	{
		return new Intent("melody.ragas.ilayaraja.songs.AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
	}

	List<String> received(final String action, final String extra)
	{
		// Returns, in broadcast order, the chosen extra of each broadcast whose action ends with
		// the given name.
		return host.broadcasts.stream().filter(in -> in.getAction().endsWith(action)).map(in -> in.getStringExtra(EXTRA + extra)).collect(Collectors.toList());
	}

	/**
	 * Runs the main looper until the condition holds, for work such as a FileDeleteTask; ten
	 * seconds at the most.
	 */
	static void until(final BooleanSupplier condition) throws InterruptedException
	{
		// The condition is checked before each sleep, so one that already holds returns at once.
		// Ten milliseconds a round over 1000 rounds gives the ten-second bound.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			// Runs every task queued on Robolectric's main looper, which is where the service
			// posts its follow-up work.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so running out of time fails the test instead of
		// passing silently.
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void downloadsSongsIntoTheCache() throws Exception
	{
		final byte[] first = Web.body(100, 1), second = Web.body(200, 2);
		// Both paths end in the same file name, song.mp3, so the cache has to give the two songs
		// different local paths.
		final String uri = web.serve("/a/song.mp3", "audio/mpeg", first), other = web.serve("/b/song.mp3", "audio/mpeg", second);
		// Only the first download carries AUTOPLAY with this PendingIntent, and the test expects
		// it as the first broadcast the app sends.
		final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		host.deliver(request("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		host.deliver(request("DOWNLOAD", other));
		host.run();
		for (final String song : List.of(uri, other))
			assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), host.broadcasts.stream().filter(in -> song.equals(in.getStringExtra(EXTRA + "FILE"))).map(in -> in.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList()));
		assertEquals(List.of(service.getItemPath(uri), service.getItemPath(other)), received("DOWNLOADED", "TO_PATH"));
		assertNotEquals(service.getItemPath(uri), service.getItemPath(other));
		// The first song keeps the name song.mp3 in the cache directory; the second is read
		// through whatever path it was given.
		assertArrayEquals(first, Files.readAllBytes(new File(service.getCacheDirectory(), "song.mp3").toPath()));
		assertArrayEquals(second, Files.readAllBytes(new File(service.getItemPath(other)).toPath()));
		assertTrue(service.isItemCached(uri) && service.isItemCached(other));
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// Once both downloads are done, the service must have left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		// Cleared, so the checks below see only the second round of requests.
		host.broadcasts.clear();
		host.deliver(request("DOWNLOAD", uri));
		// An already cached URI starts no further service; it is answered only with
		// ALREADY_IN_CACHE.
		assertEquals(null, shadowOf(host.app).peekNextStartedService());
		// The server never registered this path, so it answers 404.
		final String missing = web.url("/missing.mp3");
		host.deliver(request("DOWNLOAD", missing));
		host.run();
		assertEquals(List.of(service.getItemPath(uri)), received("ALREADY_IN_CACHE", "TO_PATH"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
		assertEquals(List.of(missing), received("ERROR", "FILE"));
		// The error message reads "HTTP 404 for " followed by the URL.
		assertEquals(List.of("HTTP 404 for " + missing), received("ERROR", "ERROR_MESSAGE"));
		assertTrue(shadowOf(service).isForegroundStopped()); // the cached song counted no download
	}

	@Test
	public void deletesACachedSong() throws Exception
	{
		final String uri = web.serve("/song.mp3", "audio/mpeg", Web.body(10, 1));
		host.deliver(request("DOWNLOAD", uri));
		host.run();
		final String path = service.getItemPath(uri);
		host.deliver(request("DELETE", uri));
		// The deletion finishes on the main looper, so the test waits for the DELETED broadcast.
		until(() -> !received("DELETED", "TO_PATH").isEmpty());
		assertEquals(List.of(path), received("DELETED", "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isItemCached(uri));
	}

	@Test
	public void boundClientQueriesTheCache() throws Exception
	{
		// Robolectric hands the service's own binder to whoever binds to it.
		shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, AudioCacheService.class), service.onBind(new Intent()));
		final CacheController[] bound = new CacheController[1];
		host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder binder)
			{
				// The binder is a ServiceBinder whose getService returns the service itself, used
				// here as a CacheController.
				bound[0] = (CacheController) ((ServiceBinder<?>) binder).getService();
			}

			@Override
			public void onServiceDisconnected(final ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(host.app).clearStartedServices(); // Robolectric lists the binding among them
		// Runs the queued onServiceConnected, which fills bound[0].
		shadowOf(Looper.getMainLooper()).idle();
		final CacheController cache = bound[0];
		final String uri = web.serve("/tune.mp3", "audio/mpeg", Web.body(10, 1));
		// True means the download was accepted; host.run then performs it.
		assertTrue(cache.downloadWithDefaults(uri));
		host.run();
		assertTrue(cache.hasItem(uri) && cache.isItemCached(uri));
		assertEquals(new File(cache.getCacheDirectory(), "tune.mp3").getPath(), cache.getItemPath(uri));
		// The temporary path is the item's path with ".tmp" added.
		assertEquals(cache.getItemPath(uri) + ".tmp", cache.getItemTempPath(uri));
		cache.setItemSizeAndState(uri, 10, CacheItem.CacheState.READY);
		assertEquals(10, cache.getItem(uri).size);
		assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
		assertFalse(cache.hasItem("other"));
	}

	@Test
	public void theLeastRecentlyUsedSongLeavesAFullCache() throws Exception
	{
		final File song = Files.createTempFile("old", ".mp3").toFile();
		// "old" is put in first, so it is the least recently used once the new items arrive.
		service.setItemCached("old", true);
		service.cache.setPath("old", song.getPath());
		// The default-size count of new items plus "old" comes to one more than the default size,
		// so one item has to go.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
			service.setItemState("new" + i, CacheItem.CacheState.QUEUED);
		// Runs the eviction's file deletion and its DELETED broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(song.exists() || service.hasItem("old"));
		assertEquals(List.of(song.getPath()), received("DELETED", "TO_PATH"));
		assertTrue(service.hasItem("new0"));
	}

	@Test
	public void mergedItemsReplaceThoseOfTheSameKey()
	{
		final AudioCacheMap map = new AudioCacheMap(10, null), newer = new AudioCacheMap(10, null);
		map.setPath("song", "old.mp3");
		map.setPath("kept", "kept.mp3");
		newer.setPath("song", "new.mp3");
		// Entries from newer replace those with the same key; keys found only in map stay as they
		// are.
		map.mergeFrom(newer);
		assertEquals("new.mp3", map.getPath("song"));
		assertEquals("kept.mp3", map.getPath("kept"));
	}
}
