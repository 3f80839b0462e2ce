/*
 * Shows a household's always-on power reading on a flippable card. setRank fills the gauge,
 * ranking text, colors and comparison category from a Rank, and setAlwaysOn fills the target area
 * from named scores for the location. setRank stores the score in a shared field that setAlwaysOn
 * compares with the target, so the green or red score color reflects the target only when setRank
 * ran first. Both updates end with toggleTargetEditability, which shows the edit-target button
 * only when instantaneous measurements exist. A Rank that fails isValuesValid switches the card to
 * its no-data state, which may offer to fill in the home profile.
 */
package com.jallerio.neuriohome.cards;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.AlwaysOnGameActivity;
import com.jallerio.neuriohome.activity.settings.HomeInfo.HomeInfoActivity;
import com.jallerio.neuriohome.customComponents.GaugeView;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.InstantMeasurement;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.neuriowrapper.model.Rank;
import com.jallerio.neuriohome.utils.CustomAnimation;
import com.jallerio.neuriohome.utils.Typefaces;

import java.text.NumberFormat;
import java.util.Locale;

public class AlwaysOnCard extends JallerioCard {
    /**
     * Exclusive upper bound, in watts, for an always-on score that isValuesValid accepts.
     */
    public static float MAX_POWER = 10000f;

    /**
     * -1 means no valid rank has been received yet; setAlwaysOn skips coloring against the target
     * while it holds this value.
     */
    private double alwaysOnScore = -1;
    /**
     * Any value of 0 or below, including this -1 default, means no target is set, so the card
     * shows "---" and offers to set one.
     */
    private double alwaysOnTarget = -1;
    private double averageAlwaysOn = -1;

    private GaugeView gaugeViewAlwaysOn;
    private ImageButton imageButtonShareAlwaysOn;
    private TextView textViewTitle;
    private TextView textViewTitleFlip;
    private TextView textViewStillCalculating;
    private TextView textViewAlwaysOnValue;
    private TextView textViewRankingLabelFirstLine;
    private TextView textViewRankingLabelSecondLine;
    private TextView textViewRankingValue;
    private TextView textViewComparisonCategory;
    private TextView textViewTargetLabel;
    private TextView textViewTargetValue;
    private LinearLayout layoutNoDataCallToAction;
    private TextView textViewNoDataTitle;
    private TextView textViewNoDataSectionTitle;
    private TextView textViewNoDataCopy1;
    private TextView textViewNoDataCopy2;
    private Button buttonEditTarget;
    private Button buttonEditProfile;
    private Button buttonAddHomeProfile;
    private ImageButton imageButtonFlipToInfo;
    private ImageButton imageButtonCloseInfo;
    private LinearLayout layoutComparison;

    public AlwaysOnCard(final Activity activity, CardView view) {
        // Hands the activity and card view to JallerioCard, which supplies the context, rootView
        // and flip members used in this class.
        super(activity, view, true);

        gaugeViewAlwaysOn = (GaugeView) view.findViewById(R.id.gaugeView);
        imageButtonShareAlwaysOn = (ImageButton) view.findViewById(R.id.imageButtonShare);
        textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewTitleFlip = (TextView) view.findViewById(R.id.textViewTitleFlip);
        textViewStillCalculating = (TextView) view.findViewById(R.id.textViewStillCalculating);
        textViewAlwaysOnValue = (TextView) view.findViewById(R.id.textViewAlwaysOnValue);
        textViewRankingLabelFirstLine = (TextView) view.findViewById(R.id.textViewRankingLabelFirstLine);
        textViewRankingLabelSecondLine = (TextView) view.findViewById(R.id.textViewRankingLabelSecondLine);
        textViewRankingValue = (TextView) view.findViewById(R.id.textViewRankingValue);
        textViewComparisonCategory = (TextView) view.findViewById(R.id.textViewComparisonCategory);
        textViewTargetLabel = (TextView) view.findViewById(R.id.textViewTargetLabel);
        textViewTargetValue = (TextView) view.findViewById(R.id.textViewTargetValue);
        layoutNoDataCallToAction = (LinearLayout) view.findViewById(R.id.layoutNoDataCallToAction);
        textViewNoDataTitle = (TextView) view.findViewById(R.id.textViewNoDataTitle);
        textViewNoDataSectionTitle = (TextView) view.findViewById(R.id.textViewNoDataSectionTitle);
        textViewNoDataCopy1 = (TextView) view.findViewById(R.id.textViewNoDataCopy1);
        textViewNoDataCopy2 = (TextView) view.findViewById(R.id.textViewNoDataCopy2);
        buttonEditTarget = (Button) view.findViewById(R.id.buttonEditTarget);
        buttonEditProfile = (Button) view.findViewById(R.id.buttonEditProfile);
        buttonAddHomeProfile = (Button) view.findViewById(R.id.buttonAddHomeProfile);
        imageButtonFlipToInfo = (ImageButton) view.findViewById(R.id.imageButtonFlipToInfo);
        imageButtonCloseInfo = (ImageButton) view.findViewById(R.id.imageButtonCloseInfo);
        layoutComparison = (LinearLayout) view.findViewById(R.id.layoutComparison);

        textViewTitle.setTypeface(Typefaces.get(activity, "Calibre-Semibold"));
        textViewTitleFlip.setTypeface(Typefaces.get(activity, "Calibre-Semibold"));
        textViewAlwaysOnValue.setTypeface(Typefaces.get(activity, "Calibre-Semibold"));
        textViewTargetLabel.setTypeface(Typefaces.get(activity, "Calibre-Light"));
        textViewTargetValue.setTypeface(Typefaces.get(activity, "Calibre-Semibold"));
        textViewRankingValue.setTypeface(Typefaces.get(activity, "Calibre-Semibold"));
        textViewRankingLabelFirstLine.setTypeface(Typefaces.get(activity, "Calibre-Light"));
        textViewRankingLabelSecondLine.setTypeface(Typefaces.get(activity, "Calibre-Light"));
        buttonEditTarget.setTypeface(Typefaces.get(activity, "Calibre-Light"));
        buttonEditProfile.setTypeface(Typefaces.get(activity, "Calibre-Light"));
        textViewNoDataTitle.setTypeface(Typefaces.get(activity, "Calibre-Light"));
        textViewNoDataSectionTitle.setTypeface(Typefaces.get(activity, "Calibre-Light"));
        textViewNoDataCopy1.setTypeface(Typefaces.get(activity, "Calibre-Light"));
        textViewNoDataCopy2.setTypeface(Typefaces.get(activity, "Calibre-Light"));
        buttonAddHomeProfile.setTypeface(Typefaces.get(activity, "Calibre-Light"));

        // Both profile buttons open the same home-info screen with a right-to-left slide.
        buttonEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, HomeInfoActivity.class));
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        buttonAddHomeProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, HomeInfoActivity.class));
                ((Activity) context).overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        buttonEditTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, AlwaysOnGameActivity.class));
                activity.overridePendingTransition(R.anim.animation_bottom_slide_in, R.anim.animation_hold);
            }
        });

        // The info button flips the card one way and the close button flips it back.
        imageButtonFlipToInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flip(CustomAnimation.AnimationType.FLIP_OUT);
            }
        });

        imageButtonCloseInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flip(CustomAnimation.AnimationType.FLIP_IN);
            }
        });

        // Sets the edit-target button's starting visibility before any rank or target data
        // arrives.
        toggleTargetEditability();
    }

    public void setRank(Rank rank) {

        // A null or out-of-range rank puts the card in its no-data state and returns without
        // touching the ranking views.
        if (!isValuesValid(rank)) {
            setDataAvailability(false);
            return;
        }

        setDataAvailability(true);
        textViewStillCalculating.setVisibility(View.GONE);
        layoutComparison.setVisibility(View.VISIBLE);
        imageButtonFlipToInfo.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.VISIBLE);
        gaugeViewAlwaysOn.setVisibility(View.VISIBLE);
        // Makes the flipper measure both sides, not only the one shown.
        getFlipper().setMeasureAllChildren(true);

        String rankingTop = context.getString(R.string.card_alwayson_rank_top);
        String rankingBottom = context.getString(R.string.card_alwayson_rank_bottom);
        int color;

        textViewRankingValue.setVisibility(View.VISIBLE);

        // Percentile buckets: 5 or less shows a floor of "5%" in the bottom group; below 50 shows
        // the rounded value, for example 23.4 gives "23%" bottom; below 100 shows the distance to
        // 100, for example 87.6 rounds to 88 and shows "12%" top; 100 or more hides the number and
        // uses the on-top wording.
        if (rank.percentile.percentage <= 5) {
            textViewRankingLabelFirstLine.setText(context.getString(R.string.card_alwayson_rankingLabel_in));
            textViewRankingLabelSecondLine.setText(rankingBottom);
            textViewRankingValue.setText("5%");
        } else if (rank.percentile.percentage < 50) {
            int percentage = (int) Math.round(rank.percentile.percentage);
            textViewRankingLabelFirstLine.setText(context.getString(R.string.card_alwayson_rankingLabel_in));
            textViewRankingLabelSecondLine.setText(rankingBottom);
            textViewRankingValue.setText(percentage + "%");
        } else if (rank.percentile.percentage < 100) {
            // Percentiles from 99.5 up to just under 100 round to 100, so this branch can show
            // "0%".
            int percentage = 100 - (int) Math.round(rank.percentile.percentage);
            textViewRankingLabelFirstLine.setText(context.getString(R.string.card_alwayson_rankingLabel_in));
            textViewRankingLabelSecondLine.setText(rankingTop);
            textViewRankingValue.setText(percentage + "%");
        } else {  //rank.percentile.percentage >= 100
            //Hide Ranking Value for Top 0%
            textViewRankingValue.setVisibility(View.GONE);
            textViewRankingLabelFirstLine.setText(context.getString(R.string.card_alwayson_rankingLabel_on));
            textViewRankingLabelSecondLine.setText(context.getString(R.string.card_alwayson_rankingLabel_top));
        }

        //Set Ranking Label and Value text color (always on card only)
        if (rank.percentile.percentage <= 30) {
            color = context.getResources().getColor(R.color.jallerioRed);
        } else if (rank.percentile.percentage < 70) {
            color = context.getResources().getColor(R.color.jallerioYellow);
        } else {
            color = context.getResources().getColor(R.color.jallerioGreen);
        }

        textViewRankingLabelFirstLine.setTextColor(color);
        textViewRankingLabelSecondLine.setTextColor(color);
        textViewRankingValue.setTextColor(color);

        //Always On Gauge and Text
        gaugeViewAlwaysOn.setCurrentRank(rank);
        // Rounds to whole watts and groups digits the US way, so 1234.6 becomes "1,235" followed
        // by the short watts unit.
        textViewAlwaysOnValue.setText(NumberFormat.getNumberInstance(Locale.US).format(Math.round(rank.percentile.score)) + context.getString(R.string.units_watts_short));
        // Kept for setAlwaysOn, which compares it against the target.
        alwaysOnScore = rank.percentile.score;

        try {
            //Comparison Category
            if (rank.category.code % 10 != 0) { //Category codes ending in 0 have no specific category
                // For a code whose last digit is not 0, the category name is looked up by resource
                // name, for example code 23 reads string card_alwaysOn_category_23, and is placed
                // into the generic category sentence.
                textViewComparisonCategory.setText(String.format(context.getResources().getString(R.string.card_alwaysOn_categoryGeneric),
                        context.getResources().getString(context.getResources().getIdentifier("card_alwaysOn_category_"
                                + rank.category.code, "string", context.getPackageName()))));
            } else {
                textViewComparisonCategory.setText(context.getResources().getString(R.string.card_alwaysOn_category_unspecified));
            }
        } catch (Resources.NotFoundException e) {
            textViewComparisonCategory.setText(context.getResources().getString(R.string.card_alwaysOn_category_unspecified));
        }

        // Checked again here because measurements may have arrived since construction.
        toggleTargetEditability();
    }

    public void setAlwaysOn(Location.NameScore[] scores) {

        // Reset first so that a null array, or one without these names, clears the previous target
        // and average.
        alwaysOnTarget = -1;
        averageAlwaysOn = -1;

        if (scores != null) {
            // Only entries named exactly "target" and "average" are used; if a name appears more
            // than once, the last entry wins.
            for (Location.NameScore score : scores) {
                if (score.name.equals("target")) {
                    alwaysOnTarget = score.score;
                }
                if (score.name.equals("average")) {
                    averageAlwaysOn = score.score;
                }
            }
        }

        rootView.setVisibility(View.VISIBLE);

        // Only a positive target counts as set; 0 and the -1 default take the else branch.
        if (alwaysOnTarget > 0) {
            buttonEditTarget.setText(context.getResources().getString(R.string.card_alwaysOn_editTarget));
            textViewTargetLabel.setVisibility(View.VISIBLE);
            textViewTargetValue.setText((int) Math.round(alwaysOnTarget) + context.getResources().getString(R.string.units_watts_short));
            if (alwaysOnScore != -1) {
                // A score equal to the target counts as met and is shown green.
                if (alwaysOnScore <= alwaysOnTarget) {
                    textViewAlwaysOnValue.setTextColor(context.getResources().getColor(R.color.jallerioGreen));
                } else {
                    textViewAlwaysOnValue.setTextColor(context.getResources().getColor(R.color.jallerioRed));
                }
            }
        } else {
            // With no target, the score is shown green whatever its value.
            textViewAlwaysOnValue.setTextColor(context.getResources().getColor(R.color.jallerioGreen));
            buttonEditTarget.setText(context.getResources().getString(R.string.card_alwaysOn_setTarget));
            buttonEditTarget.setVisibility(View.VISIBLE);
            textViewTargetValue.setText("---");
        }

        // Runs last, so it overrides the VISIBLE set in the no-target branch whenever there are no
        // instantaneous measurements.
        toggleTargetEditability();
    }

    /*
    ** Without instantaneous measurement data the Always On game can't be started,
    ** so the target button is hidden.
     */
    public void toggleTargetEditability() {
        InstantMeasurement[] instantMeasurements = CurrentData.instMeasurement.getResource();

        if (instantMeasurements == null || instantMeasurements.length == 0) {
            buttonEditTarget.setVisibility(View.GONE);
        } else {
            buttonEditTarget.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isValuesValid(Rank rank) {
        // Both bounds are exclusive: a score of 0 or exactly MAX_POWER is invalid, while 9999.9
        // passes.
        return rank != null && rank.percentile.score > 0 && rank.percentile.score < MAX_POWER;
    }

    @Override
    public void setDataAvailability(boolean isDataAvailable) {
        super.setDataAvailability(isDataAvailable);

        //Set the visibility of Call To Action button based on homeType
        if (!isDataAvailable) {
            // Looks up the location for the configured sensor id.
            Location location = CurrentData.getLocation(Configs.sensorId);

            // If the location, its home type or the layout is null, the call-to-action keeps its
            // current visibility.
            if (location != null && location.homeType != null && layoutNoDataCallToAction != null) {
                // The call-to-action appears only when the home type is an empty string; any other
                // home type hides it.
                layoutNoDataCallToAction.setVisibility(location.homeType.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public ImageButton getShareButton() {
        // Looked up by id on every call rather than cached, as getFlipper also is.
        return (ImageButton) rootView.findViewById(R.id.imageButtonShare);
    }

    @Override
    public ViewFlipper getFlipper() {
        return (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
    }

    @Override
    public String getCardType() {
        return "Always On";
    }
}
