/*
 * Receives the outcome of an update check: newer package found, or not.
 */
package com.fenletor.autoupdate;

public interface AppsAutoUpdateListener {
	void newApkVersionDetected();
	void sameApkVersionDetected();
}
