/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a control panel that sends
 * startService command intents to a bound AudioService and reacts to its broadcasts. The playlist
 * comes from Audio234447_PlaylistManager, which loads a saved JSON file or expands the track
 * resource arrays and answers through PlaylistManagerReceiver, or is built from those arrays in
 * onCreate. onStart binds the service and registers the receivers and onStop undoes both, so
 * broadcasts are handled only while started. Shuffle and repeat choices live in shared preferences
 * and are copied into the local playlist and the service's copy.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio player screen. It shows the playlist of the tracks in a list, plus a
 * control panel with previous, play/pause, next, shuffle and repeat buttons
 * and a seek bar.
 */
public class Audio234447 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    private static boolean sFirstLaunch = true;
    /** Helper used to decide whether the parent activity can be reached. */
    private static AndromoActivity.ParentActivityHelper parentActivityHelper =
            new AndromoActivity.ParentActivityHelper();
    /** Context menu group IDs. */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    /**
     * The group id, not the item id, picks the action in onContextItemSelected;
     * onCreateItemContextMenu puts the playlist position into the item id, so each handler reads
     * the track index from getItemId().
     */
    private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK_ONLY = 12;
    private static final int MENU_GROUP_PAUSE_TRACK_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM_TRACK = 14;
    private static final int MENU_GROUP_PLAY_PODCAST = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESTART_TRACK = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;
    /** The audio playback service, once bound. */
    private AudioService audioService;
    /** true when the activity is bound to the audio service. */
    private boolean serviceBound = false;
    /** true when the activity is in the process of binding to the audio service. */
    private boolean serviceBinding = false;
    /** The audio caching and downloading service, once bound. */
    private AudioCacheService cacheService;
    /** true when the activity is bound to the audio caching service. */
    private boolean cacheServiceBound;
    /** Background task that synchronizes the list with the audio cache service state. */
    private CacheSyncTask cacheSyncTask;
    /** The item whose track info is being retrieved; kept across rotation. */
    AudioItem trackInfoItem;
    /** The background task used to retrieve track metadata. */
    TrackInfoTask trackInfoTask;
    /** true while the track metadata dialog should be showing. */
    boolean showingTrackInfo;
    /** String used for the metadata dialog's title text view. */
    String trackInfoTitle;
    /** String used for the metadata dialog's album text view. */
    String trackInfoAlbum;
    /** String used for the metadata dialog's artist text view. */
    String trackInfoArtist;
    /** String used for the metadata dialog's year text view. */
    String trackInfoYear;
    /** String used for the metadata dialog's shoutcast text view. */
    String trackInfoShoutcast;
    /** String used for the metadata dialog's description text view. */
    String trackInfoDescription;
    /** Integer used for the pixel scroll position in the metadata dialog. */
    int trackInfoScrollY;
    /** The last stream URL whose metadata page could not be used. */
    volatile String lastBadHtml;
    /** String used for saving off the status text when rotating. */
    private String statusText;
    /** The instance of the playlist to show in the RecyclerView. */
    private Playlist playlist;
    /** The RecyclerView for the playlist. */
    protected RecyclerView recyclerView;
    /** The layout manager for the RecyclerView. */
    protected LinearLayoutManager layoutManager;
    /** true when the playlist can be expanded and refreshed. */
    private boolean playlistExpandable;
    /** The MenuItem that contains the refresh action. */
    private MenuItem refreshMenuItem;
    /** true when playback of the first track should start once the service is ready. */
    private boolean startPlaybackPending;
    /** true when the refresh progress should be shown once the menu is ready. */
    private boolean startProgressWhenReady;
    /** true while the activity is being retained for a configuration change. */
    private boolean retainingInstance;
    /** Whether or not we need to show a "Refresh" action button in the app bar. */
    private boolean needRefreshAction;
    /** Cache data waiting to be handed to the cache service. */
    private AudioCacheStore pendingCache;
    /** The player type read from the preferences. */
    private PlayerType playerType = PlayerType.STREAM;
    /** Index of this activity in the activity class list. */
    int activityIndex = -1;
    /** The request code of a pending permission request. */
    private int pendingRequestCode = -1;
    /** The playlist index of the item waiting for a pending permission request. */
    private int pendingRingtoneType = -1;
    /** Whether the context menu offers setting a track as the ringtone. */
    private boolean ringtoneMenuEnabled = true;
    /** Whether the context menu offers setting a track as the notification sound. */
    private boolean notificationMenuEnabled = true;
    /** Whether the context menu offers setting a track as the alarm sound. */
    private boolean alarmMenuEnabled = true;
    /** Whether the context menu has a "Share" item. */
    private boolean shareMenuEnabled = true;
    /** Whether the action bar shows a "Share" action. */
    private boolean shareActionEnabled = true;
    /** The title text view in the control panel. */
    private TextView trackTitleView;
    /** The current time display, to the left in the control panel. */
    private TextView currentTimeView;
    /** The total time display, to the right in the control panel. */
    private TextView totalTimeView;
    /** The play button in the control panel. */
    private ImageButton playButton;
    /** The pause button in the control panel (replaces play when playing). */
    private ImageButton pauseButton;
    /** The seekbar in the control panel. */
    private SeekBar seekBar;
    /** The view inflated for the metadata dialog. */
    private View trackInfoView;
    /** The color used for the active controls. */
    private int accentColor = 0xdfffffff;
    /** The color used for inactive indicators. */
    private int inactiveColor = 0xdfffffff;
    /** Toggled to blink the current time while playback is paused. */
    private boolean blinkOn = false;
    /** Toggles the current time view's visibility while playback is paused. */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        // Each run flips currentTimeView between visible and invisible and inverts blinkOn, so two
        // runs make one full blink. startBlinking posts this task with the scheduler's own handler
        // and interval, and stopBlinking removes it and forces the view visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // blinkOn is flipped only while the view exists, so runs made before the view is
                // found do not shift the phase.
                blinkOn = !blinkOn;
            }
        }
    });
    /** Rotation of the display when the activity was created. */
    private int displayRotation = -1;
    /** A reusable Toast object for showing feedback to the user. */
    private Toast toast = null;
    /**
     * Set from the swatch in onToolbarSwatchReady when the swatch color is not -1, and used there
     * as the background color of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Each receiver field also serves as a registered flag: onStart registers a receiver only when
     * its field is null, and onStop unregisters it and nulls the field, so repeated onStart calls
     * do not register a second instance.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The manager service is addressed by its class and an action string; only the resource
        // ids of four parallel string arrays (files, titles, descriptions, types) travel in the
        // intent, and the manager reads their contents itself.
        final Intent intent = new Intent("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio234447_PlaylistManager.class);
        // A template playlist with name, id and the saved shuffle and repeat settings, but no
        // tracks set here, is stored as the manager's current playlist before the service starts;
        // the PLAYLIST_EXPANDED branch of PlaylistManagerReceiver later reads getCurrentPlaylist()
        // back.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio234447/playlist_717146_686881_234447";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playbackOrder = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        // The id is the activity's class name, the same id onCreate gives a playlist built
        // straight from the resources, so both routes produce playlists with equal ids.
        builder.id = getClass().getName();
        Audio234447_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio234447_track_files);
        intent.putExtra(
                "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio234447_track_titles);
        intent.putExtra(
                "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio234447_track_descriptions);
        intent.putExtra(
                "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio234447_track_types);
        intent.putExtra(
                "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.FILENAME",
                "Audio234447_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist() itself while the PLAYLIST_LOADED handler does.
        intent.putExtra(
                "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // If the options menu does not exist yet, showRefreshAction only sets
        // startProgressWhenReady, and onCreateOptionsMenu shows the progress once the refresh item
        // is found.
        startService(intent);
        // Show the refresh progress while the playlist is expanded.
        showRefreshAction();
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        // The answer comes back as a broadcast: PLAYLIST_LOADED replaces the local playlist,
        // PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist(), so a missing or rejected
        // file falls back to the resource arrays. Callers pass 86400000 ms (24 × 60 × 60 × 1000,
        // one day) or 0.
        final Intent intent = new Intent("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.action.LOAD",
                null,
                this,
                Audio234447_PlaylistManager.class);
        intent.putExtra("com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.FILENAME",
                "Audio234447_playlist.json");
        intent.putExtra("com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /** The Handler used to post work to the UI thread. */
    private final Handler handler = new Handler();

    /**
     * Fills in the track info fields from the retrieved metadata and shows the track info dialog.
     * @param item The playlist item we're showing info for.
     * @param trackInfo The metadata for the item, or null.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackInfo trackInfo) {
        // Clearing trackInfoItem first means onSaveInstanceState stops saving the item, so a
        // rotation after this point restores the result dialog through showingTrackInfo instead of
        // starting the fetch again.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work and the fields that onPrepareDialog reads are changed inside a
            // Runnable posted to the handler, which was created with the activity, so they run on
            // that thread whatever thread delivers the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismissDialog discards the progress dialog, so the
                    // next showDialog(3) creates it again and onPrepareDialog starts a fresh
                    // fetch.
                    removeDialog(3);
                    // TrackInfo.empty() is compared by identity, so only null or that shared
                    // instance takes the plain-title path; onPrepareDialog passes that instance
                    // for a live stream whose URL equals lastBadHtml.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Song A" with stream song title "Live B" gives "Song
                        // A", two line separators, then "Live B"; an empty song title leaves just
                        // "Song A".
                        final String LINE_SEPARATOR = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title +
                                            LINE_SEPARATOR + LINE_SEPARATOR +
                                            trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline by whether streamStatus is nonzero,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted by its own string resource and joined with the
                        // platform line separator.
                        trackInfoShoutcast =
                                (trackInfo.streamStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        LINE_SEPARATOR +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                        LINE_SEPARATOR +
                                        getString(
                                                R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                        LINE_SEPARATOR +
                                        getString(
                                                R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                        LINE_SEPARATOR +
                                        getString(
                                                R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // onPrepareDialog hides each section whose string is empty, so the artist,
                    // album and year sections stay hidden for every result built here; only title,
                    // the status block and the description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resetting the scroll position makes a new result open at the top;
                    // onSaveInstanceState replaces it with the live scroll offset while the dialog
                    // is showing.
                    trackInfoScrollY = 0;
                    // Show the results dialog.
                    showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                    // fills the view only while the flag is true.
                    showDialog(2);
                    // A fetch that gave nothing usable marks the URL, so the next request skips it.
                    if (trackInfo == null && item.trackType.isLiveStream()) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored, so a click on a
        // row that is being removed does nothing.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Set the shuffle mode for a playlist and possibly show a toast explaining what the new
     * mode is. A null or zero length message causes the toast to not be shown.
     * @param order The playback order to use, could be SEQUENTIAL or SHUFFLE.
     * @param message The message to show, or null to not show a toast.
     */
    private void setShuffleMode(
            final Playlist.PlaybackOrder order,
            final String message) {
        // The local playlist is shuffled first so its fresh playOrder can be copied into the
        // service's playlist below, keeping the list on screen and the player on the same order.
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Apply the order to the audio service's playlist as well.
        final Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                // The local order is copied when the service playlist has no items or when both
                // sizes agree; for example a local playOrder of 12 entries and a service list of
                // 12 items share one order, while a service list of 10 items shuffles on its own
                // and the two orders then differ.
                boolean synced = false;
                if (playlist != null) {
                    if (playlist.playOrder != null) {
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                playlist.playOrder.size() == servicePlaylist.items.size()) {
                            // Reuse the local shuffle order so both playlists agree.
                            servicePlaylist.playOrder =
                                    new ArrayList<>(
                                            playlist.playOrder);
                            synced = true;
                        }
                    }
                }
                if (!synced) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);
        // The order is stored as its enum name under PLAYLIST_MODE in the shared preferences file
        // that getShuffleModeSetting reads; Enum.valueOf throws IllegalArgumentException for a
        // name that is not a constant, so constant names must stay stable.
        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.velsatix.aajseteripadmannewsongs.AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit() writes to disk synchronously on the calling thread and returns only
                // when done, so the next getShuffleModeSetting call already sees the new value.
                editor.commit();
            }
        }
        // The options menu passes null, so choosing a mode from the menu changes it silently while
        // the control panel button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the image and color of the shuffle indicator button based on a PlaybackOrder.
     * @param order The current PlaybackOrder.
     */
    private void updateShuffleIndicator(final Playlist.PlaybackOrder order) {
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only recolors and keeps whatever image the button already has; SEQUENTIAL
            // and unknown values set the plain shuffle icon in inactiveColor, so the color alone
            // tells the two modes apart.
            switch (order) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the image resource for the repeat button view.
     * @param mode The repeat mode to show.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF share the plain repeat
            // icon and differ only by accentColor versus inactiveColor.
            switch (mode) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes
                            .resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode in the service and the local playlist, update the indicator
     * and save the setting.
     * @param mode The new repeat mode that's been selected.
     * @param msg The message to display in a Toast, or null.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        // The service and the local playlist are updated independently and either may be null; the
        // preference is written in every case, so the choice is applied later when
        // getRepeatModeSetting is read for a new playlist or on service connection.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.velsatix.aajseteripadmannewsongs.AudioActivity",
                        MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE in the same preferences file as
                // PLAYLIST_MODE; getRepeatModeSetting turns it back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /** Receives the results of the playlist manager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's five broadcasts: a loaded or expanded playlist replaces the local
         * one and is pushed to the service and the list, a missing saved playlist triggers
         * expansion, and an expansion error stops the refresh progress.
         */
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            final String action = intent.getAction();
            if ("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so matches() compares the
                // service's list with the old local playlist: the new list is fed to the service
                // when it had none or was playing the previous copy of this one.
                final boolean mustRefeedPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                final Playlist.PlaybackOrder shuffleMode = getShuffleModeSetting();
                final Playlist managerPlaylist = Audio234447_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    // The manager's shared playlist object itself becomes the local one, and the
                    // saved repeat and shuffle settings override whatever values were stored with
                    // it.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // The field already holds the new list here, so inside
                    // handPlaylistToService() the local playlist and the argument are the
                    // same object.
                    handPlaylistToService(playlist);
                    // refreshRecycler binds the new list to the adapter, restores the saved scroll
                    // position and may start pending playback, so it runs after the service has
                    // been given the list.
                    refreshRecycler();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // savePlaylist stores this same object as the manager's current playlist again
                    // and asks for a save, so the file picks up the settings just applied.
                    savePlaylist();
                    if (mustRefeedPlaylist) {
                        // Refeeding makes sure the service holds the new object whenever it held
                        // no list or the old copy of this one, even if handPlaylistToService
                        // returned before handing it over.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused player on this playlist makes the time display blink, matching what
                    // onServiceConnected does for a service that connects while paused.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays; the result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as PLAYLIST_LOADED, without savePlaylist (the expand
                // request already asked the manager to save) and without the seek bar and blink
                // refresh.
                final boolean mustRefeedPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                final Playlist.PlaybackOrder shuffleMode = getShuffleModeSetting();
                final Playlist managerPlaylist = Audio234447_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    handPlaylistToService(playlist);
                    refreshRecycler();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (mustRefeedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager has no current playlist, so the refresh progress
                // stops whenever expansion reports back.
                hideRefreshAction();
            } else if ("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistResult.valueOf throws for a status name that is not a constant; only
                // ERROR_EXPANDING stops the refresh progress, other errors leave the display as it
                // is.
                final String status =
                        intent.getStringExtra(
                                "com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistResult result = PlaylistResult.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Updates the seek bar and current time once per second while playing. */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself through the seek bar's handler every 1000 ms while the service
        // reports playing; once playback stops the chain ends, and updateSeekBar starts a new one.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the time text then
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Button onClick handler for the control panel. */
    @Override
    public void onClick(
            final View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the local playlist to the service on every press and asks for the
                // playlist's current index, or 0 without a playlist, so the service plays the row
                // the list shows as current.
                case R.id.play:
                    if (audioService != null) {
                        // Hand the playlist to the service before starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        intent.putExtra("com.velsatix.aajseteripadmannewsongs.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.velsatix.aajseteripadmannewsongs.extra.PLAYER_TYPE",
                                0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop are sent as startService commands using the action strings the
                // service itself reports, so the same code works for whichever AudioService
                // subclass is bound.
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // Ask the service for the previous track if it plays this playlist,
                    // otherwise just move the playlist's current track back.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        // Only the local current index moves and nothing starts playing; the
                        // adapter is redrawn so the rows reflect the new current track.
                        // recyclerView is set in onCreate.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Ask the service for the next track if it plays this playlist,
                    // otherwise just advance the playlist's current track manually.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.PlaylistTrigger.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the stored setting rather than the playlist field, so it
                    // stays correct before any playlist is loaded.
                    if (getShuffleModeSetting() ==
                            Playlist.PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each press steps through the cycle OFF, then ONE_TRACK, then ALL_TRACKS,
                    // then back to OFF, showing a toast for the new mode.
                    final Playlist.RepeatMode mode = getRepeatModeSetting();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Builds the context menu for a playlist item. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the playlist position as its item id for onContextItemSelected to read
        // back. The track info entry needs a non-null AudioItem; the sound and share entries are
        // added even when getItem returned null.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices reporting PHONE_TYPE_NONE; hasTelephony
            // returns true when no TelephonyManager is available.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_AS_RINGTONE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_SET_AS_ALARM,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a selected context menu item.
     * @param item The selected MenuItem.
     * @return true if the item was handled.
     */
    @Override
    public boolean onContextItemSelected(
            final MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm through the
            // whole permission chain: they become the Android permission request codes, and
            // onRequestPermissionsResult maps them to RingtoneManager types. Example: notification
            // on row 4 with both permissions held runs requestStoragePermissionThenSetAs(2, 4),
            // then setAsSound(4, TYPE_NOTIFICATION).
            case MENU_GROUP_SET_AS_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked first; when it is missing, the user is sent
                    // to the system settings screen and onActivityResult with request code 50
                    // continues with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetAs(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetAs(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetAs(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // The text comes from buildNowPlayingText and is sent with a
                            // plain-text ACTION_SEND intent; no intent is started when the
                            // playlist or item is missing, only a toast is shown.
                            String shareBody =
                                    buildNowPlayingText(selectedItem);
                            if (shareBody.length() == 0) {
                                shareBody = getString(R.string.listening_to,
                                        ActivityNames.getTitle(this,
                                                activityIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareBody);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Show info about the audio file.
            case MENU_GROUP_TRACK_INFO:
                // Only the item is recorded; showDialog(3) calls onPrepareDialog, which starts the
                // metadata task for trackInfoItem while the progress dialog shows.
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_TRACK:
                if (playlist != null) {
                    final AudioItem track =
                            playlist.getItem(itemId);
                    // Only remote, non-live tracks are downloaded. The bound cache service is
                    // called directly when available, otherwise the service is started with a
                    // DOWNLOAD intent; the last download argument and the AUTOPLAY extra are true
                    // here and false in the download-only group below.
                    if (track != null &&
                            track.isRemote() &&
                            !track.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.url, false, true);
                        } else {
                            final Intent intent =
                                    new Intent("com.velsatix.aajseteripadmannewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.velsatix.aajseteripadmannewsongs.extra.FROM_URI",
                                    track.url);
                            intent.putExtra(
                                    "com.velsatix.aajseteripadmannewsongs.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_TRACK_ONLY:
                if (playlist != null) {
                    final AudioItem track =
                            playlist.getItem(itemId);
                    if (track != null &&
                            track.isRemote() &&
                            !track.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.url, false, false);
                        } else {
                            final Intent intent =
                                    new Intent("com.velsatix.aajseteripadmannewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.velsatix.aajseteripadmannewsongs.extra.FROM_URI",
                                    track.url);
                            intent.putExtra(
                                    "com.velsatix.aajseteripadmannewsongs.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_PAUSE_TRACK_DOWNLOAD:
                // A bound cache service is required because the track's state is read from its
                // cache; without a binding this choice does nothing. The cancel request goes to
                // FileDownloader through the cache service's context.
                if (playlist != null &&
                        cacheService != null) {
                    final AudioItem track =
                            playlist.getItem(itemId);
                    if (track != null) {
                        final AudioCacheService service = cacheService;
                        final String url = track.url;
                        if (service.cache != null && url != null && url.length() > 0) {
                            final CacheItem.CacheState state = service.cache.getStatus(url);
                            // Only a running download can be cancelled.
                            if (state != CacheItem.CacheState.QUEUED &&
                                    state == CacheItem.CacheState.DOWNLOADING) {
                                final Intent intent =
                                        new Intent("com.velsatix.aajseteripadmannewsongs.FileDownloader.action.CANCEL",
                                                null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.velsatix.aajseteripadmannewsongs.extra.FROM_URI", url);
                                service.startService(intent);
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_STREAM_TRACK:
                // Stream and podcast entries both play through playTrackAt, which sets the current
                // index and hands the playlist to the service.
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PLAY_PODCAST:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE_TRACK:
                // Pause and stop apply only when the service is on this playlist and the chosen
                // row is its current track; startPosition and autoplay are reset on the service
                // before the command intent is sent.
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentTrack(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP_TRACK:
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentTrack(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case MENU_GROUP_RESTART_TRACK:
                // For the playing row the player seeks to 0 and the cached playback position is
                // reset; for any other row only the cached position is reset, which needs a bound
                // cache service. changed redraws the list only when something was reset.
                if (audioService != null &&
                        playlist != null) {
                    final boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    final AudioItem track =
                            playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.url);
                        } else {
                            final Intent intent =
                                    new Intent("com.velsatix.aajseteripadmannewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.velsatix.aajseteripadmannewsongs.extra.FROM_URI",
                                    track.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including cases where a null playlist or item meant no
        // action was taken.
        return true;
    }

    /**
     * Builds the "listening to" text for a playlist item.
     * @param item The playlist item.
     * @return The share text for the item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Rain", artist "Ann", no album, year "1999" gives "Rain (Ann, 1999)"; a
        // shareable URL is then appended after a space. Without a title the URL alone is used. The
        // result is passed through the listening_to format string even when empty.
        String nowPlaying = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                // Append the track's URL when it can be shared.
                if (item.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                final String subtitle = item.url;
                if (subtitle != null && subtitle.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Starts the audio service playing the given track of the playlist.
     * @param position Index of the track in the current playlist.
     */
    private void playTrackAt(final int position) {
        // The local current index is set even when nothing plays, for example before the service
        // is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // The selected item is read through the adapter's playlist, so the position must be valid
        // there; a missing adapter, adapter playlist or item stops the method after the index
        // change.
        final AudioItem selectedItem = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null)
                : null;
        if (selectedItem != null && audioService != null) {
            // Hand the playlist to the service before starting playback.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Autoplay is switched off and the start position reset before the play intent, which
            // carries the chosen index in TRACK_INDEX.
            audioService.setAutoPlay(false);
            final Intent intent =
                    new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
            intent.putExtra("com.velsatix.aajseteripadmannewsongs.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing trackTitleView makes the next updateSeekBar fill the title with the
            // service's now-playing text; setTrackTitle finds the view again.
            trackTitleView = null;
            // When not bound yet, the same play intent is used to bind, and serviceBinding tells
            // onStart and onStop that a bind is in flight; when bound, the seek bar is refreshed
            // immediately.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /** Audio service connection. */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name,
                                                     IBinder binder) {
                    // The service is taken from the LocalBinder's reference; serviceBound lets
                    // playTrackAt and onStart skip a second bind.
                    audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
                    serviceBound = true;
                    updateSeekBar();
                    // Blink the time display if playback is already paused.
                    if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    // Three cases: a service with no or an empty playlist receives the local one;
                    // a service on a matching playlist has its object adopted as the local
                    // playlist and the adapter, so both share one current index and state; a
                    // service on another playlist is left as it is.
                    if (playlist != null && audioService != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.matches(servicePlaylist)) {
                            // Use the service's copy of the playlist.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // If set, start playing the audio.
                        if (startPlaybackPending) {
                            playTrackAt(0);
                            startPlaybackPending = false;
                        }
                    }
                    // Update the shuffle and repeat buttons in the control panel.
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                }

                @Override
                public final void onServiceDisconnected(
                        final ComponentName name) {
                    serviceBound = false;
                }
            };

    /** Audio cache service connection. */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        final ComponentName name,
                        IBinder binder) {
                    // The cache service holds one cache file at a time. If a different file is
                    // loaded, this activity's name is parked in pendingLoadName and the current
                    // file is saved first; if this file is already loaded the pending name is
                    // cleared; with none loaded this one is loaded right away.
                    cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
                    cacheServiceBound = true;
                    if ("Audio234447_cache.dat".length() > 0) {
                        if (cacheService.currentFileName != null &&
                                cacheService.currentFileName.length() != 0) {
                            if (!"Audio234447_cache.dat".equals(cacheService.currentFileName)) {
                                // Save the current cache first, then load this one.
                                cacheService.pendingLoadName =
                                        "Audio234447_cache.dat";
                                cacheService.saveCache(cacheService.currentFileName);
                            } else {
                                cacheService.pendingLoadName = "";
                            }
                        } else {
                            cacheService.loadCache("Audio234447_cache.dat");
                        }
                    }
                }

                @Override
                public final void onServiceDisconnected(
                        final ComponentName name) {
                    cacheServiceBound = false;
                    // The pending cache data is dropped with the binding, as it can no longer be
                    // handed over.
                    pendingCache = null;
                }
            };

    /** Brings the cache states of the playlist items in line with storage and playback. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute: doInBackground reads and writes this activity's
         * playlist and services from the background thread without a null check.
         */
        Audio234447 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                boolean storageMounted = false;
                // Read-only media counts as mounted, because only the existence of cached files is
                // checked here.
                final String status = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(status) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
                    storageMounted = true;
                }
                final boolean networkAvailable = NetworkUtils.isNetworkAvailable();
                if (activity.audioService != null) {
                    final boolean sameList =
                            activity.playlist.matches(
                                    activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead. curTrack is never acted on without sameList.
                    final AudioItem currentItem =
                            sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // isCancelled() is checked before each item, so the cancel in onStop ends the
                    // loop early and onPostExecute then skips the redraw.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem localItem =
                                activity.playlist.getItem(i);
                        if (localItem == null) {
                            continue;
                        }
                        final String fileName = localItem.url;
                        // Two URLs match when their normalized forms are equal ignoring letter
                        // case, so the same file written with different case still marks the
                        // current track.
                        final boolean curTrack =
                                currentItem != null && localItem.url != null && currentItem.url != null &&
                                        AudioItem.normalizeUrl(localItem.url).equalsIgnoreCase(
                                                AudioItem.normalizeUrl(currentItem.url));
                        if (activity.cacheService.hasItem(fileName)) {
                            final CacheItem cacheItem =
                                    activity.cacheService.getItem(fileName);
                            // A track flagged as cached whose file is gone, or whose storage is
                            // not mounted, is marked incomplete so the list stops showing it as
                            // available offline.
                            if (cacheItem.isCached &&
                                    !(storageMounted && activity.cachedFileExists(fileName))) {
                                activity.cacheService.setCompleted(fileName, false);
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // Resume queued downloads when the network is available.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (localItem.isRemote() &&
                                        !localItem.trackType.isLiveStream()) {
                                    activity.cacheService.download(localItem.url, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!sameList || !curTrack)) {
                                // Out of sync with the player, so mark the track stopped.
                                activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state is set on every pass while playing or paused.
                        // changed then becomes true, so the list redraws even if the state was
                        // already the same.
                        if (sameList && curTrack) {
                            // The current track is set to STREAMING or PLAYING by the service's
                            // mode while playing, PAUSED while paused; in any other state its
                            // cache status is left as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the missing-file check runs; playback states
                    // are not touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem localItem =
                                activity.playlist.getItem(i);
                        if (localItem == null) {
                            continue;
                        }
                        final String fileName = localItem.url;
                        if (activity.cacheService.hasItem(fileName) &&
                                activity.cacheService.getItem(fileName).isCached &&
                                !(storageMounted && activity.cachedFileExists(fileName))) {
                            activity.cacheService.setCompleted(fileName, false);
                            changed = true;
                        }
                    }
                }
            }
            // The raw AsyncTask returns Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when at least one cache state changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** The BroadcastReceiver for the audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
        }
    }

    /** The BroadcastReceiver for the audio playback service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is on this playlist, so events from
            // playing another playlist leave these controls alone.
            if (isPlayingThisPlaylist()) {
                if ("com.velsatix.aajseteripadmannewsongs.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.STATE");
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                // Preparing shows the new track's text, switches to the pause
                                // button, stops blinking and rewinds the bar and time to 0 before
                                // the track's duration is known.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Clear the track title text view
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so rows showing playback state follow
                    // the player.
                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velsatix.aajseteripadmannewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0, resetting the bar to the start.
                        int position = intent.getIntExtra("com.velsatix.aajseteripadmannewsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.velsatix.aajseteripadmannewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Example: an empty or missing text shows the no-track string; a non-empty
                    // text while stopped, after a track title was shown, is replaced with an empty
                    // title so a stopped player keeps a blank title.
                    String msg = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.NOW_PLAYING_TEXT");
                    if (msg != null && msg.length() != 0) {
                        // Keep the title cleared while playback is stopped.
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    } else {
                        msg = getString(R.string.no_track);
                    }
                    setTrackTitle(msg);
                } else if ("com.velsatix.aajseteripadmannewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.velsatix.aajseteripadmannewsongs.broadcast.ERROR".equals(action)) {
                    final String errorMsg = intent.getStringExtra("com.velsatix.aajseteripadmannewsongs.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        // A playback error message replaces the track title; an error without a
                        // message changes nothing.
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            final String action = intent.getAction();
            if ("com.velsatix.aajseteripadmannewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velsatix.aajseteripadmannewsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Updates the seek bar, time displays and buttons from the audio service. */
    private void updateSeekBar() {
        // The seek bar is looked up on each call because onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the service's duration and its progress the current
                    // position, so both share the service's time unit and TimeFormatter formats
                    // either.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means the service has none, for example before a track is
                    // ready; the total time then shows 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the progressUpdater chain, which then runs once a second until
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only user drags act: they seek while the
                // service is on this playlist, and the current time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser &&
                                audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The bar is disabled while no service is known or the service plays another
                // playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Binds the playlist to the list, restores the scroll position and starts
     * pending playback.
     */
    private void refreshRecycler() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as context, click listener and
            // context-menu listener; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist));
            } else {
                final PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The scroll position comes from the activity's private preferences, stored as
            // listIndex by savePlaylistState.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int scrollPos = prefs.getInt(
                        "listIndex",
                        0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPos);
                }
            }
            // Example: a pending request with the player stopped plays row 0; with the player
            // paused on a different playlist it also plays row 0; with it paused on this playlist
            // nothing starts. The flag is cleared either way.
            if (startPlaybackPending &&
                    playlist != null &&
                    audioService != null) {
                final boolean playerSetup =
                        playlist.matches(
                                audioService.getPlaylist());
                // Play if the player is stopped, or paused on another playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerSetup)) {
                    playTrackAt(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Reads the stored REPEAT_MODE name, defaulting to OFF; valueOf returns a constant or throws,
     * so the playlist and service fallbacks run only when no preferences object is obtained.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.velsatix.aajseteripadmannewsongs.AudioActivity",
                        MODE_PRIVATE);
        if (prefs != null) {
            mode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL; as with the repeat setting,
     * the playlist and service fallbacks apply only when no preferences object is obtained.
     */
    private Playlist.PlaybackOrder getShuffleModeSetting() {
        Playlist.PlaybackOrder order = null;
        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.velsatix.aajseteripadmannewsongs.AudioActivity",
                        MODE_PRIVATE);
        if (prefs != null) {
            order =
                    Playlist.PlaybackOrder.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                    Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the list position and the playlist's state to the activity preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Example: the first fully visible row is 7 and 7 is stored; while no row is fully
            // visible NO_POSITION (-1) becomes 0, so refreshRecycler scrolls to the top. Nothing
            // is saved before the layout manager exists.
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == RecyclerView.NO_POSITION) {
                scrollPos = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if (playlist != null) {
                        editor.putString("playerState",
                                        playlist.playerState.name())
                                .putInt("currentTrack",
                                        playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return true if the audio service is using the current playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // True when both objects exist and the local playlist matches the service's, whatever the
        // playback state, so it does not mean audio is playing right now.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * @return true if the app may write system settings, which is needed to set
     * a sound as a ringtone or notification sound.
     */
    private boolean canWriteSettings() {
        // Before API level 23 (M) the write-settings permission is granted at install time, so
        // only newer releases ask Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * @return true if the device has telephony, or if this cannot be determined.
     */
    private boolean hasTelephony() {
        // PHONE_TYPE_NONE is reported by devices without a phone radio; a null manager is treated
        // as telephony being available.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        // Result of the write settings screen opened by requestWriteSettingsPermission().
        if (requestCode == 50) {
            // The result code is ignored and canWrite is checked again, because the settings
            // screen does not report whether access was granted. Granted continues with the parked
            // request; denied clears it.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingRingtoneType != -1) {
                    requestStoragePermissionThenSetAs(
                            pendingRequestCode,
                            pendingRingtoneType
                    );
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle state) {
        // Views are looked up right after super.onCreate, so the base class must have set the
        // content layout by then.
        super.onCreate(state);
        setToolbarTitle(R.string.Audio234447_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id its layout gives it instead of taking a
            // new one from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip a full relayout when the adapter's content
        // changes.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Example: with this class named package + ".Audio234447", an array entry "Audio234447" at
        // index 3 gives activityIndex 3; without a match it stays -1. The index picks the title
        // used in the share text fallback.
        if (activityIndex == -1) {
            final String[] activityClasses =
                    getResources().getStringArray(
                            R.array.activity_000_classes);
            final String currentClassName = getClass().getName();
            final String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < activityClasses.length; i++) {
                if (currentClassName.equals(packagePrefix + activityClasses[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        // Restore the state of the view if it was rotated.
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote; restoringTrackInfo is true when a fetch was
        // pending or the result dialog was showing, and it lifts the age limit on reloading the
        // saved playlist below.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            trackInfoItem = state.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before the service reconnects and reports its
                // own text.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Pending playback is cleared on every create, so playback starts only from a later
        // request.
        startPlaybackPending = false;
        // A load started by an earlier instance is still running, so no new request is made: a
        // fresh start only computes the refresh flags, and the refresh progress shows only while
        // the manager is expanding.
        if (Audio234447_PlaylistManager.isLoading(this)) {
            if (state == null) {
                needRefreshAction =
                        playlistExpandable =
                                Playlist.isExpandable(this);
            }
            if (Audio234447_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable =
                    Playlist.isExpandable(this);
            // An expandable playlist is loaded from its saved file through the manager; a fixed
            // playlist is built from the resource arrays right here and bound with no manager
            // round trip.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist, without an age limit when restoring track info.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the track resources.
                final Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.name = "Audio234447/playlist_717146_686881_234447";
                builder.source = Playlist.PlaylistBuilder.Source.RESOURCES;
                final Resources res = getResources();
                // The four arrays are parallel: entry i of each describes track i.
                builder.setTracks(
                        res.getStringArray(R.array.Audio234447_track_files),
                        res.getStringArray(R.array.Audio234447_track_titles),
                        res.getStringArray(R.array.Audio234447_track_descriptions),
                        res.getStringArray(R.array.Audio234447_track_types)
                );
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.playbackOrder = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshRecycler();
            }
        }
        // Hardware volume keys then change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set up the ad banner.
        AdManager.setUp(this,
                findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the accent color from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyToolbarColors(-1);
    }

    /**
     * Creates the track info dialog (2) and the progress dialog shown while the
     * track info is retrieved (3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            // Dialog 2 inflates a new trackInfoView each time it is created; that field is what
            // onPrepareDialog fills and onSaveInstanceState reads the scroll offset from. OK and
            // cancel clear showingTrackInfo so a rotation does not reopen it.
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 shows an indeterminate progress message; cancelling it interrupts the
            // metadata task and discards the dialog so the next request recreates it.
            case 3:
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item always sits in the app bar with its icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept in refreshMenuItem for showRefreshAction and hideRefreshAction,
        // and progress requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The task is cancelled with interruption so it does not deliver into a destroyed
        // activity; audioService is cleared here rather than in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /** Function is invoked when an item in the options menu is selected. */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // true when handled here, so that the superclass is not called.
        boolean finished = true;
        switch (item.getItemId()) {
            default:
                finished = false;
                break;
            case R.id.share:
                String msg = "";
                // The service's now-playing text is used unless it is empty or the no-track
                // string, followed by the current item's URL when shareable; the service may be
                // playing another playlist. Without a track, the local current item is described
                // instead.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String nowPlaying =
                            audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem =
                            audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.hasShareableUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                // When nothing could be described, the share text names this screen's title looked
                // up by activityIndex.
                if (msg.length() == 0) {
                    msg =
                            getString(R.string.listening_to,
                                    ActivityNames.getTitle(this, activityIndex));
                }
                final Intent shareIntent =
                        new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        "android.intent.extra.TEXT", msg);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshRecycler can restore it after the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                // finished is false, so the base class also receives the shuffle selection after
                // the mode is applied.
                finished = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                finished = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat choice is not applied and passes to the base
                // class.
                if (playlist == null) {
                    finished = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    finished = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    finished = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            case R.id.goto_current_track:
                // This choice only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        return finished || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and the playlist's player state and current track are written on
        // every pause, so the list reopens where it was left.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills in the track info dialog (2), or starts retrieving the track info while
     * the progress dialog (3) shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set. The five sections follow one
        // pattern: heading, divider line and text are shown for a non-empty string and set to GONE
        // otherwise; an empty title shows the no-title string instead.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View container =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    container =
                            trackInfoView.findViewById(R.id.album_heading);
                    line =
                            trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    container =
                            trackInfoView.findViewById(R.id.year_heading);
                    line =
                            trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    container =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    container =
                            trackInfoView.findViewById(R.id.description_heading);
                    line =
                            trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position once the view is laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling before layout would clamp the offset to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (container != null) {
                            container.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dispatches by source: a live stream is fetched remotely unless its URL is
            // lastBadHtml, which gives empty info at once; an asset is opened from the APK; any
            // other track is read by a local task from its URL.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReceived(TrackInfo info) {
                                onTrackInfoLoaded(item, info);
                            }
                        };
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        // The task is kept in trackInfoTask so cancelling the progress dialog or
                        // destroying the activity can cancel it.
                        remoteTask.execute(new String[]{item.url});
                    } else {
                        onTrackInfoLoaded(item, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReceived(TrackInfo info) {
                            onTrackInfoLoaded(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // An empty or null folder means the asset name is used as is.
                            // Otherwise "folder/name" is opened. Until a restored screen has
                            // its playlist back, the manager's current one gives the folder.
                            final Playlist folderList = playlist != null ? playlist
                                    : Audio234447_PlaylistManager.getCurrentPlaylist();
                            final String folder = folderList != null ? folderList.folder : null;
                            // Assets are looked up relative to the playlist's folder, if any.
                            final String assetPath =
                                    folder != null && !"".equals(folder) ?
                                            folder + "/" + item.url :
                                            item.url;
                            assetTask.execute(
                                    new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch is abandoned and no result
                            // dialog appears; the removal is posted so it runs after the dialog
                            // now being shown is on screen.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        final LocalTrackInfoTask localTask =
                                new LocalTrackInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The checked entries in the shuffle and repeat submenus follow the stored settings each
        // time the menu is prepared; an unknown repeat mode checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder order = getShuffleModeSetting();
                item =
                        subMenu.findItem(
                                order == Playlist.PlaybackOrder.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                switch (mode) {
                    case OFF:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues setting a sound once the storage permission has been granted.
     * @param requestCode The request code sent with the permission request.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the requested permissions.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; pendingRingtoneType
        // holds the playlist row here. A denied or empty result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(
                            pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE
                    );
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(
                            pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION
                    );
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(
                            pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM
                    );
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared for every code, granted or not, so a later result cannot
        // reuse it.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status re-expands from
        // the resources, a SAVED status reloads the saved file with a one-day (86400000 ms) limit,
        // and other states do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistResult status = Audio234447_PlaylistManager.getStatus(this);
            if (status == PlaylistResult.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistResult.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Saves the track info dialog, refresh and status state. */
    @Override
    public void onSaveInstanceState(final Bundle saved) {
        super.onSaveInstanceState(saved);
        // The item is saved only while a fetch is pending, so onCreate can reopen the progress
        // dialog path; the key names must match those read in onCreate.
        if (trackInfoItem != null) {
            saved.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        saved.putString("LastBad7Html", lastBadHtml);
        saved.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saved.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saved.putString("TrackInfoTitle", trackInfoTitle);
        saved.putString("TrackInfoAlbum", trackInfoAlbum);
        saved.putString("TrackInfoArtist", trackInfoArtist);
        saved.putString("TrackInfoYear", trackInfoYear);
        saved.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saved.putString("TrackInfoDescription", trackInfoDescription);
        saved.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saved.putBoolean("NeedRefreshAction", needRefreshAction);
        saved.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saved.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, so a preference change made elsewhere
        // applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind from starting while the first is in flight. onStop()
        // unbinds and resets both flags, whether or not the bind has completed.
        if (!serviceBound &&
                !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then sets
            // serviceBound.
            Intent intent = new Intent("com.velsatix.aajseteripadmannewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velsatix.aajseteripadmannewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each filter also lists CATEGORY_DEFAULT; every action listed must be handled in the
        // matching receiver's onReceive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsatix.aajseteripadmannewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsatix.aajseteripadmannewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }
        // On a restart audioService still holds the earlier reference, since only onDestroy clears
        // it, so the controls can refresh before the new bind completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio234447_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancel a running cache synchronization.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding still in flight is unbound too. audioService itself stays set until onDestroy().
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Remove the broadcast receivers.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View fields are cleared so they are found again after the restart; hideRefreshAction
        // also clears startProgressWhenReady.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Applies the accent and inactive colors to the control panel views.
     * @param value The accent color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int value) {
        // -1 takes the accent from the toolbar theme's text color; when no toolbar theme resolves,
        // accentColor keeps its previous value.
        if (value == -1) {
            final int themeId = ThemeAttributes
                    .resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeAttributes.getTextColor(ThemeAttributes
                        .obtainTheme(this, themeId));
            }
        } else {
            accentColor = value;
        }
        // The inactive color starts equal to the accent and becomes the theme's disabled variant
        // of it when a toolbar theme exists.
        inactiveColor = accentColor;
        final int themeId = ThemeAttributes
                .resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttributes.getDisabledColor(ThemeAttributes
                    .obtainTheme(this, themeId), accentColor);
        }
        final ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        final TextView position = findViewById(R.id.time_current);
        if (position != null) {
            position.setTextColor(accentColor);
        }
        final ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Shuffle and repeat get the inactive color here; updateShuffleIndicator and
            // updateRepeatIndicator recolor them by mode on their next call.
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView duration = findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(accentColor);
        }
    }

    /**
     * Colors the control panel from the toolbar's swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int complementaryColor) {
        // A swatch color of -1 leaves the background as it is; the complementary color is passed
        // on as is, so -1 there falls back to the theme accent.
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout musicLayout = findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(complementaryColor);
    }

    /**
     * Requests the storage permission if needed, then sets the item as a sound.
     * @param requestCode 1 for ringtone, 2 for notification, 3 for alarm.
     * @param type The playlist index of the item.
     */
    private void requestStoragePermissionThenSetAs(int requestCode, int type) {
        // The pair is parked in the pending fields before any dialog or request, because the
        // answer arrives later in onRequestPermissionsResult. With the permission already held,
        // the sound is set at once and the pair cleared.
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, an explanation dialog comes first; OK then
            // requests the permission using the parked code, Cancel or dismissal clears the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                            Audio234447.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings, then opens the settings screen.
     * @param requestCode 1 for ringtone, 2 for notification, 3 for alarm.
     * @param type The playlist index of the item.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package with
                                // request code 50, which onActivityResult handles.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.velsatix.aajseteripadmannewsongs"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /** Shows a permission explanation dialog with a cancel button. */
    private void showPermissionDialog(
            final String msg,
            DialogInterface.OnClickListener clickCallback,
            DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, clickCallback);
        // One click listener serves both buttons and tells them apart by whichButton; the cancel
        // listener covers back presses and taps outside.
        builder.setNegativeButton(android.R.string.cancel, clickCallback);
        builder.setOnCancelListener(cancelCallback).create().show();
    }

    /** Updates the state of the play and pause buttons in the music controls. */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Only show the pause button if the audio player is playing this playlist.
        boolean state = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Set a track title. */
    private void setTrackTitle(final String title) {
        // statusText is kept even without a view, so it survives rotation in onSaveInstanceState
        // and the stopped-state checks in AudioServiceReceiver compare against it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Set the current time text. */
    private void setCurrentTimeText(final String text) {
        // The view is found once and cached; the field is not cleared in onStop, unlike the title
        // and seek bar fields.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Set the total time text. */
    private void setTotalTimeText(final String duration) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /** Resets the seek bar and the current time display to the start. */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Starts blinking the current time display, if it is not blinking already. */
    private void startBlinking() {
        if (blinkScheduler != null) {
            // The blinking flag prevents posting the task twice, which would make two runs land in
            // one interval.
            if (!blinkScheduler.blinking) {
                blinkScheduler.handler.postDelayed(blinkScheduler.task, blinkScheduler.interval);
                blinkScheduler.blinking = true;
            }
        }
    }

    /** Stops blinking and leaves the current time display visible. */
    private void stopBlinking() {
        // The time display is left visible whatever phase the blink was in.
        if (blinkScheduler != null && currentTimeView != null) {
            blinkScheduler.handler.removeCallbacks(blinkScheduler.task);
            blinkScheduler.blinking = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** @return true if the cached file for the given URL exists. */
    private boolean cachedFileExists(final String url) {
        // False without a cache service or URL; otherwise the file path comes from the cache
        // service.
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getFilePath(url)).exists();
    }

    /** @return true if the given URL differs from the last one without usable metadata. */
    private boolean isNewHtml(String html) {
        // Example: with lastBadHtml set to a stream's URL, that URL gives false and shows empty
        // info without a network fetch, while any other URL gives true; a null URL gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows the refresh progress on the refresh action, or defers it until the menu exists.
     */
    private void showRefreshAction() {
        // The refresh item's action view is replaced by the progress layout; without the menu the
        // request is deferred through startProgressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh progress on the refresh action.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets a playlist item as the ringtone, notification sound or alarm sound.
     * @param id The playlist index of the item.
     * @param type The RingtoneManager type to set.
     */
    private void setAsSound(final int id, final int type) {
        final String state = Environment.getExternalStorageState();
        // Only fully mounted storage is accepted here, unlike CacheSyncTask which also accepts
        // read-only media.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (item != null) {
                    // Live streams are refused, and so is the ringtone type on devices without
                    // telephony; any other track goes to SetRingtoneService with the item, the
                    // playlist folder and the RingtoneManager type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtoneIntent =
                                new Intent(this,
                                        SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.velsatix.aajseteripadmannewsongs.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra(
                                "com.velsatix.aajseteripadmannewsongs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.velsatix.aajseteripadmannewsongs.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param type One of the RingtoneManager type constants.
     * @return The display name of the sound type.
     */
    private String getSoundTypeName(final int type) {
        // Every caller in this class passes one of the three handled RingtoneManager types; any
        // other value throws IllegalArgumentException.
        String typename = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typename = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typename = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typename = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typename;
    }

    /**
     * Builds the analytics event name for this activity type.
     */
    private static String getAnalyticsEventName() {
        // "Audio" lowercased gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     * when the service was playing from an older copy of the same playlist.
     */
    private void handPlaylistToService(final Playlist newPlaylist) {
        // The playlist passes to the service only when it exists; the current index is repaired
        // first when the service was on a matching but not equal playlist.
        if (audioService != null &&
                newPlaylist != null) {
            final Playlist servicePlaylist =
                    audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareForSync();
                // True when the service holds this very object, or a copy equal field by field. In
                // that case the current index needs no repair. From the manager receiver, the
                // playlist field already equals newPlaylist here, so this compares the service copy
                // with the new list.
                final boolean equals =
                        playlist == servicePlaylist ||
                                (playlist instanceof Playlist &&
                                        ObjectUtils.equal(servicePlaylist.id, playlist.id) &&
                                        ObjectUtils.equal(servicePlaylist.title, playlist.title) &&
                                        ObjectUtils.equal(servicePlaylist.updateMode, playlist.updateMode) &&
                                        ObjectUtils.equal(servicePlaylist.folder, playlist.folder) &&
                                        ObjectUtils.equal(servicePlaylist.playbackOrder, playlist.playbackOrder) &&
                                        ObjectUtils.equal(servicePlaylist.source, playlist.source) &&
                                        ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
                                        ObjectUtils.equal(servicePlaylist.version, playlist.version) &&
                                        ObjectUtils.equal(servicePlaylist.items, playlist.items) &&
                                        ObjectUtils.equal(servicePlaylist.playOrder, playlist.playOrder));
                if (!equals) {
                    // The service is playing a different playlist, so it is left untouched and
                    // newPlaylist is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The index is repaired when the service's recorded index is -1 or does not
                    // point at the track actually playing. The new list is searched by equals,
                    // then by URL ignoring case; example: the playing track at row 5 of the old
                    // copy found at row 2 of the new list sets index 2.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        // Locate the now playing track in the new playlist.
                        final AudioItem playingItem =
                                audioService.getCurrentItem();
                        position = -1;
                        if (playingItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (playingItem.equals(newPlaylist.items.get(index))) {
                                        position = index;
                                        break;
                                    }
                                }
                            }
                            // Fall back to matching the track's URL.
                            if (position == -1) {
                                final String path = playingItem.url;
                                if (newPlaylist.items != null && path != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (path.equalsIgnoreCase(newPlaylist.items.get(index).url)) {
                                            position = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If nothing matched, position is -1 and newPlaylist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied into the new list, so the adapter shows
                // the right state after the swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached whenever the service exists, including when it had no playlist. Playback
            // then starts from position 0 of newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** Create a toast for a simple message, or reuse it as needed. */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        // One Toast is created and reused, so a new message replaces the showing text instead of
        // queuing behind it.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(msg);
        toast.show();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class's layout hook; the layout must contain the ids looked up in onCreate and
        // applyToolbarColors.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio234447_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class list onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The literal "material" is passed as is to the static helper shared by every instance.
        return parentActivityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Hands the playlist to the playlist manager and asks it to save the playlist. */
    private void savePlaylist() {
        Intent intent = new Intent("com.velsatix.aajseteripadmannewsongs.Audio234447.PlaylistManager.action.SAVE",
                null,
                this,
                Audio234447_PlaylistManager.class);
        intent.putExtra("com.velsatix.aajseteripadmannewsongs.PlaylistManager.extra.FILENAME",
                "Audio234447_playlist.json");
        // The manager reads the playlist from its static current slot, not from the intent, so
        // setCurrentPlaylist must come before startService.
        Audio234447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
