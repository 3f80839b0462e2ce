/*
 * Shows a referral summary card with a title, a rewards heading, a formatted total, an invite link
 * that opens ReferActivity, and a three-column list of referral rows. Each setter takes its
 * arguments on the caller's thread and posts the view change to the UI thread through
 * activity.runOnUiThread, so the setters may be called from any thread. setData swaps the row list
 * that the nested DetailListAdapter reads, then shows or hides the data layout. The progress bar
 * is hidden in both cases. The card is not sharable and returns null for its type, flipper and
 * share button.
 */
package com.jallerio.neuriohome.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.ReferActivity;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ReferralDetailCard extends JallerioCard {

    private ProgressBar progressBar;
    private LinearLayout layoutData;
    private TextView textViewTitle;
    private TextView textViewInvite;
    private TextView textViewRewardsTitle;
    private TextView textViewTotal;
    private ListView listViewReferralStatus;
    /**
     * Kept as an Activity because the setters need runOnUiThread and the invite click needs
     * startActivityForResult and overridePendingTransition.
     */
    private Activity activity;
    private DetailListAdapter listAdapter;

    private String cardTitle = "";
    /**
     * Only setData replaces this list, as a whole and on the UI thread; DetailListAdapter reads
     * this field directly rather than its own copy.
     */
    private ArrayList<DetailItem> detailItems = new ArrayList<DetailItem>();

    /**
     * Returns null, as getFlipper and getShareButton do; the constructor also clears isSharable.
     */
    @Override
    public String getCardType() {
        return null;
    }

    @Override
    public ViewFlipper getFlipper() {
        return null;
    }

    @Override
    public ImageButton getShareButton() {
        return null;
    }

    public ReferralDetailCard(Activity activity, CardView rootView)
    {
        super(activity, rootView);
        this.activity = activity;
        this.isSharable = false;
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        layoutData = (LinearLayout)rootView.findViewById(R.id.layoutData);
        listViewReferralStatus = (ListView)rootView.findViewById(R.id.listViewReferralStatus);

        textViewTitle= (TextView)rootView.findViewById(R.id.textViewTitle);
        textViewInvite= (TextView)rootView.findViewById(R.id.textViewInvite);
        textViewRewardsTitle= (TextView)rootView.findViewById(R.id.textViewRewardsTitle);
        textViewTotal= (TextView)rootView.findViewById(R.id.textViewTotal);

        textViewInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with request code 1, so its result goes to the hosting activity's
                // onActivityResult. The transition override has to follow the start call to apply
                // to it.
                Intent intent = new Intent(activity, ReferActivity.class);
                activity.startActivityForResult(intent,1);
                activity.overridePendingTransition(R.anim.ainmation_right_slide_in,R.anim.animation_left_slide_out);
            }
        });

        // Built after the field initializers have run, so detailItems is already an empty,
        // non-null list when the adapter first asks for its count.
        listAdapter = new DetailListAdapter(context,activity.getLayoutInflater());
        listViewReferralStatus.setAdapter(listAdapter);
    }

    public void setTitle(final String title)
    {
        // The field is set at once, while the text view update is posted, so cardTitle holds the
        // new title before the view shows it.
        this.cardTitle = title;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewTitle.setText(title);
            }
        });
    }

    public void setRewardsTitle(final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewRewardsTitle.setText(title);
            }
        });
    }

    public void setTotal(final double amount)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NumberFormat currencyFormatter = NumberFormat.getInstance(Locale.US);
                // Example: 12.0 equals its int cast, so it shows as "12"; 1234.5 shows as
                // "1,234.50" because Locale.US groups thousands. Either is prefixed with
                // Utils.getCurrencySymbol. A value above the int range never equals its cast, so
                // it gets two decimals.
                boolean isInteger = (int)amount == amount;
                currencyFormatter.setMaximumFractionDigits(isInteger ?  0 : 2);
                currencyFormatter.setMinimumFractionDigits(isInteger ?  0 : 2);
                textViewTotal.setText(Utils.getCurrencySymbol() + currencyFormatter.format(amount));
            }
        });
    }

    public void setTotalVisibility(final int visibility) throws IllegalArgumentException
    {
        // Checked on the caller's thread, so a bad value throws to the caller and not inside the
        // posted runnable.
        if(visibility != View.VISIBLE && visibility != View.GONE && visibility != View.INVISIBLE)
            throw new IllegalArgumentException("Only integer values corresponding to visibility values are accepted!");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewTotal.setVisibility(visibility);
            }
        });
    }

    public void setData(ArrayList<DetailItem> data)
    {
        // Null or empty input leaves detailItems unchanged but hides layoutData, so the old rows
        // stay in the adapter while nothing is shown.
        final boolean hasData = data != null && data.size() > 0;
        // This is a shallow copy, taken on the caller's thread, so later adds or removes on the
        // caller's list do not change the shown rows.
        final ArrayList<DetailItem> items = hasData ? (ArrayList<DetailItem>)data.clone() : null;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter reads the detailItems field on every call, so replacing the
                // reference and notifying here, together on the UI thread, is enough to show the
                // new rows; the list never sees a count it was not notified of.
                if(hasData) {
                    detailItems = items;
                }
                listAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                layoutData.setVisibility(hasData ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setInviteButtonEnabled(final boolean enabled) throws IllegalArgumentException {
        // Both colours are resolved before posting. Enabled gives black text and the active icon;
        // disabled gives gray text and the inactive icon, placed on the left only.
        final int generacBlack = activity.getResources().getColor(R.color.generacBlack);
        final int jallerioGray = activity.getResources().getColor(R.color.jallerioGrayDarker_50percent);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewInvite.setEnabled(enabled);
                textViewInvite.setTextColor(enabled ? generacBlack : jallerioGray);
                textViewInvite.setCompoundDrawablesWithIntrinsicBounds(enabled ?  R.drawable.menu_invite_a_friend_active :  R.drawable.menu_invite_a_friend_inactive, 0, 0, 0);
            }
        });
    }

    /**
     * One list row: three strings shown as given in the row's three columns, with no formatting
     * applied.
     */
    public static class DetailItem {

        public String column1;
        public String column2;
        public String column3;

        public DetailItem(String column1, String column2, String column3)
        {
            this.column1 = column1;
            this.column2 = column2;
            this.column3 = column3;

        }
    }

    /**
     * Inner, not static, so it can read the card's detailItems field. getCount and getView both
     * read that field and not the list handed to ArrayAdapter, so a list swapped in by setData
     * shows without the base class's add or clear.
     */
    public class DetailListAdapter extends ArrayAdapter<DetailItem> {

        private LayoutInflater layoutInflater;
        private Context context;
        private int selected = 0;

        public DetailListAdapter(Context context,  LayoutInflater inflater)
        {
            // The -1 resource id is not inflated for this list's rows, because getView is
            // overridden and inflates referraldetail_item itself.
            super(context,-1,detailItems);
            this.layoutInflater = inflater;
            this.context = context;

        }

        @Override
        public int getCount() {
            return detailItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ViewHolder holder;

            // A recycled row carries its ViewHolder as the tag, so the findViewById lookups run
            // only when a row is first inflated.
            if(view == null) {
                view = layoutInflater.inflate(R.layout.referraldetail_item, null);

                holder = new ViewHolder();
                holder.textViewColumn1= (TextView)view.findViewById(R.id.textViewColumn1);
                holder.textViewColumn2= (TextView)view.findViewById(R.id.textViewColumn2);
                holder.textViewColumn3= (TextView)view.findViewById(R.id.textViewColumn3);

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder)view.getTag();
            }

            DetailItem detailItem = detailItems.get(position);

            // Colours and typeface are set on every bind, not only at inflation, so a recycled row
            // always gets the same styling.
            holder.textViewColumn1.setTextColor(Color.BLACK);
            holder.textViewColumn2.setTextColor(context.getResources().getColor(R.color.jallerioGray2));
            holder.textViewColumn3.setTextColor(context.getResources().getColor(R.color.generacBlack));
            holder.textViewColumn3.setTypeface(Typefaces.get(context, "Calibre-Semibold"));

            holder.textViewColumn1.setText(detailItem.column1);
            holder.textViewColumn2.setText(detailItem.column2);
            holder.textViewColumn3.setText(detailItem.column3);

            return view;
        }

        public void setSelection(int selected)
        {
            this.selected = selected;
        }

        /**
         * Caches one row's three column views; attached to the row with setTag.
         */
        private class ViewHolder {
            TextView textViewColumn1;
            TextView textViewColumn2;
            TextView textViewColumn3;
        }
    }
}
