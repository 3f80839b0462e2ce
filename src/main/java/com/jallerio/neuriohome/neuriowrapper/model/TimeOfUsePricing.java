/*
 * Serializable time-of-use pricing: a list of periods, each with a start, an end, a price and a
 * type, and a weekends setting that defaults to "excluded".
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;

public class TimeOfUsePricing implements java.io.Serializable {
    public static class PricingPeriod implements java.io.Serializable {
        public int start;
        public int end;
        public double price;
        public String type;

        /**
         * Sets every field at once; Serializable does not call this constructor when an object is
         * read back.
         */
        public PricingPeriod(int start, int end, double price, String type) {
            this.start = start;
            this.end = end;
            this.price = price;
            this.type = type;
        }
    }

    public PricingPeriod[] pricingPeriods;
    public String weekends = "excluded";
}
