package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

	static SharedPreferences settings() {
		return App.context().getSharedPreferences("transdev", 0);
	}

	static String hour() {
		return new SimpleDateFormat("dd/MM/yyyy-HH").format(new Date());
	}

	/** The last ad dialog shown, or null. */
	static Dialog lastAd() {
		Dialog ad = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.findViewById(R.id.imageView) != null) {
				ad = dialog;
			}
		}
		return ad;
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
	 * J16: the first start shows the site's ad image; tapping it opens the ad's link in the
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
	 * J16: the close view closes the ad; in a later hour the ad shows again and, left alone,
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
}
