/*
 * Bean for one timetable ride between two stops. ScheduleFinderTask and CityPathFinderTask read
 * its stops, route, time, duration and period code to build schedules and trip legs.
 */
package fr.misavia.trans80.model;

/**
 * A ride on one trip from a stop to a later one: departure time and duration in ms since midnight, on one weekday.
 */
public class Segment {
	private long id;
	private String startStopId;
	private String endStopId;
	private String routeId;
	private String directionName;
	private String fromCityName;
	private String toCityName;
	/**
	 * The finders query segments by Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday.
	 */
	private int weekDay;
	/**
	 * Departure in ms since midnight; e.g. 07:30 is 27,000,000. ScheduleFinderTask keeps only
	 * segments whose time is at or after the search's time of day.
	 */
	private long time;
	/**
	 * Ride length in ms; arrival is time plus duration. For example, 27,000,000 + 1,200,000 gives
	 * 28,200,000, which is 07:50.
	 */
	private long duration;
	/**
	 * A string identifier, separate from the long row id set by setId.
	 */
	private String segmentId;
	/**
	 * Passed with the search date to PeriodManager.isDateInSegmentPeriod; a segment outside its
	 * period is left out of schedules and paths.
	 */
	private int periodCode;

	public void setId(long id) {
		this.id = id;
	}

	public String getStartStopId() {
		return startStopId;
	}

	public void setStartStopId(String startStopId) {
		this.startStopId = startStopId;
	}

	public String getEndStopId() {
		return endStopId;
	}

	public void setEndStopId(String endStopId) {
		this.endStopId = endStopId;
	}

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public String getDirectionName() {
		return directionName;
	}

	public void setDirectionName(String directionName) {
		this.directionName = directionName;
	}

	public String getFromCityName() {
		return fromCityName;
	}

	public void setFromCityName(String fromCityName) {
		this.fromCityName = fromCityName;
	}

	public String getToCityName() {
		return toCityName;
	}

	public void setToCityName(String toCityName) {
		this.toCityName = toCityName;
	}

	public int getWeekDay() {
		return weekDay;
	}

	public void setWeekDay(int weekDay) {
		this.weekDay = weekDay;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public int getPeriodCode() {
		return periodCode;
	}

	public void setPeriodCode(int periodCode) {
		this.periodCode = periodCode;
	}
}
