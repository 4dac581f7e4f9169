package melody.ragas.ilayaraja.songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that isn't the current one: SET_DOWNLOADED marks KEY
 * cached at PATH in the map of AUDIO_CACHE_FILENAME (registered, else read from its file, else
 * new), saves that file and replies SAVED, or ERROR, with all the request's extras. Started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		AudioCacheSaver.startForeground(this, AudioCacheSaver.NOTIFICATION_ID + 1);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (!"melody.ragas.ilayaraja.songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		final String filename = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.KEY");
		String action = "melody.ragas.ilayaraja.songs.AudioCacheUpdater.broadcast.ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.load(this, filename);
				}
				catch (FileNotFoundException ex)
				{
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setCached(key, true);
			map.setPath(key, intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.PATH"));
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
			action = "melody.ragas.ilayaraja.songs.AudioCacheUpdater.broadcast.SAVED";
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		AudioCacheSaver.reply(this, action, intent);
	}
}
