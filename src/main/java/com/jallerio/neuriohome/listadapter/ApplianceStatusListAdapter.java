package com.jallerio.neuriohome.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Appliance;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStatus;
import com.jallerio.neuriohome.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the appliance list, ordered by last use, with optional "Add Appliance" and
 * unknown-device rows and a name search. applianceStatuses holds the rows on screen;
 * allApplianceStatuses holds the full set the search runs over.
 */
public class ApplianceStatusListAdapter extends ArrayAdapter<ApplianceStatus> implements Filterable {
	private final static String TAG = ApplianceStatusListAdapter.class.getName();
	LayoutInflater layoutInflater;
	private List<ApplianceStatus> allApplianceStatuses = new ArrayList<>();
	private List<ApplianceStatus> applianceStatuses = new ArrayList<>(); //duplication since it will change with filter
	private ApplianceStatusFilter applianceStatusFilter;

	/**
	 * Ids of appliances whose name wrapped to more than one line.
	 */
	private List<String> overSizedApplianceCellList = new ArrayList<>();
	private String filterTerm = "";
	private int selectedRow = -1;
	private boolean newDeviceEnabled = false;
	private boolean unknownDeviceEnabled = false;

	// to display in the list
	ApplianceStatus newDevice = new ApplianceStatus(new Appliance("create_device", "Add Appliance"));
	ApplianceStatus unknownDevice; //to be set.


	public ApplianceStatusListAdapter(Context context, List<ApplianceStatus> objects, LayoutInflater layoutInflater) {
		// The resource id -1 is never inflated; getView inflates appliance_item itself.
		super(context, -1, objects);
		this.layoutInflater = layoutInflater;
		allApplianceStatuses = new ArrayList<>();
		applianceStatuses = new ArrayList<>(); //duplication since it will change with filter
		setData(objects);

		this.unknownDevice = new ApplianceStatus(new Appliance(
				context.getResources().getString(R.string.unknown_appliance_name),
				context.getResources().getString(R.string.unsure_appliance_label)
		));
	}


	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return applianceStatuses != null ? applianceStatuses.size() : 0;
	}


	public ApplianceStatus getData(int position) {
		return applianceStatuses.get(position);
	}

	/**
	 * populate the list with the appliance statuses
	 *
	 * @param objects the appliance statuses
	 */
	public void setData(List<ApplianceStatus> objects) {
		this.allApplianceStatuses.clear();
		this.allApplianceStatuses.addAll(objects);

		// sort list by the date of last detected use, most recent first; if neither appliance has a
		// last used date, sort alphabetically. Appliances without a last used date go to the bottom
		Collections.sort(this.allApplianceStatuses, new Comparator<ApplianceStatus>() {

			@Override
			public int compare(ApplianceStatus applianceStatus1, ApplianceStatus applianceStatus2) {

				// if both are null, sort alphabetically
				if (applianceStatus1.lastUsed == null && applianceStatus2.lastUsed == null) {
					String appName1 = getApplianceName(applianceStatus1.appliance);
					String appName2 = getApplianceName(applianceStatus2.appliance);
					if (appName1.compareTo(appName2) != 0) {
						// Reduces any non-zero compareTo result to -1 or 1. For example, "Dryer"
						// against "Fan" gives -2, which becomes -1.
						return appName1.compareTo(appName2) / Math.abs(appName1.compareTo(appName2));
					} else {
						return 0;
					}
				}
				//if first last used is non-null and second is null, take the first one
				else if (applianceStatus1.lastUsed != null && applianceStatus2.lastUsed == null) {
					return -1;
				} // if first is null and second is non-null, take the second one
				else if (applianceStatus1.lastUsed == null && applianceStatus2.lastUsed != null) {
					return 1;
				} // compare the dates
				else if (applianceStatus1.lastUsed.after(applianceStatus2.lastUsed)) {
					return -1;
				} else {
					return applianceStatus1.lastUsed.equals(applianceStatus2.lastUsed) ? 0 : 1;
				}
			}
		});

		// The two extra rows are added only after the sort, so they are appended after the sorted
		// appliances and never placed among them.
		applianceStatuses.clear();
		padNewDevice();
		padUnknownDevice();
		applianceStatuses.addAll(allApplianceStatuses);
		// Reapplies the current search term, so new data keeps an active search.
		filter(filterTerm);
		notifyDataSetChanged();
	}

	/**
	 * Returns null outside 0..size-1, where getData would throw instead.
	 */
	public ApplianceStatus getApplianceStatus(int position) {
		if (position >= 0 && position < applianceStatuses.size()) {
			return applianceStatuses.get(position);
		} else
			return null;
	}

	/**
	 * delete all the appliance objects in the list
	 */
	public void empty() {
		selectedRow = -1;
		allApplianceStatuses.clear();
		applianceStatuses.clear();
		if (newDeviceEnabled) {
			//always add the new device empty
			padNewDevice();
		}
		if (unknownDeviceEnabled) {
			//always add the unknown device empty
			padUnknownDevice();
		}
	}


	/**
	 * @return the appliance tag count
	 */
	public int getDataCount() {
		return allApplianceStatuses.size();
	}


	public void enableNewDevice(boolean enable) {
		newDeviceEnabled = enable;
		padNewDevice();
		notifyDataSetChanged();
	}


	public void enableUnknownDevice(boolean enable) {
		unknownDeviceEnabled = enable;
		padUnknownDevice();
		notifyDataSetChanged();
	}

	public boolean isNewDeviceEntry(int position) {
		// indexOf finds the first equal entry, so only that position counts as the New Device row.
		// Always false while the row is disabled.
		if (newDeviceEnabled && position == applianceStatuses.indexOf(newDevice)) {
			return true;
		}
		return false;
	}

	public boolean isUnknownDeviceEntry(int position) {
		if (unknownDeviceEnabled && position == applianceStatuses.indexOf(unknownDevice)) {
			return true;
		}
		return false;
	}

	/**
	 * Add or remove the New Device
	 */
	private void padNewDevice() {
		if (newDeviceEnabled) {
			applianceStatuses.add(newDevice);
			allApplianceStatuses.add(newDevice);
		} else {
			if (applianceStatuses.contains(newDevice)) {
				applianceStatuses.remove(applianceStatuses.indexOf(newDevice));
				allApplianceStatuses.remove(allApplianceStatuses.indexOf(newDevice));
			}
		}
	}

	/**
	 * Add or remove the UnknownDevice
	 */
	private void padUnknownDevice() {
		if (unknownDeviceEnabled) {
			applianceStatuses.add(unknownDevice);
			allApplianceStatuses.add(unknownDevice);
		} else {
			if (applianceStatuses.contains(unknownDevice)) {
				applianceStatuses.remove(applianceStatuses.indexOf(unknownDevice));
				allApplianceStatuses.remove(allApplianceStatuses.indexOf(unknownDevice));
			}
		}
	}


	@Override
	public Filter getFilter() {
		if (applianceStatusFilter == null)
			applianceStatusFilter = new ApplianceStatusFilter();

		return applianceStatusFilter;
	}

	/**
	 * filter appliance List with search key word
	 * if search key word is "", all appliances will be shown in the list
	 *
	 * @param term the search text
	 */
	public void filter(String term) {
		this.filterTerm = term;

		// A non-empty term goes through the Filter, which matches on a background thread and
		// publishes its results later on the UI thread. An empty term restores the full list right
		// away.
		if (!term.isEmpty())
			getFilter().filter(filterTerm);
		else {
			applianceStatuses.clear();
			applianceStatuses.addAll(allApplianceStatuses);
			resetFilter();
			notifyDataSetChanged();
		}
	}

	/**
	 * reset search filer
	 */
	public void resetFilter() {
		filterTerm = "";
		// Replaces the filter instance, so the next getFilter call returns the new one.
		applianceStatusFilter = new ApplianceStatusFilter();
	}

	/**
	 * @return is list in filter mode
	 */
	public boolean isFiltered() {
		return !filterTerm.isEmpty();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.appliance_item, null);
			viewHolder = new ViewHolder();

			viewHolder.imageViewDeviceIcon = (ImageView) convertView.findViewById(R.id.imageViewDeviceIcon);
			viewHolder.imageViewApplianceScribble = (ImageView) convertView.findViewById(R.id.imageViewApplianceScribble);
			viewHolder.textViewDeviceName = (TextView) convertView.findViewById(R.id.textViewDeviceName);
			viewHolder.textViewLastUse = (TextView) convertView.findViewById(R.id.textViewLastUse);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A null entry leaves the recycled view showing whatever it was last bound to.
		final ApplianceStatus curApplianceStatus = applianceStatuses.get(position);
		if (curApplianceStatus == null) {
			return convertView;
		}

		// bind data
		viewHolder.textViewDeviceName.setText(getApplianceName(curApplianceStatus.appliance));

		// listener for text wrapping for changing the layout manner if text is wrapped to more than one line
		final ViewHolder viewHolder1 = viewHolder;
		// The line count is only known after layout. The listener removes itself after its first
		// call, so each bind checks the name once.
		viewHolder.textViewDeviceName.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int lines = viewHolder1.textViewDeviceName.getLineCount();
				// Entries are keyed by appliance id, so one appliance is counted once no matter
				// how many recycled rows show it.
				if (lines > 1 && !overSizedApplianceCellList.contains(curApplianceStatus.appliance.id)) {
					overSizedApplianceCellList.add(curApplianceStatus.appliance.id);
				} else if (lines <= 1 && overSizedApplianceCellList.contains(curApplianceStatus.appliance.id)) {
					overSizedApplianceCellList.remove(curApplianceStatus.appliance.id);
				}
				viewHolder1.textViewDeviceName.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		viewHolder.imageViewDeviceIcon.setImageResource(curApplianceStatus.appliance.getIcon(getContext(), curApplianceStatus.isTrained));

		// first entry is untrained and nothing is trained yet: prompt to tag it
		if (position == 0 && !curApplianceStatus.isTrained && !CurrentData.hasTrainedAppliances) {
			// do not show last use
			viewHolder.textViewDeviceName.setTextColor(getContext().getResources().getColor(R.color.jallerioGray2));
			viewHolder.textViewLastUse.setText(getContext().getResources().getString(R.string.action_tap_to_tag));
			viewHolder.textViewLastUse.setTextColor(getContext().getResources().getColor(R.color.jallerioGray2));
			viewHolder.imageViewApplianceScribble.setVisibility(View.VISIBLE);
		} else {
			// Cleared first because a recycled view may still show the previous row's text.
			viewHolder.textViewLastUse.setText("");
			if (curApplianceStatus.lastUsed != null) {
				// A lastUsed later than the current time is replaced by the current time.
				Date d = curApplianceStatus.lastUsed.before(new Date()) ? curApplianceStatus.lastUsed : new Date();
				viewHolder.textViewLastUse.setText(Utils.getHowLongAgo(d));
			}
			// Visibility and colours are set in both branches because the view may be recycled
			// from a row in the other state.
			viewHolder.imageViewApplianceScribble.setVisibility(View.GONE);
			if (!curApplianceStatus.isTrained) {
				viewHolder.textViewDeviceName.setTextColor(getContext().getResources().getColor(R.color.jallerioGray2));
				viewHolder.textViewLastUse.setTextColor(getContext().getResources().getColor(R.color.jallerioGray2));
			} else {
				viewHolder.textViewDeviceName.setTextColor(getContext().getResources().getColor(R.color.jallerioDarkBlueGray));
				viewHolder.textViewLastUse.setTextColor(getContext().getResources().getColor(R.color.jallerioBlueGray));
			}

		}
		return convertView;
	}


	private String getApplianceName(Appliance a) {
		return Configs.instance(getContext()).applianceConfig.getApplianceName(a);
	}

	/**
	 * @return the number of appliances that overflows the label space
	 */
	public int getOverSpaceCellCount() {
		return overSizedApplianceCellList.size();
	}

	public void resetOverSpaceCellCount() {
		overSizedApplianceCellList.clear();
	}


	private class ApplianceStatusFilter extends Filter {

		@Override
		protected Filter.FilterResults performFiltering(CharSequence charSequence) {
			FilterResults filterResults = new FilterResults();

			if (charSequence == null || charSequence.length() == 0) {
				synchronized (this) {
					// On an empty query the result is the master list itself, not a copy. After
					// publishResults, the rows on screen and allApplianceStatuses are then the
					// same list.
					filterResults.values = allApplianceStatuses;
					filterResults.count = allApplianceStatuses.size();
				}
			} else {
				// We perform filtering operation
				ArrayList<ApplianceStatus> filteredApplianceStatuses = new ArrayList<>();

				for (ApplianceStatus p : allApplianceStatuses) {
					// Matches a case-insensitive substring of the display name, not the appliance
					// id.
					if (getApplianceName(p.appliance).toUpperCase().contains(charSequence.toString().toUpperCase()))
						filteredApplianceStatuses.add(p);
				}

				filterResults.values = filteredApplianceStatuses;
				filterResults.count = filteredApplianceStatuses.size();
			}

			return filterResults;
		}


		@Override
		protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
			// A filter replaced by resetFilter (the search was cleared) publishes nothing.
			if (this != applianceStatusFilter)
				return;
			// Now we have to inform the adapter about the new list filtered
			applianceStatuses = (ArrayList<ApplianceStatus>) filterResults.values;
			notifyDataSetChanged();
		}
	}


	// get appliance status views
	static class ViewHolder {
		ImageView imageViewDeviceIcon; // Appliance icon by the category
		ImageView imageViewApplianceScribble; // App logo for gray scribble for not trained appliances
		TextView textViewDeviceName; // Device name
		TextView textViewLastUse; // Last time when the appliance was used
	}
}
