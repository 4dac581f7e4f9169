package melody.ragas.ilayaraja.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists.
 * <p/>
 * Use the {@link #createLoadIntent} method to create a suitable Intent
 * for triggering a playlist load.
 * <p/>
 * The status of the latest operation is persisted in the shared preferences
 * and the results are sent as local broadcasts:
 *
 *     * PlaylistManager.broadcast.PLAYLIST_LOADED
 *     * PlaylistManager.broadcast.PLAYLIST_SAVED
 *     * PlaylistManager.broadcast.PLAYLIST_EXPANDED
 *     * PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 *     * PlaylistManager.broadcast.ERROR
 */
public class Audioplayer_1593062371_cf158d89a3_PlaylistManager extends IntentService {
	// Set the required action for an Intent in a way which will uniquely
	// identify it for this app
	private static final String ACTION_PREFIX = "melody.ragas.ilayaraja.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "melody.ragas.ilayaraja.songs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "melody.ragas.ilayaraja.songs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "melody.ragas.ilayaraja.songs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "melody.ragas.ilayaraja.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "melody.ragas.ilayaraja.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "melody.ragas.ilayaraja.songs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "melody.ragas.ilayaraja.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "melody.ragas.ilayaraja.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "melody.ragas.ilayaraja.songs.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PREFS_NAME = "melody.ragas.ilayaraja.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Written by onStartCommand and onDestroy on the main thread while onHandleIntent runs on the
	 * worker thread, so these fields are volatile to keep both sides in sync.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status;

	/**
	 * Static, so the playlist handed from a load to a later expand or save survives between
	 * intents and service instances in the same process.
	 */
	private static Playlist currentPlaylist; // The current Music playlist


	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Audioplayer_1593062371_cf158d89a3_PlaylistManager() {
		super("Audioplayer_1593062371_cf158d89a3_PlaylistManager");
		// This only sets the in-memory value; the persisted status stays unchanged until the first
		// setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Create an Intent for triggering a playlist load
	 *
	 * @param context The Context in which the Intent should start this service.
	 * @param fileName The file containing the playlist
	 * @return An {@link Intent}
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD,
				null, // Uri
				context,
				Audioplayer_1593062371_cf158d89a3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check, so a load started from here never reports STALE. The
		// 24-hour default in onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * A common prefix for sharing between Actions and Broadcasts,
	 * so that other components within the app can create/listen for them
	 *
	 * @return a String
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Load a Playlist from a named file.
	 *
	 * @param fileName the name of the file containing the playlist
	 * @param maxAgeMillisecs after how many milliseconds the file is no
	 * 		longer deemed to be fresh; zero or less means no limit
	 * @return the loaded Playlist object, or {@code null}
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist ret = null;
		loader = new Playlist.Storage();
		try {
			// The time is taken before loading, so the time the load itself takes does not count
			// toward the file's age.
			final long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, fileName);
			// A cancelled load sets no status here, so the status stays whatever the caller last
			// set. A FAILED one that threw nothing is an error all the same.
			if ((!loader.isCancelled()) &&
					loader.state != Playlist.Storage.State.FAILED) {
				// Say the limit is 86400000 and the file is one hour old: ageMillis is 3600000 and
				// the file is FRESH. A timestamp ahead of the clock gives a negative age, which
				// counts as STALE unless the limit is disabled.
				final long ageMillis = currentTimeMillis - loader.timestamp;
				if (maxAgeMillisecs <= 0 ||
						(ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
					ret = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told only about fresh loads; stale files produce no
					// Playlist.
					AudioService.playlistLoaded(ret);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.state == Playlist.Storage.State.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret;
	}

	/**
	 * Reads the status of the ongoing playlist operation from the device.
	 *
	 * @param context the Context wherein to read the status
	 *
	 * @return the {@link PlaylistStatus} of the persisted status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// The stored string must be a PlaylistStatus constant name, because valueOf throws
				// IllegalArgumentException for any other value.
				ret = PlaylistStatus.valueOf(statusStr);
			}
		}
		return ret;
	}

	/**
	 * Broadcast that the playlist has been saved
	 */
	private void broadcastPlaylistSaved(final String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast the appropriate error type
	 *
	 * @param fileName name of the file containing the playlist
	 * @param id id of the playlist
	 */
	private void broadcastError(final String fileName, final String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers must call setStatus before broadcasting.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Persist the status on the device
	 *
	 * @param key the key to use
	 * @param newStatus the {@link PlaylistStatus}
	 */
	private void persistStatus(final String key, final PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param newPlaylist the playlist to make current
	 */
	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Saves the contents of the given playlist to the given file and
	 * broadcasts {@link #BROADCAST_PLAYLIST_SAVED} on success or
	 * {@link #BROADCAST_ERROR} on failure.
	 *
	 * @param playlistToSave The playlist to be saved
	 * @param fileName the filename to use
	 */
	private void savePlaylist(final Playlist playlistToSave, final String fileName) {
		// A null or empty file name, or no playlist, fails at once with ERROR_SAVING and nothing
		// is written.
		if ((playlistToSave == null ||
				fileName == null) ||
				"".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			boolean isSaved = false;
			// This replaces the loader field, so a later CANCEL or onDestroy acts on this save's
			// Storage.
			loader = new Playlist.Storage(playlistToSave);
			try {
				loader.save(this, fileName);
				isSaved = true;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
			if (isSaved) {
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			}
			else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Set the current status
	 *
	 * @param newStatus the {@link PlaylistStatus}
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first because the broadcast helpers read it. Persisting it lets other
		// components query the status through readStatus.
		status = newStatus;
		persistStatus(STATUS_KEY, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is there a expansion operation currently in progress?
	 *
	 * @param context the Context within which to check
	 * @return {@code true} iff there is. {@code false} otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is there a loading operation currently in progress?
	 *
	 * @param context the Context within which to check
	 * @return {@code true} iff there is. {@code false} otherwise.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING counts as in progress both here and in isSaving, since an expand may end in a
		// save.
		return (currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is there a saving operation currently in progress?
	 *
	 * @param context the Context within which to check
	 * @return {@code true} iff there is. {@code false} otherwise.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Ask any running operations to stop
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
					(loader.state == Playlist.Storage.State.PENDING ||
					loader.state == Playlist.Storage.State.RUNNING)) {
				loader.state = Playlist.Storage.State.CANCELLED;
			}
		}
		if (expander != null &&
				(expander.state == Playlist.Expander.State.PENDING ||
				expander.state == Playlist.Expander.State.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName == null ||
						"".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					// Load the playlist
					final Playlist audioList = loadPlaylist(fileName, maxAgeMillisecs);
					// Notify the app that the loader has finished
					if (cancelled ||
							(loader != null &&
							loader.isCancelled()) ||
							(expander != null &&
							expander.isCancelled())) {
						// This is checked before the null result, so a cancelled load reports
						// CANCELLED_LOADING through the error broadcast, not PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (audioList == null) {
						// Loading of the list was not successful
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// Broadcast the playlist we have just loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is made current before broadcasting, so receivers
						// calling getCurrentPlaylist get this list.
						setCurrentPlaylist(audioList);
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, audioList.id);
						// Now do the broadcast
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false; // Do not save by default
				Playlist currentPlaylist = getCurrentPlaylist();
				String srcPlaylistId = null;
				int titlesResId = 0; // Invalid res id
				int filesResId = 0; // Invalid res id
				int descriptionsResId = 0; // Invalid res id
				int trackTypesResId = 0; // Invalid res id
				String fileName = null;
				if (currentPlaylist == null) {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				srcPlaylistId = currentPlaylist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off saving. A null name with the flag set still reaches
				// savePlaylist, which reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				Resources resources = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if ((resources = getResources()) != null) {
					expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.tracks);
					String[] files; // The files for the expanded playlist
					String[] titles; // the expanded playlist item titles
					String[] descriptions; // descriptions for the expanded playlist items
					String[] trackTypes; // types of the tracks for the expanded playlist items
					// All four array ids are required. The default of 0 is never a valid
					// resource id, and getStringArray throws Resources.NotFoundException for
					// it.
					files = resources.getStringArray(filesResId);
					titles = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descriptionsResId);
					trackTypes = resources.getStringArray(trackTypesResId);
					expander.title = currentPlaylist.title;
					expander.description = currentPlaylist.description;
					expander.creator = currentPlaylist.creator;
					expander.artwork = currentPlaylist.artwork;
					expandedPlaylist = expander.addTracks(
							files,
							titles,
							descriptions,
							trackTypes
					).build();
				}
				// Notify the app that the expander has finished
				if (expander != null &&
						expander.isCancelled()) {
					// The expander's own cancel flag is checked before the result, so a cancelled
					// build is never made current.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(expandedPlaylist);
					// Broadcast the playlist we have just expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded list is made current before broadcasting, replacing the
					// source list.
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					// Now do the broadcast
					broadcastManager.sendBroadcast(broadcastIntent);
					if (saveAfterExpanding) {
						// The save runs only after the expanded broadcast, so receivers hear
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Any cancelling logic is provided in the onStartCommand method
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread when the intent arrives, ahead of the queued work, so
			// cancellation reaches a running operation at once. The flag is never cleared in this
			// instance.
			if (ACTION_CANCEL.equals(action)) {
				// stop processing actions from any further intents
				cancelled = true;
				// cancel any ongoing playlist-related operations
				if (loader != null) {
					loader.state = Playlist.Storage.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stop the service
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and it reaches onHandleIntent there as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
