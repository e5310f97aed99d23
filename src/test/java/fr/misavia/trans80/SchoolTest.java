/*
 * Tests the school-transport path: from the school button of the Horaires home to a city search, a
 * city's schools loaded from the site, a school's web page with its link handling and PDF
 * download, school favourites, and leaving screens while requests are still pending. schools()
 * walks that path for one city and waits until the loading layout is gone; downloadResult() waits
 * for the dialog titled Téléchargement, which the tests expect after both a successful and a
 * failed download. The last test holds the site's answers with a latch set on StubServer and
 * queues AsyncTask work by hand, so Back can be pressed before either finishes.
 */
package fr.misavia.trans80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SchoolTest {

	/**
	 * Expected page address for the first Amiens school; the favourite test expects the same query
	 * on another host.
	 */
	static final String HOTOIE_PAGE = "http://www.trans80.fr/html_particulier.php?commune=AMIENS&etablt=LYCEE%20DE%20LA%20HOTOIE%7C0800009A";

	/** From the Horaires home, opens the school list of a city found through the school search. */
	static Fragment schools(MainActivity main, String city) {
		App.section(main, 1);
		App.click(App.top(main, ScheduleFragment.class), R.id.scholar_btn);
		Fragment cities = App.top(main, ScholarCitiesFragment.class);
		App.type(cities, R.id.edit_text, city);
		App.tapRow(cities, R.id.search_listview, 0);
		Fragment list = App.top(main, SchoolListFragment.class);
		// Waiting on the loading layout rather than on the list lets callers check either the list
		// or the no-result text.
		App.idleUntil(() -> App.view(list, R.id.wait_layout).getVisibility() == View.GONE);
		return list;
	}

	static String page(Fragment web) {
		return shadowOf((WebView) App.view(web, R.id.webPage)).getLastLoadedUrl();
	}

	/** The download's result dialog, once the download is over. */
	static AlertDialog downloadResult() {
		App.idleUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so the title check keeps the download's progress
			// dialog from being taken for the result.
			return dialog != null && dialog.isShowing() && "Téléchargement".equals(String.valueOf(shadowOf(dialog).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The school search lists and narrows the school cities, a city lists its schools from
	 * the site, a school opens its page, whose PDF downloads into Downloads and opens; the page's
	 * links go to the dialer, the mail app and the web pages of Facebook and Twitter.
	 */
	@Test
	public void aSchoolOfACityShowsItsPageAndDownloadsItsPdf() throws Exception {
		MainActivity main = App.launch();
		App.section(main, 1);
		App.click(App.top(main, ScheduleFragment.class), R.id.scholar_btn);
		Fragment cities = App.top(main, ScholarCitiesFragment.class);
		// Focusing the empty field lists every school city before anything is typed.
		App.view(cities, R.id.edit_text).requestFocus();
		App.idle();
		assertEquals(Arrays.asList("ABBEVILLE", "ALBERT", "AMIENS", "LE CROTOY"), App.rows(cities, R.id.search_listview, R.id.text_view));
		// Lower-case "b" keeps ABBEVILLE and ALBERT, so matching ignores case and may fall
		// anywhere in the name.
		App.type(cities, R.id.edit_text, "b");
		assertEquals(Arrays.asList("ABBEVILLE", "ALBERT"), App.rows(cities, R.id.search_listview, R.id.text_view));
		App.type(cities, R.id.edit_text, "AMI");
		App.tapRow(cities, R.id.search_listview, 0);
		Fragment list = App.top(main, SchoolListFragment.class);
		// The list only becomes visible once the site's answer has been read.
		App.idleUntil(() -> App.view(list, R.id.listview).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("Lycée de la Hotoie", "Collège Jules Verne"), App.rows(list, R.id.listview, R.id.text_view));
		App.tapRow(list, R.id.listview, 0);
		Fragment web = App.top(main, ScholarWebFragment.class);
		assertEquals(HOTOIE_PAGE, page(web));

		// The page's links.
		WebView webView = App.view(web, R.id.webPage);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Each handled scheme returns true and starts one activity; tel: opens the dialer with the
		// number unchanged.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0322000000"));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:0322000000"), dial.getData());
		// mailto: becomes a send intent carrying the address as a one-element EXTRA_EMAIL array.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:scolaire@transit-portal.example"));
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "scolaire@transit-portal.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// fb: and twitter: links open fixed web pages, not the apps.
		assertTrue(client.shouldOverrideUrlLoading(webView, "fb://page"));
		assertEquals(Uri.parse("http://www.facebook.com/example.page"), shadowOf(main).getNextStartedActivity().getData());
		assertTrue(client.shouldOverrideUrlLoading(webView, "twitter://page"));
		assertEquals(Uri.parse("https://twitter.com/Example_page"), shadowOf(main).getNextStartedActivity().getData());
		// Ordinary http links return false, leaving the WebView to load them, and start nothing.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://www.trans80.fr/"));
		assertNull(shadowOf(main).getNextStartedActivity());

		// The PDF download, then its opening in a PDF viewer.
		App.bar(main, R.id.action_download).performClick();
		AlertDialog done = downloadResult();
		// The file name combines city, school name and code, with an underscore before the code.
		File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AMIENS-LYCEE DE LA HOTOIE_0800009A.pdf");
		// The saved file must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/www/www.transport.example/pdfparticulier.php/AMIENS/LYCEE_DE_LA_HOTOIE_0800009A").toPath()),
				Files.readAllBytes(pdf.toPath()));
		// A PDF viewer is installed.
		ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
		// A viewer for file: URIs of type application/pdf is registered before the Ouvrir button
		// is pressed.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
		pdfs.addDataScheme("file");
		pdfs.addDataType("application/pdf");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
		assertEquals("Ouvrir", done.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The viewer gets the downloaded file's URI together with the PDF MIME type.
		assertEquals(Uri.fromFile(pdf), opened.getData());
		assertEquals("application/pdf", opened.getType());
	}

	/**
	 * A city name with a space reaches the site; a city without school and one the site does
	 * not know show the no-result text; a school without a PDF shows the download error.
	 */
	@Test
	public void citiesAndSchoolsTheSiteLacks() throws Exception {
		MainActivity main = App.launch();
		// "CROTOY" finds LE CROTOY, whose name holds a space, and the site still returns its
		// school.
		Fragment list = schools(main, "CROTOY");
		assertEquals(Arrays.asList("Collège Jean Rostand"), App.rows(list, R.id.listview, R.id.text_view));
		for (String city : new String[] { "ABBEVILLE", "ALBERT" }) {
			list = schools(main, city);
			// One of these cities has no school and the other is unknown to the site; both end
			// with the no-result text shown and the list hidden.
			assertEquals(city, View.VISIBLE, App.view(list, R.id.no_result_text).getVisibility());
			assertEquals(city, View.GONE, App.view(list, R.id.listview).getVisibility());
		}
		list = schools(main, "AMIENS");
		// The second Amiens school has no PDF, so its download ends with the error message.
		App.tapRow(list, R.id.listview, 1);
		App.top(main, ScholarWebFragment.class);
		App.bar(main, R.id.action_download).performClick();
		AlertDialog error = downloadResult();
		assertTrue(String.valueOf(shadowOf(error).getMessage()).startsWith("Une erreur est survenue"));
		// The Ouvrir button is hidden, not merely disabled.
		assertEquals(View.GONE, error.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}

	/** The bar's favourite makes the school a favourite of the Horaires home, which opens its page. */
	@Test
	public void aFavouriteSchoolOpensItsPageFromTheHome() throws Exception {
		MainActivity main = App.launch();
		App.tapRow(schools(main, "AMIENS"), R.id.listview, 0);
		App.top(main, ScholarWebFragment.class);
		App.tickFavourite(main);
		App.section(main, 1);
		Fragment home = App.top(main, ScheduleFragment.class);
		// The school favourite is listed under its own heading, with the city as title and the
		// school's upper-case name as detail.
		assertEquals(Arrays.asList("Vos lignes de transport scolaire :", "AMIENS"), App.rows(home, R.id.favorit_listview, R.id.text_view));
		assertEquals("LYCEE DE LA HOTOIE", App.rows(home, R.id.favorit_listview, R.id.detail_view).get(1));
		App.tapRow(home, R.id.favorit_listview, 1);
		Fragment web = App.top(main, ScholarWebFragment.class);
		assertTrue(App.<CheckBox>bar(main, R.id.action_pref).isChecked());
		// Reopened from the favourite, the page has the same query on a different host than when
		// it was opened from the list.
		assertEquals(HOTOIE_PAGE.replace("www.trans80.fr", "www.transport.example"), page(web));
	}

	/** Going back while a city's schools load, or while a PDF downloads, drops the screen's work. */
	@Test
	public void backWhileTheSiteAnswers() throws Exception {
		MainActivity main = App.launch();
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// A crash on a background thread would not fail the test by itself, so the handler stores
		// it in an array the lambda can write to.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		CountDownLatch gate = new CountDownLatch(1);
		// The test relies on the server holding its answers on this latch while the gate is set,
		// which keeps the school list loading.
		StubServer.gate = gate;
		try {
			App.section(main, 1);
			App.click(App.top(main, ScheduleFragment.class), R.id.scholar_btn);
			Fragment cities = App.top(main, ScholarCitiesFragment.class);
			App.type(cities, R.id.edit_text, "AMI");
			App.tapRow(cities, R.id.search_listview, 0);
			View waiting = App.view(App.top(main, SchoolListFragment.class), R.id.wait_layout);
			// Back is pressed while the answer is still held.
			main.onBackPressed();
			App.top(main, ScholarCitiesFragment.class);
			// The gate is cleared before the release, so later requests in this test are not held
			// again.
			StubServer.gate = null;
			gate.countDown();
			// Stops on either a captured crash or the left screen's load finishing; only the
			// absence of a crash is asserted.
			App.idleUntil(() -> crash[0] != null || waiting.getVisibility() == View.GONE);
			assertNull(crash[0]);
		} finally {
			// Repeated in finally so a failed assertion never leaves requests held or the handler
			// replaced; a second countDown does nothing.
			StubServer.gate = null;
			gate.countDown();
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}

		App.tapRow(schools(main, "AMIENS"), R.id.listview, 0);
		App.top(main, ScholarWebFragment.class);
		List<Runnable> downloads = new ArrayList<Runnable>();
		// Download tasks are collected instead of run, so Back can come before any of them starts.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		App.bar(main, R.id.action_download).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		main.onBackPressed();
		App.idle();
		// The queued work runs only after the screen has been left.
		for (Runnable download : downloads) {
			download.run();
		}
		App.idle();
		// The progress dialog is closed even though its screen is gone.
		assertFalse(progress.isShowing());
		// No new dialog appeared, so no result dialog was shown for the abandoned download.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}
}
