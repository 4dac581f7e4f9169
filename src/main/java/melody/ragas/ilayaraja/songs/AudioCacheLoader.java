package melody.ragas.ilayaraja.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it under that name
 * (AudioCacheService.putCacheMap) and replies LOADED; FILE_NOT_FOUND where there is no such file,
 * ERROR where it can't be read. Each reply carries the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * @throws FileNotFoundException where there is no such file
	 */
	static AudioCacheMap load(final Context context, final String filename) throws IOException
	{
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (InputStream in = new BufferedInputStream(context.openFileInput(filename)))
		{
			map.readFrom(in);
		}
		return map;
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String filename = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FILENAME");
		String action = "melody.ragas.ilayaraja.songs.AudioCacheLoader.broadcast.ERROR";
		try
		{
			AudioCacheService.putCacheMap(filename, load(this, filename));
			action = "melody.ragas.ilayaraja.songs.AudioCacheLoader.broadcast.LOADED";
		}
		catch (FileNotFoundException ex)
		{
			action = "melody.ragas.ilayaraja.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		AudioCacheSaver.reply(this, action, intent);
	}
}
