/*
 * Adapts a list of appliance usage statistics to list rows, newest first. Each row shows energy in
 * kWh, time on and a date header, plus buttons to mark the detection as correct or wrong. setData
 * keeps a private sorted copy that getCount and getView read. A confirm tap builds an
 * AccuracyConfirmation directly, while a disconfirm tap opens a dialog that supplies the accuracy
 * flag. Both paths go to sendFeedback, which submits the feedback off the UI thread, shows a
 * progress dialog around the call and runs the refresh callback on success.
 */
package com.jallerio.neuriohome.listadapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.dialog.StatNegativeFeedbackDialog;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.model.AccuracyConfirmation;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceStat;
import com.jallerio.neuriohome.utils.JallerioTime;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ApplianceStatListAdapter extends ArrayAdapter<ApplianceStat>  {
    private static final String TAG = ApplianceStatListAdapter.class.getName();

    /**
     * A private sorted copy that drives getCount and getView; rows are not drawn from the list
     * handed to the superclass.
     */
    private ArrayList<ApplianceStat> applianceStats;
    private Activity activity;
    private Context  context;
    private LayoutInflater inflater = null;
    private Runnable refreshRunnable;

    public ApplianceStatListAdapter(Activity activity, List<ApplianceStat> values, LayoutInflater inflater, Runnable refreshRunnable) {
        // The base class never inflates the -1 resource id because getView is overridden.
        super(activity, -1, values);
        this.inflater = inflater;
        this.activity = activity;
        this.context = activity;
        this.refreshRunnable = refreshRunnable;
        setData(values);
    }

    /**
     * Replaces the rows with a copy of stats sorted by descending start time; null yields an empty
     * list. It does not notify observers itself, so the list redraws only once
     * notifyDataSetChanged is called.
     */
    public void setData(List<ApplianceStat> stats) {
        // Copy the given stats into a local mutable list, then sort newest first

        this.applianceStats = new ArrayList<>();
        if (stats != null)
            this.applianceStats.addAll(stats);

        Collections.sort(this.applianceStats, new Comparator<ApplianceStat>() {
            @Override
            public int compare(ApplianceStat lhs, ApplianceStat rhs) {
                // The order is reversed: an earlier lhs returns 1, which puts later starts first.
                // Equal starts return 0 and keep their relative order, since Collections.sort is
                // stable.
                if (lhs.start.before(rhs.start)) {
                    return 1;
                } else if (rhs.start.before(lhs.start)) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }


    @Override
    public int getCount() {
        return this.applianceStats.size();
    }

    @Override
    public View getView(int position, View srcView, ViewGroup parent) {
        // A fresh holder is made on every call but is replaced by the recycled row's holder when
        // srcView is reused.
        ViewHolder holder = new ViewHolder();
        final ApplianceStat applianceStat = this.applianceStats.get(position);

        if (srcView == null) {
            srcView = inflater.inflate(R.layout.applianceevent_item_noicon, null);

            holder.textViewDate = (TextView) srcView.findViewById(R.id.textViewDate);
            holder.textViewWeekday = (TextView) srcView.findViewById(R.id.textViewWeekday);
            holder.textViewUsedEnergy = (TextView) srcView.findViewById(R.id.textViewUsagePower);
            holder.textViewUsageDuration = (TextView) srcView.findViewById(R.id.textViewUsageDuration);

            holder.imageButtonConfirm = (ImageButton) srcView.findViewById(R.id.imageButtonConfirmTag);
            holder.imageButtonDisconfirm = (ImageButton) srcView.findViewById(R.id.imageButtonRemoveTag);
            holder.layoutRetagControls = (RelativeLayout) srcView.findViewById(R.id.layoutRetagControls);

            // These views are hidden only at inflation; recycled rows come from the same layout
            // and keep them hidden.
            srcView.findViewById(R.id.textViewDeviceName).setVisibility(View.GONE);
            srcView.findViewById(R.id.imageButtonHide).setVisibility(View.GONE);
            srcView.findViewById(R.id.imageViewScribbleMessage).setVisibility(View.GONE);
            srcView.findViewById(R.id.imageViewDeviceIcon).setVisibility(View.GONE);
            srcView.findViewById(R.id.textViewStartTime).setVisibility(View.GONE);
            srcView.findViewById(R.id.buttonChangeMistag).setVisibility(View.GONE);

            srcView.setTag(holder);
        } else {
            holder = (ViewHolder)srcView.getTag();
        }

        // Confirm lights up for "correct" and disconfirm for any other non-empty flag; an empty
        // flag lights neither.
        holder.imageButtonConfirm.setActivated(applianceStat.detectionAccuracy.equals("correct"));
        holder.imageButtonDisconfirm.setActivated(!applianceStat.detectionAccuracy.isEmpty() && !applianceStat.detectionAccuracy.equals("correct"));
        // The stat is stored on each button and read back in onClick, so a recycled row's buttons
        // act on the stat bound to the row most recently.
        holder.imageButtonConfirm.setTag(applianceStat);
        holder.imageButtonDisconfirm.setTag(applianceStat);

        holder.imageButtonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplianceStat stat = (ApplianceStat) v.getTag();

                final AccuracyConfirmation feedback = new AccuracyConfirmation();
                feedback.applianceId = stat.appliance.id;
                feedback.start = stat.start;
                feedback.end = stat.end;
                feedback.energy = stat.energy;
                feedback.detectionAccuracy = "correct";
                sendFeedback(feedback);
            }
        });

        holder.imageButtonDisconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ApplianceStat stat = (ApplianceStat) v.getTag();

                // Prefers the label. A blank label falls back to the name with underscores shown
                // as spaces, e.g. "washing_machine" becomes "washing machine".
                String applianceLabel = !stat.appliance.label.trim().isEmpty() ? stat.appliance.label : stat.appliance.name.replace("_", " ");

                final StatNegativeFeedbackDialog dialog = new StatNegativeFeedbackDialog(context, applianceLabel, new StatNegativeFeedbackDialog.StatFeedbackCallback() {
                    @Override
                    public void onFeedbackProvided(String feedbackFlag) {
                        // Same payload as a confirm, except the flag comes from the choice made in
                        // the dialog.
                        final AccuracyConfirmation feedback = new AccuracyConfirmation();
                        feedback.applianceId = stat.appliance.id;
                        feedback.start = stat.start;
                        feedback.end = stat.end;
                        feedback.energy = stat.energy;
                        feedback.detectionAccuracy = feedbackFlag;
                        sendFeedback(feedback);
                    }
                });

                dialog.show();
            }
        });


        // Locale.US fixes the decimal separator to a point; with exactly two fraction digits, 1.5
        // prints as "1.50".
        NumberFormat df = NumberFormat.getInstance(Locale.US);

        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        // Dividing by 3600 and then by 1000 turns watt-seconds into kilowatt-hours: 7,200,000
        // gives "2.00 kWh".
        double kwh = (applianceStat.energy / 3600.0) / 1000;
        holder.textViewUsedEnergy.setText(df.format(kwh) + " kWh");
        holder.textViewUsageDuration.setText(context.getResources().getString(R.string.applianceEvent_usedFor) + " " + Utils.getDurationInString(applianceStat.timeOn));

        String headerDate = Utils.getHeaderDateTitle(applianceStat.start, null);
        if (headerDate != null) {
            // For "Today" or "Yesterday" the word takes the weekday slot, and the date is made
            // INVISIBLE, which keeps its space in the row. Other days show both views, formatted
            // by JallerioTime.localToSensor with the given patterns.
            if (headerDate.equals("Today") || headerDate.equals("Yesterday")) {
                holder.textViewWeekday.setTypeface(Typefaces.get(context, "Calibre-Medium"));
                holder.textViewWeekday.setText(headerDate);
                holder.textViewDate.setVisibility(View.INVISIBLE);
            }
            else {
                // Restored here because a recycled row may have hidden it for a Today or Yesterday
                // entry.
                holder.textViewDate.setVisibility(View.VISIBLE);

                holder.textViewWeekday.setTypeface(Typefaces.get(context, "Calibre-Medium"));
                holder.textViewDate.setTypeface(Typefaces.get(context, "Calibre-Medium"));

                holder.textViewWeekday.setText(JallerioTime.localToSensor(applianceStat.start, "EEE, "));
                holder.textViewDate.setText(JallerioTime.localToSensor(applianceStat.start, "MMM dd, yyyy"));
            }
        }

        return srcView;
    }


    private void sendFeedback(final AccuracyConfirmation feedback) {
        // AsyncTask.doInBackground runs on a worker thread, so the progress dialog is toggled
        // through runOnUiThread.
        Utils.executeWhenConnected(context, new AsyncTask<Context, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... params) {
                progressDialog(true);
                try {

                    boolean success = JallerioClient.sendApplianceStatFeedback(feedback);
                    progressDialog(false);

                    // refreshRunnable runs on the worker thread here, not on the UI thread; a send
                    // that returns false skips it.
                    if (success && refreshRunnable != null)
                        refreshRunnable.run();

                } catch (JallerioClient.JallerioNotLoggedInException e) {
                    // Only the not-logged-in exception is caught: the dialog is still dismissed
                    // and the failure is only logged.
                    progressDialog(false);
                    Log.e(TAG, "Something went wrong providing feedback on applianceStat", e);
                }

                // The result is always null, and onPostExecute is not overridden, so nothing reads
                // it.
                return null;
            }
        });
    }

    /**
     * Holds the most recently shown dialog so that a hide call can dismiss it; each show replaces
     * the reference.
     */
    private ProgressDialog progressDialog;
    private void progressDialog(final boolean show) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.saving_field), true);
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Caches a row's views on the row's tag so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        public TextView textViewWeekday;
        public TextView textViewDate;
        public TextView textViewUsedEnergy;
        public TextView textViewUsageDuration;

        public ImageButton imageButtonConfirm;
        public ImageButton imageButtonDisconfirm;

        public RelativeLayout layoutRetagControls;
    }
}
