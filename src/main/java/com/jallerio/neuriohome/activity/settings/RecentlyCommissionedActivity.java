/*
 * Lists the sensors in CurrentData.recentlyCommissioned and plots live samples of the chosen one
 * in a JallerioBlippy graph, with its latest consumption and generation power shown in the top
 * bar. onResume registers sensorsRefreshListener and calls populateList, which rebuilds the
 * parallel arrays sensorIds, sensorDisplays and isSolar from each refresh and keeps the previously
 * checked sensor selected when it is still listed. Row taps and populateList both go through
 * setSensor, the only place that points LiveSamples at a sensor. sampleRefreshListener then feeds
 * each batch of samples to the graph and the top-bar readouts, while setProgressShowing drives the
 * pull-to-refresh spinner as a busy indicator.
 */
package com.jallerio.neuriohome.activity.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.customComponents.JallerioBlippy;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.collection.LiveSamples;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.CommissionedSensor;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;
import com.jallerio.neuriohome.neuriowrapper.model.UserInfo;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.utils.Utils;

import java.text.NumberFormat;
import java.util.Locale;

public class RecentlyCommissionedActivity extends JallerioActivity
{
    private static final String TAG = RecentlyCommissionedActivity.class.getCanonicalName();

    /**
     * sensorIds, sensorDisplays and isSolar are parallel arrays indexed by list position and are
     * always replaced together in populateList.
     */
    private String[] sensorIds = new String[]{};
    private String[] sensorDisplays = new String[]{};
    private boolean[] isSolar = new boolean[]{};
    /**
     * Id of the sensor whose samples are being fetched; setSensor compares against it so that the
     * same sensor is not fetched twice.
     */
    private String selectedSensor = "";
    private SwipeRefreshLayout pullToRefreshLayout;
    private ListView listViewSensors;
    private Context context = this;
    private TextView textViewMessage;
    private LiveSamples samples;
    JallerioBlippy blippy;

    private LinearLayout layoutActionBarConsumption;
    private TextView textViewActionBarConsumption;
    private ImageView imageViewActionBarConsumption;
    private LinearLayout layoutActionBarGeneration;
    private TextView textViewActionBarGeneration;
    private ImageView imageViewActionBarGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recently_commissioned);
        setTopBarTitle(getResources().getString(R.string.recentlyCommissioned_title), JallerioActivity.FontSize.FONT_REGULAR);

        // The graph is placed inside layoutGraphContainer, and cost display is turned off because
        // this screen shows power only.
        blippy = new JallerioBlippy(this, (FrameLayout) findViewById(R.id.layoutGraphContainer));
        blippy.setShowCost(false);

        pullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            }
        });

        View topBar = getTopBar();
        layoutActionBarConsumption = (LinearLayout) topBar.findViewById(R.id.layoutActionBarConsumption);
        textViewActionBarConsumption = (TextView) topBar.findViewById(R.id.textViewActionbarConsumption);
        imageViewActionBarConsumption = (ImageView) topBar.findViewById(R.id.imageViewActionbarConsumption);
        layoutActionBarGeneration = (LinearLayout) topBar.findViewById(R.id.layoutActionBarGeneration);
        textViewActionBarGeneration = (TextView) topBar.findViewById(R.id.textViewActionBarGeneration);
        imageViewActionBarGeneration = (ImageView) topBar.findViewById(R.id.imageViewActionbarGeneration);

        listViewSensors = (ListView) findViewById(R.id.listViewCommissionedSensors);
        textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        textViewMessage.setTypeface(Typefaces.get(context, "Calibre-Semibold"));
        // Placeholder adapter over an empty array; populateList swaps in the real adapter, and the
        // click listener set below stays attached across that swap.
        listViewSensors.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, sensorDisplays));
        listViewSensors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Starts at -1 so the first tap on any row always passes the check below.
            private int lastPosition = -1;
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A repeated tap on the same row is ignored here unless a refresh put another
                // sensor there or selected another one; setSensor also returns early when the id
                // is unchanged.
                if(position != lastPosition || !sensorIds[position].equals(selectedSensor)) {
                    setProgressShowing(true);
                    setSensor(sensorIds[position], isSolar[position]);
                    lastPosition = position;
                    view.setSelected(true);
                }
            }
        });

        samples = new LiveSamples();
        samples.addRefreshListener(sampleRefreshListener);
    }

    /**
     * Returns true as soon as any channel has channelType "generation". A null sensor, null
     * channels or an empty channel array all give false. For example, channels of types
     * consumption and generation give true.
     */
    private boolean isSolar(CommissionedSensor sensor)
    {
        boolean result = false;
        if(sensor != null && sensor.channels != null && sensor.channels.length != 0)
        {
            for(UserInfo.Channel channel : sensor.channels)
            {
                if(channel.channelType.equals("generation"))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private void populateList()
    {
        // Posted to the UI thread because populateList is also called from sensorsRefreshListener.
        // When the data is not valid it changes nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(CurrentData.recentlyCommissioned.isDataValid())
                {
                    final CommissionedSensor[] sensors = CurrentData.recentlyCommissioned.getResource();
                    if(sensors.length > 0)
                    {
                        // The checked sensor is captured by id before the arrays are replaced. A
                        // checked position outside the old array gives "", which leaves index 0
                        // selected. Example: old list [A, B] with B checked at 1, new list [C, A,
                        // B], so B is found and selectedItemIndex becomes 2.
                        int selectedPosition = listViewSensors.getCheckedItemPosition();
                        String previouslySelectedSensor = selectedPosition > -1 && selectedPosition < sensorIds.length? sensorIds[selectedPosition] : "";
                        sensorIds = new String[sensors.length];
                        sensorDisplays = new String[sensors.length];
                        isSolar = new boolean[sensors.length];
                        int selectedItemIndex = 0;
                        for(int index = 0; index < sensors.length; ++index)
                        {
                            sensorIds[index] = sensors[index].sensorId;
                            // Only the adapter's default text uses this combined string; getView
                            // below writes email and sensor id into separate text views.
                            sensorDisplays[index] = sensors[index].email + "\n" + sensors[index].sensorId;
                            isSolar[index] = isSolar(sensors[index]);
                            if(sensorIds[index].equals(previouslySelectedSensor))
                            {
                                selectedItemIndex = index;
                            }
                        }
                        textViewMessage.setText(getResources().getString(R.string.recentlyCommissioned_description));
                        // The adapter closes over this refresh's sensors array, so a row's
                        // position and its config button always refer to the same snapshot.
                        listViewSensors.setAdapter(new ArrayAdapter<String>(context, R.layout.commissioned_sensor_list_item, android.R.id.text1, sensorDisplays) {
                            @Override
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView textViewEmail = (TextView) view.findViewById(android.R.id.text1);
                                TextView textViewSerial = (TextView) view.findViewById(android.R.id.text2);
                                textViewEmail.setText(sensors[position].email);
                                textViewSerial.setText(sensors[position].sensorId);
                                ImageView imageButtonSensorConfig = (ImageView) view.findViewById(R.id.imageButtonSensorConfig);
                                imageButtonSensorConfig.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens sensor_config_url formatted with the sensor's IP
                                        // address. The button is hidden when there is no address,
                                        // and this check repeats that rule.
                                        if(sensors[position].ipAddress != null && !sensors[position].ipAddress.isEmpty())
                                        {
                                            Utils.goToUrl(context,String.format(RecentlyCommissionedActivity.this.getResources().getString(R.string.sensor_config_url), sensors[position].ipAddress));
                                        }
                                    }
                                });
                                imageButtonSensorConfig.setVisibility(sensors[position].ipAddress != null && !sensors[position].ipAddress.isEmpty()?View.VISIBLE:View.GONE);
                                return view;
                            }
                        });
                        listViewSensors.setItemChecked(selectedItemIndex, true);
                        listViewSensors.setSelection(selectedItemIndex);
                        // On a refresh that keeps the same sensor selected, setSensor returns
                        // early, so the graph is not reset and the fetch is not restarted.
                        setSensor(sensorIds[selectedItemIndex], isSolar[selectedItemIndex]);
                    }
                    else
                    {
                        // With no sensors the title and message report that nothing was found, and
                        // the spinner that onResume started is stopped.
                        setTopBarTitle(getResources().getString(R.string.recentlyCommissioned_noneSelected), JallerioActivity.FontSize.FONT_REGULAR);
                        textViewMessage.setText(getResources().getString(R.string.recentlyCommissioned_notFound));
                        setProgressShowing(false);
                    }
                }
            }
        });
    }

    private void setSensor(String sensorId, boolean solar)
    {
        // Returning here keeps the current fetch and graph data.
        if(sensorId.equals(selectedSensor))
        {   //same as before no need to fetch again
            return;
        }

        selectedSensor = sensorId;
        // The title switches to the sensor id in the small font.
        setTopBarTitle(selectedSensor, JallerioActivity.FontSize.FONT_SMALL);
        setProgressShowing(true);
        // The graph's solar mode is set and the graph is cleared after the new fetch starts, so
        // the next sample batch is drawn from empty.
        samples.fetchForSensor(sensorId);
        blippy.setSolar(solar);
        blippy.reset();
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    private void setProgressShowing(final boolean shouldShow)
    {
        // The refresh state is posted only when it differs from the requested one. The check can
        // run off the UI thread, while setRefreshing itself runs on it.
        if(pullToRefreshLayout != null && pullToRefreshLayout.isRefreshing() != shouldShow)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pullToRefreshLayout.setRefreshing(shouldShow);
                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The spinner stays on until the first sample batch reaches the graph.
        setProgressShowing(true);
        // The listener is added before populateList so that later refreshes also rebuild the list;
        // populateList handles data already cached. dataRefreshRunnable is resumed here and paused
        // in onPause as a pair.
        CurrentData.recentlyCommissioned.addRefreshListener(sensorsRefreshListener);
        CurrentData.dataRefreshRunnable.resume();
        populateList();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Removing the listener stops list rebuilds while the activity is paused.
        CurrentData.recentlyCommissioned.removeRefreshListener(sensorsRefreshListener);
        CurrentData.dataRefreshRunnable.pause();
    }

    private TimedResource.OnDataRefreshListener sampleRefreshListener = new TimedResource.OnDataRefreshListener() {
        @Override
        public void onDataRefreshed() {
            // The spinner stays on while the graph is not yet showing data.
            setProgressShowing(!blippy.isShowingData());
            blippy.pushSamples(samples.getResource());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InstantMeasurement[] currentSamples = samples.getResource();
                    if (currentSamples != null && currentSamples.length != 0) {
                        // The first sample's values are shown. Example: 1234.6 W rounds to 1235
                        // and is formatted with US grouping as "1,235" followed by the short watts
                        // unit.
                        double currentConsumption = currentSamples[0].consumptionPower;
                        double currentGeneration = currentSamples[0].generationPower;
                        textViewActionBarConsumption.setText(NumberFormat.getNumberInstance(Locale.US).format(Math.round(currentConsumption)) + " " + getResources().getString(R.string.units_watts_short));
                        textViewActionBarGeneration.setText(NumberFormat.getNumberInstance(Locale.US).format(Math.round(currentGeneration)) + " " + getResources().getString(R.string.units_watts_short));
                    } else {
                        textViewActionBarConsumption.setText("- w");
                        textViewActionBarGeneration.setText("- w");
                    }

                    // The generation row appears only when samples exist and the graph is in solar
                    // mode. The consumption row appears whenever samples are non-null, showing "-
                    // w" for an empty array.
                    layoutActionBarGeneration.setVisibility(currentSamples != null && blippy.isSolar()? View.VISIBLE : View.GONE);
                    layoutActionBarConsumption.setVisibility(currentSamples == null? View.GONE : View.VISIBLE);
                }
            });
        }
    };

    /**
     * Rebuilds the sensor list on each refresh of CurrentData.recentlyCommissioned; it is
     * registered only between onResume and onPause.
     */
    TimedResource.OnDataRefreshListener sensorsRefreshListener = new TimedResource.OnDataRefreshListener() {
        @Override
        public void onDataRefreshed()
        {
            populateList();
        }
    };
}
