/*
 * Lazily created singleton holding blacklisted start/stop/route keys read from black-list.csv in
 * the app's data directory. Each line with at least three ';'-separated fields gives a key
 * start_stop_route, with one-character route ids zero-padded. isBlackListed rebuilds the key from
 * its arguments.
 */
package fr.misavia.trans80.model;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;

public class BlackListManager {
	private static BlackListManager instance = null;
	private HashMap<String, Boolean> blackList = new HashMap<String, Boolean>();
	protected BlackListManager() {
		try {
			// On an IOException the trace is printed, and the map keeps whatever lines were read
			// before the failure, possibly none.
			InputStream f = new FileInputStream(Preferences.getInstance().getContext().getApplicationInfo().dataDir + "/black-list.csv");
			LineNumberReader r = new LineNumberReader(new InputStreamReader(f));
			String line;
			while ((line = r.readLine()) != null) {
				String[] split = line.split(";");
				if (split.length >= 3) {
					String routeId = split[2];
					if (routeId.length() == 1)
						routeId = "0" + split[2];

					String key = split[0] + "_" + split[1] + "_" + routeId;
					blackList.put(key, true);
				}
			}
			r.close();
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static BlackListManager getInstance() {
		if (instance == null) {
			instance = new BlackListManager();
		}
		return instance;
	}

	/**
	 * The routeId is not padded here, so callers must pass the padded form: "5" would miss a key
	 * stored with "05".
	 */
	public boolean isBlackListed(String routeId, String start, String stop) {
		String key = start + "_" + stop + "_" + routeId;
		return blackList.get(key) != null;
	}

}
