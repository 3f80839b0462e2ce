/*
 * Shows one appliance's detail page in one of two modes: a list of the appliance's recent events
 * mixed with unknown events offered as questions, or, when the appliance's attributes mark it
 * auto-disaggregated or auto-tagged, a seven-day list of stats. onCreate binds views and
 * listeners. onResume picks the mode, builds the matching adapter and subscribes to shared
 * refreshable resources in CurrentData, and onPause removes those subscriptions again. Events and
 * status callbacks, clicks and the stats runnable all redraw through updateApplianceInfoView,
 * which rebuilds the events list from CurrentData.applianceEvents on each call. Training mode, the
 * having-problems card and the busy card share the fields time0, time1, trainingModeOn,
 * hasProblems and problemsAreShowing, which decide which events become questions or problem rows.
 */
package com.jallerio.neuriohome.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.listadapter.ApplianceEventListAdapter;
import com.jallerio.neuriohome.listadapter.ApplianceStatListAdapter;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.helper.DataRefreshRunnable;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceEvent;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStat;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStatus;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;
import com.jallerio.neuriohome.utils.DisplayRefresherRunnable;
import com.jallerio.neuriohome.utils.JallerioTime;
import com.jallerio.neuriohome.utils.QuestionResponseLogger;
import com.jallerio.neuriohome.utils.Utils;
import com.jallerio.neuriohome.vendor.EndlessScrollListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The launching intent must carry an Appliance under the "SELF_APPLIANCE" extra, because onCreate
 * reads its id and name at once. Views are bound in onCreate, but the lists, adapters and data
 * subscriptions are only set up in onResume, so they are rebuilt each time the page returns to the
 * foreground.
 */
public class ApplianceActivity extends JallerioActivity
{
    private static final String TAG = ApplianceActivity.class.getName();

    /**
     * Intent extra key that is read here and also forwarded to EditApplianceActivity. When it is
     * true for an appliance named "other", onCreate opens the editor straight away.
     */
    public static final String JUST_CREATED = "just_created";
    /**
     * Has two uses: it is the fast events polling interval while this page is resumed, and it
     * converts MINIMUM_TIME_TO_SHOW_CARD from seconds to milliseconds.
     */
    private static final int ONE_SECOND_IN_MILLISECOND = 1000;
    /**
     * Seconds that must pass after time0 before the having-problems card may appear.
     * isGoodTimeToShowCard compares against 15 * 1000 = 15000 ms.
     */
    private static final int MINIMUM_TIME_TO_SHOW_CARD = 15;

    /**
     * Request code passed to startActivityForResult in performEditAppliance and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_EDIT_APPLIANCE = 0;

    // Context
    private Context context;
    /**
     * Refers to the same object as this. Inner callbacks use it to call runOnUiThread, isFinishing
     * and finish on the activity.
     */
    private JallerioActivity currentActivity;

    // The appliance that is currently displayed.
    private Appliance appliance = null;

    // The appliance status associated with this appliance
    private ApplianceStatus applianceStatus = null;

    // Early stage ADA
    private boolean isApplianceAda = false;

    // Adapter for events listview.
    private ApplianceEventListAdapter applianceEventListAdapter = null;

    // Layout for "Ada Detection" message to be displayed for Ada appliances
    private LinearLayout layoutAdaAppliance;

    // Text view of Ada detection message
    private TextView textViewAdaMessage;

    // Text view of Ada detection copy
    private TextView textViewAdaCopy;

    // Pull to refresh layout
    private SwipeRefreshLayout pullToRefreshLayout = null;

    // Repeatedly update the display of relative period.
    private DisplayRefresherRunnable displayRefresherRunnable = null;

    // Disaggregation stats
    private ArrayList<ApplianceStat> applianceStats = null;

    // Adapter for stats for Ada
    private ApplianceStatListAdapter applianceStatsListAdapter = null;

    // Refresh task for the stats in Ada mode
    private DataRefreshRunnable statsRefreshRunnable = new DataRefreshRunnable(5 * 60 * 1000)
    {
        // Fetches stats for the seven whole days that end at today's sensor-time midnight. The
        // runnable is built with 5 * 60 * 1000 = 300000 ms (five minutes), is handed to the stats
        // adapter, and is resumed and paused by onResume and onPause only in the auto-detected
        // mode.
        @Override
        public void run()
        {
            // The base run is called before the null check, so it still runs when no appliance is
            // set.
            super.run();

            if (appliance == null)
                return;

            // Builds the window by truncating the current sensor time to midnight and stepping
            // back seven days. For example, a sensor time of Wednesday 14:30 gives endDate
            // Wednesday 00:00 and startDate the previous Wednesday 00:00.
            Calendar c = Calendar.getInstance();
            c.setTime(JallerioTime.getCurrentSensorTime());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date endDate = c.getTime();
            c.add(Calendar.DATE, -7);
            Date startDate = c.getTime();

            try
            {
                // Both bounds were computed in sensor time, so each is converted with
                // sensorToLocal before the request.
                ApplianceStat[] stats = JallerioClient.getApplianceStats(appliance.id,
                        JallerioTime.sensorToLocal(startDate),
                        JallerioTime.sensorToLocal(endDate));

                // A null result leaves the previous stats, the adapter and the view as they were.
                if (stats != null)
                {
                    // Wraps the returned array in a new ArrayList, so the field holds a resizable
                    // list rather than a fixed-size view of the array.
                    ApplianceActivity.this.applianceStats = new ArrayList<>(Arrays.asList(stats));

                    // applianceStatsListAdapter is created in setupStatsList, and onResume calls
                    // that before it resumes this runnable.
                    ApplianceActivity.this.applianceStatsListAdapter.setData(applianceStats);
                    updateApplianceInfoView();
                }

            }
            catch (JallerioClient.JallerioNotLoggedInException e)
            {
                // Only the not-logged-in exception is caught here; when it occurs, the stats keep
                // their last value.
                Log.e(TAG, "Could not get appliance stats for " + appliance.name, e);
            }
        }
    };

    // Used to decide whether to re-fetch on return
    private Boolean justEdited = false;

    // Events listview.
    private ListView listViewEvents = null;

    // Top bar items.
    private LinearLayout layoutActionBarConsumption;
    private TextView textViewActionBarConsumption;
    private ImageView imageViewActionBarConsumption;

    private LinearLayout layoutActionBarGeneration;
    private TextView textViewActionBarGeneration;

    private ImageView imageViewEdit;

    // Layout and other items for stillLearning state
    private LinearLayout layoutStillLearning;
    private TextView textViewStillLearningName;
    private Button buttonViewAppliances;

    // Appliance info view items.
    private ImageView imageViewIcon;
    private TextView textViewAveragePower;
    private TextView textViewTags;

    // Training Card related items
    private LinearLayout layoutTrainingControls;
    private ImageView imageViewTrainingIndicator;
    private RelativeLayout trainingCardBig;
    private RelativeLayout trainingCardSmall;
    private FrameLayout layoutTrainingCardContainer;

    /**
     * Warning shown only for the appliance named "other", and only while it is untrained or in
     * training mode.
     */
    private RelativeLayout layoutOtherApplianceWarning;

    // Restricts training mode, used for new users.
    private boolean trainingModeOn = false;
    /**
     * Set by the having-problems Yes button. While it is true, updateApplianceInfoView leaves
     * showAsQuestion set on events from other appliances, so those events render as questions.
     */
    private boolean problemsAreShowing = false;
    /**
     * Raised in getApplianceEventsAndQuestions when a candidate event started after time0 (and
     * after time1, once time1 is set). Only toggling training mode clears it, and it is one of the
     * conditions that show the having-problems card.
     */
    private boolean hasProblems = false;
    /**
     * Once a question newer than time0 sets this flag, nothing in this class clears it again.
     * While it is set, the problems scan is skipped and the having-problems card stays hidden.
     */
    private boolean hasNewQuestions = false;

    // count of number of questions there are to be shown to end-user.
    private int questionCount = 0;
    // count of number of problems there are to be shown to end-user
    private int problemsCount = 0;
    // total number of question that are allowed to show, initially defaulted to 3
    private int visibleQuestionCount = 3;

    // Average power for Known Events Only
    private int averagePower;
    /**
     * Number of this appliance's own events found by the last scan. Until updateApplianceInfoView
     * divides it by this count, averagePower holds the sum of their powers rather than an average.
     */
    private int knownEventCount;

    // Blacklist for appliance event questions,
    // prevents questions being asked over and over.
    private ArrayList<ApplianceEvent> blackList = new ArrayList<ApplianceEvent>();

    private Intent intent;

    // having problems time variables
    private Date time0;

    // having problems popover
    private RelativeLayout layoutHavingProblemsCard;
    private Button buttonHavingProblemsCardActionYes;
    private Button buttonHavingProblemsCardDismiss;
    private ImageView imageViewScribbleAppliance;

    private TextView textViewHavingProblemsCardTitle;
    /**
     * Set when the user taps Yes on the having-problems card and cleared when training mode is
     * switched on. Events that start after it only raise hasProblems, while events between time0
     * and time1 are added as problem rows.
     */
    private Date time1;

    // For busy period trainning

    private Button buttonBusyIndicatorDismiss;
    private RelativeLayout layoutBusyIndicator;
    /**
     * Once the busy card is dismissed, it stays hidden for the rest of this activity's life.
     */
    private boolean isBusyCardDismissed = false;

    // Dialog for when the appliance has been deleted
    private AlertDialog alertDialog;

    /**
     * Binds the views and static listeners and reads the appliance from the intent. Data loading
     * and the choice of mode happen later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appliance);

        // time0 must be set before any event scan, because getApplianceEventsAndQuestions and
        // isGoodTimeToShowCard read it without a null check.
        resetTimeZero();
        intent = getIntent();

        context = this;
        currentActivity = this;

        Utils.readPreferences(this);
        // The appliance comes from the intent, while its status comes from the CurrentData cache.
        // The status may be null if statuses have not loaded yet or the appliance no longer
        // exists.
        appliance = (Appliance) getIntent().getSerializableExtra("SELF_APPLIANCE");
        applianceStatus = CurrentData.getApplianceStatus(appliance.id);

        // The title starts from the intent's appliance and is replaced with the status's appliance
        // name in updateApplianceInfoView once a status exists.
        setTopBarTitle(getApplianceName(appliance), FontSize.FONT_REGULAR);

        // Appliance is ADA if it has attributes set and is auto tagged or auto disaggregated
        isApplianceAda = appliance != null &&
                appliance.attributes != null &&
                (appliance.attributes.autoDisagg || appliance.attributes.autoTagged);

        // When there is no status yet, trainingModeOn stays false. For example, a non-auto
        // appliance whose status reports isTrained=false starts in training mode.
        if (applianceStatus != null)
            // For new users, we would hide the training view until appliance is trained.
            trainingModeOn = !isApplianceAda && !applianceStatus.isTrained;

        // Top bar.
        View topBar = this.getTopBar();
        // The power readouts live in the shared top bar, so they are looked up through getTopBar
        // rather than in the content view.
        layoutActionBarConsumption = (LinearLayout) topBar.findViewById(R.id.layoutActionBarConsumption);
        textViewActionBarConsumption = (TextView) topBar.findViewById(R.id.textViewActionbarConsumption);
        imageViewActionBarConsumption = (ImageView) topBar.findViewById(R.id.imageViewActionbarConsumption);

        layoutActionBarGeneration = (LinearLayout) topBar.findViewById(R.id.layoutActionBarGeneration);
        textViewActionBarGeneration = (TextView) topBar.findViewById(R.id.textViewActionBarGeneration);

        // Appliance info. view.
        imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
        textViewTags = (TextView) findViewById(R.id.textViewTags);
        textViewAveragePower = (TextView) findViewById(R.id.textViewAveragePower);

        // One ListView serves both modes; onResume gives it either the events adapter or the stats
        // adapter.
        listViewEvents = (ListView) findViewById(R.id.listViewEvents);

        imageViewEdit = (ImageView) this.findViewById(R.id.imageViewEdit);
        imageViewEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes false, so the editor receives JUST_CREATED=false for an existing
                // appliance.
                performEditAppliance(false);
            }
        });

        // Must run before setupHavingProblemsFeature and before any updateApplianceInfoView call,
        // since those use the training views found here.
        setupTrainingControls();

        // Related to early stage appliance
        layoutStillLearning = (LinearLayout) findViewById(R.id.layoutStillLearning);
        buttonViewAppliances = (Button) this.findViewById(R.id.buttonViewAppliances);
        textViewStillLearningName = (TextView) this.findViewById(R.id.textViewStillLearningName);

        buttonViewAppliances.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close Activity
                ApplianceActivity.this.finish();
            }
        });

        // Refresh layout (pull to refresh).
        this.pullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        // Set refresh callback for pull-to-refresh layout.
        this.pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            // The pull gesture starts no fetch of its own. The spinner is stopped by
            // dataRefreshListener or by the stats branch of updateApplianceInfoView.
            @Override
            public void onRefresh() {}
        });
        // Start spinner right away so it's not slow to click refresh.
        this.pullToRefreshLayout.setRefreshing(true);

        // Also sets the having-problems title and icon from the intent's appliance. Nothing
        // refreshes them later, even after an edit.
        setupHavingProblemsFeature();


        // If this "other" appliance was just created, immediately proceed to the rename/tag process.
        if (appliance.name.equals("other") && getIntent().hasExtra(JUST_CREATED) && getIntent().getBooleanExtra(JUST_CREATED, false))
            performEditAppliance(true);

        layoutAdaAppliance = (LinearLayout) findViewById(R.id.layoutAdaAppliance);

        textViewAdaMessage = (TextView) findViewById(R.id.textViewAdaMessage);
        textViewAdaCopy = (TextView) findViewById(R.id.textViewAdaCopy);

        // Built once and shown by applianceStatusRefreshListener when the status disappears. It
        // cannot be cancelled, so Close, which finishes the activity, is the only way out.
        alertDialog = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.dialog_applianceDeleted_title))
                .setMessage(getResources().getString(R.string.dialog_applianceDeleted_message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.action_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        currentActivity.finish();
                    }
                }).create();
    }

    /**
     * Creates a fresh events adapter on every onResume in events mode, replacing the previous one.
     * It wires the adapter's callbacks so that each user action forces a cloud refresh starting
     * from that event's start.
     */
    private void setupEventsList()
    {
        this.applianceEventListAdapter = new ApplianceEventListAdapter(context, new ArrayList<ApplianceEvent>(), getLayoutInflater());
        this.applianceEventListAdapter.setHideButtonShowing(false);
        this.applianceEventListAdapter.showUnknownsAsQuestions(appliance);
        this.applianceEventListAdapter.setIsDetailPage(true);

        this.applianceEventListAdapter.setOnQuestionInteractionListener(
            new ApplianceEventListAdapter.OnQuestionInteractionListener() {
                // Each answer lowers the number of questions allowed per scan, and the count wraps
                // back to 3 on reaching 0, so it goes 3, 2, 1, 3.
                @Override
                public void onQuestionInteraction(ApplianceEvent question, ApplianceEventListAdapter.OnQuestionInteractionListener.ResponseCode code) {
                    visibleQuestionCount -= 1;
                    if(visibleQuestionCount==0) {
                        visibleQuestionCount = 3;
                    }
                    // todo: could grey out the question for a second
                    pullToRefreshLayout.setRefreshing(true);
                    // NO and CLOSE are logged, which makes isOnBlackList exclude that event from
                    // later scans. YES only affects an appliance that is not yet trained.
                    switch(code)
                    {
                        case NO:
                            QuestionResponseLogger.instance(context).log(question, appliance, QuestionResponseLogger.ResponseCode.NO);
                            break;
                        case CLOSE:
                            QuestionResponseLogger.instance(context).log(question, appliance, QuestionResponseLogger.ResponseCode.CLOSE);
                            break;
                        case YES:
                            // An untrained appliance leaves training mode and hides the card after
                            // a YES; a trained appliance keeps whatever mode it had been toggled
                            // to.
                            if (applianceStatus != null && !applianceStatus.isTrained) {
                                imageViewTrainingIndicator.setActivated(false);
                                setTrainingCardVisibility(false);
                                trainingModeOn = false;
                            }
                            break;
                    }
                    // Starts the refresh window at the answered event's start so the re-fetch
                    // covers it. resetTimeZero also reads this same date into time0.
                    CurrentData.applianceEvents.refreshStartDate = question.start;
                    CurrentData.applianceEvents.flagForceUpdate();
                    CurrentData.refreshCloudData();
                    // Redraws at once from cached data; the re-fetched events then arrive through
                    // dataRefreshListener.
                    ApplianceActivity.this.updateApplianceInfoView();
                }
            });

        this.applianceEventListAdapter.setOnRetagInteractionListener(
                new ApplianceEventListAdapter.OnRetagInteractionListener() {
                    // Unlike an answer, a retag forces the statuses resource rather than the
                    // events one, redraws first, and only then turns on the spinner.
                    @Override
                    public void onRetagInteraction(ApplianceEvent retagging, ApplianceEventListAdapter.OnRetagInteractionListener.ActionCode action) {
                        ApplianceActivity.this.updateApplianceInfoView();
                        CurrentData.applianceEvents.refreshStartDate = retagging.start;
                        CurrentData.applianceStatuses.flagForceUpdate();
                        CurrentData.refreshCloudData();
                        pullToRefreshLayout.setRefreshing(true);
                    }
                });

        this.applianceEventListAdapter.setOnEventInteractionListener(
                new ApplianceEventListAdapter.OnEventInteractionListener() {
                    // Only CONFIRM triggers a refresh; every other code is ignored.
                    @Override
                    public void onEventInteraction(ApplianceEvent event, ApplianceEventListAdapter.OnEventInteractionListener.ResponseCode code) {
                        switch (code) {
                            case CONFIRM:
                                pullToRefreshLayout.setRefreshing(true);
                                CurrentData.applianceEvents.refreshStartDate = event.start;
                                CurrentData.applianceStatuses.flagForceUpdate();
                                CurrentData.refreshCloudData();
                                ApplianceActivity.this.updateApplianceInfoView();
                                break;
                        }
                    }
                });

        this.applianceEventListAdapter.setOnRetagMenuClickedListener(
                new ApplianceEventListAdapter.OnRetagMenuClickedListener() {
                    @Override
                    public void onRetagMenuClicked(View view, int position) {
                        // Posting defers the check until the list has laid out. The list scrolls
                        // only when the tapped row is at or below the last visible position, which
                        // brings an opening menu into view.
                        listViewEvents.post(new Runnable() {
                            @Override
                            public void run() {
                                if( listViewEvents.getLastVisiblePosition() <= position )
                                    listViewEvents.smoothScrollToPosition(position);
                            }
                        });
                    }
                }
        );

        listViewEvents.setAdapter(applianceEventListAdapter);

        // The same endlessScrollListener instance is installed for either adapter.
        setScrollListener();
    }

    /**
     * Starts the stats adapter with an empty list. It receives statsRefreshRunnable, and its data
     * arrives through setData when that runnable gets a result.
     */
    private void setupStatsList()
    {
        applianceStatsListAdapter = new ApplianceStatListAdapter(this, new ArrayList<ApplianceStat>(), getLayoutInflater(), statsRefreshRunnable);

        listViewEvents.setAdapter(applianceStatsListAdapter);

        setScrollListener();
    }

    private void setScrollListener()
    {
        listViewEvents.setOnScrollListener(endlessScrollListener);
    }

    /**
     * Finds the training views and installs the training toggle. It also starts the dot animation
     * loop, which keeps re-posting itself from then on.
     */
    private void setupTrainingControls()
    {
        layoutTrainingControls = (LinearLayout) this.findViewById(R.id.layoutTrainingControls);
        imageViewTrainingIndicator = (ImageView) this.findViewById(R.id.imageViewTrainingIndicator);
        imageViewTrainingIndicator.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Do nothing if not loaded
                if (applianceStatus == null)
                    return;

                // If not trained, do nothing and show a toast
                if (!applianceStatus.isTrained)
                {
                    Toast.makeText(context, getResources().getString(R.string.toast_force_training), Toast.LENGTH_SHORT).show();

                    return;
                }

                // Toggling clears the problems flow. Switching training on re-reads time0 from the
                // events refresh date and clears time1, so only events after that point become
                // questions or problems. Switching it off closes any open retag menus in the list.
                problemsAreShowing = false;
                hasProblems = false;
                trainingModeOn = !trainingModeOn;

                if (trainingModeOn)
                {
                    resetTimeZero();
                    time1 = null;
                }
                else
                    if (applianceEventListAdapter != null)
                        applianceEventListAdapter.hideRetagMenus();

                updateApplianceInfoView();
            }
        });



        layoutTrainingCardContainer = (FrameLayout) findViewById(R.id.layoutTrainingCard);
        trainingCardBig = (RelativeLayout) layoutTrainingCardContainer.findViewById(R.id.cardTrainingBig);
        trainingCardSmall = (RelativeLayout) layoutTrainingCardContainer.findViewById(R.id.cardTrainingSmall);

        // The dot loop starts here and runs whether or not the big card is visible.
        animateDots();

        layoutOtherApplianceWarning = (RelativeLayout) this.findViewById(R.id.layoutOtherApplianceWarning);
    }

    /**
     * Lights each dot child 250 ms apart with a 500 ms transition. Once the child at index 2 has
     * lit, resetDots dims the dots with the same stagger, and 250 ms later the cycle restarts:
     * dots light at 0, 250 and 500 ms, the reset begins at 1000 ms, and the next cycle starts at
     * 1250 ms. The loop continues only if the child at index 2 is an ImageView.
     */
    private void animateDots() {
        if(trainingCardBig != null) {
            // Each dot's drawable must be a TransitionDrawable, otherwise the cast inside the
            // posted runnable throws.
            final LinearLayout layoutLoadingDots = (LinearLayout) trainingCardBig.findViewById(R.id.layoutLoadingDots);
            final int childCount = layoutLoadingDots.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = layoutLoadingDots.getChildAt(i);
                if (view instanceof ImageView) {
                    final ImageView dot = (ImageView) view;
                    final int dotIndex = i;
                    dot.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TransitionDrawable dotTransition = (TransitionDrawable) dot.getDrawable();
                            dotTransition.startTransition(500);

                            if (dotIndex == 2) {
                                layoutLoadingDots.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        resetDots(layoutLoadingDots);
                                        dot.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                animateDots();
                                            }
                                        }, 250);
                                    }
                                }, 500);
                            }
                        }
                    }, i * 250);
                }
            }
        }
    }

    /**
     * Reverses each dot's transition with the same 250 ms stagger, which returns a lit dot to its
     * first image over 500 ms.
     */
    private void resetDots(LinearLayout layoutLoadingDots) {
        final int childCount = layoutLoadingDots.getChildCount();
        for(int i=0; i<childCount; i++) {
            View view = layoutLoadingDots.getChildAt(i);
            if (view instanceof ImageView) {
                final ImageView dot = (ImageView) view;
                dot.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TransitionDrawable dotTransition = (TransitionDrawable) dot.getDrawable();
                        dotTransition.reverseTransition(500);
                    }
                }, i * 250);
            }
        }
    }

    /**
     * Deleted and merged results both close this page. An edit swaps in the returned appliance and
     * sets justEdited, so the onResume that follows reloads all data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case REQUEST_EDIT_APPLIANCE:
                // This is an intercept to handle the various return resultCodes from an edit
                switch (resultCode)
                {
                    case EditApplianceActivity.RESULT_APPLIANCE_DELETED:
                        this.finish();
                        break;
                    case EditApplianceActivity.RESULT_APPLIANCE_EDITED:
                        // The returned appliance replaces the current one. isApplianceAda is
                        // recomputed so that onResume picks the matching list.
                        appliance = (Appliance) data.getExtras().getSerializable("SELF_APPLIANCE");
                        isApplianceAda = appliance.attributes != null &&
                                (appliance.attributes.autoDisagg || appliance.attributes.autoTagged);
                        justEdited = true;
                        break;
                    case EditApplianceActivity.RESULT_APPLIANCE_MERGED:
                        this.finish();
                        break;
                }
            break;
        }
    }

    /**
     * backFlag is forwarded as the JUST_CREATED extra, and the editor's result comes back to
     * onActivityResult under REQUEST_EDIT_APPLIANCE.
     */
    private void performEditAppliance(boolean backFlag)
    {
        Intent i = new Intent(this, EditApplianceActivity.class);
        i.putExtra("SELF_APPLIANCE", this.appliance);
        i.putExtra(ApplianceActivity.JUST_CREATED, backFlag);
        startActivityForResult(i, REQUEST_EDIT_APPLIANCE);
        overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
    }

    /**
     * Chooses the mode on every resume, so an edit that changes the auto attributes switches lists
     * on return. Its registrations are paired with the removals in onPause.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Analytics.trackAppliancePageVisit(appliance);


        // justEdited is set in onActivityResult, which runs before onResume when returning from
        // the editor.
        if (justEdited)
        {
            CurrentData.refreshAll();
            justEdited = false;
        }

        if (!isApplianceAda)
        {
            setupEventsList();

            // Periodically redraws the adapter so relative times stay current; it is replaced
            // along with the adapter on each resume.
            displayRefresherRunnable = new DisplayRefresherRunnable(applianceEventListAdapter);

            // Refresh events a lot faster while this page is showing
            CurrentData.applianceEvents.setInterval(ONE_SECOND_IN_MILLISECOND);
            // Added on every resume and removed on every pause, so at most one registration exists
            // while the page is visible.
            CurrentData.applianceEvents.addRefreshListener(dataRefreshListener);
        }
        else
        {
            setupStatsList();

            displayRefresherRunnable = new DisplayRefresherRunnable(applianceStatsListAdapter);

            statsRefreshRunnable.resume();
        }

        displayRefresherRunnable.resume();
        // The shared CurrentData refresh loop is resumed here and paused again in onPause.
        CurrentData.dataRefreshRunnable.resume();

        // The status and measurement listeners are registered in both modes.
        CurrentData.applianceStatuses.addRefreshListener(applianceStatusRefreshListener);
        CurrentData.instMeasurement.addRefreshListener(sampleRefreshListener);

        // Show spinner for the activity, while we fetch for the first time
        pullToRefreshLayout.setRefreshing(true);

        // Forces statuses and events to be fetched again. The spinner turned on above clears when
        // events arrive (events mode) or when stats exist (stats mode).
        refreshData();

        if (this.displayRefresherRunnable != null)
            this.displayRefresherRunnable.resume();

        // Update the information so that it represents the last appliance properly
        sampleRefreshListener.onDataRefreshed();
        // Draws at once from cached data, so the page is filled in while the fetch runs.
        updateApplianceInfoView();
    }

    /**
     * Removes the listeners added in onResume and restores the slower events interval. It also
     * flags statuses for a forced update before pausing the shared loop.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (this.displayRefresherRunnable != null)
            this.displayRefresherRunnable.pause();

        if (!isApplianceAda)
        {
            // Force back to check on interval
            CurrentData.applianceEvents.removeRefreshListener(dataRefreshListener);
            // EVENTS_PULL = 300,000 ms, the slower interval used when this page is not showing.
            CurrentData.applianceEvents.setInterval(CurrentData.EVENTS_PULL);
        }
        else
            statsRefreshRunnable.pause();

        CurrentData.instMeasurement.removeRefreshListener(sampleRefreshListener);
        CurrentData.applianceStatuses.removeRefreshListener(applianceStatusRefreshListener);
        CurrentData.applianceStatuses.flagForceUpdate();

        CurrentData.dataRefreshRunnable.pause();
    }

    /**
     * Dismisses the deleted dialog if it is still showing, so it does not outlive the activity's
     * window.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }

    /**
     * Every finish, including those from onActivityResult, the dialog and the still-learning
     * button, plays the left-in and right-out slide.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }

    /**
     * Redraw entry point used by listeners, clicks and the stats runnable. It always posts its
     * work to the UI thread, so callers on other threads may use it, and it rescans all cached
     * events on each call.
     */
    private void updateApplianceInfoView()
    {
        this.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                // Falls back to the unidentified icon while no appliance is set.
                imageViewIcon.setImageResource((appliance != null) ? appliance.getIcon(context) : R.drawable.unidentified);

                // For now we only update the title if we have an appliance status (for the most up-to-date title)
                if (applianceStatus != null)
                    setTopBarTitle(getApplianceName(applianceStatus.appliance), FontSize.FONT_REGULAR);

                // show other appliance warning only on other
                layoutOtherApplianceWarning.setVisibility((appliance.name.equals("other") && ((applianceStatus != null && !applianceStatus.isTrained) || trainingModeOn)) ? View.VISIBLE : View.GONE);

                // set list of tag view
                if (applianceStatus != null) {
                    // Joins the tags with ", " and cuts the result to 27 characters plus "..."
                    // when it is longer than 30, so a 35-character string shows as 30 characters.
                    // An empty tag array shows the placeholder instead.
                    String[] tagList = applianceStatus.appliance.tags;
                    String tagString = "";
                    for(String atag: tagList) {
                        tagString = tagString + (tagString.isEmpty()? "" : ", ")+ atag;
                    }
                    textViewTags.setText( (!tagString.equals("")) ?
                            ((tagString.length() > 30) ? (tagString.substring(0, 27) + "...") : tagString) : getResources().getString(R.string.placeholder_tags));
                }

                // Reset question count
                questionCount = 0;
                // The counters are reset before each scan, so the limits in
                // getApplianceEventsAndQuestions apply per redraw.
                problemsCount = 0;

                // Update appliance list.
                if(!isApplianceAda && CurrentData.applianceEvents.isDataValid()) {
                    layoutTrainingControls.setVisibility(View.VISIBLE);
                    ApplianceEvent[] allEvents = CurrentData.applianceEvents.getResource();

                    ArrayList<ApplianceEvent> applianceEvents = getApplianceEventsAndQuestions(allEvents, new ArrayList<ApplianceEvent>());
                    // showAsQuestion lives on the Appliance objects held in the cached events.
                    // Unless the problems view is open, it is cleared here, so rows marked in an
                    // earlier problems pass stop rendering as questions.
                    for (ApplianceEvent ev: applianceEvents) {
                        if (ev.appliance.showAsQuestion && !problemsAreShowing)
                            ev.appliance.showAsQuestion=false;
                    }

                    // Update the events data.
                    applianceEventListAdapter.setData(applianceEvents);
                    applianceEventListAdapter.notifyDataSetChanged();

                    if (applianceStatus != null) {

                        // The indicator is active, and the card shown, whenever the appliance is
                        // untrained or training mode is on.
                        imageViewTrainingIndicator.setActivated(!applianceStatus.isTrained || trainingModeOn);

                        // Must come after setData, because the card's size depends on whether the
                        // adapter now has rows.
                        setTrainingCardVisibility(!applianceStatus.isTrained || trainingModeOn);

                    }

                    String averagePowerString;
                    if (knownEventCount > 0) {
                        // Divides the field in place, turning the sum into an average. For
                        // example, 100, 200 and 300 W give 600 / 3 = 200, and the integer division
                        // drops any remainder. The plural "s" is added only above 1.
                        averagePower = averagePower / knownEventCount;
                        averagePowerString = NumberFormat.getNumberInstance(Locale.US).format(averagePower);
                        averagePowerString = averagePowerString + " " + getResources().getString(R.string.unit_watt) + (averagePower > 1 ? "s" : "") + " " + getResources().getString(R.string.units_avg);
                        textViewAveragePower.setText(averagePowerString);
                        textViewAveragePower.setVisibility(View.VISIBLE);
                    }else
                        textViewAveragePower.setText("- " + getResources().getString(R.string.unit_watt) + "s "+getResources().getString(R.string.units_avg));

                    // The card needs training mode on, no new questions, a detected problem, the
                    // problems list closed, and at least 15 s since time0.
                    layoutHavingProblemsCard.setVisibility(trainingModeOn && !hasNewQuestions && hasProblems && !problemsAreShowing && isGoodTimeToShowCard() ? View.VISIBLE : View.GONE);

                    // if user is in training, then show the busy period card
                    layoutBusyIndicator.setVisibility((CurrentData.isBusyPeriod() && (trainingModeOn || (applianceStatus != null && !applianceStatus.isTrained)) && !isBusyCardDismissed) ? View.VISIBLE : View.GONE);

                    if (!CurrentData.applianceEvents.notDoneBackloading() && CurrentData.applianceEvents.shouldLazyLoadNext())
                        CurrentData.applianceEvents.notDoneLazyLoading();
                }

                // Early stage appliance test
                if (isApplianceAda)
                {
                    // Not relevant for Ada
                    layoutTrainingControls.setVisibility(View.GONE);
                    setTrainingCardVisibility(false);

                    // Without a status, the auto-detect messages are formatted without a name.
                    String name = "";
                    if (applianceStatus != null)
                        name = getApplianceName(applianceStatus.appliance);

                    textViewAdaCopy.setText(String.format(context.getResources().getString(R.string.ada_autoDetect_copy), name));
                    textViewAdaMessage.setText(String.format(context.getResources().getString(R.string.ada_autoDetect_message), name));

                    // applianceStats stays null until statsRefreshRunnable gets a result. Until
                    // then only the dash average is shown and the spinner keeps running.
                    if (applianceStats != null)
                    {
                        applianceStatsListAdapter.setData(applianceStats);
                        applianceStatsListAdapter.notifyDataSetChanged();
                        pullToRefreshLayout.setRefreshing(false);

                        if (applianceStats.size() > 0)
                        {
                            // Show the Ada-generated appliances
                            pullToRefreshLayout.setVisibility(View.VISIBLE);
                            layoutAdaAppliance.setVisibility(View.VISIBLE);
                            layoutStillLearning.setVisibility(View.GONE);

                            // This local shadows the field and takes the mean of the per-stat
                            // averages, rounded for display. For example, 120.4 and 130.0 give
                            // 125.2, shown as 125. Only exactly 1.0 drops the plural "s".
                            double averagePower = 0;
                            for (ApplianceStat s : applianceStats)
                            {
                                averagePower += s.averagePower;
                            }
                            averagePower /= applianceStats.size();

                            textViewAveragePower.setText((int) Math.round(averagePower) + " " +
                                    context.getResources().getString(R.string.unit_watt) +
                                    ((averagePower == 1.0) ? "" : "s") + " " +
                                    getResources().getString(R.string.units_avg));
                        }
                        else
                        {
                            // Appliance is still learning, show the appliance name
                            layoutAdaAppliance.setVisibility(View.GONE);
                            pullToRefreshLayout.setVisibility(View.GONE);
                            layoutStillLearning.setVisibility(View.VISIBLE);

                            textViewStillLearningName.setText(String.format(context.getResources().getString(R.string.ada_learning_message), name));
                        }
                    }
                    else
                        textViewAveragePower.setText("- " + getResources().getString(R.string.unit_watt) + "s "+getResources().getString(R.string.units_avg));
                }
                else
                    layoutStillLearning.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Measures wall-clock time since time0. For example, time0 at 10:00:00 and now at 10:00:20
     * give 20000 ms, which is at least 15000, so the method returns true. Because time0 can come
     * from an older refresh date, the wait may already be over when it is set.
     */
    private boolean isGoodTimeToShowCard() {
        Date now = new Date();
        long ms_passed = now.getTime() - time0.getTime();
        // time is not really big enough to show the card
        if ( ms_passed < MINIMUM_TIME_TO_SHOW_CARD * ONE_SECOND_IN_MILLISECOND)
            return false;

        return true;
    }

    /**
     * Scans all cached events once and appends to onlyThisAppliance. It adds this appliance's own
     * events, which are summed into averagePower and counted, and unknown events guessed as this
     * appliance (or any unknown when viewing "other") as questions. In training mode without new
     * questions it also adds candidate problem events. It sets hasNewQuestions and hasProblems and
     * reads questionCount and problemsCount, so callers reset those counters first.
     */
    private ArrayList<ApplianceEvent> getApplianceEventsAndQuestions(ApplianceEvent[] allEvents, ArrayList<ApplianceEvent> onlyThisAppliance) {
        int i = 0;

        averagePower = 0;
        knownEventCount = 0;

        Date first_event = null;
        Date last_event = null;

        // A null array gives an empty result with zero totals.
        while(allEvents!=null && i < allEvents.length) {
            ApplianceEvent ev = allEvents[i++];
            // This local shadows the field; this.appliance is the appliance shown on the page.
            Appliance appliance = ev.appliance;

            // extract the known events for this appliance
            if(this.appliance.id.equals(appliance.id)) {
                onlyThisAppliance.add(ev);

                averagePower += ev.averagePower;

                if ((first_event == null) || ev.start.before(first_event))
                    first_event = ev.start;

                // An event with no end leaves last_event unchanged.
                if (ev.end != null && ((last_event == null) || ev.end.after(last_event)))
                    last_event = ev.end;

                knownEventCount++;

            } else {
                // appliance name is not known
                if (ev.appliance.name.equals( getResources().getString(R.string.unknown_appliance_name) )) {
                    // An unknown event is a question candidate when it is guessed as this
                    // appliance, or for any unknown event when viewing "other".
                    if(ev.guesses.containsKey(this.appliance.name) || this.appliance.name.equals("other")) {
                        // Capped at visibleQuestionCount: with 3 allowed, a fourth qualifying
                        // unknown event is skipped. Events logged as NO or CLOSE are excluded.
                        if (questionCount < visibleQuestionCount && !isOnBlackList(ev)) { // Include given limit
                            // add question only if either of the following is satisfied
                            // 1. the appliance is trained and it is in training mode
                            // 2. the appliance is not trained and the ev started after time0

                            if ( applianceStatus != null &&
                                     ((!applianceStatus.isTrained && ev.start.after(time0)) ||
                                     (applianceStatus.isTrained && trainingModeOn)) ) {

                                questionCount++;
                                if (time0.before(ev.start)) // this over rides the hasProblems condition and won't show having problems card
                                    hasNewQuestions = true;
                                onlyThisAppliance.add(ev);
                            }
                        }
                    }
                }
            }
            // training mode is on and there are no question to be answerd.
            if (!hasNewQuestions && trainingModeOn) {
                // Problem candidates are events already labelled with another, trained appliance
                // whose guesses include this one, or any such event when viewing "other". The
                // status is looked up by the event's appliance id.
                if (CurrentData.getApplianceStatus(appliance.id)!=null && CurrentData.getApplianceStatus(appliance.id).isTrained) {
                    // if we are viewing "other", allow events from other appliances
                    if((ev.guesses.containsKey(this.appliance.name) || this.appliance.name.equals("other"))
                            && !ev.appliance.equals(this.appliance) && problemsCount < visibleQuestionCount && !isOnBlackList(ev)) {
                        // discard events before fix time and between two times

                        if (ev.start != null && time0.before(ev.start)) {
                            // Before time1 exists, any event newer than time0 only raises
                            // hasProblems. After Yes, events later than time1 also only raise it,
                            // while events between time0 and time1 are added as rows marked
                            // showAsQuestion.
                            if (time1 == null || (time1 != null && ev.start.after(time1))) { // the start time is not smaller time1
                                hasProblems = true;
                            } else if ((time1 != null && ev.start.before(time1)) || (time1 != null && ev.start.after(time1))) { // slack time period
                                ev.appliance.showAsQuestion = true;
                                onlyThisAppliance.add(ev);
                                problemsCount++;
                            }
                        }
                    }
                }
                // event is unknow and training mode on is true and so show it as a question.
                if (ev.start != null && time0.before(ev.start) &&
                        problemsCount < visibleQuestionCount &&
                        ev.appliance.name.equals( getResources().getString(R.string.unknown_appliance_name) ) &&
                        !ev.guesses.containsKey(this.appliance.name)) {
                        // Uses the same time0 and time1 split for unknown events not guessed as
                        // this appliance. These rows count toward problemsCount rather than
                        // questionCount, and showAsQuestion is not set on them.
                        if (applianceStatus != null && (!applianceStatus.isTrained || (applianceStatus.isTrained && trainingModeOn))) {
                            if (time1 == null || (time1!=null && ev.start.after(time1)))
                                hasProblems = true;
                            else if ((time1 !=null && ev.start.before(time1)) || (time1 !=null && ev.start.after(time1))) {// slack time period
                                onlyThisAppliance.add(ev);
                                problemsCount++;
                            }
                        }

                }

            }
        }

        // Returns the same list that was passed in; updateApplianceInfoView passes a new list each
        // time.
        return onlyThisAppliance;
    }

    /**
     * Updates the top-bar power readouts from the latest instant measurement. When the data is
     * invalid, both readouts become invisible but keep their space.
     */
    private TimedResource.OnDataRefreshListener sampleRefreshListener = new TimedResource.OnDataRefreshListener()
    {
        @Override
        public void onDataRefreshed()
        {
            currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    if (!CurrentData.instMeasurement.isDataValid()) {
                        layoutActionBarConsumption.setVisibility(View.INVISIBLE);
                        layoutActionBarGeneration.setVisibility(View.INVISIBLE);
                    } else {
                        layoutActionBarConsumption.setVisibility(View.VISIBLE);
                        // The generation readout appears only for solar sensors and is removed
                        // from the layout otherwise.
                        layoutActionBarGeneration.setVisibility(CurrentData.isSolar(Configs.sensorId)?View.VISIBLE:View.GONE);

                        InstantMeasurement[] series = CurrentData.instMeasurement.getResource();
                        // An empty series shows dashes while leaving both layouts visible.
                        if (series.length == 0) {
                            textViewActionBarConsumption.setText("-"); //should we auto-grey out this metric?
                            textViewActionBarGeneration.setText("_");
                        } else {
                            // The first element of the series is taken as the current reading.
                            InstantMeasurement current = series[0];
                            textViewActionBarConsumption.setText(
                                    NumberFormat.getNumberInstance(Locale.US).format(Math.round(current.consumptionPower)) +
                                            " " + getResources().getString(R.string.units_watts_short));
                            // Generation is shown in tenths of a kilowatt. For example, 1234 W
                            // gives round(12.34) = 12, then 12 / 10 = 1.2 kW.
                            textViewActionBarGeneration.setText(
                                    NumberFormat.getNumberInstance(Locale.US).format(Math.round(current.generationPower / 100.0f) / 10.0f) +
                                            " " + getResources().getString(R.string.unit_kilowatts));
                        }

                        // The icon is green when consumption is at or below the baseline, or when
                        // no baseline is known. It is red above the baseline, or when a baseline
                        // exists but there is no reading.
                        Double baseline = CurrentData.getBaselinePowerThreshold();
                        int resource;
                        if (baseline != null)
                            resource = (series.length > 0) && (series[0].consumptionPower <= baseline ) ? R.drawable.ic_lightening_green : R.drawable.ic_lightening_red;
                        else
                            resource = R.drawable.ic_lightening_green;
                        imageViewActionBarConsumption.setImageResource(resource);
                    }
                }});
        }
    };

    /*
     * The data listener that updates view from refresh event
     */
    private TimedResource.OnDataRefreshListener dataRefreshListener = new TimedResource.OnDataRefreshListener()
    {

        // Registered only in events mode, while the events interval is set to one second. Each
        // events refresh stops the spinner and redraws.
        @Override
        public void onDataRefreshed()
        {
            ApplianceActivity.this.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // the events have come: the refresh the spinner shows is over
                    pullToRefreshLayout.setRefreshing(false);
                    updateApplianceInfoView();
                }
            });
        }
    };

    /**
     * Re-reads this appliance's status on each statuses refresh. A missing status forces a refetch
     * and shows the deleted dialog. A present status replaces appliance with the status's copy and
     * hides the dialog again.
     */
    private TimedResource.OnDataRefreshListener applianceStatusRefreshListener = new TimedResource.OnDataRefreshListener()
    {
        @Override
        public void onDataRefreshed()
        {
            currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    applianceStatus = CurrentData.getApplianceStatus(appliance.id);

                    if (applianceStatus == null)
                    {
                        // This appliance status was deleted, so show the dialog
                        CurrentData.applianceStatuses.flagForceUpdate();
                        CurrentData.refreshCloudData();
                        if (pullToRefreshLayout != null)
                            pullToRefreshLayout.setRefreshing(true);

                        // The isFinishing check keeps the dialog off a closing activity, and the
                        // isShowing check stops it from being shown twice.
                        if (alertDialog != null && !alertDialog.isShowing() && !currentActivity.isFinishing())
                            alertDialog.show();
                    }
                    else
                    {
                        // Update to make sure we have the most up-to-date version of the appliance
                        appliance = applianceStatus.appliance;
                        // The mode flag may change here, but the list and adapter only switch at
                        // the next onResume.
                        isApplianceAda = appliance.attributes != null &&
                                (appliance.attributes.autoDisagg || appliance.attributes.autoTagged);

                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();
                    }

                    updateApplianceInfoView();
                }
            });

        }
    };

    /**
     * Reaching the end of the list sends the page and item count to loadMoreEvents.
     */
    private EndlessScrollListener endlessScrollListener = new EndlessScrollListener()
    {
        @Override
        public void onLoadMore(int page, int totalItemsCount)
        {
            ApplianceActivity.this.loadMoreEvents(page, totalItemsCount);
        }
    };

    /**
     * Ignores its View argument and forces the same refetch that onResume does.
     */
    public void onRefreshStarted(View view)
    {
        refreshData();
    }

    /**
     * Marks both statuses and events for a forced update, then asks CurrentData to refresh from
     * the cloud.
     */
    private void refreshData()
    {
        CurrentData.applianceStatuses.flagForceUpdate();
        CurrentData.applianceEvents.flagForceUpdate();
        CurrentData.refreshCloudData();
    }

    /**
     * When hidden, the whole container is gone. When shown, the small card appears if the events
     * adapter has rows, and the big card with the name if it is empty. The visible path reads
     * applianceEventListAdapter.
     */
    private void setTrainingCardVisibility(Boolean isVisible) {
        if(!isVisible) {
            layoutTrainingCardContainer.setVisibility(View.GONE);
            return;
        }
        layoutTrainingCardContainer.setVisibility(View.VISIBLE);
        // The row count decides the card size; it includes questions and problem rows, not only
        // this appliance's own events.
        boolean hasItems = applianceEventListAdapter.getCount() > 0;
        trainingCardSmall.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        trainingCardBig.setVisibility(hasItems ? View.GONE : View.VISIBLE);

        if (applianceEventListAdapter.getCount() > 0) {
            TextView textViewTrainingTitle = (TextView) trainingCardSmall.findViewById(R.id.textViewTrainingTitle);
            // The small card's title uses the lowercased display name.
            textViewTrainingTitle.setText(String.format(getResources().getString(R.string.question_tag_title), getApplianceName(appliance).toLowerCase()));
        }else {
            TextView textViewApplianceName = (TextView) trainingCardBig.findViewById(R.id.textViewApplianceName);
            // Measures the name plus "!" to get a character limit of at most 20. A longer name is
            // cut to limit minus 3 characters plus "...": with a limit of 20 and a 25-character
            // name, 26 > 20, so the card shows 17 characters, "..." and "!".
            int allowedTextLength = measureApplianceNameCharLimit(trainingCardBig, getApplianceName(appliance)+"!");
            String truncatedName = "";
            if(getApplianceName(appliance).length()+1 > allowedTextLength) {
                truncatedName = getApplianceName(appliance).substring(0, allowedTextLength-3) + "...";
            }
            textViewApplianceName.setText( (truncatedName.equals("")) ? getApplianceName(appliance) + "!" : truncatedName+"!");
        }
    }

    /**
     * Estimates how many characters fit beside the scribble image. It takes the screen width minus
     * the image's measured width and divides by the average glyph width of str, capping the result
     * at 20. For example, 600 px minus 200 px at 40 px per character gives 10.
     */
    private int measureApplianceNameCharLimit(View view, String str) {
        TextView applianceName = (TextView) view.findViewById(R.id.textViewApplianceName);
        ImageView imageViewScribbleMessageTrainingCardBig = (ImageView) view.findViewById(R.id.imageViewScribbleMessageTrainingCardBig);
        // measure(0, 0) passes unspecified specs, so the image reports its natural width even
        // before layout.
        imageViewScribbleMessageTrainingCardBig.measure(0,0);

        Rect bounds = new Rect();
        TextPaint textPaint = applianceName.getPaint();
        textPaint.getTextBounds(str, 0, str.length(), bounds);
        int textWidth = bounds.width();
        int averageWidthPerLetter = textWidth / str.length();
        int screenWidthAcceptable = (int) Utils.getDeviceScreenWidth(this) - imageViewScribbleMessageTrainingCardBig.getMeasuredWidth();
        return screenWidthAcceptable/averageWidthPerLetter >= 20 ? 20 : screenWidthAcceptable/averageWidthPerLetter;
    }

    /**
     * An event counts as blacklisted once the logger holds a dismissal or a disconfirmation for it
     * paired with this appliance.
     */
    private Boolean isOnBlackList(ApplianceEvent ev) {
        if (QuestionResponseLogger.instance(this).hasDismissedEvent(ev, this.appliance)
                || QuestionResponseLogger.instance(this).hasDisconfirmedEvent(ev, this.appliance)) {
            return true;
        }
        return false;
    }

    /**
     * Display names go through the configured appliance config instead of using appliance.name
     * directly.
     */
    private String getApplianceName(Appliance appliance) {
        return Configs.instance(context).applianceConfig.getApplianceName(appliance);
    }

    /**
     * Looks up a drawable named ic_scribble_ followed by the raw appliance name, so "other" looks
     * for ic_scribble_other. getIdentifier returns 0 when no such drawable exists, and the method
     * then falls back to the unidentified icon.
     */
    private int getHavingProblemApplianceIcon(Appliance appliance) {
        String appliance_name = "ic_scribble_"+appliance.name;

        Log.d(TAG, "appliance name is: "+appliance_name);

        int resourceId = context.getResources().getIdentifier(appliance_name, "drawable", context.getPackageName());

        return resourceId > 0 ? resourceId : R.drawable.ic_appliance_unidentified_active;
    }

    /**
     * time0 follows the events refresh start, which the question handlers move to the answered
     * event's start. When no refresh start is set, it falls back to the current time.
     */
    private void resetTimeZero() {
        time0 = CurrentData.applianceEvents.refreshStartDate;
        if (time0 == null)
            time0 = new Date();
    }

    /**
     * Binds the busy card and the having-problems card and wires their buttons. Both cards are
     * shown or hidden later by updateApplianceInfoView.
     */
    private void setupHavingProblemsFeature() {

        layoutBusyIndicator = (RelativeLayout) this.findViewById(R.id.layoutBusyIndicator);
        buttonBusyIndicatorDismiss = (Button) this.findViewById(R.id.buttonBusyIndicatorDismiss);
        buttonBusyIndicatorDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the card at once, and the flag keeps later redraws from showing it again.
                layoutBusyIndicator.setVisibility(View.GONE);
                isBusyCardDismissed=true;
                updateApplianceInfoView();
            }
        });

        layoutHavingProblemsCard = (RelativeLayout) this.findViewById(R.id.layoutHavingProblemsCard);
        buttonHavingProblemsCardActionYes = (Button) this.findViewById(R.id.buttonHavingProblemsActionYes);
        buttonHavingProblemsCardDismiss = (Button) this.findViewById(R.id.buttonHavingProblemsActionDismiss);
        imageViewScribbleAppliance = (ImageView) this.findViewById(R.id.imageViewHavingProblemsAppliance);
        textViewHavingProblemsCardTitle = (TextView) this.findViewById(R.id.textViewHavingProblemsTitle);

        // The title uses the lowercased display name: a 20-character name shows as its first 17
        // characters plus "...".
        String app_name = getApplianceName(appliance).toLowerCase();

        if (app_name.length() > 17) { // card can place up to 17 chars
            app_name = app_name.substring(0, 17) + "...";
        }
        textViewHavingProblemsCardTitle.setText(String.format(getResources().getString(R.string.having_problems_alert_title), app_name));
        imageViewScribbleAppliance.setImageResource(getHavingProblemApplianceIcon(appliance));

        buttonHavingProblemsCardActionYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // time1 marks the moment the user asked for help. Flipping problemsAreShowing lets
                // the next scan add problem rows as questions and hides the card.
                time1 = new Date();
                problemsAreShowing=!problemsAreShowing;

                Analytics.havingProblems(appliance.name, true);
                updateApplianceInfoView();
            }
        });

        buttonHavingProblemsCardDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads time0, which can push the card's return back through
                // isGoodTimeToShowCard. The card is hidden only until a later redraw finds its
                // conditions met again.
                resetTimeZero();

                Analytics.havingProblems(appliance.name, false);

                layoutHavingProblemsCard.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs only while the events resource reports more data to lazy-load. It turns the spinner on,
     * fetches more events in the background once connected, and on success clears the scroll
     * listener's loading flag so it can request the next page.
     */
    private void loadMoreEvents(int page, int totalItemsCount)
    {
        if (!CurrentData.applianceEvents.notDoneLazyLoading())
            return;

        int startingSize = CurrentData.applianceEvents.getResource().length;

        pullToRefreshLayout.setRefreshing(true);

        Utils.executeWhenConnected(currentActivity, new AsyncTask<Context, Integer, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Context... params)
            {
                // No fetch happens while the adapter is missing or filtered.
                if (applianceEventListAdapter == null || applianceEventListAdapter.isFiltered())
                    return false;

                // In stats mode nothing is fetched, yet the result is still true.
                if (!isApplianceAda)
                    CurrentData.applianceEvents.fetchMore(false);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                if (result && CurrentData.applianceEvents.isDataValid() && applianceEventListAdapter != null && endlessScrollListener != null && endlessScrollListener.isLoading())
                    endlessScrollListener.setLoading(false);
            }
        });
    }
}
