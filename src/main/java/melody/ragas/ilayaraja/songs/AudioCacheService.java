/*
 * Runs as an Android service that keeps a map of audio downloads keyed by source URI and starts
 * each download through the FileDownloader service. It also loads and saves that map to named
 * files through AudioCacheLoader and AudioCacheSaver, and records downloads meant for other map
 * files through AudioCacheUpdater. Each of those services replies with local broadcasts, which
 * four receivers registered in onCreate turn into map updates, counter changes and AudioCache
 * broadcasts for the UI. The static cacheMaps registry passes maps by file name between this
 * service and those helpers. The activeDownloads counter keeps the service in the foreground until
 * the last download ends, and then any unsaved changes are saved.
 */
package melody.ragas.ilayaraja.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves clients in two ways: bound clients call the CacheController methods through
 * ServiceBinder, and started clients send action intents that onStartCommand dispatches to the
 * same methods.
 */
public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Stamped by every status change and by each finished load; hasUnsavedChanges compares it with
	 * lastSavedTime.
	 */
	private long lastActivityTime;
	/**
	 * Written only when a SAVED reply matches savingFileName, and then it takes savingStartTime
	 * rather than the reply's arrival time.
	 */
	private long lastSavedTime;
	/**
	 * When the save in savingFileName started. SAVED records this as the save time, so a change
	 * made while the save runs still counts as unsaved.
	 */
	private long savingStartTime;
	/**
	 * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
	 * they all rely on onCreate having run first.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Name of the map file that the cache field belongs to. It stays empty until setCurrentKey
	 * runs, and saveIfChanged cannot save while it is empty.
	 */
	String currentKey = "";

	/**
	 * URIs whose download is in flight. It is created lazily and set back to null whenever the
	 * last entry is removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Key of the save in progress, or empty when none is running. Saver replies for any other name
	 * are ignored, and startSaving refuses to start the same key again while it is set.
	 */
	private String savingFileName;
	/**
	 * Key of the load in progress, or empty. Loader replies that don't match it are ignored in
	 * most branches.
	 */
	private String loadingFileName;
	/**
	 * A file to load once the current save finishes. The saver receiver starts it after SAVED,
	 * CANCELLED or ERROR, and startLoading clears it when it loads that name directly.
	 */
	private String queuedFileName = "";
	/**
	 * Given to every map this service adopts, so file deletions reported by the map become DELETED
	 * broadcasts, or error broadcasts carrying the path.
	 */
	private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public void onFileDeleted(final String key, final String toPath, final boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, toPath);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * Optional second listener. It is called after the STATUS_CHANGE broadcast, and only when it
	 * is non-null.
	 */
	private CacheController.StatusListener listener;
	/**
	 * Attached to every adopted map. Any state change therefore marks the map as changed and is
	 * rebroadcast with the state's enum name and the item key.
	 */
	private CacheController.StatusListener statusListener = new CacheController.StatusListener()
	{
		@Override
		public void onStatusChanged(final String key, final CacheItem.CacheState status)
		{
			// Stamped first, so a state change during a save makes hasUnsavedChanges true once
			// that save's SAVED reply arrives.
			lastActivityTime = System.currentTimeMillis();
			final Intent in = new Intent();
			in.setAction("melody.ragas.ilayaraja.songs.AudioCache.broadcast.STATUS_CHANGE");
			in.addCategory(Intent.CATEGORY_DEFAULT);
			in.putExtra("melody.ragas.ilayaraja.songs.extra.STATUS", status.name());
			in.putExtra("melody.ragas.ilayaraja.songs.extra.FILE", key);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(in);
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};
	/**
	 * Built at construction without a status listener; onCreate attaches statusListener to it.
	 */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Static registry of maps by file name, created lazily as a ConcurrentHashMap. startSaving
	 * registers a map here before starting the saver, which gets only the name. Lookups after a
	 * load find the map under its file name here.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Counts downloads that hold the foreground notification. It never goes below zero, because
	 * every decrement clamps at 0.
	 */
	private int activeDownloads;

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Each call counts one more active download. The receivers, and download() where it starts
	 * none, count down and leave the foreground state when the count reaches zero.
	 */
	private void showForegroundNotification(final Notification notification)
	{
		// Each call reuses the same notification id, so repeated calls replace a single foreground
		// notification instead of adding new ones.
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Takes back the count of a download that download() does not start.
	 */
	private void endForegroundNotification()
	{
		// Same countdown that the receivers repeat inline. At zero it saves pending changes and
		// removes the notification.
		activeDownloads -= 1;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * A null or empty key is ignored, and a null map removes the key's entry. The registry is
	 * created on the first call that has a key.
	 */
	public static void putCacheMap(final String key, final AudioCacheMap map)
	{
		if (key != null && key.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (map != null)
				cacheMaps.put(key, map);
			else
				cacheMaps.remove(key);
		}
	}

	/**
	 * Stores a boolean "notfound_" plus file name in the private "AudioCacheService" preferences.
	 * apply() writes it asynchronously.
	 */
	private static void markNotFound(final Context context, final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the key before starting the saver, so the saver can find the map by
	 * name. It then records the name and start time that the SAVED reply is checked against.
	 */
	private void startSaving(final String key, final AudioCacheMap cache)
	{
		// A repeat request for the key already being saved is dropped. A save of a different key
		// replaces savingFileName, so only replies naming the newest key are acted on.
		if (key != null && key.length() > 0 && cache != null && !key.equals(savingFileName))
		{
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putCacheMap(key, cache);
			intent.putExtra("melody.ragas.ilayaraja.songs.extra.FILENAME", key);
			savingFileName = key;
			// Example: the last change was at 100, the save starts at 200, another change comes at
			// 250 and SAVED arrives at 300. lastSavedTime becomes 200, which is below 250, so the
			// map still counts as unsaved.
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for a null or empty key, or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(final String key)
	{
		return (key != null && key.length() > 0 && cacheMaps != null) ? cacheMaps.get(key) : null;
	}

	/**
	 * Saves the current map under currentKey. When currentKey is empty, startSaving does nothing.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaving(currentKey, cache);
		}
	}

	private void broadcastAlreadyInCache(final String fromUri, final String toPath)
	{
		final Intent in = new Intent();
		in.setAction("melody.ragas.ilayaraja.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI", fromUri);
		in.putExtra("melody.ragas.ilayaraja.songs.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(in);
	}

	/**
	 * Strict comparison: both times start at 0, so a new service reports no unsaved changes until
	 * something stamps lastActivityTime.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastActivityTime > lastSavedTime;
	}

	/**
	 * Built once and reused. The PROGRESS handler and download() change the content text and
	 * progress on this same builder. Its channel id "audio_cache" is the channel that onCreate
	 * creates on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so marking a URI twice (from download() and again from the
	 * DOWNLOADING event) keeps one entry.
	 */
	private void addPendingDownload(final String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * Saves the current map under the given key, even when that key differs from currentKey.
	 */
	final void saveCache(final String key)
	{
		startSaving(key, cache);
	}

	/**
	 * Each setter delegates to the current map. After onDestroy sets cache to null, they do
	 * nothing.
	 */
	@Override
	public final void setItemSize(final String key, final int size)
	{
		if (cache != null)
			cache.setSize(key, size);
	}

	@Override
	public final void setItemSizeAndState(final String key, final int size, final CacheItem.CacheState state)
	{
		if (cache != null)
			cache.setSizeAndState(key, size, state);
	}

	/**
	 * Sent both when a download for the current map finishes and when the updater reports a
	 * download saved into another map file.
	 */
	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		final Intent in = new Intent();
		in.setAction("melody.ragas.ilayaraja.songs.AudioCache.broadcast.DOWNLOADED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI", fromUri);
		in.putExtra("melody.ragas.ilayaraja.songs.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(in);
	}

	@Override
	public final void setItemState(final String key, final CacheItem.CacheState state)
	{
		if (cache != null)
			cache.setState(key, state);
	}

	/**
	 * If no map is registered under the key, an empty map is registered and adopted, and a load is
	 * started; the loader's LOADED reply for this key then calls back here with mergeChanges true.
	 * If a map is registered, it is adopted and given this service's listeners.
	 */
	final void setCurrentKey(final String key, final boolean mergeChanges)
	{
		final AudioCacheMap map = AudioCacheService.getCacheMap(key);
		if (map == null)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
			cache.statusListener = statusListener;
			AudioCacheService.putCacheMap(key, cache);
			startLoading(key);
		}
		else
		{
			map.deleteListener = fileDeleteListener;
			map.statusListener = statusListener;
			// Folds the entries of the map being replaced into the registered one. This is skipped
			// when merging is off, or when both are the same object.
			if (mergeChanges && cache != null && map != cache)
				map.mergeFrom(cache);
			cache = map;
		}
		// Set last, so both paths leave currentKey naming the map now held in cache.
		currentKey = key;
	}

	/**
	 * Returns true when the URI is already pending, when its file is already cached and present,
	 * or when a download was started. Returns false for a null cache, an empty URI, or no network.
	 * The count is raised before the checks; every early exit lowers it again, so only a started
	 * download leaves it raised for a receiver to lower.
	 */
	@Override
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent)
	{
		// Checked before counting, so a repeated request for the same URI does not raise
		// activeDownloads.
		if (isPending(fromUri))
			return true;
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
		if (cache == null || fromUri == null || fromUri.length() == 0)
		{
			endForegroundNotification();
			return false;
		}
		// A cached entry whose file no longer exists falls through and is downloaded again.
		if (!overwrite && cache.isCached(fromUri))
		{
			String toPath = cache.getPath(fromUri);
			if (new File(toPath).exists())
			{
				cache.setState(fromUri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				endForegroundNotification();
				return true;
			}
		}
		if (NetworkUtils.isAvailable())
		{
			// Setting QUEUED fires statusListener, which broadcasts STATUS_CHANGE and marks the
			// map unsaved.
			cache.setState(fromUri, CacheItem.CacheState.QUEUED);
			// The result of mkdirs is ignored; an existing directory is fine.
			new File(cache.getDirectory()).mkdirs();
			// A new path is created and stored on the item, then read back for the TO_PATH extra.
			String toPath = cache.createPath(fromUri);
			cache.setPath(fromUri, toPath);
			final Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI", fromUri);
			downloadIntent.putExtra("melody.ragas.ilayaraja.songs.extra.TO_PATH", cache.getPath(fromUri));
			downloadIntent.putExtra("melody.ragas.ilayaraja.songs.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("melody.ragas.ilayaraja.songs.extra.AUTOPLAY", autoPlay);
			// The receiver reads this name back from the downloader's broadcasts to decide
			// isCurrent. If currentKey has changed by then, the result is sent to the updater
			// instead.
			downloadIntent.putExtra("melody.ragas.ilayaraja.songs.extra.AUDIO_CACHE_FILENAME", currentKey);
			downloadIntent.putExtra("melody.ragas.ilayaraja.songs.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoPlayIntent != null)
				downloadIntent.putExtra("melody.ragas.ilayaraja.songs.extra.AUTOPLAY_INTENT", autoPlayIntent);
			// The downloader always gets OVERWRITE false. The overwrite argument here only decides
			// whether the cached-file check above is skipped.
			downloadIntent.putExtra("melody.ragas.ilayaraja.songs.extra.OVERWRITE", false);
			// Responses of type text/html are listed as unacceptable to the downloader.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			downloadIntent.putStringArrayListExtra("melody.ragas.ilayaraja.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(downloadIntent);
			// Marked pending only after the service start, and only on this path; every other exit
			// above leaves pendingDownloads unchanged.
			addPendingDownload(fromUri);
			return true;
		}
		endForegroundNotification();
		return false;
	}

	@Override
	public final String getCacheDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}

	/**
	 * A request for the file already being loaded is ignored, as is a null or empty name. Loading
	 * the queued name clears the queue.
	 */
	final void startLoading(final String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
		{
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("melody.ragas.ilayaraja.songs.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(queuedFileName))
				queuedFileName = "";
		}
	}

	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		final Intent in = new Intent();
		in.setAction("melody.ragas.ilayaraja.songs.AudioCache.broadcast.DELETED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI", fromUri);
		in.putExtra("melody.ragas.ilayaraja.songs.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(in);
	}

	@Override
	public final void setItemCached(final String key, final boolean isDownloaded)
	{
		if (cache != null)
			cache.setCached(key, isDownloaded);
	}

	/**
	 * Carries an empty FILE extra and no message, unlike broadcastErrorMessage.
	 */
	final void broadcastError()
	{
		final Intent in = new Intent();
		in.setAction("melody.ragas.ilayaraja.songs.AudioCache.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("melody.ragas.ilayaraja.songs.extra.FILE", "");
		localBroadcastManager.sendBroadcast(in);
	}

	final void broadcastErrorMessage(final String key, final String message)
	{
		final Intent in = new Intent();
		in.setAction("melody.ragas.ilayaraja.songs.AudioCache.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("melody.ragas.ilayaraja.songs.extra.ERROR_MESSAGE", message);
		in.putExtra("melody.ragas.ilayaraja.songs.extra.FILE", key);
		localBroadcastManager.sendBroadcast(in);
	}

	/**
	 * False when no downloads are pending or the key is null.
	 */
	final boolean isPending(final String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	@Override
	public final boolean downloadWithDefaults(final String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns false unless the key is cached. Otherwise it returns true, even when the path is
	 * empty and nothing changes. The state changes only in the delete callback, and only on success.
	 */
	@Override
	public final boolean deleteCachedFile(final String key)
	{
		if (cache == null || key == null || key.length() <= 0 || !cache.isCached(key))
			return false;
		final String path = cache.getPath(key);
		// An empty or null path leaves the item untouched, but the method still returns true.
		if (path != null && path.length() > 0)
		{
			if (new File(path).exists())
			{
				// The delete runs asynchronously; the callback clears the cached flag and resets
				// the state only if the deletion succeeded.
				new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override
					public void onDeleted(final boolean success)
					{
						if (success)
						{
							cache.setCached(key, false);
							cache.setState(key, CacheItem.CacheState.READY);
							broadcastDeleted(key, path);
						}
						else
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}).execute(path);
			}
			else
			{
				// The file is already gone, so the flags are cleared at once, without a DELETED
				// broadcast.
				cache.setCached(key, false);
				cache.setState(key, CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	@Override
	public final CacheItem getItem(final String key)
	{
		// Falls back to CacheItem.empty() after onDestroy has cleared cache.
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean hasItem(final String key)
	{
		return cache != null && cache.hasItem(key);
	}

	@Override
	public final boolean isItemCached(final String key)
	{
		return cache != null && cache.isCached(key);
	}

	@Override
	public final String getItemPath(final String key)
	{
		return cache != null ? cache.getPath(key) : "";
	}

	@Override
	public final String getItemTempPath(final String key)
	{
		return cache != null ? cache.getTempPath(key) : "";
	}

	final void broadcastLoaded(final String key)
	{
		final Intent in = new Intent();
		in.setAction("melody.ragas.ilayaraja.songs.AudioCache.broadcast.LOADED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("melody.ragas.ilayaraja.songs.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(in);
	}

	final void broadcastCancelled(final String key)
	{
		final Intent in = new Intent();
		in.setAction("melody.ragas.ilayaraja.songs.AudioCache.broadcast.CANCELLED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("melody.ragas.ilayaraja.songs.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(in);
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Sets up the notification channel, makes sure a map with statusListener exists, and registers
	 * each receiver once. The null checks keep a receiver from being registered twice.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// NotificationChannel exists only from API 26. The channel is low importance, hidden on
		// the lock screen, and uses no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel =
					new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The shared AudioCacheMap.EMPTY map is replaced with a fresh one, so statusListener is
		// never attached to it.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
		cache.statusListener = statusListener;
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("melody.ragas.ilayaraja.songs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("melody.ragas.ilayaraja.songs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("melody.ragas.ilayaraja.songs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Reset together with the receiver's registration, so replies from before this
			// instance existed cannot match.
			savingFileName = "";
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("melody.ragas.ilayaraja.songs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("melody.ragas.ilayaraja.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("melody.ragas.ilayaraja.songs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("melody.ragas.ilayaraja.songs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("melody.ragas.ilayaraja.songs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("melody.ragas.ilayaraja.songs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("melody.ragas.ilayaraja.songs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Unregisters first, so late replies are not handled, then saves while cache is still set. It
	 * then detaches the listeners, since the map may stay in the static registry and would
	 * otherwise call back into this service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// With cache null, the CacheController methods return defaults or do nothing.
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Expects every start intent to carry an action. START and SET_ITEM do nothing here.
	 * START_NOT_STICKY means the system does not restart the service with a null intent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent.getAction();
		if (action.equals("melody.ragas.ilayaraja.songs.AudioCache.action.START"))
		{
		}
		else if (action.equals("melody.ragas.ilayaraja.songs.AudioCache.action.SAVE_CACHE"))
		{
			String key = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FILENAME");
			// An empty FILENAME falls back to currentKey when one is set.
			if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0)
				key = currentKey;
			// Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
			// hasUnsavedChanges is true.
			if (!intent.getBooleanExtra("melody.ragas.ilayaraja.songs.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				saveCache(key);
		}
		else if (action.equals("melody.ragas.ilayaraja.songs.AudioCache.action.LOAD_CACHE"))
		{
			String key = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FILENAME");
			if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0)
				key = currentKey;
			startLoading(key);
		}
		else if (action.equals("melody.ragas.ilayaraja.songs.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("melody.ragas.ilayaraja.songs.AudioCache.action.DOWNLOAD"))
		{
			// Maps the intent's extras onto download(). A missing OVERWRITE or AUTOPLAY reads as
			// false.
			download(intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI"), intent.getBooleanExtra("melody.ragas.ilayaraja.songs.extra.OVERWRITE", false),
					intent.getBooleanExtra("melody.ragas.ilayaraja.songs.extra.AUTOPLAY", false), intent.getParcelableExtra("melody.ragas.ilayaraja.songs.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("melody.ragas.ilayaraja.songs.AudioCache.action.DELETE"))
		{
			// deleteCachedFile returns false at once for a missing FROM_URI.
			deleteCachedFile(intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		return true;
	}

	/**
	 * Handles the downloader's events. An event counts if it belongs to the current map file
	 * (isCurrent), or if the current map holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started while the same map file was current.
			final boolean isCurrent = filename != null && filename.equals(currentKey);
			// This if and the chain at the next if both test the same action, so at most one
			// branch runs for a given event.
			if ("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
				{
					final String toPath = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.TO_PATH");
					cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Also marks as pending the downloads that were not started by download()
					// here, so their later events count down activeDownloads.
					addPendingDownload(fromUri);
					final Intent in = new Intent();
					in.setAction("melody.ragas.ilayaraja.songs.AudioCache.broadcast.DOWNLOADING");
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI", fromUri);
					in.putExtra("melody.ragas.ilayaraja.songs.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(in);
				}
			}
			if ("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cache.hasItem(fromUri))
					{
						final String toPath = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.TO_PATH");
						// The item is flagged cached before its state is set, so listeners that
						// see DOWNLOADED find it already cached.
						cache.setCached(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (isCurrent && intent.getBooleanExtra("melody.ragas.ilayaraja.songs.extra.AUTOPLAY", false))
						{
							final PendingIntent autoplayIntent = intent.getParcelableExtra("melody.ragas.ilayaraja.songs.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									// A cancelled PendingIntent is ignored, and the download still
									// completes normally.
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}
						// Decided before the URI is removed from the pending set, because
						// isPending would report false afterwards.
						final boolean decActiveDownloads = isCurrent || isPending(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						if (isCurrent)
							broadcastDownloaded(fromUri, toPath);
						if (decActiveDownloads)
						{
							// Same countdown as endForegroundNotification: at zero it saves
							// changes and leaves the foreground.
							activeDownloads -= 1;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// When isCurrent is false and the current map also holds the uri, both this
					// branch and the one above run; the autoplay intent and the DOWNLOADED
					// broadcast are then left to the updater's SAVED reply.
					if (!isCurrent)
					{
						// the download belongs to another cache file, so update that file instead
						final String toPath = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.TO_PATH");
						// All of the file name, URI and path must be non-empty, or the other map
						// file is not updated.
						if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
						{
							final Intent updateIntent = new Intent("melody.ragas.ilayaraja.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT among
							// them. It then adds the file name, plus the KEY and PATH that the
							// updater receiver reads its replies by.
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("melody.ragas.ilayaraja.songs.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("melody.ragas.ilayaraja.songs.extra.KEY", fromUri);
							updateIntent.putExtra("melody.ragas.ilayaraja.songs.extra.PATH", toPath);
							// Started as a foreground service, like the saver.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
				{
					// Missing extras read as 0, which shows an empty progress bar.
					final long progress = intent.getLongExtra("melody.ragas.ilayaraja.songs.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("melody.ragas.ilayaraja.songs.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.TO_PATH");
					// Shows only the last path segment. Example: "/a/b/song.mp3" gives "song.mp3".
					// A path with no '/' is split on '\\', and a path with neither is shown whole.
					String shownName = "";
					if (toPath != null)
					{
						shownName = toPath;
						int pos = shownName.lastIndexOf('/');
						if (pos < 0)
							pos = shownName.lastIndexOf('\\');
						if (pos >= 0)
							shownName = shownName.substring(pos + 1);
					}
					final Notification n = getNotificationBuilder().setContentText(shownName).setProgress((int) total, (int) progress, false).build();
					// Uses the foreground notification's id, so the notification is updated in
					// place rather than duplicated.
					notificationManager.notify(R.id.audio_download_notification, n);
				}
			}
			else if ("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
				{
					// The state is set for any matching URI, but only current or pending downloads
					// lower the count.
					cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
					if (isCurrent || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("melody.ragas.ilayaraja.songs.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
				{
					// A download error message is forwarded with FILE set to the URI. Without a
					// message, the generic error broadcast is sent instead.
					cache.setState(fromUri, CacheItem.CacheState.ERROR);
					final String errorMessage = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						final Intent in = new Intent();
						in.setAction("melody.ragas.ilayaraja.songs.AudioCache.broadcast.ERROR");
						in.addCategory(Intent.CATEGORY_DEFAULT);
						in.putExtra("melody.ragas.ilayaraja.songs.extra.ERROR_MESSAGE", errorMessage);
						in.putExtra("melody.ragas.ilayaraja.songs.extra.FILE", fromUri);
						localBroadcastManager.sendBroadcast(in);
					}
					else
						broadcastError();
					// Same cleanup as CANCELLED: remove the URI from pending and count down.
					if (isCurrent || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the saver's replies. Each outcome clears savingFileName and starts the queued load,
	 * but only when the reply names the save in progress.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("melody.ragas.ilayaraja.songs.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					// Uses the save's start time, so changes made while the save ran remain
					// unsaved.
					lastSavedTime = savingStartTime;
					final Intent in = new Intent();
					in.setAction("melody.ragas.ilayaraja.songs.AudioCache.broadcast.SAVED");
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra("melody.ragas.ilayaraja.songs.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(in);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						// A queued load starts only after the save ends, whichever way it ends.
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("melody.ragas.ilayaraja.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("melody.ragas.ilayaraja.songs.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's replies in two modes. With MERGE_AND_DELETE, a different file is folded
	 * into the current map. Without it, a finished load of currentKey is adopted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("melody.ragas.ilayaraja.songs.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// Merge mode only acts on a file other than currentKey whose map is already
					// registered; otherwise nothing happens and no broadcast is sent.
					if (intent.getBooleanExtra("melody.ragas.ilayaraja.songs.extra.MERGE_AND_DELETE", false))
					{
						boolean needDelete = false;
						if (filename.length() > 0 && !filename.equals(currentKey))
						{
							final AudioCacheMap newCache = getCacheMap(filename);
							if (newCache != null)
							{
								newCache.deleteListener = fileDeleteListener;
								newCache.statusListener = statusListener;
								if (newCache != cache)
								{
									// Entries of the current map are merged into the loaded map,
									// which then becomes the current map.
									if (cache != null)
										newCache.mergeFrom(cache);
								}
								cache = newCache;
								// Registered under currentKey, so the next save writes the merged
								// content to the current file.
								putCacheMap(currentKey, cache);
								needDelete = true;
								// The merged file is deleted from the app's private files
								// directory. The result of the deletion is not used.
								final File saveFile = getFileStreamPath(filename);
								final String path = saveFile.getAbsolutePath();
								if (saveFile.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onDeleted(final boolean success)
										{
										}
									}).execute(path);
								}
								// After marking the file not found in preferences, its map is
								// dropped from the registry, so it cannot be adopted later.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null && filename.length() > 0)
									cacheMaps.remove(filename);
							}
						}
						if (needDelete)
						{
							// Stamped so the merged map counts as unsaved and the next save writes
							// it.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentKey))
					{
						// Adopts the registered map for this key and merges the map used while
						// loading into it.
						setCurrentKey(filename, true);
						if (filename.equals(queuedFileName))
							queuedFileName = "";
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
					else if (filename.equals(loadingFileName))
						loadingFileName = "";
				}
			}
			else if ("melody.ragas.ilayaraja.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("melody.ragas.ilayaraja.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FILENAME");
				// In merge mode, a missing file is only recorded in preferences and no error is
				// broadcast.
				if (intent.getBooleanExtra("melody.ragas.ilayaraja.songs.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);
				else
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("melody.ragas.ilayaraja.songs.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.FILENAME");
				// Errors from merge-mode loads are ignored.
				if (!intent.getBooleanExtra("melody.ragas.ilayaraja.songs.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's replies for downloads that were stored into a map file other than the
	 * current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("melody.ragas.ilayaraja.songs.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					final String toPath = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.PATH");
					// The autoplay intent travels in the extras copied from the download event, so
					// playback starts only once the other file has been updated.
					if (intent.getBooleanExtra("melody.ragas.ilayaraja.songs.extra.AUTOPLAY", false))
					{
						final PendingIntent autoplayIntent = intent.getParcelableExtra("melody.ragas.ilayaraja.songs.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
							}
						}
					}
					// A pending download also counts down activeDownloads. Otherwise only the
					// DOWNLOADED broadcast is sent.
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						activeDownloads -= 1;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("melody.ragas.ilayaraja.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.KEY");
				// Only pending downloads are cleaned up and counted down. No broadcast is sent for
				// a cancelled update.
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads -= 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("melody.ragas.ilayaraja.songs.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("melody.ragas.ilayaraja.songs.extra.KEY");
				// Same handling as CANCELLED: an update error is not broadcast.
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads -= 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

}
