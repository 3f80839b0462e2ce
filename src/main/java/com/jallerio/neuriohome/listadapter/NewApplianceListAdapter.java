/*
 * Lists appliance configurations with their label and small icon. A ViewHolder is cached in each
 * row's tag, so recycled rows reuse their looked-up views. Labels of items with autoDisagg set and
 * a positive count are drawn gray, and all others blue. A selected index, changed only through
 * setSelection, picks the item whose name getSelectedName returns.
 */
package com.jallerio.neuriohome.listadapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerio.neuriohome.ApplianceConfig;
import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;

import java.util.ArrayList;

public class NewApplianceListAdapter extends ArrayAdapter<ApplianceConfig.ApplianceConfigItem> {

    private static final String TAG = NewApplianceListAdapter.class.getCanonicalName();

    /**
     * Defaults to the first item, so getSelectedName returns the first name until setSelection is
     * called, and throws IndexOutOfBoundsException on an empty list.
     */
    private int selected = 0;
    private LayoutInflater layoutInflater;
    private Context context;
    private ArrayList<ApplianceConfig.ApplianceConfigItem> applianceConfigs;

    public NewApplianceListAdapter(Context context, ArrayList<ApplianceConfig.ApplianceConfigItem> applianceConfigs, LayoutInflater layoutInflater) {
        super(context, -1, applianceConfigs);
        this.layoutInflater = layoutInflater;
        this.context = context;
        this.applianceConfigs = applianceConfigs;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.newappliance_item, null);
            holder = new ViewHolder();
            holder.textViewApplianceName = (TextView) convertView.findViewById(R.id.textViewApplianceName);
            holder.imageViewApplianceIcon = (ImageView) convertView.findViewById(R.id.imageViewApplianceIcon);
            holder.layoutItemContainer = (LinearLayout) convertView.findViewById(R.id.layoutItemContainer);
            holder.layoutItemContainer.setTag(position);
            convertView.setTag(holder);
        } else {
            // A recycled row already holds its holder, so no findViewById lookups are repeated.
            holder = (ViewHolder) convertView.getTag();
        }
        final ApplianceConfig.ApplianceConfigItem item = applianceConfigs.get(position);
        // Any exception while setting the label or its color is logged, and the icon is still set
        // below.
        try {
            holder.textViewApplianceName.setText(item.label);
            if (item.autoDisagg && item.count > 0)
                holder.textViewApplianceName.setTextColor(context.getResources().getColor(R.color.jallerioGray2));
            else
                holder.textViewApplianceName.setTextColor(context.getResources().getColor(R.color.jallerioBlue));
        } catch (Exception e) {
            Log.e(TAG, "Failed to get appliance label", e);
        }

        // The icon comes from the shared Configs instance, looked up by the item's name.
        holder.imageViewApplianceIcon.setImageResource(Configs.instance(context).applianceConfig.getSmallIcon(item.name, false));
        return convertView;
    }

    /**
     * No range check is made; an out-of-range index fails only later, in getSelectedName.
     */
    public void setSelection(int selected) {
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return applianceConfigs.size();
    }

    private class ViewHolder {
        TextView textViewApplianceName;
        ImageView imageViewApplianceIcon;
        LinearLayout layoutItemContainer;
    }

    public String getSelectedName() {
        return applianceConfigs.get(selected).name;
    }
}
