/*
 * A soundboard variant of AudioService that turns start intents carrying action strings into play,
 * pause, skip, stop, rewind and URL playback calls on the base class. Once the MediaPlayer is
 * prepared it marks the state Playing, updates the notification and starts playback. Before a
 * restart it seeks a clip that is already playing back to zero. It leaves every progress and
 * buffering hook empty and supplies fixed notification ids and action strings.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	public IBinder onBind(final Intent intent)
	{
		// Clients that bind get a LocalBinder wrapping this service instance, typed as
		// SoundboardService.
		return new LocalBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(final MediaPlayer player)
	{
		setPlaybackState(PlaybackState.Playing);
		// The notification text is the track title followed by the localized playing label in
		// parentheses, so a title T gives "T (" + label + ")".
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ')');
		startPlaying();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// A null intent or an action matching none of the branches leaves the service unchanged.
		if (intent != null)
		{
			String action = intent.getAction();

			// These strings are the same ones returned by the get...Action methods below, so
			// changing one means changing the other.
			if ("com.examplestudio.aajseteripadmannewsongs.soundboard.action.PLAY".equals(action)) restartPlayback(intent);
			else if ("com.examplestudio.aajseteripadmannewsongs.soundboard.action.PAUSE".equals(action)) pausePlayback(true);
			else if ("com.examplestudio.aajseteripadmannewsongs.soundboard.action.SKIP".equals(action)) skip();
			else if ("com.examplestudio.aajseteripadmannewsongs.soundboard.action.STOP".equals(action)) stopPlayback();
			else if ("com.examplestudio.aajseteripadmannewsongs.soundboard.action.REWIND".equals(action)) rewind();
			else if ("com.examplestudio.aajseteripadmannewsongs.soundboard.action.URL".equals(action)) playUrl(intent);
			else if ("com.examplestudio.aajseteripadmannewsongs.soundboard.action.PAUSE_IF_PLAYING".equals(action)) pauseIfPlaying();
			else if ("com.examplestudio.aajseteripadmannewsongs.soundboard.action.PLAY_IF_PAUSED".equals(action)) playIfPaused(intent);
		}
		// START_NOT_STICKY keeps the system from recreating the service after its process is
		// killed unless a new start command arrives.
		return START_NOT_STICKY;
	}

	@Override
	final void refreshState()
	{
		// Focus is requested only while not already FOCUSED, and focusState changes only when the
		// request succeeds.
		if (focusState != AudioService.FocusState.FOCUSED && audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) focusState = AudioService.FocusState.FOCUSED;
	}

	@Override
	final void restartPlayback(final Intent intent)
	{
		// Seek back to the start if a clip is already playing
		if (playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.PlayerCommand.SEEK_TO)) player.seekTo(0);

		super.restartPlayback(intent);
	}

	/**
	 * This hook and the five after it are empty, so source changes, completion, reset, time ticks
	 * and buffering have no soundboard-specific effect.
	 */
	@Override
	protected final void onSourceChanged(final String url)
	{
	}

	@Override
	protected final void onTrackComplete()
	{
	}

	@Override
	protected final void onReset()
	{
	}

	@Override
	protected final void onTimeUpdate(final String url, final long milliseconds)
	{
	}

	@Override
	protected final void onBufferingStart()
	{
	}

	@Override
	protected final void onBufferingEnd()
	{
	}

	@Override
	final int getForegroundId()
	{
		// getForegroundId returns 1 and getPauseId returns 2, so the two ids stay distinct.
		return 1;
	}

	@Override
	final int getPauseId()
	{
		return 2;
	}

	@Override
	public final String getPlayAction()
	{
		return "com.examplestudio.aajseteripadmannewsongs.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.examplestudio.aajseteripadmannewsongs.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.examplestudio.aajseteripadmannewsongs.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.examplestudio.aajseteripadmannewsongs.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.examplestudio.aajseteripadmannewsongs.soundboard.action.REWIND";
	}
}
