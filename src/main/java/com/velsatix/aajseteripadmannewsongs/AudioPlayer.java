/*
 * Mirrors the MediaPlayer lifecycle in a State field, so AudioService can ask supports() before a
 * call instead of risking an IllegalStateException. Every setSource resets the player, sets the
 * stream and data source, then starts an asynchronous prepare; onPrepared later marks it PREPARED
 * and passes the event on. Each listener callback updates the state first and then forwards to the
 * service.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * Wraps a MediaPlayer and follows its state, so callers can ask which commands are valid now
 * instead of calling the player in a state where it fails. The player's events go to the service.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener
{
	public enum PlayerCommand
	{
		SEEK_TO, GET_POSITION, GET_DURATION
	}

	private enum State
	{
		IDLE, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR
	}

	private final AudioService	service;
	private final MediaPlayer	mediaPlayer	= new MediaPlayer();
	private State				state		= State.IDLE;
	/** A live stream has no duration and cannot seek. */
	private boolean				live;

	public AudioPlayer(final AudioService service)
	{
		this.service = service;
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnInfoListener(this);
	}

	/** Prepares a bundled asset; the descriptor is closed once the player holds it. */
	public void setSource(final AssetFileDescriptor afd) throws IOException
	{
		try
		{
			// MediaPlayer accepts a data source only in its idle state, hence reset() first.
			reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The AssetFileDescriptor overload exists from API 24; before that, the file
			// descriptor, offset and length are passed separately.
			if (Build.VERSION.SDK_INT >= 24) mediaPlayer.setDataSource(afd);
			else mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		finally
		{
			// Closed even when setDataSource throws; prepare is then skipped and the IOException
			// reaches the caller.
			afd.close();
		}
		prepare(false);
	}

	/** Prepares a URL or a file path. */
	public void setSource(final String url, final boolean liveStream) throws IOException
	{
		reset();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setDataSource(url);
		prepare(liveStream);
	}

	private void prepare(final boolean liveStream)
	{
		live = liveStream;
		// Set before prepareAsync, so supports() answers false until onPrepared.
		state = State.PREPARING;
		mediaPlayer.prepareAsync();
	}

	public boolean supports(final PlayerCommand command)
	{
		// Example: a live stream in STARTED allows GET_POSITION but not SEEK_TO or GET_DURATION;
		// IDLE, PREPARING and ERROR allow nothing.
		final boolean prepared = state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
		switch (command)
		{
			case SEEK_TO:
			case GET_DURATION:
				return prepared && !live;
			default:
				return prepared;
		}
	}

	public void start()
	{
		// No state check here; AudioService calls it after onPrepared or when paused.
		mediaPlayer.start();
		state = State.STARTED;
	}

	public void pause()
	{
		mediaPlayer.pause();
		state = State.PAUSED;
	}

	public void seekTo(final int milliseconds)
	{
		mediaPlayer.seekTo(milliseconds);
	}

	public int getCurrentPosition()
	{
		return mediaPlayer.getCurrentPosition();
	}

	public int getDuration()
	{
		return mediaPlayer.getDuration();
	}

	public void reset()
	{
		mediaPlayer.reset();
		state = State.IDLE;
		// Clears the live flag, so the next source is seekable unless prepare sets it again.
		live = false;
	}

	public void release()
	{
		mediaPlayer.release();
		state = State.IDLE;
	}

	@Override
	public void onPrepared(final MediaPlayer mp)
	{
		state = State.PREPARED;
		service.onPrepared(mp);
	}

	@Override
	public void onCompletion(final MediaPlayer mp)
	{
		state = State.COMPLETED;
		service.onCompletion(mp);
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra)
	{
		// ERROR makes supports() false until the next setSource.
		state = State.ERROR;
		return service.onError(mp, what, extra);
	}

	@Override
	public void onSeekComplete(final MediaPlayer mp)
	{
		service.onSeekComplete(mp);
	}

	@Override
	public boolean onInfo(final MediaPlayer mp, final int what, final int extra)
	{
		return service.onInfo(mp, what, extra);
	}
}
