package fr.misavia.trans80.model.pathfinding;

import java.io.Serializable;
import java.util.Date;

/**
 * One leg of a trip: the route, its boarding and alighting stops, and when it leaves and arrives.
 */
public class PathRouteSegment implements Serializable {
	private static final long serialVersionUID = 1L;

	public String routeId;
	public String fromStopId;
	public String toStopId;
	public Date startDate;
	public Date endDate;
}
