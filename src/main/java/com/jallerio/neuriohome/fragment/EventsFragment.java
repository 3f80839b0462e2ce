/*
 * Shows a list of appliance events with pull-to-refresh, endless paging, a text filter and a saved
 * set of hidden appliances. The view references, the adapter and the filtered event array sit in
 * static fields, so the static updateViews can redraw from CurrentData.applianceEvents whenever
 * its refresh listener fires. onResume registers that listener and onDestroyView removes it.
 * updateViews first calls extractKnownEvents to drop unknown and auto-disaggregated events, then
 * either shows the loading or warning state or hands the events to the adapter. The
 * hidden-appliance list is read from SharedPreferences when the view is built, and written back as
 * a JSON string array whenever the adapter reports a hide or a reset.
 */
package com.jallerio.neuriohome.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.MainActivity;
import com.jallerio.neuriohome.listadapter.ApplianceEventListAdapter;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceEvent;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.utils.Utils;
import com.jallerio.neuriohome.vendor.EndlessScrollListener;

import java.util.ArrayList;
import java.util.Arrays;

public class EventsFragment extends Fragment implements MainActivity.PageChangeListener{

    private static final String TAG = EventsFragment.class.getName();
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Static so the static updateViews and refreshProgressBar can reach the widgets; they point at
     * whichever view onCreateView built last.
     */
    private static ApplianceEventListAdapter arrayAdapterApplianceEvents;
    private static SwipeRefreshLayout pullToRefreshLayout;
    private static Context context;
    private static EventsFragment self;
    private static ImageView imageViewWarning;
    /**
     * Events left after extractKnownEvents has filtered them, or null while CurrentData holds no
     * event resource.
     */
    private static ApplianceEvent[] knownEvents;
    private static LinearLayout layoutNoAppliance;
    private static RelativeLayout layoutFilter;
    private static Activity activity;
    /**
     * True only while this page is the selected one, as set by onPageChanged; it gates the refresh
     * spinner.
     */
    private static boolean currentlyVisible;
    /**
     * Set at the end of onCreateView so that onPageChanged does not redraw before the widgets
     * exist.
     */
    private boolean isViewCreated = false;

    /**
     * May fire from a background task, since refreshCloudData is called inside doInBackground
     * below, so the redraw is posted to the UI thread; it is skipped until instance and onAttach
     * have stored self and activity.
     */
    private TimedResource.OnDataRefreshListener dataRefreshListener = new TimedResource.OnDataRefreshListener() {
        @Override
        public void onDataRefreshed() {
            if (self != null && activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventsFragment.updateViews();
                    }
                });
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onResume so a destroyed view is no longer redrawn when
        // data refreshes.
        CurrentData.applianceEvents.removeRefreshListener(dataRefreshListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept statically for the refresh listener, which needs an activity to post the redraw to
        // the UI thread.
        EventsFragment.activity = activity;
    }

    /**
     * Returns a new instance of this fragment.
     * Creates a new one if it has not been called before.
     */
    public static EventsFragment instance(int sectionNumber, Activity activity) {
        context = activity;
        // The existing instance is reattached through Utils only when the activity already holds
        // fragments; otherwise a new fragment is made and an event fetch is forced, so data is on
        // its way before its view is built.
        if (self != null && Utils.activityHasFragments(activity))
            self = (EventsFragment) Utils.attachFragmentToActivity(activity, self, sectionNumber, ARG_SECTION_NUMBER);
        else {
            self = new EventsFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            CurrentData.applianceEvents.flagForceUpdate();
            CurrentData.refreshCloudData();
            self.setArguments(args);
        }
        return self;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        final View rootView = inflater.inflate(R.layout.fragment_events, container, false);
        final ListView listViewEvents = (ListView) rootView.findViewById(R.id.listViewEvents);
        final Button buttonClearFilter = (Button)rootView.findViewById(R.id.buttonClearFilter);
        final ImageButton buttonResetHiddenAppliances = (ImageButton)rootView.findViewById(R.id.buttonResetHiddenAppliances);
        final EditText editTextFilter = (EditText)rootView.findViewById(R.id.editTextFilter);
        layoutFilter = (RelativeLayout) rootView.findViewById(R.id.layoutFilter);
        layoutNoAppliance = (LinearLayout) rootView.findViewById(R.id.layoutNoAppliance);
        imageViewWarning = (ImageView) rootView.findViewById(R.id.imageViewWarning);
        pullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        // Pull-to-refresh turns the spinner on at once, then forces an event update on a
        // background task once connected; updateViews sets the spinner again when the refreshed
        // data arrives.
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshProgressBar(true);
                Utils.executeWhenConnected(getActivity(), new AsyncTask<Context, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Context... contexts) {
                        Log.d(TAG, "onRefresh started doInBackground");
                        Analytics.pulldownRefreshEvents();
                        CurrentData.applianceEvents.flagForceUpdate();
                        CurrentData.refreshCloudData();
                        return true;
                    }
                });
            }
        });
        // The spinner is on and the warning hidden until the first updateViews; the adapter starts
        // on an empty list that updateViews replaces through setData.
        refreshProgressBar(true);
        imageViewWarning.setVisibility(View.GONE);
        arrayAdapterApplianceEvents = new ApplianceEventListAdapter(getActivity(), new ArrayList<ApplianceEvent>(), inflater);
        arrayAdapterApplianceEvents.setRetagMenuShowing(true);
        listViewEvents.setTextFilterEnabled(true);
        listViewEvents.setAdapter(arrayAdapterApplianceEvents);
        arrayAdapterApplianceEvents.setOnRetagInteractionListener(new ApplianceEventListAdapter.OnRetagInteractionListener() {
            @Override
            public void onRetagInteraction(ApplianceEvent e, ApplianceEventListAdapter.OnRetagInteractionListener.ActionCode action) {
                // Any retag action other than CONFIRM redraws the rows and forces a refresh of
                // appliance statuses, with the spinner on meanwhile; a confirmation changes
                // nothing here.
                if (action != ApplianceEventListAdapter.OnRetagInteractionListener.ActionCode.CONFIRM) {
                    arrayAdapterApplianceEvents.notifyDataSetChanged();
                    CurrentData.applianceStatuses.flagForceUpdate();
                    CurrentData.refreshCloudData();
                    refreshProgressBar(true);
                }
            }
        });

        // The next page is fetched only while no text filter is active; with a filter the load is
        // skipped.
        listViewEvents.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                Utils.executeWhenConnected(getActivity(), new AsyncTask<Context, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Context... params) {
                        if (arrayAdapterApplianceEvents != null && !arrayAdapterApplianceEvents.isFiltered())
                            CurrentData.applianceEvents.fetchMore(false);
                        else
                            return false;
                        return null;
                    }
                });
            }
        });

        // Scroll the clicked row into view when it is at or below the last visible position
        arrayAdapterApplianceEvents.setOnRetagMenuClickedListener(new ApplianceEventListAdapter.OnRetagMenuClickedListener() {
            @Override
            public void onRetagMenuClicked(View v, final int position) {
                // Posted so the check runs after the list has laid out. Example: the visible rows
                // end at 7 and row 7 is clicked, so 7 <= 7 and the list scrolls to it; clicking
                // row 3 leaves the list where it is.
                listViewEvents.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listViewEvents.getLastVisiblePosition() <= position)
                            listViewEvents.smoothScrollToPosition(position);
                    }
                });
            }
        });

        editTextFilter.setTypeface(Typefaces.get(context, "Calibre-Regular"));
        editTextFilter.setPadding(
                (int)context.getResources().getDimension(R.dimen.space_large),0,0,0);

        editTextFilter.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Filtering runs on every change of the text. The reset button is activated while
                // anything is hidden or any filter text is typed, since its click clears both.
                arrayAdapterApplianceEvents.filter(s.toString());

                // change the default action button depending on whether the filter is empty
                if (s.length() > 0) {
                    buttonClearFilter.setVisibility(View.VISIBLE);
                } else {
                    buttonClearFilter.setVisibility(View.INVISIBLE);
                }

                buttonResetHiddenAppliances.setActivated(!arrayAdapterApplianceEvents.isHiddenAppliancesEmpty() || s.length() > 0);
            }
        });



        // Starts hidden to match the empty filter; bringToFront draws it above its sibling views.
        buttonClearFilter.setVisibility(View.INVISIBLE);
        buttonClearFilter.bringToFront();
        buttonClearFilter.setOnClickListener(new View.OnClickListener() {
            /**
             * Clear the filter on the list and hide the filter button
             */
            @Override
            public void onClick(View v) {
                buttonClearFilter.setVisibility(View.INVISIBLE);
                // Setting empty text fires onTextChanged, which clears the adapter filter and
                // hides the button again.
                editTextFilter.setText("");
                Analytics.resetApplianceEventsFilter();
            }
        });

        // load previously hidden items and pass the list into the adapater
        try {
            // The same preferences file and key that storePrefs writes, so the two must stay in
            // step; the stored value is a JSON array of strings.
            SharedPreferences prefs = context.getSharedPreferences("com.jallerio.neuriohome.applianceeventsfragment", Context.MODE_PRIVATE);
            String hiddenAppliancesString = prefs.getString("hiddenappliances", "");
            String[] hiddenAppliancesArray = new Gson().fromJson(hiddenAppliancesString, String[].class);
            arrayAdapterApplianceEvents.setHiddenAppliances(new ArrayList<>(Arrays.asList(hiddenAppliancesArray)));
        } catch (Exception e) {
            // Any exception while reading or parsing the stored list, such as from a malformed
            // entry, falls back to resetHiddenAppliance.
            arrayAdapterApplianceEvents.resetHiddenAppliance();
        }

        buttonResetHiddenAppliances.setActivated(!arrayAdapterApplianceEvents.isHiddenAppliancesEmpty());
        buttonResetHiddenAppliances.setOnClickListener(new View.OnClickListener() {
            /**
             * Clear the hidden items and wipe out the filter
             */
            @Override
            public void onClick(View v) {
                arrayAdapterApplianceEvents.resetHiddenAppliance(); //wiping out all the hidden appliances
                editTextFilter.setText(""); // clear the filter so it doesn't filter out the rows of the newly unhidden items
                buttonResetHiddenAppliances.setActivated(!arrayAdapterApplianceEvents.isHiddenAppliancesEmpty());
                Analytics.resetHiddenApplianceEventItems();
            }
        });

        // The adapter calls these when an appliance is hidden or the hidden set is reset; both
        // save the current set so that the next onCreateView restores it.
        arrayAdapterApplianceEvents.setOnHideApplianceListener(new ApplianceEventListAdapter.OnHideApplianceCallback() {
            @Override
            public void onHide(Appliance a) {
                buttonResetHiddenAppliances.setActivated(!arrayAdapterApplianceEvents.isHiddenAppliancesEmpty());
                storePrefs();
            }

            @Override
            public void onReset() {
                storePrefs();
            }

            // Serialises the adapter's hidden list as a JSON string array; apply writes it
            // asynchronously, and any exception is swallowed without changing the stored value.
            private void storePrefs() {
                try {
                    SharedPreferences prefs = context.getSharedPreferences("com.jallerio.neuriohome.applianceeventsfragment", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("hiddenappliances",
                            new Gson().toJson(
                                    arrayAdapterApplianceEvents
                                            .getHiddenAppliances()
                                            .toArray(new String[arrayAdapterApplianceEvents.getHiddenAppliances().size()])));
                    editor.apply();
                } catch (Exception ignored) {
                }
            }
        });
        isViewCreated = true;
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for data changes and forces a fresh fetch each time the page resumes; the
        // listener is removed only in onDestroyView.
        CurrentData.applianceEvents.addRefreshListener(dataRefreshListener);
        CurrentData.applianceEvents.flagForceUpdate();
        CurrentData.refreshCloudData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Activity activity = getActivity();
            // Forces portrait whenever this page becomes visible to the user, and does nothing if
            // the orientation is already portrait.
            if (activity != null && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Update the views given by current resources.
     */
    public static void updateViews() {
        // remove the disaggregated appliances before sending it to the list adapter (This information is used everywhere else though)
        extractKnownEvents();

        // Exit on no appliances
        if (knownEvents == null) {
            // hide all the stuff
            if (layoutNoAppliance != null) layoutNoAppliance.setVisibility(View.GONE);
            if (arrayAdapterApplianceEvents != null) {
                arrayAdapterApplianceEvents.empty();
                arrayAdapterApplianceEvents.notifyDataSetChanged();
            }
            if (layoutFilter != null) layoutFilter.setVisibility(View.GONE);
            // Null events mean either that no fetch has finished, shown as loading, or that the
            // data is initialized but no events came back, shown with the warning icon and no
            // spinner.
            if (!CurrentData.applianceEvents.isInitialized()) {
                refreshProgressBar(true);
                if (imageViewWarning != null) imageViewWarning.setVisibility(View.GONE);
            } else {
                if (imageViewWarning != null) imageViewWarning.setVisibility(View.VISIBLE);
                refreshProgressBar(false);
            }
            return;
        } else {    // we have aggregated appliance events
            imageViewWarning.setVisibility(View.GONE);
            // The spinner stays on while backloading, or while a lazy load is both due and
            // unfinished, because && binds before ||. Example: backloading done,
            // shouldLazyLoadNext true and notDoneLazyLoading true give false || (true && true) =
            // true.
            refreshProgressBar(CurrentData.applianceEvents.notDoneBackloading() || CurrentData.applianceEvents.shouldLazyLoadNext() && CurrentData.applianceEvents.notDoneLazyLoading());

            if (layoutFilter != null) {
                layoutFilter.setVisibility(View.VISIBLE);
            }

            // refresh the view with events queried
            if (arrayAdapterApplianceEvents != null && knownEvents != null) {
                // Arrays.asList passes the filtered array as a fixed-size list; the problem-item
                // state is reset on every redraw.
                arrayAdapterApplianceEvents.setData(Arrays.asList(knownEvents));
                arrayAdapterApplianceEvents.resetHavingProblemItems();
                arrayAdapterApplianceEvents.notifyDataSetChanged();
            }

            // hide the NoAppliance View if there are items
            if (layoutNoAppliance != null) {
                // show no appliance view?
                if (arrayAdapterApplianceEvents != null && arrayAdapterApplianceEvents.getDataCount() == 0) {
                    layoutNoAppliance.setVisibility(View.VISIBLE);
                } else {
                    layoutNoAppliance.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Builds knownEvents from the raw resource. It skips events whose appliance name equals the
     * localized unknown-appliance string and events flagged autoDisagg; null attributes count as
     * not disaggregated. It needs context, which instance and onCreateView set.
     */
    private static void extractKnownEvents () {
        ApplianceEvent[] events = CurrentData.applianceEvents.getResource();
        if (events == null) {
            knownEvents = null;
        } else {
            ArrayList<ApplianceEvent> filteredList = new ArrayList<>();
            for (ApplianceEvent event : events) {
                // filter out unknown powerup/powerdown
                if (event.appliance.name.equals(
                        context.getResources().getString(R.string.unknown_appliance_name)
                )) {
                    continue;
                }
                // filter out disaggregated
                if (null != event.appliance.attributes && event.appliance.attributes.autoDisagg) {
                    continue;
                }

                filteredList.add(event);
            }

            // convert the filtered list back into an array
            knownEvents = filteredList.toArray(new ApplianceEvent[filteredList.size()]);
        }
    }

    @Override
    public void onPageChanged(int pageNumber, int currentPage) {
        // Records whether this page is now selected and redraws if the view exists, so the spinner
        // follows page switches.
        currentlyVisible = pageNumber == currentPage;
        if (isViewCreated) updateViews();
    }

    private static void refreshProgressBar(boolean loading) {
        if (pullToRefreshLayout == null) return;

        // The spinner shows only on the selected page: loading true with currentlyVisible false
        // leaves it off.
        pullToRefreshLayout.setRefreshing(loading && currentlyVisible);
    }

}
