/*
 * Lets the user choose how a solar installation is held (ownership, lease or power purchase) and,
 * for the last two, a rate, then saves the choice when the user leaves with Back. onCreate reads
 * the current model from the launching intent, checks its list row and fills the rate field. Item
 * clicks show or hide the rate row and switch its unit label. onBackPressed validates the rate and
 * skips the save when nothing changed. Otherwise it sends a new NameScore through
 * CurrentData.updateLocation behind a progress dialog, and on success returns it in the result
 * intent.
 */
package com.jallerio.neuriohome.activity.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.CustomAnimation;
import com.jallerio.neuriohome.utils.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class SolarProviderActivity extends JallerioActivity {
	// solar definitions
	private static final String[] solarModels = {"ownership", "lease", "powerPurchase"};
	/**
	 * Labels are filled in onCreate at the same indices as solarModels, so a list position maps
	 * directly to the stored model name.
	 */
	private static final String[] solarModelsDisplay = new String[3];

	private Context context = this;
	private ListView listViewOwnershipStatus;
	private Location.NameScore originalSolarServiceModel;
	private LinearLayout layoutSolarRate;
	private TextView textviewUnitIndicator;
	private MaterialEditText editTextSolarRate;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// This can be null when no model was passed; ownership then stays checked, and
		// onBackPressed treats both model and cost as changed.
		originalSolarServiceModel = (Location.NameScore) intent.getSerializableExtra("FILED_SOLAR_SERVICE");

		// string array for solar models
		solarModelsDisplay[0] = context.getResources().getString(R.string.solar_model_ownership);
		solarModelsDisplay[1] = context.getResources().getString(R.string.solar_model_lease);
		solarModelsDisplay[2] = context.getResources().getString(R.string.solar_model_powerPurchase);

		setContentView(R.layout.activity_solar_provider);
		listViewOwnershipStatus = (ListView) findViewById(R.id.listViewOwnershipStatus);
		layoutSolarRate = (LinearLayout) findViewById(R.id.layoutSolarRate);
		textviewUnitIndicator = (TextView) findViewById(R.id.textViewUnitIndicator);
		editTextSolarRate = (MaterialEditText) findViewById(R.id.editTextSolarRate);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, solarModelsDisplay);
		listViewOwnershipStatus.setAdapter(adapter);
		// Checked first so that a missing or unmatched model name falls back to ownership.
		listViewOwnershipStatus.setItemChecked(0, true); // default to ownership
		if (originalSolarServiceModel != null) {
			for (int i = 0; i < solarModels.length; i++) {
				if (originalSolarServiceModel.name.equalsIgnoreCase(solarModels[i])) {
					listViewOwnershipStatus.setItemChecked(i, true);
					// Ownership (index 0) has no rate, so its row stays hidden; for example, a
					// stored "lease" matches at i=1, which shows the row with the per-cycle unit.
					layoutSolarRate.setVisibility(i > 0 ? View.VISIBLE : View.GONE);
					editTextSolarRate.setText(originalSolarServiceModel.score + "");
					textviewUnitIndicator.setText(getUnitText(i));
					break;
				}
			}
		}
		listViewOwnershipStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The fade runs only on a real change of visibility, so clicking another
				// non-ownership row does not animate again.
				if (position > 0 && layoutSolarRate.getVisibility() != View.VISIBLE) {
					layoutSolarRate.setVisibility(View.VISIBLE);
					CustomAnimation.fadeInOut(layoutSolarRate, CustomAnimation.AnimationType.FADE_IN);
				} else if (position == 0 && layoutSolarRate.getVisibility() == View.VISIBLE) {
					CustomAnimation.fadeInOut(layoutSolarRate, CustomAnimation.AnimationType.FADE_OUT);
				}
				textviewUnitIndicator.setText(getUnitText(position));
			}
		});
	}

	@Override
	public void onBackPressed() {
		boolean errorFlag = false;
		Double newSolarRate = null;
		// Ownership is position 0, so it skips rate validation and newSolarRate stays null.
		boolean rateShown = listViewOwnershipStatus.getCheckedItemPosition() > 0;
		if (rateShown && !editTextSolarRate.getText().toString().trim().isEmpty()) {
			try {
				newSolarRate = Double.parseDouble(editTextSolarRate.getText().toString().trim());
			} catch (NumberFormatException e) {
				editTextSolarRate.setError(context.getResources().getString(R.string.error_invalid_number));
				errorFlag = true;
			}
		} else if (rateShown) {
			editTextSolarRate.setError(context.getResources().getString(R.string.error_field_empty));
			errorFlag = true;
		}

		// Both bounds are inclusive: 10000 passes, 10000.5 shows the range error.
		if (newSolarRate != null && (newSolarRate < 0 || newSolarRate > 10000)) {
			editTextSolarRate.setError(String.format(context.getResources().getString(R.string.error_range_genericField), Utils.getCurrencySymbol(), 0, Utils.getCurrencySymbol(), 10000));
			errorFlag = true;
		}

		// While the rate row shows, an empty, unparsable or out-of-range rate keeps the screen open.
		if (errorFlag)
			return;
		// Check if anything changed
		final boolean solarServiceModelChanged = originalSolarServiceModel == null ||
				(originalSolarServiceModel != null &&
						(!solarModels[listViewOwnershipStatus.getCheckedItemPosition()].equals(originalSolarServiceModel.name)));
		// A null rate (ownership) never counts as a cost change on its own; only a missing
		// original forces one.
		final boolean solarServiceCostChanged = originalSolarServiceModel == null ||
				(originalSolarServiceModel != null && (newSolarRate != null && newSolarRate != originalSolarServiceModel.score));

		if (!solarServiceModelChanged && !solarServiceCostChanged) {
			super.onBackPressed();
		} else {
			// Ownership is stored with a score of 0 because it has no rate.
			final Location.NameScore updatedValue = new Location.NameScore(solarModels[listViewOwnershipStatus.getCheckedItemPosition()], newSolarRate != null ? newSolarRate : 0);
			final ProgressDialog progressDialog = ProgressDialog.show(this, "", context.getResources().getString(R.string.saving_field), true);
			// The NameScore is sent under the "solarServiceCost" field for the current sensor.
			CurrentData.updateLocation(context, Configs.sensorId, "solarServiceCost", updatedValue, new CurrentData.LocationUpdateCallback() {
				@Override
				public void onUpdateFinished(boolean success) {
					progressDialog.dismiss();
					// On failure the screen closes without setting a result. In both cases the
					// cached data is flagged and refreshed afterwards.
					if (success) {
						Intent resultIntent = getIntent();
						resultIntent.putExtra("FILED_SOLAR_SERVICE", updatedValue);
						setResult(RESULT_OK, resultIntent);
						finish();
					} else {
						finish();
					}
					CurrentData.dailyCons.flagForceUpdate();
					CurrentData.userInfo.flagForceUpdate();
					CurrentData.refreshCloudData();
				}
			});
		}
	}

	@Override
	public void finish() {
		super.finish();
		// This slide-out applies to every close, including the one from the save callback.
		overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
	}

	private String getUnitText(int position) {
		// Power purchase (position 2) is priced per kWh and the other models per cycle; for
		// example, position 1 gives the currency symbol followed by the per-cycle text.
		return Utils.getCurrencySymbol() + context.getResources().getString(position == 2 ? R.string.unit_perKiloWattHour : R.string.unit_perCycle);
	}

}
