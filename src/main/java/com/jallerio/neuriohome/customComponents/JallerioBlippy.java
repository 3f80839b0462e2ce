/*
 * Drives a live power chart. It inflates the blippy layout into a parent frame, builds a GraphView
 * line graph with the series that Options enables, and takes batches of InstantMeasurement
 * samples. pushSamples keeps only samples newer than the previous batch and hands them
 * oldest-first to a LiveEdgeDetector, which pins edge tips. On the UI thread it appends the
 * samples and starts a Timer that slides the viewport toward the newest timestamp. reset clears
 * the timing state so the next batch restarts the window. The fields are shared between the
 * caller's thread, the UI thread and the timer thread.
 */
package com.jallerio.neuriohome.customComponents;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewDataTipInterface;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;
import com.jallerio.neuriohome.utils.LiveEdgeDetector;
import com.jallerio.neuriohome.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class JallerioBlippy {

    /**
     * Visible window width in seconds: the viewport spans secondsToShow * 1000 ms of timestamps,
     * and appends cap a series at secondsToShow * 4 points, so 240 in portrait and 480 in
     * landscape.
     */
    private final static int SECONDS_TO_SHOW_PORTRAIT = 60;
    private final static int SECONDS_TO_SHOW_LANDSCAPE = 120;

    private boolean showCost = true;
    private int secondsToShow = SECONDS_TO_SHOW_PORTRAIT;
    private Activity activity;
    private GraphViewSeries dataSeriesPowerUsage, dataSeriesGeneration, dataSeriesBaselineUsage, dataSeriesHorizontalLine;
    private LinearLayout mainContainer;
    private RelativeLayout layoutLegendContainer;
    private LinearLayout layoutNoData;
    private TextView textViewNoDataLink, textViewLegendConsumption, textViewLegendGeneration, textViewLegendAlwaysOn;
    private LineGraphView graphView;
    private LiveEdgeDetector powerEdgeDetector;
    private Options options = new Options();
    /**
     * Display density, used to turn dp into pixels for line widths and pixels back into dp in
     * setLandscapeMode.
     */
    private float scale;

    /**
     * Evaluates to 60 / 60 * 20 = 20. It is built from the portrait constant, so it stays 20 in
     * landscape, where each tick lasts longer instead.
     */
    private final int TOTAL_STEPS = SECONDS_TO_SHOW_PORTRAIT / 60 * 20;
    /**
     * Latest Y bounds reported by the graph's bound-change listener; maxYVal is passed to the edge
     * detector on each push.
     */
    private float maxYVal = 0, minYVal = Float.MAX_VALUE;

    /**
     * Level of the optional dashed line; while it is null, new samples do not redraw that line.
     */
    private Float hlineValue = null;
    /**
     * Always-on level; null hides its legend and stops baseline updates.
     */
    private Double lastBaselineThreshold = null;
    /**
     * End of the visible window in sample time, where 0 means no viewport has been set yet. It is
     * volatile because the timer thread advances it while the UI thread reads it.
     */
    private volatile long lastTime = 0;
    /**
     * Timestamp of the newest accepted sample; samples at or before it are dropped from later
     * batches.
     */
    private long lastTimeStamp = 0;
    private long lastTipX = -1;
    private boolean samplesVisibleOnGraph = false;
    /**
     * Set by reset and checked by a timer tick. It is cleared when a batch is accepted or when an
     * animation stops.
     */
    private boolean graphResetFlag;
    private Timer animationTimer;

    /**
     * Read in setupGraphView to decide which series get attached. Turning a flag on later does not
     * attach that series.
     */
    public static class Options {

        public boolean showConsumption = true;
        public boolean showGeneration = true;
        public boolean showAlwaysOn = true;
        public boolean showHorizontalLine = false;

    }

    public JallerioBlippy(final Activity activity, FrameLayout parent) {
        this(activity, parent, new Options());
    }

    /**
     * The layout is inflated without a root and then added to parent, so its root layout
     * attributes are not applied. The activity must be set before setupGraphView runs.
     */
    public JallerioBlippy(final Activity activity, FrameLayout parent, Options options) {
        this.options = options;
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        mainContainer = (LinearLayout) inflater.inflate(R.layout.blippy, null);

        parent.addView(mainContainer);

        FrameLayout graphContainer = (FrameLayout) mainContainer.findViewById(R.id.layoutGraphContainer);
        layoutLegendContainer = (RelativeLayout) mainContainer.findViewById(R.id.layoutLegendContainer);
        textViewLegendConsumption = (TextView) mainContainer.findViewById(R.id.textViewLegendConsumption);
        textViewLegendGeneration = (TextView) mainContainer.findViewById(R.id.textViewLegendGeneration);
        textViewLegendAlwaysOn = (TextView) mainContainer.findViewById(R.id.textViewLegendAlwaysOn);
        layoutNoData = (LinearLayout) mainContainer.findViewById(R.id.layoutNoData);
        textViewNoDataLink = (TextView) mainContainer.findViewById(R.id.textViewNoDataLink);

        setupGraphView(graphContainer);

    }

    private void setupGraphView(FrameLayout graphContainer) {
        scale = activity.getResources().getDisplayMetrics().density;

        graphView = new LineGraphView(activity, "");

        // On each edge, pins a data tip on the consumption series at the sample's time and power,
        // and records its time for getLastTipX. It then runs the detector's own handling.
        powerEdgeDetector = new LiveEdgeDetector(dataSeriesPowerUsage) {
            @Override
            public void onEdgeDetect(final InstantMeasurement data, final double edge_delta) {
                lastTipX = data.timestamp.getTime();
                dataSeriesPowerUsage.appendDataTip(new GraphViewDataTipInterface() {
                    @Override
                    public double getX() {
                        return data.timestamp.getTime();
                    }

                    @Override
                    public double getY() {
                        return data.consumptionPower;
                    }

                    @Override
                    public double getEdgeSize() {
                        return edge_delta;
                    }

                    // Reads the field on every call, so setShowCost also changes tips already
                    // added.
                    @Override
                    public boolean showCost() {
                        return showCost;
                    }
                });
                super.onEdgeDetect(data, edge_delta);
            }
        };

        // Line widths are given in dp and rounded to pixels, e.g. 2 dp at density 1.5 gives 3 px.
        dataSeriesHorizontalLine = new GraphViewSeries("StartPoint", new GraphViewSeries.GraphViewSeriesStyle(activity.getResources().getColor(R.color.jallerioDarkBlueGray), Math.round(scale * 1), GraphViewSeries.GraphViewSeriesStyle.LineStyle.DASHED), new GraphView.GraphViewData[]{}, true);
        dataSeriesBaselineUsage = new GraphViewSeries("Baseline", new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(0, 136, 155), Math.round(scale * 2), GraphViewSeries.GraphViewSeriesStyle.LineStyle.DASHED), new GraphView.GraphViewData[]{}, false);
        dataSeriesPowerUsage = new GraphViewSeries("Current", new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(0, 136, 155), Math.round(scale * 2)), new GraphView.GraphViewData[]{}, true);
        dataSeriesGeneration = new GraphViewSeries("Generation", new GraphViewSeries.GraphViewSeriesStyle(activity.getResources().getColor(R.color.jallerioYellow), Math.round(scale * 2)), new GraphView.GraphViewData[]{}, true);

        // Label width is an eighth of the screen width in pixels, e.g. 1080 / 8 = 135.
        graphView.getGraphViewStyle().setVerticalLabelsWidth(activity.getWindowManager().getDefaultDisplay().getWidth() / 8);
        graphView.getGraphViewStyle().setNumHorizontalLabels(1);
        graphView.getGraphViewStyle().setNumVerticalLabels(1);
        graphView.setShowHorizontalLabels(false);
        graphView.setShowVerticalLabels(false);
        // The Y axis starts at 0; the bounds the graph settles on come back through the listener
        // below.
        graphView.setManualYMinBound(0);
        graphView.setShowMax(true);
        graphView.setShowMin(true);
        graphView.setUnitText("w");
        graphView.setDrawDataPoints(true);
        graphView.getGraphViewStyle().setGridStyle(GraphViewStyle.GridStyle.BOX);
        graphView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        graphView.setOnGraphBoundChangeListener(new GraphView.GraphBoundChangeListener() {
            @Override
            public void onGraphBoundChanged(float min, float max) {
                maxYVal = max;
                minYVal = min;
            }
        });

        // Only series added here are drawn, although pushSamples may still fill ones that were not
        // added.
        if (options.showHorizontalLine) {
            graphView.addSeries(dataSeriesHorizontalLine);
        }
        if (options.showAlwaysOn) {
            graphView.addSeries(dataSeriesBaselineUsage);
        }
        if (options.showGeneration) {
            graphView.addSeries(dataSeriesGeneration);
        }
        if (options.showConsumption) {
            graphView.addSeries(dataSeriesPowerUsage);
        }
        // add GraphView to the Layout
        graphContainer.addView(graphView);
        // Shows the no-data panel until the first non-empty batch arrives.
        showNoData(true);
    }

    /**
     * Expects samplesArray ordered newest first. Null is ignored, and an empty array shows the
     * no-data panel and resets the graph. A batch with nothing newer than lastTimeStamp only hides
     * the panel.
     */
    public void pushSamples(final InstantMeasurement[] samplesArray) {
        if (samplesArray == null)
            return;

        if (samplesArray.length == 0) {
            showNoData(true);
            reset();
            return;
        }
        showNoData(false);

        final ArrayList<InstantMeasurement> finalNewSamples = new ArrayList<>();

        //Look for newest timestamp and then add older ones back to the new list
        int i = 0;
        //find newer measurements
        int newStartIndex = 0;

        // Counts the leading samples newer than lastTimeStamp and stops at the first one that is
        // not, which relies on newest-first order. Example: lastTimeStamp 1000 and timestamps
        // 1300, 1200, 1100, 900 give newStartIndex 3.
        while (i < samplesArray.length){
            if (samplesArray[i].timestamp.getTime() > this.lastTimeStamp){
                i++;
                newStartIndex = i;
            }else
                break;
        }
        //append
        for (int k = newStartIndex - 1; k > -1; k--) {
            finalNewSamples.add(samplesArray[k]);
        }

        if (finalNewSamples.size() == 0)
            return;

        // Edge detection runs on the calling thread before the UI work. lastTimeStamp then moves
        // to the newest accepted sample, 1300 in the example.
        powerEdgeDetector.run(finalNewSamples, this.maxYVal);
        this.lastTimeStamp = finalNewSamples.get(finalNewSamples.size() - 1).timestamp.getTime();
        this.graphResetFlag = false;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Legends follow the current options and threshold, so setSolar and setAlwaysOn
                // show up on the next batch.
                textViewLegendConsumption.setVisibility(options.showConsumption ? View.VISIBLE : View.GONE);
                textViewLegendGeneration.setVisibility(options.showGeneration && isSolar() ? View.VISIBLE : View.GONE);
                textViewLegendAlwaysOn.setVisibility(options.showAlwaysOn && lastBaselineThreshold != null ? View.VISIBLE : View.GONE);

                boolean appended = false;

                for (final InstantMeasurement simpleSample : finalNewSamples) {
                    // Once a viewport end exists, samples at or before it are skipped.
                    if (lastTime != 0 && simpleSample.timestamp.getTime() <= lastTime)
                        continue;

                    //Add next sample
                    appended = dataSeriesPowerUsage.appendData(new GraphViewDataInterface() {
                        @Override
                        public double getX() {
                            return simpleSample.timestamp.getTime();
                        }

                        @Override
                        public double getY() {
                            return simpleSample.consumptionPower;
                        }
                    }, false, secondsToShow * 4);

                    if (options.showGeneration) {
                        dataSeriesGeneration.appendData(new GraphViewDataInterface() {
                            @Override
                            public double getX() {
                                return simpleSample.timestamp.getTime();
                            }

                            @Override
                            public double getY() {
                                return simpleSample.generationPower;
                            }
                        }, false, secondsToShow * 4);
                    }

                    // Copies the threshold so the points built now keep this value even if
                    // setAlwaysOn changes it later.
                    final Double threshold = lastBaselineThreshold;

                    // Replaces the baseline with a two-point segment covering the window that ends
                    // at this sample. In portrait, a sample at 70000 ms gives points at 10000 and
                    // 70000.
                    if (appended && options.showAlwaysOn && threshold != null) {
                        GraphViewDataInterface start = new GraphViewDataInterface() {
                            @Override
                            public double getX() {
                                return simpleSample.timestamp.getTime() - secondsToShow * 1000;
                            }

                            @Override
                            public double getY() {
                                return threshold;
                            }
                        };
                        GraphViewDataInterface end = new GraphViewDataInterface() {
                            @Override
                            public double getX() {
                                return simpleSample.timestamp.getTime();
                            }

                            @Override
                            public double getY() {
                                return threshold;
                            }
                        };
                        dataSeriesBaselineUsage.resetData(new GraphViewDataInterface[]{start, end});
                    }

                    // Uses the same two-point window for the dashed line, but getY reads
                    // hlineValue at draw time, so a later setHorizontalLineValue moves the line
                    // already drawn.
                    if (appended && hlineValue != null) {
                        GraphViewDataInterface drawStart = new GraphViewDataInterface() {
                            @Override
                            public double getX() {
                                return simpleSample.timestamp.getTime() - secondsToShow * 1000;
                            }

                            @Override
                            public double getY() {
                                return hlineValue;
                            }
                        };
                        GraphViewDataInterface drawEnd = new GraphViewDataInterface() {
                            @Override
                            public double getX() {
                                return simpleSample.timestamp.getTime();
                            }

                            @Override
                            public double getY() {
                                return hlineValue;
                            }
                        };

                        dataSeriesHorizontalLine.resetData(new GraphViewDataInterface[]{drawStart, drawEnd});
                    }
                }

                // On the first batch after construction or reset, the window jumps straight to the
                // newest sample instead of animating from time 0.
                if (lastTime == 0) {
                    graphView.setViewPort(finalNewSamples.get(finalNewSamples.size() - 1).timestamp.getTime() - secondsToShow * 1000, secondsToShow * 1000);
                    lastTime = finalNewSamples.get(finalNewSamples.size() - 1).timestamp.getTime();
                }

                // If the last append added nothing, no animation starts.
                if (!appended)
                    return;

                // Slides the viewport end from lastTime to the newest sample in TOTAL_STEPS ticks.
                // The tick period is 1000 / 20 = 50 ms in portrait and 2000 / 20 = 100 ms in
                // landscape. Each appended batch starts its own Timer thread and cancels the one
                // before, so only one advances lastTime.
                final Timer timer = new Timer();
                if (animationTimer != null)
                    animationTimer.cancel();
                animationTimer = timer;
                final long finalDestination = finalNewSamples.get(finalNewSamples.size() - 1).timestamp.getTime();


                TimerTask timerTask = new TimerTask() {
                    private long curEnd;
                    private long destination = finalDestination;
                    // The step per tick uses integer division. Example: lastTime 10000 and
                    // destination 11010 give 1010 / 20 = 50 ms, so after 20 ticks the window ends
                    // at 11000 and the remainder is dropped. On a first batch lastTime already
                    // equals the destination, so the step is 0.
                    private long stepSize = (finalDestination - lastTime) / TOTAL_STEPS;
                    private int counter = 0;

                    public void run() {

                        // Stops after TOTAL_STEPS moves, when a step would pass the destination,
                        // or when reset has set graphResetFlag. Clearing the flag here lets the
                        // next animation run.
                        if (counter++ == TOTAL_STEPS || lastTime + stepSize > destination || graphResetFlag) {
                            timer.cancel();
                            graphResetFlag = false;
                            return;
                        }
                        // curEnd is a field, so the posted runnable reads whatever value it holds
                        // when it runs on the UI thread.
                        curEnd = lastTime + stepSize;

                        lastTime = curEnd;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                graphView.setViewPort(curEnd - secondsToShow * 1000, secondsToShow * 1000);
                            }
                        });
                    }
                };

                // Data counts as shown only once an animation has been scheduled; reset clears
                // this.
                samplesVisibleOnGraph = true;
                timer.schedule(timerTask, 0, (secondsToShow / 60) * 1000 / TOTAL_STEPS);
            }
        });
    }


    public LineGraphView getGraph() {
        return graphView;
    }

    /**
     * Rebuilds the linked message on every call, then applies the text and the panel visibility on
     * the UI thread.
     */
    private void showNoData(final boolean show) {
        String text = activity.getResources().getString(R.string.dialog_nodata_message);
        final SpannableString spanString = new SpannableString(text);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.nodata_link_url))));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.linkColor = activity.getResources().getColor(R.color.jallerioYellow);
                super.updateDrawState(ds);
            }
        };

        // The message must contain this exact phrase: otherwise indexOf returns -1 and setSpan
        // throws IndexOutOfBoundsException.
        int startIndex = text.indexOf("Generac support");
        int endIndex = startIndex + "Generac support".length();
        // The clickable span opens the configured URL, and the foreground span colors the same
        // range.
        spanString.setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.generacOrange)), startIndex, endIndex, 0);

        // A tap anywhere on the text view opens the same URL as the span.
        textViewNoDataLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.nodata_link_url))));
            }
        });

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewNoDataLink.setText(spanString);
                layoutNoData.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * State fields are cleared at once on the calling thread, while the series are emptied later
     * on the UI thread. A running animation's timer is cancelled.
     */
    public void reset() {
        if (animationTimer != null)
            animationTimer.cancel();
        lastTime = 0;
        lastTimeStamp = 0;
        lastBaselineThreshold = null;
        // Any timer tick that still checks this flag cancels its timer. The next accepted batch
        // clears it.
        graphResetFlag = true;
        samplesVisibleOnGraph = false;
        powerEdgeDetector.resetData();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewLegendConsumption.setVisibility(View.GONE);

                dataSeriesBaselineUsage.resetData(new GraphViewDataInterface[]{});
                dataSeriesGeneration.resetData(new GraphViewDataInterface[]{});
                // Clears the consumption points and their edge tips together; the horizontal-line
                // series is left as it is.
                dataSeriesPowerUsage.resetData(new GraphViewDataInterface[]{}, new GraphViewDataTipInterface[]{});

                graphView.setVisibleDataTipX(-1);
            }
        });
    }

    /**
     * Takes effect from the next appended sample. The line is drawn only if showHorizontalLine was
     * set at construction.
     */
    public void setHorizontalLineValue(Float floatValue) {
        hlineValue = floatValue;
    }

    public long getLastTipX() {
        return lastTipX;
    }

    public boolean isShowingData() {
        return samplesVisibleOnGraph;
    }

    /**
     * Null hides the always-on legend and stops baseline redraws; the change applies on the next
     * pushSamples.
     */
    public void setAlwaysOn(Double baselineThreshold) {
        lastBaselineThreshold = baselineThreshold;
    }

    public void setPortraitMode() {
        this.secondsToShow = SECONDS_TO_SHOW_PORTRAIT;
        getGraph().disableLandscapeMode();
    }

    /**
     * Graph height in dp is the screen height minus 42, the medium spacing and the action bar,
     * each converted from px by scale. For example, a 640 dp screen with 16 dp spacing and a 56 dp
     * bar gives 526. The longer window applies to the next batch.
     */
    public void setLandscapeMode() {
        int deviceHeightDp = (int) (Utils.getDeviceScreenHeightDp(activity));

        int horizontalPadding = (int) (activity.getResources().getDimension(R.dimen.space_medium) / scale);
        int actionBarHeight = (int) (activity.getResources().getDimension(R.dimen.jallerio_actionBar_height) / scale);

        this.secondsToShow = SECONDS_TO_SHOW_LANDSCAPE;
        graphView.enableLandscapeMode(deviceHeightDp - 42 - horizontalPadding - actionBarHeight);
    }

    /**
     * Changes only the legend and whether generation points are appended; whether the generation
     * series is attached was fixed at setup.
     */
    public void setSolar(boolean showGeneration) {
        this.options.showGeneration = showGeneration;
    }

    public void setShowCost(boolean showCost) {
        this.showCost = showCost;
    }

    public boolean isSolar() {
        return options.showGeneration;
    }
}
