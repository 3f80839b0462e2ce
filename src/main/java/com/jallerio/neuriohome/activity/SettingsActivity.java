/*
 * Settings screen that shows the account name and current location, and offers location switching,
 * refresh, password change and, for resellers, recently commissioned items. Views, the activity
 * and screen state live in static fields, which the instance methods share with the static
 * refreshProgressBar. onStart registers a refresh listener on CurrentData.userInfo and fills the
 * screen, and onStop unregisters it. Each data refresh reruns populateInfo on the UI thread.
 * populateInfo picks the location whose first sensor channel matches Configs.sensorId and saves it
 * as the last location. Picking a different location in LocationListActivity updates Configs,
 * reloads preferences, refreshes the data and fills the screen again.
 */
package com.jallerio.neuriohome.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.settings.AccountNameActivity;
import com.jallerio.neuriohome.activity.settings.ChangePasswordActivity;
import com.jallerio.neuriohome.activity.settings.LocationActivity;
import com.jallerio.neuriohome.activity.settings.LocationListActivity;
import com.jallerio.neuriohome.activity.settings.RecentlyCommissionedActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.neuriowrapper.model.UserInfo;
import com.jallerio.neuriohome.utils.Utils;

public class SettingsActivity extends JallerioActivity {
	private static final String TAG = SettingsActivity.class.getName();

	/**
	 * These fields are static, so they always point at the views of the most recently created
	 * instance.
	 */
	private static Button buttonCurrentLocation;
	private static RelativeLayout layoutChangeName;
	private static Button buttonSwitchLocation;
	private static Button buttonRecentlyCommissioned;
	private static Button buttonRefresh;
	private static Button buttonChangePassword;
	private static TextView textViewVersionLabel;
	private static TextView textViewLocation;
	private static TextView textViewSensors;
	private static TextView textViewAccountName;
	private static Location currentLocation;
	private static Activity activity;
	private static SwipeRefreshLayout pullToRefreshLayout;

	/**
	 * Request codes for startActivityForResult; onActivityResult handles only
	 * REQUEST_CHANGE_LOCATION.
	 */
	public static final int REQUEST_CHANGE_LOCATION = 0;
	public static final int REQUEST_EDIT_LOCATION = 1;

	/**
	 * Index of the location matching Configs.sensorId, or -1 when none matches.
	 */
	private static int spinnerLocationIndex;

	/**
	 * Set by the refresh button and by a location switch. It lets populateInfo overwrite the
	 * account name even while that view has focus, and is cleared at the end of that call.
	 */
	private static boolean refreshFlag;
	/**
	 * True between onStart and onStop; refreshProgressBar shows the spinner only while this is
	 * true.
	 */
	private static boolean currentlyVisible;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, because the click listeners and populateInfo use it as their Context.
		activity = this;
		setContentView(R.layout.activity_settings);

		setTopBarTitle(getResources().getString(R.string.action_launch_settings), FontSize.FONT_REGULAR);

		pullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
		pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
			}
		});

		textViewVersionLabel = (TextView) findViewById(R.id.textViewVersionLabel);
		textViewLocation = (TextView) findViewById(R.id.textViewLocation);
		textViewSensors = (TextView) findViewById(R.id.textViewSensors);
		textViewAccountName = (TextView) findViewById(R.id.textViewAccountName);

		buttonCurrentLocation = (Button) findViewById(R.id.buttonCurrentLocation);
		buttonSwitchLocation = (Button) findViewById(R.id.buttonSwitchLocation);
		buttonRecentlyCommissioned = (Button) findViewById(R.id.buttonRecentlyCommissioned);
		buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
		buttonChangePassword = (Button) findViewById(R.id.buttonChangePassword);

		layoutChangeName = (RelativeLayout) findViewById(R.id.layoutChangeName);

		buttonCurrentLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Editing is offered only after populateInfo has matched a location.
				if (currentLocation != null) {
					Intent intent = new Intent(activity, LocationActivity.class);
					startActivityForResult(intent, REQUEST_EDIT_LOCATION);
					activity.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
				}
			}
		});

		buttonSwitchLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, LocationListActivity.class);
				startActivityForResult(intent, REQUEST_CHANGE_LOCATION);
				activity.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
			}
		});

		// The sensors text and the Recently Commissioned button appear only for resellers, with a
		// null flag counted as non-reseller.
		textViewSensors.setVisibility(Configs.isReseller != null && Configs.isReseller ? View.VISIBLE : View.GONE);
		buttonRecentlyCommissioned.setVisibility(Configs.isReseller == null || !Configs.isReseller ? View.GONE
				: View.VISIBLE);
		buttonRecentlyCommissioned.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(activity, RecentlyCommissionedActivity.class));
				activity.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);

			}
		});

		buttonRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.buttonEvent("refresh_jallerio");
				// Marks userInfo for a forced update before asking for the refreshes. The spinner
				// then runs until populateInfo sees valid data, and refreshFlag lets the next fill
				// replace the name.
				CurrentData.userInfo.flagForceUpdate();
				CurrentData.refreshAll();
				CurrentData.refreshCloudData();
				refreshProgressBar(true);
				refreshFlag = true;
				Toast.makeText(activity, getResources().getString(R.string.toast_refresh), Toast.LENGTH_SHORT).show();
			}
		});

		buttonChangePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ChangePasswordActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
			}
		});

		// A null or true reseller flag greys the name, removes the arrow and leaves the name row
		// without a click listener, so only non-resellers can rename the account.
		Boolean isReseller = CurrentData.isReseller();
		if (isReseller == null || isReseller) {
			textViewAccountName.setTextColor(getResources().getColor(R.color.jallerioGray2));
			textViewAccountName.setCompoundDrawables(null, null, null, null);

		}
		else {
			layoutChangeName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, AccountNameActivity.class);
					startActivity(intent);
					activity.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
				}
			});
			textViewAccountName.setTextColor(getResources().getColor(R.color.generacDarkGray));
			Drawable nextItemIcon = activity.getResources().getDrawable(R.drawable.ic_action_next_item);
			textViewAccountName.setCompoundDrawablesWithIntrinsicBounds(null, null, nextItemIcon, null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The listener is added before the first fill, so refreshes that finish later still update
		// the screen.
		CurrentData.userInfo.addRefreshListener(infoRefreshListener);
		currentlyVisible = true;
		populateInfo();
	}

	private void populateInfo() {
		// The spinner shows while the userInfo data is not valid.
		refreshProgressBar(!CurrentData.userInfo.isDataValid());

		// Cleared so a match from an earlier call does not survive when no location matches now.
		currentLocation = null;
		UserInfo userInfo = CurrentData.userInfo.getResource();
		if (userInfo != null && userInfo.name != null) {
			// The name is not overwritten while the user has focus on it, unless a refresh or
			// switch asked for it. Configs.displayName is the fallback when userInfo has no name.
			if (refreshFlag || !textViewAccountName.isFocused()) {
				textViewAccountName.setText(userInfo.name);
			}
		}
		else if (refreshFlag || !textViewAccountName.isFocused()) {
			if (Configs.displayName != null) {
				textViewAccountName.setText(Configs.displayName);
			}
		}

		spinnerLocationIndex = -1;

		// With invalid data there are no locations, which leaves an empty name array and no match.
		Location[] locations = CurrentData.userInfo.isDataValid() ? CurrentData.userInfo.getResource().locations
				: null;

		int numLocations = locations != null ? locations.length : 0;
		
		String[] locationNames = new String[numLocations];
		for (int i = 0; i < numLocations; i++) {
			Location location = locations[i];

			String sensorId = "";
			// The sensor id comes from the first sensor's first channel, and is an empty string
			// when either array is empty.
			if (location.sensors.length > 0 && location.sensors[0].channels.length > 0) {
				sensorId = location.sensors[0].channels[0].sensorId;
			}

			locationNames[i] = location.name;

			// When several locations match, the last one wins. Each match is saved as the last
			// location and written to preferences.
			if (sensorId.equals(Configs.sensorId)) {
				spinnerLocationIndex = i;
				buttonCurrentLocation.setText(locationNames[i]);
				currentLocation = location;

				String displayName = !CurrentData.userInfo.isDataValid() ? "" : CurrentData.userInfo.getResource().name;
				Configs.setLastLocation(location, displayName);
				Utils.storePreferences(activity);
			}
		}

		// Without a match the button shows a "not available" text and no arrow, and its click does
		// nothing.
		if (currentLocation == null) {
			buttonCurrentLocation.setText(activity.getResources().getString(R.string.settings_location_not_available));
			buttonCurrentLocation.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);			
		}
		else {
			Drawable nextItemIcon = activity.getResources().getDrawable(R.drawable.ic_action_next_item);
			buttonCurrentLocation.setCompoundDrawablesWithIntrinsicBounds(null, null, nextItemIcon, null);
		}

		// The adapter is used only for its count, which equals numLocations.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
				locationNames);

		// The switch button appears only when there are two or more locations.
		buttonSwitchLocation.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

		// Cleared after one fill, so later refreshes respect the name field's focus again.
		if (refreshFlag) {
			refreshFlag = false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// LocationListActivity reports a pick with result code 1, plus extras "result_sensor_id"
		// and "result_location".
		if(requestCode==REQUEST_CHANGE_LOCATION && resultCode==1) {
			String sensorId = data.getStringExtra("result_sensor_id");
			Location location = (Location) data.getSerializableExtra("result_location");

			// Picking the current sensor again changes nothing. Otherwise Configs is updated,
			// saved, read back and refreshed, and the screen is filled again.
			if (!Configs.sensorId.equals(sensorId)) {
				String displayName = !CurrentData.userInfo.isDataValid() ? "" : CurrentData.userInfo.getResource().name;
				Configs.setLastLocation(location, displayName);

				refreshFlag = true;
				Utils.storePreferences(activity);
				Utils.readPreferences(activity);
				CurrentData.refreshAll();
				refreshProgressBar(true);
				populateInfo();
			}
		}
	}

	@Override
	public void onStop() {
		// Removed before super.onStop, so no refresh callback fills a stopped screen.
		CurrentData.userInfo.removeRefreshListener(infoRefreshListener);
		currentlyVisible = false;
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The refresh button stays hidden unless the "showRefreshJallerioButton" preference is
		// true. It is read on each resume, so changes take effect when the user returns.
		SharedPreferences preferences = activity.getSharedPreferences("com.jallerio.neuriohome", MODE_PRIVATE);

		boolean showRefreshJallerioButton = preferences.getBoolean("showRefreshJallerioButton", false);

		buttonRefresh.setVisibility(showRefreshJallerioButton ? View.VISIBLE : View.GONE);

	}

	/**
	 * Posts to the UI thread because populateInfo updates views.
	 */
	private TimedResource.OnDataRefreshListener infoRefreshListener = new TimedResource.OnDataRefreshListener() {

		@Override
		public void onDataRefreshed() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					populateInfo();
				}
			});
		}
	};
	
	@Override
	public void finish() {
		super.finish();
		// Plays the reverse slide after closing, matching the slide used to open screens.
		overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
	}

	/**
	 * Static so the refresh button and the result handler share one spinner. The null check covers
	 * calls made before onCreate sets the layout.
	 */
	private static void refreshProgressBar(boolean refreshing) {

		if (pullToRefreshLayout != null)
			pullToRefreshLayout.setRefreshing(refreshing && currentlyVisible);
	}

}
