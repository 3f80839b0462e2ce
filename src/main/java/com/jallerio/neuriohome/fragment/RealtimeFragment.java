/*
 * Shows live power use: a grid of appliance statuses and the latest instantaneous power reading,
 * or a no-appliance layout when appliance data is invalid. Nearly all state is static, so the
 * static methods work on the activity, adapter and widgets stored by the most recent onCreateView
 * and init. updateViews is the main redraw; it runs on view creation, on each page change, and
 * whenever CurrentData.applianceStatuses notifies the listener added in onResume and removed in
 * onPause. Long-pressing a grid cell shakes it and reveals a remove button, and
 * clearGridViewItemAnimations stops those shakes when the list, its size or a 15-second timeout
 * calls for it. Pull-to-refresh and deletion run CurrentData calls on AsyncTask background threads
 * through Utils.executeWhenConnected.
 */
package com.jallerio.neuriohome.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.ApplianceActivity;
import com.jallerio.neuriohome.activity.MainActivity;
import com.jallerio.neuriohome.activity.SettingsActivity;
import com.jallerio.neuriohome.dialog.NewApplianceDialog;
import com.jallerio.neuriohome.listadapter.ApplianceStatusListAdapter;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStatus;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;
import com.jallerio.neuriohome.utils.ApplianceStatusesGridView;
import com.jallerio.neuriohome.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class RealtimeFragment extends Fragment implements MainActivity.PageChangeListener {
    private static final String TAG = RealtimeFragment.class.getName();

    /**
     * Records which layout updateViews last put into layoutBase, so it swaps content only when the
     * mode changes; LIVE_DATA is the mode set while the no-appliance layout is shown, and NONE
     * forces the first call to inflate one.
     */
    private enum ViewMode {
        APPLIANCES, LIVE_DATA, NONE
    }
    /**
     * Milliseconds a long-press shake may run before shouldUpdateAnimGridViewItems reports a
     * timeout; 15000 ms is 15 seconds.
     */
    private static final int GRIDVIEW_ITEM_ANIMATION_REFRESH_TIMEOUT = 15000;
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Static, so it outlives a view; onCreateView resets it to NONE so a freshly inflated
     * layoutBase always gets content.
     */
    private static ViewMode viewMode = ViewMode.NONE;

    /**
     * Cached instance handed out by instance(); realtimeFragment below is set to whichever
     * instance last created its view.
     */
    private static RealtimeFragment self;
    /**
     * Activity captured in onCreateView; the static methods use it to inflate layouts, build
     * dialogs and toasts and start activities, so they depend on onCreateView having run.
     */
    private static Activity context;
    private static View rootView = null;
    private static LayoutInflater inflater = null;
    private static RealtimeFragment realtimeFragment = null;
    /**
     * Set only by onPageChanged and starts false, so refreshProgressBar shows no spinner until a
     * page change reports this page as active.
     */
    private static boolean currentlyVisible;

    /**
     * Time of the most recent long-press; null while no shake is running, which also turns off the
     * timeout check.
     */
    private static Date lastGridAnimUpdatedTime = null;
    /**
     * Item count seen by the previous clearGridViewItemAnimations; -1 means none has been recorded
     * yet, so the first call never counts as a size change.
     */
    private static int lastUpdatedApplianceCount = -1;
    /**
     * Maps a grid position to the appliance long-pressed there; created at the end of init, and
     * shouldUpdateAnimGridViewItems compares it with the current statuses.
     */
    private static Hashtable<Integer, Appliance> animatingAppliances = null;

    /**
     * updateViews changes views, so the refresh callback posts it to the UI thread with
     * runOnUiThread rather than calling it directly.
     */
    TimedResource.OnDataRefreshListener applianceStatusRefreshListener = new TimedResource.OnDataRefreshListener() {
        @Override
        public void onDataRefreshed() {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    updateViews();
                }
            });
        }
    };

    /**
     * Built in onCreateView with an empty list before init runs, because init binds it to the
     * grid.
     */
    private static ApplianceStatusListAdapter applianceStatusListAdapter;
    /**
     * Holds only the dialog opened from buttonAddAppliances, so onDestroyView can dismiss it; the
     * dialog opened from the grid's new-device cell is not stored.
     */
    private static NewApplianceDialog newApplianceDialog = null;

    /**
     * Container whose content updateViews replaces with the appliance layout or the no-appliance
     * layout.
     */
    private static LinearLayout layoutBase;

    /**
     * These widgets are looked up once in init from rootView; each may be null, so every use is
     * guarded by a null check.
     */
    private static LinearLayout layoutInstMeasurement;
    private static TextView textViewInstConsumption;
    private static ImageView imageViewInstConsumption;
    private static TextView textViewInstDelay;
    private static SwipeRefreshLayout pullToRefreshLayout;
    private static LinearLayout layoutNoAppliance;
    private static ApplianceStatusesGridView gridViewDevices;
    private static Button buttonAddAppliances;

    /**
     * Creates a new fragment with the section number as its argument when none is cached or
     * Utils.activityHasFragments returns false; otherwise passes the cached one to
     * Utils.attachFragmentToActivity and caches whatever it returns.
     */
    public static RealtimeFragment instance(int sectionNumber, Activity activity) {
        if (self == null || !Utils.activityHasFragments(activity)) {
            self = new RealtimeFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            self.setArguments(args);
        } else {
            self = (RealtimeFragment) Utils.attachFragmentToActivity(activity, self, sectionNumber, ARG_SECTION_NUMBER);
        }
        return self;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_realtime_base, container, false);

        // Store the activity, inflater and instance statically for the static methods, and reset
        // the mode so the new layoutBase receives content.
        context = getActivity();
        RealtimeFragment.inflater = inflater;
        realtimeFragment = this;
        viewMode = ViewMode.NONE;

        // Must exist before init, which sets it as the grid's adapter.
        applianceStatusListAdapter = new ApplianceStatusListAdapter(context, new ArrayList<ApplianceStatus>(), inflater);
        init();

        // Renders whatever data is already loaded instead of waiting for the first refresh
        // callback.
        updateViews();
        return rootView;
    }

    /**
     * Binds widgets and listeners; does nothing unless onCreateView has already set rootView and
     * inflater.
     */
    private void init() {
        if (rootView != null && inflater != null) {
            layoutBase = (LinearLayout)rootView.findViewById(R.id.layoutBase);

            layoutInstMeasurement = (LinearLayout)rootView.findViewById(R.id.layoutInstMeasurement);
            textViewInstConsumption = (TextView)rootView.findViewById(R.id.textViewInstConsumption);
            imageViewInstConsumption = (ImageView)rootView.findViewById(R.id.imageViewInstConsumption);
            textViewInstDelay = (TextView)rootView.findViewById(R.id.textViewInstDelay);
            pullToRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.pullToRefreshLayout);
            layoutNoAppliance = (LinearLayout)rootView.findViewById(R.id.layoutNoAppliance);

            gridViewDevices = (ApplianceStatusesGridView)rootView.findViewById(R.id.gridViewDevices);
            buttonAddAppliances = (Button)rootView.findViewById(R.id.buttonAddAppliance);

            // Shows the spinner, resets the instant measurement and refreshes cloud data in the
            // background, then hides the spinner in onPostExecute on the UI thread.
            pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // begin refreshing
                    refreshProgressBar(true);

                    // asynchronous refresh
                    AsyncTask<Context,Integer,Boolean> task = new AsyncTask<Context,Integer,Boolean>() {

                        @Override
                        protected Boolean doInBackground(Context... params) {
                            Analytics.pulldownRefreshRealtime();

                            // The reset runs before refreshCloudData, inside the same background
                            // task.
                            CurrentData.instMeasurement.resetData();
                            CurrentData.refreshCloudData();
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // doInBackground always returns true, so the spinner is always cleared
                            // here whatever the refresh did.
                            refreshProgressBar(false);

                            super.onPostExecute(result);
                        }
                    };
                    Utils.executeWhenConnected(getActivity(), task);
                }
            });

            if (gridViewDevices != null) {
                gridViewDevices.setAdapter(applianceStatusListAdapter);
                // The adapter's new-device entry opens a NewApplianceDialog; any other cell opens
                // ApplianceActivity for that status's appliance with justCreated false.
                gridViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        boolean isNewDeviceEntry = applianceStatusListAdapter.isNewDeviceEntry(position);
                        if (isNewDeviceEntry) {
                            Appliance newAppliance = new Appliance();
                            newAppliance.id = null;
                            new NewApplianceDialog(context).show();
                        } else {
                            ApplianceStatus applianceStatus = applianceStatusListAdapter.getApplianceStatus(position);
                            showApplianceActivity(applianceStatus.appliance, false);
                        }
                    }
                });

                // Reveals the cell's remove button, shakes the cell and records the time;
                // returning true consumes the long press so no item click follows.
                gridViewDevices.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                        final ImageButton imageButtonRemoveAppliance = (ImageButton)view.findViewById(R.id.imageButtonRemoveAppliance);
                        if (imageButtonRemoveAppliance.getVisibility() == View.GONE) {
                            imageButtonRemoveAppliance.setVisibility(View.VISIBLE);
                        }

                        Animation shake = AnimationUtils.loadAnimation(context, R.anim.animation_shaking);
                        view.startAnimation(shake);
                        lastGridAnimUpdatedTime = new Date();

                        // One-shot listener: the next ACTION_DOWN anywhere on the grid hides the
                        // button, stops the shake, removes this listener and clears the timestamp;
                        // it returns false so the touch still reaches normal click handling.
                        gridViewDevices.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    if (imageButtonRemoveAppliance.getVisibility() == View.VISIBLE) {
                                        imageButtonRemoveAppliance.setVisibility(View.GONE);
                                    }
                                    view.clearAnimation();
                                    gridViewDevices.setOnTouchListener(null);
                                    lastGridAnimUpdatedTime = null;
                                }
                                return false;
                            }
                        });

                        final Appliance appliance = applianceStatusListAdapter.getApplianceStatus(position).appliance;
                        // Keyed by position so shouldUpdateAnimGridViewItems can check whether the
                        // same position still holds this appliance after a refresh.
                        animatingAppliances.put(position, appliance);

                        // Opens the delete confirmation and stops the shake at once, whether the
                        // user then confirms or not.
                        imageButtonRemoveAppliance.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                performDeleteAppliance(appliance);

                                if (imageButtonRemoveAppliance.getVisibility() == View.VISIBLE) {
                                    imageButtonRemoveAppliance.setVisibility(View.GONE);
                                }
                                view.clearAnimation();
                                lastGridAnimUpdatedTime = null;
                            }
                        });

                        return true;
                    }
                });
            }

            if (buttonAddAppliances != null) {
                buttonAddAppliances.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Appliance appliance = new Appliance();
                        appliance.id = null;
                        newApplianceDialog = new NewApplianceDialog(context);
                        newApplianceDialog.show();
                    }
                });
            }

            // register the consumption view as a launcher for test activities
            if (textViewInstConsumption != null) {
                Utils.addToTestActivityLaunchers(context, textViewInstConsumption);
            }

            // Starts the Wi-Fi warning hidden and makes a tap on it open the settings screen.
            setWifiConfigWarningMessage(rootView, context);

            // Recreated on every init, dropping any positions recorded for a previous view.
            animatingAppliances = new Hashtable<Integer, Appliance>();
        }
    }

    /**
     * Stops listening for status refreshes and pauses the periodic refresh while the fragment is
     * not in the foreground; onResume undoes both.
     */
    @Override
    public void onPause() {
        super.onPause();
        CurrentData.applianceStatuses.removeRefreshListener(applianceStatusRefreshListener);
        CurrentData.dataRefreshRunnable.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before forcing an update and refreshing, so the fresh result
        // reaches updateViews.
        CurrentData.applianceStatuses.addRefreshListener(applianceStatusRefreshListener);
        CurrentData.applianceStatuses.flagForceUpdate();
        CurrentData.resumeDataRefresh();
        CurrentData.refreshCloudData();
    }

    /**
     * Locks the host activity to portrait whenever this page becomes visible; the lock is not
     * released here when it becomes hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // lock the activity to portrait orientation
            Activity activity = getActivity();
            if (activity != null) {
                if (activity.getRequestedOrientation() !=
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
    }

    /**
     * Dismisses the stored add-appliance dialog and its sub-dialogs so they do not outlive the
     * view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (newApplianceDialog != null) {
            newApplianceDialog.dismissAllDialogs();
            newApplianceDialog = null;
        }
    }

    /**
     * With invalid appliance data it shows the spinner, the no-appliance layout and an empty
     * adapter; with valid data it shows the appliance layout and loads statuses, provided
     * applianceStatuses is also valid. Both paths then resize the grid, update the
     * instant-measurement panel and clear stale shakes.
     */
    public static void updateViews() {
        // show views based on data validity
        // data invalidity will switch to the "no-appliance view"
        boolean isDataValid = CurrentData.appliances.isDataValid();
        // The spinner still appears only while currentlyVisible is true.
        refreshProgressBar(!isDataValid);

        if (!CurrentData.appliances.isDataValid()) {
            // Swapping only on a mode change avoids re-inflating the layout on every refresh.
            if (viewMode != ViewMode.LIVE_DATA && layoutBase != null) {
                Log.d(TAG, "SWTICHING to LIVE_DATA view");
                layoutBase.removeAllViews();
                View view = View.inflate(context, R.layout.fragment_realtime_no_appl, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutBase.addView(view, params);
                viewMode = ViewMode.LIVE_DATA;
            }

            // Hidden on this path, and the adapter is emptied so the grid shows no old statuses.
            if (layoutNoAppliance != null) {
                layoutNoAppliance.setVisibility(View.GONE);
            }

            if (applianceStatusListAdapter != null) {
                applianceStatusListAdapter.empty();
                applianceStatusListAdapter.notifyDataSetChanged();
            }
        } else {
            // Fetched before any validity check; the array is used only when applianceStatuses
            // reports valid data below.
            ApplianceStatus[] statuses = CurrentData.applianceStatuses.getResource();
            if (applianceStatusListAdapter != null && applianceStatusListAdapter.getDataCount() >= 0) {
                if (viewMode != ViewMode.APPLIANCES && layoutBase != null) {
                    Log.d(TAG, "SWTICHING to APPLIANCES view");
                    layoutBase.removeAllViews();
                    View view = View.inflate(context, R.layout.fragment_realtime_with_appl, null);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    layoutBase.addView(view, params);
                    viewMode = ViewMode.APPLIANCES;
                }
            }

            if (applianceStatusListAdapter != null && CurrentData.applianceStatuses.isDataValid()) {
                // Arrays.asList gives a fixed-size list, so it is copied into a resizable
                // ArrayList before reaching the adapter.
                applianceStatusListAdapter.setData(new ArrayList<>(Arrays.asList(statuses)));
            }
        }

        // Scale the height of the grid view to fit the number of rows that its adapter decides
        if (gridViewDevices != null) {
            int overSpaceCellCount = applianceStatusListAdapter.getOverSpaceCellCount();
            gridViewDevices.updateHeight(overSpaceCellCount);
        }

        // *** handle the view bindings ***
        // handle the Instantaneous Consumption data and view
        if (CurrentData.instMeasurement.isDataValid() && CurrentData.instMeasurement.getResource().length != 0 && CurrentData.instMeasurement.getResource()[0].timestamp != null) {
            // show the view
            if (layoutInstMeasurement != null) {
                layoutInstMeasurement.setVisibility(View.VISIBLE);
            }

            InstantMeasurement instMeasurement = CurrentData.instMeasurement.getResource()[0];
            Date tsNow = new Date();
            // Elapsed seconds since the reading; timestamps 90,000 ms apart give 90.0, which is at
            // least 60, so the delay text is shown and the number turns grey.
            float timeElapsedSec = (tsNow.getTime() - instMeasurement.timestamp.getTime()) / 1000F;
            // check if the timestamp for the current reading is old
            boolean hasInstantMeasurementGotOldAfter60s = (timeElapsedSec >= 60);

            if (textViewInstDelay != null) {
                if (hasInstantMeasurementGotOldAfter60s) {
                    // show the parenthesized string
                    String howOld = Utils.getHowLongAgo(instMeasurement.timestamp);
                    textViewInstDelay.setText("(" + howOld + ")");
                    textViewInstDelay.setVisibility(View.VISIBLE);
                } else {
                    // hide the parenthesized timestamp
                    textViewInstDelay.setVisibility(View.GONE);
                }
            }
            if (textViewInstConsumption != null) {
                // Locale.US gives comma grouping and a period decimal whatever the device locale,
                // so 1234.5 prints as "1,234.5".
                NumberFormat numFormat = NumberFormat.getNumberInstance(Locale.US);
                String consumptionString = numFormat.format(instMeasurement.consumptionPower);
                textViewInstConsumption.setText(consumptionString);
                int colorId = Color.BLACK;
                if (hasInstantMeasurementGotOldAfter60s) colorId = Color.GRAY;
                textViewInstConsumption.setTextColor(colorId);
            }
            // May be null; otherwise a reading equal to the threshold gets the green arrow, and
            // anything above it the red one, e.g. with a 300 threshold, 300 is green and 301 is
            // red.
            Double max = CurrentData.getBaselinePowerThreshold();
            if (imageViewInstConsumption != null) {
                int instGreaterThanMax = R.drawable.arrow_consumption_red;
                int instLessThanEqToMax = R.drawable.arrow_consumption_green;
                if (max != null) {
                    if (instMeasurement.consumptionPower <= max) {
                        imageViewInstConsumption.setImageResource(instLessThanEqToMax);
                    }
                    else {
                        imageViewInstConsumption.setImageResource(instGreaterThanMax);
                    }
                } else {
                    // no threshold available, default to the green arrow
                    imageViewInstConsumption.setImageResource(R.drawable.arrow_consumption_green);
                }
            }
        } else {
            if (layoutInstMeasurement != null) {
                layoutInstMeasurement.setVisibility(View.GONE);
            }
        }

        // Runs on every update so shakes left by a long-press are stopped once the list changes or
        // the timeout passes.
        clearGridViewItemAnimations();
    }

    /**
     * The warning starts hidden; tapping it opens SettingsActivity from the given activity.
     */
    public static void setWifiConfigWarningMessage(View rootView, final Activity activity) {
        final TextView textViewWifiConfigWarning = (TextView)rootView.findViewById(R.id.textViewWifiConfigWarning);
        if (textViewWifiConfigWarning != null) {
            textViewWifiConfigWarning.setVisibility(View.GONE);
            textViewWifiConfigWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * When shouldUpdateAnimGridViewItems allows it, stops each running cell animation, hides that
     * cell's remove button and empties animatingAppliances; the count is recorded on every call,
     * including when it is 0.
     */
    private static void clearGridViewItemAnimations() {
        if (gridViewDevices != null && gridViewDevices.getAdapter() != null) {
            int itemCount = gridViewDevices.getAdapter().getCount();
            if (itemCount > 0) {
                if (shouldUpdateAnimGridViewItems(itemCount)) {
                    for (int index = 0; index < itemCount; index++) {
                        // getChildAt returns null past the currently laid-out children, and the
                        // null check skips those indexes.
                        View view = gridViewDevices.getChildAt(index);
                        if (view != null && view.getAnimation() != null) {
                            view.clearAnimation();
                            ImageButton imageButtonRemoveAppliance = (ImageButton)view.findViewById(R.id.imageButtonRemoveAppliance);
                            if (imageButtonRemoveAppliance.getVisibility() == View.VISIBLE) {
                                imageButtonRemoveAppliance.setVisibility(View.GONE);
                            }
                            lastGridAnimUpdatedTime = null;
                        }
                    }
                    animatingAppliances.clear();
                }
            }
            lastUpdatedApplianceCount = itemCount;
        }
    }

    /**
     * True if any recorded position now holds a different appliance by equals, if the item count
     * differs from the last recorded one, or if the last long-press is at least 15 seconds old; a
     * press 16,000 ms ago gives true.
     */
    private static boolean shouldUpdateAnimGridViewItems(int itemCount) {
        boolean hasListChanged = false;
        for (int i = 0; i < itemCount; i++) {
            if (animatingAppliances.containsKey(i)) {
                Appliance animatingAppliance = animatingAppliances.get(i);
                hasListChanged |= !CurrentData.applianceStatuses.getResource()[i].appliance.equals(animatingAppliance);
            }
        }

        boolean hasItemCountChanged;
        // With no recorded count (-1) a size change cannot be detected yet, so it counts as
        // unchanged.
        if (lastUpdatedApplianceCount != -1) {
            hasItemCountChanged = !(itemCount == lastUpdatedApplianceCount);
        } else {
            hasItemCountChanged = false;
        }

        boolean hasReachedTimeout = false;
        if (lastGridAnimUpdatedTime != null) {
            long now = new Date().getTime();
            long animElapsed = now - lastGridAnimUpdatedTime.getTime();
            hasReachedTimeout = animElapsed >= GRIDVIEW_ITEM_ANIMATION_REFRESH_TIMEOUT;
        }

        return (hasItemCountChanged || hasListChanged || hasReachedTimeout);
    }

    /**
     * Opens ApplianceActivity with the appliance under "SELF_APPLIANCE" and the justCreated flag
     * under "just_created", using a right-to-left slide transition.
     */
    public static void showApplianceActivity(Appliance appliance, boolean justCreated) {
        // the selected appliance can be null; ignore it then
        if (appliance == null)
            return;

        Intent intent = new Intent(context, ApplianceActivity.class);
        intent.putExtra("SELF_APPLIANCE", appliance);
        intent.putExtra("just_created", justCreated);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
    }

    /**
     * Asks for confirmation; "Yes" shows a progress dialog, logs the deletion and runs
     * CurrentData.remove in the background, while "No" just closes the dialog.
     */
    private static void performDeleteAppliance(final Appliance appliance) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(context.getResources().getString(R.string.dialog_deleting_title))
                .setMessage(context.getResources().getString(R.string.dialog_deleting_message))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Deleting...", true);
                        Analytics.deleteAppliance(appliance);
                        AsyncTask<Context,Integer,Boolean> task = new AsyncTask<Context,Integer,Boolean>() {

                            @Override
                            protected Boolean doInBackground(Context... params) {
                                return CurrentData.remove(appliance);
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                progressDialog.dismiss();
                                if (!result) {
                                    Toast.makeText(context, context.getResources().getString(R.string.toast_failure_applianceDelete), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(context, context.getResources().getString(R.string.toast_success_applianceDelete), Toast.LENGTH_LONG).show();
                                    CurrentData.applianceEvents.resetData();
                                    CurrentData.applianceStatuses.flagForceUpdate();
                                    CurrentData.applianceStatuses.flagForceUpdate();
                                    CurrentData.refreshCloudData();
                                }
                            }
                        };
                        Utils.executeWhenConnected(context, task);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Marks this page visible only when its index matches the active page, then redraws so the
     * spinner state follows.
     */
    @Override
    public void onPageChanged(int fragmentIndex, int activePage) {
        // update view visibile parameter
        currentlyVisible = (fragmentIndex == activePage);

        updateViews();
    }

    /**
     * The spinner shows only when requested and the page is visible; a request of true while
     * another page is active still calls setRefreshing(false).
     */
    private static void refreshProgressBar(boolean refresh) {
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(refresh && currentlyVisible);
        }
    }

}
