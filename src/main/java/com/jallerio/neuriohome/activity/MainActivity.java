/*
 * Runs the app's main tabbed screen, or a splash screen when the user is logged out or offline.
 * populateViewPager builds the tabs from the role and sensor flags in Configs, and
 * checkIfPagerNeedsRepopulation rebuilds them whenever refreshed user info or roles change those
 * flags. sampleRefreshListener keeps the top bar in step with the latest
 * CurrentData.instMeasurement sample. processIntent routes deep links and notification extras to
 * tabs, dialogs or other activities. onResume registers the refresh, tips and token listeners and
 * speeds up polling; onPause removes those listeners and slows polling again, so the two must stay
 * paired.
 */
package com.jallerio.neuriohome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.CostCalculator;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.TipsManager;
import com.jallerio.neuriohome.customComponents.LockableViewPager;
import com.jallerio.neuriohome.fragment.AppliancesFragment;
import com.jallerio.neuriohome.fragment.EnergyFragment;
import com.jallerio.neuriohome.fragment.EventsFragment;
import com.jallerio.neuriohome.fragment.HistoryFragment;
import com.jallerio.neuriohome.fragment.MoreFragment;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;
import com.jallerio.neuriohome.neuriowrapper.model.UserRole;
import com.jallerio.neuriohome.notification.DeleteNotificationBroadcastReceiver;
import com.jallerio.neuriohome.notification.NotificationHelper;
import com.jallerio.neuriohome.utils.Utils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a TipsManager listener only between onResume and onPause, so onNewTipReceived
 * fires only while this screen is in the foreground.
 */
public class MainActivity extends JallerioActivity implements TipsManager.NewTipsListener {
	private static final String TAG = MainActivity.class.getCanonicalName();

	@SuppressWarnings("unused")
	public static Looper threadLooper = Looper.getMainLooper();

	/**
	 * Always the same object as this; it is set in onCreate so anonymous listeners and the
	 * fragment factories can reach the activity.
	 */
	private JallerioActivity currentActivity;
	/**
	 * One progress dialog serves both login and data loading. startLoadingDialog creates it on the
	 * UI thread, and dismissLoadingDialog and onDestroy close it.
	 */
	private ProgressDialog loginDialog;
	private PageChangeListener[] pageChangeListeners = new PageChangeListener[4];
	private Context context;
	private SectionsPagerAdapter sectionsPagerAdapter;
	private LockableViewPager viewPager;

	private ImageView imageViewActionBarConsumption;
	private ImageView imageViewActionBarGeneration;
	private LinearLayout layoutBottomMenu;
	private LinearLayout layoutActionBarConsumption;
	private LinearLayout layoutActionBarGeneration;
	private RelativeLayout layoutPowerActionBar;
	private RelativeLayout layoutEnergy;
	private TextView textViewNotificationCount;
	private TextView textViewGenerationCost;
	private TextView textViewGenerationPower;
	private TextView textViewConsumptionCost;
	private TextView textViewConsumptionPower;
	private TextView textViewActionBarConsumption;
	private TextView textViewActionBarGeneration;
	private TextView buttonEnergy;
	private TextView buttonAppliances;
	private TextView buttonEvents;
	private TextView buttonHistory;
	private TextView buttonMore;

	private static final String ACTION_LOGIN_TIMEOUT = "login_timeout";
	private static final int ITEM_NUM_ENERGY = 0;
	/**
	 * Index of the selected tab, kept across rebuilds. populateViewPager clamps it to the new tab
	 * count, and a change in pro status resets it to 0.
	 */
	private int currentPage = 0;

	/**
	 * fragments, buttons and pageNames are filled in step by populateViewPager, so index i in each
	 * refers to the same tab; More is always the last entry.
	 */
	ArrayList<Fragment> fragments;
	ArrayList<String> pageNames;
	ArrayList<TextView> buttons;
	/**
	 * Set when refreshed user data no longer matches the built tabs. While it stays true,
	 * populateViewPager leaves the loading dialog up.
	 */
	private boolean viewPagerNeedsRepopulation = false;

	/**
	 * A java.util.Timer cannot schedule again once cancelled, so onPause records the cancel in
	 * timerAlreadyCancelled and onResume replaces the timer.
	 */
	private Timer splashScreenTimer = new Timer();
	private Boolean timerAlreadyCancelled = false;
	/**
	 * True when onCreate chose the splash layout; none of the main views are bound then, so
	 * onResume stops before touching them.
	 */
	private Boolean isSplashScreen = false;
	private boolean signupRedirectFlag = false;

	/**
	 * Updates the action bar with the latest instant power measurement.
	 */
	private TimedResource.OnDataRefreshListener sampleRefreshListener = new TimedResource.OnDataRefreshListener() {
		@Override
		public void onDataRefreshed() {
			// Posted to the UI thread because it changes views. When it is called directly from
			// onResume or onPageSelected, runOnUiThread runs it at once.
			currentActivity.runOnUiThread(new Runnable() {
				public void run() {

					InstantMeasurement measurements[];
					double fPowerW;
					double fGenerationW;


					// A missing or empty sample hides the compact readouts and the detailed power
					// bar alike.
					if(!CurrentData.instMeasurement.isDataValid() || (CurrentData.instMeasurement.getResource().length == 0)) {

						layoutActionBarConsumption.setVisibility(View.INVISIBLE);
						layoutActionBarGeneration.setVisibility(View.INVISIBLE);
						layoutPowerActionBar.setVisibility(View.GONE);

					} else {
						measurements = CurrentData.instMeasurement.getResource();
						fPowerW = measurements[0].consumptionPower;
						fGenerationW = measurements[0].generationPower;

						// On the Energy tab the detailed bar shows watts and hourly cost; on any
						// other tab the compact consumption and generation readouts appear
						// instead.
						if (viewPager.getAdapter()!=null &&
								((SectionsPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem()) instanceof EnergyFragment) {
							layoutPowerActionBar.setVisibility(View.VISIBLE);
							layoutActionBarConsumption.setVisibility(View.GONE);
							layoutActionBarGeneration.setVisibility(View.GONE);

							// Power is rounded as a float and formatted with US grouping, e.g.
							// 1234.6 W gives "1,235" followed by the watt unit and "s". The "s" is
							// added only when the rounded value is above 1, so 1 W and 0 W get no
							// suffix.
							textViewConsumptionPower.setText(NumberFormat.getNumberInstance(Locale.US).format(
							                                                                                  Math.round(
									                                                                                  (float) fPowerW)) + " " + getResources()
									                                                                                                                     .getString(R.string.unit_watt) + (Math.round(
									fPowerW) > 1.0F ? "s" : ""));

							// Watts are divided by 1000 before the cost lookup, so 1500 W passes
							// 1.5.
							double costPerHour = CostCalculator.getCostPerKw(fPowerW / 1000.0);
							textViewConsumptionCost.setText(Utils.getCostString(costPerHour) + "" +
							                                getString(R.string.unit_perhour));

							if (CurrentData.isSolar(Configs.sensorId)) {
								// Only the displayed value is clamped at zero: -3.4 W rounds to -3
								// and shows as 0, while the cost below still uses the unclamped
								// -3.4 W.
								double roundedGenerationW = Math.round(fGenerationW);
								double displayedGenerationW = roundedGenerationW < 0.0 ? 0.0 : roundedGenerationW;

								textViewGenerationPower.setVisibility(View.VISIBLE);
								textViewGenerationCost.setVisibility(View.VISIBLE);

								textViewGenerationPower.setText(NumberFormat.getNumberInstance(Locale.US).format(displayedGenerationW) + " " +
								                                getResources().getString(R.string.unit_watt) +
								                                (Math.round(fGenerationW) > 1.0F ? "s" : ""));

								double generationCostPerHour = CostCalculator.getCostPerKw(fGenerationW / 1000.0);
								textViewGenerationCost.setText(Utils.getCostString(generationCostPerHour) +
								                               getString(R.string.unit_perhour));
							} else {
								textViewGenerationPower.setVisibility(View.GONE);
								textViewGenerationCost.setVisibility(View.GONE);
							}

						} else {
							layoutPowerActionBar.setVisibility(View.GONE);
							layoutActionBarConsumption.setVisibility(View.VISIBLE);
							// The compact generation readout appears only for a solar sensor.
							layoutActionBarGeneration.setVisibility(CurrentData.isSolar(Configs.sensorId) ? View.VISIBLE : View.GONE);

							if (measurements.length == 0) {
								textViewActionBarConsumption.setText("-");
								textViewActionBarGeneration.setText("-");
							} else {
								textViewActionBarConsumption.setText(NumberFormat.getNumberInstance(Locale.US).format(Math.round(fPowerW)) + " " +
								                                     getResources().getString(R.string.units_watts_short));
								textViewActionBarGeneration.setText(NumberFormat.getNumberInstance(Locale.US).format(Math.round(fGenerationW)) + " " +
								                                    getResources().getString(R.string.units_watts_short));
							}

							// The lightning icon turns red only when consumption is strictly above
							// the baseline threshold, e.g. 450 W against 300 W. An equal value or
							// a missing threshold shows green.
							Double baseThreshold = CurrentData.getBaselinePowerThreshold();
							if (baseThreshold != null && measurements.length > 0) {
								boolean isAboveBase = fPowerW > baseThreshold;
								int icon = isAboveBase ? R.drawable.ic_lightening_red : R.drawable.ic_lightening_green;
								imageViewActionBarConsumption.setImageResource(icon);
							} else {
								imageViewActionBarConsumption.setImageResource(R.drawable.ic_lightening_green);
							}

						}
					}

				}
			});
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any launched activity that returns result code 5000 sends the pager back to the first
		// tab, whatever the request code.
		if (resultCode == 5000) {
			selectPage(0);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init must run before the layout choice, because it loads the stored login state that the
		// choice reads.
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		context = this;
		currentActivity = this;

		init();

		// Show splash screen if desired conditions are not met, Otherwise continue to MainActivity
		if (!Configs.loggedIn || !Utils.isNetworkAvailable(context)) {
			// The splash branch binds no views and sets no adapter. onResume later either
			// schedules the login screen or returns early.
			setContentView(R.layout.activity_splash);

			isSplashScreen = true;

			setTopBarVisibility(View.GONE);
		} else {

			// In the main branch a user info update is forced and data refresh resumed before any
			// view is bound, so results can arrive while the pager is being built.
			setContentView(R.layout.activity_main);

			// kick off user service
			CurrentData.userInfo.flagForceUpdate();

			CurrentData.resumeDataRefresh();

			buttonEnergy = (TextView) findViewById(R.id.buttonEnergy);
			layoutEnergy = (RelativeLayout) findViewById(R.id.layoutEnergy);
			buttonHistory = (TextView) findViewById(R.id.buttonHistory);
			buttonAppliances = (TextView) findViewById(R.id.buttonAppliances);
			buttonEvents = (TextView) findViewById(R.id.buttonEvent);
			buttonMore = (TextView) findViewById(R.id.buttonMore);
			layoutBottomMenu = (LinearLayout) findViewById(R.id.layoutBottomMenu);
			textViewNotificationCount = (TextView) findViewById(R.id.textViewNotificationCount);

			View topBar = getTopBar();

			// The action bar views belong to the top bar supplied by JallerioActivity, not to the
			// content layout, so they are looked up under getTopBar.
			layoutActionBarConsumption = (LinearLayout) topBar.findViewById(R.id.layoutActionBarConsumption);
			textViewActionBarConsumption = (TextView) topBar.findViewById(R.id.textViewActionbarConsumption);
			imageViewActionBarConsumption = (ImageView) topBar.findViewById(R.id.imageViewActionbarConsumption);

			layoutActionBarGeneration = (LinearLayout) topBar.findViewById(R.id.layoutActionBarGeneration);
			textViewActionBarGeneration = (TextView) topBar.findViewById(R.id.textViewActionBarGeneration);
			imageViewActionBarGeneration = (ImageView) topBar.findViewById(R.id.imageViewActionbarGeneration);

			layoutPowerActionBar = (RelativeLayout) topBar.findViewById(R.id.layoutPowerActionBar);
			textViewConsumptionPower = (TextView) topBar.findViewById(R.id.textViewConsumptionPower);
			textViewConsumptionCost = (TextView) topBar.findViewById(R.id.textViewConsumptionCost);
			textViewGenerationPower = (TextView) topBar.findViewById(R.id.textViewGenerationPower);
			textViewGenerationCost = (TextView) topBar.findViewById(R.id.textViewGenerationCost);


			viewPager = (LockableViewPager) findViewById(R.id.pager);

			// This may return before building any tabs while the role flags are still unknown. The
			// user info refresh listener later triggers the build.
			populateViewPager();

			// If this activity was launched from a notification, handle redirect once the pager has
			// laid out its pages (their fragments' views exist then)
			viewPager.post(new Runnable() {
				public void run() {
					processIntent(intent);
				}
			});

			// register new access token callback
			JallerioClient.addOnAccessTokenListener(accessTokenListener);

			login();
		}

	}

	@Override
	protected void onStart() {
		// The Branch session is initialised with the current intent's data, so a deep link that
		// carries an email can force a sign-up for that address.
		super.onStart();

		// Initialize/reinitialize a Branch session
		// This will let MainActivity handle deep linking
		Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error) {
				// On a Branch error the referral is ignored and the current session stays as it
				// is.
				if (error == null) {
					try {
						// installCode falls back to an empty string and is forwarded only when an
						// email is present.
						String installCode = referringParams.has("installCode") ? referringParams.getString("installCode") : "";
						if (referringParams.has("email")) {
							String email = referringParams.getString("email");
							// the signed in user does not match the redirect referral
							if (!Configs.loggedIn || !Configs.username.equals(email)) {

								// clear configs
								Configs.userId = "";
								// The mismatched session is cleared: credentials reset,
								// preferences stored, user data wiped, token dropped and cache
								// trimmed. This happens before SignupActivity opens, and this
								// activity stays in the back stack.
								Configs.sensorId = "";
								Configs.loggedIn = false;
								Configs.password = null;
								Utils.storePreferences(context);

								// clear user data / selections / tokens
								CurrentData.stopBroadcastingAndWipe();
								JallerioClient.resetToken();

								// clear cached data
								Utils.trimCache(context);

								Intent i = new Intent(currentActivity, SignupActivity.class);
								i.putExtra("email", email);
								i.putExtra("installCode", installCode);

								startActivity(i);
							}
						}
					} catch (JSONException e) {
						// A malformed parameter only logs; no sign-up is started.
						Log.e(TAG, "error getting data from the params");
					}
				}
			}
		}, this.getIntent().getData(), this);

	}

	/**
	 * Called when activity is already instantiated and a new one is needed.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, such as the Branch setup in onStart, see the new
		// intent instead of the launching one.
		super.onNewIntent(intent);

		// Handle case where the activity is brought to the front
		setIntent(intent);
		// Here the intent is processed at once, because the pager already exists. onCreate instead
		// posts it until after layout.
		processIntent(intent);

	}

	/**
	 * The checks below are independent, so one intent can trigger several of them, e.g. a
	 * notification that also carries tip extras. Deep links need an exact path match:
	 * main/appliances/profile has three segments and opens APPLIANCES_PROFILE. The tab indexes 1
	 * and 2 are fixed positions and refer to whichever tabs populateViewPager placed there.
	 */
	private void processIntent(Intent intent) {
		// Handle the use case where the user clicked on a deep link
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
			Uri uri = intent.getData();
			if (uri != null) {
				final List<String> path_segments = uri.getPathSegments();

				// path: main/history
				if (path_segments.size() == 2 && path_segments.get(0).equals("main") && path_segments.get(1).equals("history")) {
					// The fragment's sub-page is set through a static call before the tab is
					// selected, so the page shows that view when it becomes visible.
					HistoryFragment.switchPage(HistoryFragment.Page.SOLAR_SAVING_BASE);
					selectPage(1);
				} else
					// path: main/history/lastMonthSolar
					if (path_segments.size() == 3 && path_segments.get(0).equals("main") && path_segments.get(1).equals("history") && path_segments
							.get(2)
							.equals("lastMonthSolar")) {

						HistoryFragment.switchPage(HistoryFragment.Page.SOLAR_SAVING_LAST_CYCLE);
						selectPage(1);
					} else
						// path: main/appliances
						if (path_segments.size() == 2 && path_segments.get(0).equals("main") && path_segments.get(1).equals("appliances")) {
							AppliancesFragment.switchPage(AppliancesFragment.Page.USAGE_BREAKDOWN);
							selectPage(2);
						} else
							// path: main/appliances/profile
							if (path_segments.size() == 3 && path_segments.get(0).equals("main") && path_segments.get(1).equals("appliances") && path_segments
									.get(2)
									.equals("profile")) {

								AppliancesFragment.switchPage(AppliancesFragment.Page.APPLIANCES_PROFILE);
								selectPage(2);
							}
			}
		}

		// This custom action only forces a refresh of appliance events; it selects no tab.
		if (intent.getAction() != null && intent.getAction().equals("com.jallerio.neuriohome.applianceeventsupdate")) {
			CurrentData.applianceEvents.flagForceUpdate();
		}

		// if this activity comes from a notification, handle notif-related actions
		if (NotificationHelper.isNotification(intent)) {
			// kick off the redirect
			selectPage(currentPage);

			// notification will be erased on click, so clear it here
			DeleteNotificationBroadcastReceiver.performNotificationDelete(context, intent);
		}

		// Energy Saving Tips notification redirect
		if (intent.hasExtra("notify_msg") || intent.hasExtra("notif_batch_id")) {
			// Tip notifications open the tips screen, which slides up over this one.
			Intent i = new Intent(this, EnergyTipsActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.animation_bottom_slide_in, R.anim.animation_hold);
		}

		// report notification want to interact with the user
		if (intent.hasExtra("report_notification")) {
			// The report type is stored as an enum ordinal, so the int extra maps to
			// FeedbackReportType.values() by position.
			final NotificationHelper.FeedbackReportType type = NotificationHelper.FeedbackReportType.values()[intent
					                                                                                          .getExtras()
					                                                                                          .getInt("report_notification")];
			final Configs conf = (Configs) intent.getExtras().getSerializable("report_config");
			final ArrayList<Utils.LogEntry> logcat = (ArrayList<Utils.LogEntry>) intent.getExtras().getSerializable("report_logcat");
			final String notifMsg = intent.getExtras().getString("report_notifmsg");
			// getInt returns 0 when the batch id extra is absent.
			final int batchId = intent.getExtras().getInt("notif_batch_id");

			// A negative (ERROR) report asks for a typed comment first, and the notification is
			// cleared only when Ok is pressed. Any other type is reported at once with an empty
			// comment and cleared.
			if (type == NotificationHelper.FeedbackReportType.ERROR) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.dialog_feedback_title));
				builder.setMessage(getResources().getString(R.string.dialog_feedback_negative_message));

				// Set up the input
				final EditText input = new EditText(this);

				builder.setView(input);

				// Set up the buttons
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String comment = input.getText().toString();
						NotificationHelper.reportNotifFeedback(
								MainActivity.this.context, type, notifMsg, conf, logcat, comment);
						NotificationHelper.clearNotification(
								MainActivity.this.context, batchId);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.show();

				Log.i(TAG, "REPORT: thumbs down!");
			} else {
				NotificationHelper.reportNotifFeedback(
						context, type, notifMsg, conf, logcat, "");
				NotificationHelper.clearNotification(context, batchId);

				Log.i(TAG, "REPORT: thumbs up!");
			}
		}

		// Redirect
		if (intent.hasExtra("loginRedirect") && intent.getBooleanExtra("loginRedirect", false)) {
			// The flag is set only for an explicit true value of loginRedirect.
			signupRedirectFlag = true;
		}
	}

	/**
	 * Tab rules: Energy needs active sensors. History also needs the energy role for resellers.
	 * Appliances needs active sensors, pro status and, for resellers, the appliance role. Events
	 * additionally needs showEventsTab, and More is always last. Example: a non-reseller pro with
	 * active sensors and events off gets Energy, History, Appliances, More at indexes 0 to 3.
	 */
	private void populateViewPager() {
		// Invalid user info both forces a reload and shows the loading dialog. When that data
		// arrives, the refresh listener drives a rebuild.
		if (!CurrentData.userInfo.isDataValid()) {
			CurrentData.userInfo.flagForceUpdate();

			startLoadingDialog();
		}

		// Any unknown flag stops the build and keeps the previous tabs, if any; logout sets all of
		// these flags to null. The guard also makes the unboxing of these flags below free of
		// nulls.
		if (Configs.isProUser == null || Configs.isReseller == null || Configs.hasEnergyRole == null || Configs.hasApplianceRole == null) {
			return;
		}

		// clear everything, i.e. clear all references to everything otherwise tabs that shouldn't exist may still be referenced
		fragments = new ArrayList<>();
		buttons = new ArrayList<>();
		pageNames = new ArrayList<>();

		// Every conditional button starts hidden and is shown only when its tab is added. The More
		// button is never hidden.
		buttonEnergy.setVisibility(View.GONE);
		layoutEnergy.setVisibility(View.GONE);
		buttonHistory.setVisibility(View.GONE);
		buttonAppliances.setVisibility(View.GONE);
		buttonEvents.setVisibility(View.GONE);

		// Check for active sensors
		boolean hasActiveSensors = (Configs.hasActiveSensors != null) && Configs.hasActiveSensors;

		// Reseller check
		boolean resellerValidEnergy = (Configs.isReseller != null);
		// Past the guard, isReseller is non-null, so non-resellers always pass both checks; only
		// resellers depend on the role flags.
		boolean resellerValidApp = (Configs.isReseller != null);
		if (Configs.isReseller != null && Configs.isReseller) {
			resellerValidEnergy = Configs.hasEnergyRole;
			resellerValidApp = Configs.hasApplianceRole;
		}

		int index = 0;

		// Add Energy tab/button (only if sensors are active)
		if (hasActiveSensors) {
			fragments.add(EnergyFragment.instance(index, currentActivity));
			buttons.add(buttonEnergy);
			pageNames.add(getString(R.string.title_section_power));
			buttonEnergy.setVisibility(View.VISIBLE);
			layoutEnergy.setVisibility(View.VISIBLE);
			index++;
		} else {
			buttonEnergy.setVisibility(View.GONE);
			layoutEnergy.setVisibility(View.GONE);
		}

		// Add History tab/button (energy)
		if (hasActiveSensors && resellerValidEnergy) {
			fragments.add(HistoryFragment.instance(index, currentActivity));
			buttons.add(buttonHistory);
			pageNames.add(getString(R.string.title_section_history));
			buttonHistory.setVisibility(View.VISIBLE);
			index++;
		} else {
			buttonHistory.setVisibility(View.GONE);
		}

		// Passed to MoreFragment so it can switch tabs through selectPage.
		ExternalPageChanger externalPageChanger = new ExternalPageChanger() {
			@Override
			public void switchPage(int index) {
				selectPage(index);
			}
		};

		// Add Appliances / Events / More tabs/buttons
		if (hasActiveSensors && Configs.isProUser && resellerValidApp) {
			fragments.add(AppliancesFragment.instance(index, currentActivity));
			buttons.add(buttonAppliances);
			buttonAppliances.setVisibility(View.VISIBLE);
			pageNames.add(getString(R.string.title_section_appliances));
			index++;

			if (Configs.showEventsTab) {
				fragments.add(EventsFragment.instance(index, currentActivity));
				buttons.add(buttonEvents);
				buttonEvents.setVisibility(View.VISIBLE);
				pageNames.add(getString(R.string.title_section_events));
				index++;
			}

			fragments.add(MoreFragment.instance(index, currentActivity, externalPageChanger));
		} else {
			fragments.add(MoreFragment.instance(index, currentActivity, externalPageChanger));
			buttonAppliances.setVisibility(View.GONE);
			buttonEvents.setVisibility(View.GONE);
		}

		// Add More tab/button
		buttons.add(buttonMore);
		pageNames.add(getString(R.string.title_section_more));

		// Each button captures its own index, which matches its fragment's position because the
		// lists are filled in step.
		for (int i = 0; i < buttons.size(); ++i) {
			final int position = i;

			buttons.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectPage(position);
				}
			});
		}

		// The limit keeps every page alive: four tabs give 3 offscreen pages, and a lone More tab
		// gives max(0, 1) = 1.
		viewPager.setOffscreenPageLimit(Math.max(fragments.size() - 1, 1));

		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < buttons.size(); ++i) {
					buttons.get(i).setActivated(i == position);
				}

				if (fragments.get(position) instanceof EnergyFragment) {
					setActionBarNotificationVisibility(true);
				} else {
					setActionBarNotificationVisibility(false);

					setTopBarTitle("" + sectionsPagerAdapter.getPageTitle(position), FontSize.FONT_REGULAR);
				}

				sampleRefreshListener.onDataRefreshed();

				for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
					if (sectionsPagerAdapter.getItem(i) instanceof PageChangeListener) {
						if (i != position)
							((PageChangeListener) sectionsPagerAdapter.getItem(i)).onPageChanged(i, position);
					}
				}
				if (sectionsPagerAdapter.getItem(position) instanceof PageChangeListener) {
					((PageChangeListener) sectionsPagerAdapter.getItem(position)).onPageChanged(position, position);
				}

				Analytics.trackPageVisit(sectionsPagerAdapter.getPageTitle(position).toString(), null);

				currentPage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any swipe movement hides the soft keyboard, so it does not stay open over the
				// next page.
				Utils.hideKeyboard(currentActivity);
			}

			@Override
			public void onPageScrollStateChanged(int state) {}

		};

		// the listener of an earlier build goes, or each page change would be reported once per build
		viewPager.clearOnPageChangeListeners();
		// Each build adds a new listener that captures that build's lists, so clearing the old one
		// keeps callbacks from reading stale lists.
		viewPager.addOnPageChangeListener(onPageChangeListener);

		// A new adapter is made on each build, and it takes the fragments list itself rather than
		// a copy.
		sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		sectionsPagerAdapter.setData(fragments);
		sectionsPagerAdapter.notifyDataSetChanged();

		viewPager.setAdapter(sectionsPagerAdapter);

		setBackButtonVisibility(View.INVISIBLE);

		// onPageSelected is invoked directly because setCurrentItem does not report a selection
		// when the item stays the same. Without this call the buttons, top bar and page listeners
		// would not be set after a rebuild. A rebuild with fewer tabs keeps the last one selected.
		currentPage = Math.min(currentPage, fragments.size() - 1);
		// Example: tab 3 was selected and the rebuild yields two tabs, so min(3, 1) selects tab 1.
		// Together with the call below, the selected page hears onPageChanged(currentPage,
		// currentPage) at least twice per build.
		selectPage(currentPage);
		onPageChangeListener.onPageSelected(currentPage);
		if (sectionsPagerAdapter.getItem(currentPage) instanceof PageChangeListener) {
			((PageChangeListener) sectionsPagerAdapter.getItem(currentPage)).onPageChanged(currentPage, currentPage);
		}

		for (int i = 0; i < buttons.size(); ++i) {
			buttons.get(i).setActivated(i == currentPage);
		}

		// When no further rebuild is pending, the dialog can close. dismissLoadingDialog still
		// waits for valid user info and a valid token.
		if(!viewPagerNeedsRepopulation) {
			dismissLoadingDialog();
		}
	}

	/**
	 * Returns an empty title before the first build or for a position past the last tab.
	 */
	private String getPageName(int position) {
		if (pageNames != null && position < pageNames.size()) {
			return pageNames.get(position);
		}
		return "";
	}

	private void selectPage(int position) {
		// The guard compares with the pager's current child view count, not the adapter's page
		// count. Before the pages are laid out there are no children, so only position 0 passes.
		if (viewPager != null && position <= viewPager.getChildCount()) {
			viewPager.setCurrentItem(position, false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (viewPager != null && viewPager.getCurrentItem() == ITEM_NUM_ENERGY) {
				enableLandscapeMode();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			enablePortraitMode();
		}
	}

	@Override
	protected void onResume() {
		// Order matters. Without a network nothing is registered. A logged-out user gets the login
		// screen after one second. A splash screen stops here. Only then are polling speed and
		// listeners set up.
		super.onResume();

		// Nothing to refresh while no network is present
		if(!Utils.isNetworkAvailable(this))
			return;

		if (!Configs.loggedIn) {
			// If not logged in, launch with delay SplashScreen
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					launchLoginActivity();
				}
			};
			// Splash screen timer cannot be reused once it is cancelled
			if(timerAlreadyCancelled)
			{
				splashScreenTimer = new Timer();
				timerAlreadyCancelled = false;
			}

			// Launch the login activity after a short delay
			splashScreenTimer.schedule(timerTask, 1000);
			return;
		}

		if(isSplashScreen)
			return;

		Analytics.trackOpen();

		CurrentData.flagTutorialSeen(this);

		if (Configs.isProUser == null && !CurrentData.userInfo.isDataValid()) {
			startLoadingDialog();
		}

		// viewPager is non-null here because the splash case has already returned.
		currentPage = viewPager.getCurrentItem();

		Utils.readPreferences(this);

		CostCalculator.init();

		// request data again while resuming
		CurrentData.instMeasurement.setInterval(CurrentData.INST_MEASUREMENT_FAST_PULL);
		CurrentData.applianceEvents.setInterval(CurrentData.EVENTS_PULL); //5 minutes

		// One listener serves both user info and roles, so a refresh of either reruns the tab
		// check.
		CurrentData.userInfo.addRefreshListener(userInfoRefreshListener);
		CurrentData.userRoles.addRefreshListener(userInfoRefreshListener);
		// checked once the listeners are on, so user data arriving in between is not missed
		checkIfPagerNeedsRepopulation();

		// register update listeners
		CurrentData.instMeasurement.addRefreshListener(sampleRefreshListener);

		// resume refresh
		CurrentData.resumeDataRefresh();

		// Call explicitly to update the app bar on resume, in case we are already on the main page
		sampleRefreshListener.onDataRefreshed();

		// update notification count while resuming
		int notificationCount = TipsManager.getInstance(this).getUnreadTipsCount();
		setNotificationCount(notificationCount);

		TipsManager.getInstance(this).addNewTipsListener(this);

		// register new access token callback
		JallerioClient.addOnAccessTokenListener(accessTokenListener);

		onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	protected void onPause() {
		// Listeners registered in onResume are removed here, so callbacks never reach a paused
		// screen.
		super.onPause();

		// Don't process new tips alerts while the activity is not foregrounded
		TipsManager.getInstance(this).removeNewTipsListener(this);

		CurrentData.dataRefreshRunnable.pause();

		// unregister from update listeners
		CurrentData.instMeasurement.removeRefreshListener(sampleRefreshListener);

		CurrentData.userInfo.removeRefreshListener(userInfoRefreshListener);
		CurrentData.userRoles.removeRefreshListener(userInfoRefreshListener);

		// unregister access token callback
		JallerioClient.removeOnAccessTokenListener(accessTokenListener);

		splashScreenTimer.cancel();
		// onResume reads this flag to replace the timer, because the cancelled one would reject a
		// new schedule.
		timerAlreadyCancelled = true;

		// Logged-out sessions skip slowing measurement polling and storing preferences.
		if (!Configs.loggedIn)
			return;

		// reduce resource usage while paused
		CurrentData.instMeasurement.setInterval(CurrentData.INST_MEASUREMENT_SLOW_PULL);

		Utils.storePreferences(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed before destruction so its window is not left attached to a
		// destroyed activity.
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public void finish()
	{
		super.finish();
		// Finishing always plays the left-slide animation pair.
		overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps one tab to the left. Only on the first tab does it fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewPager != null && viewPager.getCurrentItem() != 0) {
				selectPage(viewPager.getCurrentItem() - 1);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Try to login with what ever credentials we have.
	 */
	private void login() {
		// if we already have a valid access token, don't do anything.
		if (JallerioClient.isTokenValid()) {
			// A token that is still valid skips login entirely, and no dialog is shown.
			return;
		}

		// Without a network, login cannot be attempted, so the login screen replaces this one.
		if(!Utils.isNetworkAvailable(this)) {
			launchLoginActivity();
			return;
		}

		startLoadingDialog();

		// On success only the dialog is closed. Any other result, unless the activity is
		// finishing, shows a dialog that cannot be cancelled; its Close button finishes this
		// screen and opens LoginActivity with the timeout action.
		LoginActivity.performLogin(this, new LoginActivity.OnLoginResult() {
			@Override
			public void onLoginResult(Context context, LoginResult res) {
				switch (res) {
					case SUCCESS:
						dismissLoadingDialog();
						break;
					default:
						if (isFinishing() == false) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(context.getResources().getString(R.string.dialog_loginFailed_title))
									.setMessage(getResources().getString(R.string.dialog_loginFailed_timeOut_message))
									.setCancelable(false)
									.setPositiveButton("Close", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int id) {
											currentActivity.finish();

											// relaunch
											Intent intent = new Intent(currentActivity, LoginActivity.class);
											intent.setAction(ACTION_LOGIN_TIMEOUT);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}
						break;
				}
			}
		});


	}

	/**
	 * Opens the login screen and finishes this activity.
	 */
	private void launchLoginActivity() {
		Intent i = new Intent(context, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(i);

		finish();
	}

	/**
	 * Ends the session (the More tab's sign out), stored in the preferences.
	 */
	public void logout() {
		// The role flags go back to null, so the next populateViewPager returns early until fresh
		// user data sets them again.
		Configs.loggedIn = false;

		// discard cached token
		JallerioClient.resetToken();

		// nothing of this user is kept for the next one but the email: no data, cache or settings
		CurrentData.stopBroadcastingAndWipe();
		Utils.trimCache(context);
		Configs.password = null;
		Configs.userId = null;
		Configs.displayName = null;
		Configs.setLastLocation(null, null);
		Configs.isProUser = Configs.isReseller = Configs.hasEnergyRole = Configs.hasApplianceRole = Configs.hasActiveSensors = null;
		Configs.showEventsTab = false;
		Configs.alreadyShowedNoDataAlert = false;
		Utils.storePreferences(context);
	}

	private void init() {
		// Preferences are read before Configs.instance runs.
		Utils.readPreferences(this);
		Configs.instance(this);
	}

	@Deprecated
	private void createShortcut() {
		if (Configs.isFirstTimeLaunch == null || Configs.isFirstTimeLaunch) {

			Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);

			Intent intent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");

			Intent actIntent = new Intent(this, MainActivity.class);
			actIntent.setAction(Intent.ACTION_MAIN);

			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, actIntent);
			intent.putExtra("duplicate", false);
			sendBroadcast(intent);

			Configs.isFirstTimeLaunch = false;
			Utils.storePreferences(context);
		}
	}

	/**
	 * Landscape mode is for the Energy page only: the bottom menu is hidden and swiping is locked
	 * so the page keeps the screen.
	 */
	private void enableLandscapeMode() {
		enableTopBarLandscapeMode();

		setBottomMenuBarVisibility(View.GONE);

		viewPager.setScrollingEnabled(false);
	}

	private void enablePortraitMode() {
		// The logo and tips count return only when the first tab is showing.
		setActionBarNotificationVisibility(viewPager.getCurrentItem() == ITEM_NUM_ENERGY);

		setBottomMenuBarVisibility(View.VISIBLE);

		viewPager.setScrollingEnabled(true);
	}

	private void setBottomMenuBarVisibility(int visibility) {
		layoutBottomMenu.setVisibility(visibility);
	}

	/**
	 * Stores a refreshed access token and reloads the pages that depend on it.
	 */
	JallerioClient.OnAccessTokenListener accessTokenListener = new JallerioClient.OnAccessTokenListener() {
		// Expected off the UI thread, so the token is stored inside a UI-thread runnable. The
		// expiry is saved as epoch milliseconds. Preferences are stored and read back, then
		// History and Appliances reload through static calls.
		@Override
		public void onAccessTokenRefreshed(final String accessToken, final Date accessTokenExpiry) {
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Configs.accessToken = accessToken;
					Configs.accessTokenExpiry = accessTokenExpiry.getTime();
					Utils.storePreferences(context);
					Utils.readPreferences(context);

					// force page data to be updated
					HistoryFragment.reloadPage();
					AppliancesFragment.reloadPage();
				}
			});
		}
	};

	/**
	 * Called on each user info or roles refresh while the activity is resumed.
	 */
	TimedResource.OnDataRefreshListener userInfoRefreshListener = new TimedResource.OnDataRefreshListener() {
		@Override
		public void onDataRefreshed() {
			checkIfPagerNeedsRepopulation();
		}
	};

	/**
	 * Each fetched value is compared with its stored Configs flag. Any difference is stored and
	 * marks the tabs for rebuild, and a null fetched value leaves its flag unchanged. A rebuild
	 * also follows when the Events button's visibility disagrees with showEventsTab.
	 */
	private void checkIfPagerNeedsRepopulation() {

		if (viewPager == null) {
			viewPagerNeedsRepopulation = true;
		}
		// Check tabs for events
		if(!(buttonEvents.getVisibility() == View.VISIBLE && !Configs.showEventsTab)
		   && !(buttonEvents.getVisibility() == View.GONE && Configs.showEventsTab)) {
		} else {
			viewPagerNeedsRepopulation = true;
		}

		Boolean isReseller = CurrentData.isReseller();
		Boolean isPro = CurrentData.isPro(Configs.sensorId);

		if (isPro != null && Configs.isProUser != isPro) {
			Configs.isProUser = isPro;
			Utils.storePreferences(currentActivity);
			// A change in pro status also returns to the first tab, since the set of tabs after
			// Energy and History changes.
			currentPage = 0;
			viewPagerNeedsRepopulation = true;
		}

		if (isReseller != null && Configs.isReseller != isReseller) {
			Configs.isReseller = isReseller;
			Utils.storePreferences(currentActivity);
			viewPagerNeedsRepopulation = true;
		}

		// Check user permissions
		Boolean isEnergy = null, isAppliance = null;
		UserRole[] userRoles = CurrentData.userRoles.getResource();

		// With no roles loaded, both role flags stay null and are left alone. Otherwise a role
		// counts only on an exact name match, e.g. roles ["energy data"] give energy true and
		// appliance false.
		if (userRoles != null) {
			isEnergy = false;
			isAppliance = false;

			for (UserRole ur : userRoles) {
				if(ur.name.equals("energy data")) {
					isEnergy = true;
				}

				if(ur.name.equals("appliance data")) {
					isAppliance = true;
				}
			}

			isAppliance = (isAppliance == null) ? false : isAppliance;
			isEnergy = (isEnergy == null) ? false : isEnergy;
		}

		if(isEnergy != null && Configs.hasEnergyRole != isEnergy) {
			Configs.hasEnergyRole = isEnergy;
			Utils.storePreferences(currentActivity);
			viewPagerNeedsRepopulation = true;
		}

		if(isAppliance != null && Configs.hasApplianceRole != isAppliance) {
			Configs.hasApplianceRole = isAppliance;
			Utils.storePreferences(currentActivity);
			viewPagerNeedsRepopulation = true;
		}

		// Check if user has active sensors
		Boolean activeSensors = null;
		Boolean hasLocation = CurrentData.userHasLocation();
		Boolean hasSensor = CurrentData.userHasSensor();

		// activeSensors here is either true or null, so this check can turn hasActiveSensors on
		// but never off.
		if (hasLocation != null && hasLocation) {
			if (hasSensor != null && hasSensor) {
				activeSensors = (hasLocation && hasSensor);
			}
		}

		if(activeSensors != null && Configs.hasActiveSensors != activeSensors) {
			Configs.hasActiveSensors = activeSensors;
			Utils.storePreferences(currentActivity);
			viewPagerNeedsRepopulation = true;
		}

		// The flag is cleared before the build so populateViewPager may close the dialog. If the
		// activity is not running, the flag stays set and the next check rebuilds.
		if(viewPagerNeedsRepopulation) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(currentActivity.isRunning()) {
						viewPagerNeedsRepopulation = false;
						populateViewPager();
					}
				}
			});
		} else {
			dismissLoadingDialog();
		}
	}

	// Show loading dialog
	private void startLoadingDialog() {
		// The showing check runs on the calling thread, while the dialog itself is created on the
		// UI thread; the new dialog replaces the stored reference.
		if (loginDialog == null || !loginDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					loginDialog = ProgressDialog.show(MainActivity.this, "Loading Data", "Please wait...", true);
				}
			});
		}
	}

	private void dismissLoadingDialog() {
		// Nothing to dismiss if the dialog was never shown
		if (loginDialog == null) {
			return;
		}

		// The dialog stays up until user info and the access token are both valid.
		if (!CurrentData.userInfo.isDataValid() || !JallerioClient.isTokenValid()) {
			return;
		}

		// Dismiss on the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				loginDialog.dismiss();
			}
		});
	}

	/**
	 * Toggles the action bar between the page title and the logo with the tips count.
	 */
	public void setActionBarNotificationVisibility(boolean visible) {
		// Passing true shows the logo and, only when unread tips exist, the tips count; the page
		// title is hidden. Passing false shows only the title.
		TextView textViewTitle = (TextView) getTopBar().findViewById(R.id.textViewActionBarTitle);
		TextView textViewTipsCount = (TextView) getTopBar().findViewById(R.id.textViewTipsCount);
		ImageView imageViewJallerioLogo = (ImageView) getTopBar().findViewById(R.id.imageViewJallerioLogo);

		int notificationCount = TipsManager.getInstance(this).getUnreadTipsCount();
		textViewTitle.setVisibility(visible ? View.GONE : View.VISIBLE);
		textViewTipsCount.setVisibility(visible && notificationCount > 0 ? View.VISIBLE : View.GONE);
		imageViewJallerioLogo.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Update the tips notification count UI
	 */
	private void setNotificationCount(int newNotificationCount) {
		// Only show the top bar count if we're on the energy tab
		View textViewTipsCount = getTopBar().findViewById(R.id.textViewTipsCount);
		// The top-bar badge appears only on the Energy page with unread tips. The bottom badge
		// appears whenever there are unread tips. Text is updated only for positive counts; at
		// zero both badges are simply hidden.
		textViewTipsCount.setVisibility(fragments != null && fragments.get(viewPager.getCurrentItem()) instanceof EnergyFragment &&
		                                newNotificationCount > 0 ? View.VISIBLE :
				                                View.GONE);

		textViewNotificationCount.setVisibility(newNotificationCount > 0 ? View.VISIBLE : View.GONE);
		if (newNotificationCount > 0) {
			String notificationQty = String.format("%d", newNotificationCount);
			textViewNotificationCount.setText(notificationQty);
			((TextView) getTopBar().findViewById(R.id.textViewTipsCount)).setText(notificationQty);
		}
	}

	/**
	 * Serves the fragments prebuilt by populateViewPager instead of creating them, and takes
	 * titles from pageNames by position.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setData(ArrayList<Fragment> list) {
			fragmentList = list;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getPageName(position);
		}
	}

	/**
	 * Implemented by tab fragments. Each receives its own index and the selected index, and they
	 * are equal for the page now selected.
	 */
	public interface PageChangeListener {
		public void onPageChanged(int fragmentIndex, int activePage);
	}

	/**
	 * Lets a fragment ask the activity to switch to another tab by index.
	 */
	public interface ExternalPageChanger {
		public void switchPage(int index);
	}

	/**
	 * Called when a new tip has been received.
	 */
	public void onNewTipReceived() {
		// May be called from another thread, so the badge update is posted to the UI thread and
		// reads the unread count afresh there.
		final Context context = this;
		runOnUiThread(new Runnable() {
			public void run() {
				int notificationCount = TipsManager.getInstance(context).getUnreadTipsCount();
				setNotificationCount(notificationCount);
			}
		});
	}
}
