package melody.ragas.ilayaraja.songs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of tracks. Storage loads and saves one as JSON in the app's private files; Expander
 * makes a longer one from it.
 */
public class Playlist {
	public String id;
	public String title;
	public String description;
	public String creator;
	public String artwork;
	public final ArrayList<Track> tracks = new ArrayList<>();

	/**
	 * One entry of a playlist, as the expand arrays give it.
	 */
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(final String file, final String title, final String description, final String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	private Playlist(final String id, final List<Track> tracks, final String title, final String description,
			final String creator, final String artwork) {
		this.id = id;
		this.tracks.addAll(tracks);
		this.title = title;
		this.description = description;
		this.creator = creator;
		this.artwork = artwork;
	}

	/**
	 * Builds one from what the storage loaded.
	 */
	public Playlist(final Storage storage, final Context context) {
		this(storage.playlist.id, storage.playlist.tracks, storage.playlist.title, storage.playlist.description,
				storage.playlist.creator, storage.playlist.artwork);
	}

	/**
	 * Loads a playlist from, or saves one to, a private file of the app. A load stops where its
	 * state has been set to CANCELLED.
	 */
	public static class Storage {
		public enum State {
			PENDING,
			RUNNING,
			CANCELLED,
			FAILED,
			FINISHED
		}

		public volatile State state = State.PENDING;
		/**
		 * When the file was saved, in ms.
		 */
		public long timestamp;
		private Playlist playlist;

		public Storage() {
		}

		public Storage(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException where there is no such file
		 * @throws IOException where it can't be read or isn't a playlist
		 */
		public void load(final Context context, final String fileName) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					text.write(buffer, 0, n);
				}
			}
			catch (IOException ioe) {
				state = State.FAILED;
				throw ioe;
			}
			if (isCancelled()) {
				return;
			}
			try {
				final JSONObject json = new JSONObject(text.toString("UTF-8"));
				final JSONArray jsonTracks = json.getJSONArray("tracks");
				final List<Track> loaded = new ArrayList<>();
				for (int i = 0; i < jsonTracks.length(); i++) {
					final JSONObject track = jsonTracks.getJSONObject(i);
					loaded.add(new Track(track.optString("file", null), track.optString("title", null),
							track.optString("description", null), track.optString("trackType", null)));
				}
				timestamp = json.getLong("timestamp");
				playlist = new Playlist(json.optString("id", null), loaded, json.optString("title", null),
						json.optString("description", null), json.optString("creator", null), json.optString("artwork", null));
				state = State.FINISHED;
			}
			catch (JSONException je) {
				state = State.FAILED;
				throw new IOException(fileName + " is not a playlist", je);
			}
		}

		/**
		 * Writes the playlist with the time of saving.
		 */
		public void save(final Context context, final String fileName) throws IOException {
			state = State.RUNNING;
			timestamp = System.currentTimeMillis();
			final byte[] bytes;
			try {
				final JSONArray jsonTracks = new JSONArray();
				for (final Track track : playlist.tracks) {
					jsonTracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				bytes = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("description", playlist.description)
						.put("creator", playlist.creator).put("artwork", playlist.artwork).put("tracks", jsonTracks)
						.toString().getBytes("UTF-8");
			}
			catch (JSONException je) {
				state = State.FAILED;
				throw new IOException(je);
			}
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(bytes);
			}
			catch (IOException ioe) {
				state = State.FAILED;
				throw ioe;
			}
			state = State.FINISHED;
		}
	}

	/**
	 * Makes a new playlist of the source's id and tracks followed by added ones.
	 */
	public static class Expander {
		public enum State {
			PENDING,
			RUNNING,
			CANCELLED,
			FINISHED
		}

		public volatile State state = State.PENDING;
		public String title;
		public String description;
		public String creator;
		public String artwork;
		private final String id;
		private final List<Track> tracks;

		public Expander(final String id, final List<Track> tracks) {
			this.id = id;
			this.tracks = new ArrayList<>(tracks);
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Appends one track for each entry of files; the other arrays give its values by index.
		 */
		public Expander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * @return the new playlist, or null once cancelled
		 */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = State.FINISHED;
			return new Playlist(id, tracks, title, description, creator, artwork);
		}
	}
}
