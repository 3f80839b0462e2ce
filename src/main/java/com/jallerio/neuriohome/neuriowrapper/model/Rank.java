/*
 * Serializable ranking of a location: one category with its list of percentiles, plus the single
 * percentile that applies to this location.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;

public class Rank implements Serializable {
    public static class Category implements java.io.Serializable {
        public String id;
        public int code;
        public String description;
        public Percentile[] percentiles;
        public String metric;


    }

    public static class Percentile implements java.io.Serializable {
        public double percentage;
        public double score;
    }

    public String locationId;
    public Category category;
    public Percentile percentile;
}
