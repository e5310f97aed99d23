/*
 * Splash screen that prepares the transport network database before handing over to MainActivity.
 * On create it registers with GCM, gives the "transdev" preferences and this context to the
 * Preferences singleton, and replaces network.db from the assets when the configured data date is
 * later than the stored last-update date. On first launch, while the AppInitialised flag is false,
 * it either parses the bundled CSV files through DataLoadingTask or calls
 * NetworkSQLiteHelper.createDatabase, and both ways set the flag. Each branch ends in
 * startMainActivity, which waits three seconds before switching screens.
 */
package fr.misavia.trans80;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import fr.misavia.trans80.model.BlackListDataSource;
import fr.misavia.trans80.model.BlackListParser;
import fr.misavia.trans80.model.City;
import fr.misavia.trans80.model.CityDataSource;
import fr.misavia.trans80.model.CsvLineParser;
import fr.misavia.trans80.model.Direction;
import fr.misavia.trans80.model.DirectionDataSource;
import fr.misavia.trans80.model.MapCitiesDataSource;
import fr.misavia.trans80.model.MapCitiesParser;
import fr.misavia.trans80.model.Network;
import fr.misavia.trans80.model.NetworkDataSource;
import fr.misavia.trans80.model.NetworkSQLiteHelper;
import fr.misavia.trans80.model.Preferences;
import fr.misavia.trans80.model.PriceParser;
import fr.misavia.trans80.model.PricesDataSource;
import fr.misavia.trans80.model.Route;
import fr.misavia.trans80.model.RouteDataSource;
import fr.misavia.trans80.model.RouteParser;
import fr.misavia.trans80.model.RouteProperties;
import fr.misavia.trans80.model.RoutePropertiesParser;
import fr.misavia.trans80.model.ScholarCitiesDataSource;
import fr.misavia.trans80.model.ScholarCitiesParser;
import fr.misavia.trans80.model.SegmentsDataSource;
import fr.misavia.trans80.model.Stop;
import fr.misavia.trans80.model.StopsDataSource;
import fr.misavia.trans80.model.StopsParser;
import fr.misavia.trans80.model.ZoneDataSource;
import fr.misavia.trans80.model.ZoneParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CacheLoaderActivity extends Activity {
	
	/**
	 * Preference key of the boolean that marks the database as ready; while it is false, onCreate
	 * runs one of the loading paths.
	 */
	public static final String APP_INIT_KEY = "AppInitialised";

	TextView			readerText = null;
	ProgressBar 		readerProgress = null;
	/**
	 * An AsyncTask instance can be executed only once, which matches the single execute call made
	 * in onCreate.
	 */
	DataLoadingTask task = new DataLoadingTask();
	SharedPreferences     settings;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cache_loader);
		registerToGCM();
		readerText = (TextView) findViewById(R.id.textView1);
		readerProgress = (ProgressBar) findViewById(R.id.progressBar1);
		// The Preferences singleton must get these settings and this context before getLastUpdate
		// is read below.
		settings = getSharedPreferences("transdev", Context.MODE_PRIVATE);
		Preferences pref = Preferences.getInstance();
		pref.setSettings(settings);
		pref.setContext(this);
		try {
		    // APPLICATION_DATA_DATE and the stored last-update string must both follow this
		    // pattern; a parse failure lands in the ParseException handler and skips the
		    // replacement, leaving the current database in place.
		    DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm",Locale.ENGLISH);
			Date dateConfiguration = formatter.parse(Configuration.APPLICATION_DATA_DATE);
			String strDate = Preferences.getInstance().getLastUpdate();
			// When no last-update date is stored yet, nothing is replaced here.
			if(strDate!=null)
			{		    
				Date dateApp = formatter.parse(strDate);
				// compareTo is positive only when the configured date is strictly later, so an
				// equal date keeps the existing file.
				if(dateApp!=null&&dateConfiguration.compareTo(dateApp)>0)
				{
					// bundled data is newer: replace the database with the one from the assets
					File nwFile = getDatabasePath("network.db");
					// The result of delete is not checked; FileOutputStream below creates or
					// truncates the file either way.
					nwFile.delete();
					byte[] buffer = new byte[1024];
					int length;
					InputStream myInput = this.getAssets().open("network.db");
					String outFileName = nwFile.getPath();
					OutputStream myOutput = new FileOutputStream(outFileName);
					// Copies in 1 KB chunks; read returns -1 at the end of the stream, which ends
					// the loop.
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					myOutput.flush();
					myOutput.close();
					myInput.close();
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e2){
			e2.printStackTrace();
		}

		// Defaults to false, so a fresh install always goes through one of the loading branches.
		boolean appInit = settings.getBoolean(APP_INIT_KEY,false);
		// LOAD_BY_PARSING is false and is not reassigned in this class, so first launch takes the
		// else-if branch.
		if(appInit==false && LOAD_BY_PARSING)
		{
			// DataLoadingTask sets the flag and opens MainActivity when it is done.
			task.execute(new CsvEntry("stops.csv", new StopsParser(), "Chargement des arrêts..."),
					new CsvEntry("routes-properties.csv", new RoutePropertiesParser(), "Chargement des lignes..."),
					new CsvEntry("routes.csv", new RouteParser(), "Chargement des horaires..."),
					new CsvEntry("prices.csv", new PriceParser(), "Chargement des tarifs..."),
					new CsvEntry("zones.csv", new ZoneParser(), "Chargement des zones..."),
					new CsvEntry("scholar-cities.csv", new ScholarCitiesParser(), "Chargement des communes scolaires..."),
					new CsvEntry("map-cities.csv", new MapCitiesParser(), "Chargement des communes..."),
					new CsvEntry("black-list.csv", new BlackListParser(), "Chargement des trajets non autorisés..."));
		}
		else if(appInit==false)
		{
			try {
			    // An IOException from createDatabase is only printed; the flag is set below
			    // regardless of the outcome.
			    NetworkSQLiteHelper mDbHelper = new NetworkSQLiteHelper(this);
			    mDbHelper.createDatabase();
			} catch (IOException e) {
				e.printStackTrace();
			}
			SharedPreferences.Editor 	prefEditor  = settings.edit();
			prefEditor.putBoolean(APP_INIT_KEY, true);
			prefEditor.commit();
			startMainActivity();
		}else{
			startMainActivity();
		}
	}
	
	/**
	 * Chooses between parsing the CSV assets and calling createDatabase on first launch.
	 */
	private static boolean LOAD_BY_PARSING = false;
	
	/**
	 * Pairs an asset file with the parser that consumes its lines and the status text shown while
	 * it loads.
	 */
	class CsvEntry{
		
		public String fileName = null; 
		public CsvLineParser  parser = null;
		public String message = null;
		public CsvEntry(String fileName, CsvLineParser parser, String message) {
			super();
			this.fileName = fileName;
			this.parser = parser;
			this.message = message;
		}
		
		
	}

	/**
	 * Overriding without calling super keeps the back button from leaving the splash screen while
	 * data loads.
	 */
	@Override
	public void onBackPressed() {
		//blocking the back press
	}
	
	/**
	 * Parses each CsvEntry in the background and reports line progress to the UI. onPreExecute
	 * opens all data sources on the UI thread, doInBackground parses every file and then writes
	 * the collected maps, and onPostExecute marks the app initialised.
	 */
	private class DataLoadingTask extends AsyncTask<CsvEntry, Integer, Void>{
		
		private Context context = null;
		private AssetManager assetMgr = null; 
		/**
		 * Text of the entry being parsed; doInBackground writes it and onProgressUpdate reads it
		 * on the UI thread.
		 */
		private String message = null;
		private Network network = null;
		
		//parsing hash maps
		
		HashMap<String, Route> routes = new HashMap<String, Route>();
		/**
		 * Keyed maps handed to every parser by prepareParser. At the end, doInBackground writes
		 * routes, cities, directions and stops to the database; routeProperties is shared but not
		 * written out here.
		 */
		HashMap<String, Stop> stops = new HashMap<String, Stop>();
		HashMap<String, City> cities = new HashMap<String, City>();
		HashMap<String, Direction> directions = new HashMap<String, Direction>();
		HashMap<String, RouteProperties> routeProperties = new HashMap<String, RouteProperties>();
		
		// network data source
		CityDataSource cityDataSource = null;
		/**
		 * Each source is opened in onPreExecute and closed at the end of doInBackground.
		 */
		DirectionDataSource dirDataSource = null;
		RouteDataSource routesDataSource = null;
		StopsDataSource stopsDataSource  = null; 
		NetworkDataSource netDataSource  = null;
		PricesDataSource pricesDataSource = null;
		ZoneDataSource   zoneDataSource   = null;
		SegmentsDataSource segmentsDataSource = null;
		ScholarCitiesDataSource scholarCitiesDataSource = null;
		MapCitiesDataSource mapCitiesDataSource = null;
		BlackListDataSource  blackListDataSource = null;
		
		/**
		 * Runs on the UI thread before doInBackground, so all sources are open and the network
		 * record exists before the first parser is prepared.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			context = CacheLoaderActivity.this;
			assetMgr = context.getAssets();
			
			
			//init the connection
			cityDataSource = new CityDataSource(context);
			cityDataSource.open();
			dirDataSource = new DirectionDataSource(context);
			dirDataSource.open();
			routesDataSource = new RouteDataSource(context);
			routesDataSource.open();
			stopsDataSource = new StopsDataSource(context);
			stopsDataSource.open();
			netDataSource = new NetworkDataSource(context);
			netDataSource.open();
			pricesDataSource = new PricesDataSource(context);
			pricesDataSource.open();
			zoneDataSource = new ZoneDataSource(context);
			zoneDataSource.open();
			segmentsDataSource = new SegmentsDataSource(context);
			segmentsDataSource.open();
			scholarCitiesDataSource = new ScholarCitiesDataSource(context);
			scholarCitiesDataSource.open();
			mapCitiesDataSource = new MapCitiesDataSource(context);
			mapCitiesDataSource.open();
			blackListDataSource = new BlackListDataSource(context);
			blackListDataSource.open();
			
			// prepareNetwork reads through netDataSource, so it must come after the open calls.
			prepareNetwork();
		}
		
		@Override
		protected Void doInBackground(CsvEntry... params) {
			InputStream is = null;
			for(CsvEntry entry:params){
				
				try{
					// Set before parsing starts so progress updates show this entry's text.
					message  = entry.message;
					is  = assetMgr.open(entry.fileName);
					LineNumberReader bufferedReader = new LineNumberReader(new InputStreamReader(is));
					
					String line;
					// The first pass only counts lines, to serve as the progress bar maximum; the
					// asset is then reopened because the reader cannot rewind.
					int lines = 0;
						
					while((line = bufferedReader.readLine())!=null){
					    lines++;
					}
					
					bufferedReader.close();
					// The parser gets the shared maps, network and data sources before any line is
					// fed to it.
					prepareParser(entry.parser);
					
					is  = assetMgr.open(entry.fileName);
					bufferedReader = new LineNumberReader(new InputStreamReader(is));
					
					while((line = bufferedReader.readLine())!=null){
						// Fields are separated by ';'. String.split drops trailing empty fields,
						// so "a;b;;" gives two values.
						String[] values = line.split(";");
						// A malformed line is logged with its number and skipped; parsing goes on
						// with the next line.
						try{
							entry.parser.parseLine(values);
						}catch(CsvLineParser.LineParsingException e){
							Log.w(entry.fileName,"Error in line #"+bufferedReader.getLineNumber()+":"+e.getMessage());
						}
						publishProgress(bufferedReader.getLineNumber(),lines);
					
					}
					// Called once per entry, after its last line has been fed.
					entry.parser.finalize();
					bufferedReader.close();
					is.close();
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			//all the records that have been added and updated in the parser should be finally put in the database
			
			Iterator it = routes.entrySet().iterator();
			while (it.hasNext()) { 
				Map.Entry<String, Route> pair = (Map.Entry<String, Route>)it.next();
				routesDataSource.updateRoute(pair.getValue());
			  }
			
			it = cities.entrySet().iterator();
			while (it.hasNext()) { 
				Map.Entry<String, City> pair = (Map.Entry<String, City>)it.next();
				cityDataSource.updateCity(pair.getValue());
			  }
			
			it = directions.entrySet().iterator();
			while (it.hasNext()) { 
				Map.Entry<String, Direction> pair = (Map.Entry<String, Direction>)it.next();
				dirDataSource.updateDirection(pair.getValue());
			  }
			
			it = stops.entrySet().iterator();
			while (it.hasNext()) { 
				Map.Entry<String, Stop> pair = (Map.Entry<String, Stop>)it.next();
		        stopsDataSource.updateStop(pair.getValue());
			  }
			// Saves the network whose bounds were reset in prepareNetwork.
			netDataSource.updateNetwork(network);
			segmentsDataSource.createIndexes();
			
			// The sources are closed here on the background thread, after all writes are done.
			cityDataSource.close();
			dirDataSource.close();
			routesDataSource.close();
			stopsDataSource.close();
			netDataSource.close();			
			pricesDataSource.close();
			zoneDataSource.close();
			segmentsDataSource.close();
			scholarCitiesDataSource.close();
			mapCitiesDataSource.close();
			blackListDataSource.close();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			readerText.setText(message);
			readerProgress.setMax(values[1]);
			readerProgress.setProgress(values[0]);
		}
		
		/**
		 * The flag is set only after doInBackground returns, so a load that never completes leaves
		 * it false and loading runs again on the next launch.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			SharedPreferences settings = CacheLoaderActivity.this.settings;
			SharedPreferences.Editor 	prefEditor  = settings.edit();
			prefEditor.putBoolean(APP_INIT_KEY, true);
			prefEditor.commit();
		
			startMainActivity();
		}
		
		/**
		 * Reuses the first stored network or creates a new one. Existing bounds start inverted,
		 * with min values above and max values below any real latitude or longitude.
		 */
		private void prepareNetwork(){
			List<Network> networks = netDataSource.getAllNetworks();
			if(networks.size()>0){
				network = networks.get(0);
				network.setMaxLatitude(-10000);
				network.setMaxLongitude(-10000);
				network.setMinLatitude(10000);
				network.setMinLongitude(10000);
			}else{
				network = netDataSource.createNetwork(10000,10000,-10000,-10000);
			}
		}
		
		/**
		 * Every parser gets the same map and data source references, so records stored while
		 * reading one file are visible to the next.
		 */
		private void prepareParser(CsvLineParser parser){
			parser.network = network;
			parser.routes = routes;
			parser.stops = stops;
			parser.cities = cities;
			parser.directions = directions;
			parser.routeProperties = routeProperties;
			parser.cityDataSource = cityDataSource;
			parser.dirDataSource = dirDataSource;
			parser.routesDataSource = routesDataSource;
			parser.stopsDataSource = stopsDataSource;
			parser.pricesDataSource = pricesDataSource;
			parser.zoneDataSource = zoneDataSource;
			parser.segmentsDataSource = segmentsDataSource;
			parser.scholarCitiesDataSource = scholarCitiesDataSource;
			parser.mapCitiesDataSource = mapCitiesDataSource;
			parser.blackListDataSource = blackListDataSource;
		}
	}
	
	/**
	 * Waits three seconds on a separate thread so the splash stays visible without blocking the UI
	 * thread. It then starts MainActivity and finishes this activity so that back does not return
	 * here.
	 */
	private void startMainActivity(){

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(3 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// startActivity and finish have to run on the UI thread, hence runOnUiThread.
				CacheLoaderActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Intent act = new Intent(CacheLoaderActivity.this, MainActivity.class);
						CacheLoaderActivity.this.startActivity(act);
						CacheLoaderActivity.this.finish();						
					}
				});
			}
		}).start();
		
	}
	
    /**
     * Checks the device and the manifest, unregisters, and registers again when no registration id
     * is held.
     */
    private void registerToGCM(){
		
    	GCMRegistrar.checkDevice(this);
        GCMRegistrar.unregister(this);
        Log.d("info", "unregistereddd....." + GCMRegistrar.getRegistrationId(this));

    	GCMRegistrar.checkManifest(this);
    	
    	if(GCMRegistrar.isRegistered(this))
    		Log.d("info", GCMRegistrar.getRegistrationId(this));
    	
    	String regId = GCMRegistrar.getRegistrationId(this);
            
    	  // An empty string means no registration id is held; register works asynchronously, so
    	  // the id logged right after it may still be empty.
    	  if (regId.equals("")) {
    	    	GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
    	    	Log.d("info", GCMRegistrar.getRegistrationId(this));
    	  }
    	  else
    	    	Log.d("info","already registered as"+ regId);
    	}
}
