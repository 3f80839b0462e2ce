/*
 * Shows the user's locations in alphabetical order and returns the one tapped to the calling
 * screen. onCreate sorts the cached locations and builds one label per location: the name, plus
 * the first channel's sensor id in parentheses. It also wires a click listener that records the
 * choice in Configs, starts a measurement fetch for its sensor and resets the history and
 * appliance pages before finishing. With more than five locations, a letter strip is built:
 * populateIndexMap maps each letter to the first row starting with it, and displayIndexMap adds
 * one touchable letter per key that scrolls the list and shows the letter through displayListItem.
 */
package com.jallerio.neuriohome.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.fragment.AppliancesFragment;
import com.jallerio.neuriohome.fragment.HistoryFragment;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationListActivity extends JallerioActivity {

    private final static String TAG = LocationListActivity.class.getName();

    private Context context = this;

    private ListView listViewLocations;

    public final static String RESULT_LOCATION = "result_location";
    public final static String RESULT_SENSOR_ID = "result_sensor_id";

    /**
     * Result codes read by the caller: 1 when a location was picked, 0 when the screen closed
     * without a choice.
     */
    public final static int RESULT_LOCATION_CHANGED = 1;
    public final static int RESULT_LOCATION_NOT_CHANGED = 0;

    private static int spinnerLocationIndex;
    /**
     * Row labels in list order, shared with displayListItem to bound the scroll position. It is
     * static, so the latest onCreate overwrites it.
     */
    private static String[] locationsStringArray;

    /**
     * Index Variables here
     */
    private LinearLayout layoutLocationIndexList;
    private TextView textViewAlphabetIndex;
    /**
     * Maps each letter to its first row index, or to -1 where no row starts with that letter.
     * Insertion order gives the strip's top-to-bottom order.
     */
    private Map<String, Integer> indexMap;
    private static float sideIndexX;
    /**
     * Last touch point on a letter view, in that view's own coordinates; only the Y value feeds
     * displayListItem.
     */
    private static float sideIndexY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_list);
        Utils.readPreferences(LocationListActivity.this);
        setTopBarTitle(getResources().getString(R.string.action_location_change), FontSize.FONT_REGULAR);

        listViewLocations = (ListView) findViewById(R.id.listViewLocations);
        layoutLocationIndexList = (LinearLayout) findViewById(R.id.layoutLocationIndexList);
        textViewAlphabetIndex = (TextView) findViewById(R.id.textViewAlphabetIndex);

        spinnerLocationIndex = -1;



        // Null when the cached user data is not valid; the list then shows no rows.
        final Location[] locations = CurrentData.userInfo.isDataValid() ? CurrentData.userInfo.getResource().locations : null;
        if (locations !=null){
        // Sorting the array in place, ignoring case, keeps the row positions and the locations
        // array in step, so a click position indexes straight into it.
        Arrays.sort(locations, new Comparator<Location>() {
            @Override
            public int compare(final Location object1, final Location object2) {
                return object1.name.compareToIgnoreCase(object2.name);
            }
        });}

        locationsStringArray = new String[locations != null ? locations.length : 0];

        for (int i = 0; i < locationsStringArray.length; i++) {
            Location l = locations[i];
            // The label suffix comes from the first channel of the first sensor. A location with
            // no sensors or channels shows just its name, for example "Home" rather than "Home
            // (abc)".
            String locationSensorId = l.sensors.length > 0 && l.sensors[0].channels.length > 0 ? l.sensors[0].channels[0].sensorId : "";
            locationsStringArray[i] = l.name + (locationSensorId.isEmpty() ? "" : (" (" + locationSensorId + ")"));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, locationsStringArray);
        listViewLocations.setAdapter(adapter);

        listViewLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent returnIntent = getIntent();
                Log.d(TAG, "spinnerLocationIndex=" + position);
                spinnerLocationIndex = position;

                Location l;
                if (locations != null && locations.length > 0) {
                    // Position 0 and any out-of-range position both fall through to the first
                    // location.
                    if (spinnerLocationIndex > 0 && spinnerLocationIndex < locations.length) {
                        l = locations[spinnerLocationIndex];
                    } else {
                        l = locations[0];
                    }

                    String locationSensorId = l.sensors.length > 0 && l.sensors[0].channels.length > 0 ? l.sensors[0].channels[0].sensorId : "";


                    returnIntent.putExtra(RESULT_LOCATION, l);
                    returnIntent.putExtra(RESULT_SENSOR_ID, locationSensorId);
                    setResult(RESULT_LOCATION_CHANGED, returnIntent);
                    // Stored in Configs and written to preferences so the choice outlasts this
                    // screen.
                    Configs.locationId = l.id;
                    CurrentData.instMeasurement.fetchForSensor(locationSensorId);

                    Utils.storePreferences(context);
                    HistoryFragment.switchPage(HistoryFragment.Page.HISTORY_BASE);
                    AppliancesFragment.switchPage(AppliancesFragment.Page.USAGE_BREAKDOWN, true);
                    finish();
                    return;
                }
                setResult(RESULT_LOCATION_NOT_CHANGED, returnIntent);
                finish();
            }
        });

        // The letter strip is only built for six or more locations; shorter lists have no index.
        if (locationsStringArray.length > 5) {
            populateIndexMap(locationsStringArray);
            displayIndexMap();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_LOCATION_NOT_CHANGED, getIntent());
        super.onBackPressed();
    }

    /**
     * Code below here is to handle location index displays
     */

    private void populateIndexMap(String[] names) {
        // Keys are "#" for a leading digit, then uppercase A to Z, then an empty key. A name
        // starting with a lowercase letter or another symbol matches no key and is left out of the
        // index.
        String[] indexStr = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", ""};
        indexMap = new LinkedHashMap<String, Integer>();

        for (int i = 0; i < indexStr.length; i++) {
            indexMap.put(indexStr[i], -1);
        }

        for (int i = 0; i < names.length; i++) {
            if (names[i].length() > 0) {
                String str = names[i].substring(0, 1);
                if (isInteger(str)) {
                    if (indexMap.get("#") != null) {
                        // Only the first match is kept; since the names are sorted, that is the
                        // topmost row for the letter.
                        if (indexMap.get("#") == -1) {
                            indexMap.put("#", i);
                        }
                    }
                } else {
                    if (indexMap.get(str) != null) {
                        if (indexMap.get(str) == -1) {
                            indexMap.put(str, i);
                        }
                    }
                }
            }
        }
    }

    private void displayIndexMap() {
        layoutLocationIndexList.setVisibility(View.VISIBLE);
        final List<String> indexList = new ArrayList<String>(indexMap.keySet());

        for (final String index : indexList) {
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.side_index_item, null);
            textView.setText(index);
            layoutLocationIndexList.addView(textView);

            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Integer itemPosition = indexMap.get(index);
                    // Letters with no row stay at -1 and ignore touches, but still consume the
                    // event.
                    if (itemPosition >= 0) {
                        listViewLocations.setSelection(itemPosition);
                        sideIndexX = event.getX();
                        sideIndexY = event.getY();
                        // Passes the touched letter's position so displayListItem can shift it by
                        // how far the finger moved within the strip.
                        displayListItem(indexList.indexOf(index));

                        // The letter overlay stays visible while the finger is down and hides on
                        // release.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            textViewAlphabetIndex.setVisibility(View.GONE);
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Returns true for an optional minus followed by one or more digits. Here it only sees one
     * character, so "-" alone is false and "7" is true.
     */
    private boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        int length = str.length();
        if (length == 0) {
            return false;
        }
        int i = 0;
        if (str.charAt(0) == '-') {
            if (length == 1) {
                return false;
            }
            i = 1;
        }
        for (; i < length; i++) {
            char c = str.charAt(i);
            // Rejects any character outside '0' to '9'.
            if (c <= '/' || c >= ':') {
                return false;
            }
        }
        return true;
    }

    private void displayListItem(int index) {
        // Adds how many letter rows the finger has moved past the touched one. With items 40 px
        // tall, a touch at Y=90 on "C" (index 3) gives 3 + 90/40 = 3 + 2 = 5, the "E" key.
        int i = index + (int) (sideIndexY / layoutLocationIndexList.getChildAt(0).getHeight());

        // The upper bound leaves out the final empty key.
        if (i >= 0 && i < indexMap.size() - 1) {
            List<String> index_list = new ArrayList<String>(indexMap.keySet());

            Integer position = indexMap.get(index_list.get(i));
            // Letters with no row (-1) give no scroll and no overlay.
            if (position >= 0 && position < locationsStringArray.length) {
                listViewLocations.setSelection(position);
                textViewAlphabetIndex.setText(index_list.get(i));
                textViewAlphabetIndex.setVisibility(View.VISIBLE);
            }
        }
    }
}
