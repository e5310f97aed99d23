package fr.misavia.trans80.model.pathfinding;

import android.content.Context;
import android.os.AsyncTask;

import fr.misavia.trans80.model.BlackListManager;
import fr.misavia.trans80.model.City;
import fr.misavia.trans80.model.PeriodManager;
import fr.misavia.trans80.model.Segment;
import fr.misavia.trans80.model.SegmentsDataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Finds the earliest trip between two cities on a date from its time of day: direct, else with one
 * change, else with two. Every leg must run in the date's period and must not be black-listed.
 */
public class CityPathFinderTask extends AsyncTask<Void, Void, ArrayList<PathRouteSegment>> {

	public interface CityPathFinderTaskListener {
		public void cityPathFinderDidFindPath(List<PathRouteSegment> routes);
		public void cityPathFinderDidFail(boolean blacklistedPath);
	}

	private final City startCity;
	private final City endCity;
	private final Date date;
	private final Context context;
	private CityPathFinderTaskListener listener;
	private PeriodManager periodManager;
	private boolean blacklisted;

	public CityPathFinderTask(City startCity, City endCity, Date date, Context context) {
		this.startCity = startCity;
		this.endCity = endCity;
		this.date = date;
		this.context = context;
	}

	public void setListener(CityPathFinderTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected ArrayList<PathRouteSegment> doInBackground(Void... params) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		long startTime = ScheduleFinderTask.timeOfDay(calendar);
		String from = startCity.getName();
		String to = endCity.getName();
		periodManager = PeriodManager.getInstance(context);

		SegmentsDataSource dataSource = new SegmentsDataSource(context);
		dataSource.open();
		ArrayList<PathRouteSegment> path = null;
		for (Segment segment : dataSource.getDirectSegments(from, to, weekDay, startTime)) {
			path = pathWithSegments(Collections.singletonList(segment), calendar);
			if (path != null) {
				break;
			}
		}
		if (path == null) {
			path = firstPath(dataSource.getSegmentsWithCommonStop(from, to, weekDay, startTime), calendar);
		}
		if (path == null) {
			path = firstPath(dataSource.getSegmentsWithCommonSegment(from, to, weekDay, startTime), calendar);
		}
		dataSource.close();
		return path;
	}

	@Override
	protected void onPostExecute(ArrayList<PathRouteSegment> path) {
		if (path != null) {
			listener.cityPathFinderDidFindPath(path);
		} else {
			listener.cityPathFinderDidFail(blacklisted);
		}
	}

	/**
	 * The earliest leaving of the candidate trips whose legs are all usable, or null.
	 */
	private ArrayList<PathRouteSegment> firstPath(List<List<Segment>> candidates, Calendar day) {
		ArrayList<PathRouteSegment> best = null;
		for (List<Segment> candidate : candidates) {
			ArrayList<PathRouteSegment> path = pathWithSegments(candidate, day);
			if (path != null && (best == null || path.get(0).startDate.before(best.get(0).startDate))) {
				best = path;
			}
		}
		return best;
	}

	/**
	 * One PathRouteSegment a leg, dated on the given day; null when a leg does not run in the
	 * date's period or is black-listed (which is remembered for the failure report).
	 */
	private ArrayList<PathRouteSegment> pathWithSegments(List<Segment> segments, Calendar day) {
		ArrayList<PathRouteSegment> path = new ArrayList<PathRouteSegment>();
		for (Segment segment : segments) {
			if (!periodManager.isDateInSegmentPeriod(date, segment.getPeriodCode())) {
				return null;
			}
			if (BlackListManager.getInstance().isBlackListed(segment.getRouteId(), segment.getStartStopId(), segment.getEndStopId())) {
				blacklisted = true;
				return null;
			}
			PathRouteSegment leg = new PathRouteSegment();
			leg.routeId = segment.getRouteId();
			leg.fromStopId = segment.getStartStopId();
			leg.toStopId = segment.getEndStopId();
			leg.startDate = dateAt(day, segment.getTime());
			leg.endDate = dateAt(day, segment.getTime() + segment.getDuration());
			path.add(leg);
		}
		return path;
	}

	/**
	 * The given day at a time in ms since midnight.
	 */
	private static Date dateAt(Calendar day, long time) {
		Calendar calendar = (Calendar) day.clone();
		calendar.set(Calendar.HOUR_OF_DAY, (int) (time / 3600000));
		calendar.set(Calendar.MINUTE, (int) (time / 60000 % 60));
		calendar.set(Calendar.SECOND, (int) (time / 1000 % 60));
		calendar.set(Calendar.MILLISECOND, (int) (time % 1000));
		return calendar.getTime();
	}
}
