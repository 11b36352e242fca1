/*
 * Bridges AudioManager focus callbacks to AudioService: it writes the service's focusState
 * directly and pauses playback on any loss.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus on behalf of an AudioService and pauses the service when
 * another app takes the focus away.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioService	service;
	private final AudioManager	audioManager;

	public AudioFocusHelper(final AudioService service)
	{
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/** @return true when the focus was granted */
	public boolean requestFocus(final int streamType)
	{
		// AUDIOFOCUS_GAIN asks for long-term focus on the given stream. A refusal returns false,
		// and AudioService plays anyway.
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public void abandonFocus()
	{
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(final int focusChange)
	{
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
		{
			// Regaining focus only records it; a track paused by an earlier loss stays paused.
			service.focusState = AudioService.FocusState.FOCUSED;
		}
		else if (focusChange < 0)
		{
			// Every kind of loss is negative; the next start asks for the focus again.
			service.focusState = AudioService.FocusState.NO_FOCUS;
			service.pauseIfPlaying();
		}
	}
}
