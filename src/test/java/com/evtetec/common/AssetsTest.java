/*
 * Robolectric tests of the AMPS download for two asset sets, Doof and LoTW, served from the
 * stubs/amps-server folder. Every test launches through Host and then checks three things: what
 * the engine was told through Engine.calls, what the log shows, and which files and saved catalogs
 * ended up in external storage. Helpers copy the server folder and edit its catalog so that one
 * asset gets a newer version or a file the server lacks. One test serves the folder over a local
 * HTTP server that stalls one zip halfway, so a cancel lands mid-download.
 */
package com.evtetec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.evtetec.engine.Engine;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
	static final String DOOF_APP = "wmm-halfempty-venice-iap", LOTW_APP = "wmm-lotw-domestic";
	static final String DOOF_CAT = "localDoofAmpsCatalog.catalog", LOTW_CAT = "localLOTWAmpsCatalog.catalog";
	/**
	 * A file URI to a folder that the tests never create, used as a server that answers nothing.
	 */
	static final String MISSING = new File("no-such-server").toURI().toString();
	/**
	 * Log prefix for a started download. Tests append an asset name to it, e.g. STARTED +
	 * "venice_pack".
	 */
	static final String STARTED = "onAssetDownloadStarted CALLED: ";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String dir(String name) {
		// The trailing slash lets callers append a name directly, e.g. dir("doof") +
		// "venice_strings.txt".
		return Environment.getExternalStorageDirectory() + "/Android/data/com.evtetec.ZeDetective/amps/" + name + "/";
	}

	static long count(String call) {
		// Counts calls by prefix, so "notifyAMPSDoof" matches every Doof call. It streams a copy
		// of Engine.calls rather than the list itself.
		return new ArrayList<String>(Engine.calls).stream().filter(heard -> heard.startsWith(call)).count();
	}

	/** The asset's entry in a list: a server catalog, or the local part of a saved catalog. */
	static JSONObject entry(JSONArray list, String asset) throws Exception {
		// There is no bound check. If the asset is absent, getJSONObject throws JSONException once
		// i passes the end, so the test fails rather than looping.
		int i = 0;
		while (!list.getJSONObject(i).getString("name").equals(asset)) {
			i++;
		}
		return list.getJSONObject(i);
	}

	static boolean downloaded(String catalog, String asset) throws Exception {
		// A saved catalog is a JSON object whose "local" array holds one entry per asset, each
		// with a "downloaded" flag.
		JSONArray local = new JSONObject(new String(Files.readAllBytes(new File(catalog).toPath()))).getJSONArray("local");
		return entry(local, asset).getBoolean("downloaded");
	}

	File copyServer() throws Exception {
		// Edits go to this temporary copy so that stubs/amps-server, which other tests read, stays
		// unchanged. Only the top-level files of each app folder are copied.
		File root = tmp.newFolder();
		for (String app : new String[] {DOOF_APP, LOTW_APP}) {
			new File(root, app).mkdirs();
			for (File f : new File("stubs/amps-server", app).listFiles()) {
				Files.copy(f.toPath(), new File(root, app + "/" + f.getName()).toPath());
			}
		}
		return root;
	}

	static void edit(File server, String app, String asset, String key, Object value) throws Exception {
		File catalog = new File(server, app + "/catalog.json");
		// The server catalog is a bare JSON array. The whole file is rewritten with the changed
		// entry.
		JSONArray list = new JSONArray(new String(Files.readAllBytes(catalog.toPath())));
		entry(list, asset).put(key, value);
		Files.write(catalog.toPath(), list.toString().getBytes());
	}

	@Test
	public void firstStartDownloadsEveryAsset() throws Exception {
		Host.start();
		String doof = dir("doof"), lotw = dir("lotw");
		assertEquals(1, count("notifyAddFilePathToFileManager(" + doof + "Content)"));
		assertEquals(1, count("notifyLoWAMPSInitFileSystem(" + lotw + "Content)"));
		assertEquals(1, count("notifyAMPSDoofDownloadAvailable(299)"));
		assertEquals(1, count("notifyAMPSDoofDownloadAvailable(20)"));
		assertTrue(count("notifyAMPSDoofDownloadProgress(1.0)") > 0);
		// Reported once, when the last asset of the set is in
		assertEquals(1, count("notifyAMPSDoofDownloadFinished()"));
		assertEquals(1, count("notifyAMPSDoofInitFileSystem(" + doof + ", true)"));
		assertEquals(1, count("notifyLoWAMPSDownloadFinished(" + lotw + ", 12, true)"));
		for (String path : new String[] {doof + "venice_strings.txt", doof + "venice_pack.zip", doof + "Content/venice_pack/levels.txt",
				lotw + "level_12.zip", lotw + "Content/level_12/level.txt"}) {
			assertTrue(path, new File(path).isFile());
		}
		// Both saved catalogs must mark their assets as downloaded, not just have the files on
		// disk.
		assertTrue(downloaded(doof + DOOF_CAT, "venice_strings") && downloaded(lotw + LOTW_CAT, "level_12"));
	}

	@Test
	public void nextStartFindsEverythingDownloaded() {
		Host.start();
		String doof = dir("doof"), lotw = dir("lotw");
		ShadowLog.clear();
		// The second launch in the same test reuses the files and catalogs the first one wrote, so
		// nothing should start downloading.
		WMWActivityFree again = Host.start(Host.AMPS_SERVER);
		assertFalse(AdsTest.logged(STARTED));
		assertEquals(0, count("notifyAMPSDoof"));
		// The Doof scan reports the set found downloaded once, as a LoW finish with its own folder
		assertEquals(1, count("notifyLoWAMPSDownloadFinished(" + doof + ", , true)"));
		assertEquals(1, count("notifyLoWAMPSDownloadFinished(" + lotw + ", 12, true)"));

		// The server now points nowhere, so the rescans below must work from local state alone.
		System.setProperty("amps.server", MISSING);
		Engine.calls.clear();
		again.mDoofAssetManager.setDownloadedAssetFolderMapping();
		again.mLevelOfWeekAssetManager.setDownloadedAssetFolderMapping();
		Host.settle();
		// The order is checked exactly: the Doof folder report, then Doof's own finish, then
		// LoTW's finish.
		assertEquals(Arrays.asList("notifyLoWAMPSDownloadFinished(" + doof + ", , true)", "notifyAMPSDoofDownloadFinished()",
				"notifyLoWAMPSDownloadFinished(" + lotw + ", 12, true)"), Engine.calls);
		assertFalse(AdsTest.logged(STARTED));
	}

	@Test
	public void newerVersionIsDownloadedAlone() throws Exception {
		Host.start();
		File server = copyServer();
		// Only venice_strings gets a newer version, so only it should download.
		edit(server, DOOF_APP, "venice_strings", "version", 2);
		ShadowLog.clear();
		Host.start(server.toURI().toString());
		assertTrue(AdsTest.logged(STARTED + "venice_strings"));
		assertFalse(AdsTest.logged(STARTED + "venice_pack") || AdsTest.logged(STARTED + "level_12"));
		assertEquals(1, count("notifyAMPSDoofDownloadAvailable("));
		assertEquals(1, count("notifyAMPSDoofDownloadFinished()"));
		// Not while venice_strings is still downloading: once, when it is in
		assertEquals(1, count("notifyLoWAMPSDownloadFinished(" + dir("doof")));
		assertEquals(1, count("notifyLoWAMPSDownloadFinished(" + dir("lotw") + ", 12, true)"));
	}

	@Test
	public void cancelResetAndAvailability() throws Exception {
		// Serves the server folder over HTTP, holding venice_pack.zip halfway until released
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, read back when the app is launched.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = Files.readAllBytes(new File("stubs/amps-server" + path).toPath());
			// Only venice_pack.zip is split. Every other file is sent whole.
			int half = path.endsWith("/venice_pack.zip") ? body.length / 2 : body.length;
			// The full length is declared up front, so the client keeps waiting for the rest
			// rather than seeing the end of the body.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body, 0, half);
				out.flush();
				// A zero wait returns at once for whole files. The split zip waits until released
				// or for at most 10 seconds before sending its second half.
				release.await(half < body.length ? 10 : 0, TimeUnit.SECONDS);
				out.write(body, half, body.length - half);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared.
				Thread.currentThread().interrupt();
			}
		});
		http.start();
		try {
			Host.registerPlayStore();
			WMWActivityFree activity = Host.start("http://127.0.0.1:" + http.getAddress().getPort());
			String doof = dir("doof"), lotw = dir("lotw");
			assertTrue(AdsTest.logged(STARTED + "venice_pack"));
			// At this point venice_pack.zip is stalled halfway. The cancel lands mid-download and
			// also cancels venice_strings.
			activity.mDoofAssetManager.cancelDownloading();
			// Releases the stalled handler only after the cancel, so the download cannot finish
			// first.
			release.countDown();
			Host.settle();
			assertTrue(AdsTest.logged("onAssetDownloadCancelled CALLED: venice_pack"));
			assertTrue(AdsTest.logged("onAssetDownloadCancelled CALLED: venice_strings"));
			assertEquals(0, count("notifyAMPSDoofDownloadFinished"));
			// A cancel removes the partial zip and the Content folder, and the catalog still marks
			// the asset as not downloaded.
			assertFalse(new File(doof + "venice_pack.zip").exists() || new File(doof + "Content").exists());
			assertFalse(downloaded(doof + DOOF_CAT, "venice_pack"));

			activity.mDoofAssetManager.requestAMPSDownloadAvailable();
			activity.mLevelOfWeekAssetManager.requestAMPSDownloadAvailable();
			// Each of the two managers reports availability once, hence 2.
			assertEquals(2, count("notifyAMPSAvailability(true)"));

			activity.mDoofAssetManager.reset();
			activity.mLevelOfWeekAssetManager.reset();
			assertFalse(new File(doof + DOOF_CAT).exists() || new File(lotw + LOTW_CAT).exists());
		} finally {
			// Released again on any exit so the handler thread does not sit out its 10 seconds. A
			// second countDown on a zero latch does nothing.
			release.countDown();
			http.stop(0);
		}
	}

	@Test
	public void missingServerAndMissingFilesFail() throws Exception {
		Host.registerPlayStore();
		// The failure message goes to System.out, so stdout is captured here and restored in
		// finally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Host.start(MISSING);
			// Doof asks the server again when the app comes back
			Host.controller.pause().resume();
			Host.settle();
		} finally {
			System.setOut(out);
		}
		String doof = dir("doof"), lotw = dir("lotw");
		// A limit of -1 keeps trailing empty pieces, so n messages give n+1 pieces. Four pieces
		// means three failures: Doof and LoTW at launch, plus Doof again on resume.
		assertEquals(4, printed.toString().split("Serverlist finished failed.", -1).length);
		// With no server, only the two file-system setup calls reach the engine.
		assertEquals(Arrays.asList("notifyAddFilePathToFileManager(" + doof + "Content)", "notifyLoWAMPSInitFileSystem(" + lotw + "Content)"), Engine.calls);
		assertFalse(new File(doof).exists() || new File(lotw).exists());

		File server = copyServer();
		// Each catalog entry now names a file that the server folder lacks, so each set's download
		// fails.
		edit(server, DOOF_APP, "venice_pack", "file", "missing.zip");
		edit(server, LOTW_APP, "level_12", "file", "level_13.zip");
		WMWActivityFree activity = Host.start(server.toURI().toString());
		assertEquals(1, count("notifyAMPSDoofDownloadFailed()"));
		assertEquals(0, count("notifyAMPSDoofDownloadFinished()"));
		assertEquals(1, count("notifyLoWAMPSDownloadFailed()"));
		assertEquals(0, count("notifyLoWAMPSDownloadFinished(" + lotw));
		assertFalse(downloaded(doof + DOOF_CAT, "venice_pack") || downloaded(lotw + LOTW_CAT, "level_12"));

		// The offline scan finds venice_pack still to download, though the last asset is in
		Engine.calls.clear();
		activity.mDoofAssetManager.setDownloadedAssetFolderMapping();
		assertEquals(Arrays.asList("notifyAMPSDoofDownloadAvailable(299)"), Engine.calls);
	}
}
