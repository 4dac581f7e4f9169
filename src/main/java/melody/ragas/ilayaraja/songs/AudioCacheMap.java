package melody.ragas.ilayaraja.songs;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The songs of one cache file by uri, least recently used first. Past maxSize the least recently
 * used song leaves, and its cached file is deleted. The service uses a map on the main thread
 * while AudioCacheSaver and AudioCacheUpdater use it on theirs, hence the locks.
 */
public class AudioCacheMap
{
	public interface FileDeleteListener
	{
		void onFileDeleted(String key, String toPath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile CacheController.StatusListener statusListener;
	public volatile FileDeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, final FileDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
			{
				if (size() <= maxSize)
					return false;
				final CacheItem item = eldest.getValue();
				final FileDeleteListener listener = AudioCacheMap.this.deleteListener;
				if (item.cached)
				{
					final boolean success = new File(item.path).delete();
					if (listener != null)
						listener.onFileDeleted(eldest.getKey(), item.path, success);
				}
				return true;
			}
		};
	}

	/**
	 * The item of the key, made where the map has none.
	 */
	private CacheItem item(final String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasItem(final String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(final String key)
	{
		final CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public boolean isCached(final String key)
	{
		return getItem(key).cached;
	}

	public synchronized void setCached(final String key, final boolean cached)
	{
		item(key).cached = cached;
	}

	public String getPath(final String key)
	{
		return getItem(key).path;
	}

	public synchronized void setPath(final String key, final String path)
	{
		item(key).path = path;
	}

	/**
	 * Where HttpDownloads writes the item's file while downloading it.
	 */
	public String getTempPath(final String key)
	{
		final String path = getPath(key);
		return path.length() > 0 ? path + HttpDownloads.TEMP_SUFFIX : "";
	}

	public synchronized void setSize(final String key, final int size)
	{
		item(key).size = size;
	}

	public void setSizeAndState(final String key, final int size, final CacheItem.CacheState state)
	{
		setSize(key, size);
		setState(key, state);
	}

	/**
	 * Tells the status listener when the state changes.
	 */
	public void setState(final String key, final CacheItem.CacheState state)
	{
		final boolean changed;
		synchronized (this)
		{
			final CacheItem item = item(key);
			changed = item.state != state;
			item.state = state;
		}
		final CacheController.StatusListener listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(key, state);
	}

	/**
	 * The app's own folder on external storage, which needs no storage permission.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/melody.ragas.ilayaraja.songs/files/audio").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the uri's file name that no file and no other item
	 * holds yet: "song.mp3", else "song-1.mp3", "song-2.mp3" and so on.
	 */
	public synchronized String createPath(final String key)
	{
		final String name = URLUtil.guessFileName(key, null, null);
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists() || isHeldByOther(key, file.getAbsolutePath()); i++)
			file = new File(getDirectory(), base + "-" + i + extension);
		return file.getAbsolutePath();
	}

	private boolean isHeldByOther(final String key, final String path)
	{
		for (final Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			if (!entry.getKey().equals(key) && entry.getValue().path.equals(path))
				return true;
		}
		return false;
	}

	/**
	 * The other map's items come in as the newer ones, replacing those of the same key.
	 */
	public void mergeFrom(final AudioCacheMap other)
	{
		final Map<String, CacheItem> newer;
		synchronized (other)
		{
			newer = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			items.putAll(newer);
		}
	}

	/**
	 * Writes each item's key, path, size and cached flag, least recently used first.
	 */
	public synchronized void writeTo(final OutputStream stream) throws IOException
	{
		final DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue().path);
			out.writeInt(entry.getValue().size);
			out.writeBoolean(entry.getValue().cached);
		}
		out.flush();
	}

	/**
	 * Reads back what writeTo wrote into this map.
	 */
	public synchronized void readFrom(final InputStream stream) throws IOException
	{
		final DataInputStream in = new DataInputStream(stream);
		for (int count = in.readInt(); count > 0; count--)
		{
			final CacheItem item = item(in.readUTF());
			item.path = in.readUTF();
			item.size = in.readInt();
			item.cached = in.readBoolean();
		}
	}
}
