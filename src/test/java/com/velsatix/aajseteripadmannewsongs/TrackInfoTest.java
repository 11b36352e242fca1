/*
 * Tests the track-info feature in two ways. The first test registers fake metadata for the bundled
 * track1 asset and opens "Track info" from the first row's menu. It then recreates the activity
 * twice: once while the progress dialog is up and once after the info dialog has been filled.
 * After each, it compares the dialog's visible texts. The second test runs RemoteTrackInfoTask
 * against a local HTTP server that answers like a SHOUTcast server. It checks the parsed status
 * fields, then expects null for a page without the status line, for a non-numeric field and for an
 * unreachable server.
 */
package com.velsatix.aajseteripadmannewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Track info (job 6) through the screen for a bundled track, then the SHOUTcast status fetch. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * The expected info text joins its lines with the platform separator, so it matches only if
	 * the app builds the text the same way.
	 */
	private static final String	NL	= System.getProperty("line.separator");
	private final AppHost		host	= new AppHost();
	private ActivityController<Audio234447>	controller;

	/**
	 * Background work runs as it is handed over; its result still reaches the main looper.
	 * The fake retriever knows an asset's descriptor by where the asset starts in the package.
	 */
	@Before
	public void background()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
	}

	@Test
	public void trackInfoOfABundledTrackSurvivesRotation() throws IOException
	{
		final DataSource track1;
		try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audio234447/track1.ogg"))
		{
			// The key must be built exactly as the transform in background() builds it, or
			// addMetadata registers values the app's retriever never looks up.
			track1 = DataSource.toDataSource("asset at " + afd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		// 20256 bits per second appears as "Bitrate: 20 kbps" in the expected text below.
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_BITRATE, "20256");
		controller = host.launch(null);
		assertTrue(host.chooseFromRowMenu(controller.get(), 0, "Track info"));
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Rotated while the fetch runs: the restored progress dialog fetches again before the
		// saved playlist is loaded back.
		final Bundle fetching = new Bundle();
		controller.saveInstanceState(fetching).pause().stop().destroy();
		// The new activity is set up from the state saved mid-fetch, as after a rotation.
		controller = Robolectric.buildActivity(Audio234447.class).setup(fetching);
		// Robolectric does not show restored managed dialogs again, so dialog 3 is shown by hand
		// to start its fetch again.
		controller.get().showDialog(3);
		host.deliver();
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(controller.get()).getDialogById(3));
		// Read at the bars: the title view holds "Morning Tune", a blank line and the retrieved
		// title "Sunrise". The status view reports an offline stream with zero counts and the
		// retriever's bitrate.
		final String expected = "Morning Tune" + NL + NL + "Sunrise|A short tone in A|Stream is offline" + NL
				+ "Listeners: 0 (0 unique)" + NL + "Peak listeners: 0" + NL + "Max listeners: 0" + NL + "Bitrate: 20 kbps";
		assertEquals(expected, infoShown());
		final Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		controller = host.launch(state);
		// Android shows again the managed dialog that was showing; Robolectric keeps no such record.
		controller.get().showDialog(2);
		assertEquals(expected, infoShown());
	}

	@Test
	public void statusLineOfAShoutcastServer() throws IOException
	{
		// The page sits in a one-element array so that the handler can keep its reference while
		// the test swaps the body between fetches. The fields parse as current 3, status 1, peak
		// 7, max 50, unique 5 and bitrate 128, and the title keeps its comma.
		final String[] page = {"<html><body>3,1,7,50,5,128,Song, with commas</body></html>"};
		// Port 0 lets the system pick a free port, which is read back when the stream URL is
		// built.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// As SHOUTcast does, /7.html only for a browser; anything else gets audio bytes.
			final boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).startsWith("Mozilla");
			// The page goes only to a browser asking for /7.html, so the expected result comes
			// only if the task asks there with a browser User-Agent. It cannot come from the
			// /live/stream.ogg path itself.
			final byte[] body = (exchange.getRequestURI().getPath().equals("/7.html") && browser ? page[0] : "OggS\0\2").getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		try
		{
			final String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.ogg";
			final TrackInfo info = fetch(stream);
			assertNotNull(info);
			assertEquals("Song, with commas", info.getSongTitle());
			assertEquals(1, info.streamStatus);
			assertEquals(3, info.currentListeners);
			assertEquals(7, info.peakListeners);
			assertEquals(50, info.maxListeners);
			assertEquals(5, info.uniqueListeners);
			assertEquals(128, info.bitrate);
			// No comma-separated status line in the body, so the fetch must report null.
			page[0] = "<html><body>Server is down</body></html>";
			assertNull(fetch(stream));
			// The peak field "x" is not a number, so the whole line is rejected.
			page[0] = "<html><body>0,0,x,50,0,128,Quiet</body></html>";
			assertNull(fetch(stream));
			// With the server stopped, the connection fails and the listener must still be called,
			// with null.
			server.stop(0);
			assertNull(fetch(stream));
		}
		finally
		{
			// Runs also when an assertion above fails, so the server does not keep listening into
			// later tests.
			server.stop(0);
		}
	}

	/** Runs a RemoteTrackInfoTask and gives what its listener received. */
	private TrackInfo fetch(final String url)
	{
		final List<TrackInfo> received = new ArrayList<>();
		// With the executor from background() the request runs at once on this thread; only the
		// delivery to the listener waits for the main looper to idle.
		new RemoteTrackInfoTask(received::add).execute(url);
		AppHost.idle();
		// Exactly one delivery is required; a null result is still added to the list and returned
		// as null.
		assertEquals(1, received.size());
		return received.get(0);
	}

	/** The info dialog's title, description and status texts, as shown. */
	private static String infoShown()
	{
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The bars keep the three texts apart in one string, so a single comparison checks all of
		// them.
		return text(dialog, R.id.title_text) + "|" + text(dialog, R.id.description_text) + "|" + text(dialog, R.id.shoutcast_text);
	}

	private static String text(final Dialog dialog, final int id)
	{
		final TextView view = (TextView) dialog.findViewById(id);
		// A hidden view counts as empty, so a status view left invisible yields "" between the
		// bars.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}
}
