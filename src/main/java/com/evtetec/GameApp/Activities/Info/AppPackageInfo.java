/*
 * Wraps a package name passed in at construction and returns it unchanged.
 */
package com.evtetec.GameApp.Activities.Info;

public class AppPackageInfo {
	private String mPackageName;

	public AppPackageInfo(String packageName) {
		mPackageName = packageName;
	}

	public String GetPackageName() {
		return mPackageName;
	}
}
