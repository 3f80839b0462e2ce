/*
 * Finds step changes ("edges") in a stream of power readings. Each reading passed to run goes into
 * a buffer. The buffer is cut at the first point that ends a run: a time gap, a local peak or
 * trough, or a marginal change. If the point before the cut differs from the reference power
 * lastPower by more than the threshold, onEdgeDetect receives it with the signed difference. That
 * point, or the point after a gap, then becomes the new reference, and the buffer keeps only the
 * points from the cut onward.
 */
package com.jallerio.neuriohome.utils;

import com.jjoe64.graphview.GraphViewSeries;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;

import java.util.ArrayList;

public class LiveEdgeDetector {
    /**
     * Compared with the difference of Date.getTime values, so this is 10 000 ms, or 10 seconds.
     */
    private static final int GAP_THRESH = 10000; // the max "gap" between two consecutive measurements
    private static final int MIN_EDGE_THRESH = 20; // the minimum edge detection threshold
    private static final double DYNAMIC_EDGE_THRESH_MULT = 0.15; // the scaling factor T depending on background
    private static final double MARGINAL_CHANGE_PERCENTAGE = 0.1; // if abs(P0-P1)/abs(P1-P2) < MCP, the change is marginal

    private GraphViewSeries dataSeries;
    private ArrayList<InstantMeasurement> buffer = new ArrayList<>();
    /**
     * Reference power that edges are measured against; -1 means no reading has been seen yet, so
     * the first reading becomes the reference.
     */
    private double lastPower = -1.0;


    /**
     * Empty here, so an edge has an effect only if a subclass overrides this method.
     */
    public void onEdgeDetect(InstantMeasurement im, double difference) {

    }

    public LiveEdgeDetector(GraphViewSeries series) {
        this.dataSeries = series;
    }

    public void run(ArrayList<InstantMeasurement> list, double powerBaseline) {
        if (list == null) return;


        for (int i = 0; i <list.size(); i++){
            // The threshold scales with the baseline but never drops below the fixed minimum: a
            // baseline of 500 gives 75, and a baseline of 100 gives 15, raised to 20.
            double threshold = Math.max(MIN_EDGE_THRESH, powerBaseline * DYNAMIC_EDGE_THRESH_MULT);
            newDataPoint(list.get(i), threshold);
        }
    }

    private void newDataPoint(InstantMeasurement measurement, double threshold) {
        if (lastPower == -1) lastPower = measurement.consumptionPower;
        buffer.add(measurement);
        // A single point has no neighbour to compare with, so nothing can be cut yet.
        if (buffer.size() == 1) return;

        int i = 1;

        while (i < buffer.size() && buffer.size() > 1) {

            for (i = 1; i < buffer.size(); i++) {
                // look for gap
                boolean gapFound = (buffer.get(i).timestamp.getTime() - buffer.get(i - 1).timestamp.getTime() >= GAP_THRESH);

                // find local extremes
                boolean localExtremeFoundFlag = false;
                if (buffer.size() > 2) {
                    if (i >= 2) {
                        // A change of slope sign between the last two steps marks point i-1 as a
                        // peak or trough; a flat step has signum 0 and also counts as a change.
                        double signum0 = Math.signum(buffer.get(i).consumptionPower - buffer.get(i-1).consumptionPower);
                        double signum1 = Math.signum(buffer.get(i-1).consumptionPower - buffer.get(i-2).consumptionPower);
                        if (signum0 != signum1) {
                            localExtremeFoundFlag = true;
                        }
                    }
                }

                // find marginal changes
                boolean marginChangeFoundFlag = false;
                if (buffer.size() > 2) {
                    if (i >= 2) {
                        // When the earlier step is zero the ratio is infinite or NaN, and neither
                        // is below the limit, so no marginal change is flagged.
                        double marginValue = (Math.abs(buffer.get(i).consumptionPower - buffer.get(i-1).consumptionPower) / Math.abs(buffer.get(i-1).consumptionPower - buffer.get(i-2).consumptionPower));
                        if (marginValue < MARGINAL_CHANGE_PERCENTAGE) {
                            marginChangeFoundFlag = true;
                        }
                    }
                }


                // Example with reference 200, threshold 75 and powers 200, 300, 305: at i=2 the
                // ratio is 5/100 = 0.05, which is marginal, so point 1 is checked. 300-200 = 100 >
                // 75 gives an edge of +100, the reference becomes 300, and points 0 and 1 are
                // dropped.
                if (gapFound || localExtremeFoundFlag || marginChangeFoundFlag) {

                    double difference = buffer.get(i - 1).consumptionPower - lastPower;
                    if (Math.abs(difference) > threshold) {
                        double realDiff = buffer.get(i-1).consumptionPower - lastPower;
                        onEdgeDetect(buffer.get(i - 1), realDiff);
                    }
                    if (gapFound) {
                        // After a gap the older point is stale, so the first reading after the gap
                        // becomes the new reference.
                        lastPower = buffer.get(i).consumptionPower;
                    } else {
                        lastPower = buffer.get(i-1).consumptionPower;
                    }

                    // drop the points before the current one
                    for (int j = 0; j < i; j++) {
                        buffer.remove(0);
                    }
                }
            }
        }

    }

    /**
     * lastPower is kept, so the next edge is still measured against the old reference.
     */
    public void resetData() {
        buffer = new ArrayList<InstantMeasurement>();
    }
}
