/*
 * Background playback service driven by start intents and by the bound screen. A PLAY intent goes
 * through restartPlayback() to playItem(), which hands the track to AudioPlayer. AudioPlayer
 * forwards the MediaPlayer events back here, so onPrepared() seeks to startPosition and calls
 * startPlaying(), which takes audio focus, goes foreground and starts the sound. playbackState is
 * mirrored into the playlist and broadcast on every change, as are track, position and text
 * changes. A completed track moves on through the playlist or stops the service, and any error
 * stops it and broadcasts ERROR.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, in the foreground while it plays. The screen
 * binds it, starts it with its actions and follows it through broadcasts. A clip or URL named by
 * an intent's data is played as a playlist of its own.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnInfoListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	public enum FocusState
	{
		NO_FOCUS, FOCUSED
	}

	private static final String	PACKAGE			= "com.velsatix.aajseteripadmannewsongs";
	public static final String	EXTRA_TRACK_INDEX	= PACKAGE + ".extra.TRACK_INDEX";
	static final String			EXTRA_PLAYER_TYPE	= PACKAGE + ".extra.PLAYER_TYPE";
	static final String			EXTRA_STATE			= PACKAGE + ".extra.STATE";
	static final String			EXTRA_SEEK_POSITION	= PACKAGE + ".extra.SEEK_POSITION";
	static final String			EXTRA_NOW_PLAYING_TEXT	= PACKAGE + ".extra.NOW_PLAYING_TEXT";
	static final String			EXTRA_ERROR_MESSAGE	= PACKAGE + ".extra.ERROR_MESSAGE";
	/**
	 * Prefix of every broadcast action, for example BROADCAST + "STATE_CHANGED"; each broadcast
	 * also carries CATEGORY_DEFAULT.
	 */
	static final String			BROADCAST		= PACKAGE + ".broadcast.";
	/**
	 * Prefix of the start actions that onStartCommand() understands; the get...Action() methods
	 * build them.
	 */
	private static final String	ACTION			= PACKAGE + ".audio.action.";
	private static final String	CHANNEL_ID		= "playback";
	/** How far SKIP and REWIND move within the track. */
	static final int			SEEK_STEP_MILLIS	= 10000;

	/**
	 * Written only through setPlaybackState() here, which keeps the playlist's copy and the
	 * broadcasts in step.
	 */
	PlaybackState				playbackState	= PlaybackState.Stopped;
	/**
	 * Created by the first playItem() and released in onDestroy(); null until a track is played.
	 */
	AudioPlayer					player;
	AudioFocusHelper			audioFocus;
	/** The audio focus state. */
	FocusState					focusState		= FocusState.NO_FOCUS;
	/** Where the next prepared track begins, in milliseconds. */
	public int					startPosition;

	private Playlist			playlist;
	/** The track handed to the player, null while stopped. */
	private AudioItem			loadedItem;
	/**
	 * Taken from EXTRA_PLAYER_TYPE on PLAY and echoed in every STATE_CHANGED broadcast.
	 */
	private int					playerType;
	/** The text of the playing notification, kept to show it again on resuming. */
	private String				notificationText;
	/**
	 * True while startForeground() is in effect; pausing and stopping clear it.
	 */
	private boolean				foreground;

	@Override
	public void onCreate()
	{
		super.onCreate();
		audioFocus = new AudioFocusHelper(this);
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Unknown actions are ignored. With no playlist, NEXT and PREVIOUS pass false to
			// moveTo(), which then does nothing.
			if (getPlayAction().equals(action)) restartPlayback(intent);
			else if (getPauseAction().equals(action)) pausePlayback(true);
			else if (getStopAction().equals(action)) stopPlayback();
			else if (getNextAction().equals(action)) moveTo(playlist != null && playlist.next(Playlist.PlaylistTrigger.MANUAL));
			else if (getPreviousAction().equals(action)) moveTo(playlist != null && playlist.previous());
			else if (getSkipAction().equals(action)) skip();
			else if (getRewindAction().equals(action)) rewind();
		}
		// After killing the service, the system does not restart it with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (player != null) player.release();
		player = null;
		// Focus is abandoned even when nothing played.
		audioFocus.abandonFocus();
		super.onDestroy();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * A new copy of the playlist being played takes over its player state, and the loaded track as
	 * its current one when it has none.
	 */
	public void setPlaylist(final Playlist newPlaylist)
	{
		if (newPlaylist != null && newPlaylist.matches(playlist))
		{
			newPlaylist.playerState = playbackState;
			// indexOf matches by AudioItem.equals, so the loaded track must match in every field.
			// Otherwise, or when nothing is loaded, the index becomes -1.
			if (!newPlaylist.isValidIndex(newPlaylist.getCurrentIndex())) newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(loadedItem));
		}
		playlist = newPlaylist;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode)
	{
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.PlaybackOrder getPlaybackOrder()
	{
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	/** Stored with the playlist, which saves it. */
	public void setAutoPlay(final boolean autoPlay)
	{
		if (playlist != null) playlist.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public void setPlaybackState(final PlaybackState state)
	{
		playbackState = state;
		if (playlist != null) playlist.playerState = state;
		// Sent on every call, even when the state has not changed.
		final Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	/** @return true when the track comes over the network */
	public boolean isStreaming()
	{
		return loadedItem != null && loadedItem.isRemote();
	}

	public boolean hasTrack()
	{
		return loadedItem != null;
	}

	public AudioItem getCurrentItem()
	{
		return loadedItem;
	}

	public String getTrackTitle()
	{
		return loadedItem != null ? loadedItem.title : "";
	}

	public String getNowPlayingText()
	{
		if (loadedItem == null) return getString(R.string.no_track);
		return loadedItem.title != null && loadedItem.title.length() > 0 ? loadedItem.title : loadedItem.url;
	}

	/** @return the position in milliseconds, -1 when there is none */
	public int getCurrentPosition()
	{
		return player != null && player.supports(AudioPlayer.PlayerCommand.GET_POSITION) ? player.getCurrentPosition() : -1;
	}

	/** @return the duration in milliseconds, -1 when unknown (also for a live stream) */
	public int getDuration()
	{
		return player != null && player.supports(AudioPlayer.PlayerCommand.GET_DURATION) ? player.getDuration() : -1;
	}

	public void seekTo(final int milliseconds)
	{
		if (player != null && player.supports(AudioPlayer.PlayerCommand.SEEK_TO)) player.seekTo(milliseconds);
	}

	public void skip()
	{
		// Example: at 55000 of 60000 ms the target is min(65000, 60000) = 60000; rewinding from
		// 4000 gives max(-6000, 0) = 0.
		if (player != null && player.supports(AudioPlayer.PlayerCommand.SEEK_TO))
			player.seekTo(Math.min(player.getCurrentPosition() + SEEK_STEP_MILLIS, player.getDuration()));
	}

	public void rewind()
	{
		if (player != null && player.supports(AudioPlayer.PlayerCommand.SEEK_TO))
			player.seekTo(Math.max(player.getCurrentPosition() - SEEK_STEP_MILLIS, 0));
	}

	/**
	 * Plays the track the intent names: TRACK_INDEX in the playlist (an invalid one means the first
	 * in playback order), else the clip or URL in its data, else the playlist's current track. The
	 * track already loaded carries on, resuming where it was paused.
	 */
	void restartPlayback(final Intent intent)
	{
		// Without the extra, the previous player type is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		final Uri data = intent.getData();
		// A data URI wins only when no track index is given; the clip then becomes a playlist of
		// its own in playClip().
		if (data != null && !intent.hasExtra(EXTRA_TRACK_INDEX))
		{
			final AudioItem clip = clipOf(intent);
			if (AudioItem.isSameTrack(clip, loadedItem)) resume();
			else playClip(clip);
			return;
		}
		if (playlist == null) return;
		// Without TRACK_INDEX, the playlist's current index is used.
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		if (playlist.isValidIndex(index))
		{
			playlist.setCurrentIndex(index);
		}
		else
		{
			playlist.setCurrentIndex(-1);
			playlist.next(Playlist.PlaylistTrigger.MANUAL);
		}
		final AudioItem item = playlist.getCurrentItem();
		if (item == null) return;
		// For the loaded track, resume() acts only when paused, so PLAY on a track that is playing
		// or preparing changes nothing.
		if (loadedItem != null && AudioItem.isSameTrack(item, loadedItem)) resume();
		else playItem(item);
	}

	/** Plays the URL in the intent's data from its start, even when it already plays. */
	public void playUrl(final Intent intent)
	{
		// The intent must carry data, which clipOf() reads.
		playClip(clipOf(intent));
	}

	public void pauseIfPlaying()
	{
		if (playbackState == PlaybackState.Playing) pausePlayback(false);
	}

	public void playIfPaused(final Intent intent)
	{
		if (playbackState == PlaybackState.Paused) restartPlayback(intent);
	}

	/** Pauses what plays, leaving a "Paused" notification when asked to. */
	public void pausePlayback(final boolean showNotification)
	{
		// Only a playing track pauses; Preparing, Paused and Stopped return here.
		if (playbackState != PlaybackState.Playing) return;
		player.pause();
		setPlaybackState(PlaybackState.Paused);
		// Leaving the foreground removes the ongoing notification; the paused notification below
		// uses its own id, so it stays.
		stopForeground(true);
		foreground = false;
		if (showNotification)
			getNotificationManager().notify(getPauseId(), buildNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ')', false));
	}

	/** Starts the prepared or paused player. */
	public void startPlaying()
	{
		// refreshState() takes focus and, through updateNotification(), puts the service in the
		// foreground before the sound starts.
		refreshState();
		player.start();
		// Removes a paused notification left by pausePlayback(true).
		getNotificationManager().cancel(getPauseId());
		if (!foreground && notificationText != null) updateNotification(notificationText);
		// Avoids a second STATE_CHANGED broadcast when already playing.
		if (playbackState != PlaybackState.Playing) setPlaybackState(PlaybackState.Playing);
	}

	public void stopPlayback()
	{
		// reset() keeps the MediaPlayer for reuse; it is released only in onDestroy().
		if (player != null) player.reset();
		loadedItem = null;
		setPlaybackState(PlaybackState.Stopped);
		onReset();
		stopForeground(true);
		foreground = false;
		notificationText = null;
		getNotificationManager().cancel(getPauseId());
		audioFocus.abandonFocus();
		focusState = FocusState.NO_FOCUS;
		// A bound service keeps running until the screen unbinds; stopSelf() ends only its started
		// part.
		stopSelf();
	}

	/** Gets the audio focus when it is not held, and shows what plays in the notification. */
	void refreshState()
	{
		// A refused request leaves focusState at NO_FOCUS, but playback still goes on; the next
		// refresh asks again.
		if (focusState != FocusState.FOCUSED && audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) focusState = FocusState.FOCUSED;
		updateNotification(getNowPlayingText());
	}

	/** Shows text in the ongoing notification and keeps the service in the foreground. */
	public void updateNotification(final String text)
	{
		notificationText = text;
		startForeground(getForegroundId(), buildNotification(text, true));
		foreground = true;
	}

	/**
	 * Separate ids keep the ongoing foreground notification and the paused notification from
	 * replacing each other.
	 */
	int getForegroundId()
	{
		return 3;
	}

	int getPauseId()
	{
		return 4;
	}

	@Override
	public void onPrepared(final MediaPlayer mp)
	{
		// A live stream cannot seek, so its start position is dropped; clearing it makes later
		// tracks start at 0.
		if (startPosition > 0 && player.supports(AudioPlayer.PlayerCommand.SEEK_TO)) player.seekTo(startPosition);
		startPosition = 0;
		startPlaying();
	}

	@Override
	public void onCompletion(final MediaPlayer mp)
	{
		// onTrackComplete() may start the next track, which sets Preparing. The Playing check
		// below is then false, so the stop happens only when the playlist did not move.
		onTrackComplete();
		// Nothing follows: playback stops at the end.
		if (playbackState == PlaybackState.Playing) stopPlayback();
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion().
		return true;
	}

	@Override
	public void onSeekComplete(final MediaPlayer mp)
	{
		// Reports the position reached so the screen's seek bar follows; sends nothing when
		// stopped.
		if (loadedItem != null) onTimeUpdate(loadedItem.url, getCurrentPosition());
	}

	@Override
	public boolean onInfo(final MediaPlayer mp, final int what, final int extra)
	{
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) onBufferingStart();
		else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) onBufferingEnd();
		else return false;
		return true;
	}

	/** Tells the screen which track now plays. */
	protected void onSourceChanged(final String url)
	{
		// TRACK_CHANGED carries no extras; the text follows in its own broadcast.
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		sendNowPlayingText(getNowPlayingText());
	}

	/** Moves on by the playlist's repeat mode and playback order. */
	protected void onTrackComplete()
	{
		// The playlist's repeat mode and order decide next(); a false result leaves the state
		// Playing for onCompletion() to stop.
		if (playlist != null && playlist.next(Playlist.PlaylistTrigger.TRACK_COMPLETED)) playItem(playlist.getCurrentItem());
	}

	/** Sets the screen's position back to the start. */
	protected void onReset()
	{
		onTimeUpdate(null, 0);
	}

	protected void onTimeUpdate(final String url, final long milliseconds)
	{
		final Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		// Only the position is sent; the url is not put in the intent.
		intent.putExtra(EXTRA_SEEK_POSITION, (int) milliseconds);
		broadcast(intent);
	}

	protected void onBufferingStart()
	{
		sendNowPlayingText(getString(R.string.audio_buffering));
	}

	protected void onBufferingEnd()
	{
		sendNowPlayingText(getNowPlayingText());
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public String getSkipAction()
	{
		return ACTION + "SKIP";
	}

	public String getRewindAction()
	{
		return ACTION + "REWIND";
	}

	/** Plays the playlist's new current track when the playlist moved. */
	private void moveTo(final boolean moved)
	{
		// moved can be true only when playlist was not null, as onStartCommand() checks.
		if (moved) playItem(playlist.getCurrentItem());
	}

	private void resume()
	{
		// Only a paused player restarts; in any other state the call does nothing.
		if (playbackState == PlaybackState.Paused) startPlaying();
	}

	/** The clip or URL in the intent's data; its title is EXTRA_TITLE, else the file name. */
	private AudioItem clipOf(final Intent intent)
	{
		final Uri data = intent.getData();
		String title = intent.getStringExtra(Intent.EXTRA_TITLE);
		if (title == null) title = data.getLastPathSegment() != null ? data.getLastPathSegment() : data.toString();
		return new AudioItem(data.toString(), title, "", AudioItem.TrackType.AUDIO);
	}

	/** Plays a clip as a playlist of its own; an asset clip is named from the assets' root. */
	private void playClip(final AudioItem clip)
	{
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The URL doubles as the playlist id. The new playlist replaces the current one, which the
		// service then no longer tracks.
		builder.id = clip.url;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		builder.setTracks(new String[] { clip.url }, new String[] { clip.title }, new String[] { "" }, new String[] { clip.trackType.name() });
		final Playlist clipList = builder.build();
		clipList.setCurrentIndex(0);
		playlist = clipList;
		playItem(clipList.getCurrentItem());
	}

	private void playItem(final AudioItem item)
	{
		// Created lazily on the first track.
		if (player == null) player = new AudioPlayer(this);
		loadedItem = item;
		// Preparing is broadcast before the source is set, so a failure below goes from Preparing
		// to Stopped.
		setPlaybackState(PlaybackState.Preparing);
		try
		{
			if (item.isAsset())
			{
				final String folder = playlist != null ? playlist.folder : null;
				// With folder songs and url a.mp3, the asset opened is songs/a.mp3; with no
				// playlist folder, the url is taken from the assets' root. A missing asset throws
				// IOException.
				final AssetFileDescriptor afd = getAssets().openFd(folder != null ? folder + "/" + item.url : item.url);
				player.setSource(afd);
			}
			else
			{
				player.setSource(item.url, item.trackType.isLiveStream());
			}
			// Sent once preparing has begun and before onPrepared(), so the screen shows the new
			// track while it loads.
			onSourceChanged(item.url);
		}
		catch (IOException e)
		{
			fail();
		}
	}

	/** Stops, then tells the screen which track could not be played. */
	private void fail()
	{
		// Read before stopPlayback(), which clears loadedItem and would leave the title empty.
		final String title = getTrackTitle();
		stopPlayback();
		final Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error, title));
		broadcast(intent);
	}

	private void sendNowPlayingText(final String text)
	{
		final Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void broadcast(final Intent intent)
	{
		// Receivers must list CATEGORY_DEFAULT in their filters to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private NotificationManager getNotificationManager()
	{
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	private Notification buildNotification(final String text, final boolean ongoing)
	{
		// From API 26 a notification needs a channel; creating one that already exists does not
		// add a second.
		if (Build.VERSION.SDK_INT >= 26)
			getNotificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		// The ongoing flag is set only for the foreground notification, so the paused one can be
		// swiped away.
		return new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(ongoing).build();
	}
}
