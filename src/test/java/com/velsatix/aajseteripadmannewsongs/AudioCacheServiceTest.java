/*
 * Drives the cache service with a local HTTP server that has three paths: a complete audio file,
 * an HTML page under an audio-like name, and a response that trickles data until the test ends. A
 * receiver on the application collects the service's result broadcasts into results. Each test
 * sends an intent and then polls with await. While polling, host.deliver keeps running, so start
 * requests, worker threads and broadcasts all advance. The release latch, counted down in stop(),
 * ends the trickle so that server threads can finish.
 */
package com.velsatix.aajseteripadmannewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService's intents from a caller (job 13) against a small HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Action, extra and broadcast names are these prefixes followed by a suffix such as DOWNLOAD,
	 * FROM_URI or DELETED.
	 */
	private static final String	ACTION	= "com.velsatix.aajseteripadmannewsongs.AudioCache.action.";
	private static final String	EXTRA	= "com.velsatix.aajseteripadmannewsongs.extra.";
	private static final String	RESULT	= "com.velsatix.aajseteripadmannewsongs.AudioCache.broadcast.";
	/**
	 * 40,000 bytes, filled in serve with a repeating pattern so that a byte comparison catches
	 * data that is truncated or shifted.
	 */
	private static final byte[]	SONG	= new byte[40000];

	private final AppHost			host		= new AppHost();
	/**
	 * The receiver appends here during main looper idling; send clears it before each request.
	 */
	private final List<Intent>		results		= new ArrayList<>();
	/**
	 * Counted down once, in stop(); the /slow.ogg handler checks it between chunks.
	 */
	private final CountDownLatch	release		= new CountDownLatch(1);
	private final ExecutorService	threads		= Executors.newCachedThreadPool();
	private HttpServer				server;
	/**
	 * Volatile because a server thread writes it and the test thread reads it. Null means
	 * /song.ogg has not been requested since the last reset.
	 */
	private volatile String			accept;

	@Before
	public void serve() throws Exception
	{
		for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) (i * 7);
		// Port 0 lets the system choose a free port, and url() reads the actual one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.ogg", exchange -> {
			// Records the Accept header so the test can check what kind of content the service
			// asked for.
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.sendResponseHeaders(200, SONG.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(SONG); }
		});
		server.createContext("/page.ogg", exchange -> {
			final byte[] page = "<html><body>Not here</body></html>".getBytes();
			// The HTML page is served under an .ogg path, so only its content type sets it apart;
			// the test expects an ERROR broadcast.
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(page); }
		});
		// Trickles a long song, a little every 20 ms (for at most 10 s), until the test ends.
		server.createContext("/slow.ogg", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			// The declared length is 40,000 × 500 = 20,000,000 bytes, but at most 500 chunks of
			// 1,000 bytes are sent. The client therefore never reaches the end on its own.
			exchange.sendResponseHeaders(200, SONG.length * 500L);
			try (OutputStream out = exchange.getResponseBody())
			{
				// await returns true once release is counted down, which ends the loop. Each 20 ms
				// timeout instead writes one more chunk.
				for (int i = 0; i < 500 && !release.await(20, TimeUnit.MILLISECONDS); i++)
				{
					out.write(SONG, 0, 1000);
					out.flush();
				}
			}
			catch (Exception e)
			{
				// The client went away.
			}
		});
		// A cached pool keeps a trickling exchange from holding up other requests.
		server.setExecutor(threads);
		server.start();
		final IntentFilter filter = new IntentFilter();
		// A broadcast matches only if the filter lists every category it carries, so
		// CATEGORY_DEFAULT is added next to the seven result actions.
		for (String what : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE" })
			filter.addAction(RESULT + what);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				results.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void stop()
	{
		// Releasing first lets the trickle handler leave its loop; shutdownNow then interrupts any
		// server thread still running.
		release.countDown();
		server.stop(0);
		threads.shutdownNow();
	}

	@Test
	public void downloadThenCacheHitThenDelete() throws Exception
	{
		final String url = url("/song.ogg");
		final AudioCacheService service = host.service(AudioCacheService.class);
		send(ACTION + "DOWNLOAD", url);
		final Intent done = await("DOWNLOADED");
		final File file = new File(service.getFilePath(url));
		assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), done.getStringExtra(EXTRA + "TO_PATH"));
		// The file sits directly in the service's cache directory and holds exactly the served
		// bytes.
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		// The first download asked the server for audio content.
		assertEquals("audio/*", accept);
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
		// The same URL again is answered from the cache, without a download.
		accept = null;
		send(ACTION + "DOWNLOAD", url);
		assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// A cache hit moves the status to READY, not DOWNLOADED.
		assertEquals(CacheItem.CacheState.READY, service.getStatus(url));
		assertNull(accept);

		// Deleting needs no network.
		final ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the test can go back online before downloading again.
		final NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		send(ACTION + "DELETE", url);
		assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// Once the file is gone, a download fetches it anew.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		send(ACTION + "DOWNLOAD", url);
		await("DOWNLOADED");
		assertTrue(file.exists());
		// A delete still running when the service is destroyed still deletes and reports it.
		service.onStartCommand(request(ACTION + "DELETE", url), 0, 9);
		service.onDestroy();
		await("DELETED");
		assertFalse(file.exists());
	}

	@Test
	public void htmlAnswersAndMissingNetworkStoreNothing()
	{
		final String url = url("/page.ogg");
		final AudioCacheService service = host.service(AudioCacheService.class);
		send(ACTION + "DOWNLOAD", url);
		await("ERROR");
		// A rejected answer leaves an ERROR status and neither the file nor its .part companion.
		assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(new File(service.getFilePath(url) + ".part").exists());

		final ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		final String song = url("/song.ogg");
		results.clear();
		// A DOWNLOAD while offline is handed over directly.
		service.onStartCommand(request(ACTION + "DOWNLOAD", song), 0, 1);
		// Handling it started no other service.
		assertNull(shadowOf(host.app).getNextStartedService());
		host.deliver();
		// Nothing is broadcast, not even ERROR, and the URL is not recorded.
		assertTrue(results.isEmpty());
		assertFalse(service.hasItem(song));
	}

	@Test
	public void savedCacheLoadsIntoANewService() throws Exception
	{
		final String url = url("/song.ogg");
		AudioCacheService service = host.service(AudioCacheService.class);
		send(ACTION + "DOWNLOAD", url);
		await("DOWNLOADED");
		// The playback position of 4321 ms is part of what SAVE_CACHE writes.
		service.setPlaybackPosition(url, 4321);
		final String path = service.getFilePath(url);
		final Intent save = request(ACTION + "SAVE_CACHE", null);
		save.putExtra(EXTRA + "FILENAME", "test_cache.dat");
		service.onStartCommand(save, 0, 2);
		assertEquals("test_cache.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

		service.onDestroy();
		// Built directly, because host.service would return the destroyed instance it still holds.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		// The new instance starts empty, so everything checked after LOAD_CACHE came from the
		// file.
		assertFalse(service.hasItem(url));
		final Intent load = request(ACTION + "LOAD_CACHE", null);
		load.putExtra(EXTRA + "FILENAME", "test_cache.dat");
		service.onStartCommand(load, 0, 3);
		await("LOADED");
		assertTrue(service.isCached(url));
		assertEquals(path, service.getFilePath(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
		assertEquals(4321, service.getItem(url).playbackPosition);
		// The loaded records still report their status changes.
		results.clear();
		// Records restored from the file still broadcast STATUS_CHANGE, carrying the state's name
		// in the STATUS extra.
		service.setStatus(url, CacheItem.CacheState.PLAYING);
		assertEquals("PLAYING", await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

		// A file that was never saved is an error.
		load.putExtra(EXTRA + "FILENAME", "missing.dat");
		service.onStartCommand(load, 0, 4);
		await("ERROR");
		assertEquals(path, service.getFilePath(url));
	}

	@Test
	public void cancelStopsARunningDownload()
	{
		final String url = url("/slow.ogg");
		final AudioCacheService service = host.service(AudioCacheService.class);
		send(ACTION + "DOWNLOAD", url);
		// Polling gives the worker time to connect and start receiving the trickle.
		waitFor(() -> service.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
		// As the screen's context menu does it.
		final Intent cancel = new Intent("com.velsatix.aajseteripadmannewsongs.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
		cancel.putExtra(EXTRA + "FROM_URI", url);
		service.startService(cancel);
		waitFor(() -> service.getStatus(url) == CacheItem.CacheState.CANCELLED);
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		// A cancelled download keeps neither the finished file nor the partial one.
		assertFalse(new File(service.getFilePath(url) + ".part").exists());
	}

	private String url(final String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent request(final String action, final String url)
	{
		final Intent intent = new Intent(action, null, host.app, AudioCacheService.class);
		// A null URL leaves out FROM_URI, as the SAVE_CACHE and LOAD_CACHE requests do.
		if (url != null) intent.putExtra(EXTRA + "FROM_URI", url);
		return intent;
	}

	/** A caller's startService of the cache service, delivered as Android would. */
	private void send(final String action, final String url)
	{
		// Clearing first means await only sees broadcasts caused by this request.
		results.clear();
		host.app.startService(request(action, url));
		host.deliver();
	}

	/** Waits for the cache service's broadcast of that name while workers run. */
	private Intent await(final String what)
	{
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent intent : results)
				if ((RESULT + what).equals(intent.getAction())) found[0] = intent;
			return found[0] != null;
		});
		return found[0];
	}

	private void waitFor(final BooleanSupplier condition)
	{
		// A deadline of 10 s. Each poll sleeps 20 ms and then delivers, so up to about 500 rounds
		// run before the test fails with "timed out".
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
			host.deliver();
		}
	}
}
