/*
 * Drives the energy tab: a live power graph above a column of cards (always-on, forecast, solar
 * savings, usage breakdown, appliance-profile setup). onStart registers refresh listeners on the
 * shared CurrentData resources and then calls them once, so cached data shows at once;
 * onDestroyView removes the same seven listener registrations and clears the graph. Each listener
 * reads its resource, decides which cards to show and posts view changes through runOnUiThread.
 * Static fields hold the graph, the pull-to-refresh layout and the visibility flags that the
 * static refreshProgressBar combines into the spinner state. Rotation switches between a
 * full-screen graph in landscape and graph plus cards in portrait.
 */
package com.jallerio.neuriohome.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jjoe64.graphview.LineGraphView;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.CostCalculator;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.MainActivity;
import com.jallerio.neuriohome.cards.AlwaysOnBanner;
import com.jallerio.neuriohome.cards.AlwaysOnCard;
import com.jallerio.neuriohome.cards.ForecastCard;
import com.jallerio.neuriohome.cards.SetupApplianceProfileCard;
import com.jallerio.neuriohome.cards.SolarSavingsCard;
import com.jallerio.neuriohome.cards.UsageBreakdownCard;
import com.jallerio.neuriohome.customComponents.JallerioBlippy;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.ConGenDataSummary;
import com.jallerio.neuriohome.neuriowrapper.model.ConsumptionSummary;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;
import com.jallerio.neuriohome.neuriowrapper.model.Rank;
import com.jallerio.neuriohome.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment containing the JallerioBlippy graph and the energy cards.
 */
public class EnergyFragment extends Fragment implements MainActivity.PageChangeListener {

    /**
     * Key under which instance() stores the section number in the fragment's arguments bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String TAG = EnergyFragment.class.getName();

    /**
     * Tip flags reset by onStart and set by the instant-measurement listener: started means a tip
     * was placed this session, done stops further tip handling until the next start.
     */
    private boolean startedShowingFirstTip = false;
    private boolean doneShowingFirstTip = false;

    /**
     * Static so the static refreshProgressBar can read them; each onCreateView replaces them with
     * the newest view's objects.
     */
    private static JallerioBlippy blippy;
    private static SwipeRefreshLayout pullToRefreshLayout;

    /**
     * Set by onPageChanged when this fragment's index equals the active page; it gates the spinner
     * and the orientation reset in onResume.
     */
    private static boolean currentlyVisible;
    /**
     * True while the latest instant measurement came back empty; it keeps the spinner off in that
     * state.
     */
    private static boolean noDataErrorVisible;
    private static View rootView;
    /**
     * Single instance handed out and reused by instance().
     */
    private static EnergyFragment self;
    private Activity activity;
    private LinearLayout layoutEnergyCardContainer;
    private AlwaysOnBanner bannerAlwaysOn;
    private Context context;
    private boolean isSolar;
    // alwaysOn card
    private AlwaysOnCard cardAlwaysOn;
    // savings card
    private ForecastCard cardForecast;
    // solar savings card
    private SolarSavingsCard cardSolarSavings;
    // pro only cards
    private UsageBreakdownCard cardUsageBreakdown;
    private SetupApplianceProfileCard cardSetupApplianceProfile;
    /**
     * Sensor id seen at the end of the last measurement pass; when the current id differs, the
     * no-data alert may show again.
     */
    private static String lastSensorId;
    /**
     * Baseline threshold last drawn as the always-on line; while it is null, each non-empty
     * measurement pass forces a user info update.
     */
    private static Double lastBaselineThreshold;

    /**
     * Runs on every instant-measurement refresh: it updates the solar mode, then on the UI thread
     * either clears the graph, raises the no-data alert, or pushes samples and handles the
     * first-run tip.
     */
    TimedResource.OnDataRefreshListener instMeasurementRefreshListener = new TimedResource.OnDataRefreshListener() {
        @Override
        public void onDataRefreshed() {
            // Solar mode is set before the UI work is posted, so the graph has it before samples
            // are pushed.
            isSolar = CurrentData.isSolar(Configs.sensorId);
            blippy.setSolar(isSolar);

            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    // Guarded because the card field can be null.
                    if (cardAlwaysOn != null)
                        cardAlwaysOn.toggleTargetEditability();

                    // Data not loaded yet
                    if (!CurrentData.instMeasurement.isDataValid()) {
                        blippy.reset();
                        refreshProgressBar();
                        return;
                    }

                    final InstantMeasurement[] data = CurrentData.instMeasurement.getResource();

                    // If there is no data (len == 0) show error alert
                    if (data.length == 0) {
                        // Wipe out graph data
                        blippy.reset();
                        // Flag set before refreshProgressBar so the recomputed spinner turns off.
                        noDataErrorVisible = true;
                        refreshProgressBar();

                        // Alert user on the first no-data error for a sensor
                        if (!Configs.alreadyShowedNoDataAlert
                                || (lastSensorId != null && !lastSensorId.equals(Configs.sensorId))) {
                            Configs.alreadyShowedNoDataAlert = true;

                            final String message = getResources().getString(R.string.dialog_nodata_message);
                            SpannableString s = new SpannableString(message);

                            ClickableSpan clickSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.nodata_link_url)));
                                    startActivity(intent);
                                }
                            };

                            // The clickable, coloured span covers the first occurrence of the
                            // support phrase in the localized message; tapping it opens the link
                            // resource with ACTION_VIEW.
                            int linkIndex = message.indexOf("Generac support");
                            int linkLength = "Generac support".length();

                            s.setSpan(clickSpan, linkIndex, linkIndex + linkLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            s.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.generacOrange)), linkIndex, linkIndex + linkLength, 0); // set color

                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setTitle(getResources().getString(R.string.dialog_nodata_title))
                                    .setMessage(s)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();

                            //Make the link in dialog clickable
                            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                        }
                        // Recorded even when no alert was shown, so further empty passes for the
                        // same sensor stay silent.
                        lastSensorId = Configs.sensorId;
                        return;
                    }

                    // Non-empty data clears the error flag and re-arms the alert, so a later empty
                    // result alerts again.
                    noDataErrorVisible = false;
                    refreshProgressBar();
                    Configs.alreadyShowedNoDataAlert = false;

                    // Spinner is recomputed after pushing because its condition depends on whether
                    // the graph now shows data.
                    blippy.pushSamples(data);

                    refreshProgressBar();

                    if(lastBaselineThreshold == null) {
                        // Baseline not known yet, force a user info update
                        CurrentData.userInfo.flagForceUpdate();
                    }

                    // Show first-run tip if you have never seen it
                    final SharedPreferences prefs = context.getSharedPreferences("com.jallerio.neuriohome", Context.MODE_PRIVATE);

                    if (!doneShowingFirstTip) {

                        // If the stored tip is off the graph, store a new one or stop showing it
                        long tipX = prefs.getLong("firstTipX", -1);
                        // A stored tip left of the graph's minimum X is unusable: if a tip was
                        // already shown this session it has scrolled off, so tip handling ends and
                        // -1 is stored; otherwise the graph's latest tip X is stored instead.
                        if (tipX < blippy.getGraph().getMinX(false)) {
                            long newTipX = -1;

                            if (startedShowingFirstTip)
                                doneShowingFirstTip = true;
                            else
                                newTipX = blippy.getLastTipX();

                            prefs.edit().putLong("firstTipX", newTipX).commit();
                            tipX = newTipX;
                        }

                        // Show the tip
                        if (tipX > blippy.getGraph().getMinX(false)) {
                            startedShowingFirstTip = true;
                            blippy.getGraph().setVisibleDataTipX(tipX);

                            // Register a listener that clears the shared pref key whenever the tip visibility changes
                            blippy.getGraph().setOnDataTipVisiblilityChanged(new LineGraphView.OnDataTipVisiblilityChanged() {
                                @Override
                                public void onVisibilityChanged(double dataTipX, boolean visible) {
                                    prefs.edit().remove("firstTipX").commit();
                                    doneShowingFirstTip = true;
                                }
                            });
                        }
                    }

                    // Recorded after a successful pass too, so a later empty result for the same
                    // sensor is compared against it.
                    lastSensorId = Configs.sensorId;
                }
            });
        }
    };

    /**
     * Computes the consumption summary on the calling thread, then posts the forecast and solar
     * card changes to the UI thread.
     */
    TimedResource.OnDataRefreshListener dailyConsRefreshListener = new TimedResource.OnDataRefreshListener() {
        @Override
        public void onDataRefreshed() {

            // Invalid daily data hides both the forecast and solar savings cards.
            if (!CurrentData.dailyCons.isDataValid()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cardForecast.setVisibility(View.GONE);
                        cardSolarSavings.setVisibility(View.GONE);
                    }
                });
                return;
            }

            final ConsumptionSummary[] conSummaries = CurrentData.dailyCons.getResource();

            // A null summary leaves both cards in their unavailable state instead of receiving
            // data.
            final ConGenDataSummary conGenDataSummary = CostCalculator.getConGenDataSummary(CurrentData.isTimeOfUse(),
                    conSummaries);
            final boolean dataIsNull = (conGenDataSummary == null);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Solar Savings card
                    if (CurrentData.isSolar(Configs.sensorId)) {
                        cardSolarSavings.setDataAvailability(!dataIsNull);
                        if (!dataIsNull)
                            cardSolarSavings.setData(conGenDataSummary);
                    } else {
                        cardSolarSavings.setVisibility(View.GONE);
                    }

                    // Savings Forecast card
                    if (!dataIsNull) {
                        cardForecast.setVisibility(View.VISIBLE);
                        cardForecast.setData(conGenDataSummary);
                    } else {
                        cardForecast.setDataAvailability(false);
                    }
                }
            });
        }
    };

    /**
     * User info feeds several cards, so this re-runs the daily consumption listener and the
     * always-on refresh before updating the banner.
     */
    TimedResource.OnDataRefreshListener userInfoRefreshListener = new TimedResource.OnDataRefreshListener() {
        @Override
        public void onDataRefreshed() {

            dailyConsRefreshListener.onDataRefreshed();
            refreshAlwaysOn();

            // Show the banner only if it hasn't been seen yet
            updateAlwaysOnBanner();

            // Who is my reseller?
            refreshResellerCard();
        }
    };

    TimedResource.OnDataRefreshListener cobrandRefreshListener = new TimedResource.OnDataRefreshListener() {
        @Override
        public void onDataRefreshed() {
            refreshResellerCard();
        }
    };

    /**
     * Registered on both the usage breakdown and the historic always-on resources, so either
     * refresh rebuilds the pro cards.
     */
    TimedResource.OnDataRefreshListener usageBreakdownRefreshListener = new TimedResource.OnDataRefreshListener() {
        @Override
        public void onDataRefreshed() {
            refreshUsageBreakdownCards();
        }
    };

    TimedResource.OnDataRefreshListener applianceProfileRefreshListener = new TimedResource.OnDataRefreshListener() {
        @Override
        public void onDataRefreshed() {
            refreshUsageBreakdownCards();
        }
    };

    /**
     * Returns the instance of this fragment for the given section number.
     */
    public static EnergyFragment instance(int sectionNumber, Activity activity) {

        // Reuses the existing instance only when the activity already has fragments, reattaching
        // it through Utils; otherwise a new instance gets the section number in its arguments.
        if (self != null && Utils.activityHasFragments(activity))
            self = (EnergyFragment) Utils.attachFragmentToActivity(activity, self, sectionNumber, ARG_SECTION_NUMBER);
        else {
            self = new EnergyFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            self.setArguments(args);
        }

        return self;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.e("DEBUG", "onCreateView called");
        activity = getActivity();
        context = getActivity();

        // Inflated on every onCreateView; the static rootView always points at the newest view.
        rootView = inflater.inflate(R.layout.fragment_energy, container, false);
        pullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);

        // Pull-to-refresh asks every resource to refresh, then recomputes the spinner from data
        // state rather than leaving the layout's own spinner running.
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CurrentData.refreshAll();
                refreshProgressBar();
            }
        });

        // Graph is built inside its container; each card wraps a CardView from the same inflated
        // layout.
        blippy = new JallerioBlippy(activity, (FrameLayout) rootView.findViewById(R.id.layoutGraphContainer));

        refreshProgressBar();
        layoutEnergyCardContainer = (LinearLayout) rootView.findViewById(R.id.layoutEnergyCardContainer);
        bannerAlwaysOn = new AlwaysOnBanner(activity, (CardView) rootView.findViewById(R.id.cardBannerAlwaysOn));
        cardAlwaysOn = new AlwaysOnCard(activity, (CardView) rootView.findViewById(R.id.cardAlwaysOn));
        cardForecast = new ForecastCard(activity, (CardView) rootView.findViewById(R.id.cardForecast));
        cardSolarSavings = new SolarSavingsCard(activity, (CardView) rootView.findViewById(R.id.cardSolarSavings));
        cardUsageBreakdown = new UsageBreakdownCard(activity, (CardView) rootView.findViewById(R.id.cardUsageBreakdown));
        cardSetupApplianceProfile = new SetupApplianceProfileCard(activity, (CardView) rootView.findViewById(R.id.cardSetupApplianceProfile));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.e("DEBUG", "onActivityCreated called");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the tab becomes visible and the view exists, any orientation lock is released.
        super.setUserVisibleHint(isVisibleToUser);

        // If the fragment just became visible (using tab switching),
        //  allow screen rotation again
        if (isVisibleToUser) {
            Activity activity = getActivity();

            if (activity != null && rootView != null)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Enable whole-app orientation when this fragment is visible
        Activity activity = getActivity();

        // Only the active page resets orientation, and only when it is not already unspecified.
        if (activity != null && rootView != null && currentlyVisible && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Other orientation values leave the layout unchanged.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeMode();
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitMode();
        }
    }

    /**
     * Portrait restores the status bar, the system UI and the card column.
     */
    private void setPortraitMode() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getActivity().getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        showEnergyCardContainer();
        blippy.setPortraitMode();
    }

    private void setLandscapeMode() {
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decorView = getActivity().getWindow().getDecorView();
        // Toggle status bar, navigation bar and immersive sticky flags.
        int newUiOptions = decorView.getSystemUiVisibility();
        // XOR toggles each bit: from a plain state all three get set, but a second landscape event
        // without portrait in between clears them again.
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(newUiOptions);

        hideEnergyCardContainer();
        blippy.setLandscapeMode();
    }

    private void hideEnergyCardContainer() {
        layoutEnergyCardContainer.setVisibility(View.GONE);
    }

    private void showEnergyCardContainer() {
        layoutEnergyCardContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Tears down what onStart and onCreateView set up: cached measurements and graph samples are
     * cleared so a new view starts empty, then each listener is removed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clear old graph data
        CurrentData.instMeasurement.resetData();

        blippy.reset();

        // Remove listeners
        CurrentData.instMeasurement.removeRefreshListener(instMeasurementRefreshListener);
        CurrentData.dailyCons.removeRefreshListener(dailyConsRefreshListener);
        CurrentData.userInfo.removeRefreshListener(userInfoRefreshListener);
        CurrentData.cobrand.removeRefreshListener(cobrandRefreshListener);
        CurrentData.usageBreakdown.removeRefreshListener(usageBreakdownRefreshListener);
        // The same listener object is removed from both resources it was added to.
        CurrentData.historicAlwaysOn.removeRefreshListener(usageBreakdownRefreshListener);
        CurrentData.applianceProfile.removeRefreshListener(applianceProfileRefreshListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tip flags reset so each start re-evaluates the stored tip position.
        startedShowingFirstTip = false;
        doneShowingFirstTip = false;

        Utils.hideKeyboard(activity);

        CurrentData.resumeDataRefresh();

        // Start listening for refreshes and refresh if you need to
        CurrentData.instMeasurement.addRefreshListener(instMeasurementRefreshListener);
        CurrentData.dailyCons.addRefreshListener(dailyConsRefreshListener);
        CurrentData.userInfo.addRefreshListener(userInfoRefreshListener);
        CurrentData.cobrand.addRefreshListener(cobrandRefreshListener);
        CurrentData.usageBreakdown.addRefreshListener(usageBreakdownRefreshListener);
        CurrentData.historicAlwaysOn.addRefreshListener(usageBreakdownRefreshListener);
        CurrentData.applianceProfile.addRefreshListener(applianceProfileRefreshListener);

        // Hide banner always on
        bannerAlwaysOn.setVisibility(View.GONE); // show banner only when needed

        if (CurrentData.userInfo.isDataValid())
            updateAlwaysOnBanner();

        // Direct listener calls paint the cached data at once instead of waiting for the next
        // refresh.
        instMeasurementRefreshListener.onDataRefreshed();
        refreshAlwaysOn();

        dailyConsRefreshListener.onDataRefreshed();
        usageBreakdownRefreshListener.onDataRefreshed();
    }

    /**
     * All work is posted to the UI thread because it changes the graph and card views.
     */
    private void refreshAlwaysOn() {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                // Without user info the always-on line is removed from the graph and the card
                // hidden.
                if (!CurrentData.userInfo.isDataValid()) {
                    // No user info: hide the always-on line and card
                    blippy.setAlwaysOn(null);
                    cardAlwaysOn.setVisibility(View.GONE);
                } else {

                    // With no threshold, or the same one as last drawn, the card is marked
                    // unavailable; otherwise the rank is read, the threshold remembered, the line
                    // drawn and the rank set.
                    if (CurrentData.getBaselinePowerThreshold() == null
                            || CurrentData.getBaselinePowerThreshold() == lastBaselineThreshold) {
                        cardAlwaysOn.setDataAvailability(false);
                    } else {
                        Rank alwaysOnRank = CurrentData.getAlwaysOnRank();

                        lastBaselineThreshold = CurrentData.getBaselinePowerThreshold();

                        if (cardAlwaysOn == null)
                            cardAlwaysOn = new AlwaysOnCard(activity, (CardView) rootView.findViewById(R.id.cardAlwaysOn));

                        // Set line on graph
                        blippy.setAlwaysOn(lastBaselineThreshold);
                        //Set description & Rank on AOcard
                        cardAlwaysOn.setRank(alwaysOnRank);
                    }

                    // Always-on value is set on every pass where user info is valid, in both
                    // branches above.
                    cardAlwaysOn.setAlwaysOn(CurrentData.getAlwaysOn(Configs.sensorId));
                }

                refreshProgressBar();
            }
        });

    }

    /**
     * Decides pro-only card visibility on the calling thread and posts the view changes.
     */
    private void refreshUsageBreakdownCards() {

        // A null answer is treated like not pro, hiding both cards.
        Boolean isPro = CurrentData.isPro(Configs.sensorId);

        // Pro only cards
        if (isPro == null || !isPro) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cardSetupApplianceProfile.setVisibility(View.GONE);
                    cardUsageBreakdown.setVisibility(View.GONE);
                }
            });
            return;
        }

        // Stale resources are flagged for a forced update; when they refresh, their listeners call
        // this method again.
        if (!CurrentData.applianceProfile.isDataValid())
            CurrentData.applianceProfile.flagForceUpdate();

        if (!CurrentData.historicAlwaysOn.isDataValid())
            CurrentData.historicAlwaysOn.flagForceUpdate();

        if (!CurrentData.totalCons.isDataValid())
            CurrentData.totalCons.flagForceUpdate();

        // setup appliance profile card (optional)
        final boolean shouldShowProfileCard = CurrentData.applianceProfile.getResource() == null;

        // usage breakdown card (required)
        final boolean hasAppliances = CurrentData.appliances.isDataValid() && CurrentData.appliances.getResource().length > 0;
        final boolean hasAlwaysOn = CurrentData.getAlwaysOn(Configs.sensorId) != null;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hide card if there are no appliances and no alwaysOn
                cardUsageBreakdown.setVisibility(CurrentData.usageBreakdown.isDataValid() && (hasAppliances || hasAlwaysOn) ? View.VISIBLE : View.GONE);
                cardSetupApplianceProfile.setVisibility(shouldShowProfileCard ? View.VISIBLE : View.GONE);
            }
        });

        // populate the usage breakdown card graph
        if (CurrentData.usageBreakdown.isDataValid() && CurrentData.historicAlwaysOn.isDataValid()) {
            cardUsageBreakdown.setData(new ArrayList<>(Arrays.asList(CurrentData.usageBreakdown.getResource())),
                    CurrentData.historicAlwaysOn.getResource(), CurrentData.totalCons.getResource());
        }
    }

    private void refreshResellerCard() {
    }

    /**
     * Called for every page change; visibility is derived by comparing indices, then the spinner
     * recomputed.
     */
    @Override
    public void onPageChanged(int fragmentIndex, int activePage) {
        // This will get called even when not in focus, so keep track
        currentlyVisible = fragmentIndex == activePage;
        refreshProgressBar();
    }

    /**
     * Runs the banner check through Utils.executeWhenConnected; the background step reads the seen
     * flag and posts the banner visibility to the UI thread.
     */
    private void updateAlwaysOnBanner() {
        Utils.executeWhenConnected(activity, new AsyncTask<Context, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... contexts) {
                final boolean shouldShow = CurrentData.alwaysOnBannerIsNotSeen();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerAlwaysOn.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                    }
                });
                return null;
            }
        });
    }

    /**
     * Update the progressbar to show if it's relevant, hide otherwise
     */
    private static void refreshProgressBar() {
        // Spinner shows only when this page is visible, no empty-data error is up, measurements
        // are valid, and the graph is empty or the socket is down; e.g. visible, valid, graph
        // showing data and socket valid gives false.
        if (pullToRefreshLayout != null)
            pullToRefreshLayout.setRefreshing(currentlyVisible
                    && !noDataErrorVisible
                    && CurrentData.instMeasurement.isDataValid()
                    && (!blippy.isShowingData() || !CurrentData.instMeasurement.isSocketValid()));
    }
}
