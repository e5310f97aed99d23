/*
 * Builds routes, directions and timed segments from timetable rows given in file order, one
 * parseLine call per row and one finalize call at the end. Consecutive rows with the same raw
 * first column form a run, and each pair of neighbouring rows becomes one segment per weekday of
 * the earlier row. When the raw identifier changes, and in finalize, the run is expanded into
 * multi-hop segments and cleared. Each row also widens the bounding boxes of its route and
 * direction in the inherited maps, so stops and route properties must be loaded first.
 */
package fr.misavia.trans80.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Parses a single line of routes file.
 */
public class RouteParser extends CsvLineParser {
    
    /** Raw line identifier of the previously parsed row. */
    private String lastVisitedLine;
    
    /**
     * Values of the previous row; the segment built from a row starts at this stop and time, and
     * takes its weekdays from this previous frequency.
     */
    private String lastVisitedStopId;
    private String lastFrequency;
    private String lastVisitedTime;
    private String lastVisitedCity;
    /**
     * One entry per hop of the current run, each listing that hop's segments in weekday order; the
     * combination step indexes every entry by the same weekday position.
     */
    private List<List<Segment>> currentRoute = new ArrayList<List<Segment>>();
    
    @Override
    public void parseLine(String[] columns) throws LineParsingException {
        if (columns.length < 5) {
            throw new LineParsingException("Not enough columns");
        }
        
        String routeIdRaw = columns[0];
        // A five-character raw identifier such as "AB123" gives route "AB"; any other length is
        // used whole.
        String routeId = lineNumberWithString(routeIdRaw);
        String direction = columns[1];
        String frequency = columns[2];
        String stopId = columns[3];
        String time = columns[4];
        
        // Every row must name a stop already loaded into the stops map.
        Stop currentStop = stops.get(stopId);
        if (currentStop == null) {
            throw new LineParsingException("No stop found");
        }
        
        String currentCity = currentStop.getCityName();
        
        // Runs are matched on the raw first column, not the shortened route id; the first row
        // always takes the else branch because lastVisitedLine is still null.
        if (lastVisitedLine != null && lastVisitedLine.equals(columns[0])) {
            // Times become milliseconds since midnight: "08:15" gives 29,700,000 and "08:27" gives
            // 30,420,000, so the hop lasts 720,000 ms.
            long lastStopTimeMs = timeIntervalSinceMidnightWithString(lastVisitedTime);
            long currentStopTimeMs = timeIntervalSinceMidnightWithString(time);
            List<Integer> weekDays = dayOfWeeksWithString(lastFrequency);
            Iterator<Integer> it = weekDays.iterator();
            
            List<Segment> segmentsDay = new ArrayList<Segment>();
            while (it.hasNext()) {
                int weekDay = it.next();
                // Period code is the raw identifier from its fourth character on, so "AB123" gives
                // 23.
                int periodCode = Integer.parseInt(columns[0].substring(3));
                // One segment per weekday from the previous stop to this stop, starting at the
                // previous time and tagged with the raw identifier.
                segmentsDay.add(segmentsDataSource.createSegment(
                        lastVisitedStopId, stopId, routeId, direction,
                        lastVisitedCity, currentCity,
                        weekDay, lastStopTimeMs, currentStopTimeMs-lastStopTimeMs,
                        columns[0], periodCode));
            }
            // Added even when no weekday was recognised, leaving an empty list for that hop.
            currentRoute.add(segmentsDay);
        }
        else {
            // A new identifier ends the previous run: its combinations are written before
            // clearing, and this row becomes the first stop of the new run with no segment of its
            // own.
            populateCurrentRouteCombinations();
            currentRoute.clear();
        }
        
        // Done in both branches so that the next row can pair with this one.
        lastVisitedLine = columns[0];
        lastVisitedStopId = stopId;
        lastFrequency = frequency;
        lastVisitedTime = time;
        lastVisitedCity = currentCity;
        
        // A new route starts as a zero-size box at its first stop; later rows only widen the
        // cached object.
        Route currentLine = routes.get(routeId);
        if (currentLine == null) {
            // Properties are looked up by the shortened route id, so the properties file must be
            // parsed beforehand.
            RouteProperties props = routeProperties.get(routeId);
            currentLine = routesDataSource.createRoute(
                    currentStop.getLongitude(), currentStop.getLatitude(),
                    currentStop.getLongitude(), currentStop.getLatitude(),
                    routeId, props.name, props.colorCode);
            routes.put(routeId, currentLine);
        }
        else {
            currentLine.setMinLatitude(Math.min(currentLine.getMinLatitude(),
                    currentStop.getLatitude()));
            currentLine.setMaxLatitude(Math.max(currentLine.getMaxLatitude(),
                    currentStop.getLatitude()));
            currentLine.setMinLongitude(Math.min(currentLine.getMinLongitude(),
                    currentStop.getLongitude()));
            currentLine.setMaxLongitude(Math.max(currentLine.getMaxLongitude(),
                    currentStop.getLongitude()));
        }
        
        // One direction record per city, route, stop and direction name, so the same stop on
        // another route or direction gets its own record.
        String key = currentStop.getCityName()+";"+
                routeId+";"+stopId+";"+direction;
        Direction currentDirection = directions.get(key);
        if (currentDirection == null) {
            currentDirection = dirDataSource.createDirection(
                    currentStop.getLongitude(), currentStop.getLatitude(),
                    currentStop.getLongitude(), currentStop.getLatitude(),
                    currentStop.getCityName(), routeId, stopId, direction);
            directions.put(key, currentDirection);
        }
        else {
            currentDirection.setMinLatitude(Math.min(
                    currentDirection.getMinLatitude(),
                    currentStop.getLatitude()));
            currentDirection.setMaxLatitude(Math.max(
                    currentDirection.getMaxLatitude(),
                    currentStop.getLatitude()));
            currentDirection.setMinLongitude(Math.min(
                    currentDirection.getMinLongitude(),
                    currentStop.getLongitude()));
            currentDirection.setMaxLongitude(Math.max(
                    currentDirection.getMaxLongitude(),
                    currentStop.getLongitude()));
        }
        // Runs for every row, including the first of a run.
        currentStop.addColor(currentLine.getColorCode());
    }
    
    /**
     * Flushes the last run, since no identifier change follows it.
     */
    @Override
    public void finalize() {
        populateCurrentRouteCombinations();
        currentRoute.clear();
    }

    /**
     * Extracts route identifier from line identifier: a five-character line
     * identifier is reduced to its first two characters.
     * 
     * @param string
     *            the input line identifier.
     * @return the route identifier.
     * 
     */
    private String lineNumberWithString(String string) {
        return (string.length() == 5) ? string.substring(0, 2) : string;
    }
    
    /**
     * Splits on "-", lowercases with the French locale and maps two-letter or full day names to
     * Calendar constants; "lu-ma-VE" gives MONDAY, TUESDAY, FRIDAY, and an unknown token is logged
     * and skipped.
     */
    private List<Integer> dayOfWeeksWithString(String string) {
        List<Integer> daysOfWeeks = new ArrayList<Integer>();
        String[] rawWeekDays = string.split("-");
        for (int i = 0 ; i < rawWeekDays.length ; i++) {
            String current = rawWeekDays[i].toLowerCase(Locale.FRENCH);
            if (current.equals("lu") || current.equals("lundi")) {
                daysOfWeeks.add(Calendar.MONDAY);
            }
            else if (current.equals("ma") || current.equals("mardi")) {
                daysOfWeeks.add(Calendar.TUESDAY);
            }
            else if (current.equals("me") || current.equals("mercredi")) {
                daysOfWeeks.add(Calendar.WEDNESDAY);
            }
            else if (current.equals("je") || current.equals("jeudi")) {
                daysOfWeeks.add(Calendar.THURSDAY);
            }
            else if (current.equals("ve") || current.equals("vendredi")) {
                daysOfWeeks.add(Calendar.FRIDAY);
            }
            else if (current.equals("sa") || current.equals("samedi")) {
                daysOfWeeks.add(Calendar.SATURDAY);
            }
            else if (current.equals("di") || current.equals("dimanche")) {
                daysOfWeeks.add(Calendar.SUNDAY);
            }
            else {
                Log.w(RouteParser.class.getSimpleName(),
                        "didn't find weekday for "+current);
            }
        }
        return daysOfWeeks;
    }
    
    /**
     * Reads "HH:MM"; anything after the second field is ignored, and fewer than two fields throws.
     */
    private long timeIntervalSinceMidnightWithString(String string) {
        String[] hoursMinutes = string.split(":");
        long timeStamp = Long.parseLong(hoursMinutes[0])*60*60*1000;
        timeStamp += Long.parseLong(hoursMinutes[1])*60*1000;
        return timeStamp;
    }
    
    /**
     * For each weekday position and each starting hop, walks the later hops adding their
     * durations, and writes a combined segment, with the first hop's start time, wherever a hop
     * ends in a city other than the start hop's origin city. With hops of 5, 7 and 3 minutes
     * leaving that city, start 0 yields 12 and 15 minutes and start 1 yields 10; single hops were
     * already written in parseLine.
     */
    private void populateCurrentRouteCombinations() {
        if (currentRoute.size() > 0) {
            int dayNumber = currentRoute.get(0).size();
            for (int dayIndex = 0 ; dayIndex < dayNumber ; dayIndex++) {
                for (int startIndex = 0 ; startIndex < currentRoute.size() ; startIndex++) {
                    List<Segment> segmentsDay = currentRoute.get(startIndex);
                    Segment firstSegment = segmentsDay.get(dayIndex);
                    long duration = firstSegment.getDuration();
                    
                    for (int current = startIndex+1 ; current < currentRoute.size() ; current++) {
                        Segment nextSegment = currentRoute.get(current).get(dayIndex); 
                        if (firstSegment.getFromCityName().equals(nextSegment.getToCityName())) {
                            duration += nextSegment.getDuration();
                        }
                        else {
                            duration += nextSegment.getDuration();
                            segmentsDataSource.createSegment(
                                    firstSegment.getStartStopId(), nextSegment.getEndStopId(),
                                    firstSegment.getRouteId(), firstSegment.getDirectionName(),
                                    firstSegment.getFromCityName(), nextSegment.getToCityName(),
                                    firstSegment.getWeekDay(), firstSegment.getTime(), 
                                    duration, firstSegment.getSegmentId(),
                                    firstSegment.getPeriodCode()); 
                        }
                    }
                }
            }
        }
    }
}
