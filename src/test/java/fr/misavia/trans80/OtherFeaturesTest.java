/*
 * Checks the fourth drawer section: its version line, the contacts and EULA buttons loading local
 * HTML files from the app data directory into a web fragment, the social buttons choosing between
 * a web page and an installed app, and the push checkbox keeping its state across a relaunch.
 * loadedUrl() reads the last URL the web fragment's WebView was asked to load.
 */
package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherFeaturesTest {

	/** Version, the installed contacts and EULA pages, Facebook and Twitter, the push box kept. */
	@Test
	public void otherFeatures() throws Exception {
		MainActivity main = App.launch();
		App.section(main, 4);
		Fragment others = App.top(main, OtherFeaturesFragment.class);
		assertEquals("Version 1.0", App.text(others, R.id.version_txt));

		String dataDir = main.getApplicationInfo().dataDir;
		App.click(others, R.id.contact_btn);
		// Both pages load as file URLs under the app data directory, so the expected URL is built
		// from that directory.
		assertEquals("file://" + dataDir + "/contacts.htm", loadedUrl(App.top(main, ScholarWebFragment.class)));
		main.onBackPressed();
		// Back returns to the features screen, which is looked up again before the next click.
		App.click(App.top(main, OtherFeaturesFragment.class), R.id.eula_btn);
		assertEquals("file://" + dataDir + "/eula.htm", loadedUrl(App.top(main, ScholarWebFragment.class)));
		main.onBackPressed();

		// Without the apps, their web pages; with the Facebook app, the app.
		App.click(others, R.id.facebook_btn);
		// With no Facebook package installed, the button starts a view of the web page.
		assertEquals("http://www.facebook.com/exampletransit", shadowOf(main).getNextStartedActivity().getDataString());
		App.click(others, R.id.twitter_btn);
		assertEquals("https://twitter.com/ExampleTransit", shadowOf(main).getNextStartedActivity().getDataString());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		// Once a package with this name is installed, the same button sends a fb: profile URI
		// instead.
		shadowOf(main.getPackageManager()).installPackage(facebook);
		App.click(others, R.id.facebook_btn);
		Intent app = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		assertEquals("fb://profile/100000000000001", app.getDataString());

		CheckBox push = App.view(others, R.id.push_chk);
		assertTrue(push.isChecked());
		push.performClick();
		// A fresh launch rebuilds the screen, so an unchecked box here shows the earlier click was
		// stored.
		main = App.launch();
		App.section(main, 4);
		assertFalse(((CheckBox) App.view(App.top(main, OtherFeaturesFragment.class), R.id.push_chk)).isChecked());
	}

	static String loadedUrl(Fragment web) {
		return shadowOf((WebView) App.view(web, R.id.webPage)).getLastLoadedUrl();
	}
}
