/*
 * Pins the helpers the widgets depend on: freshness buckets and display strings for update times,
 * the auto-update rule, the settings store, headline row formatting in HeadlineAdapter, its break
 * finder, and the small widget's wait time. Clock-based cases take "now" from
 * System.currentTimeMillis at call time. Their offsets stay a minute clear of each boundary, so
 * the short gap before the helper reads the clock itself cannot push a case across a boundary.
 */
package com.htc.NewsReaderWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.htc.NewsReaderWidget.DateTimeUtil.DataFreshInterval;
import com.htc.newsservice.StandIns;
import com.htc.roseclient.Channel;
import com.htc.roseclient.Headline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The support code that the widgets rest on: S1 to S3. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Turns an age into a timestamp that far in the past and asks for its bucket.
	 */
	private DataFreshInterval bucket(long age) {
		return DateTimeUtil.getUpdateStatus(context, System.currentTimeMillis() - age);
	}

	@Test
	public void updateBucketsChangeAtWholeHours() {
		// Each case sits one minute inside a bucket; for example, 24 hours plus a minute lands in
		// WITH_24_48HR, which shows the boundaries fall on whole hours.
		assertEquals(DataFreshInterval.WITH_1HR, bucket(59 * MINUTE));
		assertEquals(DataFreshInterval.WITH_1_24HR, bucket(HOUR + MINUTE));
		assertEquals(DataFreshInterval.WITH_1_24HR, bucket(24 * HOUR - MINUTE));
		assertEquals(DataFreshInterval.WITH_24_48HR, bucket(24 * HOUR + MINUTE));
		assertEquals(DataFreshInterval.WITH_48_72HR, bucket(48 * HOUR + MINUTE));
		assertEquals(DataFreshInterval.WITH_72_96HR, bucket(72 * HOUR + MINUTE));
		assertEquals(DataFreshInterval.WITH_96_120HR, bucket(96 * HOUR + MINUTE));
		assertEquals(DataFreshInterval.OVER_120HR, bucket(120 * HOUR + MINUTE));
	}

	@Test
	public void updateTextShowsTimeYesterdayOrDate() {
		long now = System.currentTimeMillis();
		long recent = now - 30 * MINUTE;
		long dayBefore = now - 30 * HOUR;
		long older = now - 50 * HOUR;
		// A time two minutes in the future is shown with its date, in the same form as an old
		// time, not as a bare time.
		long ahead = now + 2 * MINUTE;
		String date = DateFormat.format("MM/dd/yy", older).toString();
		assertEquals(hm(recent), DateTimeUtil.getUpdateString(context, recent));
		assertEquals("Yesterday " + hm(dayBefore), DateTimeUtil.getUpdateString(context, dayBefore));
		assertEquals(date + " " + hm(older), DateTimeUtil.getUpdateString(context, older));
		assertEquals(DateFormat.format("MM/dd/yy", ahead) + " " + hm(ahead), DateTimeUtil.getUpdateString(context, ahead));
	}

	private String hm(long time) {
		return DateFormat.getTimeFormat(context).format(time);
	}

	@Test
	public void autoUpdateIsDueAfterThreeHours() {
		long now = System.currentTimeMillis();
		// Three hours is the threshold: a minute younger is not due, a minute older is.
		assertFalse(DateTimeUtil.needAutoUpdate(now - 3 * HOUR + MINUTE));
		assertTrue(DateTimeUtil.needAutoUpdate(now - 3 * HOUR - MINUTE));
		// The reminder is the time left until three hours have passed: an hour after the update it
		// is just under two hours, and once overdue it is negative.
		long reminder = DateTimeUtil.getReminderTime(now - HOUR);
		assertTrue(reminder <= 2 * HOUR && reminder > 2 * HOUR - MINUTE);
		assertTrue(DateTimeUtil.getReminderTime(now - 4 * HOUR) < 0);
	}

	@Test
	public void settingsAreSeededAndMissingKeysReadZero() {
		// After StandIns.install the store holds the seeded defaults: sort order new and interval
		// 240.
		StandIns.install();
		assertEquals("new", Utilities.getSettingValue(context, Utilities.SORT_ORDER));
		assertEquals("240", Utilities.getSettingValue(context, Utilities.UPDATE_INTERVAL));
		// An unknown key reads as "0", and writing to it does not create it, so it still reads "0"
		// afterwards.
		assertEquals("0", Utilities.getSettingValue(context, "no_such_key"));
		Utilities.updateSetting(context, Utilities.SORT_ORDER, "old");
		assertEquals("old", Utilities.getSettingValue(context, Utilities.SORT_ORDER));
		Utilities.updateSetting(context, "no_such_key", "1");
		assertEquals("0", Utilities.getSettingValue(context, "no_such_key"));
		assertTrue(Utilities.isPackageAvailable(context, "com.htc.newsreader"));
		assertFalse(Utilities.isPackageAvailable(context, "com.example.absent"));
	}

	private static Headline headline(String description, String author, String image) {
		Headline headline = new Headline();
		headline.setTitle("Title");
		headline.setDescription(description);
		headline.setAuthor(author);
		headline.setImg(image);
		// Channel id 7 matches the Channel handed to the adapter, so these rows resolve their
		// channel name to World.
		headline.setChannelId(7);
		headline.setUpdateTime(System.currentTimeMillis() - 10 * MINUTE);
		return headline;
	}

	private static char[] repeat(int count) {
		char[] text = new char[count];
		Arrays.fill(text, 'w');
		return text;
	}

	@Test
	public void rowsCutTheDescriptionAndNameChannelAndAuthor() throws Exception {
		// Creates the file the second headline's image path points at.
		File image = Widgets.image(new File(context.getFilesDir(), "1imgT.jpg"));
		String shortText = "Short text";
		String longText = new String(repeat(600));
		HeadlineAdapter adapter = new HeadlineAdapter(context);
		adapter.setList(new ArrayList<Headline>(Arrays.asList(headline(longText, "Ann", ""),
				headline(longText, "", image.getPath()), headline(shortText, "", ""))),
				new ArrayList<Channel>(Arrays.asList(new Channel(7, "World", "u", -1, false, 0))));
		assertEquals(3, adapter.getCount());
		FrameLayout parent = new FrameLayout(context);

		View noImage = adapter.getView(0, null, parent);
		// Without an image, the description is cut at 60 characters and an ellipsis is added.
		assertEquals(longText.substring(0, 60) + "...", text(noImage, R.id.text1));
		assertEquals(View.GONE, noImage.findViewById(R.id.image).getVisibility());
		String time = DateTimeUtil.getUpdateString(context, adapter.headlineList.get(0).getUpdateTime());
		// The time line is the update string, then "from" and the channel name, then "by" and the
		// author; an empty author drops the "by" part and leaves a trailing space.
		assertEquals(time + " from World by Ann", text(noImage, R.id.time));

		View withImage = adapter.getView(1, null, parent);
		float perChar = new Paint().measureText(longText) / longText.length();
		// With an image the cut is by width: 525 divided by the measured width of one character
		// gives the character count, which works because every character is the same letter.
		assertEquals(longText.substring(0, (int) (525F / perChar)) + "...", text(withImage, R.id.text1));
		assertEquals(View.VISIBLE, withImage.findViewById(R.id.image).getVisibility());
		assertEquals(time + " from World ", text(withImage, R.id.time));

		assertEquals(shortText, text(adapter.getView(2, null, parent), R.id.text1));
		assertEquals("World", adapter.getChannelName(7));
		// An unknown channel id yields an empty name.
		assertEquals("", adapter.getChannelName(8));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void breakIsTheLastSpaceOrCommaWithinTheLimit() {
		// Empty text gives -1 and text with no space or comma gives 0; in the 161-character case,
		// the comma at index 121 is returned rather than the earlier space at 100.
		assertEquals(-1, HeadlineAdapter.findIndexofString("", 0));
		assertEquals(4, HeadlineAdapter.findIndexofString("a b,c", 0));
		String text = new String(repeat(100)) + " " + new String(repeat(20)) + "," + new String(repeat(40));
		assertEquals(121, HeadlineAdapter.findIndexofString(text, 0));
		assertEquals(0, HeadlineAdapter.findIndexofString(new String(repeat(200)), 0));
	}

	@Test
	public void waitTimeIsWholeMinutesLeftAndNeverNegative() {
		long now = System.currentTimeMillis();
		// With an interval of 30 and an update 12.5 minutes ago, 17.5 minutes remain and whole
		// minutes give 17; 40 minutes ago is already past the interval and clamps to 0.
		assertEquals(17, NewsWidgetView_small.getWaitTime(30, now - 12 * MINUTE - 30000));
		assertEquals(0, NewsWidgetView_small.getWaitTime(30, now - 40 * MINUTE));
	}
}
