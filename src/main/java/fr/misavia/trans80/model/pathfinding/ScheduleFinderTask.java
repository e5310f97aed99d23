package fr.misavia.trans80.model.pathfinding;

import android.content.Context;
import android.os.AsyncTask;

import fr.misavia.trans80.model.BlackListManager;
import fr.misavia.trans80.model.PeriodManager;
import fr.misavia.trans80.model.Segment;
import fr.misavia.trans80.model.SegmentsDataSource;
import fr.misavia.trans80.model.Stop;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Finds the departures of one route between two stops on a date, from the date's time of day. A
 * black-listed pair of stops gets no schedule.
 */
public class ScheduleFinderTask extends AsyncTask<Void, Void, List<Long[]>> {

	public interface ScheduleFinderTaskListener {
		/**
		 * Each schedule is {departure, arrival} in ms since midnight.
		 */
		public void scheduleFinderDidFindSchedule(List<Long[]> schedules);
		public void scheduleFinderDidFail(boolean blacklistedPath);
	}

	private final Stop startStop;
	private final Stop endStop;
	private final String routeId;
	private final Date date;
	private final Context context;
	private ScheduleFinderTaskListener listener;
	private boolean blacklisted;

	public ScheduleFinderTask(Stop startStop, Stop endStop, String routeId, Date date, Context context) {
		this.startStop = startStop;
		this.endStop = endStop;
		this.routeId = routeId;
		this.date = date;
		this.context = context;
	}

	public void setListener(ScheduleFinderTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected List<Long[]> doInBackground(Void... params) {
		List<Long[]> schedules = new ArrayList<Long[]>();
		blacklisted = BlackListManager.getInstance().isBlackListed(routeId, startStop.getIdentifier(), endStop.getIdentifier());
		if (blacklisted) {
			return schedules;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		long startTime = timeOfDay(calendar);
		PeriodManager periodManager = PeriodManager.getInstance(context);
		SegmentsDataSource dataSource = new SegmentsDataSource(context);
		dataSource.open();
		// Segments come ordered by departure time; the weekday numbers the day tables.
		for (Segment segment : dataSource.getSegments(startStop.getIdentifier(), endStop.getIdentifier(), routeId, calendar.get(Calendar.DAY_OF_WEEK))) {
			if (segment.getTime() >= startTime && periodManager.isDateInSegmentPeriod(date, segment.getPeriodCode())) {
				schedules.add(new Long[] { segment.getTime(), segment.getTime() + segment.getDuration() });
			}
		}
		dataSource.close();
		return schedules;
	}

	@Override
	protected void onPostExecute(List<Long[]> schedules) {
		if (schedules.size() > 0) {
			listener.scheduleFinderDidFindSchedule(schedules);
		} else {
			listener.scheduleFinderDidFail(blacklisted);
		}
	}

	/**
	 * Milliseconds since midnight of the calendar's time, e.g. 08:15 gives 29,700,000.
	 */
	static long timeOfDay(Calendar calendar) {
		return ((calendar.get(Calendar.HOUR_OF_DAY) * 60L + calendar.get(Calendar.MINUTE)) * 60
				+ calendar.get(Calendar.SECOND)) * 1000 + calendar.get(Calendar.MILLISECOND);
	}
}
