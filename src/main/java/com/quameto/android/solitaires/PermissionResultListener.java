package com.quameto.android.solitaires;

/**
 * Receives the outcome of a runtime permission request.
 */
public interface PermissionResultListener {
	void onPermissionResult(int requestCode, int[] grantResults);
}
