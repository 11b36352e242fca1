/*
 * Plays the shipped tracks through the real screen and AudioService, and the soundboard through
 * its intents. Robolectric's media player shadow plays data sources with fixed lengths, and the
 * main looper's clock is advanced by hand. Each user action is followed by host.deliver, so
 * started intents, the service's broadcasts and the panel's updates happen before the assertions.
 * Checks cover the panel's views, the row state icons and the notification manager's notifications
 * by id.
 */
package com.velsatix.aajseteripadmannewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Playback through the screen and the soundboard's intents (jobs 2, 3, 10, 14), then its rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Soundboard actions are this prefix followed by a name such as PLAY or STOP.
	 */
	private static final String	SOUNDBOARD	= "com.examplestudio.aajseteripadmannewsongs.soundboard.action.";
	private final AppHost		host		= new AppHost();
	/**
	 * Set by each test that launches the screen; screen() reads the activity from it.
	 */
	private ActivityController<Audio234447>	controller;

	/** Track i (from 0) lasts 61 + i seconds, so the panel shows which one plays. */
	@Before
	public void media() throws IOException
	{
		for (int i = 1; i <= 3; i++)
			try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audio234447/track" + i + ".ogg"))
			{
				// Track 1 lasts 61 000 ms, track 2 62 000 ms and track 3 63 000 ms. The info is
				// keyed by the asset's file descriptor source, so it matches what the service
				// opens.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(60000 + i * 1000, 0));
			}
		// The live stream's source gets 64 000 ms, so under the shadow it ends like any other
		// track.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/"), new ShadowMediaPlayer.MediaInfo(64000, 0));
	}

	@Test
	public void tappedRowPlaysWhileThePanelFollows()
	{
		controller = host.launch(null);
		tap(1);
		assertTrue(service().isPlaying());
		assertEquals("Evening Tune", text(R.id.track_title));
		// Evening Tune is track 2, whose 62 000 ms is shown as 1:02.
		assertEquals("1:02", text(R.id.time_total));
		waitFor(3500);
		// After 3 500 ms the panel shows 0:03, because partial seconds are dropped.
		assertEquals("0:03", text(R.id.time_current));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertTrue(AppHost.row(screen(), 1).isSelected());
		assertFalse(AppHost.row(screen(), 0).isSelected());
		// The row that plays shows the play-arrow icon, and notification 3 carries the playing
		// title.
		assertEquals(R.drawable.ic_play_arrow_black_24dp, stateIcon(1));
		assertEquals("Evening Tune", notificationText(3));
	}

	@Test
	public void panelButtonsSeekBarAndStopFromTheMenu()
	{
		controller = host.launch(null);
		tap(0);
		waitFor(5000);
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(shown(R.id.play));
		assertEquals(R.drawable.ic_pause_black_24dp, stateIcon(0));
		// Pausing removes notification 3 and gives the row the pause icon.
		assertNull(notificationText(3));
		final View time = screen().findViewById(R.id.time_current);
		waitFor(500);
		// While paused, the current time turns invisible after 500 ms and visible again after
		// another 500 ms.
		assertEquals(View.INVISIBLE, time.getVisibility());
		waitFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		// Play resumes where it paused.
		click(R.id.play);
		assertTrue(service().isPlaying());
		// The player resumes at 5 000 ms, within 100 ms.
		assertEquals(5000, service().getCurrentPosition(), 100);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertEquals("Evening Tune", text(R.id.track_title));
		assertTrue(AppHost.row(screen(), 1).isSelected());
		click(R.id.prev);
		assertEquals("Morning Tune", text(R.id.track_title));
		assertTrue(service().isPlaying());
		final SeekBar bar = (SeekBar) screen().findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag to 30 000 ms would call
		// it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		host.deliver();
		assertEquals(30000, service().getCurrentPosition(), 100);
		assertEquals("0:30", text(R.id.time_current));
		shadowOf(screen()).clickMenuItem(R.id.stop);
		host.deliver();
		assertTrue(service().isStopped());
		// Stop from the options menu clears the title, resets the time and brings back the play
		// button.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
		assertNull(notificationText(3));
	}

	@Test
	public void aTrackThatEndsMovesOn()
	{
		controller = host.launch(null);
		tap(0);
		// Morning Tune lasts exactly 61 000 ms, so advancing that far reaches its end, and the
		// next track in order is playing.
		waitFor(61000);
		assertEquals("Evening Tune", service().getCurrentItem().title);
		assertEquals("Evening Tune", text(R.id.track_title));
		assertTrue(AppHost.row(screen(), 1).isSelected());
		assertTrue(service().isPlaying());
	}

	/** A new screen shares the service's playlist, then follows its broadcasts, errors included. */
	@Test
	public void theScreenFollowsTheService()
	{
		controller = host.launch(null);
		tap(2);
		waitFor(2000);
		// Destroying the screen leaves the service alive, because it is bindable in host.
		controller.pause().stop().destroy();
		controller = host.launch(null);
		final RecyclerView recycler = (RecyclerView) screen().findViewById(R.id.recycler);
		// The relaunched screen's adapter holds the very playlist object the service plays, not a
		// copy.
		assertSame(service().getPlaylist(), ((PlaylistAdapter) recycler.getAdapter()).playlist);
		assertTrue(AppHost.row(screen(), 2).isSelected());
		assertEquals("Night Tune", text(R.id.track_title));
		assertEquals("1:03", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		// Refresh hands the service a new copy, in which the track that plays stays current.
		shadowOf(screen()).clickMenuItem(R.id.refresh);
		host.deliver();
		assertTrue(AppHost.row(screen(), 2).isSelected());
		// A pause sent straight to the service by another caller still reaches the panel and the
		// row icon.
		host.app.startService(new Intent(service().getPauseAction(), null, host.app, AudioService.class));
		host.deliver();
		assertTrue(shown(R.id.play));
		assertEquals(R.drawable.ic_pause_black_24dp, stateIcon(2));
		// A seek by another of the service's callers, and the service's buffering text, reach the panel.
		service().seekTo(40000);
		host.deliver();
		assertEquals("0:40", text(R.id.time_current));
		// Buffering-start info replaces the title with the buffering text; the player argument is
		// not needed for this.
		service().onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		host.deliver();
		assertEquals(host.app.getString(R.string.audio_buffering), text(R.id.track_title));
		// From now on, opening the live stream throws, so tapping its row stops playback and shows
		// the failure in the title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/"), new IOException("refused"));
		tap(3);
		assertTrue(service().isStopped());
		assertEquals("Cannot play Live Radio", text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void soundboardActsOnEachIntent()
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/clip.ogg"), new ShadowMediaPlayer.MediaInfo(20000, 0));
		send("PLAY", "Audio234447/track1.ogg");
		final SoundboardService board = host.service(SoundboardService.class);
		assertTrue(board.isPlaying());
		// Notification 1 shows the given title while the soundboard plays, and notification 2
		// while it is paused.
		assertEquals("Boing (Playing)", notificationText(1));
		waitFor(5000);
		send("PLAY", "Audio234447/track1.ogg");
		// PLAY of the same clip after 5 s restarts it at 0.
		assertEquals(0, board.getCurrentPosition(), 100);
		waitFor(4000);
		send("PAUSE", null);
		assertTrue(board.isPaused());
		assertNull(notificationText(1));
		assertEquals("Boing (Paused)", notificationText(2));
		send("PLAY_IF_PAUSED", null);
		assertTrue(board.isPlaying());
		assertEquals(4000, board.getCurrentPosition(), 100);
		assertEquals("Boing (Playing)", notificationText(1));
		assertNull(notificationText(2));
		send("SKIP", null);
		// SKIP moves forward by 10 000 ms (4 000 to 14 000), and REWIND moves back the same
		// amount.
		assertEquals(14000, board.getCurrentPosition(), 100);
		send("REWIND", null);
		assertEquals(4000, board.getCurrentPosition(), 100);
		send("PAUSE_IF_PLAYING", null);
		assertTrue(board.isPaused());
		assertNull(notificationText(2));
		send("URL", "http://localhost:8000/clip.ogg");
		assertTrue(board.isPlaying());
		// URL plays the remote clip registered above with 20 000 ms.
		assertEquals(20000, board.getDuration());
		assertEquals("Boing (Playing)", notificationText(1));
		send("STOP", null);
		assertTrue(board.isStopped());
		assertNull(notificationText(1));
		assertNull(notificationText(2));
	}

	/** The end of the list (the live stream, 1:04 here) under each repeat mode, and the shuffled order, kept by a refresh. */
	@Test
	public void endOfTheListAndShuffledOrder()
	{
		controller = host.launch(null);
		tap(3);
		waitFor(64000);
		// With repeat off, the end of the last track stops playback, keeps index 3 and clears the
		// title.
		assertTrue(service().isStopped());
		assertEquals(3, service().getPlaylist().getCurrentIndex());
		assertEquals("", text(R.id.track_title));
		click(R.id.indicator_repeat);
		tap(3);
		waitFor(65000);
		// After the first press of the repeat indicator, the track restarts: 65 000 ms is one
		// second past its 64 000 ms end, so the position is 1 000.
		assertEquals("Live Radio", service().getCurrentItem().title);
		assertEquals(1000, service().getCurrentPosition(), 100);
		click(R.id.indicator_repeat);
		waitFor(64000);
		// After the second press, the end wraps to the first track. 63 000 ms were left, and
		// Morning Tune has played 1 000 ms of its length.
		assertEquals("Morning Tune", service().getCurrentItem().title);
		assertTrue(AppHost.row(screen(), 0).isSelected());
		click(R.id.indicator_shuffle);
		// A refreshed copy keeps the shuffle: the list and the service share it and its order.
		shadowOf(screen()).clickMenuItem(R.id.refresh);
		host.deliver();
		final Playlist shared = service().getPlaylist();
		assertSame(shared, ((PlaylistAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter()).playlist);
		// Index -1 starts at the head of playOrder instead of at a fixed row.
		host.app.startService(new Intent(service().getPlayAction(), null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		host.deliver();
		final int first = shared.playOrder.get(0);
		final int second = shared.playOrder.get(1);
		assertEquals(shared.getItem(first), service().getCurrentItem());
		// Track f lasts 61 + f seconds; the live stream's 64 s fits this too. If the shuffle put
		// track 2 first, for example, 63 000 ms end it.
		waitFor(61000 + first * 1000);
		assertEquals(shared.getItem(second), service().getCurrentItem());
		assertTrue(AppHost.row(screen(), second).isSelected());
		click(R.id.prev);
		// Previous follows the shuffled order back to the first track, not to the row above.
		assertEquals(shared.getItem(first), service().getCurrentItem());
	}

	private Audio234447 screen()
	{
		return controller.get();
	}

	private AudioService service()
	{
		return host.service(AudioService.class);
	}

	private void waitFor(final long milliseconds)
	{
		// Moves the main looper's clock forward by that time and runs everything that falls due,
		// including the media player's completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
		host.deliver();
	}

	private void tap(final int position)
	{
		AppHost.row(screen(), position).performClick();
		host.deliver();
	}

	private void click(final int id)
	{
		screen().findViewById(id).performClick();
		host.deliver();
	}

	/**
	 * Every soundboard intent carries the title Boing. A clip, when given, becomes the intent's
	 * data URI.
	 */
	private void send(final String action, final String clip)
	{
		final Intent intent = new Intent(SOUNDBOARD + action, clip != null ? Uri.parse(clip) : null, host.app, SoundboardService.class);
		host.app.startService(intent.putExtra(Intent.EXTRA_TITLE, "Boing"));
		host.deliver();
	}

	private int stateIcon(final int position)
	{
		// The drawable's resource id tells which state icon the row shows.
		return shadowOf(((ImageView) AppHost.row(screen(), position).findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId();
	}

	private String text(final int id)
	{
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	private boolean shown(final int id)
	{
		return screen().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String notificationText(final int id)
	{
		final Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// Null when no notification with that id is posted.
		return notification != null ? notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() : null;
	}
}
