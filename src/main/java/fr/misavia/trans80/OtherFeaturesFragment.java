/*
 * Builds the "Autres" screen: it shows the installed version name, opens local contact and licence
 * pages in a web fragment stacked over the content frame, sends the social buttons to the native
 * app or else to the website, and keeps a push-notification checkbox in step with a shared
 * preference.
 */
package fr.misavia.trans80;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class OtherFeaturesFragment extends BaseFragment {

	private SharedPreferences settings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.other_fragment, container, false);
		getActivity().setTitle("Autres");

		try {
			// The version name comes from this app's own package info; if the lookup throws, the
			// error is only printed and the version text keeps its layout value.
			String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

			TextView versionText = (TextView) rootView.findViewById(R.id.version_txt);
			versionText.setText("Version " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Button button = (Button) rootView.findViewById(R.id.contact_btn);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Create web fragment and give it the URL of the page it should show
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Fragment fragment = new ScholarWebFragment();

				Bundle args = new Bundle();
				args.putString("URL", "file://" + getActivity().getApplicationInfo().dataDir + "/contacts.htm");
				fragment.setArguments(args);

				// Add this fragment to the content frame, and add the transaction to the back stack so the user can navigate back
				fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();

			}
		});

		button = (Button) rootView.findViewById(R.id.eula_btn);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Create web fragment and give it the URL of the page it should show
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Fragment fragment = new ScholarWebFragment();

				Bundle args = new Bundle();
				// Same flow as the contact button, pointing at eula.htm instead.
				args.putString("URL", "file://" + getActivity().getApplicationInfo().dataDir + "/eula.htm");
				fragment.setArguments(args);

				// Add this fragment to the content frame, and add the transaction to the back stack so the user can navigate back
				fm.beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();

			}
		});

		button = (Button) rootView.findViewById(R.id.facebook_btn);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// getPackageInfo throws when the package is not installed, so reaching the
					// next line means the native app is present and its own URI scheme is used.
					getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);

					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000001")));
				} catch (Exception e) {
					// Any exception, including one from starting the native intent, falls back to
					// opening the public web page.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/exampletransit")));
				}

			}
		});

		button = (Button) rootView.findViewById(R.id.twitter_btn);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Same installed-app check and web fallback as the Facebook button.
					getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);

					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleTransit")));
				} catch (Exception e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleTransit")));
				}

			}
		});

		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// An absent key reads as true, so push stays on until the user unchecks the box.
		boolean pushActive = settings.getBoolean("trans80_receive_push", true);

		CheckBox pushCheck = (CheckBox) rootView.findViewById(R.id.push_chk);
		// The checked state is set before the listener is attached, so restoring it does not write
		// the value back.
		pushCheck.setChecked(pushActive);
		pushCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				// Each toggle is saved at once under the same key read above.
				editor.putBoolean("trans80_receive_push", isChecked);
				// Commit the edits!
				editor.commit();
			}
		});

		return rootView;
	}

}
