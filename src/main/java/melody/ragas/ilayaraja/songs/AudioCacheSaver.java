package melody.ragas.ilayaraja.songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name, and replies SAVED or ERROR with FILENAME. Started with
 * startForegroundService.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Apart from AudioCacheService's download notification and the updater's, so that each service
	 * leaving the foreground removes only its own.
	 */
	static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must call startForeground for each start.
	 */
	static void startForeground(final Service service, final int notificationId)
	{
		service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build());
	}

	static void save(final Context context, final String filename, final AudioCacheMap map) throws IOException
	{
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			map.writeTo(out);
		}
	}

	/**
	 * Broadcasts the action locally with all the extras of the request.
	 */
	static void reply(final Context context, final String action, final Intent request)
	{
		final Intent in = new Intent(action);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(in);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		startForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String filename = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String action = "melody.ragas.ilayaraja.songs.AudioCacheSaver.broadcast.ERROR";
		if (map != null)
		{
			try
			{
				save(this, filename, map);
				action = "melody.ragas.ilayaraja.songs.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		reply(this, action, intent);
	}
}
