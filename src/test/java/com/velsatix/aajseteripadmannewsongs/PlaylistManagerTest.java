/*
 * Exercises the playlist manager's LOAD, SAVE, EXPAND and CANCEL intents, both sent directly and
 * triggered by the screen, and then the Playlist's moves at the ends of the list. The current
 * playlist is held in static state, so listen resets it and registers a receiver that turns each
 * manager broadcast into ACTION or ACTION:STATUS text in heard. Tests read and clear that text
 * with said(). Files live in the app's private files directory; ageFile edits the saved timestamp
 * to test max-age rules.
 */
package com.velsatix.aajseteripadmannewsongs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's jobs from a caller and through the screen (jobs 9, 12), then the playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Name of the playlist file the screen saves and loads.
	 */
	private static final String	FILE	= "Audio234447_playlist.json";
	private final AppHost		host	= new AppHost();
	private final List<String>	heard	= new ArrayList<>();

	@Before
	public void listen()
	{
		// The current playlist is static, so it would otherwise carry over from an earlier test.
		Audio234447_PlaylistManager.setCurrentPlaylist(null);
		final IntentFilter filter = new IntentFilter();
		for (String action : new String[] {Audio234447_PlaylistManager.PLAYLIST_LOADED, Audio234447_PlaylistManager.PLAYLIST_NOT_LOADED,
				Audio234447_PlaylistManager.PLAYLIST_EXPANDED, Audio234447_PlaylistManager.PLAYLIST_SAVED, Audio234447_PlaylistManager.ERROR})
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				final String status = intent.getStringExtra(Audio234447_PlaylistManager.STATUS);
				// Only the part after the last dot of the action is kept. For example, a
				// not-loaded broadcast with status NOT_FOUND becomes
				// PLAYLIST_NOT_LOADED:NOT_FOUND.
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
			}
		}, filter);
	}

	@Test
	public void loadFreshStaleMissingBrokenAndEmptyName() throws Exception
	{
		load(FILE, null);
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", said());
		assertNull(Audio234447_PlaylistManager.getCurrentPlaylist());

		// The file written here holds a shuffled order, repeat-all and index 2, and all of them
		// should come back on load.
		final Playlist saved = shipped(Playlist.PlaybackOrder.SHUFFLE);
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(2);
		save(saved, FILE);
		said();
		load(FILE, null);
		assertEquals("[PLAYLIST_LOADED]", said());
		assertEquals(PlaylistResult.FRESH, Audio234447_PlaylistManager.getStatus(host.app));
		final Playlist loaded = Audio234447_PlaylistManager.getCurrentPlaylist();
		// Loading builds a new object equal to the one saved.
		assertNotSame(saved, loaded);
		assertEquals(saved.items, loaded.items);
		assertEquals(Arrays.asList(saved.id, saved.title, "Audio234447", Playlist.PlaybackOrder.SHUFFLE, saved.playOrder, Playlist.RepeatMode.ALL_TRACKS, 2),
				Arrays.asList(loaded.id, loaded.title, loaded.folder, loaded.playbackOrder, loaded.playOrder, loaded.repeatMode, loaded.getCurrentIndex()));
		assertTrue(loaded.getItem(3).trackType.isLiveStream());

		// Moving the save time back 25 hours makes a load without a max age report STALE.
		ageFile(25 * 3600 * 1000L);
		load(FILE, null);
		assertEquals("[PLAYLIST_NOT_LOADED:STALE]", said());

		// A truncated JSON text is reported as not loaded with ERROR_LOADING.
		Files.write(host.app.getFileStreamPath(FILE).toPath(), "{\"timestamp\": 1, \"items\": [".getBytes(UTF_8));
		load(FILE, null);
		assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", said());

		load("", null);
		// An empty file name is an ERROR broadcast instead, and the playlist loaded before stays
		// current.
		assertEquals("[ERROR:ERROR_LOADING]", said());
		assertSame(loaded, Audio234447_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandFromTheTrackArraysThenSave() throws Exception
	{
		final Playlist empty = builder(Playlist.PlaybackOrder.SEQUENTIAL).build();
		empty.autoPlay = true;
		// autoPlay and startIndex are set on the empty list to show that expanding keeps them.
		empty.startIndex = 1;
		Audio234447_PlaylistManager.setCurrentPlaylist(empty);
		host.app.startService(expandIntent());
		host.deliver();
		// With SAVE_AFTER_EXPANDING, a single EXPAND is followed by a SAVED broadcast.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", said());
		assertEquals(PlaylistResult.SAVED, Audio234447_PlaylistManager.getStatus(host.app));
		final Playlist expanded = Audio234447_PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList("test.id", "Audio234447/test", "Audio234447", true, 1, -1),
				Arrays.asList(expanded.id, expanded.title, expanded.folder, expanded.autoPlay, expanded.startIndex, expanded.getCurrentIndex()));
		assertEquals(shipped(Playlist.PlaybackOrder.SEQUENTIAL).items, expanded.items);
		assertTrue(expanded.getItem(0).isAsset());
		// Track 0 is a packaged asset; track 3 is a remote live stream.
		assertTrue(expanded.getItem(3).isRemote() && expanded.getItem(3).trackType.isLiveStream());
		assertTrue(host.app.getFileStreamPath(FILE).exists());
		load(FILE, null);
		assertEquals("[PLAYLIST_LOADED]", said());
		assertEquals(expanded.items, Audio234447_PlaylistManager.getCurrentPlaylist().items);
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsAnError()
	{
		save(shipped(Playlist.PlaybackOrder.SEQUENTIAL), FILE);
		assertEquals("[PLAYLIST_SAVED]", said());
		assertEquals(PlaylistResult.SAVED, Audio234447_PlaylistManager.getStatus(host.app));
		assertTrue(host.app.getFileStreamPath(FILE).length() > 0);
		// With no current playlist, SAVE reports ERROR_SAVING and writes no file.
		save(null, "other.json");
		assertEquals("[ERROR:ERROR_SAVING]", said());
		assertFalse(host.app.getFileStreamPath("other.json").exists());
	}

	/** A CANCEL that arrives while an EXPAND waits for the worker ends it and stops the manager. */
	@Test
	public void cancelEndsAQueuedExpand() throws Exception
	{
		final Playlist empty = builder(Playlist.PlaybackOrder.SEQUENTIAL).build();
		Audio234447_PlaylistManager.setCurrentPlaylist(empty);
		final Audio234447_PlaylistManager manager = host.service(Audio234447_PlaylistManager.class);
		final Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		final Looper worker = (Looper) field.get(manager);
		// With the worker looper paused, the EXPAND stays queued while the CANCEL is handled.
		shadowOf(worker).pause();
		manager.onStartCommand(expandIntent(), 0, 1);
		manager.onStartCommand(new Intent(Audio234447_PlaylistManager.CANCEL, null, host.app, Audio234447_PlaylistManager.class), 0, 2);
		shadowOf(worker).unPause();
		shadowOf(worker).idle();
		AppHost.idle();
		// Only the start is compared, because the status may carry more text after
		// CANCELLED_EXPANDING.
		assertTrue(said().startsWith("[ERROR:CANCELLED_EXPANDING"));
		assertSame(empty, Audio234447_PlaylistManager.getCurrentPlaylist());
		assertTrue(shadowOf(manager).isStoppedBySelf());
		// The cancelled expand replaced nothing and saved nothing.
		assertFalse(host.app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void screenExpandsOnFirstStartRefreshesAndLaterLoads()
	{
		ActivityController<Audio234447> controller = host.launch(null);
		// On first start there is no file yet, so the screen falls back to expanding its resource
		// arrays and saving the result.
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", said());
		assertEquals("Morning Tune", rowTitle(controller.get(), 0));
		assertTrue(host.app.getFileStreamPath(FILE).exists());

		final Playlist first = Audio234447_PlaylistManager.getCurrentPlaylist();
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		final MenuItem refresh = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// While the refresh runs, the menu item shows an action view; the view is removed once the
		// result is delivered.
		assertNotNull(refresh.getActionView());
		host.deliver();
		assertNull(refresh.getActionView());
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", said());
		assertNotSame(first, Audio234447_PlaylistManager.getCurrentPlaylist());

		controller.pause().stop().destroy();
		host.deliver();
		// Closing the screen saves the playlist.
		assertEquals("[PLAYLIST_SAVED]", said());
		final Playlist expanded = Audio234447_PlaylistManager.getCurrentPlaylist();
		controller = host.launch(null);
		// A later start loads the file and saves again, giving a new but equal playlist.
		assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", said());
		assertNotSame(expanded, Audio234447_PlaylistManager.getCurrentPlaylist());
		assertEquals(expanded.items, Audio234447_PlaylistManager.getCurrentPlaylist().items);
		assertEquals("Morning Tune", rowTitle(controller.get(), 0));
	}

	/** The moves no run through the screen takes: Previous at the first track, a manual Next under repeat-one. */
	@Test
	public void previousAtTheFirstTrackAndManualNextUnderRepeatOne()
	{
		final Playlist list = shipped(Playlist.PlaybackOrder.SHUFFLE);
		// The order a shuffle left behind is not followed once the list plays in sequence.
		list.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(0);
		// From index 0 with repeat off: next reaches 1, previous returns to 0, and a second
		// previous fails and stays at 0, giving "1 | 0 -0".
		assertEquals("1 | 0 -0", walk(list, 1, 2));
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With repeat-all, previous at index 0 wraps to the last track, 3.
		assertEquals("| 3", walk(list, 0, 1));
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With repeat-one, a manual next still moves on, wrapping from 3 to 0, and previous goes
		// back to 3.
		assertEquals("0 | 3", walk(list, 1, 1));
	}

	/** A caller's max age: shorter than the file's age, none (0), and a save time in the future. */
	@Test
	public void maxAgeFromTheCaller() throws Exception
	{
		save(shipped(Playlist.PlaybackOrder.SEQUENTIAL), FILE);
		said();
		ageFile(10 * 60 * 1000L);
		// The file is 10 minutes old, which is past a 5-minute limit, so the load reports STALE. A
		// limit of 0 then loads it.
		load(FILE, 5 * 60 * 1000L);
		load(FILE, 0L);
		// A negative age moves the save time an hour into the future; even with a 24-hour limit,
		// that load reports STALE.
		ageFile(-60 * 60 * 1000L);
		load(FILE, 24 * 3600 * 1000L);
		assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:STALE]", said());
	}

	/** Moves next n times, then previous m times: indices reached, "-i" where the move failed at i. */
	private static String walk(final Playlist list, final int n, final int m)
	{
		final StringBuilder steps = new StringBuilder();
		for (int i = 0; i < n; i++)
			steps.append(list.next(Playlist.PlaylistTrigger.MANUAL) ? "" : "-").append(list.getCurrentIndex()).append(' ');
		steps.append('|');
		for (int i = 0; i < m; i++)
			steps.append(' ').append(list.previous() ? "" : "-").append(list.getCurrentIndex());
		return steps.toString();
	}

	private Playlist.PlaylistBuilder builder(final Playlist.PlaybackOrder order)
	{
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		// The screen's folder, Audio234447, is taken from the part of this name before the slash.
		builder.name = "Audio234447/test";
		builder.id = "test.id";
		builder.playbackOrder = order;
		return builder;
	}

	/** The shipped tracks, built as the screen builds them from its resources. */
	private Playlist shipped(final Playlist.PlaybackOrder order)
	{
		final Playlist.PlaylistBuilder builder = builder(order);
		final Resources res = host.app.getResources();
		builder.setTracks(res.getStringArray(R.array.Audio234447_track_files), res.getStringArray(R.array.Audio234447_track_titles),
				res.getStringArray(R.array.Audio234447_track_descriptions), res.getStringArray(R.array.Audio234447_track_types));
		return builder.build();
	}

	private Intent expandIntent()
	{
		return new Intent(Audio234447_PlaylistManager.EXPAND, null, host.app, Audio234447_PlaylistManager.class)
				.putExtra(Audio234447_PlaylistManager.FILES_RES_ID, R.array.Audio234447_track_files)
				.putExtra(Audio234447_PlaylistManager.TITLES_RES_ID, R.array.Audio234447_track_titles)
				.putExtra(Audio234447_PlaylistManager.DESCRIPTIONS_RES_ID, R.array.Audio234447_track_descriptions)
				.putExtra(Audio234447_PlaylistManager.TRACK_TYPES_RES_ID, R.array.Audio234447_track_types)
				.putExtra(Audio234447_PlaylistManager.FILENAME, FILE)
				.putExtra(Audio234447_PlaylistManager.SAVE_AFTER_EXPANDING, true);
	}

	private void load(final String filename, final Long maxAge)
	{
		final Intent intent = new Intent(Audio234447_PlaylistManager.LOAD, null, host.app, Audio234447_PlaylistManager.class)
				.putExtra(Audio234447_PlaylistManager.FILENAME, filename);
		// A null max age leaves the extra out, so the manager applies its own rule.
		if (maxAge != null) intent.putExtra(Audio234447_PlaylistManager.MAX_AGE_MILLISECS, maxAge.longValue());
		host.app.startService(intent);
		host.deliver();
	}

	private void save(final Playlist playlist, final String filename)
	{
		// SAVE writes whatever playlist is current, so it is set first; null tests the error path.
		Audio234447_PlaylistManager.setCurrentPlaylist(playlist);
		host.app.startService(new Intent(Audio234447_PlaylistManager.SAVE, null, host.app, Audio234447_PlaylistManager.class)
				.putExtra(Audio234447_PlaylistManager.FILENAME, filename));
		host.deliver();
	}

	/** Moves the saved file's save time back by the given age. */
	private void ageFile(final long ms) throws Exception
	{
		final File file = host.app.getFileStreamPath(FILE);
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
		// Subtracting moves the save time back; a negative ms moves it forward.
		json.put("timestamp", json.getLong("timestamp") - ms);
		Files.write(file.toPath(), json.toString().getBytes(UTF_8));
	}

	/** The broadcasts heard since the last call, as ACTION[:STATUS]. */
	private String said()
	{
		final String text = heard.toString();
		heard.clear();
		return text;
	}

	private static String rowTitle(final Audio234447 screen, final int position)
	{
		final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// The shipped arrays give exactly four rows.
		assertEquals(4, recycler.getAdapter().getItemCount());
		return ((TextView) AppHost.row(screen, position).findViewById(R.id.row_title)).getText().toString();
	}
}
