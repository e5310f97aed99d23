package fr.misavia.trans80.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import fr.misavia.trans80.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateManager extends AsyncTask<Void, Void, Void>
{
	
	// Interface between the UpdateManager and its listener.
	// Only the method updateManagerDidFinishDownload will be called.
	public interface UpdateManagerListener
	{
		public void updateManagerDidFinishDownload();
	}
	
	public static final String CONTACTS_FILE = "contacts.htm";
	public static final String EULA_FILE = "eula.htm";
	public static final String DB_TEMP_FILE = "networkd_temp.db";
	public static final String CONTACTS_TEMP_FILE = "contacts_temp.htm";
	public static final String EULA_TEMP_FILE = "eula_temp.htm";
	
	public UpdateManagerListener listener;
	
	private Context context;
	private Preferences pref;
	private String timeStamp;
	private DateFormat formatter;
	private String dataDir;
	
	public UpdateManager(Preferences pref, Context context, UpdateManagerListener listener)
	{
		super();
		this.pref = pref;
		this.context = context;
		this.listener = listener;
		dataDir = context.getApplicationInfo().dataDir + "/";
		formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.ENGLISH);
	}
	
	/**
	 * This method is run on the U.I. thread. It will:
	 * <ul>
	 *   <li>
	 *   	Erase the data files if Configuration has a date that is newer than the data last update date
	 *   </li>
	 *   <li>
	 *   	Copy the assets if there are no data files
	 *   </li>
	 *   <li>
	 *   	Otherwise replace the data files if an update is available.
	 *   </li>
	 * </ul>
	 */
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		try
		{
			Date buildDate = formatter.parse(Configuration.APPLICATION_DATA_DATE);
			String lastUpdate = Preferences.getInstance().getLastUpdate();
			
			if(lastUpdate != null)
			{
				Date lastUpdateDate = formatter.parse(lastUpdate);
				
				// If a new application build updates the database again
				if(lastUpdateDate != null && buildDate.compareTo(lastUpdateDate) > 0)
				{
					// Erase data files
					File contactsFile = new File(dataDir + CONTACTS_FILE);
					contactsFile.delete();					
					File eulaFile = new File(dataDir + EULA_FILE);
					eulaFile.delete();
					File blackListFile = new File(dataDir + "black-list.csv");
					blackListFile.delete();
					File periodsFile = new File(dataDir + "periods.csv");
					periodsFile.delete();
					
					Preferences.getInstance().setLastUpdate(Configuration.APPLICATION_DATA_DATE);
				}
			}
			else
			{
				Preferences.getInstance().setLastUpdate(Configuration.APPLICATION_DATA_DATE);
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		
		File contactsFile = new File(dataDir + CONTACTS_FILE);
		
		if(!contactsFile.exists())
		{
			copyAssetFile("contacts.htm", dataDir + "contacts.htm");
			copyAssetFile("EULA.htm", dataDir + "eula.htm");
			copyAssetFile("black-list.csv", dataDir + "black-list.csv");
			copyAssetFile("periods.csv", dataDir + "periods.csv");
		}
		else if(pref.getUpdateAvailable())
		{
			moveFile(dataDir + CONTACTS_TEMP_FILE, dataDir + CONTACTS_FILE);
			moveFile(dataDir + EULA_TEMP_FILE, dataDir + EULA_FILE);
			moveFile(dataDir + "black-list_temp.csv", dataDir + "black-list.csv");
			moveFile(dataDir + "periods_temp.csv", dataDir + "periods.csv");
			moveFile(dataDir + "network_temp.db", context.getDatabasePath("network.db").getPath());
			pref.setUpdateAvailable(false);
		}
	}
	
	/**
	 * This method is run on another thread. It will try to download the timestamp file
	 * containing the time when the data was available on the web. If this data is newer that
	 * the local data date then an update will be done.
	 */
	protected Void doInBackground(Void... entries)
	{
		URL url;
		BufferedReader in;
		
		try
		{
			url = new URL("http://www.trans80-updates.example/trans80_file/timestamp");
			in = new BufferedReader(new InputStreamReader((InputStream)url.getContent()));
			
			String line = in.readLine();
			in.close();
			if(line != null)
			{
				url = new URL(line);
				in = new BufferedReader(new InputStreamReader((InputStream) url.getContent()));
				timeStamp = in.readLine();
				in.close();
				if(timeStamp != null)
				{
					// Check timestamp
					Date webDate = formatter.parse(timeStamp);
					Date lastUpdate = formatter.parse(pref.getLastUpdate());
					
					if(lastUpdate == null || webDate.compareTo(lastUpdate) > 0)
					{
						if(download("http://www.trans80-updates.example/trans80_file/contacts", CONTACTS_TEMP_FILE))
						{
							if(download("http://www.trans80-updates.example/trans80_file/eula", EULA_TEMP_FILE))
							{
								if(download("http://www.trans80-updates.example/trans80_file/blacklist", "black-list_temp.csv"))
								{
									if(download("http://www.trans80-updates.example/trans80_file/periode", "periods_temp.csv"))
									{
										if(download("http://www.trans80-updates.example/trans80_file/data-android", "network_temp.db"))
										{
											pref.setLastUpdate(timeStamp);
											pref.setUpdateAvailable(true);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * This method is run on the U.I. thread. It will:
	 * <ul>
	 * 	<li>Let the listener know the update has finished</li>
	 * 	<li>Display an alert if an update is available</li>
	 * </ul>
	 */
	protected void onPostExecute(Void v)
	{
		super.onPostExecute(v);
		
		listener.updateManagerDidFinishDownload();
		
		if(pref.getUpdateAvailable())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Une mise à jour est disponible. Elle sera effective lors du prochain redémarrage de votre application.\n\nVoulez-vous arrêter trans'80 dès maintenant ?")
			.setTitle("Mise à jour")
			.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					System.exit(0);
				}
			})
			.setNegativeButton("Non", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * From a resource at the URL read from the given URL, create or recreate the file
	 * saved under the application data directory as <outputFileName>
	 * @param urlString @NotNull The URL of the redirection to the resource to be downloaded.
	 * @param outputFileName @NotNull The name of the file in the application data directory (an existing file will be deleted.)
	 * @return True if the resource was successfully downloaded, false otherwise.
	 */
	private boolean download(String urlString, String outputFileName)
	{
		URL url;
		BufferedReader in;
		
		try
		{
			url = new URL(urlString);
			in = new BufferedReader(new InputStreamReader((InputStream)url.getContent()));
			
			String line = in.readLine();
			in.close();
			if(line == null)
				return false;

			URL destinationUrl = new URL(line);
			HttpURLConnection urlConnection = (HttpURLConnection)destinationUrl.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect(); 
			
			InputStream dataInput = urlConnection.getInputStream();
			if(dataInput != null)
			{
				OutputStream output;
				
				String outputPath = dataDir + outputFileName;
				
				File file = new File(outputPath);
				if(file.exists())
					file.delete();
				
				output = new FileOutputStream(outputPath);
				
				try
				{
					// Create a byte array for the buffer
					byte[] buffer = new byte[1024];
					int size;

					while ( (size = dataInput.read(buffer)) != -1 )
					{
						output.write(buffer, 0, size);
					}

					output.flush();
				}
				finally
				{
					// Closing the input/output file streams and the connection
					output.close();
					dataInput.close();
					urlConnection.disconnect();
				}
				
				return true;
			}
		}
		catch(MalformedURLException ex)
		{
			ex.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	private void copyAssetFile(String srcFileName, String dstFileName)
	{
		try 
		{
			InputStream myInput = pref.getContext().getAssets().open(srcFileName);
			OutputStream myOutput = new FileOutputStream(dstFileName);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer))>0)
			{
				myOutput.write(buffer, 0, length);
			}
			myOutput.close();
			myInput.close();
		} 
		catch (IOException e) {
				e.printStackTrace();
		}
	}
	
	private void moveFile(String srcFilePath, String dstFilePath)
	{
		File dstFile = new File(dstFilePath);
		if(dstFile.exists())
			dstFile.delete();
		
		File srcFile = new File(srcFilePath);
		srcFile.renameTo(dstFile);
	}
}
