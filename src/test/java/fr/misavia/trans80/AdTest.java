package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

	static SharedPreferences settings() {
		return App.context().getSharedPreferences("transdev", 0);
	}

	static String hour() {
		return new SimpleDateFormat("dd/MM/yyyy-HH").format(new Date());
	}

	/** The ad dialogs shown so far, oldest first. */
	static List<Dialog> ads() {
		List<Dialog> ads = new ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.findViewById(R.id.imageView) != null) {
				ads.add(dialog);
			}
		}
		return ads;
	}

	/** The last ad dialog shown, or null. */
	static Dialog lastAd() {
		List<Dialog> ads = ads();
		return ads.isEmpty() ? null : ads.get(ads.size() - 1);
	}

	static Dialog waitForAd(Dialog previous) {
		App.idleUntil(() -> {
			Dialog ad = lastAd();
			return ad != null && ad != previous && ad.isShowing();
		});
		return lastAd();
	}

	/** Lets the tasks started so far end and show their results. */
	static void settle() throws Exception {
		FutureTask<Void> drained = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		drained.get(30, TimeUnit.SECONDS);
		App.idle();
	}

	/**
	 * The first start shows the site's ad image; tapping it opens the ad's link in the
	 * browser and closes it; a restart within the same hour shows no ad.
	 */
	@Test
	public void theAdShowsOnceAnHourAndItsImageOpensTheLink() throws Exception {
		String before = hour();
		MainActivity main = App.launch();
		Dialog ad = waitForAd(null);
		String shownAt = settings().getString("lastAdDate", null);
		assertTrue(shownAt, shownAt.equals(before) || shownAt.equals(hour()));
		ImageView image = ad.findViewById(R.id.imageView);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(120, bitmap.getWidth());
		assertEquals(60, bitmap.getHeight());
		image.performClick();
		App.idle();
		assertFalse(ad.isShowing());
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(Uri.parse("http://www.transit-portal.example/offre-ete"), browser.getData());

		before = hour();
		App.launch();
		settle();
		// Across an hour change the app may rightly show the ad again.
		if (before.equals(hour())) {
			assertEquals(!before.equals(shownAt), lastAd() != ad);
		}
	}

	/**
	 * The close view closes the ad; in a later hour the ad shows again and, left alone,
	 * closes itself after 4 s.
	 */
	@Test
	public void theAdClosesByItsCloseViewOrByItself() throws Exception {
		MainActivity main = App.launch();
		Dialog ad = waitForAd(null);
		ad.findViewById(R.id.closeView).performClick();
		App.idle();
		assertFalse(ad.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		settings().edit().putString("lastAdDate", "01/01/2014-00").commit();
		App.launch();
		Dialog again = waitForAd(ad);
		assertNotSame(ad, again);
		long shown = System.nanoTime();
		App.idleUntil(() -> !again.isShowing());
		assertTrue(System.nanoTime() - shown > TimeUnit.MILLISECONDS.toNanos(3500));
		assertFalse("01/01/2014-00".equals(settings().getString("lastAdDate", null)));
	}

	/** An ad whose site gives no link closes on a tap of its image, opening nothing. */
	@Test
	public void anAdWithoutALinkClosesOnATap() throws Exception {
		Path site = Files.createDirectories(Files.createTempDirectory("www").resolve("www.news-host.example"));
		Path published = Paths.get("stubs/server/www/www.news-host.example");
		Files.write(site.resolve("trans80_url"), new byte[0]);
		Files.copy(published.resolve("trans80_image"), site.resolve("trans80_image"));
		Files.copy(published.resolve("trans80-ad.png"), site.resolve("trans80-ad.png"));
		System.setProperty("stub.root", site.getParent().toString());
		try {
			MainActivity main = App.launch();
			Dialog ad = waitForAd(null);
			ad.findViewById(R.id.imageView).performClick();
			App.idle();
			assertFalse(ad.isShowing());
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			System.clearProperty("stub.root");
		}
	}

	/** Turning the phone while the ad downloads shows the ad once, on the new screen. */
	@Test
	public void anAdDownloadedWhileTheScreenTurnsShowsOnTheNewScreen() throws Exception {
		CacheLoaderActivity splash = App.startSplash();
		App.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		List<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		screen.recreate();
		for (Runnable task : tasks) {
			task.run();
		}
		App.idle();
		List<Dialog> ads = ads();
		assertEquals(1, ads.size());
		assertTrue(ads.get(0).isShowing());
		assertSame(screen.get(), ((ContextWrapper) ads.get(0).getContext()).getBaseContext());
	}
}
