/*
 * Relaxes the shadowed service-intent check so an implicit bind intent is accepted when the
 * application targets an SDK below 21. At 21 or above, the normal Robolectric check still runs and
 * can reject it.
 */
package com.htc.newsservice;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Binds services the way the platform does for the app's target SDK: before SDK 21 it resolves an
 * implicit service intent, such as RSSUtil's, where Robolectric always asks for an explicit one.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyServiceIntents extends ShadowContextImpl {
	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		// The target SDK is read on every call, so a test that changes the application info sees
		// the new rule on its next bind.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(service);
		}
	}
}
