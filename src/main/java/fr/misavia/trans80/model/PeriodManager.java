package fr.misavia.trans80.model;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Singleton that maps dates to the period codes listed in periods.csv and checks those periods
 * against segment period codes.
 */
public class PeriodManager {

	DateFormat formatter = new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH);
	private List<Pair<Date,Integer>> periods;
	private static PeriodManager instance = null;
	
	protected PeriodManager() {
	}
	
	protected PeriodManager(Context context) {
		periods = new ArrayList<Pair<Date,Integer>>();
		InputStream input = null;
		try {
			// Each line is "date;code", and lines with fewer than two fields or a malformed date are
			// skipped. If the file is missing or unreadable the list stays empty and every date maps
			// to period 0. A non-numeric code throws NumberFormatException, which is not caught.
			input = new FileInputStream(context.getApplicationInfo().dataDir + "/periods.csv");
			LineNumberReader reader = new LineNumberReader(new InputStreamReader(input));
			
			String line = null;
			String[] splitted;
			
			while ((line = reader.readLine()) != null) {
				splitted = line.split(";");
				if (splitted.length >= 2) {
					Date date = stringToDate(splitted[0]);
					Pair<Date,Integer> period = new Pair<Date, Integer>(date, Integer.parseInt(splitted[1]));
					if (date != null) {
						periods.add(period);
					}
				}
			}
			
			reader.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static PeriodManager getInstance(Context context) {
		if (instance == null) {
			instance = new PeriodManager(context);
		}
		return instance;
	}
	
	/**
	 * Scans from the end and returns the code of the last entry dated on or before the given date,
	 * so the file must be in ascending date order. With entries (d1,1) and (d2,2), where d1 < d2,
	 * a date between them gives 1, a date after d2 gives 2, and a date before d1 gives 0.
	 */
	public int periodCodeWithDate(Date date) {
		int period = 0;
		for (int index=periods.size() - 1; index >= 0;index--) {
			Pair<Date,Integer> periodPair = periods.get(index);
			if (periodPair.first.compareTo(date) <= 0) {
				period = periodPair.second;
				break;
			}
		}
		return period;
	}
		
	// Theses methods give a rough estimation whether a date is inside or outside a period
	// They cannot be used as an exact measurement !
	public boolean isDateInSegmentPeriod(Date date, int segmentPeriodCode) {
		boolean isInside = true;
		int period = periodCodeWithDate(date);		
		// Segment codes fall into bands: 0-15 valid in every period, 16-30 not in period 2, 31-45
		// only in 0, 46-60 only in 1, 61-75 only in 2, 76-90 not in 0, 91-95 not in 1. Codes of 96
		// and above are rejected. Negative codes fall into the first band.
		if (segmentPeriodCode < 16) {
			// codes below 16 are valid in every period
		} else if (segmentPeriodCode < 31) {
			if (period == 2) {
				isInside = false;
			}
		} else if (segmentPeriodCode < 46) {
			if (period != 0) {
				isInside = false;
			}
		} else if (segmentPeriodCode < 61) {
			if (period != 1) {
				isInside = false;
			}
		} else if (segmentPeriodCode < 76) {
			if (period != 2) {
				isInside = false;
			}
		} else if (segmentPeriodCode < 91) {
			if (period == 0) {
				isInside = false;
			}
		} else if (segmentPeriodCode < 96) {
			if (period == 1) {
				isInside = false;
			}
		} else {
			Log.w("isDateInSegmentPeriod", "ERROR: uknown period code " + segmentPeriodCode);
			isInside = false;
		}
		return isInside;
	}
	
	// Theses methods give a rough estimation whether a period is inside or outside another period
	// They cannot be used as an exact measurement !
	public boolean isPeriodInSegmentPeriod(int period, int segmentPeriodCode) {
		boolean isInside = true;
		// Applies the same band table to a period code given directly rather than derived from a
		// date.
		if (segmentPeriodCode < 16) {
			// codes below 16 are valid in every period
		} else if (segmentPeriodCode < 31) {
			if (period == 2) {
				isInside = false;
			}
		} else if (segmentPeriodCode < 46) {
			if (period != 0) {
				isInside = false;
			}
		} else if (segmentPeriodCode < 61) {
			if (period != 1) {
				isInside = false;
			}
		} else if (segmentPeriodCode < 76) {
			if (period != 2) {
				isInside = false;
			}
		} else if (segmentPeriodCode < 91) {
			if (period == 0) {
				isInside = false;
			}
		} else if (segmentPeriodCode < 96) {
			if (period == 1) {
				isInside = false;
			}
		} else {
			Log.w("isDateInSegmentPeriod", "ERROR: uknown period code " + segmentPeriodCode);
			isInside = false;
		}
		return isInside;
	}
	
	/**
	 * Returns inclusive (low, high) code ranges. Any period other than 0 or 1 takes the last
	 * branch.
	 */
	public List<Pair<Integer,Integer>> validSegmentPeriods(Date date) {
		List<Pair<Integer,Integer>> periods = new ArrayList<Pair<Integer,Integer>>();
		// codes 0 to 15 are always valid
		periods.add(new Pair<Integer, Integer>(0, 15));
		
		int period = periodCodeWithDate(date);
		if (period == 0) {
			periods.add(new Pair<Integer, Integer>(16, 30));
			periods.add(new Pair<Integer, Integer>(31, 45));
			periods.add(new Pair<Integer, Integer>(91, 95));
		} else if (period == 1) {
			periods.add(new Pair<Integer, Integer>(16, 30));
			periods.add(new Pair<Integer, Integer>(46, 60));
			periods.add(new Pair<Integer, Integer>(76, 90));
		} else {
			periods.add(new Pair<Integer, Integer>(61, 75));
			periods.add(new Pair<Integer, Integer>(76, 90));
			periods.add(new Pair<Integer, Integer>(91, 95));
		}
		
		return periods;
	}

	private Date stringToDate(String string) {
		Date date = null;

		try {
			// Prepends a zero to a seven-character string so a one-digit day fills the dd field of
			// ddMMyyyy.
			if (string.length() == 7) {
				string = "0" + string;
			}
			// On a parse failure this returns null, and the constructor skips that line.
			date = formatter.parse(string);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}
}
