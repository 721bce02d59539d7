// Small stand-in replacement for the AMPS asset library (com.dmo.ampslib): catalog-load callbacks.
package com.dmo.ampslib;

public interface DMOAssetManagerDelegateProtocol {

	void assetManagerServerListDidFinishLoading();

	void assetManagerServerListDidFailWithError(Throwable error);
}
