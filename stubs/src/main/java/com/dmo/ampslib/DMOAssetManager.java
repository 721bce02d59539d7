// Small stand-in replacement for the AMPS asset library (com.dmo.ampslib): fetches the catalog from
// <amps.server>/<appName>/catalog.json, keeps the local catalog, downloads and unpacks assets.
package com.dmo.ampslib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DMOAssetManager {

	// System property holding the server's base URL, e.g. "file:/path/to/stubs/amps-server"
	private static final String SERVER_PROPERTY = "amps.server";

	private final String docsDir;
	private final String appName;
	private int maxConcurrentDownloads = 1;
	private ExecutorService executor;

	private List<DMOAsset> serverCatalog = new ArrayList<DMOAsset>();
	private Map<String, DMOAsset> localCatalog = new LinkedHashMap<String, DMOAsset>(); // empty until restored

	private volatile int generation; // bumped by stopAllDownloads; older downloads are cancelled
	private final AtomicInteger pending = new AtomicInteger();
	private final AtomicLong totalBytes = new AtomicLong();
	private final AtomicLong doneBytes = new AtomicLong();

	// locale, quality, appVersion, device and screenSize do not select anything on the stand-in server
	public DMOAssetManager(String docsDir, String appName, String locale, String quality, String appVersion, String device, String screenSize) {
		this.docsDir = docsDir;
		this.appName = appName;
	}

	public void setNetworkUseWifiOnly(boolean wifiOnly) { } // any connected network is used

	public void useStagingServer(boolean staging) { } // one server only: the amps.server setting

	public void setMaxConcurrentDownloads(int max) { maxConcurrentDownloads = Math.max(1, max); }

	public boolean isNetworkReachable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void restoreLocalAssetCatalogStateFromFileAtPath(String path) throws IOException {
		String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		try {
			JSONObject o = new JSONObject(text);
			Map<String, DMOAsset> local = new LinkedHashMap<String, DMOAsset>();
			for (DMOAsset a : parse(o.getJSONArray("local"))) local.put(a.getAssetName(), a);
			serverCatalog = parse(o.getJSONArray("server"));
			localCatalog = local;
		} catch (JSONException e) {
			throw new IOException("Bad catalog file " + path, e);
		}
	}

	public void saveLocalAssetCatalogStateToFileAtPath(String path) throws IOException {
		try {
			JSONArray local = new JSONArray();
			for (DMOAsset a : localCatalog.values()) local.put(a.toJson());
			JSONArray server = new JSONArray();
			for (DMOAsset a : serverCatalog) server.put(a.toJson());
			File file = new File(path).getAbsoluteFile();
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new JSONObject().put("local", local).put("server", server).toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	// With buildCatalog (nothing restored) the local catalog stays empty; the callers add entries.
	public void downloadAssetCatalogFromServerBuildAssetCatalog(boolean buildCatalog, final DMOAssetManagerDelegateProtocol delegate) {
		executor().execute(() -> {
			try (InputStream in = open("catalog.json").getInputStream()) {
				final List<DMOAsset> list = parse(new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
				post(() -> {
					serverCatalog = list;
					delegate.assetManagerServerListDidFinishLoading();
				});
			} catch (Exception e) {
				post(() -> delegate.assetManagerServerListDidFailWithError(e));
			}
		});
	}

	public List<DMOAsset> getServerAssetCatalog() { return serverCatalog; }

	public Map<String, DMOAsset> getCurrentLocalAssetCatalog() { return localCatalog; }

	public boolean serverHasNewerVersionForAssetNamed(String assetName) {
		DMOAsset local = localCatalog.get(assetName);
		for (DMOAsset s : serverCatalog) {
			if (s.getAssetName().equals(assetName)) return local == null || s.getAssetVersion() > local.getAssetVersion();
		}
		return false;
	}

	public void resumeDownloadingAssets(final DMOAsset asset, final DMOAssetDownloaderDelegateProtocol delegate) {
		final int gen = generation;
		final String name = asset.getAssetName();
		pending.incrementAndGet();
		totalBytes.addAndGet(asset.getFileSizeOnServer());
		executor().execute(() -> {
			try {
				if (gen != generation) throw new CancellationException();
				post(() -> delegate.onAssetDownloadStarted(name));
				File file = new File(docsDir + asset.getFileName());
				download(asset, file, gen, delegate);
				if (asset.isArchive()) unzip(file, new File(docsDir + "Content/"));
				post(() -> {
					localCatalog.put(name, new DMOAsset(name, asset.getFileName(), asset.getAssetVersion(),
							asset.getFileSizeOnServer(), asset.isArchive(), true));
					delegate.onAssetDownloadComplete(name);
				});
			} catch (CancellationException e) {
				post(() -> delegate.onAssetDownloadCancelled(name));
			} catch (IOException e) {
				post(() -> delegate.onAssetDownloadFailed(name, e));
			} finally {
				if (pending.decrementAndGet() == 0) {
					totalBytes.set(0);
					doneBytes.set(0);
					if (gen == generation) post(() -> delegate.onAssetDownloadAllFinished());
				}
			}
		});
	}

	public void stopAllDownloads() { generation++; }

	// Streams the asset to file, reporting progress; throws CancellationException once cancelled.
	private void download(DMOAsset asset, File file, int gen, final DMOAssetDownloaderDelegateProtocol delegate) throws IOException {
		final String name = asset.getAssetName();
		URLConnection c = open(asset.getFileName());
		long length = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : asset.getFileSizeOnServer();
		file.getAbsoluteFile().getParentFile().mkdirs();
		boolean cancelled = false;
		try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			long read = 0; int lastPercent = -1;
			for (int n; (n = in.read(buf)) != -1; ) {
				if (gen != generation) { cancelled = true; break; }
				out.write(buf, 0, n);
				read += n;
				long total = totalBytes.get(), done = doneBytes.addAndGet(n);
				final float percent = length > 0 ? Math.min(100f, read * 100f / length) : 100f;
				final float totalPercent = total > 0 ? Math.min(100f, done * 100f / total) : percent;
				if ((int) percent != lastPercent) {
					lastPercent = (int) percent;
					post(() -> {
						delegate.onAssetDownloadProgressUpdate(name, percent);
						delegate.onAssetDownloadTotalProgressUpdate(totalPercent);
					});
				}
			}
		}
		if (cancelled) { file.delete(); throw new CancellationException(); }
	}

	static void unzip(File zip, File dir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				File out = new File(dir, e.getName());
				if (e.isDirectory()) { out.mkdirs(); continue; }
				out.getParentFile().mkdirs();
				Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private URLConnection open(String file) throws IOException {
		String base = System.getProperty(SERVER_PROPERTY);
		if (base == null || base.isEmpty()) throw new IOException("System property " + SERVER_PROPERTY + " is not set");
		if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
		return new URL(base + "/" + appName + "/" + file).openConnection();
	}

	private static List<DMOAsset> parse(JSONArray array) throws JSONException {
		List<DMOAsset> list = new ArrayList<DMOAsset>();
		for (int i = 0; i < array.length(); i++) list.add(DMOAsset.fromJson(array.getJSONObject(i)));
		return list;
	}

	private synchronized ExecutorService executor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(maxConcurrentDownloads, r -> {
				Thread t = new Thread(r, "amps-" + appName); t.setDaemon(true); return t;
			});
		}
		return executor;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
