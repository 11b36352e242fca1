/*
 * Drives the launched screen under Robolectric and checks what it shows and stores: the toolbar
 * title, the playlist rows, the control panel, the shuffle and repeat indicators, sharing, and how
 * its custom views are set up. Before each test, launch() gives every media item a length of one
 * minute and starts the screen through AppHost. The helpers then click views or rows and call
 * host.deliver() before any assertion reads the screen, the preferences file in PREFS, or the
 * AudioService that AppHost returns. Colour checks compare against the play button's filter, taken
 * as the accent, so no colour value for it is written into the tests.
 */
package com.velsatix.aajseteripadmannewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The screen's own jobs (4, 5, 8, 11, 15), then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	/**
	 * Name of the preferences file that holds PLAYLIST_MODE and REPEAT_MODE; setting() reads it,
	 * and the first test writes it directly.
	 */
	private static final String			PREFS	= "com.velsatix.aajseteripadmannewsongs.AudioActivity";
	private final AppHost				host	= new AppHost();
	/**
	 * Replaced when a test restarts the screen, so screen() always returns the current instance.
	 */
	private ActivityController<Audio234447>	controller;

	@Before
	public void launch()
	{
		// Every media item reports 60000 ms; this is set before launching so it is in place when
		// the screen starts.
		AppHost.mediaOfLength(60000);
		controller = host.launch(null);
	}

	/** Job 1: the title, the shipped tracks' rows, the empty panel, and the modes a start reads back. */
	@Test
	public void startShowsTitleRowsPanelAndStoredModes()
	{
		assertEquals("New Songs", ((Toolbar) screen().findViewById(R.id.toolbar)).getTitle());
		final String[] titles = {"Morning Tune", "Evening Tune", "Night Tune", "Live Radio"};
		assertEquals(titles.length, adapterPlaylist().size());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) AppHost.row(screen(), i).findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", ((TextView) screen().findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) screen().findViewById(R.id.time_current)).getText().toString());
		assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen().findViewById(R.id.pause).getVisibility());
		// The play button's filter stands for the accent colour that an active indicator also
		// uses.
		final ColorFilter accent = filter(R.id.play);
		// The modes go straight into the preferences, and commit() writes them before the restart,
		// so the new instance can only have learned them by reading them at start.
		host.app.getSharedPreferences(PREFS, 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
		controller.pause().stop().destroy();
		controller = host.launch(null);
		assertEquals(accent, filter(R.id.indicator_shuffle));
		// The repeat indicator is checked by the resource its drawable was created from, here the
		// repeat-one icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen().findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shuffleButtonAndItsMenuItems()
	{
		final ColorFilter accent = filter(R.id.play);
		// Read before any click, so this is the off-state filter; the next line makes sure off and
		// on can be told apart.
		final ColorFilter inactive = filter(R.id.indicator_shuffle);
		assertNotEquals(accent, inactive);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", setting("PLAYLIST_MODE"));
		assertEquals(accent, filter(R.id.indicator_shuffle));
		assertTrue(checkedWhenTheMenuOpens(R.id.shuffle_mode_on));
		// The menu's items apply the mode without a toast.
		final int toasts = ShadowToast.shownToastCount();
		// clickMenuItem reaches the options menu handler without opening the menu, so the toast
		// count taken just before must not change.
		shadowOf(screen()).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", setting("PLAYLIST_MODE"));
		assertEquals(inactive, filter(R.id.indicator_shuffle));
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertTrue(checkedWhenTheMenuOpens(R.id.shuffle_mode_off));
		// The button toggles: from off it turns shuffle on, and the second click turns it off with
		// its own toast.
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", setting("PLAYLIST_MODE"));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, filter(R.id.indicator_shuffle));
	}

	/** The button cycles off, one, all, off; each step reaches the service, the preference and the indicator. */
	@Test
	public void repeatButtonCyclesAndItsMenuItems()
	{
		final ColorFilter accent = filter(R.id.play);
		// Repeat starts off, so this is its inactive filter.
		final ColorFilter inactive = filter(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertRepeat(Playlist.RepeatMode.ONE_TRACK, R.drawable.ic_repeat_one_black_24dp, accent);
		assertTrue(checkedWhenTheMenuOpens(R.id.repeat_mode_single));
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertRepeat(Playlist.RepeatMode.ALL_TRACKS, R.drawable.ic_repeat_black_24dp, accent);
		assertTrue(checkedWhenTheMenuOpens(R.id.repeat_mode_all));
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// With repeat off the icon falls back to the plain repeat drawable, and only the colour
		// tells it apart from ALL_TRACKS.
		assertRepeat(Playlist.RepeatMode.OFF, R.drawable.ic_repeat_black_24dp, inactive);
		assertTrue(checkedWhenTheMenuOpens(R.id.repeat_mode_off));
		final int toasts = ShadowToast.shownToastCount();
		shadowOf(screen()).clickMenuItem(R.id.repeat_mode_single);
		assertRepeat(Playlist.RepeatMode.ONE_TRACK, R.drawable.ic_repeat_one_black_24dp, accent);
		assertTrue(checkedWhenTheMenuOpens(R.id.repeat_mode_single));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/** What plays, else the list's current row (a shareable URL appended), else the screen's title. */
	@Test
	public void shareFromTheMenuTellsWhatIsListenedTo()
	{
		// Nothing plays and no row is current yet, so the toolbar title is shared.
		assertEquals("Listening to New Songs", shareFromTheMenu());
		// Next, with no current track, moves to row 0.
		click(R.id.next);
		assertEquals("Listening to Morning Tune", shareFromTheMenu());
		tap(1);
		assertEquals("Listening to Evening Tune", shareFromTheMenu());
		tap(3);
		// Row 3 is the live stream, and its share text ends with the stream's URL.
		assertEquals("Listening to Live Radio http://localhost:8000/", shareFromTheMenu());
		// After a stop the service is stopped, but the list's current row, Live Radio, is still
		// what gets shared.
		shadowOf(screen()).clickMenuItem(R.id.stop);
		host.deliver();
		assertTrue(service().isStopped());
		assertEquals("Listening to Live Radio http://localhost:8000/", shareFromTheMenu());
	}

	/** A row's menu shares that row, not what plays. */
	@Test
	public void shareFromARowsContextMenu()
	{
		tap(1);
		// Row 1 plays, yet the menu of row 3 shares row 3, and then the menu of row 0 shares row
		// 0.
		assertTrue(host.chooseFromRowMenu(screen(), 3, "Share"));
		assertEquals("Listening to Live Radio http://localhost:8000/", shared());
		assertTrue(host.chooseFromRowMenu(screen(), 0, "Share"));
		assertEquals("Listening to Morning Tune", shared());
	}

	@Test
	public void goToCurrentTrackShowsItsToast()
	{
		shadowOf(screen()).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	/** The control panel's SlidingPanel and the rows' state icon, as their layouts set them up. */
	@Test
	public void customViewsAsTheLayoutsUseThem() throws ReflectiveOperationException
	{
		final SlidingPanel panel = (SlidingPanel) screen().findViewById(R.id.music_controls);
		// The slide duration (250) and the fade are private fields, read through field().
		assertEquals(250, field(panel, "duration"));
		final Animation fade = (Animation) field(panel, "fadeAnimation");
		assertTrue(fade instanceof AlphaAnimation);
		assertEquals(300, fade.getDuration());
		final Transformation step = new Transformation();
		// The fade needs initialize() before getTransformation(); the first call, at 1000 ms,
		// counts as its start, so alpha is 1 there and 0 at 1300 ms, when the 300 ms have run.
		fade.initialize(1, 1, 1, 1);
		fade.getTransformation(1000, step);
		assertEquals(1f, step.getAlpha(), 0.01f);
		fade.getTransformation(1300, step);
		assertEquals(0f, step.getAlpha(), 0.01f);
		// The state icon is tinted by row_state_tint: the accent on the current row, grey elsewhere.
		final PorterDuffColorFilter current = new PorterDuffColorFilter(ContextCompat.getColor(host.app, R.color.accent), PorterDuff.Mode.SRC_IN);
		// Both tints use SRC_IN, so equality depends only on the colour.
		final PorterDuffColorFilter other = new PorterDuffColorFilter(0xff757575, PorterDuff.Mode.SRC_IN);
		assertEquals(other, stateTint(0));
		// The first next makes row 0 current and selected; the second moves both the selection and
		// the accent tint to row 1.
		click(R.id.next);
		assertTrue(AppHost.row(screen(), 0).isSelected());
		assertEquals(current, stateTint(0));
		assertEquals(other, stateTint(1));
		click(R.id.next);
		assertEquals(other, stateTint(0));
		assertEquals(current, stateTint(1));
	}

	/** The screen's shuffled order goes to a service copy of the same size; another size is shuffled by the service. */
	@Test
	public void shuffleOrderHandedToTheService()
	{
		// The copy carries the screen's class name as its id and has four tracks, the same size as
		// the shipped list, so the screen hands it its own shuffled order.
		final Playlist copy = playlist(screen().getClass().getName(), 4);
		service().setPlaylist(copy);
		click(R.id.indicator_shuffle);
		final List<Integer> order = adapterPlaylist().playOrder;
		final List<Integer> sorted = new ArrayList<>(order);
		Collections.sort(sorted);
		// Sorted, the order must be exactly 0..3, a permutation of the four rows.
		assertEquals(Arrays.asList(0, 1, 2, 3), sorted);
		assertEquals(order, copy.playOrder);
		// Equal content but a separate list object.
		assertNotSame(order, copy.playOrder);
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, copy.playbackOrder);
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, copy.playbackOrder);
		assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, adapterPlaylist().playbackOrder);
		// An id and size (2) that differ from the screen's list; the service shuffles it itself,
		// and its order is still a permutation of 0 and 1.
		final Playlist other = playlist("other", 2);
		service().setPlaylist(other);
		click(R.id.indicator_shuffle);
		final List<Integer> own = new ArrayList<>(other.playOrder);
		Collections.sort(own);
		assertEquals(Arrays.asList(0, 1), own);
	}

	/**
	 * Checks every place a repeat change reaches: the preference (by enum name), the service, the
	 * icon resource and the indicator's colour filter.
	 */
	private void assertRepeat(final Playlist.RepeatMode mode, final int icon, final ColorFilter color)
	{
		assertEquals(mode.name(), setting("REPEAT_MODE"));
		assertEquals(mode, service().getRepeatMode());
		final ImageView indicator = (ImageView) screen().findViewById(R.id.indicator_repeat);
		assertEquals(icon, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		assertEquals(color, indicator.getColorFilter());
	}

	/** Opens the options menu as the user does and reads the item's check mark. */
	private boolean checkedWhenTheMenuOpens(final int id)
	{
		// Idling after opening and after closing lets the menu's posted work run, so the check
		// mark is read after opening and the next test step starts with the menu closed.
		screen().openOptionsMenu();
		AppHost.idle();
		final boolean checked = ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
		screen().closeOptionsMenu();
		AppHost.idle();
		return checked;
	}

	private String shareFromTheMenu()
	{
		shadowOf(screen()).clickMenuItem(R.id.share);
		return shared();
	}

	private String shared()
	{
		// Each share starts one ACTION_SEND; taking it off the queue means the next call sees only
		// the next share.
		final Intent intent = shadowOf(screen()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private Playlist playlist(final String id, final int size)
	{
		// The tracks are numbered unlike the shipped ones: with size 2, the files are track1.ogg
		// and track2.ogg and the titles are Track 0 and Track 1.
		final String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
		for (int i = 0; i < size; i++)
		{
			files[i] = "track" + (i + 1) + ".ogg";
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = "audio";
		}
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.name = "Audio234447/copy";
		builder.id = id;
		builder.setTracks(files, titles, descriptions, types);
		return builder.build();
	}

	private static Object field(final Object owner, final String name) throws ReflectiveOperationException
	{
		// getDeclaredField searches only the runtime class itself, so a field declared in a
		// superclass throws NoSuchFieldException.
		final Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private String setting(final String key)
	{
		// Returns null while the key has never been stored.
		return host.app.getSharedPreferences(PREFS, 0).getString(key, null);
	}

	private ColorFilter filter(final int id)
	{
		return ((ImageView) screen().findViewById(id)).getColorFilter();
	}

	private ColorFilter stateTint(final int position)
	{
		return ((ImageView) AppHost.row(screen(), position).findViewById(R.id.row_state)).getColorFilter();
	}

	private Audio234447 screen()
	{
		return controller.get();
	}

	private AudioService service()
	{
		return host.service(AudioService.class);
	}

	private Playlist adapterPlaylist()
	{
		// The playlist the adapter builds the rows from, read from its field directly.
		return ((PlaylistAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private void click(final int id)
	{
		// Every click is followed by deliver(), so its effects are in place before the caller
		// asserts.
		screen().findViewById(id).performClick();
		host.deliver();
	}

	private void tap(final int position)
	{
		AppHost.row(screen(), position).performClick();
		host.deliver();
	}
}
