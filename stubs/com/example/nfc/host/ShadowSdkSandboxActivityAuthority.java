/*
 * Stand-in for the host's part: on SDK 35, LocalActivityManager.startActivity asks this class
 * about SDK sandbox activities with a system context that Robolectric lacks; no activity here is one.
 */
package com.example.nfc.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(
		className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
		isInAndroidSdk = false,
		minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
