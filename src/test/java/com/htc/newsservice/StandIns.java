package com.htc.newsservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.htc.newsreader.SettingsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Wires the stand-ins of stubs/ into Robolectric as the system would. */
public class StandIns {
	/**
	 * Creates the news service and answers RSSUtil's bind intent with its binder, registers the
	 * headline and settings providers under their authorities and makes the news reader's package
	 * known. Call once per test, before RSSUtil.Init; the bind completes when the main looper is idled.
	 */
	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		NewsService service = Robolectric.setupService(NewsService.class);
		// The action and category must match the intent the client builds when it binds; otherwise
		// the shadow has no component or binder to hand back.
		Intent intent = new Intent("com.htc.wrapper.newsservice").addCategory("NewsService");
		// The service's own onBind result is returned, so calls from the client run directly on
		// this in-process service instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, NewsService.class), service.onBind(intent));
		Robolectric.setupContentProvider(HeadlineProvider.class, "com.rosedata.provider.AndroidRSSReader.database");
		Robolectric.setupContentProvider(SettingsProvider.class, "com.htc.newsreader");
		// Only the package name is filled in; that is enough for package lookups by that name to
		// succeed.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.htc.newsreader";
		shadowOf(app.getPackageManager()).installPackage(info);
	}
}
