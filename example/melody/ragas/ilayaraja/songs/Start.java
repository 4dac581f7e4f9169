package melody.ragas.ilayaraja.songs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the app's audio cache with Robolectric as its host and downloads each
 * URL of the property urls (separated by spaces) into it, doing Android's part and no more, then
 * prints each broadcast the cache sent and each song's state.
 * mvn -B test -Dtest=Start -Durls="http://127.0.0.1:8000/a.mp3 http://127.0.0.1:8000/b.mp3"
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		try (Host host = new Host("melody.ragas.ilayaraja.songs.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
				"ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"))
		{
			final AudioCacheService cache = host.service(AudioCacheService.class);
			cache.setCurrentKey("example", false);
			final String[] urls = System.getProperty("urls", "").trim().split("\\s+");
			for (final String url : urls)
				host.deliver(new Intent("melody.ragas.ilayaraja.songs.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
						.putExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI", url));
			host.run();
			for (final Intent broadcast : host.broadcasts)
			{
				final StringBuilder line = new StringBuilder(broadcast.getAction());
				for (final String key : broadcast.getExtras().keySet())
					line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(broadcast.getExtras().get(key));
				System.out.println(line);
			}
			for (final String url : urls)
				System.out.println(url + ": " + cache.getItem(url).state + ", cached " + cache.isItemCached(url) + ", " + cache.getItemPath(url));
			System.out.println("cache file: " + host.app.getFileStreamPath("example") + (host.app.getFileStreamPath("example").exists() ? "" : " (not saved)"));
		}
	}
}
