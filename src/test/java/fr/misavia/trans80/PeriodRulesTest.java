package fr.misavia.trans80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import fr.misavia.trans80.model.BlackListManager;
import fr.misavia.trans80.model.PeriodManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PeriodRulesTest {

	static Date day(int year, int month, int day) {
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	/**
	 * The period of a date comes from the installed periods.csv (0 before its first
	 * entry), and each band of segment codes runs in its periods only, for a date and for a period;
	 * the valid ranges of a date are the bands that run in its period.
	 */
	@Test
	public void periodsOfDatesAndTheBandsOfSegmentCodes() throws Exception {
		App.launch();
		PeriodManager periods = PeriodManager.getInstance(App.context());
		assertEquals(0, periods.periodCodeWithDate(day(2012, 12, 31)));
		assertEquals(1, periods.periodCodeWithDate(day(2013, 1, 1)));
		assertEquals(0, periods.periodCodeWithDate(day(2027, 7, 4)));
		assertEquals(2, periods.periodCodeWithDate(day(2027, 7, 5)));
		// A Monday of each period: school (0), small holidays (1), summer (2).
		Date[] days = { day(2027, 3, 8), day(2027, 4, 19), day(2027, 7, 19) };
		for (int period = 0; period < 3; period++) {
			assertEquals(period, periods.periodCodeWithDate(days[period]));
		}
		// Lowest code, highest code, and whether the band runs in periods 0, 1, 2.
		Object[][] bands = { { 0, 15, "yyy" }, { 16, 30, "yyn" }, { 31, 45, "ynn" }, { 46, 60, "nyn" }, { 61, 75, "nny" },
				{ 76, 90, "nyy" }, { 91, 95, "yny" }, { 96, 99, "nnn" } };
		for (Object[] band : bands) {
			for (int code : new int[] { (Integer) band[0], (Integer) band[1] }) {
				for (int period = 0; period < 3; period++) {
					boolean runs = ((String) band[2]).charAt(period) == 'y';
					assertEquals("code " + code + " in period " + period, runs, periods.isPeriodInSegmentPeriod(period, code));
					assertEquals("code " + code + " on " + days[period], runs, periods.isDateInSegmentPeriod(days[period], code));
				}
			}
		}
		for (int period = 0; period < 3; period++) {
			List<Pair<Integer, Integer>> ranges = new ArrayList<Pair<Integer, Integer>>();
			for (Object[] band : bands) {
				if (((String) band[2]).charAt(period) == 'y') {
					ranges.add(new Pair<Integer, Integer>((Integer) band[0], (Integer) band[1]));
				}
			}
			assertEquals("period " + period, ranges, periods.validSegmentPeriods(days[period]));
		}
	}

	/**
	 * The black-list.csv file keys a trip by start, stop and route (one direction only); a
	 * one-character route is padded with "0"; a line with fewer than three fields is skipped.
	 */
	@Test
	public void blackListKeysTheStopsAndRouteOfEachLine() throws Exception {
		App.startSplash();
		File file = new File(App.context().getApplicationInfo().dataDir, "black-list.csv");
		Files.write(file.toPath(), "AMI01;ABB01;7;Ligne 7\nPIC01;ABB01\nAMI03;PIC01;10\n".getBytes(StandardCharsets.UTF_8));
		ReflectionHelpers.setStaticField(BlackListManager.class, "instance", null);
		BlackListManager blackList = BlackListManager.getInstance();
		assertTrue(blackList.isBlackListed("07", "AMI01", "ABB01"));
		assertFalse(blackList.isBlackListed("07", "ABB01", "AMI01"));
		assertFalse(blackList.isBlackListed("10", "AMI01", "ABB01"));
		assertTrue(blackList.isBlackListed("10", "AMI03", "PIC01"));
		assertFalse(blackList.isBlackListed("10", "PIC01", "AMI03"));
		assertFalse(blackList.isBlackListed("10", "PIC01", "ABB01"));
	}
}
