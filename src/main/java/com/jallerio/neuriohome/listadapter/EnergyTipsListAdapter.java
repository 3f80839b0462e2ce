/*
 * Renders energy tips as expandable cards in a list and tracks a single selected card whose body
 * and action link are revealed by animating the row container's height. setSelectedPosition stores
 * the previous selection and triggers a redraw. getView then rebuilds each row, wires the action
 * link to a screen chosen by the tip's linkDestination, and formats the date. For the newly
 * selected row it opens that card, closes the card held in lastOpenViewItem, and marks the tip
 * read through TipsManager. availableWidth, set in getView, is the width the animation code
 * measures text against, so getView must run before any animation.
 */
package com.jallerio.neuriohome.listadapter;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.TipsManager;
import com.jallerio.neuriohome.activity.AlwaysOnGameActivity;
import com.jallerio.neuriohome.activity.settings.HomeInfo.HomeInfoActivity;
import com.jallerio.neuriohome.activity.settings.LocationActivity;
import com.jallerio.neuriohome.neuriowrapper.model.EnergyTip;
import com.jallerio.neuriohome.utils.Typefaces;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EnergyTipsListAdapter extends ArrayAdapter<EnergyTip> {

    private TextView lastOpenView = null;
    /**
     * Holder of the card most recently opened by the ViewHolder animateOpen; getView passes it as
     * the card to close when another is selected.
     */
    private ViewHolder lastOpenViewItem = null;
    /**
     * Both positions use -1 for "none"; selectedPosition stays -1 until the first selection, which
     * getView treats as the initial, all-collapsed state.
     */
    private int lastSelectedPosition = -1;
    private int selectedPosition = -1;
    private Context context;
    private List<EnergyTip> tips;
    private LayoutInflater layoutInflater;
    /**
     * Overwritten by every getView call and read by animateOpen to measure text widths.
     */
    private int availableWidth;
    private int disabledColor;
    private int enabledColor;

    public EnergyTipsListAdapter(Context context, List<EnergyTip> tips, LayoutInflater layoutInflater) {
        super(context, -1, tips);

        this.context = context;
        this.tips = tips;
        this.layoutInflater = layoutInflater;

        disabledColor = context.getResources().getColor(R.color.jallerioGray2);
        enabledColor = Color.WHITE;
    }

    /**
     * Re-selecting the current position returns before lastSelectedPosition changes, so no card is
     * closed and nothing is redrawn.
     */
    public void setSelectedPosition(int position) {
        if (position == selectedPosition) {
            return;
        }
        lastSelectedPosition = selectedPosition;
        selectedPosition = position;
        // The redraw calls getView for visible rows, which runs the open and close animations for
        // selectedPosition and lastSelectedPosition.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        EnergyTip energyTip = tips.get(position);

        // A new row is inflated on every call and convertView is not used, so each redraw works
        // with fresh views and holders.
        View rowView = layoutInflater.inflate(R.layout.energy_tip_item, null);
        ViewHolder holder = new ViewHolder();

        holder.textViewTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
        holder.textViewBody = (TextView) rowView.findViewById(R.id.textViewBody);
        holder.textViewDate = (TextView) rowView.findViewById(R.id.textViewDate);
        holder.textViewAction = (TextView) rowView.findViewById(R.id.textViewAction);

        holder.container = (LinearLayout) rowView.findViewById(R.id.layoutContainer);
        // Parent width minus the container's horizontal padding; this is 0 if the parent has not
        // been measured yet.
        availableWidth = parent.getMeasuredWidth() - holder.container.getPaddingLeft() - holder.container.getPaddingRight();

        // The body's tag carries the tip so animateOpen can read its link fields from the holder
        // alone.
        holder.textViewTitle.setTag(holder.textViewBody);
        holder.textViewBody.setTag(energyTip);
        rowView.setTag(holder);

        holder.textViewTitle.setTypeface(Typefaces.get(context, "Calibre-Semibold"));

        holder.textViewBody.setTypeface(Typefaces.get(context, "Calibre-Light"));

        holder.textViewTitle.setText(energyTip.title);
        holder.textViewBody.setText(energyTip.body);

        // An empty or null linkText falls back to "Go!".
        holder.textViewAction.setText(energyTip.linkText != null && !energyTip.linkText.equals("") ? energyTip.linkText : "Go!");

        // A switch on a String throws on null, hence the guard; a destination not listed below
        // leaves the action without a click listener.
        if (energyTip.linkDestination != null) {
            switch (energyTip.linkDestination) {
                case "jallerio_on_google_play":
                    holder.textViewAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Tries the store app's market URI first; if no app can handle it,
                                // ActivityNotFoundException is thrown and the web store page for
                                // the same package is opened instead.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                            } catch (ActivityNotFoundException anfe) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                            }
                        }
                    });
                    break;
                case "alwaysOnGame":
                    holder.textViewAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, AlwaysOnGameActivity.class);
                            context.startActivity(intent);
                        }
                    });
                    break;
                case "homeInfoSettings":
                    holder.textViewAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, HomeInfoActivity.class);
                            context.startActivity(intent);
                        }
                    });
                    break;
                case "locationSettings":
                    holder.textViewAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, LocationActivity.class);
                            context.startActivity(intent);
                        }
                    });
                    break;
            }
        }

        // Only the time part is lowercased: at 14:05 on a 12-hour device "h:mma" gives "2:05PM",
        // which becomes "2:05pm", and the second format appends " | Mar 4".
        SimpleDateFormat sdf = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? "H:mm" : "h:mma");
        SimpleDateFormat sdf2 = new SimpleDateFormat(" | MMM d");
        if (energyTip.date == null) {
            // The current time is written back into the tip, so later redraws show the same time
            // instead of a new one.
            energyTip.date = new Date();
        }

        holder.textViewDate.setText(sdf.format(energyTip.date).toLowerCase() + sdf2.format(energyTip.date));

        // The title uses the bright color when the card is selected or not yet seen, and gray
        // otherwise.
        holder.textViewTitle.setTextColor(position == selectedPosition || !energyTip.isSeen ? enabledColor : disabledColor);

        /**
         * check if there's been a selection yet.
         * If not, this is the initialization phase, so hide everything
         * , set the header to disabled color
         */
        if (selectedPosition > -1) {
            /**
             * check if we're the view of the card being opened,
             * if yes and not opened yet, open it
             */
            if (selectedPosition == position && holder.textViewBody.getVisibility() != View.VISIBLE) {
                // Opens this card and closes the previously open one in a single call. The tip is
                // marked read at the same moment it is opened.
                animateOpen(holder, lastOpenViewItem);
                TipsManager.getInstance(context).markRead((EnergyTip) holder.textViewBody.getTag());
            }

            /**
             * Check if we're the view that has been closed,
             * if yes, animate it closed
             */
            if (position == lastSelectedPosition ) {
                // With a null selected holder every height in animateOpen stays -1, so the close
                // animator runs from -1 to -1. That equals LayoutParams.MATCH_PARENT, and the
                // first update hides the body and action.
                holder.textViewBody.setVisibility(View.VISIBLE);
                animateOpen(null, holder);
            }
        } else {
            // Before any selection every card starts collapsed, and only seen tips get the gray
            // title.
            holder.textViewBody.setVisibility(View.GONE);
            holder.textViewAction.setVisibility(View.GONE);
            holder.textViewTitle.setTextColor(energyTip.isSeen ? disabledColor : enabledColor);
        }

        rowView.setTag(holder);
        return rowView;
    }

    /**
     * Animate the opening of one view and the closing of another
     */
    private void animateOpen(TextView openView, TextView closeView) {

        int aHeight = -1;
        int bHeight = -1;

        if (openView != null) {

            openView.setVisibility(View.VISIBLE);

            TextView v = new TextView(this.context);
            v.setText(openView.getText(), TextView.BufferType.SPANNABLE);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, openView.getTextSize());
            v.setTypeface(openView.getTypeface());

            int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST);
            int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            v.measure(measureSpecWidth, measureSpecHeight);

            aHeight = v.getMeasuredHeight();
        }

        if (closeView != null) {
            ViewGroup.LayoutParams bParams = closeView.getLayoutParams();
            bHeight = bParams.height;
        }

        ValueAnimator int1 = null;
        ValueAnimator int2 = null;
        if (openView != null)
            int1 = ValueAnimator.ofInt(0, aHeight);
        if (closeView != null)
            int2 = ValueAnimator.ofInt(bHeight, 0);

        if (int1 != null) {
            final int toHeight = aHeight;
            final TextView view = openView;
            int1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    view.getLayoutParams().height = val;
                    view.requestLayout();
                    if (val == toHeight) {
                        lastOpenView = view;
                    }
                }
            });
            int1.setInterpolator(new DecelerateInterpolator(1.0f));
            int1.setDuration(50);
            int1.start();
        }

        if (int2 != null) {
            final TextView view = closeView;
            int2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    view.getLayoutParams().height = val;
                    view.requestLayout();
                    if (val == 0) {
                        view.setVisibility(View.GONE);
                    }
                }
            });
            int2.setInterpolator(new DecelerateInterpolator(1.0f));
            int2.setDuration(20);
            int2.start();
        }
    }

    /**
     * in here we close one item and open another
     */
    private void animateOpen(ViewHolder selectedVH, ViewHolder lastOpenViewItem) {

        // bHeight is the container's current height, and aHeight is the full open height. For
        // example, a container of 120, a body of 200, an action of 48 and a topMargin of 16 px
        // give aHeight = 120+200+48+16 = 384 and cHeight = 320.
        int aHeight = -1;
        int bHeight = -1;
        int cHeight = -1;

        ValueAnimator int1 = null;
        ValueAnimator int2 = null;
        final ViewHolder selectedViewHolder = selectedVH;
        final ViewHolder lastOpenViewHolder = lastOpenViewItem;

        if (selectedVH != null) {

            // Measured at most availableWidth wide with unbounded height, which gives the
            // container's natural height with its current content; this becomes the start height.
            selectedVH.container.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            bHeight = selectedVH.container.getMeasuredHeight();
            aHeight = selectedVH.container.getMeasuredHeight();

            // A detached copy of the body with the same text, size and typeface is measured at the
            // same width to get the body's wrapped height without laying out the real row.
            TextView v = new TextView(this.context);
            v.setText(selectedVH.textViewBody.getText(), TextView.BufferType.SPANNABLE);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedVH.textViewBody.getTextSize());
            v.setTypeface(selectedVH.textViewBody.getTypeface());

            int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST);
            int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            v.measure(measureSpecWidth, measureSpecHeight);

            aHeight += v.getMeasuredHeight();
            // height with the body but without the action
            cHeight = aHeight;

            if (((EnergyTip) selectedVH.textViewBody.getTag()).linkDestination == null // no action link: body only
                    || ((EnergyTip) selectedVH.textViewBody.getTag()).linkText == null
                    || ((EnergyTip) selectedVH.textViewBody.getTag()).linkDestination.equals("")
                    || ((EnergyTip) selectedVH.textViewBody.getTag()).linkText.equals("")) {

            } else { // action link present: body and action
                TextView v2 = new TextView(this.context);
                v2.setText(selectedVH.textViewAction.getText(), TextView.BufferType.SPANNABLE);
                v2.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedVH.textViewAction.getTextSize());
                v2.setTypeface(selectedVH.textViewAction.getTypeface());

                int measureSpecWidth2 = View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST);
                int measureSpecHeight2 = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                v2.measure(measureSpecWidth2, measureSpecHeight2);

                // Adds the action's measured height plus its top margin; the cast requires the
                // action's layout params to be MarginLayoutParams.
                aHeight += v2.getMeasuredHeight() + ((ViewGroup.MarginLayoutParams) selectedVH.textViewAction.getLayoutParams()).topMargin;
            }
        }

        if (selectedVH != null)
            int1 = ValueAnimator.ofInt(bHeight, aHeight);

        if (int1 != null) {
            final int toHeight = aHeight;
            final ViewHolder vh = selectedViewHolder;
            int1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    // Each frame replaces the container's layout params with full width and the
                    // animated height.
                    vh.container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, val));
                    vh.container.requestLayout();
                    if (val == toHeight) {
                        EnergyTipsListAdapter.this.lastOpenViewItem = vh;
                    }
                }
            });
            int1.setInterpolator(new DecelerateInterpolator(1.0f));
            int1.setDuration(50);
            int1.start();
            // Body and action are shown as soon as the animation starts, so the growing container
            // reveals them; the action only when its height was counted above. lastOpenViewItem is
            // set right away, so the next selection closes this card even mid-animation.
            selectedViewHolder.textViewBody.setVisibility(View.VISIBLE);
            selectedViewHolder.textViewAction.setVisibility(aHeight > cHeight ? View.VISIBLE : View.GONE);
            this.lastOpenViewItem = selectedViewHolder;
        }

        if (lastOpenViewItem != null) {
            final ViewHolder vh = lastOpenViewHolder;

            // start height of the closing animation, also the height at which its content gets hidden
            int closeHeight = aHeight;
            // The close animation starts from the selected card's heights, not from the closing
            // card's own. With the example numbers above: a closing card with a non-empty link
            // starts at aHeight (384), one whose link field is empty starts at -1, and one without
            // a link starts at cHeight (320); all of them end at bHeight (120).
            if (((EnergyTip) vh.textViewBody.getTag()).linkDestination != null
                    && ((EnergyTip) vh.textViewBody.getTag()).linkText != null) {
                if (((EnergyTip) vh.textViewBody.getTag()).linkDestination.equals("")
                        || ((EnergyTip) vh.textViewBody.getTag()).linkText.equals("")) {
                    closeHeight = -1;
                }
            } else {
                closeHeight = cHeight;
            }
            // When selectedVH is null, both ends are -1.
            int2 = ValueAnimator.ofInt(closeHeight, bHeight);
            final int toHeight3 = closeHeight;
            int2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    vh.container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, val));
                    vh.container.requestLayout();
                    // The animated value equals the start height on the first frame, so the body
                    // and action are hidden as soon as the close begins rather than at its end.
                    if (val == toHeight3) {
                        vh.textViewBody.setVisibility(View.GONE);
                        vh.textViewAction.setVisibility(View.GONE);
                    }
                }
            });
            int2.setInterpolator(new DecelerateInterpolator(1.0f));
            int2.setDuration(50);
            int2.start();
        }
    }

    private float dpToPixel(int dp) {
        return dp * (this.context.getResources().getDisplayMetrics().density);
    }

    /**
     * Views of one row, stored as the row's tag and passed between getView and animateOpen.
     */
    private class ViewHolder {
        public TextView textViewBody;
        public TextView textViewAction;
        public LinearLayout container;
        public TextView textViewTitle;
        public TextView textViewDate;
    }
}
