package com.velsatix.aajseteripadmannewsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * A service agent for loading, expanding and optionally saving a playlist.
 * </p>
 * <p>
 * Operations are asynchronous and results are returned via broadcast intents. Loading
 * occurs from a private file written by a {@link Playlist.PlaylistLoader}.
 * </p>
 * <p>
 * Running operations can be cancelled with the {@link #CANCEL} action.
 * </p>
 * <p>
 * A loaded playlist is only used if its saved timestamp is within a given maximum age.
 * </p>
 *
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio234447_PlaylistManager extends IntentService {
    // action properties

    /**
     * Action to load a playlist
     */
    public static final String LOAD = "com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.action.LOAD";
    /**
     * Action to expand a playlist
     */
    public static final String EXPAND = "com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.action.EXPAND";
    /**
     * Action to save a playlist. The current playlist will be saved
     */
    public static final String SAVE = "com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.action.SAVE";
    /**
     * Action to cancel a PlaylistManager
     */
    public static final String CANCEL = "com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.action.CANCEL";
    // broadcast properties

    /**
     * Broadcast action if a playlist has been successfully loaded. Use
     * getStringExtra(FILENAME) to retrieve the playlist file name
     */
    public static final String PLAYLIST_LOADED = "com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager" +
            ".broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action if a playlist could not be loaded. Use getStringExtra(STATUS) to
     * retrieve the failure STATUS value, and getStringExtra(FILENAME) to retrieve the
     * playlist file name
     */
    public static final String PLAYLIST_NOT_LOADED = "com.velsatix.aajseteripadmannewsongs.Audio234447" +
            ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action if a playlist has successfully been expanded. Use
     * getStringExtra(PLAYLIST_ID) to retrieve the playlist id
     */
    public static final String PLAYLIST_EXPANDED = "com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager" +
            ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action if a playlist has successfully been saved. Use
     * getStringExtra(FILENAME) to retrieve the playlist file name
     */
    public static final String PLAYLIST_SAVED = "com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager" +
            ".broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action if a playlist could not be loaded, could not be expanded or
     * could not be saved. Use getStringExtra(STATUS) to retrieve the failure STATUS
     * value, and getStringExtra(FILENAME) to retrieve the playlist file name, and
     * getStringExtra(PLAYLIST_ID) to retrieve the playlist id
     */
    public static final String ERROR = "com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager" + ".broadcast.ERROR";
    // preference filename

    /**
     * Name of the preferences file holding the status
     */
    public static final String PREFS_FILE = "com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager";
    // extras

    /**
     * The extra id for the filename that a playlist should be saved to, or has been
     * saved to, or is loaded from
     */
    public static final String FILENAME = "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.FILENAME";
    /**
     * The extra id for the max age (millisecs) of a playlist file
     */
    public static final String MAX_AGE_MILLISECS = "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra" +
            ".MAX_AGE_MILLISECS";
    /**
     * The extra id for the playlist id
     */
    public static final String PLAYLIST_ID = "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The extra id for the failed status of any playlist operation
     */
    public static final String STATUS = "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.STATUS";
    /**
     * The extra id that can be used to indicate whether a playlist should be saved
     * after expanding
     */
    public static final String SAVE_AFTER_EXPANDING = "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra" +
            ".SAVE_AFTER_EXPANDING";
    /**
     * the extra that can be used to provide the resource id of the string array
     * of track files
     */
    public static final String FILES_RES_ID = "com" +
            ".velsatix.aajseteripadmannewsongs.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The extra that can be used to provide the resource id of the string array
     * of track titles
     */
    public static final String TITLES_RES_ID = "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra" +
            ".TITLES_RES_ID";
    /**
     * The extra that can be used to provide the resource id of the string array
     * of track descriptions
     */
    public static final String DESCRIPTIONS_RES_ID = "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra" +
            ".DESCRIPTIONS_RES_ID";
    /**
     * The extra that can be used to provide the resource id of the string array
     * of track types
     */
    public static final String TRACK_TYPES_RES_ID = "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra" +
            ".TRACK_TYPES_RES_ID";

    /**
     * The latest loaded or expanded Playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Current status of this PlaylistManager. Sent with ERROR and
     * PLAYLIST_NOT_LOADED broadcasts and stored in the preferences file.
     */
    private volatile PlaylistResult status = PlaylistResult.UNKNOWN;

    /**
     * The loader, expander and cancelled flag are written by onStartCommand on the main thread and
     * read by the worker thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader; // Used to save and load the persisted Playlist state
    private volatile Playlist.PlaylistExpander expander; // Used to expand the raw playlist data
    private volatile boolean cancelled; // If this PlaylistManager has been cancelled

    /**
     * This method should be used to get the current loaded or expanded playlist
     *
     * @return The current playlist or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist
     *
     * @param playlist The playlist to set as the current one
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist is shared by every instance and outlives a destroyed service
        // within the same process.
        currentPlaylist = playlist;
    }

    /**
     * Gets the current status of this PlaylistManager from the associated
     * preference file
     *
     * @return The stored status of this PlaylistManager
     */
    static PlaylistResult getStatus(ContextWrapper contextWrapper) {
        PlaylistResult storedStatus = PlaylistResult.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws if the stored name is no longer a PlaylistResult constant, so
            // renaming constants breaks reading statuses that were already stored.
            storedStatus = PlaylistResult.valueOf(settings.getString("STATUS", PlaylistResult.UNKNOWN.name()));
        }
        return storedStatus;
    }

    /** Call to find out if the current playlist is being expanded */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistResult.EXPANDING;
    }

    /** Call to find out if the current playlist is loading (e.g. loading from file) */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistResult storedStatus = getStatus(contextWrapper);
        // EXPANDING counts as loading and also, in isSaving, as saving, since an expand can end
        // with a save.
        return storedStatus == PlaylistResult.LOADING || storedStatus == PlaylistResult.EXPANDING;
    }

    /** Call to find out if the current playlist is saving  */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistResult storedStatus = getStatus(contextWrapper);
        return storedStatus == PlaylistResult.SAVING || storedStatus == PlaylistResult.EXPANDING;
    }

    public Audio234447_PlaylistManager() {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio234447_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Sets the status of this PlaylistManager in the associated preference file
     *
     * @param newStatus The active status of this PlaylistManager
     */
    private void setStatus(PlaylistResult newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a receiver that calls getStatus after the
                // broadcast that follows sees this status.
                editor.commit();
            }
        }
    }

    /**
     * If the status is not SAVING and the loader is non null and either
     * in a LOADING state or a SAVING state then it cancels the loader.
     * It also cancels any activity by the playlist expander.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader that is loading or saving while the
        // status is not SAVING is marked cancelled.
        if (status != PlaylistResult.SAVING && loader != null) {
            if (loader.state == Playlist.PlaylistLoader.LoadState.LOADING
                    || loader.state == Playlist.PlaylistLoader.LoadState.SAVING) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.CREATED
                    || expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Tasks get executed here. See {@link Audio234447_PlaylistManager#LOAD}, {@link #EXPAND},
     * {@link #SAVE} and {@link #CANCEL}
     *
     * @param intent The current Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist resultPlaylist;
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistResult.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                final long maxage_ms = intent.getLongExtra(
                        MAX_AGE_MILLISECS, 1000*60*60*24L); // 1 day
                if (filename != null && !"".equals(filename)) {
                    resultPlaylist = loadPlaylist(filename, maxage_ms);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as ERROR with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (resultPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            Audio234447_PlaylistManager.setCurrentPlaylist(resultPlaylist);
                            broadcast.putExtra(Audio234447_PlaylistManager.FILENAME, filename);
                            sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason last set by loadPlaylist, such as
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            broadcast.putExtra(Audio234447_PlaylistManager.STATUS, status.name());
                            broadcast.putExtra(Audio234447_PlaylistManager.FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistResult.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails immediately. Any filename, including an empty
                    // one, is passed on and goes into the broadcast only when it is non-null.
                    setStatus(PlaylistResult.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistResult.EXPANDING);
                final Playlist playlist = Audio234447_PlaylistManager.getCurrentPlaylist();
                // Get the data to expand from the resource ids given in the intent
                if (playlist != null) {
                    final String playlist_id = playlist.id;
                    // All four resource ids are needed. The default 0 is not a valid resource id,
                    // and getStringArray throws for it.
                    final int resid_files = intent.getIntExtra(FILES_RES_ID, 0);
                    final int resid_titles = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int resid_descs = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int resid_types = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // Only an empty filename is excluded here. A null filename with
                    // SAVE_AFTER_EXPANDING set still reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean save_after = (!"".equals(filename))
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistResult.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Already reported, so the checks below add no second error.
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            final String[] ex_files = res.getStringArray(resid_files);
                            final String[] ex_titles = res.getStringArray(resid_titles);
                            final String[] ex_descs = res.getStringArray(resid_descs);
                            final String[] ex_types = res.getStringArray(resid_types);
                            // Copying these settings lets the expanded playlist keep the
                            // playback options of the one it came from.
                            expander.shuffle = playlist.shuffle;
                            expander.autoPlay = playlist.autoPlay;
                            expander.repeat = playlist.repeat;
                            expander.startIndex = playlist.startIndex;
                            resultPlaylist = expander.expand(ex_files, ex_titles, ex_descs, ex_types).getPlaylist();
                        } else
                            resultPlaylist = null;
                    }
                    // Cancellation is checked before the null result, so a cancelled expand always
                    // reports CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistResult.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (resultPlaylist == null) {
                        setStatus(PlaylistResult.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        setStatus(PlaylistResult.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers read the expanded
                        // playlist. Saving happens only after the broadcast.
                        Audio234447_PlaylistManager.setCurrentPlaylist(resultPlaylist);
                        broadcast.putExtra(Audio234447_PlaylistManager.PLAYLIST_ID, resultPlaylist.id);
                        sendBroadcast(broadcast);
                        if (save_after)
                            savePlaylist(resultPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistResult.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistResult.SAVING);
                // Saves whatever playlist is current. If none is set, the result is an
                // ERROR_SAVING broadcast.
                Playlist playlist = Audio234447_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A CANCEL action sets cancelled true and cancels any active loader
     * or expander. It then stops the service by calling stopSelf().
     *
     * @param intent  The current Intent
     * @param flags Additional data about this request
     * @param startId Built by the System
     * @return The value returned by the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than in onHandleIntent because onStartCommand runs on the
        // main thread as soon as the intent arrives, while onHandleIntent runs queued intents one
        // at a time on the worker thread. Only this path can reach a load or expand that is
        // already running.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf() without a start id stops the service even if intents are still queued, so
            // those requests may never be handled.
            stopSelf();
        }
        // The CANCEL intent is still queued through the superclass, and onHandleIntent ignores it
        // when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a Playlist from the given filename file that is within the given
     * max age (millisecs).
     *
     * @param filename The file to load a Playlist from
     * @param maxage_ms The max age in millisecs, or 0 or less for no limit
     * @return The loaded Playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxage_ms) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before loading. Age is that time minus the saved
                // timestamp. For example, a file saved two hours ago has an age of 7,200,000 ms,
                // which is within the 86,400,000 ms default, so it is FRESH.
                long now_ms = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load, or one whose loader ends in the ERROR state without throwing,
                // returns null and leaves the status as it was.
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.ERROR) {
                    // Now check that the current time - saved timestamp
                    // is within the max age
                    long age_ms = now_ms - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // the limit is disabled with 0 or less.
                    if (maxage_ms <= 0 || (age_ms >= 0 && age_ms <= maxage_ms)) {
                        result = new Playlist(loader, this);
                        setStatus(PlaylistResult.FRESH);
                    } else {
                        setStatus(PlaylistResult.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistResult.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistResult.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Sends a PlaylistManager error broadcast intent with the given information
     *
     * @param filename    The filename related to the failed load / etc (may be null)
     * @param playlist_id The playlist id related to the failed load / etc (may be null)
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers must call setStatus before broadcasting.
        broadcast.putExtra(STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(FILENAME, filename);
        if (playlist_id != null)
            broadcast.putExtra(PLAYLIST_ID, playlist_id);
        sendBroadcast(broadcast);
    }

    /**
     * Saves the given Playlist object to a file with the given filename
     *
     * @param playlist The Playlist to save
     * @param filename The file to save the Playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the EXPAND path arrives with status EXPANDED. A SAVING status
            // keeps onDestroy from cancelling the loader during the write.
            setStatus(PlaylistResult.SAVING);
            // Stored in the field so that onStartCommand and onDestroy can reach the writer.
            loader = new Playlist.PlaylistLoader(playlist);
            Playlist.PlaylistLoader persister = loader;
            try {
                if (persister != null) {
                    persister.state = Playlist.PlaylistLoader.LoadState.SAVING;
                    DataOutputStream stream = null;
                    try {
                        try {
                            stream = new DataOutputStream(new BufferedOutputStream(
                                    openFileOutput(filename, ContextWrapper.MODE_PRIVATE)));
                            persister.write(stream);
                            persister.state = Playlist.PlaylistLoader.LoadState.SAVED;
                        } catch (IOException e) {
                            persister.state = Playlist.PlaylistLoader.LoadState.ERROR;
                            // Rethrown after marking the loader, so the outer catch turns the
                            // failure into ERROR_SAVING.
                            throw e;
                        }
                    } finally {
                        // Flush and close errors also reach the outer catch and report
                        // ERROR_SAVING, even after a successful write.
                        if (stream != null) {
                            try {
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }
                    setStatus(PlaylistResult.SAVED);
                    // Intent for sending a broadcast for a saved playlist
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(FILENAME, filename);
                    sendBroadcast(broadcast);
                }
                // Success returns here, and every path that falls through reports ERROR_SAVING.
                // This includes a null playlist and a null or empty filename.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistResult.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
