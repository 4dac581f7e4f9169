package melody.ragas.ilayaraja.songs;

/**
 * One song in an AudioCacheMap: where its file is, how big it is, what is happening to it and
 * whether its file is in the cache.
 */
public class CacheItem
{
	public enum CacheState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public int size;
	public CacheState state = CacheState.READY;
	public boolean cached;

	/**
	 * What a map answers for a key it doesn't hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
