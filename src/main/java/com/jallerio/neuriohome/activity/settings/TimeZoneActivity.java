/*
 * Lists time zones so the user can choose one for the location of Configs.sensorId. Names come
 * from a cached file, timezone.list, whose lines are zone IDs. The IDs are stored in timezone_raw
 * and shown as full names in timezone_list at matching positions, so a tapped row's index picks
 * its raw ID. onCreate shows the cache at once, then, once connected, downloads a fresh list in
 * the background, rewrites the cache, and fills the list only if nothing was shown. A tap sends
 * the ID through CurrentData.updateLocation and returns FIELD_TIMEZONE on success.
 */
package com.jallerio.neuriohome.activity.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.utils.JallerioTime;
import com.jallerio.neuriohome.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TimeZone;

public class TimeZoneActivity extends JallerioActivity {
    private static final String TAG = TimeZoneActivity.class.getName();

    /**
     * Set to the activity itself when it is constructed, so the background task and callbacks can
     * use it.
     */
    private Context context = this;
    private ListView listViewTimeZones;
    private ProgressBar progressBarLoadingList;

    String [] timezone_list;

    /**
     * Raw zone IDs in file order, parallel to timezone_list; the click listener indexes into it.
     */
    ArrayList<String> timezone_raw = new ArrayList<>();
    ArrayAdapter timezoneListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timezone);
        Utils.readPreferences(this);

        setTopBarTitle(getResources().getString(R.string.title_section_timezone), FontSize.FONT_REGULAR);

        progressBarLoadingList = (ProgressBar) findViewById(R.id.progressbarLoadingList);
        listViewTimeZones = (ListView) findViewById(R.id.listViewTimeZones);
        listViewTimeZones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                     @Override
                                                     public void onItemClick(AdapterView<?> parent, View view,
                                                                             int position, long id) {
                                                         saveNewTimeZone(timezone_raw.get(position));
                                                     }
                                                 }

        );
        // Shows whatever is cached before the refresh starts, so the spinner only remains when the
        // cache is missing or empty.
        populateList();
        refreshTimeZoneListCache();
    }

    private void refreshTimeZoneListCache() {
        Utils.executeWhenConnected(this, new AsyncTask<Context, Integer, Boolean>() {
            protected Boolean doInBackground(Context... params) {
                File timeZoneListFile = Utils.downloadFile(context, "https://s3-us-west-2.amazonaws.com/jallerio/timezones_list");
                // A failed download leaves the cache and any shown list untouched.
                if ( timeZoneListFile == null ) {
                    Log.e(TAG, "Couldn't download the list of timezones");
                    return null;
                }

                FileInputStream is = null;
                String output = "";
                try {
                    is = new FileInputStream(timeZoneListFile);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String mLine = reader.readLine();
                    while (mLine != null) {
                        // Lines are joined with "\n" and no trailing newline, e.g. three lines a,
                        // b, c become "a\nb\nc".
                        output += (output.isEmpty() ? "" : "\n") + mLine;
                        mLine = reader.readLine();
                    }
                    reader.close();
                } catch(IOException e) {
                    Log.e(TAG, "Something went wrong assembling the list of timezones from downloaded file!", e);
                }

                // An empty download is logged and does not overwrite the existing cache.
                if ( output.isEmpty() ) {
                    Log.e(TAG, "The downloaded timezone list file seems to have been empty!");
                }
                else {
                    // Only an empty screen is refilled from the new cache; a list already on show
                    // stays as it was until the screen is opened again.
                    Utils.saveFile(context, "timezone", "list", output);
                    if ( timezone_list == null || timezone_list.length == 0 ) {
                        populateList();
                    }
                }
                return null;
            }
        });
    }


    private String [] getTimeZoneListFromCache() {

        ArrayList<String> displayList = new ArrayList<>();

        FileInputStream fis;
        try {
            // On first use the file is missing; the exception is logged and an empty array is
            // returned, leaving the spinner visible.
            fis = context.openFileInput("timezone.list");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String timezone;
            while( (timezone = reader.readLine()) != null ) {
                // TimeZone.getTimeZone returns GMT for an unknown ID, so an unrecognized line
                // still gets a row.
                TimeZone tz = TimeZone.getTimeZone(timezone);
                timezone_raw.add(timezone);
                displayList.add(JallerioTime.getTimeZoneFullname(tz));
            }

            fis.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Problem loading timezone.list", e);
        } catch (IOException e) {
            Log.e(TAG, "Problem loading timezone.list", e);
        }

        return displayList.toArray(new String[displayList.size()]);
    }

    private void populateList() {
        // The file is read on the calling thread, which is the main thread from onCreate or the
        // download thread after a refresh.
        this.timezone_list = getTimeZoneListFromCache();
        // This has to run in the UI thread because it manipulates UI objects, as well as accesses the
        // timezone_list field. This method can be called both from the cache downloading thread, and from
        // onCreate in the main thread, so to ensure the timezone_list variable is populated before
        // being accessed, it has to run here, after doInBackground.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No timezone found in cache? Wait 'til the file is downloaded
                if ( timezone_list == null || timezone_list.length == 0 ) {
                    return;
                }

                timezoneListAdapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_list_item_1,
                        timezone_list);
                listViewTimeZones.setAdapter(timezoneListAdapter);
                progressBarLoadingList.setVisibility(View.GONE);
            }
        });
    }

    private void saveNewTimeZone(final String newTimeZone) {
        // Blocks the list while the update runs; dismissed in the callback on both outcomes.
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.saving_field), true);

        // Only the location's "timezone" field is updated, with the raw ID rather than the
        // displayed name.
        CurrentData.updateLocation(this, Configs.sensorId, "timezone", newTimeZone, new CurrentData.LocationUpdateCallback() {
            @Override
            public void onUpdateFinished(boolean succeeded) {
                progressDialog.dismiss();
                Intent data = getIntent();
                if ( succeeded ) {
                    // On success, user info is flagged for a forced update and cloud data is
                    // refreshed before the new ID is returned.
                    CurrentData.userInfo.flagForceUpdate();
                    CurrentData.refreshCloudData();
                    data.putExtra("FIELD_TIMEZONE", newTimeZone);
                    // Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK.
                    setResult(1, data);
                }
                else {
                    // A failed update still closes the screen, with RESULT_CANCELED and no
                    // FIELD_TIMEZONE extra.
                    setResult(Activity.RESULT_CANCELED, data);
                }
                finish();
            }
        });
    }
}
