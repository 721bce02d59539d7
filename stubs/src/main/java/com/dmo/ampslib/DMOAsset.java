// Small stand-in replacement for the AMPS asset library (com.dmo.ampslib): one catalog entry.
package com.dmo.ampslib;

import org.json.JSONException;
import org.json.JSONObject;

public class DMOAsset {

	private final String assetName;
	private final String fileName;
	private final int assetVersion;
	private final long fileSizeOnServer;
	private final boolean archive;
	private final boolean downloaded;

	DMOAsset(String assetName, String fileName, int assetVersion, long fileSizeOnServer, boolean archive, boolean downloaded) {
		this.assetName = assetName;
		this.fileName = fileName;
		this.assetVersion = assetVersion;
		this.fileSizeOnServer = fileSizeOnServer;
		this.archive = archive;
		this.downloaded = downloaded;
	}

	public String getAssetName() { return assetName; }

	public String getFileName() { return fileName; }

	public boolean isArchive() { return archive; }

	public int getAssetVersion() { return assetVersion; }

	public boolean isDownloaded() { return downloaded; }

	public long getFileSizeOnServer() { return fileSizeOnServer; }

	// Catalog format: {"name","file","version","size","archive"}; "downloaded" only in the saved file.
	static DMOAsset fromJson(JSONObject o) throws JSONException {
		return new DMOAsset(o.getString("name"), o.getString("file"), o.getInt("version"),
				o.optLong("size"), o.optBoolean("archive"), o.optBoolean("downloaded"));
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("name", assetName).put("file", fileName).put("version", assetVersion)
				.put("size", fileSizeOnServer).put("archive", archive).put("downloaded", downloaded);
	}
}
