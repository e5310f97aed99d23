/*
 * Robolectric tests of the news section: the feed read when MainActivity resumes, its list shown
 * newest first under an update line, the detail pager, and a second read that picks up a newer
 * feed. start() runs the splash activity until it launches MainActivity and returns the
 * ActivityController, so a test can later pause and resume that same instance. settings() and
 * updated() build the expected update text from the publication time stored in shared preferences,
 * and shownPage() finds which pager child sits at the current scroll offset. Both tests wait until
 * that time is stored before opening section 3.
 */
package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Feed titles in the order the list must show them, newest first; the pager indexes used in
	 * the first test match these list indexes.
	 */
	static final List<String> TITLES = Arrays.asList("Grève du 16 décembre : trafic perturbé", "Nouvelle ligne Amiens - Le Crotoy",
			"Horaires des vacances de la Toussaint");

	/** Like App.launch(), keeping the controller that pauses and resumes MainActivity. */
	static ActivityController<MainActivity> start() throws Exception {
		CacheLoaderActivity splash = App.startSplash();
		// MainActivity is built from the intent the splash screen queues, so it gets the same
		// extras a real launch would.
		App.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// setup() runs create, start and resume, so the returned controller can later pause and
		// resume this instance.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		App.idle();
		return main;
	}

	static SharedPreferences settings() {
		// Mode 0 is Context.MODE_PRIVATE; the file name has to match the one holding RSS_PUBDATE.
		return App.context().getSharedPreferences("transdev", 0);
	}

	/** The update time the news screen should show. */
	static String updated() {
		// A stored time of 15 December 2014, 10:30 formats as "Mise à jour le 15/12/2014 à 10h30";
		// a missing key formats time 0 in the default time zone.
		return "Mise à jour le " + new SimpleDateFormat("dd/MM/yyyy 'à' HH'h'mm", Locale.FRANCE).format(new Date(settings().getLong(MainActivity.RSS_PUBDATE, 0)));
	}

	/** The title and date of the page the pager shows. */
	static String shownPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The pager keeps several pages as children, and the one on screen has its left edge
			// at the scroll offset; with 480-pixel pages, item 2 sits at left 960 once scrollX is
			// 960.
			if (page.getLeft() == pager.getScrollX()) {
				return ((TextView) page.findViewById(R.id.titleview)).getText() + " / " + ((TextView) page.findViewById(R.id.dateview)).getText();
			}
		}
		// Reached when no child is aligned with the scroll, which makes the caller's equality
		// check fail instead of throwing.
		return null;
	}

	/**
	 * The feed read on resume is listed newest first with the update time; an item opens its
	 * page, and swiping pages through the others.
	 */
	@Test
	public void theFeedIsListedAndAnItemOpensItsPage() throws Exception {
		MainActivity main = start().get();
		// The stored publication time is the sign that the feed has been read.
		App.idleUntil(() -> settings().contains(MainActivity.RSS_PUBDATE));
		App.section(main, 3);
		Fragment news = App.top(main, NewsFragment.class);
		assertEquals("Actualités", main.getActionBar().getTitle().toString());
		assertEquals(updated(), App.text(news, R.id.message_text));
		assertEquals(TITLES, App.rows(news, R.id.listview, R.id.title_text));
		assertEquals(Arrays.asList("Le 15/12/2014 à 10h30", "Le 05/11/2014 à 08h15", "Le 17/10/2014 à 17h45"), App.rows(news, R.id.listview, R.id.detail_text));
		// Row 1 is the November item, so the pager must open at index 1 rather than 0.
		App.tapRow(news, R.id.listview, 1);
		Fragment detail = App.top(main, NewsDetailFragment.class);
		ViewPager pager = App.view(detail, R.id.pager);
		// Layout has to run before shownPage can compare child offsets, so frames are advanced
		// after each page change.
		App.frames(main);
		assertEquals(TITLES.get(1) + " / Le 05/11/2014 à 08h15", shownPage(pager));
		pager.setCurrentItem(2);
		App.frames(main);
		assertEquals(TITLES.get(2) + " / Le 17/10/2014 à 17h45", shownPage(pager));
		pager.setCurrentItem(0);
		App.frames(main);
		assertEquals(TITLES.get(0) + " / Le 15/12/2014 à 10h30", shownPage(pager));
		main.onBackPressed();
		assertTrue(App.top(main) instanceof NewsFragment);
	}

	/** Coming back to the app reads the feed again, and the shown news screen follows it. */
	@Test
	public void theShownListFollowsANewerFeed() throws Exception {
		ActivityController<MainActivity> controller = start();
		MainActivity main = controller.get();
		App.idleUntil(() -> settings().contains(MainActivity.RSS_PUBDATE));
		// Kept so the last checks can show that the second read stored a later time.
		long firstRead = settings().getLong(MainActivity.RSS_PUBDATE, 0);
		App.section(main, 3);
		Fragment news = App.top(main, NewsFragment.class);
		assertEquals(TITLES, App.rows(news, R.id.listview, R.id.title_text));

		// The site publishes a newer item, placed last in its feed.
		Path feed = Files.createTempDirectory("www").resolve("www.news-host.example/trans80-feed.xml");
		// The temp tree follows the layout of stubs/server/www: one directory per host, holding
		// the feed file.
		Files.createDirectories(feed.getParent());
		// The new item goes last in the feed, so finding it in the first row shows the list is
		// ordered by date, not by feed position.
		String item = "<item><title>Travaux place Gambetta</title><description>Arrêt déplacé.</description>"
				+ "<guid>http://www.news-host.example/actualites/travaux</guid><pubDate>samedi, 20 décembre, 2014 - 07:05</pubDate></item>\n</channel>";
		// Starts from the shipped feed, so the three known items stay and the result has four.
		String published = new String(Files.readAllBytes(Paths.get("stubs/server/www/www.news-host.example/trans80-feed.xml")), StandardCharsets.UTF_8);
		Files.write(feed, published.replace("</channel>", item).getBytes(StandardCharsets.UTF_8));
		// Two levels above the feed file is the temp directory itself; the property is cleared in
		// finally so other tests see the shipped feed.
		System.setProperty("stub.root", feed.getParent().getParent().toString());
		try {
			// Pausing and resuming triggers the second read, as returning to the app would.
			controller.pause();
			App.idle();
			controller.resume();
			// Waits on the fragment already on screen, which shows it updates in place.
			App.idleUntil(() -> App.rows(news, R.id.listview, R.id.title_text).size() == 4);
		} finally {
			System.clearProperty("stub.root");
		}
		assertEquals("Travaux place Gambetta", App.rows(news, R.id.listview, R.id.title_text).get(0));
		// "samedi, 20 décembre, 2014 - 07:05" must come out as 20/12/2014 at 07h05.
		assertEquals("Le 20/12/2014 à 07h05", App.rows(news, R.id.listview, R.id.detail_text).get(0));
		assertTrue(settings().getLong(MainActivity.RSS_PUBDATE, 0) > firstRead);
		assertEquals(updated(), App.text(news, R.id.message_text));
	}
}
