/*
 * Shows a school timetable web page for one city and school, and lets the user save that pair as a
 * favourite or download its timetable as a PDF. onCreateView reads the page address and the two
 * names from the arguments, and the bar callbacks use those names for the favourite toggle and the
 * download. The first download press runs DownloadTask, which writes the file to the public
 * Downloads folder and records its path in filePath. Later presses skip the network and go
 * straight to the dialog offering to open that file. WebClient hands links with app, phone and
 * mail schemes to other apps and lets the web view load the rest.
 */
package fr.misavia.trans80;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.misavia.trans80.model.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Classe utilisée pour afficher des horaires scolaires, voir les préférences et télécharger les horaire scolaires
 *
 */

public class ScholarWebFragment extends BaseFragment {

	/**
	 * Argument keys: the page to show, plus the city and school names used by the bar actions.
	 */
	public static final String URL = "URL";
	public static final String CITY = "CITY";
	public static final String SCHOOL = "SCHOOL";

	/**
	 * Null until a download has finished; once it is set, download presses reopen this file
	 * instead of fetching it again.
	 */
	private String filePath; // Chemin enregistrement du fichier PDF

	private String cityName;
	private String school;

	/**
	 * Kept so onDestroy can cancel a download that is still running.
	 */
	private DownloadTask downloadTask;

	// Fonctions du cycle de vie ------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout 
		View rootView = inflater.inflate(R.layout.scholar_fragment, container, false);

		Bundle bundle = this.getArguments();
		// Either name may be absent from the arguments; the bar then hides both of its items.
		cityName = bundle.getString(CITY);
		school = bundle.getString(SCHOOL);

		//Initialisation Web-------------------------

		WebView webView = (WebView)rootView.findViewById(R.id.webPage);
		webView.setWebViewClient(new WebClient());
		
		String urlPath = bundle.getString(URL);
		webView.loadUrl(urlPath);
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		return rootView;
	}

	// Bar Actions ---------------------------

	@Override
	public boolean isBarItemVisible(int id) {
		// Only the favourite and download items appear, and only when both names were given.
		return (school != null && cityName != null) && (id == R.id.action_pref || id == R.id.action_download);
	}

	@Override
	public boolean isBarItemChecked(int id) {
		// The favourite item shows as checked when this city and school pair is saved; other ids
		// fall back to the base class.
		return (id == R.id.action_pref) ?  Preferences.getInstance().isSchoolPreffered(cityName, school) :
			super.isBarItemChecked(id); 
	}

	@Override
	public boolean handleActionForItem(int id) {
		return (id == R.id.action_pref || id == R.id.action_download);
	}

	@Override
	public Drawable drawableForItem(int id) {
		// Filled icon when the pair is saved, plain icon otherwise, whatever the id.
		return Preferences.getInstance().isSchoolPreffered(cityName, school) ?
				getActivity().getResources().getDrawable(R.drawable.ic_pref_sel) :
					getActivity().getResources().getDrawable(R.drawable.ic_pref);
	}

	@Override
	public void performActionForItem(int id) {
		if(id == R.id.action_pref) { // Gestion des préférences
			Preferences pref = Preferences.getInstance();
			// Flips the saved state of this city and school pair.
			pref.setSchoolPreffered(cityName, school, !(pref.isSchoolPreffered(cityName, school)));

		}else { // Gestion des actions disque
			if(filePath == null) { // le document n'a pas encore été téléchargé
				// Same escaping as the timetable URL: spaces, "|" and every other reserved
				// character are percent-encoded.
				String city = Uri.encode(cityName);
				String schoolTag = Uri.encode(school);
				downloadTask = new DownloadTask();
				downloadTask.downloadUrl = "http://www.transport.example/pdfparticulier.php?commune=" + city + "&etablt=" + schoolTag;
				// Each "|" in the school name becomes "_" in the file name, so city "Amiens" and
				// school "A|B" give "Amiens-A_B.pdf", while the URL keeps the encoded raw names.
				downloadTask.fileName = cityName + "-" + school.replace("|", "_")  + ".pdf";
				// Each press with no file yet starts a new task. The task takes no inputs, so the
				// null arguments only fill its Void parameter list.
				downloadTask.execute(null, null, null);
			}else {
				openFile();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A download still running when the screen goes is dropped with its progress dialog.
		if (downloadTask != null) {
			// With a cancelled task, AsyncTask does not call onPostExecute, so the dialog has to
			// be closed here.
			downloadTask.cancel(true);
			downloadTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	// Fonction lancée après le téléchargement du fichier-------------------------
	
	private void openFile() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Le téléchargement de votre document est terminé.\n\n" +
				"Vous pouvez retrouver ce document dans le répertoire téléchargements de votre smartphone ou l'ouvrir dès maintenant.")
				.setTitle("Téléchargement")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				})
				.setPositiveButton("Ouvrir", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Ouvrir le document
						Uri targetUri = Uri.fromFile(new File(filePath));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(targetUri, "application/pdf");
						// On vérifie si on a bien un Intent à éxecuter
						List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
						// The viewer is started only when at least one activity can handle the
						// intent; with none, the press does nothing.
						if(list.size() > 0)	startActivity(intent);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();

	}
	// Web Client ------------------------------
	
	
	private class WebClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// true means this client handled the link and the web view does not load it.
			boolean result = true;
			
			if (url.startsWith("fb://")) {
				try {
					// getPackageInfo throws when the app is not installed, and the catch then
					// opens the same page in the browser. The tapped link's own target is not
					// used; a fixed profile is opened in both cases.
					getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000")));
				} catch (Exception e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/example.page")));
				}
				
			} else if (url.startsWith("twitter://")) {
				try {
					getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=Example_page")));
				} catch (Exception e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/Example_page")));
				}
				
			}else if (url.startsWith("tel:")) {
				// ACTION_DIAL opens the dialer with the number filled in, without placing the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);
			}else if (url.startsWith("mailto:")) {

					// Strips the scheme so only the address part goes into the mail intent's
					// recipient list.
					String email = url.replaceFirst("mailto:", "").trim();

					// Email
					final Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
					startActivity(emailIntent);
			}else {
				// Any other link is loaded by the web view itself.
				result = false;
			}
			
			return result;
		}		
	}

	// AsyncTask --------------------------------------------------------------------------------------------------------

	private class DownloadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Used as the read buffer size.
		 */
		private static final int BUFFER_SIZE = 1024;

		public String downloadUrl;
		public String fileName;

		/**
		 * Shown in onPreExecute on the UI thread, and closed in onPostExecute or, when the task is
		 * cancelled, in onDestroy.
		 */
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Afficher un loading bar
			dialog = ProgressDialog.show(getActivity(), "Téléchargement en cours", "Veuillez patienter ...", true);
		}

		@Override
		protected Void doInBackground(Void... entries) {
			try {
				URL url = new URL(downloadUrl);
				// A plain GET. An HTTP error status makes getInputStream throw, which ends in the
				// failure dialog.
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();

				// Saved in the shared Downloads folder under fileName. A file of that name is
				// overwritten, because createNewFile leaves it in place and FileOutputStream
				// truncates it.
				File SDCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				File file = new File(SDCardRoot, fileName);

				file.createNewFile();

				FileOutputStream fileOutput = new FileOutputStream(file);

				try {
					InputStream inputStream = urlConnection.getInputStream();

					byte[] buffer = new byte[BUFFER_SIZE];
					int bufferLength = 0;

					// read returns -1 at the end of the stream, which ends the copy; each chunk is
					// at most BUFFER_SIZE bytes.
					while ((bufferLength = inputStream.read(buffer)) > 0 ) {
						fileOutput.write(buffer, 0, bufferLength);
					}

					inputStream.close();
				} finally {
					// Closes the file and the connection even when a read or a write throws.
					fileOutput.close();
					urlConnection.disconnect();
				}

				// Recorded only after the whole body is written; any exception above skips this
				// line and leaves filePath null.
				filePath = file.getPath();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			 // fermer le LoadBar
			dialog.dismiss();

			// filePath is still null when this download failed, so the error dialog is shown
			// instead.
			if(filePath != null) { // téléchargement réussi
				openFile();
			}else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Une erreur est survenue lors du téléchargement de votre document.\n" +
						"Veuillez essayer ultérieurement.")
						.setTitle("Téléchargement")
						.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}

		}

	}

}
