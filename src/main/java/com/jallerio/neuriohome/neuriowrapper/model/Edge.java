/*
 * Serializable edge record: sensor, group ids, start, end and peak dates, power delta, direction,
 * significance and channel type.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.util.Date;

public class Edge implements Serializable {

    public String sensorId;
    public String[] groupIds = new String[0];
    public Date start = null;
    public Date end = null;
    public Date peak = null;
    public float powerDelta;
    public int direction;
    public boolean significant;
    public String channelType;
    public String id;

    public Edge() {
    }

    /**
     * Copies the dates and groupIds array into new objects, so the copy can be changed apart from
     * its source; a null source keeps the defaults, an empty groupIds array and null dates.
     */
    public Edge(Edge edge) {
        if (edge == null) return;
        sensorId = edge.sensorId;
        groupIds = edge.groupIds != null ? edge.groupIds.clone() : null;
        start = edge.start != null ? (new Date( edge.start.getTime())) : null;
        end = edge.end != null ? (new Date( edge.end.getTime())) : null;
        peak = edge.peak != null ? (new Date(edge.peak.getTime())) : null;
        powerDelta = edge.powerDelta;
        direction = edge.direction;
        significant = edge.significant;
        channelType = edge.channelType;
        id = edge.id;
    }
}
