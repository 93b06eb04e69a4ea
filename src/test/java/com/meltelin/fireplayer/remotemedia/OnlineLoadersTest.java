/*
 * Tests the home-page preload and the HTTP loaders against one local CatalogueServer shared by the
 * whole class. Before the server starts, the catalogue file is copied with its splash duration
 * raised to 8. preload calls preLoadData on a separate thread, as the splash screen does, then
 * idles the main Looper until AppConfig and the loader hold the parsed results. The other tests
 * feed HttpJsonLoader and VideoDetailLoader a good reply followed by a non-JSON page, and point
 * AsyncHttplLoader at a closed port to check which callbacks arrive.
 */
package com.meltelin.fireplayer.remotemedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.meltelin.fireplayer.remotemedia.data.HomePageDataLoader;
import com.meltelin.fireplayer.ui.AppConfig;
import com.meltelin.fireplayer.util.AsyncHttplLoader;

import catalogue.CatalogueServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The home-page preload and the online loaders, against the catalogue stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineLoadersTest {
	private static CatalogueServer server;
	private static String catalogue;

	@BeforeClass
	public static void startServer() throws Exception {
		// the catalogue with a splash duration above the app's cap of 5 seconds
		catalogue = new String(Files.readAllBytes(new File("stubs/catalogue.json").toPath()), StandardCharsets.UTF_8)
				.replaceFirst("\"homepicdur\":\\s*\\d+", "\"homepicdur\": 8");
		File file = File.createTempFile("catalogue", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), catalogue.getBytes(StandardCharsets.UTF_8));
		// The edited copy goes into a temp file whose path is published in catalogue.file before
		// the server starts; stopServer clears it.
		System.setProperty("catalogue.file", file.getPath());
		server = CatalogueServer.start(0);
		server.useAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("catalogue.file");
	}

	/** Runs the main Looper until cond holds, for at most 10 s. */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Each round sleeps 20 ms of real time, then runs only the Looper tasks already due,
		// without advancing its clock. This is enough for results that background threads post
		// with no delay.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static HomePageDataLoader preload() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		final HomePageDataLoader loader = HomePageDataLoader.getHomepageDataInstance(context);
		// FourkMainActivity starts the preload on its splash thread
		Thread splash = new Thread(new Runnable() {
			@Override
			public void run() {
				loader.preLoadData();
			}
		});
		// join waits only for preLoadData itself; whatever it hands back to the main thread is
		// drained by the waitFor that follows.
		splash.start();
		splash.join();
		final AppConfig config = AppConfig.getInstance(context);
		// The wait ends when the splash duration reads 5 (the 8 from the file, capped) and both
		// the HTTP parameters and the home-page text are set.
		waitFor(() -> config.getHomePicDur() == 5 && loader.getHttpParam() != null && loader.getHomepageData() != null);
		return loader;
	}

	@Test
	public void preloadFillsAppConfigAndParseSettings() throws Exception {
		HomePageDataLoader loader = preload();
		AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(5, config.getHomePicDur());
		assertEquals("http://203.0.113.10/img/splash.png", config.getHomePicUrl());
		assertEquals("http://203.0.113.10/declare.html", config.getSeverDeclareUrl());
		assertEquals("http://203.0.113.10/parse?url={url}", loader.getHttpParam().parseurl);
		// The first header from the parse settings has the key "User-Agent".
		assertEquals("User-Agent", loader.getHttpParam().headers[0].key);
		assertTrue(loader.getHomepageData().contains("\"recommend\""));
	}

	/** A reply that is not the JSON asked for leaves no earlier result behind. */
	@Test
	public void malformedReplyGivesNoStaleResult() throws Exception {
		final List<Integer> sizes = new ArrayList<Integer>();
		// The loader is built with a null first argument and the media-list type.
		HttpJsonLoader list = new HttpJsonLoader(null, HttpJsonLoader.JSON_TYPE_MEDIA_LIST);
		list.setJsonLoaderFinishListener(new HttpJsonLoader.onJsonLoaderFinishListener() {
			public void onJsonLoaderFinish(int type, int addedSize) { sizes.add(addedSize); }
			public void onNetworkError(String err) { sizes.add(-1); }
		});
		// A real query adds a positive number of items through onJsonLoaderFinish.
		list.loadUrl("http://203.0.113.10/query?category=1");
		waitFor(() -> sizes.size() == 1);
		assertTrue(sizes.get(0) > 0);
		// The HTML page is not the expected JSON: the listener gets 0 added, and no network error.
		list.loadUrl("http://203.0.113.10/play.html");
		waitFor(() -> sizes.size() == 2);
		assertEquals(0, (int) sizes.get(1));

		final List<Integer> results = new ArrayList<Integer>();
		VideoDetailLoader detail = new VideoDetailLoader(null);
		// Each finished detail load appends its result to the list, so the list size counts calls.
		detail.setLoadFinishListener(results::add);
		detail.load("http://203.0.113.10/detail?id=201");
		waitFor(() -> results.size() == 1);
		assertTrue(detail.getNetworkVideoDetailInfo() != null);
		detail.load("http://203.0.113.10/play.html");
		waitFor(() -> results.size() == 2);
		// After the non-JSON reply, the detail info is null rather than still holding the result
		// for 201.
		assertEquals(null, detail.getNetworkVideoDetailInfo());
	}

	@Test
	public void refusedConnectionGivesNetworkErrorOnly() throws Exception {
		// Binding a loopback socket on port 0 and closing it yields a port that refuses
		// connections.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		final List<String> calls = new ArrayList<String>();
		AsyncHttplLoader loader = new AsyncHttplLoader();
		loader.setLoadFinishListener(new AsyncHttplLoader.onLoadFinishListener() {
			public void onDataLoadFinish(boolean sucess, String data) { calls.add("data"); }
			public void onPostExecute(boolean sucess) { calls.add("post"); }
			public void onNetworkError(String message) { calls.add("error"); }
		});
		loader.load("http://127.0.0.1:" + port + "/recomm?");
		// load() must not call back synchronously; every callback comes later.
		assertTrue(calls.isEmpty());
		waitFor(() -> !calls.isEmpty());
		// After the first callback, the extra sleep and idle give any late data or post callback
		// time to arrive; only the single error call may appear.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("error"), calls);
	}
}
