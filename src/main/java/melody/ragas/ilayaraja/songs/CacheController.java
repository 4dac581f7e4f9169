/*
 * Declares the audio cache's per-key item operations and download requests, keyed by song uri as
 * in AudioCacheMap; StatusListener receives the state changes that a map reports.
 */
package melody.ragas.ilayaraja.songs;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache (AudioCacheService, handed over by its
 * ServiceBinder).
 */
public interface CacheController
{
	/**
	 * AudioCacheMap.setState calls this only when the state actually changes, after releasing the
	 * map's lock, on the thread that set it.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	void setItemSize(String key, int size);

	void setItemSizeAndState(String key, int size, CacheItem.CacheState state);

	void setItemState(String key, CacheItem.CacheState state);

	void setItemCached(String key, boolean isDownloaded);

	boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

	boolean downloadWithDefaults(String fromUri);

	boolean deleteCachedFile(String key);

	String getCacheDirectory();

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isItemCached(String key);

	String getItemPath(String key);

	String getItemTempPath(String key);
}
