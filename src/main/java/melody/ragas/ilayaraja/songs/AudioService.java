package melody.ragas.ilayaraja.songs;

/**
 * The audio player as far as the playlist manager tells it anything: it keeps the playlist it was
 * last given, loaded or expanded. Nothing here plays it.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void playlistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void playlistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
}
